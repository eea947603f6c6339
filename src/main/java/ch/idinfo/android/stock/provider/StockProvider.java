/*
 * Serves a per-account SQLite stock database through content URIs. A static UriMatcher turns each
 * path into an integer code, and query, getType, insert, delete and update each switch on that
 * code to choose the table, the projection map and any row-id filter. Reads go through
 * SQLiteQueryBuilder, and two codes build multi-table LEFT OUTER JOINs for casier quantities and
 * for movements. Writes notify the URI they changed and, for some tables, the join URI built on
 * them, so cursors on those join views refresh. The nested DatabaseHelper names the database file
 * after the account and its server URL, creates the schema and upgrades it step by step.
 */
package ch.idinfo.android.stock.provider;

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
 * The superclass supplies getOpenHelper() from createOpenHelper, and every operation below takes a
 * writable database from it.
 */
public class StockProvider extends AbstractSecuredContentProvider {

	/**
	 * Each projection map lists the column names a caller may request and maps each one to the SQL
	 * expression used in the SELECT. A requested name missing from the map is rejected by
	 * SQLiteQueryBuilder. The maps are filled once in the static block at the end of the class.
	 */
	private static final HashMap<String, String> CONFIG_PROJECTION_MAP;
	private static final HashMap<String, String> MAGASINS_CASIERS_PROJECTION_MAP;
	private static final HashMap<String, String> CODES_PROJECTION_MAP;
	private static final HashMap<String, String> ARTICLES_PROJECTION_MAP;
	private static final HashMap<String, String> LOTS_PROJECTION_MAP;
	private static final HashMap<String, String> OBJETS_PROJECTION_MAP;
	private static final HashMap<String, String> MAGASINS_CASIERS_HABITUELS_PROJECTION_MAP;
	private static final HashMap<String, String> MAGASINS_CASIERS_QUANTITES_PROJECTION_MAP;
	/**
	 * Keys in this map are table-qualified, for example "magasins_casiers._id", because the joined
	 * tables share column names such as _id and article_id.
	 */
	private static final HashMap<String, String> MAGASINS_CASIERS_JOIN_PROJECTION_MAP;
	private static final HashMap<String, String> DOSSIERS_PROJECTION_MAP;
	private static final HashMap<String, String> MVTS_PROJECTION_MAP;
	/**
	 * Keys here use the table names or the aliases casier and casier_dest that appear in the
	 * movement join built in query().
	 */
	private static final HashMap<String, String> MVTS_JOIN_PROJECTION_MAP;

	/**
	 * In these match codes, the tens digit groups a resource and the unit digit 1 marks its
	 * single-row "/#" form. 80 and 81 are the two shapes of the casier join, and 110 and 111 are
	 * the movement join with and without an id.
	 */
	private static final UriMatcher URI_MATCHER;
	private static final int CONFIG = 1;
	private static final int MAGASINS_CASIERS = 10;
	private static final int MAGASINS_CASIERS_ID = 11;
	private static final int CODES = 20;
	private static final int CODES_ID = 21;
	private static final int ARTICLES = 30;
	private static final int ARTICLES_ID = 31;
	private static final int LOTS = 40;
	private static final int LOTS_ID = 41;
	private static final int OBJETS = 50;
	private static final int OBJETS_ID = 51;
	private static final int MAGASINS_CASIERS_HABITUELS = 60;
	private static final int MAGASINS_CASIERS_QUANTITES = 70;
	private static final int MAGASINS_CASIERS_JOIN_OF_ARTICLE = 80;
	private static final int MAGASINS_CASIERS_JOIN_OF_ARTICLE_AND_LOT = 81;
	private static final int DOSSIERS = 90;
	private static final int DOSSIERS_ID = 91;
	private static final int MVTS = 100;
	private static final int MVTS_ID = 101;
	private static final int MVTS_JOIN = 110;
	private static final int MVTS_JOIN_ID = 111;

