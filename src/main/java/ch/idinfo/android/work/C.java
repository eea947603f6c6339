package ch.idinfo.android.work;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import ch.idinfo.android.lib.Constants;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.work.provider.WorkContract;
import ch.idinfo.rest.work.WkConfig;

import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Application configuration
 */
public final class C extends Constants {

    // pour affichage des temps de travails dans la vue
    public static final PeriodFormatter TIME_FORMATTER = new PeriodFormatterBuilder()
            .printZeroAlways().minimumPrintedDigits(2).appendHours()
            .appendSeparator(":").appendMinutes().toFormatter();
//permet d'avoir du texte html et pour retourner du texte simple, une chaine en paramètre
    private static Pattern HTML_TAG = Pattern.compile("(?s)<[^>]*>(\\s*<[^>]*>)*");

    /**
     * Strips leading and trailing whitespace only; the alternation lets one replaceAll handle both
     * ends.
     */
    private static Pattern TRIM_BLANK = Pattern.compile("^\\s+|\\s+$");
    /**
     * Drops numeric character references such as "&#160;" entirely instead of decoding them.
     */
    private static Pattern TRIM_SPECIAL = Pattern.compile("\\&#\\d+;");

    //permet d'avoir en mémoire et d'associer  aux constantes IdInfo pour nos sélectionnables
    //une image et une couleur.
    public static final SparseArray<int[]> ORDRE_STATUS_METADATA_MAP = new SparseArray<>(2);

