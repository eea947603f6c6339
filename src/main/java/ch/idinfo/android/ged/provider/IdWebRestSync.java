package ch.idinfo.android.ged.provider;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import ch.idinfo.android.ged.C;
import ch.idinfo.android.ged.R;
import ch.idinfo.android.lib.rest.GZipRestTemplate;
import ch.idinfo.android.lib.rest.UriUtils;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.provider.GedContract;
import ch.idinfo.android.provider.GedContract.Documents;
import ch.idinfo.rest.ged.GedFind;
import ch.idinfo.rest.ged.GedResult;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CancellationException;

import org.joda.time.base.AbstractInstant;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Synchronise les documents GED depuis IdWeb dans le ContentProvider
 */
public class IdWebRestSync {
    private static final GZipRestTemplate REST_TEMPLATE = GZipRestTemplate.getSharedInstance();

    private final Context mContext;
    private final AsyncTask<?, ?, ?> mAsyncTask;
    /**
     * Pending provider operations, sent in batches of 10; the list is emptied after each attempt,
     * whether it succeeded or not.
     */
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>(10);
    private int mOperationsCount = 0;

    /**
     * asyncTask may be null; isCancelled then always reports false.
     */
    public IdWebRestSync(Context context, AsyncTask<?, ?, ?> asyncTask) {
        mContext = context;
        mAsyncTask = asyncTask;
    }

