package ch.idinfo.android.lib;

/**
 * Resource ids. Each value must match the packaged resource table.
 */
public final class R$drawable {
    public static final int corporate_searchview_cursor = 2131230945;
    public static final int ic_dialog_info = 2131231050;
}
