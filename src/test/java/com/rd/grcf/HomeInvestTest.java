/*
 * Exercises the home tab and investing against the projects the server starts with, comparing what
 * each screen shows with the server's state read under its lock. Most tests make a new funded user
 * with newUser, open a project through details, and reach BidNowActivity either by the intent a
 * click started or by one built in the same way. They then bid and check PayResultActivity and the
 * balance held on the server. Lists are refreshed by calling the list's refresh listener directly
 * instead of dragging. A failure is forced by pointing BaseParam.URL_HOST at a closed port for a
 * single step, and the host is put back in a finally block.
 */
package com.rd.grcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.gustruelock.LockActivity;
import com.rd.grcf.homepage.BidNowActivity;
import com.rd.grcf.homepage.BidRecordActivity;
import com.rd.grcf.homepage.BorrowerActivity;
import com.rd.grcf.homepage.DataProvingActivity;
import com.rd.grcf.homepage.HomePageActivity;
import com.rd.grcf.homepage.InputTargetActivity;
import com.rd.grcf.homepage.LoanDetailsActivity;
import com.rd.grcf.homepage.PayResultActivity;
import com.rd.grcf.homepage.ProjectDetailsActivity;
import com.rd.grcf.server.State;
import com.rd.grcf.tools.AppTool;

/** The home tab and investing: the project list, one project and its pages, the calculator, bids, token renewal. */
public class HomeInvestTest extends AppTestBase {

	/**
	 * Used both as the login password and as the pay password for bids.
	 */
	private static final String PWD = "abc12345";
	/**
	 * Counts newUser calls, so two users made within the same millisecond still get different
	 * names.
	 */
	private static int seq;

	// ---- the jobs

