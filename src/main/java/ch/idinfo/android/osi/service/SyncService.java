package ch.idinfo.android.osi.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ch.idinfo.android.osi.provider.SyncAdapter;

/**
 * Gives the sync framework the binder of the one SyncAdapter of the osi data (authority
 * C.AUTHORITY), as declared by @xml/syncadapter_osi.
 */
public class SyncService extends Service {

	private static final Object sSyncAdapterLock = new Object();
	private static SyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
