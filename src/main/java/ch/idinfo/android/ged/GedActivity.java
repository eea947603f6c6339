/*
 * Opens a GED document requested through the VIEW action, fetching it from the server first when
 * the local provider lacks it. onCreateSuccess finds the document either by id or by file name and
 * identity, through getDocId and getFilename, which both query GedContract.Documents. When the
 * local lookup finds nothing, syncDocs runs IdWebRestSync in an AsyncTask behind a non-cancellable
 * progress dialog. It then repeats the lookup and either calls handleActionView or shows a toast.
 * mTask and mSyncDlg are kept so that onDestroy can cancel the sync and close its dialog.
 */
package ch.idinfo.android.ged;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import ch.idinfo.android.ged.provider.IdWebRestSync;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.lib.util.Intents;
import ch.idinfo.android.provider.GedContract;

import java.util.ArrayList;

public class GedActivity extends Application {

    /**
     * Marker that getDocId returns when no row matches. It is compared with equals because ids are
     * boxed Integers, and null means the lookup gave no single answer.
     */
    private static final Integer DOC_NOT_FOUND = -1;

    /**
     * Kept so that onDestroy can cancel a running sync.
     */
    private AsyncTask mTask;

    /**
     * Set by the sync task's field initializer, so that onDestroy can dismiss the dialog if the
     * activity goes away during a sync.
     */
    private ProgressDialog mSyncDlg;

    @Override
    protected void onCreateSuccess(Bundle savedInstanceState) {
        super.onCreateSuccess(savedInstanceState);

        // gestion de l'action VIEW
        if ("ch.idinfo.android.ged.action.VIEW".equals(getIntent().getAction())) {
            // Defaults to true. A view opened after a sync passes false instead.
            boolean checkLastVersion = getIntent().getBooleanExtra("ch.idinfo.android.ged.extra.CHECK_LAST_VERSION", true);
            final Integer docId = Intents.getIntegerExtra(getIntent(), "ch.idinfo.android.ged.extra.DOCUMENT_ID");
            if (docId == null) {
                String filename = getIntent().getStringExtra("ch.idinfo.android.ged.extra.FILENAME");
                Integer identiteId = Intents.getIntegerExtra(getIntent(), "ch.idinfo.android.ged.extra.IDENTITE_ID");
                // Gives DOC_NOT_FOUND when nothing matches and an id when exactly one row matches.
                // Otherwise it gives null, for example on several matches, and then nothing is
                // opened.
                Integer id = getDocId(filename, identiteId);

                // Nothing was found locally, so the document is fetched by name and identity, and
                // the classement and element extras are passed along.
                if (DOC_NOT_FOUND.equals(id)) {
                    syncDocs(null, filename, identiteId,
                            Intents.getIntegerExtra(getIntent(), "ch.idinfo.android.ged.extra.CLASSEMENT_ID"),
                            Intents.getIntegerExtra(getIntent(), "ch.idinfo.android.ged.extra.ELEMENT_ID"));
                } else if (id != null) {
                    // A lookup by identity alone leaves filename null, so the name is read back
                    // from the matched row.
                    if (filename == null) {
                        filename = getFilename(id);
                    }
                    handleActionView(id, filename, checkLastVersion);
                }
            } else {
                String filename = getFilename(docId);
                // There is no local row for this id, so the sync is done by id.
                if (filename == null) {
                    syncDocs(docId, null, null, null, null);
                } else {
                    handleActionView(docId, filename, checkLastVersion);
                }
            }
        }
    }

    private void syncDocs(final Integer docId, final String filename, final Integer identiteId, final Integer classementId, final Integer elementId) {
        mTask = new AsyncTask<Void, Void, Object[]>() {

            // One expression assigns both fields, so the task can show the dialog and the activity
            // can still reach it in onDestroy.
            private final ProgressDialog mWaitingDlg = mSyncDlg = new ProgressDialog(GedActivity.this);

            @Override
            protected void onPreExecute() {
                // informe l'utilisateur de la synchronisation en cours
                mWaitingDlg.setTitle(getString(R.string.app_name_ged));
                mWaitingDlg.setMessage(getString(R.string.SynchronisationDuDocument));
                // The dialog cannot be dismissed by the user while the sync runs. It is closed
                // in onPostExecute, or when the activity is destroyed.
                mWaitingDlg.setCancelable(false);
                mWaitingDlg.show();
            }

            @Override
            protected Object[] doInBackground(Void... params) {
                if (docId != null) {
                    try {
                        // After the sync the provider is queried again. A row that is still
                        // missing becomes a message rather than an exception.
                        new IdWebRestSync(GedActivity.this, this).documentFor(docId);

                        String filename = getFilename(docId);
                        if (filename == null) {
                            return new Object[]{"Document non disponible"};
                        } else {
                            return new Object[]{docId, filename};
                        }
                    } catch (Throwable t) {
                        // An error raised after cancel(true) from onDestroy is not logged, and the
                        // task then returns null.
                        if (!isCancelled()) {
                            Log.e("GED", "Error during sync for docId=" + docId, t);
                            return new Object[]{SimpleMessageDialogFragment.message(t)};
                        }
                    }
                } else {
                    try {
                        new IdWebRestSync(GedActivity.this, this).documentFor(filename, identiteId, classementId, elementId, true);

                        // Repeats the lookup from onCreateSuccess. Several matches fall through to
                        // the null return below.
                        Integer id = getDocId(filename, identiteId);
                        if (DOC_NOT_FOUND.equals(id)) {
                            return new Object[]{filename + " non disponible"};
                        } else if (id != null) {
                            return new Object[]{id, getFilename(id)};
                        }
                    } catch (Throwable t) {
                        if (!isCancelled()) {
                            Log.e("GED", "Error during sync for filename=" + filename + " identiteId=" + identiteId + " classementId=" + classementId + " elementId=" + elementId, t);
                            return new Object[]{SimpleMessageDialogFragment.message(t)};
                        }
                    }
                }

                // Reached on cancellation or on an ambiguous match. onPostExecute then only closes
                // the dialog.
                return null;
            }

            @Override
            protected void onPostExecute(Object[] result) {
                if (mWaitingDlg.isShowing()) {
                    mWaitingDlg.dismiss();
                }

                if (result != null) {
                    // The result is either a one-element array holding a message, or an id
                    // followed by a filename.
                    if (result[0] instanceof String) {
                        Toast.makeText(GedActivity.this, (String) result[0], Toast.LENGTH_LONG).show();
                    } else {
                        // checkLastVersion is false because the document has just been synced.
                        handleActionView((Integer) result[0], (String) result[1], false);
                    }
                }
            }

        }.execute();
    }

