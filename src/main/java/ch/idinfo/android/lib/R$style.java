package ch.idinfo.android.lib;

/**
 * Style ids. Each value must match the packaged resource table.
 */
public final class R$style {
    public static final int Animations_GrowFromBottom = 2131951626;
    public static final int Animations_GrowFromTop = 2131951627;
    public static final int Animations_PopDownMenu = 2131951628;
    public static final int Animations_PopUpMenu = 2131951629;
}
