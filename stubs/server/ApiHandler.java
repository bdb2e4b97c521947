package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The base of the replacement server's handlers. A handler declares its paths in its constructor:
 * signed(path, action) for the app's signed form POSTs, which answer JSON, and open(path, action)
 * for plain GETs. MomentsServer mounts every declared path.
 *
 * A signed call must carry client_id, timestamp, nonce and sign; sign is the MD5 (lower-case hex)
 * of the call's other parameters sorted by name, joined as "k=v&", followed by the client secret:
 * the string AccountServiceImpl signs.
 */
public abstract class ApiHandler implements HttpHandler {

	/** What a path does; it answers through the request. */
	public interface Action {
		void handle(Request request) throws Exception;
	}

	private static final class Route {
		final boolean signed;
		final Action action;

		Route(boolean signed, Action action) {
			this.signed = signed;
			this.action = action;
		}
	}

	protected final MomentsServer server;
	private final Map<String, Route> routes = new LinkedHashMap<String, Route>();

	protected ApiHandler(MomentsServer server) {
		this.server = server;
	}

	/** Declares a signed POST path. */
	protected void signed(String path, Action action) {
		routes.put(path, new Route(true, action));
	}

	/** Declares an unsigned GET path; one ending in "/" takes every path under it. */
	protected void open(String path, Action action) {
		routes.put(path, new Route(false, action));
	}

	/** The route of a path: its own, or that of a declared path ending in "/" that it is under. */
	private Route route(String path) {
		Route route = routes.get(path);
		for (Map.Entry<String, Route> entry : routes.entrySet()) {
			if (route == null && entry.getKey().endsWith("/") && path.startsWith(entry.getKey())) {
				route = entry.getValue();
			}
		}
		return route;
	}

	/** The paths this handler answers. */
	public Set<String> paths() {
		return Collections.unmodifiableSet(routes.keySet());
	}

	protected Store store() {
		return server.getStore();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Request request = null;
		try {
			request = new Request(exchange);
			Route route = route(request.path());
			if (route == null) {
				request.error(404, Codes.NOT_FOUND, "no such path: " + request.path());
			} else if (route.signed && !"POST".equals(request.method())) {
				request.error(405, Codes.BAD_METHOD, "POST only");
			} else if (!route.signed && !"GET".equals(request.method())) {
				request.error(405, Codes.BAD_METHOD, "GET only");
			} else if (!route.signed || checkSigned(request)) {
				route.action.handle(request);
			}
		} catch (Exception e) {
			if (request != null && !request.isAnswered()) {
				request.error(500, Codes.SERVER_ERROR, "server error: " + e);
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * Checks client_id, timestamp, nonce and sign; answers the failure itself.
	 *
	 * @return true when the call may go on
	 */
	private boolean checkSigned(Request request) throws IOException {
		for (String name : new String[] { "client_id", "timestamp", "nonce", "sign" }) {
			if (isEmpty(request.param(name))) {
				request.error(Codes.MISSING_PARAMETER, "missing " + name);
				return false;
			}
		}
		if (!server.getClientId().equals(request.param("client_id"))) {
			request.error(Codes.UNKNOWN_CLIENT, "unknown client_id");
			return false;
		}
		String expected = sign(request.params(), server.getClientSecret());
		if (!expected.equalsIgnoreCase(request.param("sign"))) {
			request.error(Codes.BAD_SIGN, "bad sign");
			return false;
		}
		return true;
	}

	/**
	 * @return the sign of the parameters other than "sign", as the app makes it
	 */
	public static String sign(Map<String, String> params, String clientSecret) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (!"sign".equals(entry.getKey())) {
				builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
			}
		}
		builder.append(clientSecret);
		return Store.hex("MD5", builder.toString());
	}

	/**
	 * Answers MISSING_PARAMETER when any of the names is missing or empty.
	 *
	 * @return true when all are there
	 */
	protected static boolean require(Request request, String... names) throws IOException {
		for (String name : names) {
			if (isEmpty(request.param(name))) {
				request.error(Codes.MISSING_PARAMETER, "missing " + name);
				return false;
			}
		}
		return true;
	}

	/**
	 * The user of the call's access_token; answers the failure itself.
	 *
	 * @return null when the call cannot go on
	 */
	protected Store.Account authorized(Request r) throws Exception {
		if (!require(r, "access_token")) {
			return null;
		}
		Store.Account account = store().findByAccessToken(r.param("access_token"));
		if (account == null) {
			r.error(Codes.BAD_ACCESS_TOKEN, "unknown or expired access token");
		}
		return account;
	}

	/** A JSON answer with code 0 and message "ok", to which the call adds its fields. */
	protected static JSONObject ok() throws org.json.JSONException {
		JSONObject body = new JSONObject();
		body.put("code", Codes.OK);
		body.put("message", "ok");
		return body;
	}

	protected static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
