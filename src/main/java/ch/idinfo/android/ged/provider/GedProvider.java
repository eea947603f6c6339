/*
 * Serves GED document metadata from one SQLite table, "documents", kept in a separate database per
 * account. Every operation first resolves the URI with URI_MATCHER: query accepts the whole
 * collection or one numeric id, insert only the collection, and update and delete only a single
 * id. The database comes from getOpenHelper, which the base class builds through createOpenHelper.
 * Query registers the URI for change notification, and successful inserts, all updates and all
 * deletes notify it, so open cursors are told to reload. Delete also removes the document's local
 * content directory obtained from C.getContentDirFor.
 */
package ch.idinfo.android.ged.provider;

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

import ch.idinfo.android.ged.C;
import ch.idinfo.android.lib.sqlite.AbstractSQLiteOpenHelper;
import ch.idinfo.android.lib.sqlite.AbstractSecuredContentProvider;
import ch.idinfo.android.provider.GedContract;
import ch.idinfo.android.provider.GedContract.Documents;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

/**
 * Provider des documents GED
 */
public class GedProvider extends AbstractSecuredContentProvider {
    /**
     * Table des colonnes des documents
     */
    private static final HashMap<String, String> DOCUMENTS_PROJECTION_MAP;

    static {
        // Identity map over the nine columns created in onCreate; handed to SQLiteQueryBuilder, it
        // fixes which columns a caller may request, and a null projection selects all of them.
        DOCUMENTS_PROJECTION_MAP = new HashMap<>(9);

        DOCUMENTS_PROJECTION_MAP.put("_id", "_id");
        DOCUMENTS_PROJECTION_MAP.put("nom", "nom");
        DOCUMENTS_PROJECTION_MAP.put("extension", "extension");
        DOCUMENTS_PROJECTION_MAP.put("identite_id", "identite_id");
        DOCUMENTS_PROJECTION_MAP.put("identite_nom_affiche", "identite_nom_affiche");
        DOCUMENTS_PROJECTION_MAP.put("filesize", "filesize");
        DOCUMENTS_PROJECTION_MAP.put("checksum", "checksum");
        DOCUMENTS_PROJECTION_MAP.put("last_modified_time", "last_modified_time");
        DOCUMENTS_PROJECTION_MAP.put("last_sync_time", "last_sync_time");
    }

    /**
     * UriMatcher stuff
     */
    private static final UriMatcher URI_MATCHER;
    private static final int DOCUMENTS = 1;
    private static final int DOCUMENTS_ID = 2;

    static {
        // NO_MATCH is returned for any URI not registered below, and every method turns that into
        // an IllegalArgumentException.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(GedContract.AUTHORITY, "documents", DOCUMENTS);
        // The # wildcard matches only a segment of digits, so path segment 1 is numeric whenever
        // DOCUMENTS_ID matches: for documents/42 the id is "42".
        URI_MATCHER.addURI(GedContract.AUTHORITY, "documents" + "/#", DOCUMENTS_ID);
    }

