package ch.idinfo.android.travdom;

/**
 * Layout ids. Application inflates activity_travdom.
 */
public final class R$layout {
  public static final int activity_activite_employe_detail = 2131492892;

  public static final int activity_activite_employe_detail_attachment_nom_desc = 2131492893;

  public static final int activity_travdom = 2131492910;

  public static final int fragment_activites_employes = 2131492942;

  public static final int fragment_simple_list_or_grid = 2131492962;

  public static final int item_activite = 2131492970;

  public static final int item_attachement = 2131492971;
}
