/*
 * Mirrors server data for one employee into the local content provider and sends user changes
 * back. employeFor, activitesFor and typesActivitesFor each pass an anonymous SyncDownAdapter to
 * syncDown. syncDown fetches the server array through the shared REST_TEMPLATE, reads the matching
 * local rows, and queues delete, insert and update operations in mOperations. execute flushes that
 * queue every 100 operations, and syncDown flushes the rest at the end. These instance methods run
 * network and database calls synchronously and stop with a CancellationException once the
 * AsyncTask given to the constructor is cancelled. The static enregistrerRetour and
 * addActiviteEnCours each start their own background task that shows a progress dialog, posts to
 * the server, updates the local activities table and reports to an ObjectConsumer.
 */
package ch.idinfo.android.travdom.provider;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import ch.idinfo.android.lib.rest.GZipRestTemplate;
import ch.idinfo.android.lib.rest.UriUtils;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.travdom.ExceptionAsyncTask;
import ch.idinfo.android.travdom.ObjectConsumer;
import ch.idinfo.android.travdom.R;
import ch.idinfo.rest.ISyncable;
import ch.idinfo.rest.employe.Employe;
import ch.idinfo.rest.travdom.Activite;
import ch.idinfo.rest.travdom.TypeActivite;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CancellationException;

public class IdWebRestSync {

    /**
     * One template is shared by every caller. activitesFor, enregistrerRetour and
     * addActiviteEnCours raise its timeout and restore the preferred one in finally, and the
     * raised timeout is visible to any other request made on it in the meantime.
     */
    public static final GZipRestTemplate REST_TEMPLATE = GZipRestTemplate.getSharedInstance();

    private final Context mContext;
    /**
     * May be null, in which case isCancelled always returns false; it is also passed to
     * getForObject with each remote fetch.
     */
    private final AsyncTask<?, ?, ?> mAsyncTask;

    /**
     * Pending provider operations shared by every syncDown on this instance; the initial capacity
     * matches the flush threshold of 100 in execute.
     */
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>(100);
    /**
     * Counts operations queued since the last applyBatch; it is reset to 0 there together with
     * clearing mOperations.
     */
    private int mOperationsCount = 0;

    public IdWebRestSync(Context ctx, AsyncTask<?, ?, ?> asyncTask) {
        mContext = ctx;
        mAsyncTask = asyncTask;
    }

