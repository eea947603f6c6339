/*
 * Robolectric tests of the osi module that sync the signed-in account against the server store in
 * `idWeb`, then check the local database, the content provider and the entry screens. Each test
 * inherits OsiTestBase's setup, usually runs syncAll, then changes either the server's JSON lists
 * or local rows and checks the result through db(), the content resolver or activities started
 * with open(). The helpers count, tacheLocalId, removeFromServer, pickDirect, pickDate and saved
 * read or drive the state that several tests share. Activities and Database handles opened through
 * the base class are closed by its tearDown.
 */
package ch.idinfo.android.osi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ch.idinfo.android.lib.ui.widget.QuickActionIcon;
import ch.idinfo.android.osi.activity.LabelsView;
import ch.idinfo.android.osi.activity.PlanifDetActivity;
import ch.idinfo.android.osi.activity.PlanifDetSaisieActivity;
import ch.idinfo.android.osi.activity.SaisieActivity;
import ch.idinfo.android.osi.db.Database;
import ch.idinfo.android.osi.provider.PatientContract;

/** The rules the jobs rest on: the sync's reconciliation, the provider, and the edge cases. */
@RunWith(RobolectricTestRunner.class)
public class OsiRulesTest extends OsiTestBase {

	/**
	 * Runs SELECT count(*) on the table name, which is concatenated into the SQL, so it must be a
	 * bare table name. count(*) always yields one row, so moveToFirst needs no check.
	 * Try-with-resources closes the cursor.
	 */
	int count(String table) {
		try (Cursor c = db().getReadableDatabase().rawQuery("SELECT count(*) FROM " + table, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/**
	 * Maps a server task id to its local _id through a serverId filter. It returns 0 when no local
	 * row matches, which lets the reconciliation test check that a task was deleted.
	 */
	int tacheLocalId(int serverId) {
		try (Cursor c = db().getTacheList(new String[]{"_id"}, "serverId=" + serverId, null, null)) {
			return c.moveToFirst() ? c.getInt(0) : 0;
		}
	}

	/**
	 * Removes the first record of the named server list whose field equals the value. It edits the
	 * store's ArrayNode in place, so the next sync no longer sees the record. Returning right
	 * after the removal avoids walking indexes that have shifted.
	 */
	void removeFromServer(String list, String field, int value) {
		final ArrayNode records = idWeb.store().list(list);
		for (int i = 0; i < records.size(); i++) {
			if (records.get(i).path(field).asInt() == value) {
				records.remove(i);
				return;
			}
		}
		// Reached only when nothing matched, so a wrong fixture id fails the test instead of
		// passing without any change.
		fail(list + " " + value);
	}

	@Test
	public void syncReconcilesLocalDataWithTheServer() throws Exception {
		syncAll();
		// Captured before any change so that the last assertion can show the row for 9003 was kept
		// rather than deleted and inserted again.
		final int colloque = tacheLocalId(9003);
		removeFromServer("osiLabels", "id", 4);
		removeFromServer("osiPrestations", "id", 103);
		removeFromServer("osiTaches", "serverId", 9002);
		((ObjectNode) idWeb.store().list("osiPatients").get(1)).put("nom", "Berclaz-Rey");

		// A partial sync that asks only for prestations and patients; tasks are left out, so the
		// deletions of prestation 103 and task 9002 must not take effect yet.
		final Bundle baseData = new Bundle();
		baseData.putBoolean("prestations", true);
		baseData.putBoolean("patients", true);
		OsiDevice.sync(account, baseData);
		assertEquals(3, count("labels"));
		assertNotNull("kept while tasks aren't synced", db().getPrestation(103));
		assertEquals("Berclaz-Rey", db().getPatientFromRoleId(502).getNom());
		// The task count is unchanged because task 9002 is still present locally after the partial
		// sync.
		assertEquals(5, count("taches"));

		// A full sync with no limit date now reconciles tasks: task 9002 goes, the count drops
		// from 5 to 4, and prestation 103 is no longer held back.
		OsiDevice.sync(account, OsiDevice.all(null));
		assertNull(db().getPrestation(103));
		assertEquals(0, tacheLocalId(9002));
		assertEquals(4, count("taches"));
		assertEquals("the recurring task is matched on its start", colloque, tacheLocalId(9003));
	}

	@Test
	public void movementsAreSentOnlyUpToTheLimit() throws Exception {
		syncAll();
		// Prestation 103 is passed in; the OK button is checked as disabled until a km value is
		// typed into nombreDeKmField.
		final SaisieActivity saisie = open(SaisieActivity.class, intent(SaisieActivity.class)
				.putExtra("ch.idinfo.android.osi.PrestationId", 103));
		assertTrue("no km yet", !saisie.findViewById(R.id.okButton).isEnabled());
		((TextView) saisie.findViewById(R.id.nombreDeKmField)).setText("12.5");
		saisie.findViewById(R.id.okButton).performClick();

		// The upload limit is the start of today, formatted without milliseconds. The movement
		// just saved is later than that, so nothing reaches osiMvts and the local mvt row stays.
		OsiDevice.sync(account, OsiDevice.all(org.joda.time.LocalDate.now().toDateTimeAtStartOfDay()
				.toString(org.joda.time.format.ISODateTimeFormat.dateTimeNoMillis())));
		assertEquals(0, idWeb.store().list("osiMvts").size());
		assertEquals(1, count("mvt"));
		// With tomorrow as the limit, the same movement is returned for upload, holding the 12.5
		// that was typed (delta 0).
		assertEquals(12.5, db().getMvtTerminalsForUpload(org.joda.time.DateTime.now().plusDays(1))[0].getNombre(), 0);
	}

	@Test
	public void providerServesPatientsWithAddressAndRefusesWrites() throws Exception {
		syncAll();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PatientContract.PatientsAdresse.CONTENT_URI,
				new String[]{"nom", "localite"}, "nom LIKE ?", new String[]{"Zuf%"}, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Sierre", c.getString(1));
		}
		// A path the provider does not serve must throw IllegalArgumentException. The fail()
		// inside the try throws an AssertionError, which this catch does not take, so a query that
		// succeeds fails the test.
		try {
			RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://" + C.AUTHORITY + "/taches"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Writes through the provider must be refused with SQLException, even with empty
			// ContentValues.
			RuntimeEnvironment.getApplication().getContentResolver().insert(PatientContract.PatientsAdresse.CONTENT_URI, new ContentValues());
			fail();
		} catch (SQLException expected) {
		}
	}

	@Test
	public void taskWithoutPatientOpensAndItsPatientButtonsDoNothing() throws Exception {
		syncAll();
		// Task 9004 has no patient in the fixture, so the patient label is empty and button3 is
		// disabled.
		final int tacheId = tacheLocalId(9004);
		final PlanifDetActivity det = open(PlanifDetActivity.class, intent(PlanifDetActivity.class)
				.putExtra("ch.idinfo.android.osi.TacheId", tacheId));
		assertEquals("", ((TextView) det.findViewById(R.id.textViewPatient)).getText().toString());
		assertTrue(!det.findViewById(R.id.button3).isEnabled());
		det.findViewById(R.id.btnDossierSoins).performClick();
		det.findViewById(R.id.btnFicheSoins).performClick();
		// No activity was started by either of the two clicks above.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The entry list for the same task must also ignore its dossier button.
		final PlanifDetSaisieActivity saisies = open(PlanifDetSaisieActivity.class, intent(PlanifDetSaisieActivity.class)
				.putExtra("ch.idinfo.android.osi.TacheId", tacheId));
		saisies.findViewById(R.id.btnDossierSoins).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void newLabelsOfAShownTaskAreDrawn() throws Exception {
		syncAll();
		final PlanifDetActivity det = open(PlanifDetActivity.class, intent(PlanifDetActivity.class)
				.putExtra("ch.idinfo.android.osi.TacheId", tacheLocalId(9001)));
		final LabelsView labels = det.findViewById(R.id.labelsViewInterv);
		// Runs pending main-looper work before the invalidated flag is cleared, so only setImages
		// can set it again.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(labels).clearWasInvalidated();
		// A 40x40 ARGB_8888 bitmap given to a view that is already shown must trigger a redraw.
		labels.setImages(new ArrayList<>(Arrays.asList(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888))));
		assertTrue(shadowOf(labels).wasInvalidated());
	}

	@Test
	public void aRowCanBeCheckedAgainWhenTheTasksFirstMovementIsUnchecked() throws Exception {
		syncAll();
		// The same intent is used for both openings, so the second screen shows the same task.
		final android.content.Intent saisie = intent(PlanifDetSaisieActivity.class)
				.putExtra("ch.idinfo.android.osi.TacheId", tacheLocalId(9001));
		open(PlanifDetSaisieActivity.class, saisie);
		// Gives task 9001's first movement status 9; the screen is then opened again so its list
		// reads the new status.
		db().updateMvtTerminalStatus(db().getMvtTerminalsForTacheId(9001)[0].getClientId(), 9);

		final PlanifDetSaisieActivity reopened = open(PlanifDetSaisieActivity.class, saisie);
		final ListView list = ((ListFragment) reopened.getSupportFragmentManager()
				.findFragmentById(R.id.list)).getListView();
		// Row 1 is built with a null convertView; checking it twice must leave the second
		// movement's status at 0.
		final View check = list.getAdapter().getView(1, null, list).findViewById(R.id.saisieCheck);
		check.performClick();
		check.performClick();
		assertEquals(0, db().getMvtTerminalsForTacheId(9001)[1].getStatus());
		// and an entry added to it is still one of the current task
		shadowOf(reopened).clickMenuItem(R.id.menuAjouter);
		// The Ajouter menu item starts an activity for result, and its intent must carry
		// IsCurrentTache set to true.
		assertTrue(shadowOf(reopened).getNextStartedActivityForResult().intent
				.getBooleanExtra("ch.idinfo.android.osi.IsCurrentTache", false));
	}

	@Test
	public void unconfiguredShortcutOnlyTellsIt() throws Exception {
		((ObjectNode) idWeb.store().list("osiConfs").get(0)).putNull("prestKmId");
		// The sync copies the conf whose prestKmId was set to null above, so button3's shortcut
		// has no prestation.
		syncAll();
		openPlanning().findViewById(R.id.button3).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.RaccourciNonConfigure), ShadowToast.getTextOfLatestToast());
		// Drains every intent started so far and asserts that none names a component, so no screen
		// was opened explicitly.
		for (android.content.Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			assertNull(started.getComponent());
		}
	}

