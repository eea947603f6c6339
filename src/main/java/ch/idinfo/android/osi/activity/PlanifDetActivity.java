/*
 * Shows the detail screen for one planned task. onCreate loads the task, its patients, its
 * intervention and movement prestations, and the mobile configuration from the local database. It
 * then builds two text blocks: task times and prestation refs, and the first patient's identity,
 * address and phone numbers. It also enables or hides buttons based on that data. Later click,
 * long-click, dialog and context-menu handlers read the same fields, and the database opened in
 * onCreate stays open until onDestroy. Starting entry, either at once or through a time picker,
 * forwards the task id and background colour extras of the launching intent and finishes this
 * screen.
 */
package ch.idinfo.android.osi.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.ui.UiUtils;
import ch.idinfo.android.lib.util.ChromeUtils;
import ch.idinfo.android.osi.C;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.donneesbase.PatientDetActivity;
import ch.idinfo.android.osi.fichessoins.IdMobilityGed;
import ch.idinfo.android.osi.util.LabelUtils;
import ch.idinfo.rest.identite.Adresse;
import ch.idinfo.rest.identite.Telecom;
import ch.idinfo.rest.osimobile.OsimobileConf;
import ch.idinfo.rest.patient.Patient;
import ch.idinfo.rest.planif.Tache;
import ch.idinfo.rest.produit.Prestation;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.springframework.util.StringUtils;

