/*
 * Edits one activity row addressed by a content URI: two texts, a real and a billed duration, and
 * three optional choices loaded from the content provider. onCreate reads the arguments, and saved
 * state for the two selected ids. onCreateDialog builds the views and starts three background
 * loads that fill the spinners and preselect the stored values. Spinner listeners keep the chosen
 * ids in fields and show, hide or adjust the billed duration. OK reads everything back from the
 * views and updates the URI; the neutral button hands removal of the same URI to a confirmation
 * dialog.
 */
package ch.idinfo.android.work.bon.activite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.lib.ui.dialog.ReallyRemoveDialogFragment;
import ch.idinfo.android.work.C;
import ch.idinfo.android.work.R;
import ch.idinfo.android.work.provider.WorkContract;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Period;

/**
 * Both duration fields use this class as their click listener, so one onClick serves both and
 * tells them apart by view id.
 */
public class BonDetailActiviteObjetDureeDialog extends DialogFragment
    implements View.OnClickListener {
    private View mMentionPrixView;
    private Spinner mMentionPrixSpinner;
    private View mCodeSuiviView;
    private Spinner mCodeSuiviSpinner;
    private View mFacturationView;
    private Spinner mFacturationSpinner;
    private TextView mDureeReelleLabel;
    private TextView mDureeReelleText;
    private TextView mDureeFactureeText;
    private View mDureeFactureeLabel;
    private Uri mBonActiviteUri;
    private String mTacheMsg;
    private String mObjet;
    private String mResume;
    private ArrayAdapter<String> mMentionsPrixAdapter;
    /**
     * Keys are spinner positions, not database ids; position 0 is the "none" entry, so keys start
     * at 1.
     */
    private SparseArray<MentionPrixHolder> mMentionsPrixHolder;
    private ArrayAdapter<String> mCodesSuiviAdapter;
    private SparseArray<Integer> mCodesSuiviIdsHolder;
    /**
     * Durations arrive in minutes through the arguments and are Duration.ZERO when absent.
     */
    private Duration mDureeReelle;
    private Duration mDureeFacturee;
    /**
     * Null means no selection. It is kept across recreation by onSaveInstanceState and used by the
     * loads to find the position to preselect.
     */
    private Integer mMentionPrixId;
    private Integer mCodeSuiviId;
    /**
     * The current billing choice, read by onClick and processFGCONDureeAppliquee; it stays null
     * until the facturation spinner reports a selection past position 0.
     */
    private Fgcon mFacturation;
    private SparseArray<Fgcon> mFacturationHolders;
    private ArrayAdapter<String> mFacturationAdapter;

    public static BonDetailActiviteObjetDureeDialog newInstance(final Uri bonActiviteUri,
	    final String tacheMsg) {
	return newInstance(bonActiviteUri, tacheMsg, null, null, null, null, null, null);
    }

    /**
     * Null values are left out of the bundle rather than stored, so onCreate can use containsKey
     * to tell "absent" from zero.
     */
    public static BonDetailActiviteObjetDureeDialog newInstance(final Uri bonActiviteUri,
	    final String tacheMsg, final String objet, final String resume, Long dureeReelle,
	    Long dureeFacturee, final Integer mentionPrixId, final Integer codeSuiviId) {
	final BonDetailActiviteObjetDureeDialog dialog = new BonDetailActiviteObjetDureeDialog();
	// The capacity is only a sizing hint for the bundle; every key is put whatever its value.
	final Bundle args = new Bundle(objet == null ? 4 : 8);
	args.putParcelable("bonActiviteUri", bonActiviteUri);
	args.putString("tacheMsg", tacheMsg);
	args.putString("objet", objet);
	args.putString("resume", resume);
	if (dureeReelle != null) {
	    args.putLong("dureeReelle", dureeReelle);
	}
	if (dureeFacturee != null) {
	    args.putLong("dureeFacturee", dureeFacturee);
	}
	if (mentionPrixId != null) {
	    args.putInt("mentionPrixId", mentionPrixId);
	}
	if (codeSuiviId != null) {
	    args.putInt("codeSuiviId", codeSuiviId);
	}
	dialog.setArguments(args);
	return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	mBonActiviteUri = getArguments().getParcelable("bonActiviteUri");
	mTacheMsg = getArguments().getString("tacheMsg");
	mObjet = getArguments().getString("objet");
	mResume = getArguments().getString("resume");
	// The argument is whole minutes, so 90 becomes a Duration of 1h30.
	if (getArguments().containsKey("dureeReelle")) {
	    mDureeReelle = Duration.standardMinutes(getArguments().getLong("dureeReelle"));
	} else {
	    mDureeReelle = Duration.ZERO;
	}
	if (getArguments().containsKey("dureeFacturee")) {
	    mDureeFacturee =
		Duration.standardMinutes(getArguments().getLong("dureeFacturee"));
	} else {
	    mDureeFacturee = Duration.ZERO;
	}
	// Saved state wins over the arguments, so a choice made before rotation is not replaced by the
	// initial value.
	if (savedInstanceState != null) {
	    if (savedInstanceState.containsKey("mentionPrixId")) {
		mMentionPrixId = savedInstanceState.getInt("mentionPrixId");
	    }
	    if (savedInstanceState.containsKey("codeSuiviId")) {
		mCodeSuiviId = savedInstanceState.getInt("codeSuiviId");
	    }
	} else {
	    if (getArguments().containsKey("mentionPrixId")) {
		mMentionPrixId = getArguments().getInt("mentionPrixId");
	    }
	    if (getArguments().containsKey("codeSuiviId")) {
		mCodeSuiviId = getArguments().getInt("codeSuiviId");
	    }
	}
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	final View view =
	    View.inflate(getActivity(), R.layout.dialog_bon_detail_activite_objet_duree, null);
	final EditText objetText = (EditText) view.findViewById(R.id.objet);
	final EditText resumeText = (EditText) view.findViewById(R.id.resume);
	mMentionPrixView = view.findViewById(R.id.mention_prix_view);
	mMentionPrixSpinner = (Spinner) view.findViewById(R.id.mention_prix_spinner);
	mCodeSuiviView = view.findViewById(R.id.code_suivi_view);
	mCodeSuiviSpinner = (Spinner) view.findViewById(R.id.code_suivi_spinner);
	mFacturationView = view.findViewById(R.id.facturation_view);
	mFacturationSpinner = (Spinner) view.findViewById(R.id.facturation_spinner);
	mDureeReelleLabel = (TextView) view.findViewById(R.id.duree_reelle_label);
	// Both duration fields take no keyboard input; a tap opens the time picker in onClick.
	mDureeReelleText = findTextViewClickable(view, R.id.duree_reelle);
	mDureeFactureeLabel = view.findViewById(R.id.duree_facturee_label);
	mDureeFactureeText = findTextViewClickable(view, R.id.duree_facturee);

	objetText.setText(mObjet);
	resumeText.setText(mResume);
	setDuration(mDureeReelleText, mDureeReelle);
	setDuration(mDureeFactureeText, mDureeFacturee);

	// mention prix
	mMentionPrixSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
		    // Position 0 is the "none" entry and always leaves the billed field shown. The field
		    // is collapsed by a zero height rather than by visibility.
		    if (pos > 0 && !mMentionsPrixHolder.get(pos).mFacturable) {
			final ViewGroup.LayoutParams lp = mDureeFactureeLabel.getLayoutParams();
			mDureeFactureeText.getLayoutParams().height = 0;
			lp.height = 0;
			if (Screens.isPhone(getActivity()) && Screens.isPortait(getActivity())) {
			    mDureeReelleLabel.setText(getString(R.string.Duree_));
			}
		    } else {
			final ViewGroup.LayoutParams lp = mDureeFactureeLabel.getLayoutParams();
			mDureeFactureeText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			// The short label is used only on a phone in portrait, once the billed field is
			// hidden; with both fields visible the full label is used.
			mDureeReelleLabel.setText(getString(R.string.DureeReelle_));
		    }
		    // The layout params are changed in place, which does not trigger a layout pass by
		    // itself.
		    mDureeFactureeLabel.getParent().requestLayout();
		    // The id comes from the holder at that position; position 0 clears the selection.
		    if (pos > 0) {
			mMentionPrixId = mMentionsPrixHolder.get(pos).mId;
		    } else {
			mMentionPrixId = null;
		    }
		}

		@Override
		public void onNothingSelected(AdapterView<?> av) {
		    final ViewGroup.LayoutParams lp = mDureeFactureeLabel.getLayoutParams();
		    mDureeFactureeText.getLayoutParams().height = 0;
		    lp.height = 0;
		}
	    });
	// The listener is attached before the load starts, so the selection made when the list arrives
	// reaches it.
	initMentionsPrix();

	// code suivi
	mCodeSuiviSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
		    if (pos > 0) {
			mCodeSuiviId = mCodesSuiviIdsHolder.get(pos);
		    } else {
			mCodeSuiviId = null;
		    }
		}

		@Override
		public void onNothingSelected(AdapterView<?> av) {
		}
	    });
	initCodeSuivi();

	// facturation
	mFacturationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> av, View v, int pos, long id) {
		    if (pos > 0) {
			mFacturation = mFacturationHolders.get(pos);
		    } else {
			mFacturation = null;
		    }
		    // Each change of billing may zero or fill the billed duration.
		    processFGCONDureeAppliquee();
		}

		@Override
		public void onNothingSelected(AdapterView<?> av) {
		}
	    });
	initFacturation();

	final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
	adb.setTitle(mTacheMsg).setView(view)
	    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int id) {
			final ContentValues cv = new ContentValues(10);
			cv.put("objet", objetText.getText().toString());
			cv.put("resume", resumeText.getText().toString());
			// The durations are parsed back from the displayed text, so what is saved is what is
			// shown: a field showing 1h30 is saved as 90.
			cv.put("duree_reelle", getDuration(mDureeReelleText).getStandardMinutes());
			cv.put("duree_facturee",
			       getDuration(mDureeFactureeText).getStandardMinutes());
			final int mentionPrixPos = mMentionPrixSpinner.getSelectedItemPosition();
			// -1 means the spinner never got an adapter, because the load found nothing; both it
			// and the "none" entry store NULL.
			if (mentionPrixPos == -1 || mentionPrixPos == 0) {
			    cv.putNull("mention_prix_id");
			} else {
			    final MentionPrixHolder holder = mMentionsPrixHolder.get(mentionPrixPos);
			    cv.put("mention_prix_id", holder.mId);
			    // A non-billable mention overrides the billed minutes put above with NULL.
			    if (!holder.mFacturable) {
				cv.putNull("duree_facturee");
			    }
			}
			final int codeSuiviPos = mCodeSuiviSpinner.getSelectedItemPosition();
			if (codeSuiviPos == -1 || codeSuiviPos == 0) {
			    cv.putNull("code_suivi_id");
			} else {
			    cv.put("code_suivi_id", mCodesSuiviIdsHolder.get(codeSuiviPos));
			}
			final int facturationPos = mFacturationSpinner.getSelectedItemPosition();
			if (facturationPos == -1 || facturationPos == 0) {
			    // With no choice, all five flag columns are set to NULL.
			    Fgcon.setValue(cv, null);
			} else {
			    final Fgcon fgcon = mFacturationHolders.get(facturationPos);
			    Fgcon.setValue(cv, fgcon);
			}
			// No selection arguments are passed; the URI alone names the row.
			getActivity().getContentResolver()
			    .update(mBonActiviteUri, cv, null, null);
		    }
		}).setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		    }).setNeutralButton(R.string.Supprimer, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int id) {
				// This dialog closes whatever happens; the removal itself is done by the
				// confirmation dialog.
				ReallyRemoveDialogFragment
				    .newReallyRemoveDialog(mBonActiviteUri, mTacheMsg,
							   getString(R.string.VoulezVousVraimentSupprimerCetteActivite))
				    .show(getFragmentManager(), null);
			    }

			});
	return adb.create();
    }

    private TextView findTextViewClickable(View view, int resId) {
	final TextView textView = (TextView) view.findViewById(resId);
	textView.setInputType(InputType.TYPE_NULL);
	textView.setOnClickListener(this);
	return textView;
    }

    /**
     * Loads mentions ordered by seq_tri and returns {labels, position to select or null, billable
     * flag of that mention}; null when the table is empty.
     */
    private void initMentionsPrix() {
	// The activity is taken here, as in the two loads below: the dialog may be detached (device
	// rotated) before the task runs, and getActivity() is null then.
	final Activity activity = getActivity();
	new AsyncTask<Void, Void, Object[]>() {
	    @Override
	    protected Object[] doInBackground(Void... params) {
		final Cursor cursor = activity.getContentResolver()
		    .query(WorkContract.MentionsPrix.CONTENT_URI,
			   new String[] { "_id", // #0
					  "abrege", // #1
					  "directive_ci" }, // #2
			   null, null, "seq_tri");
		try {
		    // An empty table yields null, and onPostExecute then hides the whole section.
		    if (cursor.getCount() == 0) {
			return null;
		    }
		    String[] array = new String[cursor.getCount() + 1];
		    array[0] = activity.getString(R.string.Aucune);
		    int selectPos = -1;
		    boolean facturable = false;
		    // Filled on the background thread; the listener reads it only after onPostExecute has
		    // set the adapter.
		    mMentionsPrixHolder = new SparseArray<BonDetailActiviteObjetDureeDialog.MentionPrixHolder>(array.length);
		    for (int i = 0; cursor.moveToNext(); i++) {
			array[i + 1] = cursor.getString(1); // abrege
			int id = cursor.getInt(0); // _id
			// Only a directive_ci equal to "RESULTAT" makes a mention billable.
			boolean fact = "RESULTAT".equals(cursor.getString(2)); // directive_ci
			if (mMentionPrixId != null && mMentionPrixId == id) {
			    selectPos = i + 1;
			    facturable = fact;
			}
			mMentionsPrixHolder.put(i + 1, new MentionPrixHolder(id, fact));
		    }
		    // Example: if mMentionPrixId matches the third row (i = 2), selectPos is 3, since the
		    // "none" label takes position 0.
		    return new Object[] { array, selectPos == -1 ? null : selectPos, facturable };
		} finally {
		    cursor.close();
		}
	    }

	    @Override
	    protected void onPostExecute(Object[] result) {
		if (result == null) {
		    final ViewGroup.LayoutParams lp = mMentionPrixView.getLayoutParams();
		    mMentionPrixView.getLayoutParams().width = 0;
		    lp.height = 0;
		} else {
		    mMentionsPrixAdapter =
			new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
						 (String[]) result[0]);
		    mMentionsPrixAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    mMentionPrixSpinner.setAdapter(mMentionsPrixAdapter);
		    if (result[1] != null) {
			mMentionPrixSpinner.setSelection((Integer) result[1]);
			// Repeats the listener's hiding at once for the preselected mention, so the layout is
			// right before the selection callback runs.
			if (!(Boolean) result[2]) {
			    final ViewGroup.LayoutParams lp = mDureeFactureeLabel.getLayoutParams();
			    mDureeFactureeText.getLayoutParams().height = 0;
			    lp.height = 0;
			    if (Screens.isPhone(activity) && Screens.isPortait(activity)) {
				mDureeReelleLabel.setText(activity.getString(R.string.Duree_));
			    }
			}
		    }
		}
	    }
	}.execute();
    }

    /**
     * Same pattern as initMentionsPrix, without a billable flag: returns {labels, position or
     * null}, or null when there are no rows.
     */
    private void initCodeSuivi() {
	final Activity activity = getActivity();
	new AsyncTask<Void, Void, Object[]>() {
	    @Override
	    protected Object[] doInBackground(Void... params) {
		final Cursor cursor = activity.getContentResolver()
		    .query(WorkContract.CodeSuivi.CONTENT_URI,
			   new String[] { "_id", // #0
					  "abrege" }, // #1
			   null, null, "seq_tri");
		try {
		    if (cursor.getCount() == 0) {
			return null;
		    }
		    String[] array = new String[cursor.getCount() + 1];
		    array[0] = activity.getString(R.string.Aucun);
		    int selectPos = -1;
		    mCodesSuiviIdsHolder = new SparseArray<Integer>(array.length);
		    for (int i = 0; cursor.moveToNext(); i++) {
			array[i + 1] = cursor.getString(1); // abrege
			int codeSuiviId = cursor.getInt(0); // _id
			if (mCodeSuiviId != null && mCodeSuiviId == codeSuiviId) {
			    selectPos = i + 1;
			}
			mCodesSuiviIdsHolder.put(i + 1, codeSuiviId);
		    }
		    // A stored id that is no longer in the table leaves the spinner on "none".
		    return new Object[] { array, selectPos == -1 ? null : selectPos };
		} finally {
		    cursor.close();
		}
	    }

	    @Override
	    protected void onPostExecute(Object[] result) {
		if (result == null) {
		    final ViewGroup.LayoutParams lp = mCodeSuiviView.getLayoutParams();
		    mCodeSuiviView.getLayoutParams().width = 0;
		    lp.height = 0;
		} else {
		    mCodesSuiviAdapter =
			new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
						 (String[]) result[0]);
		    mCodesSuiviAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    mCodeSuiviSpinner.setAdapter(mCodesSuiviAdapter);
		    if (result[1] != null) {
			mCodeSuiviSpinner.setSelection((Integer) result[1]);
		    }
		}
	    }
	}.execute();
    }

    /**
     * Reads the row's current billing flags and the flags its task allows, and offers only the
     * allowed ones. It returns {labels, position or null}, or null when either lookup fails.
     */
    private void initFacturation() {
	final Activity activity = getActivity();
	new AsyncTask<Void, Void, Object[]>() {
	    @Override
	    protected Object[] doInBackground(Void... params) {
		final Cursor bonActiviteCursor =
		    activity.getContentResolver().query(mBonActiviteUri,
							     new String[] { "_id", // #0
									    "tache_id", // #1
									    "facturable", // #2
									    "garantie",
									    "contrat",
									    "offert",
									    "nonDecompteActivite" },
							     null, null, null);
		try {
		    // Exactly one row is required; anything else hides the section.
		    if (bonActiviteCursor == null || bonActiviteCursor.getCount() != 1 ||
			!bonActiviteCursor.moveToFirst()) {
			return null;
		    }
		    int tacheId = bonActiviteCursor.getInt(1);
		    // Columns 2 to 6 follow the order of Fgcon.values(), so the first flag set to 1 gives
		    // the current choice.
		    Fgcon fgcon = Fgcon.getFromCursor(bonActiviteCursor, 2);
		    final Cursor tacheCursor =
			activity.getContentResolver()
			    .query(ContentUris.withAppendedId(WorkContract.Taches.CONTENT_URI, tacheId),
				   new String[] { "facturable_gere", // #0
						  "garantie_gere",
						  "contrat_gere",
						  "offert_gere",
						  "nonDecompteActivite_gere" },
				   null, null, null);
		    try {
			if (tacheCursor == null || tacheCursor.getCount() != 1 ||
			    !tacheCursor.moveToFirst()) {
			    return null;
			}
			List<String> facturations = new ArrayList<String>();
			mFacturationHolders = new SparseArray<Fgcon>();
			int selectPos = 0;
			// Task columns 0 to 4 follow the same order as Fgcon.values(). Example: if only
			// garantie_gere and offert_gere are 1, the labels become [Aucun, Garantie, Offert] and
			// the holders {1: GARANTIE, 2: OFFERT}; a row flagged offert gets selectPos 2.
			for (int i = 0; i < Fgcon.values().length; i++) {
			    if (tacheCursor.getInt(i) == 1) {
				Fgcon current = Fgcon.values()[i];
				facturations.add(current.getNom());
				if (current.equals(fgcon)) {
				    // The size after the add is already the final position, because the "none"
				    // label is inserted at 0 only after the loop.
				    selectPos = facturations.size();
				}
				mFacturationHolders.put(facturations.size(), current);
			    }
			}
			facturations.add(0, activity.getString(R.string.Aucun));
			return new Object[] { facturations.toArray(new String[] {}),
					      selectPos == 0 ? null : selectPos };
		    } finally {
			DbUtils.close(tacheCursor);
		    }
		} finally {
		    DbUtils.close(bonActiviteCursor);
		}
	    }

	    @Override
	    protected void onPostExecute(Object[] result) {
		// A list holding only the "none" label means the task allows no billing choice, so the
		// section is hidden.
		if (result == null || ((String[]) result[0]).length <= 1) {
		    final ViewGroup.LayoutParams lp = mFacturationView.getLayoutParams();
		    mFacturationView.getLayoutParams().width = 0;
		    lp.height = 0;
		} else {
		    mFacturationAdapter =
			new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
						 (String[]) result[0]);
		    mFacturationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    mFacturationSpinner.setAdapter(mFacturationAdapter);
		    if (result[1] != null) {
			mFacturationSpinner.setSelection((Integer) result[1]);
		    }
		}
	    }
	}.execute();
    }

    @Override
    public void onClick(View view) {
	final TextView textView = (TextView) view;
	final Duration duration = getDuration(textView);
	new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
		    // Hours and minutes become a duration: 2 and 15 give 135 minutes.
		    final Duration newDuration = new Period(hourOfDay, minute, 0, 0).toStandardDuration();
		    setDuration(textView, newDuration);
		    // The billed duration follows a change of the real one only while it still equals the
		    // old real value and billing is neither NON nor OFFERT. For example, with both at
		    // 1:00, setting real to 1:30 moves billed to 1:30; a billed 0:45 stays.
		    if (view.getId() == R.id.duree_reelle &&
			duration.equals(getDuration(mDureeFactureeText)) &&
			!Fgcon.NON.equals(mFacturation) &&
			!Fgcon.OFFERT.equals(mFacturation)) {
			setDuration(mDureeFactureeText, newDuration);
		    }
		}
	    }, duration.toPeriod().getHours(), duration.toPeriod().getMinutes(), true).show();
    }

    /**
     * NON and OFFERT force the billed duration to zero. For any other choice, including none, a
     * zero billed duration takes a copy of the real one's text; a non-zero one is kept.
     */
    private void processFGCONDureeAppliquee() {
	if (Fgcon.NON.equals(mFacturation) || Fgcon.OFFERT.equals(mFacturation)) {
	    setDuration(mDureeFactureeText, Duration.ZERO);
	} else if (Duration.ZERO.equals(getDuration(mDureeFactureeText))) {
	    mDureeFactureeText.setText(mDureeReelleText.getText());
	}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// Only the two ids are saved; a null id is left out, so onCreate finds no key and keeps null.
	if (mMentionPrixId != null) {
	    outState.putInt("mentionPrixId", mMentionPrixId);
	}
	if (mCodeSuiviId != null) {
	    outState.putInt("codeSuiviId", mCodeSuiviId);
	}
    }

    /**
     * Parses with the same formatter that setDuration prints with, so a value survives the round
     * trip through the text field.
     */
    private static Duration getDuration(TextView textView) {
	return Period.parse(textView.getText().toString(), C.TIME_FORMATTER).toStandardDuration();
    }

    private static void setDuration(TextView textView, Duration duration) {
	textView.setText(C.TIME_FORMATTER.print(duration.toPeriod()));
    }

    /**
     * Billable comes from directive_ci in initMentionsPrix and decides whether the billed field is
     * shown and whether duree_facturee is saved.
     */
    private static class MentionPrixHolder {
	private final int mId;
	private final boolean mFacturable;

	public MentionPrixHolder(int id, boolean facturable) {
	    mId = id;
	    mFacturable = facturable;
	}
    }

    /**
     * The order of the constants matters: it matches the flag columns of the activity query from
     * index 2 and the *_gere columns of the task query.
     */
    private static enum Fgcon {
	FACTURABLE("facturable", "Facturable"),
	GARANTIE("garantie", "Garantie"),
	CONTRAT("contrat", "Contrat"),
	OFFERT("offert", "Offert"),
	NON("nonDecompteActivite", "N'apparait pas sur le décompte d'activité");

	private final String mColumnName;
	private String mNom;

	private Fgcon(String columnName, String nom) {
	    mColumnName = columnName;
	    mNom = nom;
	}

	public String getNom() {
	    return mNom;
	}

	/**
	 * Returns the first flag equal to 1 from startPos on, or null when none is set.
	 */
	public static Fgcon getFromCursor(Cursor cursor, final int startPos) {
	    for (int i = 0; i < Fgcon.values().length; i++) {
		if (cursor.getInt(startPos + i) == 1) {
		    return Fgcon.values()[i];
		}
	    }
	    return null;
	}

	/**
	 * Writes every flag column: 1 for the given value and NULL for the rest, so at most one flag
	 * is set; a null fgcon clears all five.
	 */
	public static void setValue(ContentValues cv, Fgcon fgcon) {
	    for (Fgcon fgconToTest : Fgcon.values()) {
		if (fgconToTest.equals(fgcon)) {
		    cv.put(fgconToTest.mColumnName, 1);
		} else {
		    cv.putNull(fgconToTest.mColumnName);
		}
	    }
	}
    }
}
