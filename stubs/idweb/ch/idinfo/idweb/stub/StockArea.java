/*
 * Stock endpoints of the IdWeb stand-in (IdWebStub), as stock.provider.IdWebRestSync calls them.
 * Seed: seed/stock.json: "stockConf" (RestObjStockConf), "magscas" (stores and locations:
 * id, dateMutation, parentId, codeInterne, nom, codeBarres, stockTiers), "articles" (id,
 * dateMutation, ref1, description, uniteAbr, mode 0/1/2, codeBarres, magCasDefId, lots [id,
 * dateMutation, numero, libelle, codeBarres], habituels [location ids]), "ofObjets" (OF
 * identification objects: id, which is also their barcode, articleId, of, ofDetail), "quantites"
 * (articleId, lotId, magCasId, quantite), "stockNextId" (next movement id). POST /r/stock/mvts/add books each movement
 * into "quantites" and keeps it in "mvtsStock"; a movement id booked once is not booked again.
 */
package ch.idinfo.idweb.stub;

import ch.idinfo.rest.stock.RestObjMagCas;
import ch.idinfo.rest.stock.RestObjMagCasHabituel;
import ch.idinfo.rest.stock.RestObjMvtStock;
import ch.idinfo.rest.stock.RestObjMvtStockError;
import ch.idinfo.rest.stock.RestObjMvtStockPreparation;
import ch.idinfo.rest.stock.RestObjQteInventaire;
import ch.idinfo.rest.stock.RestObjStockConf;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class StockArea implements IdWebStub.Area {

	@Override
	public void routes(IdWebStub stub) {
		final Store store = stub.store();

		stub.route("GET", "/r/stock/conf", true, c -> store.as(store.value("stockConf"), RestObjStockConf.class));

		stub.route("GET", "/r/stock/magscas", true, c -> magsCas(store, Long.MIN_VALUE));

		// The rows changed after the given time (epoch millis), with their parents: the app
		// builds each row's path from the rows of the answer
		stub.route("GET", "/r/stock/magscas/since/{since}", true, c -> magsCas(store, Long.parseLong(c.path("since"))));

		stub.route("GET", "/r/stock/magscas/habituels_of/{articleId}", true, c -> {
			final List<RestObjMagCasHabituel> habituels = new ArrayList<>();
			for (JsonNode magCasId : article(store, c.pathInt("articleId")).path("habituels")) {
				final RestObjMagCasHabituel habituel = new RestObjMagCasHabituel();
				habituel.setArticleId(c.pathInt("articleId"));
				habituel.setMagCasId(magCasId.asInt());
				habituels.add(habituel);
			}
			return habituels;
		});

		// Quantities of the article per location, without lot or of the lot given
		stub.route("GET", "/r/stock/magscas/quantites_of/{articleId}", true, c -> {
			final Integer lotId = c.query("lotId") == null ? null : Integer.valueOf(c.query("lotId"));
			final List<RestObjQteInventaire> quantites = new ArrayList<>();
			for (JsonNode q : store.list("quantites")) {
				if (q.path("articleId").asInt() == c.pathInt("articleId") && same(lotId, q.get("lotId"))) {
					quantites.add(store.as(q, RestObjQteInventaire.class));
				}
			}
			return quantites;
		});

		// Articles whose reference matches q (LIKE pattern, case ignored), each with its lots
		stub.route("GET", "/r/stock/mvts/prepare/query", true, c -> {
			final Pattern like = CoreArea.like(c.query("q"));
			final List<RestObjMvtStockPreparation> preparations = new ArrayList<>();
			for (JsonNode article : store.list("articles")) {
				if (like.matcher(article.path("ref1").asText()).matches()) {
					preparations.add(preparation(store, article));
				}
			}
			return preparations;
		});

		// The article, lot or OF object of the barcode; nothing (204) for an unknown barcode
		stub.route("GET", "/r/stock/mvts/prepare/codebarres", true, c -> {
			final String cb = c.query("cb");
			for (JsonNode article : store.list("articles")) {
				if (cb.equals(article.path("codeBarres").asText())) {
					return preparation(store, article);
				}
				for (JsonNode lot : article.path("lots")) {
					if (cb.equals(lot.path("codeBarres").asText())) {
						final RestObjMvtStockPreparation preparation = preparation(store, article);
						preparation.setLotId(lot.path("id").asInt());
						return preparation;
					}
				}
			}
			for (JsonNode objet : store.list("ofObjets")) {
				if (cb.equals(objet.path("id").asText())) {
					final RestObjMvtStockPreparation preparation = preparation(store, article(store, objet.path("articleId").asInt()));
					preparation.setPrOfIdentObjetId(objet.path("id").asInt());
					preparation.setOfAsString(objet.path("of").asText());
					preparation.setOfDetailAsString(objet.path("ofDetail").asText());
					return preparation;
				}
			}
			return null;
		});

		stub.route("GET", "/r/stock/mvts/nextid", true, c -> {
			final int id = store.value("stockNextId").asInt(1);
			store.set("stockNextId", id + 1);
			return id;
		});

		stub.route("POST", "/r/stock/mvts/add", true, c -> {
			final List<RestObjMvtStockError> errors = new ArrayList<>();
			for (RestObjMvtStock mvt : c.body(RestObjMvtStock[].class)) {
				final String error = refusal(store, mvt);
				if (error != null) {
					final RestObjMvtStockError mvtError = new RestObjMvtStockError();
					mvtError.setId(mvt.getId());
					mvtError.setError(error);
					errors.add(mvtError);
				} else if (store.find("mvtsStock", mvt.getId()) == null) {
					book(store, mvt);
					final ObjectNode record = store.add("mvtsStock", stub.mapper().createObjectNode().put("id", mvt.getId()));
					record.setAll((ObjectNode) stub.mapper().valueToTree(mvt));
					record.put("photo", mvt.getPhoto() == null ? 0 : mvt.getPhoto().length);
					record.put("login", c.login());
				}
			}
			return errors;
		});

	}

	private static List<RestObjMagCas> magsCas(Store store, long since) {
		final Set<Integer> ids = new HashSet<>();
		for (JsonNode record : store.list("magscas")) {
			if (store.as(record, RestObjMagCas.class).getDateMutation().getMillis() > since) {
				for (JsonNode r = record; r != null && ids.add(r.path("id").asInt()); ) {
					r = r.hasNonNull("parentId") ? store.find("magscas", r.get("parentId").asInt()) : null;
				}
			}
		}
		final List<RestObjMagCas> magsCas = new ArrayList<>();
		for (JsonNode record : store.list("magscas")) {
			if (ids.contains(record.path("id").asInt())) {
				magsCas.add(store.as(record, RestObjMagCas.class));
			}
		}
		return magsCas;
	}

	private static JsonNode article(Store store, int id) {
		final JsonNode article = store.find("articles", id);
		if (article == null) {
			throw new IdWebStub.Status(404, "No article " + id);
		}
		return article;
	}

	private static RestObjMvtStockPreparation preparation(Store store, JsonNode article) {
		// The record's fields and lots, under the article id (the class has no setId)
		final RestObjMvtStockPreparation preparation = store.as(article, RestObjMvtStockPreparation.class);
		preparation.setArticleId(article.path("id").asInt());
		return preparation;
	}

	/** Why the movement cannot be booked, or null. */
	private static String refusal(Store store, RestObjMvtStock mvt) {
		final JsonNode article = store.find("articles", mvt.getArticleId());
		if (article == null || article.path("mode").asInt() == 0) {
			return "Article " + mvt.getArticleId() + " inconnu ou pas géré au stock";
		}
		if (mvt.getType() < 1 || mvt.getType() > 5) {
			return "Type de mouvement " + mvt.getType() + " inconnu";
		}
		if (store.find("magscas", mvt.getMagasinId()) == null) {
			return "Magasin/casier " + mvt.getMagasinId() + " inconnu";
		}
		if (mvt.getType() == 3 && (mvt.getMagasinDestinationId() == null || store.find("magscas", mvt.getMagasinDestinationId()) == null)) {
			return "Magasin/casier de destination " + mvt.getMagasinDestinationId() + " inconnu";
		}
		if (article.path("mode").asInt() == 2) {
			for (JsonNode lot : article.path("lots")) {
				if (mvt.getLotId() != null && lot.path("id").asInt() == mvt.getLotId()) {
					return null;
				}
			}
			return "Lot " + mvt.getLotId() + " inconnu pour l'article " + mvt.getArticleId();
		}
		return null;
	}

	/** Entry and return add, exit takes out, transfer moves, inventory sets the quantity. */
	private static void book(Store store, RestObjMvtStock mvt) {
		final Integer lotId = mvt.getLotId();
		switch (mvt.getType()) {
			case 1:
			case 5:
				quantite(store, mvt.getArticleId(), lotId, mvt.getMagasinId()).put("quantite",
						quantite(store, mvt.getArticleId(), lotId, mvt.getMagasinId()).path("quantite").asDouble() + mvt.getQuantite());
				break;
			case 2:
				quantite(store, mvt.getArticleId(), lotId, mvt.getMagasinId()).put("quantite",
						quantite(store, mvt.getArticleId(), lotId, mvt.getMagasinId()).path("quantite").asDouble() - mvt.getQuantite());
				break;
			case 3:
				final ObjectNode from = quantite(store, mvt.getArticleId(), lotId, mvt.getMagasinId());
				from.put("quantite", from.path("quantite").asDouble() - mvt.getQuantite());
				final ObjectNode to = quantite(store, mvt.getArticleId(), lotId, mvt.getMagasinDestinationId());
				to.put("quantite", to.path("quantite").asDouble() + mvt.getQuantite());
				break;
			default:
				quantite(store, mvt.getArticleId(), lotId, mvt.getMagasinId()).put("quantite", mvt.getQuantite());
		}
	}

	/** The quantity record of the article (and lot) in the location, added at 0 when missing. */
	private static ObjectNode quantite(Store store, int articleId, Integer lotId, int magCasId) {
		for (JsonNode q : store.list("quantites")) {
			if (q.path("articleId").asInt() == articleId && same(lotId, q.get("lotId")) && q.path("magCasId").asInt() == magCasId) {
				return (ObjectNode) q;
			}
		}
		final ObjectNode q = store.add("quantites", "{}");
		q.put("articleId", articleId);
		if (lotId != null) {
			q.put("lotId", lotId);
		}
		q.put("magCasId", magCasId);
		q.put("quantite", 0.0);
		return q;
	}

	private static boolean same(Integer lotId, JsonNode lot) {
		return lotId == null ? lot == null || lot.isNull() : lot != null && lot.asInt() == lotId;
	}

}