public class PlanifDetActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Ids for the managed dialogs opened with showDialog and built in onCreateDialog; they only
     * need to differ from each other.
     */
    private static final int DIALOG_HEURE_DIFFERE = 1;
    private static final int DIALOG_DESCRIPTION_PLANIF = 2;

    private Database mDb;
    private Tache mTache;
    /**
     * Patients resolved from the task's role ids; only index 0 is ever shown or used. The array
     * can be empty, so each use checks its length first or is reachable only when it is non-empty.
     */
    private Patient[] mPatients;
    /**
     * Both prestations stay null unless the task is of the Osiris type, and the movement one is
     * optional; the entry check in onClick and onLongClick depends on which of them is null.
     */
    private Prestation mPrestInterv;
    private Prestation mPrestMvt;
    private OsimobileConf mConf;

    private TextView mTextViewInterv;
    private LabelsView mLabelsViewInterv;
    private ImageButton mButton1;
    private ImageButton mButton2;
    private ImageButton mButton3;

    private ImageButton mBtnDossierSoins;
    private ImageButton mBtnFicheSoins;

    private TextView mTextViewPatient;
    private LabelsView mLabelsViewPat;

    /**
     * Handles the deferred-start time picker by building the same entry intent as a short click on
     * button 1, plus a DatePrestation in millis. That value is today's date with the picked hour
     * and minute and zero seconds, so picking 14:30 gives today 14:30:00.000 in the default time
     * zone.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Intent i = new Intent(PlanifDetActivity.this, PlanifDetSaisieActivity.class);
            i.putExtra("ch.idinfo.android.osi.TacheId",
                    getIntent().getExtras().getInt("ch.idinfo.android.osi.TacheId"));
            i.putExtra("ch.idinfo.android.osi.BgColor",
                    getIntent().getExtras().getInt("ch.idinfo.android.osi.BgColor"));
            i.putExtra("ch.idinfo.android.osi.DatePrestation",
                    (new DateTime()).withTime(hourOfDay, minute,0,0).getMillis());

            startActivity(i);

            // Closing this screen means back from the entry screen does not return to the detail
            // view.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.planif_det);

        // Model
        mDb = new Database(this, AuthUtils.getAccountSilently(this));
        // The configuration is read first because the external-link buttons and the start button
        // below depend on it.
        mConf = mDb.getOsimobileConf();

        int tacheId = getIntent().getExtras().getInt("ch.idinfo.android.osi.TacheId");
        mTache = mDb.getTacheFull(tacheId);
        // The label ids are attached to the task before LabelUtils.getImages reads the task near
        // the end of onCreate.
        mTache.setLabelIds(mDb.getLabelsTacheLiensIds(tacheId));

        mPatients = mDb.getPatientsFromRoleIds(mTache.getRoleIds());
        if (Tache.TYPE_OSIRIS == mTache.getTypePlanif()) {
            mPrestInterv = mDb.getPrestation(mTache.getInterventionId());
            if (mTache.getPrestationMvtId() != null) {
                mPrestMvt = mDb.getPrestation(mTache.getPrestationMvtId());
            }
        }

        // Menu Action Bar
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // The pattern gives the full weekday name, day and abbreviated month in the default
            // locale of the task start date.
            actionBar.setTitle(mTache.getDateDebut().toString("EEEE, dd MMM"));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Activer les boutons
        mButton1 = (ImageButton) findViewById(R.id.button1);
        mButton2 = (ImageButton) findViewById(R.id.button2);
        mButton3 = (ImageButton) findViewById(R.id.button3);
        mButton1.setOnClickListener(this);
        // Only button 1 reacts to a long press, which leads to the deferred-time picker instead of
        // an immediate start.
        mButton1.setOnLongClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);

        // Activer boutons "liens externes"
        mBtnDossierSoins = (ImageButton) findViewById(R.id.btnDossierSoins);
        // When a link is not configured, its button is hidden and gets no listener, so its branch
        // in onClick is never reached.
        if (mConf.isDosSoinsWeb()) {
            mBtnDossierSoins.setOnClickListener(this);
        }
        else {
            mBtnDossierSoins.setVisibility(View.GONE);
        }
        mBtnFicheSoins = (ImageButton) findViewById(R.id.btnFicheSoins);
        if (mConf.getDbClassementId() != null) {
            mBtnFicheSoins.setOnClickListener(this);
        }
        else {
            mBtnFicheSoins.setVisibility(View.GONE);
        }

        // On ne peut démarrer qu'une prestation qui commence aujourd'hui
        if (mTache.getDateDebut().toLocalDate().isEqual(LocalDate.now()) && !mConf.isDemarreAuto()) {
            UiUtils.setEnabled(mButton1, true);
        }
        else {
            UiUtils.setEnabled(mButton1, false);
        }

        // Couleur de fond du layout de la prestation sélectionnée
        ScrollView mainScrollView = (ScrollView) findViewById(R.id.scrollView);
        mainScrollView.setBackgroundColor(getIntent().getExtras().getInt("ch.idinfo.android.osi.BgColor"));

        // Initialisations de la vue
        mTextViewInterv = (TextView) findViewById(R.id.textView);
        mTextViewPatient = (TextView) findViewById(R.id.textViewPatient);
        mLabelsViewInterv = (LabelsView)findViewById(R.id.labelsViewInterv);
        mLabelsViewPat = (LabelsView)findViewById(R.id.labelsViewPatient);

        // Enregistrer popup menu sur les 4 vues
        registerForContextMenu(mTextViewInterv);
        registerForContextMenu(mTextViewPatient);
        registerForContextMenu(mLabelsViewInterv);
        registerForContextMenu(mLabelsViewPat);

        StringBuilder tache = new StringBuilder();
        StringBuilder patient = new StringBuilder();

        // The first line holds the 24-hour start and end times, for example "08:00 - 08:45".
        tache.append(mTache.getDateDebut().toString("HH:mm"));
        tache.append(" - ");
        tache.append(mTache.getDateFin().toString("HH:mm"));
        tache.append("\n");
        if (mPrestInterv != null) {
            tache.append(mPrestInterv.getRef1());
            tache.append(" ");
            tache.append(mPrestInterv.getRef2());
            tache.append("\n");
            // The task label is shown only when it has text and differs from ref2 of the
            // intervention, which is already printed on the line above.
            if (StringUtils.hasText(mTache.getLibelle()) &&
                    !mTache.getLibelle().equals(mPrestInterv.getRef2())) {
                tache.append(mTache.getLibelle());
                tache.append("\n");
            }

            if (mPrestMvt != null) {
                // The movement prestation gets its own line, starting with "<".
                tache.append("<");
                tache.append(mPrestMvt.getRef1());
                tache.append(" ");
                tache.append(mPrestMvt.getRef2());
                tache.append("\n");
            }

            Tache.PrestationIni[] prestIni = mTache.getPrestationInis();
            if (prestIni != null && prestIni.length > 0) {
                // Refs of the prestations found are joined with ", ". Prestations not found locally
                // are only logged, not shown.
                boolean premier = true;
                for (int i = 0; i < prestIni.length; i++) {
                    Prestation p = mDb.getPrestation(prestIni[i].getPrestationId());
                    if (p != null) {
                        if (!premier) {
                            tache.append(", ");
                        }
                        // Only ref1 is shown for each initial prestation, and this last line gets
                        // no trailing newline.
                        tache.append(p.getRef1());
                        premier = false;
                    }
                    else {
                        Log.v("osimobile", "Prestation null pour prestationId : " + prestIni[i].getPrestationId());
                    }
                }
            }
        }

        // Infos patient
        Adresse adresse = null;
        // Only the first patient is described, even when the task has several role ids.
        if (mPatients.length > 0) {
            Patient current = mPatients[0];
            patient.append(current.getNom());
            patient.append(" ");
            patient.append(current.getPrenom());
            patient.append("\n");

            patient.append("[");
            patient.append(current.getNoPatient());
            patient.append("]");
            patient.append("\n");

            adresse = current.getAdressePrincipale();
            if (StringUtils.hasText(adresse.getComplementAdr())) {
                patient.append(adresse.getComplementAdr());
                patient.append("\n");
            }
            // The street is added without a newline of its own. The postal code and locality start
            // a new line only when a postal code exists.
            if (adresse.getRue() != null)
                patient.append(adresse.getRue());
            if (adresse.getCodePostal() != null) {
                patient.append("\n");
                patient.append(adresse.getCodePostal());
                patient.append(" ");
                patient.append(adresse.getLocalite());
            }
            // The country name is added for any country code other than "ch" in any case, which
            // also covers a null code.
            if (!"ch".equalsIgnoreCase(adresse.getCodePays())) {
                patient.append("\n");
                patient.append(adresse.getPays());
            }
            Telecom[] telecoms = adresse.getTelecoms();
            if (telecoms != null) {
                int n = telecoms.length;
                // Each phone entry of the main address goes on its own line after the address.
                for (int i = 0; i < n; ++i) {
                    Telecom t = telecoms[i];
                    patient.append("\n");
                    patient.append(t.getTelecom());
                }
            }
        }

        // Rendu
        mTextViewInterv.setText(tache.toString());
        // Passing a null patient yields the task labels, and passing a null task yields the
        // patient labels, for the first patient or none.
        mLabelsViewInterv.setImages(LabelUtils.getImages(getApplicationContext(), mDb, null, mTache));
        mTextViewPatient.setText(patient.toString());
        mLabelsViewPat.setImages(LabelUtils.getImages(getApplicationContext(), mDb, mPatients.length > 0 ? mPatients[0] : null, null));

        // updateDisplay can only run once the buttons have been looked up above.
        updateDisplay();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
            // The Up arrow just closes this screen; the superclass result is still returned after
            // the case.
            case android.R.id.home:
                Log.v( "osimobile", "A actionBar homeAsUp" );
                finish();
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onDestroy() {
        // The database is closed here because the handlers above keep using it for the whole life
        // of the activity.
        mDb.close();

        super.onDestroy();
    }

    /**
     * Only disables buttons and never re-enables them, so buttons 2 and 3 otherwise keep the state
     * set by the layout.
     */
    private void updateDisplay() {
        if (!StringUtils.hasText(mTache.getDescription())) {
            UiUtils.setEnabled(mButton2, false);
        }
        // Notes are looked up for the first role id; a task without a patient has none.
        if (mPatients.length == 0 || !mDb.existNoteForPatient(mTache.getRoleIds()[0])) {
            UiUtils.setEnabled(mButton3, false);
        }
    }

    @Override
    public void onClick(View src) {
        if (src == mButton1) {
            // Si prestation mvt, on vérifie qu'elle est saisissable
            if (mPrestMvt != null && !mPrestMvt.isSaisie() || (mPrestMvt == null &&
                    (mPrestInterv == null || !mPrestInterv.isSaisie()))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Problème de configuration.\nCette prestation ne peut être saisie.").show();
            }
            else {
                // When configured to create completed records, an expedited manual sync is
                // requested for this task's server id, marked as a started task, before the entry
                // screen opens.
                if (mConf.isCreaRealise()) {
                    // Demande une synchro immédiate pour la tâche démarrée
                    Log.v("osimobile", "--- Synchro démarré tâche ID=" + Integer.toString(mTache.getServerId()));

                    Bundle bundle = new Bundle();
                    bundle.putBoolean("tacheDemarree", true);
                    bundle.putInt("tacheId", mTache.getServerId());
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    ContentResolver.requestSync(AuthUtils.getAccountSilently(this), C.AUTHORITY, bundle);
                }

                // Unlike the time-picker path, no DatePrestation extra is set here.
                Intent i = new Intent(this, PlanifDetSaisieActivity.class);
                i.putExtra("ch.idinfo.android.osi.TacheId",
                        getIntent().getExtras().getInt("ch.idinfo.android.osi.TacheId"));
                i.putExtra("ch.idinfo.android.osi.BgColor",
                        getIntent().getExtras().getInt("ch.idinfo.android.osi.BgColor"));
                startActivity(i);

                finish();
            }
        }
        else if (src == mButton3) {
            Patient current = mPatients.length > 0 ? mPatients[0] : null;
            if (current != null) {
                // Notes are opened for the first role id of the task, with the patient's name for
                // display.
                Intent i = new Intent(this, NoteListActivity.class);
                i.putExtra("ch.idinfo.android.osi.PatientRoleId", mTache.getRoleIds()[0]);
                i.putExtra("ch.idinfo.android.osi.NomPrenom", current.getNom() + " " + current.getPrenom());
                startActivity(i);
            }
        }
        else if (src == mBtnDossierSoins) {
            Patient current = mPatients.length > 0 ? mPatients[0] : null;
            if (current != null) {
                // Opens the web care record for the first patient's id; this branch is reachable
                // only when isDosSoinsWeb enabled the button.
                ChromeUtils.launchWebapp(this, true, true, "patient?patientId=" + current.getIdPatient());
            }
        }
        else if (src == mBtnFicheSoins) {
            Patient current = mPatients.length > 0 ? mPatients[0] : null;
            if (current != null) {
                IdMobilityGed idm = new IdMobilityGed(this);
                // The care sheet is looked up with the configured element and filing ids for the
                // first patient's id.
                idm.showFicheSoinsOf(current.getId(), mConf.getDbElementId(), mConf.getDbClassementId(), true);
            }
        }
        else if (src == mButton2) {
            // The description dialog is built once by onCreateDialog and then reused by the
            // activity.
            showDialog(DIALOG_DESCRIPTION_PLANIF);
        }
    }

    /**
     * Returns true for button 1 so the long press is consumed and no ordinary click follows; any
     * other view returns false.
     */
    @Override
    public boolean onLongClick(View src) {
        // Dérouler confirmation popup entrée heure
        if ( src == mButton1 ) {
            // Si prestation mvt, on vérifie qu'elle est saisissable
            if (mPrestMvt != null && !mPrestMvt.isSaisie() || (mPrestMvt == null &&
                    (mPrestInterv == null || !mPrestInterv.isSaisie()))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Problème de configuration.\nCette prestation ne peut être saisie.").show();
            }
            else {
                // Prestation mvt saisissable : choix de l'heure
                if (mPrestMvt != null) {
                    showDialog(DIALOG_HEURE_DIFFERE);
                }
                // Si sinon c'est une prestation interv
                else if (mPrestInterv != null && mPrestInterv.isSaisie()) {
                    showDialog(DIALOG_HEURE_DIFFERE);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch( id ) {
            case DIALOG_HEURE_DIFFERE:
                // Because managed dialogs are created once per id, the picker starts at the time
                // of its first creation, not of later openings.
                DateTime time = new DateTime();

                Dialog dialog = new TimePickerDialog(this, mTimeSetListener, time.getHourOfDay(), time.getMinuteOfHour(), true);
                dialog.setTitle( R.string.Differe );
                return dialog;
            case DIALOG_DESCRIPTION_PLANIF:
                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setIcon(R.drawable.clipboard);
                builder.setTitle(mTache.getLibelle());
                builder.setMessage(mTache.getDescription());
                builder.setPositiveButton( getString( R.string.OK ), null );
                return builder.create();
            default:
                return null;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The intervention menu gets its single entry only for Osiris-type tasks; other tasks add
        // no item.
        if (v == mTextViewInterv || v == mLabelsViewInterv) {
            if (Tache.TYPE_OSIRIS == mTache.getTypePlanif()) {
                menu.add(0, R.id.menuDetailPrestation, 0, R.string.Prestations);
                menu.setHeaderTitle(R.string.Intervention);
            }
        }
        else if (v == mTextViewPatient || v == mLabelsViewPat) {
            if (mPatients.length > 0) {
                MenuInflater inflater = getMenuInflater();
                // The shared movement-history menu is reused, and the entries that do not apply to
                // a patient here are removed.
                inflater.inflate(R.menu.histomvt_context, menu);
                menu.setHeaderTitle(R.string.Intervention);
                menu.removeItem(R.id.menuDetailPrestation);
                menu.removeItem(R.id.menuSupprimer);
                menu.removeItem(R.id.menuRestaurer);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menuDetailPrestation:
                Intent intent = new Intent(this, PrestationIniListActivity.class);
                // This passes the task's local id from the loaded task, not the id extra that came
                // with the intent.
                intent.putExtra("ch.idinfo.android.osi.TacheId", mTache.getLocalId());
                intent.putExtra("ch.idinfo.android.osi.BgColor",
                        getIntent().getExtras().getInt("ch.idinfo.android.osi.BgColor"));
                startActivity(intent);
                return true;
            case R.id.menuDetailPatient:
                Intent i = new Intent(this, PatientDetActivity.class);
                // This runs only from the patient menu, which is built only when at least one
                // patient exists, so index 0 is present.
                i.putExtra( "patientRoleId", mPatients[0].getIdPatient());
                startActivity(i);
                return true;
        }
        return super.onContextItemSelected(item);
    }

}
