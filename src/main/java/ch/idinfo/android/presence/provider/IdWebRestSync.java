/*
 * Mirrors server data on timbreurs, their fonctions, timbrages, compteurs and hours into the local
 * Présence content provider, and sends locally created timbrages back to the server. Each
 * sync-down method builds an anonymous SyncDownAdapter that supplies the remote array, the local
 * cursor and the row mapping, and hands it to syncDown. syncDown then deletes local rows absent
 * from the server, inserts new ones and updates those whose remote date_mutation is newer. Writes
 * from syncDown and timbragesUp are queued by execute in one list shared across calls and flushed
 * in batches of ten through applyBatch. The AsyncTask given to the constructor is passed to the
 * REST GET calls and polled between rows; once it is cancelled, the loops end with a
 * CancellationException.
 */
package ch.idinfo.android.presence.provider;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;

import ch.idinfo.android.lib.rest.GZipRestTemplate;
import ch.idinfo.android.lib.rest.UriUtils;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.presence.provider.PresenceContract.Compteurs;
import ch.idinfo.android.presence.provider.PresenceContract.Fonctions;
import ch.idinfo.android.presence.provider.PresenceContract.Timbrages;
import ch.idinfo.android.presence.provider.PresenceContract.Timbreurs;
import ch.idinfo.rest.ISyncable;
import ch.idinfo.rest.presence.Compteur;
import ch.idinfo.rest.presence.Heures;
import ch.idinfo.rest.presence.Timbrage;
import ch.idinfo.rest.presence.Timbreur;
import ch.idinfo.rest.presence.Timbreuse;
import ch.idinfo.rest.presence.TimbreuseFonction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Specific REST Sync functions.
 * 
 */
public class IdWebRestSync {

    /**
     * One client, obtained from GZipRestTemplate and shared by every instance of this class.
     */
    private static final GZipRestTemplate REST_TEMPLATE = GZipRestTemplate.getSharedInstance();

    private static final String TAG = "Presence";

    /**
     * Pending operations queued by execute, with an initial capacity equal to the flush size of
     * ten; since every write path uses this list, anything left unflushed by one method is applied
     * by the next flush.
     */
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>(10);
    /**
     * Number of operations queued since the last flush; stays equal to mOperations.size() because
     * applyBatch resets both together.
     */
    private int mOperationsCount = 0;

    private final Context mContext;
    /**
     * May be null; isCancelled then treats the sync as never cancelled.
     */
    private final AsyncTask<?, ?, ?> mAsyncTask;

    /**
     * Object store local info with mIdLocal + the columns of the local DB that we use to store the timestamp
     * version of the object
     * 
     */
    private class ObjLocalInfos {
        /**
         * Local _id used to address the row in delete and update URIs; for timbrages it differs
         * from the syncDown map key, which is the server id.
         */
        private final int mIdLocal;
        /**
         * date_mutation in epoch milliseconds, compared with the remote object's date to decide
         * whether an update is needed.
         */
        private final Long mDateMutation;

        public ObjLocalInfos(int idLocal, Long dateMutation) {
            mIdLocal = idLocal;
            mDateMutation = dateMutation;
        }
    }

    /**
     * Generic SyncDown stuff: getRemote, getLocal, then make the delete / inserts / updates
     * 
     */
    private abstract class SyncDownAdapter<T extends ISyncable> {

        /**
         * Base URI of the table: syncDown inserts into it and appends mIdLocal to it for deletes
         * and updates.
         */
        private final Uri mContentUri;
        private final boolean mDelete;

        public SyncDownAdapter(Uri contentUri, boolean delete) {
            mContentUri = contentUri;
            mDelete = delete;
        }

        /** return "SELECT _id, date_mutation FROM tab ORDER BY _id asc" */
        public Cursor getLocal() {
            // By default the whole table is read, so with deletion enabled every row missing from
            // the remote array is removed; column 0 must hold the key compared with remote ids.
            return mContext.getContentResolver().query(mContentUri,
                    new String[] { BaseColumns._ID, "date_mutation" }, null, null,
                    BaseColumns._ID + " asc");
        }

        /** fetch the remote objects */
        public abstract T[] getRemote();

        /** use this to convert a remote object -> values for inserts/updates, not null */
        public abstract ContentValues toValues(T remote);

