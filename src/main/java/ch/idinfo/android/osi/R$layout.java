package ch.idinfo.android.osi;

/**
 * Layout resource IDs, set once in the static block below. They are not constant expressions, so
 * they cannot be switch case labels.
 */
public final class R$layout {
	public static final int det_item;
	public static final int employes_fragment;
	public static final int histo_list;
	public static final int histo_mvt;
	public static final int histo_row;
	public static final int label_row;
	public static final int lib_simple_loading_row;
	public static final int note_list;
	public static final int note_list_row;
	public static final int osidata;
	/**
	 * This shares its name with R$id.patient_det but has a different value. Pass this one where a
	 * layout is inflated.
	 */
	public static final int patient_det;
	public static final int patient_list;
	public static final int patient_list_row;
	public static final int patient_row;
	public static final int patients_fragment;
	public static final int planif_det;
	public static final int planif_det_saisie;
	public static final int planif_det_saisie_row;
	public static final int planif_list;
	public static final int planif_list_main;
	public static final int planif_row_mvt;
	public static final int planif_row_tache_labels;
	public static final int prestation_det;
	public static final int prestation_ini_det;
	public static final int prestation_ini_det_item;
	public static final int prestation_ini_list;
	public static final int prestation_row;
	public static final int saisie;
	public static final int synchro_date;

	static {
		det_item = 2131492933;
		employes_fragment = 2131492941;
		histo_list = 2131492966;
		histo_mvt = 2131492967;
		histo_row = 2131492968;
		label_row = 2131492979;
		lib_simple_loading_row = 2131492984;
		note_list = 2131493037;
		note_list_row = 2131493038;
		// osidata matches the suffix of C.AUTHORITY only in name. It is a layout ID and plays no
		// part in the authority string.
		osidata = 2131493054;
		patient_det = 2131493055;
		patient_list = 2131493056;
		patient_list_row = 2131493057;
		patient_row = 2131493058;
		patients_fragment = 2131493059;
		planif_det = 2131493061;
		planif_det_saisie = 2131493062;
		planif_det_saisie_row = 2131493063;
		planif_list = 2131493064;
		planif_list_main = 2131493065;
		planif_row_mvt = 2131493066;
		planif_row_tache_labels = 2131493067;
		prestation_det = 2131493068;
		prestation_ini_det = 2131493069;
		prestation_ini_det_item = 2131493070;
		prestation_ini_list = 2131493071;
		prestation_row = 2131493073;
		saisie = 2131493075;
		synchro_date = 2131493081;
	}
}
