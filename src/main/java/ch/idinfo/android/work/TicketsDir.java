/*
 * Stores a user-chosen document tree URI for tickets in private shared preferences. getTicketsDir
 * returns it only while the app still holds a persisted permission on it and it opens as a
 * directory, otherwise null. setTicketsDir takes read and write permission before saving.
 */
package ch.idinfo.android.work;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.util.List;

public class TicketsDir {

    private static final String PREF = "TICKETS_DIR";
    private static final String KEY = "TICKETS_DIR";

    public static Uri getTicketsDir(Context pContext) {
        SharedPreferences pref = pContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String uri = pref.getString(KEY, null);
        if (uri != null) {
            Uri u = Uri.parse(uri);
            // A stored URI alone is not enough: a revoked grant or a folder that is no longer a
            // directory makes the method return null.
            List<UriPermission> perms = pContext.getContentResolver().getPersistedUriPermissions();
            for (UriPermission p : perms) {
                if (u.equals(p.getUri())) {
                    DocumentFile doc = DocumentFile.fromTreeUri(pContext, u);
                    if (doc != null && doc.isDirectory()) {
                        return u;
                    }
                }
            }
        }
        return null;
    }

    public static void setTicketsDir(Context pContext, Uri pTicketsDirUri) {
        int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // The grant is taken first, so if this call throws, nothing is saved.
        pContext.getContentResolver().takePersistableUriPermission(pTicketsDirUri, takeFlags);

        SharedPreferences pref = pContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // commit writes synchronously, so a getTicketsDir call right after sees the new value.
        pref.edit().putString(KEY, pTicketsDirUri.toString()).commit();
    }
}
