package ch.idinfo.android.presence;

/**
 * String ids. MsgErreurDurantEnvoiX0 takes one format argument, the message of the error raised
 * while uploading timbrages.
 */
public final class R$string {
    public static final int AucunCompteur=0x7f12001e;
    public static final int AucunTimbrage=0x7f120029;
    public static final int AucuneDureePresenceTravail=0x7f12002c;
    public static final int ChoisirTimbreur=0x7f12003c;
    public static final int Compteurs=0x7f120047;
    public static final int JourSequenceEntreeSortieNonRespectee=0x7f1200b9;
    public static final int JourX0PresenceX1Travail=0x7f1200ba;
    public static final int MsgErreurDurantEnvoiX0=0x7f1200da;
    public static final int MsgPasRoleTimbreur=0x7f1200e7;
    public static final int MsgTelechargementTimbreurPatienter=0x7f1200ed;
    public static final int SemaineSequenceEntreeSortieNonRespectee=0x7f12016c;
    public static final int SemaineX0PresenceX1Travail=0x7f12016d;
    public static final int Telechargement=0x7f12017f;
    public static final int TelechargementTimbreur=0x7f120180;
    public static final int Timbrer=0x7f12018a;
    public static final int au=0x7f1201ca;
}
