/*
 * Shows a list of products in one of three modes set by the factory arguments: a product family
 * with text search, expense items ("frais") in a list or grid, or the complementary products of an
 * order. A CursorLoader reads rows from the local content provider into a SimpleCursorAdapter.
 * onCreateLoader builds the URI, selection and arguments from the mode fields and from an optional
 * "query" bundle. Alongside, a CompatAsyncTask runs an IdWebRestSync download, and its result
 * string becomes the text of the list's empty view. mTask is shared by the first download and by
 * submitted searches. A click hands the adapter's cursor to the host through Callbacks.
 */
package ch.idinfo.android.work.bon.produit;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.Corporate;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.work.Compat;
import ch.idinfo.android.work.CompatAsyncTask;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;

import com.google.common.base.Strings;

import java.util.ArrayList;

public class ProduitsSearchFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>
{
	// ------------------------------
	// -- Public interface
	// ------------------------------

	public static ProduitsSearchFragment newInstanceFamille(String typeCi, int familleId)
	{
		// Famille mode. A familleId of 0 reads back as no family, so neither the first download
		// nor the URI restriction in onCreateLoader takes place.
		ProduitsSearchFragment fragment = new ProduitsSearchFragment();
		Bundle bunble = new Bundle(2);
		bunble.putString("typeCi", typeCi);
		bunble.putInt("familleId", familleId);
		fragment.setArguments(bunble);
		return fragment;
	}

	public static ProduitsSearchFragment newInstanceFrais()
	{
		// Frais mode turns off the search menu, uses the list-or-grid layout and filters the rows
		// on frais = 1.
		ProduitsSearchFragment fragment = new ProduitsSearchFragment();
		Bundle bunble = new Bundle(1);
		bunble.putBoolean("frais", true);
		fragment.setArguments(bunble);
		return fragment;
	}

	public static ProduitsSearchFragment newInstanceOrdre(int ordreId)
	{
		// Every check on mOrdreId treats 0 as the mode being absent.
		ProduitsSearchFragment fragment = new ProduitsSearchFragment();
		Bundle bunble = new Bundle(1);
		bunble.putInt("ordreId", ordreId);
		fragment.setArguments(bunble);
		return fragment;
	}

	// ------------------------------
	// -- Overriden parent members
	// ------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get parameters
		mTypeCi = getArguments().getString("typeCi");
		// A default of 0 marks a mode as absent, because the other factories never set this key.
		mFamilleId = getArguments().getInt("familleId", 0);
		mFrais = getArguments().getBoolean("frais");
		mOrdreId = getArguments().getInt("ordreId", 0);

		// Restore instance state
		if (savedInstanceState != null)
		{
			// Kept only until onCreateOptionsMenu expands the search view again and then clears
			// it.
			mQuery = savedInstanceState.getCharSequence("query");
		}

