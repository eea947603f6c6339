/*
 * Lets the user browse product families as an indented tree and pick one, for the typeCi taken
 * from the host activity's intent. On first creation a background task syncs the families for that
 * typeCi. Meanwhile a loader queries the root families plus the direct children of every expanded
 * path. Tapping a folder icon toggles its ids_absolute path in the expanded set and restarts the
 * loader. The set lives in shared preferences across sessions. A row click hands the positioned
 * cursor to the host through Callbacks.
 */
package ch.idinfo.android.work.bon.produit;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.work.CompatAsyncTask;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings("deprecation")
public class FamillesTreeFragment
        extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Implemented by the host activity; onAttach enforces it with a cast. The cursor holds the
     * projection _id, nom, ids_absolute, moved to the clicked row.
     */
    public interface Callbacks {
        void onFamilleSelected(Cursor cursor);
    }
    private Callbacks mCallbacks;

    private String mTypeCi;

    private FamillesTreeAdapter mAdapter;
    /**
     * ids_absolute paths of expanded families. It drives both the loader's where clause and the
     * folder icons. It is read in onViewCreated and written back in onStop.
     */
    private Set<String> mPathsExpanded;

    /**
     * Kept so it can be saved across recreation and so the old row can be unchecked when the
     * position is cleared.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mTypeCi = getActivity().getIntent().getStringExtra("typeCi");
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        setListAdapter(mAdapter = new FamillesTreeAdapter());
        // Work on a copy: the set returned by SharedPreferences must not be modified
        mPathsExpanded = new HashSet<String>(getActivity()
                .getSharedPreferences("gui.prefs", Context.MODE_PRIVATE)
                .getStringSet("pathsExpanded", new HashSet<String>()));
        // Must run after mPathsExpanded is filled, because onCreateLoader builds its query from
        // that set.
        getLoaderManager().initLoader(0, null, this);
        // The sync runs only on first creation, not after a configuration change. The empty text
        // shows a download message until it finishes.
        if (bundle == null) {
            setEmptyText(getString(R.string.Telechargement));
            final String aucuneFamille = getString(R.string.AucuneFamille);
            mTask = new CompatAsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        new IdWebRestSync(getActivity(), this).famillesFor(mTypeCi);
                    } catch (Throwable e) {
                        // A failure during cancellation is not logged or reported. Otherwise the
                        // error message becomes the empty text.
                        if (!isCancelled()) {
                            Log.e("Work", "Error during sync familles for typeCi=" + mTypeCi, e);
                            return SimpleMessageDialogFragment.message(e);
                        }
                    }
                    // Reached on success or after a cancelled failure. The empty text then says no
                    // family exists, which only shows when the list is empty.
                    return aucuneFamille;
                }
                @Override
                protected void onPostExecute(String result) {
                    mTask = null;
                    // The view may already be gone when the task completes, and setEmptyText needs
                    // it.
                    if (getView() != null) {
                        setEmptyText(result);
                    }
                }
            }.executeOnExecutor();
        } else {
            setEmptyText(getString(R.string.AucuneFamille));
            if (bundle.containsKey("activated_position")) {
                setActivatedPosition(bundle.getInt("activated_position"));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            bundle.putInt("activated_position", mActivatedPosition);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // commit writes synchronously, so the set is stored before the fragment may be destroyed.
        getActivity()
                .getSharedPreferences("gui.prefs", Context.MODE_PRIVATE)
                .edit()
                .putStringSet("pathsExpanded", mPathsExpanded)
                .commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling sets isCancelled, which keeps doInBackground from logging or returning an
        // error.
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallbacks = (Callbacks)context;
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
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Root families plus the direct children of every expanded path
        StringBuilder where = new StringBuilder();
        where.append("parent_id");
        where.append(" is null");
        // One argument per expanded path, bound to the placeholders in the order they are
        // appended. For example, {"3", "3/7"} gives "parent_id is null or parent_id = ? or
        // parent_id = ?" with args ["3", "7"].
        String[] args = new String[mPathsExpanded.size()];
        int i = 0;
        for (String path : mPathsExpanded) {
            where.append(" or ");
            where.append("parent_id");
            where.append(" = ?");
            // The last path segment is the family's own id: "3/7" gives "7". A path without '/' is
            // taken whole, since lastIndexOf returns -1.
            args[i++] = path.substring(path.lastIndexOf('/') + 1);
        }
        return new CursorLoader(
                getActivity(),
                WorkContract.Familles.CONTENT_URI,
                new String[] { "_id", "nom", "ids_absolute" },
                where.toString(),
                args,
                "noms_absolute asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so swapCursor is used rather than changeCursor; the old
        // cursor is not closed here.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Calls getListView, so it needs the fragment's view to exist already.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        // Clearing the position unchecks the previously activated row.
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
        Cursor cursor = mAdapter.getCursor();
        if (cursor.moveToPosition(position)) {
            mCallbacks.onFamilleSelected(cursor);
        }
    }

    /**
     * Binds nom to text1 and, per row, indents and sets the state of the folder icon that toggles
     * expansion.
     */
    private class FamillesTreeAdapter
            extends SimpleCursorAdapter
            implements View.OnClickListener
    {
        public FamillesTreeAdapter() {
            super(getActivity(),
                    R.layout.item_famille,
                    null,
                    new String[] { "nom" },
                    new int[] { android.R.id.text1 },
                    0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            // The listener is attached once per new view. The icon's tag, reset in each bindView,
            // tells which path a recycled row shows.
            view.findViewById(R.id.imageView).setOnClickListener(this);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // Column 2 is ids_absolute in the loader's projection.
            String path = cursor.getString(2);
            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
            imageView.setTag(path);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageView.getLayoutParams();
            // Indentation is 32 px per '/' in the path: "3/7/12" has two, giving a left margin of
            // 64.
            params.leftMargin = countMatches(path, '/') * 32;
            imageView.setLayoutParams(params);
            if (mPathsExpanded.contains(path)) {
                imageView.setImageResource(R.drawable.ic_folder_open_black_48dp);
            } else {
                imageView.setImageResource(R.drawable.ic_folder_black_48dp);
            }
        }

        @Override
        public void onClick(View v) {
            String path = (String)v.getTag();
            if (mPathsExpanded.contains(path)) {
                // Collapse the path and all of its expanded descendants
                for (Iterator<String> iterator = mPathsExpanded.iterator(); iterator.hasNext(); ) {
                    String next = iterator.next();
                    // Matching on path + "/" keeps collapsing "3/7" from also dropping an
                    // unrelated "3/70".
                    if (next.equals(path) || next.startsWith(path + "/")) {
                        iterator.remove();
                    }
                }
            } else {
                mPathsExpanded.add(path);
            }
            // Restarting rebuilds the where clause from the changed set, so rows appear or
            // disappear.
            getLoaderManager().restartLoader(0, null, FamillesTreeFragment.this);
        }
    }

    /**
     * The running sync task; null once it has posted its result.
     */
    private AsyncTask mTask;
    /**
     * Counts occurrences of ch; null or empty gives 0. Index moves one past each hit, so "a/b/c"
     * with '/' gives 2.
     */
    public static int countMatches(String str, char ch) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        int count = 0;
        int index = 0;
        while ((index = str.indexOf(ch, index)) != -1) {
            ++count;
            ++index;
        }
        return count;
    }
}
