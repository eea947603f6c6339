/*
 * Runs a bound service that maintains two status notifications: an ongoing one for the
 * intervention in progress, and one for synchronisation messages. onCreate opens the account's
 * Database and creates one channel per notification on Android O and later. It then calls
 * showCurrentActivity to reflect the stored state. If no account can be obtained, the service
 * stops itself and mDb stays null. Bound clients get the instance through OsimobileBinder and call
 * showCurrentActivity, showStatutSynchro and clearEndSynchro directly on the service object.
 */
package ch.idinfo.android.osi.service;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.osi.R;
import ch.idinfo.android.osi.activity.PlanifListActivity;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.rest.osimobile.OsimobileConf;
import ch.idinfo.rest.produit.MvtTerminal;
import ch.idinfo.rest.produit.Produit;

public class OsimobileService extends Service {

	/**
	 * A single binder is shared by every binding and only hands back this service instance, which
	 * works for clients in the same process.
	 */
	private final IBinder mBinder = new OsimobileBinder();
	/**
	 * Both fields hold the same system NotificationManager. mNotifMgr1 posts notification id 1 on
	 * channel osimobile_ch1, and mNotifMgr2 posts id 2 on osimobile_ch2.
	 */
	private NotificationManager mNotifMgr1;
	private NotificationManager mNotifMgr2;
	private Database mDb;

	public class OsimobileBinder extends Binder {
		public OsimobileService getService() {
			return OsimobileService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.v("osimobile", "OsimobileService#onCreate()");

		super.onCreate();

		try {
			// Throws AuthenticatorException when no account is available, which jumps to stopSelf
			// before the database or the notification managers are set.
			Account account = AuthUtils.getAccount(this, false);
			mDb = new Database(this, account);

			mNotifMgr1 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Notification channels exist only from API 26 (O); older versions post notifications
			// without a channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String notifChId = "osimobile_ch1";
				NotificationChannel notifCh = new NotificationChannel(
						notifChId,
						getString(R.string.app_name_osi),
						NotificationManager.IMPORTANCE_DEFAULT
				);
				if (mNotifMgr1 != null) {
					mNotifMgr1.createNotificationChannel(notifCh);
				}
			}

			mNotifMgr2 = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String notifChId = "osimobile_ch2";
				NotificationChannel notifCh = new NotificationChannel(
						notifChId,
						getString(R.string.Synchronisation),
						NotificationManager.IMPORTANCE_DEFAULT
				);
				if (mNotifMgr2 != null) {
					mNotifMgr2.createNotificationChannel(notifCh);
				}
			}

			showCurrentActivity();
		}
		catch (AuthenticatorException e) {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {

		Log.v("osimobile", "OsimobileService#onDestroy()");

		// mDb is null when onCreate stopped early on an authentication failure.
		if (mDb != null) {
			mDb.close();
		}

		super.onDestroy();
	}

	public void showCurrentActivity() {
		MvtTerminal mvtTerminal = mDb.getLastActiveMvtTerminal();
		OsimobileConf conf = mDb.getOsimobileConf();

		// The ongoing notification is shown only when the last active movement names a product and
		// that product is not the configured end-of-activity one; in every other case notification
		// 1 is removed.
		if (mvtTerminal != null && mvtTerminal.getIdProduit() != null
				&& !mvtTerminal.getIdProduit().equals(conf.getPrestFinActId())
				) {
			Produit prestation = mDb.getPrestation(mvtTerminal.getIdProduit());
			String prestNom = prestation.getNom();

			int iconR;
			// The configured travel product gets the car icon, and any other running product gets
			// the clock icon.
			if (mvtTerminal.getIdProduit().equals(conf.getPrestDeplId())) {
				iconR = R.drawable.car_compact_blue;
			}
			else {
				iconR = R.drawable.clock_run;
			}

			// Stays null below O, where NotificationCompat ignores the channel id.
			String channel = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				channel = "osimobile_ch1";
			}

			// setOngoing keeps the notification from being dismissed by a swipe while the
			// intervention runs.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
					.setSmallIcon(iconR)
					.setTicker(prestNom)
					.setWhen(System.currentTimeMillis())
					.setOngoing(true);

			// Tapping the notification opens PlanifListActivity as a launcher-style entry.
			Intent notifIntent = new Intent(this, PlanifListActivity.class);
			notifIntent.setAction(Intent.ACTION_MAIN);
			notifIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			int pendingIntentFlags = 0;
			// Android 12 (S) and later require each PendingIntent to declare either FLAG_MUTABLE
			// or FLAG_IMMUTABLE.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntentFlags |= PendingIntent.FLAG_MUTABLE;
			}
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifIntent, pendingIntentFlags);
			builder.setContentIntent(contentIntent);
			builder.setContentTitle(getString(R.string.InterventionEnCours));
			builder.setContentText(prestation.getNom());

			// The id is fixed at 1, so each call replaces the previous intervention notification
			// instead of adding another.
			mNotifMgr1.notify(1, builder.build());
		}
		else {
			mNotifMgr1.cancel(1);
		}
	}

	public void showStatutSynchro(String messageText) {

		Log.v("osimobile", "--- notif OsimobileService.showStatutSynchro()");

		String titleText = getString(R.string.Synchronisation);

		String channel = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channel = "osimobile_ch2";
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
				.setContentTitle(titleText)
				.setContentText(messageText);
		// Tapping starts an activity through the implicit ACTION_SYNC action.
		Intent intent = new Intent(Intent.ACTION_SYNC);
		int pendingIntentFlags = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, pendingIntentFlags);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(android.R.drawable.stat_notify_sync);
		builder.setTicker(titleText);

		// The id is fixed at 2, so each new message replaces the previous one until
		// clearEndSynchro cancels it.
		mNotifMgr2.notify(2, builder.build());
	}

	public void clearEndSynchro() {
		mNotifMgr2.cancel(2);
	}
}
