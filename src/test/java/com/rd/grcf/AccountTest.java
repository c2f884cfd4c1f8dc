/*
 * Robolectric tests that drive the login, registration, agreement and forgotten-password screens
 * through their views against a test server. They check toasts, saved preferences and the next
 * started activity. Each screen is built from the intent the previous screen started. Helpers fill
 * fields and click, then poll with waitUntil until the server's reply shows as a toast or the
 * activity finishes. Fresh user names and phone numbers stop tests from clashing over accounts.
 */
package com.rd.grcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.UserStatic;
import com.rd.grcf.tools.MD5Utils;

/** Issue 4: log in, register, read the agreement, reset a forgotten password. */
public class AccountTest extends AppTestBase {

	/**
	 * Toast shown after a successful SMS code request. askCode waits for it before going on.
	 */
	private static final String SENT = "验证码已发送，请注意查收";

	@Test
	public void logInStoresTheTokensAndLeavesAsIsbackSays() {
		Activity login = openLogin("1");
		click(login, R.id.loginbutton);
		// Empty fields are rejected locally, user name before password. No dialog appears, so
		// nothing was sent.
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		fill(login, R.id.edit_userName, "testuser");
		click(login, R.id.loginbutton);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		fill(login, R.id.edit_password, "wrong123");
		click(login, R.id.loginbutton);
		waitForToast("用户名或密码错误");
		assertFalse(login.isFinishing());

		fill(login, R.id.edit_password, "test1234");
		click(login, R.id.loginbutton);
		waitUntil(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		assertEquals("testuser", sp.getString("username", null));
		// The saved password equals convertMD5 of the typed text, not the text itself.
		assertEquals(MD5Utils.convertMD5("test1234"), sp.getString("password", null));
		assertEquals("ok", sp.getString("islogin", null));
		assertEquals(UserStatic.uid, sp.getString("uid", null));
		assertFalse(sp.getString("oauth_token", "").isEmpty());
		assertFalse(sp.getString("refresh_token", "").isEmpty());

		// From the gesture lock (isback "0") it restarts the app, skipping the splash.
		login = openLogin("0");
		fill(login, R.id.edit_userName, "testuser");
		fill(login, R.id.edit_password, "test1234");
		click(login, R.id.loginbutton);
		waitUntil(login::isFinishing);
		assertEquals("yes", BaseParam.ishome);
		assertEquals(SplashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerWithTheSmsCodeThenLogIn() {
		String name = uniqueName(), phone = uniquePhone();
		Activity regist = openRegist();
		Button codeButton = (Button) regist.findViewById(R.id.retrieve_phone_verify_btn);
		askCode(regist, R.id.retrieve_phone_verify_btn, phone);
		// Right after the request the countdown reads 60, or 59 if a tick has already passed. The
		// expected text ends with a space.
		assertTrue(codeButton.getText().toString().matches("(60|59)秒后重新获取 "));
		assertFalse(codeButton.isClickable());
		// Advancing the paused main looper by 61 seconds runs the whole countdown, after which the
		// button resets.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("立即获取", codeButton.getText().toString());
		assertTrue(codeButton.isClickable());

		// "12345" serves as a wrong code, so the first submit must fail on the server and keep the
		// screen open.
		fillRegist(regist, name, phone, "abcd1234", "abcd1234", "张三", "12345");
		click(regist, R.id.registerok);
		waitForToast("验证码错误");
		assertFalse(regist.isFinishing());

		// The code the server issued for this phone is read back from the server, so the retry
		// passes.
		fill(regist, R.id.edit_code, server.lastSmsCode(phone));
		click(regist, R.id.registerok);
		waitUntil(regist::isFinishing);
		assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
		logIn(name, "abcd1234");
		assertEquals(name, RuntimeEnvironment.getApplication().getSharedPreferences("sp_user", Context.MODE_PRIVATE)
				.getString("username", null));
	}

	@Test
	public void registerRefusesBadFieldsBeforeSending() {
		Activity regist = openRegist();
		// Each row breaks one rule while the fields before it are valid, and its last column is
		// the expected toast. The nine-character name passes the Chinese check but fails the 2 to
		// 8 length rule.
		String[][] cases = {
				// user name, phone, password, again, real name, code, toast
				{ "ab", "13800000000", "abcd1234", "abcd1234", "张三", "1", "用户名格式不正确，请输入最短4个字符最长不超过15个字符且不含特殊字符的用户名!" },
				{ "user_ok", "1380000000", "abcd1234", "abcd1234", "张三", "1", "手机号码必须为11位!" },
				{ "user_ok", "13800000000", "abc1234", "abc1234", "张三", "1", "密码长度必须是8-16位!" },
				{ "user_ok", "13800000000", "12345678", "12345678", "张三", "1", "不能使用纯数字或纯字母作为密码!" },
				{ "user_ok", "13800000000", "abcd1234", "abcd12345", "张三", "1", "两次密码输入不同，请再次输入!" },
				{ "user_ok", "13800000000", "abcd1234", "abcd1234", "Tom", "1", "真实姓名需为中文!" },
				{ "user_ok", "13800000000", "abcd1234", "abcd1234", "张三李四王五赵六钱", "1", "真实姓名需为2-8位中文!" },
				{ "user_ok", "13800000000", "abcd1234", "abcd1234", "张三", "", "验证码不能为空!" } };
		// The same activity is reused. fillRegist overwrites every field, so no row inherits input
		// from the one before.
		for (String[] c : cases) {
			fillRegist(regist, c[0], c[1], c[2], c[3], c[4], c[5]);
			click(regist, R.id.registerok);
			assertEquals(c[6], ShadowToast.getTextOfLatestToast());
		}
		fillRegist(regist, "user_ok", "13800000000", "abcd1234", "abcd1234", "张三", "1");
		((CheckBox) regist.findViewById(R.id.rem_pwd_cb)).setChecked(false);
		// With every field valid, only the unchecked agreement box blocks sending, and no dialog
		// has appeared.
		click(regist, R.id.registerok);
		assertEquals("请阅读《示例平台服务协议》!", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void agreementLoadsFromTheServer() throws Exception {
		Activity regist = openRegist();
		click(regist, R.id.reg_xieyi);
		// The agreement screen is built from the intent the click started, just as the app would
		// open it.
		Activity xieyi = Robolectric.buildActivity(XieyiActivity.class, shadowOf(regist).getNextStartedActivity()).setup().get();
		String url = shadowOf((WebView) xieyi.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals(server.url() + "/mobile/webview/legal.html", url);
		// Fetching the loaded URL directly proves the page is actually served, not just requested.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("服务协议"));
		}
	}

	@Test
	public void resetAForgottenPassword() {
		String name = uniqueName(), phone = uniquePhone();
		Activity regist = openRegist();
		askCode(regist, R.id.retrieve_phone_verify_btn, phone);
		// A new account with a known old password is registered first, so the reset has something
		// to change.
		fillRegist(regist, name, phone, "old12345", "old12345", "李四", server.lastSmsCode(phone));
		click(regist, R.id.registerok);
		waitUntil(regist::isFinishing);

		Activity login = openLogin("1");
		click(login, R.id.text_forget);
		Activity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		askCode(forget, R.id.retrieve_verify_btn, phone);
		fill(forget, R.id.edit_code, server.lastSmsCode(phone));
		click(forget, R.id.nextstep);
		waitUntil(forget::isFinishing);
		Intent next = shadowOf(forget).getNextStartedActivity();
		// A correct SMS code closes the forgot-password screen and moves on to setting the new
		// password.
		assertEquals(RePasswordActivity.class.getName(), next.getComponent().getClassName());

		Activity re = Robolectric.buildActivity(RePasswordActivity.class, next).setup().get();
		fill(re, R.id.edit_findpassword, "new12345");
		fill(re, R.id.edit_repassword, "new12345");
		click(re, R.id.bt_ok);
		waitUntil(re::isFinishing);
		assertEquals("新密码设置成功，请登录", ShadowToast.getTextOfLatestToast());

		login = openLogin("1");
		fill(login, R.id.edit_userName, name);
		fill(login, R.id.edit_password, "old12345");
		click(login, R.id.loginbutton);
		// The old password must now be refused, and then the new one accepted.
		waitForToast("用户名或密码错误");
		logIn(name, "new12345");
	}

	private static Activity openLogin(String isback) {
		return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("isback", isback)).setup().get();
	}

	/** Registration as the app opens it: from LoginActivity's "注册". */
	private static Activity openRegist() {
		Activity login = openLogin("1");
		click(login, R.id.text_regist);
		return Robolectric.buildActivity(RegistActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
	}

	private static void askCode(Activity a, int button, String phone) {
		fill(a, R.id.edit_phonenum, phone);
		click(a, button);
		// Blocks until the send-success toast appears, so the server has issued a code before
		// lastSmsCode is read.
		waitForToast(SENT);
	}

	private static void fillRegist(Activity a, String name, String phone, String pwd, String again, String realname, String code) {
		fill(a, R.id.edit_userName, name);
		fill(a, R.id.edit_phonenum, phone);
		fill(a, R.id.edit_password, pwd);
		fill(a, R.id.edit_repassword, again);
		fill(a, R.id.edit_realname, realname);
		fill(a, R.id.edit_code, code);
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		// performClick runs the listener at once on the test thread. Server replies arrive later,
		// which is why the callers wait afterwards.
		a.findViewById(id).performClick();
	}

	private static void waitForToast(String text) {
		// Only the latest toast is compared, so a matching toast that another toast has already
		// replaced would be missed.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String uniqueName() {
		// nanoTime changes between calls, which gives a fresh name of at most nine characters.
		return "u" + System.nanoTime() % 100000000L;
	}

	private static String uniquePhone() {
		// "13" plus nine zero-padded digits makes eleven digits, which matches the registration
		// phone check.
		return String.format("13%09d", System.nanoTime() % 1000000000L);
	}
}
