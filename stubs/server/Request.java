package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP request to the replacement server: its method, path and parameters (the query string
 * and, for a form-encoded POST, the body), and the ways to answer it.
 */
public class Request {
	private final HttpExchange exchange;
	private final String method;
	private final String path;
	private final Map<String, String> params;
	private final byte[] body;
	private boolean answered;

	Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		this.method = exchange.getRequestMethod().toUpperCase();
		this.path = exchange.getRequestURI().getPath();
		this.params = new LinkedHashMap<String, String>();
		parseInto(exchange.getRequestURI().getRawQuery(), params);
		body = "POST".equals(method) ? readAll(exchange.getRequestBody()) : new byte[0];
		if ("POST".equals(method)) {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type == null || type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				parseInto(new String(body, StandardCharsets.US_ASCII), params);
			}
		}
	}

	public String method() {
		return method;
	}

	public String path() {
		return path;
	}

	/**
	 * @return every parameter, query and form, in the order sent
	 */
	public Map<String, String> params() {
		return params;
	}

	/**
	 * @return the parameter's value, null when it was not sent
	 */
	public String param(String name) {
		return params.get(name);
	}

	/**
	 * @return the bytes a POST carried, empty for a GET; a form's bytes are in params() too
	 */
	public byte[] body() {
		return body;
	}

	boolean isAnswered() {
		return answered;
	}

	/** Answers JSON with HTTP 200. */
	public void json(JSONObject body) throws IOException {
		send(200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Answers {"code": code, "message": message} with HTTP status 200. */
	public void error(int code, String message) throws IOException {
		error(200, code, message);
	}

	/** Answers {"code": code, "message": message} with the given HTTP status. */
	public void error(int status, int code, String message) throws IOException {
		JSONObject body = new JSONObject();
		try {
			body.put("code", code);
			body.put("message", message);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
		send(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Answers XML with HTTP 200. */
	public void xml(String body) throws IOException {
		send(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers any bytes with the given status and type. */
	public void send(int status, String contentType, byte[] body) throws IOException {
		if (answered) {
			throw new IllegalStateException("answered twice: " + path);
		}
		answered = true;
		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	static void parseInto(String raw, Map<String, String> into) throws UnsupportedEncodingException {
		if (raw == null || raw.length() == 0) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