    /**
     * Fetches the employees whose role number equals codeBarres and stores them with deletion
     * disabled, so local employees missing from the answer are kept.
     */
    public void employeFor(final String codeBarres) {
        Log.i("TravDom", "Syncing employe for codeBarres=" + codeBarres);
        syncDown(new SyncDownAdapter<Employe>(
                TravDomContract.Employes.CONTENT_URI, false) {

            @Override
            public Employe[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask,
                        UriUtils.strFor("/employes/noRole/{noRole}"),
                        Employe[].class, codeBarres);
            }

            @Override
            public Cursor getLocal() {
                // A null code becomes "-1"; both sides are upper-cased so the match ignores case,
                // e.g. "ab12" finds a row whose no_role is "AB12".
                String codeBarresUpper = Optional.fromNullable(codeBarres).or("-1")
                        .toUpperCase(Locale.getDefault());
                return mContext.getContentResolver().query(
                        TravDomContract.Employes.CONTENT_URI,
                        new String[]{TravDomContract.Employes._ID,
                                TravDomContract.Employes.DATE_MUTATION},
                        "upper(" + TravDomContract.Employes.NO_ROLE
                                + ") = ?", new String[]{codeBarresUpper},
                        TravDomContract.Employes._ID + " asc");
            }

            @Override
            public ContentValues toValues(Employe e) {
                // The server id is written both as _ID and IDENTITE_ID. The default toObjLocal
                // reads column 0 (_ID) as the local id and syncDown reads the same column as the
                // remote id, so the two must be equal for updates to hit the right row.
                final ContentValues values = new ContentValues(9);
                values.put(TravDomContract.Employes._ID, e.getId());
                values.put(TravDomContract.Employes.DATE_MUTATION,
                        e.getDateMutation().getMillis());
                values.put(TravDomContract.Employes.IDENTITE_ID,
                        e.getId());
                values.put(TravDomContract.Employes.ROLE_ID,
                        e.getRoleId());
                values.put(TravDomContract.Employes.NO_ROLE, e.getNoRole());
                values.put(TravDomContract.Employes.EMPLOYE_ID,
                        e.getEmployeId());
                values.put(TravDomContract.Employes.NOM, e.getNom());
                values.put(TravDomContract.Employes.PRENOM, e.getPrenom());
                values.put(TravDomContract.Employes.NOM_AFFICHE,
                        e.getNomAffiche());
                return values;
            }
        });
    }

    /**
     * Brings the local in-progress activities of one employee in line with the server's list,
     * deleting local rows whose server id is no longer returned.
     */
    public void activitesFor(final int employeIdentiteId) {
        Log.i("TravDom", "Syncing activites for employe=" + employeIdentiteId);
        syncDown(new SyncDownAdapter<Activite>(
                TravDomContract.Activites.CONTENT_URI, true) {

            @Override
            public Activite[] getRemote() {
                final GZipRestTemplate template = REST_TEMPLATE;
                // Raised for this fetch only; finally restores the preferred timeout even when the
                // request throws.
                template.setTimeoutMax();
                try {
                    // The {noRole} placeholder is filled with the identity id.
                    return template.getForObject(mAsyncTask,
                            UriUtils.strFor("/travdom/activitesencours?emplid={noRole}"),
                            Activite[].class, employeIdentiteId);
                } finally {
                    template.setTimeoutPref();
                }
            }

            // Column 0 here is ID_SERVER, so the local _ID and the date are read from columns 1
            // and 2 instead of the default positions.
            @Override
            public ObjLocalInfos toObjLocal(Cursor c) {
                return new ObjLocalInfos(c.getInt(1), c.getLong(2));
            }

            @Override
            public Cursor getLocal() {
                // Projection order matters: syncDown reads column 0 as the server id and
                // toObjLocal reads columns 1 and 2.
                return mContext.getContentResolver().query(
                        TravDomContract.Activites.CONTENT_URI,
                        new String[]{
                                TravDomContract.Activites.ID_SERVER,
                                TravDomContract.Activites._ID,
                                TravDomContract.Activites.DATE_MUTATION},
                        TravDomContract.Activites.EMPLOYE_IDENT_ID
                                + "= ?",
                        new String[]{Integer.toString(employeIdentiteId)},
                        TravDomContract.Activites._ID + " asc");
            }

            @Override
            public ContentValues toValues(Activite a) {
                // _ID is not set, so the provider assigns the local id on insert; the server id
                // goes to ID_SERVER, and missing opening or due dates are stored as null.
                final ContentValues values = new ContentValues(9);

                values.put(TravDomContract.Activites.DATE_MUTATION,
                        a.getDateMutation().getMillis());
                values.put(TravDomContract.Activites.DATE_OUVERTURE,
                        a.getDateOuverture() == null ? null : a
                                .getDateOuverture().getMillis());
                values.put(TravDomContract.Activites.DATE_ECHEANCE,
                        a.getDateEcheance() != null ? a.getDateEcheance()
                                .getMillis() : null);
                values.put(TravDomContract.Activites.QUANTITE_BONNE,
                        a.getQuantiteBonne());
                values.put(TravDomContract.Activites.QUANTITE_REBUT,
                        a.getQuantiteRebut());
                values.put(TravDomContract.Activites.REMARQUE, a.getRemarque());

                values.put(TravDomContract.Activites.EMPLOYE_IDENT_ID,
                        a.getEmployeIdentiteId());
                values.put(TravDomContract.Activites.EMPLOYE_ROLE_NO,
                        a.getEmployeNoRole());
                values.put(TravDomContract.Activites.EMPLOYE_NOM_AFFICHE,
                        a.getEmployeNomAffiche());

                values.put(TravDomContract.Activites.PRODUIT_ID,
                        a.getProduitId());
                values.put(TravDomContract.Activites.PRODUIT_NOM,
                        a.getProduitNom());
                values.put(TravDomContract.Activites.DOSSIER_ID,
                        a.getDossierId());
                values.put(TravDomContract.Activites.DOSSIER_NOM,
                        a.getDossierNom());
                values.put(TravDomContract.Activites.DOSSIER_NUMERO,
                        a.getDossierNumero());
                values.put(TravDomContract.Activites.DOSSIER_TIERS_ID,
                        a.getDossierTiersId());
                values.put(TravDomContract.Activites.TYPE_EVT_ID,
                        a.getTypeEvtId());
                values.put(TravDomContract.Activites.TYPE_EVT_NOM,
                        a.getTypeEvtNom());
                values.put(TravDomContract.Activites.TYPE_EVT_COULEUR,
                        a.getTypeEvtCouleur());

                values.put(TravDomContract.Activites.ID_SERVER, a.getId());
                return values;
            }
        });
    }

    /**
     * Same pattern as activitesFor, applied to the activity types available to one employee, with
     * deletion of types no longer returned.
     */
    public void typesActivitesFor(final int employeIdentiteId) {
        Log.i("TravDom", "Syncing types activites for employe=" + employeIdentiteId);
        syncDown(new SyncDownAdapter<TypeActivite>(
                TravDomContract.TypeActivite.CONTENT_URI, true) {

            @Override
            public TypeActivite[] getRemote() {
                return REST_TEMPLATE.getForObject(mAsyncTask,
                        UriUtils.strFor("/travdom/typesactivites?emplid={noRole}"),
                        TypeActivite[].class, employeIdentiteId);
            }

            // As in activitesFor, column 0 is ID_SERVER, so local id and date come from columns 1
            // and 2.
            @Override
            public ObjLocalInfos toObjLocal(Cursor c) {
                return new ObjLocalInfos(c.getInt(1), c.getLong(2));
            }

            @Override
            public Cursor getLocal() {
                return mContext.getContentResolver().query(
                        TravDomContract.TypeActivite.CONTENT_URI,
                        new String[]{
                                TravDomContract.TypeActivite.ID_SERVER,
                                TravDomContract.TypeActivite._ID,
                                TravDomContract.TypeActivite.DATE_MUTATION},
                        TravDomContract.TypeActivite.EMPLOYE_IDENT_ID
                                + "= ?",
                        new String[]{Integer.toString(employeIdentiteId)},
                        TravDomContract.TypeActivite._ID + " asc");
            }

            @Override
            public ContentValues toValues(TypeActivite t) {
                final ContentValues values = new ContentValues(9);

                values.put(TravDomContract.TypeActivite.DATE_MUTATION, t.getDateMutation()
                        .getMillis());
                values.put(TravDomContract.TypeActivite.PRODUIT_ID, t.getProduitId());
                values.put(TravDomContract.TypeActivite.PRODUIT_NOM, t.getProduitNom());
                values.put(TravDomContract.TypeActivite.NOM, t.getNom());
                values.put(TravDomContract.TypeActivite.COULEUR, t.getCouleur());

                // Taken from the argument rather than from the object, so inserted rows match the
                // EMPLOYE_IDENT_ID filter in getLocal on the next sync.
                values.put(TravDomContract.TypeActivite.EMPLOYE_IDENT_ID, employeIdentiteId);
                values.put(TravDomContract.TypeActivite.ID_SERVER, t.getId());
                return values;
            }
        });
    }

    /**
     * Sends one finished activity to the server and deletes its local row by server id only if the
     * post returns normally. postTraitement then receives the activity and the Throwable handed to
     * onPostExecute. A null activity sends nothing.
     */
    public static void enregistrerRetour(final Context context, final Activite activite,
                                         final ObjectConsumer postTraitement) {
        new ExceptionAsyncTask<Void, Void, Void>() {

            private ProgressDialog mWaitingDlg;

            @Override
            protected void onPreExecute() {
                // Created in onPreExecute, which runs on the UI thread before doInBackground.
                mWaitingDlg = new ProgressDialog(context);
                mWaitingDlg.setTitle(context.getString(R.string.Patientez));
                mWaitingDlg.setMessage(context.getString(R.string.SauvegardeEnCours));
                // Being cancelable only lets the user close the dialog; no cancel listener is set,
                // so the task keeps running.
                mWaitingDlg.setCancelable(true);
                mWaitingDlg.show();
            }

            @Override
            protected Void doInBackground() {
                if (activite != null) {
                    final GZipRestTemplate template = REST_TEMPLATE;
                    template.setTimeoutMax();
                    try {
                        // The activity is wrapped in a one-element array; if the post throws, the
                        // local delete is skipped and the row stays.
                        template.postForLocation(UriUtils.strFor("/travdom/retours"),
                                new Activite[]{activite});
                        context.getContentResolver().delete(TravDomContract.Activites.CONTENT_URI,
                                TravDomContract.Activites.ID_SERVER + " = ?",
                                new String[]{Integer.toString(activite.getId())});
                    } finally {
                        template.setTimeoutPref();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Throwable t, Void result) {
                // The check covers the case where the user already closed the cancelable dialog.
                if (mWaitingDlg.isShowing()) {
                    mWaitingDlg.dismiss();
                }
                postTraitement.accept(activite, t);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts a new activity to the server and inserts the object the server returns into the local
     * activities table, using activiteToContentValues.
     */
    public static void addActiviteEnCours(final Context context, final Activite activite,
                                         final ObjectConsumer postTraitement) {
        new ExceptionAsyncTask<Void, Void, Activite>() {

            private ProgressDialog mWaitingDlg;

            @Override
            protected void onPreExecute() {
                mWaitingDlg = new ProgressDialog(context);
                mWaitingDlg.setTitle(context.getString(R.string.Patientez));
                mWaitingDlg.setMessage(context.getString(R.string.SauvegardeEnCours));
                mWaitingDlg.setCancelable(true);
                mWaitingDlg.show();
            }

            @Override
            protected Activite doInBackground() {
                if (activite != null) {
                    final GZipRestTemplate template = REST_TEMPLATE;
                    template.setTimeoutMax();
                    try {
                        // The returned object, not the argument, is stored, so the local row
                        // carries the values the server sent back, including its id as ID_SERVER.
                        Activite a = template.postForObject(UriUtils.strFor("/travdom/add"), activite, Activite.class);
                        context.getContentResolver().insert(TravDomContract.Activites.CONTENT_URI,
                                activiteToContentValues(a));
                        return a;
                    } finally {
                        template.setTimeoutPref();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Throwable t, Activite activite1) {
                if (mWaitingDlg.isShowing()) {
                    mWaitingDlg.dismiss();
                }
                // Falls back to the submitted activity when doInBackground produced no activity.
                postTraitement.accept(activite1 != null ? activite1 : activite, t);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The diff is keyed by server id. Example: server ids 7, 3 and 5 are sorted to 3, 5, 7, and
     * local rows with server ids 3 and 9 exist. Row 9 is deleted if onPreDelete allows, otherwise
     * kept. Ids 5 and 7 are inserted. Row 3 is updated only if its server mutation date is
     * strictly later than the stored one.
     */
    private <T extends ISyncable> void syncDown(SyncDownAdapter<T> adapter) {
        final T[] remoteObjects = adapter.getRemote();

        final int[] remoteIds = new int[remoteObjects.length];
        for (int i = 0; i < remoteObjects.length; ++i) {
            // Cancellation is polled in each of the three loops; operations already queued stay in
            // mOperations until the next applyBatch on this instance.
            if (isCancelled()) {
                throw new CancellationException();
            }
            remoteIds[i] = remoteObjects[i].getId();
        }
        // Sorting is required by the binarySearch below.
        Arrays.sort(remoteIds);

        final Cursor c = adapter.getLocal();

        final SparseArray<ObjLocalInfos> locallyPresent = new SparseArray<>(c.getCount());
        try {
            while (c.moveToNext()) {
                if (isCancelled()) {
                    throw new CancellationException();
                }

                final int remoteId = c.getInt(0);
                final ObjLocalInfos infos = adapter.toObjLocal(c);
                // A row not found on the server is deleted only when onPreDelete returns true;
                // otherwise it is kept in locallyPresent like a matched row.
                if (Arrays.binarySearch(remoteIds, remoteId) < 0 && adapter.onPreDelete(remoteId)) {
                    execute(ContentProviderOperation.newDelete(
                            ContentUris.withAppendedId(adapter.mContentUri, infos.mIdLocal)).build());
                } else {
                    locallyPresent.put(remoteId, infos);
                }
            }
        } finally {
            // Closed in finally so an exception in the loop, including cancellation, does not leak
            // the cursor.
            DbUtils.close(c);
        }

        for (T remoteObject : remoteObjects) {
            if (isCancelled()) {
                throw new CancellationException();
            }
            final ObjLocalInfos infos = locallyPresent.get(remoteObject.getId());
            // Rows whose server date is equal to or older than the stored one are left untouched.
            if (infos == null) {
                execute(ContentProviderOperation.newInsert(adapter.mContentUri)
                        .withValues(adapter.toValues(remoteObject)).build());
                adapter.onPostInsert(remoteObject);
            } else if (remoteObject.getDateMutation().isAfter(infos.mDateMutation)) {
                execute(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(adapter.mContentUri, infos.mIdLocal))
                        .withValues(adapter.toValues(remoteObject)).build());
                adapter.onPostUpdate(remoteObject);
            }
        }

        // Flushes whatever is left below the 100-operation threshold.
        applyBatch();
    }

    /**
     * Per-table strategy for syncDown: how to fetch server objects, query local rows, read a row's
     * local id and date, and turn a server object into column values. It is non-static so
     * implementations can use mContext and mAsyncTask.
     */
    private abstract class SyncDownAdapter<T extends ISyncable> {

        /**
         * Tells if local objects no longer present on the server should be deleted or not.
         */
        private final boolean mDelete;
        /**
         * Table URI used for inserts and, with the local id appended, for updates and deletes.
         */
        private final Uri mContentUri;

        SyncDownAdapter(Uri contentUri, boolean delete) {
            super();
            mContentUri = contentUri;
            mDelete = delete;
        }

        public abstract T[] getRemote();

        public abstract Cursor getLocal();

        public abstract ContentValues toValues(T remote);

        /**
         * Default for tables whose column 0 is _ID and column 1 the mutation date, as in
         * employeFor.
         */
        ObjLocalInfos toObjLocal(Cursor localObj) {
            return new ObjLocalInfos(localObj.getInt(0), localObj.getLong(1));
        }

        /**
         * Returns the constructor flag for every row; an override could decide per server id.
         */
        boolean onPreDelete(int remoteId) {
            return mDelete;
        }

        /**
         * Hooks called after an insert or update is queued, not after it is applied; both do
         * nothing by default.
         */
        public void onPostInsert(T obj) {
        }

        public void onPostUpdate(T obj) {
        }

    }

    /**
     * Polled by syncDown; a null task is never cancelled.
     */
    private boolean isCancelled() {
        return mAsyncTask != null && mAsyncTask.isCancelled();
    }

    /**
     * Flushes automatically every 100 queued operations, so a large sync is applied in several
     * batches rather than one.
     */
    private void execute(ContentProviderOperation op) {
        mOperations.add(op);
        ++mOperationsCount;
        if (mOperationsCount == 100) {
            applyBatch();
        }
    }

    /**
     * A failing batch is logged and its operations are discarded. finally clears the queue in
     * every case, so syncDown continues with the next operations.
     */
    private void applyBatch() {
        try {
            mContext.getContentResolver()
                    .applyBatch(TravDomContract.AUTHORITY, mOperations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e("TravDom", "Storing TrafDom data failed", e);
        } finally {
            mOperations.clear();
            mOperationsCount = 0;
        }
    }

    /**
     * Holds the local row id and the stored mutation date in epoch milliseconds, as written from
     * getMillis.
     */
    private class ObjLocalInfos {

        private final int mIdLocal;
        private final Long mDateMutation;

        public ObjLocalInfos(int idLocal, Long dateMutation) {
            mIdLocal = idLocal;
            mDateMutation = dateMutation;
        }

    }

    /**
     * Maps every Activite field to the Activites columns, leaving _ID to the provider and storing
     * the server id as ID_SERVER; null opening and due dates become null columns. Used by
     * addActiviteEnCours.
     */
    public static ContentValues activiteToContentValues(final Activite a) {
        final ContentValues values = new ContentValues(9);
        values.put(TravDomContract.Activites.DATE_MUTATION, a.getDateMutation().getMillis());
        values.put(TravDomContract.Activites.DATE_OUVERTURE, a.getDateOuverture() == null ? null :
                a.getDateOuverture().getMillis());
        values.put(TravDomContract.Activites.DATE_ECHEANCE, a.getDateEcheance() != null ?
                a.getDateEcheance().getMillis() : null);
        values.put(TravDomContract.Activites.QUANTITE_BONNE, a.getQuantiteBonne());
        values.put(TravDomContract.Activites.QUANTITE_REBUT, a.getQuantiteRebut());
        values.put(TravDomContract.Activites.REMARQUE, a.getRemarque());

        values.put(TravDomContract.Activites.EMPLOYE_IDENT_ID, a.getEmployeIdentiteId());
        values.put(TravDomContract.Activites.EMPLOYE_ROLE_NO, a.getEmployeNoRole());
        values.put(TravDomContract.Activites.EMPLOYE_NOM_AFFICHE, a.getEmployeNomAffiche());

        values.put(TravDomContract.Activites.PRODUIT_ID, a.getProduitId());
        values.put(TravDomContract.Activites.PRODUIT_NOM, a.getProduitNom());
        values.put(TravDomContract.Activites.DOSSIER_ID, a.getDossierId());
        values.put(TravDomContract.Activites.DOSSIER_NOM, a.getDossierNom());
        values.put(TravDomContract.Activites.DOSSIER_NUMERO, a.getDossierNumero());
        values.put(TravDomContract.Activites.DOSSIER_TIERS_ID, a.getDossierTiersId());
        values.put(TravDomContract.Activites.TYPE_EVT_ID, a.getTypeEvtId());
        values.put(TravDomContract.Activites.TYPE_EVT_NOM, a.getTypeEvtNom());
        values.put(TravDomContract.Activites.TYPE_EVT_COULEUR, a.getTypeEvtCouleur());

        values.put(TravDomContract.Activites.ID_SERVER, a.getId());
        return values;
    }

}
