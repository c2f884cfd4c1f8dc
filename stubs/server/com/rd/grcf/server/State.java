/*
 * Part of the stand-in for the lending site's backend: everything it knows, in memory, loaded
 * from seed.json beside this class. Records are org.json objects keyed as the replies name them.
 */
package com.rd.grcf.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State {

	public static final int PAGE = 10;
	public static final long EXPIRES_IN = 7200;

	public static class Token {
		public final String uid;
		public long expires;

		Token(String uid, long expires) {
			this.uid = uid;
			this.expires = expires;
		}
	}

	public final String base;
	public final List<JSONObject> users, cards, recharges, cashes, tenders, fundrecords, projects, articles;
	public final List<JSONObject> orders = new ArrayList<JSONObject>();
	public final JSONObject borrowers, banks;
	public final JSONArray offlineBanks, advisors, provinces, nations;
	public final Map<String, Token> tokens = new HashMap<String, Token>();
	/** refresh token -> uid */
	public final Map<String, String> refreshTokens = new HashMap<String, String>();
	/** phone -> last SMS code */
	public final Map<String, String> smsCodes = new HashMap<String, String>();
	/** password-reset session -> uid */
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** path under the site root ("/data/...") -> image bytes */
	public final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final Random random = new Random();
	private int seq = 1000;

	State(String base) throws IOException, JSONException {
		this.base = base;
		JSONObject seed = new JSONObject(new String(State.class.getResourceAsStream("seed.json").readAllBytes(), StandardCharsets.UTF_8));
		users = list(seed.getJSONArray("users"));
		cards = list(seed.getJSONArray("cards"));
		recharges = list(seed.getJSONArray("recharges"));
		cashes = list(seed.getJSONArray("cashes"));
		tenders = list(seed.getJSONArray("tenders"));
		fundrecords = list(seed.getJSONArray("fundrecords"));
		projects = list(seed.getJSONArray("projects"));
		articles = list(seed.getJSONArray("articles"));
		borrowers = seed.getJSONObject("borrowers");
		banks = seed.getJSONObject("banks");
		offlineBanks = seed.getJSONArray("offline_banks");
		advisors = seed.getJSONArray("advisors");
		provinces = seed.getJSONArray("provinces");
		nations = seed.getJSONArray("nations");
		for (JSONObject p : projects) {
			p.put("verify_time", now() - p.getLong("days_ago") * 86400);
			p.put("end_time", p.getLong("verify_time") + p.getLong("valid_days") * 86400);
			double raised = 0;
			for (JSONObject t : mine(tenders, "bid", p.getString("id"))) {
				raised += t.getDouble("money");
			}
			p.put("account_yes", raised);
			for (int i = 0; i < p.getJSONArray("img_array").length(); i++) {
				image("/data/borrow/" + p.getJSONArray("img_array").getString(i));
			}
			image("/data/credit/" + p.getString("credit_level") + ".png");
		}
		for (JSONObject a : list(advisors)) {
			image("/data/avatar/" + a.getString("user_id") + "_avatar_middle.jpg");
		}
	}

	// ---- users, tokens, codes

	/** The user the request's oauth_token belongs to; "2" when unknown, "3" when expired. */
	public JSONObject user(Req r) {
		Token t = tokens.get(r.p("oauth_token"));
		if (t == null || !r.p("uid").isEmpty() && !r.p("uid").equals(t.uid)) {
			throw new Refuse("2", "登录已失效，请重新登录");
		}
		if (t.expires < now()) {
			throw new Refuse("3", "登录已过期");
		}
		return find(users, "uid", t.uid);
	}

	/** Issues a new token pair for uid, in the shape login and refresh_token answer. */
	public JSONObject issue(String uid) throws JSONException {
		String access = UUID.randomUUID().toString().replace("-", "");
		String refresh = UUID.randomUUID().toString().replace("-", "");
		tokens.put(access, new Token(uid, now() + EXPIRES_IN));
		refreshTokens.put(refresh, uid);
		return new JSONObject().put("res_code", "1").put("oauth_token", access).put("refresh_token", refresh)
				.put("expires_in", String.valueOf(EXPIRES_IN)).put("uid", uid);
	}

	/** Makes and keeps an SMS code for phone; there is no gateway, so it goes to the log. */
	public void sms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(phone, code);
		System.out.println("[stub server] SMS code for " + phone + ": " + code);
	}

	public void checkSms(String phone, String code, boolean use) {
		if (code.isEmpty() || !code.equals(smsCodes.get(phone))) {
			throw new Refuse("0", "验证码错误");
		}
		if (use) {
			smsCodes.remove(phone);
		}
	}

	// ---- records

	public JSONObject project(String id) {
		JSONObject p = find(projects, "id", id);
		if (p == null) {
			throw new Refuse("0", "借款标不存在");
		}
		return p;
	}

	public void fund(JSONObject user, String type, double money) throws JSONException {
		fundrecords.add(new JSONObject().put("uid", user.getString("uid")).put("addtime", String.valueOf(now()))
				.put("type", type).put("money", m(money)));
	}

	public String nextId() {
		return String.valueOf(++seq);
	}

	public static JSONObject find(List<JSONObject> rows, String key, String value) {
		for (JSONObject o : rows) {
			if (o.optString(key).equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** The rows whose key equals value, newest (then last added) first. */
	public static List<JSONObject> mine(List<JSONObject> rows, String key, String value) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (rows.get(i).optString(key).equals(value)) {
				out.add(rows.get(i));
			}
		}
		out.sort((a, b) -> Long.compare(b.optLong("addtime"), a.optLong("addtime")));
		return out;
	}

	/** One page (1-based, PAGE rows) of rows; "5" when it has none. */
	public static JSONArray page(List<JSONObject> rows, String page) {
		int from = (page.matches("\\d+") ? Math.max(1, Integer.parseInt(page)) - 1 : 0) * PAGE;
		if (from >= rows.size()) {
			throw new Refuse("5", "没有更多数据");
		}
		return new JSONArray(rows.subList(from, Math.min(rows.size(), from + PAGE)));
	}

	public static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getJSONObject(i));
		}
		return out;
	}

	/** A new object with the named fields of from, as strings. */
	public static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : keys) {
			o.put(k, from.optString(k));
		}
		return o;
	}

	public static JSONObject ok(String msg) throws JSONException {
		return new JSONObject().put("res_code", "1").put("res_msg", msg);
	}

	// ---- values

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static String m(double money) {
		return String.format(Locale.US, "%.2f", money);
	}

	/** A positive amount of money; "0" otherwise. */
	public static double amount(String s) {
		try {
			double d = Double.parseDouble(s);
			if (d > 0 && d < 1e9) {
				return d;
			}
		} catch (NumberFormatException e) {
		}
		throw new Refuse("0", "请输入正确的金额");
	}

	// ---- images

	/** Stores a placeholder image (a small solid PNG whose colour follows the path) at path. */
	private void image(String path) throws IOException {
		int rgb = 0x303030 | (path.hashCode() & 0xcfcfcf), w = 64;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < w; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw.toByteArray());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(w).put((byte) 8).put((byte) 2).array());
		chunk(png, "IDAT", z.toByteArray());
		chunk(png, "IEND", new byte[0]);
		images.put(path, png.toByteArray());
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
