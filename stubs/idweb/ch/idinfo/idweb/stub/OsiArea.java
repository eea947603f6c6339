/*
 * OSI (home-care planning) endpoints of the IdWeb stand-in (IdWebStub), as osi.provider.SyncAdapter
 * and PlanifListActivity call them. Seed: seed/osi.json:
 * "osiConfs" (one OsimobileConf per "login"), "osiLabels", "osiCodeCumuls", "osiRubriques",
 * "osiFonctions" (each with its "terminal", e.g. "BARMAN ANDROID"), "osiPrestations",
 * "osiPatients" (idPatient is the patient's role id; "logins": the carers who see it, absent:
 * everyone), "osiTaches" (tasks of a "login"; "jour" is the day counted from today, "debut" and
 * "fin" the times HH:mm), "osiNotes" (parentId: a patient role id), "osiEmployes",
 * "osiPlanifModifiee" ({login, modifiee}). What the app posts is kept in "osiMvts" (movements, with
 * their login and "statusUpdated"), "osiImpressions" and "osiTachesDemarrees".
 */
package ch.idinfo.idweb.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.ISODateTimeFormat;

public class OsiArea implements IdWebStub.Area {

	@Override
	public void routes(IdWebStub stub) {
		final Store store = stub.store();

		stub.route("GET", "/r/conf/osimobile/planif/modifiee", true, c -> planif(stub, c.login()).path("modifiee").asBoolean());

		stub.route("GET", "/r/conf/osimobile/planif/modifiee/reset", true, c -> {
			planif(stub, c.login()).put("modifiee", false);
			return null;
		});

		// The configuration of that account
		stub.route("GET", "/r/conf/osimobile/{account}", true, c -> {
			final List<JsonNode> confs = new ArrayList<>();
			for (JsonNode conf : store.list("osiConfs")) {
				if (conf.path("login").asText().equals(c.path("account"))) {
					confs.add(conf);
				}
			}
			return confs;
		});

		stub.route("GET", "/r/labels", true, c -> store.list("osiLabels"));

		stub.route("GET", "/r/codeCumuls", true, c -> store.list("osiCodeCumuls"));

		// Fonctions of a terminal ('+' stands for the space of its name)
		stub.route("GET", "/r/fonctions/{terminal}", true, c -> fonctions(store, c.path("terminal")));

		// Rubriques that the fonctions of that terminal use
		stub.route("GET", "/r/fonctions/{terminal}/rubriques", true, c -> {
			final Set<Integer> ids = new HashSet<>();
			for (JsonNode f : fonctions(store, c.path("terminal"))) {
				for (JsonNode id : f.path("rubriqueIds")) {
					ids.add(id.asInt());
				}
			}
			final List<JsonNode> rubriques = new ArrayList<>();
			for (JsonNode r : store.list("osiRubriques")) {
				if (ids.contains(r.path("id").asInt())) {
					rubriques.add(r);
				}
			}
			return rubriques;
		});

		stub.route("GET", "/r/prestations", true, c -> store.list("osiPrestations"));

		stub.route("GET", "/r/prestations/{ids}", true, c -> filter(store.list("osiPrestations"), "id", ids(c.path("ids"))));

		// Patients the user cares for
		stub.route("GET", "/r/patients", true, c -> {
			final List<JsonNode> patients = new ArrayList<>();
			for (JsonNode p : store.list("osiPatients")) {
				if (allowed(p, c.login())) {
					patients.add(p);
				}
			}
			return patients;
		});

		// Patients by role id
		stub.route("GET", "/r/patients/{ids}", true, c -> filter(store.list("osiPatients"), "idPatient", ids(c.path("ids"))));

		// Tasks of the user that start from that time on
		stub.route("GET", "/r/taches/{du}", true, c -> {
			final DateTime du = ISODateTimeFormat.dateTimeNoMillis().withOffsetParsed().parseDateTime(c.path("du"));
			final List<JsonNode> taches = new ArrayList<>();
			for (JsonNode t : store.list("osiTaches")) {
				if (t.path("login").asText().equals(c.login())) {
					final ObjectNode tache = tache(t);
					if (tache.path("dateDebut").asLong() >= du.getMillis()) {
						taches.add(tache);
					}
				}
			}
			return taches;
		});

		stub.route("GET", "/r/notes/patients/{ids}", true, c -> filter(store.list("osiNotes"), "parentId", ids(c.path("ids"))));

		stub.route("GET", "/r/employes", true, c -> store.list("osiEmployes"));

		// Movements entered on the terminal: kept, their ids answered in the order sent
		stub.route("POST", "/r/saf/mvtterminaux/save", true, c -> {
			final List<Long> ids = new ArrayList<>();
			for (JsonNode mvt : c.bodyTree()) {
				final ObjectNode record = ((ObjectNode) mvt.deepCopy()).put("id", 0);
				record.remove("serverId");
				record.put("login", c.login());
				record.put("statusUpdated", false);
				ids.add(store.add("osiMvts", record).path("id").asLong());
			}
			return ids;
		});

		// Marks the movements as received: 1 when every id is a movement of the user, else 0
		stub.route("POST", "/r/saf/mvtterminaux/updateStatus", true, c -> {
			final List<ObjectNode> mvts = new ArrayList<>();
			for (JsonNode id : c.bodyTree()) {
				final ObjectNode mvt = id.isNull() ? null : store.find("osiMvts", id.asLong());
				if (mvt == null || !mvt.path("login").asText().equals(c.login())) {
					return 0;
				}
				mvts.add(mvt);
			}
			for (ObjectNode mvt : mvts) {
				mvt.put("statusUpdated", true);
			}
			return 1;
		});

		// Printing of the user's movements of those days (both included)
		stub.route("POST", "/r/saf/mvtterminaux/printMvts/{du}/{au}", true, c -> {
			final DateTime du = ISODateTimeFormat.dateTimeNoMillis().withOffsetParsed().parseDateTime(c.path("du"));
			final DateTime au = ISODateTimeFormat.dateTimeNoMillis().withOffsetParsed().parseDateTime(c.path("au"));
			int count = 0;
			for (JsonNode mvt : store.list("osiMvts")) {
				final LocalDate day = new DateTime(mvt.path("datePrestation").asLong(), du.getZone()).toLocalDate();
				if (mvt.path("login").asText().equals(c.login()) && !day.isBefore(du.toLocalDate()) && !day.isAfter(au.toLocalDate())) {
					count++;
				}
			}
			final ObjectNode print = stub.mapper().createObjectNode().put("login", c.login())
					.put("du", du.toLocalDate().toString()).put("au", au.toLocalDate().toString()).put("mouvements", count);
			store.add("osiImpressions", print);
			return count + " mouvement(s)";
		});

		// A planned task started on the terminal
		stub.route("POST", "/r/saf/mvtterminaux/demarrerTache", true, c -> {
			final int tacheId = c.bodyTree().asInt();
			store.add("osiTachesDemarrees", stub.mapper().createObjectNode()
					.put("login", c.login()).put("tacheId", tacheId).put("time", System.currentTimeMillis()));
			return null;
		});
	}

