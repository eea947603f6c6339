/*
 * Lists the dossiers of one identity, newest opening date first. It offers a search on number or
 * title and an optional bookmark-only filter. Menu actions add or remove a bookmark on the
 * activated dossier, or create a bon for it. On first creation a background sync fetches the
 * identity's dossiers. Rows come from loader 0, whose selection is rebuilt from the identity, the
 * bookmark flag with its checkbox, and an optional query bundle. Search input and checkbox changes
 * restart that loader. The activated position decides which menu is inflated; a row tap records
 * it, notifies the Callbacks host and rebuilds the menu. Query text and activated position are
 * carried through the saved state.
 */
package ch.idinfo.android.work.client;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import ch.idinfo.android.lib.sync.ContentValuesBuilder;
import ch.idinfo.android.lib.ui.Corporate;
import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.work.CompatAsyncTask;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.bon.BonDetailActivity;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractDateTime;

public class DossiersOfIdtFragment extends ListFragment
                            implements LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener {
    /**
     * Interface des callbacks
     */
    public interface Callbacks {
        /**
         * The cursor is the adapter's, moved to the tapped row; columns follow onCreateLoader: 0
         * _id, 1 numero, 2 date_ouverture, 3 titre, 4 bookmark.
         */
        void onDossierSelected(Cursor dossier);
    }

    private boolean mActivateOnItemClick;
    private int mIdentiteId;
    /**
     * When true, only rows with bookmark = 1 are listed, unless the checkbox is present and
     * ticked.
     */
    private boolean mBookmark;

    private Callbacks mCallbacks;
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private DossierAdapter mAdapter;
    private AsyncTask mTask;
    /**
     * Both views are set only when onCreateView inflates the bookmark layout; otherwise they stay
     * null, and setEmptyText and onCreateLoader check for that.
     */
    private TextView mEmptyText;
    private CheckBox mTousLesDossiersCheck;

    private MenuItem mSearchItem;
    private SearchView mSearchView;
    /**
     * Holds a query restored from saved state until onCreateOptionsMenu puts it back into the
     * SearchView and clears it.
     */
    private CharSequence mQuery;
    private MenuItem mAddBookmark;
    private MenuItem mRemoveBookmark;
    /**
     * True only while onListItemClick collapses the search item, so the text change caused by
     * collapsing does not restart the loader.
     */
    private boolean mAdjustSearch;


    public static DossiersOfIdtFragment newInstance(boolean activateOnItemClick, boolean bookmark, int identiteId) {
        final DossiersOfIdtFragment f = new DossiersOfIdtFragment();

        final Bundle args = new Bundle(3);
        args.putBoolean("activateOnItemClick", activateOnItemClick);
        args.putBoolean("bookmark", bookmark);
        args.putInt("identiteId", identiteId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivateOnItemClick = getArguments().getBoolean("activateOnItemClick");
        mBookmark = getArguments().getBoolean("bookmark");
        mIdentiteId = getArguments().getInt("identiteId");

        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getCharSequence("query_dossier");
        }

        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With no activated dossier a different menu is used; onListItemClick invalidates the menu
        // so this runs again after a selection.
        if (mActivatedPosition == ListView.INVALID_POSITION) {
            inflater.inflate(R.menu.menu_dossiers_invalid_position, menu);
        } else {
            inflater.inflate(R.menu.menu_dossiers_of_idt, menu);

            mAddBookmark = menu.findItem(R.id.add_bookmark);
            mRemoveBookmark = menu.findItem(R.id.remove_bookmark);

            final Cursor cursor = mAdapter.getCursor();
            // Before the first load the cursor is null, and both bookmark items keep the
            // visibility set in the menu resource.
            if (cursor != null && cursor.moveToPosition(mActivatedPosition)) {
                // N'affiche que l'action utile selon que le dossier a déjà un signet ou non
                final boolean bookmark = cursor.getInt(4) == 1;
                mAddBookmark.setVisible(!bookmark);
                mRemoveBookmark.setVisible(bookmark);
            }
        }

        mSearchItem = menu.findItem(R.id.search_dossiers);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        Corporate.applyOn(mSearchView, R.id.search_src_text);
        mSearchView.setQueryHint(getString(R.string.NumeroOuTitre));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submissions while the view is iconified are ignored; after a real submit the
                // soft keyboard is hidden.
                if (!mSearchView.isIconified()) {
                    onQuery(query);
                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing filters live, except during the programmatic collapse and while the
                // fragment is not visible.
                if (!mSearchView.isIconified() && !mAdjustSearch) {
                    if (isVisible()) {
                        onQuery(newText);
                    }
                }
                return true;
            }
        });

        // Expands the item, puts the text back without submitting, and drops focus; clearing
        // mQuery keeps later menu rebuilds from reapplying it.
        if (!TextUtils.isEmpty(mQuery)) {
            MenuItemCompat.expandActionView(mSearchItem);
            mSearchView.setQuery(mQuery, false);
            mSearchView.clearFocus();
            mQuery = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout with the "all dossiers" checkbox is used only in bookmark mode on a phone in
        // portrait; otherwise ListFragment's standard layout is used.
        if (mBookmark && Screens.isPhonePortait(getActivity())) {
            final View view = inflater.inflate(R.layout.fragment_dossiers_signet_list, container, false);
            mEmptyText = (TextView) view.findViewById(android.R.id.empty);

            // CheckBox "tous les dossiers" : affiche aussi les dossiers sans signet
            mTousLesDossiersCheck = (CheckBox) view.findViewById(R.id.tousLesDossiersCheck);
            mTousLesDossiersCheck.setOnCheckedChangeListener(this);

            return view;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAdapter = new DossierAdapter();
        setListAdapter(mAdapter);
        setActivateOnItemClick(mActivateOnItemClick);

        // Loader id 0 is shared with onQuery and onCheckedChanged, which restart it with new
        // arguments.
        getLoaderManager().initLoader(0, null, this);

        // The sync runs only on a fresh start; after recreation the no-dossier text is shown
        // directly and the loader supplies the rows.
        if (savedInstanceState == null) {
            setEmptyText(getString(R.string.Telechargement));

            mTask = new CompatAsyncTask<Void, Void, String>() {
                final Context mContext = getActivity();
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        new IdWebRestSync(mContext, this).dossiersFor(mIdentiteId);
                    } catch (Throwable t) {
                        // Failures after cancellation are ignored; others are logged and their
                        // message becomes the empty text.
                        if (!isCancelled()) {
                            Log.e("Work", "Error during sync dossier for "+mIdentiteId, t);
                            return SimpleMessageDialogFragment.message(t);
                        }
                    }
                    return mContext.getString(R.string.AucunDossier);
                }

                @Override
                protected void onPostExecute(String message) {
                    mTask = null;
                    if (getView() != null) {
                        setEmptyText(message);
                    }
                }
            }.executeOnExecutor();

        } else {
            setEmptyText(getString(R.string.AucunDossier));
            // Restore the previously serialized activated item position.
            if (savedInstanceState.containsKey("activated_position")) {
                setActivatedPosition(savedInstanceState.getInt("activated_position"));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt("activated_position", mActivatedPosition);
        }
        // An empty query is not saved, so onCreate leaves mQuery null and no search is restored.
        if (mSearchView != null) {
            final CharSequence query = mSearchView.getQuery();
            if (!TextUtils.isEmpty(query)) {
                outState.putCharSequence("query_dossier", query);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The parent fragment is preferred so the list also works nested; otherwise the context
        // must implement Callbacks.
        if (getParentFragment() instanceof Callbacks) {
            mCallbacks = (Callbacks) getParentFragment();
        } else {
            try {
                mCallbacks = (Callbacks) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement fragment's callbacks.");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Example: identity 7, bookmark mode with the box unticked, query "ab" gives "identite_id
        // = ? and bookmark = ? and (upper(numero) like ? or upper(titre) like ?)" with the
        // arguments "7", "1", then DbUtils.toLikeUpper("ab") twice.
        final StringBuilder selection = new StringBuilder("identite_id").append(" = ?");
        final List<String> selectionArgs = new ArrayList<>(2);
        selectionArgs.add(Integer.toString(mIdentiteId));

        // Without the checkbox (standard layout), bookmark mode always filters on the bookmark
        // flag.
        if (mBookmark && (mTousLesDossiersCheck == null || !mTousLesDossiersCheck.isChecked())) {
            selection.append(" and ").append("bookmark").append(" = ?");
            selectionArgs.add("1");
        }

        // args is non-null only when onQuery passes non-empty text; initLoader and the other
        // restarts pass null, which drops the search condition.
        if (args != null) {
            selection.append(" and (upper(").append("numero").append(") like ?")
                    .append(" or upper(").append("titre").append(") like ?")
                    .append(")");

            final String query = DbUtils.toLikeUpper(args.getString("query"));
            selectionArgs.add(query);
            selectionArgs.add(query);
        }

        // The projection order fixes the indexes read in bindView, onCreateOptionsMenu and the
        // callback.
        return new CursorLoader(getActivity(), WorkContract.Dossiers.CONTENT_URI,
                new String[]{
                        "_id",
                        "numero",
                        "date_ouverture",
                        "titre",
                        "bookmark",
                }, selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]),
                "date_ouverture desc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    private void onQuery(String query) {
        // Null or empty text restarts without arguments, listing every dossier the other
        // conditions allow.
        if (Strings.isNullOrEmpty(query)) {
            getLoaderManager().restartLoader(0, null, this);
        } else {
            final Bundle args = new Bundle(1);
            args.putString("query", query);
            getLoaderManager().restartLoader(0, args, this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Restarts with null args so onCreateLoader rereads the checkbox state; no search
        // condition is applied.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.new_bon) {
            newBon();
            return true;
        } else if (itemId == R.id.add_bookmark) {
            // The row id of the activated item selects the dossier to update; the menu items are
            // toggled directly instead of rebuilding the menu.
            getActivity().getContentResolver().update(ContentUris.withAppendedId(
                    WorkContract.Dossiers.CONTENT_URI, mAdapter.getItemId(mActivatedPosition)),
                    new ContentValuesBuilder()
                            .withValue("bookmark", 1)
                            .build(), null, null);
            mAddBookmark.setVisible(false);
            mRemoveBookmark.setVisible(true);
            return true;
        } else if (itemId == R.id.remove_bookmark) {
            getActivity().getContentResolver().update(ContentUris.withAppendedId(
                    WorkContract.Dossiers.CONTENT_URI, mAdapter.getItemId(mActivatedPosition)),
                    new ContentValuesBuilder()
                            .withValue("bookmark", 0)
                            .build(), null, null);
            mAddBookmark.setVisible(true);
            mRemoveBookmark.setVisible(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stops the sync before leaving. It inserts a bon for the activated dossier that starts one
     * hour before now and ends now, so at 10:00 the range is 09:00 to 10:00 in epoch millis. It
     * then opens BonDetailActivity on the URI the insert returns.
     */
    private void newBon() {
        if (mTask != null) {
            mTask.cancel(true);
        }

        final ContentValues values = new ContentValues(3);
        values.put("dossier_id", mAdapter.getItemId(mActivatedPosition));

        final DateTime now = DateTime.now();
        values.put("date_debut", now.minusHours(1).getMillis());
        values.put("date_fin", now.getMillis());

        final Uri uri = getActivity().getContentResolver().insert(WorkContract.Bons.CONTENT_URI, values);
        startActivity(new Intent(getActivity(), BonDetailActivity.class).setData(uri));
    }

    private class DossierAdapter extends SimpleCursorAdapter {

        public DossierAdapter() {
            // Only titre is bound automatically, to text2; text1 is built in bindView.
            super(getActivity(), android.R.layout.simple_list_item_activated_2, null,
                    new String[]{
                            "titre"
                    },
                    new int[]{
                    android.R.id.text2
            }, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // Column 2 holds epoch millis. text1 becomes the date as dd.MM.yy, then " - " and the
            // number, plus " *" when bookmarked; for numero "A12" with a bookmark it ends with " -
            // A12 *".
            final AbstractDateTime dateOuverture = new DateTime(cursor.getLong(2));
            final StringBuilder sb = new StringBuilder(dateOuverture.toString("dd.MM.yy"));
            sb.append(" - ").append(cursor.getString(1));
            if (cursor.getInt(4) == 1) {
                sb.append(" *");
            }
            ((TextView) view.findViewById(android.R.id.text1))
                    .setText(sb.toString());
        }
    }

    private void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The position is recorded before the cursor check, so the menu and the saved state follow
        // the tapped row.
        mActivatedPosition = position;
        final Cursor cursor = mAdapter.getCursor();
        if (cursor.moveToPosition(position)) {
            if (mCallbacks != null) {
                mCallbacks.onDossierSelected(cursor);
            }
            getActivity().supportInvalidateOptionsMenu();
        }
        // Ferme le SearchView
        mAdjustSearch = true;
        try {
            MenuItemCompat.collapseActionView(mSearchItem);
        } finally {
            mAdjustSearch = false;
        }
    }

    @Override
    public void setEmptyText(CharSequence text) {
        // The bookmark layout brings its own empty TextView; ListFragment.setEmptyText works only
        // with its standard layout.
        if (mEmptyText != null) {
            mEmptyText.setText(text);
        } else {
            super.setEmptyText(text);
        }
    }
}
