/*
 * Lists prestations from the local database for the current account and opens
 * PrestationDetActivity when a row is tapped. onCreate opens a Database, queries it with the
 * PROJECTION columns and hands the cursor to an adapter that draws each row itself. The click
 * handler reads the row id from the same cursor. The database field lives from onCreate to
 * onDestroy.
 */
package ch.idinfo.android.osi.donneesbase;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;

public class PrestationListFragment extends ListFragment {

	private Database mDb;

	public static PrestationListFragment newInstance() {
		return new PrestationListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Account account = AuthUtils.getAccountSilently(getActivity().getApplicationContext());
		mDb = new Database(getActivity().getApplicationContext(), account);
		// The adapter and the click handler read columns by position, so the order of PROJECTION
		// fixes what each index means.
		Cursor prestationsList = mDb.getPrestationList(PrestationsQuery.PROJECTION, null, null, null);
		setListAdapter(new PrestationListAdapter(getActivity().getApplicationContext(), prestationsList));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor)l.getItemAtPosition(position);
		Intent i = new Intent(getContext(), PrestationDetActivity.class);
		// Column 0 is "_id" in PROJECTION, so the tapped row's id is sent as a long extra.
		i.putExtra("ch.idinfo.android.osi.PrestationId", cursor.getLong(0));
		getContext().startActivity(i);
	}

	@Override
	public void onDestroy() {
		// Closes the adapter cursor, then the database opened in onCreate.
		((PrestationListAdapter)getListAdapter()).changeCursor(null);
		mDb.close();
		super.onDestroy();
	}

	public static final class PrestationsQuery {
		/**
		 * Indexes used elsewhere: 0 _id, 1 ref1, 2 ref2, 3 nom, 4 interv, 6 raiHc; reordering this
		 * array changes what the rows show.
		 */
		public static final String[] PROJECTION = {
			"_id",
			"ref1",
			"ref2",
			"nom",
			"interv",
			"saisie",
			"raiHc",
			"familleName",
			"groupe",
		};
	}

	private static class PrestationListAdapter extends SimpleCursorAdapter {

		public PrestationListAdapter(Context context, Cursor cursor) {
			// Empty from/to arrays mean no automatic binding, so bindView fills every view; flag 2
			// is FLAG_REGISTER_CONTENT_OBSERVER.
			super(context, R.layout.prestation_row, cursor, new String[0], new int[0], 2);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView icon = (ImageView)view.findViewById(R.id.prestation_row_icon);
			// raiHc (index 6) takes precedence over interv (index 4): raiHc=1 with interv=1 shows
			// book_open, raiHc=0 with interv=1 shows calendar_31, and anything else shows pda2.
			if (cursor.getInt(6) == 1)
				icon.setImageResource(R.drawable.book_open);
			else if (cursor.getInt(4) == 1)
				icon.setImageResource(R.drawable.calendar_31);
			else
				icon.setImageResource(R.drawable.pda2);
			TextView ref = (TextView)view.findViewById(R.id.prestation_row_ref1ref2);
			ref.setText(cursor.getString(1)+" "+cursor.getString(2));
			TextView nom = (TextView)view.findViewById(R.id.prestation_row_nom);
			nom.setText(cursor.getString(3));
		}
	}
}
