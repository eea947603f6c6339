package ch.idinfo.android.travdom.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import ch.idinfo.android.lib.sqlite.AbstractSQLiteOpenHelper;
import ch.idinfo.android.lib.sqlite.AbstractSecuredContentProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * Provider permettant la gestion du planning
 */
public class TravDomProvider extends AbstractSecuredContentProvider {

    // Database table
    private static final String EMPLOYE_TABLE = "employes";
    /**
     * Table names double as URI path segments. Renaming one changes the provider's URIs as well as
     * the table in new databases.
     */
    private static final String ACTIVITE_TABLE = "activites";
    private static final String TYPEACTIVITE_TABLE = "typesactivites";
    private static final String ACTIVITE_ATTACHMENTS_TABLE = "activite_attachments";

    // Nom de la base de donnée
    protected static final String DATABASE_NAME = "travdom_%s.db";
    // Version de la base de donnée
    protected static final int DATABASE_VERSION = 2;

    // La liaison entre les métadonnées et le nom des colonnes pour la collection des employés
    private static final HashMap<String, String> EMPLOYES_PROJECTION_MAP;
    static {
        // Every key maps to itself, so client column names are the table column names. A column
        // added to CREATE TABLE stays unreadable through query until it is added here.
        EMPLOYES_PROJECTION_MAP = new HashMap<>(9);
        EMPLOYES_PROJECTION_MAP.put("_id", "_id");
        EMPLOYES_PROJECTION_MAP.put("date_mutation", "date_mutation");
        EMPLOYES_PROJECTION_MAP.put("identite_id", "identite_id");
        EMPLOYES_PROJECTION_MAP.put("role_id", "role_id");
        EMPLOYES_PROJECTION_MAP.put("no_role", "no_role");
        EMPLOYES_PROJECTION_MAP.put("employe_id", "employe_id");
        EMPLOYES_PROJECTION_MAP.put("nom", "nom");
        EMPLOYES_PROJECTION_MAP.put("prenom", "prenom");
        EMPLOYES_PROJECTION_MAP.put("nom_affiche", "nom_affiche");
    }

    // La liaison entre les métadonnées et le nom des colonnes pour la collection des activités
    private static final HashMap<String, String> ACTIVITES_PROJECTION_MAP;
    static {
        ACTIVITES_PROJECTION_MAP = new HashMap<>(18);
        ACTIVITES_PROJECTION_MAP.put("_id", "_id");
        ACTIVITES_PROJECTION_MAP.put("date_mutation", "date_mutation");
        ACTIVITES_PROJECTION_MAP.put("date_ouverture", "date_ouverture");
        ACTIVITES_PROJECTION_MAP.put("date_echeance", "date_echeance");
        ACTIVITES_PROJECTION_MAP.put("quantite_bonne", "quantite_bonne");
        ACTIVITES_PROJECTION_MAP.put("quantite_rebut", "quantite_rebut");
        ACTIVITES_PROJECTION_MAP.put("remarque", "remarque");
        ACTIVITES_PROJECTION_MAP.put("employe_ident_id", "employe_ident_id");
        ACTIVITES_PROJECTION_MAP.put("employe_role_no", "employe_role_no");
        ACTIVITES_PROJECTION_MAP.put("employe_nom_affiche", "employe_nom_affiche");
        ACTIVITES_PROJECTION_MAP.put("produit_id", "produit_id");
        ACTIVITES_PROJECTION_MAP.put("produit_nom", "produit_nom");
        ACTIVITES_PROJECTION_MAP.put("dossier_id", "dossier_id");
        ACTIVITES_PROJECTION_MAP.put("dossier_nom", "dossier_nom");
        ACTIVITES_PROJECTION_MAP.put("dossier_numero", "dossier_numero");
        ACTIVITES_PROJECTION_MAP.put("dossier_tiers_id", "dossier_tiers_id");
        ACTIVITES_PROJECTION_MAP.put("type_evt_id", "type_evt_id");
        ACTIVITES_PROJECTION_MAP.put("type_evt_nom", "type_evt_nom");
        ACTIVITES_PROJECTION_MAP.put("type_evt_couleur", "type_evt_couleur");
        ACTIVITES_PROJECTION_MAP.put("id_server", "id_server");
    }

