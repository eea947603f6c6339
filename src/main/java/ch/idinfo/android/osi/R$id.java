package ch.idinfo.android.osi;

/**
 * View and menu-item IDs. The fields are assigned in the static block, not by constant
 * expressions, so Java rejects them as switch case labels; compare them with if/else instead.
 */
public final class R$id {
	public static final int actionImg;
	public static final int btnDossierSoins;
	public static final int btnFicheSoins;
	/**
	 * button4 and button7 hold adjacent values despite the gap in the names. Treat the digits as
	 * part of the name, not as offsets.
	 */
	public static final int button1;
	public static final int button2;
	public static final int button3;
	public static final int button4;
	public static final int button7;
	public static final int button8;
	public static final int button9;
	public static final int buttonDesc;
	public static final int buttonLine1Layout;
	public static final int buttonNote;
	public static final int cancelButton;
	public static final int cumulField;
	public static final int dateField;
	public static final int dateLimiteField;
	public static final int dateNaisField;
	public static final int dif;
	public static final int dureeField;
	public static final int employe_det;
	public static final int familleLabel;
	public static final int familleSpinner;
	public static final int groupeLabel;
	public static final int groupeSpinner;
	public static final int hourView;
	public static final int icon;
	public static final int iconField;
	public static final int icon_anniv;
	public static final int journeeCheckBox;
	public static final int label;
	public static final int label_row_descr;
	public static final int label_row_icon;
	public static final int label_row_nom;
	public static final int labelsViewInterv;
	public static final int labelsViewPatient;
	public static final int labels_view;
	public static final int list;
	public static final int menuAjouter;
	public static final int menuDetailPatient;
	public static final int menuDetailPrestation;
	public static final int menuEmployes;
	public static final int menuHistorique;
	public static final int menuInfosSynchro;
	public static final int menuPatients;
	public static final int menuPrestations;
	public static final int menuQuit;
	public static final int menuRestaurer;
	public static final int menuSupprimer;
	public static final int menuSynchroEmp;
	public static final int menuSynchroMvtPlanif;
	public static final int menuSynchroPat;
	public static final int menuSynchroPatPrest;
	public static final int menuSynchroPlanif;
	public static final int menuSynchroniser;
	public static final int montantField;
	public static final int nomPrenom;
	public static final int nombreDeKmField;
	public static final int nombreDecimalField;
	public static final int nombreEntierField;
	public static final int okButton;
	public static final int pager;
	public static final int patientField;
	public static final int patientListAdresse;
	public static final int patientListNomPrenom;
	public static final int patient_det;
	public static final int patientsListPortrait;
	public static final int planif_heures;
	public static final int planif_icon;
	public static final int planif_row_layout;
	public static final int planif_text;
	public static final int prestationField;
	public static final int prestationView;
	public static final int prestation_row_icon;
	public static final int prestation_row_nom;
	public static final int prestation_row_ref1ref2;
	public static final int refPrestationField;
	public static final int saisieCheck;
	public static final int saisieView;
	public static final int scrollView;
	public static final int search;
	public static final int search2;
	public static final int search_src_text;
	public static final int tacheView;
	public static final int textView;
	public static final int textViewPatient;
	public static final int timeField;
	public static final int timeLimiteField;
	public static final int titreNote;
	public static final int todayBtn;
	public static final int valeurNote;
	public static final int validite;
	public static final int value;
	public static final int viewflow;

	static {
		// Values rise with field order and no two are equal. An added entry needs its own number
		// so that each ID names one entry.
		actionImg = 2131296313;
		btnDossierSoins = 2131296374;
		btnFicheSoins = 2131296375;
		button1 = 2131296376;
		button2 = 2131296377;
		button3 = 2131296378;
		button4 = 2131296379;
		button7 = 2131296380;
		button8 = 2131296381;
		button9 = 2131296382;
		buttonDesc = 2131296383;
		buttonLine1Layout = 2131296384;
		buttonNote = 2131296386;
		cancelButton = 2131296392;
		cumulField = 2131296441;
		dateField = 2131296447;
		dateLimiteField = 2131296448;
		dateNaisField = 2131296449;
		dif = 2131296471;
		dureeField = 2131296499;
		employe_det = 2131296515;
		familleLabel = 2131296532;
		familleSpinner = 2131296533;
		groupeLabel = 2131296566;
		groupeSpinner = 2131296567;
		hourView = 2131296576;
		icon = 2131296577;
		iconField = 2131296578;
		icon_anniv = 2131296579;
		journeeCheckBox = 2131296602;
		label = 2131296605;
		label_row_descr = 2131296606;
		label_row_icon = 2131296607;
		label_row_nom = 2131296608;
		labelsViewInterv = 2131296610;
		labelsViewPatient = 2131296611;
		labels_view = 2131296612;
		list = 2131296621;
		// The menu* values form one unbroken run from menuAjouter to menuSynchroniser. Still test
		// each field by name, not by range.
		menuAjouter = 2131296670;
		menuDetailPatient = 2131296671;
		menuDetailPrestation = 2131296672;
		menuEmployes = 2131296673;
		menuHistorique = 2131296674;
		menuInfosSynchro = 2131296675;
		menuPatients = 2131296676;
		menuPrestations = 2131296677;
		menuQuit = 2131296678;
		menuRestaurer = 2131296679;
		menuSupprimer = 2131296680;
		menuSynchroEmp = 2131296681;
		menuSynchroMvtPlanif = 2131296682;
		menuSynchroPat = 2131296683;
		menuSynchroPatPrest = 2131296684;
		menuSynchroPlanif = 2131296685;
		menuSynchroniser = 2131296686;
		montantField = 2131296692;
		nomPrenom = 2131296737;
		nombreDeKmField = 2131296738;
		nombreDecimalField = 2131296739;
		nombreEntierField = 2131296740;
		okButton = 2131296754;
		pager = 2131296765;
		patientField = 2131296776;
		patientListAdresse = 2131296778;
		patientListNomPrenom = 2131296779;
		// patient_det is also a field of R$layout with a different value. Use this one only where
		// a view ID is expected.
		patient_det = 2131296780;
		patientsListPortrait = 2131296782;
		planif_heures = 2131296793;
		planif_icon = 2131296794;
		planif_row_layout = 2131296795;
		planif_text = 2131296796;
		prestationField = 2131296802;
		prestationView = 2131296803;
		prestation_row_icon = 2131296804;
		prestation_row_nom = 2131296805;
		prestation_row_ref1ref2 = 2131296806;
		refPrestationField = 2131296825;
		saisieCheck = 2131296841;
		saisieView = 2131296842;
		scrollView = 2131296854;
		search = 2131296857;
		search2 = 2131296858;
		search_src_text = 2131296869;
		tacheView = 2131296937;
		textView = 2131296968;
		textViewPatient = 2131296969;
		timeField = 2131296982;
		timeLimiteField = 2131296983;
		titreNote = 2131296987;
		todayBtn = 2131296988;
		valeurNote = 2131297026;
		validite = 2131297027;
		value = 2131297028;
		viewflow = 2131297036;
	}
}