        /** use this to convert cursor's columns -> Local object */
        public ObjLocalInfos toObjLocal(Cursor c) {
            // Column 0 is used as both map key and local id, which works only when the local _id
            // equals the server id, as in the tables whose toValues writes the remote id into _id.
            return new ObjLocalInfos(c.getInt(0), c.getLong(1));
        }

        /** return true to delete local objects missing on the server */
        public boolean onPreDelete() {
            // When this returns false, missing rows go into the map like matched rows; since no
            // remote item carries their id, they are left untouched.
            return mDelete;
        }
    }

    /**
     * The context supplies the ContentResolver for every read and write; the task may be null.
     */
    public IdWebRestSync(Context context, AsyncTask<?, ?, ?> task) {
        mContext = context;
        mAsyncTask = task;
    }

    public void timbreursForMe() {
        Log.i(TAG, "Syncing timbreurs for current user");
        // The default getLocal reads the whole timbreurs table, so any timbreur row not returned
        // for the current user is deleted.
        syncDown(new SyncDownAdapter<Timbreur>(Timbreurs.CONTENT_URI, true) {
            @Override
            public Timbreur[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.uriFor("/presences/timbreurs/current_user"),
                        Timbreur[].class);
            }

            @Override
            public ContentValues toValues(Timbreur remote) {
                ContentValues values = new ContentValues(6);

                values.put(BaseColumns._ID, remote.getId());
                // Local _id receives the server id, so later syncs match rows by it and
                // jourValideFor can address the row by timbreurId.
                values.put("date_mutation", remote.getDateMutation().getMillis());

                values.put(Timbreurs.COLUMN_NAME_NOM_COMPLET, remote.getNomAffiche());
                values.put(Timbreurs.COLUMN_NAME_ABREGE, remote.getAbrege());

                // Company fields are copied onto the timbreur row, so the remote timbreur needs a
                // non-null societe here.
                values.put(Timbreurs.COLUMN_NAME_SOCIETE_ABREGE, remote.getSociete().getAbrege());
                values.put(Timbreurs.COLUMN_NAME_SOCIETE_NOM, remote.getSociete().getNom());

                return values;
            }
        });
    }

    public void fonctionsFor(final int timbreurId) {
        Log.i(TAG, "Syncing fonctions for timbreurId=" + timbreurId);
        syncDown(new SyncDownAdapter<TimbreuseFonction>(Fonctions.CONTENT_URI, true) {
            @Override
            public Cursor getLocal() {
                // Restricted to this timbreur, so fonctions of other timbreurs are neither matched
                // nor deleted as missing.
                return mContext.getContentResolver().query(Fonctions.CONTENT_URI,
                        new String[] { BaseColumns._ID, "date_mutation" },
                        Fonctions.COLUMN_NAME_TIMBREUR_ID + " = ?", new String[] { Integer.toString(timbreurId) },
                        BaseColumns._ID + " asc");
            }

            @Override
            public TimbreuseFonction[] getRemote() {
                Timbreuse timbreuse = REST_TEMPLATE.getForObject(mAsyncTask,
                        UriUtils.strFor("/presences/timbreurs/{timbreurId}/timbreuse_virtual"), Timbreuse.class,
                        timbreurId);
                // A null body yields an empty array; with deletion enabled, syncDown then removes
                // every local fonction of this timbreur.
                if (timbreuse == null) {
                    return new TimbreuseFonction[0];
                }
                return timbreuse.getFonctions().toArray(new TimbreuseFonction[timbreuse.getFonctions().size()]);
            }

            @Override
            public ContentValues toValues(TimbreuseFonction remote) {
                ContentValues values = new ContentValues(5);

                values.put(BaseColumns._ID, remote.getId());
                values.put("date_mutation", remote.getDateMutation().getMillis());

                values.put(Fonctions.COLUMN_NAME_FONCTION_ID, remote.getFonctionId());
                // The timbreur id comes from the method argument, not the remote object, so stored
                // rows stay inside the filter used by getLocal.
                values.put(Fonctions.COLUMN_NAME_TIMBREUR_ID, timbreurId);
                values.put(Fonctions.COLUMN_NAME_NOM, remote.getNom());

                return values;
            }
        });
    }

    public LocalDate jourValideFor(int timbreurId) {
        Log.i(TAG, "Syncing jour validé for timbreurId=" + timbreurId);
        LocalDate result = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/presences/timbreurs/{timbreurId}/jour_valide"), LocalDate.class, timbreurId);
        ContentValues values = new ContentValues(1);
        // Stored as epoch milliseconds of that day at the current time of day in the default zone,
        // not at midnight.
        values.put(Timbreurs.COLUMN_NAME_JOUR_VALIDE, result.toDateTimeAtCurrentTime().getMillis());
        // Addresses the timbreur row by _id, which holds the server id as written by
        // timbreursForMe.
        mContext.getContentResolver().update(ContentUris.withAppendedId(Timbreurs.CONTENT_URI, timbreurId), values, null, null);
        return result;
    }

    /**
     * Fetch (syncdown) timbrages for one timbreur and one jour.
     * 
     * @param timbreurId
     * @param jour
     */
    public void timbragesFor(final int timbreurId, final LocalDate jour) {
        Log.i(TAG, "Syncing timbrages for timbreurId=" + timbreurId + " jour=" + jour);

        // s'il existe des timbrages locaux non synchronisés (sans id_server) pour le timbreur + jour,
        // on les envoie d'abord au serveur
        if (isTimbragesJourNotSync(timbreurId, jour)) {
            timbragesUp();
        }

        // on nettoie les doublons (même id_server) avant le syncdown
        final String[] selectionArgs = new String[] { Integer.toString(timbreurId), jour.toString() };
        // Keeps only the lowest _id per id_server; for example, rows 4 and 9 both holding
        // id_server 120 leave row 4. This matters because syncDown keys its map by id_server, so
        // an extra copy would never be updated or deleted. The min(_id) subquery groups over the
        // whole timbrages table.
        mContext.getContentResolver().delete(
                Timbrages.CONTENT_URI,
                Timbrages.COLUMN_NAME_TIMBREUR_ID
                        + " = ? and id_server is not null and date(jour_heure, 'unixepoch', 'localtime') = ? "
                        + "and _id not in (select min(_id) from timbrages group by id_server)", selectionArgs);

        syncDown(new SyncDownAdapter<Timbrage>(Timbrages.CONTENT_URI, true) {
            @Override
            public Cursor getLocal() {
                // Column 0 is id_server, so syncDown compares server ids with remote ids and keys
                // its map by them; rows without id_server are excluded, so unsent timbrages are
                // never deleted here.
                return mContext.getContentResolver().query(Timbrages.CONTENT_URI,
                        new String[] { Timbrages.COLUMN_NAME_ID_SERVER, BaseColumns._ID, "date_mutation" },
                        Timbrages.COLUMN_NAME_TIMBREUR_ID + " = ? and id_server is not null and "
                                + "date(jour_heure, 'unixepoch', 'localtime') = ?", selectionArgs, Timbrages.COLUMN_NAME_ID_SERVER + " asc");
            }

            @Override
            public ObjLocalInfos toObjLocal(Cursor c) {
                // Reads the local _id from column 1, because deletes and updates must address the
                // row by it, and date_mutation from column 2.
                return new ObjLocalInfos(c.getInt(1), c.getLong(2));
            }

            @Override
            public Timbrage[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/presences/timbreurs/{timbreurId}/timbrages/{jour}"), Timbrage[].class, timbreurId,
                        jour);
            }

            @Override
            public ContentValues toValues(Timbrage remote) {
                // Uses the shared mapping, which sets id_server and leaves _id out, so inserted
                // timbrages get a new local id from the provider.
                return IdWebRestSync.this.toValues(remote);
            }
        });
    }

    /**
     * @return true si on un objet local s'appliquant pour le timbreur + jour, qui n'a pas l'air d'être sync en ligne (pas d'id_server)
     */
    private boolean isTimbragesJourNotSync(int timbreurId, final LocalDate jour) {
        Cursor c = mContext.getContentResolver().query(Timbrages.CONTENT_URI,
                    new String[] { BaseColumns._ID },
                    Timbrages.COLUMN_NAME_TIMBREUR_ID + " = ? and id_server is null and "
                            + "date(jour_heure, 'unixepoch', 'localtime') = ?",
                    new String[] { Integer.toString(timbreurId), jour.toString() },
                    null);
        try {
            // A null cursor counts as having no unsynced rows.
            return (c == null ? false : c.getCount() > 0);
        } finally {
            DbUtils.close(c);
        }
    }

    /**
     * Sending locally added timbrages.
     */
    public void timbragesUp() {
        Log.i(TAG, "Sending timbrages");
        // Selects every unsent timbrage of any timbreur and day; the column order must match the
        // indices read by toTimbrage and the getInt(0) used for the update.
        final Cursor upQuery = mContext.getContentResolver().query(Timbrages.CONTENT_URI,
                new String[] { BaseColumns._ID, Timbrages.COLUMN_NAME_TIMBREUR_ID, Timbrages.COLUMN_NAME_JOUR_HEURE,
                        Timbrages.COLUMN_NAME_FONCTION_ID },
                Timbrages.COLUMN_NAME_ID_SERVER + " is null", null, null);

        // Holds the last failure so that one rejected timbrage does not stop the remaining ones
        // from being sent.
        RuntimeException error = null;

        if (upQuery != null) {
            try {
                while (upQuery.moveToNext()) {
                    if (isCancelled()) {
                        // Thrown outside the inner try, so it is not caught as a send error; the
                        // finally still closes the cursor and flushes the queued updates.
                        throw new CancellationException();
                    }

                    // The POST body carries no id; the server's reply provides it.
                    Timbrage remote = toTimbrage(upQuery);

                    try {
                        // The timbreurId in the path comes from column 1 of the current row.
                        Timbrage updated = REST_TEMPLATE.postForObject(UriUtils.strFor("/presences/timbreurs/{timbreurId}/timbrages"),
                            remote, Timbrage.class, upQuery.getInt(1));

                        // store server-updated values
                        execute(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(Timbrages.CONTENT_URI, upQuery.getInt(0))).withValues(toValues(updated)).build());

                    } catch (RuntimeException e) {
                        // Only the last error is kept; earlier ones survive in the log alone.
                        error = e;
                        Log.e(TAG, "Cannot send timbrage (timbreurId=" + remote.getTimbreurId()
                                + " jourHeure=" + remote.getJourHeure() + " fonctionId= " + remote.getFonctionId()
                                + ")", e);
                    }
                }
            } finally {
                upQuery.close();
                // Flushes updates still queued below the batch size of ten, also when the loop
                // ended by cancellation or by an exception.
                applyBatch();
            }
        }

        // all timbrages have been tried; rethrow the last error, if any
        if (error != null) {
            // Rethrown only after every row has been attempted and the batch applied, so timbrages
            // that were sent keep their id_server even when another one failed.
            throw error;
        }
    }


    /**
     * jour_heure is read back with date(..., 'unixepoch', 'localtime') in the queries. DbUtils.toUnixTime must
     * therefore produce seconds since the epoch, while date_mutation stays in milliseconds.
     */
    private ContentValues toValues(Timbrage remote) {
        ContentValues values = new ContentValues(5);
        // Writes the server id into id_server and never into _id, so the update in timbragesUp
        // keeps the row's local identity and later syncs find it by id_server.
        values.put(Timbrages.COLUMN_NAME_ID_SERVER, remote.getId());
        values.put("date_mutation", remote.getDateMutation().getMillis());
        values.put(Timbrages.COLUMN_NAME_TIMBREUR_ID, remote.getTimbreurId());
        values.put(Timbrages.COLUMN_NAME_JOUR_HEURE, DbUtils.toUnixTime(remote.getJourHeure()));
        values.put(Timbrages.COLUMN_NAME_FONCTION_ID, remote.getFonctionId());
        return values;
    }

    /**
     * Reads the projection of timbragesUp: index 1 timbreur_id, index 2 jour_heure in seconds
     * converted back by DbUtils.fromUnixTime, index 3 fonction_id.
     */
    private Timbrage toTimbrage(Cursor c) {
        Timbrage remote = new Timbrage();
        remote.setTimbreurId(c.getInt(1));
        remote.setJourHeure(DbUtils.fromUnixTime(c.getLong(2)));
        remote.setFonctionId(c.getInt(3));
        return remote;
    }

    public void compteursFor(final int timbreurId) {
        Log.i(TAG, "Syncing compteurs for timbreurId=" + timbreurId);
        syncDown(new SyncDownAdapter<Compteur>(Compteurs.CONTENT_URI, true) {
            @Override
            public Cursor getLocal() {
                // Limited to this timbreur, as in fonctionsFor, so that other timbreurs' compteurs
                // are not deleted as "missing on the server".
                return mContext.getContentResolver().query(Compteurs.CONTENT_URI,
                        new String[] { BaseColumns._ID, "date_mutation" },
                        Compteurs.COLUMN_NAME_TIMBREUR_ID + " = ?", new String[] { Integer.toString(timbreurId) },
                        BaseColumns._ID + " asc");
            }

            @Override
            public Compteur[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/presences/timbreurs/{timbreurId}/compteurs"), Compteur[].class, timbreurId);
            }

            @Override
            public ContentValues toValues(Compteur remote) {
               ContentValues values = new ContentValues(6);

                values.put(BaseColumns._ID, remote.getId());
                values.put("date_mutation", remote.getDateMutation().getMillis());

                // The timbreur id comes from the argument, matching the filter in getLocal.
                values.put(Compteurs.COLUMN_NAME_TIMBREUR_ID, timbreurId);

                values.put(Compteurs.COLUMN_NAME_NOM, remote.getNom());
                values.put(Compteurs.COLUMN_NAME_VALEUR, remote.getValeur().getMillis());

                // A missing date is written as SQL NULL, so an update also clears a previously
                // stored date.
                if (remote.getDateValeur() == null) {
                    values.putNull(Compteurs.COLUMN_NAME_VALEUR_DATE);
                } else {
                    // Stored as epoch milliseconds of midnight in the default zone.
                    values.put(Compteurs.COLUMN_NAME_VALEUR_DATE, remote.getDateValeur().toDateTimeAtStartOfDay()
                        .getMillis());
                }

                return values;
            }
        });
    }

    /**
     * nombre d'heures du jour et de la semaine (présence et travail)
     * @param timbreurId
     * @param jour jour de référence
     */
    public void heuresJourSemaineFor(final int timbreurId, final LocalDate jour) {
        // Two rows result: one whose du and au are both jour, and one for the Monday-to-Sunday
        // week holding jour. For a Wednesday, du is the Monday before it and au the Sunday after
        // it, because withDayOfWeek stays within jour's week.
        Log.i(TAG, "Syncing heures of jour and semaine for timbreurId=" + timbreurId + " jour=" + jour);

        // data relative au jour
        syncHeures(timbreurId, jour, jour);

        // data relative à la semaine
        syncHeures(timbreurId, jour.withDayOfWeek(DateTimeConstants.MONDAY), jour.withDayOfWeek(DateTimeConstants.SUNDAY));
    }

    private void syncHeures(final int timbreurId, LocalDate du, LocalDate au) {
        Heures stats = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/presences/timbreurs/{timbreurId}/heures?du={du}&au={au}"), Heures.class, timbreurId, du, au);
        // Removes any earlier row for the same timbreur and exact range before inserting, so each
        // range keeps one row; date(du, 'unixepoch') without 'localtime' matches the UTC midnight
        // stored below and yields the same yyyy-MM-dd as LocalDate.toString().
        mContext.getContentResolver().delete(PresenceContract.Heures.CONTENT_URI, PresenceContract.Heures.COLUMN_NAME_TIMBREUR_ID + " = ? and "
                + "date(du, 'unixepoch') = ? and date(au, 'unixepoch') = ?",
                new String[] { Integer.toString(timbreurId), du.toString(), au.toString() });

        ContentValues values = new ContentValues(6);
        values.put(PresenceContract.Heures.COLUMN_NAME_TIMBREUR_ID, timbreurId);
        // UTC midnight makes the stored seconds map back to the same calendar date in SQLite
        // whatever the device zone.
        values.put(PresenceContract.Heures.COLUMN_NAME_DU, DbUtils.toUnixTime(du.toDateTimeAtStartOfDay(DateTimeZone.UTC)));
        values.put(PresenceContract.Heures.COLUMN_NAME_AU, DbUtils.toUnixTime(au.toDateTimeAtStartOfDay(DateTimeZone.UTC)));
        values.put(PresenceContract.Heures.COLUMN_NAME_ERROR, stats.getError());
        // When the server reports an error, presence and travail are left out of the inserted
        // values, so only the error code is recorded.
        if (stats.getError() == 0) {
            values.put(PresenceContract.Heures.COLUMN_NAME_PRESENCE, stats.getPresence().getMillis());
            values.put(PresenceContract.Heures.COLUMN_NAME_TRAVAIL, stats.getTravail().getMillis());
        }
        mContext.getContentResolver().insert(PresenceContract.Heures.CONTENT_URI, values);
    }

    private <T extends ISyncable> void syncDown(SyncDownAdapter<T> syncAdapter) {

        // getRemote -> remote object ids (sorted)
        T[] remoteItems = syncAdapter.getRemote();
        int[] idRemotes = new int[remoteItems.length];
        for (int iterRemote = 0; iterRemote < remoteItems.length; iterRemote++) {
            if (isCancelled()) {
                throw new CancellationException();
            }
            idRemotes[iterRemote] = remoteItems[iterRemote].getId();
        }
        // Sorting is required by the binarySearch below; duplicate remote ids do not disturb the
        // search.
        Arrays.sort(idRemotes);

        // getLocal -> SparseArray id => time
        final Cursor localItems = syncAdapter.getLocal();
        // Map from local key to row info, sized by the cursor's row count.
        final SparseArray<ObjLocalInfos> idLocals = new SparseArray<ObjLocalInfos>(localItems.getCount());
        try {
            while (localItems.moveToNext()) {
                if (isCancelled()) {
                    throw new CancellationException();
                }
                // Column 0 is the key compared with remote ids: _id by default, id_server for
                // timbrages.
                int idLocal = localItems.getInt(0);
                ObjLocalInfos objLocalInfos = syncAdapter.toObjLocal(localItems);

                // A negative result means the key is absent from the server's list; for example,
                // local keys 3, 5 and 8 against remote ids 3 and 8 delete only the row keyed 5.
                if (Arrays.binarySearch(idRemotes, idLocal) < 0) {
                    // object doesn't exists on server
                    if (syncAdapter.onPreDelete()) {
                        execute(ContentProviderOperation.newDelete(
                            ContentUris.withAppendedId(syncAdapter.mContentUri, objLocalInfos.mIdLocal)).build());
                        // Skips the map, so a deleted row cannot be matched again in the store
                        // loop.
                        continue;
                    }
                }
                // SparseArray.put replaces an earlier entry with the same key, so only the last
                // local row per key is tracked.
                idLocals.put(idLocal, objLocalInfos);
            }
        } finally {
            DbUtils.close(localItems);
        }

        // store data
        for (T item : remoteItems) {
            if (isCancelled()) {
                throw new CancellationException();
            }
            ObjLocalInfos objLocal = idLocals.get(item.getId());
            // No local entry means the server object is new, and it is inserted with its full
            // values.
            if (objLocal == null) {
                // create
                execute(ContentProviderOperation.newInsert(syncAdapter.mContentUri).withValues(syncAdapter.toValues(item)).build());
            } else {
                // if remote object ver is newer, then update local
                if (item.getDateMutation().isAfter(objLocal.mDateMutation)) {
                    // Runs only when the remote date is strictly after the local one; equal or
                    // older remote copies leave the row unchanged.
                    execute(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(syncAdapter.mContentUri, objLocal.mIdLocal))
                        .withValues(syncAdapter.toValues(item)).build());
                }
            }
        }

        // Flushes what remains below the batch size. A cancellation thrown earlier skips this,
        // leaving the queued operations in mOperations until the next applyBatch on this instance.
        applyBatch();
    }

    private boolean isCancelled() {
        // A null task is never cancelled.
        return mAsyncTask != null ? mAsyncTask.isCancelled() : false;
    }

    private void execute(ContentProviderOperation operation) {
        // queue the operation; applied by batches of 10
        mOperations.add(operation);
        // The counter reaches ten on every tenth queued operation because applyBatch resets it to
        // zero.
        if (++mOperationsCount == 10) {
            applyBatch();
        }
    }

    /** Flush stored ("executed") ContentProviderOperations to db, by applying them */
    private void applyBatch() {
        try {
            // Applies the queued operations in list order against the Présence authority; a
            // failure is only logged.
            mContext.getContentResolver().applyBatch(PresenceContract.AUTHORITY, mOperations);
        } catch (RemoteException e) {
            Log.e(TAG, "Storing Présence data failed", e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Storing Présence data failed", e);
        } finally {
            // Cleared in finally, so the operations of a failed batch are dropped rather than
            // retried, and counting restarts from zero.
            mOperations.clear();
            mOperationsCount = 0;
        }
    }
}
