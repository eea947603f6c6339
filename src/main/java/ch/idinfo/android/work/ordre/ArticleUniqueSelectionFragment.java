/*
 * A tab page listing the articles uniques of one groupe. It takes the groupe id from its arguments
 * and runs a CursorLoader on the articles_uniques/groupes join, filtered on that id and ordered by
 * ref1. The results go into a two-line adapter showing the identification column and the name. A
 * tap moves the adapter's cursor to the row and passes it to the host through Callbacks. Only the
 * attached context is checked for Callbacks, so the host must be the activity itself, not a parent
 * fragment.
 */
package ch.idinfo.android.work.ordre;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

/**
 * This fragment displays the articles uniques of a groupe.
 */
public class ArticleUniqueSelectionFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /*******************************************************
     * Callbacks interface
     *******************************************************/

    public interface Callbacks {
        /**
         * Invoked when user selects an item.
         *
         * @param cursor cursor pointing to selected item
         */
        void onArticleUniqueSelected(Cursor cursor);
    }

    /*******************************************************
     * Factory methods
     *******************************************************/

    public static ArticleUniqueSelectionFragment newInstance(int groupeId) {
        // The groupe id travels in the arguments so that the pager can recreate the page after a
        // configuration change.
        ArticleUniqueSelectionFragment instance = new ArticleUniqueSelectionFragment();

        Bundle args = new Bundle(1);
        args.putInt(ARG_PARAM_GROUPE_ID, groupeId);
        instance.setArguments(args);

        return instance;
    }

    /*******************************************************
     * Members & initialization
     *******************************************************/

    private final static String ARG_PARAM_GROUPE_ID = "groupeId";

    /**
     * Read from the arguments in onCreate. It is the only value bound into the loader's selection.
     */
    private int mGroupeId;

    /**
     * The host activity. It is null after onDetach, which is why onItemClick checks it before
     * calling.
     */
    private Callbacks mCallbacks;

    /**
     * Typed as AbsListView because the inflated layout's list view is only known as an AbsListView
     * here, and it may be a list or a grid.
     */
    private AbsListView mListView;
    private ArticleUniqueSelectionAdapter mAdapter;

    /***********************************************************
     * Overridden methods
     ***********************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGroupeId = getArguments().getInt(ARG_PARAM_GROUPE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_list_or_grid, container, false);

        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        // The adapter is created without a cursor. Compat.setAdapter attaches it to whichever
        // AbsListView the layout provides.
        Compat.setAdapter(mListView, mAdapter = new ArticleUniqueSelectionAdapter());
        mListView.setOnItemClickListener(this);

        // Each fragment has its own LoaderManager, so every pager page can use id 0 without
        // clashing with the others.
        getLoaderManager().initLoader(0, null, this);

        // The empty view is also shown while the first query runs, because the adapter has no rows
        // until onLoadFinished. There is no separate loading text.
        setEmptyText(getString(R.string.AucuneMachine));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Attaching fails with a ClassCastException that names the context if the host does
            // not implement Callbacks.
            mCallbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement fragment's callbacks.");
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
        // The column names are table-qualified because the join contains _id and nom from both
        // tables. The first column, the machine's _id, is what the activity reads at index 0 to
        // build the selected URI.
        return new CursorLoader(
                getActivity(),
                WorkContract.ArticlesUniquesJoinGroupes.CONTENT_URI,
                new String[]{
                        "articles_uniques._id",
                        C.getArticlesUniquesJoinGroupesIdentificationColumnName(),
                        "articles_uniques.nom"},
                "groupes._id = ?",
                new String[]{Integer.toString(mGroupeId)},
                "ref1 asc");
    }

    /*
     * (non-Javadoc)
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open. Closing it is left to the loader that delivered
        // it.
        mAdapter.swapCursor(data);
    }

    /*
     * (non-Javadoc)
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoaderReset(androidx.loader.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /***********************************************************
     * Event listeners
     ***********************************************************/

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // No callback is made when the host is detached, when no cursor has loaded yet, or when
        // the position is outside the cursor.
        if (mCallbacks != null && cursor != null && cursor.moveToPosition(position)) {
            mCallbacks.onArticleUniqueSelected(cursor);
        }
    }

    /***********************************************************
     * Utilities methods
     ***********************************************************/

    private void setEmptyText(CharSequence text) {
        // If the layout's empty view is not a TextView, the text is ignored.
        View emptyView = mListView.getEmptyView();
        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(text);
        }
    }

    /***********************************************************
     * Inner classes
     ***********************************************************/

    /**
     * Adapter displaying articles uniques.
     */
    private class ArticleUniqueSelectionAdapter extends SimpleCursorAdapter {
        public ArticleUniqueSelectionAdapter() {
            // The identification column goes on the first line and the name on the second. Flag 0
            // leaves change tracking to the loader.
            super(ArticleUniqueSelectionFragment.this.getActivity(), android.R.layout.simple_list_item_2,
                    null,
                    new String[]{C.getArticlesUniquesJoinGroupesIdentificationColumnName(), "nom"},
                    new int[]{android.R.id.text1, android.R.id.text2},
                    0);
        }
    }
}
