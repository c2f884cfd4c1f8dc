/*
 * Stand-in for the lending site's backend (the /api/ endpoints, the site pages the app opens
 * and the stored images). Runs on loopback with the JDK's HTTP server; state lives in memory.
 */
package com.rd.grcf.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.rd.grcf.common.APIModel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {

	/** One endpoint: computes the reply to a request. */
	public interface Api {
		JSONObject call(Req r) throws Exception;
	}

	private final HttpServer http;
	private final State state;
	private final Map<String, Api> routes = new HashMap<String, Api>();

	private StubServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		state = new State("http://127.0.0.1:" + http.getAddress().getPort());
		new AuthApi(state).addTo(routes);
		new BorrowApi(state).addTo(routes);
		new AccountApi(state).addTo(routes);
		new BankApi(state).addTo(routes);
		new ArticleApi(state).addTo(routes);
		new CommonApi(state).addTo(routes);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on port (0 = any free port). */
	public static StubServer start(int port) throws Exception {
		return new StubServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String url() {
		return state.base;
	}

	public void stop() {
		http.stop(0);
	}

	public State state() {
		return state;
	}

	/** Test hook: the last SMS code made for phone, or null. */
	public String lastSmsCode(String phone) {
		synchronized (state) {
			return state.smsCodes.get(phone);
		}
	}

	/** Test hook: every access token issued so far is expired (the next call answers "3"). */
	public void expireTokens() {
		synchronized (state) {
			for (State.Token t : state.tokens.values()) {
				t.expires = 0;
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/api/")) {
				Req r = parse(ex);
				String reply;
				synchronized (state) {
					reply = json(answer(path.substring(5).replace(".html", ""), r).toString());
				}
				send(ex, 200, "application/json; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/mobile/webview/legal.html") || path.equals("/mobile/")) {
				InputStream in = StubServer.class.getResourceAsStream(path.endsWith("legal.html") ? "legal.html" : "mobile.html");
				send(ex, 200, "text/html; charset=UTF-8", in.readAllBytes());
			} else if (state.images.containsKey(path)) {
				byte[] img = state.images.get(path);
				send(ex, 200, img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject answer(String name, Req r) throws Exception {
		Api api = routes.get(name);
		try {
			if (api == null) {
				throw new Refuse("0", "接口不存在");
			}
			String ts = r.p("ts");
			if (!APIModel.appkey.equals(r.p("appkey")) || ts.length() == 0 || !new APIModel().sortStringArray(ts).equals(r.p("signa"))) {
				throw new Refuse("0", "签名错误");
			}
			JSONObject o = api.call(r);
			if (!o.has("res_code")) {
				o.put("res_code", "1");
			}
			return o;
		} catch (Refuse e) {
			return new JSONObject().put("res_code", e.code).put("res_msg", e.getMessage());
		}
	}

	/** Query, form body and multipart parts, all in one map (files apart). */
	private static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		form(r.params, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.startsWith("multipart/") && b.find()) {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split("--" + Pattern.quote(b.group(1)))) {
				int cut = part.indexOf("\r\n\r\n");
				Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (cut < 0 || !n.find() || n.start() > cut) {
					continue;
				}
				byte[] data = part.substring(cut + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				if (part.substring(0, cut).contains("filename=")) {
					r.files.put(n.group(1), data);
				} else {
					r.params.put(n.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
		} else {
			form(r.params, new String(body, StandardCharsets.UTF_8));
		}
		return r;
	}

	private static void form(Map<String, String> into, String s) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Non-ASCII as \\uXXXX, so the reply reads the same whatever charset the client decodes with. */
	private static String json(String s) {
		StringBuilder out = new StringBuilder();
		for (char c : s.toCharArray()) {
			out.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return out.toString();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.url());
	}
}
