/*
 * Drives the bank-card, recharge, withdrawal and fund-record screens under Robolectric against the
 * server from AppTestBase, whose state the tests read and change directly. Each test first calls
 * newUser, which adds a user and cards to server.state() and logs in, so every request the screens
 * send works on that user's data. Views are clicked, waitUntil polls until a reply shows up, and
 * assertions check both the views and the server state, which is read and changed under a lock on
 * server.state(). An activity that one screen starts is built from the recorded intent, and
 * results are handed back with receiveResult.
 */
package com.rd.grcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.baofoo.sdk.vip.BaofooPayActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rd.grcf.assetdetails.RechargeRecordActivity;
import com.rd.grcf.assetdetails.WithDrawalscActivity;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.SliderView;
import com.rd.grcf.connect.CallBackThread;
import com.rd.grcf.server.State;
import com.rd.grcf.usercenter.AddBankAccountActivity;
import com.rd.grcf.usercenter.BankListActivity;
import com.rd.grcf.usercenter.BankParam;
import com.rd.grcf.usercenter.BankaccountActivity;
import com.rd.grcf.usercenter.FundRecordActivity;
import com.rd.grcf.usercenter.OutbankActivity;
import com.rd.grcf.usercenter.RechargeActivity;
import com.rd.grcf.usercenter.WithDrawalsActivity;
import com.rd.grcf.usercenter.WithDrawalsDetailsActivity;

/**
 * Issue 8: bank cards, recharge, withdrawal and fund records, each test with a verified user of its
 * own (made in the stand-in server's state), so the seeded testuser stays as it is.
 */
public class MoneyTest extends AppTestBase {

	/**
	 * The user built by the latest newUser call and added to the server's users; each newUser call
	 * replaces it.
	 */
	private JSONObject user;

	/**
	 * The screens read these static fields, so resetting them gives every test the same start:
	 * isonlineopen at "0", no bank chosen on the add-card screen, and the pay screen answering
	 * that the payment was not made.
	 */
	@Before
	public void resetMoneyFlags() {
		BaseParam.isonlineopen = "0";
		AddBankAccountActivity.chonsebankID = "";
		AddBankAccountActivity.chonsebankname = "";
		BaofooPayActivity.setAnswerPaid(false);
	}

	/** No reply may arrive after the test, in the next one. */
	@After
	public void settleAfterTest() {
		settle();
	}

	// ---- 1. card list

	@Test
	public void listsTheBoundCardsOrNoCard() throws Exception {
		// Two cards with bank codes 300 and 302; cards() lists the newest first, so row 0 is the
		// 302 card.
		newUser(0, "300", "302");
		BankaccountActivity a = Robolectric.setupActivity(BankaccountActivity.class);
		ListView list = a.findViewById(R.id.bankaccount_list);
		// The list turns visible once the card reply has been handled, so waiting on its
		// visibility waits for the data.
		waitUntil(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("建设银行", text(row, R.id.tx_bank));
		// Only the last four digits of the stored number are shown, after the 6217 prefix and the
		// masked groups.
		assertEquals("6217 **** **** " + last4(cards().get(0)), text(row, R.id.tx_bankcardnum));
		// relativeLayout1 is the empty-list panel: hidden while cards exist, visible with the list
		// gone when there are none.
		assertEquals(View.GONE, a.findViewById(R.id.relativeLayout1).getVisibility());

		// Replaces user with a new one that has no cards and logs in as that user; the first
		// activity is left as it is.
		newUser(0);
		BankaccountActivity none = Robolectric.setupActivity(BankaccountActivity.class);
		// settle makes sure the card reply has been handled before the empty state is checked.
		settle();
		assertEquals(View.VISIBLE, none.findViewById(R.id.relativeLayout1).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.bankaccount_list).getVisibility());
	}

	// ---- 2. bind a card

