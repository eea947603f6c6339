/*
 * Keeps a local stock content provider in step with a REST server. It pulls configuration, the
 * magasin/casier tree, user codes, dossiers, articles with their lots and quantities, and habitual
 * casiers, and it pushes completed movements back up. Most downloads go through syncDown, which
 * compares the remote objects with local rows by id and date_mutation; SyncDownAdapter subclasses
 * supply the fetch, the column mapping and the delete policy. Every local write is queued with
 * execute into one shared operation list and applied by applyBatch, either every 100 operations or
 * at the end of a step. Loops check the AsyncTask and throw CancellationException once it is
 * cancelled.
 */
package ch.idinfo.android.stock.provider;

import static android.content.ContentProviderOperation.newDelete;
import static android.content.ContentProviderOperation.newInsert;
import static android.content.ContentProviderOperation.newUpdate;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import ch.idinfo.android.lib.rest.GZipRestTemplate;
import ch.idinfo.android.lib.rest.UriUtils;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.sync.SyncUtils;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.lib.util.Bitmaps;
import ch.idinfo.android.stock.R;
import ch.idinfo.rest.ISyncable;
import ch.idinfo.rest.code.CodeUsr;
import ch.idinfo.rest.dosevt.Dossier;
import ch.idinfo.rest.stock.RestObjLot;
import ch.idinfo.rest.stock.RestObjMagCas;
import ch.idinfo.rest.stock.RestObjMagCasHabituel;
import ch.idinfo.rest.stock.RestObjMvtStock;
import ch.idinfo.rest.stock.RestObjMvtStockError;
import ch.idinfo.rest.stock.RestObjMvtStockPreparation;
import ch.idinfo.rest.stock.RestObjQteInventaire;
import ch.idinfo.rest.stock.RestObjStockConf;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.joda.time.DateTime;

public class IdWebRestSync {

	/**
	 * One shared REST client; the AsyncTask passed to getForObject lets a cancelled task stop the
	 * call.
	 */
	private static final GZipRestTemplate REST_TEMPLATE = GZipRestTemplate.getSharedInstance();

	private final Context mContext;
	// Asynchronous task used to cancel on demand remote calls
	private final AsyncTask<?, ?, ?> mAsyncTask;
	/**
	 * Queued provider operations shared by every sync step; applyBatch empties it, so nested steps
	 * also flush whatever an outer step has queued.
	 */
	private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>(100);
	/**
	 * Mirrors mOperations.size() between flushes and triggers a flush at 100 in execute.
	 */
	private int mOperationsCount = 0;

	/**
	 * The task may be null, in which case isCancelled always reports false.
	 */
	public IdWebRestSync(Context context, AsyncTask<?, ?, ?> task) {
		super();
		mContext = context;
		mAsyncTask = task;
	}

	/**
	 * Sync core data necessary to startup the process.
	 */
	public void coreData() {
		Log.i("Stock", "Syncing core data");
		// The configuration is synced first, then a full magasin/casier sync (false means no
		// delta, so stale local rows are deleted), then the codes.
		config();
		magasinsCasiers(false);
		codes();
	}

