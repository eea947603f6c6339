/*
 * Lists the stored counters of one timbreur and downloads them again on first display, after a
 * recreation that interrupted a download, or on a swipe. A cursor loader reads the counter rows
 * for mTimbreurId from the content provider and feeds CompteursAdapter, which shows each name with
 * its formatted value. A download runs IdWebRestSync.compteursFor on a pool thread, and its result
 * string becomes the list's empty text. mTask is non-null while a download runs, and that state is
 * saved so a recreated fragment knows whether to start one again.
 */
package ch.idinfo.android.presence.compteur;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.presence.C;
import ch.idinfo.android.presence.R;
import ch.idinfo.android.presence.provider.IdWebRestSync;
import ch.idinfo.android.presence.provider.PresenceContract;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class CompteurFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read from the arguments in onCreate, defaulting to 0 when the "timbreurId" key is missing;
     * it filters both the loader query and the download.
     */
    private int mTimbreurId;
    private TextView mEmptyText;
    private SwipeRefreshLayout mSwipeContainer;
    private CompteursAdapter mAdapter;
    /**
     * Running download, or null; saved as the "fetching" flag and cancelled when the view goes
     * away.
     */
    private AsyncTask mTask;

    /**
     * Arguments are used instead of constructor parameters so the id survives when the system
     * recreates the fragment.
     */
    public static CompteurFragment newInstance(int timbreurId) {
        CompteurFragment compteurs = new CompteurFragment();
        Bundle args = new Bundle(2);
        args.putInt("timbreurId", timbreurId);
        compteurs.setArguments(args);
        return compteurs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTimbreurId = getArguments().getInt("timbreurId", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_compteurs, container, false);
        mEmptyText = (TextView)layout.findViewById(android.R.id.empty);
        mSwipeContainer = (SwipeRefreshLayout) layout.findViewById(R.id.swipeContainer);
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchCompteurs();
            }
        });
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setEmptyView(mEmptyText);

        mAdapter = new CompteursAdapter();
        setListAdapter(mAdapter);

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.initLoader(0, null, this);

        // A first creation downloads, and so does a recreation that interrupted a download.
        // Otherwise the loader shows the rows already stored, so the empty text skips "downloading".
        if (savedInstanceState == null || savedInstanceState.getBoolean("fetching")) {
            fetchCompteurs();
        } else {
            setEmptyText(getString(R.string.AucunCompteur));
        }
    }

    private void fetchCompteurs() {
        setEmptyText(getString(R.string.Telechargement));
        // The task returns the text for the empty view: the no-counter string on success, or the
        // error message on failure.
        mTask = new AsyncTask<Void, Void, String>() {
            // Captured on the main thread when the task is built, so the background code does not
            // call getActivity() while the fragment may be detaching.
            final Context mContext = getActivity();

            @Override
            protected String doInBackground(Void... params) {
                try {
                    new IdWebRestSync(mContext, this).compteursFor(mTimbreurId);
                } catch (Throwable t) {
                    // A failure after cancel(true) comes from the interrupt, so it is neither
                    // logged nor reported and falls through to the no-counter text.
                    if (!isCancelled()) {
                        Log.e("Presence", "Error during sync compteurs for " + mTimbreurId, t);
                        return SimpleMessageDialogFragment.message(t);
                    }
                }
                return mContext.getString(R.string.AucunCompteur);
            }

            @Override
            protected void onPostExecute(String message) {
                mTask = null;
                // The view may have been destroyed while downloading; mSwipeContainer and
                // mEmptyText then belong to a dead layout.
                if (getView() != null) {
                    mSwipeContainer.setRefreshing(false);
                    setEmptyText(message);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fetching", mTask != null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AsyncTask task = mTask;
        if (task != null) {
            // true interrupts the worker thread, which doInBackground treats as a silent
            // cancellation.
            task.cancel(true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)  {
        // Column order is fixed: bindView reads index 2 as valeur and 3 as valeur_date, so
        // changing the projection breaks the display.
        return new CursorLoader(getActivity(), PresenceContract.Compteurs.CONTENT_URI, new String[] {
                        "_id", "nom", "valeur", "valeur_date" },
                "timbreur_id = ?",
                new String[] { Integer.toString(mTimbreurId) },
                "nom asc"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes its cursors.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void setEmptyText(CharSequence text) {
        mEmptyText.setText(text);
    }

    /**
     * Puts the name in the second line of each item and builds the first line itself from the
     * value and optional date.
     */
    private class CompteursAdapter extends SimpleCursorAdapter {

        public CompteursAdapter() {
            super(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[] { "nom" }, new int[] { android.R.id.text2 }, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            // valeur is a duration in milliseconds; for example 5400000 becomes a period of 1 hour
            // 30 minutes before C.TIME_FORMATTER prints it.
            StringBuilder valeur = new StringBuilder(
                C.TIME_FORMATTER.print(new Duration(cursor.getLong(2)).toPeriod()));
            // A null date leaves only the duration; otherwise the date, in milliseconds, is turned
            // into a local date in the default zone and printed as day.month.year.
            if (!cursor.isNull(3)) {
                valeur.append(' ').append(getString(R.string.au)).append(' ')
                        .append(new LocalDate(cursor.getLong(3)).toString("dd.MM.yyyy"));
            }

            TextView valeurView = view.findViewById(android.R.id.text1);
            valeurView.setText(valeur);
        }
    }
}
