/*
 * Runs one background sync between the local Database and a REST server for a single account.
 * onPerformSync reads boolean flags from the request extras and binds OsimobileService so progress
 * can be shown as notifications. It then uploads terminal movements and downloads configuration,
 * reference lists, patients, tasks and employees, with one private method per kind. Most download
 * methods reconcile the same way: read local ids through a cursor, update rows the server still
 * returns, delete the rest (some only when deleteMissing is set), then insert server items not
 * seen locally. They all share mDb, which is open only inside onPerformSync, between its creation
 * and the inner finally block. Per-section timestamps go to SharedPreferences named after the
 * account and authority: all finished sections on success, and only the finished ones when a step
 * failed.
 */
package ch.idinfo.android.osi.provider;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.rest.GZipRestTemplate;
import ch.idinfo.android.lib.rest.UriUtils;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.sync.SyncUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.fichessoins.IdMobilityGed;
import ch.idinfo.android.osi.service.OsimobileService;
import ch.idinfo.rest.employe.Employe;
import ch.idinfo.rest.osimobile.OsimobileConf;
import ch.idinfo.rest.patient.Patient;
import ch.idinfo.rest.planif.Label;
import ch.idinfo.rest.planif.Note;
import ch.idinfo.rest.planif.Tache;
import ch.idinfo.rest.presence.Fonction;
import ch.idinfo.rest.presence.Rubrique;
import ch.idinfo.rest.produit.CodeCumul;
import ch.idinfo.rest.produit.MvtTerminal;
import ch.idinfo.rest.produit.Prestation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractDateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Define a sync adapter for the app.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Kept from the constructor and used for preferences, string resources, service binding, the
	 * Database and the PDF step.
	 */
	private final Context context;
	/**
	 * One shared client carries every HTTP call. Each run brackets its calls with SyncUtils.begin
	 * and SyncUtils.end.
	 */
	private static final GZipRestTemplate REST_TEMPLATE = GZipRestTemplate
			.getSharedInstance();
	/**
	 * Assigned at the start of each run and closed and set back to null in the inner finally
	 * block. The private sync methods depend on it, so they only work while a run is in progress.
	 */
	private Database mDb;
	/**
	 * Reset to null before each bind and filled by onServiceConnected. While it is null, every
	 * notification call is skipped.
	 */
	private OsimobileService mService;
	private boolean mServiceBound = false;
	/**
	 * A new latch is created for each run and counted down once by onServiceConnected, so
	 * onPerformSync can wait for the service.
	 */
	private CountDownLatch mServiceConnected;

	/**
	 * The callbacks arrive on the main thread. They hand the service instance to the sync thread
	 * through mService and the latch.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cast the IBinder and get the OsimobileService instance
			OsimobileService.OsimobileBinder binder = (OsimobileService.OsimobileBinder) service;
			mService = binder.getService();
			mServiceBound = true;
			// mService is set before the count-down, so the waiting thread finds it non-null once
			// await returns.
			mServiceConnected.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared here. mService keeps the last instance until the next run
			// resets it.
			mServiceBound = false;
		}
	};

	/**
	 * Set up the sync adapter
	 */
	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);

		this.context = context;
	}

	/**
	 * Specify the code you want to run in the sync adapter. The entire
	 * sync adapter runs in a background thread, so you don't have to set up 
	 * your own background processing.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		Log.i(LOG_TAG, "Sync called: " + extras.toString());

		// Server URI and credentials must be set from the account before any REST call below.
		AuthUtils.initServerUriAndCredentialsFromAccount(context, account);

		// Taken before any work starts. This start time, not the end time, is what gets stored as
		// each section's last-sync time.
		long lastSyncTime = System.currentTimeMillis();
		// Every flag defaults to false. With empty extras no section runs, but syncOk still
		// becomes true, so the server sync time is saved and the "finished" notification is shown.
		boolean syncMvt = extras.getBoolean("mvt", false);
		boolean syncTaches = extras.getBoolean("taches",
				false);
		boolean syncPatients = extras.getBoolean("patients",
				false);
		boolean syncPrestations = extras.getBoolean(
				"prestations", false);
		boolean syncTacheDemarree = extras.getBoolean(
				"tacheDemarree", false);
		boolean syncEmployes = extras.getBoolean("employes",
				false);
		// Only read when tacheDemarree is set. It defaults to 0.
		int tacheId = extras.getInt("tacheId", 0);
		// When present, it is parsed with ISODateTimeFormat.dateTimeNoMillis. When absent,
		// movements are uploaded up to the start of today.
		String strMvtFrom = extras.getString("date");

		// These flags record which sections finished. The finally block can then save timestamps
		// for the completed ones even after a later step throws.
		boolean mvtDone = false;
		boolean tachesDone = false;
		boolean patientsDone = false;
		boolean prestDone = false;
		boolean labelsDone = false;
		boolean codeCumulsDone = false;
		boolean pdfDone = false;
		boolean employesDone = false;
		boolean syncOk = false;

		DateTime mvtSyncTime = null;

		// The preference file name joins account and authority. For example, account "a" and
		// authority "b" give "sync:a.b".
		final String mDataSyncPrefKey = "sync:" + account.name + "." + authority;
		final SharedPreferences prefs = context.getSharedPreferences(
				mDataSyncPrefKey, 0);
		// Turns automatic syncing off for this account and authority on every run.
		ContentResolver.setSyncAutomatically(account, authority, false);

		Intent intent = new Intent(context, OsimobileService.class);
		mService = null;
		mServiceConnected = new CountDownLatch(1);
		// The result is kept in bound so that unbindService is only called for a successful bind.
		boolean bound = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// The connection arrives on the main thread; mService is used below on this one.
		try {
			// The return value is ignored. If the service does not connect within 10 seconds,
			// mService stays null and the sync runs without notifications.
			mServiceConnected.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt status swallowed by catching InterruptedException.
			Thread.currentThread().interrupt();
		}

		// Builds the suffix for every notification. For example, syncMvt and syncPatients give " :
		// " followed by both labels separated by a space, and no flags give just " :".
		String mvtStr = " :"
				+ (syncMvt ? (" " + context
						.getString(R.string.Mouvement)) : "")
				+ (syncTaches ? " " + context.getString(R.string.Intervention)
						: "")
				+ (syncPatients ? " " + context.getString(R.string.Patients)
						: "")
				+ (syncPrestations ? " "
						+ context.getString(R.string.Prestations) : "")
				+ (syncEmployes ? " "
						+ context.getString(R.string.Collaborateurs) : "");

		try {
			// The returned start time is passed back to SyncUtils.end, which yields the value
			// saved as osimobile.server_last_sync.
			long syncStartedTime = SyncUtils.begin(getContext(), REST_TEMPLATE);

			try {
				// The database is opened per account. Every private sync method below uses this
				// instance.
				mDb = new Database(context, account);

				Log.v(LOG_TAG, "--- notif synchro DEB AVANT");
				if (mService != null) {
					mService.showStatutSynchro(context
							.getString(R.string.SynchronisationEnCours) + mvtStr);
				}
				Log.v(LOG_TAG, "--- notif synchro DEB APRES");

				/*
				 * Online data processing.
				 */
				if (syncMvt) {
					Log.i(LOG_TAG, "Sync mvt");

					// A string that does not parse throws here. That aborts the run before any
					// section is marked done.
					if (strMvtFrom != null) {
						mvtSyncTime = ISODateTimeFormat.dateTimeNoMillis()
								.parseDateTime(strMvtFrom);
					} else {
						mvtSyncTime = DateTime.now().withTimeAtStartOfDay();
					}
					syncMvtTerminal(syncResult, mvtSyncTime);
					mvtDone = true;
				}

				// The prestations flag drives three consecutive blocks in a fixed order: code
				// cumuls, then rubriques, fonctions, prestations and the configuration, then
				// labels. The prestations timestamp needs all three done flags.
				if (syncPrestations) {
					Log.i(LOG_TAG, "Sync codeCumuls");

					syncCodeCumuls(syncResult);
					codeCumulsDone = true;
				}

				if (syncPrestations) {
					Log.i(LOG_TAG, "Sync prest");

					syncRubriques(syncResult);
					syncFonctions(syncResult);
					// deleteMissing is syncTaches. Local prestations the server no longer lists
					// are only removed when tasks are synced in the same run.
					syncPrestations(syncResult, syncTaches);
					// The configuration is refreshed here, before the tasks and employees blocks
					// read it through mDb.getOsimobileConf.
					syncOsimobileConf(account.name, syncResult);
					prestDone = true;
				}

				if (syncPrestations) {
					Log.i(LOG_TAG, "Sync labels");

					syncLabels(syncResult);
					labelsDone = true;
				}

				if (syncPatients) {
					Log.i(LOG_TAG, "Sync pat");

					syncPatients(syncResult,
							syncMvt && syncTaches); // Delete missing items only
													// if mvt and taches are
													// both synchronized.
					patientsDone = true;
				}

				// synchro des tache de l'employe
				if (syncTaches) {
					Log.i(LOG_TAG, "Sync taches");

					// Tasks are fetched from the later of today's midnight and the movement
					// cutoff. For example, a cutoff at 08:00 today gives 08:00, a cutoff yesterday
					// gives today 00:00, and with no movement sync it is today 00:00.
					DateTime syncTime = DateTime.now().withTimeAtStartOfDay();
					if (mvtSyncTime != null && mvtDone) {
						if (mvtSyncTime.isBefore(syncTime)) {
							syncTaches(syncResult, syncTime);
						} else {
							syncTaches(syncResult, mvtSyncTime);
						}
					} else {
						syncTaches(syncResult, syncTime);
					}

					tachesDone = true;

					// PDF sync is only scheduled when the configuration has a positive
					// dbClassementId. It then runs in the outer finally block even if a later step
					// fails.
					OsimobileConf conf = mDb.getOsimobileConf();
					if (conf != null && conf.getDbClassementId() != null
							&& conf.getDbClassementId() > 0) {
						pdfDone = true;
					}
				}

				if (syncTacheDemarree) {
					Log.v(LOG_TAG, "Synchro tache démarrée");
					synchroTacheDemaree(syncResult, tacheId);
				}

				if (syncEmployes) {
					// Employees are only synced when the stored configuration says isEmploye. A
					// missing configuration counts as no.
					OsimobileConf conf = mDb.getOsimobileConf();

					boolean isEmploye;
					if (conf != null && conf.isEmploye()) {
						isEmploye = true;
					} else {
						isEmploye = false;
					}

					Log.v(LOG_TAG,
							"Synchro employés: " + (isEmploye ? "OUI" : "non"));

					if (isEmploye) {
						syncEmployes(syncResult, true);
						employesDone = true;
					}
				}

				// Reached only when every requested step returned without throwing.
				syncOk = true;
			} finally {
				// The database is closed before SyncUtils.end and the field is cleared, so no
				// later code uses a closed handle.
				if (mDb != null) {
					mDb.close();
					mDb = null;
					Log.d(LOG_TAG, "Database closed");
				}

				long syncEndedTime = SyncUtils.end(getContext(), REST_TEMPLATE,
						syncStartedTime);

				// On success, the server sync time and the timestamp of every finished section are
				// written in one commit.
				if (syncOk) {
					final SharedPreferences.Editor edit = prefs.edit();
					edit.putLong("osimobile.server_last_sync", syncEndedTime);

					// mise à jour date de dernière synchro
					if (mvtDone) {
						edit.putLong("osimobile.last_sync_mvt", lastSyncTime);

						// The movement cutoff is saved as an ISO string. mvtDone implies
						// mvtSyncTime was assigned.
						edit.putString("osimobile.max_sync_mvt",
								mvtSyncTime.toString(ISODateTimeFormat
										.dateTimeNoMillis()));
					}
					if (prestDone && labelsDone && codeCumulsDone) {
						edit.putLong("osimobile.last_sync_prest", lastSyncTime);
					}
					if (patientsDone) {
						edit.putLong("osimobile.last_sync_pat", lastSyncTime);
					}
					if (employesDone) {
						edit.putLong("osimobile.last_sync_emp", lastSyncTime);
					}
					if (tachesDone) {
						edit.putLong("osimobile.last_sync_tache", lastSyncTime);
					}
					edit.commit();

					Log.v(LOG_TAG, "--- notif synchro OK FIN AVANT");
					if (mService != null) {
						mService.showStatutSynchro(context
								.getString(R.string.Terminee) + mvtStr);
					}
					Log.v(LOG_TAG, "--- notif synchro OK FIN APRES");

					Log.i(LOG_TAG,
							"Sync complete, setting last sync time to "
									+ new Date(lastSyncTime) + " | server sync time to "
									+ new Date(syncEndedTime));
				} else if (mvtDone || tachesDone || patientsDone || prestDone) {
					// synchro partielle : mise à jour des parties terminées
					final SharedPreferences.Editor edit = prefs.edit();
					edit.putLong("osimobile.server_last_sync", syncEndedTime);

					if (mvtDone) {
						edit.putLong("osimobile.last_sync_mvt", lastSyncTime);

						edit.putString("osimobile.max_sync_mvt",
								mvtSyncTime.toString(ISODateTimeFormat
										.dateTimeNoMillis()));
					}
					if (prestDone && labelsDone && codeCumulsDone) {
						edit.putLong("osimobile.last_sync_prest", lastSyncTime);
					}
					if (patientsDone) {
						edit.putLong("osimobile.last_sync_pat", lastSyncTime);
					}
					if (tachesDone) {
						edit.putLong("osimobile.last_sync_tache", lastSyncTime);
					}
					edit.commit();

					Log.i(LOG_TAG,
							"Sync NOT complete, last sync time "
									+ new Date(lastSyncTime) + " | server sync time "
									+ new Date(syncEndedTime));
				}
			}

		} catch (HttpServerErrorException e) {
			// Server errors are only logged. They add nothing to syncResult.stats.
			Log.d(LOG_TAG, "HttpServerErrorException");
			Log.e(LOG_TAG, e.getMessage(), e);
		} catch (ResourceAccessException e) {
			Log.d(LOG_TAG, "ResourceAccessException");
			Log.w(LOG_TAG, e.getMessage(), e);

			// Counting an I/O exception makes the sync framework treat this run as a soft error.
			syncResult.stats.numIoExceptions++;
		} catch (Exception e) {
			// Any other failure, including one thrown by the inner finally block, is only logged.
			Log.d(LOG_TAG, "Exception");
			Log.e(LOG_TAG, e.getMessage(), e);
		} finally {
			Log.d(LOG_TAG, syncResult.toDebugString());

			// The failure notification is shown for any run that did not reach syncOk, whatever
			// the exception type.
			if (!syncOk) {
				Log.v(LOG_TAG, "--- notif synchro PAS ok FIN AVANT");
				if (mService != null) {
					mService.showStatutSynchro(context.getString(R.string.Echec)
							+ mvtStr);
				}
				Log.v(LOG_TAG, "--- notif synchro PAS ok FIN APRES");
			}

			// Runs after the database is closed, because the PDF step works through IdMobilityGed
			// and not mDb.
			if (pdfDone) {
				// synchronisation des fiches de soins
				syncPDF();
			}
			
			// Unbinding happens last, after every notification call that may still use mService.
			if (bound) {
				context.unbindService(mServiceConnection);
				mServiceBound = false;
			}
		}

	}

	/**
	 * Runs the fiches-de-soins sync for today. Any exception from it is logged and swallowed, so
	 * it cannot change the outcome of the run.
	 */
	private void syncPDF() {
		Log.i(LOG_TAG, "Sync PDF");

		try {
			new IdMobilityGed(context).syncFichesSoinsToday();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Upload des mvts terminaux au serveur.
	 */
	private void syncMvtTerminal(SyncResult result, DateTime mvtFromDateTime) {
		// Posts the local movements selected for the cutoff and receives server ids. It writes
		// those ids back locally and confirms them with updateStatus. Only after that confirmation
		// does it delete the uploaded local rows and optionally request a printout.
		Log.i(LOG_TAG, "Synchronize mvt <= "
				+ mvtFromDateTime.toString("dd.MM.yyyy HH:mm:ss"));

		MvtTerminal[] mvts = mDb.getMvtTerminalsForUpload(mvtFromDateTime);
		Log.v(LOG_TAG, "Number of mvt to upload: " + mvts.length);

		if (mvts.length > 0) {
			// creation des mvts
			Integer[] serverIds = REST_TEMPLATE.postForObject(
					UriUtils.strFor("/saf/mvtterminaux/save"),
					mvts, Integer[].class);

			if (serverIds != null && serverIds.length > 0) {
				// A length mismatch is only logged. Processing continues with whatever ids came
				// back.
				if (serverIds.length != mvts.length) {
					Log.v(LOG_TAG,
							"Erreur durant synchro mvt: création mvt (serverIds.length !=  mvts.length)");
				}

				// Ids pair with movements by position: serverIds[i] belongs to mvts[i]. Null
				// entries are skipped and the count sums the database's update results.
				int numberUpdated = 0;
				// chaque mvt ayant reçu un serverId est mis à jour
				for (int i = 0; i < serverIds.length; i++) {
					if (serverIds[i] != null) {
						numberUpdated += mDb.updateMvtTerminalServerId(
								mvts[i].getClientId(), serverIds[i]);
					}
				}
				Log.v(LOG_TAG, "Number of mvt updated: " + numberUpdated);

				// update de status des mvts
				Integer numberUpdated2 = REST_TEMPLATE.postForObject(
						UriUtils.strFor("/saf/mvtterminaux/updateStatus"), serverIds,
						Integer.class);
				// Only an answer of exactly 1 counts as success. Anything else, including null,
				// leaves the local movements in place for a later run.
				if (numberUpdated2 != null && numberUpdated2 == 1) {
					int numberDeleted = mDb
							.deleteMvtTerminalUploaded(mvtFromDateTime);
					Log.v(LOG_TAG, "Number of mvt deleted: " + numberDeleted);

					OsimobileConf conf = mDb.getOsimobileConf();
					if (conf.isImpression()) {
						// lancement impression
						String startDateTime = mvts[0].getDatePrestation()
								.withTimeAtStartOfDay().toString(
										ISODateTimeFormat.dateTimeNoMillis());
						String endDateTime = null;

						// A cutoff at 00:00 on a given day ends the range at 00:00 the day before.
						// A cutoff at 14:30 ends it at 14:30 the same day.
						if (mvtFromDateTime
								.equals(mvtFromDateTime.withTimeAtStartOfDay())) {
							// synchronisation à partir de 0h :
							// on va jusqu'à la veille !
							endDateTime = mvtFromDateTime.minusDays(1)
									.toString(
											ISODateTimeFormat.dateTimeNoMillis());
						} else {
							// sinon on va jusqu'à la date donnée
							endDateTime = mvtFromDateTime.toString(ISODateTimeFormat
									.dateTimeNoMillis());
						}

						Log.v(LOG_TAG, "Impression " + startDateTime + "-"
								+ endDateTime);
						REST_TEMPLATE
								.postForObject(
										UriUtils.strFor("/saf/mvtterminaux/printMvts/{dateTimeDu}/{dateTimeAu}"),
										null, String.class, startDateTime,
										endDateTime);
					}

				} else {
					Log.v(LOG_TAG, "Erreur durant synchro mvt: update des mvt");
				}
			} else {
				Log.v(LOG_TAG, "Erreur durant synchro mvt: création des mvt");
			}
		}
	}

	/**
	 * Fetches the configuration array for the account name and uses only its first element. It
	 * updates when a local configuration with a positive id exists. It inserts when there is none
	 * and the server returned at least one. It does nothing when the server returned an empty
	 * array.
	 */
	private void syncOsimobileConf(String accountName, SyncResult result) {
		Log.i(LOG_TAG, "Synchronize conf");

		// osimobile conf
		OsimobileConf[] osimobileConfFromServer = REST_TEMPLATE.getForObject(
				UriUtils.uriFor("/conf/osimobile/" + accountName), OsimobileConf[].class);

		OsimobileConf osimobileConf = mDb.getOsimobileConf();
		if (osimobileConf != null && osimobileConf.getId() > 0
				|| osimobileConfFromServer.length < 1) {

			if (osimobileConfFromServer.length >= 1) {
				Log.v(LOG_TAG, "updating confId="
						+ osimobileConfFromServer[0].getId());
				mDb.updateOsimobileConf(osimobileConfFromServer[0]);
			}

		} else {
			Log.v(LOG_TAG, "inserting confId="
					+ osimobileConfFromServer[0].getId());
			mDb.insertOsimobileConf(osimobileConfFromServer[0]);
		}
	}

	/**
	 * Uses only REST_TEMPLATE and not mDb, so it can be called outside a sync run. The result is
	 * the server's boxed Boolean.
	 */
	public Boolean isPlanifModifiee() {
		Log.i(LOG_TAG, "check planif est modifié");

		return REST_TEMPLATE.getForObject(UriUtils.uriFor("/conf/osimobile/planif/modifiee"),
				Boolean.class);
	}

	/**
	 * Uses only REST_TEMPLATE and not mDb, so it can be called outside a sync run. The GET's
	 * response body is discarded.
	 */
	public void resetPlanifModifiee() {
		Log.i(LOG_TAG, "reset flag planif est modifié");

		REST_TEMPLATE.getForObject(UriUtils.uriFor("/conf/osimobile/planif/modifiee/reset"),
				Void.class);
	}

	/**
	 * Reconciles labels keyed on the local _id, which equals the server id. A null response is
	 * tolerated: every local label is then deleted and none inserted.
	 */
	private void syncLabels(SyncResult result) {
		Log.i(LOG_TAG, "Synchronize labels");

		// upload categories
		Label[] labelsFromServer = REST_TEMPLATE.getForObject(UriUtils.uriFor("/labels"),
				Label[].class);
		Log.i(LOG_TAG,
				"labelsFromServer size="
						+ (labelsFromServer != null ? Integer
								.toString(labelsFromServer.length) : "null"));

		final Cursor cursor = mDb.getLabelList(LabelsQuery.PROJECTION, null,
				null, null);
		Set<Integer> localLabels = new HashSet<Integer>();
		try {
			// Each local row is matched by a linear scan of the server array, so the cost grows
			// with local count times server count.
			while (cursor.moveToNext()) {
				final int labelId = cursor.getInt(LabelsQuery.ID);
				localLabels.add(labelId);

				boolean found = false;
				if (labelsFromServer != null) {
					for (Label labelItem : labelsFromServer) {
						if (labelItem.getId() == labelId) {
							Log.v(LOG_TAG, "updating labelId=" + labelId);
							mDb.updateLabel(labelItem, labelId);
							result.stats.numUpdates++;
							found = true;
							break;
						}
					}
				}

				if (!found) {
					Log.v(LOG_TAG, "deleting labelId=" + labelId);
					mDb.deleteLabel(labelId);
					result.stats.numDeletes++;
				}
			}
		} finally {
			DbUtils.close(cursor);
		}

		// localLabels holds every local id read before the deletions. Only server items whose id
		// was never local are inserted.
		if (labelsFromServer != null) {
			for (Label labelItem : labelsFromServer) {
				if (!localLabels.contains(labelItem.getId())) {
					final long labelId = mDb.insertLabel(labelItem);
					Log.v(LOG_TAG, "inserting labelId=" + labelId);
					result.stats.numInserts++;
				}
			}
		}
	}

	/**
	 * Same reconciliation as syncLabels for code cumuls, including the null-response handling: a
	 * null list deletes every local row.
	 */
	private void syncCodeCumuls(SyncResult result) {
		Log.i(LOG_TAG, "Synchronize codeCumuls");

		// upload codeCumuls
		CodeCumul[] codeCumulsFromServer = REST_TEMPLATE.getForObject(
				UriUtils.uriFor("/codeCumuls"), CodeCumul[].class);
		Log.i(LOG_TAG,
				"codeCumulsFromServer size="
						+ (codeCumulsFromServer != null ? Integer
								.toString(codeCumulsFromServer.length) : "null"));

		final Cursor cursor = mDb.getCodeCumulList(
				CodeCumulsQuery.PROJECTION, null, null, null);
		Set<Integer> localCodecumul = new HashSet<Integer>();
		try {
			while (cursor.moveToNext()) {
				final int codeCumulId = cursor.getInt(CodeCumulsQuery.ID);
				localCodecumul.add(codeCumulId);

				boolean found = false;
				if (codeCumulsFromServer != null) {
					for (CodeCumul codeCumulItem : codeCumulsFromServer) {
						if (codeCumulItem.getId() == codeCumulId) {
							Log.v(LOG_TAG, "updating codeCumulId=" + codeCumulId);
							mDb.updateCodeCumul(codeCumulItem, codeCumulId);
							result.stats.numUpdates++;
							found = true;
							break;
						}
					}
				}

				if (!found) {
					Log.v(LOG_TAG, "deleting codeCumulId=" + codeCumulId);
					mDb.deleteCodeCumul(codeCumulId);
					result.stats.numDeletes++;
				}
			}
		} finally {
			DbUtils.close(cursor);
		}

		if (codeCumulsFromServer != null) {
			for (CodeCumul codeCumulItem : codeCumulsFromServer) {
				if (!localCodecumul.contains(codeCumulItem.getId())) {
					final long codeCumulId = mDb
							.insertCodeCumul(codeCumulItem);
					Log.v(LOG_TAG, "inserting codeCumulId=" + codeCumulId);
					result.stats.numInserts++;
				}
			}
		}
	}

	/**
	 * Reconciles rubriques keyed on the local _id. Every unmatched local row is deleted, with no
	 * deleteMissing switch.
	 */
	private void syncRubriques(SyncResult result) {
		Log.i(LOG_TAG, "Synchronize rubriques");

		// upload rubrique
		Rubrique[] rubriquesFromServer = REST_TEMPLATE.getForObject(
				UriUtils.uriFor("/fonctions/BARMAN+ANDROID/rubriques"), Rubrique[].class);

		final Cursor cursor = mDb.getRubriqueList(RubriqueQuery.PROJECTION,
				null, null, null);
		Set<Integer> localRubrique = new HashSet<Integer>();
		try {
			while (cursor.moveToNext()) {
				final int rubriqueId = cursor.getInt(RubriqueQuery.ID);
				localRubrique.add(rubriqueId);

				boolean found = false;
				for (Rubrique rubriqueItem : rubriquesFromServer) {
					if (rubriqueItem.getId() == rubriqueId) {
						Log.v(LOG_TAG, "updating rubriqueId=" + rubriqueId);
						mDb.updateRubrique(rubriqueItem, rubriqueId);
						result.stats.numUpdates++;
						found = true;
						break;
					}
				}

				if (!found) {
					Log.v(LOG_TAG, "deleting rubriqueId=" + rubriqueId);
					mDb.deleteRubrique(rubriqueId);
					result.stats.numDeletes++;
				}
			}
		} finally {
			DbUtils.close(cursor);
		}

		for (Rubrique rubriqueItem : rubriquesFromServer) {
			if (!localRubrique.contains(rubriqueItem.getId())) {
				final long rubriqueId = mDb.insertRubrique(rubriqueItem);
				Log.v(LOG_TAG, "inserting rubriqueId=" + rubriqueId);
				result.stats.numInserts++;
			}
		}
	}

	/**
	 * Reconciles fonctions the same way as syncRubriques: ids are matched on the local _id and
	 * unmatched rows are always deleted.
	 */
	private void syncFonctions(SyncResult result) {
		Log.i(LOG_TAG, "Synchronize fonctions");

		// upload fonction
		Fonction[] fonctionsFromServer = REST_TEMPLATE.getForObject(
				UriUtils.uriFor("/fonctions/BARMAN+ANDROID"), Fonction[].class);

		final Cursor cursor = mDb.getFonctionList(FonctionQuery.PROJECTION,
				null, null, null);
		Set<Integer> localFonction = new HashSet<Integer>();
		try {
			while (cursor.moveToNext()) {
				final int fonctionId = cursor.getInt(FonctionQuery.ID);
				localFonction.add(fonctionId);

				boolean found = false;
				for (Fonction fonctionItem : fonctionsFromServer) {
					if (fonctionItem.getId() == fonctionId) {
						Log.v(LOG_TAG, "updating fonctionId=" + fonctionId);
						mDb.updateFonction(fonctionItem, fonctionId);
						result.stats.numUpdates++;
						found = true;
						break;
					}
				}

				if (!found) {
					Log.v(LOG_TAG, "deleting fonctionId=" + fonctionId);
					mDb.deleteFonction(fonctionId);
					result.stats.numDeletes++;
				}
			}
		} finally {
			DbUtils.close(cursor);
		}

		for (Fonction fonctionItem : fonctionsFromServer) {
			if (!localFonction.contains(fonctionItem.getId())) {
				final long fonctionId = mDb.insertFonction(fonctionItem);
				Log.v(LOG_TAG, "inserting fonctionId=" + fonctionId);
				result.stats.numInserts++;
			}
		}
	}

	/**
	 * Reconciles prestations keyed on the local _id. Deletion is optional. A negative result from
	 * deletePrestation is logged instead of counted.
	 */
	private void syncPrestations(SyncResult result, boolean deleteMissing) {
		Log.i(LOG_TAG, "Synchronize prestations");

		// upload prestations
		Prestation[] prestationsFromServer = REST_TEMPLATE.getForObject(
				UriUtils.uriFor("/prestations"), Prestation[].class);

		final Cursor cursor = mDb.getPrestationList(PrestationQuery.PROJECTION,
				null, null, null);
		Set<Integer> localPrestation = new HashSet<Integer>();
		try {
			while (cursor.moveToNext()) {
				final int prestationId = cursor.getInt(PrestationQuery.ID);
				localPrestation.add(prestationId);

				boolean found = false;
				for (Prestation prestationItem : prestationsFromServer) {
					if (prestationItem.getId() == prestationId) {
						Log.v(LOG_TAG, "updating prestationId=" + prestationId);
						mDb.updatePrestation(prestationItem, prestationId);
						result.stats.numUpdates++;
						found = true;
						break;
					}
				}

				if (deleteMissing && !found) {
					Log.v(LOG_TAG, "deleting prestationId=" + prestationId);
					if (mDb.deletePrestation(prestationId) >= 0) {
						result.stats.numDeletes++;
					} else {
						Log.v(LOG_TAG, "NOT deleted prestationId="
								+ prestationId);
					}
				}
			}
		} finally {
			DbUtils.close(cursor);
		}

		for (Prestation prestationItem : prestationsFromServer) {
			if (!localPrestation.contains(prestationItem.getId())) {
				final long prestationId = mDb
						.insertPrestation(prestationItem);
				Log.v(LOG_TAG, "inserting prestationId=" + prestationId);
				result.stats.numInserts++;
			}
		}
	}

	/**
	 * Patients are matched on the serverId column but updated and deleted by the local _id, so the
	 * two ids can differ.
	 */
	private void syncPatients(SyncResult result, boolean deleteMissing) {
		Log.i(LOG_TAG, "Synchronize patients");

		// upload patients
		Patient[] patientsFromServer = REST_TEMPLATE.getForObject(UriUtils.uriFor("/patients"),
				Patient[].class);

		final Cursor cursor = mDb.getPatientList(PatientsQuery.PROJECTION,
				null, null, null);
		Set<Integer> localPatients = new HashSet<Integer>();
		try {
			while (cursor.moveToNext()) {
				final int patLocalId = cursor.getInt(PatientsQuery.ID);
				final int patServerId = cursor.getInt(PatientsQuery.SERVER_ID);
				// The set holds server ids, so the insert pass below compares server ids with
				// server ids.
				localPatients.add(patServerId);

				boolean found = false;
				for (Patient patientItem : patientsFromServer) {
					if (patientItem.getId() == patServerId) {
						Log.v(LOG_TAG, "updating patientId=" + patLocalId + "("
								+ patientItem.getNom() + ")");
						mDb.updatePatient(patientItem, patLocalId);
						result.stats.numUpdates++;
						found = true;
						break;
					}
				}

				if (deleteMissing && !found) {
					Log.v(LOG_TAG, "deleting patientId=" + patLocalId);
					if (mDb.deletePatient(patLocalId) >= 0) {
						result.stats.numDeletes++;
					} else {
						Log.v(LOG_TAG, "NOT deleted patLocalId=" + patLocalId);
					}
				}
			}
		} finally {
			DbUtils.close(cursor);
		}

		for (Patient patientItem : patientsFromServer) {
			if (!localPatients.contains(patientItem.getId())) {
				final long patLocalId = mDb.insertPatient(patientItem);
				Log.v(LOG_TAG, "inserting patientId=" + patLocalId + "("
						+ patientItem.getNom() + ")");
				result.stats.numInserts++;
			}
		}
	}

	/**
	 * Wipes every local note and then fetches notes for the given patients, with the ids joined by
	 * commas: for example, {4, 7} become "4,7". Since the delete comes first, a failed fetch
	 * leaves the table empty.
	 */
	private void syncNotes(Integer[] patientIds) {
		Log.i(LOG_TAG, "Synchronize notes");

		final String patientIdsStr = StringUtils
				.arrayToCommaDelimitedString(patientIds);
		Log.i(LOG_TAG, "-patientIds=" + patientIdsStr);

		int numDeletedNotes = mDb.deleteAllNotes();
		Log.i(LOG_TAG, numDeletedNotes + " notes deleted");

		Note[] notes = REST_TEMPLATE.getForObject(UriUtils.strFor("/notes/patients/{patientIds}"),
				Note[].class, patientIdsStr);

		Log.i(LOG_TAG, notes.length + " notes to create");
		for (Note note : notes) {
			mDb.insertNote(note);
		}
	}

	/**
	 * Fetches the tasks from the given start time and splits them into fixed tasks and the rest.
	 * Fixed tasks are reconciled by serverId. The other tasks are reconciled by serverId plus
	 * start date, and every server task left unmatched is inserted. The method then fetches any
	 * referenced patient or prestation missing locally and refreshes the notes.
	 */
	private void syncTaches(SyncResult result, DateTime dateTimeDu) {
		String dtDebStr = dateTimeDu.toString(ISODateTimeFormat
				.dateTimeNoMillis());
		Log.i(LOG_TAG, "Synchronize taches/" + dtDebStr);

		long start = System.currentTimeMillis();
		Tache[] tachesFromServer = REST_TEMPLATE.getForObject(
				UriUtils.strFor("/taches/{dateTimeDu}"), Tache[].class, dtDebStr);
		long timeTaken = System.currentTimeMillis() - start;
		Log.i(LOG_TAG, String.format("syncTaches in %dms", timeTaken));

		if (tachesFromServer != null) {
			Log.i(LOG_TAG, "tachesFromServer length = "
					+ tachesFromServer.length);

			// splitter les taches que l'on a recu selon tache fixe ou
			// recurrente
			List<Tache> tachesFromServerFixe = new ArrayList<Tache>();
			List<Tache> tachesFromServerRC = new ArrayList<Tache>();

			for (Tache t : tachesFromServer) {
				// typePlanif 3 : tache fixe
				if (t.getTypePlanif() == Tache.TYPE_OSIRIS) {
					tachesFromServerFixe.add(t);
				} else {
					tachesFromServerRC.add(t);
				}
			}

			// lire les taches fixes
			final Cursor tachesFixeCursor = mDb.getTacheList(
					TachesQuery.PROJECTION, TachesQuery.SELECTION_IS_NULL,
					null, null);
			// lire les taches recurrentes
			final Cursor tachesRCCursor = mDb.getTacheList(
					TachesQuery.PROJECTION, TachesQuery.SELECTION_IS_NOT_NULL,
					null, null);

			// localTaches collects server ids of local fixed tasks. The other two sets gather the
			// ids referenced by the server's fixed tasks, for the existence checks that follow.
			Set<Integer> localTaches = new HashSet<Integer>();
			Set<Integer> localRoleIds = new HashSet<Integer>();
			Set<Integer> localPrestationIds = new HashSet<Integer>();
			try {

				// parcours des taches fixes
				while (tachesFixeCursor.moveToNext()) {
					final int tacheLocalId = tachesFixeCursor
							.getInt(TachesQuery.ID);
					final int tacheServerId = tachesFixeCursor
							.getInt(TachesQuery.SERVER_ID);
					localTaches.add(tacheServerId);

					boolean found = false;
					for (Tache tacheItem : tachesFromServerFixe) {
						if (tacheItem.getServerId() == tacheServerId) {
							Log.v(LOG_TAG, "updating tacheServerId="
									+ tacheServerId);
							mDb.updateTache(tacheItem, tacheLocalId);
							result.stats.numUpdates++;
							found = true;
							break;
						}
					}

					if (!found) {
						Log.v(LOG_TAG, "deleting tacheLocalId=" + tacheLocalId);

						// The full row is loaded only so the log can show its server id and start
						// time before deletion.
						final Tache tacheToDelete = mDb
								.getTacheFull(tacheLocalId);
						Log.v(LOG_TAG,
								"- serveID="
										+ Integer.toString(tacheToDelete
												.getServerId())
										+ " debut"
										+ tacheToDelete
												.getDateDebut()
												.toString(
														"dd.MM.yyyy HH:mm:ss"));

						if (mDb.deleteTache(tacheLocalId) >= 0) {
							result.stats.numDeletes++;
						} else {
							Log.v(LOG_TAG, "NOT deleted tacheIdId="
									+ tacheLocalId);
						}
					}
				}
			} finally {
				DbUtils.close(tachesFixeCursor);
			}

			// parcours des taches fixes de REST
			for (Tache tacheItem : tachesFromServerFixe) {
				// Insertion only happens for unknown server ids, but the role and prestation ids
				// below are collected for every fixed server task.
				if (!localTaches.contains(tacheItem.getServerId())) {
					mDb.insertTache(tacheItem);

					Log.v(LOG_TAG, "inserting tacheServerId="
							+ tacheItem.getServerId());
					result.stats.numInserts++;
				}

				// recherche des patients et prestations des taches
				if (tacheItem.getRoleIds() != null
						&& tacheItem.getRoleIds().length > 0) {
					// Only the first role id of each task is kept for the patient lookup.
					localRoleIds.add(tacheItem.getRoleIds()[0]);
				}

				if (Tache.TYPE_OSIRIS == tacheItem.getTypePlanif()) {
					localPrestationIds.add(tacheItem.getInterventionId());

					Tache.PrestationIni[] prestationInis = tacheItem
							.getPrestationInis();
					if (prestationInis != null) {
						for (int j = 0; j < prestationInis.length; j++) {
							localPrestationIds.add(prestationInis[j]
									.getPrestationId());
						}
					}

					if (tacheItem.getPrestationMvtId() != null) {
						localPrestationIds.add(tacheItem.getPrestationMvtId());
					}
				}
			}

			// parcours des taches recurrentes de le db
			// les taches que "l'on reconnait" sont enlevées de la liste
			// serveur
			// les autres doivent etre crées
			List<Tache> tachesFromServerRCNotUpdated = new ArrayList<Tache>(
					tachesFromServerRC);
			try {
				while (tachesRCCursor.moveToNext()) {
					final int tacheLocalId = tachesRCCursor
							.getInt(TachesQuery.ID);
					final int tacheServerId = tachesRCCursor
							.getInt(TachesQuery.SERVER_ID);
					final AbstractDateTime dateDeb = DbUtils
							.getDateTime(
									tachesRCCursor,
									TachesQuery.DATE_DEBUT);

					boolean found = false;
					for (Tache tacheItem : tachesFromServerRC) {
						if (tacheItem.getServerId() == tacheServerId
								&& tacheItem.getDateDebut().equals(dateDeb)) {
							Log.v(LOG_TAG, "RC updating tacheServerId="
									+ tacheServerId + "Deb="
									+ dateDeb.toString("dd.MM.yyyy HH:mm:ss"));
							mDb.updateTache(tacheItem, tacheLocalId);

							// tache mise à jour : l'enlever de la liste
							// tachesFromServerRCNotUpdated
							tachesFromServerRCNotUpdated.remove(tacheItem);

							result.stats.numUpdates++;

							found = true;
							break;
						}
					}

					// A recurring local row with no server match on the pair is deleted, even if
					// its serverId alone still appears on the server.
					if (!found) {
						Log.v(LOG_TAG, "RC deleting tacheLocalId="
								+ tacheLocalId);

						final Tache tacheToDelete = mDb
								.getTacheFull(tacheLocalId);
						Log.v(LOG_TAG,
								"RC - serverID="
										+ Integer.toString(tacheToDelete
												.getServerId())
										+ " debut"
										+ tacheToDelete
												.getDateDebut()
												.toString(
														"dd.MM.yyyy HH:mm:ss"));

						if (mDb.deleteTache(tacheLocalId) >= 0) {
							result.stats.numDeletes++;
						} else {
							Log.v(LOG_TAG, "RC NOT deleted tacheIdId="
									+ tacheLocalId
									+ "??? recurrente tache with constraint !");
						}
					}
				}
			} finally {
				DbUtils.close(tachesRCCursor);
			}

			// parcours des taches recurrentes de REST, pas update mais insert
			for (Tache tacheItem : tachesFromServerRCNotUpdated) {
				mDb.insertTache(tacheItem);

				Log.v(LOG_TAG, "RC inserting tacheServerId="
						+ tacheItem.getServerId() + " Deb="
						+ tacheItem.getDateDebut().toString("dd.MM.yyyy HH:mm:ss"));
				result.stats.numInserts++;
			}

			// présence de l'objet patient ?
			for (Integer roleId : localRoleIds) {
				if (!mDb.existPatient(roleId)) {
					Patient[] patients = REST_TEMPLATE.getForObject(
							UriUtils.strFor("/patients/{patientIds}"), Patient[].class, roleId);
					if (patients != null && patients.length > 0) {
						long patLocalId = mDb.insertPatient(patients[0]);
						Log.v(LOG_TAG, "inserting from Tache patientId="
								+ patLocalId);
					}
				}
			}

			// présence de l'objet prestation ?
			localPrestationIds.remove(0);
			for (Integer prestationdId : localPrestationIds) {
				if (!mDb.existPrestation(prestationdId)) {
					Prestation[] prestations = REST_TEMPLATE.getForObject(
							UriUtils.strFor("/prestations/{prestationIds}"),
							Prestation[].class, prestationdId);
					if (prestations != null && prestations.length > 0) {
						long prestId = mDb.insertPrestation(prestations[0]);
						Log.v(LOG_TAG, "inserting from Tache prestationId="
								+ prestId);
					}
				}
			}

			// synchornisation des notes
			if (!localRoleIds.isEmpty()) {
				syncNotes(localRoleIds.toArray(new Integer[0]));
			}
		} else {
			Log.i(LOG_TAG, "tachesFromServer  = null");
		}
	}

	/**
	 * Posts the task id as the request body. The response body is discarded.
	 */
	private void synchroTacheDemaree(SyncResult result, int tacheId) {
		REST_TEMPLATE.postForObject(UriUtils.strFor("/saf/mvtterminaux/demarrerTache"), tacheId, Void.class);
	}

	/**
	 * Employees are matched on roleId and updated or deleted by their local _id. With
	 * deleteMissing false, local employees absent from the server are kept.
	 */
	private void syncEmployes(SyncResult result, boolean deleteMissing) {
		Log.i(LOG_TAG, "Synchronize Employes");

		Employe[] employesFromServer = REST_TEMPLATE.getForObject(
				UriUtils.uriFor("/employes"), Employe[].class);

		final Cursor cursor = mDb.getEmployeList(EmployesQuery.PROJECTION, null,
				null, null);
		Set<Integer> localEmployes = new HashSet<Integer>();
		try {
			while (cursor.moveToNext()) {
				final int empLocalId = cursor.getInt(EmployesQuery.ID);
				final int roleId = cursor.getInt(EmployesQuery.ROLE_ID);
				localEmployes.add(roleId);

				boolean found = false;
				for (Employe employeItem : employesFromServer) {
					if (employeItem.getRoleId() == roleId) {
						Log.v(LOG_TAG, "updating EmployeId=" + empLocalId + "("
								+ employeItem.getNomAffiche() + ")");
						mDb.updateEmploye(employeItem, empLocalId);
						result.stats.numUpdates++;
						found = true;
						break;
					}
				}

				if (deleteMissing && !found) {
					Log.v(LOG_TAG, "deleting employeLocalId=" + empLocalId);
					if (mDb.deleteEmploye(empLocalId) >= 0) {
						result.stats.numDeletes++;
					} else {
						Log.v(LOG_TAG, "NOT deleted empLocalId=" + empLocalId);
					}
				}
			}
		} finally {
			DbUtils.close(cursor);
		}

		for (Employe employeItem : employesFromServer) {
			if (!localEmployes.contains(employeItem.getRoleId())) {
				final long empLocalId = mDb.insertEmploye(employeItem);
				Log.v(LOG_TAG, "inserting employeLocalId=" + empLocalId + "("
						+ employeItem.getNomAffiche() + ")");
				result.stats.numInserts++;
			}
		}

		Log.d(LOG_TAG, "-> fin syncEmployes");
	}

	/**
	 * In each query interface, PROJECTION lists the columns and the int constants are indexes into
	 * it. For example, TachesQuery.DATE_DEBUT is 2 and reads "dateDebut".
	 */
	private interface RubriqueQuery {
		String[] PROJECTION = { "_id" };
		int ID = 0;
	}

	private interface FonctionQuery {
		String[] PROJECTION = { "_id" };
		int ID = 0;
	}

	private interface PrestationQuery {
		String[] PROJECTION = { "_id" };
		int ID = 0;
	}

	private interface PatientsQuery {
		String[] PROJECTION = { "_id", "serverId" };
		int ID = 0;
		int SERVER_ID = 1;
	}

	private interface TachesQuery {
		String[] PROJECTION = { "_id", "serverId", "dateDebut",
				"recurrenceRule" };

		int ID = 0;
		int SERVER_ID = 1;
		int DATE_DEBUT = 2;

		/**
		 * These selections split local tasks into fixed ones (no recurrenceRule) and recurring
		 * ones. syncTaches reconciles the two groups separately.
		 */
		String SELECTION_IS_NULL = "recurrenceRule IS NULL";
		String SELECTION_IS_NOT_NULL = "recurrenceRule IS NOT NULL";
	}

	private interface EmployesQuery {
		String[] PROJECTION = { "_id", "roleId" };
		int ID = 0;
		int ROLE_ID = 1;
	}

	private interface CodeCumulsQuery {
		String[] PROJECTION = { "_id" };
		int ID = 0;
	}

	private interface LabelsQuery {
		String[] PROJECTION = { "_id" };
		int ID = 0;
	}

	/**
	 * Tag used for every log line in this class.
	 */
	private static final String LOG_TAG = "osimobile";
}
