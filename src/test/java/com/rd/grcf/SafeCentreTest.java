/*
 * Exercises the safe centre: each test registers a fresh user, logs in, then drives lock setup,
 * the lock screen and the two password changes with real clicks and touch events. Helpers draw
 * patterns on the 3x3 LockPatternView, return the toast an action leads to, and build the activity
 * a screen started from the intent it recorded. Results are read from the sp_user preferences and
 * from statics such as BaseParam.islock and UserStatic.uid. Some tests edit the server's state or
 * BaseParam.URL_HOST directly, and the host is restored afterwards.
 */
package com.rd.grcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Random;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.common.UserStatic;
import com.rd.grcf.gustruelock.LockActivity;
import com.rd.grcf.gustruelock.LockPatternView;
import com.rd.grcf.gustruelock.LockSetupActivity;
import com.rd.grcf.homepage.BidNowActivity;
import com.rd.grcf.homepage.PayResultActivity;
import com.rd.grcf.server.State;
import com.rd.grcf.tools.MD5Utils;
import com.rd.grcf.usercenter.ChangeLoginPasswordAct;
import com.rd.grcf.usercenter.PayPasswordActivity;
import com.rd.grcf.usercenter.SafeCenterActivity;
import com.rd.grcf.usercenter.WithDrawalsActivity;
import com.rd.grcf.usercenter.WithDrawalsDetailsActivity;

/** The safe centre: the gesture lock (on/off, unlock, change, the lock after 300 s) and the login and pay passwords. */
public class SafeCentreTest extends AppTestBase {

	private static final String PW = "abc12345";
	/**
	 * Patterns are given as cells 0-8, row by row. L runs down the left column and along the
	 * bottom, and Z runs along the top, through the centre and along the bottom. Both have more
	 * than 4 cells.
	 */
	private static final int[] L = { 0, 3, 6, 7, 8 }, Z = { 0, 1, 2, 4, 6, 7, 8 };
	private static final Random random = new Random();

	/** Registers a new user with the stand-in server and logs in as them (LoginActivity); returns the name. */
	private static String newUser() throws Exception {
		// "15" plus nine zero-padded random digits makes an 11-digit phone number, so each test
		// registers a user the server has not seen.
		String phone = "15" + String.format("%09d", random.nextInt(1000000000));
		// substring(3) of the 11 digits keeps the last 8, so the name is "sc" plus 8 digits.
		String name = "sc" + phone.substring(3);
		post("oauth/phonecode", "pwd_identify", phone, "type", "");
		// The SMS code sent for the phone is read back from the server and passed to register.
		post("oauth/register", "phone_code", server.lastSmsCode(phone), "phone", phone, "username", name,
				"password", PW, "realname", "李四", "inviter", "");
		logIn(name, PW);
		return name;
	}

	private static void post(String path, String... kv) throws Exception {
		// The test fails unless the server answers with res_code "1".
		assertEquals("1", api(path, kv).getString("res_code"));
	}

	private static SharedPreferences sp() {
		// Mode 0 is MODE_PRIVATE, the same file the app's screens read.
		return RuntimeEnvironment.getApplication().getSharedPreferences("sp_user", 0);
	}

	/** Builds the activity that from started last, with the intent it put. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// The intent is consumed, so a second call reads the next start.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup();
	}

	/** Draws the cells (0-8, row by row) on the screen's LockPatternView with touch down, moves and up. */
	private static void draw(Activity a, int... cells) {
		LockPatternView v = (LockPatternView) a.findViewById(R.id.lock_pattern);
		// Each cell spans a third of the view, and a cell is touched at its centre. For example,
		// cell 7 is column 1 and row 2, so it is touched at (1.5w, 2.5h).
		float w = v.getWidth() / 3f, h = v.getHeight() / 3f;
		// The loop sends cells.length + 1 events: down on the first cell, a move to each later
		// cell, and an up on the last. For example, {0,1,2} sends DOWN 0, MOVE 1, MOVE 2, UP 2.
		for (int i = 0; i <= cells.length; i++) {
			int c = cells[Math.min(i, cells.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < cells.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			v.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, action, (c % 3 + 0.5f) * w, (c / 3 + 0.5f) * h, 0));
		}
	}

