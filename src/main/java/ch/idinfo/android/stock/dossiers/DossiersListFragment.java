/*
 * Shows the local dossiers in a two-line list, narrowed as the user types, and on submit also asks
 * the server for matching dossiers. Both paths go through onQuery: it cancels any running server
 * task, then restarts loader 0 with the query so local matches show at once. On submit it also
 * starts an AsyncTask that runs IdWebRestSync.dossiersFor in the background. mTask holds that task
 * so that the next query and onDestroyView can cancel it. The empty-list text reads Telechargement
 * while a fetch runs and AucunDossier otherwise.
 */
package ch.idinfo.android.stock.dossiers;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.Corporate;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.stock.R;
import ch.idinfo.android.stock.provider.IdWebRestSync;
import ch.idinfo.android.stock.provider.StockContract;

import com.google.common.base.Strings;

/**
 * Lists the local dossiers and filters them on numero or titre as the user types. A submitted
 * query also fetches the matching dossiers from the server. The host must implement Callbacks.
 */
public class DossiersListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The host gets the adapter's own cursor, moved to the clicked row, so it should read it
     * during the call and neither close nor keep it.
     */
    public interface Callbacks {
        public void onDossierSelected(Cursor cursor);
    }

    private Callbacks mCallbacks;
    private SimpleCursorAdapter mAdapter;
    /**
     * The running server fetch, or null; onQuery sets it and the task's onPostExecute clears it.
     */
    private AsyncTask mTask;
    private SearchView mSearchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_dossiers, menu);

        mSearchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.search));
        Corporate.applyOn(mSearchView, R.id.search_src_text);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only a submit reaches the server; typing filters the local rows alone.
                onQuery(query, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onQuery(newText, false);
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[] { "numero", "titre" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
        // Reuses a surviving loader 0 together with its last filter, or else starts with every
        // dossier.
        getLoaderManager().initLoader(0, null, this);
        setEmptyText(getString(R.string.AucunDossier));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mTask != null) {
            // Once cancelled, the AsyncTask calls onCancelled instead of onPostExecute, so a fetch
            // left behind by the destroyed view never touches it.
            mTask.cancel(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallbacks = (Callbacks)context;
        }
        catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement fragment's callbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallbacks = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        // Null args mean no filter: every local dossier. The filter is the one dossiersFor keeps
        // in step with the server.
        if (args != null) {
            String like = DbUtils.toLikeUpper(args.getString("query"));
            selection = "upper(numero) like ? or upper(titre) like ?";
            selectionArgs = new String[] { like, like };
        }

        // Column 0 is _id, which the host returns as the dossier id.
        return new CursorLoader(getActivity(), StockContract.Dossiers.CONTENT_URI,
                                new String[] { "_id", "numero", "titre" },
                                selection, selectionArgs, "numero asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    private void onQuery(final String query, boolean fromWeb) {
        if (mTask != null) {
            mTask.cancel(true);
            // setEmptyText needs the list view, which exists only between onViewCreated and
            // onDestroyView.
            if (getView() != null) {
                setEmptyText(getString(R.string.AucunDossier));
            }
        }

        Bundle args = null;
        // A null or empty query leaves args null, so the loader lists every dossier and no server
        // fetch starts.
        if (!Strings.isNullOrEmpty(query)) {
            args = new Bundle(1);
            args.putString("query", query);
        }
        // Local matches show at once, before any server answer.
        getLoaderManager().restartLoader(0, args, this);

        // For example, submitting "12" restarts the loader with {query: "12"} and then starts the
        // fetch, while submitting an empty field only reloads.
        if (fromWeb && args != null) {
            setEmptyText(getString(R.string.Telechargement));
            // The thread-pool executor lets the fetch run beside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            mTask = new AsyncTask<Void, Void, Throwable>() {
                @Override
                protected Throwable doInBackground(Void... params) {
                    try {
                        new IdWebRestSync(getActivity(), this).dossiersFor(query);
                    } catch (Throwable t) {
                        // Only an error from a task that is still live is logged and returned;
                        // after a cancel the error is dropped and null is returned.
                        if (!isCancelled()) {
                            Log.e("Stock", "Error during sync dossiers for query=" + query, t);
                            return t;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Throwable ex) {
                    // Runs on the main thread once the fetch ends, leaving onQuery nothing to
                    // cancel.
                    mTask = null;
                    if (getView() != null) {
                        setEmptyText(getString(R.string.AucunDossier));
                    }
                    if (ex != null) {
                        // The error shows in a dialog, and the local rows already loaded stay
                        // listed.
                        SimpleMessageDialogFragment.newInstanceForError(ex).show(getFragmentManager(), null);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // Moves the shared cursor to the clicked row before the host reads it; if the move fails,
        // nothing is reported.
        if (cursor.moveToPosition(position)) {
            mCallbacks.onDossierSelected(cursor);
        }
    }
}