	@Override
	protected AbstractSQLiteOpenHelper createOpenHelper(Account account) {
		return new DatabaseHelper(getContext(), account);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The switch fills the builder with one table or a join expression, a projection map, and
		// sometimes an id condition. A single qb.query call then adds the caller's selection,
		// arguments and sort order. The two null arguments mean there is no GROUP BY and no
		// HAVING.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (URI_MATCHER.match(uri)) {
		case CONFIG:
			qb.setTables(DatabaseHelper.CONFIG_TABLE_NAME);
			qb.setProjectionMap(CONFIG_PROJECTION_MAP);
			break;

		case MAGASINS_CASIERS:
			qb.setTables(DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME);
			qb.setProjectionMap(MAGASINS_CASIERS_PROJECTION_MAP);
			break;

		case MAGASINS_CASIERS_ID:
			qb.setTables(DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME);
			qb.setProjectionMap(MAGASINS_CASIERS_PROJECTION_MAP);
			// For a URI ending in "magasins_casiers/42", getPathSegments() is ["magasins_casiers",
			// "42"], so get(1) is the id and the condition becomes _id=42. The builder ANDs it
			// with any caller selection.
			qb.appendWhere("_id="
					+ uri.getPathSegments().get(1));
			break;

		case CODES:
			qb.setTables(DatabaseHelper.CODES_TABLE_NAME);
			qb.setProjectionMap(CODES_PROJECTION_MAP);
			break;

		case CODES_ID:
			qb.setTables(DatabaseHelper.CODES_TABLE_NAME);
			qb.setProjectionMap(CODES_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		case ARTICLES:
			qb.setTables(DatabaseHelper.ARTICLES_TABLE_NAME);
			qb.setProjectionMap(ARTICLES_PROJECTION_MAP);
			break;

		case ARTICLES_ID:
			qb.setTables(DatabaseHelper.ARTICLES_TABLE_NAME);
			qb.setProjectionMap(ARTICLES_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		case LOTS:
			qb.setTables(DatabaseHelper.LOTS_TABLE_NAME);
			qb.setProjectionMap(LOTS_PROJECTION_MAP);
			break;

		case LOTS_ID:
			qb.setTables(DatabaseHelper.LOTS_TABLE_NAME);
			qb.setProjectionMap(LOTS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		case OBJETS:
			qb.setTables(DatabaseHelper.OBJETS_TABLE_NAME);
			qb.setProjectionMap(OBJETS_PROJECTION_MAP);
			break;

		case OBJETS_ID:
			qb.setTables(DatabaseHelper.OBJETS_TABLE_NAME);
			qb.setProjectionMap(OBJETS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		case MAGASINS_CASIERS_HABITUELS:
			qb.setTables(DatabaseHelper.MAGASINS_CASIERS_HABITUELS_TABLE_NAME);
			qb.setProjectionMap(MAGASINS_CASIERS_HABITUELS_PROJECTION_MAP);
			break;

		case MAGASINS_CASIERS_QUANTITES:
			qb.setTables(DatabaseHelper.MAGASINS_CASIERS_QUANTITES_TABLE_NAME);
			qb.setProjectionMap(MAGASINS_CASIERS_QUANTITES_PROJECTION_MAP);
			break;

		// Both join shapes share this branch. Segment 1 is the article id and, in the lot form,
		// segment 3 is the lot id. For "magasins_casiers_join_of_article/7/lot/3" the segments are
		// [..., "7", "lot", "3"], which gives article 7 and lot 3.
		case MAGASINS_CASIERS_JOIN_OF_ARTICLE:
		case MAGASINS_CASIERS_JOIN_OF_ARTICLE_AND_LOT:
			String lotFilter;
			// The URI is matched again because both codes fall into this one case. Without a lot
			// segment, only quantity rows whose lot_id is null are joined.
			if (URI_MATCHER.match(uri) == MAGASINS_CASIERS_JOIN_OF_ARTICLE) {
				lotFilter = "magasins_casiers_quantites.lot_id is null";
			} else {
				lotFilter = "magasins_casiers_quantites.lot_id"
						+ " = " + uri.getPathSegments().get(3);
			}

			// The article and lot conditions sit inside the ON clauses rather than in a WHERE.
			// That way every casier row stays in the result, and its quantity or habitual columns
			// come back NULL when the article has no such row there. Moved to a WHERE, these
			// conditions would drop casiers that have no stock of the article.
			qb.setTables(DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME
							+ " LEFT OUTER JOIN " + DatabaseHelper.MAGASINS_CASIERS_QUANTITES_TABLE_NAME
							+ " ON ("
							+ "magasins_casiers._id="
							+ "magasins_casiers_quantites.magasin_casier_id"
							+ " AND "
							+ "magasins_casiers_quantites.article_id = "
							+ uri.getPathSegments().get(1) + " AND "
							+ lotFilter + ")"
							+ " LEFT OUTER JOIN " + DatabaseHelper.MAGASINS_CASIERS_HABITUELS_TABLE_NAME
							+ " ON ("
							+ "magasins_casiers._id="
							+ "magasins_casiers_habituels.magasin_casier_id"
							+ " AND "
							+ "magasins_casiers_habituels.article_id"
							+ " = "
							+ uri.getPathSegments().get(1) + ")");

			// Callers must ask for the qualified names in this map, such as
			// "magasins_casiers_quantites.quantite".
			qb.setProjectionMap(MAGASINS_CASIERS_JOIN_PROJECTION_MAP);
			break;

		case DOSSIERS:
			qb.setTables(DatabaseHelper.DOSSIERS_TABLE_NAME);
			qb.setProjectionMap(DOSSIERS_PROJECTION_MAP);
			break;

		case DOSSIERS_ID:
			qb.setTables(DatabaseHelper.DOSSIERS_TABLE_NAME);
			qb.setProjectionMap(DOSSIERS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		case MVTS:
			qb.setTables(DatabaseHelper.MVTS_TABLE_NAME);
			qb.setProjectionMap(MVTS_PROJECTION_MAP);
			break;

		case MVTS_ID:
			qb.setTables(DatabaseHelper.MVTS_TABLE_NAME);
			qb.setProjectionMap(MVTS_PROJECTION_MAP);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		case MVTS_JOIN:
			// Each reference column of a movement is left-joined to its table, so a movement whose
			// reference ids are null still appears. magasins_casiers is joined twice, under the
			// aliases casier and casier_dest, to fetch both the source casier and the destination
			// casier.
			qb.setTables(DatabaseHelper.MVTS_TABLE_NAME
							+ " LEFT OUTER JOIN " + DatabaseHelper.ARTICLES_TABLE_NAME + " ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".article_id="
							+ DatabaseHelper.ARTICLES_TABLE_NAME + "._id)"
							+ " LEFT OUTER JOIN " + DatabaseHelper.LOTS_TABLE_NAME + " ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".lot_id="
							+ DatabaseHelper.LOTS_TABLE_NAME + "._id)"
							+ " LEFT OUTER JOIN " + DatabaseHelper.OBJETS_TABLE_NAME + " ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".objet_id="
							+ DatabaseHelper.OBJETS_TABLE_NAME + "._id)"
							+ " LEFT OUTER JOIN " + DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME + " casier ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".casier_id= casier._id)"
							+ " LEFT OUTER JOIN " + DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME + " casier_dest ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".casier_dest_id= casier_dest._id)"
							+ " LEFT OUTER JOIN " + DatabaseHelper.CODES_TABLE_NAME + " ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".code_id=" + DatabaseHelper.CODES_TABLE_NAME + "._id"
							+ ")"
							+ " LEFT OUTER JOIN " + DatabaseHelper.DOSSIERS_TABLE_NAME + " ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".dossier_id=" + DatabaseHelper.DOSSIERS_TABLE_NAME + "._id"
							+ ")");

			qb.setProjectionMap(MVTS_JOIN_PROJECTION_MAP);
			break;

		case MVTS_JOIN_ID:
			// This is the same join as the MVTS_JOIN case, limited to one movement.
			qb.setTables(DatabaseHelper.MVTS_TABLE_NAME
							+ " LEFT OUTER JOIN " + DatabaseHelper.ARTICLES_TABLE_NAME + " ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".article_id="
							+ DatabaseHelper.ARTICLES_TABLE_NAME + "._id)"
							+ " LEFT OUTER JOIN " + DatabaseHelper.LOTS_TABLE_NAME + " ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".lot_id="
							+ DatabaseHelper.LOTS_TABLE_NAME + "._id)"
							+ " LEFT OUTER JOIN " + DatabaseHelper.OBJETS_TABLE_NAME + " ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".objet_id="
							+ DatabaseHelper.OBJETS_TABLE_NAME + "._id)"
							+ " LEFT OUTER JOIN " + DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME + " casier ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".casier_id= casier._id)"
							+ " LEFT OUTER JOIN " + DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME + " casier_dest ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".casier_dest_id= casier_dest._id)"
							+ " LEFT OUTER JOIN " + DatabaseHelper.CODES_TABLE_NAME + " ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".code_id=" + DatabaseHelper.CODES_TABLE_NAME + "._id"
							+ ")"
							+ " LEFT OUTER JOIN " + DatabaseHelper.DOSSIERS_TABLE_NAME + " ON ("
							+ DatabaseHelper.MVTS_TABLE_NAME + ".dossier_id=" + DatabaseHelper.DOSSIERS_TABLE_NAME + "._id"
							+ ")");

			qb.setProjectionMap(MVTS_JOIN_PROJECTION_MAP);
			// The id condition is written as mvts._id because several joined tables have an _id
			// column, and a bare _id would be ambiguous.
			qb.appendWhere("mvts._id=" + uri.getPathSegments().get(1));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		Cursor c = qb.query(getOpenHelper().getWritableDatabase(),
				projection,
				selection,
				selectionArgs,
				null,
				null,
				sortOrder);

		// The cursor is registered on the request URI, so the notifyChange calls in insert, delete
		// and update can reach its observers.
		if (getContext() != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case CONFIG:
			return "vnd.android.cursor.item/vnd.idinfo.config";

		case MAGASINS_CASIERS:
			return "vnd.android.cursor.dir/vnd.idinfo.magasin_casier";

		case MAGASINS_CASIERS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.magasin_casier";

		case CODES:
			return "vnd.android.cursor.dir/vnd.idinfo.code";

		case CODES_ID:
			return "vnd.android.cursor.item/vnd.idinfo.code";

		case ARTICLES:
			return "vnd.android.cursor.dir/vnd.idinfo.article";

		case ARTICLES_ID:
			return "vnd.android.cursor.item/vnd.idinfo.article";

		case LOTS:
			return "vnd.android.cursor.dir/vnd.idinfo.lot";

		case LOTS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.lot";

		case OBJETS:
			return "vnd.android.cursor.dir/vnd.idinfo.objet";

		case OBJETS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.objet";

		case MAGASINS_CASIERS_HABITUELS:
			return "vnd.android.cursor.dir/vnd.idinfo.magasin_casier_habituel";

		case MAGASINS_CASIERS_QUANTITES:
			return "vnd.android.cursor.dir/vnd.idinfo.magasin_casier_quantite";

		case MAGASINS_CASIERS_JOIN_OF_ARTICLE:
		case MAGASINS_CASIERS_JOIN_OF_ARTICLE_AND_LOT:
			// Both casier join shapes share one collection type.
			return "vnd.android.cursor.dir/vnd.idinfo.magasin_casier_join_quantite";

		case DOSSIERS:
			return "vnd.android.cursor.dir/vnd.idinfo.dossier";

		case DOSSIERS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.dossier";

		case MVTS:
			return "vnd.android.cursor.dir/vnd.idinfo.mvt";

		case MVTS_ID:
			return "vnd.android.cursor.item/vnd.idinfo.mvt";

		case MVTS_JOIN:
			return "vnd.android.cursor.dir/vnd.idinfo.mvt_join";

		case MVTS_JOIN_ID:
			return "vnd.android.cursor.item/vnd.idinfo.mvt_join";

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Only collection URIs can be inserted into. Id URIs and join URIs fall to the default case
	 * and throw. contentUri is the base to which the new row id is appended, and notifyUris lists
	 * extra join URIs whose rows depend on the target table.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri contentUri = null;
		String tableName = null;
		Uri[] notifyUris = null;

		switch (URI_MATCHER.match(uri)) {
		case CONFIG:
			contentUri = StockContract.Config.CONTENT_URI;
			tableName = DatabaseHelper.CONFIG_TABLE_NAME;
			break;

		case MAGASINS_CASIERS:
			contentUri = StockContract.MagasinsCasiers.CONTENT_URI;
			tableName = DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME;
			notifyUris = new Uri[] { StockContract.MagasinsCasiersJoin.CONTENT_URI };
			break;

		case CODES:
			contentUri = StockContract.Codes.CONTENT_URI;
			tableName = DatabaseHelper.CODES_TABLE_NAME;
			break;

		case ARTICLES:
			contentUri = StockContract.Articles.CONTENT_URI;
			tableName = DatabaseHelper.ARTICLES_TABLE_NAME;
			break;

		case LOTS:
			contentUri = StockContract.Lots.CONTENT_URI;
			tableName = DatabaseHelper.LOTS_TABLE_NAME;
			break;

		case OBJETS:
			contentUri = StockContract.Objets.CONTENT_URI;
			tableName = DatabaseHelper.OBJETS_TABLE_NAME;
			break;

		case MAGASINS_CASIERS_HABITUELS:
			contentUri = StockContract.MagasinsCasiersHabituels.CONTENT_URI;
			tableName = DatabaseHelper.MAGASINS_CASIERS_HABITUELS_TABLE_NAME;
			notifyUris = new Uri[] { StockContract.MagasinsCasiersJoin.CONTENT_URI };
			break;

		case MAGASINS_CASIERS_QUANTITES:
			contentUri = StockContract.MagasinsCasiersQuantites.CONTENT_URI;
			tableName = DatabaseHelper.MAGASINS_CASIERS_QUANTITES_TABLE_NAME;
			notifyUris = new Uri[] { StockContract.MagasinsCasiersJoin.CONTENT_URI };
			break;

		case DOSSIERS:
			contentUri = StockContract.Dossiers.CONTENT_URI;
			tableName = DatabaseHelper.DOSSIERS_TABLE_NAME;
			break;

		case MVTS:
			contentUri = StockContract.Mvts.CONTENT_URI;
			tableName = DatabaseHelper.MVTS_TABLE_NAME;
			notifyUris = new Uri[] { StockContract.MvtsJoin.CONTENT_URI };
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// SQLiteDatabase.insert returns the new rowid, or -1 on failure. Only a positive id counts
		// as success; any other result ends in the SQLException at the bottom.
		long id = getOpenHelper().getWritableDatabase().insert(tableName, null,
				values);

		if (id > 0) {
			// For example, a new mvts row with id 12 yields Mvts.CONTENT_URI followed by "/12".
			// The habituels and quantites tables have composite keys, so their id here is SQLite's
			// implicit rowid.
			Uri insertUri = ContentUris.withAppendedId(contentUri, id);

			if (getContext() != null) {
				// The new row's URI is notified first, then each dependent join URI, so views such
				// as the casier or movement joins reload too.
				getContext().getContentResolver().notifyChange(insertUri, null);

				if (notifyUris != null) {
					for (Uri notifyUri : notifyUris) {
						getContext().getContentResolver().notifyChange(notifyUri, null);
					}
				}
			}

			return insertUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// where is a parameter that the id cases overwrite. Collection cases pass the caller's
		// where through unchanged.
		String tableName;
		Uri[] notifyUris = null;

		switch (URI_MATCHER.match(uri)) {
		case CONFIG:
			tableName = DatabaseHelper.CONFIG_TABLE_NAME;
			break;

		case MAGASINS_CASIERS:
			tableName = DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME;
			notifyUris = new Uri[] { StockContract.MagasinsCasiersJoin.CONTENT_URI };
			break;

		case MAGASINS_CASIERS_ID:
			tableName = DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			notifyUris = new Uri[] { StockContract.MagasinsCasiersJoin.CONTENT_URI };
			break;

		case CODES:
			tableName = DatabaseHelper.CODES_TABLE_NAME;
			break;

		case CODES_ID:
			tableName = DatabaseHelper.CODES_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;

		case ARTICLES:
			tableName = DatabaseHelper.ARTICLES_TABLE_NAME;
			break;

		case ARTICLES_ID:
			tableName = DatabaseHelper.ARTICLES_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;

		case LOTS:
			tableName = DatabaseHelper.LOTS_TABLE_NAME;
			break;

		case LOTS_ID:
			tableName = DatabaseHelper.LOTS_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;

		case OBJETS:
			tableName = DatabaseHelper.OBJETS_TABLE_NAME;
			break;

		case OBJETS_ID:
			tableName = DatabaseHelper.OBJETS_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;

		case MAGASINS_CASIERS_HABITUELS:
			tableName = DatabaseHelper.MAGASINS_CASIERS_HABITUELS_TABLE_NAME;
			notifyUris = new Uri[] { StockContract.MagasinsCasiersJoin.CONTENT_URI };
			break;

		case MAGASINS_CASIERS_QUANTITES:
			tableName = DatabaseHelper.MAGASINS_CASIERS_QUANTITES_TABLE_NAME;
			notifyUris = new Uri[] { StockContract.MagasinsCasiersJoin.CONTENT_URI };
			break;

		case DOSSIERS:
			tableName = DatabaseHelper.DOSSIERS_TABLE_NAME;
			break;

		case DOSSIERS_ID:
			tableName = DatabaseHelper.DOSSIERS_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;

		case MVTS:
			tableName = DatabaseHelper.MVTS_TABLE_NAME;
			notifyUris = new Uri[] { StockContract.MvtsJoin.CONTENT_URI };
			break;

		case MVTS_ID:
			tableName = DatabaseHelper.MVTS_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			notifyUris = new Uri[] { StockContract.MvtsJoin.CONTENT_URI };
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// With a null where, SQLiteDatabase.delete removes every row of the table. It returns the
		// number of rows deleted.
		int count = getOpenHelper().getWritableDatabase().delete(tableName,
				where,
				whereArgs);

		if (getContext() != null) {
			// The request URI is notified even when count is 0.
			getContext().getContentResolver().notifyChange(uri, null);

			if (notifyUris != null) {
				for (Uri notifyUri : notifyUris) {
					getContext().getContentResolver().notifyChange(notifyUri, null);
				}
			}
		}

		return count;
	}

	/**
	 * An id URI accepts no caller selection. Only when both where and whereArgs are null does it
	 * update that one row, binding the id through the "?" placeholder; any other selection throws.
	 * Habituels and quantites have no id form, so they take the caller's selection instead.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		switch (URI_MATCHER.match(uri)) {
		case MAGASINS_CASIERS_ID:
			if (where == null && whereArgs == null) {
				int count = getOpenHelper().getWritableDatabase().update(DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME,
																		 values,
																		 "_id= ?",
																		 new String[] { uri.getPathSegments().get(1) });

				if (getContext() != null) {
					getContext().getContentResolver().notifyChange(uri, null);
					getContext().getContentResolver().notifyChange(StockContract.MagasinsCasiersJoin.CONTENT_URI, null);
				}

				return count;
			}

			throw new IllegalAccessError("Selection not allowed for " + uri);

		case CODES_ID:
			if (where == null && whereArgs == null) {
				int count = getOpenHelper().getWritableDatabase().update(DatabaseHelper.CODES_TABLE_NAME,
																		 values,
																		 "_id= ?",
																		 new String[] { uri.getPathSegments().get(1) });

				if (getContext() != null) {
					getContext().getContentResolver().notifyChange(uri, null);
				}

				return count;
			}

			throw new IllegalAccessError("Selection not allowed for " + uri);

		case ARTICLES_ID:
			if (where == null && whereArgs == null) {
				int count = getOpenHelper().getWritableDatabase().update(DatabaseHelper.ARTICLES_TABLE_NAME,
																		 values,
																		 "_id= ?",
																		 new String[] { uri.getPathSegments().get(1) });

				if (getContext() != null) {
					getContext().getContentResolver().notifyChange(uri, null);
				}

				return count;
			}

			throw new IllegalAccessError("Selection not allowed for " + uri);

		case LOTS_ID:
			if (where == null && whereArgs == null) {
				int count = getOpenHelper().getWritableDatabase().update(DatabaseHelper.LOTS_TABLE_NAME,
																		 values,
																		 "_id= ?",
																		 new String[] { uri.getPathSegments().get(1) });

				if (getContext() != null) {
					getContext().getContentResolver().notifyChange(uri, null);
				}

				return count;
			}

			throw new IllegalAccessError("Selection not allowed for " + uri);

		case OBJETS_ID:
			if (where == null && whereArgs == null) {
				int count = getOpenHelper().getWritableDatabase().update(DatabaseHelper.OBJETS_TABLE_NAME,
																		 values,
																		 "_id= ?",
																		 new String[] { uri.getPathSegments().get(1) });

				if (getContext() != null) {
					getContext().getContentResolver().notifyChange(uri, null);
				}

				return count;
			}

			throw new IllegalAccessError("Selection not allowed for " + uri);

		case MAGASINS_CASIERS_HABITUELS:
			// count is declared in this case and only assigned in the later cases, because all
			// cases share the scope of the switch block. A null where here updates every row of
			// the table.
			int count = getOpenHelper().getWritableDatabase().update(DatabaseHelper.MAGASINS_CASIERS_HABITUELS_TABLE_NAME, values, where, whereArgs);

			if (getContext() != null) {
				getContext().getContentResolver().notifyChange(uri, null);
				getContext().getContentResolver().notifyChange(StockContract.MagasinsCasiersJoin.CONTENT_URI, null);
			}

			return count;

		// A quantity change also notifies the casier join, since that view shows quantites
		// columns.
		case MAGASINS_CASIERS_QUANTITES:
			count = getOpenHelper().getWritableDatabase().update(DatabaseHelper.MAGASINS_CASIERS_QUANTITES_TABLE_NAME, values, where, whereArgs);

			if (getContext() != null) {
				getContext().getContentResolver().notifyChange(uri, null);
				getContext().getContentResolver().notifyChange(StockContract.MagasinsCasiersJoin.CONTENT_URI, null);
			}

			return count;

		case DOSSIERS_ID:
			if (where == null && whereArgs == null) {
				count = getOpenHelper().getWritableDatabase().update(DatabaseHelper.DOSSIERS_TABLE_NAME,
																	 values,
																	 "_id= ?",
																	 new String[] { uri.getPathSegments().get(1) });

				if (getContext() != null) {
					getContext().getContentResolver().notifyChange(uri, null);
				}

				return count;
			}

			throw new IllegalAccessError("Selection not allowed for " + uri);

		case MVTS_ID:
			if (where == null && whereArgs == null) {
				count = getOpenHelper().getWritableDatabase().update(DatabaseHelper.MVTS_TABLE_NAME,
																	 values,
																	 "_id= ?",
																	 new String[] { uri.getPathSegments().get(1) });

				if (getContext() != null) {
					getContext().getContentResolver().notifyChange(uri, null);
				}

				getContext().getContentResolver().notifyChange(StockContract.MvtsJoin.CONTENT_URI, null);

				return count;
			}

			throw new IllegalAccessError("Selection not allowed for " + uri);

		}

		// Reached by codes that have no update case here: config, the other collection URIs and
		// both join URIs.
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static class DatabaseHelper extends AbstractSQLiteOpenHelper {
		/**
		 * Le format du nom de la base de donnée (avec du formatage)
		 */
		private static final String DATABASE_NAME_FORMAT = "stock_%s.db";

		/**
		 * La version du schéma de la base de donnée
		 */
		private static final int DATABASE_VERSION = 9;

		/**
		 * These names are used in the schema and in the provider's join strings. Several join and
		 * projection strings also spell table names out literally, such as
		 * "magasins_casiers_quantites.lot_id", so renaming a constant alone would not change those
		 * strings.
		 */
		static final String CONFIG_TABLE_NAME = "config";
		static final String MAGASINS_CASIERS_TABLE_NAME = "magasins_casiers";
		static final String CODES_TABLE_NAME = "codes";
		static final String ARTICLES_TABLE_NAME = "articles";
		static final String LOTS_TABLE_NAME = "lots";
		static final String OBJETS_TABLE_NAME = "objets";
		static final String MAGASINS_CASIERS_HABITUELS_TABLE_NAME = "magasins_casiers_habituels";
		static final String MAGASINS_CASIERS_QUANTITES_TABLE_NAME = "magasins_casiers_quantites";
		static final String DOSSIERS_TABLE_NAME = "dossiers";
		static final String MVTS_TABLE_NAME = "mvts";

		/**
		 * The null argument is the cursor factory, so the default cursor factory is used.
		 */
		DatabaseHelper(Context context, Account account) {
			super(context,
					buildDatabaseName(context, account),
					null,
					DATABASE_VERSION);
		}

		/**
		 * Construit le nom de la base de donnée à partir du nom du compte, de l'hôte et du chemin
		 * de l'URL du serveur
		 *
		 * @param context le context
		 * @param account le compte Android
		 * @return le nom final de la base de donnée SQlite
		 */
		private static String buildDatabaseName(Context context, Account account) {
			// Example: an account "user" whose server URL has host h and path /a/b gives
			// "user-h-a-b", which becomes "stock_user-h-a-b.db".
			StringBuilder s = new StringBuilder(account.name);

			try {
				AccountManager manager = AccountManager.get(context);
				URI serverUri = new URI(manager.getUserData(account,
						"UserDataServerUrl"));

				// The dash and host are appended only after the URL parses. On a
				// URISyntaxException the name is just the account name, for example
				// "stock_user.db".
				s.append('-');
				s.append(serverUri.getHost());
				// Each slash in the path becomes a dash, so a path of "/" adds a single trailing
				// "-". An empty path adds nothing.
				if (serverUri.getPath() != null && !serverUri.getPath().isEmpty()) {
					s.append(serverUri.getPath().replace('/', '-'));
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			return String.format(DATABASE_NAME_FORMAT, s);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Creates all ten tables at the current schema. onUpgrade also calls this method after
			// dropping tables, so it must always describe the latest version.
			Log.i("Stock", "Creating " + db.getPath());

			db.execSQL("CREATE TABLE " + CONFIG_TABLE_NAME
							+ "( "
							+ "entree_code_barres TEXT, "
							+ "sortie_code_barres TEXT, "
							+ "retour_code_barres TEXT, "
							+ "transfert_code_barres TEXT, "
							+ "inventaire_code_barres TEXT, "
							+ "inventaire_qte_hidden INTEGER, "
							+ "prelevement_composant_hidden INTEGER, "
							+ "dossier_mandatory INTEGER"
							+ ")");

			// parent_id points at another casier in the same table. When SQLite foreign-key
			// enforcement is on, deleting a casier also deletes its child casiers.
			db.execSQL("CREATE TABLE " + MAGASINS_CASIERS_TABLE_NAME
							+ "( "
							+ "_id INTEGER PRIMARY KEY, "
							+ "date_mutation INTEGER, "
							+ "parent_id INTEGER, "
							+ "code_interne TEXT, "
							+ "nom TEXT, "
							+ "code_barres TEXT, "
							+ "stock_tiers INTEGER, "
							+ "ids_absolute TEXT, "
							+ "cis_absolute TEXT, "
							+ "noms_absolute TEXT, "
							+ "FOREIGN KEY(parent_id) REFERENCES "
							+ MAGASINS_CASIERS_TABLE_NAME + "(_id) ON DELETE CASCADE"
							+ ")");

			db.execSQL("CREATE TABLE " + CODES_TABLE_NAME
							+ "( "
							+ "_id INTEGER PRIMARY KEY, "
							+ "date_mutation INTEGER, "
							+ "seq_tri INTEGER, "
							+ "abrege TEXT, "
							+ "nom TEXT"
							+ ")");

			// While enforcement is on, deleting a default casier clears casier_defaut_id rather
			// than deleting the article.
			db.execSQL("CREATE TABLE " + ARTICLES_TABLE_NAME
							+ "( "
							+ "_id INTEGER PRIMARY KEY, "
							+ "date_mutation INTEGER, "
							+ "reference1 TEXT, "
							+ "reference1_norm TEXT, "
							+ "description TEXT, "
							+ "unite_abr TEXT, "
							+ "mode INTEGER, "
							+ "code_barres TEXT, "
							+ "casier_defaut_id INTEGER, "
							+ "FOREIGN KEY(casier_defaut_id) REFERENCES "
							+ MAGASINS_CASIERS_TABLE_NAME + "(_id) ON DELETE SET NULL"
							+ ")");

			db.execSQL("CREATE TABLE " + LOTS_TABLE_NAME
							+ "( "
							+ "_id INTEGER PRIMARY KEY, "
							+ "date_mutation INTEGER, "
							+ "article_id INTEGER, "
							+ "numero TEXT, "
							+ "libelle TEXT, "
							+ "code_barres TEXT, "
							+ "FOREIGN KEY(article_id) REFERENCES "
							+ ARTICLES_TABLE_NAME + "(_id) ON DELETE CASCADE"
							+ ")");

			db.execSQL("CREATE TABLE " + OBJETS_TABLE_NAME
							+ "( "
							+ "_id INTEGER PRIMARY KEY, "
							+ "of TEXT, "
							+ "of_detail TEXT, "
							+ "article_id INTEGER, "
							+ "code_barres TEXT, "
							+ "FOREIGN KEY(article_id) REFERENCES "
							+ ARTICLES_TABLE_NAME + "(_id) ON DELETE CASCADE"
							+ ")");

			// The composite key allows one row per casier and article pair.
			db.execSQL("CREATE TABLE " + MAGASINS_CASIERS_HABITUELS_TABLE_NAME
							+ "( "
							+ "magasin_casier_id INTEGER, "
							+ "article_id INTEGER, "
							+ "FOREIGN KEY(magasin_casier_id) REFERENCES "
							+ MAGASINS_CASIERS_TABLE_NAME + "(_id) ON DELETE CASCADE, "
							+ "FOREIGN KEY(article_id) REFERENCES "
							+ ARTICLES_TABLE_NAME + "(_id) ON DELETE CASCADE, "
							+ "PRIMARY KEY ("
							+ "magasin_casier_id,article_id"
							+ ")"
							+ ")");

			// The casier join in query() reads these rows. An article-level quantity is the row
			// whose lot_id is null.
			db.execSQL("CREATE TABLE " + MAGASINS_CASIERS_QUANTITES_TABLE_NAME
							+ "( "
							+ "magasin_casier_id INTEGER, "
							+ "article_id INTEGER, "
							+ "lot_id INTEGER, "
							+ "quantite REAL, "
							+ "FOREIGN KEY(magasin_casier_id) REFERENCES "
							+ MAGASINS_CASIERS_TABLE_NAME + "(_id) ON DELETE CASCADE, "
							+ "FOREIGN KEY(article_id) REFERENCES "
							+ ARTICLES_TABLE_NAME + "(_id) ON DELETE CASCADE, "
							+ "FOREIGN KEY(lot_id) REFERENCES "
							+ LOTS_TABLE_NAME + "(_id) ON DELETE CASCADE, "
							+ "PRIMARY KEY (magasin_casier_id,"
							+ "article_id,"
							+ "lot_id"
							+ ")"
							+ ")");

			db.execSQL("CREATE TABLE " + DOSSIERS_TABLE_NAME
							+ "( "
							+ "_id INTEGER PRIMARY KEY, "
							+ "date_mutation INTEGER, "
							+ "numero TEXT, "
							+ "date_ouverture INTEGER, "
							+ "titre TEXT, "
							+ "tiers_id INTEGER, "
							+ "tiers_nom_affiche TEXT"
							+ ")");

			// The references here carry no ON DELETE action. While enforcement is on, deleting a
			// referenced row that a movement still uses is refused rather than cascaded. code_id
			// has no foreign key.
			db.execSQL("CREATE TABLE " + MVTS_TABLE_NAME
							+ "( "
							+ "_id INTEGER PRIMARY KEY, "
							+ "id_server INTEGER, "
							+ "objet_id INTEGER, "
							+ "article_id INTEGER, "
							+ "lot_id INTEGER, "
							+ "casier_id INTEGER, "
							+ "type INTEGER, "
							+ "quantite REAL, "
							+ "type_utilisation INTEGER, "
							+ "remarque TEXT, "
							+ "casier_dest_id INTEGER, "
							+ "code_id INTEGER, "
							+ "dossier_id INTEGER, "
							+ "photo_thumbnail TEXT, "
							+ "photo_path TEXT, "
							+ "ok_time INTEGER, "
							+ "sync_time INTEGER, "
							+ "error_msg TEXT, "
							+ "FOREIGN KEY(objet_id) REFERENCES "
							+ OBJETS_TABLE_NAME + "(_id), "
							+ "FOREIGN KEY(article_id) REFERENCES "
							+ ARTICLES_TABLE_NAME + "(_id), "
							+ "FOREIGN KEY(lot_id) REFERENCES "
							+ LOTS_TABLE_NAME + "(_id), "
							+ "FOREIGN KEY(casier_id) REFERENCES "
							+ MAGASINS_CASIERS_TABLE_NAME + "(_id), "
							+ "FOREIGN KEY(casier_dest_id) REFERENCES "
							+ MAGASINS_CASIERS_TABLE_NAME + "(_id), "
							+ "FOREIGN KEY(dossier_id) REFERENCES "
							+ DOSSIERS_TABLE_NAME + "(_id)"
							+ ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE " + MAGASINS_CASIERS_TABLE_NAME + " ADD COLUMN noms_absolute TEXT");
				ContentValues cv = new ContentValues(1);
				// Sets date_mutation to 0 on every existing casier row.
				cv.put("date_mutation", 0);
				db.update(MAGASINS_CASIERS_TABLE_NAME, cv, null, null);
			}

			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE " + MVTS_TABLE_NAME + " ADD COLUMN photo_thumbnail TEXT");
				db.execSQL("ALTER TABLE " + MVTS_TABLE_NAME + " ADD COLUMN photo_path TEXT");
			}

			if (oldVersion < 4) {
				// Below version 4, the listed tables are dropped and rebuilt by onCreate, which
				// already has the version-9 schema. That is why steps 5 to 9 sit in the else
				// branch: they would otherwise add columns that already exist. codes is not
				// dropped here because it only appears at step 6.
				db.execSQL("DROP TABLE IF EXISTS " + CONFIG_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + ARTICLES_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + LOTS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + MAGASINS_CASIERS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + DOSSIERS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + MVTS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + OBJETS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + MAGASINS_CASIERS_HABITUELS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + MAGASINS_CASIERS_QUANTITES_TABLE_NAME);
				onCreate(db);
			} else {
				if (oldVersion < 5) {
					db.execSQL("ALTER TABLE " + CONFIG_TABLE_NAME + " ADD COLUMN dossier_mandatory INTEGER");
				}
				if (oldVersion < 6) {
					// This duplicates the codes definition in onCreate, so the two must be kept
					// identical.
					db.execSQL("CREATE TABLE " + CODES_TABLE_NAME
									+ "( "
									+ "_id INTEGER PRIMARY KEY, "
									+ "date_mutation INTEGER, "
									+ "seq_tri INTEGER, "
									+ "abrege TEXT, "
									+ "nom TEXT"
									+ ")");
				}
				if (oldVersion < 7) {
					db.execSQL("ALTER TABLE " + MVTS_TABLE_NAME + " ADD COLUMN code_id INTEGER");
				}
				if (oldVersion < 8) {
					db.execSQL("ALTER TABLE " + CONFIG_TABLE_NAME + " ADD COLUMN retour_code_barres TEXT");
				}
				if (oldVersion < 9) {
					db.execSQL("ALTER TABLE " + MAGASINS_CASIERS_TABLE_NAME + " ADD COLUMN stock_tiers INTEGER");
					db.execSQL("ALTER TABLE " + MVTS_TABLE_NAME + " ADD COLUMN type_utilisation INTEGER");
				}
			}
		}
	}

	static {
		// The static block runs when the class is initialised, before any provider call can use
		// the maps or the matcher. The casier join map copies child_count from the casier map, so
		// the casier map must be filled first.
		CONFIG_PROJECTION_MAP = new HashMap<>(8);
		CONFIG_PROJECTION_MAP.put("entree_code_barres",
				"entree_code_barres");
		CONFIG_PROJECTION_MAP.put("sortie_code_barres",
				"sortie_code_barres");
		CONFIG_PROJECTION_MAP.put("retour_code_barres",
				"retour_code_barres");
		CONFIG_PROJECTION_MAP.put("transfert_code_barres",
				"transfert_code_barres");
		CONFIG_PROJECTION_MAP.put("inventaire_code_barres",
				"inventaire_code_barres");
		CONFIG_PROJECTION_MAP.put("inventaire_qte_hidden",
				"inventaire_qte_hidden");
		CONFIG_PROJECTION_MAP.put("prelevement_composant_hidden",
				"prelevement_composant_hidden");
		CONFIG_PROJECTION_MAP.put("dossier_mandatory",
				"dossier_mandatory");

		MAGASINS_CASIERS_PROJECTION_MAP = new HashMap<>(12);
		MAGASINS_CASIERS_PROJECTION_MAP.put("_id",
				"_id");
		MAGASINS_CASIERS_PROJECTION_MAP.put("date_mutation",
				"date_mutation");
		// The key is the expression itself, so a caller can request "max(date_mutation)" as a
		// column.
		MAGASINS_CASIERS_PROJECTION_MAP.put("max(date_mutation)",
				"max(date_mutation)");
		MAGASINS_CASIERS_PROJECTION_MAP.put("parent_id",
				"parent_id");
		MAGASINS_CASIERS_PROJECTION_MAP.put("code_interne",
				"code_interne");
		MAGASINS_CASIERS_PROJECTION_MAP.put("nom",
				"nom");
		MAGASINS_CASIERS_PROJECTION_MAP.put("code_barres",
				"code_barres");
		MAGASINS_CASIERS_PROJECTION_MAP.put("stock_tiers",
				"stock_tiers");
		MAGASINS_CASIERS_PROJECTION_MAP.put("ids_absolute",
				"ids_absolute");
		MAGASINS_CASIERS_PROJECTION_MAP.put("cis_absolute",
				"cis_absolute");
		MAGASINS_CASIERS_PROJECTION_MAP.put("noms_absolute",
				"noms_absolute");
		// child_count is a correlated subquery that counts the casiers whose parent_id equals this
		// row's _id. The alias child keeps the inner table apart from the outer one. For example,
		// casier 5 with two rows whose parent_id is 5 gets 2.
		MAGASINS_CASIERS_PROJECTION_MAP
				.put("child_count",
						"(select count("
								+ "_id"
								+ ") from "
								+ DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME
								+ " child "
								+ " where child."
								+ "parent_id"
								+ " = "
								+ DatabaseHelper.MAGASINS_CASIERS_TABLE_NAME
								+ "."
								+ "_id"
								+ ")");

		CODES_PROJECTION_MAP = new HashMap<>(5);
		CODES_PROJECTION_MAP.put("_id", "_id");
		CODES_PROJECTION_MAP.put("date_mutation", "date_mutation");
		CODES_PROJECTION_MAP.put("seq_tri", "seq_tri");
		CODES_PROJECTION_MAP.put("abrege", "abrege");
		CODES_PROJECTION_MAP.put("nom", "nom");

		ARTICLES_PROJECTION_MAP = new HashMap<>(9);
		ARTICLES_PROJECTION_MAP.put("_id", "_id");
		ARTICLES_PROJECTION_MAP.put("date_mutation",
				"date_mutation");
		ARTICLES_PROJECTION_MAP.put("reference1", "reference1");
		ARTICLES_PROJECTION_MAP.put("reference1_norm",
				"reference1_norm");
		ARTICLES_PROJECTION_MAP.put("description",
				"description");
		ARTICLES_PROJECTION_MAP.put("unite_abr",
				"unite_abr");
		ARTICLES_PROJECTION_MAP.put("mode", "mode");
		ARTICLES_PROJECTION_MAP.put("code_barres", "code_barres");
		ARTICLES_PROJECTION_MAP.put("casier_defaut_id",
				"casier_defaut_id");

		LOTS_PROJECTION_MAP = new HashMap<>(6);
		LOTS_PROJECTION_MAP.put("_id", "_id");
		LOTS_PROJECTION_MAP.put("date_mutation", "date_mutation");
		LOTS_PROJECTION_MAP.put("article_id", "article_id");
		LOTS_PROJECTION_MAP.put("numero", "numero");
		LOTS_PROJECTION_MAP.put("libelle", "libelle");
		LOTS_PROJECTION_MAP.put("code_barres", "code_barres");

		OBJETS_PROJECTION_MAP = new HashMap<>(4);
		OBJETS_PROJECTION_MAP.put("_id", "_id");
		OBJETS_PROJECTION_MAP.put("of", "of");
		OBJETS_PROJECTION_MAP.put("of_detail", "of_detail");
		OBJETS_PROJECTION_MAP.put("article_id", "article_id");

		MAGASINS_CASIERS_HABITUELS_PROJECTION_MAP = new HashMap<>(2);
		MAGASINS_CASIERS_HABITUELS_PROJECTION_MAP.put("magasin_casier_id",
				"magasin_casier_id");
		MAGASINS_CASIERS_HABITUELS_PROJECTION_MAP.put("article_id",
				"article_id");

		MAGASINS_CASIERS_QUANTITES_PROJECTION_MAP = new HashMap<>(4);
		MAGASINS_CASIERS_QUANTITES_PROJECTION_MAP.put("magasin_casier_id",
				"magasin_casier_id");
		MAGASINS_CASIERS_QUANTITES_PROJECTION_MAP.put("article_id",
				"article_id");
		MAGASINS_CASIERS_QUANTITES_PROJECTION_MAP.put("lot_id",
				"lot_id");
		MAGASINS_CASIERS_QUANTITES_PROJECTION_MAP.put("quantite",
				"quantite");

		MAGASINS_CASIERS_JOIN_PROJECTION_MAP = new HashMap<>(11);
		MAGASINS_CASIERS_JOIN_PROJECTION_MAP.put("magasins_casiers._id",
				"magasins_casiers._id");
		MAGASINS_CASIERS_JOIN_PROJECTION_MAP.put("magasins_casiers.nom",
				"magasins_casiers.nom");
		MAGASINS_CASIERS_JOIN_PROJECTION_MAP.put("magasins_casiers.ids_absolute",
				"magasins_casiers.ids_absolute");
		MAGASINS_CASIERS_JOIN_PROJECTION_MAP.put("magasins_casiers.cis_absolute",
				"magasins_casiers.cis_absolute");
		MAGASINS_CASIERS_JOIN_PROJECTION_MAP.put("magasins_casiers.noms_absolute",
				"magasins_casiers.noms_absolute");
		// The join reuses the same subquery. Its outer reference, magasins_casiers._id, resolves
		// to the base table of the join.
		MAGASINS_CASIERS_JOIN_PROJECTION_MAP.put("magasins_casiers.child_count",
				MAGASINS_CASIERS_PROJECTION_MAP.get("child_count"));
		MAGASINS_CASIERS_JOIN_PROJECTION_MAP.put("magasins_casiers.parent_id",
				"magasins_casiers.parent_id");
		MAGASINS_CASIERS_JOIN_PROJECTION_MAP.put("magasins_casiers_quantites.article_id",
				"magasins_casiers_quantites.article_id");
		MAGASINS_CASIERS_JOIN_PROJECTION_MAP.put("magasins_casiers_quantites.lot_id",
				"magasins_casiers_quantites.lot_id");
		MAGASINS_CASIERS_JOIN_PROJECTION_MAP.put("magasins_casiers_quantites.quantite",
				"magasins_casiers_quantites.quantite");
		MAGASINS_CASIERS_JOIN_PROJECTION_MAP.put("magasins_casiers_habituels.article_id",
				"magasins_casiers_habituels.article_id");

		DOSSIERS_PROJECTION_MAP = new HashMap<>(7);
		DOSSIERS_PROJECTION_MAP.put("_id", "_id");
		DOSSIERS_PROJECTION_MAP.put("date_mutation", "date_mutation");
		DOSSIERS_PROJECTION_MAP.put("numero", "numero");
		DOSSIERS_PROJECTION_MAP.put("date_ouverture", "date_ouverture");
		DOSSIERS_PROJECTION_MAP.put("titre", "titre");
		DOSSIERS_PROJECTION_MAP.put("tiers_id", "tiers_id");
		DOSSIERS_PROJECTION_MAP.put("tiers_nom_affiche", "tiers_nom_affiche");

		MVTS_PROJECTION_MAP = new HashMap<>(18);
		MVTS_PROJECTION_MAP.put("_id", "_id");
		MVTS_PROJECTION_MAP.put("id_server", "id_server");
		MVTS_PROJECTION_MAP.put("objet_id", "objet_id");
		MVTS_PROJECTION_MAP.put("article_id", "article_id");
		MVTS_PROJECTION_MAP.put("lot_id", "lot_id");
		MVTS_PROJECTION_MAP.put("casier_id", "casier_id");
		MVTS_PROJECTION_MAP.put("type", "type");
		MVTS_PROJECTION_MAP.put("quantite", "quantite");
		MVTS_PROJECTION_MAP.put("type_utilisation", "type_utilisation");
		MVTS_PROJECTION_MAP.put("remarque", "remarque");
		MVTS_PROJECTION_MAP.put("casier_dest_id", "casier_dest_id");
		MVTS_PROJECTION_MAP.put("code_id", "code_id");
		MVTS_PROJECTION_MAP.put("dossier_id", "dossier_id");
		MVTS_PROJECTION_MAP.put("photo_thumbnail", "photo_thumbnail");
		MVTS_PROJECTION_MAP.put("photo_path", "photo_path");
		MVTS_PROJECTION_MAP.put("ok_time", "ok_time");
		MVTS_PROJECTION_MAP.put("sync_time", "sync_time");
		MVTS_PROJECTION_MAP.put("error_msg", "error_msg");

		// The casier and casier_dest prefixes must match the aliases given in the movement join in
		// query().
		MVTS_JOIN_PROJECTION_MAP = new HashMap<>(33);
		MVTS_JOIN_PROJECTION_MAP.put("articles._id", "articles._id");
		MVTS_JOIN_PROJECTION_MAP.put("articles.reference1", "articles.reference1");
		MVTS_JOIN_PROJECTION_MAP.put("articles.description", "articles.description");
		MVTS_JOIN_PROJECTION_MAP.put("articles.unite_abr", "articles.unite_abr");
		MVTS_JOIN_PROJECTION_MAP.put("articles.mode", "articles.mode");
		MVTS_JOIN_PROJECTION_MAP.put("lots._id", "lots._id");
		MVTS_JOIN_PROJECTION_MAP.put("lots.numero", "lots.numero");
		MVTS_JOIN_PROJECTION_MAP.put("lots.libelle", "lots.libelle");
		MVTS_JOIN_PROJECTION_MAP.put("casier._id", "casier._id");
		MVTS_JOIN_PROJECTION_MAP.put("casier.nom", "casier.nom");
		MVTS_JOIN_PROJECTION_MAP.put("casier.stock_tiers", "casier.stock_tiers");
		MVTS_JOIN_PROJECTION_MAP.put("casier_dest._id", "casier_dest._id");
		MVTS_JOIN_PROJECTION_MAP.put("casier_dest.nom", "casier_dest.nom");
		MVTS_JOIN_PROJECTION_MAP.put("codes._id", "codes._id");
		MVTS_JOIN_PROJECTION_MAP.put("codes.abrege", "codes.abrege");
		MVTS_JOIN_PROJECTION_MAP.put("codes.nom", "codes.nom");
		MVTS_JOIN_PROJECTION_MAP.put("dossiers.numero", "dossiers.numero");
		MVTS_JOIN_PROJECTION_MAP.put("objets._id", "objets._id");
		MVTS_JOIN_PROJECTION_MAP.put("objets.of", "objets.of");
		MVTS_JOIN_PROJECTION_MAP.put("objets.of_detail", "objets.of_detail");
		MVTS_JOIN_PROJECTION_MAP.put("dossiers.titre", "dossiers.titre");
		MVTS_JOIN_PROJECTION_MAP.put("dossiers.tiers_nom_affiche", "dossiers.tiers_nom_affiche");
		MVTS_JOIN_PROJECTION_MAP.put("mvts._id", "mvts._id");
		MVTS_JOIN_PROJECTION_MAP.put("mvts.id_server", "mvts.id_server");
		MVTS_JOIN_PROJECTION_MAP.put("mvts.type", "mvts.type");
		MVTS_JOIN_PROJECTION_MAP.put("mvts.quantite", "mvts.quantite");
		MVTS_JOIN_PROJECTION_MAP.put("mvts.type_utilisation", "mvts.type_utilisation");
		MVTS_JOIN_PROJECTION_MAP.put("mvts.remarque", "mvts.remarque");
		MVTS_JOIN_PROJECTION_MAP.put("mvts.photo_thumbnail", "mvts.photo_thumbnail");
		MVTS_JOIN_PROJECTION_MAP.put("mvts.photo_path", "mvts.photo_path");
		MVTS_JOIN_PROJECTION_MAP.put("mvts.ok_time", "mvts.ok_time");
		MVTS_JOIN_PROJECTION_MAP.put("mvts.sync_time", "mvts.sync_time");
		MVTS_JOIN_PROJECTION_MAP.put("mvts.error_msg", "mvts.error_msg");

		// NO_MATCH is the code returned for the root and for any unregistered path. The "#"
		// wildcard matches a numeric segment.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "config", CONFIG);

		URI_MATCHER.addURI(StockContract.AUTHORITY, "magasins_casiers",
				MAGASINS_CASIERS);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "magasins_casiers"
				+ "/#", MAGASINS_CASIERS_ID);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "codes",
				CODES);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "codes"
				+ "/#", CODES_ID);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "articles",
				ARTICLES);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "articles"
				+ "/#", ARTICLES_ID);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "lots", LOTS);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "lots" + "/#",
				LOTS_ID);

		URI_MATCHER.addURI(StockContract.AUTHORITY, "objets", OBJETS);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "objets" + "/#",
				OBJETS_ID);

		URI_MATCHER.addURI(StockContract.AUTHORITY,
				"magasins_casiers_habituels", MAGASINS_CASIERS_HABITUELS);

		URI_MATCHER.addURI(StockContract.AUTHORITY,
				"magasins_casiers_quantites",
				MAGASINS_CASIERS_QUANTITES);

		URI_MATCHER
				.addURI(StockContract.AUTHORITY,
						"magasins_casiers_join_of_article"
								+ "/#",
						MAGASINS_CASIERS_JOIN_OF_ARTICLE);

		// The lot form puts the article id at segment 1 and the lot id at segment 3, which are the
		// positions query() reads.
		URI_MATCHER
				.addURI(StockContract.AUTHORITY,
						"magasins_casiers_join_of_article"
								+ "/#/lot/#",
						MAGASINS_CASIERS_JOIN_OF_ARTICLE_AND_LOT);

		URI_MATCHER.addURI(StockContract.AUTHORITY, "dossiers",
				DOSSIERS);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "dossiers"
				+ "/#", DOSSIERS_ID);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "mvts",
				MVTS);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "mvts"
				+ "/#", MVTS_ID);

		// The join paths are registered separately from "mvts", and insert, delete and update
		// reject them.
		URI_MATCHER.addURI(StockContract.AUTHORITY, "mvts_join",
				MVTS_JOIN);
		URI_MATCHER.addURI(StockContract.AUTHORITY, "mvts_join"
				+ "/#", MVTS_JOIN_ID);
	}
}