	/** Runs the action and returns the text of the toast it leads to. */
	private static String toast(Runnable action) {
		// Counting toasts first keeps an older toast with the same text from passing as the
		// answer.
		int before = ShadowToast.shownToastCount();
		action.run();
		waitUntil(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until no request is in flight and its reply has been handled. */
	private static void settle() throws InterruptedException {
		waitForReplies();
		Thread.sleep(100);
		waitUntil(() -> true);
	}

	/** The safe centre's switch: the login-password dialog, filled and confirmed. */
	private static void confirmPassword(Activity safe, String password) {
		// The switch opens the same password dialog whether it is turning the lock on or off. The
		// current state decides which happens.
		safe.findViewById(R.id.img_handpassword).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edit_pasword)).setText(password);
		d.findViewById(R.id.confirm).performClick();
	}

	/** Turns the lock on as job 1 does: the safe centre (as the user centre starts it), the login password, the gesture twice. */
	private static ActivityController<SafeCenterActivity> lockOn(int... cells) {
		// Built with no intent, as the user centre starts it.
		ActivityController<SafeCenterActivity> safe = Robolectric.buildActivity(SafeCenterActivity.class).setup();
		confirmPassword(safe.get(), PW);
		Activity setup = next(safe.get(), LockSetupActivity.class).get();
		// The first draw records the pattern and the second confirms it. After a matching pair the
		// setup screen finishes.
		draw(setup, cells);
		draw(setup, cells);
		assertTrue(setup.isFinishing());
		// Pausing and resuming makes the safe centre show the new lock state.
		safe.pause().resume();
		return safe;
	}

	private static boolean switchOn(Activity safe) {
		ImageView img = (ImageView) safe.findViewById(R.id.img_handpassword);
		// The switch's drawable resource, the visibility of the change-gesture row and the islock
		// preference must all agree.
		boolean on = shadowOf(img.getDrawable()).getCreatedFromResId() == R.drawable.switch_on;
		assertEquals(on, safe.findViewById(R.id.rel_changehandpassword).getVisibility() == View.VISIBLE);
		assertEquals(on ? "yes" : "no", sp().getString("islock", ""));
		return on;
	}

