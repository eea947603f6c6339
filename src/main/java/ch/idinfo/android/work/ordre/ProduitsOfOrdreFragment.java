/*
 * Lists the non-complementary products of one order, given as an argument, in a list or grid from
 * a shared layout. A CursorLoader queries the order products URI. Its cursor feeds an adapter that
 * shows each product name with its quantity and unit, and grid cells get a fixed height.
 */
package ch.idinfo.android.work.ordre;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.work.Compat;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

public class ProduitsOfOrdreFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * The from/to mapping binds produit_nom to text1; text2 is filled by hand in bindView.
     */
    private class ProduitsOfOrdreAdapter extends SimpleCursorAdapter
    {
        public ProduitsOfOrdreAdapter()
        {
            super(getActivity(), android.R.layout.simple_list_item_2, null,
                    new String[] { "produit_nom" }, new int[] { android.R.id.text1 }, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View row = super.newView(context, cursor, parent);

            // Grid cells get a fixed height of 200 pixels; list rows keep the layout's own height.
            if (mListView instanceof GridView)
                row.getLayoutParams().height = 200;

            return row;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            super.bindView(view, context, cursor);

            // Columns 2 and 3 are quantite and unite_nom; for example quantity 3 and unit kg give
            // "3 kg".
            String tmp = cursor.getString(2)+" "+cursor.getString(3);

            TextView text2 = (TextView) view.findViewById(android.R.id.text2);
            text2.setText(tmp);
        }
    }

    /**
     * Order id taken from the arguments in onCreate and used as the first query argument.
     */
    private int mOrdreId;
    private AbsListView mListView;
    private ProduitsOfOrdreAdapter mAdapter;

    /**
     * Use this factory. onCreate reads ordreId from the arguments it sets, and getArguments() is
     * null for a fragment built with the bare constructor.
     */
    public static ProduitsOfOrdreFragment newInstance(int ordreId)
    {
        ProduitsOfOrdreFragment fragment = new ProduitsOfOrdreFragment();

        Bundle arguments = new Bundle(1);
        arguments.putInt("ordreId", ordreId);
        fragment.setArguments(arguments);

        return fragment;
    }

    public ProduitsOfOrdreFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mOrdreId = getArguments().getInt("ordreId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_simple_list_or_grid, container, false);

        // The layout's list may be a ListView or a GridView; the adapter's newView checks which.
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        Compat.setAdapter(mListView, mAdapter = new ProduitsOfOrdreAdapter());
        // Loader id 0 is scoped to this fragment's own loader manager, so other fragments using id
        // 0 do not clash.
        getLoaderManager().initLoader(0, null, this);

        // Needs mListView and its empty view, set just above.
        setEmptyText(getString(R.string.AucunProduit));
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Loads only this order's rows whose complementaire is "0", lowest _id first. The column
        // order fixes the indexes used in bindView.
        CursorLoader loader = new CursorLoader(
                getActivity(),
                WorkContract.OrdreProduits.CONTENT_URI,
                new String[]
                {
                        "_id",
                        "produit_nom",
                        "quantite",
                        "unite_nom"
                },
                "ordre_id = ? and complementaire = ?",
                new String[]
                {
                        Integer.toString(mOrdreId),
                        "0"
                },
                "_id asc");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The new cursor replaces the old one; the loader closes the old one.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        mAdapter.swapCursor(null);
    }

    /**
     * Does nothing when the layout's empty view is not a TextView.
     */
    private void setEmptyText(CharSequence text)
    {
        View empty = mListView.getEmptyView();
        if (empty instanceof TextView)
            ((TextView) empty).setText(text);
    }
}
