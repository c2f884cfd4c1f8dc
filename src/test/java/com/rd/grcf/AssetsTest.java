/*
 * Checks the assets tab and the record screens it opens against one user. That user is built once
 * on the server and reused by every test in the class, with each test logging in again. Screens
 * are reached the way a user reaches them: MainTabAct is built, the tab is tapped, a row is
 * tapped, and the intent that tap started is replayed. Lists page in tens and are moved by
 * synthetic touch drags. A lost session is forced by expiring tokens on the server and overwriting
 * the stored refresh token. A failed request is forced by pointing BaseParam.URL_HOST at an
 * unreachable port.
 */
package com.rd.grcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rd.grcf.assetdetails.InvestMentActivity;
import com.rd.grcf.assetdetails.RechargeRecordActivity;
import com.rd.grcf.assetdetails.WithDrawalscActivity;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.gustruelock.LockActivity;
import com.rd.grcf.server.State;

/** Issue 6: the assets tab (balances) and the investment, recharge and withdrawal records it opens. */
public class AssetsTest extends AppTestBase {

	private static final String PWD = "asset1234";
	/**
	 * Static, so the user survives from one test to the next; card is filled in together with it
	 * and holds the account number that was added.
	 */
	private static String user, card;

	/**
	 * A user of this class's own, made once on the server: registered, real-name status and 10000 yuan of
	 * usable money set in the server's state (stand-ins for the identity check and an approved recharge,
	 * which have no endpoint a test can finish), then its own actions: a bank card, a bid of 2000 on
	 * project 1 (12%, 6 months: 120 interest), a withdrawal of 1000 and 11 offline recharges of 100.
	 */
	private static String user() throws Exception {
		if (user == null) {
			// Two separate nanoTime readings give the name and the phone; "137" plus eight
			// zero-padded digits makes an eleven-digit phone, for example "13712345678".
			String n = "as" + System.nanoTime() % 100000000L, phone = "137" + String.format("%08d", System.nanoTime() % 100000000L);
			// The phone code has to be requested first, because register sends the code that
			// server.lastSmsCode reads back for this phone.
			call("oauth/phonecode", "pwd_identify", phone, "type", "");
			call("oauth/register", "username", n, "phone", phone, "password", PWD, "phone_code", server.lastSmsCode(phone));
			// The server changes its state on its own threads, so the test writes under the same
			// lock.
			synchronized (server.state()) {
				State.find(server.state().users, "username", n).put("name_status", "1").put("usemoney", 10000);
			}
			JSONObject t = call("oauth/login", "username", n, "password", PWD);
			String tok = t.getString("oauth_token");
			// The card number ends in the phone's last eight digits; the withdrawal row check
			// later needs only its last four.
			card = "62270000" + phone.substring(3);
			call("account/addbank", "oauth_token", tok, "bank_code", "302", "bank_account", card, "branch", "北京分行",
					"pro_code", "110000", "city_code", "110100", "area_code", "110101");
			call("borrow/toinvest", "oauth_token", tok, "id", "1", "money", "2000", "paypassword", PWD);
			// The withdrawal needs the server's id for the card just added, which only initnewcash
			// returns.
			String bankId = call("account/initnewcash", "oauth_token", tok).getJSONArray("bank_list").getJSONObject(0).getString("bank_id");
			call("account/tonewcash", "oauth_token", tok, "bank_id", bankId, "money", "1000", "paypassword", PWD);
			// Eleven recharges are one more than a page of ten, so the second page of recharge
			// records holds exactly one row.
			for (int i = 0; i < 11; i++) {
				call("account/downrecharge", "oauth_token", tok, "money", "100", "remark", "转账" + i, "payment", "offline_ccb");
			}
			// Set only after every call has passed, so a failed setup leaves user null and the
			// next test builds a new one from scratch.
			user = n;
		}
		return user;
	}

