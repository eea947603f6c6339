/*
 * Lists patients as "nom prenom" rows from the local database and filters them through the search
 * action view as the user types or submits. onCreate opens the Database and loads the full list.
 * onCreateOptionsMenu wires the SearchView, whose text callbacks call onQuery, which swaps a new
 * cursor into the adapter. The query text survives recreation through onSaveInstanceState and
 * mQuery and is put back once the menu is built. A click either starts PatientDetActivity or
 * updates a PatientDetFragment already on screen, depending on whether the parent fragment's
 * layout holds the portrait list.
 */
package ch.idinfo.android.osi.donneesbase;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.ui.Corporate;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.donneesbase.patient.PatientDetFragment;

import com.google.common.base.Strings;

public class PatientListFragment extends ListFragment {

	private SearchView mSearchView;
	private MenuItem mSearchItem;
	private boolean mAdjustSearch;
	/**
	 * Query restored from saved state; it is kept only until the menu exists, then cleared.
	 */
	private CharSequence mQuery;
	private Database mDb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Account account = AuthUtils.getAccountSilently(getActivity().getApplicationContext());
		mDb = new Database(getActivity().getApplicationContext(), account);

		Cursor data = mDb.getPatientList(
				PatientsQuery.PROJECTION,
				null,
				null,
				null);
		setListAdapter(new PatientListAdapter(getActivity().getApplicationContext(), data));
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			mQuery = savedInstanceState.getCharSequence("query");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Single choice lets the clicked patient stay marked as selected.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		mSearchItem = menu.findItem(R.id.search);
		// The cast assumes the search item's action view is the AppCompat SearchView.
		mSearchView = (SearchView) mSearchItem.getActionView();
		Corporate.applyOn(mSearchView, R.id.search_src_text);
		// Keeps the field expanded rather than shrunk to an icon; both listeners ignore text while
		// the view is iconified.
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setIconified(false);
		mSearchView.setQueryHint(getString(R.string.Rechercher));
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submit filters and then hides the soft keyboard, but only when the field is
				// expanded.
				if (!mSearchView.isIconified()) {
					onQuery(query, true);
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Live filtering runs only when the field is expanded, mAdjustSearch is false and
				// this fragment is visible, so text in a hidden page's field does not requery.
				if (!mSearchView.isIconified() && !mAdjustSearch && isVisible()) {
					onQuery(newText, false);
				}
				return true;
			}
		});

		// Restores a saved query: expand, set the text without submitting, drop focus so the
		// keyboard stays closed, then clear mQuery so a later menu rebuild does not apply it
		// again.
		if (!TextUtils.isEmpty(mQuery)) {
			mSearchItem.expandActionView();
			mSearchView.setQuery(mQuery, false);
			mSearchView.clearFocus();
			mQuery = null;
		}
	}

	private void onQuery(String query, boolean explicit) {
		Cursor cursor;
		// Null or empty text reloads the full unfiltered list.
		if (Strings.isNullOrEmpty(query)) {
			// Get all items from db
			cursor = mDb.getPatientList(
					PatientsQuery.PROJECTION,
					null,
					null,
					null);
		}
		else {
			// Get all filtered items from db
			String pattern = DatabaseUtils.sqlEscapeString(query + "%");
			// sqlEscapeString quotes and escapes the prefix pattern, so typing O'Br gives nom LIKE
			// 'O''Br%' OR prenom LIKE 'O''Br%', matching names or first names that start with it;
			// a % or _ the user types still acts as a LIKE wildcard.
			String filter = "nom LIKE " + pattern +
					" OR " +
					"prenom LIKE " + pattern;
			// The changeCursor call that follows closes the previous cursor as it installs this
			// one.
			cursor = mDb.getPatientList(
					PatientsQuery.PROJECTION,
					filter,
					null,
					null);
		}
		((PatientListAdapter) getListAdapter()).changeCursor(cursor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mSearchView is null if the menu was never built, and an empty query is not saved.
		if (mSearchView != null) {
			CharSequence query = mSearchView.getQuery();
			if (!TextUtils.isEmpty(query)) {
				outState.putCharSequence("query", query);
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor item = (Cursor) l.getItemAtPosition(position);
		// No cursor row at that position means there is nothing to open.
		if (item == null) {
			return;
		}

		// Portrait is detected by the parent fragment's view holding patientsListPortrait; with no
		// parent fragment the landscape branch runs.
		if (getParentFragment() != null && getParentFragment().getView().findViewById(R.id.patientsListPortrait) != null) {
			Log.d("osimobile", "PORTRAIT (patientsListPortrait!=null)");
			// ON A CLIQUE SUR LE PATIENT, EN MODE PORTRAIT :
			// le fragment de la liste laisse la place au fragment du detail (issu d'un activité différente)

			Intent intent = new Intent(getActivity().getApplicationContext(), PatientDetActivity.class);
			// The _ID column is read as a long and narrowed to int for the extra.
			intent.putExtra("patId", (int) item.getLong(PatientsQuery._ID));
			startActivity(intent);
		} else {
			Log.d("osimobile", "PAYSAGE (patientsListPortrait=null)");
			// ON A CLIQUE SUR LE PATIENT, EN MODE PAYSAGE :
			// le fragment du detail prend la place à droite
			PatientDetFragment detailsFragment = (PatientDetFragment) getFragmentManager()
					.findFragmentById(R.id.patient_det);
			// In landscape the detail pane is looked up in the same fragment manager; if it is
			// absent the click is only logged.
			if (detailsFragment != null) {
				detailsFragment.updatePatient((int) item.getLong(PatientsQuery._ID));
			}
			else {
				Log.e("osimobile", "PatientDetFragment=null car patientsListPortrait) == null et ne devrait pas en portrait !!!");
			}
		}
	}

	@Override
	public void onDestroy() {
		((PatientListAdapter) getListAdapter()).changeCursor(null);
		// The adapter's cursor is released before the Database it came from is closed.
		mDb.close();
		super.onDestroy();
	}

	/**
	 * A static class, so it uses only the column constants; all binding happens in bindView.
	 */
	private static class PatientListAdapter extends SimpleCursorAdapter {
		public PatientListAdapter(final Context context, final Cursor data) {
			super(context, R.layout.patient_row, data,
					new String[] { }, new int[] { },
					CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor data) {
			final TextView nomPrenom = (TextView) view.findViewById(R.id.nomPrenom);
			nomPrenom.setText(data.getString(PatientsQuery.NOM) + " " + data.getString(PatientsQuery.PRENOM));
		}
	}

	/**
	 * The indices below must match the order of PROJECTION; typeIdentite at index 1 is fetched but
	 * not shown by this code.
	 */
	private static final class PatientsQuery {
		private static final String[] PROJECTION = new String[] {
				"_id",
				"typeIdentite",
				"nom",
				"prenom"
		};
		private static final int _ID = 0;
		private static final int NOM = 2;
		private static final int PRENOM = 3;
	}
}
