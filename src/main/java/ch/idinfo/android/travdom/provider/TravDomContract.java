package ch.idinfo.android.travdom.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import ch.idinfo.android.lib.util.NatifUtils;

public class TravDomContract {

    /**
     * Obtained from NatifUtils.getApplicationId with the given package name as argument.
     */
    public static final String APPLICATION_ID = NatifUtils.getApplicationId("ch.idinfo.android.travdom");

    /**
     * Passed to ContentResolver.applyBatch by IdWebRestSync, so it must be the authority the
     * provider is registered under.
     */
    public static final String AUTHORITY = APPLICATION_ID + ".travdomdata";

    /**
     * Rows are stored with _ID equal to the server id, so this table has no separate server-id
     * column.
     */
    public static final class Employes implements BaseColumns {

        public static final Uri CONTENT_URI = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("employes").build();

        /**
         * Holds epoch milliseconds; syncDown compares it with the server date to decide on
         * updates.
         */
        public static final String DATE_MUTATION = "date_mutation";
        public static final String NO_ROLE = "no_role";
        public static final String IDENTITE_ID = "identite_id";
        public static final String EMPLOYE_ID = "employe_id";
        public static final String NOM = "nom";
        public static final String PRENOM = "prenom";
        public static final String NOM_AFFICHE = "nom_affiche";
        public static final String ROLE_ID = "role_id";

    }

    /**
     * Here _ID is local; the server id lives in ID_SERVER, which both the sync and the deletion in
     * enregistrerRetour match on.
     */
    public static final class Activites implements BaseColumns {

        public static final Uri CONTENT_URI = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("activites").build();

        public static final String DATE_MUTATION = "date_mutation";
        public static final String DATE_OUVERTURE = "date_ouverture";
        public static final String DATE_ECHEANCE = "date_echeance";

        public static final String QUANTITE_BONNE = "quantite_bonne";
        public static final String QUANTITE_REBUT = "quantite_rebut";
        public static final String REMARQUE = "remarque";

        public static final String PRODUIT_ID = "produit_id";
        public static final String PRODUIT_NOM = "produit_nom";

        public static final String EMPLOYE_IDENT_ID = "employe_ident_id";
        public static final String EMPLOYE_ROLE_NO = "employe_role_no";
        public static final String EMPLOYE_NOM_AFFICHE = "employe_nom_affiche";

        public static final String DOSSIER_ID = "dossier_id";
        public static final String DOSSIER_NOM = "dossier_nom";
        public static final String DOSSIER_NUMERO = "dossier_numero";
        public static final String DOSSIER_TIERS_ID = "dossier_tiers_id";

        public static final String TYPE_EVT_ID = "type_evt_id";
        public static final String TYPE_EVT_NOM = "type_evt_nom";
        public static final String TYPE_EVT_COULEUR = "type_evt_couleur";

        public static final String ID_SERVER = "id_server";

    }

    /**
     * Only a URI is declared; no column names exist for this table here.
     */
    public static final class ActiviteAttachments implements BaseColumns {

        public static final Uri CONTENT_URI = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("activite_attachments").build();
    }

    /**
     * The path is typesactivites; EMPLOYE_IDENT_ID is filled from the sync argument, not from the
     * server object.
     */
    public static final class TypeActivite implements BaseColumns {

        public static final Uri CONTENT_URI = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("typesactivites").build();

        public static final String DATE_MUTATION = "date_mutation";

        public static final String PRODUIT_ID = "produit_id";
        public static final String PRODUIT_NOM = "produit_nom";

        public static final String EMPLOYE_IDENT_ID = "employe_ident_id";

        public static final String NOM = "nom";

        public static final String COULEUR = "couleur";

        public static final String ID_SERVER = "id_server";

    }

}
