/*
 * Part of the stand-in for the lending site's backend: the money account, identity and e-mail
 * checks, VIP, and the account's paged records.
 */
package com.rd.grcf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AccountApi {

	private final State s;

	public AccountApi(State s) {
		this.s = s;
	}

	public void addTo(Map<String, StubServer.Api> m) {
		m.put("account/basic", this::basic);
		m.put("account/realinfo", this::realinfo);
		m.put("account/checkcardid", this::checkcardid);
		m.put("account/email", this::email);
		m.put("account/vip", this::vip);
		m.put("account/fundrecord", this::fundrecord);
		m.put("account/hastender", this::hastender);
		m.put("account/rechargelist", this::rechargelist);
		m.put("account/cashlist", this::cashlist);
	}

	JSONObject basic(Req r) throws Exception {
		JSONObject u = s.user(r);
		double use = u.getDouble("usemoney"), frozen = u.getDouble("nousemoney"), due = u.getDouble("collection");
		return State.pick(u, "avatar_url", "user_group", "username", "vip_status").put("userId", u.getString("uid"))
				.put("acc_usemoney", State.m(use)).put("acc_nousemoney", State.m(frozen)).put("acc_collection", State.m(due))
				.put("acc_total", State.m(use + frozen + due)).put("acc_repaytotal", s.borrowers.has(u.getString("username"))
						? s.borrowers.getJSONObject(u.getString("username")).getString("acc_repaytotal") : "0.00")
				.put("bank_num", String.valueOf(State.mine(s.cards, "uid", u.getString("uid")).size()));
	}

	/** Statuses: "1" verified, "2" pending, "0" not yet. */
	JSONObject realinfo(Req r) throws Exception {
		return new JSONObject().put("real_info", State.pick(s.user(r), "card_id", "email", "email_status", "name_status",
				"phone_status", "realname", "phone", "username", "vip_status"));
	}

	JSONObject checkcardid(Req r) throws Exception {
		cardId(s, s.user(r), r.p("card_id"));
		return State.ok("身份证号可以使用");
	}

	/** Checks an ID number's form and that no other user holds it. */
	static void cardId(State s, JSONObject u, String id) {
		if (!id.matches("\\d{15}|\\d{17}[\\dXx]")) {
			throw new Refuse("0", "身份证号码格式不正确");
		}
		JSONObject holder = State.find(s.users, "card_id", id);
		if (holder != null && holder != u) {
			throw new Refuse("0", "该身份证号已被使用");
		}
	}

	/** No mail goes out here: the address is taken as verified. */
	JSONObject email(Req r) throws Exception {
		JSONObject u = s.user(r), holder = State.find(s.users, "email", r.p("email"));
		if (!r.p("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Refuse("0", "邮箱格式不正确");
		}
		if (holder != null && holder.optString("email_status").equals("1")) {
			throw new Refuse("0", "邮箱已经绑定");
		}
		u.put("email", r.p("email")).put("email_status", "1");
		return State.ok("认证邮件已发送，请查收");
	}

	/** type "": the user's VIP page; "apply": applies with an advisor (kefu_userid) and a remark. */
	JSONObject vip(Req r) throws Exception {
		JSONObject u = s.user(r);
		if (!r.p("type").equals("apply")) {
			return new JSONObject()
					.put("detailUser", State.pick(u, "email", "realname", "username", "vip_status")
							.put("typename", u.getString("vip_status").equals("1") ? "VIP会员" : "普通会员"))
					.put("kflist", s.advisors)
					.put("userCache", new JSONObject().put("account_use", State.m(u.getDouble("usemoney"))));
		}
		if (!u.getString("name_status").equals("1") || !u.getString("email_status").equals("1")) {
			throw new Refuse("0", "请先完成实名认证和邮箱认证");
		}
		if (!u.getString("vip_status").equals("0")) {
			throw new Refuse("0", u.getString("vip_status").equals("1") ? "您已经是VIP会员" : "您的VIP申请正在审核中");
		}
		if (State.find(State.list(s.advisors), "user_id", r.p("kefu_userid")) == null) {
			throw new Refuse("0", "请选择客服");
		}
		u.put("vip_status", "2").put("vip_kefu", r.p("kefu_userid")).put("vip_remark", r.p("vip_remark"));
		return State.ok("VIP申请已提交，请等待审核");
	}

	JSONObject fundrecord(Req r) throws Exception {
		return new JSONObject().put("cashlog_list", State.page(State.mine(s.fundrecords, "uid", s.user(r).getString("uid")), r.p("page")));
	}

	JSONObject hastender(Req r) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : State.mine(s.tenders, "uid", s.user(r).getString("uid"))) {
			rows.add(State.pick(t, "addtime", "status").put("id", t.getString("bid")).put("account", t.getString("money"))
					.put("title", s.project(t.getString("bid")).getString("title")));
		}
		return new JSONObject().put("invest_list", State.page(rows, r.p("page")));
	}

	JSONObject rechargelist(Req r) throws Exception {
		return new JSONObject().put("recharge_list", State.page(State.mine(s.recharges, "user_id", s.user(r).getString("uid")), r.p("page")));
	}

	JSONObject cashlist(Req r) throws Exception {
		return new JSONObject().put("cash_list", State.page(State.mine(s.cashes, "uid", s.user(r).getString("uid")), r.p("page")));
	}
}
