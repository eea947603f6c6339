/*
 * Lists employees by display name, with a search field in the options menu that filters on a
 * prefix of nom or prenom. A tap loads that employee into the EmployeDetFragment found at
 * R.id.employe_det. onCreate opens the Database and sets the unfiltered cursor. Typed or submitted
 * text goes through onQuery, which swaps a new cursor into the adapter. The search text survives
 * recreation: onSaveInstanceState stores it under "query2", onCreate reads it into mQuery, and
 * onCreateOptionsMenu puts it back into the search view.
 */
package ch.idinfo.android.osi.donneesbase.employe;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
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
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.ui.Corporate;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;

import com.google.common.base.Strings;

public class EmployeListFragment extends ListFragment {

	private Database mDb;
	private SearchView mSearchView;
	/**
	 * A query restored from saved state; onCreateOptionsMenu applies it and then sets it to null,
	 * so it is used once.
	 */
	private CharSequence mQuery;
	/**
	 * While true, text changes do not trigger onQuery.
	 */
	private boolean mAdjustSearch;
	private MenuItem mSearchItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Account account = AuthUtils.getAccountSilently(getActivity().getApplicationContext());
		mDb = new Database(getActivity().getApplicationContext(), account);
		Cursor cursor = mDb.getEmployeList(EmployesQuery.PROJECTION, null, null, null);
		setListAdapter(new EmployeListAdapter(getActivity().getApplicationContext(), cursor));

		// Without this, onCreateOptionsMenu would not be called and the search view would never be
		// set up.
		setHasOptionsMenu(true);
		if (savedInstanceState != null)
			mQuery = savedInstanceState.getCharSequence("query2");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		mSearchItem = menu.findItem(R.id.search2);
		mSearchView = (SearchView) mSearchItem.getActionView();
		Corporate.applyOn(mSearchView, R.id.search_src_text);

		mSearchView.setIconifiedByDefault(false);
		// The view starts expanded, so the isIconified() checks in the listener pass from the
		// start.
		mSearchView.setIconified(false);
		mSearchView.setQueryHint(getString(R.string.Rechercher));

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				if (!mSearchView.isIconified()) {
			 		onQuery(query, true);
					final InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Live filtering on each keystroke runs only while the fragment is visible and
				// mAdjustSearch is false.
				if (!mSearchView.isIconified() && !mAdjustSearch && isVisible()) {
					onQuery(newText, false);
				}
				return true;
			}
		});

		if (!TextUtils.isEmpty(mQuery)) {
			mSearchItem.expandActionView();
			// submit=false only fills the text, and the text-change listener then filters the
			// list.
			mSearchView.setQuery(mQuery, false);
			mSearchView.clearFocus();
			mQuery = null;
		}
	}

	private void onQuery(String query, boolean submit) {
		Cursor cursor;
		// A null or empty query goes back to the full list.
		if (Strings.isNullOrEmpty(query))
			cursor = mDb.getEmployeList(EmployesQuery.PROJECTION, null, null, null);
		else {
			// échappe les apostrophes pour la clause SQL
			final String escaped = query.replace("'", "''");
			// Example: input d'A becomes d''A, giving nom LIKE 'd''A%' OR prenom LIKE 'd''A%',
			// which matches names starting with d'A.
			final String where = "nom LIKE '" + escaped + "%' OR prenom LIKE '" + escaped + "%'";
			// The changeCursor call below closes the cursor it replaces.
			cursor =  mDb.getEmployeList(EmployesQuery.PROJECTION, where, null, null);
		}
		((EmployeListAdapter)getListAdapter()).changeCursor(cursor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// mSearchView is still null if the options menu has not been created yet.
		if (mSearchView != null) {
			CharSequence query = mSearchView.getQuery();
			if (!TextUtils.isEmpty(query))
				outState.putCharSequence("query2", query);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor)l.getItemAtPosition(position);
		if (cursor == null)
			return;
		EmployeDetFragment employeDetFragment = (EmployeDetFragment)getFragmentManager().findFragmentById(R.id.employe_det);
		// Column 0 is "_id", narrowed to int for updateEmploye.
		if (employeDetFragment != null)
			employeDetFragment.updateEmploye((int)cursor.getLong(0));
		else
			Log.e("osimobile", "EmployeDetFragment=null car employesListPortrait) == null et ne devrait pas en portrait !!!");
	}

	@Override
	public void onDestroy() {
		((EmployeListAdapter)getListAdapter()).changeCursor(null);
		mDb.close();
		super.onDestroy();
	}

	private static final class EmployesQuery {
		/**
		 * bindView reads index 1 (nom_affiche) as the row text.
		 */
		private static final String[] PROJECTION = {
			"_id",
			"nom_affiche",
		};
	}

	private static class EmployeListAdapter extends SimpleCursorAdapter {

		public EmployeListAdapter(Context context, Cursor cursor) {
			// As in PrestationListFragment, bindView does all binding; flag 2 registers a content
			// observer.
			super(context, android.R.layout.simple_list_item_1, cursor, new String[0], new int[0], 2);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView text1 = (TextView)view.findViewById(android.R.id.text1);
			text1.setText(cursor.getString(1));
			text1.setVisibility(View.VISIBLE);
		}
	}
}
