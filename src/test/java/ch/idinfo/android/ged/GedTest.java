/*
 * Exercises GED's document list screen and GedActivity under Robolectric, against an IdWebStub
 * server whose store the tests edit. setUp starts the stub, signs in, points AuthUtils at the
 * signed-in account and grants the notification permission. Tests seed local copies with
 * IdWebRestSync, open the list, act on rows, buttons and dialogs, and run any GedService the
 * screen starts by building it from the started intent. Results are checked through the Documents
 * provider's ids, the files on disk, the rendered rows and the viewer intents, whose content is
 * read back through the file authority. The main looper's clock is moved on by hand so that
 * delayed work and loaders can run.
 */
package ch.idinfo.android.ged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ch.idinfo.android.Host;
import ch.idinfo.android.ged.provider.IdWebRestSync;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.provider.GedContract;
import ch.idinfo.idweb.stub.IdWebStub;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** GED's jobs, from its list screen (opened as the launcher opens it) and from GedActivity. */
@RunWith(RobolectricTestRunner.class)
public class GedTest {
	private IdWebStub idWeb;
	private android.app.Application device;

	@Before
	public void setUp() throws Exception {
		idWeb = Host.start();
		device = RuntimeEnvironment.getApplication();
		AuthUtils.initServerUriAndCredentialsFromAccount(device, Host.signIn(idWeb));
		shadowOf(device).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
	}

	@After
	public void tearDown() {
		idWeb.stop();
	}

	/** Local copies of the documents of an identity, as a sync leaves them. */
	private void syncLocal(int identiteId) {
		// Calls the sync directly on the test thread, without GedService.
		new IdWebRestSync(device, null).documentFor(null, identiteId, null, null, true);
	}

	private Application openList() {
		final Application app = Robolectric.buildActivity(Application.class,
				new Intent(Intent.ACTION_MAIN).setClassName(device, Application.class.getName())).setup().get();
		// 200 ms of main looper time lets the list's loader deliver its first rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return app;
	}

