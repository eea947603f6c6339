package ch.idinfo.android.work;

/**
 * Layout resource ids for inflating views. Values rise with name order, for example
 * activity_article_unique_selection 2131492897, then activity_bon_detail 2131492899. That gap of
 * two means no id can be found by adding one to its neighbour.
 */
public final class R$layout {
    public static final int activity_article_unique_selection = 2131492897;
    public static final int activity_bon_detail = 2131492899;
    public static final int activity_bon_detail_attachment_nom_desc = 2131492900;
    public static final int activity_produit_search = 2131492906;
    public static final int activity_signature_capture = 2131492907;
    public static final int activity_tache_search = 2131492909;
    public static final int activity_work = 2131492911;
    public static final int dialog_bon_detail_activite_objet_duree = 2131492935;
    public static final int dialog_bon_detail_produit_quantite_pesage = 2131492936;
    public static final int fragment_bon_detail_activites_frais_split = 2131492943;
    public static final int fragment_bon_detail_general = 2131492944;
    public static final int fragment_bon_detail_signature = 2131492945;
    public static final int fragment_client_detail = 2131492946;
    public static final int fragment_client_detail_contacts_telecoms = 2131492947;
    public static final int fragment_dossiers_signet_list = 2131492950;
    public static final int fragment_ordre_detail = 2131492959;
    public static final int fragment_ordre_general = 2131492960;
    public static final int fragment_simple_list = 2131492961;
    public static final int fragment_simple_list_or_grid = 2131492962;
    public static final int fragment_simple_split = 2131492963;
    public static final int item_attachement = 2131492971;
    public static final int item_famille = 2131492972;
    public static final int item_ordre = 2131492977;
}
