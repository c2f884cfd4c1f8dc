/*
 * Part of the stand-in for the lending site's backend: loan projects, their bids, and investing.
 */
package com.rd.grcf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BorrowApi {

	private static final String[] COPIED = { "id", "title", "username", "apr", "use", "award", "award_account", "biao_type",
			"is_mb", "invest_type", "isday", "time_limit", "time_limit_day", "credit_jifen", "status", "lowest_account",
			"most_account", "verify_time", "content" };
	private static final String[] BORROWER = { "accountTotal", "accountUseMoney", "accountNoUseMoney", "repaidTotal",
			"acc_repaytotal", "repament_failure", "repament_scuess", "earlyRepaymentCount", "lateRepaymentCount",
			"overdueRepaymentCount", "overdueRepaymentsCount", "overdueNoRepaymentsCount" };

	private final State s;

	public BorrowApi(State s) {
		this.s = s;
	}

	public void addTo(Map<String, StubServer.Api> m) {
		m.put("borrow/list", this::list);
		m.put("borrow/content", this::content);
		m.put("borrow/tenderlist", this::tenderlist);
		m.put("borrow/toinvest", this::toinvest);
		m.put("borrow/verifypwd", this::verifypwd);
	}

	/** A project as the screens read it: amounts whole, scale with one decimal, remaining time in seconds. */
	JSONObject view(JSONObject p) throws Exception {
		JSONObject v = State.pick(p, COPIED);
		double account = p.getDouble("account"), yes = p.getDouble("account_yes");
		boolean shares = p.getString("biao_type").equals("4");
		long flow = shares ? p.getLong("account") / p.getLong("min_flow_money") : 0;
		long done = shares ? (long) yes / p.getLong("min_flow_money") : 0;
		boolean open = p.getString("status").equals("1");
		JSONArray imgs = new JSONArray();
		for (int i = 0; i < p.getJSONArray("img_array").length(); i++) {
			imgs.put("/data/borrow/" + p.getJSONArray("img_array").getString(i));
		}
		return v.put("account", String.valueOf((long) account)).put("other", String.valueOf((long) (account - yes)))
				.put("scale", String.format(Locale.US, "%.1f", yes * 100 / account))
				.put("lave_time", String.valueOf(open ? Math.max(0, p.getLong("end_time") - State.now()) : 0))
				.put("min_flow_money", shares ? p.getString("min_flow_money") : "0")
				.put("already_flow", String.valueOf(done)).put("lave_flow", String.valueOf(flow - done))
				.put("credit_pic", s.base + "/data/credit/" + p.getString("credit_level") + ".png").put("img_array", imgs);
	}

	JSONObject list(Req r) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : s.projects) {
			rows.add(view(p));
		}
		return new JSONObject().put("information_list", State.page(rows, r.p("page")));
	}

	/** fields "detail" / "content": the project under "content"; "borrow_user": the borrower's figures. */
	JSONObject content(Req r) throws Exception {
		JSONObject p = s.project(r.p("id"));
		if (!r.p("fields").equals("borrow_user")) {
			return new JSONObject().put("content", view(p));
		}
		JSONObject o = new JSONObject(), known = s.borrowers.optJSONObject(p.getString("username"));
		for (String k : BORROWER) {
			o.put(k, known == null ? "0" : known.getString(k));
		}
		double total = 0;
		List<JSONObject> loans = State.mine(s.projects, "username", p.getString("username"));
		for (JSONObject q : loans) {
			total += q.getDouble("account");
		}
		return o.put("borrowTotal", State.m(total)).put("loan_conut", String.valueOf(loans.size()));
	}

	JSONObject tenderlist(Req r) throws Exception {
		s.project(r.p("bid"));
		List<JSONObject> bids = State.mine(s.tenders, "bid", r.p("bid"));
		JSONObject o = new JSONObject().put("total_number", String.valueOf(bids.size()));
		try {
			return o.put("tender_list", State.page(bids, r.p("page")));
		} catch (Refuse e) {
			return o.put("res_code", "5").put("res_msg", "暂无更多投标记录");
		}
	}

	JSONObject verifypwd(Req r) throws Exception {
		s.user(r);
		if (!s.project(r.p("id")).optString("mb_pwd").equals(r.p("pwd"))) {
			throw new Refuse("0", "定向标密码错误");
		}
		return State.ok("密码正确");
	}

	/** money (or count shares for biao_type 4) moves from the usable balance into the project. */
	JSONObject toinvest(Req r) throws Exception {
		JSONObject u = s.user(r), p = s.project(r.p("id")), v = view(p);
		if (!p.getString("status").equals("1") || v.getLong("lave_time") <= 0 || v.getLong("other") <= 0) {
			throw new Refuse("0", "该借款标已满标或已结束");
		}
		if (!p.getString("is_mb").equals("0") && !p.getString("mb_pwd").equals(r.p("pwd"))) {
			throw new Refuse("0", "定向标密码错误");
		}
		if (!u.getString("paypassword").equals(r.p("paypassword"))) {
			throw new Refuse("0", "支付密码错误");
		}
		double money;
		if (p.getString("biao_type").equals("4")) {
			double count = whole(r.p("count"));
			if (count > v.getLong("lave_flow")) {
				throw new Refuse("0", "投标份数不能大于剩余份数");
			}
			money = count * p.getLong("min_flow_money");
		} else {
			money = whole(r.p("money"));
			if (money < p.getDouble("lowest_account")) {
				throw new Refuse("0", "投资金额不能低于最低投标金额" + p.getString("lowest_account") + "元");
			}
			if (p.getDouble("most_account") > 0 && money > p.getDouble("most_account")) {
				throw new Refuse("0", "投资金额不能高于最高投标金额" + p.getString("most_account") + "元");
			}
			if (money > v.getLong("other")) {
				throw new Refuse("0", "投资金额不能大于剩余可投金额");
			}
		}
		if (money > u.getDouble("usemoney")) {
			throw new Refuse("0", "可用余额不足，请先充值");
		}
		boolean byDay = p.getString("isday").equals("1") || p.getString("invest_type").equals("1");
		double interest = money * p.getDouble("apr") / 100 * (byDay ? p.getDouble("time_limit_day") / 360 : p.getDouble("time_limit") / 12);
		u.put("usemoney", u.getDouble("usemoney") - money).put("collection", u.getDouble("collection") + money + interest);
		p.put("account_yes", p.getDouble("account_yes") + money);
		if (p.getDouble("account_yes") >= p.getDouble("account")) {
			p.put("status", "5");
		}
		s.tenders.add(new JSONObject().put("bid", p.getString("id")).put("uid", u.getString("uid"))
				.put("username", u.getString("username")).put("money", State.m(money))
				.put("addtime", String.valueOf(State.now())).put("status", "1"));
		s.fund(u, "投资", money);
		return State.ok("投标成功");
	}

	/** A whole positive number (the projects' amounts stay whole, as the screens parse them as int). */
	private static double whole(String s) {
		double d = State.amount(s);
		if (d != Math.floor(d)) {
			throw new Refuse("0", "投资金额须为整数");
		}
		return d;
	}
}
