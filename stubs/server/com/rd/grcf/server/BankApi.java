/*
 * Part of the stand-in for the lending site's backend: bank cards, recharge (online order and
 * offline transfer) and withdrawal.
 */
package com.rd.grcf.server;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankApi {

	private final State s;

	public BankApi(State s) {
		this.s = s;
	}

	public void addTo(Map<String, StubServer.Api> m) {
		m.put("account/banklist", this::banklist);
		m.put("account/addbank", this::addbank);
		m.put("account/bankcancel", this::bankcancel);
		m.put("account/outlinebank", this::outlinebank);
		m.put("account/downrecharge", this::downrecharge);
		m.put("account/orderno", this::orderno);
		m.put("account/initnewcash", this::initnewcash);
		m.put("account/tonewcash", this::tonewcash);
	}

	JSONObject banklist(Req r) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject c : State.mine(s.cards, "uid", s.user(r).getString("uid"))) {
			out.put(State.pick(c, "bank", "bank_account", "id").put("bank_name", s.banks.getString(c.getString("bank"))));
		}
		if (out.length() == 0) {
			throw new Refuse("5", "暂无绑定的银行卡");
		}
		return new JSONObject().put("bank_list", out);
	}

	JSONObject addbank(Req r) throws Exception {
		JSONObject u = s.user(r);
		if (!u.getString("name_status").equals("1")) {
			throw new Refuse("0", "请先进行实名认证");
		}
		if (!s.banks.has(r.p("bank_code"))) {
			throw new Refuse("0", "请选择银行");
		}
		if (!r.p("bank_account").matches("\\d{12,19}")) {
			throw new Refuse("0", "银行卡号格式不正确");
		}
		if (State.find(s.cards, "bank_account", r.p("bank_account")) != null) {
			throw new Refuse("0", "该银行卡已被绑定");
		}
		if (r.p("pro_code").isEmpty() || r.p("city_code").isEmpty()) {
			throw new Refuse("0", "请选择所在地");
		}
		s.cards.add(new JSONObject().put("id", s.nextId()).put("uid", u.getString("uid")).put("bank", r.p("bank_code"))
				.put("bank_account", r.p("bank_account")).put("branch", r.p("branch")).put("pro_code", r.p("pro_code"))
				.put("city_code", r.p("city_code")).put("area_code", r.p("area_code")));
		return State.ok("添加银行卡成功");
	}

	JSONObject bankcancel(Req r) throws Exception {
		JSONObject card = card(s.user(r), r.p("id"));
		if (card == null) {
			throw new Refuse("0", "银行卡不存在");
		}
		s.cards.remove(card);
		return State.ok("解除绑定成功");
	}

	JSONObject outlinebank(Req r) throws Exception {
		s.user(r);
		return new JSONObject().put("bankList", s.offlineBanks);
	}

	/** An offline transfer: recorded as a pending recharge (type "2", status "0"). */
	JSONObject downrecharge(Req r) throws Exception {
		JSONObject u = s.user(r);
		double money = State.amount(r.p("money"));
		if (r.p("remark").isEmpty()) {
			throw new Refuse("0", "请填写备注");
		}
		if (State.find(State.list(s.offlineBanks), "payment", r.p("payment")) == null) {
			throw new Refuse("0", "请选择收款账户");
		}
		String id = s.nextId();
		s.recharges.add(new JSONObject().put("id", id).put("user_id", u.getString("uid")).put("addtime", String.valueOf(State.now()))
				.put("status", "0").put("money", State.m(money)).put("remark", r.p("remark")).put("trade_no", "XX" + State.now() + id)
				.put("type", "2").put("payment", r.p("payment")));
		return State.ok("线下充值申请已提交");
	}

	/** An online-payment order; the screen reads a refusal from retMsg. */
	JSONObject orderno(Req r) throws Exception {
		JSONObject u = s.user(r);
		if (!r.p("orderMoney").matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(r.p("orderMoney")) <= 0) {
			return new JSONObject().put("res_code", "0").put("res_msg", "请输入正确的金额").put("retMsg", "请输入正确的金额");
		}
		String no = "GR" + State.now() + s.nextId();
		s.orders.add(new JSONObject().put("orderNo", no).put("uid", u.getString("uid")).put("money", State.m(Double.parseDouble(r.p("orderMoney"))))
				.put("addtime", String.valueOf(State.now())).put("status", "0"));
		return new JSONObject().put("orderNo", no);
	}

	JSONObject initnewcash(Req r) throws Exception {
		JSONObject u = s.user(r);
		List<JSONObject> cards = State.mine(s.cards, "uid", u.getString("uid"));
		if (cards.isEmpty()) {
			throw new Refuse("0", "请先绑定银行卡");
		}
		JSONArray out = new JSONArray();
		for (JSONObject c : cards) {
			out.put(new JSONObject().put("bank_account", c.getString("bank_account"))
					.put("bankname", s.banks.getString(c.getString("bank"))).put("bank_id", c.getString("id")));
		}
		return new JSONObject().put("bank_list", out).put("use_money", State.m(u.getDouble("usemoney")));
	}

	/** A withdrawal: the money moves from usable to frozen and waits for review (status "0"). */
	JSONObject tonewcash(Req r) throws Exception {
		JSONObject u = s.user(r), card = card(u, r.p("bank_id"));
		if (card == null) {
			throw new Refuse("0", "请选择提现银行卡");
		}
		if (!u.getString("paypassword").equals(r.p("paypassword"))) {
			throw new Refuse("0", "支付密码错误");
		}
		double money = State.amount(r.p("money"));
		if (money > u.getDouble("usemoney")) {
			throw new Refuse("0", "可用余额不足");
		}
		u.put("usemoney", u.getDouble("usemoney") - money).put("nousemoney", u.getDouble("nousemoney") + money);
		s.cashes.add(new JSONObject().put("id", s.nextId()).put("uid", u.getString("uid")).put("addtime", String.valueOf(State.now()))
				.put("account", card.getString("bank_account")).put("status", "0").put("bank_name", s.banks.getString(card.getString("bank")))
				.put("credited", State.m(money)).put("fee", "0.00").put("total", State.m(money)));
		s.fund(u, "提现冻结", money);
		return State.ok("提现申请已提交");
	}

	private JSONObject card(JSONObject u, String id) {
		for (JSONObject c : State.mine(s.cards, "uid", u.optString("uid"))) {
			if (c.optString("id").equals(id)) {
				return c;
			}
		}
		return null;
	}
}
