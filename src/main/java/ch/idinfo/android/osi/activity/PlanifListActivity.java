/*
 * Shows the user's planning one day per page in a swipeable ViewFlow, with three shortcut buttons
 * and a menu for opening entry screens and starting syncs. Syncs are requested through
 * ContentResolver.requestSync with a Bundle of category flags and an optional ISO date limit. Sync
 * status changes, a bound OsimobileService and a one-minute Timer all feed showProgress, which
 * updates the action bar, posts notifications and, once a sync ends, refreshes the page and may
 * show a report dialog. onCreateSuccess registers listeners, binds the service and starts the
 * timer; onDestroy undoes each of these and closes the database.
 */
package ch.idinfo.android.osi.activity;

import android.Manifest;
import android.accounts.Account;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SyncStatusObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ch.idinfo.android.lib.authenticator.AbstractSecuredAppCompatActivity;
import ch.idinfo.android.lib.rest.GZipRestTemplate;
import ch.idinfo.android.osi.C;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.activity.adapter.DateNavAdapter;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.donneesbase.OsidataActivity;
import ch.idinfo.android.osi.provider.SyncAdapter;
import ch.idinfo.android.osi.service.OsimobileService;
import ch.idinfo.android.osi.util.InfoSynchroUtils;
import ch.idinfo.rest.osimobile.OsimobileConf;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.MutableDateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.taptwo.android.widget.ViewFlow;