    /**
     * Builds the selection from whichever criteria are present. For example, "rapport.pdf" with
     * identity 7 gives nom = ? and extension = ? and identite_id = ? with the arguments rapport,
     * pdf and 7.
     */
    private Integer getDocId(String filename, Integer identiteId) {
        Integer id = null;

        StringBuilder whereClause = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>(3);

        if (!TextUtils.isEmpty(filename)) {
            String[] filenameS = C.splitNomExtension(filename);

            whereClause.append("nom").append(" = ? and ")
                    .append("extension").append(" = ?");
            selectionArgs.add(filenameS[0]);
            // A name with no dot, such as "notes", searches for the extension "nil", which is the
            // value stored for an empty extension.
            selectionArgs.add(filenameS[1] == null ? "nil" : filenameS[1]);
        }
        if (identiteId != null) {
            if (whereClause.length() > 0) {
                whereClause.append(" and ");
            }
            whereClause.append("identite_id").append(" = ? ");
            selectionArgs.add(Integer.toString(identiteId));
        }

        // Only the row count and, when it is one, the single _id are read.
        Cursor c = getContentResolver().query(GedContract.Documents.CONTENT_URI, new String[]{"_id"}, whereClause.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), "_id");
        if (c != null) {
            try {
                // Zero rows and one row are the only cases handled. More rows, or a null cursor,
                // leave id null.
                if (c.getCount() == 0) {
                    // marquage "Doc non trouvé"
                    id = DOC_NOT_FOUND;
                } else if (c.getCount() == 1) {
                    if (c.moveToFirst()) {
                        id = c.getInt(0);
                    }
                }
            } finally {
                DbUtils.close(c);
            }
        }

        return id;
    }

    /**
     * Rebuilds name.extension from the row with this id. For example, nom "rapport" and extension
     * "pdf" give "rapport.pdf". It returns null when the row or the cursor is missing.
     */
    private String getFilename(int docId) {
        String filename = null;

        Cursor c = getContentResolver().query(ContentUris.withAppendedId(GedContract.Documents.CONTENT_URI, docId), new String[]{"nom", "extension"}, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() == 1) {
                    if (c.moveToFirst()) {
                        filename = c.getString(0) + "." + c.getString(1);
                    }
                }
            } finally {
                DbUtils.close(c);
            }
        }

        return filename;
    }

    @Override
    protected void completeSelection(StringBuilder selection, ArrayList<String> selectionArgs) {
        // getIntExtra needs a primitive default, so DOC_NOT_FOUND unboxes to -1. Any id that is
        // not positive falls back to the same name and identity clauses that getDocId uses.
        int docId = getIntent().getIntExtra("ch.idinfo.android.ged.extra.DOCUMENT_ID", DOC_NOT_FOUND);
        if (docId > 0) {
            selection.append("_id").append(" = ?");
            selectionArgs.add(Integer.toString(docId));
        } else {
            String filename = getIntent().getStringExtra("ch.idinfo.android.ged.extra.FILENAME");
            if (!TextUtils.isEmpty(filename)) {
                String[] filenameS = C.splitNomExtension(filename);

                selection.append("nom").append(" = ? and ")
                        .append("extension").append(" = ?");
                selectionArgs.add(filenameS[0]);
                selectionArgs.add(filenameS[1] == null ? "nil" : filenameS[1]);
            }
            Integer identiteId = Intents.getIntegerExtra(getIntent(), "ch.idinfo.android.ged.extra.IDENTITE_ID");
            if (identiteId != null) {
                if (selection.length() > 0) {
                    selection.append(" and ");
                }
                selection.append("identite_id").append(" = ?");
                selectionArgs.add(Integer.toString(identiteId));
            }
        }
    }

    /**
     * The activity exists only to open the document, so it finishes once the base class has
     * handled the view.
     */
    @Override
    public void onView(int id, String filename) {
        super.onView(id, filename);

        // quitte l'activité
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) may interrupt the background sync. onPostExecute is then not called, so the
        // dialog has to be dismissed below.
        if (mTask != null) {
            mTask.cancel(true);
        }
        if (mSyncDlg != null && mSyncDlg.isShowing()) {
            mSyncDlg.dismiss();
        }
    }

}
