package ch.idinfo.android.presence;

/**
 * Menu id inflated for the presence activity's options menu.
 */
public final class R$menu {
    public static final int menu_presence=0x7f0e0016;
}
