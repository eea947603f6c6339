/*
 * Shows the lots of one article in a two-line list, using a CursorLoader on the lots URI filtered
 * by the article id from the arguments and sorted by numero. onAttach binds the host as Callbacks.
 * onViewCreated builds an adapter with no cursor and starts loader 0, whose cursors are swapped
 * into the adapter. A click positions the adapter's own cursor on the clicked row and hands it to
 * the host.
 */
package ch.idinfo.android.stock.articleslots;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.stock.R;
import ch.idinfo.android.stock.provider.StockContract;

/**
 * Lists the local lots of one article, ordered by numero. The host must implement Callbacks.
 */
public class LotsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The cursor passed is the list's live cursor, not a copy, already moved to the selected row.
     */
    public interface Callbacks {
        public void onLotSelected(Cursor cursor);
    }

    private Callbacks mCallbacks;
    private SimpleCursorAdapter mAdapter;

    /**
     * onCreateLoader reads the id back from the arguments as the selection value, so an articleId
     * of 42 becomes "42".
     */
    public static LotsListFragment newInstance(int articleId) {
        LotsListFragment fragment = new LotsListFragment();
        Bundle args = new Bundle(1);
        args.putInt("articleId", articleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Maps numero to text1 and libelle to text2. The cursor stays null until the loader
        // delivers one.
        setListAdapter(mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[] { "numero", "libelle" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
        // After re-creation, initLoader reuses loader 0, so a cached cursor can arrive without a
        // new query.
        getLoaderManager().initLoader(0, null, this);
        setEmptyText(getString(R.string.AucunLot));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Casting here makes a host without Callbacks fail at attach instead of at the first
        // click.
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
        // Column 0 is _id, which the host returns as the lot id.
        return new CursorLoader(getActivity(), StockContract.Lots.CONTENT_URI,
                                new String[] { "_id", "numero", "libelle" },
                                "article_id = ?", new String[] { Integer.toString(getArguments().getInt("articleId")) },
                                "numero asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves the old cursor open, because the loader owns and closes it.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // If the position is outside the cursor, moveToPosition returns false and the host is not
        // called.
        if (cursor.moveToPosition(position)) {
            mCallbacks.onLotSelected(cursor);
        }
    }
}