	private static ActivityController<LockActivity> lockScreen(String isback) {
		// isback tells the lock screen what opened it. "1" is the value the background timeout
		// passes.
		return Robolectric.buildActivity(LockActivity.class, new Intent().putExtra("isback", isback)).setup();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void submitPasswords(Activity a, String old, String pw, String again) {
		fill(a, R.id.edit_originalpassword, old);
		fill(a, R.id.edit_findpassword, pw);
		fill(a, R.id.edit_repassword, again);
		a.findViewById(R.id.bt_ok).performClick();
	}

	@Test
	public void gestureLockTurnsOnAndOffAfterTheLoginPassword() throws Exception {
		newUser();
		ActivityController<SafeCenterActivity> safe = Robolectric.buildActivity(SafeCenterActivity.class).setup();
		assertFalse(switchOn(safe.get()));
		// A wrong login password is refused with a toast and starts no setup screen.
		assertEquals("输入登录密码错误!", toast(() -> confirmPassword(safe.get(), "wrong123")));
		assertNull(shadowOf(safe.get()).getNextStartedActivity());
		confirmPassword(safe.get(), PW);
		Activity setup = next(safe.get(), LockSetupActivity.class).get();
		draw(setup, L);
		// After the first draw, the screen asks for the pattern again.
		assertEquals("请再次绘制手势密码", text(setup, R.id.hzssmmTextView));
		draw(setup, Z);
		// A mismatch makes the user start over, so the next two draws are a fresh
		// record-and-confirm pair.
		assertEquals("两次绘制不一致，请重新绘制", text(setup, R.id.hzssmmTextView));
		draw(setup, L);
		draw(setup, L);
		assertTrue(setup.isFinishing());
		safe.pause().resume();
		assertTrue(switchOn(safe.get()));
		assertEquals("yes", BaseParam.islock);
		// back from two screens the safe centre opens: the switch stays on
		safe.pause().resume();
		safe.pause().resume();
		assertTrue(switchOn(safe.get()));

		// With the lock on, a right password turns it off at once, with no setup screen.
		confirmPassword(safe.get(), PW);
		assertFalse(switchOn(safe.get()));
		assertEquals("no", BaseParam.islock);
	}

	@Test
	public void rightGestureLogsInAgainSilently() throws Exception {
		String name = newUser();
		lockOn(L);
		String token = sp().getString("oauth_token", "");
		// The lock screen greets the logged-in user by name.
		Activity lock = lockScreen("1").get();
		assertEquals("Hi," + name, text(lock, R.id.name));
		draw(lock, L);
		waitUntil(lock::isFinishing);
		assertFalse(sp().getString("oauth_token", "").isEmpty());
		// A right gesture leads to a fresh login, so the saved token is non-empty and differs from
		// the one before.
		assertFalse(token.equals(sp().getString("oauth_token", "")));
		assertEquals("yes", sp().getString("islock", ""));
	}

	@Test
	public void wrongGesturesCountDownThenClearTheLogin() throws Exception {
		newUser();
		lockOn(L);
		String uid = sp().getString("uid", "");
		Activity lock = lockScreen("1").get();
		draw(lock, Z);
		// Five wrong gestures are allowed. The first leaves 4 tries.
		assertEquals("密码不正确,你还以尝试4次", text(lock, R.id.count));
		// The user stays logged in while tries remain.
		assertEquals(uid, UserStatic.uid);
		draw(lock, 0, 1, 2);
		// A 3-point pattern is refused as too short and uses up no try, so the next three wrong
		// draws count down 3, 2, 1.
		assertEquals("至少连接4个点，请重新绘制", text(lock, R.id.count));
		for (int left = 3; left > 0; left--) {
			draw(lock, Z);
			assertEquals("密码不正确,你还以尝试" + left + "次", text(lock, R.id.count));
		}
		assertNull(shadowOf(lock).getNextStartedActivity());
		draw(lock, Z);
		// The fifth wrong draw empties sp_user, opens login with isback "0" and finishes the lock
		// screen.
		assertTrue(sp().getAll().isEmpty());
		Intent login = shadowOf(lock).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("0", login.getStringExtra("isback"));
		assertTrue(lock.isFinishing());
	}

	@Test
	public void forgetAndSwitchAccountClearTheLoginAfterAConfirm() throws Exception {
		String name = newUser();
		lockOn(L);
		for (int link : new int[] { R.id.forget, R.id.other }) {
			Activity lock = lockScreen("1").get();
			lock.findViewById(link).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			// Cancelling closes the dialog and keeps the login.
			d.findViewById(R.id.cancel).performClick();
			assertFalse(d.isShowing());
			assertFalse(sp().getString("oauth_token", "").isEmpty());
			lock.findViewById(link).performClick();
			d = ShadowDialog.getLatestDialog();
			assertEquals(link == R.id.forget ? "忘记手势密码,你需要重新登录" : "切换账号,你需要重新登录",
					((TextView) d.findViewById(R.id.title)).getText().toString());
			d.findViewById(R.id.confirm).performClick();
			assertTrue(sp().getAll().isEmpty());
			Intent login = shadowOf(lock).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			// Both links open login with isback "4".
			assertEquals("4", login.getStringExtra("isback"));
			assertTrue(lock.isFinishing());
			// Logging back in means the next link starts from a logged-in user.
			logIn(name, PW);
		}
	}

	@Test
	public void gestureChangesAfterTheOldOne() throws Exception {
		newUser();
		ActivityController<SafeCenterActivity> safe = lockOn(L);
		String uid = sp().getString("uid", "");
		safe.get().findViewById(R.id.rel_changehandpassword).performClick();
		Activity old = next(safe.get(), LockActivity.class).get();
		// The change path first asks for the old gesture and hides the forget link.
		assertEquals("请输入原手势密码", text(old, R.id.count));
		assertEquals(View.GONE, old.findViewById(R.id.forget).getVisibility());
		// Backing out finishes the lock screen without clearing the user.
		old.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(old.isFinishing());
		assertEquals(uid, UserStatic.uid);

		safe.get().findViewById(R.id.rel_changehandpassword).performClick();
		old = next(safe.get(), LockActivity.class).get();
		draw(old, L);
		waitUntil(old::isFinishing);
		// A right old gesture makes the lock screen itself start the setup for the new one.
		Activity setup = next(old, LockSetupActivity.class).get();
		draw(setup, Z);
		draw(setup, Z);
		assertTrue(setup.isFinishing());
		safe.pause().resume();
		assertTrue(switchOn(safe.get()));

		Activity lock = lockScreen("1").get();
		draw(lock, L);
		// The old pattern is now wrong and leaves 4 tries, while Z unlocks.
		assertEquals("密码不正确,你还以尝试4次", text(lock, R.id.count));
		draw(lock, Z);
		waitUntil(lock::isFinishing);
	}

	/** Sends the screen to the background for the given seconds and back; returns what it then started, if anything. */
	private static Intent background(ActivityController<?> screen, int seconds) {
		screen.pause().stop();
		((MyApplication) RuntimeEnvironment.getApplication()).time -= seconds;
		screen.restart().resume();
		return shadowOf(screen.get()).getNextStartedActivity();
	}

	@Test
	public void lockComesBackAfterFiveMinutesInTheBackground() throws Exception {
		newUser();
		ActivityController<SafeCenterActivity> screen = Robolectric.buildActivity(SafeCenterActivity.class).setup();
		// With no lock set, neither 0 s nor 301 s starts anything.
		assertNull(background(screen, 0));
		assertNull(background(screen, 301));
		lockOn(L);
		// With the lock on, 200 s starts nothing and 301 s opens LockActivity with isback "1".
		assertNull(background(screen, 200));
		Intent i = background(screen, 301);
		assertEquals(LockActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("isback"));
		Activity lock = Robolectric.buildActivity(LockActivity.class, i).setup().get();
		draw(lock, L);
		waitUntil(lock::isFinishing);
		// After the unlock, MyApplication.isSeccess is 0.
		assertEquals(0, ((MyApplication) RuntimeEnvironment.getApplication()).isSeccess);
	}

	@Test
	public void loginPasswordChangeChecksItsInput() throws Exception {
		newUser();
		Activity change = Robolectric.buildActivity(ChangeLoginPasswordAct.class).setup().get();
		// Each bad input gets its own toast and the screen stays open. The rules are 8-16
		// characters, not all digits or all letters, the right original password, and two equal
		// new entries.
		assertEquals("密码长度必须是8-16位!", toast(() -> submitPasswords(change, PW, "a1b2", "a1b2")));
		assertEquals("不能使用纯数字或纯字母作为密码!", toast(() -> submitPasswords(change, PW, "12345678", "12345678")));
		assertEquals("不能使用纯数字或纯字母作为密码!", toast(() -> submitPasswords(change, PW, "abcdefgh", "abcdefgh")));
		assertEquals("原始密码输入错误，请重新输入!", toast(() -> submitPasswords(change, "xyz12345", "new12345", "new12345")));
		assertEquals("新密码两次输入不一致，请重新输入!", toast(() -> submitPasswords(change, PW, "new12345", "new54321")));
		assertFalse(change.isFinishing());
	}

	@Test
	public void loginPasswordChanges() throws Exception {
		String name = newUser();
		ActivityController<SafeCenterActivity> safe = Robolectric.buildActivity(SafeCenterActivity.class).setup();
		safe.get().findViewById(R.id.rel_loginpassword).performClick();
		Activity change = next(safe.get(), ChangeLoginPasswordAct.class).get();
		assertEquals("修改密码成功", toast(() -> submitPasswords(change, PW, "new12345", "new12345")));
		assertTrue(change.isFinishing());
		// Applying MD5Utils.convertMD5 to the stored password gives the new one back.
		assertEquals("new12345", MD5Utils.convertMD5(sp().getString("password", "")));
		// A refused token refresh sends the user to log in again; the next change then goes through.
		Activity again = Robolectric.buildActivity(ChangeLoginPasswordAct.class).setup().get();
		// With tokens expired and an unknown refresh token stored, the refresh is refused and the
		// change ends in the "log in again" toast.
		server.expireTokens();
		sp().edit().putString("refresh_token", "unknown").commit();
		assertEquals("登录失效，请重新登录", toast(() -> submitPasswords(again, "new12345", "new54321", "new54321")));
		logIn(name, "new12345");
		// After a new login, the same screen's next submit goes through.
		assertEquals("修改密码成功", toast(() -> submitPasswords(again, "new12345", "new12345", "new12345")));
		safe.pause().resume();
		// The safe centre now accepts only the new password.
		confirmPassword(safe.get(), "new12345");
		next(safe.get(), LockSetupActivity.class);
		Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("isback", "1")).setup().get();
		fill(login, R.id.edit_userName, name);
		fill(login, R.id.edit_password, PW);
		// The old password is refused at login.
		assertEquals("用户名或密码错误", toast(() -> login.findViewById(R.id.loginbutton).performClick()));
		logIn(name, "new12345");
	}

