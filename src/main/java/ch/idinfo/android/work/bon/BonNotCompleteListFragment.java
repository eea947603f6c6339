/*
 * Lists bons whose complete_since is null, oldest start date first, in either a list or a grid,
 * and reports the tapped row to the host activity through Callbacks. A CursorLoader over a join of
 * bons, identites, dossiers and ordres feeds the inner adapter. The adapter builds two text lines
 * per row, reading columns by their index in the projection. When a load returns no rows, the
 * activity is finished instead of the empty view being shown.
 */
package ch.idinfo.android.work.bon;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.work.Compat;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

import org.joda.time.DateTime;

public class BonNotCompleteListFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>
{

	/**
	 * Created in onCreateView; the loader callbacks swap cursors into it.
	 */
	private BonNotCompleteListAdapter mAdapter;
	private AbsListView mListView;
	/**
	 * Required host interface; onAttach throws if the activity does not implement it.
	 */
	private Callbacks mCallbacks;

	public static BonNotCompleteListFragment newInstance()
	{
		return new BonNotCompleteListFragment();
	}

	public interface Callbacks
	{

		public void onBonSelected(Cursor cursor);

	}

	public BonNotCompleteListFragment()
	{
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_simple_list_or_grid, container, false);

		// The layout can hold a ListView or a GridView under the list id, which is why the field
		// is an AbsListView; Compat.setAdapter attaches the adapter in either case.
		mListView = (AbsListView) view.findViewById(android.R.id.list);
		mListView.setEmptyView(view.findViewById(android.R.id.empty));
		Compat.setAdapter(mListView, mAdapter = new BonNotCompleteListAdapter());
		mListView.setOnItemClickListener(this);
		setEmptyText(getString(R.string.AucunBon));

		// The loader starts after the adapter exists, because onLoadFinished swaps its cursor into
		// that adapter.
		getLoaderManager().initLoader(0, null, this);

		return view;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			mCallbacks = (Callbacks) context;
		}
		catch(ClassCastException ex)
		{
			throw new ClassCastException(context.toString() + " must implement fragment's callbacks.");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mCallbacks = null;
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Projection order matters, since bindView and the host read by index: 0 bon id, 1 bon
		// numero, 2 bon start, 3 identity name, 4-5 dossier numero and titre, 6-8 order client,
		// dossier numero and titre, 9 order numero, 10-11 order start and end.
		return new CursorLoader(getActivity(),
				WorkContract.BonsJoinDossiersIdentitesOrdres.CONTENT_URI,
				new String[]{
						"bons._id",
						"bons.numero",
						"bons.date_debut",
						"identites.nom_affiche",
						"dossiers.numero",
						"dossiers.titre",
						"ordres.client_nom_affiche",
						"ordres.dossier_numero",
						"ordres.dossier_titre",
						"ordres.numero",
						"ordres.date_debut",
						"ordres.date_fin"
				},
				"bons.complete_since is null",
				null,
				"bons.date_debut asc");
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// An empty result closes the screen instead of leaving the empty view visible.
		if(data.getCount() == 0)
			getActivity().finish();
		else
			mAdapter.swapCursor(data);
	}

	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Releases the cursor so the adapter stops using one the loader is about to close.
		mAdapter.swapCursor(null);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Affiche les détail du bon
		Cursor cursor = mAdapter.getCursor();
		// The adapter's own cursor is moved to the clicked row before it is handed to the host,
		// which reads it at that position.
		if(cursor.moveToPosition(position))
			mCallbacks.onBonSelected(cursor);
	}

	private void setEmptyText(CharSequence text)
	{
		((TextView) mListView.getEmptyView()).setText(text);
	}

	private class BonNotCompleteListAdapter extends SimpleCursorAdapter
	{

		/**
		 * Empty from/to arrays turn off SimpleCursorAdapter's automatic binding, so bindView fills
		 * text1 and text2 itself.
		 */
		public BonNotCompleteListAdapter()
		{
			// Utilise mapping avancé fait dans bindView
			super(getActivity(), android.R.layout.simple_list_item_2, null, new String[]{}, new int[]{}, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Grid cells get a fixed height of 100 pixels so cells line up; list rows keep the
			// layout's own height.
			View view = super.newView(context, cursor, parent);

			// Hauteur fixe en grille
			if(mListView instanceof GridView)
				view.getLayoutParams().height = 100;

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// Prépare ligne 1
			// Si pas de numéro, indique juste la date du bon
			String line1 = cursor.isNull(1) ? new DateTime(cursor.getLong(2)).toString("dd.MM.yy") :
					cursor.getString(1) + " | " + new DateTime(cursor.getLong(2)).toString("dd.MM.yy");

			// Prépare ligne 2
			StringBuilder line2 = new StringBuilder();
			if(cursor.isNull(9)) // ordres.numero
			{
				line2.append(cursor.getString(3));
				line2.append("\n");
				line2.append(cursor.getString(4));
				if(!cursor.isNull(5))
				{
					line2.append("\n");
					line2.append(cursor.getString(5));
				}
			}
			else
			{
				line2.append(cursor.getString(6));
				line2.append("\n");
				line2.append(cursor.getString(7));
				if(!cursor.isNull(8))
				{
					line2.append("\n");
					line2.append(cursor.getString(8));
				}
				line2.append("\n");
				line2.append(cursor.getString(9));
				DateTime bonDateDebut = new DateTime(cursor.getLong(10));
				DateTime bonDateFin = new DateTime(cursor.getLong(11));
				line2.append("\n");
				// When start and end fall on the same local day, one date is shown with both times
				// through LeX0DeX1AX2; otherwise both full timestamps are shown through DeX0AX1.
				if(bonDateDebut.toLocalDate().equals(bonDateFin.toLocalDate()))
					line2.append(getString(R.string.LeX0DeX1AX2, bonDateDebut.toString("dd.MM.yy"), bonDateDebut.toString("HH:mm"), bonDateFin.toString("HH:mm")));
				else
					line2.append(getString(R.string.DeX0AX1, bonDateDebut.toString("dd.MM.yy HH:mm"), bonDateFin.toString("dd.MM.yy HH:mm")));
			}

			// Set values
			((TextView) view.findViewById(android.R.id.text1)).setText(line1);
			((TextView) view.findViewById(android.R.id.text2)).setText(line2);
		}

	}

}
