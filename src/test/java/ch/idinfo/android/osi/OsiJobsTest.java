/*
 * Runs the osi module's jobs end to end under Robolectric. Screens are opened with their intents,
 * data comes from a sync against the stub server, and results are checked in the local database,
 * the stub's stores, notifications and started intents. Most tests begin with syncAll so that
 * tasks, patients and prestations already exist locally. The helpers here consume the next started
 * activity, count and close cursors, map a server task id to its local row, fetch posted
 * notifications, and find the list fragments nested in OsidataActivity's pages.
 */
package ch.idinfo.android.osi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ch.idinfo.android.Host;
import ch.idinfo.android.osi.activity.HistoMvtActivity;
import ch.idinfo.android.osi.activity.NoteListActivity;
import ch.idinfo.android.osi.activity.PlanifDetActivity;
import ch.idinfo.android.osi.activity.PlanifDetSaisieActivity;
import ch.idinfo.android.osi.activity.PlanifListActivity;
import ch.idinfo.android.osi.activity.PrestationIniDetActivity;
import ch.idinfo.android.osi.activity.PrestationIniListActivity;
import ch.idinfo.android.osi.activity.SaisieActivity;
import ch.idinfo.android.osi.donneesbase.OsidataActivity;
import ch.idinfo.android.osi.donneesbase.PatientDetActivity;
import ch.idinfo.android.osi.donneesbase.PatientListFragment;
import ch.idinfo.android.osi.donneesbase.employe.EmployeListFragment;

/** One test a job of the osi module, from its screens as the launcher and the host open them. */
@RunWith(RobolectricTestRunner.class)
public class OsiJobsTest extends OsiTestBase {

