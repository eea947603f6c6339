/*
 * Posts and cancels status-bar notifications for work orders and intervention slips. Each builder
 * method fills its notification through createOrdreNotif, which reads the row at the URI for the
 * title. It then posts through getNotifyManager, which first registers the WorkServiceChannel
 * channel on Android O and later. A new order goes under the "ordre" tag with its own id. The
 * running-order and slip notifications share id 1 without a tag, so each replaces the other and
 * stopOrdre clears whichever is shown.
 */
package ch.idinfo.android.work;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Notifications
 */
public final class Notifs {

    public static void newOrdre(Context context, Uri uri) {
        Notification n = createOrdreNotif(context, uri,
                R.drawable.stat_notif_ordre_new,
                context.getString(R.string.NouvelOrdre),
                context.getString(R.string.NouvelOrdreDeTravail));

        // Inverting zero sets every bit, which turns on all default sound, vibration and light
        // behaviours.
        n.defaults |= ~0;
        n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

        // The notification id is the ordre id taken from the URI, under the "ordre" tag; readOrdre
        // cancels with that same tag and id. A non-numeric last segment throws NumberFormatException.
        getNotifyManager(context).notify("ordre", Integer.parseInt(uri.getLastPathSegment()), n);
    }

    // si lu
    public static void readOrdre(Context context, int ordre_id) {
        // The tag and id must match those used by newOrdre for this cancel to find the
        // notification.
        getNotifyManager(context).cancel("ordre", ordre_id);
    }

    public static void startOrdre(Context context, Uri uri) {
        Notification n = createOrdreNotif(context, uri,
                R.drawable.stat_notif_ordre_running,
                context.getString(R.string.Demarrage),
                context.getString(R.string.OrdreDeTravailEnCours));

        // The ongoing flag keeps the notification from being swiped away while the order is
        // running.
        n.flags |= Notification.FLAG_ONGOING_EVENT;

        getNotifyManager(context).notify(1, n);
    }

    public static void stopOrdre(Context context) {
        getNotifyManager(context).cancel(1);
    }

    public static void newBonFromOrdre(Context context, Uri uri) {
        Notification n = createOrdreNotif(context, uri,
                R.drawable.stat_notif_bon,
                context.getString(R.string.BonDIntervention),
                context.getString(R.string.BonDIntervention));

        n.flags |= Notification.FLAG_ONGOING_EVENT;

        getNotifyManager(context).notify(1, n);
    }

    private static Notification createOrdreNotif(Context context, Uri uri,
            int icon, String ticker, String text) {

        final ContentResolver resolver = context.getContentResolver();

        final String title;

        Cursor cur = resolver.query(uri,
                new String[] { "numero", "libelle" }, null, null, null);
        try {
            // Throws IllegalStateException when the URI matches no row, so callers must pass an
            // existing record.
            if (!cur.moveToFirst())
                throw new IllegalStateException("Cannot find " + uri);

            // The title is the number and label joined by a space, e.g. numero "42" and libelle
            // "Pompe" give "42 Pompe".
            title = cur.getString(0) + " " + cur.getString(1);

        } finally {
            cur.close();
        }

        // Tapping opens the Application activity with the URI as its data. The PendingIntent is
        // marked mutable from Android S, where a mutability flag must be given explicitly. The
        // channel id here must match the one created in getNotifyManager.
        return new NotificationCompat.Builder(context, "WorkServiceChannel")
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title + ": " + ticker)
                .setSmallIcon(icon)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(context, 0,
                        new Intent(context, Application.class).setData(uri),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0))
                .build();
    }

    @SuppressLint("NewApi")
    private static NotificationManager getNotifyManager(Context context) {
        NotificationManager notifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels only exist from Android O. Creating one again with the same id does not
        // duplicate it, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "WorkServiceChannel", "Ordres&Bons",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notifyMgr.createNotificationChannel(channel);
        }

        return notifyMgr;
    }
}
