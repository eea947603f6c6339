package ch.idinfo.android.stock;

/**
 * Theme attribute id; the value is resolved against the current theme.
 */
public final class R$attr {
    public static final int colorPrimary = 2130968811;
}
