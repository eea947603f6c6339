/*
 * Exposes a per-account SQLite database as an Android content provider with five tables
 * (timbreurs, fonctions, timbrages, compteurs, heures) plus a join of timbrages with fonctions.
 * Each incoming URI is turned into an int code by URI_MATCHER, and query, getType, insert, delete
 * and update switch on that code to choose the table, projection map, row filter and URIs to
 * notify. createOpenHelper builds a DatabaseHelper whose file name comes from the account, and
 * every operation reaches that helper through getOpenHelper. Writes notify the changed URI and,
 * where other views depend on it, related URIs, so cursors registered with setNotificationUri are
 * told to reload. The join can only be read: insert, delete and update reject its code.
 */
package ch.idinfo.android.presence.provider;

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
 * 
 * Fournisseur de contenu du logiciel de présence.
 * 
 */
public class PresenceProvider extends AbstractSecuredContentProvider {

	/**
	 * Each map lists the column names a caller may put in a projection for one table, mapped to
	 * themselves. Once a map is set, SQLiteQueryBuilder rewrites the requested columns through it
	 * and rejects names it does not contain.
	 */
	private static final HashMap<String, String> TIMBREURS_PROJECTION_MAP;
	private static final HashMap<String, String> FONCTIONS_PROJECTION_MAP;
	private static final HashMap<String, String> TIMBRAGES_PROJECTION_MAP;
	private static final HashMap<String, String> COMPTEURS_PROJECTION_MAP;
	private static final HashMap<String, String> HEURES_PROJECTION_MAP;
	/**
	 * Keys are prefixed with the table name for _id and timbreur_id, which exist in both joined
	 * tables. The date(jour_heure, 'unixepoch') entry lets callers request the calendar day of a
	 * timbrage, reading jour_heure as Unix seconds.
	 */
	private static final HashMap<String, String> TIMBRAGES_JOIN_FONCTIONS_PROJECTION_MAP;

	/**
	 * Unknown URIs match as UriMatcher.NO_MATCH, which reaches the default branch of every switch
	 * below and throws IllegalArgumentException.
	 */
	private static final UriMatcher URI_MATCHER;
	// URI types
	private static final int TIMBREURS = 10;
	/**
	 * Codes pair up per table: the collection code ends in 0 and the single-row code in 1, for
	 * example 10 and 11 for timbreurs. Code 60, the join, has no single-row form.
	 */
	private static final int TIMBREUR_ID = 11;
	private static final int FONCTIONS = 20;
	private static final int FONCTION_ID = 21;
	private static final int TIMBRAGES = 30;
	private static final int TIMBRAGE_ID = 31;
	private static final int COMPTEURS = 40;
	private static final int COMPTEUR_ID = 41;
	private static final int HEURES = 50;
	private static final int HEURE_ID = 51;
	private static final int TIMBRAGES_JOIN_FONCTIONS = 60;

