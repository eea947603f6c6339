/*
 * Lists documents from the GED provider in a `RecyclerView` fed by a `CursorLoader` sorted by
 * `nom`, and subclasses may narrow the rows through `completeSelection`. Tapping a row starts a
 * background server check: a newer version opens a download dialog, and otherwise the local copy
 * is opened with `ACTION_VIEW` through a `FileProvider` URI. The download path, `onDownloadView`,
 * opens the file once `documentFor` has run. Swiping a row asks for confirmation before deleting
 * it through the content resolver, and the floating buttons open the delete and sync dialogs.
 * `mTask` and `mProgressDlg` hold the running check so `onDestroy` can cancel it and close its
 * dialog.
 */
package ch.idinfo.android.ged;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ch.idinfo.android.ged.provider.IdWebRestSync;
import ch.idinfo.android.ged.sync.DeleteDialogFragment;
import ch.idinfo.android.ged.sync.NewVersionAvailableDialogFragment;
import ch.idinfo.android.ged.sync.SyncDialogFragment;
import ch.idinfo.android.lib.authenticator.AbstractSecuredAppCompatActivity;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.lib.ui.widget.RecyclerViewCursorAdapter;
import ch.idinfo.android.lib.ui.widget.RecyclerViewDivider;
import ch.idinfo.android.provider.GedContract;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.web.client.HttpClientErrorException;

public class Application extends AbstractSecuredAppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        NewVersionAvailableDialogFragment.Callbacks {

    /**
     * Also reached from `ConfirmDeleteDialogFragment` to redraw a row after a swipe is cancelled.
     */
    private DocumentsFlatViewAdapter mAdapter;

    /**
     * Holds the most recently started background task, so `onDestroy` can cancel it.
     */
    private AsyncTask mTask;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    /**
     * Set from the check task's `onPreExecute`, so `onDestroy` can dismiss a dialog still showing
     * when the activity goes away.
     */
    private ProgressDialog mProgressDlg;

