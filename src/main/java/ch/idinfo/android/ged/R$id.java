package ch.idinfo.android.ged;

/**
 * View ids; each value must match the resource table packaged with the app.
 */
public final class R$id {
    public static final int classementId = 2131296408;
    public static final int delete = 2131296460;
    public static final int document_list = 2131296479;
    public static final int empty = 2131296517;
    public static final int filename = 2131296535;
    public static final int filesizeLastSyncTime = 2131296536;
    public static final int icon = 2131296577;
    public static final int identiteId = 2131296581;
    public static final int sync = 2131296935;
    public static final int toolbar = 2131296990;
}
