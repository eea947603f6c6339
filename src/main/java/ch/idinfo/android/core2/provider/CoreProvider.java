/*
 * Exposes a small SQLite database through a content provider with two tables, `modules` keyed by
 * `flow_name` and `apps` keyed by `package_name`. Each table answers at a collection URI (`apps`,
 * `modules`) and at a single-row URI whose second path segment is the row key. Every operation
 * maps the URI through `URI_MATCHER`, picks a table and a key filter, then gets a database from
 * the shared `mOpenHelper`. Insert, update and delete notify the content resolver, and query
 * cursors watch their URI, so loaders re-query after each change. The database file name comes
 * from the current account and its server URL, and `resetDatabase` recomputes it.
 */
package ch.idinfo.android.core2.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.sqlite.AbstractSQLiteOpenHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;

public class CoreProvider extends ContentProvider {

    /**
     * Created by `onCreate` and replaced by `resetDatabase`. Every query, insert, update and
     * delete asks it for a database at call time, so they all follow a reset.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * Codes follow a pattern: the tens digit selects the table (1 for `apps`, 2 for `modules`),
     * and the units digit selects collection (0) or single row (1).
     */
    private static final UriMatcher URI_MATCHER;
    private static final int URI_MATCH_APPS = 10;
    private static final int URI_MATCH_APP = 11;
    private static final int URI_MATCH_MODULES = 20;
    private static final int URI_MATCH_MODULE = 21;

    /**
     * `SQLiteQueryBuilder` uses these maps to resolve projected column names. A null projection
     * selects every mapped column, and a requested name missing from the map is rejected when the
     * query is built.
     */
    private static final HashMap<String, String> APPS_PROJECTION_MAP,
            MODULES_PROJECTION_MAP;

    static {
        // Identity mapping; `apps` exposes only its key column.
        APPS_PROJECTION_MAP = new HashMap<>(1);
        APPS_PROJECTION_MAP.put("package_name", "package_name");

        MODULES_PROJECTION_MAP = new HashMap<>(3);
        MODULES_PROJECTION_MAP.put("flow_name", "flow_name");
        MODULES_PROJECTION_MAP.put("nom", "nom");
        MODULES_PROJECTION_MAP.put("icon_48", "icon_48");

        // A `*` matches exactly one path segment. For example, `apps/foo` gives `URI_MATCH_APP`
        // with `getPathSegments().get(1)` equal to `foo`, while `apps/a/b` matches nothing and
        // each operation rejects it with `IllegalArgumentException`.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("ch.idinfo.android.core2", "apps", URI_MATCH_APPS);
        URI_MATCHER.addURI("ch.idinfo.android.core2", "apps/*", URI_MATCH_APP);
        URI_MATCHER.addURI("ch.idinfo.android.core2", "modules", URI_MATCH_MODULES);
        URI_MATCHER.addURI("ch.idinfo.android.core2", "modules/*", URI_MATCH_MODULE);
    }

    /**
     * Close and recreate main SQLITE database.
     */
    public void resetDatabase() {
        // Closing before `onCreate` releases the old connection. The new helper runs
        // `buildDatabaseName` again, so it can open a different file if the account or server URL
        // has changed; the old file is left in place.
        mOpenHelper.close();
        onCreate();
    }