	/** One signed request to the stand-in server; fails unless it answers res_code "1". */
	private static JSONObject call(String path, String... kv) throws Exception {
		JSONObject reply = api(path, kv);
		// The failure message carries the whole reply, so the server's reason shows in the test
		// report.
		assertEquals(path + ": " + reply, "1", reply.getString("res_code"));
		return reply;
	}

	private static SharedPreferences spUser() {
		// Mode 0 is MODE_PRIVATE; the tests read the app's oauth_token and refresh_token from this
		// file and write to it.
		return RuntimeEnvironment.getApplication().getSharedPreferences("sp_user", 0);
	}

	/** MainTabAct as the splash starts it, with the assets tab tapped. */
	private static MainTabAct mainWithAssetsTab() {
		// Must come before the build, because setup creates the tab activities that need the
		// system context.
		fillSystemContext();
		MainTabAct main = Robolectric.buildActivity(MainTabAct.class).setup().get();
		// Lets the requests that MainTabAct sends at startup finish first, because the network
		// instance keeps one request in flight and drops any others sent meanwhile.
		waitForReplies();
		main.findViewById(R.id.main_tab1).performClick();
		return main;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The next started activity of class c (others started meanwhile are skipped), or null. */
	private static Intent started(Class<?> c) {
		Intent i;
		// Consumes the queue of started intents, throwing away those that don't match; returns
		// null once the queue is empty.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (c.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/** Taps a row of the assets tab and starts the record screen it asks for. */
	private static <T extends Activity> T open(Activity tab, int row, Class<T> c) {
		// No component is named Object, so this call only empties the queue; the intent found next
		// then comes from this click and not from earlier screens.
		started(Object.class);
		tab.findViewById(row).performClick();
		Intent i = started(c);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static PullToRefreshListView list(Activity a) {
		// Any activity other than the recharge or investment screen is taken to be the withdrawal
		// screen.
		return (PullToRefreshListView) a.findViewById(a instanceof RechargeRecordActivity ? R.id.recharge_list
				: a instanceof InvestMentActivity ? R.id.investment_list : R.id.withdrawals_list);
	}

	private static ListAdapter rows(Activity a) {
		ListAdapter ad = list(a).getRefreshableView().getAdapter();
		// ListView wraps its adapter when the list has header or footer views; unwrapping it makes
		// the count and positions refer to data rows only.
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	private static int count(Activity a) {
		// Before the first reply has set an adapter the count is 0, so waits such as count == 10
		// simply keep polling.
		return rows(a) == null ? 0 : rows(a).getCount();
	}

	/** The texts of row i's views with the given ids, joined by "|". */
	private static String row(Activity a, int i, int... ids) {
		// Inflates a new view for row i from the adapter instead of reading an on-screen child, so
		// rows that are not laid out can be read too.
		View v = rows(a).getView(i, null, list(a).getRefreshableView());
		StringBuilder s = new StringBuilder();
		for (int id : ids) {
			s.append(s.length() > 0 ? "|" : "").append(((TextView) v.findViewById(id)).getText());
		}
		return s.toString();
	}

	/** A finger drags the list down (pull down) or up (pull up), again while it only scrolls, and lets go. */
	private static void pull(Activity a, boolean down) {
		PullToRefreshListView v = list(a);
		// Up to five drags, stopping as soon as the list reports refreshing, because a drag can be
		// used up in scrolling the list instead of pulling it.
		for (int n = 0; n < 5 && !v.isRefreshing(); n++) {
			long t = SystemClock.uptimeMillis();
			// Each drag goes 600 px from the centre (down for a reload, up for the next page) in
			// ten moves 10 ms apart, then releases at the far end.
			float x = v.getWidth() / 2f, y = v.getHeight() / 2f, to = down ? y + 600 : y - 600;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 10; i++) {
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + (to - y) * i / 10, 0));
			}
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, to, 0));
		}
	}

	/** The session is lost for good: the access token expired and the stored refresh token is no longer valid. */
	private static void loseLogin() {
		// Both steps are needed, because an expired access token alone is renewed quietly with the
		// refresh token.
		server.expireTokens();
		spUser().edit().putString("refresh_token", "used-elsewhere").commit();
	}

	@Test
	public void assetsTabShowsTheAccountAndLoggedOutGoesToLogin() throws Exception {
		MainTabAct main = mainWithAssetsTab();
		// Logged out, the tab starts login with isback "0" and finishes itself.
		Intent login = started(LoginActivity.class);
		assertEquals("0", login.getStringExtra("isback"));
		assertTrue(main.getCurrentActivity().isFinishing());

		logIn(user(), PWD);
		// A new MainTabAct is built because the first assets tab finished itself when it sent the
		// user to login.
		Activity tab = mainWithAssetsTab().getCurrentActivity();
		waitUntil(() -> text(tab, R.id.tx_accountmoney).length() > 0);
		assertEquals("资产详情", text(tab, R.id.mytitle_name));
		// 10000 usable minus the 2000 bid and the 1000 withdrawal leaves 7000.
		assertEquals("7,000.00元", text(tab, R.id.tx_accountmoney));
		assertEquals("1,000.00元", text(tab, R.id.tx_forzen));
		// The 2000 bid plus its 120 interest (2000 × 12% × 6/12) is the 2120 still to come back.
		assertEquals("2,120.00元", text(tab, R.id.tx_waitmoney));
		assertEquals("0.00元", text(tab, R.id.tx_waitpaymoney));
	}

	@Test
	public void recordsArePagedWithPullUpAndPullDown() throws Exception {
		logIn(user(), PWD);
		Activity tab = mainWithAssetsTab().getCurrentActivity();

		Activity inv = open(tab, R.id.rel_investment, InvestMentActivity.class);
		waitUntil(() -> count(inv) == 1);
		assertEquals("投资记录", text(inv, R.id.mytitle_name));
		assertEquals("个人消费借款第一期|2,000.00|投标成功", row(inv, 0, R.id.list_title, R.id.money, R.id.state));

		Activity cash = open(tab, R.id.rel_withdrawals, WithDrawalscActivity.class);
		waitUntil(() -> count(cash) == 1);
		// The bank row ends with the last four digits of the card made in user().
		assertEquals("1,000.00元|1,000.00|审核中|0.00元|建设银行(尾号" + card.substring(card.length() - 4) + ")",
				row(cash, 0, R.id.withdrawmoney, R.id.tx_money, R.id.state, R.id.tx_poundage, R.id.tx_bankaccount));

		Activity rec = open(tab, R.id.rel_rechargerecord, RechargeRecordActivity.class);
		// The first page shows 10 of the 11 offline recharges.
		waitUntil(() -> count(rec) == 10);
		assertEquals("线下充值|100.00元|审核中", row(rec, 0, R.id.list_title, R.id.money, R.id.state));
		pull(rec, false);
		waitUntil(() -> count(rec) == 11);
		pull(rec, false);
		// A third page is empty: the screen shows a toast, keeps its 11 rows and stops the
		// indicator.
		waitUntil(() -> "无更多数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, count(rec));
		assertFalse(list(rec).isRefreshing());
		pull(rec, true);
		// Pulling down reloads from the first page, so the count drops back to 10.
		waitUntil(() -> count(rec) == 10 && !list(rec).isRefreshing());
	}

	@Test
	public void expiredTokenIsRenewedAndTheListLoads() throws Exception {
		logIn(user(), PWD);
		// Tokens are expired before MainTabAct is built, so the first assets request gets the
		// expired answer; a changed stored token proves the renewal happened.
		server.expireTokens();
		String before = spUser().getString("oauth_token", "");
		Activity tab = mainWithAssetsTab().getCurrentActivity();
		waitUntil(() -> text(tab, R.id.tx_accountmoney).length() > 0);
		assertEquals("7,000.00元", text(tab, R.id.tx_accountmoney));
		assertNotEquals(before, spUser().getString("oauth_token", ""));

		// A second expiry checks that the withdrawal screen renews the token the same way.
		server.expireTokens();
		before = spUser().getString("oauth_token", "");
		Activity cash = open(tab, R.id.rel_withdrawals, WithDrawalscActivity.class);
		waitUntil(() -> count(cash) == 1);
		assertNotEquals(before, spUser().getString("oauth_token", ""));
	}

	/** Lost login: the lock screen when a gesture lock is set, else login; after logging in again the screens load. */
	@Test
	public void lostLoginGoesToLockOrLoginAndTheScreensRecover() throws Exception {
		logIn(user(), PWD);
		loseLogin();
		BaseParam.islock = "yes";
		// The controller is only built here; setup runs after fillSystemContext, because creating
		// the tabs needs the system context.
		ActivityController<MainTabAct> main = Robolectric.buildActivity(MainTabAct.class);
		fillSystemContext();
		main.setup();
		waitForReplies();
		main.get().findViewById(R.id.main_tab1).performClick();
		Activity tab = main.get().getCurrentActivity();
		waitUntil(() -> started(LockActivity.class) != null);
		assertEquals("登录失效，请输入手势密码", ShadowToast.getTextOfLatestToast());
		logIn(user(), PWD);
		// Pausing and resuming makes the tab request its data again, now with the new login.
		main.pause().resume();
		waitUntil(() -> text(tab, R.id.tx_accountmoney).length() > 0);

		// With no lock set, the next lost session sends the user to login instead of the lock
		// screen.
		BaseParam.islock = "";
		Activity rec = open(tab, R.id.rel_rechargerecord, RechargeRecordActivity.class);
		waitUntil(() -> count(rec) == 10);
		loseLogin();
		pull(rec, true);
		waitUntil(() -> "登录失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// From a record screen, login opens with isback "1", while the tab opens it with "0".
		assertEquals("1", started(LoginActivity.class).getStringExtra("isback"));
		assertFalse(list(rec).isRefreshing());
		logIn(user(), PWD);
		// A reload installs a new adapter, so comparing identities shows the rows really came back
		// instead of the old ones staying put.
		ListAdapter old = rows(rec);
		pull(rec, true);
		waitUntil(() -> rows(rec) != old && count(rec) == 10);
	}

	/** A failed pull stops its indicator; a failed pull-up leaves the page it asked for to the next pull-up. */
	@Test
	public void failedPullStopsTheIndicatorAndSkipsNoPage() throws Exception {
		logIn(user(), PWD);
		Activity inv = Robolectric.buildActivity(InvestMentActivity.class).setup().get();
		waitUntil(() -> count(inv) == 1);
		Activity rec = Robolectric.buildActivity(RechargeRecordActivity.class).setup().get();
		waitUntil(() -> count(rec) == 10);
		String host = BaseParam.URL_HOST;
		try {
			// Nothing listens on port 1, so requests fail at once; the finally block restores the
			// host so the steps below reach the server.
			BaseParam.URL_HOST = "http://127.0.0.1:1/api/";
			pull(inv, true);
			waitUntil(() -> ShadowToast.showedToast("请求失败，请稍后再试"));
			assertFalse(list(inv).isRefreshing());
			pull(rec, false);
			// A failed pull-up is only waited out here, not matched by its toast text.
			waitForReplies();
			assertFalse(list(rec).isRefreshing());
		} finally {
			BaseParam.URL_HOST = host;
		}
		ListAdapter old = rows(inv);
		pull(inv, true);
		waitUntil(() -> rows(inv) != old && count(inv) == 1);
		pull(rec, false);
		// Eleven rows show that the failed pull-up left the page count alone, so the next pull-up
		// still asked for page 2.
		waitUntil(() -> count(rec) == 11);
	}
}
