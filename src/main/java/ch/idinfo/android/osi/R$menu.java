package ch.idinfo.android.osi;

/**
 * Menu resource IDs. They are a separate kind from the R$id values and must not be passed where an
 * item ID is expected.
 */
public final class R$menu {
	public static final int histomvt_context;
	public static final int histomvt_menu;
	public static final int menu_donneesbase;
	public static final int osimobile;
	public static final int planifdet_saisie;
	public static final int saisieactivity_menu;

	static {
		histomvt_context = 2131623936;
		histomvt_menu = 2131623937;
		menu_donneesbase = 2131623949;
		osimobile = 2131623966;
		planifdet_saisie = 2131623967;
		saisieactivity_menu = 2131623968;
	}
}
