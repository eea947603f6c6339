/*
 * Shows a searchable list of articles read from the local content provider and passes the tapped
 * article to the host. The search view in the options menu drives onQuery: each text change
 * restarts the single cursor loader with a like filter on reference1, and a submitted query also
 * starts a background web sync while the empty text shows a download message. A non-empty query
 * survives recreation through the saved state and is put back into the search view when the menu
 * is built. The host context must implement Callbacks, which onAttach enforces.
 */
package ch.idinfo.android.stock.articleslots;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class ArticlesListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public interface Callbacks {
        public void onArticleSelected(Cursor cursor);
    }

    private SearchView mSearchView;
    /**
     * True only while onListItemClick collapses the search view, so any text change that the
     * collapse fires does not run a new query.
     */
    private boolean mAdjustSearch;
    private MenuItem mSearchItem;
    private Callbacks mCallbacks;
    private ArticlesAdapter mAdapter;
    private CharSequence mQuery;
    /**
     * The running web sync task, or null; a new query or destroying the view cancels it, and
     * onPostExecute clears it.
     */
    private AsyncTask mTask;

    public static ArticlesListFragment newInstance() {
        return new ArticlesListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getCharSequence("query");
        }

        setHasOptionsMenu(true);
    }

    @Override 
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_articles, menu);
        
        mSearchItem = menu.findItem(R.id.search);
        mSearchView = (SearchView)MenuItemCompat.getActionView(mSearchItem);
        Corporate.applyOn(mSearchView, R.id.search_src_text);
        mSearchView.setQueryHint(getString(R.string.Reference1));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submits from an iconified view are ignored; otherwise the query runs with a web
                // sync and the soft keyboard is hidden.
                if (!mSearchView.isIconified()) {
                    onQuery(query, true);

                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }
                return true;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing filters local data only; it is skipped while collapsing or while the
                // fragment is not visible.
                if (!mSearchView.isIconified() && !mAdjustSearch && isVisible()) {
                    onQuery(newText, false);
                }
                return true;
            }
        });

        // mQuery is cleared after use, so a later rebuild of the menu does not restore the old
        // query again.
        if (!TextUtils.isEmpty(mQuery)) {
            MenuItemCompat.expandActionView(mSearchItem);
            // restore the query without submitting it, so no sync is started
            mSearchView.setQuery(mQuery, false);
            mSearchView.clearFocus();
            mQuery = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        setListAdapter(mAdapter = new ArticlesAdapter());
        getLoaderManager().initLoader(0, null, this);
        setEmptyText(getString(R.string.AucunArticle));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mSearchView != null) {
            CharSequence query = mSearchView.getQuery();
            // Only a non-empty query is saved; onCreate reads it back into mQuery for
            // onCreateOptionsMenu.
            if (!TextUtils.isEmpty(query)) outState.putCharSequence("query", query);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity receives article selections, so attaching to a context without
            // Callbacks fails at once.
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
        // Null args list every article; a query filters on upper(reference1) with the pattern from
        // DbUtils.toLikeNormalized, sorted by reference1.
        if (args != null) {
            String query = args.getString("query");
            selection = "upper(reference1) like ?";
            selectionArgs = new String[] { DbUtils.toLikeNormalized(query) };
        }
        
        return new CursorLoader(getActivity(), StockContract.Articles.CONTENT_URI, 
                                new String[] { "_id", "mode", "reference1", "description" },
                                selection, selectionArgs, "reference1 asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves closing the old cursor to the loader that owns it.
        mAdapter.swapCursor(cursor);        
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);        
    }
    
    private void onQuery(final String query, boolean fromWeb) {
        // A previous sync is cancelled first and its download message replaced; getView is null
        // once the view is gone, so the text is only set when a view exists.
        if (mTask != null) {
            mTask.cancel(true);
            if (getView() != null) {
                setEmptyText(getString(R.string.AucunArticle));
            }
        }
        
        if (Strings.isNullOrEmpty(query)) {
            // reset
            
            getLoaderManager().restartLoader(0, null, this);
            setEmptyText(getString(R.string.AucunArticle));
        }
        else {
            // query
            
            Bundle args = new Bundle(1);
            args.putString("query", query);
            
            // Restarting loader 0 replaces the previous filter, so local matches show at once,
            // before any sync finishes.
            getLoaderManager().restartLoader(0, args, this);
            
            if (fromWeb) {
                setEmptyText(getString(R.string.Telechargement));

                mTask = new AsyncTask<Void, Void, Throwable>() {
			@Override
			protected Throwable doInBackground(Void... params) {
				try {
					// The server query uses the DbUtils.toLikeUpper form of the text, unlike the
					// local filter, which uses toLikeNormalized.
					new IdWebRestSync(getActivity(), this).articlesFor(DbUtils.toLikeUpper(query));
				} catch (Throwable t) {
					// Errors raised after a cancel are dropped; other errors are logged and handed
					// to onPostExecute to be shown in a dialog.
					if (!isCancelled()) {
						Log.e("Stock", "Error during sync articles for query=" + query, t);
						return t;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Throwable ex) {
				mTask = null;

				if (getView() != null) {
					setEmptyText(getString(R.string.AucunArticle));
				}
				if (ex != null) {
					SimpleMessageDialogFragment.newInstanceForError(ex).show(getFragmentManager(), null);
				}
			}
		};
                // The thread pool executor lets this sync run alongside other AsyncTasks instead
                // of waiting in the serial queue.
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // The list is backed directly by the adapter's cursor, so the click position is the cursor
        // row; the callback receives the cursor moved to that row.
        if (cursor.moveToPosition(position)) {
            mCallbacks.onArticleSelected(cursor);
        }
        
        // collapse the view if we are in expanded mode
        mAdjustSearch = true;
        // The flag stays set while the collapse runs, and finally resets it even if the collapse
        // throws.
        try {
            MenuItemCompat.collapseActionView(mSearchItem);
        } finally {
            mAdjustSearch = false;
        }
    }

    /**
     * Builds two-line rows with reference1 in text1 and description in text2; it starts with no
     * cursor until the loader delivers one.
     */
    private class ArticlesAdapter extends SimpleCursorAdapter {        
        public ArticlesAdapter() {
            super(getActivity(), android.R.layout.simple_list_item_2, null, 
                  new String[] { "reference1", "description" }, 
                  new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        }
    }

}
