/*
 * Lists clients, meaning identities joined with addresses, from the content provider through a
 * CursorLoader, optionally limited to the bookmarked path. A tapped row is reported to the host
 * activity through Callbacks. The options-menu search view filters the local list as the user
 * types. Submitting also starts a background IdWebRestSync download of clients matching the text.
 * The query text and the checked row are saved in the instance state and reapplied when the menu
 * and view are rebuilt. At most one download is tracked in mTask, and it is cancelled on a new
 * query or when the view is destroyed.
 */
package ch.idinfo.android.work.client;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.TextView;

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
import ch.idinfo.android.work.CompatAsyncTask;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;

import com.google.common.base.Strings;

public class ClientListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
  /**
   * Holds the checked row index, or INVALID_POSITION when no row is checked. It is saved and
   * restored across recreation.
   */
  private int mActivatedPosition = ListView.INVALID_POSITION;
  private ClientListAdapter mAdapter;
  private Callbacks mCallbacks;
  private boolean mBookmark;
  private SearchView mSearchView;
  private MenuItem mSearchItem;
  /**
   * Holds search text restored from saved state only until the menu is built, and is then cleared.
   */
  private CharSequence mQuery;
  private AsyncTask mTask;
  /**
   * Stays true only while onListItemClick collapses the search view, so the text change caused by
   * that collapse does not start a new query.
   */
  private boolean mAdjustSearch;

  public static ClientListFragment newInstance(boolean bookmark)
  {
    ClientListFragment fragment = new ClientListFragment();

    Bundle args = new Bundle(1);
    args.putBoolean("bookmark", bookmark);
    fragment.setArguments(args);

    return fragment;
  }

  public ClientListFragment()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mBookmark = getArguments().getBoolean("bookmark");
    // The saved query is applied later in onCreateOptionsMenu, because the SearchView does not
    // exist yet.
    if (savedInstanceState != null)
    {
      mQuery = savedInstanceState.getCharSequence("query_client");
    }
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    inflater.inflate(R.menu.menu_clients, menu);

    mSearchItem = menu.findItem(R.id.search);
    mSearchView = (SearchView)MenuItemCompat.getActionView(mSearchItem);
    Corporate.applyOn(mSearchView, R.id.search_src_text);
    mSearchView.setQueryHint(getString(R.string.MotCleBasicOuEtendu));
    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
    {
      @Override
      public boolean onQueryTextSubmit(String newText)
      {
        // Submit acts only while the search view is expanded. It filters and also downloads
        // (syncIt true), then hides the keyboard.
        if (!mSearchView.isIconified())
        {
          onQuery(newText, true);
          InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText)
      {
        // Typing only filters locally. isVisible() avoids reacting while the fragment is hidden,
        // and mAdjustSearch ignores the change fired by the collapse in onListItemClick.
        if (!mSearchView.isIconified() && !mAdjustSearch && isVisible())
        {
          onQuery(newText, false);
        }
        return true;
      }
    });
    if (!TextUtils.isEmpty(mQuery))
    {
      // Restore the saved search
      MenuItemCompat.expandActionView(mSearchItem);
      // Passing submit=false restores the text without starting a download, although the change
      // listener may still filter locally.
      mSearchView.setQuery(mQuery, false);
      mSearchView.clearFocus();
      mQuery = null; // We won't use this anymore
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    setListAdapter(mAdapter = new ClientListAdapter());
    // Loader id 0 starts with null args, which gives the unfiltered list. onQuery restarts the
    // same id with a query bundle.
    getLoaderManager().initLoader(0, null, this);
    setEmptyText(getString(R.string.AucunClient));

    // The key is present only when a row was checked at save time.
    if (savedInstanceState != null && savedInstanceState.containsKey("activated_position"))
    {
      setActivatedPosition(savedInstanceState.getInt("activated_position"));
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (mActivatedPosition != ListView.INVALID_POSITION)
    {
      outState.putInt("activated_position", mActivatedPosition);
    }
    if (mSearchView != null)
    {
      CharSequence query = mSearchView.getQuery();
      if (!TextUtils.isEmpty(query))
      {
        outState.putCharSequence("query_client", query);
      }
    }
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    if (mTask != null)
    {
      mTask.cancel(true);
    }
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    try
    {
      // The host activity must implement Callbacks. Otherwise attaching fails with a
      // ClassCastException that names the context.
      mCallbacks = (Callbacks)context;
    } catch (ClassCastException e)
    {
      throw new ClassCastException(context.toString() + " must implement fragment's callbacks.");
    }
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    mCallbacks = null;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    // Null args mean no filter. With args, the query is normalized by DbUtils.toLikeNormalized and
    // matched with LIKE against the upper-cased nom_affiche_norm column.
    String whereClause = null;
    String[] whereArgs = null;

    if (args != null)
    {
      String query = args.getString("query");
      whereClause = "upper(nom_affiche_norm) like ?";
      whereArgs = new String[] {DbUtils.toLikeNormalized(query)};
    }

    Uri uri = WorkContract.IdentitesJoinAdresses.CONTENT_URI;
    // Bookmark mode appends the "bookmarked" path segment to the joined URI, and the provider
    // decides which rows that selects.
    if (mBookmark)
    {
      uri = Uri.withAppendedPath(uri, "bookmarked");
    }
    // The projection order fixes the column indexes used elsewhere: 0 identity id, 1 display name,
    // 2 address id, 3 street, 4 postal code, 5 locality, 6 country code. bindView reads columns 3
    // to 6.
    return new CursorLoader(getActivity(),
            uri, new String[]{
            "identites._id",
            "nom_affiche",
            "adresses._id",
            "adresses.rue",
            "adresses.codePostal",
            "adresses.localite",
            "adresses.code_pays"
    }, whereClause, whereArgs, "nom_affiche asc");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data)
  {
    // swapCursor is used rather than changeCursor because the loader owns and closes its cursors.
    mAdapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    mAdapter.swapCursor(null);
  }

  private void onQuery(final String query, boolean syncIt)
  {
    // A new query cancels the previous download and replaces the download message with the
    // no-client text.
    if (mTask != null)
    {
      mTask.cancel(true);
      setEmptyText(getString(R.string.AucunClient));
    }
    // A null or empty query restores the unfiltered list and never downloads.
    if (Strings.isNullOrEmpty(query))
    {
      getLoaderManager().restartLoader(0, null, this);
      setEmptyText(getString(R.string.AucunClient));
    }
    else
    {
      Bundle args = new Bundle(1);
      args.putString("query", query);
      getLoaderManager().restartLoader(0, args, this);
      if (syncIt)
      {
        // While downloading, the empty list shows the Telechargement string instead of
        // AucunClient.
        setEmptyText(getString(R.string.Telechargement));
        mTask = new CompatAsyncTask<Void, Void, Throwable>()
        {
          @Override
          protected Throwable doInBackground(Void... voids)
          {
            try
            {
              new IdWebRestSync(getActivity(), this).clientsFor(query);
            } catch (Throwable e)
            {
              // An exception thrown after cancellation is swallowed and yields null, so no error
              // dialog appears. Other exceptions are logged and handed to onPostExecute.
              if (!isCancelled())
              {
                Log.e("Work",
                        "Error during sync client for query=" + query, e);
                return e;
              }
            }
            return null;
          }

          @Override
          protected void onPostExecute(Throwable throwable)
          {
            // mTask is cleared first so a later query does not cancel a finished task. The empty
            // text is touched only if the view still exists.
            mTask = null;
            if (getView() != null)
            {
              setEmptyText(getString(R.string.AucunClient));
            }
            if (throwable != null)
            {
              SimpleMessageDialogFragment.newInstanceForError(throwable).show(getFragmentManager(), null);
            }
          }
        }.executeOnExecutor();
      }
    }
  }

  /**
   * INVALID_POSITION unchecks the previously checked row, and any other position checks that row.
   * The list view must already exist.
   */
  private void setActivatedPosition(int position)
  {
    if (position == ListView.INVALID_POSITION)
    {
      getListView().setItemChecked(mActivatedPosition, false);
    }
    else
    {
      getListView().setItemChecked(position, true);
    }

    mActivatedPosition = position;
  }

  @Override
  public void onListItemClick(ListView listView, View view, int position, long id)
  {
    // The cursor is moved to the tapped row before the callback, so the host can read its columns
    // directly.
    setActivatedPosition(position);
    Cursor cursor = mAdapter.getCursor();
    if (cursor.moveToPosition(position))
    {
      mCallbacks.onIdentiteSelected(cursor);
    }

    // The flag is raised around the collapse and always lowered in finally, so only the text
    // change caused here is ignored.
    mAdjustSearch = true;
    try
    {
      MenuItemCompat.collapseActionView(mSearchItem);
    } finally
    {
      mAdjustSearch = false;
    }
  }

  public interface Callbacks
  {

    void onIdentiteSelected(Cursor cursor);
  }

  /**
   * Binds nom_affiche to text1 and builds text2 from the address columns. Example: street "Rue A",
   * postal code "1000", locality "Town" and country "CH" give "Rue A\n1000 Town (CH)". Without a
   * street the first line and the newline are omitted. The country is shown only when a postal
   * code is present.
   */
  private class ClientListAdapter extends SimpleCursorAdapter
  {
    public ClientListAdapter()
    {
      // The adapter starts with no cursor, and onLoadFinished supplies one through swapCursor.
      super(getActivity(), android.R.layout.simple_list_item_activated_2, null, new String[]{
              "nom_affiche"
      }, new int[]{
              android.R.id.text1
      }, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
      super.bindView(view, context, cursor);

      StringBuilder str = new StringBuilder();
      if (!cursor.isNull(3))
      {
        str.append(cursor.getString(3));
      }
      if (!cursor.isNull(4))
      {
        if (str.length() > 0)
        {
          str.append('\n');
        }
        str.append(cursor.getString(4));
        str.append(' ');
        str.append(cursor.getString(5));
        if (!cursor.isNull(6))
        {
          str.append(" (");
          str.append(cursor.getString(6));
          str.append(')');
        }
      }

      ((TextView)view.findViewById(android.R.id.text2)).setText(str.toString());
    }
  }
}
