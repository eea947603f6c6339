package ch.idinfo.android.lib.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Utilitaire pour assister au développement de l'écran.
 */
public class Screens {

	/**
	 * Détecte la taille de l'écran.
	 * @param context Contexte d'application.
	 * @return Vrai si c'est small, faux sinon.
	 */
	@SuppressWarnings("unused")
	public static boolean isSmall(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_SMALL;
	}

	/**
	 * Détecte la taille de l'écran.
	 * @param context Contexte d'application.
	 * @return Vrai si c'est normal, faux sinon.
	 */
	@SuppressWarnings("unused")
	public static boolean isPhone(Context context) {
		// Only SIZE_NORMAL counts here, so small screens are neither phone nor tablet.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				== Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	/**
	 * Détecte si l'écran est large ou plus grand.
	 * @param context Contexte d'application.
	 * @return Vrai si l'écran est large ou extra large, faux sinon.
	 */
	public static boolean isTablet(Context context) {
		// Detect screen size: large or xlarge
		final int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and xlarge count as tablet; normal and small do not.
		return (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE ||
				screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * Détecte l'orientation de l'écran.
	 * @param context Contexte d'application.
	 * @return Vrai si l'orientation est paysage, faux sinon.
	 */
	@SuppressWarnings("unused")
	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Détecte l'orientation de l'écran.
	 * @param context Contexte d'application.
	 * @return Vrai si l'orientation est portrait, faux sinon.
	 */
	@SuppressWarnings("unused")
	public static boolean isPortait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Détecte si l'application est dans une orientation spécifique.
	 * @param context Contexte d'application.
	 * @return Vrai si l'orientation est portrait sur un téléphone, faux sinon.
	 */
	@SuppressWarnings("unused")
	public static boolean isPhonePortait(Context context) {
		return isPhone(context) && isPortait(context);
	}

	/**
	 * Affiche l'écran comme une fenêtre de dialogue lorsque l'écran est large.
	 * @param activity Activité de l'application qui affiche l'écran.
	 * @return ActionBar de l'application.
	 */
	public static ActionBar dialogWhenLargeWithActionBar(AppCompatActivity activity) {
		// Sur tablette, affiche l'écran en fenêtre avec action bar et fond assombri
		if (isTablet(activity)) {
			// Window features must be requested before the content view is set, so call this
			// before setContentView.
			activity.supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);

			Window window = activity.getWindow();

			// Without this flag, the dimAmount set below has no effect.
			window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

			Rect rect = new Rect();
			window.getDecorView().getWindowVisibleDisplayFrame(rect);

			WindowManager.LayoutParams params = window.getAttributes();
			if (isLandscape(activity)) {
				// Uses 90% of the visible frame, so a 1200 px high frame gives 1080. The other
				// side is a fixed 850 px.
				params.height = (int) (rect.height() * 0.9f);
				params.width = 850;
			} else {
				params.height = 850;
				params.width = (int)(rect.width() * 0.9f);
			}
			params.alpha = 1.0f;
			params.dimAmount = 0.5f;
			window.setAttributes(params);
		}
		// Non-tablets are left unchanged. The action bar is returned either way and may be null.
		return activity.getSupportActionBar();
	}
}
