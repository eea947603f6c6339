/*
 * Exercises the GED documents content provider and the IdWebRestSync class that fills it, against
 * an IdWebStub server started for each test. setUp starts the stub and signs in, so AuthUtils
 * holds a server URI and credentials before any sync runs; tearDown stops the stub. One test works
 * the provider directly through item URIs and checks which calls it refuses. The other drives
 * documentFor through unchanged, changed, deleted and superseded documents, reading the provider
 * back through localIds after each step.
 */
package ch.idinfo.android.ged.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import ch.idinfo.android.Host;
import ch.idinfo.android.ged.C;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.provider.GedContract.Documents;
import ch.idinfo.idweb.stub.IdWebStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GED's provider, and the sync rules that fill it from the server (ged.provider.IdWebRestSync). */
@RunWith(RobolectricTestRunner.class)
public class GedProviderTest {
	private IdWebStub idWeb;
	private final android.app.Application device = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = device.getContentResolver();

	@Before
	public void setUp() throws Exception {
		// Order matters here: the stub must be running before signIn can return an account, and
		// initServerUriAndCredentialsFromAccount must run before any sync call needs the server
		// URI.
		idWeb = Host.start();
		AuthUtils.initServerUriAndCredentialsFromAccount(device, Host.signIn(idWeb));
	}

	@After
	public void tearDown() {
		idWeb.stop();
	}

	/**
	 * Collects every document row id in ascending order, sorted by _id, so a test can compare it
	 * with a fixed list; an empty table gives an empty list.
	 */
	private List<Integer> localIds() {
		final List<Integer> ids = new ArrayList<>();
		try (Cursor c = resolver.query(Documents.CONTENT_URI, new String[]{"_id"}, null, null, "_id")) {
			while (c.moveToNext()) {
				ids.add(c.getInt(0));
			}
		}
		return ids;
	}

	@Test
	public void documentsByIdOnly() {
		final ContentValues values = new ContentValues();
		values.put("_id", 7);
		values.put("nom", "Plan");
		values.put("extension", "pdf");
		values.put("filesize", 12);
		values.put("checksum", "0042");
		values.put("last_modified_time", 1);
		values.put("last_sync_time", 1);
		// The row is inserted with an explicit _id, so the provider is expected to return the item
		// URI for that id rather than a generated one.
		final Uri plan = resolver.insert(Documents.CONTENT_URI, values);
		assertEquals(ContentUris.withAppendedId(Documents.CONTENT_URI, 7), plan);
		try (Cursor c = resolver.query(plan, new String[]{"nom", "checksum"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Plan", c.getString(0));
			assertEquals("0042", c.getString(1));
		}

		final ContentValues nom = new ContentValues();
		nom.put("nom", "Plan v2");
		assertEquals(1, resolver.update(plan, nom, null, null));
		// Each call below must throw: a selection on an item URI, an update or a delete on the
		// whole collection, and a projection naming classement_id. Either exception type passes.
		// fail() throws an AssertionError, which the catch does not take, so any call that goes
		// through fails the test.
		for (Runnable refused : new Runnable[]{
				() -> resolver.update(plan, nom, "nom = ?", new String[]{"Plan"}),
				() -> resolver.update(Documents.CONTENT_URI, nom, null, null),
				() -> resolver.delete(Documents.CONTENT_URI, null, null),
				() -> resolver.query(Documents.CONTENT_URI, new String[]{"classement_id"}, null, null, null)}) {
			try {
				refused.run();
				fail();
			} catch (IllegalArgumentException | IllegalAccessError expected) {
			}
		}
		// A delete by item URI removes exactly one row and leaves the table empty.
		assertEquals(1, resolver.delete(plan, null, null));
		assertEquals(Arrays.asList(), localIds());
	}

	@Test
	public void syncKeepsUpToDateCopiesAndFollowsTheServer() throws Exception {
		final IdWebRestSync sync = new IdWebRestSync(device, null);
		// The first call stores 102 and 106 and downloads the content file of 106. mUpdate is
		// expected to be null on this first fetch, as opposed to false on the repeat that follows.
		SparseArray<IdWebRestSync.DocumentHandlerForSync> results = sync.documentFor(null, 502, null, null, true);
		assertNull(results.get(102).mUpdate);
		assertEquals(Arrays.asList(102, 106), localIds());
		assertTrue(C.getContentFileFor(device, 106, "", false).exists());

		// Unchanged on the server: neither rewritten nor downloaded again, by name without extension too
		results = sync.documentFor(null, 502, null, null, true);
		assertFalse(results.get(102).mUpdate);
		assertFalse(results.get(102).mDirty);
		results = sync.documentFor("LISEZMOI", null, null, null, true);
		assertEquals(1, results.size());
		assertFalse(results.get(106).mDirty);

		// Changed on the server: rewritten and downloaded again
		idWeb.store().find("ged", 102).put("content", "Fiche de soins v2\n").put("dateMutation", "2024-07-01T08:00:00Z");
		// The stub's content and dateMutation were just edited, and this call must treat that as a
		// change: mUpdate becomes true and the new text is written to the local txt file.
		results = sync.documentFor(null, 502, null, null, true);
		assertTrue(results.get(102).mUpdate);
		assertEquals("Fiche de soins v2\n", new String(Files.readAllBytes(C.getContentFileFor(device, 102, "txt", false).toPath()), StandardCharsets.UTF_8));

		// Gone from the server: gone locally
		idWeb.store().remove("ged", 106);
		// This call passes false as the last flag; the test expects 106 to be removed locally once
		// the server no longer has it.
		sync.documentFor(null, 502, null, null, false);
		assertEquals(Arrays.asList(102), localIds());

		// A document replaced by a newer version
		assertEquals(Integer.valueOf(104), sync.documentFor(103));
		assertEquals(Arrays.asList(102, 104), localIds());
		assertFalse(sync.newVersionAvailable(104));
		assertTrue(sync.newVersionAvailable(103));
	}
}