	private void config() {
		// The whole config table is replaced by the single downloaded row; the delete and the
		// insert reach the provider in the same batch.
		final RestObjStockConf conf = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.uriFor("/stock/conf"), RestObjStockConf.class);
		final Uri configContentUri = StockContract.Config.CONTENT_URI;
		// Delete the old values
		execute(newDelete(configContentUri).build());
		// Add the new ones
		execute(newInsert(configContentUri).withValues(toValues(conf)).build());
		applyBatch();
	}

	/**
	 * The barcode map is keyed by movement type number; 2, 3 and 5 are the sortie, transfert and
	 * retour types that toMvt checks, so each column takes the code of its own type.
	 */
	private static ContentValues toValues(RestObjStockConf conf) {
		final ContentValues values = new ContentValues(8);
		// @formatter:off
		values.put("entree_code_barres", conf.getTypesMvtsCodesBarres().get(1));
		values.put("sortie_code_barres", conf.getTypesMvtsCodesBarres().get(2));
		values.put("retour_code_barres", conf.getTypesMvtsCodesBarres().get(5));
		values.put("transfert_code_barres", conf.getTypesMvtsCodesBarres().get(3));
		values.put("inventaire_code_barres", conf.getTypesMvtsCodesBarres().get(4));
		values.put("inventaire_qte_hidden", conf.isHideQuantiteInventaire());
		values.put("prelevement_composant_hidden", conf.isHidePrelevementComposant());
		values.put("dossier_mandatory", conf.isDossierMandatory());
		// @formatter:on
		return values;
	}

	/**
	 * Sync magasins/casiers
	 * 
	 * @param delta {@code true} to sync only delta, otherwise full sync
	 */
	public void magasinsCasiers(boolean delta) {
		Log.i("Stock", "Syncing magasins/casiers");
		// The delete flag is the inverse of delta. A full sync removes local rows the server no
		// longer lists, while a delta keeps them because the response holds only the changed rows.
		syncDown(new SyncDownAdapter<RestObjMagCas>(StockContract.MagasinsCasiers.CONTENT_URI, !delta) {

			// Absolute maps by id
			private SparseArray<String[]> mMagsCasAbsoluteMap;

			// Besides returning the rows, this fills mMagsCasAbsoluteMap, which toValues reads
			// later. syncDown calls getRemote before any toValues, so the map is always ready in
			// time.
			@Override
			public RestObjMagCas[] getRemote() {
				final RestObjMagCas[] magsCas;
				if (delta) {
					magsCas = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/stock/magscas/since/{sinceMillis}"),
							RestObjMagCas[].class, getDateMutationMax(StockContract.MagasinsCasiers.CONTENT_URI));
				} else {
					magsCas = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.uriFor("/stock/magscas"), RestObjMagCas[].class);
				}
				// Compute a temporary absolute map by <id, RestObjMagCas>
				final SparseArray<RestObjMagCas> absoluteMap = new SparseArray<>(magsCas.length);
				// The id lookup lets the path walk below find a parent within the same response
				// without searching the array.
				for (RestObjMagCas magCas : magsCas) {
					absoluteMap.put(magCas.getId(), magCas);
				}
				// Then compute the final absolute map by <id, String[]>
				mMagsCasAbsoluteMap = new SparseArray<>(magsCas.length);
				for (RestObjMagCas magCas : magsCas) {
					final StringBuilder absoluteIds = new StringBuilder();
					final StringBuilder absoluteCIs = new StringBuilder();
					final StringBuilder absoluteNoms = new StringBuilder();
					RestObjMagCas loop = magCas;
					// Builds each path from the leaf up by prepending. For item 7 with parent 3,
					// and 3 having no parent, the ids path is "/3/7"; codes and names follow the
					// same shape. A parent missing from the response (a delta leaves out unchanged
					// rows) gives its stored paths instead, and the walk stops there.
					while (loop != null) {
						// Each step prepends "/" and a value, so after the last step every path
						// starts with "/".
						absoluteIds.insert(0, loop.getId()).insert(0, '/');
						absoluteCIs.insert(0, loop.getCodeInterne()).insert(0, '/');
						absoluteNoms.insert(0, loop.getNom()).insert(0, '/');
						if (loop.getParentId() == null) {
							loop = null;
						} else {
							final Integer parentId = loop.getParentId();
							loop = absoluteMap.get(parentId);
							// A parent that is missing from the response is read from the provider
							// by its id. If no local row exists either, the path simply stops at
							// the ancestor reached so far.
							if (loop == null) {
								final Cursor parentCursor = mContext.getContentResolver().query(
										ContentUris.withAppendedId(StockContract.MagasinsCasiers.CONTENT_URI, parentId),
										new String[] { "ids_absolute", "cis_absolute", "noms_absolute" }, null, null, null);
								try {
									if (parentCursor != null && parentCursor.moveToFirst()) {
										absoluteIds.insert(0, parentCursor.getString(0));
										absoluteCIs.insert(0, parentCursor.getString(1));
										absoluteNoms.insert(0, parentCursor.getString(2));
									}
								} finally {
									DbUtils.close(parentCursor);
								}
							}
						}
					}
					// Index 0 holds the ids path, index 1 the internal codes path and index 2 the
					// names path; toValues writes them in that order.
					mMagsCasAbsoluteMap.put(magCas.getId(), new String[] { absoluteIds.toString(), absoluteCIs.toString(),
							absoluteNoms.toString() });
				}

				// Sort entries by absolute ids
				Arrays.sort(magsCas, new Comparator<RestObjMagCas>() {
					// A parent's ids path is a prefix of its child's ("/3" before "/3/7"), and
					// string order puts a prefix first. Parents therefore come before their
					// descendants in the array and in the queued inserts.
					@Override
					public int compare(RestObjMagCas left, RestObjMagCas right) {
						return mMagsCasAbsoluteMap.get(left.getId())[0].compareTo(mMagsCasAbsoluteMap.get(right.getId())[0]);
					}
				});
				// The sorted array is what syncDown iterates, so the insert and update operations
				// follow this parent-first order.
				return magsCas;
			}

			@Override
			public ContentValues toValues(RestObjMagCas magCas) {
				final ContentValues values = new ContentValues(11);
				values.put(BaseColumns._ID, magCas.getId());
				values.put("date_mutation", magCas.getDateMutation().getMillis());
				values.put("parent_id", magCas.getParentId());
				values.put("code_interne", magCas.getCodeInterne());
				values.put("nom", magCas.getNom());
				values.put("code_barres", magCas.getCodeBarres());
				values.put("stock_tiers", magCas.isStockTiers());
				// Every id in the response has an entry, because the map was built from the same
				// array.
				final String[] absolutes = mMagsCasAbsoluteMap.get(magCas.getId());
				values.put("ids_absolute", absolutes[0]);
				values.put("cis_absolute", absolutes[1]);
				values.put("noms_absolute", absolutes[2]);
				return values;
			}
		});
	}

	/**
	 * Sync usr codes
	 */
	public void codes() {
		Log.i("Stock", "Syncing codes");
		// The delete flag is true: codes the server no longer returns are removed locally.
		syncDown(new SyncDownAdapter<CodeUsr>(StockContract.Codes.CONTENT_URI, true) {
			@Override
			public CodeUsr[] getRemote() {
				// Codes are always fetched in full; there is no delta variant.
				return REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/codes/usr/AS_SAISIE_STOCK_CODE_USR"), CodeUsr[].class);
			}

			@Override
			public ContentValues toValues(CodeUsr template) {
				final ContentValues values = new ContentValues(5);
				values.put(BaseColumns._ID, template.getId());
				values.put("date_mutation", template.getDateMutation().getMillis());
				values.put("seq_tri", template.getSeqTri());
				values.put("abrege", template.getAbrege());
				values.put("nom", template.getNom());
				return values;
			}
		});
	}

	/**
	 * Sync magasins/casiers habituels for the given article
	 * 
	 * @param articleId
	 */
	public void magasinsCasiersHabituels(int articleId) {
		// Common values for local inserts
		final ContentValues magCasHabituelsBaseValues = new ContentValues(2);
		// Every inserted row shares this article_id, and the delete selection below filters on the
		// same article.
		magCasHabituelsBaseValues.put("article_id", articleId);
		// Remote magasins/casiers habituels
		final RestObjMagCasHabituel[] magCasHabituelsRemote = REST_TEMPLATE.getForObject(mAsyncTask,
				UriUtils.strFor("/stock/magscas/habituels_of/{articleId}"), RestObjMagCasHabituel[].class, articleId);
		// Local magasins/casiers habituels
		final Cursor magCasHabituelsLocalCursor = mContext.getContentResolver().query(StockContract.MagasinsCasiersHabituels.CONTENT_URI,
				new String[] { "magasin_casier_id", "magasin_casier_id" }, "article_id = ?", new String[] { Integer.toString(articleId) },
				null);
		// A null cursor means the provider could not answer; the method fails before it queues
		// anything.
		if (magCasHabituelsLocalCursor == null) {
			throw new IllegalStateException("Cannot find magasinsCasiersHabituels local");
		}
		// The set starts with all local casier ids for the article. Remote entries remove their id
		// from it, so whatever is left afterwards exists only locally.
		final HashSet<Integer> magCasHabituelsLocalMagsCasIds = new HashSet<>(magCasHabituelsLocalCursor.getCount());
		try {
			while (magCasHabituelsLocalCursor.moveToNext()) {
				if (isCancelled()) {
					throw new CancellationException();
				}
				magCasHabituelsLocalMagsCasIds.add(magCasHabituelsLocalCursor.getInt(0));
			}
		} finally {
			DbUtils.close(magCasHabituelsLocalCursor);
		}

		// Process
		for (RestObjMagCasHabituel magCasHabituel : magCasHabituelsRemote) {
			// remove returns true when the id was already stored locally, which means that row is
			// kept as it is. Example: local {4, 9} and remote {9, 12} insert 12 here and leave {4}
			// for the delete loop.
			if (!magCasHabituelsLocalMagsCasIds.remove(magCasHabituel.getMagCasId())) {
				execute(newInsert(StockContract.MagasinsCasiersHabituels.CONTENT_URI).withValues(toValues(magCasHabituel, magCasHabituelsBaseValues))
						.build());
			}
		}
		// Delete those that weren't processed
		for (Integer magCasId : magCasHabituelsLocalMagsCasIds) {
			// Each leftover id gets its own delete, scoped by both article and casier so the
			// article's other rows are not touched.
			execute(newDelete(StockContract.MagasinsCasiersHabituels.CONTENT_URI).withSelection(
					"article_id = ? and magasin_casier_id = ?", new String[] { Integer.toString(articleId), magCasId.toString() })
					.build());
		}
		// Applies the inserts and deletes together; nothing changes locally before this point.
		applyBatch();
	}

	/**
	 * Copies the base values so that each row has its own ContentValues; the shared base keeps
	 * only article_id.
	 */
	private ContentValues toValues(RestObjMagCasHabituel magCasHabituel, ContentValues baseValues) {
		final ContentValues values = new ContentValues(baseValues);
		values.put("magasin_casier_id", magCasHabituel.getMagCasId());
		return values;
	}

	/**
	 * Sync quantites for the given article
	 * 
	 * @param articleId
	 * @param lotId
	 */
	public void magasinsCasiersQuantites(int articleId, Integer lotId) {
		// Common values for local inserts
		final ContentValues magCasQteBaseValues = new ContentValues(2);
		magCasQteBaseValues.put("article_id", articleId);
		final String localQuery;
		final String[] localQueryArgs;
		final RestObjQteInventaire[] magCasQteRemote;
		// lot_id is part of the key. A null lot needs "is null" in SQL, because "= ?" never
		// matches NULL, and it calls the endpoint without the lotId parameter.
		if (lotId == null) {
			localQuery = "article_id = ? and lot_id is null";
			localQueryArgs = new String[] { Integer.toString(articleId) };
			magCasQteBaseValues.putNull("lot_id");
			magCasQteRemote = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/stock/magscas/quantites_of/{articleId}"),
					RestObjQteInventaire[].class, articleId);
		} else {
			localQuery = "article_id = ? and lot_id = ?";
			localQueryArgs = new String[] { Integer.toString(articleId), Integer.toString(lotId) };
			magCasQteBaseValues.put("lot_id", lotId);
			magCasQteRemote = REST_TEMPLATE.getForObject(mAsyncTask,
					UriUtils.strFor("/stock/magscas/quantites_of/{articleId}?lotId={lotId}"), RestObjQteInventaire[].class, articleId, lotId);
		}

		// Local magasins/casiers quantites
		final Cursor magCasQteLocalCursor = mContext.getContentResolver().query(StockContract.MagasinsCasiersQuantites.CONTENT_URI,
				new String[] { "magasin_casier_id", "quantite" }, localQuery, localQueryArgs, null);
		if (magCasQteLocalCursor == null) {
			throw new IllegalStateException("Cannot find magasinsCasiersQuantites local");
		}
		// Maps casier id to local quantity, only for this article and lot.
		final SparseArray<Double> magCasQteLocalMap = new SparseArray<>(magCasQteLocalCursor.getCount());
		try {
			while (magCasQteLocalCursor.moveToNext()) {
				if (isCancelled()) {
					throw new CancellationException();
				}
				magCasQteLocalMap.put(magCasQteLocalCursor.getInt(0), magCasQteLocalCursor.getDouble(1));
			}
		} finally {
			DbUtils.close(magCasQteLocalCursor);
		}

		// Process
		for (RestObjQteInventaire magCasQteRemoteElem : magCasQteRemote) {
			// Each remote casier falls into one of four cases. Not stored locally with a quantity
			// means insert. Stored locally with a null remote quantity means delete. Two different
			// quantities mean update. An equal quantity is left alone. Local casiers that the
			// response does not mention are never touched.
			final Double magCasQteLocal = magCasQteLocalMap.get(magCasQteRemoteElem.getMagCasId());
			if (magCasQteLocal == null) {
				// A remote entry without a quantity and without a local row needs nothing.
				if (magCasQteRemoteElem.getQuantite() != null) {
					execute(newInsert(StockContract.MagasinsCasiersQuantites.CONTENT_URI).withValues(toValues(magCasQteRemoteElem, magCasQteBaseValues))
							.build());
				}
			} else if (magCasQteRemoteElem.getQuantite() == null) {
				// Delete it
				execute(newDelete(StockContract.MagasinsCasiersQuantites.CONTENT_URI).withSelection(toSelection(localQuery),
						toSelectionArgs(magCasQteRemoteElem, localQueryArgs)).build());
			} else if (!magCasQteLocal.equals(magCasQteRemoteElem.getQuantite())) {
				// Update it
				execute(newUpdate(StockContract.MagasinsCasiersQuantites.CONTENT_URI).withSelection(toSelection(localQuery),
						toSelectionArgs(magCasQteRemoteElem, localQueryArgs)).withValues(toValues(magCasQteRemoteElem, magCasQteBaseValues)).build());
			}
		}
		applyBatch();
	}

	private ContentValues toValues(RestObjQteInventaire magCasQte, ContentValues baseValues) {
		final ContentValues values = new ContentValues(baseValues);
		values.put("magasin_casier_id", magCasQte.getMagCasId());
		values.put("quantite", magCasQte.getQuantite());
		return values;
	}

	/**
	 * Narrows the article/lot query to one casier, e.g. "article_id = ? and lot_id is null and
	 * magasin_casier_id = ?".
	 */
	private String toSelection(String baseQuerry) {
		return baseQuerry + " and magasin_casier_id = ?";
	}

	/**
	 * Appends the casier id as the last argument to match toSelection. Example: base ["12", "3"]
	 * with casier 7 gives ["12", "3", "7"].
	 */
	private String[] toSelectionArgs(RestObjQteInventaire magCas, String[] baseQuerryArgs) {
		final String[] selectionArgs = Arrays.copyOf(baseQuerryArgs, baseQuerryArgs.length + 1);
		selectionArgs[selectionArgs.length - 1] = Integer.toString(magCas.getMagCasId());
		return selectionArgs;
	}

	/**
	 * Sync article / lots for the OF identifiant objet of the given code barres
	 * 
	 * @param codeBarres A code barres OF identifiant objet
	 * @return The downloaded object for the special code barres
	 */
	public RestObjMvtStockPreparation mvtStockPreparationForCodeBarres(String codeBarres) {
		// Remote objects
		final RestObjMvtStockPreparation obj = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/stock/mvts/prepare/codebarres?cb={codeBarres}"),
				RestObjMvtStockPreparation.class, codeBarres);
		// A null response is returned unchanged and nothing is synced.
		if (obj != null) {
			// An article that is not managed in stock aborts the whole sync with a message the
			// user can read, which names the article reference.
			if (obj.getMode() == RestObjMvtStockPreparation.MODE_PAS_GERE) {
				throw new RuntimeException(mContext.getString(R.string.X0PasGereAuStock, obj.getRef1()));
			}
			// Reuses the articles adapter with a one-element array. Its delete flag is false, so
			// the other local articles stay in place.
			syncDown(new SyncMvtStockPreparation() {
				@Override
				public RestObjMvtStockPreparation[] getRemote() {
					return new RestObjMvtStockPreparation[] { obj };
				}
			});
			// Only a barcode that refers to an OF object carries an object id; the other results
			// skip this upsert.
			if (obj.getPrOfIdentObjetId() != null) {
				// Store the of identifiant objet
				final ContentValues values = new ContentValues(4);
				values.put(BaseColumns._ID, obj.getPrOfIdentObjetId());
				values.put("of", obj.getOfAsString());
				values.put("of_detail", obj.getOfDetailAsString());
				values.put("article_id", obj.getArticleId());
				final Uri objetUri = StockContract.Objets.CONTENT_URI;
				final Uri objetIdUri = ContentUris.withAppendedId(objetUri, obj.getPrOfIdentObjetId());
				// The existence check decides between insert and update, because the object row
				// uses the server id as its _ID.
				final Cursor checkCursor = mContext.getContentResolver().query(objetIdUri, new String[] { BaseColumns._ID }, null, null, null);
				if (checkCursor == null) {
					throw new IllegalStateException("Cannot find objet local");
				}
				try {
					// syncDown has already flushed, so the only thing queued here is this one
					// object operation, and the applyBatch below applies it.
					if (checkCursor.getCount() == 0) {
						// Add it
						execute(newInsert(objetUri).withValues(values).build());
					} else {
						// Update it
						execute(newUpdate(objetIdUri).withValues(values).build());
					}
				} finally {
					checkCursor.close();
				}
			}
			applyBatch();
		}
		return obj;
	}

	/**
	 * Sync article / lots for the given query
	 * 
	 * @param query
	 */
	public void articlesFor(final String query) {
		Log.i("Stock", "Syncing articles for query=" + query);
		syncDown(new SyncMvtStockPreparation() {
			@Override
			public RestObjMvtStockPreparation[] getRemote() {
				// The query string goes into the q parameter through a URI template variable.
				final RestObjMvtStockPreparation[] mvtsPrepaRemote = REST_TEMPLATE.getForObject(mAsyncTask,
						UriUtils.strFor("/stock/mvts/prepare/query?q={query}"), RestObjMvtStockPreparation[].class, query);
				// Only keep articles managed in stock (mode != 0)
				final List<RestObjMvtStockPreparation> mvtsPrepaList = new ArrayList<>(mvtsPrepaRemote.length);
				for (RestObjMvtStockPreparation mvtPrepa : mvtsPrepaRemote) {
					// Articles that are not managed in stock are dropped before the diff, so they
					// are never inserted locally.
					if (mvtPrepa.getMode() != RestObjMvtStockPreparation.MODE_PAS_GERE) {
						mvtsPrepaList.add(mvtPrepa);
					}
				}
				return mvtsPrepaList.toArray(new RestObjMvtStockPreparation[mvtsPrepaList.size()]);
			}
		});
	}

	/**
	 * Sync dossiers for the given query
	 * 
	 * @param query
	 */
	public void dossiersFor(final String query) {
		Log.i("Stock", "Syncing dossiers for query=" + query);
		// Dossiers use delete = true, but only within the local rows that getLocal selects.
		syncDown(new SyncDownAdapter<Dossier>(StockContract.Dossiers.CONTENT_URI, true) {
			@Override
			public Dossier[] getRemote() {
				return REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/dossiers?q={query}"), Dossier[].class, query);
			}

			@Override
			public ContentValues toValues(Dossier template) {
				final ContentValues values = new ContentValues(7);
				values.put(BaseColumns._ID, template.getId());
				values.put("date_mutation", template.getDateMutation().getMillis());
				values.put("numero", template.getNumero());
				values.put("date_ouverture", template.getDateOuverture().getMillis());
				values.put("titre", template.getTitre());
				values.put("tiers_id", template.getTiersId());
				values.put("tiers_nom_affiche", template.getTiersNomAffiche());
				return values;
			}

			@Override
			public Cursor getLocal() {
				// Query like/upper on titre & numero (without date_mutation condition)
				final String upperPrefixQuery = DbUtils.toLikeUpper(query);
				// The local side is limited to dossiers that match the same query. A dossier
				// missing from the response is deleted only if it matches the search; other cached
				// dossiers are left alone.
				return mContext.getContentResolver().query(StockContract.Dossiers.CONTENT_URI,
						new String[] { BaseColumns._ID, "date_mutation" },
						"upper(numero) like ? or upper(titre) like ?", new String[] { upperPrefixQuery, upperPrefixQuery },
						BaseColumns._ID + " asc");
			};

			@Override
			public boolean onPreDelete(int id) {
				// The mvt delete goes straight to the ContentResolver, so it runs at once, before
				// the batched delete of the dossier row is applied.
				final boolean delete = super.onPreDelete(id);
				if (delete) {
					// Also delete the local mvts of this dossier
					mContext.getContentResolver().delete(StockContract.Mvts.CONTENT_URI, "dossier_id = ?",
							new String[] { Integer.toString(id) });
				}
				return delete;
			}
		});
	}

	/**
	 * Send completed mvts
	 * 
	 * @param auto {@code true} to send only never synced mvts, otherwise also those in error
	 * @param force Id of the mvt to also send and whose result is reported, {@code null} for all
	 * @return A status message for the UI
	 */
	public String mvtsComplete(boolean auto, Long force) {
		// Assume it's a total success
		String overallMessage = mContext.getString(R.string.MsgEnvoiTermineSucces);
		// Keeps the last failure among the mvts whose result is reported, so it can be rethrown
		// after the loop.
		Throwable overallError = null;
		Long overallForceId = null;
		// Query local mvts
		final StringBuilder mvtsCompleteQuery = new StringBuilder();
		// One timestamp serves as sync_time for every mvt sent in this run.
		final long operationTime = System.currentTimeMillis();
		Log.i("Stock", "Syncing begin at " + new DateTime(operationTime));
		// SyncUtils.begin and SyncUtils.end bracket the whole upload; the finally block runs end
		// even when the loop throws.
		final long syncId = SyncUtils.begin(mContext, REST_TEMPLATE);
		try {
			// Only finished mvts (ok_time set) are candidates. The resulting selections are
			// "mvts.ok_time is not null and sync_time is null", then the same with "or _id=42" for
			// a forced id, and with "(sync_time is null or error_msg is not null)" when auto is
			// false.
			mvtsCompleteQuery.append("mvts.ok_time").append(" is not null");
			if (auto) {
				// Upload only never synced
				if (force == null) {
					// All
					mvtsCompleteQuery.append(" and ").append("sync_time").append(" is null");
				} else {
					// The forced one
					mvtsCompleteQuery.append(" and (").append("sync_time").append(" is null or ")
							.append(BaseColumns._ID).append("=").append(force).append(")");
				}
			} else {
				// Never synced or with error
				mvtsCompleteQuery.append(" and (").append("sync_time").append(" is null or ")
						.append("error_msg").append(" is not null)");
			}
			// Only ids are read here; mvtFor queries each row again by id, so rows are sent in
			// ascending id order.
			final Cursor mvtsCompleteCursor = mContext.getContentResolver().query(StockContract.Mvts.CONTENT_URI, new String[] { BaseColumns._ID },
					mvtsCompleteQuery.toString(), null, BaseColumns._ID + " asc");
			if (mvtsCompleteCursor == null) {
				throw new IllegalStateException("Cannot find mvts complete");
			}
			try {
				while (mvtsCompleteCursor.moveToNext()) {
					if (isCancelled()) {
						throw new CancellationException();
					}
					// currentId comes from the same column as localId; it is kept outside the try
					// so that the catch block can log it.
					final long currentId = mvtsCompleteCursor.getInt(0);
					try {
						final long localId = mvtsCompleteCursor.getInt(0);
						final String currentMessage = mvtFor(localId, operationTime);
						// Every selected mvt is sent, but when force is set only the forced mvt's
						// message affects the result.
						if ((force == null || force == currentId)) {
							// Success messages never override failures. Example: results "X",
							// success, "Y" give "Y\nX", with the newest message on top.
							if (overallMessage.equals(mContext.getString(R.string.MsgEnvoiTermineSucces))) {
								// Nothing to report yet, take the current message
								overallMessage = currentMessage;
							} else if (!currentMessage.equals(mContext.getString(R.string.MsgEnvoiTermineSucces))) {
								// Append the messages
								overallMessage = currentMessage + "\n" + overallMessage;
							}
						} else {
							// Already sent by the mvtFor call above, but its message is not displayed
						}
					} catch (Throwable e) {
						// A failing mvt is logged and the loop goes on, so one bad row does not
						// block the ones after it.
						Log.e("Stock", "Error during sending mvt complete id=" + currentId, e);
						if (force == null || currentId == force) {
							overallForceId = mvtsCompleteCursor.getLong(0);
							overallError = e;
						}
					}
				}
			} finally {
				mvtsCompleteCursor.close();
			}
			Log.i("Stock", "Syncing end at " + DateTime.now() + " during " + (System.currentTimeMillis() - operationTime) + "ms");
			// The error is rethrown only after every mvt has been tried, with the mvt id and the
			// cause message in one text.
			if (overallError != null) {
				throw newRuntimeException("Erreur durant l'envoi du mvt " + overallForceId, overallError);
			}
		} finally {
			SyncUtils.end(mContext, REST_TEMPLATE, syncId);
		}
		return overallMessage;
	}

	/**
	 * Sends one mvt and records the outcome on its local row. It returns the success text, or the
	 * server error text that was also stored in error_msg.
	 */
	private String mvtFor(long id, long sendTime) {
		Log.i("Stock", "Sending mvt for id=" + id);
		final Uri idUri = ContentUris.withAppendedId(StockContract.Mvts.CONTENT_URI, id);
		// The indexes 0 to 12 of this projection are the positions that toMvt and the checks below
		// read.
		final Cursor idCursor = mContext.getContentResolver().query(
				idUri,
				new String[] { "id_server", "objet_id", "article_id",
						"lot_id", "casier_id", "type",
						"quantite", "type_utilisation", "remarque",
						"photo_path", "casier_dest_id", "code_id",
						"dossier_id" }, null, null, null);
		if (idCursor == null) {
			throw new IllegalStateException("Cannot find " + idUri);
		}
		String statusMessage = mContext.getString(R.string.MsgEnvoiTermineSucces);
		try {
			if (idCursor.moveToFirst()) {
				// Generate a nextid if needed
				final int idServer;
				// A missing or non-positive id_server triggers a request for a fresh one, based on
				// the movement type (column 5) and the article (column 2).
				if (idCursor.isNull(0) || idCursor.getInt(0) < 1) {
					idServer = REST_TEMPLATE
							.getForObject(mAsyncTask, UriUtils.strFor("/stock/mvts/nextid?typeMvt={typeMvt}&articleId={articleId}"), Integer.class,
									idCursor.getInt(5), idCursor.getInt(2)).intValue();
					// Store it
					final ContentValues idContentValues = new ContentValues(1);
					// The new server id is stored before the post, so a later retry finds it in
					// column 0 and posts with the same id.
					idContentValues.put("id_server", idServer);
					mContext.getContentResolver().update(idUri, idContentValues, null, null);
				} else {
					idServer = idCursor.getInt(0);
				}

				// Send it with its server id
				RestObjMvtStockError[] serverErrors;
				// A failed post is turned into a one-element error array. It then follows the same
				// path as an error reported by the server and ends up in error_msg.
				try {
					serverErrors = REST_TEMPLATE.postForObject(UriUtils.strFor("/stock/mvts/add"),
							new RestObjMvtStock[] { toMvt(idCursor, idServer) }, RestObjMvtStockError[].class);
				} catch (Throwable e) {
					Log.e("Stock", "Error sending mvt", e);
					final RestObjMvtStockError mvtError = new RestObjMvtStockError();
					mvtError.setId(idServer);
					mvtError.setError(SimpleMessageDialogFragment.message(e));
					serverErrors = new RestObjMvtStockError[] { mvtError };
				}
				// sync_time is written on success and on error alike; on error, error_msg is what
				// lets a non-auto run pick the row up again.
				final ContentValues syncCompleteValues = new ContentValues(1);
				syncCompleteValues.put("sync_time", sendTime);
				// An empty error array means success. The photo file is deleted only in that case,
				// after it has been sent.
				if (serverErrors.length == 0) {
					// Succesful! Clear the error
					syncCompleteValues.putNull("error_msg");
					if (!idCursor.isNull(9)) {
						// Delete it's photo file
						final File file = new File(idCursor.getString(9));
						if (!file.delete()) {
							Log.w("Stock", "Cannot delete photo " + file.getAbsolutePath());
						}
					}
				} else {
					// Invalid! Note err (only this mvt was posted, whatever id the error names)
					final String serverErrorMsg = serverErrors[0].getError();
					// An error entry with an empty text still records a non-null error_msg, so the
					// row stays marked as failed.
					statusMessage = TextUtils.isEmpty(serverErrorMsg) ? "Erreur inattendue du serveur" : serverErrorMsg;
					syncCompleteValues.put("error_msg", statusMessage);
				}
				// This single update writes sync_time and either clears or sets error_msg.
				mContext.getContentResolver().update(idUri, syncCompleteValues, null, null);
			} else {
				throw new IllegalStateException("Cannot find " + idUri);
			}
		} finally {
			DbUtils.close(idCursor);
		}
		return statusMessage;
	}

	/**
	 * Builds the upload object from the row positioned by mvtFor, using the column indexes of its
	 * projection; nullable columns are set only when present.
	 */
	private RestObjMvtStock toMvt(Cursor allCursor, int idServer) {
		final RestObjMvtStock mvt = new RestObjMvtStock();
		mvt.setId(idServer);
		// Objet id
		if (!allCursor.isNull(1)) {
			mvt.setPrOfIdentObjetId(allCursor.getInt(1));
		}
		// Article id
		mvt.setArticleId(allCursor.getInt(2));
		// Lot id
		if (!allCursor.isNull(3)) {
			mvt.setLotId(allCursor.getInt(3));
		}
		// Casier id
		mvt.setMagasinId(allCursor.getInt(4));
		// Type id
		mvt.setType(allCursor.getInt(5));

		// Only sortie (2) and retour (5) use the raison and the dossier
		final boolean utiliseRaison = mvt.getType() == RestObjStockConf.MVT_TYPE_SORTIE || mvt.getType() == RestObjStockConf.MVT_TYPE_RETOUR;
		// Quantite
		mvt.setQuantite(allCursor.getDouble(6));
		// Raison id
		if (!allCursor.isNull(7) && utiliseRaison) {
			mvt.setTypeUtilisation(allCursor.getInt(7));
		}
		// Remarque
		mvt.setRemarque(allCursor.getString(8));
		// Photo path
		if (!allCursor.isNull(9)) {
			// A photo path whose file no longer exists is skipped and the mvt is sent without a
			// photo.
			final File photo = new File(allCursor.getString(9));
			if (photo.exists()) {
				// Local target size
				mvt.setPhoto(Bitmaps.toByteArray(Bitmaps.decodeScale(photo, 1920, 1080),
						Bitmap.CompressFormat.JPEG, 90));
			}
		}
		// Casier destination id, for transfert (3) only
		if (mvt.getType() == RestObjStockConf.MVT_TYPE_TRANSFERT) {
			// For any other type the destination column is not read, even when it has a value.
			mvt.setMagasinDestinationId(allCursor.getInt(10));
		}
		// Code usr id
		if (!allCursor.isNull(11)) {
			mvt.setCodeUsrId(allCursor.getInt(11));
		}
		// Dossier id
		if (!allCursor.isNull(12) && utiliseRaison) {
			mvt.setDossierId(allCursor.getInt(12));
		}

		return mvt;
	}

	/**
	 * Returns the newest stored date_mutation, used as sinceMillis for delta requests. The result
	 * is 0 when the cursor is null or does not hold exactly one row.
	 */
	private long getDateMutationMax(Uri uri) {
		final long dateMax;
		final Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "max(date_mutation)" },
				null, null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() == 1 && cursor.moveToNext()) {
					dateMax = cursor.getLong(0);
				} else {
					dateMax = 0;
				}
			} finally {
				cursor.close();
			}
		} else {
			dateMax = 0;
		}
		return dateMax;
	}

	/**
	 * Diffs remote objects against local rows by server id. Local rows missing remotely are
	 * deleted when the adapter allows it. Remote objects that are new are inserted, and those with
	 * a later date_mutation are updated. Example: local {1, 2, 5} and remote {2, 3} delete 1 and
	 * 5, insert 3, and update 2 only if its remote date is later.
	 */
	private <T extends ISyncable> void syncDown(SyncDownAdapter<T> adapter) {
		// Local and remote local values
		final T[] remoteArray = adapter.getRemote();
		// A sorted copy of the remote ids makes the membership test below a binary search.
		final int[] remoteIds = new int[remoteArray.length];
		{
			// Copy all ids for faster look-ups
			for (int i = 0; i < remoteArray.length; i++) {
				if (isCancelled()) {
					throw new CancellationException();
				}
				remoteIds[i] = remoteArray[i].getId();
			}
			Arrays.sort(remoteIds);
		}

		// Local
		final SparseArray<ObjLocalInfos> localObjs;
		{
			// The default getLocal orders rows by _ID, but the diff does not depend on that order.
			final Cursor localCursor = adapter.getLocal();
			localObjs = new SparseArray<>(localCursor.getCount());
			try {
				while (localCursor.moveToNext()) {
					if (isCancelled()) {
						throw new CancellationException();
					}
					// Column 0 is read as the server id and, through toObjLocal, as the local _ID.
					// toValues always stores the server id as _ID, so the two are the same.
					final int objIdServer = localCursor.getInt(0);
					final ObjLocalInfos objLocalInfos = adapter.toObjLocal(localCursor);
					// onPreDelete is called only for rows missing remotely. A row it keeps stays
					// in localObjs, but since no remote object matches it, it is never updated
					// either.
					if (Arrays.binarySearch(remoteIds, objIdServer) < 0 && adapter.onPreDelete(objIdServer)) {
						execute(newDelete(ContentUris.withAppendedId(adapter.mContentUri, objLocalInfos.mIdLocal)).build());
					} else {
						localObjs.put(objIdServer, objLocalInfos);
					}
				}
			} finally {
				DbUtils.close(localCursor);
			}
		}

		// Remote adapter
		for (T remoteElem : remoteArray) {
			if (isCancelled()) {
				throw new CancellationException();
			}
			final ObjLocalInfos localElem = localObjs.get(remoteElem.getId());
			if (localElem == null) {
				// Insert new one
				execute(newInsert(adapter.mContentUri).withValues(adapter.toValues(remoteElem)).build());
				// The hooks run while this loop is still going. Article hooks flush the shared
				// batch, which applies the article insert queued just above before the lots and
				// quantities that depend on it.
				adapter.onPostInsert(remoteElem);
			} else if (remoteElem.getDateMutation().isAfter(localElem.mDateMutation)) {
				// Update existing one
				execute(newUpdate(ContentUris.withAppendedId(adapter.mContentUri, localElem.mIdLocal)).withValues(adapter.toValues(remoteElem)).build());
				adapter.onPostUpdate(remoteElem);
			} // else up to date
		}
		// Applies whatever is still queued, including operations queued by hooks after their own
		// flushes.
		applyBatch();
	}

	/**
	 * Supplies the parts of syncDown that vary. Subclasses must implement getRemote and toValues;
	 * getLocal must return _ID in column 0 and date_mutation in column 1 for toObjLocal.
	 */
	private abstract class SyncDownAdapter<T extends ISyncable> {
		/**
		 * This is the table that syncDown's inserts, updates and deletes target, each one built
		 * from this URI plus the local _ID.
		 */
		private final Uri mContentUri;
		/**
		 * This is the default answer of onPreDelete; subclasses may add side effects or override
		 * it.
		 */
		private final boolean mDelete;

		SyncDownAdapter(Uri contentUri, boolean delete) {
			mContentUri = contentUri;
			mDelete = delete;
		}

		public abstract T[] getRemote();

		public abstract ContentValues toValues(T item);

		/**
		 * Reads every row of the table. Overrides narrow the set, which also narrows what can be
		 * deleted.
		 */
		public Cursor getLocal() {
			return mContext.getContentResolver().query(mContentUri, new String[] { BaseColumns._ID, "date_mutation" },
					null, null, BaseColumns._ID + " asc");
		}

		ObjLocalInfos toObjLocal(Cursor localCursor) {
			return new ObjLocalInfos(localCursor.getInt(0), localCursor.getLong(1));
		}

		/**
		 * Returning false keeps the local row even though the server no longer returned it.
		 */
		boolean onPreDelete(int objIdServer) {
			return mDelete;
		}

		public void onPostInsert(T remoteAdapterElem) {
		}

		public void onPostUpdate(T remoteAdapterElem) {
		}
	}

	/**
	 * Holds the local _ID and date_mutation of a row; syncDown compares the date with the remote
	 * one to decide whether to update.
	 */
	private class ObjLocalInfos {
		private final int mIdLocal;
		private final Long mDateMutation;

		public ObjLocalInfos(int idLocal, Long dateMutation) {
			super();
			mIdLocal = idLocal;
			mDateMutation = dateMutation;
		}
	}

	/**
	 * Syncs articles, with delete off so that searches never remove cached articles. After each
	 * insert or update it also syncs the article's lots and casier quantities.
	 */
	private abstract class SyncMvtStockPreparation extends SyncDownAdapter<RestObjMvtStockPreparation> {

		public SyncMvtStockPreparation() {
			super(StockContract.Articles.CONTENT_URI, false);
		}

		@Override
		public ContentValues toValues(RestObjMvtStockPreparation template) {
			final ContentValues values = new ContentValues(9);
			values.put(BaseColumns._ID, template.getId());
			values.put("date_mutation", template.getDateMutation().getMillis());
			values.put("reference1", template.getRef1());
			// NFD splits accented letters into base letter and mark, and the regex then removes
			// the non-ASCII marks, so "Écrou" is stored as "Ecrou".
			values.put("reference1_norm",
					Normalizer.normalize(template.getRef1(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
			values.put("description", template.getDescription());
			values.put("unite_abr", template.getUniteAbr());
			values.put("mode", template.getMode());
			values.put("code_barres", template.getCodeBarres());
			values.put("casier_defaut_id", template.getMagCasDefId());
			return values;
		}

		@Override
		public void onPostInsert(RestObjMvtStockPreparation remoteAdapterElem) {
			// Lots are synced only for articles managed by lot whose response includes lots. The
			// quantities are always refreshed.
			if (remoteAdapterElem.getMode() == RestObjMvtStockPreparation.MODE_PAR_LOT && remoteAdapterElem.getLots() != null) {
				lotsFor(remoteAdapterElem);
			}
			magasinsCasiersQuantites(remoteAdapterElem.getArticleId(), remoteAdapterElem.getLotId());
		}

		@Override
		public void onPostUpdate(RestObjMvtStockPreparation remoteAdapterElem) {
			// An updated article without lots loses all its local lots. The same does not happen
			// after an insert, where no local lots are cleared.
			if (remoteAdapterElem.getMode() == RestObjMvtStockPreparation.MODE_PAR_LOT && remoteAdapterElem.getLots() != null) {
				lotsFor(remoteAdapterElem);
			} else {
				// Clear this article's local lots
				execute(newDelete(StockContract.Lots.CONTENT_URI).withSelection("article_id = ?",
						new String[] { Integer.toString(remoteAdapterElem.getArticleId()) }).build());
			}
			magasinsCasiersQuantites(remoteAdapterElem.getArticleId(), remoteAdapterElem.getLotId());
		}

		/**
		 * A nested syncDown restricted to this article's lots. Lots absent from the response are
		 * deleted, but only for this article.
		 */
		private void lotsFor(final RestObjMvtStockPreparation infos) {
			syncDown(new SyncDownAdapter<RestObjLot>(StockContract.Lots.CONTENT_URI, true) {
				@Override
				public RestObjLot[] getRemote() {
					// The lots come from the preparation object that is already loaded; there is
					// no separate request.
					return infos.getLots().toArray(new RestObjLot[infos.getLots().size()]);
				}

				@Override
				public Cursor getLocal() {
					// Filtering on article_id keeps other articles' lots out of the diff, so they
					// are never deleted here.
					return mContext.getContentResolver().query(StockContract.Lots.CONTENT_URI,
							new String[] { BaseColumns._ID, "date_mutation" },
							"article_id = ?", new String[] { Integer.toString(infos.getArticleId()) }, BaseColumns._ID + " asc");
				}

				@Override
				public ContentValues toValues(RestObjLot template) {
					final ContentValues values = new ContentValues(6);
					values.put(BaseColumns._ID, template.getId());
					values.put("date_mutation", template.getDateMutation().getMillis());
					values.put("article_id", infos.getArticleId());
					values.put("numero", template.getNumero());
					values.put("libelle", template.getLibelle());
					values.put("code_barres", template.getCodeBarres());
					return values;
				}
			});
		}
	}

	/**
	 * Every loop in this class checks this, so cancellation takes effect between rows, not in the
	 * middle of one.
	 */
	private boolean isCancelled() {
		return mAsyncTask != null && mAsyncTask.isCancelled();
	}

	/**
	 * All writes go through here. The list flushes at 100 operations to keep each provider batch
	 * bounded.
	 */
	private void execute(ContentProviderOperation operation) {
		mOperations.add(operation);
		mOperationsCount++;
		if (mOperationsCount == 100) {
			applyBatch();
		}
	}

	/**
	 * Sends the queued operations to the provider as one batch. On failure the error is only
	 * logged, and the list is cleared anyway, so the caller continues.
	 */
	private void applyBatch() {
		try {
			mContext.getContentResolver().applyBatch(StockContract.AUTHORITY, mOperations);
		} catch (RemoteException | OperationApplicationException e) {
			Log.e("Stock", "Storing Stock data failed", e);
		} finally {
			// Clearing in finally guarantees that a batch is never sent twice, whether or not it
			// succeeded.
			mOperations.clear();
			mOperationsCount = 0;
		}
	}

	/**
	 * Appends the cause's message when there is one. Example: "Erreur durant l'envoi du mvt 42"
	 * with cause "timeout" becomes "Erreur durant l'envoi du mvt 42\ntimeout".
	 */
	private static RuntimeException newRuntimeException(String message, Throwable cause) {
		if (TextUtils.isEmpty(cause.getMessage())) {
			return new RuntimeException(message, cause);
		} else {
			return new RuntimeException(message + "\n" + cause.getMessage(), cause);
		}
	}
}