	static {
		TIMBREURS_PROJECTION_MAP = new HashMap<String, String>(8);
		TIMBREURS_PROJECTION_MAP.put("_id", "_id");
		TIMBREURS_PROJECTION_MAP.put("date_mutation", "date_mutation");
		TIMBREURS_PROJECTION_MAP.put("nom_affiche", "nom_affiche");
		TIMBREURS_PROJECTION_MAP.put("abrege", "abrege");
		TIMBREURS_PROJECTION_MAP.put("societe_abrege", "societe_abrege");
		TIMBREURS_PROJECTION_MAP.put("societe_nom", "societe_nom");
		TIMBREURS_PROJECTION_MAP.put("jour_valide", "jour_valide");
		TIMBREURS_PROJECTION_MAP.put("current", "current");

		FONCTIONS_PROJECTION_MAP = new HashMap<String, String>(5);
		FONCTIONS_PROJECTION_MAP.put("_id", "_id");
		FONCTIONS_PROJECTION_MAP.put("date_mutation", "date_mutation");
		FONCTIONS_PROJECTION_MAP.put("fonction_id", "fonction_id");
		FONCTIONS_PROJECTION_MAP.put("timbreur_id", "timbreur_id");
		FONCTIONS_PROJECTION_MAP.put("nom", "nom");

		TIMBRAGES_PROJECTION_MAP = new HashMap<String, String>(6);
		TIMBRAGES_PROJECTION_MAP.put("_id", "_id");
		TIMBRAGES_PROJECTION_MAP.put("id_server", "id_server");
		TIMBRAGES_PROJECTION_MAP.put("date_mutation", "date_mutation");
		TIMBRAGES_PROJECTION_MAP.put("timbreur_id", "timbreur_id");
		TIMBRAGES_PROJECTION_MAP.put("jour_heure", "jour_heure");
		TIMBRAGES_PROJECTION_MAP.put("fonction_id", "fonction_id");

		COMPTEURS_PROJECTION_MAP = new HashMap<String, String>(6);
		COMPTEURS_PROJECTION_MAP.put("_id", "_id");
		COMPTEURS_PROJECTION_MAP.put("date_mutation", "date_mutation");
		COMPTEURS_PROJECTION_MAP.put("timbreur_id", "timbreur_id");
		COMPTEURS_PROJECTION_MAP.put("nom", "nom");
		COMPTEURS_PROJECTION_MAP.put("valeur", "valeur");
		COMPTEURS_PROJECTION_MAP.put("valeur_date", "valeur_date");

		HEURES_PROJECTION_MAP = new HashMap<String, String>(7);
		HEURES_PROJECTION_MAP.put("_id", "_id");
		HEURES_PROJECTION_MAP.put("timbreur_id", "timbreur_id");
		HEURES_PROJECTION_MAP.put("du", "du");
		HEURES_PROJECTION_MAP.put("au", "au");
		HEURES_PROJECTION_MAP.put("error", "error");
		HEURES_PROJECTION_MAP.put("presence", "presence");
		HEURES_PROJECTION_MAP.put("travail", "travail");

		TIMBRAGES_JOIN_FONCTIONS_PROJECTION_MAP = new HashMap<String, String>(4);
		TIMBRAGES_JOIN_FONCTIONS_PROJECTION_MAP.put("timbrages._id",
				"timbrages._id");
		TIMBRAGES_JOIN_FONCTIONS_PROJECTION_MAP.put("id_server", "id_server");
		TIMBRAGES_JOIN_FONCTIONS_PROJECTION_MAP.put("timbrages.timbreur_id",
				"timbrages.timbreur_id");
		TIMBRAGES_JOIN_FONCTIONS_PROJECTION_MAP.put("jour_heure", "jour_heure");
		TIMBRAGES_JOIN_FONCTIONS_PROJECTION_MAP.put("nom", "nom");
		TIMBRAGES_JOIN_FONCTIONS_PROJECTION_MAP.put(
				"date(jour_heure, 'unixepoch')", "date(jour_heure, 'unixepoch')");

		// A "#" segment matches only digits, so every id later read with getPathSegments() is
		// numeric.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(PresenceContract.AUTHORITY, "timbreurs", TIMBREURS);
		URI_MATCHER.addURI(PresenceContract.AUTHORITY, "timbreurs/#",
				TIMBREUR_ID);
		URI_MATCHER.addURI(PresenceContract.AUTHORITY, "fonctions", FONCTIONS);
		URI_MATCHER.addURI(PresenceContract.AUTHORITY, "fonctions/#",
				FONCTION_ID);
		URI_MATCHER
				.addURI(PresenceContract.AUTHORITY, "timbrages", TIMBRAGES);
		URI_MATCHER.addURI(PresenceContract.AUTHORITY, "timbrages/#",
				TIMBRAGE_ID);
		URI_MATCHER
				.addURI(PresenceContract.AUTHORITY, "compteurs", COMPTEURS);
		URI_MATCHER.addURI(PresenceContract.AUTHORITY, "compteurs/#",
				COMPTEUR_ID);
		URI_MATCHER.addURI(PresenceContract.AUTHORITY, "heures", HEURES);
		URI_MATCHER.addURI(PresenceContract.AUTHORITY, "heures/#", HEURE_ID);
		// The third path segment, index 2, is the timbreur id that the join query filters on.
		URI_MATCHER.addURI(PresenceContract.AUTHORITY,
				"timbrages_join_fonctions/of/#",
				TIMBRAGES_JOIN_FONCTIONS);
	}

