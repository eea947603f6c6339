/*
 * Sends intents to the GED content provider (care-sheet storage) through GedContract.
 * syncFichesSoinsToday reads the configuration and the recent patients' ids from the Database and
 * closes it. It then starts one sync request covering every such patient under the configured
 * classification node, followed by a purge of sheets older than ten days. showFicheSoinsOf builds
 * a view intent for one sheet and starts it, or logs when the service is missing. Both methods
 * rely on the Context given to the constructor.
 */
package ch.idinfo.android.osi.fichessoins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.provider.GedContract;
import ch.idinfo.rest.osimobile.OsimobileConf;

import java.util.concurrent.TimeUnit;

/**
 * A thin wrapper around IdMobility GED API.
 */
public class IdMobilityGed {
    private final Context mContext;

    public IdMobilityGed(Context context) {
        mContext = context;
    }

    /**
     * Needs a configuration whose classification node id is above 0; otherwise it logs and returns
     * without starting anything. The Database is closed on both paths, at the early return and in
     * the finally block.
     */
    public void syncFichesSoinsToday() {
        Context context = mContext;
        Database db = new Database(context, AuthUtils.getAccountSilently(context));
        OsimobileConf conf = db.getOsimobileConf();
        Integer[] patIds;
        if (conf == null
                || conf.getDbClassementId() == null
                || conf.getDbClassementId().intValue() <= 0) {
            db.close();
            Log.e("osimobile", "Pas de noeud de classement d\u00e9fini. Synchronisation des fiches de soins impossible.");
            return;
        }
        try {
            // The finally block closes the Database even if this query throws.
            patIds = db.getIdentitesIdsOfPatients24hres();
        } finally {
            db.close();
        }
        GedContract.SyncIntentBuilder syncBuilder = new GedContract.SyncIntentBuilder();
        // Every patient is registered under the same classification node, so a single intent asks
        // for all of their sheets.
        for (Integer pat : patIds) {
            syncBuilder.put(null, pat, conf.getDbClassementId(), null);
        }
        ComponentName cn = startForegroundService(syncBuilder.createIntent());
        if (cn == null) {
            Log.e("osimobile",
                    "Service GED indisponible. Synchronisation des fiches de soins impossible.");
        }
        // Suppression des fiches de plus de 10 jours
        final long time10DaysMillis = TimeUnit.DAYS.toMillis(10);
        // The purge is started even when the sync service was not found, and its return value is
        // not checked.
        startForegroundService(GedContract.createPurgeIntent(time10DaysMillis));
    }

    /**
     * From Android O onward, a service started from the background must use
     * startForegroundService; older versions use startService. A null result means no matching
     * service was found.
     */
    private ComponentName startForegroundService(Intent service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return mContext.startForegroundService(service);
        } else {
            return mContext.startService(service);
        }
    }

    /**
     * The arguments are passed to createViewIntent in the same order PatientDetFragment uses:
     * patient, node, then sheet id. A null intent is treated as the GED service being unavailable.
     */
    public void showFicheSoinsOf(int patId, int ficId, int ndClId, boolean openApp) {
        Intent intent = GedContract.createViewIntent(mContext, null, patId, ndClId, ficId, openApp);
        if (intent == null) {
            Log.e("osimobile",
                    "Service GED indisponible. Affichage de la fiche de soins impossible.");
        } else {
            mContext.startActivity(intent);
        }
    }
}
