/*
 * Lists the telecom rows stored for one address and refreshes them from the server. A CursorLoader
 * queries the local provider for rows whose adresse_id matches and feeds a two-line adapter. On
 * first creation only, a background task runs the REST sync for the same address at the same time.
 * The list's empty text doubles as status: a downloading message while the sync runs, then either
 * an error message or the "no number" text. A tap moves the adapter's cursor to the row and passes
 * it to the host through Callbacks.
 */
package ch.idinfo.android.work.client;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.work.CompatAsyncTask;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;

public class TelecomsOfAdrFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /*******************************************************
     * Callbacks interface
     *******************************************************/

    public interface Callbacks {
        /**
         * The cursor is the adapter's own cursor, moved to the tapped row. The receiver should
         * read it during the call, because it is moved again on the next tap and is swapped out
         * when the loader reloads.
         */
        public void onTelecomClick(Cursor telecom);
    }

    /*******************************************************
     * Factory Methods
     *******************************************************/

    public static TelecomsOfAdrFragment newInstance(int adresseId) {
        // The address id travels in the fragment arguments so that it survives recreation of the
        // fragment.
        TelecomsOfAdrFragment fragment = new TelecomsOfAdrFragment();

        Bundle args = new Bundle(1);
        args.putInt(ARG_PARAM_ADR_ID, adresseId);
        fragment.setArguments(args);

        return fragment;
    }

    /*******************************************************
     * Members & initialization
     *******************************************************/

    private final static String ARG_PARAM_ADR_ID = "adresseId";

    /**
     * Read from the arguments in onCreate. It is used by both the loader's selection and the sync
     * call.
     */
    private int mAdresseId;

    /**
     * Set in onAttach to either the parent fragment or the host context, and cleared again in
     * onDetach.
     */
    private Callbacks mCallbacks;

    private TelecomsOfAdrAdapter mAdapter;
    /**
     * The running sync task. It is reset to null in onPostExecute, so onDestroyView only cancels a
     * task that has not finished.
     */
    private AsyncTask mTask;

    /***********************************************************
     * Overridden methods
     ***********************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdresseId = getArguments().getInt(ARG_PARAM_ADR_ID);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter starts without a cursor. Loader id 0 reconnects to the existing loader after
        // recreation instead of starting a second query.
        setListAdapter(mAdapter = new TelecomsOfAdrAdapter());
        getLoaderManager().initLoader(0, null, this);

        // A restored fragment skips the sync and shows the "no number" text directly. A new
        // fragment shows the downloading text until the task reports back.
        if (savedInstanceState == null) {
            setEmptyText(getString(R.string.Telechargement));
            mTask = new CompatAsyncTask<Void, Void, String>() {
                // The context is captured when the task is built, so the background thread never
                // calls getActivity, which returns null once the fragment is detached.
                private final Context mContext = getActivity();

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        new IdWebRestSync(mContext, this).telecomsFor(mAdresseId);
                    } catch (Throwable t) {
                        // Failures after cancellation, such as those from onDestroyView, are not
                        // logged. They fall through to the normal "no number" result.
                        if (!isCancelled()) {
                            Log.e("Work", "Error during sync telecoms for adresseId=" + mAdresseId, t);
                            return SimpleMessageDialogFragment.message(t);
                        }
                    }
                    // On success the returned string becomes the empty text. It is visible only if
                    // the provider holds no telecom rows for the address.
                    return mContext.getString(R.string.AucunNumero);
                }

                @Override
                protected void onPostExecute(String error) {
                    mTask = null;
                    // The view can be gone if the user left before the sync finished. setEmptyText
                    // needs the list view, so the result is dropped in that case.
                    if (getView() != null) {
                        setEmptyText(error);
                    }
                }
            }.executeOnExecutor();
        } else {
            setEmptyText(getString(R.string.AucunNumero));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mTask != null) {
            // cancel(true) interrupts the sync thread. AsyncTask then skips onPostExecute, so
            // mTask keeps its value until the fragment goes away.
            mTask.cancel(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A parent fragment that implements Callbacks takes precedence over the activity. If
        // neither implements it, attaching fails with a ClassCastException that names the context.
        if (getParentFragment() instanceof Callbacks) {
            mCallbacks = (Callbacks) getParentFragment();
        } else {
            try {
                mCallbacks = (Callbacks) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement fragment's callbacks.");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /*
     * (non-Javadoc)
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The column order sets the indexes that TelecomOfAdrActivity.onTelecomClick reads: 1 is
        // typeCi and 3 is telecom. The _id column is required by the cursor adapter. Rows come in
        // _id order.
        return new CursorLoader(
                getActivity(),
                WorkContract.Telecoms.CONTENT_URI,
                new String[]{"_id", "typeCi", "typeNom", "telecom"},
                "adresse_id = ?",
                new String[]{Integer.toString(mAdresseId)},
                "_id asc");
    }

    /*
     * (non-Javadoc)
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor. Closing it is left to the loader, which owns
        // the cursors it delivers.
        mAdapter.swapCursor(data);
    }

    /*
     * (non-Javadoc)
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoaderReset(androidx.loader.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Cursor cursor = mAdapter.getCursor();
        // moveToPosition returns false for a position outside the cursor, and in that case no
        // callback is made.
        if (cursor.moveToPosition(position)) {
            mCallbacks.onTelecomClick(cursor);
        }
    }

    /***********************************************************
     * Inner classes
     ***********************************************************/

    private class TelecomsOfAdrAdapter extends SimpleCursorAdapter {
        public TelecomsOfAdrAdapter() {
            // The telecom value goes on the first line and typeNom on the second. Flag 0 turns off
            // the adapter's own requery, because the loader supplies new cursors.
            super(TelecomsOfAdrFragment.this.getActivity(), android.R.layout.simple_list_item_2, null, new String[]{"telecom", "typeNom"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        }
    }

}
