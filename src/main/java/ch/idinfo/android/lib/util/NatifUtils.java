/*
 * Checks whether the two integrated-application classes can be loaded. If they can, application
 * ids and components are redirected to the core2 package instead of the native ones.
 */
package ch.idinfo.android.lib.util;

import android.content.ComponentName;

public class NatifUtils {

	/**
	 * Natif when the integrated application classes are not present
	 */
	public static boolean isNatif() {
		boolean natif = true;
		try {
			Class.forName("ch.idinfo.android.core2.Application");
			Class.forName("ch.idinfo.android.ged.GedActivity");
			natif = false;
		} catch (ClassNotFoundException e) {
		}

		return natif;
	}

	public static String getApplicationId(String natifApp) {
		if (isNatif()) {
			return natifApp;
		}

		return "ch.idinfo.android.core2";
	}

	public static ComponentName getComponentName(ComponentName natifComponent) {
		if (isNatif()) {
			return natifComponent;
		}

		// Only the package changes; the class name is kept from the native component.
		return new ComponentName("ch.idinfo.android.core2", natifComponent.getClassName());
	}

}
