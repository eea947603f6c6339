/*
 * Runs the core2 launcher activity against an IdWebStub server that Host starts before each test
 * and that is stopped after it. Most tests sign in through Host, build the launcher and wait until
 * its loading switcher shows its second child, then act on the module grid or the options menu.
 * Intents the launcher starts are taken from its shadow. Where another activity answers one of
 * them, that activity is built from the same intent and its result is fed back with receiveResult.
 * The stub's store is read either to match what the launcher sent or to show that a sync has not
 * run yet.
 */
package ch.idinfo.android.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import ch.idinfo.android.Host;
import ch.idinfo.android.account.AuthenticationActivity;
import ch.idinfo.android.module.AppUninstallActivity;
import ch.idinfo.idweb.stub.IdWebStub;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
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
	 * Reads each cell's text in adapter order, asking the adapter for a new view per position, so
	 * the result does not depend on which cells are on screen.
	 */
	static List<String> labels(Application app) {
		final ListAdapter adapter = ((GridView) app.findViewById(R.id.modules)).getAdapter();
		final List<String> labels = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.text)).getText().toString());
		}
		return labels;
	}

	/** Opens the launcher on marie's account and waits for the startup sync. */
	private Application launch() {
		Host.signIn(idWeb);
		final Application app = Robolectric.buildActivity(Application.class).setup().get();
		final ViewSwitcher loading = app.findViewById(R.id.loadingSwitcher);
		// Displayed child 1 of the switcher is taken as the end of the startup sync.
		Host.waitFor(() -> loading.getDisplayedChild() == 1);
		return app;
	}

	private static AlertDialog clickMenu(Application app, int id) {
		shadowOf(app).clickMenuItem(id);
		// Idling the main looper lets the menu's dialog be shown before it is read as the latest
		// dialog.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void startupSyncFillsTheGrid() {
		Host.signIn(idWeb);
		final Application app = Robolectric.buildActivity(Application.class).setup().get();
		final ViewSwitcher loading = app.findViewById(R.id.loadingSwitcher);
		Host.waitFor(() -> loading.getDisplayedChild() == 1);

		// Two alphabetical runs: GED through Work, then Agenda and Notes de frais. Later tests
		// open GED at position 0 and Agenda as a browser page.
		assertEquals(Arrays.asList("GED", "Présence", "Soins à domicile", "Stock", "Travail à domicile", "Work", "Agenda", "Notes de frais"), labels(app));
	}

	@Test
	public void openGedFromTheGrid() {
		final Application app = launch();
		final GridView grid = app.findViewById(R.id.modules);
		// Position 0 is GED, following the order checked in startupSyncFillsTheGrid.
		grid.performItemClick(null, 0, 0);

		final Intent intent = shadowOf(app).getNextStartedActivity();
		// GED's activity is addressed inside the core2 package rather than in a package of its
		// own.
		assertEquals(new ComponentName("ch.idinfo.android.core2", "ch.idinfo.android.ged.Application"), intent.getComponent());
		final ch.idinfo.android.ged.Application ged = Robolectric.buildActivity(ch.idinfo.android.ged.Application.class, intent).setup().get();
		// Nothing has been synced for GED, so its empty view becoming visible shows that the
		// screen has loaded.
		Host.waitFor(() -> ged.findViewById(ch.idinfo.android.ged.R.id.empty).getVisibility() == View.VISIBLE);
	}

	@Test
	public void openAWebModule() {
		final Application app = launch();
		final GridView grid = app.findViewById(R.id.modules);
		// Looked up by label so that the test does not depend on the grid position.
		final int agenda = labels(app).indexOf("Agenda");
		grid.performItemClick(null, agenda, agenda);

		// The browser intent is started asynchronously, so the test waits for it before taking it.
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		final Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost:" + idWeb.port() + "/app/agenda", intent.getDataString());
		// A Custom Tabs session extra and a browser headers bundle travel with the page URL.
		assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));
		final Bundle headers = intent.getBundleExtra("com.android.browser.headers");
		// HTTP Basic credentials are user:password encoded in Base64, with NO_WRAP so that no
		// newline ends the header value.
		assertEquals("Basic " + Base64.encodeToString("marie:Soleil-2024".getBytes(), Base64.NO_WRAP), headers.getString("Authorization"));
		// The device identifier must equal the connection reference that the stub recorded for its
		// first sync.
		assertEquals(idWeb.store().list("syncs").get(0).path("connection").path("reference").asText(),
				headers.getString("Device-Identifier"));
	}

	@Test
	public void reLoginAfterA401() {
		final Account account = Host.signIn(idWeb);
		final AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		// A password different from the one the stub accepts makes the startup sync receive a 401.
		am.setPassword(account, "Soleil-2023");
		final Application app = Robolectric.buildActivity(Application.class).setup().get();
		// The launcher answers the 401 by starting the authentication screen for result.
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);

		final ShadowActivity.IntentForResult login = shadowOf(app).getNextStartedActivityForResult();
		final AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class, login.intent).setup().get();
		// The screen shows the refusal with its 401 status and keeps the user name filled in.
		assertTrue(((TextView) auth.findViewById(R.id.error)).getText().toString().startsWith("Connexion refusée\n401"));
		assertEquals(Host.USER, ((TextView) auth.findViewById(R.id.username)).getText().toString());
		((TextView) auth.findViewById(R.id.password)).setText(Host.PASSWORD);
		auth.findViewById(R.id.loginButton).performClick();
		Host.waitFor(auth::isFinishing);
		// A successful login stores the new password on the account itself.
		assertEquals(Host.PASSWORD, am.getPassword(account));

		// Passing the login's result back to the launcher lets the sync resume and fill the grid.
		shadowOf(app).receiveResult(login.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		Host.waitFor(() -> labels(app).contains("Agenda"));
	}

	@Test
	public void about() {
		final Application app = launch();
		final AlertDialog about = clickMenu(app, R.id.about);

		final String conf = ((TextView) about.findViewById(R.id.conf)).getText().toString();
		// The server line carries the stub's port and version, followed by the signed-in user.
		assertEquals("Serveur : http://localhost:" + idWeb.port() + " (version 4.30.1)\nUtilisateur : marie", conf);
		assertTrue(((TextView) about.findViewById(R.id.info)).getText().toString().contains("Intégré"));
	}

	@Test
	public void disconnect() {
		final Application app = launch();
		final AlertDialog disconnect = clickMenu(app, R.id.disconnect);
		// The positive button confirms the disconnect.
		disconnect.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// Every account of the core2 type is removed, and the launcher finishes.
		assertEquals(0, AccountManager.get(app).getAccountsByType("ch.idinfo.android.core2").length);
		assertTrue(app.isFinishing());
	}

	@Test
	public void quit() {
		final Application app = launch();
		// Quit shows no confirmation dialog, so the activity finishes right away.
		shadowOf(app).clickMenuItem(R.id.quit);
		assertTrue(app.isFinishing());
	}

	@Test
	public void uninstallOldNativeModulesBeforeTheSync() {
		final ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		final PackageInfo oldGed = new PackageInfo();
		oldGed.packageName = "ch.idinfo.android.ged";
		oldGed.applicationInfo = new ApplicationInfo();
		oldGed.applicationInfo.packageName = oldGed.packageName;
		// An installed package with this name is one the launcher must have uninstalled before it
		// syncs.
		packages.installPackage(oldGed);
		Host.signIn(idWeb);
		final Application app = Robolectric.buildActivity(Application.class).setup().get();
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);

		final ShadowActivity.IntentForResult forUninstall = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Arrays.asList("ged"), forUninstall.intent.getSerializableExtra("forUninstall"));
		// No sync has reached the stub while the uninstall is pending.
		assertEquals(0, idWeb.store().list("syncs").size());
		final AppUninstallActivity uninstall = Robolectric.buildActivity(AppUninstallActivity.class, forUninstall.intent).setup().get();
		assertTrue(((TextView) uninstall.findViewById(R.id.uninstallText)).getText().toString().endsWith(": ged"));
		// Confirming the uninstall asks the system uninstaller with ACTION_DELETE on a package:
		// URI.
		uninstall.findViewById(R.id.uninstallButton).performClick();

		// The system uninstaller's part
		final ShadowActivity.IntentForResult delete = shadowOf(uninstall).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, delete.intent.getAction());
		assertEquals("package:ch.idinfo.android.ged", delete.intent.getDataString());
		// The test removes the package itself, as the system uninstaller would, and then reports
		// RESULT_OK.
		packages.removePackage("ch.idinfo.android.ged");
		shadowOf(uninstall).receiveResult(delete.intent, Activity.RESULT_OK, null);
		assertTrue(uninstall.isFinishing());

		// The uninstall screen's result code goes back to the launcher, which then runs its sync.
		shadowOf(app).receiveResult(forUninstall.intent, shadowOf(uninstall).getResultCode(), null);
		Host.waitFor(() -> labels(app).contains("Agenda"));
	}
}