public class PlanifListActivity extends AbstractSecuredAppCompatActivity
		implements SyncStatusObserver, ViewFlow.ViewSwitchListener, View.OnClickListener {

	private static final GZipRestTemplate REST_TEMPLATE = GZipRestTemplate.getSharedInstance();

	// Main activity views
	private ViewFlow mViewFlow;
	private ActionBar mActionBar;
	private ImageButton mButton1, mButton2, mButton3;
	private DateNavAdapter mAdapter;
	/**
	 * Built on the activity's main thread, so runnables posted here run on the UI thread even when
	 * posted from the Timer thread or a sync observer.
	 */
	private final Handler mHandler = new Handler();
	private SyncAdapter mSyncAdapter;
	/**
	 * Set when showProgress sees an active sync, and cleared once the sync is neither active nor
	 * pending; that transition triggers the end-of-sync refresh.
	 */
	private boolean synchLaunched = false;
	/**
	 * Asks for the report dialog after the next finished sync; set by the sync menu items and the
	 * periodic check, and consumed once in showProgress.
	 */
	private boolean showPopupSyncEnd = false;

	// Service
	private OsimobileService mService;
	private boolean mServiceBound = false;
	/**
	 * Binding is asynchronous, so mService stays unset until onServiceConnected runs; every use of
	 * mService is guarded by mServiceBound.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			OsimobileService.OsimobileBinder binder = (OsimobileService.OsimobileBinder) service;
			mService = binder.getService();
			mServiceBound = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared and the old reference stays, which is why callers test
			// mServiceBound rather than mService.
			mServiceBound = false;
		}
	};
	// Database
	private Database mDb;
	private OsimobileConf mConf;
	/**
	 * Sync limit edited in the confirm dialogs: created in onCreateDialog, reset in
	 * onPrepareDialog, changed by the pickers and handed to doSync.
	 */
	private MutableDateTime mDateLimite;

    private Timer mTimer;
	/**
	 * Opaque handles returned by addStatusChangeListener; onDestroy needs them to unregister.
	 */
	private Object mSyncHandleActive, mSyncHandlePending;

	@Override
	protected String[] getPermissions() {
		// POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older releases
		// return null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return new String[] { Manifest.permission.POST_NOTIFICATIONS };
		}
        return null;
	}

	@Override
	public void onCreateSuccess(Bundle savedInstanceState) {
		// Database and common preferences
		mDb = new Database(this, mAccount);
		// Read once here; onClick and onCreateOptionsMenu rely on it being set.
		mConf = mDb.getOsimobileConf();
		
		setContentView(R.layout.planif_list_main);

		// Bouttons actions
		mButton1 = (ImageButton) findViewById(R.id.button1);
		mButton2 = (ImageButton) findViewById(R.id.button2);
		mButton3 = (ImageButton) findViewById(R.id.button3);
		
		mButton1.setOnClickListener(this);
		mButton2.setOnClickListener(this);
		mButton3.setOnClickListener(this);

		// View flipper
		mViewFlow = (ViewFlow) findViewById(R.id.viewflow);
		mAdapter = new DateNavAdapter(PlanifListActivity.this, mDb);
		// Opens on today's page; the selected item is a LocalDate, which supplies the action bar
		// title below.
		mViewFlow.setAdapter(mAdapter, mAdapter.getNowPosition());
		LocalDate now = (LocalDate) mViewFlow.getSelectedItem();

		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(now.toString("EEE, dd MMM"));
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayUseLogoEnabled(true);
			mActionBar.setLogo(R.drawable.gd_action_bar_home);
			mActionBar.setIcon(R.drawable.ic_autorenew_white);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setHomeActionContentDescription(0);
		}

		// Listen synchro
		mSyncHandleActive = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this);
		mSyncHandlePending = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING, this);

		// start Service
		startService(new Intent(this, OsimobileService.class));
		Intent intent = new Intent(this, OsimobileService.class);
		getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
		mViewFlow.setOnViewSwitchListener(this);

		// Synchro
		showProgress();

        if(mTimer==null) {
            mTimer=new Timer();
            // Runs chekModification at once and then every minute on the Timer's own thread; any
            // UI work from it has to go through mHandler.
            mTimer.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public synchronized void run() {
                            chekModification();
                        }
                    }, 0, TimeUnit.MINUTES.toMillis(1) );
        }
	}

    /**
     * Asks the SyncAdapter whether the planning changed; null means unknown and does nothing. When
     * it is true, a tasks-only sync is requested with a limit of yesterday at midnight (at 10:30
     * on the 15th the limit is the 14th at 00:00), the report is flagged and the flag is reset.
     * Catching every exception keeps the Timer alive, because an exception escaping a TimerTask
     * ends the Timer thread and stops later checks.
     */
    private void chekModification() {
        try {
            // 1) recuperer etat modification planif et effectuer une synchro
            if (mSyncAdapter==null) mSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            if (mSyncAdapter!=null) {
                final Boolean isPlanifModifiee= mSyncAdapter.isPlanifModifiee();
                if (isPlanifModifiee!=null) {
                    if (isPlanifModifiee) {
                        // Argument order is mvt, taches, patients, prestations, employes.
                        doSync(false, true, false, false, false, DateTime.now().minusDays(1).toDateMidnight().toDateTime());
                        showPopupSyncEnd = true;
                        mHandler.post(this::showProgress);
                        mSyncAdapter.resetPlanifModifiee();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("osimobile", "Exception");
            Log.e("osimobile", e.getMessage(), e);
        }
    }

	@Override
	public void onClick(View v) {
		// Each button opens SaisieActivity preset with its own prestation id from mConf; a null id
		// means the shortcut is not configured, so a toast is shown instead.
		if(v == mButton1) {
			if (mConf.getPrestDeplId()!=null) {
				Intent intent = new Intent(PlanifListActivity.this, SaisieActivity.class);
				intent.putExtra("ch.idinfo.android.osi.PrestationId", mConf.getPrestDeplId());
				startActivity(intent);
			} else {
				showToastDataNotConfigured();
			}
			
		} else if(v == mButton2) {
			if (mConf.getPrestFinActId()!=null) {
				Intent intent = new Intent(PlanifListActivity.this, SaisieActivity.class);
				intent.putExtra("ch.idinfo.android.osi.PrestationId", mConf.getPrestFinActId());
				startActivity(intent);
			} else {
				showToastDataNotConfigured();
			}

		} else if(v == mButton3) {
			if (mConf.getPrestKmId()!=null) {
				Intent intent = new Intent(PlanifListActivity.this, SaisieActivity.class);
				intent.putExtra("ch.idinfo.android.osi.PrestationId", mConf.getPrestKmId());
				startActivity(intent);
			} else {
				showToastDataNotConfigured();
			}			
		}		
	}

	private void showToastDataNotConfigured() {
		Toast.makeText(this, getText(R.string.RaccourciNonConfigure), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPause() {
		Log.d("osimobile", "onPause");
		super.onPause();
		// Stops the self-rescheduling refresh while paused; onResume starts it again.
		mHandler.removeCallbacks(mRefreshContentTask);
	}

	@Override
	protected void onResume() {
		Log.d("osimobile", "onResume");
		super.onResume();
		// Refreshes at once; the task then reschedules itself every 60 s.
		mHandler.post(mRefreshContentTask);
		showProgress();
	}

	@Override
	public void onSwitched(View v, int position) {
		Log.d("osimobile", "onSwitched: " + position);
		// Queued runs are removed before posting, so only one refresh chain exists after a page
		// switch.
		mHandler.removeCallbacks(mRefreshContentTask);
		mActionBar.setTitle(mAdapter.getItem(mViewFlow.getSelectedItemPosition()).toString("EEE, dd MMM"));
		mHandler.post(mRefreshContentTask);
	}

	/**
	 * Redraws the selected page, removes any other queued copy of itself, then reposts after 60000
	 * ms. Every post therefore starts or continues a single chain.
	 */
	private Runnable mRefreshContentTask = new Runnable() {
		public void run() {
			Log.v("osimobile", "Refresh view");
			mAdapter.refreshView(mViewFlow.getSelectedItemPosition(), mViewFlow.getSelectedView());
			mHandler.removeCallbacks(this);
			mHandler.postDelayed(this, 60000);
		}
	};

	@Override
	public void onStatusChanged(int which) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				PlanifListActivity.this.showProgress();
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void showProgress() {
		// Synchronising
		mActionBar.setDisplayOptions((!ContentResolver.isSyncActive(mAccount, C.AUTHORITY) ? ActionBar.DISPLAY_USE_LOGO : 0), ActionBar.DISPLAY_USE_LOGO);

        // Remembered so that a later call can tell a sync has ended.
        if (ContentResolver.isSyncActive(mAccount, C.AUTHORITY)) {
            synchLaunched = true;
        }

		// Notification
		// ------------------
		if( mServiceBound &&  ContentResolver.isSyncPending(mAccount, C.AUTHORITY)) {
			mService.showStatutSynchro(getString(R.string.SynchronisationEnAttente));
			Log.v("osimobile","--- notif synchro isSyncPending = true from PlanifListActivity");
		}

        // End of a sync: bound, neither pending nor active, and a sync was seen active earlier. If
        // the service is not yet bound, synchLaunched stays true and the end is handled on a later
        // call.
        if (mServiceBound && !ContentResolver.isSyncPending(mAccount, C.AUTHORITY) && !ContentResolver.isSyncActive(mAccount, C.AUTHORITY)	&& (synchLaunched)) {
            synchLaunched = false;
			mHandler.post(mRefreshContentTask);
			if (showPopupSyncEnd) {
                showDialog(DATA_REPORT_SHOW);
				showPopupSyncEnd = false;
			}
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.osimobile, menu);
		
		// Without the employee setting, the employee sync and employee list items are removed.
		if( !mConf.isEmploye() ){
			menu.removeItem(R.id.menuSynchroEmp);
			menu.removeItem(R.id.menuEmployes);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection clears the report flag and the sync items set it again, so other menu
		// actions cancel a pending report.
		showPopupSyncEnd = false;

		int idmenu = item.getItemId();		
		if (idmenu == R.id.menuHistorique) {
			Log.v("osimobile", "menuHistorique");
			startActivity(new Intent(PlanifListActivity.this, HistoMvtActivity.class));
		} else if (idmenu == R.id.menuAjouter) {
			Log.v("osimobile", "menuAjouter");
			startActivity(new Intent(PlanifListActivity.this, SaisieActivity.class));
		} else if (idmenu == android.R.id.home) {
			Log.v("osimobile", "A actionBar home");
			// Jumps back to today's page.
			mViewFlow.setSelection(mAdapter.getNowPosition());
		} else if (idmenu == R.id.menuSynchroPlanif) {
			showPopupSyncEnd = true;
			Log.v("osimobile", "menuSynchroPlanif");
			this.doSync(false, true, false, false, false, null);
		} else if (idmenu == R.id.menuSynchroMvtPlanif) {
			showPopupSyncEnd = true;
			Log.v("osimobile", "menuSynchroMvtPlanif");
			// The confirm dialog lets the user pick a date limit before doSync runs.
			showDialog(SYNCHRO_MVT_PLANIF_CONFIRM);
		} else if (idmenu == R.id.menuSynchroPat) {
			showPopupSyncEnd = true;
			Log.v("osimobile", "menuSynchroPat");
			this.doSync(false, false, true, false, false, null);
		} else if (idmenu == R.id.menuSynchroEmp) {
			showPopupSyncEnd = true;
			Log.v("osimobile", "menuSynchroEmp");
			this.doSync(false, false, false, false, true, null);
		} else if (idmenu == R.id.menuPatients) {
			Log.v("osimobile", "menuPatients-OsidataActivity2");
			Intent intent = new Intent(PlanifListActivity.this, OsidataActivity.class);
			intent.putExtra("ch.idinfo.android.osi.SelectedTab", 0);
			startActivity(intent);
		} else if (idmenu == R.id.menuEmployes) {
			Log.v("osimobile", "menuEmployes-OsidataActivity2");
			Intent intent = new Intent(PlanifListActivity.this, OsidataActivity.class);
			intent.putExtra("ch.idinfo.android.osi.SelectedTab", 1);
			startActivity(intent);
		} else if (idmenu == R.id.menuSynchroniser) {
			showPopupSyncEnd = true;
			Log.v("osimobile", "menuSynchroniser");
			showDialog(SYNCHRO_CONFIRM);
		} else if (idmenu == R.id.menuInfosSynchro) {
			Log.v("osimobile", "menuInfosSynchro");
			showDialog(DATA_REPORT_SHOW);
		} else if (idmenu == R.id.menuQuit) {
			Log.v("osimobile", "menuQuit");
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ids for the showDialog mechanism: onCreateDialog builds each dialog once per id, and
	 * onPrepareDialog runs before each showing.
	 */
	static final private int SYNCHRO_CONFIRM = 2, SYNCHRO_MVT_PLANIF_CONFIRM = 1, DATA_REPORT_SHOW=6;
	@Override
	public Dialog onCreateDialog(int id, Bundle b){
		final String OK = getString(R.string.OK);

		if(id == DATA_REPORT_SHOW) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(PlanifListActivity.this);
			builder.setIcon(R.drawable.information);
			builder.setTitle(this.getString(R.string.Synchronisation));
			builder.setMessage(InfoSynchroUtils.getInfoConnexion(mAccount, PlanifListActivity.this));
			builder.setPositiveButton(this.getString(R.string.OK), null);
			return builder.create();
		} else {
			final String ANNULER = getString(R.string.Annuler);
			final AlertDialog.Builder builder = new AlertDialog.Builder(PlanifListActivity.this);
			builder.setTitle(this.getString(R.string.Synchroniser));

			// Default limit is yesterday at midnight.
			mDateLimite = DateTime.now().minusDays(1).toDateMidnight().toMutableDateTime();

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.synchro_date, null);
			builder.setView(view);

			final EditText dateField = (EditText) view.findViewById(R.id.dateLimiteField);
			final EditText timeField = (EditText) view.findViewById(R.id.timeLimiteField);
			final CheckBox allDayCheck = (CheckBox) view.findViewById(R.id.journeeCheckBox);
			final Button todayBtn = (Button) view.findViewById(R.id.todayBtn);

			dateField.setText(mDateLimite.toString("EEE dd.MM.yyyy"));
			timeField.setText(mDateLimite.toString("HH:mm"));
			// Checked by default, which makes the limit include the whole chosen day.
			allDayCheck.setChecked(true);

			final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker v, int y, int m, int d) {
					mDateLimite.setYear(y);
					// DatePicker months start at 0 and Joda months at 1, hence +1 here and -1 when
					// opening the picker; March arrives as 2 and is stored as 3.
					mDateLimite.setMonthOfYear(m + 1);
					mDateLimite.setDayOfMonth(d);
					dateField.setText(mDateLimite.toString("EEE dd.MM.yyyy"));
				}
			};

			final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker v, int h, int min) {
					mDateLimite.setHourOfDay(h);
					mDateLimite.setMinuteOfHour(min);
					timeField.setText(mDateLimite.toString("HH:mm"));
					// Choosing an explicit time turns off the whole-day option.
					if (allDayCheck.isChecked()) {
						allDayCheck.setChecked(false);
					}
				}
			};

			final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v == dateField) {
						new DatePickerDialog(PlanifListActivity.this, dateSetListener, mDateLimite.getYear(), mDateLimite.getMonthOfYear() - 1, mDateLimite.getDayOfMonth()).show();
					} else if (v == timeField) {
						new TimePickerDialog(PlanifListActivity.this, timeSetListener, mDateLimite.getHourOfDay(), mDateLimite.getMinuteOfHour(), true).show();
					} else if (v == todayBtn) {
						// Only the date part changes to today; the time of day already in
						// mDateLimite is kept.
						mDateLimite.setDate(new DateTime());
						dateField.setText(mDateLimite.toString("EEE dd.MM.yyyy"));
					}
				}
			};

			dateField.setOnClickListener(listener);
			timeField.setOnClickListener(listener);
			todayBtn.setOnClickListener(listener);
			allDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton v, boolean isChecked) {
					// Checking whole-day resets the time to 00:00; getMinuteOfDay is above 0
					// whenever the hour or the minute is not zero.
					if (isChecked && (mDateLimite.getHourOfDay() > 0 || mDateLimite.getMinuteOfDay() > 0)) {
						mDateLimite.setHourOfDay(0);
						mDateLimite.setMinuteOfHour(0);
						timeField.setText(mDateLimite.toString("HH:mm"));
					}
				}
			});

			switch(id){
				case SYNCHRO_MVT_PLANIF_CONFIRM :
					builder.setMessage(getString(R.string.EnvoyerLesMouvements));
					builder.setPositiveButton(OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									// With whole-day checked, the limit moves to the next midnight
									// so the chosen day is included: the 14th becomes the 15th at
									// 00:00:00.000, with seconds and millis cleared as well.
									if (id == SYNCHRO_MVT_PLANIF_CONFIRM) {
										if (allDayCheck.isChecked()){
											mDateLimite.addDays(1);
											mDateLimite.setTime(0,0,0,0);
										}
										Log.v("osimobile", "limite= " + mDateLimite.toString("dd.MM.yyyy HH:mm:ss"));
										// Sends movements and tasks up to the chosen limit.
										doSync(true,true,false,false,false,mDateLimite.toDateTime());

									}


								}
							});
					builder.setNegativeButton(ANNULER,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// remove the dialog from screen.
								}
							});
					AlertDialog dialog = builder.create();
					return dialog;
				case SYNCHRO_CONFIRM :
					builder.setMessage(getString(R.string.ToutSynchroniser) + " ?");
					builder.setPositiveButton(OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

									if (id == SYNCHRO_CONFIRM) {
										if (allDayCheck.isChecked()){
											mDateLimite.addDays(1);
											mDateLimite.setTime(0,0,0,0);
										}
										Log.v("osimobile", "limite= " + mDateLimite.toString("dd.MM.yyyy HH:mm:ss"));
										// Requests all five categories with the chosen limit.
										doSync(true, true, true, true, true, mDateLimite.toDateTime());
									}


								}
							});
					builder.setNegativeButton(ANNULER,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// remove the dialog from screen.
								}
							});
					AlertDialog dialog2 = builder.create();

					return dialog2;
			}

			// Ids other than the two confirm dialogs get no dialog.
			return null;
		}
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if(id == DATA_REPORT_SHOW) {
			final AlertDialog d = (AlertDialog) dialog;
			// The dialog is cached after its first creation, so the sync info is rebuilt here on
			// each showing.
			d.setMessage(InfoSynchroUtils.getInfoConnexion(mAccount, PlanifListActivity.this));
		} else {
			// Resets the limit to yesterday at midnight on every showing, so edits from an earlier
			// showing do not carry over; the values are copied into the existing mDateLimite.
			DateTime d = DateTime.now().minusDays(1).toDateMidnight().toDateTime();
			mDateLimite.setDateTime(d.getYear(), d.getMonthOfYear(), d.getDayOfMonth(), d.getHourOfDay(), d.getMinuteOfHour(), d.getSecondOfMinute(), d.getMillisOfSecond());

			final AlertDialog ad = (AlertDialog) dialog;
			final EditText dateField = (EditText) ad.findViewById(R.id.dateLimiteField);
			final EditText timeField = (EditText) ad.findViewById(R.id.timeLimiteField);
			final CheckBox allDayCheck = (CheckBox) ad.findViewById(R.id.journeeCheckBox);

			dateField.setText(mDateLimite.toString("EEE dd.MM.yyyy"));
			timeField.setText(mDateLimite.toString("HH:mm"));
			// The checked-change listener fires only when the state flips, and the time is already
			// 00:00, so this changes nothing else.
			allDayCheck.setChecked(true);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d("osimobile", "onDestroy" + (isFinishing() ?  "-isFinishing" : "-"));
		// Unregisters the observers first, so no status callback reaches the activity during
		// teardown.
		if (mSyncHandleActive != null) ContentResolver.removeStatusChangeListener(mSyncHandleActive);
		if (mSyncHandlePending != null) ContentResolver.removeStatusChangeListener(mSyncHandlePending);
		mHandler.removeCallbacks(mRefreshContentTask);
		// Finishing the screen cancels any pending or running sync for the account.
		if( isFinishing() && (ContentResolver.isSyncPending(mAccount, C.AUTHORITY) || ContentResolver.isSyncActive(mAccount, C.AUTHORITY))) {
			Log.v("osimobile","cancelSync" + ( ContentResolver.isSyncPending(mAccount, C.AUTHORITY) ? " - isSyncPending" : " - isSyncActive"));
			ContentResolver.cancelSync(mAccount, C.AUTHORITY);
		} 
		if( mServiceBound) {
			// Lets the service clear its end-of-sync state while the binding still exists.
			mService.clearEndSynchro();
		}
		// The binding made in onCreateSuccess is undone even if the connection never came.
		getApplicationContext().unbindService(mServiceConnection);
		mServiceBound = false;
		if (mTimer!=null) {
            mTimer.cancel();
            mTimer=null;
        }
		// Closes the database opened in onCreateSuccess, after the timer that could use it has
		// been cancelled.
		mDb.close();
		super.onDestroy();
	}

	/**
	 * Packs the five category flags and, when given, the limit as ISO text without millis
	 * (yyyy-MM-ddTHH:mm:ss plus offset) into the sync extras.
	 */
	private void doSync(boolean mvt, boolean taches, boolean patients, boolean prestations, boolean employes, DateTime date) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("mvt", mvt);
		bundle.putBoolean("taches", taches);
		bundle.putBoolean("patients", patients);
		bundle.putBoolean("prestations", prestations);
		bundle.putBoolean("employes", employes);
		if(date != null) {
			bundle.putString("date", date.toString(ISODateTimeFormat.dateTimeNoMillis()));
		}

		// EXPEDITED asks for the sync to run ahead of others, and MANUAL makes it ignore the
		// auto-sync setting and backoff.
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		// No request is made while a sync is active; only a toast is shown. It is posted through
		// mHandler because doSync can run on the Timer thread. A pending sync does not block a new
		// request.
		if( ContentResolver.isSyncActive(mAccount, C.AUTHORITY)) {
			Log.v("osimobile", "PlanifListActivity.doSync: NO -isSyncActive");
			mHandler.post(() -> Toast.makeText(getApplicationContext(), getString(R.string.SynchronisationEnCours), Toast.LENGTH_LONG).show());
		}  else {
			Log.v("osimobile", "PlanifListActivity.doSync: OK" + ( ContentResolver.isSyncPending(mAccount, C.AUTHORITY) ? "-isSyncPending" : "--"));
			ContentResolver.requestSync(mAccount, C.AUTHORITY, bundle);
		}
	}
}