		// No search menu in ordre or frais mode
		if (mOrdreId != 0 || mFrais)
		{
			// Without the menu, mSearchView stays null, so onQuery is never reached in these
			// modes.
			setHasOptionsMenu(false);
		}
		else
		{
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Add menu item
		inflater.inflate(R.menu.menu_search_produit, menu);

		// Get action view and apply corporate
		MenuItem itemSearch = menu.findItem(R.id.search);
		// Also read by the listeners below and by onSaveInstanceState, which checks it for null
		// because this method never runs in ordre or frais mode.
		mSearchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
		Corporate.applyOn(mSearchView, R.id.search_src_text);

		// Set hint
		mSearchView.setQueryHint(getString(R.string.ReferenceOuMotCle));

		// Handle ActionBar decoration and search
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				if (!mSearchView.isIconified())
				{
					// A submit passes true, so a server download follows the local reload, while
					// typing only filters local rows.
					onQuery(query, true);

					// Hide the soft keyboard
					InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Text changes that come while the fragment isn't visible don't restart the
				// loader.
				if (!mSearchView.isIconified() && isVisible())
				{
					onQuery(newText, false);
				}
				return true;
			}
		});

		// Restore expanded search
		if (!TextUtils.isEmpty(mQuery))
		{
			// Puts back the saved text without submitting it, so no download starts. Clearing
			// mQuery stops a later rebuild of the menu from restoring it again.
			MenuItemCompat.expandActionView(itemSearch);
			mSearchView.setQuery(mQuery, false);
			mSearchView.clearFocus();
			mQuery = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout
        View view;
		// The frais layout may hold a GridView, which ProduitSearchAdapter.newView checks for to
		// give cells a fixed height.
		if (mFrais) view = inflater.inflate(R.layout.fragment_simple_list_or_grid, container, false);
		else view = inflater.inflate(R.layout.fragment_simple_list, container, false);

		// Get widget reference
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        // Create adapter
        mAdapter = new ProduitSearchAdapter();
        Compat.setAdapter(mListView, mAdapter);

		// Handle event
        mListView.setOnItemClickListener(this);

		// Init list loading
		getLoaderManager().initLoader(0, null, this);

        // Init list synchronization
		if (savedInstanceState == null && (mFrais || mOrdreId != 0 || mFamilleId != 0))
		{
			setEmptyText(getString(R.string.Telechargement));
			final String aucunProduit = getString(R.string.AucunProduit);

			// Launch async task
			mTask = new CompatAsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... params)
				{
					// Same priority as the outer condition: frais first, then ordre, then famille.
					if (mFrais)
					{
						try
						{
							IdWebRestSync syncHandler = new IdWebRestSync(getActivity(), this);
							syncHandler.produitsFraisFor();
						}
						catch (Throwable e)
						{
							// An error thrown after cancellation isn't logged or returned, and the
							// method falls through to the default text.
							if (!isCancelled())
							{
								Log.e("Work", "Error during sync frais", e);
								// This message takes the place of "no product" as the empty text
								// in onPostExecute.
								return SimpleMessageDialogFragment.message(e);
							}
						}
					}
					else if (mOrdreId != 0)
					{
						try
						{
							IdWebRestSync syncHandler = new IdWebRestSync(getActivity(), this);
							syncHandler.ordresProduitsComplementairesForOrdre(mOrdreId);
						}
						catch (Throwable e)
						{
							if (!isCancelled())
							{
								Log.e("Work", "Error during sync produits complementaires for ordreId=" + mOrdreId, e);
								return SimpleMessageDialogFragment.message(e);
							}
						}
					}
					else if (mFamilleId != 0)
					{
						try
						{
							IdWebRestSync syncHandler = new IdWebRestSync(getActivity(), this);
							syncHandler.produitsFor(mTypeCi, "VENTE", mFamilleId);
						}
						catch (Throwable e)
						{
							if (!isCancelled())
							{
								Log.e("Work", "Error during sync produits for familleId=" + mFamilleId, e);
								return SimpleMessageDialogFragment.message(e);
							}
						}
					}

					// Resolved on the UI thread before the task starts, so the background thread
					// doesn't call getString.
					return aucunProduit;
				}

				@Override
				protected void onPostExecute(String message)
				{
					// A null mTask tells onQuery and onDestroyView that no download is running.
					mTask = null;
					setEmptyText(message);
				}

			}.executeOnExecutor();
		}
		else
		{
			setEmptyText(getString(R.string.AucunProduit));
		}

        return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save state
		if (mSearchView != null)
		{
			CharSequence query = mSearchView.getQuery();
			if (!TextUtils.isEmpty(query))
			{
				// Only non-empty text is saved, so an empty query leaves the search view collapsed
				// on restore.
				outState.putCharSequence("query", query);
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Cancel task
		if (mTask != null)
		{
			// Stops the download once its view is gone, because onPostExecute writes into the
			// empty view.
			mTask.cancel(true);
		}
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		try
		{
			// The host must implement Callbacks, or attaching fails with a message that names the
			// host.
			mCallbacks = (Callbacks) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement fragment's callbacks.");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Ordre mode ignores args, so text search never filters it. It keeps rows with
		// complementaire = 1, sorted by produit_ref1.
		if (mOrdreId != 0)
		{
			return new CursorLoader(getActivity(), WorkContract.OrdreProduits.CONTENT_URI, //
					new String[] { "_id", "produit_ref1", "produit_nom", "produit_nom" }, //
					"ordre_id = ? and complementaire = ?", new String[] { Integer.toString(mOrdreId), "1" }, //
					"produit_ref1 asc");
		}

		// Create projection
		String[] projection = { "_id", "ref1", "nom", "description" };

		// Build where clause and args
		StringBuilder sb = new StringBuilder();
		ArrayList<String> whereArgs = new ArrayList<>(1);

		// Restrict to the famille through the URI
		Uri content = WorkContract.Produits.CONTENT_URI;
		if (mFamilleId != 0)
		{
			// The family restriction goes in the URI path, not in the where clause.
			content = ContentUris.withAppendedId(WorkContract.Produits.CONTENT_URI_OF_FAMILLE, mFamilleId);
		}

		// Add frais
		if (mFrais)
		{
			sb.append("frais").append(" = ?");
			whereArgs.add("1");
		}

		// Add query
		if (args != null)
		{
			// For example, frais mode with a query gives "frais = ? and (upper(ref1) like ? or
			// upper(nom) like ? or upper(description) like ?)" with args ["1", q, q, q]. Famille
			// mode with no query gives an empty selection and no args.
			if (sb.length() > 0) sb.append(" and ");
			sb.append("(");
			sb.append("upper(").append("ref1").append(") like ?");
			sb.append(" or upper(").append("nom").append(") like ?");
			sb.append(" or upper(").append("description").append(") like ?");
			sb.append(")");

			String query = DbUtils.toLikeUpper(args.getString("query"));
			// The same pattern is bound to all three like placeholders.
			whereArgs.add(query);
			whereArgs.add(query);
			whereArgs.add(query);
		}

		// Launch async loading
		return new CursorLoader(getActivity(), content, projection, sb.toString(), whereArgs.toArray(new String[whereArgs.size()]), "ref1 asc");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// swapCursor leaves the old cursor open, because the loader manages its cursors.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's reference before the loader releases the cursor.
		mAdapter.swapCursor(null);
	}

	//------------------------------
	//-- Callbacks
	//------------------------------

	public interface Callbacks
	{
		/**
		 * Gets the adapter's cursor moved to the clicked row, outside ordre mode.
		 */
		void onProduitSelected(Cursor cursor);
		void onOrdreProduitSelected(Cursor cursor);
	}

	//------------------------------
	//-- Private
	//------------------------------

	private class ProduitSearchAdapter extends SimpleCursorAdapter
	{
		public ProduitSearchAdapter()
		{
			// The from and to columns depend on mOrdreId, which onCreate has already set when
			// onCreateView builds this adapter.
			super(getActivity(), android.R.layout.simple_list_item_2, null, //
					adapterFrom(), adapterTo(), 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = super.newView(context, cursor, parent);
			if (mListView instanceof GridView) // Fixed cell height in grid mode
			{
				// Gives grid cells a fixed height of 150 pixels.
				view.getLayoutParams().height = 150;
			}
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			super.bindView(view, context, cursor);

			// Outside ordre mode, text1 isn't mapped, so it is filled here as "ref1 : nom", for
			// example "A12 : Vis", while text2 shows the description.
			if (mOrdreId == 0)
			{
				String title = cursor.getString(1) + " : " + cursor.getString(2);
				((TextView) view.findViewById(android.R.id.text1)).setText(title);
			}
		}
	}

	private void onQuery(String query, boolean syncOnNotFound)
	{
		// Cancel task
		if (mTask != null)
		{
			mTask.cancel(true);
			// A newer search replaces a running download and resets the "downloading" text.
			setEmptyText(getString(R.string.AucunProduit));
		}

		// Request database
		if (Strings.isNullOrEmpty(query))
		{
			// An empty query reloads the whole unfiltered list of the mode and starts no download.
			getLoaderManager().restartLoader(0, null, this);
			setEmptyText(getString(R.string.AucunProduit));
		}
		else
		{
			// Restart loader
			Bundle params = new Bundle(1);
			params.putString("query", query);
			// restartLoader replaces the earlier request, so only the latest query's cursor
			// reaches onLoadFinished.
			getLoaderManager().restartLoader(0, params, this);

			// Get server if specified
			if (syncOnNotFound)
			{
				setEmptyText(getString(R.string.Telechargement));
				final String aucunProduit = getString(R.string.AucunProduit);

				// Launch async task
				mTask = new CompatAsyncTask<Void, Void, String>()
				{
					@Override
					protected String doInBackground(Void... params)
					{
						try
						{
							IdWebRestSync syncHandler = new IdWebRestSync(getActivity(), this);
							// The anonymous task captures query, which is effectively final, and
							// searches the server with the same text.
							syncHandler.produitsFor(mTypeCi, "VENTE", query);
						}
						catch (Throwable e)
						{
							if (!isCancelled())
							{
								Log.e("Work", "Error during sync produits for query=" + query, e);
								return SimpleMessageDialogFragment.message(e);
							}
						}

						return aucunProduit;
					}

					@Override
					protected void onPostExecute(String message)
					{
						mTask = null;
						setEmptyText(message);
					}

				}.executeOnExecutor();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// mCallbacks is null after onDetach. Receivers get the adapter's own cursor, not a copy,
		// moved to the clicked row.
		if (mCallbacks != null && mAdapter.getCursor().moveToPosition(position))
		{
			// The ordre flag picks the callback, so the receiver knows which columns the cursor
			// has.
			if (mOrdreId != 0)
			{
				mCallbacks.onOrdreProduitSelected(mAdapter.getCursor());
			}
			else
			{
				mCallbacks.onProduitSelected(mAdapter.getCursor());
			}
		}
	}

	private void setEmptyText(CharSequence text)
	{
		// Find empty view
		View view = mListView.getEmptyView();
		if (view instanceof TextView)
		{
			((TextView) view).setText(text);
		}
	}

	private String[] adapterFrom()
	{
		// Ordre mode binds reference and name directly to the two lines. The other modes bind only
		// description, and bindView fills text1.
		if (mOrdreId != 0) return new String[] { "produit_ref1", "produit_nom" };
		else return new String[] { "description" };
	}

	private int[] adapterTo()
	{
		if (mOrdreId != 0) return new int[] { android.R.id.text1, android.R.id.text2 };
		else return new int[] { android.R.id.text2 };
	}

	// Member
	private Callbacks mCallbacks;
	private SearchView mSearchView;
	private AbsListView mListView;
	/**
	 * The one running download, from onCreateView or onQuery, and null when none is running.
	 */
	private AsyncTask mTask;

	private String mTypeCi;
	private int mFamilleId;
	private boolean mFrais;
	private int mOrdreId;
	/**
	 * A saved query waiting to be restored, and null once it has been used.
	 */
	private CharSequence mQuery;

	private ProduitSearchAdapter mAdapter;
}