    /**
     * Sync les documents avec un nom/extension et/ou un identite_id passes en parametre
     */
    public SparseArray<DocumentHandlerForSync> documentFor(String nomExtension, Integer identiteId, Integer classementId, Integer elementId, boolean content) {
        // A null or empty name means no name filter, neither on the server query nor on the local
        // selection.
        final String[] nomExtensionParts;
        if (TextUtils.isEmpty(nomExtension)) {
            nomExtensionParts = null;
        } else {
            nomExtensionParts = C.splitNomExtension(nomExtension);
        }

        Log.i("GED", "Syncing meta" + (content? "/content":"") + " " + (nomExtensionParts == null ? "all" : nomExtension)
                + " for identiteId=" + identiteId + " classementId=" + classementId + " elementId=" + elementId);

        // Retrieves documents from the Web
        GedFind find = new GedFind();
        if (nomExtensionParts != null) {
            find.setNomLike(nomExtensionParts[0]);
            find.setExtension(nomExtensionParts[1]);
        }
        find.setIdentiteId(identiteId);
        find.setClassementId(classementId);
        find.setElementId(elementId);
        // The server applies all four filters; the local selection built below uses only
        // name/extension and identiteId.
        GedResult[] webList = REST_TEMPLATE.postForObject(mAsyncTask, UriUtils.strFor("/ged/find"), find, GedResult[].class);

        // Store in a map
        SparseArray<DocumentHandlerForSync> webListById = new SparseArray<>(webList.length);
        for (GedResult gedResult : webList) {
            // A cancel in this loop leaves nothing queued.
            if (isCancelled()) {
                throw new CancellationException();
            }

           // Keyed by server id, which is also the local _id; a later result with the same id
           // replaces an earlier one.
           webListById.put(gedResult.getId(), new DocumentHandlerForSync(gedResult));
        }

        // classementId and elementId are not part of the local selection below (the local table
        // has no such columns), so with either set the server is asked once more without them: a
        // local row missing from the answer is deleted only when that answer doesn't have it
        // either.
        GedResult[] existingList = webList;
        if (classementId != null || elementId != null) {
            find.setClassementId(null);
            find.setElementId(null);
            existingList = REST_TEMPLATE.postForObject(mAsyncTask, UriUtils.strFor("/ged/find"), find, GedResult[].class);
        }
        final HashSet<Integer> existingIds = new HashSet<>(existingList.length);
        for (GedResult gedResult : existingList) {
            existingIds.add(gedResult.getId());
        }

        // Builds selection string
        final StringBuilder selection = new StringBuilder();
        // With no filter at all the selection is empty and every local row is compared.
        final ArrayList<String> selectionArgs = new ArrayList<>(3);
        if (nomExtensionParts != null) {
            selection
                    .append("nom")
                    .append(" = ? and ")
                    .append("extension")
                    .append(" = ?");
            selectionArgs.add(nomExtensionParts[0]);
            selectionArgs.add(nomExtensionParts[1] == null ? "nil" : nomExtensionParts[1]);
        }
        if (identiteId != null) {
            if (selection.length() > 0) {
                selection.append(" and ");
            }
            selection
                    .append("identite_id")
                    .append(" = ? ");
            selectionArgs.add(Integer.toString(identiteId));
        }

        // Retrieves database documents
        Cursor localCursor = mContext.getContentResolver().query(Documents.CONTENT_URI,
                new String[]{"_id", "last_modified_time", "checksum"},
                selection.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null);
        try {
            // A null cursor counts as no local rows, so every server result is then inserted.
            while (localCursor != null && localCursor.moveToNext()) {
                // A cancel here leaves queued deletions pending in mOperations; any full batch of
                // 10 has already been applied.
                if (isCancelled()) {
                    throw new CancellationException();
                }

                // Gets id and retrieves it into the map
                int id = localCursor.getInt(0);
                DocumentHandlerForSync handler = webListById.get(id);

                if (handler == null) {
                    // Database entry does not exists any more on the web, deletes it. A classement
                    // or element filter leaves out documents that still exist: those stay.
                    if (!existingIds.contains(id)) {
                        execute(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Documents.CONTENT_URI, id)).build());
                    }
                } else {
                    // Database entry still exists on the web, checks if update is required
                    long localLastModifiedTimeUnixTime = localCursor.getLong(1);
                    AbstractInstant localLastModifiedTime = DbUtils.fromUnixTime(localLastModifiedTimeUnixTime);
                    // Marks the document as present locally: true when the server mutation date is
                    // later than the stored one, false otherwise.
                    handler.mUpdate = localLastModifiedTime.isBefore(handler.mResult.getDateMutation());

                    // Checks if dirty
                    String localChecksum = localCursor.getString(2);
                    // Content is fetched again if metadata changed, the checksum differs or the
                    // local file is gone.
                    handler.mDirty = handler.mUpdate || !localChecksum.equals(handler.mResult.getChecksum())
                            || !C.getContentFileFor(mContext, id, handler.mResult.getExtension(), false).exists();
                }
            }
        } finally {
            DbUtils.close(localCursor);
        }

        // Inserts/updates local database
        long lastSyncTime = System.currentTimeMillis() / 1000L;
        // Documents without a local row (mUpdate null) are inserted; found rows always get a fresh
        // last_sync_time, other columns only when mUpdate is true.
        for (int i = 0; i < webListById.size(); i++) {
            DocumentHandlerForSync handler = webListById.valueAt(i);
            int id = webListById.keyAt(i);
            if (handler.mUpdate == null) {
                execute(ContentProviderOperation.newInsert(Documents.CONTENT_URI)
                        .withValues(toValues(handler.mResult))
                        .withValue("last_sync_time", lastSyncTime)
                        .build());
            } else {
                final ContentProviderOperation.Builder operation = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Documents.CONTENT_URI, id));
                if (handler.mUpdate) {
                    operation.withValues(toValues(handler.mResult));
                }
                execute(operation
                        .withValue("last_sync_time", lastSyncTime)
                        .build());
            }

            // Telecharge le contenu si non a jour
            if (content && handler.mDirty) {
                // Runs while operations may still be pending, so the file can exist before its row
                // is written.
                contentFor(id, handler.mResult.getExtension());
            }
        }

        // Applies updates to the database
        applyBatch();
        // Returns every server result, with mUpdate/mDirty showing what was done for each.
        return webListById;
    }

    /**
     * Sync le document avec l'id passe en parametre
     *
     * @return L'id du document pas change (peut etre different si une version entre-temps)
     */
    public Integer documentFor(int docId) {
        // Returns null when the server returns nothing; otherwise the id of the current version,
        // which may differ from docId.
        Log.i("GED", "Syncing document for docId=" + docId);

        // Retrieves document from the Web
        final GedResult gedResult = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/ged/{docId}"), GedResult.class, docId);
        if (gedResult == null) {
            // Pas trouve, retourne null
            return null;
        }

        final Uri gedResultUri = Documents.CONTENT_URI;
        final Uri gedResultDocUri = ContentUris.withAppendedId(gedResultUri, docId);
        // Seconds, not milliseconds: 12345 ms gives 12 s.
        final long lastSyncTime = System.currentTimeMillis() / 1000L;
        // Content is fetched under the new id first, then the new row is queued before the delete
        // of the old one, so the batch applies them in that order.
        if (gedResult.getId() != docId) {
            // La derniere version en base de donnees, supprime la locale et insert la nouvelle
            contentFor(gedResult.getId(), gedResult.getExtension());
            execute(ContentProviderOperation.newInsert(gedResultUri)
                    .withValues(toValues(gedResult))
                    .withValue("last_sync_time", lastSyncTime)
                    .build());
            execute(ContentProviderOperation.newDelete(gedResultDocUri)
                    .build());
        } else {
            // Retrieves database document
            Cursor localCursor = mContext.getContentResolver().query(gedResultUri,
                    new String[]{"last_modified_time", "checksum"},
                    "_id" + " = ?",
                    new String[]{Integer.toString(docId)},
                    null);
            try {
                if (localCursor != null && localCursor.moveToFirst()) {
                    //Existe en local, regarde si update necessaire
                    long localLastModifiedTimeUnixTime = localCursor.getLong(0);
                    AbstractInstant localLastModifiedTime = DbUtils.fromUnixTime(localLastModifiedTimeUnixTime);
                    String localChecksum = localCursor.getString(1);

                    // A jour si le numero du fichier local est identique et le document en base de donnees n'a pas change
                    boolean update = localLastModifiedTime.isBefore(gedResult.getDateMutation())
                            || !localChecksum.equals(gedResult.getChecksum())
                            || !C.getContentFileFor(mContext, docId, gedResult.getExtension(), false).exists();
                    // Only the download depends on this check; metadata is rewritten from the
                    // server in every case.
                    if (update) {
                        contentFor(docId, gedResult.getExtension());
                    }

                    execute(ContentProviderOperation.newUpdate(gedResultDocUri)
                            .withValues(toValues(gedResult))
                            .withValue("last_sync_time", lastSyncTime)
                            .build());
                } else {
                    // N'existe pas en local. Telecharge le contenu et l'insert dans la base de donnees
                    contentFor(docId, gedResult.getExtension());
                    execute(ContentProviderOperation.newInsert(gedResultUri)
                            .withValues(toValues(gedResult))
                            .withValue("last_sync_time", lastSyncTime)
                            .build());
                }
            } finally {
                DbUtils.close(localCursor);
            }
        }

        // Applies updates to the database
        applyBatch();

        // Renvoie l'id te la version a jour du document
        return gedResult.getId();
    }

    /**
     * Covers every documents column except last_sync_time, which each caller adds itself.
     */
    private static ContentValues toValues(GedResult gedResult) {
        ContentValues values = new ContentValues(8);
        values.put("_id", gedResult.getId());
        values.put("nom", gedResult.getNom());
        // extension is NOT NULL, so a null or empty extension is stored as "nil".
        if (TextUtils.isEmpty(gedResult.getExtension())) {
            // Utilise "nil" pour une extension vide
            values.put("extension", "nil");
        } else {
            values.put("extension", gedResult.getExtension());
        }
        values.put("identite_id", gedResult.getIdentiteId());
        values.put("identite_nom_affiche", gedResult.getIdentiteNomAffiche());
        values.put("filesize", gedResult.getFilesize());
        values.put("checksum", gedResult.getChecksum());
        values.put("last_modified_time", DbUtils.toUnixTime(gedResult.getDateMutation()));
        return values;
    }

    /**
     * Downloads the content of document id into its local file. Failures handled here are shown in
     * a Toast, not thrown, so the sync goes on.
     */
    public void contentFor(int id, String extension) {
        Log.i("GED", "Syncing content for docId=" + id);

        final HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_OCTET_STREAM));
        final HttpEntity<byte[]> requestEntity = new HttpEntity<>(headers);

        // OK, FORBIDDEN and NOT_FOUND get their own handling; any other status is shown with its
        // code and reason phrase.
        final ResponseEntity<byte[]> response = REST_TEMPLATE.exchange(UriUtils.strFor("/ged/{docId}/content"), HttpMethod.GET, requestEntity, byte[].class, id);
        switch (response.getStatusCode()) {
            case OK:
                final File localCopyFile = C.getContentFileFor(mContext, id, extension, true);
                try {
                    // Opening the stream truncates an existing copy, so a null or empty body
                    // leaves a zero-length file.
                    final FileOutputStream localCopyStream = new FileOutputStream(localCopyFile);
                    try {
                        if (response.getBody() != null && response.getBody().length > 0) {
                            //noinspection UnstableApiUsage
                            ByteStreams.copy(new ByteArrayInputStream(response.getBody()), localCopyStream);
                        }
                    } catch (IOException e) {
                        // A copy cut short would pass for the current one: it goes, so that the
                        // next sync fetches it again
                        localCopyFile.delete();
                        String message = (TextUtils.isEmpty(e.getLocalizedMessage()) ? "IOException" : e.getLocalizedMessage());
                        toast(mContext.getString(R.string.ImpossibleDeCopierLeDocumentX0X1, id, message));
                    } finally {
                        try {
                            localCopyStream.close();
                        } catch (IOException e) {
                            Log.w("GED", "Cannot close localCopyStream on " + localCopyFile);
                        }
                    }
                } catch (FileNotFoundException e) {
                    String message = (TextUtils.isEmpty(e.getLocalizedMessage()) ? "FileNotFoundException" : e.getLocalizedMessage());
                    toast(mContext.getString(R.string.ImpossibleDeCopierLeDocumentX0X1, id, message));
                }
                break;

            case FORBIDDEN:
                toast(mContext.getString(R.string.ImpossibleDeTelechargerLeDocumentX0X1, id, "Ce document n'est pas autorisé"));
                break;

            case NOT_FOUND:
                toast(mContext.getString(R.string.ImpossibleDeTelechargerLeDocumentX0X1, id, "Ce document n'existe pas ou n'est pas la dernière version"));
                break;

            default:
                String message = response.getStatusCode().value() + " " + response.getStatusCode().getReasonPhrase();
                toast(mContext.getString(R.string.ImpossibleDeTelechargerLeDocumentX0X1, id, message));
                break;
        }
    }

    /**
     * Shows the message in a Toast on the main thread, as a sync may run on a thread without a
     * Looper.
     */
    private void toast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Renvoie vrai si une mise a jour est disponible
     */
    public boolean newVersionAvailable(int id) {
        // Same lookup as documentFor(int), but nothing is downloaded or stored, and a missing
        // local file does not count as a new version.
        GedResult gedResult = REST_TEMPLATE.getForObject(mAsyncTask, UriUtils.strFor("/ged/{docId}"), GedResult.class, id);
        if (gedResult == null) {
            // Pas trouve, retourne faux
            return false;
        }
        if (gedResult.getId() != id) {
            // La derniere version en base, retourne vrai
            return true;
        }
        Cursor localCursor = mContext.getContentResolver().query(Documents.CONTENT_URI,
                new String[]{"last_modified_time", "checksum"},
                "_id" + " = ?",
                new String[]{Integer.toString(id)},
                null);
        try {
            if (localCursor != null && localCursor.moveToFirst()) {
                //Existe en local, regarde si update necessaire
                long localLastModifiedTimeUnixTime = localCursor.getLong(0);
                AbstractInstant localLastModifiedTime = DbUtils.fromUnixTime(localLastModifiedTimeUnixTime);
                String localChecksum = localCursor.getString(1);

                // A jour si le numero du fichier local est identique et le document en base de donnees n'a pas change
                return localLastModifiedTime.isBefore(gedResult.getDateMutation())
                        || !localChecksum.equals(gedResult.getChecksum());
            }
        } finally {
            DbUtils.close(localCursor);
        }
        // No local row, or a null cursor, counts as a new version.
        return true;
    }

    /**
     * Renvoie vrai si cette tache a ete annulee
     */
    private boolean isCancelled() {
        return (mAsyncTask != null && mAsyncTask.isCancelled());
    }

    /**
     * Operations reach the provider only when 10 are pending or applyBatch is called.
     */
    private void execute(ContentProviderOperation operation) {
        mOperations.add(operation);
        // mOperationsCount always equals mOperations.size(); both are reset together in
        // applyBatch.
        if (++mOperationsCount == 10) {
            // Applique les operations par lots de 10
            applyBatch();
        }
    }

    /**
     * Failures are logged and the whole batch dropped; nothing is retried and no error reaches the
     * caller.
     */
    private void applyBatch() {
        try {
            mContext.getContentResolver()
                    .applyBatch(GedContract.AUTHORITY, mOperations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e("GED", "Storing GED data failed", e);
        } finally {
            // Clearing in finally keeps a failed batch from being sent again with the next one.
            mOperations.clear();
            mOperationsCount = 0;
        }
    }

    /**
     * Sync state of one server document, filled in by documentFor.
     */
    public static class DocumentHandlerForSync {
        /**
         * null when no local row was found, false when metadata is unchanged, true when it must be
         * rewritten.
         */
        public Boolean mUpdate;
        /**
         * True by default so a document with no local row gets its content downloaded.
         */
        public boolean mDirty = true;
        public final GedResult mResult;

        public DocumentHandlerForSync(GedResult result) {
            mResult = result;
        }
    }
}
