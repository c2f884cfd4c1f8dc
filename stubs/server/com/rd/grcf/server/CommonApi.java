/*
 * Part of the stand-in for the lending site's backend: area and nation lists, and the two
 * multipart uploads (real-name check with ID photos, avatar).
 */
package com.rd.grcf.server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonApi {

	private final State s;

	public CommonApi(State s) {
		this.s = s;
	}

	public void addTo(Map<String, StubServer.Api> m) {
		m.put("common/arealist", this::arealist);
		m.put("oauth/nationlist", this::nationlist);
		m.put("account/realname", this::realname);
		m.put("account/toimage", this::toimage);
	}

	/** type "p" provinces, "c" the cities of province id, "a" the districts of city id. */
	JSONObject arealist(Req r) throws Exception {
		String type = r.p("type"), id = r.p("id");
		if (!type.matches("[pca].*")) {
			throw new Refuse("0", "类型错误");
		}
		JSONArray out = new JSONArray();
		for (JSONObject p : State.list(s.provinces)) {
			if (type.startsWith("p")) {
				out.put(State.pick(p, "id", "name"));
			}
			for (JSONObject c : State.list(p.getJSONArray("cities"))) {
				if (type.startsWith("c") && p.getString("id").equals(id)) {
					out.put(State.pick(c, "id", "name"));
				}
				if (type.startsWith("a") && c.getString("id").equals(id)) {
					out = c.getJSONArray("areas");
				}
			}
		}
		return new JSONObject().put(type.startsWith("p") ? "province_list" : type.startsWith("c") ? "city_list" : "area_list", out);
	}

	JSONObject nationlist(Req r) throws Exception {
		return new JSONObject().put("nationlist", s.nations);
	}

	/** Stores the identity and both ID photos; the check then waits for review (name_status "2"). */
	JSONObject realname(Req r) throws Exception {
		JSONObject u = s.user(r);
		if (!u.getString("name_status").equals("0")) {
			throw new Refuse("0", u.getString("name_status").equals("1") ? "您已通过实名认证" : "实名认证正在审核中");
		}
		if (!r.p("realname").matches("[\\u4e00-\\u9fa5·]{2,8}")) {
			throw new Refuse("0", "真实姓名需为2-8位中文");
		}
		AccountApi.cardId(s, u, r.p("card_id"));
		for (String k : new String[] { "sex", "nation", "birthday", "province", "ctiy", "area" }) {
			if (r.p(k).isEmpty()) {
				throw new Refuse("0", "请完善实名认证信息");
			}
		}
		byte[] front = r.files.get("card_pic_o"), back = r.files.get("card_pic_f");
		if (front == null || back == null || front.length == 0 || back.length == 0) {
			throw new Refuse("0", "请上传身份证正反面照片");
		}
		s.images.put("/data/realname/" + u.getString("uid") + "_card_o.jpg", front);
		s.images.put("/data/realname/" + u.getString("uid") + "_card_f.jpg", back);
		u.put("realname", r.p("realname")).put("card_id", r.p("card_id")).put("sex", r.p("sex")).put("nation", r.p("nation"))
				.put("birthday", r.p("birthday")).put("province", r.p("province")).put("city", r.p("ctiy"))
				.put("area", r.p("area")).put("name_status", "2");
		return State.ok("实名认证已提交，请等待审核");
	}

	/** Stores the avatar where the site keeps it and answers its address. */
	JSONObject toimage(Req r) throws Exception {
		JSONObject u = s.user(r);
		byte[] photo = r.files.get("photo");
		if (photo == null || photo.length == 0) {
			throw new Refuse("0", "请选择头像图片");
		}
		String path = "/data/avatar/" + u.getString("uid") + "_avatar_middle.jpg";
		s.images.put(path, photo);
		u.put("avatar_url", s.base + path);
		return State.ok("头像上传成功").put("url", s.base + path);
	}
}
