/*
 * Shows magasins-casiers as an indented, expandable tree list, loaded by a CursorLoader from the
 * stock content provider and optionally filtered by a name search. Arguments choose the mode (0
 * the tree, 1 rows with a non-zero quantity, 2 rows with a habitual entry), whether to sync in the
 * background first, and the article and lot that go into the content URI. Expanded paths live in a
 * set that is read from and written back to shared preferences, and it feeds the loader's
 * selection. Clicking a node with children toggles its path and restarts the loader; clicking a
 * leaf passes the cursor to the host's Callbacks. Search text restarts the loader with a "query"
 * bundle that replaces the tree selection.
 */
package ch.idinfo.android.stock.magscas;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.Corporate;
import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.stock.C;
import ch.idinfo.android.stock.R;
import ch.idinfo.android.stock.provider.IdWebRestSync;
import ch.idinfo.android.stock.provider.StockContract;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MagasinsCasiersTreeFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static MagasinsCasiersTreeFragment newInstance(int mode, boolean hideQte, boolean download, Integer articleId, Integer lotId) {
		final MagasinsCasiersTreeFragment fragment = new MagasinsCasiersTreeFragment();
		// Only non-null ids are stored so onCreate can use containsKey to get null back. The
		// capacity of 4 is only an initial size; up to five keys go in.
		final Bundle args = new Bundle(4);
		args.putInt("mode", mode);
		args.putBoolean("hideQte", hideQte);
		args.putBoolean("download", download);
		if (articleId != null) {
			args.putInt("articleId", articleId);
		}
		if (lotId != null) {
			args.putInt("lotId", lotId);
		}
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Une interface qui doit etre implementee par l'activite conteneur de ce
	 * fragment, pour gerer les evenements du clic UI.
	 */
	public interface Callbacks {

		/**
		 * Appele lors du clic sur une entree d'un magasin-casier.
		 */
		void onCasierSelected(Cursor cursor);
	}

	/**
	 * 0 builds the tree from expanded paths; 1 and 2 add the quantity or habitual filter in
	 * onCreateLoader.
	 */
	private int mMode;
	private boolean mDownload;
	private boolean mHideQte;
	private Integer mArticleId;
    private Integer mLotId;
    /**
     * Holds ids_absolute paths such as "3/17", taken from row view tags, of nodes the user has
     * expanded.
     */
    private Set<String> mPathsExpanded;
    /**
     * Kept so onDestroyView can cancel the sync; onPostExecute clears it.
     */
    private AsyncTask mTask;
    
    /**
     * Permet d'ignorer les filtrages pendant l'ajustage de la recherche.
     */
    private boolean mAdjustSearch;
    /**
     * Query restored from saved state, applied once to the search view in onCreateOptionsMenu and
     * then cleared.
     */
    private CharSequence mQuery;
    private SearchView mSearchView;
    private MenuItem mSearchItem;

    /**
     * La fragment est initialisee a partir de ses arguments.
     */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mMode = getArguments().getInt("mode");
		mHideQte = getArguments().getBoolean("hideQte");
		mDownload = getArguments().getBoolean("download");
		if (getArguments().containsKey("articleId")) {
			mArticleId = getArguments().getInt("articleId");
		}
		if (getArguments().containsKey("lotId")) {
			mLotId = getArguments().getInt("lotId");
		}
        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getCharSequence("query");
        }
		setHasOptionsMenu(true);
	}

	/**
	 * L'UI de la fragment est creee et prete a etre modifiee.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
				
		// Configurer l'adaptateur de la liste.
		mAdapter = new MagasinsCasiersTreeAdapter();
		// The adapter must exist before the loader starts, since onLoadFinished and onLoaderReset
		// swap cursors into it.
		setListAdapter(mAdapter);
		
		// Preferences (copie modifiable de l'ensemble stocke)
		mPathsExpanded = new HashSet<String>(getActivity().getSharedPreferences("gui.prefs", Context.MODE_PRIVATE)
				.getStringSet("pathsExpanded", new HashSet<String>()));
		
		// Demarrage du chargeur pour l'affichage.
        getLoaderManager().initLoader(0, null, this);
        
        // Telecharger les donnees.
        if (savedInstanceState == null) {
        	// The sync runs only on first creation, and the empty text shows progress until the
        	// task ends.
        	if (mDownload) {
        		setEmptyText(getString(R.string.Telechargement));
        		final String aucunMagasinCasier = getString(R.string.AucunMagasinCasier);
                // The task returns the text for the empty list: an error message if the sync
                // failed, otherwise the "no magasin-casier" text. It runs on the thread pool
                // executor rather than the serial default.
                mTask = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            final IdWebRestSync sync = new IdWebRestSync(getActivity(), this);
                            sync.magasinsCasiers(true);
                            // Quantities and habitual rows are fetched only for an article,
                            // because the join filters of modes 1 and 2 depend on them.
                            if (mArticleId != null) {
                                sync.magasinsCasiersQuantites(mArticleId, mLotId);
                                sync.magasinsCasiersHabituels(mArticleId);
                            }
                        } catch (Throwable throwable) {
                            // A cancelled task swallows the error; AsyncTask then calls
                            // onCancelled instead of onPostExecute, so the text is never shown.
                            if (!isCancelled()) {
                                Log.e("Stock", "Error during sync magagins/casiers", throwable);
                                return SimpleMessageDialogFragment.message(throwable);
                            }
                        }
                        return aucunMagasinCasier;
                    }

                    @Override
                    protected void onPostExecute(String text) {
                        mTask = null;
                        // The view may have been destroyed while the sync ran, and setEmptyText
                        // needs it.
                        if (getView() != null) {
                            setEmptyText(text);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                setEmptyText(getString(R.string.AucunMagasinCasier));
            }
        } else {
            mQuery = savedInstanceState.getCharSequence("query");
            setEmptyText(getString(R.string.AucunMagasinCasier));
        }
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The search view exists only after the menu is created, and only a non-empty query is
        // saved.
        if (mSearchView != null) {
            final CharSequence query = mSearchView.getQuery();
            if (!TextUtils.isEmpty(query)) {
                outState.putCharSequence("query", query);
            }
        }
	}

    @Override public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_magcas, menu);
        mSearchItem = menu.findItem(R.id.search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        Corporate.applyOn(mSearchView, R.id.search_src_text);
        mSearchView.setQueryHint("Nom");
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Events are ignored while the search view is collapsed to its icon.
                if (!mSearchView.isIconified()) {
                    onQuery(query, true);
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // mAdjustSearch blocks the text change caused by collapsing the view in
                // onListItemClick, and isVisible keeps hidden fragments from reloading.
                if (!mSearchView.isIconified() && !mAdjustSearch && isVisible()) {
                    onQuery(newText, false);
                }
                return true;
            }
        });
        if (!TextUtils.isEmpty(mQuery)) {
            // The view is expanded before setQuery so the restored text shows. The query is set
            // without submitting it, and clearFocus keeps the keyboard from opening.
            MenuItemCompat.expandActionView(mSearchItem);
            mSearchView.setQuery(mQuery, false);
            mSearchView.clearFocus();
            mQuery = null;
        }
    }
	
	@Override public void onStop() {
		super.onStop();

		// Preferences
		final SharedPreferences.Editor prefs = getActivity().getSharedPreferences("gui.prefs", Context.MODE_PRIVATE).edit();
		// commit writes synchronously, so the set is stored before the fragment goes on.
		prefs.putStringSet("pathsExpanded", mPathsExpanded).commit();
	}
	
	@Override public void onDestroyView() {
		super.onDestroyView();

		if (mTask != null) {
		    // cancel(true) may interrupt the sync thread, which the catch block then treats as
		    // cancelled.
		    mTask.cancel(true);
        }
	}

	/**
	 * Appele lorsque la fragment est attachee a une activity.
	 */
	@Override public void onAttach(Context activity) {
	    super.onAttach(activity);
	    
	    // Assurer que l'activity a implemente le callback de l'interface.
	    try {
	        // The host must implement Callbacks, because leaf clicks are forwarded to it.
	        mCallbacks = (Callbacks) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement fragment's callbacks.");
	    }
	}
	
	/**
	 * Appele lorsque la fragment est deconnectee de l'activity.
	 */
	@Override public void onDetach() {
	    super.onDetach();
	    
	    // Reset le callback.
	    mCallbacks = null;
	}
	
	@Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final StringBuilder selection = new StringBuilder();
		final ArrayList<String> selectionArgs = new ArrayList<String>();
		// Null args mean tree display. Only mode 0 limits rows to roots and children of expanded
		// nodes; modes 1 and 2 start with an empty selection and list every matching row.
		if (args == null) {
			if (mMode == 0) {
				// Selectionner les entrees racines et les enfants des chemins ouverts.
	            selection.append("(").append("magasins_casiers.parent_id").append(" is null");
                for (String lastId : mPathsExpanded) {
                    selection.append(" or ").append("magasins_casiers.parent_id").append(" = ?");
                    // Only the last id of the path is the parent to match: "3/17/42" gives "42". A
                    // path without '/' gives the whole string, since lastIndexOf returns -1.
                    lastId = lastId.substring(lastId.lastIndexOf('/') + 1);
                    selectionArgs.add(lastId);
                }
                selection.append(")");
			}
		} else {
			// With a query the tree limit is dropped and rows are matched case-insensitively on
			// the full name path, in any mode.
			selection.append("upper(").append("magasins_casiers.noms_absolute").append(") like ?");
            final String query = DbUtils.toLikeUpper(args.getString("query"));
            // A leading % lets the match begin anywhere in noms_absolute.
            selectionArgs.add(query.startsWith("%") ? query : "%" + query);
		}
		
		Uri contentUri = StockContract.MagasinsCasiersJoin.CONTENT_URI;
		// The URI takes the form CONTENT_URI/<articleId or 0>[/lot/<lotId>]; article 5 with lot 9
		// gives .../5/lot/9.
		contentUri = ContentUris.withAppendedId(contentUri, mArticleId != null ? mArticleId : 0L);
		if (mLotId != null) {
			Uri lotUri = Uri.withAppendedPath(contentUri, "lot");
			contentUri = ContentUris.withAppendedId(lotUri, mLotId);
		}
		
		if (mMode == 1 || mMode == 2) {
			// " and " is added only after an existing clause, since modes 1 and 2 without a query
			// begin empty.
			if (selection.length() > 0) {
				selection.append(" and ");
			}
			if (mMode == 1) {
                selection.append("magasins_casiers_quantites.quantite").append(" != 0");
            } else {
                selection.append("magasins_casiers_habituels.article_id").append(" is not null");
            }
		}
		// The column order is relied on by index: 0 _id (also read by the activity), 1 nom, 2
		// ids_absolute, 3 child_count, 5 quantite.
		return new CursorLoader(getActivity(), contentUri,
				new String[] { "magasins_casiers._id", "magasins_casiers.nom", "magasins_casiers.ids_absolute",
						"magasins_casiers.child_count", "magasins_casiers.parent_id",
						"magasins_casiers_quantites.quantite", "magasins_casiers_quantites.article_id",
						"magasins_casiers_habituels.article_id" },
				selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]),
				"magasins_casiers.cis_absolute" + " asc");
	}

	@Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
	
    private void onQuery(String value, boolean asTyped) {
        // An empty query restarts with null args, which brings the tree back. restartLoader drops
        // the old loader so onCreateLoader sees the new args.
        if (Strings.isNullOrEmpty(value)) {
            getLoaderManager().restartLoader(0, null, this);
        } else {
            final Bundle args = new Bundle(1);
            args.putString("query", value);
            getLoaderManager().restartLoader(0, args, this);
        }
    }

    @Override public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		final Cursor c = mAdapter.getCursor();
		if (c.moveToPosition(position)) {
			// A child_count above 0 marks a node, which toggles open or closed; otherwise the row
			// is a leaf.
			if (c.getInt(3) > 0) {
				// Obtenir le path du ID.
				String pathId = (String)v.getTag();
				if (mPathsExpanded.contains(pathId)) {
				    // Enlever tous les trucs en dessous.
				    Iterator<String> it = mPathsExpanded.iterator();
				    while (it.hasNext()) {
				        String other = it.next();
				        // Collapsing removes the path and all its descendants: collapsing "3"
				        // removes "3" and "3/17" but keeps "31", thanks to the "/" suffix.
				        if (other.equals(pathId) || other.startsWith(pathId + "/")) {
				            it.remove();
                        }
                    }
                } else {
                    // Ajouter a la liste des chemins ouverts.
                    mPathsExpanded.add(pathId);
                }
				getLoaderManager().restartLoader(0, null, this);
			} else {
				// The cursor is still on the clicked row, so the host reads that row's columns.
				mCallbacks.onCasierSelected(c);
			}

            // The search is collapsed after each click, and the flag makes the resulting text
            // change be ignored; finally resets it even if collapsing throws.
            mAdjustSearch = true;
			try {
                MenuItemCompat.collapseActionView(mSearchItem);
            } finally {
                mAdjustSearch = false;
            }
		}
	}
	
	/**
	 * Counts occurrences of ch and returns 0 for null or empty text: "3/17/42" with '/' gives 2.
	 */
	public static int countMatches(String text, char ch) {
	    if (TextUtils.isEmpty(text)) {
	        return 0;
        }
	    int count = 0;
	    int index = 0;
	    while ((index = text.indexOf(ch, index)) != -1) {
	        count++;
	        index++;
        }
	    return count;
    }

	private MagasinsCasiersTreeAdapter mAdapter;
    private Callbacks mCallbacks;

	/**
	 * The from and to arrays are empty, so the super call binds nothing and bindView fills every
	 * field by hand.
	 */
	private class MagasinsCasiersTreeAdapter extends SimpleCursorAdapter {
		private final int mLevelOffset;
		
		public MagasinsCasiersTreeAdapter() {
			super(MagasinsCasiersTreeFragment.this.getActivity(), R.layout.item_magcas, null, new String[] { }, new int[] { }, 0);
			
			// Indent per tree level: 16 on small screens, 64 otherwise.
			mLevelOffset = Screens.isSmall(MagasinsCasiersTreeFragment.this.getContext()) ? 16 : 64;
		}

		@Override public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			
			final String pathId = cursor.getString(2);
			
			// Obtenir le path du ID.
			view.setTag(pathId);
			
			String nom = cursor.getString(1);
			// Appends the formatted quantity from column 5 only when an article is given and
			// hideQte is off.
			if (!mHideQte && mArticleId != null) {
			    nom = nom + " (" + C.QTE_FORMAT.format(cursor.getDouble(5)) + ")";
            }
			final TextView text = ((TextView) view.findViewById(android.R.id.text1));
			text.setText(nom);

			// Afficher si le casier contient des sous-casiers ou non.
			final ImageView image = ((ImageView) view.findViewById(R.id.imageView));
			// A child_count of 0 or less shows the leaf icon, matching the leaf test in
			// onListItemClick.
			final boolean empty = cursor.getInt(3) <= 0;
			if (empty) {
                image.setImageResource(R.mipmap.shelf_empty);
            } else {
                image.setImageResource(R.mipmap.home);
            }

			// Modifier le margin pour le niveau d'arbor.
			final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)image.getLayoutParams();
			// Depth equals the number of '/' in the path: "3/17/42" is depth 2, giving a 128
			// margin with the 64 offset.
			params.leftMargin = countMatches(pathId, '/') * mLevelOffset;
			image.setLayoutParams(params);
		}
	}
}
