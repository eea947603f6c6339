/*
 * Runs travdom's screens end to end under Robolectric against an IdWebStub server. The tests
 * identify an employee by a Datalogic scan or a ZXing result, list their open activities, create
 * an activity and record a return with photos, and check that wait dialogs close across rotations.
 * Entry screens opened through open are kept in OPENED, so tearDown can pause them and reset the
 * Datalogic scanner type before the server stops. Screens the app starts are caught with
 * nextStarted and built by hand from their intents, and results go back through receiveResult.
 * Several tests hold the server store's monitor while they create and rotate a screen, so the
 * server answers only after the rotation.
 */
package ch.idinfo.android.travdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.device.info.SYSTEM;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ch.idinfo.android.Host;
import ch.idinfo.android.travdom.provider.TravDomContract;
import ch.idinfo.idweb.stub.IdWebStub;

/** The jobs of travdom, from its entry activity opened as the launcher opens it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TravdomTest {
	private IdWebStub idWeb;

	@Before
	public void setUp() throws Exception {
		idWeb = Host.start();
		Host.signIn(idWeb);
	}

	@After
	public void tearDown() throws Exception {
		closeAll();
		idWeb.stop();
	}

	/**
	 * Static, so it outlives a single test; closeAll empties it in every tearDown.
	 */
	private static final List<ActivityController<Application>> OPENED = new ArrayList<>();

	/** travdom.Application as the launcher starts it (ModuleNatif.start); paused by closeAll. */
	static Application open() {
		// The core2 package name with this Application class is the component the launcher's
		// intent carries.
		final Intent intent = new Intent(Intent.ACTION_MAIN)
				.setComponent(new ComponentName("ch.idinfo.android.core2", Application.class.getName()));
		final ActivityController<Application> controller = Robolectric.buildActivity(Application.class, intent).setup();
		OPENED.add(controller);
		return controller.get();
	}

	/** Leaves the entry screens, so that their Datalogic listeners go with them. */
	static void closeAll() throws Exception {
		for (ActivityController<Application> controller : OPENED) {
			// Only paused, not destroyed, so their listeners are released before the next test
			// runs.
			controller.pause();
		}
		OPENED.clear();
		// Resets the scanner type, so each test starts on a device without Datalogic.
		datalogicDevice(null);
	}

	/**
	 * Makes the device a Datalogic one (scanner type non-null) or not (null) in the SDK stand-in,
	 * whose field is final: written as the device's firmware would set it.
	 */
	static void datalogicDevice(Object scannerType) throws Exception {
		// Public static field of the SDK's SYSTEM class; its type decides which values can be
		// written into it.
		final Field f = SYSTEM.class.getField("BARCODE_SCANNER_TYPE");
		f.get(null); // initialises the class first, so its initialiser doesn't undo the write
		// null stays null and a value of the field's type is kept. Anything else, such as the new
		// Object() the callers pass, becomes the first constant of the field's enum type.
		final Object value = scannerType == null || f.getType().isInstance(scannerType) ? scannerType
				: f.getType().getEnumConstants()[0];
		// sun.misc.Unsafe writes straight into the static field's slot, which Field.set refuses
		// for a static final field.
		final Field u = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		u.setAccessible(true);
		final sun.misc.Unsafe unsafe = (sun.misc.Unsafe) u.get(null);
		unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value);
	}

	/** The activity that the app started next, waited for. */
	static Intent nextStarted(Activity activity) {
		// The app starts the next screen after asynchronous work, hence the wait; getNext then
		// removes the intent from the queue.
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Identifies the employee by a Datalogic scan and returns the intent that opens their activities. */
	static Intent identify(String code) throws Exception {
		// Datalogic mode is set before open, so the entry screen registers for scans when it
		// starts.
		datalogicDevice(new Object());
		final Application app = open();
		// Delivers the code to the registered listeners as a device scan would.
		BarcodeManager.decode(code);
		return nextStarted(app);
	}

	@Test
	public void identifiesAnEmployeeByADatalogicScan() throws Exception {
		// The padded, mixed-case code still resolves to employee 703.
		final Intent started = identify("  ab 17 ");

		assertEquals(ActivitesEmployeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(703, started.getIntExtra("ch.idinfo.android.travdom.EMPL_IDT_ID", 0));
		assertEquals("Rossi Luca", started.getStringExtra("subtitle"));
	}

	@Test
	public void identifiesAnEmployeeByTheZxingResult() {
		// The ZXing scanner app is installed: it answers the SCAN intent
		final ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		scanner.isDefault = true;
		// Registers the scanner app for the SCAN action with the default category, so the menu
		// item's intent resolves to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

		final Application app = open();
		shadowOf(app).clickMenuItem(R.id.scan);
		// Without Datalogic, the scan goes out as an intent to the scanner app.
		final Intent scan = shadowOf(app).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

		// The scanner app reads the badge and answers
		shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent()
				.putExtra("SCAN_RESULT", "E1001").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));

		final Intent started = nextStarted(app);
		assertEquals(701, started.getIntExtra("ch.idinfo.android.travdom.EMPL_IDT_ID", 0));
		assertEquals("Dupont Jean", started.getStringExtra("subtitle"));
	}

	@Test
	public void saysSoForAnUnknownCode() throws Exception {
		datalogicDevice(new Object());
		final Application app = open();
		BarcodeManager.decode("X-404");

		// An unknown code ends in a toast and starts no screen.
		Host.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Code-barres inconnu", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	static ActivitesEmployeActivity openActivities(Intent started) {
		final ActivitesEmployeActivity list = Robolectric.buildActivity(ActivitesEmployeActivity.class, started).setup().get();
		return list;
	}

	static ListView listOf(Activity activity) {
		return activity.findViewById(android.R.id.list);
	}

	static String rowText(ListView list, int position, int id) {
		// Builds a fresh row view for the position and reads one TextView from it.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheOpenActivities() throws Exception {
		final ActivitesEmployeActivity activities = openActivities(identify("E1001"));
		final ListView list = listOf(activities);
		// Waits for the sync to fill the list with employee 701's two open activities.
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		assertEquals("Dupont Jean", activities.getSupportActionBar().getSubtitle());
		assertEquals("Montage", rowText(list, 0, R.id.textOperation));
		assertEquals("Boîtier A12", rowText(list, 0, R.id.textProduit));
		assertEquals("120 pièces", rowText(list, 0, R.id.textQuantite));
		assertEquals("Urgent", rowText(list, 0, R.id.textRemarque));
		assertEquals("Emballage", rowText(list, 1, R.id.textOperation));
		assertEquals("Pas de remarque", rowText(list, 1, R.id.textRemarque));
	}

	@Test
	public void aRotationDuringTheSyncClosesTheWaitDialogOfTheOldScreen() throws Exception {
		final Intent started = identify("E1001");
		final Dialog waiting;
		final ActivityController<ActivitesEmployeActivity> c;
		// The stand-in answers the syncs once the rotation is done
		synchronized (idWeb.store()) {
			// While the store's monitor is held, the server cannot answer, so the first screen's
			// wait dialog is still up when recreate replaces the screen.
			c = Robolectric.buildActivity(ActivitesEmployeActivity.class, started).setup();
			waiting = ShadowDialog.getLatestDialog();
			c.recreate();
		}
		assertFalse(waiting.isShowing());
		final Dialog again = ShadowDialog.getLatestDialog();
		// The new screen opened its own wait dialog, which closes once the server answers after
		// the block.
		Host.waitFor(() -> !again.isShowing());
		// Tearing the rotated screen down leaves nothing of it running into the next test.
		c.pause().stop().destroy();
	}

	@Test
	public void aSyncFailingWhileTheScreenIsStoppedIsToldOnReturn() throws Exception {
		final Intent started = identify("E1001");
		// A record the stand-in can't read: it answers the sync with an error
		idWeb.store().find("travdomActivites", 501).put("quantiteBonne", "beaucoup");
		final ActivityController<ActivitesEmployeActivity> c;
		synchronized (idWeb.store()) {
			c = Robolectric.buildActivity(ActivitesEmployeActivity.class, started).setup();
			// Paused, state saved and stopped inside the lock, so the failure arrives while the
			// screen is stopped.
			c.pause().saveInstanceState(new Bundle()).stop();
		}
		final Dialog waiting = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> !waiting.isShowing());

		c.restart().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// On return a new dialog shows the error, distinct from the wait dialog.
		assertTrue(ShadowDialog.getLatestDialog() != waiting && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(c.get().getSupportFragmentManager().getFragments().stream()
				.anyMatch(f -> f instanceof ch.idinfo.android.lib.ui.fragment.SimpleMessageDialogFragment));
		c.pause().stop().destroy();
	}

	/** Starts the detail screen as the list starts it (FAB or row) and builds it. */
	static ActiviteEmployeDetailActivity openDetail(Activity list) {
		// The list starts the detail screen asynchronously; nextStarted waits for it, and the
		// class check makes sure it is that screen.
		final Intent intent = nextStarted(list);
		assertEquals(ActiviteEmployeDetailActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActiviteEmployeDetailActivity.class, intent).setup().get();
	}

	@Test
	public void createsAnActivityOfAPickedType() throws Exception {
		final ActivitesEmployeActivity activities = openActivities(identify("E1001"));
		Host.waitFor(() -> listOf(activities).getAdapter().getCount() == 2);
		activities.findViewById(R.id.create).performClick();
		final ActiviteEmployeDetailActivity detail = openDetail(activities);

		// Employee 701 has two types: the type list is offered
		final Intent pick = nextStarted(detail);
		// With two types available, the detail screen starts the type picker itself.
		assertEquals(TypeActiviteSearchActivity.class.getName(), pick.getComponent().getClassName());
		final TypeActiviteSearchActivity types = Robolectric.buildActivity(TypeActiviteSearchActivity.class, pick).setup().get();
		final ListView typeList = listOf(types);
		Host.waitFor(() -> typeList.getAdapter() != null && typeList.getAdapter().getCount() == 2);
		assertEquals("Emballage", rowText(typeList, 0, android.R.id.text1));
		// Row 0 is Emballage, stored on the server as type 42.
		typeList.performItemClick(typeList.getAdapter().getView(0, null, typeList), 0, typeList.getAdapter().getItemId(0));
		assertTrue(types.isFinishing());
		// The picker's result is handed to the detail screen by hand, under the request that
		// started the picker.
		shadowOf(detail).receiveResult(pick, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());

		final TextView operation = detail.findViewById(R.id.operationField);
		Host.waitFor(() -> "Emballage".equals(operation.getText().toString()));
		// The chosen type brings its product, Carton B4, without further input.
		assertEquals("Carton B4", ((TextView) detail.findViewById(R.id.produitField)).getText().toString());
		((TextView) detail.findViewById(R.id.quantiteBonneField)).setText("25");
		((TextView) detail.findViewById(R.id.remarqueField)).setText("Livré mardi");
		detail.findViewById(R.id.okButton).performClick();
		// OK sends the activity to the server and then finishes the screen.
		Host.waitFor(detail::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Index 4, the fifth record in the list, is the new activity, with id 505.
		final JsonNode stored = idWeb.store().list("travdomActivites").get(4);
		assertEquals(505, stored.path("id").asInt());
		assertEquals(701, stored.path("employeIdentiteId").asInt());
		assertEquals(42, stored.path("typeEvtId").asInt());
		assertEquals(82, stored.path("dossierId").asInt());
		assertEquals(25.0, stored.path("quantiteBonne").asDouble(), 0);
		assertEquals("Livré mardi", stored.path("remarque").asText());
		// The local copy is found by the server id and keeps the type's name in type_evt_nom.
		try (Cursor c = detail.getContentResolver().query(TravDomContract.Activites.CONTENT_URI,
				new String[]{"type_evt_nom"}, "id_server = ?", new String[]{"505"}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Emballage", c.getString(0));
		}
	}

	/** The detail screen of the first open activity of Dupont Jean (server 501). */
	static ActiviteEmployeDetailActivity openActivity501() throws Exception {
		final ActivitesEmployeActivity activities = openActivities(identify("E1001"));
		final ListView list = listOf(activities);
		Host.waitFor(() -> list.getAdapter().getCount() == 2);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		final ActiviteEmployeDetailActivity detail = openDetail(activities);
		// An existing activity opens with this title.
		assertEquals("Activité en cours", detail.getSupportActionBar().getTitle());
		return detail;
	}

	/** A photo as the camera leaves it. */
	static void writePhoto(java.io.OutputStream out) throws Exception {
		// Closes the stream it is given; writes a 64×48 JPEG at quality 90.
		try (java.io.OutputStream o = out) {
			android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o);
		}
	}

	@Test
	public void recordsAReturnWithAPhoto() throws Exception {
		final ActiviteEmployeDetailActivity detail = openActivity501();
		final int localId = detail.getIntent().getIntExtra("ch.idinfo.android.travdom.ACTIVITE_ID", 0);
		final java.io.File photo = new java.io.File(detail.getFilesDir(), "PHOTO_1.jpg");
		// A real file is written because the return sends the photo's bytes, which must be
		// non-empty.
		writePhoto(new java.io.FileOutputStream(photo));
		final android.content.ContentValues values = new android.content.ContentValues();
		values.put("activite_id", localId);
		values.put("nom", "Lot terminé");
		values.put("description", "120 boîtiers");
		values.put("thumbnail", new byte[]{1});
		values.put("photo_path", photo.getAbsolutePath());
		detail.getContentResolver().insert(TravDomContract.ActiviteAttachments.CONTENT_URI, values);

		// On an existing activity, OK records a return.
		assertEquals("Enregistrer le retour", ((TextView) detail.findViewById(R.id.okButton)).getText().toString());
		((TextView) detail.findViewById(R.id.quantiteRebutField)).setText("3");
		detail.findViewById(R.id.okButton).performClick();
		Host.waitFor(detail::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		final JsonNode retour = idWeb.store().list("travdomRetours").get(0).path("activite");
		assertEquals(501, retour.path("id").asInt());
		// The good quantity 120 was not typed here; it comes from the activity as loaded.
		assertEquals(120.0, retour.path("quantiteBonne").asDouble(), 0);
		assertEquals(3.0, retour.path("quantiteRebut").asDouble(), 0);
		assertEquals("Lot terminé", retour.path("attachments").get(0).path("nom").asText());
		assertEquals("jpg", retour.path("attachments").get(0).path("format").asText());
		assertTrue(retour.path("attachments").get(0).path("photo").binaryValue().length > 0);
		// Recording the return closes the activity on the server.
		assertTrue(idWeb.store().find("travdomActivites", 501).path("clos").asBoolean());
		// The local copy goes, and its attachments with it
		assertEquals(0, count(TravDomContract.Activites.CONTENT_URI, "_id = " + localId));
		assertEquals(0, count(TravDomContract.ActiviteAttachments.CONTENT_URI, "activite_id = " + localId));
	}

	/**
	 * Counts rows of any travdom URI with a raw SQL where and no arguments.
	 */
	static int count(android.net.Uri uri, String where) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{"_id"}, where, null, null)) {
			return c.getCount();
		}
	}

	/** The name/description dialog once loaded. */
	static android.app.AlertDialog nomDesc(androidx.fragment.app.FragmentActivity activity) {
		// One-slot array, so the lambda can hand its find back to the method.
		final android.app.AlertDialog[] dialog = new android.app.AlertDialog[1];
		Host.waitFor(() -> {
			for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
				// Takes only a shown dialog whose switcher displays child 1, that is, once loading
				// has replaced the first child. The last match wins.
				if (f instanceof ch.idinfo.android.travdom.attachment.ActiviteEmployeDetailAttachmentNomDescDialog
						&& ((androidx.fragment.app.DialogFragment) f).getDialog() != null
						&& ((android.widget.ViewSwitcher) ((androidx.fragment.app.DialogFragment) f).getDialog()
								.findViewById(R.id.loading_switcher)).getDisplayedChild() == 1) {
					dialog[0] = (android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) f).getDialog();
				}
			}
			return dialog[0] != null;
		});
		return dialog[0];
	}

	@Test
	public void attachesNamesAndDeletesAPhoto() throws Exception {
		final ActiviteEmployeDetailActivity detail = openActivity501();
		final int localId = detail.getIntent().getIntExtra("ch.idinfo.android.travdom.ACTIVITE_ID", 0);
		detail.findViewById(R.id.joindrePhotosButton).performClick();
		final Intent intent = shadowOf(detail).getNextStartedActivity();
		final ch.idinfo.android.travdom.attachment.ActiviteAttachementsActivity attachments = Robolectric.buildActivity(
				ch.idinfo.android.travdom.attachment.ActiviteAttachementsActivity.class, intent).setup().get();
		assertEquals("Pièces jointes", attachments.getSupportActionBar().getTitle());

		// A device with a camera, allowed to use it, whose public Pictures directory lies in its
		// external storage (Robolectric puts them apart)
		final java.io.File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
		// Robolectric keeps the public Pictures directory apart from external storage; moving
		// external storage to its parent puts Pictures inside it.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
		// Both the permission and the camera feature are needed for the add-photo menu to reach
		// the camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(attachments).clickMenuItem(R.id.add_photo);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

		// The camera app takes the photo into the file it was given (content://…libfile/pictures/<name>)
		final Intent camera = shadowOf(attachments).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		final android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// The output URI comes from the app's own libfile provider.
		assertEquals("ch.idinfo.android.core2.libfile", output.getAuthority());
		// Writes the JPEG where the provider maps the URI's last segment, as the camera app would.
		writePhoto(new java.io.FileOutputStream(new java.io.File(pictures, output.getLastPathSegment())));
		// A null data intent, as a camera that writes to EXTRA_OUTPUT returns.
		shadowOf(attachments).receiveResult(camera, Activity.RESULT_OK, null);

		android.app.AlertDialog dialog = nomDesc(attachments);
		((TextView) dialog.findViewById(R.id.nom)).setText("Boîtier fissuré");
		((TextView) dialog.findViewById(R.id.description)).setText("Rebut du lot 3");
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		try (Cursor c = attachments.getContentResolver().query(TravDomContract.ActiviteAttachments.CONTENT_URI,
				new String[]{"nom", "description", "photo_path"}, "activite_id = " + localId, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Boîtier fissuré", c.getString(0));
			assertEquals("Rebut du lot 3", c.getString(1));
			// The stored path points at the written file, which is not empty.
			assertTrue(new java.io.File(c.getString(2)).length() > 0);
		}

		// Deleted once the deletion is confirmed, not before
		final android.widget.AbsListView grid = attachments.findViewById(android.R.id.list);
		Host.waitFor(() -> grid.getAdapter().getCount() == 1 && "Boîtier fissuré".equals(rowTextOf(grid, R.id.nom)));
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
		// The neutral button of the same dialog asks for deletion instead of deleting.
		nomDesc(attachments).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final android.app.AlertDialog confirm = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Voulez-vous vraiment supprimer cette pièce jointe ?", shadowOf(confirm).getMessage());
		// The row is still there until the deletion is confirmed.
		assertEquals(1, count(TravDomContract.ActiviteAttachments.CONTENT_URI, "activite_id = " + localId));
		confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, count(TravDomContract.ActiviteAttachments.CONTENT_URI, "activite_id = " + localId));
	}

	@Test
	public void anAttachmentsDialogTurnedWhileLoadingStillLoads() throws Exception {
		final ActiviteEmployeDetailActivity detail = openActivity501();
		final java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		writePhoto(jpeg);
		final android.content.ContentValues values = new android.content.ContentValues();
		values.put("activite_id", detail.getIntent().getIntExtra("ch.idinfo.android.travdom.ACTIVITE_ID", 0));
		values.put("nom", "Lot terminé");
		// A real JPEG as the thumbnail gives the dialog an image to show.
		values.put("thumbnail", jpeg.toByteArray());
		values.put("photo_path", "/photos/PHOTO_1.jpg");
		detail.getContentResolver().insert(TravDomContract.ActiviteAttachments.CONTENT_URI, values);
		detail.findViewById(R.id.joindrePhotosButton).performClick();
		final ActivityController<ch.idinfo.android.travdom.attachment.ActiviteAttachementsActivity> controller = Robolectric.buildActivity(
				ch.idinfo.android.travdom.attachment.ActiviteAttachementsActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
		final android.widget.AbsListView grid = controller.get().findViewById(android.R.id.list);
		Host.waitFor(() -> grid.getAdapter().getCount() == 1);

		// The device turns while the dialog still reads its photo
		final Runnable loads = Host.holdTasks();
		// holdTasks, taken just above, keeps background loads from running until loads.run(), so
		// the dialog is still loading when the screen turns.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		controller.recreate();
		// Releases the held loads only after the rotation, so they finish on the new screen's
		// dialog.
		loads.run();
		// The turned dialog shows the photo and the name
		assertNotNull(((android.widget.ImageView) nomDesc(controller.get()).findViewById(R.id.thumbnail)).getDrawable());
		assertEquals("Lot terminé", ((android.widget.TextView) nomDesc(controller.get()).findViewById(R.id.nom)).getText().toString());
	}

	static String rowTextOf(android.widget.AbsListView list, int id) {
		// Always reads row 0, whatever the list holds.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void aRotationDuringAFailingLookupClosesTheWaitDialogOfTheOldScreen() throws Exception {
		datalogicDevice(new Object());
		// open adds the entry screen to OPENED, which is the controller rotated below.
		open();
		// A record the stand-in can't read: it answers the lookup with an error
		idWeb.store().find("travdomEmployes", 701).put("employeId", "beaucoup");
		final Dialog waiting;
		synchronized (idWeb.store()) {
			BarcodeManager.decode("E1001");
			waiting = ShadowDialog.getLatestDialog();
			// Rotated inside the lock, while the lookup is still waiting on the server.
			OPENED.get(0).recreate();
		}
		assertFalse(waiting.isShowing());
	}

	@Test
	public void aRotationWhileANewActivityLoadsClosesTheWaitDialogOfTheOldScreen() throws Exception {
		final ActivitesEmployeActivity activities = openActivities(identify("E1001"));
		Host.waitFor(() -> listOf(activities).getAdapter().getCount() == 2);
		activities.findViewById(R.id.create).performClick();
		final Intent intent = nextStarted(activities);
		final Dialog waiting;
		final ActivityController<ActiviteEmployeDetailActivity> c;
		// The stand-in answers once the rotation is done
		synchronized (idWeb.store()) {
			c = Robolectric.buildActivity(ActiviteEmployeDetailActivity.class, intent).setup();
			waiting = ShadowDialog.getLatestDialog();
			c.recreate();
		}
		assertFalse(waiting.isShowing());
		// The new screen loads the new activity again
		final TextView operation = c.get().findViewById(R.id.operationField);
		// The rotated screen must load the new activity again; Montage is the type it shows.
		Host.waitFor(() -> "Montage".equals(operation.getText().toString()));
		// Tearing the rotated detail screen down leaves nothing of it running into the next test.
		c.pause().stop().destroy();
	}
}
