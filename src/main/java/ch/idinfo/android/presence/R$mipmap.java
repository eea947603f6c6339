package ch.idinfo.android.presence;

/**
 * Presence icon id, also used as the action bar logo.
 */
public final class R$mipmap {
    public static final int icon_presence=0x7f0f000e;
}
