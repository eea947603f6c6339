/*
 * Stand-in for the IdWeb server (replaces the real server, which is not available here), for the
 * tests and the start command. A small HTTP server on 127.0.0.1 and a free port: Basic auth
 * against the seeded users (or "Bearer <token>" of a seeded user, for the Azure sign-in path),
 * data seeded from the JSON files of stubs/idweb/seed (see Store), and one class of endpoints
 * per module area (CoreArea, GedArea; other modules add their own Area and seed file).
 * Start: IdWebStub s = new IdWebStub().start(); ... s.stop(). s.url() is "http://127.0.0.1:<port>",
 * s.store() holds the seeded data and what the app POSTed (e.g. store().list("syncs")).
 */
package ch.idinfo.idweb.stub;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdWebStub {
	/** The module areas served; a module adds its Area here. */
	public interface Area {
		void routes(IdWebStub stub);
	}

	public interface Handler {
		/** null: 204; byte[]: octet-stream; String: text; Reply as is; anything else: JSON. */
		Object handle(Call call) throws Exception;
	}

	/** Thrown by a handler to answer with an HTTP error status. */
	public static class Status extends RuntimeException {
		final int code;

		public Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static class Reply {
		final int status;
		final String contentType;
		final byte[] body;

		public Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private static class Route {
		final String method;
		final Pattern pattern;
		final boolean auth;
		final Handler handler;

		Route(String method, Pattern pattern, boolean auth, Handler handler) {
			this.method = method;
			this.pattern = pattern;
			this.auth = auth;
			this.handler = handler;
		}
	}

	/** One request as a handler sees it. */
	public class Call {
		private final HttpExchange mExchange;
		private final Matcher mMatcher;
		private final ObjectNode mUser;
		private final byte[] mBody;

		Call(HttpExchange exchange, Matcher matcher, ObjectNode user, byte[] body) {
			mExchange = exchange;
			mMatcher = matcher;
			mUser = user;
			mBody = body;
		}

		public String path(String name) {
			return mMatcher.group(name);
		}

		public int pathInt(String name) {
			try {
				return Integer.parseInt(path(name));
			} catch (NumberFormatException e) {
				throw new Status(404, "Not found");
			}
		}

		public String query(String name) {
			final String q = mExchange.getRequestURI().getRawQuery();
			if (q != null) {
				for (String pair : q.split("&")) {
					final String[] kv = pair.split("=", 2);
					if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
						return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
					}
				}
			}
			return null;
		}

		public String header(String name) {
			return mExchange.getRequestHeaders().getFirst(name);
		}

		/** The signed-in user (seed record of "users"); null on routes without auth. */
		public ObjectNode user() {
			return mUser;
		}

		public String login() {
			return mUser == null ? null : mUser.path("login").asText();
		}

		public <T> T body(Class<T> type) throws IOException {
			return mBody.length == 0 ? null : mMapper.readValue(mBody, type);
		}

		public JsonNode bodyTree() throws IOException {
			return mBody.length == 0 ? mMapper.nullNode() : mMapper.readTree(mBody);
		}
	}

	private final ObjectMapper mMapper = new ObjectMapper()
			.registerModule(new JodaModule())
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private final Store mStore = new Store(mMapper);
	private final List<Route> mRoutes = new ArrayList<>();
	private HttpServer mServer;
	private ExecutorService mExecutor;

	/** Seeded from the directory named by -Didweb.seed, else stubs/idweb/seed. */
	public IdWebStub() {
		this(new File(System.getProperty("idweb.seed", "stubs/idweb/seed")));
	}

	public IdWebStub(File seedDir) {
		this(seedDir, new CoreArea(), new GedArea(), new PresenceArea(), new OsiArea(), new StockArea(), new TravdomArea(), new WorkArea());
	}

	public IdWebStub(File seedDir, Area... areas) {
		mStore.load(seedDir);
		for (Area area : areas) {
			area.routes(this);
		}
	}

	public ObjectMapper mapper() {
		return mMapper;
	}

	public Store store() {
		return mStore;
	}

	/** Path templates like "/r/ged/{id}/content"; auth: needs a seeded user's credentials. */
	public IdWebStub route(String method, String template, boolean auth, Handler handler) {
		final String regex = template.replaceAll("\\.", "\\\\.").replaceAll("\\{(\\w+)}", "(?<$1>[^/]+)");
		mRoutes.add(new Route(method, Pattern.compile(regex), auth, handler));
		return this;
	}

	public IdWebStub start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::serve);
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			final byte[] body = exchange.getRequestBody().readAllBytes();
			reply = dispatch(exchange, body);
		} catch (Status s) {
			reply = new Reply(s.code, "text/plain; charset=utf-8", String.valueOf(s.getMessage()).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		if (reply.status == 401) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"IdWeb\"");
		}
		if (reply.contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		}
		final boolean empty = reply.body == null || reply.body.length == 0;
		exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (!empty) {
				out.write(reply.body);
			}
		}
	}

	private Reply dispatch(HttpExchange exchange, byte[] body) throws Exception {
		final String path = exchange.getRequestURI().getPath();
		boolean pathFound = false;
		for (Route route : mRoutes) {
			final Matcher m = route.pattern.matcher(path);
			if (!m.matches()) {
				continue;
			}
			pathFound = true;
			if (!route.method.equals(exchange.getRequestMethod())) {
				continue;
			}
			final ObjectNode user = route.auth ? authenticate(exchange.getRequestHeaders().getFirst("Authorization")) : null;
			final Object result;
			synchronized (mStore) {
				result = route.handler.handle(new Call(exchange, m, user, body));
			}
			return toReply(result);
		}
		throw new Status(pathFound ? 405 : 404, "No route for " + exchange.getRequestMethod() + " " + path);
	}

	private ObjectNode authenticate(String authorization) {
		if (authorization != null) {
			for (JsonNode user : mStore.list("users")) {
				if (authorization.startsWith("Basic ")) {
					final String[] lp = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
					if (lp.length == 2 && lp[0].equals(user.path("login").asText()) && lp[1].equals(user.path("password").asText())) {
						return (ObjectNode) user;
					}
				} else if (authorization.startsWith("Bearer ") && user.hasNonNull("token")
						&& authorization.substring(7).trim().equals(user.get("token").asText())) {
					return (ObjectNode) user;
				}
			}
		}
		throw new Status(401, "Unauthorized");
	}

	private Reply toReply(Object result) throws IOException {
		if (result == null) {
			return new Reply(204, null, null);
		} else if (result instanceof Reply) {
			return (Reply) result;
		} else if (result instanceof byte[]) {
			return new Reply(200, "application/octet-stream", (byte[]) result);
		} else if (result instanceof String) {
			return new Reply(200, "text/plain; charset=utf-8", ((String) result).getBytes(StandardCharsets.UTF_8));
		}
		return new Reply(200, "application/json", mMapper.writeValueAsBytes(result));
	}
}
