/*
 * Shows the general details of one ordre in a form. onCreateView inflates the layout and starts a
 * background task. The task reads the ordre row, formats its fields into display strings and, when
 * the ordre is linked to a machine, looks up that machine's identification. onPostExecute copies
 * the strings into the text views and flips the loading switcher to show them. The ten-slot result
 * array links query to binding, so a new field must use the same index on both sides.
 */
package ch.idinfo.android.work.ordre;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

import org.joda.time.DateTime;

public class InfosOfOrdreFragment extends Fragment {

    /**
     * Factory method creating the fragment for the given ordre.
     */
    public static InfosOfOrdreFragment newInstance(int ordreId) {
        // The ordre id is stored in the arguments, so the fragment can be recreated without the
        // caller.
        InfosOfOrdreFragment instance = new InfosOfOrdreFragment();

        Bundle args = new Bundle(1);
        args.putInt(ARG_ORDRE_ID, ordreId);
        instance.setArguments(args);

        return instance;
    }

    private final static String ARG_ORDRE_ID = "ordreId";

    /**
     * Read from the arguments in onCreate. It builds the ordre URI in the background query.
     */
    private int mOrdreId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOrdreId = getArguments().getInt(ARG_ORDRE_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ordre_general, container, false);
        // The application context is used by the background task, so the queries do not depend on
        // an activity that may be gone by the time they run.
        final Context appContext = getActivity().getApplicationContext();

        AsyncTask<Void, Void, Object[]> task = new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                // Slots: 0 numero and libelle, 1 planning text, 2 description, 3 dossier, 4
                // client, 5 origin address, 6 delivery address, 7 remarque, 8 employee, 9 machine
                // identification or null.
                Object[] returnValue = new Object[10];
                Uri ordreUri = ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, mOrdreId);

                /*
                 * Load ordre scalar attributes
                 */
                Cursor cursor = appContext.getContentResolver().query(
                        ordreUri,
                        new String[]{
                                "numero",
                                "libelle",
                                "date_debut",
                                "date_fin",
                                "description",
                                "dossier_numero",
                                "dossier_titre",
                                "client_nom_affiche",
                                "adresse_origine",
                                "adresse_livraison",
                                "remarque",
                                "employe_nom_affiche",
                                "article_unique_id"},
                        null,
                        null,
                        null);
                Integer articleUniqueId;
                try {
                    // An id with no ordre row is treated as an error: the task throws instead of
                    // returning partial data.
                    if (!cursor.moveToFirst()) {
                        throw new IllegalStateException("Cannot find " + ordreUri);
                    }
                    returnValue[0] = (cursor.getString(0)) + " : " + cursor.getString(1);
                    // Start and end are read as epoch milliseconds and turned into DateTime values
                    // in the default time zone.
                    final DateTime dateDebut = new DateTime(cursor.getLong(2));
                    final DateTime dateFin = new DateTime(cursor.getLong(3));
                    // If both fall on the same local day, the date appears once, followed by two
                    // times; for example, 08:00 to 12:30 passes the date, "08:00" and "12:30".
                    // Otherwise both values are formatted as full dd.MM.yy HH:mm.
                    if (dateDebut.toLocalDate().equals(dateFin.toLocalDate())) {
                        returnValue[1] = appContext.getString(R.string.LeX0DeX1AX2, dateDebut.toString("dd.MM.yy"), dateDebut.toString("HH:mm"), dateFin.toString("HH:mm"));
                    } else {
                        returnValue[1] = appContext.getString(R.string.DeX0AX1, dateDebut.toString("dd.MM.yy HH:mm"), dateFin.toString("dd.MM.yy HH:mm"));
                    }
                    returnValue[2] = cursor.getString(4);
                    returnValue[3] = cursor.getString(5) + " : " + cursor.getString(6);
                    returnValue[4] = cursor.getString(7);
                    returnValue[5] = cursor.getString(8);
                    returnValue[6] = cursor.getString(9);
                    returnValue[7] = cursor.getString(10);
                    returnValue[8] = cursor.getString(11);

                    // This value is nullable. When the ordre has no linked machine it stays null,
                    // so slot 9 is never filled.
                    articleUniqueId = DbUtils.getInteger(cursor, 12);
                } finally {
                    cursor.close();
                }

                // The second query runs only when a machine is linked. It reads that machine's
                // identification through its own row URI.
                if (articleUniqueId != null) {
                    cursor = appContext.getContentResolver().query(
                            ContentUris.withAppendedId(WorkContract.ArticlesUniques.CONTENT_URI, articleUniqueId),
                            new String[]{C.getArticlesUniquesJoinGroupesIdentificationColumnName()},
                            null,
                            null,
                            null);
                    try {
                        if (!cursor.moveToFirst()) {
                            throw new IllegalStateException("Cannot find " + ordreUri);
                        }
                        returnValue[9] = cursor.getString(0);
                    } finally {
                        cursor.close();
                    }
                }

                return returnValue;
            }

            @Override
            protected void onPostExecute(Object[] result) {
                ((TextView) view.findViewById(R.id.numero_libelle)).setText((String) result[0]);
                ((TextView) view.findViewById(R.id.planification)).setText((String) result[1]);
                ((TextView) view.findViewById(R.id.description)).setText((String) result[2]);
                ((TextView) view.findViewById(R.id.dossier)).setText((String) result[3]);
                ((TextView) view.findViewById(R.id.client)).setText((String) result[4]);
                ((TextView) view.findViewById(R.id.adresse_origine)).setText((String) result[5]);
                ((TextView) view.findViewById(R.id.adresse_livraison)).setText((String) result[6]);
                ((TextView) view.findViewById(R.id.remarque)).setText((String) result[7]);
                ((TextView) view.findViewById(R.id.employe)).setText((String) result[8]);
                // When slot 9 is null, both the machine label and its value are hidden instead of
                // showing an empty field.
                if (result[9] == null) {
                    view.findViewById(R.id.machineLabel).setVisibility(View.GONE);
                    view.findViewById(R.id.machine).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.machine)).setText((String) result[9]);
                }
                ((ViewSwitcher) view.findViewById(R.id.loadingSwitcher)).showNext();
            }
        };
        // The task is started each time the view is created. Its results are written into the view
        // object captured by the task.
        task.execute();

        return view;
    }
}
