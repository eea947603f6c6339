package ch.idinfo.android.travdom;

/**
 * Menu ids. menu_travdom holds the scan item.
 */
public final class R$menu {
  public static final int menu_activite_employe_attachments = 2131623938;

  public static final int menu_activites_employe = 2131623939;

  public static final int menu_travdom = 2131623963;

  public static final int menu_types_activites = 2131623964;
}