	private static ObjectNode planif(IdWebStub stub, String login) {
		for (JsonNode p : stub.store().list("osiPlanifModifiee")) {
			if (p.path("login").asText().equals(login)) {
				return (ObjectNode) p;
			}
		}
		return stub.store().add("osiPlanifModifiee", stub.mapper().createObjectNode().put("login", login).put("modifiee", false));
	}

	private static List<JsonNode> fonctions(Store store, String terminal) {
		final List<JsonNode> fonctions = new ArrayList<>();
		for (JsonNode f : store.list("osiFonctions")) {
			if (f.path("terminal").asText().equals(terminal.replace('+', ' '))) {
				fonctions.add(f);
			}
		}
		return fonctions;
	}

	private static Set<Integer> ids(String commaList) {
		final Set<Integer> ids = new HashSet<>();
		for (String id : commaList.split(",")) {
			try {
				ids.add(Integer.parseInt(id.trim()));
			} catch (NumberFormatException e) {
				throw new IdWebStub.Status(400, "Bad id " + id);
			}
		}
		return ids;
	}

	private static List<JsonNode> filter(ArrayNode records, String field, Set<Integer> ids) {
		final List<JsonNode> found = new ArrayList<>();
		for (JsonNode r : records) {
			if (ids.contains(r.path(field).asInt())) {
				found.add(r);
			}
		}
		return found;
	}

	private static boolean allowed(JsonNode record, String login) {
		if (!record.has("logins")) {
			return true;
		}
		for (JsonNode l : record.get("logins")) {
			if (l.asText().equals(login)) {
				return true;
			}
		}
		return false;
	}

	/** The task as the app reads it: its day and times made into dateDebut and dateFin. */
	private static ObjectNode tache(JsonNode seed) {
		final ObjectNode tache = seed.deepCopy();
		final LocalDate day = LocalDate.now().plusDays(seed.path("jour").asInt());
		tache.put("dateDebut", day.toDateTime(LocalTime.parse(seed.path("debut").asText())).getMillis());
		tache.put("dateFin", day.toDateTime(LocalTime.parse(seed.path("fin").asText())).getMillis());
		tache.remove(List.of("login", "jour", "debut", "fin"));
		return tache;
	}
}
