/*
 * Checks that AppInstallActivity, given the app versions the sync reports for update, lists them,
 * asks for consent, downloads each APK and starts the package installer for one app after another.
 * The stub server supplies the versions. A GED package installed at version 40 makes GED an
 * update, while the other module appears as a new installation. assertInstaller checks each
 * installer intent, and peekBesidesPermissions skips the permission requests that Robolectric
 * records as started activities.
 */
package ch.idinfo.android.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import ch.idinfo.android.Host;
import ch.idinfo.android.core2.R;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.idweb.stub.IdWebStub;
import ch.idinfo.rest.core.AppVersion;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Module updates: AppInstallActivity started as the launcher starts it in natif mode. */
@RunWith(RobolectricTestRunner.class)
public class AppInstallActivityTest {
	private IdWebStub idWeb;

	@Before
	public void setUp() throws Exception {
		idWeb = Host.start();
	}

	@After
	public void tearDown() {
		idWeb.stop();
	}

	/**
	 * An installer intent must be ACTION_VIEW with the APK MIME type, carry a content URI of the
	 * core2 file provider under download, grant read access, and stream the expected bytes through
	 * the resolver.
	 */
	private static void assertInstaller(Intent installer, String app, byte[] apk) throws Exception {
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals("content://ch.idinfo.android.core2.file/download/" + app + ".apk", installer.getDataString());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(installer.getData())) {
			assertArrayEquals(apk, in.readAllBytes());
		}
	}

	/** The next activity started, once the permission requests are passed over. */
	private static ShadowActivity.IntentForResult peekBesidesPermissions(Activity activity) {
		// Permission requests are consumed while peeking, so the entry returned is still queued
		// for getNextStartedActivityForResult. Returns null when nothing else has been started
		// yet.
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(activity).peekNextStartedActivityForResult()) != null
				&& "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
			shadowOf(activity).getNextStartedActivityForResult();
		}
		return next;
	}

	@Test
	public void downloadsTheUpdatesAndHandsThemToTheInstaller() throws Exception {
		final android.app.Application device = RuntimeEnvironment.getApplication();
		// Credentials must be set before appsForUpdate, which reads the versions from the stub
		// server.
		AuthUtils.initServerUriAndCredentialsFromAccount(device, Host.signIn(idWeb));
		final PackageInfo ged = new PackageInfo();
		ged.packageName = "ch.idinfo.android.ged";
		ged.versionName = "4.0";
		ged.versionCode = 40;
		ged.applicationInfo = new ApplicationInfo();
		ged.applicationInfo.packageName = ged.packageName;
		ged.applicationInfo.nonLocalizedLabel = "GED";
		// With version 40 installed, GED appears as an update to 41 in the expected text, while
		// the app that is not installed is listed as a new installation.
		shadowOf(device.getPackageManager()).installPackage(ged);
		final ArrayList<AppVersion> forUpdate = new IdWebRestSync(device, null).appsForUpdate();

		final AppInstallActivity install = Robolectric.buildActivity(AppInstallActivity.class,
				new Intent(device, AppInstallActivity.class).putExtra("forUpdate", forUpdate)).setup().get();
		assertEquals("Mise à jour de GED de la version 4.0 (40) à la version 41\nInstallation de presence version 27\n",
				((TextView) install.findViewById(R.id.update)).getText().toString());
		// Consent is given through the latest dialog, and the activity must still be running
		// afterwards.
		final AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
		consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!install.isFinishing());

		install.findViewById(R.id.installAll).performClick();
		// The download does not finish within the click, so the test polls until an activity start
		// other than a permission request appears.
		Host.waitFor(() -> peekBesidesPermissions(install) != null);
		// Both installers are compared with the decoded APK of the first stored app version, so
		// the stub is expected to serve the same bytes for both apps.
		final byte[] apk = Base64.getDecoder().decode(idWeb.store().list("appversions").get(0).path("apk").asText());
		final ShadowActivity.IntentForResult first = shadowOf(install).getNextStartedActivityForResult();
		assertInstaller(first.intent, "ged", apk);

		// Returning RESULT_OK from the first installer leads to a plain start of the second one,
		// after which the activity is finishing.
		shadowOf(install).receiveResult(first.intent, Activity.RESULT_OK, null);
		assertInstaller(shadowOf(install).getNextStartedActivity(), "presence", apk);
		assertTrue(install.isFinishing());
	}
}