	/**
	 * Takes the next started activity from the application's queue, so each call consumes one
	 * intent; it returns null when none remain.
	 */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Returns the row count and closes the cursor in finally, so a caller can pass a query in
	 * directly.
	 */
	static int count(Cursor c) {
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Maps a server task id to its local _id through the serverId column and uses the first row
	 * found.
	 */
	int tacheLocalId(int serverId) {
		try (Cursor c = db().getTacheList(new String[]{"_id"}, "serverId=" + serverId, null, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/**
	 * Returns the notification posted under this id, as the shadow notification manager keeps it.
	 */
	Notification notification(int id) {
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	/** A movement of 110 "Soins de base" for Rochat entered in SaisieActivity and saved. */
	void enterMovement() {
		// The prestation and patient role extras preset the entry, so OK is already enabled. The
		// test waits until the activity is finishing instead of assuming the click finishes it at
		// once.
		final SaisieActivity saisie = open(SaisieActivity.class, intent(SaisieActivity.class)
				.putExtra("ch.idinfo.android.osi.PrestationId", 110).putExtra("ch.idinfo.android.osi.PatientRoleId", 501));
		final Button ok = saisie.findViewById(R.id.okButton);
		assertTrue(ok.isEnabled());
		ok.performClick();
		Host.waitFor(() -> saisie.isFinishing());
	}

	@Test
	public void planningListsTheDayAndPollingAsksForATaskSync() throws Exception {
		syncAll();
		((ObjectNode) idWeb.store().list("osiPlanifModifiee").get(0)).put("modifiee", true);

		// The stub's modifiee flag is raised before the planning opens. The day is expected to
		// list four rows in time order, after which polling clears the flag and requests a sync of
		// tasks only.
		final List<String> rows = rows(day(openPlanning()));
		assertEquals(4, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("08:00 - 08:45") && rows.get(0).contains("Rochat Hélène"));
		assertTrue(rows.get(1), rows.get(1).contains("10:00 - 10:30") && rows.get(1).contains("Berclaz Louis"));
		assertTrue(rows.get(2), rows.get(2).contains("Colloque"));

		// Polling runs in the background, so the test waits until the stub sees the flag reset
		// before reading the requested extras.
		Host.waitFor(() -> !idWeb.store().list("osiPlanifModifiee").get(0).path("modifiee").asBoolean());
		final Bundle requested = OsiDevice.requested(account);
		assertTrue(requested.getBoolean("taches"));
		assertFalse(requested.getBoolean("mvt"));
	}

	@Test
	public void shortcutOpensTheEntryOfItsPrestation() throws Exception {
		syncAll();
		// button1 of the planning is a shortcut. The SaisieActivity intent it starts carries
		// prestation 101, whose reference and label then fill the entry field.
		openPlanning().findViewById(R.id.button1).performClick();

		final Intent shortcut = next();
		assertEquals(SaisieActivity.class.getName(), shortcut.getComponent().getClassName());
		assertEquals(101, shortcut.getIntExtra("ch.idinfo.android.osi.PrestationId", 0));
		final SaisieActivity saisie = open(SaisieActivity.class, shortcut);
		assertEquals("DEPL Déplacement", ((TextView) saisie.findViewById(R.id.refPrestationField)).getText().toString());
	}

	@Test
	public void manualSyncStoresTheDataAndTellsItsInfo() throws Exception {
		final PlanifListActivity planning = openPlanning();
		shadowOf(planning).clickMenuItem(R.id.menuSynchroniser);
		// The menu click only records a dialog id. OsiDevice.showDialog builds and shows the
		// dialog, and confirming it requests a manual sync whose extras are replayed through
		// SyncService below.
		final AlertDialog confirm = (AlertDialog) OsiDevice.showDialog(planning);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		final Bundle requested = OsiDevice.requested(account);
		assertTrue(requested.getBoolean("mvt") && requested.getBoolean("taches") && requested.getBoolean("patients")
				&& requested.getBoolean("prestations") && requested.getBoolean("employes"));
		// The sync runs to its end before returning, so the counts that follow reflect the stored
		// data: 5 tasks, 3 patients, 7 prestations, 2 employees and configuration 1.
		OsiDevice.sync(account, requested);

		assertEquals(5, count(db().getTacheList(new String[]{"_id"}, null, null, null)));
		assertEquals(3, count(db().getPatientList(new String[]{"_id"}, null, null, null)));
		assertEquals(7, count(db().getPrestationList(new String[]{"_id"}, null, null, null)));
		assertEquals(2, count(db().getEmployeList(new String[]{"_id"}, null, null, null)));
		assertEquals(1, db().getOsimobileConf().getId());
		// Notification 2 is expected to report completion, and the info dialog lists counts
		// labelled with the patients and movements strings.
		assertTrue(shadowOf(notification(2)).getContentText().toString().startsWith(planning.getString(R.string.Terminee)));

		shadowOf(planning).clickMenuItem(R.id.menuInfosSynchro);
		final String info = shadowOf((AlertDialog) OsiDevice.showDialog(planning)).getMessage().toString();
		assertTrue(info, info.contains(planning.getString(R.string.Patients) + ": ") && info.contains(planning.getString(R.string.Mouvement) + ": "));
	}

	@Test
	public void taskDetailShowsTheTaskAndStartsIt() throws Exception {
		syncAll();
		final ListView day = day(openPlanning());
		// Clicking the first row of the day opens the task detail.
		day.performItemClick(day.getAdapter().getView(0, null, day), 0, 0);
		final Intent detail = next();
		assertEquals(PlanifDetActivity.class.getName(), detail.getComponent().getClassName());

		final PlanifDetActivity det = open(PlanifDetActivity.class, detail);
		final String tache = ((TextView) det.findViewById(R.id.textView)).getText().toString();
		final String patient = ((TextView) det.findViewById(R.id.textViewPatient)).getText().toString();
		// The task text starts with the time range and the prestation, and the patient block
		// carries the name, reference, address and phone.
		assertTrue(tache, tache.startsWith("08:00 - 08:45\nSB Soins de base\n") && tache.contains("TP, PM"));
		assertTrue(patient, patient.contains("Rochat Hélène\n[P-1001]") && patient.contains("Chemin des Vignes 4") && patient.contains("027 321 45 67"));

		// button3 opens the patient's notes for role 501. button1 starts the task, opens the
		// per-prestation entry and requests a sync flagged tacheDemarree, which the test replays
		// so the stub records task 9001 as started.
		det.findViewById(R.id.button3).performClick();
		final Intent notes = next();
		assertEquals(NoteListActivity.class.getName(), notes.getComponent().getClassName());
		assertEquals(501, notes.getIntExtra("ch.idinfo.android.osi.PatientRoleId", 0));

		det.findViewById(R.id.button1).performClick();
		assertEquals(PlanifDetSaisieActivity.class.getName(), next().getComponent().getClassName());
		final Bundle started = OsiDevice.requested(account);
		assertTrue(started.getBoolean("tacheDemarree"));
		OsiDevice.sync(account, started);
		assertEquals(9001, idWeb.store().list("osiTachesDemarrees").get(0).path("tacheId").asInt());
	}

	@Test
	public void entryPerPrestationOfAStartedTask() throws Exception {
		syncAll();
		// This screen takes the local task id rather than the server id, hence tacheLocalId.
		final PlanifDetSaisieActivity saisies = open(PlanifDetSaisieActivity.class, intent(PlanifDetSaisieActivity.class)
				.putExtra("ch.idinfo.android.osi.TacheId", tacheLocalId(9001)));
		final ListFragment fragment = (ListFragment) saisies.getSupportFragmentManager().findFragmentById(R.id.list);
		final ListView list = fragment.getListView();
		final List<String> prestations = texts(list, R.id.prestationView);
		// Three rows are expected, the second with TP and the third with PM. Clicking row 1 starts
		// an entry for result with PlanifAddRai set, prestation 111 and the server id 9001,
		// although the screen was opened with the local id.
		assertEquals(3, prestations.size());
		assertTrue(prestations.toString(), prestations.get(1).contains("TP") && prestations.get(2).contains("PM"));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		final Intent entry = shadowOf(saisies).getNextStartedActivityForResult().intent;
		assertTrue(entry.getBooleanExtra("ch.idinfo.android.osi.PlanifAddRai", false));
		assertEquals(111, entry.getIntExtra("ch.idinfo.android.osi.PrestationId", 0));
		assertEquals(9001, entry.getIntExtra("ch.idinfo.android.osi.TacheId", 0));
	}

	@Test
	public void movementEntryIsSavedThenSentOnTheNextSync() throws Exception {
		syncAll();
		enterMovement();
		// Saving shows the MouvementCree toast, keeps one terminal movement locally and posts
		// ongoing notification 1 named after the prestation.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.MouvementCree), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(db().getAllMvtTerminals(new String[]{"_id"})));
		final Notification current = notification(1);
		assertEquals("Soins de base", shadowOf(current).getContentText().toString());
		assertTrue((current.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// The limit is the start of tomorrow, so today's movement falls within it. After the sync
		// the stub holds the movement with product 110 and patient role 501, the local copy is
		// gone, and osiImpressions counts one movement.
		OsiDevice.sync(account, OsiDevice.all(org.joda.time.LocalDate.now().plusDays(1).toDateTimeAtStartOfDay()
				.toString(org.joda.time.format.ISODateTimeFormat.dateTimeNoMillis())));
		final JsonNode sent = idWeb.store().list("osiMvts").get(0);
		assertEquals(110, sent.path("idProduit").asInt());
		assertEquals(501, sent.path("idRolePat").asInt());
		assertTrue(sent.path("statusUpdated").asBoolean());
		assertEquals(0, count(db().getAllMvtTerminals(new String[]{"_id"})));
		assertEquals(1, idWeb.store().list("osiImpressions").get(0).path("mouvements").asInt());
	}

	@Test
	public void historyEditsDeletesAndRestoresAMovement() throws Exception {
		syncAll();
		enterMovement();
		final HistoMvtActivity histo = open(HistoMvtActivity.class, intent(HistoMvtActivity.class));
		// The list is the ViewFlow's selected page; its item 0 is the patient header and item 1 is
		// the entered movement.
		final ListView list = (ListView) ((org.taptwo.android.widget.ViewFlow) histo.findViewById(R.id.viewflow)).getSelectedView();
		assertEquals("Rochat Hélène [P-1001]", list.getAdapter().getItem(0));
		final long mvtId;
		try (Cursor c = db().getAllMvtTerminals(new String[]{"_id"})) {
			c.moveToFirst();
			mvtId = c.getLong(0);
		}

		// The first long press and confirmation set status 9, and the second sets status 5.
		for (int status : new int[]{9, 5}) {
			list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, mvtId);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(status, db().getMvtTerminal(mvtId).getStatus());
		}

		// Clicking the movement opens SaisieActivity with its row id in MvtDetId. Choosing the
		// second cumul entry and pressing OK stores code cumul id 2.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, mvtId);
		final Intent edit = next();
		assertEquals(mvtId, edit.getLongExtra("ch.idinfo.android.osi.MvtDetId", 0));
		final SaisieActivity saisie = open(SaisieActivity.class, edit);
		((android.widget.Spinner) saisie.findViewById(R.id.cumulField)).setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		saisie.findViewById(R.id.okButton).performClick();
		assertEquals(Integer.valueOf(2), db().getMvtTerminal(mvtId).getCodeCumulId());
	}

	@Test
	public void notesOfThePatient() throws Exception {
		syncAll();
		final NoteListActivity notes = open(NoteListActivity.class, intent(NoteListActivity.class)
				.putExtra("ch.idinfo.android.osi.PatientRoleId", 501).putExtra("ch.idinfo.android.osi.NomPrenom", "Rochat Hélène"));
		// The name shown comes from the intent extra, and the notes are expected in this order.
		assertEquals("Rochat Hélène", ((TextView) notes.findViewById(R.id.nomPrenom)).getText().toString());
		assertEquals(Arrays.asList("Allergie", "Accès"), texts(notes.getListView(), R.id.titreNote));
	}

	@Test
	public void initialPrestationsOfATask() throws Exception {
		syncAll();
		final PrestationIniListActivity inis = open(PrestationIniListActivity.class, intent(PrestationIniListActivity.class)
				.putExtra("ch.idinfo.android.osi.TacheId", tacheLocalId(9001)));
		final ListView list = inis.getListView();
		// Two initial prestations are expected. The context menu is opened on the first row, and
		// its item is then selected directly with a RoboMenuItem, which leads to a detail screen
		// showing TP and a value of 20.
		assertEquals(2, list.getAdapter().getCount());
		list.showContextMenuForChild(list.getAdapter().getView(0, null, list));
		inis.openContextMenu(list);
		assertTrue(inis.onContextItemSelected(new RoboMenuItem(R.id.menuDetailPrestation)));
		final PrestationIniDetActivity det = open(PrestationIniDetActivity.class, next());
		assertEquals("TP Toilette partielle", ((TextView) det.findViewById(R.id.prestationField)).getText().toString());
		assertTrue(texts(det.getListView(), R.id.value).contains("20"));
	}

	@Test
	public void baseDataPagesSearchAndPatientDetail() throws Exception {
		syncAll();
		final OsidataActivity data = open(OsidataActivity.class, intent(OsidataActivity.class));
		final ViewPager pager = data.findViewById(R.id.pager);
		// The pager must title its four pages Patients, Collaborateurs, Prestations and Labels, in
		// that order.
		for (int i = 0; i < 4; i++) {
			assertEquals(data.getString(new int[]{R.string.Patients, R.string.Collaborateurs, R.string.Prestations, R.string.Labels}[i]),
					pager.getAdapter().getPageTitle(i));
		}
		// Idling lets the pages' fragments attach before findPatientList searches their children.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final PatientListFragment patients = findPatientList(data);
		assertEquals(Arrays.asList("Berclaz Louis", "Rochat Hélène", "Zufferey Anne"), texts(patients.getListView(), R.id.nomPrenom));
		((SearchView) shadowOf(data).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("Roc", true);
		// Submitting the search query filters the patient list down to the matching name.
		assertEquals(Arrays.asList("Rochat Hélène"), texts(patients.getListView(), R.id.nomPrenom));

		final ListView list = patients.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		final PatientDetActivity det = open(PatientDetActivity.class, next());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final ListView items = ((ListFragment) det.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
		final List<String> values = texts(items, R.id.value);
		for (String[] row : new String[][]{{"Chemin des Vignes 4", Intent.ACTION_VIEW}, {"027 321 45 67", Intent.ACTION_DIAL},
				{"helene.rochat@example.ch", Intent.ACTION_SEND}}) {
			// A value may equal the expected text or only begin with it, so exact indexOf is tried
			// first and indexStarting second. Each click must start its action: view for the
			// address, dial for the phone and send for the e-mail.
			final int i = values.indexOf(row[0]) >= 0 ? values.indexOf(row[0]) : indexStarting(values, row[0]);
			items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
			assertEquals(row[0], row[1], next().getAction());
		}
	}

	@Test
	public void employeeDetailOpensTheMailApp() throws Exception {
		final ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		final IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
		// A mail activity filtered for ACTION_SEND with text/plain is registered, and
		// checkActivities makes starting an intent with no matching activity throw. The send below
		// therefore needs this receiver.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		syncAll();
		final OsidataActivity data = open(OsidataActivity.class, intent(OsidataActivity.class));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final EmployeListFragment employes = (EmployeListFragment) find(data, EmployeListFragment.class);
		final ListView list = employes.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		// Clicking an employee fills the employe_det fragment, and clicking its e-mail row must
		// start ACTION_SEND.
		final ListView items = ((ListFragment) employes.getFragmentManager().findFragmentById(R.id.employe_det)).getListView();
		final int i = texts(items, R.id.value).indexOf("marie.favre@example.ch");
		items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		assertEquals(Intent.ACTION_SEND, next().getAction());
	}

	/**
	 * Returns the index of the first non-null value that starts with start, and fails the test,
	 * showing the list, when no value does.
	 */
	static int indexStarting(List<String> values, String start) {
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) != null && values.get(i).startsWith(start)) {
				return i;
			}
		}
		throw new AssertionError(start + " not in " + values);
	}

	static PatientListFragment findPatientList(OsidataActivity data) {
		return (PatientListFragment) find(data, PatientListFragment.class);
	}

	/**
	 * Returns the first child fragment of the type, searching one level below each fragment of the
	 * activity's manager. Those top-level fragments are not matched themselves. Fails the test
	 * when no child matches.
	 */
	static androidx.fragment.app.Fragment find(OsidataActivity data, Class<?> type) {
		for (androidx.fragment.app.Fragment page : data.getSupportFragmentManager().getFragments()) {
			for (androidx.fragment.app.Fragment child : page.getChildFragmentManager().getFragments()) {
				if (type.isInstance(child)) {
					return child;
				}
			}
		}
		throw new AssertionError("No " + type.getSimpleName());
	}
}
