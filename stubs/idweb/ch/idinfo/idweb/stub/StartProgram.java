/*
 * The start command's host (replaces a device): starts the IdWeb stand-in, runs the launcher
 * under Robolectric, signs in through the login screen with a seeded user, lets the startup sync
 * run, prints the screen's title and module labels and saves target/screenshot.png.
 * Run: mvn -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
package ch.idinfo.idweb.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;

import ch.idinfo.android.account.AuthenticationActivity;
import ch.idinfo.android.core2.Application;
import ch.idinfo.android.core2.R;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	@Test
	public void start() throws Exception {
		final IdWebStub idWeb = new IdWebStub().start();
		try {
			// The device's part that Robolectric leaves empty: an ANDROID_ID and the APK's signature
			final android.app.Application device = RuntimeEnvironment.getApplication();
			Settings.Secure.putString(device.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
			shadowOf(device.getPackageManager()).getInternalMutablePackageInfo("ch.idinfo.android.core2").signatures =
					new Signature[]{new Signature(new byte[]{1})};

			final Application app = Robolectric.buildActivity(Application.class).setup().get();
			final ShadowActivity.IntentForResult login = shadowOf(app).getNextStartedActivityForResult();
			final AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, login.intent).setup().get();

			((TextView) auth.findViewById(R.id.serverUrl)).setText("localhost:" + idWeb.port());
			auth.findViewById(R.id.nextButton).performClick();
			final ViewSwitcher pages = auth.findViewById(R.id.viewSwitcher);
			waitFor(() -> pages.getDisplayedChild() == 1);

			((TextView) auth.findViewById(R.id.username)).setText("marie");
			((TextView) auth.findViewById(R.id.password)).setText("Soleil-2024");
			auth.findViewById(R.id.loginButton).performClick();
			waitFor(auth::isFinishing);

			shadowOf(app).receiveResult(login.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
			final ViewSwitcher loading = app.findViewById(R.id.loadingSwitcher);
			waitFor(() -> loading.getDisplayedChild() == 1);

			final ActionBar ab = app.getSupportActionBar();
			System.out.println("Title: " + (ab == null ? app.getTitle() : ab.getTitle() + " - " + ab.getSubtitle()));
			final GridView grid = app.findViewById(R.id.modules);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				final View item = grid.getAdapter().getView(i, null, grid);
				System.out.println("Module: " + ((TextView) item.findViewById(R.id.text)).getText());
			}

			final View decor = app.getWindow().getDecorView();
			final DisplayMetrics dm = app.getResources().getDisplayMetrics();
			decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
			final Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/screenshot.png");
		} finally {
			idWeb.stop();
		}
	}

	/** Runs the main looper (AsyncTasks and executors run on real threads) until done. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean()) {
			throw new AssertionError("Timed out");
		}
	}
}
