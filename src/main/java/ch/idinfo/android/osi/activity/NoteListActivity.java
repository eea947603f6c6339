/*
 * Lists the notes of one patient. onCreate reads the patient role id and display name from intent
 * extras, queries the notes through Database and hands the cursor to a SimpleCursorAdapter
 * subclass that fills each row itself. The cursor's lifecycle follows the activity, and the
 * database is closed in onDestroy.
 */
package ch.idinfo.android.osi.activity;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;

import org.joda.time.LocalDate;

/**
 * Liste de notes d'un patient
 */
public class NoteListActivity extends ListActivity {

    private Database mDb;

    /**
     * The intent must carry extras with both the patient role id and the name; getExtras is used
     * directly without a null check.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.note_list);

        // accès BD
        mDb = new Database(this, AuthUtils.getAccountSilently(this));

        // Les notes du patient
        final Cursor cursor = mDb.getNotesFromPatient(NotesQuery.PROJECTION,
                this.getIntent().getExtras().getInt("ch.idinfo.android.osi.PatientRoleId"));
        // The activity then deactivates, requeries and closes the cursor along with its own
        // lifecycle.
        startManagingCursor(cursor);

        // récupérer de l'extra
        final TextView textNomPrenom = this.findViewById(R.id.nomPrenom);
        textNomPrenom.setText(this.getIntent().getExtras().getString("ch.idinfo.android.osi.NomPrenom"));

        // adapter
        this.setListAdapter(new NoteListAdapter(this, cursor));
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate.
        mDb.close();
        super.onDestroy();
    }

    private static final class NotesQuery {
        /**
         * bindView reads columns by index (1 title, 2 value, 3 and 4 validity), so this order must
         * not change.
         */
        static final String[] PROJECTION = {"_id",
                "titre", "valeur", "valideDu",
                "valideAu"};
    }

    private class NoteListAdapter extends SimpleCursorAdapter {

        public NoteListAdapter(final Context context, final Cursor cursor) {
            // The from/to arrays are empty because bindView sets every field itself.
            super(context, R.layout.note_list_row, cursor, new String[]{}, new int[]{});
        }

        @Override
        public void bindView(final View v, final Context context, final Cursor cursor) {
            ((TextView) v.findViewById(R.id.titreNote)).setText(cursor.getString(1));
            ((TextView) v.findViewById(R.id.valeurNote)).setText(cursor.getString(2));

            final TextView textViewValidite = v.findViewById(R.id.validite);
            final LocalDate validDu = DbUtils.getLocalDate(cursor, 3);
            final LocalDate validAu = DbUtils.getLocalDate(cursor, 4);
            // The range is shown only if the start year is after 1901 or the end year before 9999;
            // e.g. 01.01.2020 to 31.12.9999 shows "01.01.20-31.12.99".
            if ((validDu.getYear() > 1901) || (validAu.getYear() < 9999)) {
                textViewValidite.setText(validDu.toString("dd.MM.yy") + "-" + validAu.toString("dd.MM.yy"));
            } else {
                // Rows are reused, so the text is cleared here rather than left from a previous
                // note.
                textViewValidite.setText("");
            }

        }

    }
}