    @Override
    protected AbstractSQLiteOpenHelper createOpenHelper(Account account) {
        // Called with the account whose database is wanted; the helper names its file after that
        // account and its server.
        return new DatabaseHelper(getContext(), account);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(uri)) {
            case DOCUMENTS:
                qb.setTables("documents");
                qb.setProjectionMap(DOCUMENTS_PROJECTION_MAP);
                break;

            case DOCUMENTS_ID:
                qb.setTables("documents");
                // Same table and columns as DOCUMENTS, narrowed to one row: the numeric segment is
                // concatenated into the builder's where, which is ANDed with any caller selection.
                qb.setProjectionMap(DOCUMENTS_PROJECTION_MAP);

                // Ajoute l'id du document dans le where
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Get the database and run the query
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // No grouping or having; the caller's selection, arguments and sort order are passed
        // through unchanged.
        Cursor c = qb.query(
                db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case DOCUMENTS:
                // Directory type for the collection URI, item type for a single id.
                return "vnd.android.cursor.dir/vnd.idinfo.documents";
            case DOCUMENTS_ID:
                return "vnd.android.cursor.item/vnd.idinfo.documents";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri baseUri;
        String table;
        switch (URI_MATCHER.match(uri)) {
            case DOCUMENTS:
                baseUri = Documents.CONTENT_URI;
                table = "documents";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // When the values carry _id, the returned rowid equals it because _id is INTEGER PRIMARY
        // KEY, so inserting _id 42 yields documents/42.
        long rowId = db.insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which falls through to the SQLException
        // below.
        if (rowId > 0) {
            Uri resultUri = ContentUris.withAppendedId(baseUri, rowId);
            getContext().getContentResolver().notifyChange(resultUri, null);
            return resultUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        String table;
        String whereClause;
        switch (URI_MATCHER.match(uri)) {
            case DOCUMENTS_ID:
                table = "documents";
                // Deletion is only by id; the where and whereArgs passed by the caller are
                // ignored.
                whereClause = "_id" + "=" + uri.getPathSegments().get(1);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        int count = db.delete(table, whereClause, null);
        // The document's local copy goes with its row.
        final File contentDir = C.getContentDirFor(getContext(), Integer.parseInt(uri.getPathSegments().get(1)));
        // listFiles returns null when the directory does not exist or cannot be read, so a
        // document with no local copy skips the loop.
        final File[] files = contentDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        // File.delete removes a directory only when it is empty, hence the files go first; this
        // runs even when no row matched and count is 0.
        contentDir.delete();
        // The id URI is notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        String table;
        String whereClause;
        switch (URI_MATCHER.match(uri)) {
            case DOCUMENTS_ID:
                table = "documents";
                // Only an update by id is allowed; any caller selection is refused with an
                // IllegalAccessError before the database is opened.
                if (where != null || whereArgs != null)
                    throw new IllegalAccessError("Selection not allowed for " + uri);
                whereClause = "_id" + "= ?";
                // The id is bound as an argument here rather than concatenated into the clause.
                whereArgs = new String[] {uri.getPathSegments().get(1)};
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        int count = db.update(table, values, whereClause, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Une implementation de {@link AbstractSQLiteOpenHelper} pour une base de donnees differentes
     * par compte
     */
    private static class DatabaseHelper extends AbstractSQLiteOpenHelper {
        /**
         * Schema version 1 with the default cursor factory; the file name depends on both account
         * and server.
         */
        DatabaseHelper(Context context, Account account) {
            super(
                    context,
                    buildDatabaseName(context, account),
                    null,
                    1
            );
        }

        /**
         * Builds "ged_<account>-<host><path>.db" with every slash of the path turned into a dash:
         * account u on a server URL with host h and path /a/b gives ged_u-h-a-b.db.
         */
        private static String buildDatabaseName(Context context, Account account) {
            StringBuilder sb = new StringBuilder(account.name);
            try {
                AccountManager am = AccountManager.get(context);
                // Server URL stored on the account as user data; its host and path keep the
                // databases of two servers apart even for the same account name.
                String webServiceLocation = am.getUserData(account, "UserDataServerUrl");
                URI webServiceLocationUri = new URI(webServiceLocation);
                // The dash is appended only after the URL has parsed, so an unparsable URL leaves
                // just the account name, giving ged_u.db.
                sb.append('-');
                sb.append(webServiceLocationUri.getHost());
                // An empty or absent path adds nothing, so a URL with host h alone gives
                // ged_u-h.db.
                if (webServiceLocationUri.getPath() != null && !webServiceLocationUri.getPath().isEmpty()) {
                    sb.append(webServiceLocationUri.getPath().replace('/', '-'));
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            return String.format("ged_%s.db", sb);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("GED", "Creating " + new File(db.getPath()).getName());
            // _id INTEGER PRIMARY KEY aliases the rowid; identite_id and identite_nom_affiche are
            // the only nullable columns, and the column names match DOCUMENTS_PROJECTION_MAP.
            db.execSQL("CREATE TABLE " + "documents" + "( "
                    + "_id" + "  INTEGER PRIMARY KEY" + ", "
                    + "nom" + " TEXT NOT NULL" + ", "
                    + "extension" + " TEXT NOT NULL" + ", "
                    + "identite_id" + " INTEGER" + ", "
                    + "identite_nom_affiche" + " TEXT" + ", "
                    + "filesize" + " INTEGER NOT NULL" + ", "
                    + "checksum" + " TEXT NOT NULL" + ", "
                    + "last_modified_time" + " INTEGER NOT NULL" + ", "
                    + "last_sync_time" + " INTEGER NOT NULL" + ")"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
