/*
 * Presence (time clock) endpoints of the IdWeb stand-in (IdWebStub), as presence.provider.IdWebRestSync
 * calls them. Seed: seed/presence.json: "timbreurs" {Timbreur fields, societe, users (logins that
 * may clock for it), timbreuseId (its virtual timbreuse), jourValide (last validated day)},
 * "timbreuses" {id, dateMutation, reference, fonctions [{id, dateMutation, fonctionId}]},
 * "fonctions" {id, nom, genre: entree | sortie | debutPause | finPause}, "timbrages" {id,
 * dateMutation, timbreurId, jourHeure, fonctionId}, "compteurs" {Compteur fields, timbreurId}.
 * Dates are ISO text or epoch millis; days are those of the server's (the JVM's) time zone.
 */
package ch.idinfo.idweb.stub;

import ch.idinfo.rest.presence.Compteur;
import ch.idinfo.rest.presence.Heures;
import ch.idinfo.rest.presence.Timbrage;
import ch.idinfo.rest.presence.Timbreur;
import ch.idinfo.rest.presence.Timbreuse;
import ch.idinfo.rest.presence.TimbreuseFonction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

public class PresenceArea implements IdWebStub.Area {
	private static final String BASE = "/r/presences/timbreurs/{id}";

	@Override
	public void routes(IdWebStub stub) {
		final Store store = stub.store();

		// The timbreurs the signed-in user may clock for
		stub.route("GET", "/r/presences/timbreurs/current_user", true, c -> {
			final List<Timbreur> timbreurs = new ArrayList<>();
			for (JsonNode t : store.list("timbreurs")) {
				if (clocksFor(t, c.login())) {
					timbreurs.add(store.as(t, Timbreur.class));
				}
			}
			return timbreurs;
		});

		stub.route("GET", BASE + "/timbreuse_virtual", true, c -> {
			final JsonNode timbreuse = store.find("timbreuses", timbreur(store, c).path("timbreuseId").asLong());
			if (timbreuse == null) {
				throw new IdWebStub.Status(404, "No virtual timbreuse for " + c.path("id"));
			}
			final Timbreuse result = store.as(timbreuse, Timbreuse.class);
			for (TimbreuseFonction f : result.getFonctions()) {
				f.setNom(store.find("fonctions", f.getFonctionId()).path("nom").asText());
			}
			return result;
		});

		stub.route("GET", BASE + "/jour_valide", true, c -> jourValide(timbreur(store, c)));

		stub.route("GET", BASE + "/timbrages/{jour}", true, c -> {
			final int timbreurId = timbreur(store, c).path("id").asInt();
			final LocalDate jour = LocalDate.parse(c.path("jour"));
			final List<Timbrage> result = new ArrayList<>();
			for (Timbrage t : timbrages(store, timbreurId)) {
				if (day(t.getJourHeure()).equals(jour)) {
					result.add(t);
				}
			}
			return result;
		});

		// Stores one timbrage (not on a validated day); the answer is the stored record
		stub.route("POST", BASE + "/timbrages", true, c -> {
			final JsonNode timbreur = timbreur(store, c);
			final Timbrage timbrage = c.body(Timbrage.class);
			if (!day(timbrage.getJourHeure()).isAfter(jourValide(timbreur))) {
				throw new IdWebStub.Status(403, "Jour " + day(timbrage.getJourHeure()) + " déjà validé");
			}
			if (store.find("fonctions", timbrage.getFonctionId()) == null) {
				throw new IdWebStub.Status(400, "No fonction " + timbrage.getFonctionId());
			}
			timbrage.setId(0);
			timbrage.setTimbreurId(timbreur.path("id").asInt());
			timbrage.setDateMutation(DateTime.now());
			final ObjectNode record = store.add("timbrages", timbrage);
			return store.as(record, Timbrage.class);
		});

		stub.route("GET", BASE + "/compteurs", true, c -> {
			final int timbreurId = timbreur(store, c).path("id").asInt();
			final List<Compteur> result = new ArrayList<>();
			for (JsonNode compteur : store.list("compteurs")) {
				if (compteur.path("timbreurId").asInt() == timbreurId) {
					result.add(store.as(compteur, Compteur.class));
				}
			}
			return result;
		});

		// Presence (entry to exit) and work (presence less the pauses) over the days du..au; a
		// broken entry/exit sequence gives error 1. Today counts until now while clocked in.
		stub.route("GET", BASE + "/heures", true, c -> {
			final int timbreurId = timbreur(store, c).path("id").asInt();
			final LocalDate du = LocalDate.parse(c.query("du"));
			final LocalDate au = LocalDate.parse(c.query("au"));
			final List<Timbrage> timbrages = timbrages(store, timbreurId);
			timbrages.sort(Comparator.comparing(Timbrage::getJourHeure));
			long presence = 0;
			long pause = 0;
			final Heures heures = new Heures();
			for (LocalDate jour = du; !jour.isAfter(au); jour = jour.plusDays(1)) {
				String state = "sortie";
				DateTime since = null;
				for (Timbrage t : timbrages) {
					if (!day(t.getJourHeure()).equals(jour)) {
						continue;
					}
					final String genre = store.find("fonctions", t.getFonctionId()).path("genre").asText();
					final boolean in = state.equals("entree") || state.equals("finPause");
					final boolean enPause = state.equals("debutPause");
					if ((genre.equals("entree") && !state.equals("sortie"))
							|| ((genre.equals("sortie") || genre.equals("debutPause")) && !in)
							|| (genre.equals("finPause") && !enPause)) {
						heures.setError(1);
					} else if (genre.equals("sortie") || genre.equals("debutPause")) {
						presence += t.getJourHeure().getMillis() - since.getMillis();
					} else if (genre.equals("finPause")) {
						pause += t.getJourHeure().getMillis() - since.getMillis();
						presence += t.getJourHeure().getMillis() - since.getMillis();
					}
					state = genre;
					since = t.getJourHeure();
				}
				if (!state.equals("sortie")) {
					if (jour.equals(LocalDate.now())) {
						final long now = Math.max(DateTime.now().getMillis(), since.getMillis());
						presence += now - since.getMillis();
						if (state.equals("debutPause")) {
							pause += now - since.getMillis();
						}
					} else if (jour.isBefore(LocalDate.now())) {
						heures.setError(1);
					}
				}
			}
			if (heures.getError() == 0) {
				heures.setPresence(new Duration(presence));
				heures.setTravail(new Duration(presence - pause));
			}
			return heures;
		});
	}

