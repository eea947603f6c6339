/*
 * Runs document synchronisation and purging in the background, with two handler threads. The
 * action thread takes each SYNC or PURGE intent in order. For SYNC it asks IdWebRestSync which
 * documents match the request and posts one download message per dirty document to the content
 * thread. The counters mCount, mCurrent and mContentSyncedCount are shared by both threads and
 * updated under the service lock. The progress notification and the service stop are triggered by
 * whichever thread sees every counted document done after preparation has ended. PURGE deletes
 * documents last synced before now minus a time-to-idle, together with their content directories.
 */
package ch.idinfo.android.ged;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import ch.idinfo.android.ged.provider.IdWebRestSync;
import ch.idinfo.android.ged.provider.IdWebRestSync.DocumentHandlerForSync;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment;
import ch.idinfo.android.provider.GedContract;

import java.io.File;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.springframework.web.client.HttpServerErrorException;

/**
 * Ged Service
 */
public class GedService extends Service {
	private static final String TAG = "GED";

	/**
	 * Intent action for a sync; the requests come from the EXTRA_SYNCS list and also from the
	 * intent's own extras, read as one more request.
	 */
	public static final String ACTION_SYNC = "ch.idinfo.android.ged.action.SYNC";

	/** ArrayList de Bundle (FILENAME, IDENTITE_ID, CLASSEMENT_ID, ELEMENT_ID) */
	public static final String EXTRA_SYNCS = "ch.idinfo.android.ged.extra.SYNCS";

	// Interne
	private static final String EXTRA_FILENAME = "ch.idinfo.android.ged.extra.FILENAME";
	/**
	 * Read back with a cast to Integer, so a value of any other type put under these keys throws
	 * ClassCastException in handleActionSync.
	 */
	private static final String EXTRA_IDENTITE_ID = "ch.idinfo.android.ged.extra.IDENTITE_ID";
	private static final String EXTRA_CLASSEMENT_ID = "ch.idinfo.android.ged.extra.CLASSEMENT_ID";
	private static final String EXTRA_ELEMENT_ID = "ch.idinfo.android.ged.extra.ELEMENT_ID";

	public static final String ACTION_PURGE = "ch.idinfo.android.ged.action.PURGE";

	/**
	 * Long in milliseconds subtracted from the current time; when absent it is 0, so every
	 * document with a last sync time before now is purged.
	 */
	public static final String EXTRA_TIME_TO_IDLE = "ch.idinfo.android.ged.extra.TIME_TO_IDLE";

	/**
	 * Each handler owns its own HandlerThread, so downloads run while the action thread is still
	 * listing documents; the loopers are kept so onDestroy can quit them.
	 */
	private volatile ActionHandler mActionHandler;
	private volatile ContentHandler mContentHandler;
	private volatile Looper mActionLooper;
	private volatile Looper mContentLooper;

	private volatile NotificationManager mNotifyManager;
	/**
	 * Notification ids in use: 1 for sync progress and its summary, 2 for errors, 3 for purge.
	 */
	private volatile NotificationCompat.Builder mNotifProgressBuilder;

