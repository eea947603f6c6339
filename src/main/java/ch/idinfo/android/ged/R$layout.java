package ch.idinfo.android.ged;

/**
 * Layout ids; each value must match the resource table packaged with the app.
 */
public final class R$layout {
    public static final int activity_document_list = 2131492902;
    public static final int dialog_sync = 2131492937;
    public static final int document_list_content = 2131492939;
}
