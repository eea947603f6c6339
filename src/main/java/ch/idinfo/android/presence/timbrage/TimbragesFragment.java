/*
 * Lists one day's punches for the current timbreur from the content provider through a
 * CursorLoader. A background AsyncTask downloads that day from the server into the provider. The
 * day arrives as milliseconds in the arguments from newInstance. mTask is non-null while a
 * download runs. That state is saved as "fetching" so a download interrupted by recreation
 * restarts, and onDestroyView cancels it. A swipe refresh also syncs the day and week hour
 * summary. Rows are coloured by whether they exist on the server and whether their day is past the
 * timbreur's valid day.
 */
package ch.idinfo.android.presence.timbrage;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.presence.Application;
import ch.idinfo.android.presence.R;
import ch.idinfo.android.presence.provider.IdWebRestSync;
import ch.idinfo.android.presence.provider.PresenceContract;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class TimbragesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private TimbragesAdapter mAdapter;
    private SwipeRefreshLayout mSwipeContainer;
    private TextView mEmptyText;
    private AsyncTask mTask;

    private LocalDate mJour;
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /* Fabrication */

    public static TimbragesFragment newInstance(long jour)
    {
        TimbragesFragment fragment = new TimbragesFragment();
        Bundle args = new Bundle(1);
        // The day is kept as a long in the arguments so it survives recreation; onCreate turns it
        // back into a LocalDate.
        args.putLong("jour", jour);
        fragment.setArguments(args);
        return fragment;
    }

    private Application getApplication()
    {
        return (Application) getActivity();
    }

    /* Cycle de vie */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The arguments are read without a check, so the fragment must be created through
        // newInstance.
        mJour = new LocalDate(getArguments().getLong("jour"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_timbrages, container, false);
        mEmptyText = (TextView) view.findViewById(android.R.id.empty);

        mSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                fetchTimbrages(true);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        getListView().setEmptyView(mEmptyText);
        // The adapter is created before initLoader because onLoadFinished swaps its cursor.
        setListAdapter(mAdapter = new TimbragesAdapter());
        setActivateOnItemClick(true);
        getLoaderManager().initLoader(0, null, this);

        // Charge initial
        if (savedInstanceState == null)
            fetchTimbrages(false);

        // Récupère la position d'activation en cas de changement d'orientation
        else
        {
            // After a configuration change the rows are still in the provider, so a download runs
            // again only if one was interrupted; otherwise only the empty text is restored.
            if (savedInstanceState.getBoolean("fetching"))
                fetchTimbrages(false);
            else
                setEmptyText(getString(R.string.AucunTimbrage));
            if (savedInstanceState.containsKey("activated_position"))
                setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }
    }

    /**
     * When all is true, the day and week hour summary is synced too. A swipe passes true; the
     * initial and restarted loads pass false.
     */
    private void fetchTimbrages(final boolean all)
    {
        // The downloading message stays as the empty text until onPostExecute replaces it.
        setEmptyText(getString(R.string.Telechargement));
        mTask = new AsyncTask<Void, Void, String>() {
            final Context mContext = getActivity();

            @Override
            protected String doInBackground(Void... params)
            {
                IdWebRestSync sync = new IdWebRestSync(mContext, this);
                int timbreurId = getApplication().getTimbreurId();

                // Timbrages du jour
                try
                {
                    sync.timbragesFor(timbreurId, mJour);
                }
                catch (Throwable t)
                {
                    // An exception after cancellation is swallowed, and execution continues to the
                    // summary step and the default result.
                    if (!isCancelled())
                    {
                        Log.e("Presence", "Error during sync timbrages for " + timbreurId + "/" + mJour, t);
                        // A failure of the day sync returns its message, which becomes the empty
                        // text, and skips the summary sync.
                        return SimpleMessageDialogFragment.message(t);
                    }
                }

                // Resume jour
                if (all)
                {
                    try
                    {
                        sync.heuresJourSemaineFor(timbreurId, mJour);
                    }
                    catch (Throwable t)
                    {
                        // Summary sync errors are only logged and do not change the result.
                        if (!isCancelled())
                            Log.e("Presence", "Error during syncing heures of jour and semaine for " + timbreurId + "/" + mJour, t);
                    }
                }

                // This is the text shown when the list has no rows.
                return mContext.getString(R.string.AucunTimbrage);
            }

            @Override
            protected void onPostExecute(String error)
            {
                // Clearing mTask makes onSaveInstanceState record fetching as false from now on.
                mTask = null;
                // With no view, mSwipeContainer and mEmptyText belong to a destroyed layout, so
                // nothing is updated.
                if (getView() != null)
                {
                    // The spinner is stopped for every fetch, whether or not a swipe started it.
                    mSwipeContainer.setRefreshing(false);
                    setEmptyText(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION)
            outState.putInt("activated_position", mActivatedPosition);
        outState.putBoolean("fetching", mTask != null);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // cancel(true) also interrupts the worker thread, which the catch blocks handle through
        // isCancelled.
        if (mTask != null)
            mTask.cancel(true);
    }

    /* Loaders */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // jour_heure is in Unix seconds, and SQLite's date(..., 'unixepoch', 'localtime') gives the
        // local day as yyyy-MM-dd, compared to LocalDate's ISO text. bindView depends on the column order:
        // id_server at 1, jour_heure at 2, nom at 3.
        return new CursorLoader(getActivity(), ContentUris.withAppendedId(PresenceContract.TimbragesJoinFonctions.CONTENT_URI_OF, getApplication().getTimbreurId()),
                new String[] { "timbrages._id", "id_server", "jour_heure", "nom" },
                "date(jour_heure, 'unixepoch', 'localtime') = ?", new String[] { mJour.toString() }, "jour_heure asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The adapter takes the loader's cursor; the loader keeps ownership of the old one.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        mAdapter.swapCursor(null);
    }

    /* La vrai vie du fragment dans une liste */

    private void setActivateOnItemClick(boolean activateOnItemClick)
    {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position)
    {
        // INVALID_POSITION unchecks the previously activated row instead of checking a new one.
        if (position == ListView.INVALID_POSITION)
            getListView().setItemChecked(mActivatedPosition, false);
        else
            getListView().setItemChecked(position, true);

        mActivatedPosition = position;
    }

    @Override
    public void setEmptyText(CharSequence emptyText)
    {
        // The text goes to the TextView from this fragment's own layout, which onViewCreated made
        // the list's empty view.
        mEmptyText.setText(emptyText);
    }

    /**
     * Elément de la liste
     */
    private class TimbragesAdapter extends SimpleCursorAdapter
    {
        public TimbragesAdapter()
        {
            // The from and to arrays are empty, so super.bindView maps no columns and the cursor
            // starts as null until the loader delivers one. All binding is done in bindView.
            super(getActivity(), R.layout.item_timbrage, null, new String[0], new int[0], 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            super.bindView(view, context, cursor);

            // Column 2 is jour_heure in Unix seconds.
            DateTime jourHeure = DbUtils.fromUnixTime(cursor.getLong(2));

            // Details du timbrage
            int color;
            // A null id_server marks a punch not yet on the server. For a server punch, isAfter is
            // strict: with valid day the 10th, a punch on the 11th is server_invalid and one on
            // the 10th is server_valid.
            if (cursor.isNull(1))
                color = R.color.local;

            else if (jourHeure.toLocalDate().isAfter(getApplication().getTimbreurJourValide()))
                color = R.color.server_invalid;

            else
                color = R.color.server_valid;

            // The text shows the time then the function name, such as "08:05 " followed by nom.
            view.findViewById(android.R.id.icon).setBackgroundColor(getResources().getColor(color));
            ((TextView) view.findViewById(android.R.id.text1)).setText(jourHeure.toString("HH:mm") + ' ' + cursor.getString(3));
        }
    }
}