	@Override
	public IBinder onBind(Intent intent) {
	    return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();

		// Credentials are set from the account before any handler exists, so every REST call made
		// later uses them.
		AuthUtils.initServerUriAndCredentialsFromAccount(
				this, AuthUtils.getAccountSilently(this));

		// Démarre les Handlers qui géreront les Messages
		HandlerThread thread = new HandlerThread("GED[ActionHandler]");
		thread.start();
		mActionLooper = thread.getLooper();
		mActionHandler = new ActionHandler(mActionLooper);
		thread = new HandlerThread("GED[ContentHandler]");
		thread.start();
		mContentLooper = thread.getLooper();
		mContentHandler = new ContentHandler(mContentLooper);

		mNotifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		final String channelId = "GedServiceChannel";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, "GED",
					NotificationManager.IMPORTANCE_DEFAULT);
			mNotifyManager.createNotificationChannel(channel);
		}
		// Both builders are created with the channel id on every SDK level; the channel itself is
		// only created where the platform needs it.
		mNotifProgressBuilder = new NotificationCompat.Builder(this, channelId)
				.setOngoing(true)
				.setOnlyAlertOnce(true);
		mNotifProgressBuilder.setContentTitle(getString(R.string.app_name_ged))
				.setContentText(getString(R.string.SynchronisationEnCours))
				.setSmallIcon(R.drawable.ic_cloud_download_white_24dp);
		mNotifPurgeBuilder = new NotificationCompat.Builder(this, channelId)
				.setOngoing(true)
				.setOnlyAlertOnce(true);
		mNotifPurgeBuilder.setContentTitle(getString(R.string.app_name_ged))
				.setContentText(getString(R.string.PurgeEnCours))
				.setSmallIcon(R.drawable.ic_delete_white_24dp);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The progress notification is reset and made foreground only when no sync is counted yet;
		// a SYNC arriving during a running sync is just queued and adds to the same totals.
		if (intent != null && ACTION_SYNC.equals(intent.getAction()) && mCount == 0) {
			mNotifProgressBuilder.setProgress(0, 0, true)
					.setOngoing(true)
					.setContentText(getString(R.string.SynchronisationEnCours));
			startForeground(1, mNotifProgressBuilder.build());
		}
		else if (intent != null && ACTION_PURGE.equals(intent.getAction())) {
			startForeground(3, mNotifPurgeBuilder.build());
		}

		// Every intent, null included, goes to the action thread with its startId; a null intent
		// is ignored there.
		Message message = mActionHandler.obtainMessage();
		message.arg1 = startId;
		message.obj = intent;
		mActionHandler.sendMessage(message);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Counters are reset and both loopers quit, so messages still queued on either thread are
		// dropped.
		mContentSyncedCount = 0;
		mCount = 0;
		mCurrent = 0;
		mActionLooper.quit();
		mContentLooper.quit();
   	}

	/** Télécharge le contenu des documents */
	private class ContentHandler extends Handler {
		public ContentHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// arg2 carries the document id; arg1 holds the startId but is not read here.
			final int docId = msg.arg2;
			final DocumentHandlerForSync result = (DocumentHandlerForSync)msg.obj;

			// Counts the document as current before downloading it; while the action thread is
			// still preparing, mCount is still growing, so the bar is left for the action thread
			// to refresh.
			mCurrent++;
			if (!mContentSyncPreparing) {
				onProgressionChanged();
			}

			Throwable error = null;
			try {
				new IdWebRestSync(GedService.this, null).contentFor(
						docId, result.mResult.getExtension());
			}
			catch (HttpServerErrorException e) {
				Log.e(TAG, e.getMessage(), e);
				// On a server error the document's content directory is removed; only when that
				// removal fails is the row's checksum set to -1.
				if (!deleteContentDir(docId)) {
					ContentValues documentValues = new ContentValues(1);
					documentValues.put("checksum", -1);
					getContentResolver().update(
							ContentUris.withAppendedId(GedContract.Documents.CONTENT_URI, docId),
							documentValues, null, null);
				}
				onError("DL-SRV", e);
				error = e;
			}
			catch (Throwable t) {
				Log.e(TAG, t.getMessage(), t);
				onError("DL-CLT", t);
				error = t;
			}

			// Shares the lock with the action thread's counter update and final block, so only one
			// thread sees the last document done. Example: mCount 5 with 3 clean documents gives a
			// synced count of 3; the second download raises it to 5 and ends the sync. stopSelf
			// uses mLastStartId so the service keeps running if a newer start request has arrived.
			synchronized (GedService.this) {
				if (++mContentSyncedCount == mCount && !mContentSyncPreparing) {
					onProgressionEnd(error == null);
					stopForeground(false);
					stopSelf(mLastStartId);
				}
			}
		}
	}

	/** Traite les actions SYNC et PURGE */
	private class ActionHandler extends Handler {
		private ActionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			final Intent intent = (Intent)msg.obj;
			final int startId = msg.arg1;
			mLastStartId = startId;

			if (intent != null) {
				final String action = intent.getAction();
				if (ACTION_SYNC.equals(action)) {
					// Set for the whole request so the content thread cannot end the sync while
					// more documents are still being counted.
					mContentSyncPreparing = true;
					boolean error = false;
					try {
						ArrayList<Bundle> syncList = intent.getParcelableArrayListExtra(EXTRA_SYNCS);
						if (syncList != null) {
							for (Bundle extra : syncList) {
								// After the first request returning -1, the rest of the list and
								// the intent's own extras are skipped.
								if (error) {
									// Les entrées suivantes sont ignorées après une erreur
									continue;
								}
								error = handleActionSync(extra, startId) == -1;
							}
						}
						if (!error) {
							// An intent that carries only EXTRA_SYNCS has none of the four keys,
							// so this call logs the warning and returns 0.
							error = intent.getExtras() != null
									&& handleActionSync(intent.getExtras(), startId) == -1;
						}
					}
					finally {
						// On met à jour l'interface
						synchronized (GedService.this) {
							mContentSyncPreparing = false;
							// Equal counts mean every download already ended or none was queued
							// (all documents clean), so this thread ends the sync; otherwise the
							// last download does.
							if (mContentSyncedCount == mCount) {
								onProgressionEnd(!error);
								stopForeground(false);
								stopSelf(startId);
							}
							else {
								onProgressionChanged();
							}
						}
					}
				}
				else if (ACTION_PURGE.equals(action)) {
					final long tti = intent.getLongExtra(EXTRA_TIME_TO_IDLE, 0);
					handleActionPurge(tti, startId);
				}
			}
		}

		private int handleActionSync(Bundle extra, int startId) {
			final String filename = extra.getString(EXTRA_FILENAME);
			final Integer idenId = (Integer)extra.get(EXTRA_IDENTITE_ID);
			final Integer classId = (Integer)extra.get(EXTRA_CLASSEMENT_ID);
			final Integer elemId = (Integer)extra.get(EXTRA_ELEMENT_ID);
			// A request with no filter returns 0 without calling the server; it counts as neither
			// work nor error.
			if (TextUtils.isEmpty(filename) && idenId == null && classId == null && elemId == null) {
				Log.w(TAG, "Hum hum, I'm not going to sync all documents..");
				return 0;
			}
			return handleActionSync(filename, idenId, classId, elemId, startId);
		}

		/** @return nombre d'éléments à télécharger, -1 en cas d'erreur */
		private int handleActionSync(String filename, Integer idenId, Integer classementId,
				Integer elementId, int startId) {
			final SparseArray<DocumentHandlerForSync> results;
			try
            {
				results = new IdWebRestSync(GedService.this, null).documentFor(
						filename, idenId, classementId, elementId, false);
            }
            catch (HttpServerErrorException e) {
				Log.e(TAG, e.getMessage(), e);
				onError("SYN-SRV", e);
				return -1;
            }
            catch (Throwable e) {
				Log.e(TAG, e.getMessage(), e);
				onError("SYN-CLT", e);
				return -1;
            }
			// Only dirty documents are queued for download; each is posted 100 ms from now and the
			// content thread runs them one after another.
			int commands = 0;
            for (int i = 0; i < results.size(); i++) {
            	final DocumentHandlerForSync result = results.valueAt(i);
            	if (result.mDirty) {
            		int docId = results.keyAt(i);
            		Message msg = mContentHandler.obtainMessage();
            		msg.arg1 = startId;
            		msg.arg2 = docId;
            		msg.obj = result;
            		mContentHandler.sendMessageDelayed(msg, 100);
            		commands++;
            	}
			}
            // Clean documents count as done at once. Example: 5 results with 2 dirty give skip 3,
            // so current and synced go up by 3 and mCount by 5.
            final int skip = results.size() - commands;
            synchronized (GedService.this) {
                mCurrent += skip;
                mContentSyncedCount += skip;
                mCount += results.size();
            }
            return commands;
		}

		private void handleActionPurge(long tti, int startId) {
			// Selects documents whose last_sync_time, in the unix time of DbUtils.toUnixTime, is
			// before now minus tti.
			final DateTime lessThan = DateTime.now().minus(tti);
			final Cursor c = getContentResolver().query(
					GedContract.Documents.CONTENT_URI,
					new String[] { "_id" },
					"last_sync_time < ?",
					new String[] { Long.toString(DbUtils.toUnixTime(lessThan)) }, null);
			if (c != null) {
				final int count = c.getCount();
				// Only purges of 50 or more documents update a progress bar and leave a summary
				// notification.
				final boolean more = count >= 50;
				Log.i(TAG, "Purging " + count + " documents (tti=" + tti + ")");
				int index = 0;
				try {
					while (c.moveToNext()) {
						if (more) {
							mNotifPurgeBuilder.setProgress(count, ++index, false);
							mNotifyManager.notify(3, mNotifPurgeBuilder.build());
						}
						int docId = c.getInt(0);
						// The row is deleted only when its content directory is gone, so a
						// document whose files could not be removed stays for a later purge.
						if (deleteContentDir(docId)) {
							getContentResolver().delete(
									ContentUris.withAppendedId(GedContract.Documents.CONTENT_URI, docId), null, null);
						}
					}
				}
				finally {
					DbUtils.close(c);
					if (more) {
						final String title = getString(R.string.app_name_ged);
						final String text = getString(R.string.X0DocumentsPurges, count);
						mNotifyManager.notify(3, mNotifPurgeBuilder
								.setOngoing(false)
								.setContentTitle(title)
								.setContentText(text)
								.setTicker(title + ": " + text)
								.build());
					}
					// Removes the foreground notification unless the summary replaced it and must
					// stay visible.
					stopForeground(!more);
					synchronized (GedService.this) {
						// Downloads still queued by a sync stop the service when they end.
						if (mCount == 0) {
							stopSelf(startId);
						}
					}
				}
			}
		}
	}

	/** Le nombre de document à synchroniser... au final */
	private volatile int mCount;
	/** .. le nombre de field dèja traitée(s) */
	private volatile int mCurrent;
	/** Les sync/download terminées, en erreur également */
	private volatile int mContentSyncedCount;
	/** Le content est encore en préparation ? Permet de différer le onProgressionEnd! */
	private volatile boolean mContentSyncPreparing;
	/** The startId of the last request that the action thread took, for stopSelf. */
	private volatile int mLastStartId;

	private void onProgressionChanged() {
		// Determinate bar with mCount as maximum and mCurrent as position.
		mNotifProgressBuilder.setProgress(mCount, mCurrent, false);
		mNotifyManager.notify(1, mNotifProgressBuilder.build());
	}

	private void onProgressionEnd(boolean success) {
		final String title = getString(R.string.app_name_ged);
		// Reports the total, then resets all three counters, so the next SYNC sees mCount 0 and
		// starts a fresh foreground notification. The ticker is set only on success.
		final String text = getString(R.string.X0DocumentsSynchronises, mCount);
		NotificationCompat.Builder sb = mNotifProgressBuilder
				.setOngoing(false)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(PendingIntent.getActivity(
						GedService.this, 0, new Intent(GedService.this, Application.class),
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
		if (success) {
			sb.setTicker(title + ": " + text);
		}
		mNotifyManager.notify(1, sb.build());
		mContentSyncedCount = 0;
		mCount = 0;
		mCurrent = 0;
	}

	/** Une erreur quelconque */
	private void onError(String prefix, Throwable error) {
		// The prefix names the stage: SYN for listing and DL for download, with SRV for
		// HttpServerErrorException and CLT for any other throwable. Each error replaces the
		// previous one under id 2.
		final String title = getString(R.string.app_name_ged) + "-" + prefix;
		final String text = SimpleMessageDialogFragment.message(error);
		mNotifyManager.notify(2, new NotificationCompat.Builder(this, "GedServiceChannel")
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(title + ": " + text)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Application.class),
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0))
				.setSmallIcon(android.R.drawable.stat_notify_error)
				.build());
	}

	private boolean deleteContentDir(int docId) {
		// Returns true when the directory does not exist; a file that cannot be deleted leaves the
		// directory non-empty, so its own delete returns false.
		boolean delete = true;
		File contentDir = C.getContentDirFor(this, docId);
		if (contentDir.exists()) {
			for (File f : contentDir.listFiles()) {
				if (!f.delete()) {
					Log.w(TAG, "Cannot delete contentFile on " + contentDir);
				}
			}
			delete = contentDir.delete();
			if (!delete) {
				Log.w(TAG, "Cannot delete contentDir on " + contentDir);
			}
		}
		return delete;
	}

	/**
	 * Used for notification id 3, both for the foreground start in onStartCommand and for the
	 * purge progress and summary.
	 */
	private volatile NotificationCompat.Builder mNotifPurgeBuilder;
}
