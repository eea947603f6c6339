/*
 * Shows one planned task so that services can be recorded against it. It loads the task, its
 * patients, the linked prestation for Osiris-type tasks, and the terminal movements already
 * recorded, all from a local Database opened for the account, then builds a summary text and the
 * action bar title. The prestation date comes from the first existing movement, otherwise from the
 * intent, otherwise the current time, and is handed to the list fragment and to SaisieActivity. A
 * movement returned by SaisieActivity is reloaded with its prestation, function and rubriques and
 * appended to the fragment's adapter. While started, the activity stays bound to OsimobileService,
 * which is asked to show the current activity each time the connection is made.
 */
package ch.idinfo.android.osi.activity;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.rest.UriUtils;
import ch.idinfo.android.lib.ui.UiUtils;
import ch.idinfo.android.lib.util.CollectionUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.donneesbase.PatientDetActivity;
import ch.idinfo.android.osi.donneesbase.PrestationDetActivity;
import ch.idinfo.android.osi.fichessoins.IdMobilityGed;
import ch.idinfo.android.osi.service.OsimobileService;
import ch.idinfo.rest.identite.Identite;
import ch.idinfo.rest.osimobile.OsimobileConf;
import ch.idinfo.rest.patient.Patient;
import ch.idinfo.rest.planif.Tache;
import ch.idinfo.rest.presence.Fonction;
import ch.idinfo.rest.presence.Rubrique;
import ch.idinfo.rest.produit.MvtTerminal;
import ch.idinfo.rest.produit.Prestation;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.springframework.util.StringUtils;

