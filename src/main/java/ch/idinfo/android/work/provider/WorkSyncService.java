package ch.idinfo.android.work.provider;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import ch.idinfo.android.lib.authenticator.AuthUtils;

/**
 * Sync adapter service of WorkContract.AUTHORITY (res/xml/work_syncadapter.xml): runs the periodic
 * and automatic syncs that work.C.onInit and work.Application register. A run sends the complete
 * bons and the order statuses, then fetches the orders of the user.
 */
public class WorkSyncService extends Service {
    private static final Object LOCK = new Object();
    private static Adapter sAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            if (sAdapter == null) {
                sAdapter = new Adapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sAdapter.getSyncAdapterBinder();
    }

    public static class Adapter extends AbstractThreadedSyncAdapter {

        public Adapter(Context context) {
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            Log.i("Work", "Sync called: " + extras);
            AuthUtils.initServerUriAndCredentialsFromAccount(getContext(), account);
            // Errors are logged by each step; the next periodic sync tries again
            new IdWebRestSync(getContext(), null).bonsCompleteOrdres(true);
        }
    }
}
