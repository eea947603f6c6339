package ch.idinfo.android.ged;

/**
 * Mipmap id; the value must match the resource table packaged with the app.
 */
public final class R$mipmap {
    public static final int icon_ged = 2131689477;
}