	@Test
	public void bindsACardWithBankPlaceAndNumber() throws Exception {
		newUser(0);
		BankaccountActivity list = Robolectric.setupActivity(BankaccountActivity.class);
		settle(); // the app drops a request sent while another is in flight
		// rel1 opens the add-card screen, which is then built from the intent the list screen
		// recorded.
		list.findViewById(R.id.rel1).performClick();
		ActivityController<AddBankAccountActivity> c = Robolectric.buildActivity(AddBankAccountActivity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		AddBankAccountActivity a = c.get();
		// The real name arrives with the user-info reply, so waiting for it means the screen's
		// first request is done.
		waitUntil(() -> text(a, R.id.tx_realname).equals("李四"));

		// Position 2 in the bank list is bank code 302, as the stored card checked below shows.
		pickBank(c, 2);
		assertEquals("建设银行", text(a, R.id.tx_bankname));
		((EditText) a.findViewById(R.id.edit_openbankname)).setText("广州天河支行");
		((EditText) a.findViewById(R.id.edit_bankaccount)).setText("6217003320001234567");
		// Province 1, city 0 and district 1 give area code 440106 on the stored card, and the
		// three names joined in the place text.
		pickPlace(a, 1, 0, 1);
		assertEquals("广东省广州市天河区", text(a, R.id.tx_bankplace));
		a.findViewById(R.id.bt_submit).performClick();
		// A successful add closes the screen and starts the card list, which is built from that
		// recorded intent further down.
		waitUntil(a::isFinishing);
		assertEquals("添加银行卡成功", ShadowToast.getTextOfLatestToast());

		JSONObject card = cards().get(0);
		assertEquals("302", card.getString("bank"));
		assertEquals("广州天河支行", card.getString("branch"));
		assertEquals("440106", card.getString("area_code"));
		BankaccountActivity shown = Robolectric.buildActivity(BankaccountActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		ListView rows = shown.findViewById(R.id.bankaccount_list);
		waitUntil(() -> rows.getVisibility() == View.VISIBLE);
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void addCardRefusesAMissingNumberBankOrPlaceBeforeSending() throws Exception {
		// Built without the list screen, since the missing-field checks run on the add screen
		// alone; the empty card list at the end shows none of them sent anything.
		newUser(0);
		ActivityController<AddBankAccountActivity> c = Robolectric.buildActivity(AddBankAccountActivity.class).setup();
		AddBankAccountActivity a = c.get();
		waitUntil(() -> text(a, R.id.tx_realname).equals("李四"));
		EditText number = a.findViewById(R.id.edit_bankaccount);

		// Checks come in the order number, number length, bank, place; each step supplies one more
		// field so the next message appears.
		assertEquals("请输入银行卡账号!", submitAddCard(a));
		number.setText("6217");
		assertEquals("银行卡号过短！请确认后输入", submitAddCard(a));
		number.setText("6217003320001234567");
		assertEquals("请选择银行!", submitAddCard(a));
		pickBank(c, 0);
		assertEquals("请选择所在地!", submitAddCard(a));
		pickPlace(a, 0, 0, 0);
		// Picking another province without a city and district drops the place chosen before, so
		// the submit is refused again.
		pickProvince(a, 1).dismiss();
		assertEquals("请选择所在地!", submitAddCard(a));
		assertTrue(cards().isEmpty());
	}

	@Test
	public void addCardWithAnExpiredTokenRefreshesAndThenAdds() throws Exception {
		newUser(0);
		ActivityController<AddBankAccountActivity> c = Robolectric.buildActivity(AddBankAccountActivity.class).setup();
		AddBankAccountActivity a = c.get();
		waitUntil(() -> text(a, R.id.tx_realname).equals("李四"));
		pickBank(c, 0);
		((EditText) a.findViewById(R.id.edit_bankaccount)).setText("6222020200098765432");
		pickPlace(a, 0, 0, 0);
		// The token the app stored at login; expire marks it as expired on the server, so the
		// submit is first refused for it.
		String oldToken = prefs().getString("oauth_token", "");
		expire(oldToken);
		a.findViewById(R.id.bt_submit).performClick();
		waitUntil(a::isFinishing);
		assertEquals("添加银行卡成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, cards().size());
		// A changed stored token shows the app refreshed it, and the single card shows the add was
		// sent again after the refresh rather than dropped.
		assertFalse(oldToken.equals(prefs().getString("oauth_token", "")));
	}

	// ---- 3. unbind a card

	@Test
	public void unbindsTheCardOfTheSlidRowAndKeepsTheOthers() throws Exception {
		// Cards 300, 302 and 466; newest first puts 466 in row 0, which leaves 302 and 300, so
		// afterwards row 1 is the 300 card.
		newUser(0, "300", "302", "466");
		BankaccountActivity a = Robolectric.setupActivity(BankaccountActivity.class);
		ListView list = a.findViewById(R.id.bankaccount_list);
		// childCount counts rows that are laid out, which swipeLeft needs for their positions; the
		// adapter count alone does not wait for layout.
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
		String first = cards().get(0).getString("id");

		SliderView row = (SliderView) list.getChildAt(0);
		// A positive scrollX afterwards shows the row slid open and uncovered its holder view.
		swipeLeft(list, row);
		assertTrue(row.getScrollX() > 0);
		// holder asks for confirmation in a dialog, and rel_photograph on that dialog confirms the
		// unbind.
		row.findViewById(R.id.holder).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.rel_photograph).performClick();
		waitUntil(() -> "解除绑定成功".equals(ShadowToast.getTextOfLatestToast()) && list.getAdapter().getCount() == 2);

		// The server must have removed exactly the card of the slid row and kept the other two.
		List<JSONObject> left = cards();
		assertEquals(2, left.size());
		for (JSONObject c : left) {
			assertFalse(c.getString("id").equals(first));
		}
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("工商银行", text(list.getAdapter().getView(1, null, list), R.id.tx_bank));
	}

	@Test
	public void theListReloadedAfterATokenRefreshIsNotDoubled() throws Exception {
		newUser(0, "300", "302");
		BankaccountActivity a = Robolectric.setupActivity(BankaccountActivity.class);
		ListView list = a.findViewById(R.id.bankaccount_list);
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
		String oldToken = prefs().getString("oauth_token", "");
		expire(oldToken);
		// Clicks the holder of a freshly made row view, which needs no swipe, and confirms, so the
		// unbind request meets the expired token.
		list.getAdapter().getView(0, null, list).findViewById(R.id.holder).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rel_photograph).performClick();
		// A new stored token shows the refresh ran; settle then lets the repeated request and any
		// reload finish before the rows are counted.
		waitUntil(() -> !oldToken.equals(prefs().getString("oauth_token", "")));
		settle();
		assertEquals(2, list.getAdapter().getCount());
	}

	// ---- 4. online recharge

	@Test
	public void rechargesOnlineAndShowsWhatTheUnpaidPaymentAnswered() throws Exception {
		// A balance of 1000 lets the final check show that the unpaid payment credited nothing.
		newUser(1000, "300");
		RechargeActivity a = Robolectric.setupActivity(RechargeActivity.class);
		waitUntil(() -> text(a, R.id.tx_realname).equals("李四"));
		assertEquals(user.getString("email"), text(a, R.id.tx_email));

		IntentForResult pay = orderAndPay(a, "100");
		assertEquals(BaofooPayActivity.class.getName(), pay.intent.getComponent().getClassName());
		// PAY_TOKEN on the pay intent carries the order number, which finds the order the submit
		// created in server state.
		String orderNo = pay.intent.getStringExtra("PAY_TOKEN");
		synchronized (server.state()) {
			JSONObject order = State.find(server.state().orders, "orderNo", orderNo);
			assertEquals(user.getString("uid"), order.getString("uid"));
			// The amount typed as 100 is stored with two decimals.
			assertEquals("100.00", order.getString("money"));
		}
		// Because the pay screen answered unpaid, the screen shows a dialog and stays open until
		// its positive button is pressed.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("支付未完成", shadowOf(shown).getMessage().toString());
		assertTrue(shown.isShowing());
		assertFalse(a.isFinishing());
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(a::isFinishing);
		synchronized (server.state()) {
			// The unchanged balance shows an unpaid order credits nothing.
			assertEquals(1000, user.getDouble("usemoney"), 0);
		}
	}

	@Test
	public void usingTheOfflineTabNeitherBreaksOnlineRechargeNorDuplicatesAccounts() throws Exception {
		newUser(1000, "300");
		RechargeActivity a = Robolectric.setupActivity(RechargeActivity.class);
		waitUntil(() -> text(a, R.id.tx_realname).equals("李四"));
		// Opens the offline tab, switches back and opens it a second time; the offline accounts
		// must not pile up on the second visit.
		a.findViewById(R.id.bt_outline).performClick();
		settle();
		a.findViewById(R.id.submit_out).performClick();
		// An empty amount on the offline form is refused with a toast.
		assertEquals("提现金额不能为空", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.bt_online).performClick();
		a.findViewById(R.id.bt_outline).performClick();
		settle();
		a.findViewById(R.id.rel2_out).performClick();
		// Three offline accounts after two visits to the tab means the second load did not add to
		// BaseParam.list.
		assertEquals(3, BaseParam.list.size());
		// Takes the account picker's start off both lists so the assertNull below sees only what
		// the online recharge starts.
		nextForResult(a);

		a.findViewById(R.id.bt_online).performClick();
		IntentForResult pay = orderAndPay(a, "50");
		assertEquals(BaofooPayActivity.class.getName(), pay.intent.getComponent().getClassName());
		// orderAndPay already took the pay screen's start, so any other start here would be a
		// second, unexpected screen.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	// ---- 5. offline recharge

	@Test
	public void rechargesOfflineToTheChosenAccount() throws Exception {
		newUser(1000, "300");
		RechargeActivity a = Robolectric.setupActivity(RechargeActivity.class);
		waitUntil(() -> text(a, R.id.tx_realname).equals("李四"));
		a.findViewById(R.id.bt_outline).performClick();
		// The offline tab shows the first account's number once its data has been loaded.
		waitUntil(() -> text(a, R.id.bankaccount).equals("6222000011112222333"));

		a.findViewById(R.id.rel2_out).performClick();
		IntentForResult pick = nextForResult(a);
		OutbankActivity out = Robolectric.buildActivity(OutbankActivity.class, pick.intent).setup().get();
		ListView accounts = out.findViewById(R.id.my_bank_list);
		assertEquals(3, accounts.getAdapter().getCount());
		// Picks row 1 of the three accounts; the picker finishes with that choice as its result.
		accounts.performItemClick(null, 1, 1);
		assertTrue(out.isFinishing());
		// Robolectric does not return results by itself, so the picker's result code and intent
		// are handed to the recharge screen here.
		shadowOf(a).receiveResult(pick.intent, shadowOf(out).getResultCode(), shadowOf(out).getResultIntent());
		assertEquals("6217000022223333444", text(a, R.id.bankaccount));

		((EditText) a.findViewById(R.id.edit_orderMoney_out)).setText("500");
		((EditText) a.findViewById(R.id.edit_mark)).setText("转账流水号20250101");
		// 500 with a remark creates an offline recharge in status "0" under the chosen account's
		// payment code.
		a.findViewById(R.id.submit_out).performClick();
		waitUntil(a::isFinishing);
		// The details screen that follows gets which=recharge, and with it shows the recharge
		// notice rather than the withdrawal one.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("recharge", next.getStringExtra("which"));
		synchronized (server.state()) {
			JSONObject r = State.mine(server.state().recharges, "user_id", user.getString("uid")).get(0);
			assertEquals("0", r.getString("status"));
			assertEquals("500.00", r.getString("money"));
			assertEquals("offline_ccb", r.getString("payment"));
		}

		WithDrawalsDetailsActivity d = Robolectric.buildActivity(WithDrawalsDetailsActivity.class, next).setup().get();
		assertEquals("线下充值已申请提交,\n充值成功请联系客服", text(d, R.id.text_notice));
		d.findViewById(R.id.submit).performClick();
		// From the recharge notice, submit leads to the recharge records; after a withdrawal it
		// leads to WithDrawalscActivity instead.
		assertEquals(RechargeRecordActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- 6. withdraw

	@Test
	public void withdrawsToTheBoundCard() throws Exception {
		newUser(1000, "300");
		WithDrawalsActivity a = openWithdrawal();
		// The 1000 balance is shown with digit grouping and two decimals.
		assertEquals("1,000.00元", text(a, R.id.tx_canpay));
		assertEquals("工商银行", text(a, R.id.tx_bank));
		assertEquals(cards().get(0).getString("bank_account"), text(a, R.id.tx_bankcardnum));

		// Withdrawing 300 of 1000 moves it from usemoney to nousemoney: 700 stays usable, 300 is
		// held, and a cash record is added in status "0".
		withdraw(a, "300", "pay12345");
		assertEquals("提现成功", ShadowToast.getTextOfLatestToast());
		synchronized (server.state()) {
			assertEquals(700, user.getDouble("usemoney"), 0);
			assertEquals(300, user.getDouble("nousemoney"), 0);
			assertEquals("0", State.mine(server.state().cashes, "uid", user.getString("uid")).get(0).getString("status"));
		}
		WithDrawalsDetailsActivity d = Robolectric.buildActivity(WithDrawalsDetailsActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("300.00元", text(d, R.id.tx_money));
		// The details screen shows only the last four digits of the card number.
		assertEquals(last4(cards().get(0)), text(d, R.id.tx_bankcardnum));
		assertEquals("提现申请已提交", text(d, R.id.text_notice));
		d.findViewById(R.id.submit).performClick();
		assertEquals(WithDrawalscActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withdrawalIsRefusedForAWrongPayPasswordOrTooMuch() throws Exception {
		// Each attempt needs a new withdrawal screen, since withdraw waits for the screen to
		// finish.
		newUser(1000, "300");
		withdraw(openWithdrawal(), "300", "wrong999");
		assertEquals("支付密码错误", ShadowToast.getTextOfLatestToast());
		// 1000.01 is one cent above the 1000 balance, the smallest amount that has to be refused.
		withdraw(openWithdrawal(), "1000.01", "pay12345");
		assertEquals("可用余额不足", ShadowToast.getTextOfLatestToast());
		// Neither refusal may change the balance or create a cash record.
		synchronized (server.state()) {
			assertEquals(1000, user.getDouble("usemoney"), 0);
			assertTrue(State.mine(server.state().cashes, "uid", user.getString("uid")).isEmpty());
		}
	}

	// ---- 7. fund records

	@Test
	public void browsesFundRecordsPageByPage() throws Exception {
		// Eleven records make one full page of ten plus one more for the pull-up.
		newUserWith11Records();
		FundRecordActivity a = Robolectric.setupActivity(FundRecordActivity.class);
		PullToRefreshListView ptr = a.findViewById(R.id.fundrecord_list);
		waitUntil(() -> rows(ptr) == 10);
		View first = records(ptr).getView(0, null, ptr.getRefreshableView());
		// Record 11 has the latest addtime and is the only one of the 提现冻结 type, with 1100, so
		// seeing it first shows records come newest first.
		assertEquals("提现冻结", text(first, R.id.tx_use));
		assertEquals("1,100.00元", text(first, R.id.tx_money));

		// Pulling up adds the eleventh record as page two; pulling down reloads page one, so the
		// count goes back to ten.
		pull(ptr, false);
		waitUntil(() -> rows(ptr) == 11 && !ptr.isRefreshing());
		pull(ptr, true);
		waitUntil(() -> rows(ptr) == 10 && !ptr.isRefreshing());
	}

	@Test
	public void aFailedPullStopsTheIndicator() throws Exception {
		// No records are needed, since only the indicator and the toasts are checked.
		newUser(1000);
		FundRecordActivity a = Robolectric.setupActivity(FundRecordActivity.class);
		PullToRefreshListView ptr = a.findViewById(R.id.fundrecord_list);
		settle();
		String host = BaseParam.URL_HOST;
		// Port 1 on the loopback address refuses the connection, so the pull's request fails; the
		// old host is restored in finally because URL_HOST is static and later tests use it too.
		BaseParam.URL_HOST = "http://127.0.0.1:1/api/";
		try {
			pull(ptr, true);
			waitUntil(() -> ShadowToast.showedToast("请求失败，请稍后再试"));
		} finally {
			BaseParam.URL_HOST = host;
		}
		assertFalse(ptr.isRefreshing());

		synchronized (server.state()) {
			// Removing the stored token from the server makes the next request fail as not logged
			// in, a second kind of failure that must also stop the indicator.
			server.state().tokens.remove(prefs().getString("oauth_token", ""));
		}
		pull(ptr, true);
		waitUntil(() -> "登录失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ptr.isRefreshing());
	}

	@Test
	public void aFailedPullUpOrRefusedRefreshLeavesTheNextPullWorking() throws Exception {
		newUserWith11Records();
		FundRecordActivity a = Robolectric.setupActivity(FundRecordActivity.class);
		PullToRefreshListView ptr = a.findViewById(R.id.fundrecord_list);
		waitUntil(() -> rows(ptr) == 10);
		String host = BaseParam.URL_HOST;
		BaseParam.URL_HOST = "http://127.0.0.1:1/api/";
		try {
			pull(ptr, false);
			waitUntil(() -> ShadowToast.showedToast("请求失败，请稍后再试"));
		} finally {
			BaseParam.URL_HOST = host;
		}
		// The same pull-up after the failure must still ask for page two and reach 11 rows.
		pull(ptr, false);
		waitUntil(() -> rows(ptr) == 11 && !ptr.isRefreshing());

		// An expired token together with a refresh token the server does not know makes the
		// refresh itself fail, which ends in the login-invalid toast.
		expire(prefs().getString("oauth_token", ""));
		prefs().edit().putString("refresh_token", "unknown").commit();
		pull(ptr, true);
		waitUntil(() -> "登录失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// Logging in again stores fresh tokens, after which a pull-down has to work and reset the
		// list to ten rows.
		logIn(user.getString("username"), "test1234");
		pull(ptr, true);
		waitUntil(() -> rows(ptr) == 10 && !ptr.isRefreshing());
	}

	// ---- helpers

	private void newUserWith11Records() throws Exception {
		newUser(1000);
		synchronized (server.state()) {
			for (int i = 1; i <= 11; i++) {
				// Record i gets addtime base plus i hours and money i times 100, so i = 11 is the
				// newest, 1100 and of the freeze type.
				server.state().fundrecords.add(new JSONObject().put("uid", user.getString("uid"))
						.put("addtime", String.valueOf(1736000000L + i * 3600)).put("type", i == 11 ? "提现冻结" : "投资")
						.put("money", State.m(i * 100)));
			}
		}
	}

	/** A new verified user (password test1234, pay password pay12345) with a card per bank code, logged in. */
	private void newUser(double money, String... banks) throws Exception {
		synchronized (server.state()) {
			State s = server.state();
			// nextId gives the uid, which also goes into the username, phone and email, so several
			// users made in one run get distinct values.
			String uid = s.nextId();
			user = new JSONObject().put("uid", uid).put("username", "money" + uid).put("password", "test1234")
					.put("paypassword", "pay12345").put("phone", "1390000" + uid).put("phone_status", "1")
					.put("realname", "李四").put("card_id", "").put("name_status", "1").put("email", "money" + uid + "@example.com")
					.put("email_status", "1").put("vip_status", "0").put("user_group", "0").put("usemoney", money)
					.put("nousemoney", 0).put("collection", 0).put("avatar_url", "");
			s.users.add(user);
			for (String bank : banks) {
				String id = s.nextId();
				// Each card takes its own id from nextId, and its number is 62170000000 followed
				// by uid and card id, so numbers differ per user and card; every card gets the
				// same place codes.
				s.cards.add(new JSONObject().put("id", id).put("uid", uid).put("bank", bank)
						.put("bank_account", "62170000000" + uid + id).put("branch", "").put("pro_code", "110000")
						.put("city_code", "110100").put("area_code", "110101"));
			}
		}
		// Logging in stores the tokens in prefs; settle waits for the login replies before any
		// screen is opened.
		logIn(user.getString("username"), "test1234");
		settle();
	}

	/** The user's cards as the server keeps them, newest first. */
	private List<JSONObject> cards() throws Exception {
		synchronized (server.state()) {
			return State.mine(server.state().cards, "uid", user.getString("uid"));
		}
	}

	private static void expire(String token) {
		synchronized (server.state()) {
			// Setting expires to 0 makes the token count as expired on its next use; the token has
			// to be present in tokens.
			server.state().tokens.get(token).expires = 0;
		}
	}

	private static android.content.SharedPreferences prefs() {
		// The sp_user preferences hold the app's oauth_token and refresh_token, which the tests
		// read and overwrite.
		return RuntimeEnvironment.getApplication().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
	}

	/** Waits until every request sent so far is answered and its reply handled. */
	private static void settle() {
		// Scans every live thread; once none is a CallBackThread, no request is still running, and
		// threads of other types are ignored.
		waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof CallBackThread));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String last4(JSONObject card) throws Exception {
		// Needs a number of at least four characters, which every card made by newUser has.
		String n = card.getString("bank_account");
		return n.substring(n.length() - 4);
	}

	/** Picks the bank at position in BankListActivity, as the add screen opens it, and comes back. */
	private static void pickBank(ActivityController<AddBankAccountActivity> c, int position) {
		// rel_chosebank opens BankListActivity for a result, whose intent is taken off the
		// recorded starts.
		c.get().findViewById(R.id.rel_chosebank).performClick();
		IntentForResult open = nextForResult(c.get());
		// Pausing here and resuming below mirrors the add screen going behind the bank list; no
		// result intent is passed back, so resume is when the add screen can show the chosen bank.
		c.pause();
		BankListActivity banks = Robolectric.buildActivity(BankListActivity.class, open.intent).setup().get();
		((ListView) banks.findViewById(R.id.my_bank_list)).performItemClick(null, position, position);
		assertTrue(banks.isFinishing());
		c.resume();
	}

	/** Opens the place dialog and picks province, city and district by position. */
	private static void pickPlace(AddBankAccountActivity a, int p, int city, int area) {
		Dialog d = pickProvince(a, p);
		ListView cities = d.findViewById(R.id.list_erea_c), areas = d.findViewById(R.id.list_erea_a);
		// Districts for the picked city load asynchronously, so the wait covers them before a
		// district is clicked.
		cities.performItemClick(null, city, city);
		waitUntil(() -> areas.getAdapter().getCount() > area);
		areas.performItemClick(null, area, area);
		// Choosing a district completes the place and closes the dialog.
		assertFalse(d.isShowing());
	}

	/** Opens the place dialog and picks a province; the dialog stays open. */
	private static Dialog pickProvince(AddBankAccountActivity a, int p) {
		a.findViewById(R.id.rel_bankplace).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		ListView provinces = d.findViewById(R.id.list_erea_p);
		waitUntil(() -> provinces.getAdapter().getCount() > p);
		provinces.performItemClick(null, p, p);
		// The first two characters of the province id are its prefix; an id of 440000 gives 44.
		String province = ((BankParam) provinces.getAdapter().getItem(p)).getId().substring(0, 2);
		ListView cities = d.findViewById(R.id.list_erea_c);
		// Waiting until the first city starts with that prefix makes sure the city list belongs to
		// the newly picked province and is not left over from an earlier pick.
		waitUntil(() -> cities.getAdapter().getCount() > 0
				&& ((BankParam) cities.getAdapter().getItem(0)).getId().startsWith(province));
		return d;
	}

	private static String submitAddCard(AddBankAccountActivity a) {
		// Clears earlier toasts so that only a toast from this click is returned.
		ShadowToast.reset();
		a.findViewById(R.id.bt_submit).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Drags row left across the list, as a finger would. */
	private static void swipeLeft(ListView list, View row) {
		long t = SystemClock.uptimeMillis();
		// Starts 20 px in from the list's right edge, at the row's vertical middle.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 20;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves of 60 px each, 10 ms apart, end 300 px to the left, where the up event
			// lands at 60 ms.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 300, y, 0));
	}

	/** Types the amount, submits, lets OrderService start the pay screen, runs it and hands its answer back. */
	private static IntentForResult orderAndPay(RechargeActivity a, String amount) {
		((EditText) a.findViewById(R.id.edit_orderMoney)).setText(amount);
		a.findViewById(R.id.submit).performClick();
		waitUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		IntentForResult pay = nextForResult(a);
		// 100 is the request code with which the recharge screen starts the pay screen.
		assertEquals(100, pay.requestCode);
		// Only create is run: the pay screen finishes during create with its answer, as the
		// assertion checks, so no further lifecycle is needed.
		BaofooPayActivity p = Robolectric.buildActivity(BaofooPayActivity.class, pay.intent).create().get();
		assertTrue(p.isFinishing());
		// Delivers the pay screen's result code and intent to the recharge screen as the system
		// would.
		shadowOf(a).receiveResult(pay.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		return pay;
	}

	/** The activity a started for a result (Robolectric lists it among the plain starts too). */
	private static IntentForResult nextForResult(Activity a) {
		// Removes the same start from the plain list, so a later getNextStartedActivity or
		// assertNull does not see it.
		shadowOf(a).getNextStartedActivity();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private static WithDrawalsActivity openWithdrawal() {
		WithDrawalsActivity a = Robolectric.setupActivity(WithDrawalsActivity.class);
		// The real name appears once the user-info reply is handled, the sign that the screen is
		// ready.
		waitUntil(() -> text(a, R.id.tx_realname).equals("李四"));
		return a;
	}

	private static void withdraw(WithDrawalsActivity a, String money, String payPassword) {
		((EditText) a.findViewById(R.id.edit_money)).setText(money);
		((EditText) a.findViewById(R.id.edit_paypassword)).setText(payPassword);
		a.findViewById(R.id.submit).performClick();
		// The tests read the toast only after the screen finishes, on success and on refusal
		// alike.
		waitUntil(a::isFinishing);
	}

	private static ListAdapter records(PullToRefreshListView ptr) {
		ListAdapter ad = ptr.getRefreshableView().getAdapter();
		// The list wraps its adapter in a HeaderViewListAdapter when header or footer views are
		// added; unwrapping keeps those views out of the count.
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	private static int rows(PullToRefreshListView ptr) {
		ListAdapter ad = records(ptr);
		// A list with no adapter yet, before the first reply, counts as 0 rows.
		return ad == null ? 0 : ad.getCount();
	}

	/** The list shows its indicator and calls the screen's listener, as a finished pull does. */
	@SuppressWarnings("unchecked")
	private static void pull(PullToRefreshListView ptr, boolean down) {
		// false shows the refreshing state without scrolling; asserting it is on means a later
		// isRefreshing of false proves the screen stopped it.
		ptr.setRefreshing(false);
		assertTrue(ptr.isRefreshing());
		// The screen's listener is read from the list's private field so that the direction can be
		// chosen directly.
		PullToRefreshBase.OnRefreshListener2<ListView> l = ReflectionHelpers.getField(ptr, "mOnRefreshListener2");
		assertNotNull(l);
		if (down) {
			l.onPullDownToRefresh(ptr);
		} else {
			l.onPullUpToRefresh(ptr);
		}
	}
}
