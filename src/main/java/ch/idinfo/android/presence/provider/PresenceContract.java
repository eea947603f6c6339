package ch.idinfo.android.presence.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import ch.idinfo.android.lib.util.NatifUtils;

/**
 * Contract of the content provider for the Présence data.
 */
public class PresenceContract {

    /**
     * Derived from the application id, so each build variant gets its own authority.
     */
    public static final String APPLICATION_ID = NatifUtils.getApplicationId("ch.idinfo.android.presence");
    /**
     * IdWebRestSync applies every batch to this authority, so all CONTENT_URIs below are built on
     * it.
     */
    public static final String AUTHORITY = APPLICATION_ID + ".presencedata";

    /**
     * Table Timbreurs.
     * <ul>
     * <li>BaseColumns._ID (id originel provenant du serveur distant)</li>
     * <li>Timbreurs.COLUMN_NAME_NOM_COMPLET</li>
     * <li>Timbreurs.COLUMN_NAME_ABREGE</li>
     * <li>Timbreurs.COLUMN_NAME_SOCIETE_ABREGE</li>
     * <li>Timbreurs.COLUMN_NAME_SOCIETE_NOM</li>
     * <li>Timbreurs.COLUMN_NAME_JOUR_VALIDE</li>
     * </ul>
     */
    public static final class Timbreurs implements BaseColumns {

        /**
         * _id holds the server id, which syncDown compares directly with the remote ids.
         */
        public static final Uri CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("timbreurs").build();

        public static final String COLUMN_NAME_NOM_COMPLET = "nom_affiche";
        public static final String COLUMN_NAME_ABREGE = "abrege";
        public static final String COLUMN_NAME_SOCIETE_ABREGE = "societe_abrege";
        public static final String COLUMN_NAME_SOCIETE_NOM = "societe_nom";
        /**
         * Epoch millis written by jourValideFor.
         */
        public static final String COLUMN_NAME_JOUR_VALIDE = "jour_valide";
    }

    /**
     * Table Fonctions.
     * <ul>
     * <li>BaseColumns._ID (id originel provenant du serveur distant)</li>
     * <li>Fonctions.COLUMN_NAME_TIMBREUR_ID</li>
     * <li>Fonctions.COLUMN_NAME_FONCTION_ID</li>
     * <li>Fonctions.COLUMN_NAME_NOM</li>
     * </ul>
     */
    public static final class Fonctions implements BaseColumns {

        public static final Uri CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("fonctions").build();

        /**
         * fonctionsFor uses this column to limit its delete and update set to one timbreur.
         */
        public static final String COLUMN_NAME_TIMBREUR_ID = "timbreur_id";
        public static final String COLUMN_NAME_FONCTION_ID = "fonction_id";
        public static final String COLUMN_NAME_NOM = "nom";
    }

    /**
     * Table Timbrages.
     * <ul>
     * <li>BaseColumns._ID (id généré localement)</li>
     * <li>Timbrages.COLUMN_NAME_ID_SERVER (id originel provenant du serveur distant)</li>
     * <li>Timbrages.COLUMN_NAME_TIMBREUR_ID</li>
     * <li>Timbrages.COLUMN_NAME_JOUR_HEURE</li>
     * <li>Timbrages.COLUMN_NAME_FONCTION_ID</li>
     * </ul>
     */
    public static final class Timbrages implements BaseColumns {

        public static final Uri CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("timbrages").build();

        /**
         * NULL means "not yet sent". timbragesUp selects exactly these rows and fills the column
         * from the server's answer.
         */
        public static final String COLUMN_NAME_ID_SERVER = "id_server";
        public static final String COLUMN_NAME_TIMBREUR_ID = "timbreur_id";
        /**
         * Unix seconds. The queries compare date(jour_heure, 'unixepoch', 'localtime'), which
         * gives the local date, with LocalDate.toString().
         */
        public static final String COLUMN_NAME_JOUR_HEURE = "jour_heure";
        public static final String COLUMN_NAME_FONCTION_ID = "fonction_id";
    }

    /**
     * Table Compteurs.
     * <ul>
     * <li>BaseColumns._ID (id originel provenant du serveur distant)</li>
     * <li>Compteurs.COLUMN_NAME_TIMBREUR_ID</li>
     * <li>Compteurs.COLUMN_NAME_NOM</li>
     * <li>Compteurs.COLUMN_NAME_VALEUR</li>
     * <li>Compteurs.COLUMN_NAME_VALEUR_DATE</li>
     * </ul>
     */
    public static final class Compteurs implements BaseColumns {

        public static final Uri CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("compteurs").build();

        public static final String COLUMN_NAME_TIMBREUR_ID = "timbreur_id";
        public static final String COLUMN_NAME_NOM = "nom";
        /**
         * Stored in millis from the server's valeur.
         */
        public static final String COLUMN_NAME_VALEUR = "valeur";
        /**
         * NULL when the server sends no date, otherwise millis at the start of the day.
         */
        public static final String COLUMN_NAME_VALEUR_DATE = "valeur_date";
    }

    /**
     * Table Heures.
     * <ul>
     * <li>BaseColumns._ID (id généré localement)</li>
     * <li>Heures.COLUMN_NAME_TIMBREUR_ID</li>
     * <li>Heures.COLUMN_NAME_DU</li>
     * <li>Heures.COLUMN_NAME_AU</li>
     * <li>Heures.COLUMN_NAME_ERROR</li>
     * <li>Heures.COLUMN_NAME_PRESENCE</li>
     * <li>Heures.COLUMN_NAME_TRAVAIL</li>
     * </ul>
     */
    public static final class Heures implements BaseColumns {

        public static final Uri CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("heures").build();

        public static final String COLUMN_NAME_TIMBREUR_ID = "timbreur_id";
        /**
         * UTC midnight in unix seconds, so date(du, 'unixepoch') returns the same day text used to
         * find and replace the row.
         */
        public static final String COLUMN_NAME_DU = "du";
        public static final String COLUMN_NAME_AU = "au";
        /**
         * 0 when the server computed the hours. Otherwise presence and travail stay NULL.
         */
        public static final String COLUMN_NAME_ERROR = "error";
        public static final String COLUMN_NAME_PRESENCE = "presence";
        public static final String COLUMN_NAME_TRAVAIL = "travail";
    }

    /**
     * Vue 'timbrages_join_fonctions'.
     */
    public static final class TimbragesJoinFonctions implements BaseColumns {

        public static final Uri CONTENT_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath("timbrages_join_fonctions").build();
        public static final Uri CONTENT_URI_OF = Uri.withAppendedPath(CONTENT_URI, "of");
    }
}
