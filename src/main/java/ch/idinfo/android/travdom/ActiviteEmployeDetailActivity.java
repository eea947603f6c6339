/*
 * Shows one employee activity and edits it, either creating a new one on the server or recording
 * the return of one already on the server. The server id passed in the launching Intent picks the
 * mode: zero loads a default activity from the web service, and otherwise the row is read from the
 * content provider. Both paths fill mActiviteLocal, then call createWidgets and inject. After
 * that, text watchers, date pickers and the type chooser write changes into mActiviteLocal. The OK
 * button validates it and sends it through IdWebRestSync. Background loads run as
 * ExceptionAsyncTask instances, whose results return to the main thread through ObjectConsumer or
 * Runnable callbacks.
 */
package ch.idinfo.android.travdom;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ch.idinfo.android.lib.rest.UriUtils;
import ch.idinfo.android.lib.ui.Screens;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.travdom.attachment.ActiviteAttachementsActivity;
import ch.idinfo.android.travdom.provider.IdWebRestSync;
import ch.idinfo.android.travdom.provider.TravDomContract;
import ch.idinfo.rest.travdom.Activite;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ActiviteEmployeDetailActivity
		extends AppCompatActivity
		implements View.OnClickListener {

	private TextView mEmployeNomAfficheView;
	private TextView mEmployeNumeroView;
	private TextView mActiviteNoLabel;
	private TextView mActiviteNoField;
	private EditText mDateOuvertureField;
	private TextView mDateEcheanceLabel;
	private EditText mDateEcheanceField;
	private TextView mOperationField;
	private TextView mDossierField;
	private TextView mProduitField;
	private EditText mQuantiteBonneField;
	private TextView mQuantiteRebutLabel;
	private EditText mQuantiteRebutField;
	private EditText mRemarqueField;
	private Button mOkButton;
	private Button mCancelButton;
	private Button mJoindrePhotos;

	/**
	 * The activity being edited and the single source sent on OK; widget listeners write into it,
	 * so it must be set before any listener fires.
	 */
	ActiviteLocal mActiviteLocal ;
	/**
	 * Holds only the most recent default-instance load, so onDestroy can cancel it.
	 */
	private AsyncTask<Void,Void,ActiviteLocal> mNewInstanceTask;
	/**
	 * The progress dialog of the latest load, kept so onDestroy can dismiss it if the load is
	 * still showing it.
	 */
	private ProgressDialog mNewInstanceDlg;

	/**
	 * Binds every view and registers this activity as click listener for the date fields,
	 * operation, photos, OK and Cancel; it is called only once data is available, so listeners
	 * never run before mActiviteLocal exists.
	 */
	private void createWidgets() {
		mEmployeNomAfficheView = (TextView) findViewById(R.id.employeNomAfficheView);
		mEmployeNumeroView = (TextView) findViewById(R.id.employeNumeroView);

		mActiviteNoLabel = (TextView) findViewById(R.id.activiteNoLabel);
		mActiviteNoField = (TextView) findViewById(R.id.activiteNoField);

		mDateOuvertureField = findTextViewClickable(R.id.dateOuvertureField);
		mDateEcheanceLabel = (TextView) findViewById(R.id.dateEcheanceLabel);
		mDateEcheanceField = findTextViewClickable(R.id.dateEcheanceField);
		mOperationField = (TextView) findViewById(R.id.operationField);
		mOperationField.setOnClickListener(this);

		mRemarqueField = findTextViewEditable(R.id.remarqueField);
		mProduitField = (TextView) findViewById(R.id.produitField);
		mDossierField = (TextView) findViewById(R.id.dossierField);
		mQuantiteBonneField = findTextViewEditable(R.id.quantiteBonneField);
		mQuantiteBonneField.setSelectAllOnFocus(true);
		mQuantiteRebutLabel = (TextView) findViewById(R.id.quantiteRebutLabel);
		mQuantiteRebutField = findTextViewEditable(R.id.quantiteRebutField);
		mQuantiteRebutField.setSelectAllOnFocus(true);


		mJoindrePhotos = (Button) findViewById(R.id.joindrePhotosButton);
		mJoindrePhotos.setOnClickListener(this);

		mOkButton = (Button) findViewById(R.id.okButton);
		mOkButton.setOnClickListener(this);
		mCancelButton = (Button) findViewById(R.id.cancelButton);
		// Initial focus goes to the Cancel button rather than to one of the editable fields.
		mCancelButton.requestFocus();
		mCancelButton.setOnClickListener(this);
	}

	/**
	 * Copies the activity into the views and switches between creation mode (no server id, or
	 * server id 0) and return mode. Setting the quantity and remark texts fires the watchers from
	 * findTextViewEditable, which write the same values back into mActiviteLocal.
	 */
	private void inject(ActiviteLocal activite) {
		mEmployeNomAfficheView.setText(activite.getEmployeNomAffiche());
		mEmployeNumeroView.setText(activite.getEmployeNoRole());
		mActiviteNoField.setText(activite.getId() + "");
		// Dates are stored as epoch milliseconds and shown through PATTERN; getDate later parses
		// this text back, so the shown text is what gets saved.
		setDate(mDateOuvertureField, new LocalDate(activite.getDateOuverture()));
		setDate(mDateEcheanceField, new LocalDate(activite.getDateEcheance()));
		mOperationField.setText(activite.getTypeEvtNom());
		mProduitField.setText(activite.getProduitNom());
		// The type colour is optional; with null, the fields keep their layout background.
		if(activite.getTypeEvtCouleur()!=null){
			mOperationField.setBackgroundColor(activite.getTypeEvtCouleur());
			mProduitField.setBackgroundColor(activite.getTypeEvtCouleur());
		}
		mRemarqueField.setText(activite.getRemarque());
		mDossierField.setText(activite.getDossierNumero() + " " + activite.getDossierNom());
		mQuantiteBonneField.setText(Long.toString(activite.getQuantiteBonne()));
		mQuantiteRebutField.setText(Long.toString(activite.getQuantiteRebut()));
		// Creation mode hides the number, the reject quantity and the photo button, and labels the
		// due date as the planned restitution.
		if(activite.getIdServer()==null || activite.getIdServer()==0) {
			mActiviteNoLabel.setVisibility(View.GONE);
			mActiviteNoField.setVisibility(View.GONE);
			mQuantiteRebutLabel.setVisibility(View.GONE);
			mQuantiteRebutField.setVisibility(View.GONE);
			mDateEcheanceLabel.setText(getString(R.string.RestitutionLe) + ":");
			mOkButton.setText(getString(R.string.Creer));
			mJoindrePhotos.setVisibility(View.GONE);
		} else {
			// Return mode locks the opening date and the operation type, leaving dates, quantities
			// and remark editable.
			mDateOuvertureField.setEnabled(false);
			mOperationField.setEnabled(false);
			mDateEcheanceLabel.setText(getString(R.string.RestitueLe) + ":");
			mOkButton.setText(R.string.EnregistrerRetour);


		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activite_employe_detail);
		Intent intent = getIntent();
		// Each extra defaults to 0 when absent, so a missing server id is treated as a new
		// activity.
		int employeActiviteId = intent.getIntExtra(
				"ch.idinfo.android.travdom.ACTIVITE_ID", 0);
		int activiteServerId = intent.getIntExtra(
				"ch.idinfo.android.travdom.ACTIVITE_SERVER_ID", 0);
		int employeIdentId = intent.getIntExtra(
				"ch.idinfo.android.travdom.EMPL_IDT_ID", 0);

		ActionBar actionBar = Screens.dialogWhenLargeWithActionBar(this);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// New activity: the server supplies the defaults first, then the activity types are
		// synced, and when the employee has more than one type the chooser opens with request code
		// 1.
		if(activiteServerId==0) {
			actionBar.setTitle(getString(R.string.NouvelleActivite));
			// c'est une nouvelle activité, il faut d'abord récupérer les valeurs par défaut sur Idweb

			initActiviteWithNewInstance(employeIdentId, null, new ObjectConsumer<ActiviteLocal>() {
				@Override
				public void accept(ActiviteLocal activiteLocal, Throwable ex) {
					if (ex != null) {
						// Allowing state loss, so a load ending after the screen was left shows it on return
						getSupportFragmentManager().beginTransaction().add(SimpleMessageDialogFragment.newInstance(
								getString(R.string.Desole), C.extractMessageFromException(ex)), null).commitAllowingStateLoss();
					} else if (activiteLocal != null) {
						// Widgets are created only after a successful load; on error or a null
						// result they stay unbound and mActiviteLocal stays null.
						createWidgets();
						// Must precede inject, whose setText calls trigger watchers that write
						// into mActiviteLocal.
						mActiviteLocal = activiteLocal;
						inject(activiteLocal);

						syncTypesActivites(new Runnable() {
							@Override
							public void run() {
								// Si plusieurs types d'activités, afficher la liste de choix
								Cursor c = getApplicationContext().getContentResolver().query(TravDomContract.TypeActivite.CONTENT_URI, new String[]{"_id"}, "employe_ident_id= ?",
										new String[]{Integer.toString(employeIdentId)}, null);
								try {
									// With zero or one type the server's default type is kept and
									// no chooser is shown.
									if (c.getCount() > 1) {
										//  la liste de choix des types de prestations
										Intent intentTypePrestation = new Intent(ActiviteEmployeDetailActivity.this, TypeActiviteSearchActivity.class);
										intentTypePrestation.putExtra("ch.idinfo.android.travdom.EMPL_IDT_ID", employeIdentId);
										startActivityForResult(intentTypePrestation, 1);
										// le type choisi est traité dans onActivityResult
									}
								} finally {
									c.close();
								}
							}
						});
					}
				}
			});
		} else {
			actionBar.setTitle(getString(R.string.ActiviteEnCours));
			initActiviteFromDb(employeActiviteId);
		}
	}

	/**
	 * TYPE_NULL stops the keyboard from opening, so a tap reaches onClick and opens a date picker
	 * instead of editing text.
	 */
	private EditText findTextViewClickable(int id) {
		EditText field = (EditText) findViewById(id);
		field.setInputType(InputType.TYPE_NULL);
		field.setOnClickListener(this);
		return field;
	}

	/**
	 * Every keystroke is pushed into mActiviteLocal at once, so OK needs no separate read of the
	 * fields.
	 */
	private EditText findTextViewEditable(int id) {
		final EditText field = (EditText) findViewById(id);
		field.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) { }
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

						final int fieldId = field.getId();
						// The watcher dispatches on the field id because one watcher class serves
						// all three editable fields.
						if(fieldId   ==  R.id.quantiteBonneField){
							try {
								// Input that is empty or not a whole number stores 0, e.g. "" or
								// "3.5" gives 0 and "12" gives 12.
								mActiviteLocal.setQuantiteBonne( Long.parseLong( s.toString()));
							} catch (Throwable t) {
								mActiviteLocal.setQuantiteBonne( 0L );
							}
						} else if(fieldId  ==  R.id.quantiteRebutField){
							try {
								mActiviteLocal.setQuantiteRebut( Long.parseLong( s.toString()));
							} catch (Throwable t) {
								mActiviteLocal.setQuantiteRebut( 0L );
							}
						} else if(fieldId  ==  R.id.remarqueField){
							mActiviteLocal.setRemarque(s.toString());
						}
					}
				}
		);
		return field;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up navigation just finishes; no result is set, so the caller gets Android's default
			// RESULT_CANCELED.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(final View v) {
		// The cast holds because every registered view is a TextView or a Button, which extends
		// TextView.
		final TextView textView = (TextView) v;
		final int id = v.getId();
		if(id == R.id.dateOuvertureField) {
			LocalDate localDate = getDate(mDateOuvertureField);
			// The picker opens on the date currently shown in the field.
			new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int day) {
							// DatePicker months count from 0 and LocalDate months from 1, so
							// picker month 0 becomes month 1; the stored value is midnight of that
							// day in the default time zone.
							setDate(mDateOuvertureField, new LocalDate(year, month + 1, day));
							mActiviteLocal.setDateOuverture(getDate(mDateOuvertureField).toDateTimeAtStartOfDay().getMillis() );
						}
					},
					localDate.getYear(),
					localDate.getMonthOfYear() - 1,
					localDate.getDayOfMonth()
			).show();
			// show() does not block, so this runs before any choice and stores the date already
			// displayed; the listener above updates it again once a date is set.
			mActiviteLocal.setDateOuverture(getDate(mDateOuvertureField).toDateTimeAtStartOfDay().getMillis() );
		} else if (id == R.id.dateEcheanceField) {
			LocalDate localDate = getDate(mDateEcheanceField);
			new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int day) {
							setDate(textView, new LocalDate(year, month + 1, day));
							mActiviteLocal.setDateEcheance(getDate(mDateEcheanceField).toDateTimeAtStartOfDay().getMillis() );
						}
					},
					localDate.getYear(),
					localDate.getMonthOfYear() - 1,
					localDate.getDayOfMonth()
			).show();
			mActiviteLocal.setDateEcheance(getDate(mDateEcheanceField).toDateTimeAtStartOfDay().getMillis() );
		} else if (id == R.id.operationField) {
			// The type sync is started in the background and the chooser opens right away without
			// waiting for it to finish.
			syncTypesActivites(null);
			//  la liste de choix des types de prestations
			Intent intent = new Intent(this, TypeActiviteSearchActivity.class);
			// The employee id is read again from the launching Intent, not from mActiviteLocal.
			intent.putExtra(
					"ch.idinfo.android.travdom.EMPL_IDT_ID",
					getIntent().getIntExtra("ch.idinfo.android.travdom.EMPL_IDT_ID", 0));
			startActivityForResult(intent, 1);
			// le type choisi est traité dans onActivityResult
		} else if(id == R.id.okButton) {
			// validate returns an empty string when the activity is acceptable, otherwise a
			// message shown inside the refusal dialog.
			String erreur = mActiviteLocal.validate(getBaseContext());
			if(!erreur.isEmpty())
				SimpleMessageDialogFragment.newInstance(
					getString(R.string.Attention),
					getString(R.string.MsgOperationRefuseeX0, erreur)
				).show(getSupportFragmentManager(), null);
			else if( mActiviteLocal.getIdServer()==null || mActiviteLocal.getIdServer()==0) {
				IdWebRestSync.addActiviteEnCours(this, mActiviteLocal.toRestActivite(this), new ObjectConsumer() {
					@Override
					public void accept(Object o, Throwable ex) {
						if (ex != null) {
							// Allowing state loss, so a save ending after the screen was left shows it on return
							getSupportFragmentManager().beginTransaction().add(SimpleMessageDialogFragment.newInstance( getString(R.string.Desole), C.extractMessageFromException(ex)), null).commitAllowingStateLoss();
						} else {
							// Only a successful send closes the screen with RESULT_OK; on error
							// the screen stays open with the user's edits intact.
							setResult(RESULT_OK);
							ActiviteEmployeDetailActivity.this.finish();
						}
					}
				});
			} else {
				IdWebRestSync.enregistrerRetour(this, mActiviteLocal.toRestActivite(this), new ObjectConsumer() {
					@Override
					public void accept(Object o, Throwable ex) {
						if (ex != null) {
							// Allowing state loss, so a save ending after the screen was left shows it on return
							getSupportFragmentManager().beginTransaction().add(SimpleMessageDialogFragment.newInstance(
									ActiviteEmployeDetailActivity.this.getString(R.string.Desole),
									C.extractMessageFromException(ex)
							), null).commitAllowingStateLoss();
						} else {
							setResult(RESULT_OK);
							ActiviteEmployeDetailActivity.this.finish();
						}
					}
				});
			}
		} else if(id == R.id.cancelButton) {
			setResult(RESULT_CANCELED);
			finish();
		} else if(id == R.id.joindrePhotosButton) {
			// The attachment screen gets the local activity id from the launching Intent; request
			// code 2 has no branch in onActivityResult.
			Intent intent = new Intent(this, ActiviteAttachementsActivity.class);
			intent.putExtra(
					"ch.idinfo.android.travdom.ACTIVITE_ID",
					getIntent().getIntExtra("ch.idinfo.android.travdom.ACTIVITE_ID", 0));
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * Day-name abbreviation followed by dd.MM.yyyy; formatting and parsing both use this
	 * formatter, so text shown by setDate always parses back in getDate.
	 */
	private static final DateTimeFormatter PATTERN = DateTimeFormat.forPattern("EEE dd.MM.yyyy");

	private static LocalDate getDate(TextView widget) {
		return LocalDate.parse(widget.getText().toString(), PATTERN);
	}

	private static void setDate(TextView widget, LocalDate date) {
		widget.setText(date.toString(PATTERN));
	}

	public static final class ActiviteQuery {
		/**
		 * initActiviteFromDb reads these columns by position, so reordering this array changes
		 * which value each setter receives.
		 */
		private static final String[] PROJECTION = {
				"_id",
				"date_mutation",
				"date_ouverture",
				"date_echeance",
				"dossier_id",
				"dossier_nom",
				"dossier_numero",
				"produit_id",
				"produit_nom",
				"quantite_bonne",
				"quantite_rebut",
				"remarque",
				"employe_ident_id",
				"employe_nom_affiche",
				"employe_role_no",
				"dossier_tiers_id",
				"type_evt_id",
				"type_evt_nom",
				"type_evt_couleur",
				"id_server",
		};

	}

	/**
	 * Fetches a default activity for the employee from the web service, optionally for one
	 * activity type, and hands it, or the error, to postTraitement on the main thread.
	 */
	private void initActiviteWithNewInstance(final int employeIdentId, final Integer typeEvtId, final ObjectConsumer postTraitement) {
		mNewInstanceTask = new ExceptionAsyncTask<Void,Void,ActiviteLocal>() {
			// Non-cancelable so the user cannot act on the screen before the defaults arrive.
			private final ProgressDialog mWaitingDlg = new ProgressDialog(ActiviteEmployeDetailActivity.this);

			@Override
			protected void onPreExecute() {
				mWaitingDlg.setTitle(getString(R.string.Patientez));
				mWaitingDlg.setMessage(getString(R.string.ChargementEnCours));
				mWaitingDlg.setCancelable(false);
				mWaitingDlg.show();
				mNewInstanceDlg = mWaitingDlg;
			}

			@Override
			protected ActiviteLocal doInBackground() {

				Activite[] activites;
				// With a type id the typeevtid parameter is added; employeIdentId is passed for
				// the {noRole} placeholder.
				if(typeEvtId!=null ){
					String url = UriUtils.strFor("/travdom/newactiviteencours?emplid={noRole}&typeevtid={typeEvtId}");
					activites = IdWebRestSync.REST_TEMPLATE.getForObject(this,
							url, Activite[].class, employeIdentId, typeEvtId);
				} else {
					String url = UriUtils.strFor("/travdom/newactiviteencours?emplid={noRole}");
					activites = IdWebRestSync.REST_TEMPLATE.getForObject(this,
							url, Activite[].class, employeIdentId);
				}
				Activite activite = null;
				// Only the first element of the returned array is used; a null or empty array
				// yields a null ActiviteLocal, which the callers ignore.
				if(activites!=null && activites.length>0 ) {
					activite = activites[0];
				}
				ActiviteLocal activiteLocal = null;
				if( activite!=null ) {
					activiteLocal = new ActiviteLocal();
					activiteLocal.copy(activite);
				}
				return activiteLocal;
			}

			@Override
			protected void onPostExecute(Throwable ex, ActiviteLocal activiteLocal) {
				// The dialog is dismissed before the callback so a message dialog shown by the
				// callback is not covered by it.
				if( mWaitingDlg.isShowing())
					mWaitingDlg.dismiss();

				postTraitement.accept(activiteLocal, ex );
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running is cancelled; a recreated activity loads the new activity again in
		// onCreate, and offers the type choice again where there are several types
		if (mNewInstanceTask != null)
			mNewInstanceTask.cancel(true);
		// Dismissing here keeps the progress dialog from outliving the activity window it belongs
		// to.
		if (mNewInstanceDlg != null && mNewInstanceDlg.isShowing())
			mNewInstanceDlg.dismiss();
	}

	/**
	 * Loads one activity row by local id; if no row matches, mActiviteLocal stays null and no
	 * widgets are bound.
	 */
	private void initActiviteFromDb(int activiteId) {
		mActiviteLocal = null;
		final Cursor c = getContentResolver().query(TravDomContract.Activites.CONTENT_URI,
				ActiviteQuery.PROJECTION, "_id= ?",
				new String[]{Integer.toString(activiteId)},
				"_id asc"
		);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					ActiviteLocal activiteLocal = new ActiviteLocal();
					activiteLocal.setId(c.getInt(0));
					activiteLocal.setDateMutation(c.getLong(1));
					activiteLocal.setDateOuverture(c.getLong(2));
					activiteLocal.setDateEcheance(c.getLong(3));
					// Quantities are read as doubles and rounded, e.g. 2.5 becomes 3, and a null
					// column becomes 0.
					activiteLocal.setQuantiteBonne(c.isNull(9) ? 0L : Math.round(c.getDouble(9)));
					activiteLocal.setQuantiteRebut(c.isNull(10) ? 0L : Math.round(c.getDouble(10)));
					activiteLocal.setRemarque(c.getString(11));
					activiteLocal.setProduitId(c.getInt(7));
					activiteLocal.setProduitNom(c.getString(8));
					activiteLocal.setDossierId(c.getInt(4));
					activiteLocal.setDossierTiersId(c.getInt(15));
					activiteLocal.setDossierNom(c.getString(5));
					activiteLocal.setDossierNumero(c.getString(6));
					activiteLocal.setEmployeIdentiteId(c.getInt(12));
					activiteLocal.setEmployeNoRole(c.getString(14));
					activiteLocal.setEmployeNomAffiche(c.getString(13));
					activiteLocal.setTypeEvtId(c.getInt(16));
					activiteLocal.setTypeEvtNom(c.getString(17));
					// Colour and server id keep null when the column is null, which inject relies
					// on to choose the background and the mode.
					activiteLocal.setTypeEvtCouleur(c.isNull(18) ? null : c.getInt(18));
					activiteLocal.setIdServer(c.isNull(19) ? null : c.getInt(19));
					// Assigned before createWidgets and inject for the same watcher reason as in
					// onCreate.
					mActiviteLocal = activiteLocal;
					createWidgets();
					inject(activiteLocal);
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Refreshes the activity types for the employee from the launching Intent, then runs
	 * postTraitement on the main thread.
	 */
	private void syncTypesActivites(final Runnable postTraitement) {
		new ExceptionAsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground() {
				try {
					IdWebRestSync sync = new IdWebRestSync(ActiviteEmployeDetailActivity.this, this);
					sync.typesActivitesFor( getIntent().getIntExtra("ch.idinfo.android.travdom.EMPL_IDT_ID", 0));
				} catch (Throwable t) {
					if (!isCancelled()) {
						Log.e("TravDom", "Error during sync types activités complete" , t);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Throwable ex, Void aVoid) {
				// When an error reaches this point, a message is shown and postTraitement is
				// skipped.
				if (ex != null) {
					SimpleMessageDialogFragment.newInstance( getString(R.string.Desole), C.extractMessageFromException(ex)).
							show(ActiviteEmployeDetailActivity.this.getSupportFragmentManager(), null);
					return;
				}
				if( postTraitement!=null )
					postTraitement.run();
			}

			@Override
			protected void onPreExecute() {

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (resultCode == RESULT_OK ) {
			if(requestCode == 1) {
				// The -1 default is boxed, so the type id passed on is never null and the typed
				// request is always used.
				final Integer typeEvtServerId = data.getIntExtra("ch.idinfo.android.travdom.TYPE_ACTIVITE_SERVER_ID", -1);
				// A fresh default instance is fetched for the chosen type; only its type, dossier
				// and produit fields are taken over, so dates, quantities and remark already
				// edited are kept.
				initActiviteWithNewInstance(mActiviteLocal.getEmployeIdentiteId(),
						typeEvtServerId, new ObjectConsumer<ActiviteLocal>() {
					@Override
					public void accept(ActiviteLocal newActiviteFromServer, Throwable ex) {
						if (ex != null) {
							// Allowing state loss, so a load ending after the screen was left shows it on return
							getSupportFragmentManager().beginTransaction().add(SimpleMessageDialogFragment.newInstance(
									getString(R.string.Desole),
									C.extractMessageFromException(ex)
							), null).commitAllowingStateLoss();
						} else if (newActiviteFromServer != null) {
							// l'activité locale garde ses valeurs sauf le type, le dossier et le produit repris du serveur
							mActiviteLocal.setTypeEvtId(newActiviteFromServer.getTypeEvtId());
							mActiviteLocal.setTypeEvtNom(newActiviteFromServer.getTypeEvtNom());
							mActiviteLocal.setTypeEvtCouleur(newActiviteFromServer.getTypeEvtCouleur());
							mActiviteLocal.setDossierId(newActiviteFromServer.getDossierId());
							mActiviteLocal.setDossierNom(newActiviteFromServer.getDossierNom());
							mActiviteLocal.setDossierNumero(newActiviteFromServer.getDossierNumero());
							mActiviteLocal.setDossierTiersId(newActiviteFromServer.getDossierTiersId());
							mActiviteLocal.setProduitId(newActiviteFromServer.getProduitId());
							mActiviteLocal.setProduitNom(newActiviteFromServer.getProduitNom());
							// inject rewrites all fields, and its watchers put the current
							// quantities and remark back into mActiviteLocal unchanged.
							inject(mActiviteLocal);
						}
					}
				});
			}
		}
	}

}
