/*
 * Lists one employee's activity types from the TravDom content provider, lets the user narrow them
 * by name through a search view in the options menu, and hands the chosen row to the host
 * activity. A single loader with id 0 feeds the adapter. A null bundle loads the full list, and a
 * bundle holding a query adds a name filter. onQuery restarts that loader whenever the search text
 * is submitted or changes. The typed query survives recreation through the saved state and is put
 * back into the search view when the menu is built, and the host must implement Callbacks, which
 * onAttach checks.
 */
package ch.idinfo.android.travdom;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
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
import ch.idinfo.android.travdom.provider.TravDomContract;

import com.google.common.base.Strings;

public class TypeActiviteListFragment extends ListFragment
	implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Builds the fragment with the employee id stored in its arguments, which onCreate reads back;
	 * arguments survive fragment recreation, where a constructor parameter would not.
	 */
	public static TypeActiviteListFragment newInstance(int employeIdentId)
	{
		TypeActiviteListFragment retval = new TypeActiviteListFragment();
		Bundle args = new Bundle(1);
		args.putInt(EXTRA_EMPLOYE_IDENT_ID, employeIdentId);
		retval.setArguments(args);
		return retval;
	}

	//
	// Constants
	//
	private static final String EXTRA_EMPLOYE_IDENT_ID = 
		"employeIdentId";
	/**
	 * Key used both for the saved search text and for the query entry in the loader bundle.
	 */
	private static final String STATE_QUERY = "query";

	//
	// Members
	//
	private Callbacks mCallbacks;
	/**
	 * Filled from the arguments with getInt, so a missing entry gives 0.
	 */
	private Integer mEmployeIdentId;
	/**
	 * Search text restored from saved state; it is held only until onCreateOptionsMenu puts it
	 * back into the search view, and is then cleared.
	 */
	private CharSequence mQuery;
	private TypeActiviteAdapter mAdapter;
	private SearchView mSearchView;
	private MenuItem mSearchItem;
	/**
	 * True only while onListItemClick collapses the search item, so the text change caused by that
	 * collapse does not restart the loader.
	 */
	private boolean mAdjustSearch;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			mQuery = savedInstanceState.getCharSequence(STATE_QUERY);
		}
		mEmployeIdentId =
			getArguments().getInt(EXTRA_EMPLOYE_IDENT_ID);
		
		// Required so that onCreateOptionsMenu runs and the search item and view exist.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_types_activites, menu);
		
		mSearchItem = menu.findItem(R.id.search);
		mSearchView = (SearchView)MenuItemCompat.getActionView(mSearchItem);
		Corporate.applyOn(mSearchView, R.id.search_src_text);
		mSearchView.setQueryHint("Nom");
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// A submit from a collapsed search view is ignored; otherwise the list is filtered
				// and the soft keyboard is hidden.
				if (!mSearchView.isIconified())
				{
					onQuery(query);
					InputMethodManager im = (InputMethodManager)getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
				}
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Filters as the user types, but not while the view is collapsed, while
				// onListItemClick is collapsing it, or while the fragment is not visible.
				if (!mSearchView.isIconified()
						&& !mAdjustSearch
						&& isVisible()
						)
				{
					onQuery(newText);
				}
				return true;	
			}
		});
		// Restores a saved search by expanding the item and refilling the text, then clears mQuery
		// so a later menu rebuild does not apply it again.
		if (!TextUtils.isEmpty(mQuery))
		{
			MenuItemCompat.expandActionView(mSearchItem);
			mSearchView.setQuery(mQuery, false);
			mSearchView.clearFocus();	// Otherwise, the keyboard won't hide
			mQuery = null;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		// The adapter starts with no cursor; loader 0 with null args loads the unfiltered list,
		// and onLoadFinished swaps that list in.
		setListAdapter(mAdapter = new TypeActiviteAdapter());
		getLoaderManager().initLoader(0, null, this);
		setEmptyText(getString(R.string.PasDOperation));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// mSearchView is null until the menu has been built; an empty query is not saved, so
		// onCreate then leaves mQuery null.
		if (mSearchView != null)
		{
			CharSequence query = mSearchView.getQuery();
			if (!TextUtils.isEmpty(query))
			{
				outState.putCharSequence(STATE_QUERY, query);
			}	
		}
	}
	
	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		
		try
		{
			// Fails early with a clearer message when the host does not implement Callbacks,
			// because onListItemClick calls it without a check.
			mCallbacks = (Callbacks)activity;
		}
		catch (ClassCastException ex)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement fragment's callbacks.");
		}
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		// Cleared so the fragment stops referring to the activity it has left.
		mCallbacks = null;
	}

	/**
	 * Called when a new Loader needs to be created.  
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String where ;
		String[] whereArgs;
		// Null args give the full list for the employee. Args holding a query narrow that list by
		// name.
		if (args == null)
		{
			where = mEmployeIdentId == null ? null
					: TypeActiviteQuery.WHERE_EMPLOYE_IDENT_ID;
			// Example: for employee 12 with no query, the loader runs the employee clause with the
			// single argument "12".
			whereArgs = mEmployeIdentId == null ? null
				: new String[] { Integer.toString(mEmployeIdentId)};
		}
		else
		{
			// Overview->Search
			String query = args.getString(STATE_QUERY);
			where = TypeActiviteQuery.WHERE_EMPLOYE_IDENT_ID + " and " + TypeActiviteQuery.WHERE_OVERVIEW_SEARCH;
			// The second argument is built by DbUtils.toLikeUpper from the typed text and fills
			// the LIKE placeholder compared against upper(nom).
			whereArgs = new String[] { Integer.toString(mEmployeIdentId), DbUtils.toLikeUpper(query) };
		}
		// Rows are sorted by nom in both cases.
		return new CursorLoader(getActivity(),
				TravDomContract.TypeActivite.CONTENT_URI,
				TypeActiviteQuery.PROJECTION, 
				where, 
				whereArgs, 
				TypeActiviteQuery.SORT_ORDER
				);
	}
	
	/**
	 * Called when a previously created loader has finished loading.  
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// swapCursor does not close the previous cursor, which stays under the loader's control.
		mAdapter.swapCursor(data);
	}

	/**
	 * Called when a previously created loader is reset, making the data
    unavailable.  
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's reference before the loader releases its cursor.
		mAdapter.swapCursor(null);
	}
	
	private void onQuery(String query)
	{
		// A null or empty query returns to the unfiltered list by restarting loader 0 with null
		// args; restartLoader replaces any running load, so only the latest text's results arrive.
		if (Strings.isNullOrEmpty(query))
		{
			// Overview
			getLoaderManager().restartLoader(0, null, this);
			setEmptyText(getString(R.string.PasDOperation));
		
		}
		else
		{
			// Overview->Search
			Bundle args = new Bundle(1);
			args.putString(STATE_QUERY, query);
			getLoaderManager().restartLoader(0, args, this);	
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Cursor cursor = mAdapter.getCursor();
		if (cursor.moveToPosition(position))
		{
			mCallbacks.onTypeActiviteSelected(cursor);
		}
		// Collapsing the search after a pick clears its text and fires onQueryTextChange; the flag
		// stops that from reloading, and finally resets it even if the collapse throws.
		mAdjustSearch = true;
		try
		{
			MenuItemCompat.collapseActionView(mSearchItem);	
		}
		finally
		{
			mAdjustSearch = false;
		}
	}
	
	private static final class TypeActiviteQuery
	{
		/**
		 * Column order matters: bindView reads nom, produit_nom and couleur at 1, 2 and 4, and
		 * TypeActiviteSearchActivity reads _id and id_server at 0 and 3.
		 */
		public static final String[] PROJECTION = {
			"_id",
			"nom",
			"produit_nom",
			"id_server",
			"couleur",
		};
		
		// Where
		public static final String WHERE_EMPLOYE_IDENT_ID =
				 "employe_ident_id = ?";
		private static final String WHERE_OVERVIEW_SEARCH =
			"upper(nom) like ?";
		
		// Sort order
		public static final String SORT_ORDER = 
			"nom";
	}
	
	public interface Callbacks
	{
		void onTypeActiviteSelected(Cursor cursor);
	}
	
	private class TypeActiviteAdapter extends SimpleCursorAdapter
	{
		@SuppressWarnings("deprecation")
		public TypeActiviteAdapter()
		{
			// Empty from and to arrays mean the base class binds no columns itself; bindView fills
			// both text views by hand.
			super(TypeActiviteListFragment.this.getActivity(),
					android.R.layout.simple_list_item_2,
					null,
					new String[] {},
					new int[] {},
					0);
		}
		
		@Override
		public void bindView(View view, 
				Context context,
				Cursor cursor)
		{
			super.bindView(view, context, cursor);
			
			// couleur is applied as a color int to the background of both lines.
			int couleur = cursor.getInt(4);
			
			String nom = cursor.getString(1);
			((TextView)view.findViewById(android.R.id.text1)).setText(nom);
			((TextView)view.findViewById(android.R.id.text1)).setBackgroundColor(couleur);
			
			String produitNom = cursor.getString(2);
			// A type with no linked product shows a fixed placeholder text instead of an empty
			// second line.
			if (produitNom == null)
			{
				produitNom = getString(R.string.PasDeProduitLie);
			}
			((TextView)view.findViewById(android.R.id.text2)).setText(produitNom);
			((TextView)view.findViewById(android.R.id.text2)).setBackgroundColor(couleur);
		}
	}
	
}
