/*
 * Drives the sync adapter and the incomplete-bon screen against the idWeb store. The first test
 * calls WorkSyncService.Adapter.onPerformSync directly, so each sync runs to its end on the test
 * thread. Its first run fetches order 1801; a local status change and a complete bon are then
 * made, and the second run must push both to the store. The second test loads a client and a
 * dossier, adds an incomplete bon, and checks that a fresh launch opens the incomplete-bon list,
 * shows the dossier, opens the detail and closes once none is left.
 */
package ch.idinfo.android.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.idinfo.android.Host;
import ch.idinfo.android.work.bon.BonDetailActivity;
import ch.idinfo.android.work.bon.BonNotCompleteListActivity;
import ch.idinfo.android.work.provider.IdWebRestSync;
import ch.idinfo.android.work.provider.WorkContract;
import ch.idinfo.android.work.provider.WorkSyncService;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends WorkTestBase {

	@Test
	public void theSyncAdapterSendsCompleteBonsAndStatusesThenFetchesTheOrders() {
		startWork(1501);
		// The host finds the adapter by the manifest
		final List<ResolveInfo> adapters = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentServices(new Intent("android.content.SyncAdapter").setPackage("ch.idinfo.android.core2"), 0);
		// This only checks that the manifest declares WorkSyncService for the sync-adapter action;
		// the adapter below is built directly, not through this lookup.
		assertTrue(adapters.stream().anyMatch(adapter -> WorkSyncService.class.getName().equals(adapter.serviceInfo.name)));
		final WorkSyncService service = Robolectric.buildService(WorkSyncService.class).create().get();
		final WorkSyncService.Adapter adapter = new WorkSyncService.Adapter(service);

		adapter.onPerformSync(account, new Bundle(), WorkContract.AUTHORITY, null, new SyncResult());
		assertEquals(1, count(WorkContract.Ordres.CONTENT_URI, "_id = 1801"));

		// The order started here, a complete bon of it not sent yet
		resolver.update(ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, 1801), values("status", 5), null, null);
		final long now = System.currentTimeMillis();
		// The bon spans the hour before now (3600000 ms); complete_since is set and sync_time is
		// not, which the check after the sync relies on.
		resolver.insert(WorkContract.Bons.CONTENT_URI, values("ordre_id", 1801, "date_debut", now - 3600000, "date_fin", now,
				"intervention", 1, "complete_since", now - 1));
		adapter.onPerformSync(account, new Bundle(), WorkContract.AUTHORITY, null, new SyncResult());

		assertEquals(5, idWeb.store().find("workOrdres", 1801).path("status").asInt());
		assertEquals(1, idWeb.store().list("workBons").size());
		assertEquals("BT-00101", idWeb.store().list("workBons").get(0).path("numero").asText());
		// No local bon is left without sync_time once the second run has sent it.
		assertEquals(0, count(WorkContract.Bons.CONTENT_URI, "sync_time is null"));
		assertEquals(2, idWeb.store().list("syncs").size());
	}

	@Test
	public void incompleteBonsOpenFirstAtStartAndShowTheirDossier() {
		startWork(1501);
		final IdWebRestSync sync = new IdWebRestSync(RuntimeEnvironment.getApplication(), null);
		sync.clientsFor("boulangerie");
		sync.dossiersFor(501);
		final long now = System.currentTimeMillis();
		// A bon of a dossier, its number reserved, not complete
		final android.net.Uri bon = resolver.insert(WorkContract.Bons.CONTENT_URI, values("dossier_id", 901, "numero", "BT-00077", "date_debut", now - 3600000, "date_fin", now));

		final Application app = Robolectric.buildActivity(Application.class, launcherIntent()).setup().get();
		// The test requires the first activity that the launch starts for a result to be the
		// incomplete-bon list.
		final BonNotCompleteListActivity list = open(BonNotCompleteListActivity.class, shadowOf(app).getNextStartedActivityForResult().intent);
		final AbsListView bons = list.findViewById(android.R.id.list);
		Host.waitFor(() -> bons.getAdapter() != null && bons.getAdapter().getCount() == 1);
		final String lines = ((TextView) bons.getAdapter().getView(0, null, bons).findViewById(android.R.id.text2)).getText().toString();
		// The text is passed as the failure message; startsWith lets the row carry further lines
		// after the client, dossier number and title.
		assertTrue(lines, lines.startsWith("Boulangerie Favre SA\nD-2024-001\nRénovation du four"));
		click(bons, 0);
		assertEquals(BonDetailActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// Once none is left the list closes
		resolver.update(bon, values("complete_since", now), null, null);
		Host.waitFor(list::isFinishing);
	}
}
