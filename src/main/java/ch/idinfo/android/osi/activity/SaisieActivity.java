/*
 * Drives the form for entering one movement (MvtTerminal) for a prestation, either editing a
 * stored movement chosen by id or creating a new one, with two planning modes that narrow what can
 * be entered. onCreate picks the starting state from intent extras, from per-account preferences
 * or from a retained configuration-change snapshot, then fills the form. Picking a prestation
 * loads its fonction and the rubriques that fonction lists, and the rubrique codes decide both
 * which fields updateDisplay shows and which values createMvtTerminalForSave requires. Pickers,
 * spinners, autocomplete picks and text changes all end by rebuilding the movement to save, and a
 * null result keeps OK disabled. OK inserts or updates the row through Database, and after a
 * real-time insert it asks the service bound in onStart to show the current activity.
 */
package ch.idinfo.android.osi.activity;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.ui.UiUtils;
import ch.idinfo.android.lib.ui.widget.QuickActionBar;
import ch.idinfo.android.lib.ui.widget.QuickActionIcon;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.donneesbase.OsidataActivity;
import ch.idinfo.android.osi.provider.PatientContract;
import ch.idinfo.android.osi.provider.PrestationContract;
import ch.idinfo.android.osi.service.OsimobileService;
import ch.idinfo.rest.osimobile.OsimobileConf;
import ch.idinfo.rest.patient.Patient;
import ch.idinfo.rest.presence.Fonction;
import ch.idinfo.rest.presence.Rubrique;
import ch.idinfo.rest.produit.CodeCumul;
import ch.idinfo.rest.produit.MvtTerminal;
import ch.idinfo.rest.produit.Prestation;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.base.AbstractDateTime;

/**
 * Activité de saisie de mouvements.
 */
public class SaisieActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener, TextWatcher {
    /**
     * Column order matters: bindView and convertToString of the prestation adapter read ref1 and
     * ref2 by position 1 and 2, and the _id column is what CursorAdapter passes as the row id to
     * onItemClick.
     */
    private static final String[] PRESTATION_PROJECTION = new String[]{
            "_id",
            "ref1",
            "ref2",
            "nom",
            "familleName",
            "groupe",
    };

    /**
     * Read by position in PatientResourceCursorAdapter: 1 noPatient, 2 nom, 3 prenom, 4 rue, 5
     * codePostal, 6 localite. Reordering these columns changes what the patient rows and the
     * chosen patient text show.
     */
    private static final String[] PATIENTS_ADRESSE_PROJECTION = new String[]{
            "_id",
            "noPatient",
            "nom",
            "prenom",
            "rue",
            "codePostal",
            "localite",
    };

    /**
     * Gestionnaire, comme son nom l'indique...
     */
    private Handler mHandler = new Handler();

    /**
     * Famille actuellement sélectionnée.
     */
    private String mSelectedFamille = "";

    /**
     * Groupe actuellement sélectionné.
     */
    private String mSelectedGroupe = "";

    /**
     * Liste des familles dans la base.
     */
    private List<String> mFamilleList = Lists.newArrayList("");

    /**
     * Liste des groupes dans la base.
     */
    private List<String> mGroupeList = Lists.newArrayList("");

    /**
     * Service associé à l'activité.
     */
    private OsimobileService mService;

    /**
     * Gestionnaire de la base de données.
     */
    private Database mDb;

    /**
     * Vaut {@code true} si le service est associé à l'activité ou
     * {@code false} dans le cas contraire.
     */
    private boolean mServiceBound = false;

    /**
     * ID du mouvement à modifier avec cette activité.
     */
    private long mMvtId;

    /**
     * Mouvement affiché dans cette activité.
     */
    private MvtTerminal mMvtTerminal;

    /**
     * Mouvement manipulé pour enregistrer la saisie.
     */
    private MvtTerminal mMvtTerminalForSave;

    /**
     * Détermine si les nouveaux mouvements vont être associés à une tâche.
     */
    private boolean mPlanifAddMajRai;

    /**
     * Détermine s'il s'agit du mouvement principal d'une tâche.
     */
    private boolean mPlanifMajMain;

    /**
     * Ce champ contient un complément de requête SQL.
     */
    private String mCplReqPrest;

    /**
     * Configuration.
     */
    private OsimobileConf mConf;

    /**
     * Barre d'action de l'activité.
     */
    private ActionBar mActionBar;

    /**
     * Prestation actuellement sélectionnée.
     */
    private Prestation mPrestation;

    /**
     * Fonction actuellement sélectionnée.
     */
    private Fonction mFonction;

    /**
     * Adaptateur pour le champ {@code mCumulField}.
     */
    private CumulAdapter m_cumulAdapter;

    /**
     * Barre d'action.
     */
    private QuickActionBar mQuickActionBar;

    /**
     * Rubriques chargées depuis la base de données.
     */
    private SparseArray<Rubrique> mLoadedRubriques = new SparseArray<Rubrique>();

    /**
     * Bouton de raccourci.
     */
    private ImageButton mButton1;

    /**
     * Bouton de raccourci.
     */
    private ImageButton mButton2;

    /**
     * Bouton de raccourci.
     */
    private ImageButton mButton3;

    /**
     * Bouton de raccourci.
     */
    private ImageButton mButton4;

    /**
     * Bouton du menu rapide pour l'activation d'un mouvement.
     */
    private ImageButton mButton7;

    /**
     * Bouton du menu rapide pour la suppression d'un mouvement.
     */
    private ImageButton mButton8;

    /**
     * Bouton du menu rapide pour le choix d'un patient.
     */
    private ImageButton mButton9;

    /**
     * Bouton OK.
     */
    private Button mOkButton;

    /**
     * Bouton Annuler.
     */
    private Button mCancelButton;

    /**
     * Date de la prestation.
     */
    private EditText mDateField;

    /**
     * Heure de la prestation.
     */
    private EditText mTimeField;

    /**
     * Durée de la prestation.
     */
    private EditText mDureeField;

    /**
     * Sélecteur du code cumul.
     */
    private Spinner mCumulField;

    /**
     * Champ pour la prestation.
     */
    private AutoCompleteTextView mRefPrestationField;

    /**
     * Champ pour les familles de prestation.
     */
    private Spinner mFamilleSpinner;

    /**
     * Champ pour les groupes de prestation.
     */
    private Spinner mGroupeSpinner;

    /**
     * Titre du champ pour les groupes de prestation.
     */
    private TextView mGroupeLabel;

    /**
     * Titre du champ pour les familles de prestation.
     */
    private TextView mFamilleLabel;

    /**
     * Champ pour le patient.
     */
    private AutoCompleteTextView mPatientField;

    /**
     * Date de naissance du patient.
     */
    private EditText mDateNaisField;

    /**
     * Champ pour le nombre de km.
     */
    private EditText mNombreDeKmField;

    /**
     * Champ pour un nombre décimal.
     */
    private EditText mNombreDecimalField;

    /**
     * Champ pour un nombre entier.
     */
    private EditText mNombreEntierField;

    /**
     * Champ pour un montant.
     */
    private EditText mMontantField;

