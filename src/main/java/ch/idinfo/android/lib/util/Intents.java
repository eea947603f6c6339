/*
 * Reads an int extra as null when absent, telling a missing value from zero.
 */
package ch.idinfo.android.lib.util;

import android.content.Intent;

public class Intents {
	public static Integer getIntegerExtra(final Intent intent, final String extraName) {
		if (intent.hasExtra(extraName)) {
			return intent.getIntExtra(extraName, 0);
		}
		return null;
	}
}