	private static boolean clocksFor(JsonNode timbreur, String login) {
		for (JsonNode user : timbreur.path("users")) {
			if (user.asText().equals(login)) {
				return true;
			}
		}
		return false;
	}

	/** The timbreur of the path, if the signed-in user may clock for it. */
	private static JsonNode timbreur(Store store, IdWebStub.Call c) {
		final JsonNode timbreur = store.find("timbreurs", c.pathInt("id"));
		if (timbreur == null) {
			throw new IdWebStub.Status(404, "No timbreur " + c.path("id"));
		}
		if (!clocksFor(timbreur, c.login())) {
			throw new IdWebStub.Status(403, "Timbreur " + c.path("id") + " not allowed");
		}
		return timbreur;
	}

	/** The server's day of that time (the DateTimes read from JSON are in UTC). */
	private static LocalDate day(DateTime time) {
		return new LocalDate(time.getMillis());
	}

	private static LocalDate jourValide(JsonNode timbreur) {
		return LocalDate.parse(timbreur.path("jourValide").asText());
	}

	private static List<Timbrage> timbrages(Store store, int timbreurId) {
		final List<Timbrage> result = new ArrayList<>();
		for (JsonNode t : store.list("timbrages")) {
			if (t.path("timbreurId").asInt() == timbreurId) {
				result.add(store.as(t, Timbrage.class));
			}
		}
		return result;
	}
}
