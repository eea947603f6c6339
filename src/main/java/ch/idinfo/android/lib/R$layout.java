package ch.idinfo.android.lib;

/**
 * Layout ids. Each value must match the packaged resource table.
 */
public final class R$layout {
    public static final int fragment_simple_text = 2131492964;
    public static final int lib_authfailure = 2131492980;
    public static final int lib_number_picker_dialog = 2131492981;
    public static final int lib_popupmenu = 2131492982;
    public static final int lib_quickactions = 2131492983;
}
