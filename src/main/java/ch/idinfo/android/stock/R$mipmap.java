package ch.idinfo.android.stock;

/**
 * Image resource ids that live in the mipmap resource folders.
 */
public final class R$mipmap {
    public static final int home = 2131689473;
    public static final int icon_stock = 2131689489;
    public static final int shelf_empty = 2131689498;
}
