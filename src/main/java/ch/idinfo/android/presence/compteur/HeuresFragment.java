/*
 * Shows the current day's and week's presence and work durations for the host's timbreur and day
 * in one TextView. Two loaders (id 1 for the day, 2 for the week) read the newest stored Heures
 * row for each period and keep it in a field; every load or reset calls updateHeures to rebuild
 * the text from both fields. While resumed, a single-thread scheduler runs this fragment's run()
 * once a minute, starting at once, to sync both periods from the server in the background.
 */
package ch.idinfo.android.presence.compteur;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.presence.Application;
import ch.idinfo.android.presence.C;
import ch.idinfo.android.presence.R;
import ch.idinfo.android.presence.provider.IdWebRestSync;
import ch.idinfo.android.presence.provider.PresenceContract;
import ch.idinfo.rest.presence.Heures;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class HeuresFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, Runnable {

    private TextView mHeures;
    private Heures mHeuresJour;
    private Heures mHeuresSemaine;
    private ScheduledExecutorService mSyncHeuresScheduler;

    /**
     * The hosting activity must be of type Application, or this cast throws ClassCastException.
     */
    private Application getApplication() {
        return (Application)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_heures, container, false);
        mHeures = layout.findViewById(R.id.heures);
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.initLoader(1, null, this);
        loaderManager.initLoader(2, null, this);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new scheduler is created on each resume because the one from onPause has been shut
        // down and cannot be reused.
        mSyncHeuresScheduler = Executors.newSingleThreadScheduledExecutor();
        mSyncHeuresScheduler.scheduleAtFixedRate(this, 0, 1, TimeUnit.MINUTES);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops future runs; a sync already in progress is not interrupted and finishes on its
        // own.
        mSyncHeuresScheduler.shutdown();
        mSyncHeuresScheduler = null;
    }

    @Override
    public void run() {
        int timbreurId = getApplication().getTimbreurId();
        LocalDate jour = getApplication().getJour();
        // Everything is caught because an exception escaping a scheduleAtFixedRate task would
        // silently cancel all later runs.
        try {
            new IdWebRestSync(getContext(), null)
                    .heuresJourSemaineFor(timbreurId, jour);
        } catch (Throwable t) {
            Log.e("Presence", "Error during scheduled syncing heures of jour and semaine for " + timbreurId + '/' + jour, t);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)  {
        LocalDate du = getApplication().getJour();
        LocalDate au;
        // For id 2 the range is the Monday to Sunday week (Joda days 1 to 7) around the day; a
        // Wednesday, for example, gives du as that week's Monday and au as the following Sunday.
        if (id == 1) {
            au = du;
        } else {
            du = du.withDayOfWeek(1);
            au = du.withDayOfWeek(7);
        }

        // du and au are stored as Unix seconds; SQLite's date() turns them into yyyy-MM-dd, the
        // same form as LocalDate.toString(). The descending _id sort makes the first row the
        // newest one.
        return new CursorLoader(getContext(), PresenceContract.Heures.CONTENT_URI, new String[] {
                        "error", "presence", "travail" },
                "timbreur_id = ? and date(du, 'unixepoch') = ? and date(au, 'unixepoch') = ?",
                new String[] { Integer.toString(getApplication().getTimbreurId()), du.toString(), au.toString() },
                "_id desc"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Heures heures = null;
        // An empty cursor leaves heures null, which updateHeures shows as no data for that period;
        // column indexes follow the loader projection.
        if (data.moveToFirst()) {
            heures = new Heures();
            heures.setError(data.getInt(0));
            heures.setPresence(new Duration(data.getLong(1)));
            heures.setTravail(new Duration(data.getLong(2)));
        }
        if (loader.getId() == 1) {
            mHeuresJour = heures;
        } else {
            mHeuresSemaine = heures;
        }

        updateHeures();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 1) {
            mHeuresJour = null;
        } else {
            mHeuresSemaine = null;
        }

        updateHeures();
    }

    private void updateHeures() {
        String heuresJour = null;
        boolean error = false;
        // An error value of 1 replaces the durations with the message that the entry and exit
        // sequence was not respected.
        if (mHeuresJour != null) {
            if (mHeuresJour.getError() == 1) {
                heuresJour = getString(R.string.JourSequenceEntreeSortieNonRespectee);
                error = true;
            } else {
                heuresJour = getString(R.string.JourX0PresenceX1Travail,
                        C.TIME_FORMATTER.print(mHeuresJour.getPresence().toPeriod()),
                        C.TIME_FORMATTER.print(mHeuresJour.getTravail().toPeriod()));
            }
        }

        // The week is not shown when the day has an error
        String heuresSemaine = null;
        if (mHeuresSemaine != null && !error) {
            if (mHeuresSemaine.getError() == 1) {
                heuresSemaine = getString(R.string.SemaineSequenceEntreeSortieNonRespectee);
            } else {
                heuresSemaine = getString(R.string.SemaineX0PresenceX1Travail,
                    C.TIME_FORMATTER.print(mHeuresSemaine.getPresence().toPeriod()),
                    C.TIME_FORMATTER.print(mHeuresSemaine.getTravail().toPeriod()));
            }
        }

        // With both texts present, a phone in portrait puts the week on a second line; other
        // screens join them with " | " on one line.
        if (heuresJour == null && heuresSemaine == null) {
            mHeures.setText(R.string.AucuneDureePresenceTravail);
        } else if (heuresJour == null) {
            mHeures.setText(heuresSemaine);
        } else if (heuresSemaine == null) {
            mHeures.setText(heuresJour);
        } else if (Screens.isPhonePortait(getContext())) {
            mHeures.setText(heuresJour + '\n' + heuresSemaine);
        } else {
            mHeures.setText(heuresJour + " | " + heuresSemaine);
        }
    }
}
