package ch.idinfo.android.lib;

/**
 * Resource ids. Each value must match the packaged resource table.
 */
public final class R$anim {
    public static final int lib_translation = 2130772007;
}
