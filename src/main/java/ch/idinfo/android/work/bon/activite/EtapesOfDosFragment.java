package ch.idinfo.android.work.bon.activite;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.CompatAsyncTask;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;

import java.util.ArrayList;

import org.joda.time.Duration;

/**
 * A list fragment representing a list of Etapes. This fragment also supports tablet
 * devices by allowing list items to be given an 'activated' state upon selection. This
 * helps indicate which item is currently being viewed in a {@link TachesOfEtapeSearchFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks} interface.
 */
public class EtapesOfDosFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private EtapesOfDosAdapter mAdapter;
	private Callbacks mCallbacks;

	private int mDossierId;
	private boolean mFrais;
	private AsyncTask mTask;

	/**
	 * The serialization (saved instance state) Bundle key representing the activated item position. Only used on
	 * tablets.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The serialization (saved instance state) Bundle key telling whether the etapes download had not finished yet.
	 */
	private static final String STATE_DOWNLOAD_PENDING = "download_pending";

	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * A callback interface that all activities containing this fragment must implement. This mechanism allows
	 * activities to be notified of item selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		void onEtapeSelected(final Cursor item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The dossier and frais mode come from the host activity's intent, not from fragment
		// arguments. A missing "dossierId" extra gives 0, and both the download and the query then
		// use dossier 0.
		mDossierId = getActivity().getIntent().getIntExtra("dossierId", 0);
		mFrais = getActivity().getIntent().getBooleanExtra("frais", false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAdapter = new EtapesOfDosAdapter();
		setListAdapter(mAdapter);
		// The loader starts before the download, so rows already stored locally are listed at
		// once.
		getLoaderManager().initLoader(0, null, this);

		// The download runs on first creation, and again after a recreation if it had not finished.
		// Otherwise it is not repeated, and the empty text goes straight to "no etape".
		if (savedInstanceState == null || savedInstanceState.getBoolean(STATE_DOWNLOAD_PENDING)) {
			/* If the adapter is empty and we don't have the results yet, show a loading indicator */
			setEmptyText(getString(R.string.Telechargement));
			final String aucuneEtape = getString(R.string.AucuneEtape);
			mTask = new CompatAsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(final Void... params) {
					try {
						final IdWebRestSync apiClient = new IdWebRestSync(getActivity(), this);
						apiClient.dossier(mDossierId); /* Download also the Dossier */
						if (mFrais) {
							apiClient.etapesFraisfor(mDossierId);
						} else {
							apiClient.etapesFor(mDossierId);
						}
					} catch (final Throwable t) {
						// onDestroyView cancels the task, and a failure after that is not logged.
						// It falls through to the normal text, which onPostExecute never receives
						// for a cancelled task.
						if (!isCancelled()) {
							Log.e("Work", "Error during sync etapes for dossierId=" + mDossierId + " frais="
									+ mFrais, t);
							return SimpleMessageDialogFragment.message(t);
						}
					}
					// This is also the success result. It is only the empty-list text, so it shows
					// only when the query returned no rows.
					return aucuneEtape;
				}

				@Override
				protected void onPostExecute(final String result) {
					// Cleared so that onDestroyView does not cancel a task that has already
					// finished.
					mTask = null;
					// The view may already be destroyed, and setEmptyText needs the list view.
					if (getView() != null) {
						setEmptyText(result);
					}
				}
			}.executeOnExecutor();
		} else {
			setEmptyText(getString(R.string.AucuneEtape));
		}
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(STATE_DOWNLOAD_PENDING, mTask != null);

		/* Serialize and persist the activated item position */
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mTask != null) {
			// Interrupts the background download; its result is then never shown.
			mTask.cancel(true);
		}
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		try {
			// Fails fast if the host does not implement Callbacks, naming the host in the message.
			mCallbacks = (Callbacks) context;
		} catch (final ClassCastException e) {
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
		selection.append("dossier_id").append(" = ?");
		// The query always has the dossier argument, plus a "1" for the frais column in frais
		// mode.
		final ArrayList<String> selectionArgs = new ArrayList<String>(2);
		selectionArgs.add(Integer.toString(mDossierId));
		if (mFrais) {
			selection.append(" and ").append("frais").append(" = ?");
			selectionArgs.add("1");
		}

		// Column order is relied on. bindView reads indices 2 to 5, and onEtapeSelected reads 0
		// (_id) and 1 (nom).
		return new CursorLoader(getActivity(), WorkContract.Etapes.CONTENT_URI,
			new String[] { "_id", "nom", "heures_init", "heures_supp", "heures_rest",
					"heures_eff" }, selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]),
			"seq asc");
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be given the 'activated' state when
	 * touched.
	 */
	public void setActivateOnItemClick(final boolean activateOnItemClick) {
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	private void setActivatedPosition(final int position) {
		if (position == ListView.INVALID_POSITION) {
			// Clearing unchecks the previously activated row, which must still be in
			// mActivatedPosition here.
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	@Override
	public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		super.onListItemClick(listView, view, position, id);

		// The callee receives the adapter's own cursor, positioned on the clicked row. It must
		// read it before the cursor moves and must not close it.
		final Cursor selection = mAdapter.getCursor();
		if (selection.moveToPosition(position)) {
			mCallbacks.onEtapeSelected(selection);
		}
	}

	/* ==============================================================================================================
	 * ETAPES ADAPTER
	 * ============================================================================================================ */

	private class EtapesOfDosAdapter extends SimpleCursorAdapter {

		public EtapesOfDosAdapter() {
			// The "activated" layout gives selected rows a highlight in two-pane mode. text1 gets
			// nom here, and text2 is filled in bindView.
			super(getActivity(), android.R.layout.simple_list_item_activated_2, null, new String[] { "nom" },
				new int[] { android.R.id.text1 }, 0);
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor) {
			super.bindView(view, context, cursor);

			/* Compute & set time details */
			final Duration heuresInit = Duration.standardSeconds(cursor.getInt(2));
			final Duration heuresSupp = Duration.standardSeconds(cursor.getInt(3));
			final Duration heuresRest = Duration.standardSeconds(cursor.getInt(4));
			final Duration heuresEff = Duration.standardSeconds(cursor.getInt(5));
			final TextView timeText = (TextView) view.findViewById(android.R.id.text2);
			timeText.setText(getString(R.string.MsgHeuresEffectueesRestantes, C.TIME_FORMATTER.print(heuresEff
					.toPeriod()), C.TIME_FORMATTER.print(heuresInit.plus(heuresSupp).toPeriod()), C.TIME_FORMATTER
					.print(heuresRest.toPeriod())));
		}
	}
}
