/*
 * Work (orders and work vouchers) endpoints of the IdWeb stand-in (IdWebStub), as
 * work.provider.IdWebRestSync calls them. Seed: seed/work.json, each list named "work..." and its
 * records shaped as the rest class the app reads, plus the fields the server filters on:
 * workConfig (WkConfig), workTicketLogo (base64 image),
 * workIdentites (Identite + roles), workContacts (ContactOf + identiteId), workTelecoms (Telecom +
 * adresseId), workFamilles (Famille + typeCi), workProduits (Produit +
 * usages, frais), workEtapes (Etape + dossierId, frais), workTaches (Tache + etapeId),
 * workArticlesUniques (ArticleUnique + planif: logins), workGroupes, workProduitsGroupes,
 * workOrdres (WkOrdre + login), workOrdreProduits (WkOrdreProduitLink + complementaire),
 * workOrdreTaches, workBonNumero (last voucher number given). The codes and dossiers are the
 * server's shared ones (CoreArea).
 * The POSTs change the orders' status and keep workBons (each WkBon as sent, with its login and
 * the time it came).
 */
package ch.idinfo.idweb.stub;

import ch.idinfo.rest.code.CodeUsr;
import ch.idinfo.rest.contexte.Groupe;
import ch.idinfo.rest.dosevt.Dossier;
import ch.idinfo.rest.dosevt.Etape;
import ch.idinfo.rest.dosevt.Tache;
import ch.idinfo.rest.famille.Famille;
import ch.idinfo.rest.identite.ContactOf;
import ch.idinfo.rest.identite.Identite;
import ch.idinfo.rest.identite.Telecom;
import ch.idinfo.rest.produit.ArticleUnique;
import ch.idinfo.rest.produit.Produit;
import ch.idinfo.rest.produit.ProduitGroupeLink;
import ch.idinfo.rest.work.WkConfig;
import ch.idinfo.rest.work.WkOrdre;
import ch.idinfo.rest.work.WkOrdreProduitLink;
import ch.idinfo.rest.work.WkOrdreTacheLink;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

public class WorkArea implements IdWebStub.Area {

	@Override
	public void routes(IdWebStub stub) {
		final Store store = stub.store();

		stub.route("GET", "/r/conf/work", true, c -> store.as(store.value("workConfig"), WkConfig.class));

		stub.route("GET", "/r/conf/work/ticket/logo", true, c -> {
			if (!store.value("workTicketLogo").isTextual()) {
				throw new IdWebStub.Status(404, "No ticket logo");
			}
			return Base64.getDecoder().decode(store.value("workTicketLogo").asText());
		});

		// Machines planned for the user, their groups and the links between both
		stub.route("GET", "/r/articles_uniques/planif", true, c ->
				list(store, "workArticlesUniques", ArticleUnique.class, a -> planned(a, c.login())));

		stub.route("GET", "/r/groupes/articles_uniques/planif", true, c ->
				list(store, "workGroupes", Groupe.class, g -> true));

		stub.route("GET", "/r/produits_groupes/articles_uniques/planif", true, c ->
				list(store, "workProduitsGroupes", ProduitGroupeLink.class, l -> {
					final JsonNode machine = store.find("workArticlesUniques", l.path("produitId").asLong());
					return machine != null && planned(machine, c.login());
				}));


		// Identities of a role whose name holds every word of q
		stub.route("GET", "/r/identites/roles/{role}", true, c -> {
			final String q = c.query("q");
			return list(store, "workIdentites", Identite.class, i -> contains(i.path("roles"), c.path("role"))
					&& matches(q, i.path("nomAffiche").asText(), i.path("noIdentification").asText()));
		});

		stub.route("GET", "/r/identites/{id}", true, c -> store.as(found(store, "workIdentites", c.pathInt("id")), Identite.class));

		stub.route("GET", "/r/identites/{id}/contacts", true, c ->
				list(store, "workContacts", ContactOf.class, ct -> ct.path("identiteId").asInt() == c.pathInt("id")));

		stub.route("GET", "/r/adresses/{id}/telecoms", true, c ->
				list(store, "workTelecoms", Telecom.class, t -> t.path("adresseId").asInt() == c.pathInt("id")));


		stub.route("GET", "/r/dossiers/{id}", true, c -> store.as(found(store, "dossiers", c.pathInt("id")), Dossier.class));

		// Families of the product types named (comma separated)
		stub.route("GET", "/r/familles/{typeCi}", true, c -> {
			final List<String> types = Arrays.asList(c.path("typeCi").split(","));
			return list(store, "workFamilles", Famille.class, f -> types.contains(f.path("typeCi").asText()));
		});

		// Products of the types and usage named, by keywords (q) or by family and its sub-families (f)
		stub.route("GET", "/r/produits/search/{typeCi}", true, c -> {
			final List<String> types = Arrays.asList(c.path("typeCi").split(","));
			final String usage = c.query("u");
			final String q = c.query("q");
			final Set<Integer> familles = c.query("f") == null ? null : subtree(store, Integer.parseInt(c.query("f")));
			return list(store, "workProduits", Produit.class, p -> !p.path("frais").asBoolean()
					&& types.contains(p.path("typeProduit").asText())
					&& (usage == null || !p.has("usages") || contains(p.get("usages"), usage))
					&& (q == null || matches(q, p.path("ref1").asText(), p.path("nom").asText(), p.path("description").asText()))
					&& (familles == null || familles.contains(p.path("familleId").asInt())));
		});

		stub.route("GET", "/r/work/bons/produits_frais", true, c ->
				list(store, "workProduits", Produit.class, p -> p.path("frais").asBoolean()));

		stub.route("GET", "/r/activites/etapes", true, c ->
				list(store, "workEtapes", Etape.class, e -> e.path("dossierId").asText().equals(c.query("dossier_id"))));

		stub.route("GET", "/r/activites/etapes_frais", true, c ->
				list(store, "workEtapes", Etape.class, e -> e.path("dossierId").asText().equals(c.query("dossier_id"))
						&& e.path("frais").asBoolean()));

		stub.route("GET", "/r/activites/taches", true, c ->
				list(store, "workTaches", Tache.class, t -> t.path("etapeId").asText().equals(c.query("etape_id"))));

		// Open orders (transmitted, seen, started) of the user, or of the machine named
		stub.route("GET", "/r/work/ordres", true, c -> {
			final String machine = c.query("article_unique");
			return list(store, "workOrdres", WkOrdre.class, o -> o.path("login").asText().equals(c.login())
					&& o.path("status").asInt() >= 2 && o.path("status").asInt() <= 5
					&& (machine == null || o.path("articleUniqueId").asText().equals(machine)));
		});

		stub.route("GET", "/r/work/ordres/{id}/produits", true, c -> {
			ordre(store, c);
			return list(store, "workOrdreProduits", WkOrdreProduitLink.class, l -> l.path("ordreId").asInt() == c.pathInt("id")
					&& !l.path("complementaire").asBoolean());
		});

		stub.route("GET", "/r/work/ordres/{id}/produits_complementaires", true, c -> {
			ordre(store, c);
			return list(store, "workOrdreProduits", WkOrdreProduitLink.class, l -> l.path("ordreId").asInt() == c.pathInt("id")
					&& l.path("complementaire").asBoolean());
		});

		stub.route("GET", "/r/work/ordres/{id}/taches", true, c -> {
			ordre(store, c);
			return list(store, "workOrdreTaches", WkOrdreTacheLink.class, l -> l.path("ordreId").asInt() == c.pathInt("id"));
		});

		// The contact of the order's dossier; none: 204
		stub.route("GET", "/r/work/ordres/{id}/dossier_contact_id", true, c -> {
			final JsonNode dossier = store.find("dossiers", ordre(store, c).path("dossierId").asLong());
			return dossier == null || !dossier.hasNonNull("contactId") ? null : dossier.get("contactId").asInt();
		});

		stub.route("POST", "/r/work/ordres/{id}/update", true, c -> {
			final ObjectNode ordre = ordre(store, c);
			ordre.put("status", Integer.parseInt(c.query("status")));
			ordre.put("dateMutation", System.currentTimeMillis());
			return null;
		});

		// Reserves the next voucher number of an order or a dossier
		stub.route("GET", "/r/work/bons/next_numero", true, c -> {
			if (c.query("ordre_id") != null) {
				ordre(store, c.query("ordre_id"), c.login());
			} else {
				found(store, "dossiers", Integer.parseInt(c.query("dossier_id")));
			}
			final int numero = store.value("workBonNumero").asInt() + 1;
			store.set("workBonNumero", numero);
			return String.format(Locale.ROOT, "BT-%05d", numero);
		});

		// The vouchers sent, kept as they came (lines, signature, photos, mail copies)
		stub.route("POST", "/r/work/bons", true, c -> {
			for (JsonNode bon : c.bodyTree()) {
				final ObjectNode record = store.add("workBons", bon.deepCopy());
				record.put("login", c.login());
				record.put("received", System.currentTimeMillis());
			}
			return null;
		});
	}