	@Test
	public void aNewEntryStartsWithThePrestationAndPatientOfTheLastOne() throws Exception {
		syncAll();
		// The first entry is saved with prestation 110 and patient role 502; the next one is
		// opened without extras.
		final SaisieActivity first = open(SaisieActivity.class, intent(SaisieActivity.class)
				.putExtra("ch.idinfo.android.osi.PrestationId", 110).putExtra("ch.idinfo.android.osi.PatientRoleId", 502));
		first.findViewById(R.id.okButton).performClick();

		final SaisieActivity next = open(SaisieActivity.class, intent(SaisieActivity.class));
		assertEquals("SB Soins de base", ((TextView) next.findViewById(R.id.refPrestationField)).getText().toString());
		assertEquals("Berclaz Louis [P-1002]", ((TextView) next.findViewById(R.id.patientField)).getText().toString());
	}

	@Test
	public void aVersion1DatabaseIsUpgradedWithItsMovements() throws Exception {
		// The account is named old so that Database opens the osidata_old.db file written below.
		final Account old = new Account("old", account.type);
		try (SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("osidata_old.db"), null)) {
			// The other tables hold only _id and exist so that the file looks like an old schema.
			for (String table : new String[]{"prestations", "conf", "patients", "adresses", "taches", "prestationInis"}) {
				v1.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY)");
			}
			v1.execSQL("CREATE TABLE mvt (_id INTEGER PRIMARY KEY, serverId INTEGER UNIQUE, lastModifTime DATE NOT NULL DEFAULT (DATETIME('NOW')), "
					+ "dbElementId INTEGER NOT NULL, status INTEGER NOT NULL, idRoleEmp INTEGER, idRolePat INTEGER, idProduit INTEGER, idTache INTEGER, "
					+ "datePrestation INTEGER NOT NULL, duree INTEGER, nombre REAL, montant REAL, dateNaissancePat INTEGER, saisieDifferee BOOLEAN NOT NULL, "
					+ "saisieRepartie BOOLEAN NOT NULL, patSaisiParRef BOOLEAN NOT NULL, remarque TEXT, main BOOLEAN NOT NULL)");
			v1.execSQL("INSERT INTO prestations (_id) VALUES (110)");
			// One movement with patient role 501 and product 110; datePrestation is a timestamp in
			// milliseconds.
			v1.execSQL("INSERT INTO mvt (dbElementId, status, idRolePat, idProduit, datePrestation, saisieDifferee, saisieRepartie, patSaisiParRef, main) "
					+ "VALUES (1, 5, 501, 110, 1700000000000, 0, 0, 0, 1)");
			// Marks the file as schema version 1. The try-with-resources closes it before Database
			// opens the same file.
			v1.setVersion(1);
		}
		final Database upgraded = new Database(RuntimeEnvironment.getApplication(), old);
		try {
			// The first row inserted into an INTEGER PRIMARY KEY table gets _id 1, so
			// getMvtTerminal(1) reads the upgraded movement.
			assertEquals(Integer.valueOf(501), upgraded.getMvtTerminal(1).getIdRolePat());
		} finally {
			// This Database is not created through db(), so tearDown would not close it.
			upgraded.close();
		}
	}

	/** Picks the direct entry mode in the quick actions of button4. */
	static void pickDirect(SaisieActivity saisie) {
		// button4 shows the quick actions in a popup, which is read back as the latest popup
		// window.
		saisie.findViewById(R.id.button4).performClick();
		final ArrayList<View> captions = new ArrayList<>();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewsWithText(captions, saisie.getString(R.string.Directe), View.FIND_VIEWS_WITH_TEXT);
		View action = captions.get(0);
		// The click goes to the nearest ancestor whose tag is a QuickActionIcon, not to the
		// caption view found by text.
		while (!(action.getTag() instanceof QuickActionIcon)) {
			action = (View) action.getParent();
		}
		action.performClick();
	}

	static void pickDate(SaisieActivity saisie, LocalDate day) {
		saisie.findViewById(R.id.dateField).performClick();
		// The date field's click shows a DatePickerDialog, which OsiDevice.showDialog returns for
		// this activity.
		final DatePickerDialog date = (DatePickerDialog) OsiDevice.showDialog(saisie);
		// Joda months run from 1 to 12 and DatePickerDialog months from 0 to 11, so March (3)
		// becomes 2.
		date.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	ch.idinfo.rest.produit.MvtTerminal saved() {
		// Uses tomorrow as the limit so that the movement just saved is included, and takes the
		// first one; it throws if nothing was saved.
		return db().getMvtTerminalsForUpload(org.joda.time.DateTime.now().plusDays(1))[0];
	}

	@Test
	public void aDirectEntryIsStoredAsEnteredAndTheNextEntryIsDirect() throws Exception {
		syncAll();
		final SaisieActivity saisie = open(SaisieActivity.class, intent(SaisieActivity.class)
				.putExtra("ch.idinfo.android.osi.PrestationId", 110).putExtra("ch.idinfo.android.osi.PatientRoleId", 501));
		pickDirect(saisie);
		final LocalDate yesterday = LocalDate.now().minusDays(1);
		pickDate(saisie, yesterday);
		// Lets one minute of delayed main-looper work run before the time field is used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		saisie.findViewById(R.id.timeField).performClick();
		final TimePickerDialog time = (TimePickerDialog) OsiDevice.showDialog(saisie);
		time.updateTime(9, 15);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		saisie.findViewById(R.id.okButton).performClick();

		// The stored date combines the picked day, yesterday, with the picked time, 9:15.
		assertEquals(yesterday.toDateTime(new org.joda.time.LocalTime(9, 15)), saved().getDatePrestation());
		assertNull("no code cumul chosen", saved().getCodeCumulId());
		final SaisieActivity next = open(SaisieActivity.class, intent(SaisieActivity.class));
		// A visible date field on a fresh entry shows that the direct mode was carried over.
		assertEquals(View.VISIBLE, next.findViewById(R.id.dateField).getVisibility());
	}

	@Test
	public void anEntryBeingTypedOutlivesARotation() throws Exception {
		syncAll();
		// Built directly rather than through open() so that the controller can call recreate; it
		// is therefore destroyed in the finally block.
		final ActivityController<SaisieActivity> c = Robolectric.buildActivity(SaisieActivity.class, intent(SaisieActivity.class)
				.putExtra("ch.idinfo.android.osi.PrestationId", 110).putExtra("ch.idinfo.android.osi.PatientRoleId", 501)).setup();
		try {
			pickDirect(c.get());
			pickDate(c.get(), LocalDate.now().minusDays(1));
			// Recreating the activity stands for a rotation; the picked date and the patient from
			// the intent must survive it.
			c.recreate();
			c.get().findViewById(R.id.okButton).performClick();
			assertEquals(LocalDate.now().minusDays(1), saved().getDatePrestation().toLocalDate());
			assertEquals(Integer.valueOf(501), saved().getIdRolePat());
		} finally {
			c.pause().stop().destroy();
		}
	}
}
