package ch.idinfo.android.presence;

/**
 * Layout ids; activity_presence is the main screen layout.
 */
public final class R$layout {
    public static final int activity_presence=0x7f0c0029;
    public static final int fragment_compteurs=0x7f0c0054;
    public static final int fragment_heures=0x7f0c0058;
    public static final int fragment_timbrages=0x7f0c0065;
    public static final int item_fonction=0x7f0c006d;
    public static final int item_timbrage=0x7f0c0072;
}
