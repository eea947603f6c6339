package ch.idinfo.android.stock;

/**
 * Layout resource ids. Each name matches its layout resource exactly as written, so keep the names
 * unchanged.
 */
public final class R$layout {
    public static final int activity_magasins_casiers_search = 2131492903;
    public static final int activity_mvts_queues = 2131492904;
    public static final int activity_stock = 2131492908;
    public static final int fragment_mvt_dossier_mantatory = 2131492953;
    public static final int fragment_mvt_specific_part_entree = 2131492954;
    public static final int fragment_mvt_specific_part_inventaire = 2131492955;
    public static final int fragment_mvt_specific_part_sortie = 2131492956;
    public static final int fragment_mvt_specific_part_transfert = 2131492957;
    public static final int fragment_okcancel = 2131492958;
    public static final int item_magcas = 2131492974;
    public static final int item_mvt_queue = 2131492975;
    public static final int item_mvt_type = 2131492976;
    public static final int qte_type_utilisation_picker_dialog = 2131493074;
}
