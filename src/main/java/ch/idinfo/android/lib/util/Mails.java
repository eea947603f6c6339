package ch.idinfo.android.lib.util;

import android.util.Patterns;

public final class Mails {

	/**
	 * True when each address of the list, separated by ';', is a valid e-mail address. Spaces
	 * around an address and empty entries (such as after a trailing ';') are ignored.
	 */
	public static boolean isValidAdresses(String adresses) {
		for (String adresse : adresses.split(";")) {
			adresse = adresse.trim();
			if (!adresse.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(adresse).matches()) {
				return false;
			}
		}
		return true;
	}
}