    @Override
    public boolean onCreate() {
        // Building the helper computes the file name from the account. Returning true reports a
        // successful provider start.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For single-row URIs the builder's `appendWhere` clause is combined with the caller's
        // selection using AND. The caller can therefore narrow a single-row query but cannot widen
        // it.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (URI_MATCHER.match(uri)) {
            case URI_MATCH_MODULES:
                qb.setTables("modules");
                qb.setProjectionMap(MODULES_PROJECTION_MAP);
                break;

            case URI_MATCH_MODULE:
                qb.setTables("modules");
                qb.setProjectionMap(MODULES_PROJECTION_MAP);
                // `sqlEscapeString` wraps the key in single quotes and doubles any quote inside
                // it. For example, `O'Neil` becomes `'O''Neil'`, so the segment cannot end the
                // literal early.
                qb.appendWhere("flow_name=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                break;

            case URI_MATCH_APPS:
                qb.setTables("apps");
                qb.setProjectionMap(APPS_PROJECTION_MAP);
                break;

            case URI_MATCH_APP:
                qb.setTables("apps");
                qb.setProjectionMap(APPS_PROJECTION_MAP);
                qb.appendWhere("package_name=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reads use the writable database as well, so a query can trigger the helper's `onCreate`
        // or `onUpgrade` on first open.
        SQLiteDatabase database = mOpenHelper.getWritableDatabase();
        // The nulls are GROUP BY and HAVING, which this provider never applies.
        Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // The cursor registers for changes on this URI and its descendants. A cursor on `apps` is
        // therefore refreshed by the `notifyChange` on `apps/<key>` in `insert`.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Collection URIs report a `vnd.android.cursor.dir` type and single-row URIs a
        // `vnd.android.cursor.item` type, each with a table-specific subtype.
        switch (URI_MATCHER.match(uri)) {
            case URI_MATCH_APPS:
                return "vnd.android.cursor.dir/vnd.idinfo.app";
            case URI_MATCH_APP:
                return "vnd.android.cursor.item/vnd.idinfo.app";
            case URI_MATCH_MODULES:
                return "vnd.android.cursor.dir/vnd.idinfo.module";
            case URI_MATCH_MODULE:
                return "vnd.android.cursor.item/vnd.idinfo.module";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName;
        String keyColumn;
        Uri contentUri;

        // Only collection URIs accept inserts; a single-row URI falls to the default branch and
        // throws.
        switch (URI_MATCHER.match(uri)) {
            case URI_MATCH_APPS:
                tableName = "apps";
                keyColumn = "package_name";
                contentUri = CoreContract.Apps.CONTENT_URI;
                break;

            case URI_MATCH_MODULES:
                tableName = "modules";
                keyColumn = "flow_name";
                contentUri = CoreContract.Modules.CONTENT_URI;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase database = mOpenHelper.getWritableDatabase();
        // `SQLiteDatabase.insert` returns -1 on failure, for example a duplicate `package_name` or
        // `flow_name` violating the primary key. Any non-positive id skips the notification and
        // ends in the `SQLException` below.
        long id = database.insert(tableName, null, values);
        if (id > 0) {
            // The appended segment is the package_name or flow_name key of the inserted row.
            Uri result = contentUri.buildUpon().appendPath(values.getAsString(keyColumn)).build();
            // Only the new row's URI is notified; observers of the collection URI still see it
            // because they watch descendants.
            getContext().getContentResolver().notifyChange(result, null);
            return result;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName;
        // For a single-row URI the caller's selection is discarded and replaced by the escaped key
        // filter.
        switch (URI_MATCHER.match(uri)) {
            case URI_MATCH_APP:
                tableName = "apps";
                selection = "package_name= " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                break;

            case URI_MATCH_MODULE:
                tableName = "modules";
                selection = "flow_name= " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                break;

            case URI_MATCH_APPS:
                tableName = "apps";
                // For collection URIs the caller's selection passes through unchanged, and a null
                // selection deletes every row of the table.
                break;

            case URI_MATCH_MODULES:
                tableName = "modules";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase database = mOpenHelper.getWritableDatabase();
        int count = database.delete(tableName, selection, selectionArgs);
        // The change is signalled even when `count` is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName;

        // Update refuses any caller selection by throwing `IllegalAccessError`, an `Error` rather
        // than an exception. A single-row URI binds its key as a `?` argument instead of escaping
        // it, and a collection URI updates every row.
        switch (URI_MATCHER.match(uri)) {
            case URI_MATCH_APP:
                tableName = "apps";
                if ((selection != null) || (selectionArgs != null)) {
                    throw new IllegalAccessError("Selection not allowed for " + uri);
                }
                selection = "package_name= ?";
                selectionArgs = new String[] { uri.getPathSegments().get(1) };
                break;

            case URI_MATCH_MODULE:
                tableName = "modules";
                if ((selection != null) || (selectionArgs != null)) {
                    throw new IllegalAccessError("Selection not allowed for " + uri);
                }
                selection = "flow_name= ?";
                selectionArgs = new String[] { uri.getPathSegments().get(1) };
                break;

            case URI_MATCH_APPS:
                tableName = "apps";
                if ((selection != null) || (selectionArgs != null)) {
                    throw new IllegalAccessError("Selection not allowed for " + uri);
                }
                // A null selection with null args makes `SQLiteDatabase.update` apply the values
                // to all rows of the table.
                selection = null;
                selectionArgs = null;
                break;

            case URI_MATCH_MODULES:
                tableName = "modules";
                if ((selection != null) || (selectionArgs != null)) {
                    throw new IllegalAccessError("Selection not allowed for " + uri);
                }
                selection = null;
                selectionArgs = null;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase database = mOpenHelper.getWritableDatabase();
        int count = database.update(tableName, values, selection, selectionArgs);
        // Like `delete`, this notifies whatever the row count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Opens a schema at version 2 in a file named per account and server. A version-1 file is
     * upgraded through `onUpgrade`.
     */
    private static class DatabaseHelper extends AbstractSQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, buildDatabaseName(context), null, 2);
        }

        /**
         * Example: account `user` with server URL host `srv` and path `/idweb` builds `user`, then
         * `user-srv`, then `user-srv-idweb`. The returned name is `core_user-srv-idweb.db`.
         */
        private static String buildDatabaseName(Context context) {
            final Account account;
            try {
                account = AuthUtils.getAccount(context, false);
            } catch (AuthenticatorException e) {
                // An authenticator failure returns the plain name `unknown`, without the `core_`
                // prefix or `.db` suffix.
                return "unknown";
            }
            StringBuilder filename = new StringBuilder(account.name);
            try {
                // If the URL fails to parse, the exception fires before the `-` is appended, so
                // the name is only the account, for example `core_user.db`.
                URI url = new URI(AccountManager.get(context).getUserData(account, "UserDataServerUrl"));
                filename.append('-');
                filename.append(url.getHost());
                if ((url.getPath() != null) && (!url.getPath().isEmpty())) {
                    // Every slash becomes a dash, so a trailing slash leaves a trailing dash;
                    // `/idweb/` becomes `-idweb-`.
                    filename.append(url.getPath().replace('/', '-'));
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            return String.format("core_%s.db", filename.toString());
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            Log.i("idmobile", "Creating " + database.getPath());
            // Runs only for a new file and creates the full version-2 schema. The TEXT primary
            // keys are the values the single-row URIs carry as their last segment.
            database.execSQL("CREATE TABLE modules( flow_name TEXT PRIMARY KEY, nom TEXT, icon_48 BLOB)");
            database.execSQL("CREATE TABLE apps( package_name TEXT PRIMARY KEY)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // A version-1 file gets the `apps` table that `onCreate` would have created; `modules`
            // is left unchanged.
            if (oldVersion < 2) {
                database.execSQL("CREATE TABLE apps( package_name TEXT PRIMARY KEY)");
            }
        }

    }
}
