/*
 * Checks three things: the rules of StockProvider through the ContentResolver, the stock
 * IdWebRestSync against an IdWebStub server, and how C reads the configuration. setUp starts the
 * server through Host. A test that needs other server behaviour stops it and starts a new
 * IdWebStub from the same seed directory with one route replaced, before signing in. Sync calls go
 * through signedIn, which sets the server URI and credentials from the signed-in account before
 * the sync object is built. rows flattens query results into strings so a whole table compares in
 * one assertion.
 */
package ch.idinfo.android.stock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.idinfo.android.Host;
import ch.idinfo.android.lib.authenticator.AuthUtils;
import ch.idinfo.android.stock.provider.IdWebRestSync;
import ch.idinfo.android.stock.provider.StockContract;
import ch.idinfo.idweb.stub.CoreArea;
import ch.idinfo.idweb.stub.IdWebStub;
import ch.idinfo.idweb.stub.StockArea;
import ch.idinfo.rest.stock.RestObjMagCas;

/** The rules the stock jobs rest on: StockProvider, stock IdWebRestSync and C. */
@RunWith(RobolectricTestRunner.class)
public class StockRulesTest {
	private IdWebStub idWeb;
	/**
	 * The application context; it and its resolver are shared by all tests.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	@Before
	public void setUp() throws Exception {
		idWeb = Host.start();
	}

	@After
	public void tearDown() {
		idWeb.stop();
	}

	private IdWebRestSync signedIn() {
		// The account that Host.signIn returns supplies the server URI and credentials. The sync
		// is built only after that.
		AuthUtils.initServerUriAndCredentialsFromAccount(context, Host.signIn(idWeb));
		return new IdWebRestSync(context, null);
	}

	/**
	 * Each row becomes its columns joined by one space, with a null column written as "null", as
	 * in "A1 0 5 null". No row gives an empty list. Selection args are always null, so selections
	 * carry literal values.
	 */
	private List<String> rows(Uri uri, String[] projection, String selection, String order) {
		final List<String> rows = new ArrayList<>();
		try (Cursor c = resolver.query(uri, projection, selection, null, order)) {
			while (c.moveToNext()) {
				final StringBuilder row = new StringBuilder();
				for (int i = 0; i < projection.length; i++) {
					row.append(i == 0 ? "" : " ").append(c.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/**
	 * Takes alternating key and value arguments and stores each value as its toString text or
	 * null; values("_id", 1) puts "_id" = "1". An odd count fails on the missing value.
	 */
	private static ContentValues values(Object... pairs) {
		final ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
		}
		return values;
	}

	@Test
	public void providerJoinGivesEveryLocationOnceWithTheQuantityOfTheArticleOrLot() {
		Host.signIn(idWeb);
		// Builds a location M (id 1) with children A1 (11) and A2 (12). Both paths are given
		// directly, since no sync runs here.
		resolver.insert(StockContract.MagasinsCasiers.CONTENT_URI, values("_id", 1, "nom", "M", "ids_absolute", "/1", "cis_absolute", "/M"));
		resolver.insert(StockContract.MagasinsCasiers.CONTENT_URI, values("_id", 11, "parent_id", 1, "nom", "A1", "ids_absolute", "/1/11", "cis_absolute", "/M/A1"));
		resolver.insert(StockContract.MagasinsCasiers.CONTENT_URI, values("_id", 12, "parent_id", 1, "nom", "A2", "ids_absolute", "/1/12", "cis_absolute", "/M/A2"));
		resolver.insert(StockContract.Articles.CONTENT_URI, values("_id", 7, "reference1", "X", "mode", 2));
		resolver.insert(StockContract.Lots.CONTENT_URI, values("_id", 70, "article_id", 7, "numero", "L70"));
		// A1 holds 5 of article 7 without a lot and 2 of lot 70; A2 is only a usual location of
		// the article.
		resolver.insert(StockContract.MagasinsCasiersQuantites.CONTENT_URI, values("magasin_casier_id", 11, "article_id", 7, "lot_id", null, "quantite", 5));
		resolver.insert(StockContract.MagasinsCasiersQuantites.CONTENT_URI, values("magasin_casier_id", 11, "article_id", 7, "lot_id", 70, "quantite", 2));
		resolver.insert(StockContract.MagasinsCasiersHabituels.CONTENT_URI, values("magasin_casier_id", 12, "article_id", 7));

		final String[] projection = { "magasins_casiers.nom", "magasins_casiers.child_count", "magasins_casiers_quantites.quantite",
				"magasins_casiers_habituels.article_id" };
		final Uri article = ContentUris.withAppendedId(StockContract.MagasinsCasiersJoin.CONTENT_URI, 7);
		// Ordered by cis_absolute, each location appears once. M counts 2 children, A1 shows the
		// lot-less quantity 5, and A2 shows the article id from the usual-locations table.
		assertEquals(List.of("M 2 null null", "A1 0 5 null", "A2 0 null 7"),
				rows(article, projection, null, "magasins_casiers.cis_absolute"));
		// Adding /lot/70 to the article URI selects the lot's quantity 2 in place of 5.
		assertEquals(List.of("M 2 null null", "A1 0 2 null", "A2 0 null 7"),
				rows(ContentUris.withAppendedId(Uri.withAppendedPath(article, "lot"), 70), projection, null, "magasins_casiers.cis_absolute"));
		// Another article sees no quantity
		assertEquals(List.of("M 2 null null", "A1 0 null null", "A2 0 null null"),
				rows(ContentUris.withAppendedId(StockContract.MagasinsCasiersJoin.CONTENT_URI, 8), projection, null, "magasins_casiers.cis_absolute"));

		// An item is updated by its id only
		try {
			// An update on an item URI that also carries a selection must throw
			// IllegalAccessError.
			resolver.update(ContentUris.withAppendedId(StockContract.Articles.CONTENT_URI, 7), values("mode", 1), "mode = 2", null);
			fail();
		} catch (IllegalAccessError expected) {
		}
		// Deleting the article takes its lots and quantities with it
		resolver.delete(ContentUris.withAppendedId(StockContract.Articles.CONTENT_URI, 7), null, null);
		// Deleting the article leaves the lots and quantities tables empty.
		assertEquals(List.of(), rows(StockContract.Lots.CONTENT_URI, new String[] { "_id" }, null, null));
		assertEquals(List.of(), rows(StockContract.MagasinsCasiersQuantites.CONTENT_URI, new String[] { "quantite" }, null, null));
	}

	@Test
	public void aDatabaseOfVersion3IsRebuilt() {
		// The database that an app of schema version 3 left, objets included
		final SQLiteDatabase old = context.openOrCreateDatabase("stock_" + Host.USER + "-localhost.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE objets (_id INTEGER PRIMARY KEY, of TEXT)");
		old.execSQL("INSERT INTO objets VALUES (1, 'OF-1')");
		old.setVersion(3);
		old.close();
		Host.signIn(idWeb);
		assertEquals(List.of(), rows(StockContract.Objets.CONTENT_URI, new String[] { "_id" }, null, null));
	}

	@Test
	public void syncBuildsLocationPathsAndFollowsTheServer() {
		final IdWebRestSync sync = signedIn();
		// false asks for a full sync; the true calls below ask for a delta.
		sync.magasinsCasiers(false);
		final String[] projection = { "_id", "ids_absolute", "noms_absolute", "child_count" };
		// Ordered by cis_absolute, each row gives id, id path, name path and child count.
		assertEquals(List.of("2 /2 /Atelier 1", "21 /2/21 /Atelier/Etagère B1 0", "1 /1 /Magasin central 2", "11 /1/11 /Magasin central/Casier A1 0",
				"12 /1/12 /Magasin central/Casier A2 0"), rows(StockContract.MagasinsCasiers.CONTENT_URI, projection, null, "cis_absolute"));

		// A delta brings the renamed location (with its parent) and deletes nothing; a full sync deletes
		((ObjectNode) idWeb.store().find("magscas", 12)).put("nom", "Casier A2 bis").put("dateMutation", "2024-06-01T08:00:00Z");
		// A copy of location 21 is kept so it can be restored once the full sync has deleted it.
		final ObjectNode b1 = idWeb.store().find("magscas", 21);
		idWeb.store().remove("magscas", 21);
		sync.magasinsCasiers(true);
		assertEquals(List.of("12 /1/12 /Magasin central/Casier A2 bis 0"), rows(StockContract.MagasinsCasiers.CONTENT_URI, projection, "_id = 12", null));
		// Still five locations: the delta renamed 12 but didn't delete 21.
		assertEquals(5, rows(StockContract.MagasinsCasiers.CONTENT_URI, projection, null, null).size());
		sync.magasinsCasiers(false);
		assertEquals(List.of(), rows(StockContract.MagasinsCasiers.CONTENT_URI, projection, "_id = 21", null));
		// Restoring 21 and syncing in full again brings it back for the quantity checks below.
		idWeb.store().list("magscas").add(b1);
		sync.magasinsCasiers(false);

		// Articles: those not managed in stock are left out; a synced article keeps the lots of others
		sync.articlesFor("%");
		assertEquals(List.of("501", "502", "504"), rows(StockContract.Articles.CONTENT_URI, new String[] { "_id" }, null, "_id"));
		assertEquals(List.of("601 502", "602 502"), rows(StockContract.Lots.CONTENT_URI, new String[] { "_id", "article_id" }, null, "_id"));
		((ObjectNode) idWeb.store().find("articles", 501)).put("description", "Vis M6x25 inox").put("dateMutation", "2024-06-01T08:00:00Z");
		// A sync for VIS-M6 alone updates article 501 and must leave the lots of article 502 in
		// place.
		sync.articlesFor("VIS-M6");
		assertEquals(List.of("Vis M6x25 inox"), rows(StockContract.Articles.CONTENT_URI, new String[] { "description" }, "_id = 501", null));
		assertEquals(List.of("601 502", "602 502"), rows(StockContract.Lots.CONTENT_URI, new String[] { "_id", "article_id" }, null, "_id"));
		assertEquals(List.of("11 40", "21 5"), rows(StockContract.MagasinsCasiersQuantites.CONTENT_URI,
				new String[] { "magasin_casier_id", "quantite" }, "article_id = 501", "magasin_casier_id"));
	}

	@Test
	public void aDeltaWithoutTheParentKeepsThePathsOfTheLocation() throws Exception {
		// A server whose delta holds the changed rows only, not their parents
		idWeb.stop();
		// The replaced delta route returns only the records whose dateMutation is later than the
		// since milliseconds, without their parents.
		idWeb = new IdWebStub(new File("stubs/idweb/seed"), stub -> stub.route("GET", "/r/stock/magscas/since/{since}", true, c -> {
			final List<RestObjMagCas> changed = new ArrayList<>();
			for (JsonNode record : stub.store().list("magscas")) {
				final RestObjMagCas magCas = stub.store().as(record, RestObjMagCas.class);
				if (magCas.getDateMutation().getMillis() > Long.parseLong(c.path("since"))) {
					changed.add(magCas);
				}
			}
			return changed;
		}), new CoreArea(), new StockArea()).start();
		final IdWebRestSync sync = signedIn();
		sync.magasinsCasiers(false);
		idWeb.store().find("magscas", 12).put("nom", "Casier A2 bis").put("dateMutation", "2024-06-01T08:00:00Z");
		sync.magasinsCasiers(true);
		// The id and code paths stay as the full sync left them, and the name path takes the new
		// name.
		assertEquals(List.of("/1/12 /MC/A2 /Magasin central/Casier A2 bis"), rows(StockContract.MagasinsCasiers.CONTENT_URI,
				new String[] { "ids_absolute", "cis_absolute", "noms_absolute" }, "_id = 12", null));
	}

	/** A movement of article 501 in the given location, completed. */
	private long mvt(int casierId) {
		// Inserts a completed movement of one unit and returns its local id, parsed from the
		// returned URI.
		return ContentUris.parseId(resolver.insert(StockContract.Mvts.CONTENT_URI,
				values("type", 1, "article_id", 501, "casier_id", casierId, "quantite", 1, "ok_time", System.currentTimeMillis())));
	}

	/** "1 error" once sent, "0 ..." before. */
	private String state(long id) {
		final String row = rows(ContentUris.withAppendedId(StockContract.Mvts.CONTENT_URI, id), new String[] { "sync_time", "error_msg" }, null, null).get(0);
		// A null sync_time becomes "0" and any other value "1". The rest, from the first space, is
		// error_msg, so an unsent clean movement reads "0 null".
		return (row.startsWith("null") ? "0" : "1") + row.substring(row.indexOf(' '));
	}

	@Test
	public void sendingRecordsRefusalsAndRetriesThemOnlyByHand() {
		final IdWebRestSync sync = signedIn();
		sync.magasinsCasiers(false);
		sync.articlesFor("VIS-M6");
		final long refused = mvt(21);
		// Location 21 is removed on the server after the movement exists, so the server refuses
		// it.
		idWeb.store().remove("magscas", 21);

		assertEquals("Magasin/casier 21 inconnu", sync.mvtsComplete(true, refused));
		assertEquals("1 Magasin/casier 21 inconnu", state(refused));
		final long booked = mvt(11);
		assertEquals("Envoi terminé avec succès.", sync.mvtsComplete(true, null));
		assertEquals("1 null", state(booked));
		assertEquals(1, idWeb.store().list("mvtsStock").size());

		// Automatic sends leave the refused one; a send by hand retries it under its server id
		final long idServer = Long.parseLong(rows(ContentUris.withAppendedId(StockContract.Mvts.CONTENT_URI, refused),
				new String[] { "id_server" }, null, null).get(0));
		idWeb.store().list("magscas").add(idWeb.mapper().createObjectNode().put("id", 21));
		// An automatic send (true) skips the refused movement, so the server still holds one
		// movement.
		sync.mvtsComplete(true, null);
		assertEquals(1, idWeb.store().list("mvtsStock").size());
		// A send by hand (false) retries it, and the server must store it under the id_server read
		// above.
		sync.mvtsComplete(false, null);
		assertEquals("1 null", state(refused));
		assertEquals(idServer, idWeb.store().list("mvtsStock").get(1).path("id").asLong());
	}

	@Test
	public void aRefusalUnderAnotherIdStillMarksTheMovementInError() throws Exception {
		// A server that reports its refusal without the movement's id
		idWeb.stop();
		// The replaced route answers every post with a refusal that carries id 0.
		idWeb = new IdWebStub(new File("stubs/idweb/seed"), stub -> stub.route("POST", "/r/stock/mvts/add", true,
				c -> List.of(idWeb.mapper().createObjectNode().put("id", 0).put("error", "Stock clôturé"))),
				new CoreArea(), new StockArea()).start();
		final IdWebRestSync sync = signedIn();
		sync.magasinsCasiers(false);
		sync.articlesFor("VIS-M6");
		final long id = mvt(11);
		assertEquals("Stock clôturé", sync.mvtsComplete(true, id));
		assertEquals("1 Stock clôturé", state(id));
	}

	@Test
	public void aForcedSendPostsTheOtherPendingMovementOnce() throws Exception {
		// A server that notes the ids posted to it and books them all
		final List<Integer> posted = new ArrayList<>();
		idWeb.stop();
		// The replaced route records every posted id and refuses nothing.
		idWeb = new IdWebStub(new File("stubs/idweb/seed"), stub -> stub.route("POST", "/r/stock/mvts/add", true, c -> {
			for (JsonNode mvt : c.bodyTree()) {
				posted.add(mvt.path("id").asInt());
			}
			return List.of();
		}), new CoreArea(), new StockArea()).start();
		final IdWebRestSync sync = signedIn();
		sync.magasinsCasiers(false);
		sync.articlesFor("VIS-M6");
		mvt(11);
		final long forced = mvt(11);
		// Forcing the second movement must post both pending movements, each exactly once, in the
		// order shown.
		assertEquals("Envoi terminé avec succès.", sync.mvtsComplete(true, forced));
		assertEquals(List.of(7001, 7002), posted);
	}

	@Test
	public void configOffersTheTypesWithABarcodeInTheirOrder() {
		Host.signIn(idWeb);
		// No configuration yet: nothing is offered
		assertFalse(C.onInit(context));

		// Only types with a non-null barcode are offered.
		resolver.insert(StockContract.Config.CONTENT_URI, values("entree_code_barres", "E", "sortie_code_barres", null,
				"retour_code_barres", "R", "transfert_code_barres", null, "inventaire_code_barres", "I",
				"inventaire_qte_hidden", 1, "prelevement_composant_hidden", 0, "dossier_mandatory", 0));
		assertTrue(C.onInit(context));
		final List<String> types = new ArrayList<>();
		for (C.MvtType type : C.getMvtsTypes()) {
			types.add(type.getId() + " " + type.getNom() + " " + type.getCodeBarres());
		}
		// The expected list isn't in id order: Retour (5) comes before Inventaire (4).
		assertEquals(List.of("1 Entrée E", "5 Retour R", "4 Inventaire I"), types);
		assertTrue(C.isInventaireQuantiteHidden());
		assertFalse(C.isDossierMandatory());
		// The code is mandatory once codes exist
		assertFalse(C.isCodeMandatory());
		resolver.insert(StockContract.Codes.CONTENT_URI, values("_id", 1, "abrege", "A"));
		// onInit is called again so the new row in the codes table is read.
		C.onInit(context);
		assertTrue(C.isCodeMandatory());

		// The leading and trailing whitespace goes while the inner space stays.
		assertEquals("AB 12", C.removeWhitespaces(" \tAB 12 \n"));
	}
}
