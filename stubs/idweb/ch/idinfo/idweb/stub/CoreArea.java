/*
 * Core endpoints of the IdWeb stand-in (IdWebStub): what the launcher (account.AuthenticationActivity,
 * lib SyncUtils, module.IdWebRestSync) calls. Seed: seed/core.json ("version", "users" with
 * login/password/token/apps, "tenants", "appwebs", "appversions"), and the data that several
 * modules read: "codes" (CodeUsr fields and categorie), "dossiers" (Dossier fields).
 */
package ch.idinfo.idweb.stub;

import ch.idinfo.rest.code.CodeUsr;
import ch.idinfo.rest.core.AppVersion;
import ch.idinfo.rest.core.AppWeb;
import ch.idinfo.rest.dosevt.Dossier;
import ch.idinfo.rest.user.Connection;
import ch.idinfo.rest.user.Msal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Pattern;

public class CoreArea implements IdWebStub.Area {

	@Override
	public void routes(IdWebStub stub) {
		final Store store = stub.store();

		// Azure AD registration of the server: 404 while no tenant is seeded
		stub.route("GET", "/.well-known/msal.json", false, c -> {
			if (store.list("tenants").isEmpty()) {
				throw new IdWebStub.Status(404, "No tenant");
			}
			return store.as(store.list("tenants").get(0), Msal.class);
		});

		// Sign-in check: the router refuses wrong credentials with 401; the connection is kept
		stub.route("POST", "/r/connection/authenticate", true, c -> {
			final ObjectNode record = store.add("authentications", stub.mapper().createObjectNode());
			record.put("login", c.login());
			record.put("time", System.currentTimeMillis());
			record.set("connection", stub.mapper().valueToTree(c.body(Connection.class)));
			return null;
		});

		// Sync session: its id is the server time of its start (callers use it as both)
		stub.route("POST", "/r/connection/synchronize/begin", true, c -> {
			long id = System.currentTimeMillis();
			for (JsonNode s : store.list("syncs")) {
				id = Math.max(id, s.path("id").asLong() + 1);
			}
			final ObjectNode record = store.add("syncs", stub.mapper().createObjectNode().put("id", id));
			record.put("login", c.login());
			record.put("begin", id);
			record.set("connection", stub.mapper().valueToTree(c.body(Connection.class)));
			return id;
		});

		stub.route("POST", "/r/connection/synchronize/end/{id}", true, c -> {
			final ObjectNode sync = store.find("syncs", Long.parseLong(c.path("id")));
			if (sync == null || !c.login().equals(sync.path("login").asText())) {
				throw new IdWebStub.Status(404, "No sync " + c.path("id"));
			}
			final long end = Math.max(System.currentTimeMillis(), sync.path("begin").asLong());
			sync.put("end", end);
			return end;
		});

		stub.route("GET", "/r/core/version", true, c -> store.value("version").asText());

		// Short names of the native apps granted to the user
		stub.route("GET", "/r/core/apps", true, c -> c.user().has("apps") ? c.user().get("apps") : List.of());

		stub.route("GET", "/r/core/appwebs", true, c -> {
			final List<AppWeb> appWebs = new ArrayList<>();
			for (JsonNode a : store.list("appwebs")) {
				appWebs.add(store.as(a, AppWeb.class));
			}
			return appWebs;
		});

		// Latest version of each app granted to the user
		stub.route("GET", "/r/core/appversions", true, c -> {
			final List<AppVersion> versions = new ArrayList<>();
			for (JsonNode app : c.user().path("apps")) {
				final JsonNode latest = latest(store, app.asText());
				if (latest != null) {
					versions.add(store.as(latest, AppVersion.class));
				}
			}
			return versions;
		});

		stub.route("GET", "/r/core/appversions/{app}/apk", true, c -> {
			JsonNode latest = null;
			for (JsonNode app : c.user().path("apps")) {
				if (app.asText().equals(c.path("app"))) {
					latest = latest(store, app.asText());
				}
			}
			if (latest == null) {
				throw new IdWebStub.Status(404, "No version of " + c.path("app"));
			}
			return new IdWebStub.Reply(200, "application/vnd.android.package-archive",
					Base64.getDecoder().decode(latest.path("apk").asText()));
		});

		stub.route("GET", "/r/codes/usr/{categorie}", true, c -> {
			final List<CodeUsr> codes = new ArrayList<>();
			for (JsonNode code : store.list("codes")) {
				if (c.path("categorie").equals(code.path("categorie").asText())) {
					codes.add(store.as(code, CodeUsr.class));
				}
			}
			return codes;
		});

		// Dossiers whose numero or titre starts with q (* and % as wildcards), or of the tiers
		stub.route("GET", "/r/dossiers", true, c -> {
			final Pattern like = c.query("q") == null ? null : like(c.query("q"));
			final String tiersId = c.query("tiers_id");
			final List<Dossier> dossiers = new ArrayList<>();
			for (JsonNode dossier : store.list("dossiers")) {
				if ((like == null || like.matcher(dossier.path("numero").asText()).matches()
						|| like.matcher(dossier.path("titre").asText()).matches())
						&& (tiersId == null || tiersId.equals(dossier.path("tiersId").asText()))) {
					dossiers.add(store.as(dossier, Dossier.class));
				}
			}
			return dossiers;
		});
	}

	private static JsonNode latest(Store store, String app) {
		JsonNode latest = null;
		for (JsonNode v : store.list("appversions")) {
			if (app.equals(v.path("app").asText()) && (latest == null || v.path("num").asInt() > latest.path("num").asInt())) {
				latest = v;
			}
		}
		return latest;
	}

	/** SQL LIKE of the app (DbUtils.toLikeUpper): * and % match anything, a trailing % is implied. */
	static Pattern like(String like) {
		String pattern = like.replace('*', '%');
		if (!pattern.endsWith("%")) {
			pattern += "%";
		}
		final StringBuilder regex = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}
}
