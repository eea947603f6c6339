/*
 * Lists completed bons, newest first, and hands the tapped one to the host activity. A
 * CursorLoader reads a join of bons, dossiers, identités and ordres, and each result is swapped
 * into a cursor adapter that builds a two-line row per bon. A click moves that same cursor to the
 * tapped row and passes it to the host's Callbacks, which the host must implement. Rows of bons
 * with no sync time get a highlight colour.
 */
package ch.idinfo.android.work.bon;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

import org.joda.time.DateTime;

public class BonCompleteListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	public interface Callbacks {
		void onBonSelected(Cursor bon);
	}

	private BonCompleteListAdapter mAdapter;
	private Callbacks mCallbacks;

	public static BonCompleteListFragment newInstance() {
		return new BonCompleteListFragment();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The adapter must exist before initLoader, because onLoadFinished may run right away and
		// swaps its cursor into mAdapter.
		setListAdapter(mAdapter = new BonCompleteListAdapter());

		getLoaderManager().initLoader(0, null, this);

		setEmptyText(getString(R.string.AucunBon));
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// If the host activity does not implement Callbacks, attaching fails with a
			// ClassCastException naming the context.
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

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The column order fixes the indexes that bindView reads: 1 is the bon number, 2 its start
		// date, 3 to 5 the identity and dossier, 6 to 11 the ordre, and 12 the sync time. Only
		// bons with complete_since set are listed, highest _id first.
		return new CursorLoader(getActivity(), WorkContract.BonsJoinDossiersIdentitesOrdres.CONTENT_URI, new String[] { "bons._id", "bons.numero",
				"bons.date_debut", "identites.nom_affiche", "dossiers.numero", "dossiers.titre", "ordres.client_nom_affiche",
				"ordres.dossier_numero", "ordres.dossier_titre", "ordres.numero", "ordres.date_debut", "ordres.date_fin", "bons.sync_time" },
				"bons.complete_since is not null", null, "bons._id desc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);

		final Cursor cursor = mAdapter.getCursor();
		// The cursor passed on is the adapter's own, moved to the row, so the receiver should read
		// it at once, before the list moves it again.
		if (cursor.moveToPosition(position))
			mCallbacks.onBonSelected(cursor);
	}

	private class BonCompleteListAdapter extends SimpleCursorAdapter {
		public BonCompleteListAdapter() {
			// The from and to mappings are empty because bindView fills text1 and text2 of
			// simple_list_item_2 itself.
			super(getActivity(), android.R.layout.simple_list_item_2, null, new String[] {}, new int[] {}, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final String title = cursor.getString(1) + " | " + new DateTime(cursor.getLong(2)).toString("dd.MM.yy");

			final StringBuilder sub = new StringBuilder();
			// A null ordre number means the bon has no ordre, so the subtitle shows the identity,
			// the dossier number and the optional dossier title. Otherwise it shows the ordre's
			// client, dossier, number and time span.
			if (cursor.isNull(9)) { // ordres.numero
				sub.append(cursor.getString(3));
				sub.append("\n");
				sub.append(cursor.getString(4));

				if (!cursor.isNull(5)) {
					sub.append("\n");
					sub.append(cursor.getString(5));
				}
			} else {
				sub.append(cursor.getString(6));
				sub.append("\n");
				sub.append(cursor.getString(7));

				if (!cursor.isNull(8)) {
					sub.append("\n");
					sub.append(cursor.getString(8));
				}

				sub.append("\n");
				sub.append(cursor.getString(9));

				final DateTime dateDebut = new DateTime(cursor.getLong(10));
				final DateTime dateFin = new DateTime(cursor.getLong(11));

				sub.append("\n");
				// Within one calendar day, the date is shown once with two times. For example,
				// 05.03.24 08:00 to 05.03.24 11:30 gives "05.03.24", "08:00" and "11:30" for
				// LeX0DeX1AX2.
				if (dateDebut.toLocalDate().equals(dateFin.toLocalDate()))
					sub.append(getString(R.string.LeX0DeX1AX2, dateDebut.toString("dd.MM.yy"), dateDebut.toString("HH:mm"),
							dateFin.toString("HH:mm")));
				else
					sub.append(getString(R.string.DeX0AX1, dateDebut.toString("dd.MM.yy HH:mm"), dateFin.toString("dd.MM.yy HH:mm")));
			}

			sub.append("\n");
			// Row views are recycled, so the else branch must reset the background to transparent;
			// otherwise a sent bon could keep an unsent row's colour.
			if (cursor.isNull(12)) {
				sub.append(getString(R.string.PasEnvoye));
				view.setBackgroundColor(getResources().getColor(R.color.bon_non_envoye));
			} else {
				sub.append(getString(R.string.EnvoyeLeX0, new DateTime(cursor.getLong(12)).toString("dd.MM.yy HH:mm")));
				view.setBackgroundColor(Color.TRANSPARENT);
			}

			((TextView) view.findViewById(android.R.id.text1)).setText(title);
			((TextView) view.findViewById(android.R.id.text2)).setText(sub.toString());
		}
	}
}
