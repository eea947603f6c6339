/*
 * Robolectric tests of the presence IdWebRestSync and of the content provider it fills, run
 * against the IdWeb server in `idWeb`. setUp signs in, sets every timbreur's jourValide to ten
 * days ago and syncs the timbreurs. Each test then syncs fonctions, compteurs or timbrages, or
 * inserts timbrages through the resolver, and reads the provider back with column(). Changes made
 * to the server store between two syncs show which local rows the sync keeps, rewrites or deletes.
 */
package ch.idinfo.android.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.web.client.HttpClientErrorException;

import ch.idinfo.android.Host;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.lib.sqlite.DbUtils;
import ch.idinfo.android.presence.provider.IdWebRestSync;
import ch.idinfo.android.presence.provider.PresenceContract;
import ch.idinfo.idweb.stub.IdWebStub;

/** The rules of presence's IdWebRestSync and PresenceProvider, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PresenceSyncTest {
	/**
	 * Computed once when the class loads; every test uses it for "today".
	 */
	private static final LocalDate TODAY = LocalDate.now();

	private IdWebStub idWeb;
	private ContentResolver resolver;
	private IdWebRestSync sync;

	@Before
	public void setUp() throws Exception {
		idWeb = Host.start();
		final Context context = RuntimeEnvironment.getApplication();
		// Stores the server URI and credentials of the signed-in account, which IdWebRestSync then
		// uses.
		AuthUtils.initServerUriAndCredentialsFromAccount(context, Host.signIn(idWeb));
		resolver = context.getContentResolver();
		sync = new IdWebRestSync(context, null);
		// Every timbreur is made valid from ten days ago before the first sync.
		for (JsonNode t : idWeb.store().list("timbreurs")) {
			((ObjectNode) t).put("jourValide", TODAY.minusDays(10).toString());
		}
		sync.timbreursForMe();
	}

	@After
	public void tearDown() {
		idWeb.stop();
	}

	private List<String> column(Uri uri, String column, String where, String... args) {
		final List<String> values = new ArrayList<>();
		// Values come back as strings sorted by that same column, so assertions can compare fixed
		// lists.
		try (Cursor c = resolver.query(uri, new String[]{column}, where, args, column + " asc")) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
		}
		return values;
	}

	private Uri localTimbrage(int timbreurId, LocalDate jour, int h, int m, int fonctionId, Integer idServer) {
		final ContentValues values = new ContentValues();
		values.put("timbreur_id", timbreurId);
		// jour_heure is stored as Unix time from DbUtils; date_mutation is the fixed value 1.
		values.put("jour_heure", DbUtils.toUnixTime(jour.toDateTime(new LocalTime(h, m))));
		values.put("fonction_id", fonctionId);
		// A null id_server marks a timbrage that has not been sent to the server.
		values.put("id_server", idServer);
		values.put("date_mutation", 1L);
		return resolver.insert(PresenceContract.Timbrages.CONTENT_URI, values);
	}

	@Test
	public void aTimbreurNoLongerGrantedGoesWithItsFonctionsAndTimbrages() {
		sync.fonctionsFor(301);
		sync.fonctionsFor(302);
		// The only local timbrage belongs to 302, so it must go when 302 goes.
		localTimbrage(302, TODAY, 8, 0, 1, null);
		// fonctions of each timbreur kept apart
		assertEquals(List.of("1", "2", "3", "4"), column(PresenceContract.Fonctions.CONTENT_URI, "fonction_id", "timbreur_id = 301"));
		assertEquals(List.of("1", "2"), column(PresenceContract.Fonctions.CONTENT_URI, "fonction_id", "timbreur_id = 302"));

		((ArrayNode) idWeb.store().find("timbreurs", 302).get("users")).removeAll();
		// After 302's users are cleared, a new timbreur sync must drop 302 with its fonctions and
		// timbrages.
		sync.timbreursForMe();

		assertEquals(List.of("301"), column(PresenceContract.Timbreurs.CONTENT_URI, "_id", null));
		assertEquals(List.of(), column(PresenceContract.Fonctions.CONTENT_URI, "_id", "timbreur_id = 302"));
		assertEquals(List.of(), column(PresenceContract.Timbrages.CONTENT_URI, "_id", null));
		// Timbreur 301's four fonctions are all that remain.
		assertEquals(4, column(PresenceContract.Fonctions.CONTENT_URI, "_id", null).size());
	}

	@Test
	public void theDayJoinListsEachTimbrageOnceWithItsTimbreursFonction() {
		sync.fonctionsFor(301);
		sync.fonctionsFor(302);
		// Both timbreurs have a fonction 1, so a join on fonction_id alone would list this
		// timbrage twice; it must appear once, under 301 only.
		localTimbrage(301, TODAY, 8, 0, 1, null);
		assertEquals(List.of("Entrée"), column(
				ContentUris.withAppendedId(PresenceContract.TimbragesJoinFonctions.CONTENT_URI_OF, 301), "nom", null));
		assertEquals(List.of(), column(
				ContentUris.withAppendedId(PresenceContract.TimbragesJoinFonctions.CONTENT_URI_OF, 302), "nom", null));
	}

	@Test
	public void compteursAreSyncedPerTimbreurAndRewrittenOnlyWhenNewer() {
		sync.compteursFor(301);
		sync.compteursFor(302);
		assertEquals(List.of("401", "402"), column(PresenceContract.Compteurs.CONTENT_URI, "_id", "timbreur_id = 301"));
		assertEquals(List.of("403"), column(PresenceContract.Compteurs.CONTENT_URI, "_id", "timbreur_id = 302"));

		final ObjectNode newer = idWeb.store().find("compteurs", 401);
		// 401 gets a new value and a current dateMutation, so it must be rewritten.
		newer.put("valeur", 3600000).put("dateMutation", System.currentTimeMillis());
		// 402 gets a new value but an unchanged dateMutation, so the local 100800000 must stay.
		idWeb.store().find("compteurs", 402).put("valeur", 60000);
		sync.compteursFor(301);
		assertEquals(List.of("3600000"), column(PresenceContract.Compteurs.CONTENT_URI, "valeur", "_id = 401"));
		assertEquals(List.of("100800000"), column(PresenceContract.Compteurs.CONTENT_URI, "valeur", "_id = 402"));
		// Syncing 301's compteurs leaves 302's row 403 untouched.
		assertEquals(List.of("403"), column(PresenceContract.Compteurs.CONTENT_URI, "_id", "timbreur_id = 302"));
	}

	@Test
	public void aDaySyncSendsTheUnsentFirstThenMirrorsTheServersDay() {
		final ObjectNode onServer = idWeb.store().add("timbrages", idWeb.mapper().createObjectNode()
				.put("dateMutation", System.currentTimeMillis()).put("timbreurId", 301)
				.put("jourHeure", TODAY.toDateTime(new LocalTime(8, 0)).getMillis()).put("fonctionId", 1));
		// Unsent at 12:00; 999 claims a server id that the server's day does not hold; 998 lies on
		// the previous day.
		localTimbrage(301, TODAY, 12, 0, 2, null);
		localTimbrage(301, TODAY, 10, 0, 3, 999);
		localTimbrage(301, TODAY.minusDays(1), 10, 0, 1, 998);

		sync.timbragesFor(301, TODAY);

		// The 12:00 timbrage was sent first, giving two server records: the existing 8:00 one and
		// the new one.
		assertEquals(2, idWeb.store().list("timbrages").size());
		final JsonNode sent = idWeb.store().list("timbrages").get(1);
		assertEquals(TODAY.toDateTime(new LocalTime(12, 0)).getMillis(), sent.path("jourHeure").asLong());
		final List<String> today = column(PresenceContract.Timbrages.CONTENT_URI, "id_server",
				"date(jour_heure, 'unixepoch', 'localtime') = ?", TODAY.toString());
		// Today's local rows now hold exactly the server's two ids; 999 is gone.
		assertEquals(List.of(onServer.path("id").asText(), sent.path("id").asText()), today);
		// The sync covers only the given day, so yesterday's 998 stays.
		assertEquals(List.of("998"), column(PresenceContract.Timbrages.CONTENT_URI, "id_server",
				"date(jour_heure, 'unixepoch', 'localtime') = ?", TODAY.minusDays(1).toString()));
	}

	@Test
	public void timbragesRefusedByTheServerStayUnsentAndTheErrorComesAfterTheOthers() {
		// Dated before the jourValide set in setUp, unlike the second one.
		localTimbrage(301, TODAY.minusDays(20), 8, 0, 1, null);
		localTimbrage(301, TODAY, 8, 0, 1, null);
		try {
			sync.timbragesUp();
			// fail() throws an AssertionError, which the catch below does not take, so an upload
			// without error fails the test.
			fail();
		} catch (HttpClientErrorException e) {
			assertEquals(403, e.getRawStatusCode());
		}
		// The timbrage of today was still sent, so the error is raised only after the others are
		// processed.
		assertEquals(1, idWeb.store().list("timbrages").size());
		final List<String> unsent = column(PresenceContract.Timbrages.CONTENT_URI, "jour_heure", "id_server is null");
		// Only the refused timbrage is still unsent, shown by its jour_heure.
		assertEquals(List.of(Long.toString(DbUtils.toUnixTime(TODAY.minusDays(20).toDateTime(new LocalTime(8, 0))))), unsent);
		assertTrue(column(PresenceContract.Timbrages.CONTENT_URI, "id_server", "id_server is not null")
				.contains(idWeb.store().list("timbrages").get(0).path("id").asText()));
	}
}