	@Test
	public void payPasswordChangeIsTakenByBidsAndWithdrawals() throws Exception {
		String name = newUser();
		State st = server.state();
		// The server's state is edited under its lock, since its request handling uses the same
		// object.
		synchronized (st) {
			// identity verified, a card bound and money recharged: the jobs of other screens
			JSONObject u = State.find(st.users, "username", name);
			// The 5000 available covers the 1000 bid and the 100 withdrawal made below.
			u.put("name_status", "1").put("card_id", "110101199001011234").put("usemoney", 5000);
			st.cards.add(new JSONObject().put("id", st.nextId()).put("uid", u.getString("uid")).put("bank", "300")
					.put("bank_account", "6222020200011112222").put("branch", "北京分行营业部").put("pro_code", "110000")
					.put("city_code", "110100").put("area_code", "110101"));
		}
		ActivityController<SafeCenterActivity> safe = Robolectric.buildActivity(SafeCenterActivity.class).setup();
		safe.get().findViewById(R.id.rel_paypassword).performClick();
		Activity pay = next(safe.get(), PayPasswordActivity.class).get();
		// A new user's pay password starts as the login password, so a different old value is
		// refused and PW is accepted.
		assertEquals("原密码错误", toast(() -> submitPasswords(pay, "pay00000", "pay54321", "pay54321")));
		assertEquals("修改支付密码成功，请重新登录", toast(() -> submitPasswords(pay, PW, "pay54321", "pay54321")));
		assertTrue(pay.isFinishing());

		Intent bid = new Intent().putExtra("id", "14").putExtra("other", "120000").putExtra("lowest_account", "1000")
				.putExtra("is_mb", "no").putExtra("biao_type", "13").putExtra("min_flow_money", "0").putExtra("lave_flow", "0");
		// The old pay password fails and the new one succeeds. Either way a PayResultActivity is
		// started, with issucess "no" or "yes".
		for (String paypassword : new String[] { PW, "pay54321" }) {
			Activity b = Robolectric.buildActivity(BidNowActivity.class, bid).setup().get();
			// Settling first lets the screen's own start-up requests finish before the form is
			// filled.
			settle();
			fill(b, R.id.edit_money, "1000");
			fill(b, R.id.edit_password, paypassword);
			assertEquals(paypassword.equals(PW) ? "支付密码错误" : "投标成功", toast(() -> b.findViewById(R.id.btn_ok).performClick()));
			assertEquals(paypassword.equals(PW) ? "no" : "yes", next(b, PayResultActivity.class).get().getIntent().getStringExtra("issucess"));
			settle();
		}

		Activity cash = Robolectric.buildActivity(WithDrawalsActivity.class).setup().get();
		// The bound card's number must be shown before a withdrawal is submitted.
		waitUntil(() -> text(cash, R.id.tx_bankcardnum).length() > 0);
		settle();
		fill(cash, R.id.edit_money, "100");
		fill(cash, R.id.edit_paypassword, PW);
		assertEquals("支付密码错误", toast(() -> cash.findViewById(R.id.submit).performClick()));
		settle();
		fill(cash, R.id.edit_paypassword, "pay54321");
		assertEquals("提现成功", toast(() -> cash.findViewById(R.id.submit).performClick()));
		assertEquals("withdrawals", next(cash, WithDrawalsDetailsActivity.class).get().getIntent().getStringExtra("which"));
	}

