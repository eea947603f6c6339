package ch.idinfo.android.lib;

/**
 * View ids. Each value must match the packaged resource table, and the names match the ids used in
 * the layouts.
 */
public final class R$id {
    public static final int arrow_down = 2131296350;
    public static final int arrow_up = 2131296351;
    public static final int buttonMinus = 2131296385;
    public static final int buttonPlus = 2131296388;
    public static final int caption = 2131296395;
    public static final int image = 2131296585;
    public static final int itemList = 2131296599;
    public static final int numberText = 2131296746;
}
