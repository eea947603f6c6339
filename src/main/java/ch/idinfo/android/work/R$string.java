package ch.idinfo.android.work;

/**
 * String resource ids, read at run time through getString or getText. The text itself lives in the
 * resources and can differ per locale, while these numbers stay the same for every locale.
 */
public final class R$string {
    /**
     * Names sort by ASCII, so every capitalised name comes before the lowercase ones at the end,
     * and ids rise with that order from 2131886086 to 2131886679.
     */
    public static final int Activites = 2131886086;
    public static final int AdresseMailClientPasDefinie = 2131886091;
    public static final int AdresseMailContactPasDefinie = 2131886092;
    public static final int AjouterUnFrais = 2131886096;
    public static final int AjouterUnProduit = 2131886097;
    public static final int AjouterUnProduitComplementaire = 2131886098;
    public static final int AjouterUneTache = 2131886099;
    public static final int Annuler = 2131886101;
    public static final int Aucun = 2131886105;
    public static final int AucunBon = 2131886107;
    public static final int AucunClient = 2131886108;
    public static final int AucunContact = 2131886111;
    public static final int AucunDossier = 2131886113;
    public static final int AucunFrais = 2131886114;
    public static final int AucunNumero = 2131886118;
    public static final int AucunOrdre = 2131886119;
    public static final int AucunProduit = 2131886120;
    /**
     * Aucun and Aucune are separate entries, 2131886105 and 2131886122; picking the wrong one
     * shows the other text.
     */
    public static final int Aucune = 2131886122;
    public static final int AucuneActivite = 2131886123;
    public static final int AucuneEtape = 2131886125;
    public static final int AucuneFamille = 2131886126;
    public static final int AucuneMachine = 2131886127;
    public static final int AucunePieceJointe = 2131886128;
    public static final int AucuneTache = 2131886129;
    /**
     * Bon, BonDIntervention and Bons are three ids; Bon and Bons differ only by a final s.
     */
    public static final int Bon = 2131886133;
    public static final int BonDIntervention = 2131886134;
    public static final int Bons = 2131886135;
    public static final int ChoisirLaMachine = 2131886139;
    public static final int Clients = 2131886144;
    public static final int Configurer = 2131886152;
    public static final int Conserver = 2131886156;
    public static final int ContactSurDossierPasDefini = 2131886159;
    public static final int Contacts = 2131886160;
    public static final int Continuer = 2131886161;
    public static final int CopieA = 2131886162;
    public static final int CopieAUnContact = 2131886163;
    public static final int CopieAuClient = 2131886165;
    public static final int DeX0AX1 = 2131886173;
    public static final int Demarrage = 2131886182;
    public static final int Demarre = 2131886183;
    public static final int DemarreAX0 = 2131886184;
    public static final int Dossiers = 2131886201;
    public static final int DuClient = 2131886202;
    public static final int DuDossier = 2131886203;
    /**
     * The trailing underscore is part of the name, so Duree_ and DureeTotal_ are entries of their
     * own.
     */
    public static final int DureePrevue_ = 2131886206;
    public static final int DureeReelle_ = 2131886207;
    public static final int DureeTotal_ = 2131886208;
    public static final int Duree_ = 2131886209;
    public static final int EnvoiDuBon = 2131886218;
    public static final int EnvoyeLeX0 = 2131886223;
    public static final int Envoyer = 2131886224;
    public static final int Erreur = 2131886227;
    public static final int ImpossibleDeDemarrerLOrdreX0LOrdreX1EstActif = 2131886249;
    public static final int Impression = 2131886251;
    public static final int Imprimer = 2131886252;
    public static final int LAdresseEMailX1EstInvalide = 2131886268;
    public static final int LaSynchronisationAutoEstDesactiveeVoulezVousLActiver = 2131886269;
    public static final int LeX0DeX1AX2 = 2131886271;
    public static final int MotCle = 2131886278;
    public static final int MotCleBasicOuEtendu = 2131886279;
    public static final int MsgBonsPasTransmisContactezAdministrateur = 2131886292;
    public static final int MsgEnvoiTermineSucces = 2131886295;
    public static final int MsgErreurDurantEnvoiX0 = 2131886298;
    public static final int MsgErreurDurantImportationPhoto = 2131886299;
    public static final int MsgErreurDurantImpressionX0 = 2131886300;
    public static final int MsgHeuresEffectueesRestantes = 2131886303;
    public static final int MsgImpressionEnCours = 2131886304;
    public static final int MsgImprimanteAllumeeBranchee = 2131886305;
    public static final int MsgPreparationSystemePatienter = 2131886313;
    public static final int MsgQuelContactEnvoyerCopie = 2131886314;
    public static final int MsgSynchronisationDesOdresEnCoursPatienter = 2131886316;
    public static final int NoClient = 2131886329;
    public static final int NonDemarre = 2131886338;
    public static final int NouvelOrdre = 2131886340;
    public static final int NouvelOrdreDeTravail = 2131886341;
    public static final int NumeroOuTitre = 2131886346;
    public static final int OK = 2131886349;
    public static final int Ordre = 2131886353;
    public static final int OrdreDeTravailEnCours = 2131886354;
    public static final int Ordres = 2131886355;
    public static final int OuvrirLesParametres = 2131886360;
    public static final int PasEnvoye = 2131886365;
    public static final int PiecesJointes = 2131886376;
    public static final int Preparation = 2131886381;
    public static final int PreparationDuSysteme = 2131886382;
    public static final int ProblemeDeSynchro = 2131886385;
    public static final int ProduitComplementaire = 2131886388;
    public static final int Produits = 2131886389;
    public static final int ReferenceOuMotCle = 2131886409;
    /**
     * Refuse and Refuser differ by one letter and by one in value, 2131886410 versus 2131886411. A
     * typo in either name still compiles and silently selects the other string.
     */
    public static final int Refuse = 2131886410;
    public static final int Refuser = 2131886411;
    public static final int SelectionnezUnContact = 2131886443;
    public static final int Signature = 2131886446;
    public static final int Signets = 2131886447;
    public static final int Stopper = 2131886450;
    public static final int Supprimer = 2131886453;
    public static final int SynchroAutoDesactivee = 2131886455;
    public static final int SynchronisationDesOrdres = 2131886457;
    public static final int Taches = 2131886462;
    public static final int Telechargement = 2131886463;
    public static final int Telecom = 2131886466;
    /**
     * Likewise, Termine is 2131886470 and Terminer is 2131886472.
     */
    public static final int Termine = 2131886470;
    public static final int Terminer = 2131886472;
    public static final int Tot_ = 2131886476;
    public static final int VoulezVousImprimerCeBon = 2131886487;
    public static final int VoulezVousTerminerLOrdreX0 = 2131886488;
    public static final int VoulezVousVraimentEnvoyerCeBon = 2131886489;
    public static final int VoulezVousVraimentRefuserLOrdreX0 = 2131886490;
    public static final int VoulezVousVraimentStopperLOrdreX0 = 2131886491;
    public static final int VoulezVousVraimentSupprimerCeBon = 2131886492;
    public static final int VoulezVousVraimentSupprimerCeProduit = 2131886493;
    public static final int VoulezVousVraimentSupprimerCetteActivite = 2131886494;
    public static final int VoulezVousVraimentSupprimerCettePieceJointe = 2131886495;
    public static final int VoulezVousVraimentTerminerLOrdreX0 = 2131886497;
    /**
     * fact_, facturee_ and reelle_ start with lowercase letters, so they sort, and are numbered,
     * after Tot_ and the Voulez entries.
     */
    public static final int fact_ = 2131886561;
    public static final int facturee_ = 2131886562;
    public static final int reelle_ = 2131886679;
}
