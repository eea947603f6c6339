package ch.idinfo.android.stock;

/**
 * Color resource ids. Each must match a packaged color resource.
 */
public final class R$color {
    public static final int local = 2131099773;
    public static final int server_error = 2131100320;
    public static final int server_ok = 2131100322;
}
