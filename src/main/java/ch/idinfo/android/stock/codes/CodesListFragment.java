/*
 * Shows the local codes in a two-line list and narrows it as the user types in the action-bar
 * search. Each change of the query restarts loader 0 with the text in its args. onCreateLoader
 * turns those args into a filter on the codes uri, and onLoadFinished hands the cursor to the
 * adapter. A click moves the adapter's cursor to the row and passes it to the host activity
 * through Callbacks, which onAttach requires the host to implement.
 */
package ch.idinfo.android.stock.codes;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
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
import ch.idinfo.android.stock.R;
import ch.idinfo.android.stock.provider.StockContract;

import com.google.common.base.Strings;

/**
 * Lists the local codes (synced at the module start) and filters them on abrege or nom as the
 * user types. The host must implement Callbacks.
 */
public class CodesListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The host gets the adapter's own cursor, already moved to the clicked row, so it should read
     * it during the call and neither close nor keep it.
     */
    public interface Callbacks {
        public void onCodeSelected(Cursor cursor);
    }

    private Callbacks mCallbacks;
    private SimpleCursorAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is never called and no search field appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_codes, menu);

        SearchView searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.search));
        Corporate.applyOn(searchView, R.id.search_src_text);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty or null text leaves args null, which onCreateLoader reads as no filter, so
                // clearing the field brings back every code.
                Bundle args = null;
                if (!Strings.isNullOrEmpty(newText)) {
                    args = new Bundle(1);
                    args.putString("query", newText);
                }
                // restartLoader drops the current loader 0 and builds a new one from these args;
                // for example, typing "ab" reloads with the args {query: "ab"}.
                getLoaderManager().restartLoader(0, args, CodesListFragment.this);
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[] { "abrege", "nom" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
        // initLoader reuses a surviving loader 0 together with its last args, so a filter set
        // before a configuration change stays in force; otherwise the list starts unfiltered.
        getLoaderManager().initLoader(0, null, this);
        setEmptyText(getString(R.string.AucunCode));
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
        // Null args mean no filter: every code, in the server's sort order.
        if (args != null) {
            // Both columns are compared upper-cased against the pattern DbUtils.toLikeUpper builds
            // from the query, and that one pattern fills both placeholders.
            String like = DbUtils.toLikeUpper(args.getString("query"));
            selection = "upper(abrege) like ? or upper(nom) like ?";
            selectionArgs = new String[] { like, like };
        }

        // Column 0 is _id, which the host returns as the code id.
        return new CursorLoader(getActivity(), StockContract.Codes.CONTENT_URI,
                                new String[] { "_id", "abrege", "nom" },
                                selection, selectionArgs, "seq_tri asc, nom asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursor: swapCursor does not close the old one, and the loader does.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // Moves the shared cursor so the host reads the clicked row; if the move fails, nothing is
        // reported.
        if (cursor.moveToPosition(position)) {
            mCallbacks.onCodeSelected(cursor);
        }
    }
}
