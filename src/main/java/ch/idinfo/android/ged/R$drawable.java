package ch.idinfo.android.ged;

/**
 * Drawable ids used for the small icons; each must match the resource table packaged with the app.
 */
public final class R$drawable {
    public static final int ic_cloud_download_white_24dp = 2131231047;
    public static final int ic_delete_white_24dp = 2131231049;
}
