/*
 * Lists the Taches of one Etape from the content provider, filtered by etape id, optionally to
 * frais rows only, and by a name search. onCreate reads etapeId and frais from the arguments that
 * newInstance set and restores any saved query. onViewCreated attaches the adapter, starts loader
 * 0 and, on first creation or when an earlier download had not finished, runs a background sync
 * whose result becomes the empty-list text. The search menu, built only outside frais mode,
 * restarts loader 0 with the query, and onCreateLoader adds the name clause only when it receives
 * args. A click positions the adapter's cursor on the row and passes it to the host's callback.
 */
package ch.idinfo.android.work.bon.activite;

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
import ch.idinfo.android.work.CompatAsyncTask;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;

import java.util.ArrayList;

/**
 * A fragment representing a searchable list of the Taches of an Etape.
 */
public class TachesOfEtapeSearchFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/* ==============================================================================================================
	 * INNER CLASSES
	 * ============================================================================================================ */

	/**
	 * A callback interface that all activities containing this fragment must implement. This mechanism allows
	 * activities to be notified of item selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		void onTacheSelected(final Cursor item);
	}

	/**
	 * Binds only the "nom" column into text1 of the platform single-line layout; it starts without
	 * a cursor, which onLoadFinished supplies.
	 */
	private class TacheSearchAdapter extends SimpleCursorAdapter {

		public TacheSearchAdapter() {
			super(getActivity(), android.R.layout.simple_list_item_1, null, new String[] { "nom" },
				new int[] { android.R.id.text1 }, 0);
		}

	}

	/* ==============================================================================================================
	 * STATIC METHODS
	 * ============================================================================================================ */

	public static TachesOfEtapeSearchFragment newInstance(final int etapeId, final boolean frais) {
		// The fragment manager recreates the fragment through the empty constructor, so etapeId
		// and frais travel in the arguments bundle and onCreate reads them back from there.
		final TachesOfEtapeSearchFragment fragment = new TachesOfEtapeSearchFragment();
		final Bundle args = new Bundle(2);
		args.putInt("etapeId", etapeId);
		args.putBoolean("frais", frais);
		fragment.setArguments(args);

		return fragment;
	}

	/* ==============================================================================================================
	 * FIELDS
	 * ============================================================================================================ */

	private Callbacks mCallbacks;
	private TacheSearchAdapter mAdapter;
	/**
	 * A query restored from saved state; onCreateOptionsMenu applies it once and then sets it to
	 * null, so a later menu rebuild does not apply it again.
	 */
	private CharSequence mQuery;
	private SearchView mSearchView;

	private int mEtapeId;
	private boolean mFrais;
	/**
	 * Non-null only while the download runs: it is set when the task starts, cleared in
	 * onPostExecute, and saved as the download_pending flag.
	 */
	private AsyncTask mTask;

	/* ==============================================================================================================
	 * METHODS
	 * ============================================================================================================ */

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation
	 * changes).
	 */
	public TachesOfEtapeSearchFragment() {}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mEtapeId = getArguments().getInt("etapeId");
		mFrais = getArguments().getBoolean("frais");

		if (savedInstanceState != null) {
			mQuery = savedInstanceState.getCharSequence("query");
		}

		// Search exists only for taches, not frais; in frais mode mSearchView stays null, so
		// onSaveInstanceState saves no query.
		setHasOptionsMenu(!mFrais);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.menu_search_tache, menu);

		/* Get the SearchView and set the searchable configuration */
		final MenuItem searchItem = menu.findItem(R.id.search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		Corporate.applyOn(mSearchView, R.id.search_src_text);
		mSearchView.setQueryHint(getString(R.string.MotCle));
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(final String newText) {
				// Text changes while the search view is iconified or the fragment is not visible
				// leave the loader alone, so the current list is kept.
				if (!mSearchView.isIconified() && isVisible()) {
					onQuery(newText);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(final String query) {
				if (!mSearchView.isIconified()) {
					onQuery(query);
				}
				return true;
			}

			// Any restart passes a non-null bundle, so onCreateLoader adds the name filter even
			// for an empty query string.
			private void onQuery(final String query) {
				final Bundle loaderArgs = new Bundle(1);
				loaderArgs.putString("query", query);
				getLoaderManager().restartLoader(0, loaderArgs, TachesOfEtapeSearchFragment.this);
			}

		});
		// setQuery with submit set to true goes through onQueryTextSubmit and restarts the loader
		// with the restored text; clearFocus then leaves the field expanded but unfocused.
		if (!TextUtils.isEmpty(mQuery)) {
			MenuItemCompat.expandActionView(searchItem);
			mSearchView.setQuery(mQuery, true);
			mSearchView.clearFocus();
			mQuery = null;
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAdapter = new TacheSearchAdapter();
		setListAdapter(mAdapter);
		// Loader 0 starts with null args, so the first list shows every tache of the etape,
		// unfiltered, until a query restarts it.
		getLoaderManager().initLoader(0, null, this);

		// The download runs on first creation, and again after a recreation if it had not finished;
		// otherwise the empty text is "no tache" directly.
		if (savedInstanceState == null || savedInstanceState.getBoolean("download_pending")) {
			/* If the adapter is empty and we don't have the results yet, show a loading indicator */
			setEmptyText(getString(R.string.Telechargement));
			// Read on the main thread before the task starts, because doInBackground returns it as
			// the empty text when the sync succeeds.
			final String aucuneTache = getString(R.string.AucuneTache);
			mTask = new CompatAsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(final Void... params) {
					try {
						// On failure the error message replaces "no tache" as the empty text,
						// unless the task was cancelled, in which case nothing is logged and the
						// usual text is returned.
						new IdWebRestSync(getActivity(), this).tachesFor(mEtapeId);
					} catch (final Throwable t) {
						if (!isCancelled()) {
							Log.e("Work", "Error during sync taches for etapeId=" + mEtapeId, t);
							return SimpleMessageDialogFragment.message(t);
						}
					}
					return aucuneTache;
				}

				@Override
				protected void onPostExecute(final String result) {
					mTask = null;
					// The view may be gone by the time the task finishes, and setEmptyText works
					// on the list view, so it is called only while one exists.
					if (getView() != null) {
						setEmptyText(result);
					}
				}
			}.executeOnExecutor();
		} else {
			setEmptyText(getString(R.string.AucuneTache));
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved so that a recreated fragment restarts a download that was cut short, since
		// onDestroyView cancels the running task.
		outState.putBoolean("download_pending", mTask != null);
		if (mSearchView != null) {
			final CharSequence query = mSearchView.getQuery();
			if (!TextUtils.isEmpty(query)) {
				outState.putCharSequence("query", query);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mTask != null) {
			// Cancelling with interruption stops the sync when the view goes away; doInBackground
			// then sees isCancelled and skips the error path.
			mTask.cancel(true);
		}
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		/* Activities containing this fragment must implement its callbacks. */
		try {
			mCallbacks = (Callbacks) context;
		} catch (final ClassCastException e) {
			// Rethrown with the host's name so that a host lacking the interface fails when
			// attaching instead of on the first click.
			throw new ClassCastException(context.toString() + " must implement fragment's callbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		/* Drop the reference to the host activity */
		mCallbacks = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		/* SELECTIONS */
		final StringBuilder selection = new StringBuilder();
		// Example: etapeId 7 in frais mode with query "pose" gives "etape_id = ? and frais = ? and
		// (upper(nom) like ?)" with the args "7", "1" and the converted query, in the same order
		// as the placeholders.
		selection.append("etape_id").append(" = ?");
		final ArrayList<String> selectionArgs = new ArrayList<String>(1);
		selectionArgs.add(Integer.toString(mEtapeId));
		if (mFrais) {
			selection.append(" and ").append("frais").append(" = ?");
			selectionArgs.add("1");
		}
		if (args != null) {
			selection.append(" and (upper(").append("nom").append(") like ?)");
			selectionArgs.add(DbUtils.toLikeUpper(args.getString("query")));
		}

		// Only _id and nom are projected; the adapter shows nom, and TacheSearchActivity reads
		// column 0 as the tache id.
		return new CursorLoader(getActivity(), WorkContract.Taches.CONTENT_URI, new String[] { "_id", "nom" }, selection
				.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), "seq asc");
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		super.onListItemClick(listView, view, position, id);

		final Cursor selection = mAdapter.getCursor();
		// moveToPosition returns false for a row outside the cursor, and then no callback is made;
		// the callback receives the adapter's own cursor, positioned on the clicked row.
		if (selection.moveToPosition(position)) {
			mCallbacks.onTacheSelected(selection);
		}
	}

}
