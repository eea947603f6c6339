/*
 * Builds the multi-line text that reports the app version and the last synchronisation times for
 * an account. The times come from the sync SharedPreferences file named after the account and
 * authority, stored as epoch milliseconds. Each value that is present adds a line formatted as
 * dd.MM.yy HH:mm:ss. A final status line reports whether a sync is running, pending while data is
 * stale, or finished. Exceptions raised while reading are appended to the text rather than thrown.
 */
package ch.idinfo.android.osi.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import ch.idinfo.android.osi.C;
import ch.idinfo.android.osi.R;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;

public class InfoSynchroUtils {

	public static String getInfoConnexion(Account account, Context context) {

		if (account == null || context == null) {
			return "- Inconnu - ";
		}

		StringBuilder sbuf = new StringBuilder();

		try {
			// For an account named 'demo', this yields 'sync:demo.' followed by C.AUTHORITY.
			String sharedPrefsName = "sync:"
					+ account.name
					+ "."
					+ C.AUTHORITY;

			SharedPreferences sharedPrefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

			Map<String, ?> prefsMap = sharedPrefs.getAll();

			// The casts expect Long values; a value stored under another type throws
			// ClassCastException, which the outer handler appends to the text.
			Long lastConnexion = (Long) prefsMap.get("osimobile.server_last_sync");
			Long lastSyncMvt = (Long) prefsMap.get("osimobile.last_sync_mvt");
			Long lastSyncPat = (Long) prefsMap.get("osimobile.last_sync_pat");
			Long lastSyncPrest = (Long) prefsMap.get("osimobile.last_sync_prest");
			Long lastSyncTache = (Long) prefsMap.get("osimobile.last_sync_tache");
			Long lastSyncEmp = (Long) prefsMap.get("osimobile.last_sync_emp");

			try {
				// A failure here only loses the version line, and the rest of the report still
				// builds.
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				int versionCode = pInfo.versionCode;
				String versionName = pInfo.versionName;

				sbuf.append("V").append(versionCode)
						.append(" / ").append(versionName)
						.append("\n").append("\n");
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			if (lastConnexion != null) {
				sbuf.append(context.getString(R.string.Connexion))
						.append(": ")
						.append(new DateTime(lastConnexion).toString("dd.MM.yy  HH:mm:ss"))
						.append("\n");
			}

			if (lastSyncMvt != null) {
				sbuf.append(context.getString(R.string.Mouvement))
						.append(": ")
						.append(new DateTime(lastSyncMvt).toString("dd.MM.yy  HH:mm:ss"))
						.append("\n");
				// The upper bound of the movement sync is stored as an ISO date-time without
				// milliseconds and is printed under the movement line with a '<' prefix.
				String maxSyncMvt = sharedPrefs.getString("osimobile.max_sync_mvt", null);
				if (maxSyncMvt != null) {
					try {
						sbuf.append(" < ")
								.append(new DateTime(ISODateTimeFormat.dateTimeNoMillis().parseDateTime(maxSyncMvt)).toString("dd.MM.yy  HH:mm:ss"))
								.append("\n");
					}
					catch (Exception ignored) {
					}
				}
			}

			// Becomes true when any of patients, prestations, interventions or employees was never
			// synced or was last synced on an earlier calendar day; movements do not count. For
			// example, a patient sync at 23:50 yesterday has yesterday's LocalDate,
			// LocalDate.now() is after it, so the flag is set.
			boolean isLastSyncKo = false;

			if (lastSyncPat != null) {
				sbuf.append(context.getString(R.string.Patients))
						.append(": ")
						.append(new DateTime(lastSyncPat).toString("dd.MM.yy  HH:mm:ss"))
						.append("\n");
				if (LocalDate.now().isAfter(new LocalDate(lastSyncPat))) {
					isLastSyncKo = true;
				}
			}
			else {
				isLastSyncKo = true;
			}

			if (lastSyncPrest != null) {
				sbuf.append(context.getString(R.string.Prestations))
						.append(": ")
						.append(new DateTime(lastSyncPrest).toString("dd.MM.yy  HH:mm:ss"))
						.append("\n");
				if (LocalDate.now().isAfter(new LocalDate(lastSyncPrest))) {
					isLastSyncKo = true;
				}
			}
			else {
				isLastSyncKo = true;
			}

			if (lastSyncTache != null) {
				sbuf.append(context.getString(R.string.Intervention))
						.append(": ")
						.append(new DateTime(lastSyncTache).toString("dd.MM.yy  HH:mm:ss"))
						.append("\n");
				if (LocalDate.now().isAfter(new LocalDate(lastSyncTache))) {
					isLastSyncKo = true;
				}
			}
			else {
				isLastSyncKo = true;
			}

			// The last data line has no trailing newline because each status branch below starts
			// with two.
			if (lastSyncEmp != null) {
				sbuf.append(context.getString(R.string.Collaborateurs))
						.append(": ")
						.append(new DateTime(lastSyncEmp).toString("dd.MM.yy  HH:mm:ss"));
				if (LocalDate.now().isAfter(new LocalDate(lastSyncEmp))) {
					isLastSyncKo = true;
				}
			}
			else {
				isLastSyncKo = true;
			}

			// An active sync takes priority. A pending sync is reported only when some data is
			// stale; otherwise the report says finished even if a sync is queued.
			if (ContentResolver.isSyncActive(account, C.AUTHORITY)) {
				sbuf.append("\n").append("\n")
						.append("< ").append(context.getString(R.string.SynchronisationEnCours)).append(" >");
			}
			else if (ContentResolver.isSyncPending(account, C.AUTHORITY) && isLastSyncKo) {
				sbuf.append("\n").append("\n")
						.append("< ").append(context.getString(R.string.SynchronisationEnAttente)).append(" >");
			}
			else {
				sbuf.append("\n").append("\n");
				sbuf.append("< ").append("Synchronisation " + context.getString(R.string.Terminee))
						.append(" >");
			}
		}
		catch (Exception e) {
			// The exception text is appended after whatever lines were already written.
			sbuf.append(e.toString());
		}

		return sbuf.toString();
	}

}
