package ch.idinfo.android.presence;

/**
 * Colour ids; server_valid and server_invalid tint the calendar dots.
 */
public final class R$color {
    public static final int local=0x7f06007d;
    public static final int server_invalid=0x7f0602a1;
    public static final int server_valid=0x7f0602a3;
}
