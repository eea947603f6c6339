package ch.idinfo.android.stock;

/**
 * Animation resource ids. Values are inlined into every caller at build time.
 */
public final class R$anim {
    public static final int lib_slide_in_up = 2130772005;
    public static final int lib_slide_out_down = 2130772006;
}