    @Override
    protected String[] getPermissions() {
        // `POST_NOTIFICATIONS` is a runtime permission only from API 33 (Tiramisu); older releases
        // request none here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.POST_NOTIFICATIONS};
        } else {
            return null;
        }
    }

    @Override
    protected void onCreateSuccess(Bundle savedInstanceState) {
        setContentView(R.layout.activity_document_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());
        toolbar.setLogo(R.mipmap.icon_ged);

        FloatingActionButton deleteButton = findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteDialogFragment.createInstance().show(getSupportFragmentManager(), null);
            }
        });

        FloatingActionButton syncButton = findViewById(R.id.sync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SyncDialogFragment.createInstance().show(getSupportFragmentManager(), null);
            }
        });

        mRecyclerView = findViewById(R.id.document_list);
        // Adapter changes never resize the list itself, so `RecyclerView` can skip a full layout
        // pass.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new RecyclerViewDivider(this));
        mRecyclerView.setAdapter(mAdapter = new DocumentsFlatViewAdapter());
        // Adds left and right swipe handling to the list; see `DocumentsFlatItemTouchHelper`.
        new ItemTouchHelper(new DocumentsFlatItemTouchHelper())
                .attachToRecyclerView(mRecyclerView);

        mEmptyView = findViewById(R.id.empty);

        // Loader id 0 with this activity as callbacks. After a configuration change `initLoader`
        // reuses the existing loader instead of calling `onCreateLoader` again.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>();
        // Subclasses append WHERE text and matching `?` arguments here; the default leaves both
        // empty.
        completeSelection(sb, selectionArgs);

        // The order of this projection is a contract: `onBindViewHolder` reads columns by index (0
        // id, 1 nom, 2 extension, 4 filesize, 5 last_sync_time). Reordering this array breaks the
        // binding.
        return new CursorLoader(this, GedContract.Documents.CONTENT_URI,
                new String[]{
                        BaseColumns._ID,
                        "nom",
                        "extension",
                        "identite_nom_affiche",
                        "filesize",
                        "last_sync_time",
                },
                sb.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]),
                "nom asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter gets the new cursor first, then a count of 0 shows the empty view in place
        // of the list.
        mAdapter.swapCursor(data);
        if (data.getCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        mAdapter.swapCursor(null);
    }

    /**
     * Complète la sélection des documents affichés.
     *
     * Par défaut ne fait rien.
     *
     * @param selection la clause 'WHERE' à compléter.
     * @param args les arguments correspondants à la clause 'WHERE'.
     */
    protected void completeSelection(StringBuilder selection, ArrayList<String> args) {
    }

    /**
     * Affiche le document; si demandé, vérifie d'abord si une nouvelle version est disponible.
     */
    protected void handleActionView(final int docId, final String filename, final boolean syncWithServer) {
        // With `syncWithServer` false the local file opens at once with no network call.
        if (syncWithServer) {
            // The task result decides the outcome. Only `Boolean.TRUE` opens the new-version
            // dialog. An error string shows a toast and then still opens the local copy, and
            // `Boolean.FALSE` or any other value opens the local copy directly.
            mTask =
                    new AsyncTask<Void, Void, Object>() {
                        // Built when the task object is created on the UI thread, bound to this
                        // activity.
                        private final ProgressDialog mWaitingDlg = new ProgressDialog(Application.this);

                        @Override
                        protected void onPreExecute() {
                            mWaitingDlg.setTitle(getString(R.string.app_name_ged));
                            mWaitingDlg.setMessage(getString(R.string.VerificationDuDocument));
                            // Not cancelable, so only `onPostExecute` or `onDestroy` closes the
                            // wait dialog.
                            mWaitingDlg.setCancelable(false);
                            mWaitingDlg.show();
                            mProgressDlg = mWaitingDlg;
                        }

                        /**
                         * @return Boolean.TRUE si une nouvelle version est disponible, un message d'erreur,
                         * sinon le fichier local doit être affiché.
                         */
                        @Override
                        protected Object doInBackground(Void... params) {
                            try {
                                IdWebRestSync idWebRest = new IdWebRestSync(Application.this, this);
                                return idWebRest.newVersionAvailable(docId);
                            } catch (HttpClientErrorException e) {
                                // A 404 maps to the deleted-document message and a 403 to the
                                // not-authorized message; any other HTTP error uses the
                                // exception's own message.
                                switch (e.getStatusCode()) {
                                    case NOT_FOUND:
                                        return getString(R.string.DocumentSupprime);
                                    case FORBIDDEN:
                                        return getString(R.string.DocumentNonAutorise);
                                    default:
                                        return SimpleMessageDialogFragment.message(e);
                                }
                            } catch (Throwable e) {
                                // After `onDestroy` calls `cancel(true)`, a failure is expected,
                                // so it is neither logged nor reported. `AsyncTask` does not call
                                // `onPostExecute` for a cancelled task.
                                if (!isCancelled()) {
                                    Log.e("GED", "Error during checks new version for docId=" + docId, e);
                                    return SimpleMessageDialogFragment.message(e);
                                } else {
                                    return null;
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            if (mWaitingDlg.isShowing()) {
                                mWaitingDlg.dismiss();
                            }

                            if (result instanceof String) {
                                String errMsg = (String) result;
                                Toast.makeText(Application.this, errMsg, Toast.LENGTH_LONG).show();
                            }

                            // An identity comparison with `Boolean.TRUE`. An autoboxed `true` is
                            // that same cached instance.
                            if (result == Boolean.TRUE) {
                                NewVersionAvailableDialogFragment.createInstance(docId, filename)
                                        .show(getSupportFragmentManager(), null);
                            } else {
                                onView(docId, filename);
                            }
                        }
                    }.execute();
        } else {
            onView(docId, filename);
        }
    }

    /**
     * Télécharge le document puis l'affiche.
     */
    @Override
    public void onDownloadView(final int docId, final String filename) {
        // Unlike `handleActionView`, an error string here shows only a toast and opens nothing. An
        // `Integer` result opens the document with that id, and a null or other result opens it
        // with the original `docId`.
        mTask =
                new AsyncTask<Void, Void, Object>() {

                    @Override
                    protected Object doInBackground(Void... params) {
                        try {
                            IdWebRestSync idWebRest = new IdWebRestSync(Application.this, this);
                            return idWebRest.documentFor(docId);
                        } catch (Throwable e) {
                            if (!isCancelled()) {
                                Log.e("GED", "Error during download contentFile for docId=" + docId, e);
                                return SimpleMessageDialogFragment.message(e);
                            } else {
                                return null;
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        if (result instanceof Integer) {
                            // This local `docId` shadows the parameter and carries the id returned
                            // by `documentFor`.
                            int docId = (Integer) result;
                            onView(docId, filename);
                        } else if (result instanceof String) {
                            String errMsg = (String) result;
                            Toast.makeText(Application.this, errMsg, Toast.LENGTH_LONG).show();
                        } else {
                            onView(docId, filename);
                        }
                    }
                }.execute();
    }


    @Override
    public void onView(int docId, String filename) {
        String extension = C.splitNomExtension(filename)[1];
        File file = C.getContentFileFor(this, docId, extension, false);
        // `getUriForFile` turns the file into a content URI under `GedContract.AUTHORITY_FILE`. It
        // throws `IllegalArgumentException` if the file lies outside the paths configured for that
        // authority.
        final Uri uri = FileProvider.getUriForFile(Application.this, GedContract.AUTHORITY_FILE, file);
        final Intent intentOpen = new Intent(Intent.ACTION_VIEW);
        // The temporary read grant lets the viewer app open the content URI without storage
        // permissions of its own.
        intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The type comes from the extension and falls back to `application/octet-stream`, which
        // the error dialog below then names.
        intentOpen.setDataAndType(uri, getType(extension));
        try {
            startActivity(intentOpen);
        } catch (ActivityNotFoundException e) {
            // Aucune application installée ne peut ouvrir ce type MIME.
            SimpleMessageDialogFragment.newInstance(getString(R.string.ImpossibleDOuvrirLeFichier),
                    getString(R.string.msg_AucuneApplicationNePeutOuvrirX0, intentOpen.getType()))
                    .show(getSupportFragmentManager(), null);
        }

    }

    @Override
    protected void onDestroy() {
        // Dismissing avoids a leaked window from a dialog tied to the destroyed activity.
        // `cancel(true)` also interrupts the background thread.
        super.onDestroy();

        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    /**
     * Thresholds are 1000 but divisors are 1024, so 1000 stays `1000.00` plus the byte unit. 1500
     * gives 1500 / 1024 = 1.46 with the kilo unit, and 2,000,000 gives 1953.125, then 1.91 with
     * the mega unit. `String.format` uses the default locale, so the decimal separator follows the
     * device.
     */
    private String bytesToText(int filesize) {
        double size = filesize;
        String unit = getString(R.string.octetAbr);

        if (size > 1000) {
            unit = getString(R.string.kiloOctetAbr);
            size /= 1024;
        }
        if (size > 1000) {
            size /= 1024;
            unit = getString(R.string.megaOctetAbr);
        }

        return String.format("%.2f %s", size, unit);
    }

    private static String getType(String extension) {
        // `getMimeTypeFromExtension` expects the extension without its dot and returns null for
        // unknown ones.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type != null) {
            return type;
        }

        return "application/octet-stream";
    }

    /**
     * Binds rows by moving the loader's cursor to each adapter position.
     */
    public class DocumentsFlatViewAdapter extends RecyclerViewCursorAdapter<DocumentViewHolder> {

        /**
         * Without an explicit locale, the month abbreviations follow the device's default locale.
         */
        private DateTimeFormatter mFormatter = DateTimeFormat.forPattern("dd MMM yyyy HH:mm");
        /**
         * A cache from extension to handler icon. It also stores null for extensions no app can
         * view, so each extension queries the package manager only once.
         */
        private HashMap<String, Drawable> mIcons = new HashMap<>(1);

        @Override
        public DocumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_list_content, parent, false);
            return new DocumentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final DocumentViewHolder holder, final int position) {
            // The indexes below follow the projection order set in `onCreateLoader`. For example,
            // nom `report` with extension `pdf` shows `report.pdf`.
            mCursor.moveToPosition(position);
            final String ext = mCursor.getString(2);
            final String filename = mCursor.getString(1) + "." + ext;
            String filesize = bytesToText(mCursor.getInt(4));
            final DateTime syncTime = DbUtils.fromUnixTime(mCursor.getLong(5));

            // Holders are reused across rows, so the id is rewritten on each bind. The click and
            // swipe handlers read it at event time.
            holder.mId = mCursor.getInt(0);
            holder.mIconView.setImageDrawable(getIcon(ext));
            holder.mFilenameView.setText(filename);
            holder.mFilesizeLastSyncTimeView.setText(getString(R.string.X0SyncLeX1, filesize,
                    mFormatter.print(syncTime)));

            // A new listener is attached on each bind, so the captured `filename` always matches
            // the row currently bound.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every tap asks the server for a newer version before opening the file.
                    final boolean synchroniserAvecServeur = true;
                    handleActionView(holder.mId, filename, synchroniserAvecServeur);
                }
            });
        }

        @Nullable
        private Drawable getIcon(String ext) {
            // `containsKey` is used rather than a null check so a cached null icon is not looked
            // up again.
            if (mIcons.containsKey(ext)) {
                return mIcons.get(ext);
            } else {
                // The intent carries only a MIME type. The first activity able to view it supplies
                // the icon, and when none exists the image view is cleared with null.
                final Intent launchIntent = new Intent(Intent.ACTION_VIEW).setType(getType(ext));
                List<ResolveInfo> matches = getPackageManager().queryIntentActivities(launchIntent, 0);
                final Drawable drawable;
                if (matches.isEmpty()) {
                    drawable = null;
                } else {
                    drawable = matches.get(0).loadIcon(getPackageManager());
                }
                mIcons.put(ext, drawable);
                return drawable;
            }
        }

    }

    public class DocumentsFlatItemTouchHelper extends ItemTouchHelper.SimpleCallback {

        public DocumentsFlatItemTouchHelper() {
            // A drag direction of 0 disables dragging; both horizontal swipe directions are
            // enabled.
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            // Returning false means no move ever happens.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Holders come only from `onCreateViewHolder`, which creates `DocumentViewHolder`, so
            // the cast matches.
            final DocumentViewHolder document = (DocumentViewHolder) viewHolder;

            // The row stays swiped away until the dialog answers; Annuler or a cancel redraws it.
            ConfirmDeleteDialogFragment
                    .newInstance(document.mId, document.mFilenameView.getText())
                    .show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Static, with its state passed through arguments, so the framework can rebuild it after a
     * configuration change through the no-argument constructor.
     */
    public static class ConfirmDeleteDialogFragment extends DialogFragment {

        private int mDocId;
        private CharSequence mFilename;

        public static ConfirmDeleteDialogFragment newInstance(int docId, CharSequence filename) {
            final ConfirmDeleteDialogFragment f = new ConfirmDeleteDialogFragment();

            final Bundle args = new Bundle(2);
            args.putInt("docId", docId);
            args.putCharSequence("filename", filename);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Read from arguments in `onCreate`, so the values come back when the fragment is
            // recreated.
            mDocId = getArguments().getInt("docId");
            mFilename = getArguments().getCharSequence("filename");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.VoulezVousVraimentSupprimerX0, mFilename))
                    .setPositiveButton(R.string.Supprimer, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The document id is appended to the Documents URI and no selection is
                            // passed; the row count is ignored.
                            getActivity().getContentResolver()
                                    .delete(ContentUris.withAppendedId(GedContract.Documents.CONTENT_URI, mDocId), null, null);
                        }
                    })
                    .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                        // Casting `getActivity()` to `Application` means this dialog must be
                        // hosted by that activity; any other host throws `ClassCastException`.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Redraw the swiped item
                            ((Application) getActivity()).mAdapter.notifyDataSetChanged();
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Redraw the swiped item
            ((Application) getActivity()).mAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Looks up the row's child views once per inflated view and keeps them for reuse.
     */
    public static class DocumentViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mIconView;
        public final TextView mFilenameView;
        public final TextView mFilesizeLastSyncTimeView;
        /**
         * The only mutable field, set in `onBindViewHolder` to the row's `_ID`.
         */
        public int mId;

        public DocumentViewHolder(View view) {
            super(view);
            mView = view;
            mIconView = view.findViewById(R.id.icon);
            mFilenameView = view.findViewById(R.id.filename);
            mFilesizeLastSyncTimeView = view.findViewById(R.id.filesizeLastSyncTime);
        }
    }
}
