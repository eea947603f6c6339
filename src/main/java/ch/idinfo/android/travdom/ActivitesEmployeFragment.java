/*
 * Lists one employee's locally stored activities, loaded by a CursorLoader from the provider and
 * filtered on employe_ident_id, with each row bound by hand in ActiviteAdapter. A list click opens
 * the detail screen for that activity, the floating button opens it with no activity, and when
 * either returns RESULT_OK the fragment asks its host through Callbacks to sync. The host must
 * implement Callbacks, which onAttach checks. The index constants in ActiviteQuery must stay in
 * step with its PROJECTION array.
 */
package ch.idinfo.android.travdom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.travdom.provider.TravDomContract;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.joda.time.LocalDate;

public class ActivitesEmployeFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Request codes tell which launch of the detail screen returned; both lead to a sync in
	 * onActivityResult.
	 */
	private static int REQUEST_CODE_NEW_ACTIVITY = 1;
	private static int REQUEST_CODE_RETOUR = 2;

	public interface Callbacks
	{
		void onSyncNeeded();
	}

	private int mEmployeIdentiteId;
	private TextView mEmptyText;
	private AsyncTask mTask;

	private ActiviteAdapter mAdapter;
	private ActivitesEmployeFragment.Callbacks mCallbacks;

	public static ActivitesEmployeFragment newInstance(int emplIdtId)
	{
		ActivitesEmployeFragment fragment = new ActivitesEmployeFragment();

		Bundle args = new Bundle(2);
		args.putInt("ch.idinfo.android.travdom.EMPL_IDT_ID", emplIdtId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 0 when the argument is missing, in which case the query matches employe_ident_id = 0.
		mEmployeIdentiteId = getArguments().getInt("ch.idinfo.android.travdom.EMPL_IDT_ID", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_activites_employes, container, false);

		mEmptyText = (TextView)v.findViewById(android.R.id.empty);
		FloatingActionButton create = (FloatingActionButton)v.findViewById(R.id.create);

		create.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Launches the detail screen with only the employee id and no ACTIVITE_ID extra,
				// unlike a list click.
				Intent intent = new Intent(getContext(), ActiviteEmployeDetailActivity.class);
				intent.putExtra("ch.idinfo.android.travdom.EMPL_IDT_ID", mEmployeIdentiteId);
				startActivityForResult(intent, REQUEST_CODE_NEW_ACTIVITY);
			}
		});

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The empty view shows while the adapter has no rows.
		getListView().setEmptyView(mEmptyText);

		mAdapter = new ActiviteAdapter();
		setListAdapter(mAdapter);

		// initLoader reuses an existing loader with id 0 after a configuration change instead of
		// querying again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (mTask != null)
			mTask.cancel(true);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try
		{
			mCallbacks = (ActivitesEmployeFragment.Callbacks)context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString()
					+ " must implement fragment's callbacks.");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so the fragment holds no reference to a detached activity.
		mCallbacks = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Selects the PROJECTION columns for this employee's rows, ordered by local _id ascending.
		CursorLoader cursorLoader = new CursorLoader(
				getActivity(),
				TravDomContract.Activites.CONTENT_URI,
				ActiviteQuery.PROJECTION,
				"employe_ident_id = ?",
				new String[] { Integer.toString(mEmployeIdentiteId) },
				"_id asc");

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
	{
		mAdapter.swapCursor(cursor);
		// Set only once data arrives, so no empty-list text shows while the first load runs.
		setEmptyText(getString(R.string.PasDActivitesEnCours));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader)
	{
		// Drops the adapter's reference to the cursor the loader is about to close.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(ListView l, View view, int position, long id)
	{
		// A cursor adapter's item is its cursor moved to that position, so the reads below come
		// from the clicked row.
		Cursor cursor = (Cursor)l.getItemAtPosition(position);

		Intent intent = new Intent(getContext(), ActiviteEmployeDetailActivity.class);
		intent.putExtra("ch.idinfo.android.travdom.ACTIVITE_ID", cursor.getInt(ActiviteQuery.ID));
		intent.putExtra("ch.idinfo.android.travdom.ACTIVITE_SERVER_ID", cursor.getInt(ActiviteQuery.ID_SERVER));
		intent.putExtra("ch.idinfo.android.travdom.EMPL_IDT_ID", mEmployeIdentiteId);
		startActivityForResult(intent, REQUEST_CODE_RETOUR);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled or other results are ignored; only RESULT_OK triggers the host's sync.
		if (resultCode != Activity.RESULT_OK)
			return;

		if (requestCode == REQUEST_CODE_NEW_ACTIVITY)
		{
			mCallbacks.onSyncNeeded();
		}
		else if (requestCode == REQUEST_CODE_RETOUR)
		{
			mCallbacks.onSyncNeeded();
		}
	}

	/**
	 * Writes to the TextView from this fragment's own layout rather than ListFragment's built-in
	 * empty text; mEmptyText is null before onCreateView.
	 */
	@Override
	public void setEmptyText(CharSequence text)
	{
		mEmptyText.setText(text);
	}

	private static final class ActiviteQuery
	{
		/**
		 * The column order fixes the index constants below; some columns are loaded without a
		 * constant here.
		 */
		private static final String[] PROJECTION =
		{
			"_id",
			"date_ouverture",
			"date_echeance",
			"dossier_nom",
			"dossier_numero",
			"type_evt_nom",
			"type_evt_couleur",
			"produit_nom",
			"quantite_bonne",
			"quantite_rebut",
			"remarque",
			"id_server"
		};

		// Column indexes in PROJECTION
		private static final int ID = 0;
		private static final int DATE_ECHEANCE = 2;
		private static final int TYPE_EVT_NOM = 5;
		private static final int TYPE_EVT_COULEUR = 6;
		private static final int PRODUIT_NOM = 7;
		private static final int QUANTITE_BONNE = 8;
		private static final int REMARQUE = 10;
		private static final int ID_SERVER = 11;
	}

	private class ActiviteAdapter extends SimpleCursorAdapter
	{
		public ActiviteAdapter()
		{
			// Empty from and to arrays leave all binding to bindView; the cursor is null until
			// onLoadFinished swaps one in, and flags 0 means no automatic requery.
			super(getActivity(), R.layout.item_activite, null, new String[0], new int[0], 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);

			String operation = cursor.getString(ActiviteQuery.TYPE_EVT_NOM);
			((TextView)view.findViewById(R.id.textOperation)).setText(operation);
			// The stored colour int is used directly as the background colour of the operation and
			// product block.
			int couleur = cursor.getInt(ActiviteQuery.TYPE_EVT_COULEUR);
			String produit = cursor.getString(ActiviteQuery.PRODUIT_NOM);
			// A null product name falls back to a placeholder.
			if (produit == null)
				produit = getString(R.string.PasDeProduitLie);

			((TextView)view.findViewById(R.id.textProduit)).setText(produit);
			view.findViewById(R.id.textOperationAndProduit).setBackgroundColor(couleur);

			// Only the good quantity is shown; scrap is not displayed.
			Double q = cursor.getDouble(ActiviteQuery.QUANTITE_BONNE);
			StringBuilder sb = new StringBuilder();
			sb.append(C.QTE_FORMAT.format(q));
			sb.append(" ");
			// Singular below 2: 0, 1.0 and 1.5 give Piece, 2.0 gives Pieces.
			sb.append(q < 2 ? getString(R.string.Piece) : getString(R.string.Pieces));

			((TextView)view.findViewById(R.id.textQuantite)).setText(sb.toString());

			String text = getString(R.string.RestitutionLe);
			// The millisecond value becomes a calendar date in the default time zone, formatted as
			// full weekday, day, full month and year.
			LocalDate date = new LocalDate(cursor.getLong(ActiviteQuery.DATE_ECHEANCE));

			((TextView)view.findViewById(R.id.textEcheance)).setText(text + " " + date.toString("EEEE dd MMMM yyyy"));

			// Only SQL NULL gets the placeholder; an empty remark shows as blank.
			CharSequence remarque = cursor.isNull(ActiviteQuery.REMARQUE) ? getString(R.string.PasDeRemarque) : cursor.getString(ActiviteQuery.REMARQUE);
			((TextView)view.findViewById(R.id.textRemarque)).setText(remarque);
		}
	}
}
