package ch.idinfo.android.osi;

/**
 * String resource IDs. Each field holds the ID, not the text, so fetch the text through a resource
 * lookup before displaying or comparing it.
 */
public final class R$string {
	public static final int Adresse;
	public static final int Annuler;
	public static final int Collaborateurs;
	public static final int Connexion;
	public static final int Cumul;
	public static final int DateDeNaisance;
	public static final int Description;
	public static final int Differe;
	public static final int Directe;
	public static final int DossierDeSoins;
	public static final int Duree;
	public static final int DureeCalculee;
	public static final int Echec;
	public static final int Email;
	public static final int Employe;
	public static final int EnvoyerLesMouvements;
	public static final int FicheDeSoins;
	public static final int Historique;
	public static final int InfluenceLaDureeDuMouvementPrecedent;
	public static final int Intervention;
	public static final int InterventionEnCours;
	public static final int Labels;
	public static final int Mouvement;
	public static final int MouvementCree;
	public static final int MouvementMisAJour;
	public static final int MouvementReactive;
	public static final int MouvementSupprime;
	public static final int NoPatient;
	public static final int Non;
	public static final int OK;
	/**
	 * Pat, Patient and Patients are three separate entries with their own values; looking up one
	 * never yields another's text.
	 */
	public static final int Pat;
	public static final int Patient;
	public static final int Patients;
	public static final int Portable;
	public static final int Prestation;
	public static final int Prestations;
	public static final int ProchaineIntervention;
	public static final int RaccourciNonConfigure;
	public static final int RaiHc;
	public static final int Reactiver;
	public static final int Rechercher;
	public static final int Saisie;
	public static final int Supprimer;
	public static final int SupprimerDateNaissance;
	public static final int Synchronisation;
	public static final int SynchronisationEnAttente;
	public static final int SynchronisationEnCours;
	public static final int Synchroniser;
	public static final int Telephone;
	public static final int Terminee;
	public static final int ToutSynchroniser;
	public static final int TpsReel;
	/**
	 * app_name_osi comes last because lowercase names sort after the uppercase ones, and its value
	 * is the highest here.
	 */
	public static final int app_name_osi;

	static {
		// Names run in sorted order, uppercase before lowercase, and values rise in the same
		// order. Keep new entries sorted to preserve this.
		Adresse = 2131886088;
		Annuler = 2131886101;
		Collaborateurs = 2131886148;
		Connexion = 2131886153;
		Cumul = 2131886169;
		DateDeNaisance = 2131886170;
		Description = 2131886186;
		Differe = 2131886192;
		Directe = 2131886193;
		DossierDeSoins = 2131886199;
		Duree = 2131886204;
		DureeCalculee = 2131886205;
		Echec = 2131886211;
		Email = 2131886213;
		Employe = 2131886214;
		EnvoyerLesMouvements = 2131886226;
		FicheDeSoins = 2131886231;
		Historique = 2131886239;
		InfluenceLaDureeDuMouvementPrecedent = 2131886253;
		Intervention = 2131886260;
		InterventionEnCours = 2131886261;
		Labels = 2131886270;
		Mouvement = 2131886281;
		MouvementCree = 2131886282;
		MouvementMisAJour = 2131886283;
		MouvementReactive = 2131886284;
		MouvementSupprime = 2131886285;
		NoPatient = 2131886331;
		Non = 2131886337;
		OK = 2131886349;
		Pat = 2131886366;
		Patient = 2131886367;
		Patients = 2131886369;
		Portable = 2131886378;
		Prestation = 2131886383;
		Prestations = 2131886384;
		ProchaineIntervention = 2131886386;
		RaccourciNonConfigure = 2131886396;
		RaiHc = 2131886397;
		Reactiver = 2131886399;
		Rechercher = 2131886403;
		Saisie = 2131886426;
		Supprimer = 2131886453;
		SupprimerDateNaissance = 2131886454;
		Synchronisation = 2131886456;
		SynchronisationEnAttente = 2131886459;
		SynchronisationEnCours = 2131886460;
		Synchroniser = 2131886461;
		Telephone = 2131886469;
		Terminee = 2131886471;
		ToutSynchroniser = 2131886480;
		TpsReel = 2131886481;
		app_name_osi = 2131886535;
	}
}
