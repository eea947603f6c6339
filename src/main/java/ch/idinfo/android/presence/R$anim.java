package ch.idinfo.android.presence;

/**
 * Slide animations used when showing or hiding the fonctions panel.
 */
public final class R$anim {
    public static final int slide_in_up=0x7f010035;
    public static final int slide_out_down=0x7f010036;
}