	@Test
	public void payPasswordTokenRefreshClosesItsDialogAndShowsARefusal() throws Exception {
		newUser();
		// With tokens expired, the change has to refresh first, yet it still succeeds, and every
		// dialog is closed afterwards.
		server.expireTokens();
		Activity pay = Robolectric.buildActivity(PayPasswordActivity.class).setup().get();
		assertEquals("修改支付密码成功，请重新登录", toast(() -> submitPasswords(pay, PW, "pay54321", "pay54321")));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}

		// a refresh the server refuses with "0" (here: sent to an address it does not serve)
		server.expireTokens();
		Activity again = Robolectric.buildActivity(PayPasswordActivity.class).setup().get();
		submitPasswords(again, "pay54321", "pay12321", "pay12321");
		// The screen's Handler is read by reflection and polled for up to 10 s until a message
		// with what 2 is queued. Only then is the host redirected.
		Handler handler = ReflectionHelpers.getField(again, "handler");
		long end = System.currentTimeMillis() + 10000;
		while (!handler.hasMessages(2) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		String host = BaseParam.URL_HOST;
		BaseParam.URL_HOST = host + "gone/";
		try {
			// The empty action only waits for the toast that work already queued produces.
			assertEquals("接口不存在", toast(() -> {
			}));
		} finally {
			// The host is restored even if the toast never comes.
			BaseParam.URL_HOST = host;
		}
		// After the refusal, no dialog is left showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
		// sent again, the change is read as such: the token is refreshed and the change goes through
		assertEquals("修改支付密码成功，请重新登录", toast(() -> again.findViewById(R.id.bt_ok).performClick()));
	}
}