    static {
        // Status 2 has no entry, so get(2) returns null and callers must handle it (OrdreListFragment
        // shows it as transmitted); the capacity of 2 is only an initial size.
        ORDRE_STATUS_METADATA_MAP.put(1,
                new int[] {R.drawable.list_ordre_refuse, R.color.ordre_refuse});
        ORDRE_STATUS_METADATA_MAP.put(3,
                new int[] {R.drawable.list_ordre_transmis, R.color.ordre_transmis});
        ORDRE_STATUS_METADATA_MAP.put(4,
                new int[] {R.drawable.list_ordre_transmis_lu, R.color.ordre_transmis_lu});
        ORDRE_STATUS_METADATA_MAP.put(5,
                new int[] {R.drawable.list_ordre_actif, R.color.ordre_actif});
        ORDRE_STATUS_METADATA_MAP.put(6,
                new int[] {R.drawable.list_ordre_termine, R.color.ordre_termine});
    }

//    fonction pour initialiser les variables qui suivent  à la connection et à partir d'information recu du serveur
//        requete sql pour le moment
    public static boolean onInit(Context applicationContext) {
        final ContentResolver resolver = applicationContext.getContentResolver();
        // ouvre une table configuration frequence syncro etc...
        final Cursor cur = resolver.query(WorkContract.Config.CONTENT_URI, new String[] {
                "download_ordres_poll_freq",
                "article_unique_identification",
                "ordre_only",
                "produit_complementaire_only",
                "bon_duree_min",
                "bon_attachment_quality",
                "article_unique_ressource",
                "pesage_mode",
        }, null, null, null);

        // A null cursor means the configuration could not be read; the static fields then keep
        // their previous values.
        if (cur == null) {
            return false;
        }
        try {
            // With an empty config table nothing is set and no periodic sync is registered.
            if (!cur.moveToFirst()) {
                return false;
            }

            // addPeriodicSync takes its poll frequency in seconds, so column 0 is passed through
            // as seconds.
            ContentResolver.addPeriodicSync(
                    AuthUtils.getAccountSilently(applicationContext),
                    WorkContract.AUTHORITY,
                    new Bundle(),
                    cur.getLong(0));
            //permet de choisir l'entrée du retour config
            switch (cur.getInt(1)) {
            // Column indexes follow the projection order above, so reordering the projection
            // breaks every read below.
            case WkConfig.ARTICULE_UNIQUE_IDENTIFICATION_REF2:
                sArticlesUniquesJoinGroupesIdentificationColumnName = "ref2";
                break;

            case WkConfig.ARTICLE_UNIQUE_IDENTIFICATION_NOM:
                sArticlesUniquesJoinGroupesIdentificationColumnName = "articles_uniques.nom";
                break;

            // Any other value, including 0 or 1, falls back to "ref1".
            default:
                sArticlesUniquesJoinGroupesIdentificationColumnName = "ref1";
                break;
            }

            sOrdreOnly = cur.getInt(2) != 0;
            sProduitComplementaireOnly = cur.getInt(3) != 0;

            // NULL gives a 15-minute default; otherwise the value is milliseconds, e.g. 900000 is
            // also 15 minutes.
            if (cur.isNull(4)) {
                sBonDureeMin = Duration.standardMinutes(15);
            } else {
                sBonDureeMin = new Duration(cur.getLong(4));
            }
            sBonAttachmentQuality = cur.getInt(5);

            sArticleUniqueRessource = cur.getInt(6) != 0;
            sPesageMode = cur.getInt(7);

        } finally {
            DbUtils.close(cur);
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasPrinter(Context context) {
        // We don't support printing on earlier devices...
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;
        else
            return isMobiPrintInstalled(context) || isPrintConnectInstalled(context);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed.
     */
    public static boolean isMobiPrintInstalled(Context context) {
        try {
            context.getPackageManager()
                    .getPackageInfo("com.mobiprintpro.retail.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {}
        return false;
    }

    public static boolean isPrintConnectInstalled(Context context) {
        try {
            ComponentName cn = new ComponentName("com.zebra.printconnect",
                    "com.zebra.printconnect.print.GraphicPrintService");
            // Checks that this specific print service exists, not just the package.
            context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {}
        return false;
    }

    /**
     * These hold defaults (null, false, 0) until onInit succeeds; the column name and minimum
     * duration stay null until then.
     */
    private static String sArticlesUniquesJoinGroupesIdentificationColumnName;
    private static boolean sOrdreOnly;
    private static boolean sProduitComplementaireOnly;
    private static Duration sBonDureeMin;
    private static int sBonAttachmentQuality;
    private static boolean sArticleUniqueRessource;

    // 0 : entête et position, 1 : entête, 2 : position
    private static int sPesageMode;

    public static String getArticlesUniquesJoinGroupesIdentificationColumnName() {
        return sArticlesUniquesJoinGroupesIdentificationColumnName;
    }

    public static boolean issOrdreOnly() {
        return sOrdreOnly;
    }

    public static boolean isProduitComplementaireOnly() {
        return sProduitComplementaireOnly;
    }

    public static Duration getBonDureeMin() {
        return sBonDureeMin;
    }

    public static int getsBonAttachmentQuality() {
        return sBonAttachmentQuality;
    }

    public static boolean isArticleUniqueRessource() { return sArticleUniqueRessource; }

    /**
     * Mode 0 enables both entete and position weighing; any value outside 0 to 2 enables neither.
     */
    public static boolean isPesageEntete() {     return sPesageMode == 1 || sPesageMode == 0 ; }

    public static boolean isPesagePosition() {     return sPesageMode == 2 || sPesageMode == 0 ; }

    //esqu'il a des bons non complétes
    public static boolean atLeastOneBonNotComplete(Context ctx) {
        //controle si il existe un bon non complet
        Cursor cursor = ctx.getContentResolver().query(WorkContract.Bons.CONTENT_URI,
                new String[] { "_id" }, "complete_since is null", null, null);
        // A null cursor is treated as having no incomplete bon.
        if (cursor != null) {
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    //esque'il à des bons non envoyé'
    public static boolean atLeastOneBonNotSend(Context ctx) {
        //controle si il existe un bon non envoyé
        // si une ligne sync_time est à null envoyé = false sinon envoyé = true
        Cursor cursor = ctx.getContentResolver().query(WorkContract.Bons.CONTENT_URI,
                new String[] { "_id" }, "complete_since is not null and "
                        + "sync_time is null" , null, null);
        // Only completed bons count here, so an incomplete bon is never reported as unsent.
        if (cursor != null) {
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    //    fonction pour supprimer le texte html et pour retourner du texte simple, une chaine en paramètre
    public static String removeHtml(String string) {
        // Null and "" are returned unchanged.
        if (TextUtils.isEmpty(string)) {
            return string;
        }

        // A run of adjacent tags, even with whitespace between them, becomes a single space:
        // "a<br/> <p>b" gives "a b".
        string = HTML_TAG.matcher(string).replaceAll(" ");
        // Trimming runs after tag replacement because a leading tag leaves a leading space; it
        // runs before entity removal, so "&#160; x" still ends as " x".
        string = TRIM_BLANK.matcher(string).replaceAll("");
        string = TRIM_SPECIAL.matcher(string).replaceAll("");
        return string;
    }
}