    /**
     * Classe chargée de se connecter au service.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Récupération de l'instance du service
            OsimobileService.OsimobileBinder binder = (OsimobileService.OsimobileBinder) service;
            mService = binder.getService();
            // Until this callback runs after the bind from onStart, mService is null, while the OK
            // path for new real-time entries calls mService.showCurrentActivity.
            mServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The binding stays registered until unbindService is called in onStop.
        }
    };

    /**
     * Ecouteur d'évenements appelé lorsque l'utilisateur change la date.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(
                DatePicker view,
                int year,
                int monthOfYear,
                int dayOfMonth) {

            // Android pickers count months from 0 and Joda from 1: picking March gives monthOfYear
            // 2, stored as month 3. withDate keeps the hour and minute already held by the
            // prestation date.
            mMvtTerminal.setDatePrestation(
                    mMvtTerminal.getDatePrestation().withDate(year, monthOfYear + 1, dayOfMonth));
            // updateDisplay redraws the fields and rebuilds mMvtTerminalForSave, so the OK button
            // follows the new value at once.
            updateDisplay();
        }
    };

    /**
     * Ecouteur d'évenement appelé lorsque l'utilisateur change l'heure.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Seconds and milliseconds are reset to zero so the stored time matches what the HH:mm
            // field shows; the calendar date is kept.
            mMvtTerminal.setDatePrestation(
                    mMvtTerminal.getDatePrestation().withTime(hourOfDay, minute, 0, 0));
            updateDisplay();
        }
    };

    /**
     * Ecouteur d'évenement appelé lorsque l'utilisateur change la durée.
     */
    private TimePickerDialog.OnTimeSetListener mDureeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The duration is entered on a time picker, so its hour and minute are folded into
            // minutes: 1 h 30 gives 1 * 60 + 30 = 90.
            mMvtTerminal.setDuree(hourOfDay * 60 + minute);
            updateDisplay();
        }
    };

    /**
     * Ecouteur d'évenement appelé lorsque l'utilisateur change la date de naissance.
     */
    private DatePickerDialog.OnDateSetListener mDateNaisSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(
                DatePicker view,
                int year,
                int monthOfYear,
                int dayOfMonth) {

            mMvtTerminal.setDateNaissancePat(new LocalDate(year, monthOfYear + 1, dayOfMonth));
            // A birth date and a patient role are kept exclusive: setting a date clears the role,
            // and picking a patient from the list clears the date. createMvtTerminalForSave
            // accepts a PAT rubrique with either one.
            mMvtTerminal.setIdRolePat(null);
            updateDisplay();
        }
    };

    /**
     * Méthode appelée chaque minute pour mettre à jour l'heure.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Only a new movement outside RAI planning has a live clock; for edits and RAI
            // additions the task returns without rescheduling itself, so the title keeps the time
            // written in onCreate.
            if (!mPlanifAddMajRai && mMvtId <= 0L) {
                DateTime currentTime = DateTime.now();
                Log.v("osimobile", "Update time: " + currentTime.toString()
                        + " | Next delay: " + (60000 - (currentTime.getSecondOfMinute() * 1000) - currentTime
                        .getMillisOfSecond()));

                // Deferred and direct entries keep the date the user picked. Every other new entry
                // has its date moved to the current minute.
                if (!mMvtTerminal.isSaisieDifferee() && !mMvtTerminal.isSaisieDirecte()) {
                    mMvtTerminal.setDatePrestation(currentTime);
                }

                // The title suffix mirrors the entry mode: " * " plus Differe for deferred, " ! "
                // plus Directe for direct, nothing for real time. onClick writes the same titles
                // when the mode is changed from the quick action bar.
                if (mMvtTerminal.isSaisieDifferee()) {
                    mActionBar.setTitle(currentTime.toString("HH:mm") + " - "
                            + getString(R.string.Saisie) + " * " + getString(R.string.Differe));
                } else if (mMvtTerminal.isSaisieDirecte()) {
                    mActionBar.setTitle(currentTime.toString("HH:mm") + " - "
                            + getString(R.string.Saisie) + " ! " + getString(R.string.Directe));
                } else {
                    mActionBar.setTitle(currentTime.toString("HH:mm") + " - "
                            + getString(R.string.Saisie));
                }

                // Removing first leaves at most one pending run even if the task is posted again
                // from onResumeFragments. The delay aims at the next whole minute: at 10:15:42.300
                // it is 60000 - 42000 - 300 = 17700 ms, so the next run is at 10:16:00.000.
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, 60000L - (currentTime.getSecondOfMinute() * 1000L)
                        - currentTime.getMillisOfSecond());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.saisie);

        mSelectedFamille = "";
        mSelectedGroupe = "";

        // The account both opens the per-account Database and names the SharedPreferences file
        // that is read below for new entries and written when OK creates a movement.
        Account account = AuthUtils.getAccountSilently(this);

        mDb = new Database(this, account);

        // PlanifAddRai and PlanifMajMain are the two planning modes; with either set the shortcut
        // row is hidden, patient search is not wired, prestation text gets no watcher and the
        // prestation list is narrowed through mCplReqPrest.
        mPlanifAddMajRai = getIntent().getBooleanExtra("ch.idinfo.android.osi.PlanifAddRai", false);
        mPlanifMajMain = getIntent().getBooleanExtra("ch.idinfo.android.osi.PlanifMajMain", false);
        // An id above 0 means editing a stored movement, and 0, the default, a new one. The same
        // mMvtId > 0L test later chooses update or insert in onClick and copying or computing the
        // date in createMvtTerminalForSave.
        mMvtId = getIntent().getLongExtra("ch.idinfo.android.osi.MvtDetId", 0L);

        mActionBar = getSupportActionBar();
        if (mMvtId > 0L) {
            // The stored movement sets the title time; the title says Historique for a plain edit
            // and Intervention when either planning flag is set.
            mMvtTerminal = mDb.getMvtTerminal(mMvtId);

            if (mMvtTerminal.isSaisieDifferee()) {
                mActionBar.setTitle(mMvtTerminal.getDatePrestation().toString("HH:mm") + " - "
                        + getString(!mPlanifAddMajRai && !mPlanifMajMain ? R.string.Historique : R.string.Intervention) + " * "
                        + getString(R.string.Differe));
            } else if (mMvtTerminal.isSaisieDirecte()) {
                mActionBar.setTitle(mMvtTerminal.getDatePrestation().toString("HH:mm") + " - "
                        + getString(!mPlanifAddMajRai && !mPlanifMajMain ? R.string.Historique : R.string.Intervention) + " ! "
                        + getString(R.string.Directe));
            } else {
                mActionBar.setTitle(mMvtTerminal.getDatePrestation().toString("HH:mm") + " - "
                        + getString(!mPlanifAddMajRai && !mPlanifMajMain ? R.string.Historique : R.string.Intervention));
            }
        } else {
            mMvtTerminal = new MvtTerminal();

            if (mPlanifAddMajRai) {
                // For RAI additions the caller may pass a start time in epoch milliseconds;
                // without that extra the current time is used. getExtras() is read directly here,
                // so this path expects the intent to carry extras.
                mMvtTerminal.setDatePrestation(getIntent().getExtras().containsKey("ch.idinfo.android.osi.DatePrestation") ?
                        new DateTime(getIntent().getLongExtra("ch.idinfo.android.osi.DatePrestation", DateTime.now().getMillis())) : DateTime.now());
            } else {
                mMvtTerminal.setDatePrestation(DateTime.now());
            }
            mActionBar.setTitle(mMvtTerminal.getDatePrestation().toString("HH:mm")
                    + " - " + getString(R.string.Saisie));
        }

        mActionBar.setDisplayHomeAsUpEnabled(true);

        // The shortcut buttons are looked up only outside planning; in planning modes the whole
        // row is hidden and mButton1 to mButton8 stay null, which is why later uses of mButton7
        // test the same two flags first.
        if (!mPlanifAddMajRai && !mPlanifMajMain) {
            mButton1 = (ImageButton) findViewById(R.id.button1);
            mButton2 = (ImageButton) findViewById(R.id.button2);
            mButton3 = (ImageButton) findViewById(R.id.button3);
            mButton4 = (ImageButton) findViewById(R.id.button4);
            mButton7 = (ImageButton) findViewById(R.id.button7);
            mButton8 = (ImageButton) findViewById(R.id.button8);

            if (mMvtId <= 0L) { // Nouveau mouvement
                mButton1.setOnClickListener(this);
                mButton2.setOnClickListener(this);
                mButton3.setOnClickListener(this);
                mButton4.setOnClickListener(this);

                mButton7.setVisibility(View.GONE);
                mButton8.setVisibility(View.GONE);
            } else { // Modification d'un mouvement
                // Status 9 is what mButton8 writes, logged as deleted, and 5 is what mButton7
                // writes, logged as reactivated; each state only wires the button that leaves it
                // and greys the other. Any other status leaves both buttons without a listener.
                if (mMvtTerminal.getStatus() == 9) {
                    mButton7.setOnClickListener(this);
                    UiUtils.setEnabled(mButton8, false);
                } else if (mMvtTerminal.getStatus() == 5) {
                    mButton8.setOnClickListener(this);
                    UiUtils.setEnabled(mButton7, false);
                }

                mButton1.setVisibility(View.GONE);
                mButton2.setVisibility(View.GONE);
                mButton3.setVisibility(View.GONE);
                mButton4.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.buttonLine1Layout).setVisibility(View.GONE);
        }

        // Date, time and duration are not typed: a tap on each field opens its picker through
        // onClick.
        mDateField = (EditText) findViewById(R.id.dateField);
        mDateField.setOnClickListener(this);

        mTimeField = (EditText) findViewById(R.id.timeField);
        mTimeField.setOnClickListener(this);

        mDureeField = (EditText) findViewById(R.id.dureeField);
        mDureeField.setOnClickListener(this);

        mMontantField = (EditText) findViewById(R.id.montantField);
        mNombreDeKmField = (EditText) findViewById(R.id.nombreDeKmField);
        mNombreDecimalField = (EditText) findViewById(R.id.nombreDecimalField);
        mNombreEntierField = (EditText) findViewById(R.id.nombreEntierField);

        // mCplReqPrest is an SQL fragment appended after "saisie=1", both in the initial
        // prestation query below and in the autocomplete query, so planning screens only ever list
        // matching prestations.
        StringBuilder sbCplReq = new StringBuilder();
        if (mPlanifAddMajRai) {
            // Prestations RAI HC, ou à durée non calculée dont la fonction temps réel a une rubrique patient
            sbCplReq.append(" AND (raiHc=1 OR (dureeCalculee=0 AND (EXISTS(SELECT 1 FROM rubfon WHERE _fonctionId=fctTpsReelId AND _rubriqueId=");
            // The four appends balance their parentheses into AND (raiHc=1 OR (dureeCalculee=0 AND
            // (EXISTS(... _rubriqueId=id)) )), where id is the rubrique id for code PAT: a RAI HC
            // prestation, or one without computed duration whose real-time fonction includes a
            // patient rubrique.
            sbCplReq.append(mDb.getRubriqueIdFromCode("PAT")).append("))");
            sbCplReq.append(" )");
            sbCplReq.append(")");
        } else if (mPlanifMajMain) {
            // Editing a task's main movement only offers prestations whose duration is computed.
            sbCplReq.append(" AND dureeCalculee=1");
        }
        mCplReqPrest = sbCplReq.toString();

        // Both spinners must exist before any filtered prestation query runs, since that query
        // reads their selection; an empty selection means no filter.
        createFamilleSpinner();
        createGroupeSpinner();

        // Préparation de l'afficheur de prestations
        Cursor c = getContentResolver().query(PrestationContract.Prestations.CONTENT_URI, PRESTATION_PROJECTION,
                "saisie=1" + mCplReqPrest, null, "ref1");
        mRefPrestationField = (AutoCompleteTextView) findViewById(R.id.refPrestationField);
        PrestaResourceCursorAdapter prestaColonne = new PrestaResourceCursorAdapter(this, c);
        mRefPrestationField.setAdapter(prestaColonne);
        mRefPrestationField.setOnItemClickListener(prestaColonne);
        // Suggestions start after one typed character. The adapter is also the click listener, so
        // picking a row sets the product, loads the prestation's fonction and redraws.
        mRefPrestationField.setThreshold(1);
        mRefPrestationField.setSelectAllOnFocus(true);

        mPatientField = (AutoCompleteTextView) findViewById(R.id.patientField);
        mButton9 = (ImageButton) findViewById(R.id.button9);
        // Patient search is wired only outside planning; in planning modes updateDisplay still
        // shows the field but it stays disabled, and the patient comes from the stored movement or
        // the new-entry defaults.
        if (!mPlanifAddMajRai && !mPlanifMajMain) {
            // Préparation de l'afficheur de patients
            c = getContentResolver().query(PatientContract.PatientsAdresse.CONTENT_URI,
                    PATIENTS_ADRESSE_PROJECTION, null, null, null);
            PatientResourceCursorAdapter patientColonne = new PatientResourceCursorAdapter(this, c);
            mPatientField.setAdapter(patientColonne);
            mPatientField.setOnItemClickListener(patientColonne);
            mPatientField.setThreshold(1);
            mPatientField.setSelectAllOnFocus(true);

            mButton9.setOnClickListener(this);
        } else {
            mPatientField.setEnabled(false);
            mButton9.setEnabled(false);
        }

        mDateNaisField = (EditText) findViewById(R.id.dateNaisField);
        mDateNaisField.setOnClickListener(this);
        // A tap opens the birth-date picker (dialog 4) and a long press offers to clear the date.
        mDateNaisField.setOnLongClickListener(this);

        CodeCumul[] rawCumulList = mDb.getCodeCumulTab(Database.CodeCumulQuery.PROJECTION, null, null, null);
        // The spinner list is the stored codes plus one last "Inconnu" entry with id 0.
        // selectedIdx starts on that last slot: with three stored codes it is 3, unless the
        // movement's code matches one, e.g. a match on the second row gives 1.
        CodeCumul[] cumulList = new CodeCumul[rawCumulList.length + 1];
        CodeCumul unknownTypeCumul = new CodeCumul();

        unknownTypeCumul.setId(0); // Pas de code cumul
        unknownTypeCumul.setAbrege("Inconnu");
        unknownTypeCumul.setSeqTri(900);

        int selectedIdx = rawCumulList.length;

        // Copie des éléments de la liste préchargée
        for (int idx = 0; idx < rawCumulList.length; idx++) {
            cumulList[idx] = rawCumulList[idx];

            if (mMvtTerminal.getCodeCumulId() != null) {
                if (rawCumulList[idx].getId() == mMvtTerminal.getCodeCumulId()) {
                    selectedIdx = idx;
                }
            }
        }

        // Id 0 never reaches the saved movement, because createMvtTerminalForSave copies a code
        // cumul only when it is above 0.
        cumulList[rawCumulList.length] = unknownTypeCumul;

        mCumulField = (Spinner) findViewById(R.id.cumulField);
        m_cumulAdapter = new CumulAdapter(this, cumulList);
        mCumulField.setAdapter(m_cumulAdapter);
        // The adapter is its own listener: a selection writes the chosen id, 0 for Inconnu, into
        // mMvtTerminal and redraws.
        mCumulField.setOnItemSelectedListener(m_cumulAdapter);

        // The stored code cumul is selected, or "Inconnu" when there is none.
        mCumulField.setSelection(selectedIdx);

        mOkButton = (Button) findViewById(R.id.okButton);
        mOkButton.setOnClickListener(this);

        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mCancelButton.requestFocus();
        mCancelButton.setOnClickListener(this);

        // The configuration supplies the prestation ids behind mButton1 to mButton3 and whether
        // mButton4 offers direct entry.
        mConf = mDb.getOsimobileConf();

        // The array made by onRetainCustomNonConfigurationInstance is read back by position, so
        // both methods must keep the order movement, prestation, fonction, rubriques. The fonction
        // comes back with its rubrique cache, so every rubrique it lists resolves without calling
        // loadFonction.
        Object previousData = getLastCustomNonConfigurationInstance();
        if (previousData instanceof Object[]) {
            Object[] data = (Object[]) previousData;
            mMvtTerminal = (MvtTerminal) data[0];
            mPrestation = (Prestation) data[1];
            mFonction = (Fonction) data[2];
            mLoadedRubriques = (SparseArray<Rubrique>) data[3];
            // The patient text is set before the fields' saved text comes back, so that their
            // watcher does not see an empty patient and drop the role.
            if (mMvtTerminal.getIdRolePat() != null) {
                Patient patient = mDb.getPatientFromRoleId(mMvtTerminal.getIdRolePat());
                mPatientField.setText(patient.getNom() + " " + patient.getPrenom() + " [" + patient.getNoPatient() + "]");
            }
        } else if (mMvtId > 0L) {
            // A movement without role is treated as 0, which skips filling the patient text.
            int patRoleId = mMvtTerminal.getIdRolePat() != null ? mMvtTerminal.getIdRolePat() : 0;

            // setPrestation must run before loadFonction, which reads mPrestation, and
            // loadFonction before initFields, which looks the fonction's rubriques up in
            // mLoadedRubriques.
            setPrestation(mMvtTerminal.getIdProduit());

            if (patRoleId > 0) {
                Patient patient = mDb.getPatientFromRoleId(patRoleId);
                mPatientField.setText(patient.getNom() + " " + patient.getPrenom() + " [" + patient.getNoPatient() + "]");
            }

            loadFonction();
            initFields();
        } else {
            // Chargement des préférences
            SharedPreferences preferences = getSharedPreferences(
                    account.name + ".activity.SaisieActivity",
                    Context.MODE_PRIVATE);

            // A positive intent extra wins; otherwise the last prestation and patient saved by the
            // OK button are reused, and -1 from either source means none. TPS_MODE holds the last
            // entry mode: 0 real time, 1 deferred, 2 direct.
            int prestId = getIntent().getIntExtra("ch.idinfo.android.osi.PrestationId", -1) > 0
                    ? getIntent().getIntExtra("ch.idinfo.android.osi.PrestationId", -1)
                    : preferences.getInt("LAST_PREST", -1);
            int patId = getIntent().getIntExtra("ch.idinfo.android.osi.PatientRoleId", -1) > 0
                    ? getIntent().getIntExtra("ch.idinfo.android.osi.PatientRoleId", -1)
                    : preferences.getInt("LAST_PAT", -1);
            int tpsMode = preferences.getInt("TPS_MODE", 0);

            if (prestId > 0) {
                // In RAI planning, setPrestation refuses a prestation not open to entry and leaves
                // the movement without product.
                setPrestation(prestId);
            }

            if (patId > 0) {
                // The role id is stored and looked up to fill the patient text in the same "nom
                // prenom [noPatient]" form the patient adapter writes on a pick.
                mMvtTerminal.setIdRolePat(patId);
                Patient patient = mDb.getPatientFromRoleId(patId);
                mPatientField.setText(patient.getNom() + " " + patient.getPrenom() + " [" + patient.getNoPatient() + "]");
            }

            // The entry mode is set before loadFonction because a deferred entry may load the
            // prestation's separate deferred fonction.
            switch (tpsMode) {
                case 1:
                    mMvtTerminal.setSaisieDifferee(true);
                    break;
                case 2:
                    mMvtTerminal.setSaisieDirecte(true);
                    break;
            }

            loadFonction();
        }

        // Mise-à-jour de l'affichage
        updateDisplay();

        // Ajout des écouteurs sur les champs du formulaire
        mMontantField.addTextChangedListener(this);
        // Watchers are attached only after every programmatic setText above, so those initial
        // values do not run afterTextChanged, which would rebuild the movement and grey mButton7
        // in edit mode.
        mNombreDeKmField.addTextChangedListener(this);
        mNombreDecimalField.addTextChangedListener(this);
        mNombreEntierField.addTextChangedListener(this);

        // In planning modes the prestation and patient fields get no watcher, so their text never
        // clears the product or the role.
        if (!mPlanifAddMajRai && !mPlanifMajMain) {
            mRefPrestationField.addTextChangedListener(this);
            mPatientField.addTextChangedListener(this);
        }
    }

    /**
     * The groupe list comes from the distinct values of the prestation column, and the spinner
     * only stores the chosen text; it narrows suggestions the next time the prestation
     * autocomplete queries.
     */
    private void createGroupeSpinner() {
        // Préparation de l'afficheur de groupe
        mGroupeList = mDb.getPrestationColonneList("groupe");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mGroupeList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mGroupeLabel = (TextView) findViewById(R.id.groupeLabel);
        mFamilleLabel = (TextView) findViewById(R.id.familleLabel);
        mGroupeSpinner = (Spinner) findViewById(R.id.groupeSpinner);
        mGroupeSpinner.setAdapter(adapter);
        mGroupeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The selected position indexes getGroupeList(), so the adapter and mGroupeList
                // must stay the same list.
                setSelectedGroupe(getGroupeList().get(arg2));
                updateDisplay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Works like the groupe spinner on the familleName column; createGroupeSpinner also looks up
     * both filter labels so updateDisplay can hide all four views together.
     */
    private void createFamilleSpinner() {
        // Préparation de l'afficheur de familles
        mFamilleList = mDb.getPrestationColonneList("familleName");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mFamilleList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFamilleSpinner = (Spinner) findViewById(R.id.familleSpinner);
        mFamilleSpinner.setAdapter(adapter);

        mFamilleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The selected position indexes getFamilleList(), which is the list backing this
                // adapter.
                setSelectedFamille(getFamilleList().get(arg2));
                updateDisplay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Used for prestation ids from the stored movement, the intent, preferences or configuration
     * shortcuts. In RAI planning a prestation whose isSaisie is false is refused: mPrestation
     * becomes null and the movement's product is left as it was.
     */
    private void setPrestation(int prestId) {
        mPrestation = mDb.getPrestation(prestId);

        if (mPlanifAddMajRai && !mPrestation.isSaisie()) {
            mPrestation = null;
            return;
        }

        mMvtTerminal.setIdProduit(mPrestation.getId());
        // Shows "ref1 ref2", the same text the autocomplete writes when a row is picked, so a
        // later afterTextChanged sees a non-empty field and keeps the product.
        mRefPrestationField.setText(mPrestation.getRef1() + " " + mPrestation.getRef2());
    }

    @Override
    protected void onStart() {
        Log.d("osimobile", "onStart");
        super.onStart();

        Intent intent = new Intent(this, OsimobileService.class);
        // The bind goes through the application context and is released in onStop, so the service
        // is bound only between those two calls; the returned flag guards the unbind.
        mServiceBound = getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        Log.d("osimobile", "onStop");
        super.onStop();

        if (mServiceBound) {
            getApplicationContext().unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    @Override
    protected void onPause() {
        Log.d("osimobile", "onPause");
        // The minute clock is started in onResumeFragments and removed here, so it runs only while
        // the activity is in the foreground.
        mHandler.removeCallbacks(mUpdateTimeTask);

        super.onPause();
    }

    @Override
    protected void onResumeFragments() {
        Log.d("osimobile", "onResumeFragments");
        super.onResumeFragments();

        // Posting runs the task on the next loop pass; from there it reschedules itself on minute
        // boundaries.
        mHandler.post(mUpdateTimeTask);
    }

    @Override
    protected void onDestroy() {
        Log.d("osimobile", "onDestroy");

        mHandler.removeCallbacks(mUpdateTimeTask);
        // changeCursor(null) closes each adapter's current cursor, and this happens before the
        // database is closed.
        if (mRefPrestationField.getAdapter() instanceof ResourceCursorAdapter) {
            ((ResourceCursorAdapter) mRefPrestationField.getAdapter()).changeCursor(null);
        }
        if (mPatientField.getAdapter() instanceof ResourceCursorAdapter) {
            ((ResourceCursorAdapter) mPatientField.getAdapter()).changeCursor(null);
        }
        mDb.close();

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Carries the edited state across a configuration change; onCreate reads the four items
        // back by index. The rubrique cache travels with the fonction so its rubriques need no
        // reload.
        return new Object[]{mMvtTerminal, mPrestation, mFonction, mLoadedRubriques};
    }

    /**
     * Mise-à-jour de l'affichage en fonction de l'état courant des données.
     */
    private void updateDisplay() {
        // The EEE day name follows the device locale; the birth date shows empty when none is set
        // and a null duration leaves the field blank.
        mDateField.setText(mMvtTerminal.getDatePrestation().toString("EEE dd.MM.yyyy"));
        mTimeField.setText(mMvtTerminal.getDatePrestation().toString("HH:mm"));
        mDateNaisField.setText(mMvtTerminal.getDateNaissancePat() != null
                ? mMvtTerminal.getDateNaissancePat().toString("dd.MM.yyyy") : "");
        mDureeField.setText(mMvtTerminal.getDuree() != null ? mMvtTerminal.toStringDuree() : null);

        // Every optional field is first hidden, then the loop below reveals those whose rubrique
        // code the current fonction lists; an unknown code reveals nothing. With no fonction, only
        // the famille and groupe filters show, plus the patient field in planning modes.
        mDateField.setVisibility(View.GONE);
        mTimeField.setVisibility(View.GONE);
        mDureeField.setVisibility(View.GONE);
        mPatientField.setVisibility(mPlanifAddMajRai || mPlanifMajMain ? View.VISIBLE
                : View.GONE);
        mCumulField.setVisibility(View.GONE);
        mButton9.setVisibility(View.GONE);
        mDateNaisField.setVisibility(View.GONE);
        mMontantField.setVisibility(View.GONE);
        mNombreDeKmField.setVisibility(View.GONE);
        mNombreDecimalField.setVisibility(View.GONE);
        mNombreEntierField.setVisibility(View.GONE);
        mFamilleSpinner.setVisibility(View.VISIBLE);
        mGroupeSpinner.setVisibility(View.VISIBLE);
        mGroupeLabel.setVisibility(View.VISIBLE);
        mFamilleLabel.setVisibility(View.VISIBLE);

        // Once a fonction is known the filters disappear, unless it lists a PAT rubrique, whose
        // branch shows them again.
        if (mFonction != null && mFonction.getRubriqueIds() != null) {
            mFamilleSpinner.setVisibility(View.GONE);
            mGroupeSpinner.setVisibility(View.GONE);
            mGroupeLabel.setVisibility(View.GONE);
            mFamilleLabel.setVisibility(View.GONE);

            for (int rubId : mFonction.getRubriqueIds()) {
                Rubrique rubrique = mLoadedRubriques.get(rubId);

                // DA6 and DA8 show only the date, DEB the date and time, DUR the duration picker.
                if ("DA6".equals(rubrique.getCodeTerminal())
                        || "DA8".equals(rubrique.getCodeTerminal())) {
                    mDateField.setVisibility(View.VISIBLE);
                } else if ("DUR".equals(rubrique.getCodeTerminal())) {
                    mDureeField.setVisibility(View.VISIBLE);
                } else if ("DEB".equals(rubrique.getCodeTerminal())) {
                    mDateField.setVisibility(View.VISIBLE);
                    mTimeField.setVisibility(View.VISIBLE);
                } else if ("PAT".equals(rubrique.getCodeTerminal())) {
                    // With a PAT rubrique either the patient field or the birth-date field shows,
                    // not both: a set birth date hides the patient field. isShown also checks
                    // parent visibility. mButton9 appears while the patient field is visible and
                    // empty, or whenever the birth date shows, offering entry by birth date.
                    mPatientField.setVisibility(mMvtTerminal.getDateNaissancePat() == null
                            ? View.VISIBLE : View.GONE);
                    mDateNaisField.setVisibility(!mPatientField.isShown()
                            && mMvtTerminal.getDateNaissancePat() != null ? View.VISIBLE : View.GONE);
                    mButton9.setVisibility(mPatientField.isShown() && mPatientField.getText().length() == 0
                            || mDateNaisField.isShown() ? View.VISIBLE : View.GONE);
                    mFamilleSpinner.setVisibility(View.VISIBLE);
                    mGroupeSpinner.setVisibility(View.VISIBLE);
                    mGroupeLabel.setVisibility(View.VISIBLE);
                    mFamilleLabel.setVisibility(View.VISIBLE);
                } else if ("CUM".equals(rubrique.getCodeTerminal())) {
                    mCumulField.setVisibility(View.VISIBLE);
                } else if ("NBK".equals(rubrique.getCodeTerminal())) {
                    mNombreDeKmField.setVisibility(View.VISIBLE);
                } else if ("NB2".equals(rubrique.getCodeTerminal())) {
                    mNombreDecimalField.setVisibility(View.VISIBLE);
                } else if ("NBR".equals(rubrique.getCodeTerminal())) {
                    mNombreEntierField.setVisibility(View.VISIBLE);
                } else if ("MON".equals(rubrique.getCodeTerminal())) {
                    mMontantField.setVisibility(View.VISIBLE);
                }
            }
        }

        // Operator precedence makes this deferred OR (direct AND new): deferred entries always get
        // date and time, direct ones only while new.
        if (mMvtTerminal.isSaisieDifferee()
                || mMvtTerminal.isSaisieDirecte() && mMvtId <= 0L) {
            mDateField.setVisibility(View.VISIBLE);
            mTimeField.setVisibility(View.VISIBLE);
        }

        // Rebuilt on each redraw; OK is enabled exactly when a complete movement could be built
        // from the current form.
        mMvtTerminalForSave = createMvtTerminalForSave();
        mOkButton.setEnabled(mMvtTerminalForSave != null);

        // In edit mode, a form that cannot be saved also greys reactivation; the planning flags
        // are tested first because mButton7 is null in those modes.
        if (!mPlanifAddMajRai && !mPlanifMajMain && mButton7.isEnabled() && !mOkButton.isEnabled()) {
            UiUtils.setEnabled(mButton7, false);
        }
    }

    /**
     * Création d'un mouvement pour la sauvegarde à partir des données actuelles du formulaire.
     *
     * @return Le mouvement à enregistrer, ou {@code null} si certains champs obligatoires ne sont pas valides.
     */
    private MvtTerminal createMvtTerminalForSave() {
        // A product is required before anything else; without a prestation nothing can be saved.
        if (mMvtTerminal.getIdProduit() == null) {
            return null;
        }

        MvtTerminal mouvement = new MvtTerminal();
        mouvement.setIdProduit(mMvtTerminal.getIdProduit());

        if (mMvtId > 0L) { // Mouvement existant
            // The client id is what lets onClick's updateMvtTerminal reach the stored row.
            mouvement.setClientId(mMvtId);

            // Les données ci-dessous doivent être remise à jour depuis le mouvement initial pour
            // éviter de perdre l'information lors de la mise-à-jour
            mouvement.setDatePrestation(mMvtTerminal.getDatePrestation());
            mouvement.setIdTache(mMvtTerminal.getIdTache());
            mouvement.setIdLocalTache(mMvtTerminal.getIdLocalTache());

            if (mMvtTerminal.isMain()) {
                mouvement.setMain(true);
            }
        } else if (mPlanifAddMajRai) { // Ajout d'un rai
            // RAI additions keep the date chosen or passed in onCreate and take both task ids from
            // the intent, -1 when absent.
            mouvement.setDatePrestation(mMvtTerminal.getDatePrestation());
            mouvement.setIdTache(getIntent().getIntExtra("ch.idinfo.android.osi.TacheId", -1));
            mouvement.setIdLocalTache(getIntent().getIntExtra("ch.idinfo.android.osi.TacheLocalId", -1));
        } else {
            // New real-time entries are stamped with the moment of this build, so the saved time
            // is that of the last redraw or text change before OK.
            if (mMvtTerminal.isSaisieDifferee() || mMvtTerminal.isSaisieDirecte()) {
                mouvement.setDatePrestation(mMvtTerminal.getDatePrestation());
            } else {
                mouvement.setDatePrestation(DateTime.now());
            }
        }

        // Status 0 when the caller marks the task as current, otherwise 5; onClick passes status
        // == 0 on to updatePreviousMvtTerminalsStatuses.
        mouvement.setStatus(getIntent().getBooleanExtra("ch.idinfo.android.osi.IsCurrentTache", false)
                ? 0 : 5);

        mouvement.setSaisieDifferee(mMvtTerminal.isSaisieDifferee());
        mouvement.setSaisieDirecte(mMvtTerminal.isSaisieDirecte());
        mouvement.setPatSaisiParRef(mMvtTerminal.isPatSaisiParRef());
        mouvement.setRemarque(mMvtTerminal.getRemarque());
        // A stored element id above 0 is kept; otherwise the database's task element id is used.
        mouvement.setDbElementId(mMvtTerminal.getDbElementId() > 0 ? mMvtTerminal.getDbElementId() : mDb.getDbElementIdTache());

        // Each rubrique of the fonction either adds one value or vetoes the save by returning
        // null; a fonction without rubrique list, or no fonction at all, makes the form unsavable.
        if (mFonction != null && mFonction.getRubriqueIds() != null) {
            for (int rubId : mFonction.getRubriqueIds()) {
                Rubrique rubrique = mLoadedRubriques.get(rubId);

                if ("PAT".equals(rubrique.getCodeTerminal())) {
                    // PAT needs a patient role or, failing that, a birth date; a role takes
                    // precedence and any birth date is dropped so only one of the two is stored.
                    if (mMvtTerminal.getIdRolePat() == null) {
                        if (mMvtTerminal.getDateNaissancePat() == null) {
                            return null;
                        }
                        mouvement.setDateNaissancePat(mMvtTerminal.getDateNaissancePat());
                    } else {
                        mouvement.setIdRolePat(mMvtTerminal.getIdRolePat());
                        mouvement.setDateNaissancePat(null);
                    }
                } else if ("DUR".equals(rubrique.getCodeTerminal())) {
                    // A missing or zero duration only blocks deferred entries; real-time and
                    // direct entries save without a duration.
                    if (mMvtTerminal.getDuree() == null || mMvtTerminal.getDuree() == 0) {
                        if (mMvtTerminal.isSaisieDifferee()) {
                            return null;
                        }
                    } else {
                        mouvement.setDuree(mMvtTerminal.getDuree());
                    }
                } else if ("CUM".equals(rubrique.getCodeTerminal())) {
                    if (mMvtTerminal.getCodeCumulId() != null && mMvtTerminal.getCodeCumulId() > 0) {
                        mouvement.setCodeCumulId(mMvtTerminal.getCodeCumulId());
                    }
                } else if ("DA6".equals(rubrique.getCodeTerminal())
                        || "DA8".equals(rubrique.getCodeTerminal())) {
                    // DA6, DA8 and DEB take the displayed date, replacing the current-time stamp
                    // chosen above for new real-time entries.
                    mouvement.setDatePrestation(mMvtTerminal.getDatePrestation());
                } else if ("DEB".equals(rubrique.getCodeTerminal())) {
                    mouvement.setDatePrestation(mMvtTerminal.getDatePrestation());
                } else if ("NF1".equals(rubrique.getCodeTerminal())) {
                    // NF1 has no field of its own; it fixes the quantity to 1.
                    mouvement.setNombre(1d);
                } else if ("NBK".equals(rubrique.getCodeTerminal())) {
                    Log.v("osimobile", mNombreDeKmField.getText().toString());

                    try {
                        // Empty or malformed text throws NumberFormatException and vetoes the
                        // save, as does 0; "12.5" gives 12.5. NB2, NBR and MON follow the same
                        // rule, all writing the quantity except MON, which sets the amount.
                        Double km = Double.valueOf(mNombreDeKmField.getText().toString());

                        if (km == null || km == 0) {
                            return null;
                        }

                        mouvement.setNombre(km);
                    } catch (NumberFormatException e) {
                        Log.e("osimobile", "mNombreDeKmField=" + (mNombreDeKmField.getText() != null ? mNombreDeKmField.getText().toString() : "null"));
                        return null;
                    }
                } else if ("NB2".equals(rubrique.getCodeTerminal())) {
                    Log.v("osimobile", mNombreDecimalField.getText().toString());

                    try {
                        Double nb = Double.valueOf(mNombreDecimalField.getText().toString());

                        if (nb == null || nb == 0) {
                            return null;
                        }

                        mouvement.setNombre(nb);
                    } catch (NumberFormatException e) {
                        Log.e("osimobile", "mNombreDecimalField=" + (mNombreDecimalField.getText() != null ? mNombreDecimalField.getText().toString() : "null"));
                        return null;
                    }
                } else if ("NBR".equals(rubrique.getCodeTerminal())) {
                    Log.v("osimobile", mNombreEntierField.getText().toString());

                    try {
                        // The integer field is parsed as a Double too, so "3" is stored as 3.0 and
                        // initFields later writes it back as "3.0".
                        Double nbr = Double.valueOf(mNombreEntierField.getText().toString());

                        if (nbr == null || nbr == 0) {
                            return null;
                        }

                        mouvement.setNombre(nbr);
                    } catch (NumberFormatException e) {
                        Log.e("osimobile", "mNombreEntierField=" + (mNombreEntierField.getText() != null ? mNombreEntierField.getText().toString() : "null"));
                        return null;
                    }
                } else if ("MON".equals(rubrique.getCodeTerminal())) {
                    try {
                        Double montant = Double.valueOf(mMontantField.getText().toString());

                        if (montant == null || montant == 0) {
                            return null;
                        }

                        mouvement.setMontant(montant);
                    } catch (NumberFormatException e) {
                        Log.e("osimobile", "mMontantField=" + (mMontantField.getText() != null ? mMontantField.getText().toString() : "null"));
                        return null;
                    }
                }
            }
        } else {
            // No fonction means no rubrique to satisfy, so nothing can be saved until a prestation
            // with a fonction is picked.
            return null;
        }

        return mouvement;
    }

    /**
     * Remplit l'interface avec les données du mouvement affiché dans cette activité.
     */
    private void initFields() {
        // Called only when editing a stored movement, after loadFonction; it fills the typed
        // fields that updateDisplay leaves alone. NF1 writes into the integer field, which stays
        // hidden unless the fonction also lists NBR.
        if (mMvtTerminal.getDateNaissancePat() != null) {
            mDateNaisField.setText(mMvtTerminal.getDateNaissancePat().toString("dd.MM.yyyy"));
        }

        if (mFonction != null && mFonction.getRubriqueIds() != null) {
            for (int rubId : mFonction.getRubriqueIds()) {
                Rubrique rubrique = mLoadedRubriques.get(rubId);

                if ("DUR".equals(rubrique.getCodeTerminal()) && mMvtTerminal.getDuree() != null) {
                    mDureeField.setText(mMvtTerminal.toStringDuree());
                } else if ("NBK".equals(rubrique.getCodeTerminal()) && mMvtTerminal.getNombre() != null) {
                    mNombreDeKmField.setText(Double.toString(mMvtTerminal.getNombre()));
                } else if ("NB2".equals(rubrique.getCodeTerminal()) && mMvtTerminal.getNombre() != null) {
                    mNombreDecimalField.setText(Double.toString(mMvtTerminal.getNombre()));
                } else if ("NBR".equals(rubrique.getCodeTerminal()) && mMvtTerminal.getNombre() != null) {
                    mNombreEntierField.setText(Double.toString(mMvtTerminal.getNombre()));
                } else if ("NF1".equals(rubrique.getCodeTerminal()) && mMvtTerminal.getNombre() != null) {
                    mNombreEntierField.setText(Double.toString(mMvtTerminal.getNombre()));
                } else if ("MON".equals(rubrique.getCodeTerminal()) && mMvtTerminal.getMontant() != null) {
                    mMontantField.setText(Double.toString(mMvtTerminal.getMontant()));
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // Dialog ids: 1 date, 2 time, 3 duration, 4 birth date; onCreateDialog builds them and
        // onPrepareDialog refreshes 1 and 2.
        if (v == mTimeField) {
            showDialog(2);
        } else if (v == mDateField) {
            showDialog(1);
        } else if (v == mDureeField) {
            showDialog(3);
        } else if (v == mRefPrestationField || v == mPatientField) {
            ((AutoCompleteTextView) v).selectAll();
        } else if (v == mOkButton) {
            // OK is greyed at once so a second tap cannot save again; mMvtTerminalForSave is the
            // object built at the last redraw or text change.
            mOkButton.setEnabled(false);

            Log.i("osimobile", mMvtTerminalForSave.toStringDebug());

            if (mMvtId > 0L) {
                mDb.updateMvtTerminal(mMvtTerminalForSave);
                Log.i("osimobile", "- updated");
                Toast.makeText(SaisieActivity.this, getText(R.string.MouvementMisAJour), Toast.LENGTH_SHORT).show();

                setResult(RESULT_OK);
                finish();
            } else {
                // Only real-time entries update the statuses of earlier movements of the task and
                // ask the service to show the current activity; deferred and direct entries are
                // saved without either step.
                if (!mMvtTerminalForSave.isSaisieDifferee() && !mMvtTerminalForSave.isSaisieDirecte()) {
                    // Mise-à-jour du statut des mouvements précédents de la tâche
                    mDb.updatePreviousMvtTerminalsStatuses(mMvtTerminalForSave.getIdTache(),
                            mMvtTerminalForSave.getStatus() == 0);
                }

                long mvtId = mDb.insertMvtTerminal(mMvtTerminalForSave);
                Log.i("osimobile", "- created");

                if (!mMvtTerminalForSave.isSaisieDifferee() && !mMvtTerminalForSave.isSaisieDirecte()) {
                    // mService is set only in onServiceConnected, so this relies on the bind
                    // started in onStart having completed.
                    mService.showCurrentActivity();
                }

                Toast.makeText(SaisieActivity.this, getText(R.string.MouvementCree), Toast.LENGTH_SHORT).show();

                // These preferences seed the next new entry in onCreate: last prestation, last
                // patient and entry mode. commit writes them synchronously.
                SharedPreferences settings = getSharedPreferences(
                        AuthUtils.getAccountSilently(this).name + ".activity.SaisieActivity", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = settings.edit();
                if (mMvtTerminalForSave.getIdProduit() != null) {
                    prefEditor.putInt("LAST_PREST", mMvtTerminalForSave.getIdProduit());
                } else {
                    prefEditor.remove("LAST_PREST");
                }
                if (mMvtTerminalForSave.getIdRolePat() != null) {
                    prefEditor.putInt("LAST_PAT", mMvtTerminalForSave.getIdRolePat());
                } else {
                    prefEditor.remove("LAST_PAT");
                }
                if (mMvtTerminalForSave.isSaisieDifferee()) {
                    prefEditor.putInt("TPS_MODE", 1);
                } else if (mMvtTerminalForSave.isSaisieDirecte()) {
                    prefEditor.putInt("TPS_MODE", 2);
                } else {
                    prefEditor.putInt("TPS_MODE", 0);
                }
                prefEditor.commit();

                // RAI additions return the new row id to the caller. Otherwise the screen closes
                // if the caller fixed the prestation, or stays open with the prestation text
                // selected for the next entry.
                if (mPlanifAddMajRai) {
                    Log.d("osimobile", "BtnOK: mPlanifAddRai=true");

                    Intent result = new Intent();
                    result.putExtra("ch.idinfo.android.osi.MvtId", mvtId);

                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    int prestId = getIntent().getIntExtra("ch.idinfo.android.osi.PrestationId", -1);

                    if (prestId > 0) {
                        Log.d("osimobile", "BtnOK: EXTRA_PRESTATION_ID>0");
                        finish();
                    } else {
                        Log.d("osimobile", "BtnOK: mRefPrestationField.selectAll()");
                        mRefPrestationField.selectAll();
                    }
                }
            }
        } else if (v == mCancelButton) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == mButton1) {
            // Each shortcut sets a configured prestation, loads its fonction and redraws; that
            // order lets updateDisplay find the new fonction's rubriques in the cache.
            if (mConf.getPrestDeplId() != null) {
                setPrestation(mConf.getPrestDeplId());
                loadFonction();
                updateDisplay();
            } else {
                showToastDataNotConfigured();
            }
        } else if (v == mButton2) {
            if (mConf.getPrestFinActId() != null) {
                setPrestation(mConf.getPrestFinActId());
                loadFonction();
                updateDisplay();
            } else {
                showToastDataNotConfigured();
            }
        } else if (v == mButton3) {
            if (mConf.getPrestKmId() != null) {
                setPrestation(mConf.getPrestKmId());
                loadFonction();
                updateDisplay();
            } else {
                showToastDataNotConfigured();
            }
        } else if (v == mButton4) {
            // The bar lists real time, direct only when the configuration allows it, and deferred;
            // each icon is built with this activity, and its pick comes back to onClick below.
            mQuickActionBar = new QuickActionBar(mButton4);
            mQuickActionBar.addItem(new QuickActionIcon(null, R.string.TpsReel, this));

            if (mConf.isSaisieDirecte()) {
                mQuickActionBar.addItem(new QuickActionIcon(null, R.string.Directe, this));
            }

            mQuickActionBar.addItem(new QuickActionIcon(null, R.string.Differe, this));
            mQuickActionBar.show();
        } else if (v.getTag() instanceof QuickActionIcon) {
            mQuickActionBar.dismiss();
            mQuickActionBar = null;

            QuickActionIcon qaIcon = (QuickActionIcon) v.getTag();

            if (qaIcon.getTitleResId() == R.string.TpsReel) {
                mMvtTerminal.setSaisieDifferee(false);
                mMvtTerminal.setSaisieDirecte(false);
                mActionBar.setTitle(DateTime.now().toString("HH:mm")
                        + " - " + getString(R.string.Saisie));
            } else if (qaIcon.getTitleResId() == R.string.Differe) {
                mMvtTerminal.setSaisieDifferee(true);
                mMvtTerminal.setSaisieDirecte(false);
                mActionBar.setTitle(DateTime.now().toString("HH:mm")
                        + " - " + getString(R.string.Saisie) + " * "
                        + getText(R.string.Differe));
            } else if (qaIcon.getTitleResId() == R.string.Directe) {
                mMvtTerminal.setSaisieDifferee(false);
                mMvtTerminal.setSaisieDirecte(true);
                mActionBar.setTitle(DateTime.now().toString("HH:mm")
                        + " - " + getString(R.string.Saisie) + " ! "
                        + getText(R.string.Directe));
            }

            loadFonction();
            updateDisplay();
        } else if (v == mButton7) {
            // Writes status 5 straight onto the stored row and closes; other changes in the form
            // are not saved.
            mDb.updateMvtTerminalStatus(mMvtTerminal.getClientId(), 5);
            Log.i("osimobile", "- reactivated");
            Toast.makeText(SaisieActivity.this, getText(R.string.MouvementReactive), Toast.LENGTH_SHORT).show();

            finish();
        } else if (v == mButton8) {
            // Writes status 9 straight onto the stored row and closes, without saving the form.
            mDb.updateMvtTerminalStatus(mMvtTerminal.getClientId(), 9);
            Log.i("osimobile", "- deleted");
            Toast.makeText(SaisieActivity.this, getText(R.string.MouvementSupprime), Toast.LENGTH_SHORT).show();

            finish();
        } else if (v == mButton9 || v == mDateNaisField) {
            showDialog(4);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the tap handler does not also open the
        // birth-date picker.
        if (v == mDateNaisField) {
            final String btnOk = getString(R.string.OK);
            final String btnCancel = getString(R.string.Annuler);

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(getString(R.string.SupprimerDateNaissance));
            b.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the date with no role set leaves a PAT rubrique unsatisfied, so OK
                    // turns off until a patient or a new date is chosen.
                    mMvtTerminal.setDateNaissancePat(null);

                    updateDisplay();
                }
            });
            b.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            b.show();

            return true;
        }

        return false;
    }

    private void showToastDataNotConfigured() {
        Toast.makeText(this, getText(R.string.RaccourciNonConfigure), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shared by every watched field, so it inspects the autocomplete texts rather than which
        // field changed. Emptying the prestation text drops both the product and the prestation;
        // emptying the patient text drops the role. Typing without picking a row keeps the
        // previous ids.
        if (mRefPrestationField.getText().length() == 0) {
            mMvtTerminal.setIdProduit(null);
            mPrestation = null;
        }

        if (mPatientField.getText().length() == 0) {
            mMvtTerminal.setIdRolePat(null);
        }

        mMvtTerminalForSave = createMvtTerminalForSave();
        mOkButton.setEnabled(mMvtTerminalForSave != null);

        // Any text change in edit mode greys reactivation, because mButton7 only rewrites the
        // status of the stored row and would ignore the edited values.
        if (!mPlanifAddMajRai && !mPlanifMajMain && mButton7.isEnabled()) {
            UiUtils.setEnabled(mButton7, false);
        }

        // Same rule as in updateDisplay: the birth-date button shows while the patient field is
        // visible and empty, or while the birth date shows.
        mButton9.setVisibility((mPatientField.isShown() && mPatientField.getText().length() == 0)
                || mDateNaisField.isShown() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;

        switch (id) {
            case 1:
                // The Joda month is turned back into the picker's zero-based count.
                AbstractDateTime prestationDate = mMvtTerminal.getDatePrestation();
                dialog = new DatePickerDialog(this, mDateSetListener, prestationDate.getYear(),
                        prestationDate.getMonthOfYear() - 1, prestationDate.getDayOfMonth());
                break;
            case 2:
                AbstractDateTime prestationTime = mMvtTerminal.getDatePrestation();
                dialog = new TimePickerDialog(this, mTimeSetListener,
                        prestationTime.getHourOfDay(), prestationTime.getMinuteOfHour(), true);
                break;
            case 3:
                Integer dureeMinutes = mMvtTerminal.getDuree();

                if (dureeMinutes != null && dureeMinutes != 0) {
                    // A stored duration becomes a time of day to seed the picker: 90 minutes is
                    // 5,400,000 ms, shown as 01:30. A null or zero duration opens at 00:00.
                    LocalTime dureeTime = new LocalTime(dureeMinutes * 60 * 1000, DateTimeZone.UTC);
                    dialog = new TimePickerDialog(this, mDureeSetListener, dureeTime.getHourOfDay(),
                            dureeTime.getMinuteOfHour(), true);
                } else {
                    dialog = new TimePickerDialog(this, mDureeSetListener, 0, 0, true);
                }
                break;
            case 4:
                LocalDate dateNaissance = mMvtTerminal.getDateNaissancePat();
                if (dateNaissance != null) {
                    dialog = new DatePickerDialog(this, mDateNaisSetListener,
                            dateNaissance.getYear(), dateNaissance.getMonthOfYear() - 1,
                            dateNaissance.getDayOfMonth());
                } else {
                    // Without a birth date the picker opens on 1 January 1901, month 0 being
                    // January.
                    dialog = new DatePickerDialog(this, mDateNaisSetListener, 1901, 0, 1);
                }
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Managed dialogs are reused after their first creation, so the date and time pickers are
        // reset here to the current prestation date each time they open; dialogs 3 and 4 are not
        // refreshed here.
        AbstractDateTime prestationDate = mMvtTerminal.getDatePrestation();

        switch (id) {
            case 1:
                DatePickerDialog dpd = (DatePickerDialog) dialog;
                dpd.updateDate(prestationDate.getYear(), prestationDate.getMonthOfYear() - 1,
                        prestationDate.getDayOfMonth());
                break;
            case 2:
                TimePickerDialog tpd = (TimePickerDialog) dialog;
                tpd.updateTime(prestationDate.getHourOfDay(), prestationDate.getMinuteOfHour());
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.saisieactivity_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // OsidataActivity opens on tab 0 for patients and on tab 2 for prestations.
        if (id == R.id.menuPatients) {
            Intent intent = new Intent(this, OsidataActivity.class);
            intent.putExtra("ch.idinfo.android.osi.SelectedTab", 0);

            startActivity(intent);
        } else if (id == R.id.menuPrestations) {
            Intent intent = new Intent(this, OsidataActivity.class);
            intent.putExtra("ch.idinfo.android.osi.SelectedTab", 2);

            startActivity(intent);
        } else if (id == android.R.id.home) {
            Log.v("osimobile", "A actionBar homeAsUp");

            // CLEAR_TOP with SINGLE_TOP returns to a planning list already below this screen,
            // finishing the activities above it, instead of stacking a new one.
            Intent newIntent = new Intent(this, PlanifListActivity.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(newIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Charge la fonction associée à la prestation courante.
     */
    private void loadFonction() {
        // Deferred entries use the prestation's deferred fonction when it has one; other entries
        // use its real-time fonction.
        if (mPrestation != null) {
            // prépare le chargement de la bonne fonction
            Integer fctId = mPrestation.getFctDiffId() != null && mMvtTerminal.isSaisieDifferee()
                    ? mPrestation.getFctDiffId() : mPrestation.getFctTpsReelId();

            mFonction = mDb.getFonction(fctId);

            // Peuplement de la liste des rubriques chargées
            if (mFonction != null && mFonction.getRubriqueIds() != null) {
                // Rubriques are cached by id and fetched only when missing, so afterwards each
                // rubrique id of mFonction resolves in mLoadedRubriques, which updateDisplay,
                // createMvtTerminalForSave, initFields and initPrestRai all look up.
                for (int rubId : mFonction.getRubriqueIds()) {
                    if (mLoadedRubriques.get(rubId) == null) {
                        mLoadedRubriques.put(rubId, mDb.getRubrique(rubId));
                    }
                }
            }
        }
    }

    /**
     * Initialise les données pour la prestation sélectionnée en cours de création, si
     * elle est marquée comme RAI HC.
     */
    private void initPrestRai() {
        // Called after a prestation is picked and its fonction loaded; for a RAI HC prestation it
        // copies the prestation's default duration and code cumul into the movement when the
        // fonction lists DUR or CUM.
        if (mPrestation.isRaiHc()) {
            if (mFonction != null && mFonction.getRubriqueIds() != null) {
                for (int rubId : mFonction.getRubriqueIds()) {
                    Rubrique rubrique = mLoadedRubriques.get(rubId);

                    if ("DUR".equals(rubrique.getCodeTerminal())) {
                        mMvtTerminal.setDuree(mPrestation.getDuree());
                        // The field gets plain minutes here; the updateDisplay that follows in
                        // onItemClick rewrites it through toStringDuree.
                        mDureeField.setText(mPrestation.getDuree() != null ? mPrestation.getDuree().toString() : "");
                    }
                    if ("CUM".equals(rubrique.getCodeTerminal())) {
                        mMvtTerminal.setCodeCumulId(mPrestation.getCodeCumulId());

                        if (mMvtTerminal.getCodeCumulId() != null) {
                            CodeCumul[] list = mDb.getCodeCumulTab(Database.CodeCumulQuery.PROJECTION, null, null, null);
                            // The codes are fetched again with the query used in onCreate, so a
                            // position found here matches the spinner; with no match index stays
                            // at list.length, the Inconnu slot.
                            int index = list.length;
                            for (int i = 0; i < list.length; i++) {
                                if (list[i].getId() == mMvtTerminal.getCodeCumulId()) {
                                    index = i;
                                }
                            }

                            mCumulField.setSelection(index);
                        } else {
                            // A prestation without code cumul selects the last entry, Inconnu.
                            mCumulField.setSelection(m_cumulAdapter.getCount() - 1);
                        }

                        Log.d("osimobile", "initPrestRai() codeCumulId = " + mPrestation.getCodeCumulId());
                    }
                }
            }
        }
    }

    /**
     * Read by the prestation adapter's background query; an empty string means no famille filter.
     */
    public String getSelectedFamille() {
        return mSelectedFamille;
    }

    public String getSelectedGroupe() {
        return mSelectedGroupe;
    }

    public List<String> getFamilleList() {
        return mFamilleList;
    }

    public List<String> getGroupeList() {
        return mGroupeList;
    }

    /**
     * Set by the famille spinner to the text of the chosen row.
     */
    public void setSelectedFamille(String mSelectedFamille) {
        this.mSelectedFamille = mSelectedFamille;
    }

    public void setSelectedGroupe(String mSelectedGroupe) {
        this.mSelectedGroupe = mSelectedGroupe;
    }

    /**
     * Sélecteur pour le code cumul.
     */
    private final class CumulAdapter extends ArrayAdapter<CodeCumul> implements AdapterView.OnItemSelectedListener {
        /**
         * Constructeur.
         *
         * @param context - Le contexte à utiliser.
         * @param array   - Le tableau d'éléments à utiliser pour peupler le champ.
         */
        public CumulAdapter(Context context, CodeCumul[] array) {
            // The same array backs the spinner and getItem, so a selected position maps straight
            // to its CodeCumul.
            super(context, android.R.layout.simple_dropdown_item_1line, array);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // The Inconnu entry writes id 0, which createMvtTerminalForSave skips.
            mMvtTerminal.setCodeCumulId(getItem(arg2).getId());
            updateDisplay();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Adaptateur pour les prestations.
     */
    private class PrestaResourceCursorAdapter extends ResourceCursorAdapter
            implements AdapterView.OnItemClickListener {
        /**
         * Constructeur.
         *
         * @param context - Le contexte de l'adaptateur.
         * @param cursor  - Curseur à utiliser pour peupler la liste.
         */
        PrestaResourceCursorAdapter(Context context, Cursor cursor) {
            // autoRequery false: the cursor is not re-run on content changes; new cursors come
            // only from runQueryOnBackgroundThread.
            super(context, android.R.layout.simple_dropdown_item_1line, cursor, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Rows and the chosen text both read "ref1 ref2", the same form setPrestation writes.
            String prestTxt = cursor.getString(1) + " " + cursor.getString(2);

            ((TextView) view.findViewById(android.R.id.text1)).setText(prestTxt);
        }

        /**
         * Convertit la ligne courante du curseur en texte pour le champ de saisie.
         *
         * @param cursor - Curseur positionné sur la prestation.
         * @return Le texte correspondant au curseur.
         */
        @Override
        public CharSequence convertToString(Cursor cursor) {
            return cursor.getString(1) + " " + cursor.getString(2);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // The typed text becomes a prefix pattern where ? matches one character and * any run:
            // "AB*1?" becomes "AB%1_%".
            if (constraint != null) {
                // Conversion des jokers ? et * en jokers SQL
                String param = constraint.toString()
                        .replace("?", "_")
                        .replace("*", "%") + "%";
                Cursor c;

                List<String> params = Lists.newArrayList();
                StringBuilder query = new StringBuilder();

                query.append("saisie").append("=1").append(mCplReqPrest);

                // Parameters are added in the order their placeholders appear: famille, groupe,
                // then the same pattern three times for ref1, ref2 and nom.
                if (!Strings.isNullOrEmpty(getSelectedFamille())) {
                    query.append(Strings.isNullOrEmpty(mSelectedFamille) ? "" : " AND familleName = ?");
                    params.add(getSelectedFamille());
                }

                if (!Strings.isNullOrEmpty(getSelectedGroupe())) {
                    query.append(Strings.isNullOrEmpty(mSelectedGroupe) ? "" : " AND groupe = ?");
                    params.add(getSelectedGroupe());
                }

                query.append(" AND (").append("ref1")
                        .append(" LIKE ? OR ").append("ref2")
                        .append(" LIKE ? OR ").append("nom").append(" LIKE ?)");
                params.addAll(Lists.newArrayList(param, param, param));

                c = getContentResolver().query(PrestationContract.Prestations.CONTENT_URI, PRESTATION_PROJECTION,
                        query.toString(), params.toArray(new String[]{}), "ref1");

                Log.d("osimobile", "PrestaResourceCursorAdapter.runQueryOnBackgroundThread c");

                return c;
            } else {
                Log.d("osimobile", "PrestaResourceCursorAdapter.runQueryOnBackgroundThread getCursor()");
                // A null constraint returns the adapter's current cursor unchanged.
                return getCursor();
            }
        }

        /**
         * Méthode executée lorsque l'utilisateur sélectionne une prestation.
         *
         * @param parent   - AdapterView ne contenant que des éléments relatifs à une prestations.
         * @param view     - Vue correspondants à la prestation sélectionné.
         * @param position - Position de l'élément (non utilisée).
         * @param id       - ID de base de données de la prestation sélectionnée.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id is the prestation _id; Long.MIN_VALUE leaves the movement without
            // product. The prestation and its fonction are loaded before initPrestRai and
            // updateDisplay, which both read the fonction's rubriques.
            mMvtTerminal.setIdProduit(id != Long.MIN_VALUE ? Long.valueOf(id).intValue() : null);

            // Force le chargement de la prestation pour récupérer sa fonction
            mPrestation = mDb.getPrestation(id);
            loadFonction();
            initPrestRai();
            updateDisplay();
        }
    }

    /**
     * Adaptateur pour les patients.
     */
    private class PatientResourceCursorAdapter extends ResourceCursorAdapter implements AdapterView.OnItemClickListener {
        /**
         * Constructeur.
         *
         * @param context - Le contexte de l'adaptateur.
         * @param cursor  - Curseur à utiliser pour peupler la liste.
         */
        PatientResourceCursorAdapter(Context context, Cursor cursor) {
            super(context, R.layout.patient_list, cursor, false);
            // setViewResource makes each row use patient_list_row instead of the layout given to
            // the constructor.
            setViewResource(R.layout.patient_list_row);
        }

        /**
         * The name line reads "nom prenom [noPatient]" and the address line rue, localite,
         * codePostal, with null address columns shown empty.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.patientListNomPrenom))
                    .setText(cursor.getString(2) + " " + cursor.getString(3)
                            + " [" + getString(cursor, 1) + "]");
            ((TextView) view.findViewById(R.id.patientListAdresse))
                    .setText(getString(cursor, 4) + " "
                            + getString(cursor, 6) + " " + getString(cursor, 5));
        }

        /**
         * Turns a null column into an empty string for display.
         */
        private String getString(Cursor cursor, int index) {
            return cursor.getString(index) != null ? cursor.getString(index) : "";
        }

        /**
         * Convertit la ligne courante du curseur en texte pour le champ de saisie.
         *
         * @param cursor - Curseur positionné sur le patient.
         * @return Le texte correspondant au curseur.
         */
        @Override
        public CharSequence convertToString(Cursor cursor) {
            return cursor.getString(2) + " "
                    + cursor.getString(3) + " [" + getString(cursor, 1) + "]";
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            if (constraint != null) {
                // Conversion des jokers ? et * en jokers SQL
                String param = constraint.toString()
                        .replace("?", "_")
                        .replace("*", "%") + "%";
                Cursor c;

                // Matches the pattern as a prefix of the patient number, last name or first name.
                c = getContentResolver().query(PatientContract.PatientsAdresse.CONTENT_URI, PATIENTS_ADRESSE_PROJECTION,
                        "noPatient LIKE ?"
                                + " OR nom LIKE ?"
                                + " OR prenom LIKE ?",
                        new String[]{param, param, param}, null);

                return c;
            } else {
                return getCursor();
            }
        }

        /**
         * Méthode appelée lorsque l'utilisateur sélectionne un patient de la liste.
         *
         * @param parent   - AdapterView ne contenant que des éléments relatifs à un patient.
         * @param view     - Vue correspondants au patient sélectionné.
         * @param position - Position de l'élément (non utilisée).
         * @param id       - ID de base de données du patient sélectionné.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Patient patient = mDb.getPatient(id);

            // The row id is resolved to a Patient whose getIdPatient value becomes the movement's
            // role id; the birth date is cleared so the two stay exclusive.
            mMvtTerminal.setIdRolePat(patient.getIdPatient());
            mMvtTerminal.setDateNaissancePat(null);
            updateDisplay();
        }
    }
}
