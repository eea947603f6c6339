/*
 * Home work (travdom) endpoints of the IdWeb stand-in (IdWebStub), as travdom.provider.IdWebRestSync
 * and travdom.ActiviteEmployeDetailActivity call them. Seed: seed/travdom.json:
 * "travdomEmployes": employees {id (identite id), dateMutation, roleId, noRole (the badge code),
 * employeId, nom, prenom, nomAffiche};
 * "travdomTypes": activity types {id, dateMutation, nom, couleur (ARGB int), produitId, produitNom,
 * dossierId, dossierNom, dossierNumero, dossierTiersId (the dossier a new activity of this type goes
 * to), delaiJours (days from opening to return), employes (identite ids allowed; absent: everyone)};
 * "travdomActivites": activities as the app's Activite reads them, plus "clos" once returned.
 * The returns received are kept in "travdomRetours" (the Activite as posted, photos included).
 */
package ch.idinfo.idweb.stub;

import ch.idinfo.rest.employe.Employe;
import ch.idinfo.rest.travdom.Activite;
import ch.idinfo.rest.travdom.TypeActivite;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class TravdomArea implements IdWebStub.Area {

	@Override
	public void routes(IdWebStub stub) {
		final Store store = stub.store();

		// Employees whose role number is the code (read from a badge): case as the server's
		// collation, which ignores it
		stub.route("GET", "/r/employes/noRole/{noRole}", true, c -> {
			final List<Employe> employes = new ArrayList<>();
			for (JsonNode e : store.list("travdomEmployes")) {
				if (e.path("noRole").asText().equalsIgnoreCase(c.path("noRole"))) {
					employes.add(store.as(e, Employe.class));
				}
			}
			return employes;
		});

		// Open activities of the employee
		stub.route("GET", "/r/travdom/activitesencours", true, c -> {
			final int emplId = intQuery(c, "emplid");
			final List<Activite> activites = new ArrayList<>();
			for (JsonNode a : store.list("travdomActivites")) {
				if (a.path("employeIdentiteId").asInt() == emplId && !a.path("clos").asBoolean()) {
					activites.add(store.as(a, Activite.class));
				}
			}
			return activites;
		});

		// Activity types the employee may do
		stub.route("GET", "/r/travdom/typesactivites", true, c -> {
			final int emplId = intQuery(c, "emplid");
			final List<TypeActivite> types = new ArrayList<>();
			for (JsonNode t : store.list("travdomTypes")) {
				if (allowed(t, emplId)) {
					types.add(store.as(t, TypeActivite.class));
				}
			}
			return types;
		});

		// A new activity of the employee, filled for the given type (else the first type allowed):
		// type, dossier and product of the type, opened today and returned after the type's delay
		stub.route("GET", "/r/travdom/newactiviteencours", true, c -> {
			final int emplId = intQuery(c, "emplid");
			final JsonNode employe = store.find("travdomEmployes", emplId);
			if (employe == null) {
				throw new IdWebStub.Status(404, "No employee " + emplId);
			}
			final String typeEvtId = c.query("typeevtid");
			JsonNode type = null;
			for (JsonNode t : store.list("travdomTypes")) {
				if (type == null && allowed(t, emplId) && (typeEvtId == null || t.path("id").asText().equals(typeEvtId))) {
					type = t;
				}
			}
			if (type == null && typeEvtId != null) {
				throw new IdWebStub.Status(404, "No type " + typeEvtId + " for employee " + emplId);
			}

			final Activite a = new Activite();
			a.setDateMutation(DateTime.now());
			a.setEmployeIdentiteId(emplId);
			a.setEmployeNoRole(employe.path("noRole").asText());
			a.setEmployeNomAffiche(employe.path("nomAffiche").asText());
			final LocalDate today = LocalDate.now();
			a.setDateOuverture(today.toDateTimeAtStartOfDay());
			if (type != null) {
				a.setTypeEvtId(type.path("id").asInt());
				a.setTypeEvtNom(type.path("nom").asText());
				a.setTypeEvtCouleur(type.hasNonNull("couleur") ? type.get("couleur").asInt() : null);
				a.setProduitId(type.hasNonNull("produitId") ? type.get("produitId").asInt() : null);
				a.setProduitNom(type.hasNonNull("produitNom") ? type.get("produitNom").asText() : null);
				a.setDossierId(type.hasNonNull("dossierId") ? type.get("dossierId").asInt() : null);
				a.setDossierNom(type.hasNonNull("dossierNom") ? type.get("dossierNom").asText() : null);
				a.setDossierNumero(type.hasNonNull("dossierNumero") ? type.get("dossierNumero").asText() : null);
				a.setDossierTiersId(type.hasNonNull("dossierTiersId") ? type.get("dossierTiersId").asInt() : null);
				a.setDateEcheance(today.plusDays(type.path("delaiJours").asInt()).toDateTimeAtStartOfDay());
			} else {
				a.setDateEcheance(today.toDateTimeAtStartOfDay());
			}
			return new Activite[]{a};
		});

		// Opens the activity: stored with a new id and mutation date, answered as stored
		stub.route("POST", "/r/travdom/add", true, c -> {
			final Activite a = c.body(Activite.class);
			a.setId(0);
			a.setDateMutation(DateTime.now());
			final ObjectNode record = store.add("travdomActivites", a);
			record.put("login", c.login());
			return store.as(record, Activite.class);
		});

		// Returns of open activities: quantities, return date, remark and photos recorded, the
		// activity closed
		stub.route("POST", "/r/travdom/retours", true, c -> {
			final Activite[] retours = c.body(Activite[].class);
			for (Activite retour : retours) {
				final ObjectNode activite = store.find("travdomActivites", retour.getId());
				if (activite == null || activite.path("clos").asBoolean()) {
					throw new IdWebStub.Status(404, "No open activity " + retour.getId());
				}
			}
			for (Activite retour : retours) {
				final ObjectNode activite = store.find("travdomActivites", retour.getId());
				final ObjectNode record = store.add("travdomRetours", stub.mapper().createObjectNode());
				record.put("login", c.login());
				record.put("time", System.currentTimeMillis());
				record.set("activite", stub.mapper().valueToTree(retour));
				activite.put("dateMutation", System.currentTimeMillis());
				activite.set("quantiteBonne", stub.mapper().valueToTree(retour.getQuantiteBonne()));
				activite.set("quantiteRebut", stub.mapper().valueToTree(retour.getQuantiteRebut()));
				activite.set("dateEcheance", stub.mapper().valueToTree(retour.getDateEcheance()));
				activite.put("remarque", retour.getRemarque());
				activite.put("clos", true);
			}
			return null;
		});
	}

	private static int intQuery(IdWebStub.Call c, String name) {
		try {
			return Integer.parseInt(c.query(name));
		} catch (NumberFormatException e) {
			throw new IdWebStub.Status(400, "Parameter " + name);
		}
	}

	private static boolean allowed(JsonNode type, int emplId) {
		if (!type.has("employes")) {
			return true;
		}
		for (JsonNode e : type.get("employes")) {
			if (e.asInt() == emplId) {
				return true;
			}
		}
		return false;
	}
}