public class PlanifDetSaisieActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int Dialog_Description = 1;
    private static final int DIALOG_ID_PROCHVISITE = 2;

    /**
     * Request code for SaisieActivity; onActivityResult handles only this code itself and passes
     * any other to super.
     */
    private static final int Request_Add = 1;

    private Database mDb;
    private OsimobileConf mConf;

    private ImageButton mButtonNote;
    private ImageButton mButtonDesc;
    private ImageButton mBtnDossierSoins;
    private ImageButton mBtnFicheSoins;

    // Planification
    private Tache mTache;
    /**
     * Single date used for the title, the fragment arguments and every new entry started from the
     * menu.
     */
    private DateTime mDatePrestation;
    /**
     * Stays null unless the task is of type TYPE_OSIRIS.
     */
    private Prestation mPrestInterv = null;
    /**
     * Patients resolved from the task's role ids; wherever one patient is needed, index 0 is used,
     * and an empty array disables those actions.
     */
    private Patient[] mPatients;
    /**
     * Movements already recorded for this task; when there are any, the first one sets the
     * prestation date.
     */
    private ArrayList<MvtTerminal> mMvtTerminaux;

    // service
    private boolean mServiceBound = false;

    private PlanifDetSaisieFragment mPlanifDetSaisieFragment;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.planif_det_saisie);

        // Récuperation des parametres
        Intent intent = getIntent();
        // The extras are read without a null check, so the launching intent must carry at least
        // the task id and the background color.
        Bundle extras = intent.getExtras();

        Account account = AuthUtils.getAccountSilently(this);
        // The database stays open for the whole life of the activity and is closed in onDestroy.
        mDb = new Database(this, account);
        mConf = mDb.getOsimobileConf();

        //---------------------------------
        // Tâche, prestation de l'intervention et patients
        final int tacheId = extras.getInt("ch.idinfo.android.osi.TacheId");
        // The task is loaded from the id passed by the caller; its role ids then select the
        // patients.
        mTache = mDb.getTacheFull(tacheId);
        mPatients = mDb.getPatientsFromRoleIds(mTache.getRoleIds());

        // Prestation liée à l'intervention
        if (Tache.TYPE_OSIRIS == mTache.getTypePlanif()) {
            // For Osiris tasks the intervention id is the id of a prestation.
            mPrestInterv = mDb.getPrestation(mTache.getInterventionId());
        }

        //---------------------------------
        // Recherche MvtTerminalsForTacheId
        mMvtTerminaux = CollectionUtils.newArrayList(mDb.getMvtTerminalsForTacheId(mTache.getServerId()));
        Log.v("osimobile", "A mMvtTerminaux size="+(mMvtTerminaux==null?"null":mMvtTerminaux.size()));

        // Détermine date prestation
        if (mMvtTerminaux.isEmpty()) {
            // Aucun mouvement terminal
            if (extras.containsKey("ch.idinfo.android.osi.DatePrestation"))
                mDatePrestation = new DateTime(getIntent().getLongExtra(
                        "ch.idinfo.android.osi.DatePrestation", DateTime.now().getMillis()));
            else {
                mDatePrestation = DateTime.now();
            }
        }
        else {
            // Recherche date des mouvements
            mDatePrestation = mMvtTerminaux.get(0).getDatePrestation();
        }

        //---------------------------------
        // Action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Affichage date prestation
            String strDatePrestation = mDatePrestation.toString("dd.MM HH:mm");
            actionBar.setTitle(strDatePrestation);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //---------------------------------

        // Bouton description intervention
        mButtonDesc = (ImageButton) this.findViewById(R.id.buttonDesc);
        mButtonNote = (ImageButton) this.findViewById(R.id.buttonNote);
        mButtonDesc.setOnClickListener(this);
        mButtonNote.setOnClickListener(this);

        mBtnDossierSoins = (ImageButton) findViewById(R.id.btnDossierSoins);
        // The care record button is hidden unless the configuration enables the web care record,
        // so onClick never receives it otherwise.
        if(mConf.isDosSoinsWeb()) {
            mBtnDossierSoins.setOnClickListener(this);
        } else {
            mBtnDossierSoins.setVisibility(View.GONE);
        }

        mBtnFicheSoins = (ImageButton) findViewById(R.id.btnFicheSoins);
        // The care sheet button is only usable when a classement id is configured, since
        // showFicheSoinsOf needs it.
        if(mConf.getDbClassementId() != null) {
            mBtnFicheSoins.setOnClickListener(this);
        } else {
            mBtnFicheSoins.setVisibility(View.GONE);
        }

        //---------------------------------
        final TextView tvTache = (TextView) this.findViewById(R.id.tacheView);
        // A long press on the summary opens the menu built in onCreateContextMenu.
        registerForContextMenu(tvTache);

        // Couleur d'arrière-plan
        tvTache.setBackgroundColor(extras.getInt("ch.idinfo.android.osi.BgColor"));

        // Tableau de bord
        final StringBuilder sbTabBord = new StringBuilder();

        // Horaire, prestation de l'intervention et patients
        sbTabBord.append(mTache.getDateDebut().toString("HH:mm"));
        sbTabBord.append(" - ");
        sbTabBord.append(mTache.getDateFin().toString("HH:mm"));
        sbTabBord.append("\n");
        if (null != mPrestInterv) {
            sbTabBord.append(mPrestInterv.getRef1()); sbTabBord.append(" "); sbTabBord.append(mPrestInterv.getRef2());
            sbTabBord.append("\n");
            if (StringUtils.hasText(mTache.getLibelle()) && !mTache.getLibelle().equals(mPrestInterv.getRef2())) {
                sbTabBord.append(mTache.getLibelle()); sbTabBord.append("\n");
            }
        }
        for (Patient patient : mPatients) {
            sbTabBord.append(patient.getNom()); sbTabBord.append(" ");
            sbTabBord.append(patient.getPrenom()); sbTabBord.append(" ["); sbTabBord.append(patient.getNoPatient()); sbTabBord.append("]");
            sbTabBord.append("\n");
        }
        // Removes the final newline so the text view has no empty last line.
        if (sbTabBord.indexOf("\n") != -1) {
            sbTabBord.deleteCharAt(sbTabBord.lastIndexOf("\n"));
        }
        tvTache.setText(sbTabBord.toString());
        // Must run after the buttons are looked up, since it disables them.
        updateDisplay();

        // Charge le fragment
        mPlanifDetSaisieFragment =
                (PlanifDetSaisieFragment)getSupportFragmentManager().findFragmentById(R.id.list);
        if (null == mPlanifDetSaisieFragment) {
            Log.v("osimobile", "mPlanifDetSaisieFragment == null");
            mPlanifDetSaisieFragment = new PlanifDetSaisieFragment();
        }

        // The date is passed in millis so the fragment gets the same instant as the title.
        Bundle bundle = new Bundle(1);
        bundle.putLong("ch.idinfo.android.osidatePrestation", mDatePrestation.getMillis());

        Log.d("osimobile", "mPlanifDetSaisieFragment: getArguments()"+(mPlanifDetSaisieFragment.getArguments()==null?"==null":"!=null"));
        // The date is only merged into arguments the fragment already has; a fragment without
        // arguments receives nothing here.
        if (mPlanifDetSaisieFragment.getArguments()!=null)
        mPlanifDetSaisieFragment.getArguments().putAll(bundle);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.planifdet_saisie, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menuAjouter) {
            Intent i = new Intent(PlanifDetSaisieActivity.this, SaisieActivity.class);
            i.putExtra("ch.idinfo.android.osi.PlanifAddRai", true);
            // Indique le patient, le 1er par défaut
            i.putExtra("ch.idinfo.android.osi.PatientRoleId", ((mPatients.length>0)?mPatients[0].getIdPatient():-1));
            // Both the server and the local id of the task are sent to the entry screen.
            i.putExtra("ch.idinfo.android.osi.TacheId", mTache.getServerId());
            i.putExtra("ch.idinfo.android.osi.TacheLocalId", mTache.getLocalId());
            // The task counts as current when it has no movement yet or when its first movement
            // that isn't unchecked has status 0.
            i.putExtra("ch.idinfo.android.osi.IsCurrentTache", 0 == PlanifDetSaisieFragment.PlanifDetSaisieAdapter.statusOf(mMvtTerminaux));
            Log.d("osimobile", "mDatePrestation= " + mDatePrestation.toString("dd.MM.yyyy HH:mm:ss.SSS")+" / "+Long.toString(mDatePrestation.getMillis()));
            // The new entry is dated with this screen's prestation date, not with the current
            // time.
            i.putExtra("ch.idinfo.android.osi.DatePrestation", mDatePrestation.getMillis());
            startActivityForResult(i, Request_Add);
        } else if (itemId == android.R.id.home) {
            // Home finishes the activity instead of navigating up to a declared parent.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case Request_Add: {
                // Any result other than RESULT_OK, such as a cancel, leaves the list unchanged,
                // and the intent is not read.
                if (Activity.RESULT_OK == resultCode) {
                    Bundle extras = intent.getExtras();
                    final long mvtId = extras.getLong("ch.idinfo.android.osi.MvtId");

                    Log.v("osimobile", "PlanifDetSaisieActivity.onActivityResult mvt ajouté");
                    // Recherche MvtTerminal à partir de Id
                    final MvtTerminal mvt = mDb.getMvtTerminal(mvtId);
                    // The movement's product id identifies its prestation.
                    final Prestation prestation = mDb.getPrestation(mvt.getIdProduit().intValue());
                    // A function, and with it the rubriques, is only loaded for prestations with
                    // entry enabled; otherwise both stay null.
                    final Fonction f = prestation.isSaisie() ? mDb.getFonction(prestation.getFctTpsReelId().intValue()) : null;

                    final PlanifDetSaisieFragment.PlanifDetSaisieItem item =
                            new PlanifDetSaisieFragment.PlanifDetSaisieItem(
                                    false,
                                    null,
                                    prestation,
                                    f,
                                    getRubriques(mDb, f),
                                    mvt);
                    // Ajout dans le fragment
                    PlanifDetSaisieFragment.PlanifDetSaisieAdapter adapter = (PlanifDetSaisieFragment.PlanifDetSaisieAdapter)mPlanifDetSaisieFragment.getListAdapter();
                    // Appending through the adapter shows the new movement at once without
                    // reloading the whole list.
                    adapter.add(item);
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, OsimobileService.class);
        // Bound through the application context, so onStop must unbind through the same context.
        mServiceBound = getApplicationContext().bindService(
                intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dissocie l'activity du service
        if (mServiceBound) {
            getApplicationContext().unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // The database is closed before super.onDestroy, after which nothing in this activity may
        // use mDb.
        mDb.close();
        super.onDestroy();
    }

    private void updateDisplay() {
        // Only disables buttons and never re-enables them, so it relies on being called once on a
        // freshly created view.
        if(!StringUtils.hasText(mTache.getDescription())) {
            UiUtils.setEnabled(mButtonDesc, false);
        }
        // The note check uses the first role id; a task without a patient has none.
        if(mPatients.length == 0 || !mDb.existNoteForPatient(mTache.getRoleIds()[0])) {
            UiUtils.setEnabled(mButtonNote, false);
        }
    }

    public void onClick(View v) {
        // Views are compared by identity with the fields set in onCreate.
        if(v == mBtnDossierSoins) {
            Patient patient = mPatients.length > 0 ? mPatients[0] : null;
            if (patient != null) {
                // The care record is opened as an app URI with the patient id as a query
                // parameter; without a patient the click does nothing.
                final Uri uri = Uri.parse(UriUtils.strForApp("patient")
                        + "?patientId=" + patient.getIdPatient());
                final Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        } else if(v == mBtnFicheSoins) {
            Identite patient = mPatients.length > 0 ? mPatients[0] : null;
            if (patient != null) {
                // The care sheet is looked up by the patient's identity id, unlike the care
                // record, which uses the patient id.
                new IdMobilityGed(this).showFicheSoinsOf(patient.getId(),
                        mConf.getDbElementId(), mConf.getDbClassementId(), true);
            }
        } else if(v == mButtonNote) {
            Identite patient = mPatients.length > 0 ? mPatients[0] : null;
            if (patient != null) {
                Intent intent = new Intent(this, NoteListActivity.class);
                // The role id comes from the task's first role id while the displayed name comes
                // from the first patient.
                intent.putExtra("ch.idinfo.android.osi.PatientRoleId", mTache.getRoleIds()[0]);
                intent.putExtra("ch.idinfo.android.osi.NomPrenom", patient.getNom() + " " + patient.getPrenom());
                startActivity(intent);
            }
        } else if(v == mButtonDesc) {
            // A managed dialog is built once by onCreateDialog and then reused, so its text is the
            // task's text at first display.
            showDialog(Dialog_Description);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle aBundle) {
        // Unknown ids return null, which showDialog rejects.
        AlertDialog.Builder builder;
        AlertDialog dialog;
        switch(id) {
            case Dialog_Description:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.clipboard);
                builder.setTitle(mTache.getLibelle());
                builder.setMessage(mTache.getDescription());
                builder.setPositiveButton(getString(R.string.OK),  null);
                dialog = builder.create();
                break;
            case DIALOG_ID_PROCHVISITE:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.calendar_31);
                builder.setTitle(R.string.ProchaineIntervention);
                builder.setMessage(mTache.getProchVisite());
                builder.setPositiveButton(getString(R.string.OK),  null);
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle aBundle) {}

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item 0 is added only when there is a patient and item 1 only for Osiris tasks, so the
        // handlers below never see an item whose data is missing.
        menu.setHeaderTitle(R.string.Intervention);
        if (mPatients.length > 0) {
            menu.add(0, 0, 0, R.string.Patient);
        }
        if (Tache.TYPE_OSIRIS == mTache.getTypePlanif()) {
            menu.add(0, 1, 0, R.string.Prestation);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        // Items from other groups return false so the framework keeps handling them.
        if (item.getGroupId() == 0) {
            int index = item.getItemId();
            if (index == 0) {
                Log.d("osimobile", "Intervention en cours: patientIdentId="+mPatients[0].getId());
                Log.d("osimobile", "Intervention en cours: IdPatient="+mPatients[0].getIdPatient());
                final Intent i = new Intent(PlanifDetSaisieActivity.this, PatientDetActivity.class);
                // The patient screen receives the first patient's id under the key patientRoleId.
                i.putExtra("patientRoleId", mPatients[0].getIdPatient());
                startActivity(i);
                return true;
            } else if (index == 1) {
                final Intent i = new Intent(PlanifDetSaisieActivity.this, PrestationDetActivity.class);
                // The intervention id is widened to long because the prestation screen reads it as
                // a long.
                i.putExtra("ch.idinfo.android.osi.PrestationId", (long)mTache.getInterventionId());
                startActivity(i);
                return true;
            }
        }
        return false;
    }

    // Monitors the state of the connection to the service
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only when the service runs in the same process and returns an
            // OsimobileBinder.
            OsimobileService.OsimobileBinder binder = (OsimobileService.OsimobileBinder) service;
            OsimobileService mService = binder.getService();
            mServiceBound = true;
            // Called on every connection, so the current activity is shown again each time the
            // activity starts.
            mService.showCurrentActivity();
        }

        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered until unbindService is called in onStop.
        }
    };

    /**
     * Retourne la liste des rubriques associées à une fonction.
     * @param db le Database
     * @param fonction la Fonction, si nulle, null est renvoyé
     * @return la liste de rubriques ou null si la fonction est nulle
     */
    private static ArrayList<Rubrique> getRubriques(final Database db, final Fonction fonction) {
        if (null == fonction) {
            return null;
        }
        // One lookup per rubrique id, in the function's order; a repeated id gives a repeated
        // entry.
        ArrayList<Rubrique> rubriques = new ArrayList<Rubrique>();
        for (int rubriqueId : fonction.getRubriqueIds()) {
            rubriques.add(db.getRubrique(rubriqueId));
        }
        return rubriques;
    }

}
