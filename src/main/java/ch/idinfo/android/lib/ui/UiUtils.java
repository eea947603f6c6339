/*
 * Enables or disables an ImageButton and shows the disabled state in grayscale, using one shared
 * color filter built once when the class loads.
 */
package ch.idinfo.android.lib.ui;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageButton;

public final class UiUtils {

	private static final ColorFilter GRAYSCALE;
	static {
		ColorMatrix matrix = new ColorMatrix();
		// A saturation of 0 removes all color and leaves only gray levels.
		matrix.setSaturation(0);
		GRAYSCALE = new ColorMatrixColorFilter(matrix);
	}

	public static void setEnabled(ImageButton button, boolean enabled) {
		button.setEnabled(enabled);
		if (enabled) {
			button.clearColorFilter();
		} else {
			button.setColorFilter(GRAYSCALE);
		}
	}
}