	@Test
	public void homeTabListsProjectsPageByPageAndOpensOneWhenLoggedIn() {
		fillSystemContext();
		MainTabAct main = Robolectric.buildActivity(MainTabAct.class).setup().get();
		// At startup the current tab of MainTabAct is the home page.
		HomePageActivity home = (HomePageActivity) main.getCurrentActivity();
		PullToRefreshListView pull = home.findViewById(R.id.homepage_list);
		ListView list = pull.getRefreshableView();
		// The first page holds ten projects.
		waitUntil(() -> rows(list) == 10);
		View first = row(list, 0);
		assertEquals("个人消费借款第一期", text(first, R.id.product_title));
		assertEquals("¥50,000", text(first, R.id.tx_money));
		assertEquals("12.0%", text(first, R.id.tx_yearrate));
		assertEquals("6个月", text(first, R.id.tx_deadline));
		assertTrue(text(first, R.id.tx_progress).endsWith("%"));
		assertEquals(View.VISIBLE, first.findViewById(R.id.credit_img).getVisibility());
		assertEquals(View.VISIBLE, row(list, 5).findViewById(R.id.listpassword_img).getVisibility());
		assertEquals(View.VISIBLE, row(list, 4).findViewById(R.id.liu_img).getVisibility());

		pull(pull, false);
		// One pull-up adds the last four projects, 14 in all.
		waitUntil(() -> rows(list) == 14);
		assertEquals("净值借款第五期（已还款）", text(row(list, 10), R.id.product_title));
		pull(pull, false);
		// A third page is empty, so only the toast appears and the count stays at 14.
		waitUntil(() -> "已无更多数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(14, rows(list));
		pull(pull, true);
		waitUntil(() -> rows(list) == 10);

		// While logged out, a row click opens a dialog that asks the user to log in instead of
		// opening the project.
		list.performItemClick(null, 1, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("登录后方可查看详情，去登录", text(dialog.findViewById(R.id.tx_logintx)));
		dialog.findViewById(R.id.bt_sure).performClick();
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("1", login.getStringExtra("isback"));

		logIn("testuser", "test1234");
		// Empties the queue of intents that login started, so next() below returns the one the row
		// click started.
		drain();
		list.performItemClick(null, 2, 0);
		Intent details = next();
		assertEquals(ProjectDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The started details screen gets the clicked row's project id as a string.
		assertEquals("2", details.getStringExtra("id"));
	}

	@Test
	public void homeListKeepsItsPlaceWhenAPullFails() {
		logIn("testuser", "test1234");
		drain();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		PullToRefreshListView pull = home.findViewById(R.id.homepage_list);
		ListView list = pull.getRefreshableView();
		waitUntil(() -> rows(list) == 10);
		// A failed pull-up, then the same pull-up again: it still brings in the second page, so
		// the failure did not advance the page.
		offline(() -> pull(pull, false));
		pull(pull, false);
		waitUntil(() -> rows(list) == 14);
		assertEquals("净值借款第五期（已还款）", text(row(list, 10), R.id.product_title));

		// A failed reload keeps all 14 rows, and a click still opens the project at that position.
		offline(() -> pull(pull, true));
		assertEquals(14, rows(list));
		list.performItemClick(null, 2, 0);
		assertEquals("2", next().getStringExtra("id"));
		pull(pull, true);
		waitUntil(() -> rows(list) == 10);
	}

	@Test
	public void projectShowsItsTermsAndBidCount() throws Exception {
		ProjectDetailsActivity a = details("3");
		assertEquals("企业经营担保借款", text(a, R.id.product_title));
		assertEquals("¥80,000.00", text(a, R.id.tx_money));
		assertEquals("11.0%", text(a, R.id.tx_yearrate));
		assertEquals("9个月", text(a, R.id.tx_deadline));
		assertEquals("50.00元奖励", text(a, R.id.tx_incentives));
		assertEquals("按月分期还款", text(a, R.id.tx_payway));
		assertEquals("200.00元", text(a, R.id.tx_statrmoney));
		// The expected amount comes from the server's account_yes, cut to a whole number and
		// formatted by AppTool.addMoney.
		assertEquals(AppTool.addMoney(String.valueOf((long) raised("3"))) + "元", text(a, R.id.tx_okpaymoney));
		assertEquals(AppTool.addTime(String.valueOf(project("3").getLong("verify_time"))), text(a, R.id.tx_reviewtime));
		// The count matches the server's tenders for bid 3.
		assertEquals(bids("3").size() + "笔", text(a, R.id.tx_bidrecord));
		assertEquals(View.VISIBLE, a.findViewById(R.id.dan_img).getVisibility());
		assertEquals("立即投资", text(a, R.id.btn_bid));

		// Project 5 is sold in shares, so the labels switch to the per-share wording.
		ProjectDetailsActivity shares = details("5");
		assertEquals("每份金额", text(shares, R.id.text_statrmoney));
		assertEquals("100.00元", text(shares, R.id.tx_statrmoney));
		assertEquals("已投份数", text(shares, R.id.text_okpaymoney));
	}

	@Test
	public void projectOpensDescriptionProofImagesBorrowerAndBidRecords() {
		ProjectDetailsActivity a = details("1");

		a.findViewById(R.id.rel_loandetails).performClick();
		LoanDetailsActivity loan = Robolectric.buildActivity(LoanDetailsActivity.class, next()).setup().get();
		WebView web = loan.findViewById(R.id.webview);
		// The description arrives asynchronously and is shown through loadDataWithBaseURL, so the
		// test waits until the WebView has received it.
		waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("借款人因个人消费需要申请借款"));
		// Image paths in the description point at the server's own address.
		assertTrue(html.contains(server.url() + "/data/borrow/1_1.png"));

		loan.findViewById(R.id.rel_dataproving).performClick();
		DataProvingActivity proof = Robolectric.buildActivity(DataProvingActivity.class, next()).setup().get();
		GridView grid = proof.findViewById(R.id.gridView_dataProving);
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		ImageView image = grid.getAdapter().getView(0, null, grid).findViewById(R.id.image);
		// The proof image loads in the background, so the test waits until a bitmap has been set.
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);

		a.findViewById(R.id.rel_loanperson).performClick();
		BorrowerActivity borrower = Robolectric.buildActivity(BorrowerActivity.class, next()).setup().get();
		waitUntil(() -> text(borrower, R.id.text_successsum).length() > 0);
		assertEquals("20,500.00", text(borrower, R.id.text_sum));
		assertEquals("145,000.00", text(borrower, R.id.text_borrowsum));
		assertEquals("3", text(borrower, R.id.text_successsum));

		a.findViewById(R.id.rel_bidrecord).performClick();
		BidRecordActivity records = Robolectric.buildActivity(BidRecordActivity.class, next()).setup().get();
		ListView list = ((PullToRefreshListView) records.findViewById(R.id.bidrecord_list)).getRefreshableView();
		// The first page holds at most ten bid records.
		waitUntil(() -> rows(list) == Math.min(10, bids("1").size()));
		// The server's tender list for a bid puts the newest first, matching the first row on
		// screen.
		JSONObject newest = bids("1").get(0);
		View row = row(list, 0);
		assertEquals(newest.optString("username"), text(row, R.id.list_title));
		assertEquals(AppTool.addMoney(newest.optString("money")) + "元", text(row, R.id.money));
		assertEquals(AppTool.addTime(newest.optString("addtime")), text(row, R.id.time));
	}

	@Test
	public void calculatorEstimatesIncome() {
		ProjectDetailsActivity a = details("2");
		a.findViewById(R.id.rel_calculation).performClick();
		// The calculator popup is held in a private field and is read by reflection.
		PopupWindow popup = ReflectionHelpers.getField(a, "popupWindow");
		assertTrue(popup.isShowing());
		assertEquals(a.getResources().getColor(R.color.text_black_dark), ((ColorDrawable) popup.getBackground()).getColor());
		View calc = popup.getContentView();
		assertEquals("10.5%", text(calc, R.id.tx_yearrate));
		assertEquals("12个月", text(calc, R.id.tx_deadline));
		((EditText) calc.findViewById(R.id.edit_money)).setText("10000");
		// 10000 * 10.5% / 12 * 12 months interest, plus a 1% award
		assertEquals("1150.00", text(calc, R.id.tx_income));
		((EditText) calc.findViewById(R.id.edit_money)).setText(".");
		// Input that is not a number, such as ".", shows an income of "0" instead of failing.
		assertEquals("0", text(calc, R.id.tx_income));
		((EditText) calc.findViewById(R.id.edit_money)).setText("");
		assertEquals("0", text(calc, R.id.tx_income));
		calc.findViewById(R.id.notify_right_cancel_btn).performClick();
		assertTrue(!popup.isShowing());
	}

	@Test
	public void investMovesMoneyIntoTheProject() throws Exception {
		String user = newUser(5000);
		ProjectDetailsActivity a = details("9");
		int count = bids("9").size();
		double raised = raised("9");
		a.findViewById(R.id.btn_bid).performClick();
		Intent intent = next();
		assertEquals(BidNowActivity.class.getName(), intent.getComponent().getClassName());
		// Ordinary projects go straight to the bid screen with is_mb "no".
		assertEquals("no", intent.getStringExtra("is_mb"));
		BidNowActivity bid = bidNow(intent);
		// Project 9 raises 20000, so what is left is 20000 minus account_yes, cut to a whole
		// number.
		assertEquals("￥" + AppTool.addMoney(String.valueOf((long) (20000 - raised))), text(bid, R.id.tx_surplusmoney));
		assertEquals("￥100.00", text(bid, R.id.tx_minmoney));
		assertEquals("￥5,000.00", text(bid, R.id.tx_accountmoney));

		assertEquals("投标成功", bid(bid, "1000", PWD));
		PayResultActivity result = result(true);
		assertEquals("继续投资", text(result, R.id.btn_ok));
		// 5000 minus the 1000 bid.
		assertEquals(4000, user(user).getDouble("usemoney"), 0.001);
		List<JSONObject> funds = State.mine(server.state().fundrecords, "uid", user(user).getString("uid"));
		// The newest fund record is the 1000 that just moved.
		assertEquals("1000.00", funds.get(0).getString("money"));

		ProjectDetailsActivity again = details("9");
		assertEquals((count + 1) + "笔", text(again, R.id.tx_bidrecord));
		assertEquals(AppTool.addMoney(String.valueOf((long) raised + 1000)) + "元", text(again, R.id.tx_okpaymoney));
		assertEquals(user, bids("9").get(0).getString("username"));
	}

	@Test
	public void investInSharesOfAFlowLoan() throws Exception {
		String user = newUser(1000);
		ProjectDetailsActivity a = details("5");
		// Project 5 totals 60000 in shares of 100; if 30000 has been raised, for example, 300
		// shares are left.
		long left = (60000 - (long) raised("5")) / 100;
		a.findViewById(R.id.btn_bid).performClick();
		BidNowActivity bid = bidNow(next());
		assertEquals("每份投标金额", text(bid, R.id.tx_min_flow_money));
		assertEquals("剩余投标份数", text(bid, R.id.tx_lave_flow));
		assertEquals("投资份数", ((EditText) bid.findViewById(R.id.edit_money)).getHint().toString());
		assertEquals("￥100.00", text(bid, R.id.tx_minmoney));
		assertEquals(left + "份", text(bid, R.id.tx_surplusmoney));

		assertEquals("投标成功", bid(bid, "3", PWD));
		result(true);
		// Three shares of 100 are 300, so 1000 − 300 = 700 remains.
		assertEquals(700, user(user).getDouble("usemoney"), 0.001);
	}

	@Test
	public void directedLoanChecksItsPasswordAndSendsItWithTheBid() throws Exception {
		String user = newUser(1000);
		ProjectDetailsActivity a = details("6");
		assertEquals(View.VISIBLE, a.findViewById(R.id.listpassword_img).getVisibility());
		a.findViewById(R.id.btn_bid).performClick();
		Intent intent = next();
		assertEquals(InputTargetActivity.class.getName(), intent.getComponent().getClassName());
		InputTargetActivity target = Robolectric.buildActivity(InputTargetActivity.class, intent).setup().get();

		((EditText) target.findViewById(R.id.edit_repassword)).setText("123456");
		target.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> "定向标密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong directed password starts no screen.
		assertNull(next());

		((EditText) target.findViewById(R.id.edit_repassword)).setText("888888");
		target.findViewById(R.id.btn_ok).performClick();
		waitUntil(target::isFinishing);
		Intent bidIntent = next();
		// The correct password goes on to the bid screen, which gets is_mb "yes".
		assertEquals("888888", bidIntent.getStringExtra("pwd"));
		assertEquals("yes", bidIntent.getStringExtra("is_mb"));
		assertEquals("投标成功", bid(bidNow(bidIntent), "100", PWD));
		result(true);
		assertEquals(900, user(user).getDouble("usemoney"), 0.001);
	}

	@Test
	public void expiredTokenIsRenewedAndTheRequestSentAgain() throws Exception {
		String user = newUser(1000);
		BidNowActivity bid = bidNow(bidIntent("9"));
		String oldToken = prefs().getString("oauth_token", "");
		// Expiring after the bid screen has loaded means the bid request itself gets the expired
		// answer, and the bid still succeeds after renewal.
		server.expireTokens();
		assertEquals("投标成功", bid(bid, "100", PWD));
		result(true);
		assertEquals(900, user(user).getDouble("usemoney"), 0.001);
		assertNotEquals(oldToken, prefs().getString("oauth_token", ""));

		server.expireTokens();
		InputTargetActivity target = Robolectric.buildActivity(InputTargetActivity.class, bidIntent("6")).setup().get();
		((EditText) target.findViewById(R.id.edit_repassword)).setText("888888");
		// the check goes out, then its "expired" answer sends the refresh to a dead address
		String host = BaseParam.URL_HOST;
		target.findViewById(R.id.btn_ok).performClick();
		// Changing the host only after the click lets the check itself reach the server, so only
		// the refresh that follows it fails.
		BaseParam.URL_HOST = "http://127.0.0.1:1/api/";
		try {
			waitUntil(() -> ShadowToast.showedToast("请求失败，请稍后再试"));
		} finally {
			BaseParam.URL_HOST = host;
		}
		// With the host back, tapping again finishes the check and goes on to the bid.
		target.findViewById(R.id.btn_ok).performClick();
		waitUntil(target::isFinishing);
		assertEquals("888888", next().getStringExtra("pwd"));
	}

	// ---- error paths

	@Test
	public void refusedBidsShowWhyAndMoveNoMoney() throws Exception {
		String user = newUser(300);
		BidNowActivity bid = bidNow(bidIntent("9"));
		((EditText) bid.findViewById(R.id.edit_money)).setText("100");
		bid.findViewById(R.id.btn_ok).performClick();
		// No pay password: a toast appears at once and nothing is sent.
		assertEquals("请输入支付密码", ShadowToast.getTextOfLatestToast());
		((EditText) bid.findViewById(R.id.edit_money)).setText("99999999");
		((EditText) bid.findViewById(R.id.edit_password)).setText(PWD);
		bid.findViewById(R.id.btn_ok).performClick();
		// An amount over what is left is refused on the screen itself.
		assertEquals("投资金额不能大于剩余投资金额", ShadowToast.getTextOfLatestToast());
		((EditText) bid.findViewById(R.id.edit_money)).setText(".");
		bid.findViewById(R.id.btn_ok).performClick();
		assertEquals("请输入投资金额", ShadowToast.getTextOfLatestToast());

		// Refusals made by the server lead to the result screen in its failure state.
		assertEquals("支付密码错误", bid(bid, "100", "wrong999"));
		PayResultActivity result = result(false);
		assertEquals("我知道了", text(result, R.id.btn_ok));
		assertEquals("投资金额不能低于最低投标金额100元", bid(bidNow(bidIntent("9")), "50", PWD));
		result(false);
		assertEquals("可用余额不足，请先充值", bid(bidNow(bidIntent("9")), "1000", PWD));
		result(false);
		// None of the three refused bids moved any money.
		assertEquals(300, user(user).getDouble("usemoney"), 0.001);

		ProjectDetailsActivity full = details("4");
		assertEquals("已满标", text(full, R.id.btn_bid));
		full.findViewById(R.id.btn_bid).performClick();
		// A full project's button starts nothing.
		assertNull(next());
	}

	@Test
	public void balanceReloadAfterAFailedBidIsNoBid() throws Exception {
		String user = newUser(1000);
		ActivityController<BidNowActivity> c = Robolectric.buildActivity(BidNowActivity.class, bidIntent("9")).setup();
		BidNowActivity bid = c.get();
		waitUntil(() -> text(bid, R.id.tx_accountmoney).length() > 0);
		((EditText) bid.findViewById(R.id.edit_money)).setText("100");
		((EditText) bid.findViewById(R.id.edit_password)).setText(PWD);
		// The bid fails while offline, and the balance is then changed on the server to 700.
		offline(() -> bid.findViewById(R.id.btn_ok).performClick());
		synchronized (server.state()) {
			user(user).put("usemoney", 700);
		}
		// back from recharge
		c.pause().resume();
		// The balance reload on resume must not be taken for a bid reply: the screen stays open
		// and starts no result screen.
		waitUntil(() -> "￥700.00".equals(text(bid, R.id.tx_accountmoney)));
		assertTrue(!bid.isFinishing());
		assertNull(next());
	}

	@Test
	public void lostLoginGoesToLoginOrLock() throws Exception {
		newUser(100);
		server.expireTokens();
		// An expired access token together with an unusable refresh token means the session is
		// lost for good.
		prefs().edit().putString("refresh_token", "gone").commit();
		BidNowActivity bid = Robolectric.buildActivity(BidNowActivity.class, bidIntent("9")).setup().get();
		waitUntil(bid::isFinishing);
		assertEquals("登录失效，请重新登录", ShadowToast.getTextOfLatestToast());
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("1", login.getStringExtra("isback"));

		// With a gesture lock set, a lost session leads to the lock screen instead of login.
		BaseParam.islock = "yes";
		InputTargetActivity target = Robolectric.buildActivity(InputTargetActivity.class, bidIntent("6")).setup().get();
		((EditText) target.findViewById(R.id.edit_repassword)).setText("888888");
		target.findViewById(R.id.btn_ok).performClick();
		waitUntil(target::isFinishing);
		assertEquals("登录失效，请输入手势密码", ShadowToast.getTextOfLatestToast());
		assertEquals(LockActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void bidRecordsPageOnPullUpAndKeepTheirRowsAtTheEnd() throws Exception {
		String user = newUser(1000);
		// Logs in through the API to get the token and uid that the bid calls send.
		JSONObject login = api("oauth/login", "username", user, "password", PWD);
		// Eleven bids of 50 make sure project 7 has more than one page of records.
		for (int i = 0; i < 11; i++) {
			assertEquals("1", api("borrow/toinvest", "oauth_token", login.getString("oauth_token"), "uid", login.getString("uid"),
					"id", "7", "money", "50", "paypassword", PWD).getString("res_code"));
		}
		int total = bids("7").size();
		BidRecordActivity records = Robolectric.buildActivity(BidRecordActivity.class, new Intent().putExtra("id", "7")).setup().get();
		PullToRefreshListView pull = records.findViewById(R.id.bidrecord_list);
		ListView list = pull.getRefreshableView();
		waitUntil(() -> rows(list) == 10);
		offline(() -> pull(pull, false));
		pull(pull, false);
		// After the failed pull-up, the next one loads the rest, so no page is skipped.
		waitUntil(() -> rows(list) == total);
		pull(pull, false);
		waitUntil(() -> "已无更多数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(total, rows(list));
		pull(pull, true);
		waitUntil(() -> rows(list) == 10);
	}

	@Test
	public void projectReloadsAfterAFailedBidCount() throws Exception {
		ActivityController<ProjectDetailsActivity> c;
		String host = BaseParam.URL_HOST;
		// holding the server's state keeps the detail reply back until the bid-count address is a dead one
		synchronized (server.state()) {
			c = Robolectric.buildActivity(ProjectDetailsActivity.class, new Intent().putExtra("id", "8")).setup();
			// The host is changed while the lock is still held, so the detail reply, which waits
			// for that lock, is only sent after the bid-count request will go to the dead address.
			BaseParam.URL_HOST = "http://127.0.0.1:9/api/";
		}
		try {
			waitUntil(() -> ShadowToast.showedToast("请求失败，请稍后再试"));
		} finally {
			BaseParam.URL_HOST = host;
		}
		// After the failed bid count, the count field stays empty.
		assertEquals("", text(c.get(), R.id.tx_bidrecord));
		// Resuming the screen loads the bid count again, now from the real server.
		c.pause().resume();
		waitUntil(() -> text(c.get(), R.id.tx_bidrecord).length() > 0);
		assertEquals("车辆抵押借款第三期", text(c.get(), R.id.product_title));
		assertEquals(bids("8").size() + "笔", text(c.get(), R.id.tx_bidrecord));
	}

	// ---- helpers

	/** Registers a user through the server (phone code, then register), puts money on it, and logs in. */
	private static String newUser(double money) throws Exception {
		// Eight zero-padded digits from (now + seq × 7919) mod 100000000; seq is raised before
		// use, so calls within the same millisecond differ.
		String n = String.format("%08d", (System.currentTimeMillis() + ++seq * 7919) % 100000000);
		String phone = "147" + n, name = "hi" + n;
		assertEquals("1", api("oauth/phonecode", "pwd_identify", phone, "type", "").getString("res_code"));
		assertEquals("1", api("oauth/register", "username", name, "phone", phone, "password", PWD,
				"phone_code", server.lastSmsCode(phone), "realname", "").getString("res_code"));
		synchronized (server.state()) {
			// The balance is written straight into the server's state, under its lock.
			user(name).put("usemoney", money);
		}
		logIn(name, PWD);
		// Empties the intents left from login so later next() calls see only what the test
		// started.
		drain();
		return name;
	}

	private static JSONObject user(String name) {
		// Returns the server's own object, not a copy, so callers can change it, as newUser does
		// under the lock.
		synchronized (server.state()) {
			return State.find(server.state().users, "username", name);
		}
	}

	private static JSONObject project(String id) {
		synchronized (server.state()) {
			return server.state().project(id);
		}
	}

	private static double raised(String id) {
		return project(id).optDouble("account_yes");
	}

	private static List<JSONObject> bids(String id) {
		synchronized (server.state()) {
			return State.mine(server.state().tenders, "bid", id);
		}
	}

	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void drain() {
		// The empty body is intended: each test of the condition removes one queued intent until
		// none are left.
		while (next() != null) {
		}
	}

	/** The project page, once its detail and bid count are shown. */
	private static ProjectDetailsActivity details(String id) {
		ProjectDetailsActivity a = Robolectric.buildActivity(ProjectDetailsActivity.class, new Intent().putExtra("id", id)).setup().get();
		// The bid count is the last part of the page to fill, so once it has text the whole page
		// has loaded.
		waitUntil(() -> text(a, R.id.tx_bidrecord).length() > 0);
		return a;
	}

	/** The extras ProjectDetailsActivity puts for the bid screen (InputTargetActivity reads the same ones). */
	private static Intent bidIntent(String id) {
		JSONObject p = project(id);
		// other is what is left to raise, cut to a whole number: for example 20000 − 3500.5
		// becomes 16499.
		long other = (long) (p.optDouble("account") - p.optDouble("account_yes"));
		return new Intent().putExtra("id", id).putExtra("other", String.valueOf(other)).putExtra("lowest_account", p.optString("lowest_account"))
				.putExtra("is_mb", "no").putExtra("biao_type", p.optString("biao_type")).putExtra("min_flow_money", "0").putExtra("lave_flow", "0");
	}

	/** The bid screen, once it shows the balance. */
	private static BidNowActivity bidNow(Intent intent) {
		BidNowActivity a = Robolectric.buildActivity(BidNowActivity.class, intent).setup().get();
		waitUntil(() -> text(a, R.id.tx_accountmoney).length() > 0);
		return a;
	}

	/** Bids and returns the toast once the screen has gone on to the result. */
	private static String bid(BidNowActivity a, String money, String payPassword) {
		((EditText) a.findViewById(R.id.edit_money)).setText(money);
		((EditText) a.findViewById(R.id.edit_password)).setText(payPassword);
		a.findViewById(R.id.btn_ok).performClick();
		// The screen finishes once the bid reply has been handled, so the latest toast is that
		// reply's message.
		waitUntil(a::isFinishing);
		return ShadowToast.getTextOfLatestToast();
	}

	private static PayResultActivity result(boolean ok) {
		Intent intent = next();
		assertEquals(PayResultActivity.class.getName(), intent.getComponent().getClassName());
		PayResultActivity a = Robolectric.buildActivity(PayResultActivity.class, intent).setup().get();
		// succeed and failed are shown one at a time, depending on the outcome.
		assertEquals(ok ? View.VISIBLE : View.GONE, a.findViewById(R.id.succeed).getVisibility());
		assertEquals(ok ? View.GONE : View.VISIBLE, a.findViewById(R.id.failed).getVisibility());
		return a;
	}

	/** Pulls the list down (reload) or up (next page), as a finished drag would; one still refreshing eats the drag. */
	private static void pull(PullToRefreshListView v, boolean down) {
		// A pull made while a refresh is still running would be ignored, so it fails the test at
		// once instead.
		assertTrue("still refreshing", !v.isRefreshing());
		// Sets the private mode so the list knows which end is refreshing; setRefreshing(false)
		// then shows the indicator without scrolling, and it stays on until the screen completes
		// the refresh.
		ReflectionHelpers.setField(v, "mCurrentMode", down ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.PULL_FROM_END);
		v.setRefreshing(false);
		// Calls the screen's listener directly in place of a finished drag.
		PullToRefreshBase.OnRefreshListener2<ListView> l = ReflectionHelpers.getField(v, "mOnRefreshListener2");
		if (down) {
			l.onPullDownToRefresh(v);
		} else {
			l.onPullUpToRefresh(v);
		}
	}

	/** Takes the step with the server out of reach, until the screen says the request failed. */
	private static void offline(Runnable step) {
		String host = BaseParam.URL_HOST;
		// The count taken before the step keeps an earlier toast with the same text from ending
		// the wait too early.
		int toasts = ShadowToast.shownToastCount();
		BaseParam.URL_HOST = "http://127.0.0.1:1/api/";
		try {
			step.run();
			waitUntil(() -> ShadowToast.shownToastCount() > toasts && "请求失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			BaseParam.URL_HOST = host;
		}
	}

	private static int rows(ListView list) {
		// Returns −1 when there is no adapter yet, and leaves header and footer views out of the
		// count.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static View row(ListView list, int i) {
		// Positions are shifted past the header views so i counts data rows only.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	private static String text(View v) {
		// A missing view fails as an assertion instead of a NullPointerException.
		assertNotNull(v);
		return ((TextView) v).getText().toString();
	}
}
