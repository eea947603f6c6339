/*
 * Shows a bon's activities and expenses in two child list fragments. A header line gives the bon's
 * total duration plus the summed real and billed durations. Between onStart and onStop, one
 * content observer on activities and bons recomputes the header off the main thread. The menu
 * items launch a task search, and the chosen task is inserted as a new activity row and opened in
 * an edit dialog. Rows tapped in either child list open the same dialog.
 */
package ch.idinfo.android.work.bon.activite;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.CompatAsyncTask;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class BonDetailActivitesFraisFragment extends Fragment
        implements BonDetailActivitesFragment.Callbacks {

    public static BonDetailActivitesFraisFragment newInstance(Uri uri) {
        BonDetailActivitesFraisFragment fragment = new BonDetailActivitesFraisFragment();
        Bundle arguments = new Bundle(1);
        arguments.putParcelable("uri", uri);
        fragment.setArguments(arguments);
        return fragment;
    }

    private Uri mUri;

    /**
     * This is filled by getDossierId on the first successful lookup; null means it is not resolved
     * yet.
     */
    private Integer mDossierId;

    private View mFraisContainer;
    private TextView mBonDuree;
    private TextView mActivitesTotaux;

    /**
     * A single observer is registered on two URIs, and one unregister call removes both
     * registrations.
     */
    private ContentObserver mActivitesTotauxObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUri = getArguments().getParcelable("uri");

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_bon_activites, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View container_view = inflater.inflate(R.layout.fragment_bon_detail_activites_frais_split, container, false);

        mFraisContainer = container_view.findViewById(R.id.container2);
        mBonDuree = container_view.findViewById(R.id.bonDuree);
        mActivitesTotaux = container_view.findViewById(R.id.activitesTotaux);

        // Children are added only on first creation, because after recreation the child fragment
        // manager restores them itself.
        if (savedInstanceState == null) {
            // The bon id is the second path segment of the argument URI.
            int bonId = Integer.parseInt(mUri.getPathSegments().get(1));

            // Container 1 holds ordinary activities and container 2 holds expenses. Both report to
            // this fragment, since it is their parent and implements Callbacks.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container1, BonDetailActivitesFragment.newInstance(bonId, false))
                    .replace(R.id.container2, BonDetailActivitesFragment.newInstance(bonId, true))
                    .commit();
        }

        return container_view;
    }

    @Override
    public void onStart() {
        super.onStart();

        getContext().getContentResolver().registerContentObserver(WorkContract.BonActivites.CONTENT_URI,
                true,
                mActivitesTotauxObserver = new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        refreshActivitesTotaux();
                    }

                    // The observer also opts in to self-change notifications, so such changes
                    // still refresh the header.
                    @Override
                    public boolean deliverSelfNotifications() {
                        return true;
                    }
                });
        // The same observer watches bons too, so an edit to the bon's dates also refreshes the
        // duration part.
        getContext().getContentResolver().registerContentObserver(WorkContract.Bons.CONTENT_URI,
                true,
                mActivitesTotauxObserver);

        // This is the initial fill, since registering the observer does not call onChange by
        // itself.
        refreshActivitesTotaux();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mActivitesTotauxObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mActivitesTotauxObserver);
        }
    }

    private void refreshActivitesTotaux() {
        // The queries run off the main thread. The result holds the bon duration text, or null
        // when it was not computed, followed by the totals text. The activity is taken here: the
        // fragment may be detached (device rotated) before the task runs, and getActivity() is
        // null then.
        final Activity activity = getActivity();
        new CompatAsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... params) {
                String text1 = null;
                String text2;

                // The bon duration is only computed here when it was not set through setBonDuree
                if (mBonDuree.getTag() == null) {
                    Cursor cursor = activity.getContentResolver().query(mUri,
                            new String[]{"date_debut", "date_fin"},
                            null,
                            null,
                            null);
                    try {
                        if (cursor.moveToFirst()) {
                            DateTime debut = new DateTime(cursor.getLong(0));
                            DateTime fin = new DateTime(cursor.getLong(1));
                            // date_debut and date_fin are read as epoch milliseconds for DateTime.
                            // For example, 08:00 to 10:15 gives 2 hours 15 minutes. Portrait uses
                            // the shorter label, and the trailing " | " joins this text to the
                            // totals shown next to it.
                            text1 = activity.getString(Screens.isPortait(activity) ?
                                                       R.string.Tot_ :
                                                       R.string.DureeTotal_) +
                                    ' ' +
                                    C.TIME_FORMATTER.print(new Duration(debut, fin).toPeriod()) +
                                    " | ";
                        } else {
                            throw new IllegalStateException("Cannot find " + mUri);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // The sums cover every activity of the bon, expenses included, because the
                // selection filters only on bon_id.
                Cursor cursor = activity.getContentResolver().query(WorkContract.BonActivites.CONTENT_URI,
                        new String[]{"sum(duree_reelle)",
                                "sum(duree_facturee)"},
                        "bon_id = ?",
                        new String[]{mUri.getPathSegments().get(1)},
                        null);
                try {
                    if (cursor.moveToFirst()) {
                        // The sums are minutes. For example, 45 real and 30 billed become periods
                        // of 45 and 30 minutes.
                        Duration duree = Duration.standardMinutes(cursor.getInt(0));
                        Duration dureeFacturee = Duration.standardMinutes(cursor.getInt(1));
                        String facture = activity.getString(Screens.isPortait(activity) ?
                                                            R.string.fact_ :
                                                            R.string.facturee_);
                        text2 = activity.getString(R.string.reelle_) +
                                ' ' +
                                C.TIME_FORMATTER.print(duree.toPeriod()) +
                                " | " + facture + ' ' +
                                C.TIME_FORMATTER.print(dureeFacturee.toPeriod());
                    } else {
                        throw new IllegalStateException("Cannot find " + mUri);
                    }
                } finally {
                    cursor.close();
                }

                return new String[]{text1, text2};
            }

            @Override
            protected void onPostExecute(String[] result) {
                super.onPostExecute(result);

                // A null first entry means setBonDuree already set the text, so the view keeps it.
                if (result[0] != null) {
                    mBonDuree.setText(result[0]);
                }

                mActivitesTotaux.setText(result[1]);
            }
        }.execute();
    }

    /**
     * Sets the header duration from a caller-supplied value and tags the view. After that,
     * refreshes skip querying the bon's dates. Nothing in this class clears the tag.
     */
    public void setBonDuree(Duration duree) {
        String text = getString(Screens.isPortait(getContext()) ?
                                R.string.Tot_ :
                                R.string.DureeTotal_);
        mBonDuree.setText(text + ' ' + C.TIME_FORMATTER.print(duree.toPeriod()) + " | ");
        mBonDuree.setTag(Boolean.TRUE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Request code 0 adds an ordinary activity and 1 adds an expense; onActivityResult turns
        // the code back into the frais flag.
        if (itemId == R.id.add) {
            startActivityForResult(new Intent(getActivity(), TacheSearchActivity.class)
                    .putExtra("dossierId", getDossierId()),
                    0);
            return true;
        } else if (itemId == R.id.add_frais) {
            startActivityForResult(new Intent(getActivity(), TacheSearchActivity.class)
                    .putExtra("dossierId", getDossierId())
                    .putExtra("frais", true),
                    1);
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled search inserts nothing.
        if (resultCode == Activity.RESULT_OK) {
            ContentValues values = new ContentValues(4);

            // The new row starts with an empty objet and zero real duration, which the dialog
            // opened below lets the user edit.
            values.put("bon_id", Integer.parseInt(mUri.getLastPathSegment()));
            // The search result's data URI identifies the chosen task by its last path segment.
            values.put("tache_id", Integer.parseInt(data.getData().getLastPathSegment()));
            values.put("objet", "");
            values.put("duree_reelle", 0);
            values.put("frais", requestCode == 1);

            Uri uri = getActivity().getContentResolver()
                    .insert(WorkContract.BonActivites.CONTENT_URI, values);

            String nom;
            // The task name is read back to give the edit dialog its label, and a missing task
            // throws.
            Cursor cursor = getActivity().getContentResolver().query(data.getData(),
                    new String[]{"nom"},
                    null,
                    null,
                    null);
            try {
                if (cursor.moveToFirst()) {
                    nom = cursor.getString(0);
                } else {
                    throw new IllegalStateException("Cannot find " + data.getData());
                }
            } finally {
                cursor.close();
            }

            // The dialog edits the row through the URI returned by insert.
            BonDetailActiviteObjetDureeDialog.newInstance(uri, nom)
                    .show(getFragmentManager(), null);
        }
    }

    @Override
    public void onLoadFinished(boolean frais, int activitesCount) {
        // Only the expense list on a phone toggles its container. A count of 0 hides it (GONE) and
        // a count of 3 shows it (VISIBLE).
        if (frais && Screens.isPhone(getActivity())) {
            mFraisContainer.setVisibility(activitesCount > 0 ?
                                          View.VISIBLE :
                                          View.GONE);
        }
    }

    @Override
    public void onActiviteSelected(Cursor c) {
        // The child list has positioned the cursor on the tapped row. Indices 0 to 7 follow the
        // projection in BonDetailActivitesFragment.onCreateLoader: id, task name, objet, resume,
        // real and billed minutes, mention_prix_id and code_suivi_id.
        BonDetailActiviteObjetDureeDialog.newInstance(
                ContentUris.withAppendedId(WorkContract.BonActivites.CONTENT_URI, c.getInt(0)),
                c.getString(1),
                c.getString(2),
                c.getString(3),
                c.getLong(4),
                c.getLong(5),
                c.getInt(6),
                c.getInt(7))
                .show(getFragmentManager(), null);
    }

    /**
     * Finds the bon's dossier. It reads dossier_id directly when the bon has no ordre, otherwise
     * it reads the linked ordre's dossier_id. After the first success the cached value is returned
     * without querying.
     */
    private int getDossierId() {
        if (mDossierId == null) {
            Cursor cursor = getActivity().getContentResolver()
                    .query(mUri,
                            new String[]{"ordre_id", "dossier_id"},
                            null,
                            null,
                            null);

            try {
                // A null cursor or an empty result both mean the bon is missing, and both throw.
                if (cursor == null || !cursor.moveToFirst()) {
                    throw new IllegalStateException("Cannot find " + mUri);
                }

                // A NULL ordre_id means the bon belongs directly to a dossier.
                if (cursor.isNull(0)) {
                    mDossierId = cursor.getInt(1);
                } else {
                    // Otherwise the ordre row is looked up by id, and its own dossier_id is used.
                    Uri uri = ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, cursor.getInt(0));

                    Cursor ordreCursor = getActivity().getContentResolver()
                            .query(uri,
                                    new String[]{"dossier_id"},
                                    null,
                                    null,
                                    null);
                    try {
                        if (ordreCursor == null || !ordreCursor.moveToFirst()) {
                            throw new IllegalStateException("Cannot find " + uri);
                        }

                        mDossierId = ordreCursor.getInt(0);
                    } finally {
                        if (ordreCursor != null) {
                            ordreCursor.close();
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return mDossierId;
    }

}
