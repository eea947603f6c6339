/*
 * Checks the rules under travdom's screens, with an IdWebStub server and a signed-in account set
 * up for each test. The tests cover the provider's URI rules for insert, update, delete and query,
 * the way ActiviteLocal copies and validates a server activity, and the per-employee pulls
 * IdWebRestSync makes into the provider. AuthUtils receives the account in setUp, so
 * IdWebRestSync, built with a null second argument, reaches the same server. Every check reads
 * back through column, which lists one column ordered by _id.
 */
package ch.idinfo.android.travdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.idinfo.android.Host;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.travdom.provider.IdWebRestSync;
import ch.idinfo.android.travdom.provider.TravDomContract;
import ch.idinfo.idweb.stub.IdWebStub;
import ch.idinfo.rest.travdom.Activite;

/** The rules the travdom jobs rest on: its provider, the validation of an activity, its sync. */
@RunWith(RobolectricTestRunner.class)
public class TravdomRulesTest {
	private IdWebStub idWeb;
	private Context context;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		idWeb = Host.start();
		final Account account = Host.signIn(idWeb);
		// The application context and its resolver are shared by all tests and by column.
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		// Server address and credentials come from the signed-in account and must be set before
		// any sync runs.
		AuthUtils.initServerUriAndCredentialsFromAccount(context, account);
	}

	@After
	public void tearDown() {
		idWeb.stop();
	}

	/**
	 * Values come back as strings whatever the column type, ordered by _id, which is insertion
	 * order. where is raw SQL.
	 */
	private List<String> column(Uri uri, String column, String where) {
		final List<String> values = new ArrayList<>();
		try (Cursor c = resolver.query(uri, new String[]{column}, where, null, "_id")) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		return values;
	}

	/**
	 * Catches any Throwable, including the Error that the provider raises on a row update with a
	 * selection. The AssertionError from fail is caught as well and reported as the wrong type, so
	 * a call that throws nothing still fails.
	 */
	private static void assertThrows(Class<? extends Throwable> expected, Runnable call) {
		try {
			call.run();
			fail("Expected " + expected.getSimpleName());
		} catch (Throwable t) {
			if (!expected.isInstance(t)) {
				throw new AssertionError("Expected " + expected.getSimpleName() + " but got " + t, t);
			}
		}
	}

	@Test
	public void providerWritesRowsOnlyThroughTheirOwnUris() {
		final ContentValues values = new ContentValues();
		values.put("nom", "Montage");
		// Two rows named Montage; row is the URI of the first one.
		final Uri row = resolver.insert(TravDomContract.TypeActivite.CONTENT_URI, values);
		resolver.insert(TravDomContract.TypeActivite.CONTENT_URI, values);

		// Inserts go to the collection, updates to one row and without a selection of their own
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(row, values));
		assertThrows(IllegalArgumentException.class, () -> resolver.update(TravDomContract.TypeActivite.CONTENT_URI, values, null, null));
		// A selection on a row URI is refused with IllegalAccessError, an Error rather than an
		// exception.
		assertThrows(IllegalAccessError.class, () -> resolver.update(row, values, "nom = ?", new String[]{"Tri"}));
		values.put("nom", "Tri");
		// Only the first row changes, so in _id order the list reads Tri, then Montage.
		assertEquals(1, resolver.update(row, values, null, null));
		assertEquals(List.of("Tri", "Montage"), column(TravDomContract.TypeActivite.CONTENT_URI, "nom", null));

		// A row's delete deletes that row whatever the selection says
		assertEquals(1, resolver.delete(row, "nom = 'Montage'", null));
		// The first row went even though its name, Tri, did not match the selection given.
		assertEquals(List.of("Montage"), column(TravDomContract.TypeActivite.CONTENT_URI, "nom", null));
		// An authority path the provider does not serve is refused on query too.
		assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.parse("content://" + TravDomContract.AUTHORITY + "/dossiers"), null, null, null, null));
	}

	@Test
	public void validationReportsTheFirstMissingValue() {
		final ActiviteLocal a = new ActiviteLocal();
		final Activite server = new Activite();
		server.setEmployeIdentiteId(701);
		server.setDossierId(81);
		server.setTypeEvtId(41);
		server.setProduitId(61);
		server.setDateOuverture(new org.joda.time.DateTime(2024, 6, 3, 0, 0));
		server.setDateEcheance(new org.joda.time.DateTime(2024, 6, 10, 0, 0));
		server.setQuantiteRebut(2.5);
		a.copy(server);

		// Null quantities count 0 and others are rounded: scrap alone is a quantity
		assertEquals(0, a.getQuantiteBonne());
		// A scrap quantity of 2.5 rounds to 3 and the null good quantity reads 0, so validation
		// passes with an empty message.
		assertEquals(3, a.getQuantiteRebut());
		assertEquals("", a.validate(context));

		a.setQuantiteRebut(0);
		a.setDossierId(null);
		// Each correction brings out the next error, so validate reports one message at a time, in
		// the order quantity, dossier, product, return date.
		assertEquals("Quantité: doit être différent de 0\n", a.validate(context));
		a.setQuantiteBonne(12);
		assertEquals("Dossier: obligatoire\n", a.validate(context));
		a.setDossierId(81);
		// 0 counts as missing for the product and for the due date alike.
		a.setProduitId(0);
		a.setDateEcheance(0);
		assertEquals("Produit: obligatoire\n", a.validate(context));
		a.setProduitId(61);
		assertEquals("Restitution le: obligatoire\n", a.validate(context));
	}

	@Test
	public void syncFollowsTheServer() {
		// Activities hang on their employee, identified first
		final IdWebRestSync sync = new IdWebRestSync(context, null);
		// Employees are fetched by code first; activitesFor then takes their identity ids, 701 and
		// 702.
		sync.employeFor("E1001");
		sync.employeFor("E1002");
		sync.activitesFor(701);
		sync.activitesFor(702);
		assertEquals(List.of("501", "502", "503"), column(TravDomContract.Activites.CONTENT_URI, "id_server", null));

		// A later change of the server is taken, an equal mutation date is not; activities the
		// server no longer has open go, for that employee only
		final ObjectNode a501 = idWeb.store().find("travdomActivites", 501);
		// Changed without a newer dateMutation, the record is ignored, so remarque stays Urgent.
		a501.put("remarque", "Sans date");
		idWeb.store().find("travdomActivites", 502).put("clos", true);
		idWeb.store().find("travdomActivites", 503).put("clos", true);
		sync.activitesFor(701);
		assertEquals(List.of("Urgent"), column(TravDomContract.Activites.CONTENT_URI, "remarque", "id_server = 501"));
		a501.put("remarque", "Changée").put("dateMutation", System.currentTimeMillis());
		sync.activitesFor(701);
		// 502 is closed and belongs to 701, so it went; 503 is closed too but stays, because only
		// 701 was synced.
		assertEquals(List.of("501", "503"), column(TravDomContract.Activites.CONTENT_URI, "id_server", null));
		assertEquals(List.of("Changée"), column(TravDomContract.Activites.CONTENT_URI, "remarque", "id_server = 501"));

		// Types are kept per employee; employees are kept when the server no longer knows the code
		sync.typesActivitesFor(701);
		sync.typesActivitesFor(702);
		// Type 41 appears under both employees, because types are stored once per employee.
		assertEquals(List.of("41", "42"), column(TravDomContract.TypeActivite.CONTENT_URI, "id_server", "employe_ident_id = 701"));
		assertEquals(List.of("41", "43"), column(TravDomContract.TypeActivite.CONTENT_URI, "id_server", "employe_ident_id = 702"));
		// After the server drops employee 702, looking up its code leaves the local employee row
		// in place.
		idWeb.store().remove("travdomEmployes", 702);
		sync.employeFor("E1002");
		assertEquals(List.of("Dupont Jean", "Martin Sophie"), column(TravDomContract.Employes.CONTENT_URI, "nom_affiche", null));
	}

	@Test
	public void typeSearchKeepsToTheEmployee() {
		final IdWebRestSync sync = new IdWebRestSync(context, null);
		sync.typesActivitesFor(701);
		sync.typesActivitesFor(702);

		final TypeActiviteSearchActivity types = Robolectric.buildActivity(TypeActiviteSearchActivity.class,
				new Intent(context, TypeActiviteSearchActivity.class).putExtra("ch.idinfo.android.travdom.EMPL_IDT_ID", 701)).setup().get();
		final ListView list = types.findViewById(android.R.id.list);
		// Only employee 701's two types are listed, although 702's types are in the provider too.
		Host.waitFor(() -> list.getAdapter().getCount() == 2);
		final MenuItem search = shadowOf(types).getOptionsMenu().findItem(R.id.search);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("mon", false);

		Host.waitFor(() -> list.getAdapter().getCount() != 2);
		assertEquals(1, list.getAdapter().getCount());
		final Cursor row = (Cursor) list.getAdapter().getItem(0);
		assertEquals("Montage", row.getString(1));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		// The chosen row returns its server type id as an extra and its local row URI as data, and
		// that row belongs to 701.
		assertEquals(41, shadowOf(types).getResultIntent().getIntExtra("ch.idinfo.android.travdom.TYPE_ACTIVITE_SERVER_ID", 0));
		try (Cursor c = resolver.query(shadowOf(types).getResultIntent().getData(), new String[]{"employe_ident_id"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(701, c.getInt(0));
		}
	}
}
