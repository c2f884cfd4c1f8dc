/*
 * Part of the stand-in for the lending site's backend: login, SMS codes, registration,
 * password reset and change, token refresh, phone verification.
 */
package com.rd.grcf.server;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class AuthApi {

	private final State s;

	public AuthApi(State s) {
		this.s = s;
	}

	public void addTo(Map<String, StubServer.Api> m) {
		m.put("oauth/login", this::login);
		m.put("oauth/phonecode", this::phonecode);
		m.put("oauth/checkcode", this::checkcode);
		m.put("oauth/checkphonecode", this::checkphonecode);
		m.put("oauth/register", this::register);
		m.put("oauth/resetpassword", this::resetpassword);
		m.put("oauth/refresh_token", this::refreshToken);
		m.put("account/changepassword", this::changepassword);
		m.put("account/realphone", this::realphone);
	}

	JSONObject login(Req r) throws Exception {
		JSONObject u = State.find(s.users, "username", r.p("username"));
		if (u == null || !u.getString("password").equals(r.p("password"))) {
			throw new Refuse("0", "用户名或密码错误");
		}
		return s.issue(u.getString("uid")).put("res_msg", "登录成功");
	}

	/** type "" registration, "userpwd" password reset (phone must be registered), "realphone" phone verification. */
	JSONObject phonecode(Req r) throws Exception {
		String phone = r.p("pwd_identify");
		if (!phone.matches("1\\d{10}")) {
			throw new Refuse("0", "手机号码格式不正确");
		}
		boolean used = State.find(s.users, "phone", phone) != null;
		if (r.p("type").equals("userpwd") && !used) {
			throw new Refuse("0", "该手机号未注册");
		}
		if (!r.p("type").equals("userpwd") && used) {
			throw new Refuse("0", "该手机号已被使用");
		}
		s.sms(phone);
		return State.ok("验证码已发送，请注意查收");
	}

	JSONObject checkcode(Req r) throws Exception {
		s.checkSms(r.p("phone"), r.p("phone_code"), false);
		return State.ok("验证码正确");
	}

	JSONObject checkphonecode(Req r) throws Exception {
		JSONObject u = State.find(s.users, "phone", r.p("phone"));
		if (u == null) {
			throw new Refuse("0", "该手机号未注册");
		}
		s.checkSms(r.p("phone"), r.p("phone_code"), true);
		String session = UUID.randomUUID().toString();
		s.sessions.put(session, u.getString("uid"));
		return State.ok("校验成功").put("session_id", session);
	}

	JSONObject register(Req r) throws Exception {
		String name = r.p("username"), phone = r.p("phone");
		if (!name.matches("[_\\u4e00-\\u9fa5a-zA-Z0-9]{4,15}")) {
			throw new Refuse("0", "用户名格式不正确");
		}
		if (State.find(s.users, "username", name) != null) {
			throw new Refuse("0", "用户名已存在");
		}
		if (State.find(s.users, "phone", phone) != null) {
			throw new Refuse("0", "该手机号已被使用");
		}
		password(r.p("password"));
		s.checkSms(phone, r.p("phone_code"), true);
		s.users.add(new JSONObject().put("uid", s.nextId()).put("username", name).put("password", r.p("password"))
				.put("paypassword", r.p("password")).put("phone", phone).put("phone_status", "1")
				.put("realname", r.p("realname")).put("card_id", "").put("name_status", "0").put("email", "")
				.put("email_status", "0").put("vip_status", "0").put("user_group", "0").put("inviter", r.p("inviter"))
				.put("usemoney", 0).put("nousemoney", 0).put("collection", 0).put("avatar_url", ""));
		return State.ok("注册成功，请登录");
	}

	JSONObject resetpassword(Req r) throws Exception {
		String uid = s.sessions.get(r.p("session_id"));
		if (uid == null) {
			throw new Refuse("0", "验证已失效，请重新获取验证码");
		}
		if (!r.p("newpswd").equals(r.p("conf_pwd"))) {
			throw new Refuse("0", "两次输入的密码不一致");
		}
		password(r.p("newpswd"));
		State.find(s.users, "uid", uid).put("password", r.p("newpswd"));
		s.sessions.remove(r.p("session_id"));
		return State.ok("密码重置成功");
	}

	JSONObject refreshToken(Req r) throws Exception {
		String uid = s.refreshTokens.remove(r.p("refresh_token"));
		if (uid == null) {
			throw new Refuse("2", "登录已失效，请重新登录");
		}
		return s.issue(uid);
	}

	/** type "userpwd" login password, "paypwd" pay password. */
	JSONObject changepassword(Req r) throws Exception {
		JSONObject u = s.user(r);
		String key = r.p("type").equals("userpwd") ? "password" : r.p("type").equals("paypwd") ? "paypassword" : null;
		if (key == null) {
			throw new Refuse("0", "密码类型错误");
		}
		if (!u.getString(key).equals(r.p("pswd"))) {
			throw new Refuse("0", "原密码错误");
		}
		password(r.p("newpswd"));
		u.put(key, r.p("newpswd"));
		return State.ok("修改密码成功");
	}

	JSONObject realphone(Req r) throws Exception {
		JSONObject u = s.user(r), owner = State.find(s.users, "phone", r.p("phone"));
		if (owner != null && owner != u) {
			throw new Refuse("0", "该手机号已被使用");
		}
		s.checkSms(r.p("phone"), r.p("phone_code"), true);
		u.put("phone", r.p("phone")).put("phone_status", "1");
		return State.ok("手机认证成功");
	}

	private static void password(String p) {
		if (p.length() < 8 || p.length() > 16) {
			throw new Refuse("0", "密码长度须为8-16位");
		}
	}
}