    // La liaison entre les métadonnées et le nom des colonnes pour la collection des types d'activités
    private static final HashMap<String, String> TYPES_ACTIVITES_PROJECTION_MAP;
    static {
        TYPES_ACTIVITES_PROJECTION_MAP = new HashMap<>(6);
        TYPES_ACTIVITES_PROJECTION_MAP.put("_id", "_id");
        TYPES_ACTIVITES_PROJECTION_MAP.put("date_mutation", "date_mutation");
        TYPES_ACTIVITES_PROJECTION_MAP.put("nom", "nom");
        TYPES_ACTIVITES_PROJECTION_MAP.put("couleur", "couleur");
        TYPES_ACTIVITES_PROJECTION_MAP.put("produit_id", "produit_id");
        TYPES_ACTIVITES_PROJECTION_MAP.put("produit_nom", "produit_nom");
        TYPES_ACTIVITES_PROJECTION_MAP.put("employe_ident_id", "employe_ident_id");
        TYPES_ACTIVITES_PROJECTION_MAP.put("id_server", "id_server");
    }

    private static final HashMap<String, String> ACTIVITE_ATTACHMENTS_PROJECTION_MAP;
    static {
        ACTIVITE_ATTACHMENTS_PROJECTION_MAP = new HashMap<>(6);
        ACTIVITE_ATTACHMENTS_PROJECTION_MAP.put("_id", "_id");
        ACTIVITE_ATTACHMENTS_PROJECTION_MAP.put("activite_id", "activite_id");
        ACTIVITE_ATTACHMENTS_PROJECTION_MAP.put("nom", "nom");
        ACTIVITE_ATTACHMENTS_PROJECTION_MAP.put("description", "description");
        ACTIVITE_ATTACHMENTS_PROJECTION_MAP.put("thumbnail", "thumbnail");
        ACTIVITE_ATTACHMENTS_PROJECTION_MAP.put("photo_path", "photo_path");
    }

    /**
     * Codes follow one scheme: the tens digit names the table, 0 marks the collection and 1 a
     * single row. They must stay distinct and must not equal UriMatcher.NO_MATCH.
     */
    private static final int TABLE_EMPLOYE_ID = 10;
    private static final int EMPLOYE_ID = 11;

    private static final int TABLE_ACTIVITE_ID = 20;
    private static final int ACTIVITE_ID = 21;

    private static final int TABLE_TYPEACTIVITE_ID = 30;
    private static final int TYPEACTIVITE_ID = 31;

    private static final int TABLE_ACTIVITE_ATTACHMENTS_ID = 40;
    private static final int ACTIVITE_ATTACHMENTS_ID = 41;

    /**
     * Prepare le UriMatcher
     */
    private static final UriMatcher URI_MATCHER;
    static {
        // Each table is reachable through exactly two patterns: "<table>" for the collection and
        // "<table>/<number>" for one row.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(TravDomContract.AUTHORITY, EMPLOYE_TABLE, TABLE_EMPLOYE_ID);
        URI_MATCHER.addURI(TravDomContract.AUTHORITY, EMPLOYE_TABLE + "/#", EMPLOYE_ID);
        URI_MATCHER.addURI(TravDomContract.AUTHORITY, ACTIVITE_TABLE, TABLE_ACTIVITE_ID);
        URI_MATCHER.addURI(TravDomContract.AUTHORITY, ACTIVITE_TABLE + "/#", ACTIVITE_ID);
        URI_MATCHER.addURI(TravDomContract.AUTHORITY, TYPEACTIVITE_TABLE, TABLE_TYPEACTIVITE_ID);
        URI_MATCHER.addURI(TravDomContract.AUTHORITY, TYPEACTIVITE_TABLE + "/#", TYPEACTIVITE_ID);
        URI_MATCHER.addURI(TravDomContract.AUTHORITY, ACTIVITE_ATTACHMENTS_TABLE, TABLE_ACTIVITE_ATTACHMENTS_ID);
        URI_MATCHER.addURI(TravDomContract.AUTHORITY, ACTIVITE_ATTACHMENTS_TABLE + "/#", ACTIVITE_ATTACHMENTS_ID);
    }

