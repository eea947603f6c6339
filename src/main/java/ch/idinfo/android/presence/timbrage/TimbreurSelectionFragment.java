/*
 * Shows the locally stored timbreurs, sorted by display name, in a two-line list. A CursorLoader
 * queries the presence provider and swaps each result into the adapter. A row click moves that
 * same cursor to the clicked row and passes it to the host activity. The activity is checked for
 * the callback interface on attach and released on detach.
 */
package ch.idinfo.android.presence.timbrage;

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

import ch.idinfo.android.presence.provider.PresenceContract;

/**
 * Lists the timbreurs stored locally. A click hands the cursor, moved to the clicked row (column 0
 * is the timbreur id), to the host activity, which must implement Callbacks.
 */
public class TimbreurSelectionFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private SimpleCursorAdapter mAdapter;

    /**
     * Holds the host activity only between onAttach and onDetach, and is null outside that window.
     */
    private Callbacks mCallbacks;

    public interface Callbacks
    {
        /**
         * The cursor is the adapter's own, positioned on the clicked row, and its position changes
         * at the next click or load.
         */
        void onTimbreurSelected(Cursor c);
    }

    public static TimbreurSelectionFragment newInstance()
    {
        return new TimbreurSelectionFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (!(context instanceof Callbacks))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts with no cursor; the loader's result arrives later through
        // onLoadFinished.
        setListAdapter(mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[] { "nom_affiche", "societe_nom" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0));
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Cursor c = mAdapter.getCursor();
        // The list position equals the cursor position because this adapter adds no header rows.
        c.moveToPosition(position);
        mCallbacks.onTimbreurSelected(c);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // _id first: the callback reads the timbreur id from column 0.
        return new CursorLoader(getActivity(), PresenceContract.Timbreurs.CONTENT_URI,
                new String[] { "_id", "nom_affiche", "societe_nom" }, null, null, "nom_affiche asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Dropping the cursor here, before the loader closes it, keeps the list from reading a
        // closed cursor.
        mAdapter.swapCursor(null);
    }
}
