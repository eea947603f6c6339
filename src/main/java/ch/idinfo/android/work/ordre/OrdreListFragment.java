/*
 * Shows the orders with a status below 6 from the orders content provider, sorted by start date,
 * and reports a tapped row to the host activity through Callbacks. On first creation it runs
 * IdWebRestSync.ordresForMe in a background task and shows a download text as the empty view
 * meanwhile. The sync menu item runs bonsCompleteOrdres in a second task behind a blocking
 * progress dialog. When the activity was started with an order URI, the matching row is clicked
 * once the first cursor arrives. That click is posted through a Handler message, so it takes the
 * same path as a user tap.
 */
package ch.idinfo.android.work.ordre;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.CompatAsyncTask;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;

public class OrdreListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Implemented by the host activity; onAttach rejects any other host. The Cursor passed is the
     * adapter's own cursor positioned on the chosen row.
     */
    public interface Callbacks
    {
        public void onOrdreSelected(Cursor selection);
    }

    private Callbacks mCallbacks;
    /**
     * Row currently checked in the list, or INVALID_POSITION when none; saved across recreation
     * under ARG_ACTIVATED_POSITION.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private CursorAdapter mAdapter;
    /**
     * Initial download task while it runs; cleared in its onPostExecute and cancelled in
     * onDestroyView if still set.
     */
    private AsyncTask mTask;
    /**
     * Progress dialog of the latest manual sync, kept so onDestroyView can dismiss it if the view
     * goes away mid-sync.
     */
    private ProgressDialog mSyncDlg;

    /**
     * Data URI of the launching intent, whose last path segment is an order id; consumed by the
     * first onLoadFinished.
     */
    private Uri mOrdreInNotif;

    public static OrdreListFragment newInstance()
    {
        return new OrdreListFragment();
    }

    public OrdreListFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mOrdreInNotif = getActivity().getIntent().getData();
        // Without this, onCreateOptionsMenu is never called and the sync item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_ordres, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must exist before the loader starts, since onLoadFinished swaps its cursor
        // into mAdapter.
        setListAdapter(mAdapter = new OrdreListAdapter());
        getLoaderManager().initLoader(0, null, this);

        // First time? Get the list of orders
        if (savedInstanceState == null)
        {
            // Until the task ends, the empty view shows a download message rather than saying
            // there are no orders.
            setEmptyText(getString(R.string.Telechargement));
            mTask = new CompatAsyncTask<Void, Void, String>()
            {
                // The activity is captured when the task is built on the main thread, so the
                // background work does not call getActivity(), which returns null after detach.
                final Context mContext = getActivity();

                @Override
                protected String doInBackground(Void... unused)
                {
                    try
                    {
                        new IdWebRestSync(mContext, this).ordresForMe(false);
                    }
                    catch (Throwable t)
                    {
                        // A failure after cancellation is neither logged nor reported; it falls
                        // through to the no-order text.
                        if (!isCancelled())
                        {
                            Log.e("Work", "Error during sync ordres for me", t);
                            // The returned message becomes the empty text, so a failed download
                            // shows the error where the list would be.
                            return SimpleMessageDialogFragment.message(t);
                        }
                    }

                    return mContext.getString(R.string.AucunOrdre);
                }

                @Override
                protected void onPostExecute(String result)
                {
                    // Cleared so onDestroyView does not cancel a task that has already finished.
                    mTask = null;
                    // The view may already be destroyed when the task ends, and setEmptyText needs
                    // it.
                    if (getView() != null)
                        setEmptyText(result);
                }
            }.executeOnExecutor();
        }
        else
        {
            // A recreated fragment starts no new download and re-checks the restored row.
            setEmptyText(getString(R.string.AucunOrdre));

            if (savedInstanceState.containsKey(ARG_ACTIVATED_POSITION))
                setActivatedPosition(savedInstanceState.getInt(ARG_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a real position is stored, so the containsKey check in onViewCreated skips
        // restoring when nothing was selected.
        if (mActivatedPosition != ListView.INVALID_POSITION)
        {
            // Serialize and persist the activated item position.
            outState.putInt(ARG_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Interrupts the download once the view is gone, since its result would have nowhere to
        // show.
        if (mTask != null)
            mTask.cancel(true);

        if (mSyncDlg != null && mSyncDlg.isShowing())
            mSyncDlg.dismiss();
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        // Throws at attach time, so a wrong host fails at once instead of on the first row tap.
        if (!(activity instanceof Callbacks))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropped so a detached fragment keeps no reference to the activity; onListItemClick needs
        // it set.
        mCallbacks = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The projection order fixes the indexes read elsewhere: 0 _id, 1 status, 2 numero, 3
        // libelle, 4 date_debut, 5 date_fin.
        CursorLoader loader = new CursorLoader(
                getActivity(),
                WorkContract.Ordres.CONTENT_URI,
                new String[]
                {
                        "_id",
                        "status",
                        "numero",
                        "libelle",
                        "date_debut",
                        "date_fin"
                },
                // Only orders whose status is below 6
                "status< ?",
                new String[]
                {
                        Integer.toString(6)
                },
                "date_debut asc"
        );
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> unused, Cursor data)
    {
        // swapCursor returns the old cursor without closing it; the loader owns and closes its
        // cursors.
        mAdapter.swapCursor(data);

        if (mOrdreInNotif != null)
        {
            // For example, a data URI ending in "/42" targets the row whose _id column is 42.
            int targetOrdreId = Integer.parseInt(mOrdreInNotif.getLastPathSegment());
            // Cleared before scanning, so selection happens for the first delivered cursor only,
            // even when no row matches.
            mOrdreInNotif = null;

            // Select the order coming from the notification
            for (int i = 0; i < data.getCount(); ++i)
            {
                if (data.moveToPosition(i))
                {
                    if (data.getInt(0) == targetOrdreId)
                    {
                        // Posted with the position in arg1 and the order id in arg2, so the click
                        // runs after onLoadFinished returns. Every matching row posts one message.
                        mHandler.obtainMessage(0, i, targetOrdreId).sendToTarget();
                    }
                }
            }
        }
    }

    private final Handler mHandler = new OrdreListHandler(this);

    /**
     * Holds the fragment weakly so pending messages do not keep it alive. A message that arrives
     * after the fragment is collected or its view is destroyed is ignored.
     */
    private static class OrdreListHandler extends Handler
    {
        private final WeakReference<OrdreListFragment> mFragment;

        OrdreListHandler(OrdreListFragment fragment)
        {
            mFragment = new WeakReference<OrdreListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            OrdreListFragment fragment = mFragment.get();
            if (fragment == null || fragment.getView() == null)
                return;
            // Builds a row view for the position and clicks it, which goes through onListItemClick
            // like a user tap: the row is checked and the host is notified. arg2 becomes the item
            // id.
            fragment.getListView().performItemClick(
                    fragment.mAdapter.getView(msg.arg1, null, null),
                    msg.arg1, msg.arg2
            );
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> unused)
    {
        // Drops the cursor reference on reset so the adapter never reads a cursor the loader is
        // about to close.
        mAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returning false for other items lets the activity or other fragments handle them.
        if (item.getItemId() == R.id.sync)
        {
            sync();
            return true;
        }
        else
            return false;
    }

    /**
     * Each tap starts a new task; mSyncDlg only refers to the latest one's dialog. Errors come
     * back as the task result and are shown in a dialog.
     */
    private void sync()
    {
        new CompatAsyncTask<Void, Void, Throwable>()
        {
            // The dialog and context are built when sync() is called on the main thread, while the
            // fragment is attached.
            private final ProgressDialog mWaitingDlg = new ProgressDialog(getActivity());
            private final Context mContext = getActivity();

            @Override
            protected void onPreExecute()
            {
                mWaitingDlg.setTitle(getString(R.string.SynchronisationDesOrdres));
                mWaitingDlg.setMessage(getString(R.string.MsgSynchronisationDesOdresEnCoursPatienter));
                mWaitingDlg.setCancelable(false);
                mWaitingDlg.show();
                mSyncDlg = mWaitingDlg;
            }

            @Override
            protected Throwable doInBackground(Void... unused)
            {
                try
                {
                    new IdWebRestSync(mContext, this).bonsCompleteOrdres(false);
                }
                catch (Throwable t)
                {
                    // After cancellation the error is swallowed and null is returned, so no error
                    // dialog appears.
                    if (!isCancelled())
                    {
                        Log.e("Work", "Error during sync ordres for me", t);
                        return t;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Throwable error)
            {
                // onDestroyView may already have dismissed it.
                if (mWaitingDlg.isShowing())
                    mWaitingDlg.dismiss();

                // getFragmentManager() is null once the fragment is detached; in that case the
                // error is not shown.
                if (error != null && getFragmentManager() != null)
                {
                    SimpleMessageDialogFragment.newInstanceForError(error)
                            .show(getFragmentManager(), null);
                }
            }
        }.executeOnExecutor();
    }

    /**
     * INVALID_POSITION unchecks the previously activated row, and any other value checks that row.
     * Either way the value is recorded for onSaveInstanceState.
     */
    private void setActivatedPosition(int pos)
    {
        if (pos == ListView.INVALID_POSITION)
            getListView().setItemChecked(mActivatedPosition, false);
        else
            getListView().setItemChecked(pos, true);
        mActivatedPosition = pos;
    }

    /**
     * Binds each order row from column indexes, so the super constructor gets empty from/to
     * arrays.
     */
    private class OrdreListAdapter extends SimpleCursorAdapter
    {
        public OrdreListAdapter()
        {
            super(
                    getActivity(),
                    R.layout.item_ordre,
                    null,
                    new String[] {},
                    new int[] {},
                    0
            );
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            final int status = cursor.getInt(1);

            // Show the status color as icon background (status 2, which has none, as a transmitted one)
            int mainDrawable = C.ORDRE_STATUS_METADATA_MAP.get(status, C.ORDRE_STATUS_METADATA_MAP.get(3))[1];
            // The lookup with a default makes an unknown status use the entry of status 3.
            view.findViewById(android.R.id.icon).setBackgroundColor(getResources().getColor(mainDrawable));

            // Show the title of the order
            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            text1.setTypeface(null, Typeface.BOLD);
            // Numero and libelle joined by a space; for example "A12" and "Pump" give "A12 Pump".
            text1.setText(cursor.getString(2)+" "+cursor.getString(3));

            // Show dates
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);

            // Columns 4 and 5 hold epoch milliseconds and are converted in the device's default
            // time zone.
            DateTime dateDebut = new DateTime(cursor.getLong(4));
            DateTime dateFin = new DateTime(cursor.getLong(5));
            // Start 08:00 and end 12:30 on the same local day pass the date once plus both times.
            // An order ending on a later day passes two full date-times.
            if (dateDebut.toLocalDate().equals(dateFin.toLocalDate()))
                text2.setText(getString(
                        R.string.LeX0DeX1AX2,
                        dateDebut.toString("dd.MM.yy"),
                        dateDebut.toString("HH:mm"),
                        dateFin.toString("HH:mm")));
            else
                text2.setText(getString(
                        R.string.DeX0AX1,
                        dateDebut.toString("dd.MM.yy HH:mm"),
                        dateFin.toString("dd.MM.yy HH:mm")));
        }
    }

    /**
     * Also reached from OrdreListHandler for the order named in the notification. The adapter
     * cursor is moved to the row before it is handed to the host; if the move fails, the host is
     * not told.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);
        setActivatedPosition(position);
        Cursor cursor = mAdapter.getCursor();
        if (cursor.moveToPosition(position))
            mCallbacks.onOrdreSelected(cursor);
    }

    /**
     * Bundle key for the checked row position.
     */
    private static final String ARG_ACTIVATED_POSITION = "activated_position";
}
