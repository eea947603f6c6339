/*
 * Covers the order workflow: orders come from the fake server with a notification each, and
 * opening, starting, stopping, refusing and terminating them moves their status column through the
 * values these tests assert (4 when opened, 5 when running, 1 refused, 6 terminated). Status
 * changes are made through the detail screen's menu and confirmation dialogs, then a sync pushes
 * them to the server store. Two shorter tests check that a rotation during loading still yields
 * the menu, and that the running-order notification, posted under id 1 without a tag, survives the
 * new-order notification of order 1.
 */
package ch.idinfo.android.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ch.idinfo.android.Host;
import ch.idinfo.android.work.ordre.OrdreDetailActivity;
import ch.idinfo.android.work.provider.WorkContract;

@RunWith(RobolectricTestRunner.class)
public class OrdreTest extends WorkTestBase {

	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Reads the status column through the order's item URI; values come back as strings, hence the
	 * comparisons with "4" and the like.
	 */
	private String status(int ordreId) {
		return rows(ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, ordreId), new String[] {"status"}, null).get(0).get(0);
	}

	/**
	 * Idling first lets the dialog appear; idling after lets the positive action's update finish
	 * before the caller asserts.
	 */
	private static void confirm() {
		idle();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void newOrdersAreNotifiedThenStartedStoppedRefusedTerminatedAndTheirStatusSent() {
		// An order planned but not yet transmitted (status 2) is listed too
		idWeb.store().add("workOrdres", idWeb.store().find("workOrdres", 1802).deepCopy()
				.put("id", 1804).put("status", 2).put("numero", "OT-0004"));
		final Application app = startWork(0);
		((ViewPager) app.findViewById(R.id.pager)).setCurrentItem(2);
		idle();
		final ListFragment ordres = page(app.getSupportFragmentManager(), R.id.pager, 2);
		Host.waitFor(() -> ordres.getListAdapter().getCount() == 3);
		assertEquals(Arrays.asList("OT-0001 Réparation du four", "OT-0002 Contrôle du pont", "OT-0004 Contrôle du pont"),
				texts(ordres.getListView()));
		// Each new order is notified; its products and planned tasks came with it
		assertEquals(3, shadowOf(notifications()).getAllNotifications().size());
		// New-order notifications are tagged "ordre" with the order id as notification id.
		final Notification notification = shadowOf(notifications()).getNotification("ordre", 1801);
		assertEquals("OT-0001 Réparation du four", shadowOf(notification).getContentTitle().toString());
		assertEquals(ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, 1801),
				shadowOf(notification.contentIntent).getSavedIntent().getData());
		assertEquals(Arrays.asList(Arrays.asList("1901", "20", "0")), rows(WorkContract.OrdreProduits.CONTENT_URI,
				new String[] {"_id", "quantite", "complementaire"}, "ordre_id = 1801"));
		assertEquals(Arrays.asList(Arrays.asList("1101", "5400")), rows(WorkContract.OrdreTaches.CONTENT_URI,
				new String[] {"tache_id", "duree_prevue"}, "ordre_id = 1801"));

		// Opening the new order marks it seen and drops its notification
		click(ordres.getListView(), 0);
		assertEquals("4", status(1801));
		assertNull(shadowOf(notifications()).getNotification("ordre", 1801));
		final OrdreDetailActivity detail = next(app, OrdreDetailActivity.class);
		assertEquals("OT-0001 Réparation du four", detail.getTitle().toString());
		idle();

		shadowOf(detail).clickMenuItem(R.id.start);
		assertEquals("5", status(1801));
		// The running order is shown in its own notification, id 1 with no tag.
		assertNotNull(shadowOf(notifications()).getNotification(1));
		// One order only may run at a time
		assertEquals(1, count(WorkContract.Ordres.CONTENT_URI, "status = 5 and date_demarrage is not null"));

		shadowOf(detail).clickMenuItem(R.id.stop);
		confirm();
		assertEquals("4", status(1801));
		// Confirming the stop returns the order to 4 and removes the running notification.
		assertNull(shadowOf(notifications()).getNotification(1));

		// Without a bon, terminating refuses the order; with one, it ends it
		shadowOf(detail).clickMenuItem(R.id.terminate);
		idle();
		// With no bon on the order, the positive button offers to refuse it.
		assertEquals("Refuser", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		confirm();
		assertEquals("1", status(1801));
		// A bon sent for the other order, as BonDetailFragmentDialog leaves it
		final long now = System.currentTimeMillis();
		// A bon row plus bon_count 1 on order 1802 reproduce what the bon dialog leaves, so
		// terminating takes the ending branch.
		resolver.insert(WorkContract.Bons.CONTENT_URI, values("ordre_id", 1802, "date_debut", now, "date_fin", now, "complete_since", now, "sync_time", now));
		resolver.update(ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, 1802), values("bon_count", 1), null, null);
		final OrdreDetailActivity other = open(OrdreDetailActivity.class, new android.content.Intent(app, OrdreDetailActivity.class).putExtra("ordreId", 1802));
		idle();
		shadowOf(other).clickMenuItem(R.id.terminate);
		confirm();
		assertEquals("6", status(1802));

		// The orders' sync sends the statuses; the server no longer gives the closed orders
		shadowOf(app).clickMenuItem(R.id.sync);
		final android.app.Dialog progress = ShadowDialog.getLatestDialog();
		// The sync runs in the background; waiting on 1802's server status ensures the upload has
		// happened before the other statuses are checked.
		Host.waitFor(() -> idWeb.store().find("workOrdres", 1802).path("status").asInt() == 6);
		assertEquals(1, idWeb.store().find("workOrdres", 1801).path("status").asInt());
		assertEquals(2, idWeb.store().find("workOrdres", 1804).path("status").asInt());
		// Once the sync has ended, the open order alone is listed
		Host.waitFor(() -> !progress.isShowing() && ordres.getListAdapter().getCount() == 1);
		assertEquals(Arrays.asList("OT-0004 Contrôle du pont"), texts(ordres.getListView()));
		// The order with a bon stays
		assertFalse(rows(WorkContract.Ordres.CONTENT_URI, new String[] {"_id"}, "_id = 1802").isEmpty());
	}

	@Test
	public void anOrderTurnedWhileLoadingShowsItsMenuOnceTurned() {
		resolver.insert(WorkContract.Ordres.CONTENT_URI, values("_id", 1, "status", 3, "numero", "OT-0001", "libelle", "Four"));
		// The device turns while the order still loads
		final Runnable loads = Host.holdTasks();
		final ActivityController<OrdreDetailActivity> controller = Robolectric.buildActivity(OrdreDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrdreDetailActivity.class).putExtra("ordreId", 1)).setup();
		controller.recreate();
		loads.run();
		// The start item must appear on the recreated activity's toolbar, not only on the one that
		// began the load.
		assertNotNull(((Toolbar) controller.get().findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.start));
	}

	@Test
	public void aNewOrderNumberedOneLeavesTheRunningOrderNotification() {
		final Context context = RuntimeEnvironment.getApplication();
		resolver.insert(WorkContract.Ordres.CONTENT_URI, values("_id", 1, "status", 3, "numero", "OT-0001", "libelle", "Four"));
		resolver.insert(WorkContract.Ordres.CONTENT_URI, values("_id", 2, "status", 5, "numero", "OT-0002", "libelle", "Pont"));
		// Order 2 is running, so notification 1 shows it; order 1's id collides with that
		// notification id.
		Notifs.startOrdre(context, ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, 2));
		Notifs.newOrdre(context, ContentUris.withAppendedId(WorkContract.Ordres.CONTENT_URI, 1));
		assertEquals("OT-0002 Pont", shadowOf(shadowOf(notifications()).getNotification(1)).getContentTitle().toString());
		Notifs.readOrdre(context, 1);
		// Reading order 1 cancels only its tagged notification, leaving the untagged running-order
		// one in place.
		assertNotNull(shadowOf(notifications()).getNotification(1));
	}
}
