/*
 * Shows one employee's name and a list of contact rows (phone, mobile, email), each of which dials
 * or sends when tapped. onCreate opens the Database and reads the OsimobileConf. onCreateView
 * inflates the layout and loads the employee given by a positive "patId" argument through
 * updateEmploye, which EmployeListFragment also calls directly. updateEmploye turns the cursor's
 * first row into EmployeDetItem objects and closes the cursor. onDestroy closes the database.
 */
package ch.idinfo.android.osi.donneesbase.employe;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.util.ChromeUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.rest.osimobile.OsimobileConf;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment qui contient les détail d'un employé.
 */
public class EmployeDetFragment extends ListFragment {

	/**
	 * Assigned in onCreateView, so updateEmploye must only run once the view exists.
	 */
	private TextView mNomPrenomField;
	private Account mAccount;
	private OsimobileConf mConf;
	private Database mDb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Context appContext = getActivity().getApplicationContext();
		mAccount = AuthUtils.getAccountSilently(appContext);
		mDb = new Database(appContext, mAccount);
		mConf = mDb.getOsimobileConf();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.patient_det, container, false);
		mNomPrenomField = root.findViewById(R.id.nomPrenom);
		ImageView imageView = root.findViewById(R.id.icon);
		imageView.setImageResource(R.drawable.nurse1);

		// A missing or zero "patId" loads nothing, leaving the name field and list empty.
		if (getArguments() != null) {
			int id = getArguments().getInt("patId", 0);
			if (id > 0) {
				updateEmploye(id);
			}
		}

		return root;
	}

	public void updateEmploye(int nobj) {
		// These guards open the account and database only if they are still null; onCreate
		// normally sets both.
		if (mAccount == null) {
			mAccount = AuthUtils.getAccountSilently(getActivity().getApplicationContext());
		}
		if (mDb == null) {
			mDb = new Database(getActivity().getApplicationContext(), mAccount);
		}

		Cursor employeCursor = mDb.getEmploye(nobj);
		// A null cursor or an empty result returns early and leaves the previously shown employee
		// in place.
		if (employeCursor == null)
			return;

		if (!employeCursor.moveToFirst()) {
			employeCursor.close();
			return;
		}

		// Column 6 holds the displayed name; buildItems reads columns 7 to 9 from this same first
		// row.
		mNomPrenomField.setText(employeCursor.getString(6));
		setListAdapter(new EmployeDetAdapter(getActivity().getApplicationContext(), employeCursor, mConf));
		// Closing here is allowed because buildItems has already copied every value into items
		// inside the adapter constructor.
		employeCursor.close();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// An item's intent wins over its webapp; rows with neither do nothing when tapped.
		EmployeDetItem item = (EmployeDetItem)l.getItemAtPosition(position);
		if (item.intent != null) {
			startActivity(item.intent);
		} else if (item.webapp != null) {
			ChromeUtils.launchWebapp(getActivity().getApplicationContext(), true, true, item.webapp);
		}
	}

	@Override
	public void onDestroy() {
		mDb.close();
		super.onDestroy();
	}

	/**
	 * One detail row: a label string resource, the shown value, an optional intent or webapp
	 * target, and the icon shown when such a target exists.
	 */
	private final static class EmployeDetItem {

		final int labelId;
		final String value;
		final Intent intent;
		final String webapp;
		final int imageId;

		EmployeDetItem(int labelId, String value, Intent intent, String webapp, int imageId) {
			this.labelId = labelId;
			this.value = value;
			this.intent = intent;
			this.webapp = webapp;
			this.imageId = imageId;
		}
	}

	private static final class EmployeDetAdapter extends ArrayAdapter<EmployeDetItem> {

		private final static int itemLayoutId = R.layout.det_item;
		final LayoutInflater inflater;

		public EmployeDetAdapter(Context context, Cursor cursor, OsimobileConf conf) {
			// buildItems is static because it runs as an argument to super, before the instance
			// exists.
			super(context, itemLayoutId, buildItems(context, cursor, conf));
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private static List<EmployeDetItem> buildItems(Context context, Cursor cursor, OsimobileConf conf) {
			List<EmployeDetItem> items = new ArrayList<>();

			// Each non-null column adds one row in the fixed order phone, mobile, email; for
			// example, only mobile and email set gives two rows.
			if (cursor.getString(7) != null) {
				// ACTION_DIAL with a "tel:" URI opens the dialer with the number filled in,
				// without placing the call.
				final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cursor.getString(7)));
				items.add(new EmployeDetItem(R.string.Telephone, cursor.getString(7), intent, null, android.R.drawable.sym_action_call));
			}
			if (cursor.getString(8) != null) {
				final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cursor.getString(8)));
				items.add(new EmployeDetItem(R.string.Portable, cursor.getString(8), intent, null, android.R.drawable.sym_action_call));
			}
			if (cursor.getString(9) != null) {
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// EXTRA_EMAIL takes an array of recipients, hence the one-element array.
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ cursor.getString(9) });
				items.add(new EmployeDetItem(R.string.Email, cursor.getString(9), intent, null, android.R.drawable.sym_action_email));
			}

			return items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows inflate once and cache their child views in the tag; recycled rows reuse
			// the cached holder.
			if (convertView == null) {
				convertView = inflater.inflate(itemLayoutId, null);
				holder = new ViewHolder();
				holder.label = (TextView)convertView.findViewById(R.id.label);
				holder.value = (TextView)convertView.findViewById(R.id.value);
				holder.img = (ImageView)convertView.findViewById(R.id.actionImg);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder)convertView.getTag();

			EmployeDetItem item = getItem(position);
			holder.label.setText(item.labelId);
			holder.value.setText(item.value);
			// Visibility is set in both branches because a recycled view keeps the icon state of
			// the row it showed before.
			if (item.intent != null || item.webapp != null) {
				holder.img.setImageResource(item.imageId);
				holder.img.setVisibility(View.VISIBLE);
			} else
				holder.img.setVisibility(View.GONE);

			return convertView;
		}

		static class ViewHolder {
			protected TextView label;
			protected TextView value;
			protected ImageView img;
		}
	}
}
