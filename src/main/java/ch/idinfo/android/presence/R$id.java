package ch.idinfo.android.presence;

/**
 * View and menu item ids looked up by the presence activity.
 */
public final class R$id {
    public static final int calendar=0x7f090086;
    public static final int fonctions=0x7f090125;
    public static final int goto_jour=0x7f090132;
    public static final int heures=0x7f09013a;
    public static final int pager=0x7f0901fd;
    public static final int select_timbreur=0x7f090276;
    public static final int show_compteur=0x7f090280;
    public static final int swipeContainer=0x7f0902a6;
}
