/*
 * Shows one filtered list of finished stock movements, loaded from the content provider, and lets
 * the user act on unsent or failed ones. The queue type passed to newInstance picks the SQL filter
 * in onCreateLoader; the loader's cursor feeds an adapter that builds each row's text, colour and
 * thumbnail by hand. Clicking a row stores its id in mId and opens a confirmation dialog; the
 * dialog callbacks then use mId to send, delete, or reopen that movement.
 */
package ch.idinfo.android.stock.mvtsqueues;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.stock.C;
import ch.idinfo.android.stock.R;
import ch.idinfo.android.stock.provider.StockContract;

import org.joda.time.DateTime;

public class MvtsQueuesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SimpleMessageDialogFragment.Callbacks {

    // Constants

    static final int TYPE_ONLY_QUEUED = 2;
    static final int TYPE_ONLY_ERROR = 1;
    /**
     * These values arrive through newInstance and are compared in onCreateLoader; TYPE_ALL matches
     * neither branch there, so it adds no filter beyond the finished-movement one.
     */
    static final int TYPE_ALL = 3;

    private static final String ARG_TYPE = "queue";

    // Attributes

    private MvtsQueuesAdapter mAdapter;
    /**
     * One of the TYPE_ constants, read from the arguments in onCreate.
     */
    private int mQueue;
    /**
     * Row id of the last clicked movement, kept between the click and the dialog callback that
     * acts on it.
     */
    private long mId;

    // Factory

    public static MvtsQueuesFragment newInstance(int type) {
        MvtsQueuesFragment fragment = new MvtsQueuesFragment();
        Bundle args = new Bundle(1);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    // Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been built through newInstance, since arguments are read
        // without a null check.
        mQueue = getArguments().getInt(ARG_TYPE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is set before the loader starts so onLoadFinished always has an adapter to
        // swap the cursor into.
        setListAdapter(mAdapter = new MvtsQueuesAdapter());
        getLoaderManager().initLoader(0, null, this);

        // Shown while the first load runs; onLoadFinished replaces it with the no-movement text
        // for when the list comes back empty.
        setEmptyText(getString(R.string.ChargementEnCours));
    }

    // Loader callbacks

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every tab shows only finished movements, those with ok_time set. Errors adds rows with
        // an error message; queued adds rows not yet synced; all adds nothing.
        final StringBuilder selection = new StringBuilder().append("mvts.ok_time").append(" is not null");
        if (mQueue == TYPE_ONLY_ERROR) {
            selection.append(" and ").append("mvts.error_msg").append(" is not null");
        } else if (mQueue == TYPE_ONLY_QUEUED) {
            selection.append(" and ").append("mvts.sync_time").append(" is null");
        }
        // Sorting by descending local id lists the most recently added movements first.
        return new CursorLoader(getActivity(), StockContract.MvtsJoin.CONTENT_URI, MvtQuery.PROJECTION,
                selection.toString(), null, "mvts._id desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        setEmptyText(getString(R.string.AucunMouvement));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the old cursor so the adapter no longer reads from it after the loader releases
        // it.
        mAdapter.swapCursor(null);
    }

    // List

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Cursor cursor = mAdapter.getCursor();
        if (cursor.moveToPosition(position)) {
            // An unsent movement gets dialog code 2; onNeutral treats any code other than 1 as a
            // delete of mId.
            if (cursor.isNull(MvtQuery.SYNC_TIME)) {
                mId = id;
                SimpleMessageDialogFragment.newInstance(2, cursor.getString(MvtQuery.ARTICLE),
                        getString(R.string.MsgVraimentEnvoyer), getString(R.string.Annuler),
                        getString(R.string.Envoyer), getString(R.string.Supprimer))
                        .show(getChildFragmentManager(), null);
            } else if (!cursor.isNull(MvtQuery.ERROR_MSG)) {
                // A sent movement that failed gets code 1, whose neutral choice reopens it for
                // editing. Rows that were sent without error open no dialog.
                mId = id;
                SimpleMessageDialogFragment.newInstance(1, cursor.getString(MvtQuery.ARTICLE),
                        getString(R.string.MsgVraimentEnvoyer), getString(R.string.Annuler),
                        getString(R.string.Envoyer), getString(R.string.Resaisir))
                        .show(getChildFragmentManager(), null);
            }
        }
    }

    // Dialog callbacks

    @Override
    public void onPositive(int code) {
        // Both dialog codes send the same way, by handing the stored id to C.toastMvtFor.
        C.toastMvtFor(getContext(), mId);
    }

    @Override
    public void onNegative(int code) {
        // Nothing
    }

    @Override
    public void onNeutral(int code) {
        if (code == 1) { // Edit mvt for redo
            // Delete all unfinished mvts
            getContext().getContentResolver().delete(StockContract.Mvts.CONTENT_URI, "mvts.ok_time is null", null);

            // Reset mvt state
            final ContentValues values = new ContentValues(2);
            // The other movements with no ok_time are deleted first because, once reset, this row
            // would match that delete and be removed too. Clearing ok_time also drops the row out
            // of every tab's list.
            values.putNull("ok_time");
            values.putNull("error_msg");
            getContext().getContentResolver().update(ContentUris.withAppendedId(StockContract.Mvts.CONTENT_URI, mId), values, null, null);

            // Exit stock
            getActivity().finish();
        } else { // Delete mvt
            // Code 2 path: removes the unsent movement outright, and the loader refreshes the
            // list.
            getContext().getContentResolver().delete(ContentUris.withAppendedId(StockContract.Mvts.CONTENT_URI, mId), null, null);
        }
    }

