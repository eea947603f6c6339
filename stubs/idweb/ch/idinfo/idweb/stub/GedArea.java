/*
 * GED (document store) endpoints of the IdWeb stand-in (IdWebStub), as ged.provider.IdWebRestSync
 * calls them. Seed: seed/ged.json, "ged": documents {id, serie (versions of one document share
 * it; the highest id is the current one; default: the id), dateMutation (ISO text or millis),
 * nom, extension, identiteId, identiteNomAffiche, classementId, elementId, content (text),
 * readers (logins allowed; absent: everyone)}. filesize and checksum come from the content.
 */
package ch.idinfo.idweb.stub;

import ch.idinfo.rest.ged.GedFind;
import ch.idinfo.rest.ged.GedResult;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class GedArea implements IdWebStub.Area {

	@Override
	public void routes(IdWebStub stub) {
		final Store store = stub.store();

		// Current versions the user may read, all given criteria ANDed (nomLike: SQL LIKE)
		stub.route("POST", "/r/ged/find", true, c -> {
			final GedFind find = c.body(GedFind.class);
			final Pattern nomLike = find.getNomLike() == null ? null : like(find.getNomLike());
			final List<GedResult> results = new ArrayList<>();
			for (JsonNode doc : store.list("ged")) {
				if (current(store, doc) == doc && readable(doc, c.login())
						&& (nomLike == null || nomLike.matcher(doc.path("nom").asText()).matches())
						&& (find.getExtension() == null || find.getExtension().equalsIgnoreCase(doc.path("extension").asText()))
						&& matches(find.getIdentiteId(), doc, "identiteId")
						&& matches(find.getClassementId(), doc, "classementId")
						&& matches(find.getElementId(), doc, "elementId")) {
					results.add(result(doc));
				}
			}
			return results;
		});

		// Metadata of the current version of the document (another id if it has a newer version)
		stub.route("GET", "/r/ged/{id}", true, c -> result(current(store, readable(store, c))));

		// Content of that version: 404 when it is not the current one
		stub.route("GET", "/r/ged/{id}/content", true, c -> {
			final JsonNode doc = readable(store, c);
			if (current(store, doc) != doc) {
				throw new IdWebStub.Status(404, "Not the last version");
			}
			return content(doc);
		});
	}

	private static JsonNode readable(Store store, IdWebStub.Call c) {
		final JsonNode doc = store.find("ged", c.pathInt("id"));
		if (doc == null) {
			throw new IdWebStub.Status(404, "No document " + c.path("id"));
		}
		if (!readable(doc, c.login())) {
			throw new IdWebStub.Status(403, "Document " + c.path("id") + " not allowed");
		}
		return doc;
	}

	private static boolean readable(JsonNode doc, String login) {
		if (!doc.has("readers")) {
			return true;
		}
		for (JsonNode reader : doc.get("readers")) {
			if (reader.asText().equals(login)) {
				return true;
			}
		}
		return false;
	}

	private static long serie(JsonNode doc) {
		return doc.has("serie") ? doc.get("serie").asLong() : doc.path("id").asLong();
	}

	private static JsonNode current(Store store, JsonNode doc) {
		JsonNode current = doc;
		for (JsonNode d : store.list("ged")) {
			if (serie(d) == serie(doc) && d.path("id").asLong() > current.path("id").asLong()) {
				current = d;
			}
		}
		return current;
	}

	private static boolean matches(Integer criterion, JsonNode doc, String field) {
		return criterion == null || (doc.hasNonNull(field) && doc.get(field).asInt() == criterion);
	}

	private static Pattern like(String like) {
		final StringBuilder regex = new StringBuilder();
		for (char ch : like.toCharArray()) {
			regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	private static byte[] content(JsonNode doc) {
		return doc.path("content").asText().getBytes(StandardCharsets.UTF_8);
	}

	private static GedResult result(JsonNode doc) throws Exception {
		final GedResult r = new GedResult();
		r.setId(doc.path("id").asInt());
		r.setDateMutation(doc.path("dateMutation").isNumber() ? new DateTime(doc.get("dateMutation").asLong())
				: DateTime.parse(doc.path("dateMutation").asText()));
		r.setNom(doc.path("nom").asText());
		r.setExtension(doc.path("extension").asText());
		r.setIdentiteId(doc.hasNonNull("identiteId") ? doc.get("identiteId").asInt() : null);
		r.setIdentiteNomAffiche(doc.hasNonNull("identiteNomAffiche") ? doc.get("identiteNomAffiche").asText() : null);
		final byte[] content = content(doc);
		r.setFilesize(content.length);
		r.setChecksum(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content))));
		return r;
	}
}
