/*
 * Holds app-wide constants: an authority string made of the application id followed by ".osidata",
 * and the colour for the end of an activity.
 */
package ch.idinfo.android.osi;

import android.graphics.Color;

import ch.idinfo.android.lib.Constants;
import ch.idinfo.android.lib.util.NatifUtils;

/**
 * Constants commune a l'app
 *
 */
public final class C extends Constants {
	public final static String AUTHORITY = NatifUtils.getApplicationId("ch.idinfo.android.osi") + ".osidata";
	//couleurs:
	public final static int COLOR_FIN_ACTIVITE = Color.rgb(200, 120, 70);
}
