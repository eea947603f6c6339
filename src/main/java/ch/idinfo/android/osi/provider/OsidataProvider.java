/*
 * Serves read access to the per-account database through a content provider. The static UriMatcher
 * maps three paths under C.AUTHORITY to integer codes, and query and getType both switch on that
 * code, rejecting any other URI with IllegalArgumentException. query builds an SQLiteQueryBuilder
 * for the matched table or join, applies a projection map from Database, and registers the
 * returned cursor for change notifications on the request URI. The helper behind getOpenHelper
 * comes from createOpenHelper, which binds it to an account. insert always throws SQLException,
 * while delete and update only log and report zero affected rows.
 */
package ch.idinfo.android.osi.provider;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import ch.idinfo.android.lib.sqlite.AbstractSQLiteOpenHelper;
import ch.idinfo.android.lib.sqlite.AbstractSecuredContentProvider;
import ch.idinfo.android.osi.C;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.db.DatabaseOpenHelper;

/**
 * Surcharge d'un ContentProvider pour retourner les cursors personnalisés.
 */
public class OsidataProvider extends AbstractSecuredContentProvider {

	/**
	 * Built with NO_MATCH, so match returns -1 for any path not added below, and both switches
	 * fall through to their default branch.
	 */
	private static final UriMatcher URI_MATCHER;
	private static final int CONTENT_PRESTATIONS = 10;
	private static final int CONTENT_PATIENTS = 20;
	private static final int CONTENT_ADRESSES = 21;

	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(C.AUTHORITY, "prestations", CONTENT_PRESTATIONS);
		URI_MATCHER.addURI(C.AUTHORITY, "patients", CONTENT_PATIENTS);
		URI_MATCHER.addURI(C.AUTHORITY, "patients_adresse", CONTENT_ADRESSES);
	}

	@Override
	protected AbstractSQLiteOpenHelper createOpenHelper(Account account) {
		// Builds a helper bound to the given account, so queries read that account's database.
		return new DatabaseOpenHelper(getContext(), account);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		Cursor c;
		switch (URI_MATCHER.match(uri)) {
			case CONTENT_PRESTATIONS:
				qb.setTables("prestations");
				// The projection map translates the column names that callers request into the SQL
				// the builder emits.
				qb.setProjectionMap(Database.PRESTATIONS_PROJECTION_MAP);
				c = qb.query(
						getOpenHelper().getWritableDatabase(),
						projection, selection, selectionArgs,
						null, null, sortOrder
				);
				break;
			case CONTENT_PATIENTS:
				qb.setTables("patients");
				qb.setProjectionMap(Database.PATIENTS_PROJECTION_MAP);
				// When the caller gives no order, patients sort by last name and then first name,
				// ignoring case; for example 'dupont' comes before 'Durand' because 'P' sorts
				// before 'R'.
				c = qb.query(
						getOpenHelper().getWritableDatabase(),
						projection, selection, selectionArgs,
						null, null,
						TextUtils.isEmpty(sortOrder) ?
								"upper(nom), upper(prenom) ASC" : sortOrder
				);
				break;
			case CONTENT_ADRESSES:
				// The LEFT OUTER JOIN keeps patients that have no address row, and their address
				// columns come back null.
				qb.setTables("patients LEFT OUTER JOIN adresses ON (patients._id = _patientId)");
				qb.setProjectionMap(Database.PATIENTS_ADRESSE_PROJECTION_MAP);
				c = qb.query(
						getOpenHelper().getWritableDatabase(),
						projection, selection, selectionArgs,
						null, null,
						TextUtils.isEmpty(sortOrder) ?
								"upper(nom), upper(prenom) ASC" : sortOrder
				);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Ties the cursor to the request URI, so a notifyChange on that URI lets the cursor's
		// observers reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
			case CONTENT_PRESTATIONS:
				// Every code maps to a dir type, because each path addresses a whole collection
				// rather than a single row.
				return "vnd.android.cursor.dir/vnd.idinfo.prestation";
			case CONTENT_PATIENTS:
				return "vnd.android.cursor.dir/vnd.idinfo.patient";
			case CONTENT_ADRESSES:
				return "vnd.android.cursor.dir/vnd.idinfo.patients_adresse";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Log.v("osimobile", "inserting " + uri);
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		Log.v("osimobile", "deleting " + uri);
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Log.v("osimobile", "updating " + uri);
		return 0;
	}
}