    // Inner classes

    private static final class MvtQuery {

        /**
         * The index constants below are positions in this array, so adding or reordering a column
         * means updating both together.
         */
        private static final String[] PROJECTION = {
                "mvts._id", // 0
                "mvts.id_server", // 1
                "mvts.type", // 2
                "objets.of", // 3
                "objets.of_detail", // 4
                "articles.reference1", // 5
                "lots.numero", // 6
                "casier.nom", // 7
                "mvts.quantite", // 8
                "articles.unite_abr", // 9
                "codes.abrege", // 10
                "dossiers.numero", // 11
                "mvts.ok_time", // 12
                "mvts.sync_time", // 13
                "mvts.error_msg", // 14
                "mvts.photo_thumbnail", // 15
        };

        private static final int _ID = 0;
        private static final int ID = 1;
        private static final int TYPE = 2;
        private static final int OF = 3;
        private static final int OF_DETAIL = 4;
        private static final int ARTICLE = 5;
        private static final int LOT = 6;
        private static final int CASIER = 7;
        private static final int QTE = 8;
        private static final int UNITE = 9;
        private static final int CODE = 10;
        private static final int DOSSIER = 11;
        private static final int OK_TIME = 12;
        private static final int SYNC_TIME = 13;
        private static final int ERROR_MSG = 14;
        private static final int PHOTO_THUMBNAIL = 15;

    }

    /**
     * Rows are bound by hand, giving each row a status colour, a multi-line description and an
     * optional photo.
     */
    private class MvtsQueuesAdapter extends SimpleCursorAdapter {

        public MvtsQueuesAdapter() {
            // Empty from/to arrays mean super.bindView maps no columns; all row content is set in
            // bindView below.
            super(getActivity(), R.layout.item_mvt_queue, null, new String[0], new int[0], 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            final int color;
            // Status colour: not yet synced is local; synced with no error is server_ok; synced
            // with an error is server_error.
            if (cursor.isNull(MvtQuery.SYNC_TIME)) {
                color = R.color.local;
            } else if (cursor.isNull(MvtQuery.ERROR_MSG)) {
                color = R.color.server_ok;
            } else {
                color = R.color.server_error;
            }
            view.findViewById(android.R.id.icon).setBackgroundColor(getResources().getColor(color));

            final StringBuilder text = new StringBuilder();
            // For example OF "123", detail "4", article "A1", no lot gives "123 / 4", then "A1" on
            // the next line; type, bin, quantity and unit follow on a third line.
            if (!cursor.isNull(MvtQuery.OF)) {
                text.append(cursor.getString(MvtQuery.OF)).append(" / ").append(cursor.getString(MvtQuery.OF_DETAIL)).append("\n");
            }
            text.append(cursor.getString(MvtQuery.ARTICLE));
            if (!cursor.isNull(MvtQuery.LOT)) {
                text.append(" / ").append(cursor.getString(MvtQuery.LOT));
            }
            text.append("\n");
            // Assumes every stored type value has an entry in the types map, since the lookup
            // result is used directly.
            text.append(C.getMvtsTypesMap().get(cursor.getInt(MvtQuery.TYPE)).getNom()).append(" / ").append(cursor.getString(MvtQuery.CASIER)).append(" / ")
                    .append(cursor.getDouble(MvtQuery.QTE)).append(" ").append(cursor.getString(MvtQuery.UNITE));
            final boolean hasCode = !cursor.isNull(MvtQuery.CODE);
            final boolean hasDossier = !cursor.isNull(MvtQuery.DOSSIER);
            // The code and file line appears only if at least one is set, with " / " only between
            // two values.
            if (hasCode || hasDossier) {
                text.append("\n");
                if (hasCode) {
                    text.append(cursor.getString(MvtQuery.CODE));
                    if (hasDossier) {
                        text.append(" / ");
                    }
                }
                if (hasDossier) {
                    text.append(cursor.getString(MvtQuery.DOSSIER));
                }
            }
            if (!cursor.isNull(MvtQuery.ERROR_MSG)) {
                text.append("\n");
                text.append(cursor.getString(MvtQuery.ERROR_MSG));
            }

            text.append("\n");
            text.append("---");
            text.append("\n");
            text.append(context.getString(R.string.AjouteLe))
                    .append(new DateTime(cursor.getLong(MvtQuery.OK_TIME)).toString("dd.MM.yyyy HH:mm"));
            if (!cursor.isNull(MvtQuery.SYNC_TIME)) {
                text.append("\n");
                text.append(context.getString(R.string.EnvoyeLe))
                        .append(new DateTime(cursor.getLong(MvtQuery.SYNC_TIME)).toString("dd.MM.yyyy HH:mm"));
            }
            text.append("\n");
            text.append(context.getString(R.string.IdServeurLocal));
            // Shows the server id, or the "none" text for a row the server has not assigned yet,
            // followed by the local row id.
            if (cursor.isNull(MvtQuery.ID)) {
                text.append(context.getString(R.string.Aucun));
            } else {
                text.append(cursor.getInt(MvtQuery.ID));
            }
            text.append(" / ").append(cursor.getInt(MvtQuery._ID));

            final TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(text.toString());
            // The drawable is cleared explicitly because list views are recycled, and a reused row
            // would otherwise keep the previous movement's photo.
            if (cursor.isNull(MvtQuery.PHOTO_THUMBNAIL)) {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                final byte[] photo = cursor.getBlob(MvtQuery.PHOTO_THUMBNAIL);
                textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                        new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(photo, 0, photo.length)));
            }
        }

    }

}