	private static <T> List<T> list(Store store, String name, Class<T> type, Predicate<JsonNode> filter) {
		final List<T> result = new ArrayList<>();
		for (JsonNode record : store.list(name)) {
			if (filter.test(record)) {
				result.add(store.as(record, type));
			}
		}
		return result;
	}

	private static ObjectNode found(Store store, String name, long id) {
		final ObjectNode record = store.find(name, id);
		if (record == null) {
			throw new IdWebStub.Status(404, "No " + name + " " + id);
		}
		return record;
	}

	private static ObjectNode ordre(Store store, IdWebStub.Call c) {
		return ordre(store, c.path("id"), c.login());
	}

	/** An order of the user. */
	private static ObjectNode ordre(Store store, String id, String login) {
		final ObjectNode ordre;
		try {
			ordre = found(store, "workOrdres", Long.parseLong(id));
		} catch (NumberFormatException e) {
			throw new IdWebStub.Status(404, "No ordre " + id);
		}
		if (!login.equals(ordre.path("login").asText())) {
			throw new IdWebStub.Status(403, "Ordre " + id + " not assigned to " + login);
		}
		return ordre;
	}

	private static boolean planned(JsonNode machine, String login) {
		return !machine.has("planif") || contains(machine.get("planif"), login);
	}

	private static boolean contains(JsonNode array, String value) {
		for (JsonNode v : array) {
			if (v.asText().equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** Family and its sub-families. */
	private static Set<Integer> subtree(Store store, int familleId) {
		final Set<Integer> ids = new HashSet<>();
		ids.add(familleId);
		for (boolean grown = true; grown; ) {
			grown = false;
			for (JsonNode f : store.list("workFamilles")) {
				if (f.hasNonNull("parentId") && ids.contains(f.get("parentId").asInt())) {
					grown |= ids.add(f.path("id").asInt());
				}
			}
		}
		return ids;
	}

	/** Every word of the query is in one of the texts, case and accents aside. */
	private static boolean matches(String query, String... texts) {
		if (query == null) {
			return true;
		}
		final String all = plain(String.join(" ", texts));
		for (String word : plain(query).split("\\s+")) {
			if (!all.contains(word)) {
				return false;
			}
		}
		return true;
	}

	private static String plain(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}
}
