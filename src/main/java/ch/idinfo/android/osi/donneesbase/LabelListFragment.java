/*
 * Shows every row of the label table, sorted by the nom column, as a list where each row has an
 * image, a name and a description. onCreate opens a Database for the account fetched silently,
 * queries it once and hands the cursor to the adapter. bindView uses that same Database to load
 * each row's bitmap, so mDb must stay open until onDestroy detaches the cursor and closes it.
 */
package ch.idinfo.android.osi.donneesbase;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.util.LabelUtils;

public class LabelListFragment extends ListFragment {

	/**
	 * Shared by the fragment and the inner adapter; created in onCreate and closed in onDestroy.
	 */
	private Database mDb;

	public static LabelListFragment newInstance() {
		LabelListFragment f = new LabelListFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Account account = AuthUtils.getAccountSilently(getActivity().getApplicationContext());
		mDb = new Database(getActivity().getApplicationContext(), account);

		// Null selection and arguments mean no filter, so all labels are loaded, ordered by nom.
		Cursor data = mDb.getLabelList(
				Database.LabelQuery.PROJECTION,
				null,
				null,
				"nom");
		setListAdapter(new LabelListAdapter(getActivity().getApplicationContext(), data));
	}

	@Override
	public void onDestroy() {
		((CursorAdapter) getListAdapter()).changeCursor(null);
		// The cursor is detached before this close, so the adapter no longer reads from a closed
		// database.
		mDb.close();
		super.onDestroy();
	}

	private class LabelListAdapter extends SimpleCursorAdapter {

		public LabelListAdapter(Context context, Cursor data) {
			// With empty from/to arrays, SimpleCursorAdapter binds nothing itself; bindView fills
			// every view.
			super(context, R.layout.label_row, data,
					new String[] { }, new int[] { },
					CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView icon = (ImageView) view.findViewById(R.id.label_row_icon);
			// Column 0 of LabelQuery.PROJECTION is taken as the label id, and columns 2 and 3
			// below as name and description; these indices must follow that projection's order.
			Bitmap image = LabelUtils.getBitmapFromLabelTable(context, mDb, cursor.getInt(0));
			icon.setImageBitmap(image);

			TextView name = (TextView) view.findViewById(R.id.label_row_nom);
			name.setText(cursor.getString(2));

			TextView description = (TextView) view.findViewById(R.id.label_row_descr);
			description.setText(cursor.getString(3));
		}
	}
}
