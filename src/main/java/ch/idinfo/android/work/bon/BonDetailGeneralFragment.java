/*
 * Shows and edits the general fields of one bon row, addressed by a content URI: start and end
 * date and time, weighing place and number, intervention kind, expense-product checkboxes, mail
 * recipients and a remark. On first creation, onCreateView starts background tasks. One reads the
 * bon and its linked ordre or dossier (plus identity) to fill the views and flip the loading
 * switcher. Another fetches a missing bon number and refreshes dossier data through IdWebRestSync.
 * Expense checkboxes are rebuilt by content observers registered in onStart, and each tick writes
 * to BonProduits at once, while onSave writes every other field in a single update. mOrdreId,
 * mClientId, mClientNom and mContactId are filled by the loading tasks, used by the mail actions,
 * and carried across recreation through the saved-state bundle.
 */
package ch.idinfo.android.work.bon;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.CompatAsyncTask;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.client.ContactOfIdtSearchDialog;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;
import ch.idinfo.rest.work.WkBon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

public class BonDetailGeneralFragment extends Fragment
        implements View.OnClickListener, BonDetailSaveableFragment, SimpleMessageDialogFragment.Callbacks {

    /**
     * Lets the parent fragment or the host activity learn the new span between start and end each
     * time a date or time picker changes one of them.
     */
    public interface Callbacks {

        void onDureeChanged(Duration duree);

    }

    /**
     * Set in onAttach, from the parent fragment if it implements Callbacks and otherwise from the
     * host; cleared in onDetach.
     */
    private Callbacks mCallbacks;

    /**
     * Flipped with showNext once: after the first load finishes, or straight away on restoration.
     * onSave also treats null here as "view never created".
     */
    private ViewSwitcher mLoadingSwitcher;

    /**
     * The four date and time views are the only store of the range: setDate/setTime write them and
     * getDate/getTime parse them back, so their text must keep the "EEE dd.MM.yyyy" and "HH:mm"
     * shapes.
     */
    private TextView mDeDate;

    private TextView mDeTime;

    private TextView mADate;

    private TextView mATime;

    /**
     * Whole weighing block; its height is forced to 0 when no lieux exist or C.isPesageEntete() is
     * false.
     */
    private View mPesage;

    private Spinner mLieuPesage;

    /**
     * Collapsed to height 0 while the spinner is on position 0 ("Aucun") or on nothing.
     */
    private EditText mNumeroPesage;

    /**
     * Collapsed to height 0 when no expense products exist; onSave reads that height to choose
     * between -1 and null for intervention.
     */
    private View mIntervention;

    private RadioGroup mInterventionRadios;

    private View mFrais;

    /**
     * Cleared and refilled on every initFrais run, so repeated observer calls never stack
     * duplicate checkboxes.
     */
    private LinearLayout mFraisChecks;

    private EditText mMailTo;

    private CheckBox mMailCopyForMe;

    private EditText mRemarque;

    /**
     * Its last path segment is used as bon_id in queries and inserts, and its second path segment
     * is parsed as the app module id.
     */
    private Uri mUri;

    // Utiliser pour populate le spinner
    private ArrayAdapter<String> mLieuxPesageAdapter;

    // Utiliser pour retrouver l'ID des lieux dans la liste
    private SparseIntArray mLieuxPesagePosIds;

    /**
     * One observer instance, registered on both BonProduits and Bons in onStart, and passed to
     * unregisterContentObserver in onStop.
     */
    private ContentObserver mFraisObserver;

    // Pour le mail automatique
    private Integer mOrdreId;
    /**
     * Comes from the ordre's client_id or the dossier's identite_id, and stays 0 until the first
     * load completes; used for every mail lookup and for the contact search.
     */
    private int mClientId;
    private String mClientNom;
    /**
     * Nullable. Set by the first load, then possibly overwritten by the dossier resync in the
     * number task or by the web lookup in onPositive.
     */
    private Integer mContactId;

    /**
     * Holds only the number-fetching task, so that onDestroyView can cancel it; the task clears
     * the field itself when it finishes.
     */
    private AsyncTask mTask;

    /**
     * Stores the URI under "uri", which onCreate reads back; use this instead of the bare
     * constructor.
     */
    public static BonDetailGeneralFragment newInstance(Uri uri) {
        BonDetailGeneralFragment fragment = new BonDetailGeneralFragment();

        Bundle args = new Bundle(1);
        args.putParcelable("uri", uri);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; the arguments
     * bundle carries the state.
     */
    public BonDetailGeneralFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments
        Bundle args = getArguments();
        // Assumes the fragment was built by newInstance; without arguments getArguments() is null
        // and this line throws.
        mUri = args.getParcelable("uri");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bon_detail_general, container, false);

        mLoadingSwitcher = (ViewSwitcher) root.findViewById(R.id.loading_switcher);
        // findTextViewClickable disables the soft keyboard and sends taps to onClick, which opens
        // a picker instead of allowing typing.
        mDeDate = findTextViewClickable(root, R.id.de_date);
        mDeTime = findTextViewClickable(root, R.id.de_time);
        mADate = findTextViewClickable(root, R.id.a_date);
        mATime = findTextViewClickable(root, R.id.a_time);
        mPesage = root.findViewById(R.id.pesage);
        mLieuPesage = (Spinner) root.findViewById(R.id.pesage_lieu);
        // The listener uses mNumeroPesage, which is assigned a few lines below; that works because
        // selection callbacks only arrive after onCreateView returns.
        mLieuPesage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 1er element dans le spinner est aucun
                mNumeroPesage.getLayoutParams().height = position == 0 ? 0 : LayoutParams.WRAP_CONTENT;
                // Changing LayoutParams.height in place does not relayout by itself, so the parent
                // block is asked to relayout.
                mPesage.requestLayout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection there is no weighing place, so the number field is hidden as
                // for "Aucun".
                mNumeroPesage.getLayoutParams().height = 0;
                mPesage.requestLayout();
            }
        });
        mNumeroPesage = (EditText) root.findViewById(R.id.pesage_numero);
        mIntervention = root.findViewById(R.id.intervention);
        mInterventionRadios = (RadioGroup) root.findViewById(R.id.interventionRadios);
        mFrais = root.findViewById(R.id.frais);
        mFraisChecks = (LinearLayout) root.findViewById(R.id.fraisChecks);
        mMailTo = (EditText) root.findViewById(R.id.mailTo);
        mMailCopyForMe = (CheckBox) root.findViewById(R.id.mailCopyForMe);
        root.findViewById(R.id.mailClient).setOnClickListener(this);
        root.findViewById(R.id.mailContact).setOnClickListener(this);
        mRemarque = (EditText) root.findViewById(R.id.remarque);

        // Must run before the bon-loading task below: both use AsyncTask.execute(), which runs
        // tasks one after another, so mLieuxPesagePosIds is built before the bon task scans it,
        // and the adapter is set before setSelection is called.
        initLieuxPesage();

        // On restoration the views bring back their own text and checks; only the four
        // mail-related fields are read from the bundle below.
        if (savedInstanceState == null) {
            // Initialize values and requery information for generated and relationnal
            // fields. This is not needed at restoration.
            final TextView numeroText = findTextViewSetInputTypeNull(root, R.id.numero);
            final TextView clientText = findTextViewSetInputTypeNull(root, R.id.client);
            final TextView dossierNoText = findTextViewSetInputTypeNull(root, R.id.dossier_no);
            final TextView dossierTitleText = findTextViewSetInputTypeNull(root, R.id.dossier_titre);

            // Query database. The activity is taken here: the fragment may be detached (device
            // rotated) before the task runs, and getActivity() is null then.
            final Activity activity = getActivity();
            // Result slots: 0 client name, 1 dossier number, 2 dossier title, 3 contact id, 4 and
            // 5 start and end DateTime, 6 spinner position, 7 weighing number, 8 radio button id,
            // 9 mail_to, 10 copy-for-me flag, 11 remark.
            new AsyncTask<Void, Void, Object[]>() {
                @Override
                protected Object[] doInBackground(Void... params) {
                    // Twelve slots, matching the indices read in onPostExecute; a slot left null
                    // means "leave that view as is" for 6 and 8.
                    Object[] result = new Object[12];
                    Uri ordreUri = null;
                    Uri dossierUri = null;

                    Cursor cursor = activity.getContentResolver().query(mUri,
                                            new String[] {
                                                    "ordre_id", "dossier_id",
                                                    "date_debut", "date_fin",
                                                    "lieu_pesage_id",
                                                    "numero_bon_pesage",
                                                    "intervention", "mail_to",
                                                    "mail_copy_for_me",
                                                    "remarque" }, null, null, null);
                    try {
                        // A missing bon row makes the background work throw, so nothing is shown.
                        if (!cursor.moveToFirst()) {
                            throw new IllegalStateException("Cannot find " + mUri);
                        }

                        // Bons lies a un dossier soit lies a un ordre
                        if (cursor.isNull(1)) {
                            // A null dossier_id marks an ordre bon. mOrdreId is set only here, so
                            // it stays null for dossier bons, which onPositive relies on.
                            mOrdreId = Integer.valueOf(cursor.getInt(0));
                            ordreUri = ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, mOrdreId);
                        } else {
                            dossierUri = ContentUris.withAppendedId(WorkContract.Dossiers.CONTENT_URI,
                                                        Integer.valueOf(cursor.getInt(1)));
                        }

                        // Dates debut/fin
                        result[4] = new DateTime(cursor.getLong(2));
                        result[5] = new DateTime(cursor.getLong(3));

                        // Pesage
                        if (!cursor.isNull(4)) {
                            // The stored lieu id is turned back into a spinner position by
                            // scanning the position-to-id map; with a map of {1→7, 2→3} and id 3,
                            // slot 6 becomes 2. An id not found leaves slot 6 null, so the number
                            // field is hidden.
                            int lieuPesageId = cursor.getInt(4);

                            // Position de lieu de pesage dans l'adapter
                            for (int i = 0; i < mLieuxPesagePosIds.size(); i++) {
                                if (mLieuxPesagePosIds.valueAt(i) == lieuPesageId) {
                                    result[6] = Integer.valueOf(mLieuxPesagePosIds.keyAt(i));
                                    break;
                                }
                            }

                            // The weighing number is read only when a lieu is set, matching
                            // onSave, which clears both together.
                            result[7] = cursor.getString(5);
                        }

                        // Intervention
                        if (!cursor.isNull(6)) {
                            // Only the two known intervention codes map to a radio id; any other
                            // value leaves slot 8 null and no button checked.
                            if (cursor.getInt(6) == WkBon.INTERVENTION_SUR_SITE) {
                                result[8] = Integer.valueOf(R.id.intervSite);
                            } else if (cursor.getInt(6) == WkBon.INTERVENTION_A_DISTANCE) {
                                result[8] = Integer.valueOf(R.id.intervDist);
                            }
                        }

                        // mail
                        result[9] = cursor.getString(7);
                        result[10] = DbUtils.getBoolean(cursor, 8);
                        result[11] = cursor.getString(9);
                    } finally {
                        cursor.close();
                    }

                    // An ordre row supplies the client name, dossier fields and contact in one
                    // query; the dossier path needs a second query on Identites to get the name.
                    if (ordreUri != null) {
                        cursor = activity.getContentResolver().query(ordreUri,
                                        new String[] {
                                                "client_id", "client_nom_affiche",
                                                "dossier_numero", "dossier_titre",
                                                "dossier_contact_id" }, null, null, null);
                        try {
                            if (cursor.moveToFirst()) {
                                // These fields are written on the background thread and read later
                                // from UI callbacks and onSaveInstanceState.
                                mClientId = cursor.getInt(0);
                                mClientNom = cursor.getString(1);
                                result[0] = mClientNom;
                                result[1] = cursor.getString(2);
                                result[2] = cursor.getString(3);
                                // DbUtils.getInteger is used instead of getInt so that an unset
                                // contact stays null; getInt would give 0.
                                mContactId = DbUtils.getInteger(cursor, 4);
                                result[3] = mContactId;
                            } else {
                                throw new IllegalStateException("Cannot find " + ordreUri);
                            }
                        } finally {
                            cursor.close();
                        }
                    } else if (dossierUri != null) {
                        cursor = activity.getContentResolver().query(dossierUri,
                                new String[] {
                                        "identite_id", "numero",
                                        "titre", "contact_id" },
                                        null, null, null);
                        try {
                            if (cursor.moveToFirst()) {
                                mClientId = cursor.getInt(0);
                                result[1] = cursor.getString(1);
                                result[2] = cursor.getString(2);
                                mContactId = DbUtils.getInteger(cursor, 3);
                                result[3] = mContactId;
                            } else {
                                throw new IllegalStateException("Cannot find " + dossierUri);
                            }
                        } finally {
                            cursor.close();
                        }

                        // mClientId prêt
                        // mContactId prêt
                        // Nom client pas encore calcule

                        ordreUri = ContentUris.withAppendedId(WorkContract.Identites.CONTENT_URI, mClientId);
                        cursor = activity.getContentResolver().query(ordreUri,
                                        new String[] { "nom_affiche" },
                                        null, null, null);
                        try {
                            if (cursor.moveToFirst()) {
                                mClientNom = cursor.getString(0);
                                result[0] = mClientNom;
                            } else {
                                throw new IllegalStateException("Cannot find " + ordreUri);
                            }
                        } finally {
                            cursor.close();
                        }
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Object[] result) {
                    // Slots 0 to 2 may later be overwritten by the number task's onPostExecute if
                    // a dossier resync returns data.
                    clientText.setText((String) result[0]);
                    dossierNoText.setText((String) result[1]);
                    dossierTitleText.setText((String) result[2]);

                    DateTime de = (DateTime) result[4];
                    DateTime a = (DateTime) result[5];
                    setDate(mDeDate, de.toLocalDate());
                    setTime(mDeTime, de.toLocalTime());
                    setDate(mADate, a.toLocalDate());
                    setTime(mATime, a.toLocalTime());

                    // The spinner position and number visibility are applied together; the final
                    // requestLayout makes the height changes take effect.
                    Integer spinnerPos = (Integer) result[6];
                    if (spinnerPos != null) {
                        mLieuPesage.setSelection(spinnerPos.intValue());
                        mNumeroPesage.setText((String) result[7]);
                        mNumeroPesage.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                    } else {
                        mNumeroPesage.getLayoutParams().height = 0;
                    }
                    mPesage.requestLayout();

                    if (result[8] != null) {
                        mInterventionRadios.check(((Integer) result[8]).intValue());
                    }

                    mMailTo.setText((String) result[9]);
                    mMailCopyForMe.setChecked(((Boolean) result[10]).booleanValue());
                    mRemarque.setText((String) result[11]);

                    // The content is shown only after every view has been filled.
                    mLoadingSwitcher.showNext();
                }
            }.execute();

            // Task qui cherche le number du bon dans le webservices si Null
            mTask = new CompatAsyncTask<Void, Void, Object[]>() {
                @Override
                protected Object[] doInBackground(Void... params) {
                    // Slots: 0 bon number, 1 and 2 refreshed dossier number and title.
                    Object[] result = new Object[3];

                    Cursor cursor = getActivity().getContentResolver().query(mUri,
                                            new String[] {
                                                    "numero", "ordre_id",
                                                    "dossier_id" },
                                            null, null, null);
                    try {
                        if ((cursor == null) || !cursor.moveToFirst()) {
                            throw new IllegalStateException("Cannot find " + mUri);
                        }

                        IdWebRestSync sync = new IdWebRestSync(getActivity(), this);

                        // Bon number
                        if (cursor.isNull(0)) {
                            // The app module id is the second path segment, e.g. segments [x, 5,
                            // 12] give 5; a non-numeric segment throws NumberFormatException.
                            int appModuleId = Integer.parseInt(mUri.getPathSegments().get(1));
                            try {
                                // As in the first task, a null ordre_id means a dossier bon, so
                                // the dossier id picks which sync call assigns the number.
                                if (cursor.isNull(1)) {
                                    result[0] = sync.bonFixNumeroForDossier(
                                                        appModuleId, cursor.getInt(2));
                                } else {
                                    result[0] = sync.bonFixNumeroForOrdre(
                                                        appModuleId, cursor.getInt(1));
                                }
                            } catch (Throwable t) {
                                if (!isCancelled()) {
                                    Log.e("Work", "Error during fixing numero of bon", t);
                                }
                            }
                        } else {
                            result[0] = cursor.getString(0);
                        }

                        // Contact
                        if (cursor.isNull(1)) {
                            Cursor cursor2 = null;
                            try {
                                // Toujours resynchroniser le dossier
                                sync.dossier(cursor.getInt(2));
                                // The local dossier row is read again after the sync so the shown
                                // number, title and contact reflect the server's values.
                                cursor2 = getActivity().getContentResolver().query(
                                            ContentUris.withAppendedId(WorkContract.Dossiers.CONTENT_URI,
                                                                        cursor.getInt(2)),
                                            new String[] {
                                                    "numero", "titre",
                                                    "contact_id" },
                                            null, null, null);
                                if ((cursor2 != null) && cursor2.moveToFirst()) {
                                    result[1] = cursor2.getString(0);
                                    result[2] = cursor2.getString(1);
                                    mContactId = DbUtils.getInteger(cursor2, 2);
                                }
                            } catch (Throwable t) {
                                Log.e("Work", "Error during syncing dossier", t);
                            } finally {
                                if (cursor2 != null) {
                                    cursor2.close();
                                }
                            }
                        }

                        return result;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                @Override
                protected void onPostExecute(Object[] result) {
                    // Cleared first so onDestroyView does not cancel a task that has already
                    // finished.
                    mTask = null;

                    Object number = result[0];
                    if (number == null) {
                        numeroText.setText("<Auto>");
                    } else {
                        numeroText.setText((String) number);
                    }

                    Object dossierNo = result[1];
                    // Dossier texts are replaced only when the resync produced them; ordre bons
                    // never set slot 1.
                    if (dossierNo != null) {
                        dossierNoText.setText((String) dossierNo);
                        dossierTitleText.setText((String) result[2]);
                    }
                }
            }.executeOnExecutor();
        } else {
            // mOrdreId peut etre null
            if (savedInstanceState.containsKey("ordreId")) {
                // The key is written only when the value was non-null, so a missing key restores
                // null.
                mOrdreId = Integer.valueOf(savedInstanceState.getInt("ordreId"));
            }
            mClientId = savedInstanceState.getInt("clientId");
            mClientNom = savedInstanceState.getString("clientNom");
            // Peut etre null
            if (savedInstanceState.containsKey("contactId")) {
                mContactId = Integer.valueOf(savedInstanceState.getInt("contactId"));
            }

            // Views restored their own content, so the loaded layout is shown without querying.
            mLoadingSwitcher.showNext();
        }

        return root;
    }

    @Override
    public void onStart() {
        // Both registrations include descendants. Any change to BonProduits or Bons reruns
        // initFrais, including the checkbox's own writes, since self-notifications are delivered.
        // The null Handler means onChange is not posted to the main thread.
        super.onStart();

        // ContentObserver pour les frais
        getContext().getContentResolver().registerContentObserver(WorkContract.BonProduits.CONTENT_URI,
                true, mFraisObserver = new ContentObserver(null) {

            @Override
            public void onChange(boolean selfChange) {
                initFrais();
            }

            @Override
            public boolean deliverSelfNotifications() {
                return true;
            }

        });

        // ContentObserver pour les frais
        getContext().getContentResolver().registerContentObserver(WorkContract.Bons.CONTENT_URI,
                true, mFraisObserver);

        // Initial fill; later fills come from the observer.
        initFrais();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Nettoie les ContentObserver
        if (mFraisObserver != null) {
            // A new observer is created on each onStart, so it has to be unregistered on each
            // onStop to avoid piling up registrations.
            getContext().getContentResolver().unregisterContentObserver(mFraisObserver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nullable Integers are stored only when set; onCreateView uses containsKey to tell absent
        // from zero.
        super.onSaveInstanceState(outState);

        // ordreId peut etre null
        if (mOrdreId != null) {
            outState.putInt("ordreId", mOrdreId.intValue());
        }
        outState.putInt("clientId", mClientId);
        outState.putString("clientNom", mClientNom);
        // Peut etre null
        if (mContactId != null) {
            outState.putInt("contactId", mContactId.intValue());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the number task is tracked. cancel(true) interrupts its thread during a web call,
        // and its catch then skips logging.
        if (mTask != null) {
            @SuppressWarnings("unchecked")
            AsyncTask task = mTask;
            task.cancel(true);
        }
    }

    @Override
    public void onAttach(Context activity) {
        // A parent fragment that implements Callbacks takes precedence; otherwise the host must
        // implement it, or attaching fails with a ClassCastException naming the host.
        super.onAttach(activity);

        if (getParentFragment() instanceof Callbacks) {
            mCallbacks = (Callbacks) getParentFragment();
        } else {
            try {
                mCallbacks = (Callbacks) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() +
                        " must implement fragment's callbacks.");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Picker callbacks call mCallbacks, so they are expected only while attached.
        mCallbacks = null;
    }

    /**
     * For the date and time fields: TYPE_NULL stops the keyboard, and the click listener opens a
     * picker instead.
     */
    private TextView findTextViewClickable(View root, int id) {
        TextView textView = (TextView) root.findViewById(id);
        textView.setInputType(InputType.TYPE_NULL);
        textView.setOnClickListener(this);
        return textView;
    }

    /**
     * For read-only computed fields such as the number, client and dossier texts, which are filled
     * only by the loading tasks.
     */
    private TextView findTextViewSetInputTypeNull(View root, int id) {
        TextView textView = (TextView) root.findViewById(id);
        textView.setInputType(InputType.TYPE_NULL);
        return textView;
    }

    /**
     * Builds spinner labels with "Aucun" at position 0 and a position-to-id map; e.g. lieux with
     * ids 7 and 3 sorted by seq_tri give labels [Aucun, abrege of 7, abrege of 3] and map {1→7,
     * 2→3}. An empty table returns null and leaves the map null.
     */
    private void initLieuxPesage() {
        // The activity is taken here, as in initFrais: the fragment may be detached (device
        // rotated) before the task runs, and getActivity() is null then.
        final Activity activity = getActivity();
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... params) {
                String[] result = null;

                // Query les lieux de pesage
                Cursor cursor = activity.getContentResolver().query(WorkContract.LieuxPesage.CONTENT_URI,
                                        new String[] { "_id", "abrege" },
                                        null, null, "seq_tri");
                try {
                    if (cursor.getCount() != 0) {
                        // Ajoute une ligne "Aucun" en tete (pas en base, d'ou le +1).
                        int count = cursor.getCount() + 1;

                        // Index 0 is filled here, and the loop starts writing at index 1 because i
                        // is incremented before use.
                        result = new String[count];
                        result[0] = activity.getString(R.string.Aucun);

                        mLieuxPesagePosIds = new SparseIntArray(count);
                        int i = 0;
                        while (cursor.moveToNext()) {
                            int lieuId = cursor.getInt(0);
                            i++;
                            result[i] = cursor.getString(1);
                            mLieuxPesagePosIds.put(i, lieuId);
                        }
                    }
                } finally {
                    cursor.close();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String[] result) {
                // The spinner gets an adapter only when lieux exist and the weighing header is
                // enabled in C; otherwise the whole weighing block is collapsed.
                if ((result != null) && C.isPesageEntete()) {
                    // Recree un nouvel adapter
                    mLieuxPesageAdapter = new ArrayAdapter<String>(activity,
                                            android.R.layout.simple_spinner_item, result);
                    mLieuxPesageAdapter.setDropDownViewResource(
                                            android.R.layout.simple_spinner_dropdown_item);
                    mLieuPesage.setAdapter(mLieuxPesageAdapter);
                } else {
                    mPesage.getLayoutParams().height = 0;
                }
            }
        }.execute();
    }

    /**
     * Reads the product ids already ticked as expenses on this bon, then every expense product
     * sorted by ref1, and marks each as checked if its id is in the first set. A null result, when
     * no expense products exist, collapses both the intervention and expense blocks.
     */
    private void initFrais() {
        final Activity activity = getActivity();
        new AsyncTask<Void, Void, List<FraisOfBon>>() {
            @Override
            protected List<FraisOfBon> doInBackground(Void... params) {
                // Liste de tous les produits frais marques sur bon
                Cursor cursor = activity.getContentResolver().query(WorkContract.BonProduits.CONTENT_URI,
                                    new String[] { "produit_id" },
                                    "bon_id = ? and frais = ?",
                                    new String[] {
                                            mUri.getLastPathSegment(), "1" },
                                    null);
                Set<Integer> selecteds;
                try {
                    selecteds = new HashSet<Integer>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        selecteds.add(Integer.valueOf(cursor.getInt(0)));
                    }
                } finally {
                    DbUtils.close(cursor);
                }

                // Liste de tous les produits frais
                cursor = activity.getContentResolver().query(WorkContract.Produits.CONTENT_URI,
                                new String[] { "_id", "nom" },
                                "frais = ?", new String[] { "1" },
                                "ref1 asc");
                List<FraisOfBon> result;
                try {
                    // The early return still goes through the finally, so the cursor is closed.
                    if ((cursor == null) || (cursor.getCount() == 0)) {
                        return null;
                    }

                    result = new ArrayList<FraisOfBon>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        FraisOfBon frais = new FraisOfBon();
                        frais.mProduitId = cursor.getInt(0);
                        frais.mNom = cursor.getString(1);
                        frais.mChecked = selecteds.contains(Integer.valueOf(frais.mProduitId));
                        result.add(frais);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(List<FraisOfBon> result) {
                // Old checkboxes are removed first, since each observer-triggered run rebuilds the
                // whole list.
                mFraisChecks.removeAllViews();

                if (result == null) {
                    // The intervention block is tied to the expense list: with no expense products
                    // it is hidden too, and onSave then writes -1 for intervention.
                    mIntervention.getLayoutParams().height = 0;
                    mFrais.getLayoutParams().height = 0;
                } else {
                    for (final FraisOfBon frais : result) {
                        CheckBox checkbox = new CheckBox(activity);
                        checkbox.setText(frais.mNom);
                        // The checked state is set before the listener is attached, so building
                        // the list does not insert or delete rows.
                        checkbox.setChecked(frais.mChecked);
                        checkbox.setLayoutParams(new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                        // Each tick writes straight to the provider rather than waiting for
                        // onSave. Checking inserts one row with quantite 1 and frais 1; unchecking
                        // deletes every matching expense row for this bon and product. Either
                        // write fires the observer, which rebuilds the list.
                        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                if (isChecked) {
                                    ContentValues cv = new ContentValues(4);
                                    cv.put("bon_id", Integer.parseInt(
                                                        mUri.getLastPathSegment()));
                                    cv.put("produit_id", Integer.valueOf(frais.mProduitId));
                                    cv.put("quantite", Integer.valueOf(1));
                                    cv.put("frais", Integer.valueOf(1));
                                    getActivity().getContentResolver().insert(
                                            WorkContract.BonProduits.CONTENT_URI, cv);
                                } else {
                                    getActivity().getContentResolver().delete(
                                                    WorkContract.BonProduits.CONTENT_URI,
                                                    "bon_id = ? and " +
                                                    "produit_id = ? and " +
                                                    "frais = ?",
                                                    new String[] {
                                                            mUri.getLastPathSegment(),
                                                            Integer.toString(frais.mProduitId),
                                                            "1" });
                                }
                            }
                        });
                        mFraisChecks.addView(checkbox);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        // La grande majorite sont en fait des TextView clickable.
        final TextView textView = (TextView) view;

        int id = view.getId();
        // DatePickerDialog counts months from 0 and Joda from 1, hence -1 when opening and +1 on
        // return; the third month is passed as 2 and read back as 3.
        if (id == R.id.de_date || id == R.id.a_date) {
            LocalDate date = getDate(textView);
            DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker,
                                      int year, int monthOfYear, int dayOfMonth) {
                    setDate(textView, new LocalDate(year, monthOfYear + 1, dayOfMonth));
                    // validA may push the end forward, so the duration is computed only after it
                    // runs and reflects the adjusted end.
                    validA();
                    DateTime de = getDate(mDeDate).toDateTime(getTime(mDeTime));
                    DateTime a = getDate(mADate).toDateTime(getTime(mATime));
                    mCallbacks.onDureeChanged(new Duration(de, a));
                }
            }, date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
            dialog.show();
        } else if (id == R.id.de_time || id == R.id.a_time) {
            LocalTime time = getTime(textView);
            TimePickerDialog timeDialog = new TimePickerDialog(getActivity(),
                                new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    setTime(textView, new LocalTime(hourOfDay, minute, 0));
                    validA();
                    DateTime de = getDate(mDeDate).toDateTime(getTime(mDeTime));
                    DateTime a = getDate(mADate).toDateTime(getTime(mATime));
                    mCallbacks.onDureeChanged(new Duration(de, a));
                }
            }, time.getHourOfDay(), time.getMinuteOfHour(), true);
            timeDialog.show();
        } else if (id == R.id.mailClient) {
            // A null contact makes addMailTo look up the client identity's own address.
            addMailTo(mClientId, null);
        } else if (id == R.id.mailContact) {
            // Request id 1 links the answer to onPositive, which uses the dossier or ordre
            // contact, and onNegative, which searches the client's contacts.
            SimpleMessageDialogFragment.newInstance(
                                1,
                                getString(R.string.CopieAUnContact),
                                getString(R.string.MsgQuelContactEnvoyerCopie),
                                getString(R.string.DuClient),
                                getString(R.string.DuDossier))
                    .show(getFragmentManager(), null);
        }
    }

    /**
     * The neutral answer does nothing.
     */
    @Override
    public void onNeutral(int requestId) {
    }

    @Override
    public void onNegative(int requestId) {
        if (requestId == 1) {
            // Opens a contact picker limited to the client identity; its choice comes back through
            // onActivityResult.
            startActivityForResult(new Intent(getActivity(), ContactOfIdtSearchDialog.class)
                    .putExtra("identiteId", mClientId)
                    .putExtra("title", mClientNom), 0);
        }
    }

    @Override
    public void onPositive(int requestId) {
        if (requestId == 1) {
            // With no known contact, a dossier bon (mOrdreId null) gets a message. An ordre bon
            // asks the web service, and the answer is also kept in mContactId for later use.
            if (mContactId == null) {
                if (mOrdreId == null) {
                    SimpleMessageDialogFragment.newInstance(
                                            getString(R.string.CopieAUnContact),
                                            getString(R.string.ContactSurDossierPasDefini))
                            .show(getFragmentManager(), null);
                } else {
                    new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            IdWebRestSync sync = new IdWebRestSync(getActivity(), this);
                            mContactId = sync.ordreContactId(mOrdreId);
                            return mContactId;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            if (result == null) {
                                SimpleMessageDialogFragment.newInstance(
                                                getString(R.string.CopieAUnContact),
                                                getString(R.string.ContactSurDossierPasDefini))
                                        .show(getFragmentManager(), null);
                            } else {
                                addMailTo(mClientId, mContactId);
                            }
                        }
                    }.execute();
                }
            } else {
                addMailTo(mClientId, mContactId);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Any RESULT_OK reply is taken as a picked contact, whose id is the last segment of
            // the returned data URI; requestCode is not checked.
            int contactId = Integer.parseInt(data.getData().getLastPathSegment());
            addMailTo(mClientId, contactId);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves an address id for the identity and optional contact, then its mail, through
     * IdWebRestSync. An empty answer shows a message chosen by whether a contact was asked for.
     * Otherwise the mail is appended to the mailTo field unless already present: with "a@x; b@y",
     * the result "b@y" changes nothing and "c@z" gives "a@x; b@y; c@z". The match is exact after
     * trimming, so case differences count as new.
     */
    private void addMailTo(final Integer identiteId, final Integer contactId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // No task is passed to the sync here, unlike the number task.
                IdWebRestSync sync = new IdWebRestSync(getActivity(), null);

                Integer addressId = sync.adresseIdFor(identiteId, contactId, true);
                if (addressId != null) {
                    return sync.mailFor(addressId, true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                if (TextUtils.isEmpty(result)) {
                    if (contactId == null) {
                        SimpleMessageDialogFragment.newInstance(
                                                getString(R.string.CopieAuClient),
                                                getString(R.string.AdresseMailClientPasDefinie))
                                .show(getFragmentManager(), null);
                    } else {
                        SimpleMessageDialogFragment.newInstance(
                                                getString(R.string.CopieAUnContact),
                                                getString(R.string.AdresseMailContactPasDefinie))
                                .show(getFragmentManager(), null);
                    }
                } else {
                    String mailToText = mMailTo.getText().toString();
                    if (TextUtils.isEmpty(mailToText)) {
                        mMailTo.setText(result);
                    } else {
                        // On n'ajoute pas si dans la liste
                        String[] arr = mailToText.split(";");
                        for (String partial : arr) {
                            if (partial.trim().equals(result)) {
                                return;
                            }
                        }
                        mMailTo.setText(mailToText + "; " + result);
                    }
                }
            }
        }.execute();
    }

    /**
     * Writes every field except the expense checkboxes, which are already saved on each tick, in
     * one update of the bon row.
     */
    @Override
    public void onSave() {
        // La vue n'a pas ete creee
        if (mLoadingSwitcher == null) {
            // Called possibly before onCreateView; without views there is nothing to read.
            return;
        }

        // Donnees a saver
        ContentValues values = new ContentValues(7);
        // Date and time views are joined and stored as epoch milliseconds in the default zone, the
        // same form the first load reads.
        values.put("date_debut", Long.valueOf(
                            getDate(mDeDate).toDateTime(getTime(mDeTime)).getMillis()));
        values.put("date_fin", Long.valueOf(
                            getDate(mADate).toDateTime(getTime(mATime)).getMillis()));

        int spinnerPos = mLieuPesage.getSelectedItemPosition();
        // Both "Aucun" (position 0) and no selection clear the lieu and its number together.
        if ((spinnerPos == AdapterView.INVALID_POSITION) || (spinnerPos == 0)) {
            values.putNull("lieu_pesage_id");
            values.putNull("numero_bon_pesage");
        } else {
            values.put("lieu_pesage_id",
                    Integer.valueOf(mLieuxPesagePosIds.get(spinnerPos)));
            values.put("numero_bon_pesage", mNumeroPesage.getText().toString());
        }

        // No radio checked: -1 is stored when the intervention block is hidden and null when it is
        // visible but unanswered. Any other checked id puts no key, so that column is left
        // untouched.
        if (mInterventionRadios.getCheckedRadioButtonId() == -1) {
            if (mIntervention.getLayoutParams().height == 0) {
                values.put("intervention", Integer.valueOf(-1));
            } else {
                values.putNull("intervention");
            }
        } else if (mInterventionRadios.getCheckedRadioButtonId() == R.id.intervSite) {
            values.put("intervention", Integer.valueOf(WkBon.INTERVENTION_SUR_SITE));
        } else if (mInterventionRadios.getCheckedRadioButtonId() == R.id.intervDist) {
            values.put("intervention", Integer.valueOf(WkBon.INTERVENTION_A_DISTANCE));
        }

        values.put("mail_to", mMailTo.getText().toString());
        values.put("mail_copy_for_me", Boolean.valueOf(mMailCopyForMe.isChecked()));
        values.put("remarque", mRemarque.getText().toString());

        // Update unique
        getActivity().getContentResolver().update(mUri, values, null, null);
    }

    /**
     * Parses the text written by setDate. EEE uses the default locale, so reading and writing must
     * happen under the same locale.
     */
    private static LocalDate getDate(TextView textView) {
        return LocalDate.parse(textView.getText().toString(),
                DateTimeFormat.forPattern("EEE dd.MM.yyyy"));
    }

    private static void setDate(TextView textView, LocalDate date) {
        textView.setText(date.toString("EEE dd.MM.yyyy"));
    }

    /**
     * Parses text written by setTime; "08:05" gives 8 hours 5 minutes.
     */
    private static LocalTime getTime(TextView textView) {
        return LocalTime.parse(textView.getText().toString(),
                DateTimeFormat.forPattern("HH:mm"));
    }

    private static void setTime(TextView textView, LocalTime time) {
        textView.setText(time.toString("HH:mm"));
    }

    /**
     * Keeps the end at or after the start plus C.getBonDureeMin(), moving the end forward when it
     * is earlier. If the minimum were 15 minutes, a start of 08:00 and an end of 08:05 would
     * become an end of 08:15, and an end of 09:00 would stay.
     */
    private void validA() {
        DateTime de = getDate(mDeDate).toDateTime(getTime(mDeTime));
        DateTime a = getDate(mADate).toDateTime(getTime(mATime));
        final DateTime aMin = de.plus(C.getBonDureeMin());
        if (a.isBefore(aMin)) {
            setDate(mADate, aMin.toLocalDate());
            setTime(mATime, aMin.toLocalTime());
        }
    }

    /**
     * One expense product listed by initFrais: product id, display name, and whether this bon
     * already has it ticked.
     */
    private static class FraisOfBon {

        private int mProduitId;

        private String mNom;

        /**
         * Taken from the ids found in the bon's existing expense rows; used only to set the
         * checkbox's initial state.
         */
        private boolean mChecked;

    }

}