	private static List<String> rows(Application app) {
		// Each read moves the clock on again so that a pending reload is shown. Only rows attached
		// to the RecyclerView are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		final RecyclerView list = app.findViewById(R.id.document_list);
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.filename)).getText().toString());
		}
		return rows;
	}

	private Application.DocumentViewHolder row(Application app, String filename) {
		final RecyclerView list = app.findViewById(R.id.document_list);
		// The holder is found by the row's position among the rendered filenames.
		return (Application.DocumentViewHolder) list.getChildViewHolder(list.getChildAt(rows(app).indexOf(filename)));
	}

	private List<Integer> localIds() {
		final List<Integer> ids = new ArrayList<>();
		// Sorted by _id so that assertions can compare plain lists.
		try (Cursor c = device.getContentResolver().query(GedContract.Documents.CONTENT_URI, new String[]{"_id"}, null, null, "_id")) {
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		}
		return ids;
	}

	private String read(Intent viewer) throws Exception {
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(GedContract.AUTHORITY_FILE, viewer.getData().getAuthority());
		// The viewer must be granted read access to the content URI.
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = device.getContentResolver().openInputStream(viewer.getData())) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the service that the screen started, as the system would. */
	private void runService(Intent intent) {
		assertEquals(GedService.class.getName(), intent.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1.
		Robolectric.buildService(GedService.class, intent).create().startCommand(0, 1);
	}

	private static Intent started(Application app) {
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when no service was started, which
		// syncWithAnIdAboveTheIntRangeStartsNothing relies on.
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Moves the clock on by 100 ms and always returns true. Placed first in a waitFor condition
	 * joined with &&, it advances time at each check.
	 */
	private static boolean later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return true;
	}

	private static AlertDialog latestDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void listsTheLocalDocuments() {
		syncLocal(501);
		final Application app = openList();

		// Identity 501 syncs these two documents.
		Host.waitFor(() -> rows(app).equals(Arrays.asList("Procedure qualite.txt", "Rapport annuel.txt")));
		// The row's second line holds the size and the time of the last sync.
		assertTrue(((TextView) row(app, "Rapport annuel.txt").itemView.findViewById(R.id.filesizeLastSyncTime))
				.getText().toString().startsWith("50.00 o, synchronisé le "));
	}

	@Test
	public void openFindsDownloadsAndViewsTheNewerVersion() throws Exception {
		// Document 104 is held back from the store during the local sync and put back afterwards,
		// so the server has a version that the device lacks.
		final ObjectNode v2 = idWeb.store().find("ged", 104);
		idWeb.store().remove("ged", 104);
		syncLocal(501);
		idWeb.store().add("ged", v2);
		final Application app = openList();

		row(app, "Procedure qualite.txt").itemView.performClick();
		// The check's progress dialog is an AlertDialog too: the newer version's one comes after it
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		// Accepting the newer version downloads it and starts the viewer.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

		final Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals("content://ch.idinfo.android.core2.gedfile/repo/104/104.txt", viewer.getDataString());
		assertEquals("text/plain", viewer.getType());
		assertEquals(v2.path("content").asText(), read(viewer));
		// After the download, the local ids are 101 and 104.
		assertEquals(Arrays.asList(101, 104), localIds());
	}

	@Test
	public void aLoaderResetTellsTheListThatItsRowsAreGone() {
		syncLocal(501);
		final Application app = openList();
		Host.waitFor(() -> rows(app).size() == 2);
		final RecyclerView.Adapter<?> adapter = ((RecyclerView) app.findViewById(R.id.document_list)).getAdapter();
		final boolean[] changed = {false};
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				changed[0] = true;
			}
		});

		// As the LoaderManager resets the list's loader
		LoaderManager.getInstance(app).destroyLoader(0);
		// Destroying loader 0 resets it. The adapter then reports no rows and calls onChanged, so
		// the RecyclerView drops the old rows.
		assertEquals(0, adapter.getItemCount());
		assertTrue(changed[0]);
	}

	@Test
	public void deleteRemovesTheRowAndItsLocalFile() {
		syncLocal(501);
		final Application app = openList();
		// A local copy of 101 exists before the delete.
		assertTrue(C.getContentFileFor(device, 101, "txt", false).exists());

		// Calls the swipe callback directly, as a left swipe on the row would.
		app.new DocumentsFlatItemTouchHelper().onSwiped(row(app, "Rapport annuel.txt"), ItemTouchHelper.LEFT);
		// Idling shows the confirmation, which is an androidx AlertDialog, unlike the framework
		// dialogs used elsewhere in the file.
		shadowOf(Looper.getMainLooper()).idle();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The list may reload between the row's delete and its folder's
		Host.waitFor(() -> rows(app).equals(Arrays.asList("Procedure qualite.txt")) && !C.getContentDirFor(device, 101).exists());
		// Only 104 remains in the provider.
		assertEquals(Arrays.asList(104), localIds());
	}

	@Test
	public void purgeOlderThanTenDaysThenAll() {
		syncLocal(501);
		final ContentValues elevenDaysAgo = new ContentValues();
		// last_sync_time is in seconds, and 11 * 24 * 3600 = 950400 s back from now is past a
		// ten-day span of 864000 s.
		elevenDaysAgo.put("last_sync_time", System.currentTimeMillis() / 1000L - 11 * 24 * 3600);
		device.getContentResolver().update(ContentUris.withAppendedId(GedContract.Documents.CONTENT_URI, 101), elevenDaysAgo, null, null);
		final Application app = openList();

		app.findViewById(R.id.delete).performClick();
		// The neutral button chooses the older-than-ten-days purge, which runs in the GedService
		// the screen starts.
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		runService(started(app));
		Host.waitFor(() -> localIds().equals(Arrays.asList(104)));
		// Only 101's folder is removed, since 104 was synced just now.
		assertFalse(C.getContentDirFor(device, 101).exists());
		assertTrue(C.getContentDirFor(device, 104).exists());

		// "Tous" purges what was synced before the current second
		final ContentValues aSecondAgo = new ContentValues();
		// Now minus 1 s lies before the current second, so "Tous" takes 104 as well.
		aSecondAgo.put("last_sync_time", System.currentTimeMillis() / 1000L - 1);
		device.getContentResolver().update(ContentUris.withAppendedId(GedContract.Documents.CONTENT_URI, 104), aSecondAgo, null, null);
		app.findViewById(R.id.delete).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runService(started(app));
		Host.waitFor(() -> localIds().isEmpty());
		assertFalse(C.getContentDirFor(device, 104).exists());
	}

	@Test
	public void syncByCriteria() {
		final Application app = openList();
		app.findViewById(R.id.sync).performClick();
		final AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.identiteId)).setText("502");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runService(started(app));

		// The downloads are queued 100 ms later on the service's thread: the clock moves on
		Host.waitFor(() -> later() && C.getContentFileFor(device, 102, "txt", false).exists()
				&& C.getContentFileFor(device, 106, "", false).exists());
		// Identity 502 brings 102 and 106, and 106's file has an empty extension.
		assertEquals(Arrays.asList(102, 106), localIds());
		Host.waitFor(() -> rows(app).equals(Arrays.asList("Fiche de soins.txt", "LISEZMOI.nil")));
	}

	@Test
	public void syncWithAnIdAboveTheIntRangeStartsNothing() {
		final Application app = openList();
		app.findViewById(R.id.sync).performClick();
		final AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.identiteId)).setText("3000000000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 3000000000 exceeds Integer.MAX_VALUE (2147483647), so no service is started and started
		// returns null.
		assertNull(started(app));
	}

	@Test
	public void syncStopsTheServiceOnceTheDownloadsEnd() {
		// The sync intent starts the service directly, without going through the screen.
		final GedService service = Robolectric.buildService(GedService.class,
				GedContract.createSyncIntent(device, null, 502, null, null)).create().startCommand(0, 1).get();
		// Waits until the service has called stopSelf after its downloads.
		Host.waitFor(() -> later() && shadowOf(service).isStoppedBySelf());
		assertTrue(C.getContentFileFor(device, 106, "", false).exists());
	}

	@Test
	public void syncByClassementKeepsTheIdentitysDocumentsOutsideIt() {
		syncLocal(502);
		// Document 106 moves to classement 21, outside the classement 20 synced below.
		idWeb.store().find("ged", 106).put("classementId", 21);
		// while a newer version replaces 102
		idWeb.store().add("ged", idWeb.store().find("ged", 102).deepCopy().put("id", 107).put("serie", 102));
		// Syncs identity 502 with classement 20.
		final GedService service = Robolectric.buildService(GedService.class,
				GedContract.createSyncIntent(device, null, 502, 20, null)).create().startCommand(0, 1).get();
		Host.waitFor(() -> later() && shadowOf(service).isStoppedBySelf());

		// 106 is kept even though it lies outside classement 20, and 107 takes the place of 102 in
		// series 102.
		assertEquals(Arrays.asList(106, 107), localIds());
		assertTrue(C.getContentFileFor(device, 106, "", false).exists());
	}

	@Test
	public void openADocumentFromAnotherModule() throws Exception {
		// A view request, built as another module would build it, for "Fiche de soins.txt" of
		// identity 502.
		final Intent view = GedContract.createViewIntent(device, "Fiche de soins.txt", 502, 20, 7001, true);
		final GedActivity ged = Robolectric.buildActivity(GedActivity.class, view).setup().get();
		// GedActivity finishes once it has started the viewer.
		Host.waitFor(ged::isFinishing);

		final Intent viewer = shadowOf(ged).getNextStartedActivity();
		assertEquals("content://ch.idinfo.android.core2.gedfile/repo/102/102.txt", viewer.getDataString());
		assertEquals(idWeb.store().find("ged", 102).path("content").asText(), read(viewer));
		assertEquals(Arrays.asList(102), localIds());
	}

	@Test
	public void aCopyThatCannotBeWrittenIsToldAndTheSyncGoesOn() {
		final File copy = C.getContentFileFor(device, 102, "txt", true);
		// A directory at the copy's path makes writing the file fail.
		assertTrue(copy.mkdir());
		final Intent view = GedContract.createViewIntent(device, "Fiche de soins.txt", 502, 20, 7001, true);
		final GedActivity ged = Robolectric.buildActivity(GedActivity.class, view).setup().get();
		Host.waitFor(ged::isFinishing);

		// The toast carries the document id and the failure message, which is the path followed by
		// "(Is a directory)" as Java's file stream reports it.
		assertEquals(device.getString(R.string.ImpossibleDeCopierLeDocumentX0X1, 102, copy + " (Is a directory)"),
				ShadowToast.getTextOfLatestToast());
		// The document row is kept even though the copy failed.
		assertEquals(Arrays.asList(102), localIds());
	}

	@Test
	public void aCopyCutShortIsFetchedAgainByTheNextSync() throws Exception {
		// The disk is full while the copy is written
		final File copy = C.getContentFileFor(device, 102, "txt", true);
		// Writes through a link to /dev/full fail with no space left on the device.
		java.nio.file.Files.createSymbolicLink(copy.toPath(), new File("/dev/full").toPath());
		syncLocal(502);
		// NOFOLLOW_LINKS checks the link itself, showing that the cut-short copy was removed.
		assertFalse(java.nio.file.Files.exists(copy.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));

		// The next sync finds no copy and writes the full content.
		syncLocal(502);
		assertEquals(idWeb.store().find("ged", 102).path("content").asText(),
				new String(java.nio.file.Files.readAllBytes(copy.toPath()), java.nio.charset.StandardCharsets.UTF_8));
	}
}