    /**
     * Création du dbHelper
     * @param account compte de l'utilisateur connecter
     * @return notre dbHelper
     */
    @Override
    protected AbstractSQLiteOpenHelper createOpenHelper(final Account account) {
        // The Account passed here selects which database file is opened, through DatabaseHelper's
        // name building.
        return new DatabaseHelper(getContext(), account);
    }

    /**
     * This method is called when a client calls
     * {@link android.content.ContentResolver#query(Uri, String[], String, String[], String)}.
     * Queries the database and returns a cursor containing the results.
     *
     * @return A cursor containing the results of the query.
     * @throws IllegalArgumentException if the incoming URI pattern is invalid.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (URI_MATCHER.match(uri)) {
            case TABLE_EMPLOYE_ID:
                qb.setTables(EMPLOYE_TABLE);
                qb.setProjectionMap(EMPLOYES_PROJECTION_MAP);
                break;

            case EMPLOYE_ID:
                qb.setTables(EMPLOYE_TABLE);
                qb.setProjectionMap(EMPLOYES_PROJECTION_MAP);
                // The "#" pattern only matches digits, so segment 1 (after the table segment) is
                // always numeric here. appendWhere is ANDed with the caller's selection, so a
                // selection can only narrow the single row.
                qb.appendWhere(String.format("%s=%s", "_id", uri.getPathSegments().get(1)));
                break;

            case TABLE_ACTIVITE_ID:
                qb.setTables(ACTIVITE_TABLE);
                qb.setProjectionMap(ACTIVITES_PROJECTION_MAP);
                break;

            case ACTIVITE_ID:
                qb.setTables(ACTIVITE_TABLE);
                qb.setProjectionMap(ACTIVITES_PROJECTION_MAP);
                qb.appendWhere(String.format("%s=%s", "_id", uri.getPathSegments().get(1)));
                break;

            case TABLE_TYPEACTIVITE_ID:
                qb.setTables(TYPEACTIVITE_TABLE);
                qb.setProjectionMap(TYPES_ACTIVITES_PROJECTION_MAP);
                break;

            case TYPEACTIVITE_ID:
                qb.setTables(TYPEACTIVITE_TABLE);
                qb.setProjectionMap(TYPES_ACTIVITES_PROJECTION_MAP);
                qb.appendWhere(String.format("%s=%s", "_id", uri.getPathSegments().get(1)));
                break;

            case TABLE_ACTIVITE_ATTACHMENTS_ID:
                qb.setTables(ACTIVITE_ATTACHMENTS_TABLE);
                qb.setProjectionMap(ACTIVITE_ATTACHMENTS_PROJECTION_MAP);
                break;

            case ACTIVITE_ATTACHMENTS_ID:
                qb.setTables(ACTIVITE_ATTACHMENTS_TABLE);
                qb.setProjectionMap(ACTIVITE_ATTACHMENTS_PROJECTION_MAP);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Get the database and run the query
        final SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // With a projection map set, a requested column missing from the map makes the query throw
        // IllegalArgumentException. A null projection returns every mapped column. Each map must
        // therefore list every column the table defines.
        final Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        if (getContext() != null)
            c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * This method is called when a client calls
     * {@link android.content.ContentResolver#getType(Uri)}.
     * Returns the MIME data type of the URI given as a parameter.
     *
     * @return The MIME type that is associated with the given URI.
     * @throws IllegalArgumentException if the incoming URI pattern is invalid.
     */
    @Override
    public String getType(final Uri uri) {
        // "dir" types go with collection codes and "item" types with single-row codes. This
        // mirrors the split used by query, delete and update.
        switch (URI_MATCHER.match(uri)) {
            case TABLE_EMPLOYE_ID:
                return "vnd.android.cursor.dir/vnd.idinfo.employe";

            case EMPLOYE_ID:
                return "vnd.android.cursor.item/vnd.idinfo.employe";

            case TABLE_ACTIVITE_ID:
                return "vnd.android.cursor.dir/vnd.idinfo.activite";

            case ACTIVITE_ID:
                return "vnd.android.cursor.item/vnd.idinfo.activite";

            case TABLE_TYPEACTIVITE_ID:
                return "vnd.android.cursor.dir/vnd.idinfo.typeact";

            case TYPEACTIVITE_ID:
                return "vnd.android.cursor.item/vnd.idinfo.typeact";

            case TABLE_ACTIVITE_ATTACHMENTS_ID:
                return "vnd.android.cursor.dir/vnd.idinfo.activite_attachment";

            case ACTIVITE_ATTACHMENTS_ID:
                return "vnd.android.cursor.item/vnd.idinfo.activite_attachment";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * This method is called when a client calls
     * {@link android.content.ContentProvider#insert(Uri, ContentValues)}.
     * Inserts a new row into the database.
     * @return The URI of the inserted row.
     * @throws IllegalArgumentException if the incoming URI pattern is invalid.
     * @throws SQLException if the insertion fails.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues inInitialValues) {
        String tableName;
        Uri contentUri;

        // Only collection URIs accept inserts. An item URI falls through to
        // IllegalArgumentException.
        switch (URI_MATCHER.match(uri)) {
            case TABLE_EMPLOYE_ID:
                tableName = EMPLOYE_TABLE;
                contentUri = TravDomContract.Employes.CONTENT_URI;
                break;

            case TABLE_ACTIVITE_ID:
                tableName = ACTIVITE_TABLE;
                contentUri = TravDomContract.Activites.CONTENT_URI;
                break;

            case TABLE_TYPEACTIVITE_ID:
                tableName = TYPEACTIVITE_TABLE;
                contentUri = TravDomContract.TypeActivite.CONTENT_URI;
                break;

            case TABLE_ACTIVITE_ATTACHMENTS_ID:
                tableName = ACTIVITE_ATTACHMENTS_TABLE;
                contentUri = TravDomContract.ActiviteAttachments.CONTENT_URI;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Insert the data to the specified table.
        final SQLiteDatabase db = getOpenHelper().getWritableDatabase();

        // With a null nullColumnHack, an empty ContentValues cannot be inserted. The insert then
        // returns -1 and ends in the SQLException below.
        final long rowId = db.insert(tableName, null, inInitialValues);
        // SQLiteDatabase.insert returns -1 on failure. Callers get an exception, never a null URI.
        if (rowId > 0) {
            // The returned URI is built from the contract's CONTENT_URI, not from the request URI.
            // It has the form "<table>/<rowId>" and is matched by the item patterns above.
            Uri newUri = ContentUris.withAppendedId(contentUri, rowId);

            if (getContext() != null)
                getContext().getContentResolver().notifyChange(newUri, null);

            return newUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * This method is called when a client calls
     * {@link android.content.ContentProvider#delete(Uri, String, String[])}.
     * Deletes records from the database. If the incoming URI matches a single-row ID URI pattern,
     * this method deletes the one record specified by the ID in the URI. Otherwise, it deletes
     * a set of records matching the input selection criteria specified by where and whereArgs.
     * <p/>
     * Listeners of the given URI are notified of the change.
     *
     * @return The number of rows deleted.
     * @throws IllegalArgumentException if the incoming URI pattern is invalid.
     */
    @Override
    public int delete(final Uri uri, String where, String[] whereArgs) {
        String tableName;
        switch (URI_MATCHER.match(uri)) {
            // A collection URI with a null where deletes every row of the table.
            case TABLE_EMPLOYE_ID:
                tableName = EMPLOYE_TABLE;
                break;

            // For item URIs the caller's where clause is discarded and replaced by the id from the
            // path. whereArgs are still passed through.
            case EMPLOYE_ID:
                tableName = EMPLOYE_TABLE;
                where = "_id=" + uri.getPathSegments().get(1);
                break;

            case TABLE_ACTIVITE_ID:
                tableName = ACTIVITE_TABLE;
                break;

            case ACTIVITE_ID:
                tableName = ACTIVITE_TABLE;
                where = "_id=" + uri.getPathSegments().get(1);
                break;

            case TABLE_TYPEACTIVITE_ID:
                tableName = TYPEACTIVITE_TABLE;
                break;

            case TYPEACTIVITE_ID:
                tableName = TYPEACTIVITE_TABLE;
                where = "_id=" + uri.getPathSegments().get(1);
                break;

            case TABLE_ACTIVITE_ATTACHMENTS_ID:
                tableName = ACTIVITE_ATTACHMENTS_TABLE;
                break;

            case ACTIVITE_ATTACHMENTS_ID:
                tableName = ACTIVITE_ATTACHMENTS_TABLE;
                where = "_id=" + uri.getPathSegments().get(1);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Execute the query and get the number of rows deleted
        final SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        final int count = db.delete(tableName, where, whereArgs);

        // Observers are notified with the request URI. Deleting through a collection URI therefore
        // notifies the whole table, not individual rows.
        if (getContext() != null)
            getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * This method is called when a client calls
     * {@link android.content.ContentProvider#update(Uri, ContentValues, String, String[])}.
     * Updates the one record specified by the ID in the URI. The column names specified by the
     * keys in the values map are updated with new data specified by the values in the map.
     *
     * @return The number of rows updated.
     * @throws IllegalAccessError if selection is not authorized (only the primary key is updatable)
     * @throws IllegalArgumentException if the incoming URI pattern is invalid.
     */
    @Override
    public int update(final Uri uri ,
                      final ContentValues inValues ,
                      final String where ,
                      final String[] whereArgs) {
        int count;
        // Only item URIs are updatable. Collection URIs reach the default branch and throw
        // IllegalArgumentException.
        switch (URI_MATCHER.match(uri)) {
            case EMPLOYE_ID:
                // Any where or whereArgs, even an empty one, is refused. IllegalAccessError is an
                // Error, so a catch on Exception does not intercept it.
                if (where != null || whereArgs != null)
                    throw new IllegalAccessError("Selection not allowed for " + uri);
                // The id is bound as a parameter. count is 0 when no row has that id, and
                // observers are notified anyway.
                count = getOpenHelper().getWritableDatabase().update(EMPLOYE_TABLE, inValues,
                        String.format("%s= ?", "_id"),
                        new String[] { uri.getPathSegments().get(1) });
                if (getContext() != null)
                    getContext().getContentResolver().notifyChange(uri, null);
                break;

            case ACTIVITE_ID:
                if (where != null || whereArgs != null)
                    throw new IllegalAccessError("Selection not allowed for " + uri);
                count = getOpenHelper().getWritableDatabase().update(ACTIVITE_TABLE, inValues,
                        String.format("%s= ?", "_id"),
                        new String[] { uri.getPathSegments().get(1) });
                if (getContext() != null)
                    getContext().getContentResolver().notifyChange(uri, null);
                break;

            case TYPEACTIVITE_ID:
                if (where != null || whereArgs != null)
                    throw new IllegalAccessError("Selection not allowed for " + uri);
                count = getOpenHelper().getWritableDatabase().update(TYPEACTIVITE_TABLE, inValues,
                        String.format("%s= ?", "_id"),
                        new String[] { uri.getPathSegments().get(1) });
                if (getContext() != null)
                    getContext().getContentResolver().notifyChange(uri, null);
                break;

            case ACTIVITE_ATTACHMENTS_ID:
                if (where != null || whereArgs != null)
                    throw new IllegalAccessError("Selection not allowed for " + uri);
                count = getOpenHelper().getWritableDatabase().update(ACTIVITE_ATTACHMENTS_TABLE, inValues,
                        "_id= ?",
                        new String[] { uri.getPathSegments().get(1) });
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends AbstractSQLiteOpenHelper {

        DatabaseHelper(final Context context, final Account account) {
            // Each account gets its own database file, so the helper is never shared between
            // accounts and switching account switches data sets.
            super(context, buildDatabaseName(context, account), null, DATABASE_VERSION);
        }

        private static String buildDatabaseName(final Context context,
                                                final Account account) {
            // The file name is the account name, then "-" and the server host, then the server
            // path with '/' turned into '-'. For example, account "user" with host "srv" and path
            // "/td/api" gives "travdom_user-srv-td-api.db".
            final StringBuilder filename = new StringBuilder(account.name);

            try {
                final AccountManager accountManager = AccountManager.get(context);
                final URI serverUri = new URI(accountManager.getUserData(account,
                        "UserDataServerUrl"));
                filename.append('-');
                filename.append(serverUri.getHost());
                if (serverUri.getPath() != null && !serverUri.getPath().isEmpty())
                    filename.append(serverUri.getPath().replace('/', '-'));
            }
            catch (URISyntaxException ex) {
                // If the stored server URL does not parse, the name is only the account name, with
                // no hyphen. The same account then opens a different file than when the URL
                // parses.
                ex.printStackTrace();
            }

            // The built name fills the single %s of DATABASE_NAME.
            return String.format(TravDomProvider.DATABASE_NAME, filename);
        }

        /**
         * Creates the underlying database tables.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            // The logged name is the unformatted pattern, not the per-account file name.
            Log.i("TravDom", "Creating " + TravDomProvider.DATABASE_NAME);

            // _id here has no AUTOINCREMENT, so SQLite may reuse the id of the most recently
            // deleted last row. The other tables use AUTOINCREMENT and never reuse an id.
            db.execSQL("CREATE TABLE " + EMPLOYE_TABLE + "( "
                    + "_id INTEGER PRIMARY KEY, "
                    + "date_mutation INTEGER, "
                    + "identite_id INTEGER, "
                    + "role_id INTEGER, "
                    + "no_role TEXT, "
                    + "employe_id INTEGER, "
                    + "nom TEXT, "
                    + "prenom TEXT, "
                    + "nom_affiche TEXT)");
            // When SQLite foreign-key enforcement is active on the connection, deleting an
            // employes row whose _id equals employe_ident_id also deletes these activites rows.
            db.execSQL("CREATE TABLE " + ACTIVITE_TABLE + "( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "date_mutation INTEGER, "
                    + "date_ouverture INTEGER, "
                    + "date_echeance INTEGER, "
                    + "quantite_bonne REAL, "
                    + "quantite_rebut REAL, "
                    + "remarque TEXT, "
                    + "employe_ident_id INTEGER, "
                    + "employe_role_no TEXT, "
                    + "employe_nom_affiche TEXT, "
                    + "produit_id INTEGER, "
                    + "produit_nom TEXT, "
                    + "dossier_id INTEGER, "
                    + "dossier_nom TEXT, "
                    + "dossier_numero TEXT, "
                    + "dossier_tiers_id INTEGER, "
                    + "type_evt_id INTEGER, "
                    + "type_evt_nom TEXT, "
                    + "type_evt_couleur INTEGER, "
                    + "id_server INTEGER, "
                    + "FOREIGN KEY(employe_ident_id) "
                    + "REFERENCES " + EMPLOYE_TABLE + "(_id) ON DELETE CASCADE"
                    + ")");
            // typesactivites has no foreign key. Its rows survive deletion of employees and
            // activities.
            db.execSQL("CREATE TABLE " + TYPEACTIVITE_TABLE + "( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "date_mutation INTEGER, "
                    + "nom TEXT, "
                    + "couleur INTEGER, "
                    + "produit_id INTEGER, "
                    + "produit_nom TEXT, "
                    + "employe_ident_id INTEGER, "
                    + "id_server INTEGER"
                    + ")");
            // Under the same condition, deleting an activity deletes its attachments. thumbnail
            // holds raw bytes, while the photo itself is only referenced by photo_path.
            db.execSQL("CREATE TABLE " + ACTIVITE_ATTACHMENTS_TABLE + "( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "activite_id INTEGER, "
                    + "nom TEXT, "
                    + "description TEXT, "
                    + "thumbnail BLOB, "
                    + "photo_path TEXT, "
                    + "FOREIGN KEY(activite_id) "
                    + "REFERENCES " + ACTIVITE_TABLE + "(_id) ON DELETE CASCADE"
                    + ")");
        }

        /**
         * Upgrades the database from a version older than 2 by destroying the existing data.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Only databases older than version 2 are wiped. Raising DATABASE_VERSION above 2
            // leaves existing tables untouched unless a new branch is added here.
            if (oldVersion < 2) {
                // Logs that the database is being upgraded
                Log.w("TravDom", "Upgrading " + TravDomProvider.DATABASE_NAME + " from version "
                        + oldVersion + " to " + newVersion + ", which will destroy all old data");

                // Kills the table and existing data
                db.execSQL("DROP TABLE IF EXISTS " + EMPLOYE_TABLE);
                // All four tables are dropped before onCreate runs again. Otherwise the CREATE
                // TABLE statements there would fail on an existing table.
                db.execSQL("DROP TABLE IF EXISTS " + ACTIVITE_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + TYPEACTIVITE_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + ACTIVITE_ATTACHMENTS_TABLE);

                // Recreates the database with a new version
                onCreate(db);
            }
        }
    }
}