	/**
	 * Opens one database file per account, at schema version 5.
	 */
	private static class DatabaseHelper extends AbstractSQLiteOpenHelper {

		DatabaseHelper(Context context, Account account) {
			// SQLiteOpenHelper stores this version in the file: onCreate runs for a new file and
			// onUpgrade runs when the stored version is lower.
			super(context, buildDatabaseName(context, account), null, 5);
		}

		/**
		 * Example: account "u" whose server URL has host "srv" and path "/p/q" gives
		 * "presence_u-srv-p-q.db", so one account name used on two servers gets two separate
		 * files.
		 */
		private static String buildDatabaseName(Context context, Account account) {
			StringBuilder builder = new StringBuilder(account.name);

			try {
				URI serverUri = new URI(AccountManager.get(context)
						.getUserData(account, "UserDataServerUrl"));

				builder.append('-').append(serverUri.getHost());

				// An empty path adds nothing. A URL that fails to parse is caught below, and the
				// name then keeps only the account name, for example "presence_u.db".
				if (serverUri.getPath() != null
						&& !serverUri.getPath().isEmpty()) {
					builder.append(serverUri.getPath().replace('/', '-'));
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			return String.format("presence_%s.db", builder);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates the full version-5 schema directly, with valeur_date already in compteurs,
			// so onUpgrade never runs on a fresh file.
			Log.i("Presence", "Creating " + db.getPath());
			db.execSQL("CREATE TABLE timbreurs("
					+ " _id INTEGER PRIMARY KEY, date_mutation INTEGER,"
					+ " nom_affiche TEXT, abrege TEXT,"
					+ " societe_abrege TEXT, societe_nom TEXT,"
					+ " jour_valide INTEGER, current INTEGER)");
			// The ON DELETE CASCADE clauses only act when SQLite foreign key enforcement is on for
			// the connection.
			db.execSQL("CREATE TABLE fonctions("
					+ " _id INTEGER PRIMARY KEY, date_mutation INTEGER,"
					+ " fonction_id INTEGER, timbreur_id INTEGER, nom TEXT,"
					+ " FOREIGN KEY(timbreur_id) REFERENCES timbreurs(_id)"
					+ " ON DELETE CASCADE)");
			// AUTOINCREMENT keeps local _id values from being reused after deletes. id_server is a
			// separate column, distinct from the local _id.
			db.execSQL("CREATE TABLE timbrages("
					+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " id_server INTEGER, date_mutation INTEGER,"
					+ " timbreur_id INTEGER, jour_heure INTEGER,"
					+ " fonction_id INTEGER,"
					+ " FOREIGN KEY(timbreur_id) REFERENCES timbreurs(_id)"
					+ " ON DELETE CASCADE)");
			db.execSQL("CREATE TABLE compteurs("
					+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " date_mutation INTEGER, timbreur_id INTEGER, nom TEXT,"
					+ " valeur INTEGER, valeur_date INTEGER,"
					+ " FOREIGN KEY(timbreur_id) REFERENCES timbreurs(_id)"
					+ " ON DELETE CASCADE)");
			db.execSQL("CREATE TABLE heures("
					+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " timbreur_id INTEGER," + " du INTEGER, au INTEGER,"
					+ " error INTEGER, presence INTEGER, travail INTEGER,"
					+ " FOREIGN KEY(timbreur_id) REFERENCES timbreurs(_id)"
					+ " ON DELETE CASCADE)");
		}

		/**
		 * Steps are cumulative and run in version order, each guarded by oldVersion < n. A
		 * version-1 file runs all four steps, while a version-4 file only gains valeur_date.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Removes timbrages whose fonction_id is null and logs how many rows went.
			if (oldVersion < 2) {
				Log.w("Presence",
						db.delete("timbrages", "fonction_id is null",
								null) + " timbrages sans fonction supprim\u00e9s");
			}

			if (oldVersion < 3) {
				// Creates compteurs without valeur_date, because the version-5 step below adds
				// that column, so these two steps must stay in this order.
				db.execSQL("CREATE TABLE compteurs("
						+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " date_mutation INTEGER, timbreur_id INTEGER,"
						+ " nom TEXT, valeur INTEGER,"
						+ " FOREIGN KEY(timbreur_id) REFERENCES timbreurs(_id)"
						+ " ON DELETE CASCADE)");
			}

			if (oldVersion < 4) {
				db.execSQL("CREATE TABLE heures("
						+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " timbreur_id INTEGER," + " du INTEGER, au INTEGER,"
						+ " error INTEGER, presence INTEGER, travail INTEGER,"
						+ " FOREIGN KEY(timbreur_id) REFERENCES timbreurs(_id)"
						+ " ON DELETE CASCADE)");
			}

			if (oldVersion < 5) {
				db.execSQL("ALTER TABLE " + "compteurs"
						+ " ADD COLUMN valeur_date INTEGER ");
			}
		}
	}

	/**
	 * Called by the base class to obtain the helper for an account. The database file it opens
	 * therefore depends on that account.
	 */
	@Override
	protected AbstractSQLiteOpenHelper createOpenHelper(Account account) {
		return new DatabaseHelper(getContext(), account);
	}

	/**
	 * Builds a SQLiteQueryBuilder per URI code. For single-row codes it appends _id = <path id> as
	 * a where clause, which the builder ANDs with the caller's selection. Group-by and having are
	 * always null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (URI_MATCHER.match(uri)) {
		case TIMBREURS:
			qb.setTables("timbreurs");
			qb.setProjectionMap(TIMBREURS_PROJECTION_MAP);
			break;
		case TIMBREUR_ID:
			qb.setTables("timbreurs");
			qb.setProjectionMap(TIMBREURS_PROJECTION_MAP);
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		case FONCTIONS:
			qb.setTables("fonctions");
			qb.setProjectionMap(FONCTIONS_PROJECTION_MAP);
			break;
		case FONCTION_ID:
			qb.setTables("fonctions");
			qb.setProjectionMap(FONCTIONS_PROJECTION_MAP);
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		case TIMBRAGES:
			qb.setTables("timbrages");
			qb.setProjectionMap(TIMBRAGES_PROJECTION_MAP);
			break;
		case TIMBRAGE_ID:
			qb.setTables("timbrages");
			qb.setProjectionMap(TIMBRAGES_PROJECTION_MAP);
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		case COMPTEURS:
			qb.setTables("compteurs");
			qb.setProjectionMap(COMPTEURS_PROJECTION_MAP);
			break;
		case COMPTEUR_ID:
			qb.setTables("compteurs");
			qb.setProjectionMap(COMPTEURS_PROJECTION_MAP);
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		case HEURES:
			qb.setTables("heures");
			qb.setProjectionMap(HEURES_PROJECTION_MAP);
			break;
		case HEURE_ID:
			qb.setTables("heures");
			qb.setProjectionMap(HEURES_PROJECTION_MAP);
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		case TIMBRAGES_JOIN_FONCTIONS:
			// fonction_id is not unique across timbreurs in fonctions, so the where clause below
			// restricts both tables to the same timbreur. This makes each timbrage pair only with
			// that timbreur's fonction.
			qb.setTables("timbrages JOIN fonctions"
					+ " ON (timbrages.fonction_id= fonctions.fonction_id)");
			qb.appendWhere("timbrages.timbreur_id"
					+ "=" + uri.getPathSegments().get(2) + " and "
					+ "fonctions.timbreur_id" + "="
					+ uri.getPathSegments().get(2));
			qb.setProjectionMap(TIMBRAGES_JOIN_FONCTIONS_PROJECTION_MAP);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Opening the database here may first trigger onCreate or onUpgrade.
		Cursor cursor = qb.query(getOpenHelper().getWritableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);

		// Registers the requested URI, so a later notifyChange on it, or on one of its descendants
		// such as a newly inserted row URI, tells this cursor to reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	/**
	 * Collection codes return a "dir" MIME type and single-row codes an "item" type. The join only
	 * has a "dir" form.
	 */
	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case TIMBREURS:
			return "vnd.android.cursor.dir/vnd.idinfo.timbreur";
		case TIMBREUR_ID:
			return "vnd.android.cursor.item/vnd.idinfo.timbreur";
		case FONCTIONS:
			return "vnd.android.cursor.dir/vnd.idinfo.fonction";
		case FONCTION_ID:
			return "vnd.android.cursor.item/vnd.idinfo.fonction";
		case TIMBRAGES:
			return "vnd.android.cursor.dir/vnd.idinfo.timbrage";
		case TIMBRAGE_ID:
			return "vnd.android.cursor.item/vnd.idinfo.timbrage";
		case COMPTEURS:
			return "vnd.android.cursor.dir/vnd.idinfo.compteur";
		case COMPTEUR_ID:
			return "vnd.android.cursor.item/vnd.idinfo.compteur";
		case HEURES:
			return "vnd.android.cursor.dir/vnd.idinfo.heure";
		case HEURE_ID:
			return "vnd.android.cursor.item/vnd.idinfo.heure";
		case TIMBRAGES_JOIN_FONCTIONS:
			return "vnd.android.cursor.dir/vnd.idinfo.timbrage_join_fonction";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Only collection URIs are accepted. Single-row and join URIs fall to the default branch and
	 * throw. contentUri is the base used to build the returned row URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		long rowId;
		Uri newUri;
		String table;
		Uri contentUri = null;
		Uri[] notifyUris = null;

		switch (URI_MATCHER.match(uri)) {
		case TIMBREURS:
			contentUri = PresenceContract.Timbreurs.CONTENT_URI;
			table = "timbreurs";
			break;
		case FONCTIONS:
			contentUri = PresenceContract.Fonctions.CONTENT_URI;
			table = "fonctions";
			break;
		case TIMBRAGES:
			contentUri = PresenceContract.Timbrages.CONTENT_URI;
			// Join cursors show timbrages rows, so a new timbrage must notify them as well.
			notifyUris = new Uri[] { PresenceContract.TimbragesJoinFonctions.CONTENT_URI };
			table = "timbrages";
			break;
		case COMPTEURS:
			contentUri = PresenceContract.Compteurs.CONTENT_URI;
			table = "compteurs";
			break;
		case HEURES:
			contentUri = PresenceContract.Heures.CONTENT_URI;
			table = "heures";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// SQLiteDatabase.insert returns -1 when the row cannot be written, and the check below
		// turns any id not above zero into an SQLException.
		rowId = getOpenHelper().getWritableDatabase()
				.insert(table, null, initialValues);

		if (rowId > 0) {
			// Example: row 7 inserted into timbrages returns Timbrages.CONTENT_URI with "/7"
			// appended, and that URI is the one notified.
			newUri = ContentUris.withAppendedId(contentUri, rowId);
			getContext().getContentResolver().notifyChange(newUri, null);

			if (notifyUris != null) {
				for (Uri u : notifyUris)
					getContext().getContentResolver().notifyChange(u, null);
			}

			return newUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * For single-row codes the caller's where is replaced by _id = <path id>. Deletes on timbrages
	 * also notify the join, and deletes on compteurs and heures also notify their collection URI.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		String table;
		Uri[] notifyUris = null;

		switch (URI_MATCHER.match(uri)) {
		case TIMBREURS:
			table = "timbreurs";
			break;
		case TIMBREUR_ID:
			table = "timbreurs";
			where = "_id" + "=" + uri.getPathSegments().get(1);
			break;
		case FONCTIONS:
			table = "fonctions";
			break;
		case FONCTION_ID:
			table = "fonctions";
			where = "_id" + "=" + uri.getPathSegments().get(1);
			break;
		case TIMBRAGES:
			table = "timbrages";
			notifyUris = new Uri[] { PresenceContract.TimbragesJoinFonctions.CONTENT_URI };
			break;
		case TIMBRAGE_ID:
			table = "timbrages";
			notifyUris = new Uri[] { PresenceContract.TimbragesJoinFonctions.CONTENT_URI };
			where = "_id" + "=" + uri.getPathSegments().get(1);
			break;
		case COMPTEURS:
			table = "compteurs";
			notifyUris = new Uri[] { PresenceContract.Compteurs.CONTENT_URI };
			break;
		case COMPTEUR_ID:
			table = "compteurs";
			notifyUris = new Uri[] { PresenceContract.Compteurs.CONTENT_URI };
			where = "_id" + "=" + uri.getPathSegments().get(1);
			break;
		case HEURES:
			table = "heures";
			notifyUris = new Uri[] { PresenceContract.Heures.CONTENT_URI };
			break;
		case HEURE_ID:
			table = "heures";
			notifyUris = new Uri[] { PresenceContract.Heures.CONTENT_URI };
			where = "_id" + "=" + uri.getPathSegments().get(1);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A null where deletes every row of the table, and count is the number of rows removed.
		int count = getOpenHelper().getWritableDatabase()
				.delete(table, where, whereArgs);

		// Notifies the URI as given first, then the extra URIs chosen by the switch.
		getContext().getContentResolver().notifyChange(uri, null);

		if (notifyUris != null) {
			for (Uri u : notifyUris)
				getContext().getContentResolver().notifyChange(u, null);
		}

		return count;
	}

	/**
	 * Accepts only the timbreurs collection and the single-row codes of timbreurs, fonctions,
	 * timbrages and compteurs. Every other code throws IllegalArgumentException.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int count;
		String table;

		switch (URI_MATCHER.match(uri)) {
		case TIMBREURS:
			// Any selection passed by the caller makes this throw IllegalAccessError, which is an
			// Error rather than an Exception, before anything is written.
			if (where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "timbreurs";
			// Because the where is null, the values are written to every timbreurs row.
			count = getOpenHelper().getWritableDatabase().update(table, values,
					null, null);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		case TIMBREUR_ID:
			if (where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "timbreurs";
			// The path id is passed as a bind argument rather than built into the where string.
			count = getOpenHelper().getWritableDatabase().update(table, values,
					"_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		case FONCTION_ID:
			if (where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "fonctions";
			count = getOpenHelper().getWritableDatabase().update(table, values,
					"_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		case TIMBRAGE_ID:
			if (where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "timbrages";
			count = getOpenHelper().getWritableDatabase().update(table, values,
					"_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			// Join cursors include timbrages columns, so they are told to reload after a timbrage
			// changes.
			getContext().getContentResolver().notifyChange(
					PresenceContract.TimbragesJoinFonctions.CONTENT_URI, null);
			return count;
		case COMPTEUR_ID:
			if (where != null || whereArgs != null)
				throw new IllegalAccessError("Selection not allowed for " + uri);

			table = "compteurs";
			count = getOpenHelper().getWritableDatabase().update(table, values,
					"_id= ?", new String[] { uri.getPathSegments().get(1) });
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
}
