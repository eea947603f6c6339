/*
 * Lists the planned tasks of one order, given as an argument, in a list or grid. A CursorLoader
 * reads all task rows of that order. The adapter shows each task name with its planned duration
 * and a one-letter marker for the first billing flag that is set.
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

import ch.idinfo.android.work.C;
import ch.idinfo.android.work.Compat;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

import org.joda.time.Duration;

public class TachesOfOrdreFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * The from/to mapping binds tache_nom to text1, and text2 is built in bindView.
     */
    private class TachesOfOrdreAdapter extends SimpleCursorAdapter
    {

        public TachesOfOrdreAdapter()
        {
            super(getActivity(), android.R.layout.simple_list_item_2, null,
                    new String[] { "tache_nom" }, new int[] { android.R.id.text1 }, 0);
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

            ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(1));

            // text2 is built as the planned-duration label, a space, the formatted duration, and
            // then an optional marker.
            StringBuilder builder = new StringBuilder();
            // duree_prevue is in seconds; for example 5400 becomes a period of 1 hour 30 minutes
            // before TIME_FORMATTER prints it.
            Duration dureeTache = Duration.standardSeconds(cursor.getLong(2));
            builder.append(getString(R.string.DureePrevue_));
            builder.append(' ');
            builder.append(C.TIME_FORMATTER.print(dureeTache.toPeriod()));
            // Flags are tested in the order facturable, garantie, contrat, offert,
            // nonDecompteActivite, and only the first equal to 1 adds a letter. For example,
            // garantie and offert both at 1 give " G". With no flag set, no marker is added.
            if (cursor.getInt(3) == 1)
                builder.append(" F");    // Facturable
            else if (cursor.getInt(4) == 1)
                builder.append(" G");    // Garantie
            else if (cursor.getInt(5) == 1)
                builder.append(" C");    // Contrat
            else if (cursor.getInt(6) == 1)
                builder.append(" O");    // Offert
            else if (cursor.getInt(7) == 1)
                builder.append(" N");    // Non décompté activité

            TextView text2 = (TextView) view.findViewById(android.R.id.text2);
            text2.setText(builder);
        }
    }

    /**
     * Order id taken from the arguments in onCreate and used as the only query argument.
     */
    private int mOrdreId;
    private AbsListView mListView;
    private TachesOfOrdreAdapter mAdapter;

    /**
     * Use this factory. onCreate reads ordreId from the arguments it sets, and getArguments() is
     * null for a fragment built with the bare constructor.
     */
    public static TachesOfOrdreFragment newInstance(int ordreId)
    {
        TachesOfOrdreFragment fragment = new TachesOfOrdreFragment();

        Bundle arguments = new Bundle(1);
        arguments.putInt("ordreId", ordreId);
        fragment.setArguments(arguments);

        return fragment;
    }

    public TachesOfOrdreFragment()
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

        Compat.setAdapter(mListView, mAdapter = new TachesOfOrdreAdapter());
        // Loader id 0 is scoped to this fragment's own loader manager, so other fragments using id
        // 0 do not clash.
        getLoaderManager().initLoader(0, null, this);

        // Needs mListView and its empty view, set just above.
        setEmptyText(getString(R.string.AucuneTache));
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The projection order fixes the indexes 1 to 7 read in bindView. All tasks of this order
        // are loaded, lowest _id first.
        CursorLoader loader = new CursorLoader(
                getActivity(),
                WorkContract.OrdreTaches.CONTENT_URI,
                new String[]
                {
                        "_id",
                        "tache_nom",
                        "duree_prevue",
                        "facturable",
                        "garantie",
                        "contrat",
                        "offert",
                        "nonDecompteActivite"
                },
                "ordre_id = ?",
                new String[] { Integer.toString(mOrdreId) },
                "_id asc"
        );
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
