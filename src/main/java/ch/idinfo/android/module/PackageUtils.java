package ch.idinfo.android.module;

import android.content.Context;
import android.content.pm.PackageManager;

import ch.idinfo.android.lib.util.NatifUtils;
import ch.idinfo.rest.core.App;

import java.util.ArrayList;

public class PackageUtils {

	/**
	 * In integrated mode, the short names of the native module packages (ch.idinfo.android.<app>)
	 * still installed beside this APK. Empty in natif mode.
	 */
	public static ArrayList<String> appsForUninstall(Context context) {
		final ArrayList<String> apps = new ArrayList<>();
		if (NatifUtils.isNatif()) {
			return apps;
		}
		final PackageManager packageManager = context.getPackageManager();
		for (String app : App.APPS) {
			if (App.ID_MOBILITY.equals(app)) {
				continue;
			}
			try {
				packageManager.getPackageInfo(App.PACKAGE + "." + app, 0);
				apps.add(app);
			} catch (PackageManager.NameNotFoundException e) {
				// pas installé
			}
		}
		return apps;
	}
}
