/*
 * Shows the contacts of one identity as a list, fed by a CursorLoader over the
 * contacts-joined-with-addresses URI, filtered by identite_id and sorted by name. On first
 * creation it also starts a background sync for that identity. While the sync runs, the empty text
 * reads as a download message. When it ends, the empty text becomes the error message or the
 * no-contact text. Rows reach the list only through the loader. A tap passes the positioned cursor
 * to a Callbacks host: the parent fragment if it implements the interface, otherwise the activity.
 * The activated position is kept across recreation through the saved state.
 */
package ch.idinfo.android.work.client;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

public class ContactsOfIdtFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Interface des callbacks
     */
    public interface Callbacks {
        /**
         * Receives the adapter's own cursor, already moved to the tapped row; columns follow the
         * projection in onCreateLoader, so index 0 is the contact id and index 1 the address id.
         */
        void onContactSelected(Cursor contact);
    }

    private boolean mActivateOnItemClick;
    private int mIdentiteId;

    private Callbacks mCallbacks;
    /**
     * INVALID_POSITION means no row is activated; only other values are written to the saved
     * state.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private ContactsOfIdtAdapter mAdapter;
    /**
     * Kept so onDestroyView can cancel the sync; onPostExecute sets it back to null, so a non-null
     * value means the task has not delivered its result.
     */
    private AsyncTask mTask;

    /**
     * Values go through the arguments bundle so they survive fragment recreation; onCreate reads
     * them back with the same keys.
     */
    public static ContactsOfIdtFragment newInstance(boolean activateOnItemClick, int identiteId) {
        final ContactsOfIdtFragment fragment = new ContactsOfIdtFragment();
        final Bundle args = new Bundle(2);
        args.putBoolean("activateOnItemClick", activateOnItemClick);
        args.putInt("identiteId", identiteId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivateOnItemClick = getArguments().getBoolean("activateOnItemClick");
        mIdentiteId = getArguments().getInt("identiteId");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new ContactsOfIdtAdapter();
        setListAdapter(mAdapter);
        setActivateOnItemClick(mActivateOnItemClick);

        // Loader id 0 is the only loader; initLoader reconnects to an existing loader after
        // recreation instead of querying again.
        getLoaderManager().initLoader(0, null, this);

        // The sync runs only on a fresh start; after recreation the list relies on the loader and
        // shows the no-contact text directly.
        if (savedInstanceState == null) {
            setEmptyText(getString(R.string.Telechargement));

            mTask = new CompatAsyncTask<Void, Void, String>() {
                // The activity is captured on the UI thread when the task is built, so
                // doInBackground never calls getActivity() from the worker thread.
                final Context mContext = getActivity();
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        new IdWebRestSync(mContext, this).contactsFor(mIdentiteId);
                    } catch (Throwable t) {
                        // Failures after cancellation are ignored and fall through to the normal
                        // return; other failures are logged and their message becomes the empty
                        // text.
                        if (!isCancelled()) {
                            Log.e("Work", "Error during sync contacts for identiteId="+mIdentiteId, t);
                            return SimpleMessageDialogFragment.message(t);
                        }
                    }
                    // Returned after a successful sync too, so once downloading ends an empty list
                    // says there are no contacts.
                    return mContext.getString(R.string.AucunContact);
                }

                @Override
                protected void onPostExecute(String message) {
                    mTask = null;
                    // The view may already be destroyed when the task finishes; setEmptyText needs
                    // the list view to exist.
                    if (getView() != null) {
                        setEmptyText(message);
                    }
                }
            }.executeOnExecutor();

        } else {
            setEmptyText(getString(R.string.AucunContact));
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

        // The parent fragment is checked first so the list works when nested, as inside
        // ContactsTelecomsOfIdtFragment; otherwise the context must implement Callbacks, or the
        // rethrown exception names it.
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
        // Projection order fixes the column indexes used elsewhere: 0 contacts._id, 1
        // adresses._id, 2 nom, 3 fonctions; for identity 42 the single selection argument is "42".
        return new CursorLoader(getActivity(), WorkContract.ContactsJoinAdresses.CONTENT_URI,
                new String[]{
                        "contacts._id",
                        "adresses._id",
                        "nom",
                        "fonctions"
                },
                "contacts.identite_id = ?", new String[] {
                Integer.toString(mIdentiteId)
        }, "nom asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor replaces the adapter's cursor without closing the old one; the loader manages
        // the cursors it delivers.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    private void setActivateOnItemClick(boolean activateOnItemClick) {
        // Single choice mode lets the activated row layout highlight the checked item.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    private class ContactsOfIdtAdapter extends SimpleCursorAdapter {

        public ContactsOfIdtAdapter() {
            // Starts without a cursor until onLoadFinished; nom goes to text1 and fonctions to
            // text2, and flags 0 register no content observer on the cursor.
            super(getActivity(), android.R.layout.simple_list_item_activated_2, null,
                    new String[]{
                            "nom",
                            "fonctions"
                    }, new int[]{
                    android.R.id.text1,
                    android.R.id.text2
            }, 0);
        }
    }

    private void setActivatedPosition(int position) {
        // For INVALID_POSITION the previously activated row is unchecked instead, since there is
        // no new row to check.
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
        final Cursor cursor = mAdapter.getCursor();
        // moveToPosition returns false for a position outside the cursor, and then no callback is
        // made.
        if (cursor.moveToPosition(position)) {
            mCallbacks.onContactSelected(cursor);
        }
    }
}
