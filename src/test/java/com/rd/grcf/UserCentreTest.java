/*
 * Exercises the user centre tab, the authentication centre and the real-name, phone, e-mail and
 * VIP screens against the inherited test server, whose state object the tests read and edit under
 * its monitor. Each test registers a fresh account through the server's API, logs it in, builds
 * screens with Robolectric, clicks them and checks toasts, started intents, view text and the
 * server's user record. Holding the state's lock is used to order a screen's requests against its
 * lifecycle. Access tokens are expired by zeroing their expiry, which drives the app's
 * refresh-and-retry path.
 */
package com.rd.grcf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.rd.grcf.common.MyApplication;
import com.rd.grcf.common.UserStatic;
import com.rd.grcf.crop.CropImageActivity;
import com.rd.grcf.server.State;
import com.rd.grcf.usercenter.BankaccountActivity;
import com.rd.grcf.usercenter.CACenterActivity;
import com.rd.grcf.usercenter.EmailsureActivity;
import com.rd.grcf.usercenter.FundRecordActivity;
import com.rd.grcf.usercenter.PhoneNumActivity;
import com.rd.grcf.usercenter.RechargeActivity;
import com.rd.grcf.usercenter.SafeCenterActivity;
import com.rd.grcf.usercenter.TrueNameActivity;
import com.rd.grcf.usercenter.TrueNameNewActivity;
import com.rd.grcf.usercenter.UserCenterAct;
import com.rd.grcf.usercenter.VipSureActivity;
import com.rd.grcf.usercenter.WithDrawalsActivity;

/** Issue 7: the user centre tab, the authentication centre and the real-name, phone, e-mail and VIP checks. */
public class UserCentreTest extends AppTestBase {

	/**
	 * Every newUser account gets this password, so a test can log the same account in again.
	 */
	private static final String PWD = "pass1234";

	@Test
	public void userCentreTabAsksLoggedOutUsersToLogIn() throws Exception {
		Activity centre = openTab();
		assertEquals("个人中心", text(centre, R.id.mytitle_name));
		assertEquals(View.VISIBLE, centre.findViewById(R.id.linearLayout_right).getVisibility());
		// Tapped while logged out, each of these entries must only toast and start no screen.
		for (int entry : new int[] { R.id.rel_fundrecord, R.id.rel_safecenter, R.id.rel_centerofsure, R.id.rel_recharge }) {
			click(centre, entry);
			assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
			assertNull(next());
		}
		// Only the top-right entry starts something: the login screen, marked with isback "1".
		click(centre, R.id.linearLayout_right);
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("1", login.getStringExtra("isback"));
	}

	@Test
	public void userCentreTabShowsTheAccountAndOpensItsEntries() throws Exception {
		logIn("testuser", "test1234");
		Activity centre = openTab();
		// The account arrives after the tab opens; email_status reading "1" by reflection shows
		// the reply has been applied.
		waitUntil(() -> "1".equals(ReflectionHelpers.getField(centre, "email_status")));
		assertEquals(View.GONE, centre.findViewById(R.id.linearLayout_right).getVisibility());
		assertEquals("testuser", text(centre, R.id.tx_username));
		assertEquals("1张", text(centre, R.id.tx_accountnum));
		Object[][] entries = { { R.id.rel_recharge, RechargeActivity.class }, { R.id.rel_withdrawals, WithDrawalsActivity.class },
				{ R.id.rel_bankaccount, BankaccountActivity.class }, { R.id.rel_fundrecord, FundRecordActivity.class },
				{ R.id.rel_safecenter, SafeCenterActivity.class }, { R.id.rel_centerofsure, CACenterActivity.class } };
		for (Object[] e : entries) {
			click(centre, (Integer) e[0]);
			assertEquals(((Class<?>) e[1]).getName(), next().getComponent().getClassName());
		}
	}

	@Test
	public void userCentreSaysWhichCheckIsMissing() throws Exception {
		String name = newUser();
		ActivityController<UserCenterAct> c = openCentreScreen();
		UserCenterAct centre = c.get();
		// A fresh account has no checks done, so name_status "0" marks the first account reply as
		// applied.
		waitUntil(() -> "0".equals(ReflectionHelpers.getField(centre, "name_status")));
		assertEquals(name, text(centre, R.id.tx_username));
		assertEquals("0张", text(centre, R.id.tx_accountnum));
		// name, phone, email status and what the money entries then say
		String[][] steps = { { "0", "1", "0", "请先进行实名认证" }, { "1", "0", "0", "请先进行手机认证" }, { "1", "1", "0", "请先进行邮箱认证" },
				{ "1", "1", "1", "请先绑定银行卡" } };
		// Each row turns on one more check in the order the screen tests them, name, then phone,
		// then e-mail; with all three done, the bank-card hint is what remains.
		for (String[] step : steps) {
			set(name, "name_status", step[0], "phone_status", step[1], "email_status", step[2]);
			// Clearing the field lets the wait below tell the new reply from the values already
			// held.
			ReflectionHelpers.setField(centre, "name_status", null);
			// Pausing and resuming makes the screen load the account again.
			c.pause().resume();
			// The three statuses, concatenated, must be a prefix of the joined row: for the first
			// row "010" prefixes "010请先进行实名认证"; while name_status is still null the concatenation
			// starts with "null" and the wait goes on.
			waitUntil(() -> String.join("", step).startsWith((String) ReflectionHelpers.getField(centre, "name_status")
					+ ReflectionHelpers.getField(centre, "phone_status") + ReflectionHelpers.getField(centre, "email_status")));
			for (int entry : new int[] { R.id.rel_recharge, R.id.rel_withdrawals, R.id.rel_bankaccount }) {
				click(centre, entry);
				// The bank-card entry is only blocked while e-mail is unverified; in the last row
				// it opens, and its start stays queued until after the loop.
				if (entry != R.id.rel_bankaccount || step[2].equals("0")) {
					assertEquals(step[3], ShadowToast.getTextOfLatestToast());
					assertNull(next());
				}
			}
		}
		// The one start left from the loop is the bank-card screen opened in the last row.
		assertEquals(BankaccountActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void avatarFromAlbumOrCameraIsCroppedUploadedAndShown() throws Exception {
		String name = newUser();
		ActivityController<UserCenterAct> c = openCentreScreen();
		UserCenterAct centre = c.get();
		waitUntil(() -> "0".equals(ReflectionHelpers.getField(centre, "name_status")));

		// Tapping the avatar opens a bottom sheet as a dialog; sheetClick presses its album row.
		click(centre, R.id.personal_iv_head);
		sheetClick(R.id.rel_album);
		Intent pick = next();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		File album = picture(80, 60);
		// Returning the album file's uri makes the screen start the cropper with that file's path.
		shadowOf(centre).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
		Intent crop = next();
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(album.getPath(), crop.getStringExtra("path"));

		// Mounted storage and the registered "media" provider let the camera route find a file to
		// write; MediaScanner.call records that file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildContentProvider(MediaScanner.class).create("media");
		click(centre, R.id.personal_iv_head);
		sheetClick(R.id.rel_photograph);
		Intent camera = next();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// No camera runs, so the test writes a picture into the recorded file itself and returns
		// null data; the screen must then use the path it kept.
		File shot = MediaScanner.scanned;
		Files.copy(picture(80, 60).toPath(), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
		shadowOf(centre).receiveResult(camera, Activity.RESULT_OK, null);
		crop = next();
		assertEquals(shot.getPath(), crop.getStringExtra("path"));

		// The cropper is built from the very intent the user centre sent; saving sets an OK result
		// carrying the cropped file's path.
		Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		click(cropper, R.id.gl_modify_avatar_save);
		Intent cropped = shadowOf(cropper).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// Handing that result back starts the upload behind a progress dialog.
		shadowOf(centre).receiveResult(crop, Activity.RESULT_OK, cropped);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The screen keeps its dialog up for 3 s after the reply.
		waitWithClock(() -> !progress.isShowing());
		assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
		// The bytes sent must match what the server serves at the stored avatar_url.
		byte[] sent = Files.readAllBytes(new File(cropped.getStringExtra("path")).toPath());
		String url = user(name).getString("avatar_url");
		assertArrayEquals(sent, new URL(url).openStream().readAllBytes());

		// Back on the tab, the user centre loads the stored avatar from the server.
		ImageView head = (ImageView) centre.findViewById(R.id.personal_iv_head);
		// With the drawable cleared, a bitmap after resume can only come from a new load.
		head.setImageDrawable(null);
		c.pause().resume();
		waitWithClock(() -> head.getDrawable() instanceof BitmapDrawable);
		assertEquals(url, UserStatic.avatar_url);
	}

	@Test
	public void failedAvatarUploadClosesItsDialog() throws Exception {
		String name = newUser();
		UserCenterAct centre = openCentreScreen().get();
		waitUntil(() -> "0".equals(ReflectionHelpers.getField(centre, "name_status")));
		// receiveResult delivers only to an intent already started for a result, so the test
		// starts the cropper intent itself instead of going through the sheet.
		Intent crop = new Intent(centre, CropImageActivity.class);
		// The session expired: the server refuses the upload.
		expire();
		centre.startActivityForResult(crop, 7);
		shadowOf(centre).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("path", picture(20, 20).getPath()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog must close even though the server refused the upload.
		waitUntil(() -> !dialog.isShowing());
		assertEquals("登录已过期", ShadowToast.getTextOfLatestToast());
		// The picture is gone before it is sent: no reply can be read.
		centre.startActivityForResult(crop, 7);
		shadowOf(centre).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("path", "/nonexistent/crop.jpg"));
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Neither failure may leave an avatar on the server record.
		assertEquals("", user(name).optString("avatar_url"));
	}

	@Test
	public void authenticationCentreShowsEachCheck() throws Exception {
		String name = newUser();
		set(name, "email_status", "1", "vip_status", "2");
		Activity ca = openCentre();
		assertEquals("认证中心", text(ca, R.id.mytitle_name));
		assertEquals("未认证", text(ca, R.id.tx_truename));
		assertEquals("已认证", text(ca, R.id.tx_phonenum));
		assertEquals("已认证", text(ca, R.id.tx_email));
		assertEquals("申请中", text(ca, R.id.tx_vip));
		// The screen also writes the loaded name_status into the sp_user preferences.
		assertEquals("0", prefs().getString("name_status", null));
		// VIP is refused while real-name is unverified.
		click(ca, R.id.rel_vip);
		assertEquals("请先进行实名认证", ShadowToast.getTextOfLatestToast());
		assertNull(next());
		// A key other than Back must not close the screen.
		ca.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(ca.isFinishing());
		Object[][] entries = { { R.id.rel_truename, TrueNameNewActivity.class }, { R.id.rel_phonenum, PhoneNumActivity.class },
				{ R.id.rel_email, EmailsureActivity.class } };
		for (Object[] e : entries) {
			click(ca, (Integer) e[0]);
			assertEquals(((Class<?>) e[1]).getName(), next().getComponent().getClassName());
		}
	}

	@Test
	public void centresOpenedWithAnExpiredTokenRefreshItOnce() throws Exception {
		newUser();
		for (Class<? extends Activity> screen : new Class[] { UserCenterAct.class, CACenterActivity.class }) {
			// Each screen is created with an already expired token, so its first request needs a
			// refresh.
			String old = expire();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, new Intent()).create();
			// A fast network: whatever the screen sent while created has answered before it comes to the front.
			while ((Boolean) ReflectionHelpers.getField(MyApplication.getNetworkInstance(), "isRequesting")) {
				Thread.sleep(10);
			}
			Thread.sleep(100);
			// Start, resume and the idle run while the lock is held, so nothing resume sends is
			// answered inside these steps.
			synchronized (server.state()) {
				c.start().resume();
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Ends on whichever comes first: a started screen, such as a login prompt, or the
			// status reply being applied.
			waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
					|| "0".equals(ReflectionHelpers.getField(c.get(), "name_status")));
			// No screen may start: the refresh succeeded without sending the user to log in.
			assertNull(next());
			// Defaulting to the old token means a missing token also counts as unchanged.
			assertNotEquals(old, prefs().getString("oauth_token", old));
			// Waiting out all replies keeps them from reaching the next screen's iteration.
			waitForReplies();
		}
	}

	@Test
	public void oldRealNameScreenSubmitsAfterATokenRefresh() {
		newUser();
		Activity form = Robolectric.buildActivity(TrueNameActivity.class, new Intent()).setup().get();
		// Expiring after setup makes the submit itself meet the expired token, refresh and send
		// again.
		expire();
		fill(form, R.id.edit_realname, "李四");
		// Twelve fixed digits plus three zero-padded ones from nanoTime mod 1000 (for example 42
		// gives "042") make a 15-character number that seldom repeats across runs.
		fill(form, R.id.edit_code, "440305900520" + String.format("%03d", System.nanoTime() % 1000));
		click(form, R.id.bt_submit);
		waitUntil(form::isFinishing);
		assertEquals("实名认证已提交", ShadowToast.getTextOfLatestToast());
		assertNoDialogShowing();
	}

	@Test
	public void realNameGoesToTheServerAndWaitsForReview() throws Exception {
		String name = newUser();
		ActivityController<CACenterActivity> ca = openCentreController();
		click(ca.get(), R.id.rel_truename);
		Activity form = Robolectric.buildActivity(TrueNameNewActivity.class, next()).setup().get();
		assertEquals(name, text(form, R.id.tx_username));
		// Fourteen fixed digits, three varying ones and a trailing X give an 18-character number.
		String id = "44030519900520" + String.format("%03d", System.nanoTime() % 1000) + "X";
		fill(form, R.id.edit_realname, "李四");
		fill(form, R.id.edit_code, id);
		click(form, R.id.radiobutton_man);

		click(form, R.id.inputlinear_nation);
		// pick waits until the server's rows are in the dialog's list before clicking.
		ListView nations = pick(R.id.list_nation, "汉族");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(8, nations.getCount());
		assertEquals("汉族", text(form, R.id.text_nation));

		click(form, R.id.inputlinear_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 4 is May and the field shows "1990-05-20".
		date.updateDate(1990, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1990-05-20", text(form, R.id.text_date));

		click(form, R.id.inputlinear_place);
		// Each pick fills the next list, so city and district are looked up only after their
		// parent is chosen.
		pick(R.id.list_erea_p, "广东省");
		pick(R.id.list_erea_c, "深圳市");
		pick(R.id.list_erea_a, "南山区");
		assertEquals("广东省深圳市南山区", text(form, R.id.text_place));

		photo(form, R.id.image_pront);
		photo(form, R.id.image_back);
		click(form, R.id.bt_submit);
		waitUntil(form::isFinishing);
		assertEquals("实名认证已提交，请等待审核", ShadowToast.getTextOfLatestToast());
		JSONObject u = user(name);
		assertEquals("2", u.getString("name_status"));
		// Sex is stored as "1" for the man button; the next test sees "2" for woman.
		assertEquals("李四|" + id + "|1|汉族|1990-05-20|440000|440300|440305",
				String.join("|", u.getString("realname"), u.getString("card_id"), u.getString("sex"), u.getString("nation"),
						u.getString("birthday"), u.getString("province"), u.getString("city"), u.getString("area")));
		// The front ID picture is stored under the account's uid with a _card_o suffix.
		assertTrue(server.state().images.containsKey("/data/realname/" + u.getString("uid") + "_card_o.jpg"));

		// On resume the centre reloads and shows the real-name check as applying.
		ca.pause().resume();
		waitUntil(() -> "申请中".equals(text(ca.get(), R.id.tx_truename)));
	}

	@Test
	public void nativePlacePickedAgainNeedsItsOwnCityAndDistrict() throws Exception {
		String name = newUser();
		Activity form = Robolectric.buildActivity(TrueNameNewActivity.class, new Intent()).setup().get();
		fill(form, R.id.edit_realname, "王五");
		fill(form, R.id.edit_code, "11010119850101" + String.format("%03d", System.nanoTime() % 1000) + "X");
		click(form, R.id.radiobutton_woman);
		click(form, R.id.inputlinear_nation);
		pick(R.id.list_nation, "回族");
		((TextView) form.findViewById(R.id.text_date)).setText("1985-01-01");
		photo(form, R.id.image_pront);
		photo(form, R.id.image_back);

		click(form, R.id.inputlinear_place);
		pick(R.id.list_erea_p, "广东省");
		pick(R.id.list_erea_c, "广州市");
		pick(R.id.list_erea_a, "天河区");
		// Another province: its city and district must be picked again.
		click(form, R.id.inputlinear_place);
		pick(R.id.list_erea_p, "北京市");
		// Submitting with only a province, and then without a district, must both be refused with
		// the same toast.
		click(form, R.id.bt_submit);
		assertEquals("请选择籍贯", ShadowToast.getTextOfLatestToast());
		pick(R.id.list_erea_c, "北京市");
		click(form, R.id.bt_submit);
		assertEquals("请选择籍贯", ShadowToast.getTextOfLatestToast());
		// name_status still "0" shows neither refused submit reached the server.
		assertEquals("0", user(name).getString("name_status"));
		pick(R.id.list_erea_a, "东城区");
		// A gallery entry with no file behind it (cloud media): the front must be chosen again.
		click(form, R.id.image_pront);
		sheetClick(R.id.rel_album);
		// Registered after the sheet click and before the result, so the provider answers the
		// form's lookup of the picked uri with a row holding no file path.
		Robolectric.buildContentProvider(MediaScanner.class).create("media");
		shadowOf(form).receiveResult(next(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		click(form, R.id.bt_submit);
		assertEquals("请选择上传身份证正面照", ShadowToast.getTextOfLatestToast());
		photo(form, R.id.image_pront);
		click(form, R.id.bt_submit);
		waitUntil(form::isFinishing);
		JSONObject u = user(name);
		// The new province's codes and sex "2" for the woman button are what the server stored.
		assertEquals("110000|110100|110101|2", u.getString("province") + "|" + u.getString("city") + "|" + u.getString("area") + "|" + u.getString("sex"));
	}

	@Test
	public void phoneIsVerifiedWithAnSmsCode() throws Exception {
		String name = newUser();
		// An account whose phone has not been verified yet.
		set(name, "phone_status", "0", "phone", "");
		ActivityController<CACenterActivity> ca = openCentreController();
		assertEquals("未认证", text(ca.get(), R.id.tx_phonenum));
		click(ca.get(), R.id.rel_phonenum);
		Activity phone = Robolectric.buildActivity(PhoneNumActivity.class, next()).setup().get();
		assertEquals(View.VISIBLE, phone.findViewById(R.id.rel_phonenosure).getVisibility());
		String number = uniquePhone();
		fill(phone, R.id.edit_phonenum, number);
		click(phone, R.id.retrieve_verify_btn);
		waitForToast("验证码已发送，请注意查收");
		// While counting down, the button shows the remaining seconds and cannot be clicked.
		assertTrue(text(phone, R.id.retrieve_verify_btn).endsWith("秒后重新获取 "));
		assertFalse(phone.findViewById(R.id.retrieve_verify_btn).isClickable());
		// Chooses a code that must differ from the one sent: "111111" if the server sent "000000",
		// otherwise "000000".
		fill(phone, R.id.edit_code, "000000".equals(server.lastSmsCode(number)) ? "111111" : "000000");
		click(phone, R.id.nextstep);
		waitForToast("验证码错误");
		fill(phone, R.id.edit_code, server.lastSmsCode(number));
		click(phone, R.id.nextstep);
		waitUntil(phone::isFinishing);
		assertEquals("校验成功", ShadowToast.getTextOfLatestToast());
		assertEquals(number, user(name).optString("phone"));

		ca.pause().resume();
		waitUntil(() -> "已认证".equals(text(ca.get(), R.id.tx_phonenum)));
		// Opened again, the screen shows the verified panel with the stored number.
		Activity again = Robolectric.buildActivity(PhoneNumActivity.class, new Intent()).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.rel_phonesure).getVisibility());
		assertEquals(number, text(again, R.id.tx_phonenum));
	}

	@Test
	public void emailIsRecordedAsVerified() throws Exception {
		String name = newUser();
		ActivityController<CACenterActivity> ca = openCentreController();
		click(ca.get(), R.id.rel_email);
		Intent open = next();
		Activity email = Robolectric.buildActivity(EmailsureActivity.class, open).setup().get();
		// This address is already bound to another account, so the screen must refuse it and stay
		// open.
		fill(email, R.id.edit_email, "testuser@example.com");
		click(email, R.id.bt_submit);
		waitForToast("邮箱已经被绑定，请换个邮箱");
		assertFalse(email.isFinishing());
		String address = name + "@example.com";
		fill(email, R.id.edit_email, address);
		click(email, R.id.bt_submit);
		waitUntil(() -> email.findViewById(R.id.email_ok).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, email.findViewById(R.id.rel_sendemail).getVisibility());
		// The shown address keeps the name's first two characters: "uc123456" becomes
		// "uc****@example.com".
		assertEquals(name.substring(0, 2) + "****@example.com", text(email, R.id.text_senemail));
		assertEquals("1", user(name).getString("email_status"));

		ca.pause().resume();
		waitUntil(() -> "已认证".equals(text(ca.get(), R.id.tx_email)));
		// The same opening intent, now with e-mail verified, shows the stored address and hides
		// the submit button.
		Activity again = Robolectric.buildActivity(EmailsureActivity.class, open).setup().get();
		assertEquals(address, text(again, R.id.tx_email));
		assertEquals(View.GONE, again.findViewById(R.id.bt_submit).getVisibility());
	}

	@Test
	public void emailAfterATokenRefreshLeavesNoDialog() throws Exception {
		String name = newUser();
		Activity email = Robolectric.buildActivity(EmailsureActivity.class, new Intent()).setup().get();
		// A refused refresh sends the user to log in again; then the screen takes its replies as before.
		expire();
		// An unknown refresh token makes the refresh fail.
		prefs().edit().putString("refresh_token", "unknown").commit();
		fill(email, R.id.edit_email, name + "@example.com");
		click(email, R.id.bt_submit);
		waitForToast("登录失效，请重新登录");
		// Logging in again stores fresh tokens; the next expiry is then refreshed normally.
		logIn(name, PWD);
		String old = expire();
		fill(email, R.id.edit_email, name + "@example.com");
		click(email, R.id.bt_submit);
		waitUntil(() -> email.findViewById(R.id.email_ok).getVisibility() == View.VISIBLE);
		assertNotEquals(old, prefs().getString("oauth_token", old));
		assertNoDialogShowing();
	}

	@Test
	public void vipApplicationWithAnAdvisorIsPending() throws Exception {
		String name = newUser();
		set(name, "name_status", "1", "realname", "赵六", "email_status", "1", "email", name + "@example.com");
		ActivityController<CACenterActivity> ca = openCentreController();
		click(ca.get(), R.id.rel_vip);
		Activity vip = Robolectric.buildActivity(VipSureActivity.class, next()).setup().get();
		// The screen loads the user's details after setup; the username appearing marks that reply
		// as applied.
		waitUntil(() -> name.equals(text(vip, R.id.tx_usename)));
		assertEquals("VIP认证", text(vip, R.id.mytitle_name));
		assertEquals("普通会员", text(vip, R.id.tx_mystatus));
		assertEquals("赵六", text(vip, R.id.tx_realname));
		assertTrue(text(vip, R.id.tx_wen).contains("可用余额0.00元"));
		Gallery gallery = (Gallery) vip.findViewById(R.id.gallery);
		assertEquals(3, gallery.getCount());
		// Chooses the second of the three advisors; the server then records that advisor in
		// vip_kefu.
		choose(gallery, 1);
		vip.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(vip.isFinishing());
		fill(vip, R.id.text_content, "希望升级");
		click(vip, R.id.bt_send);
		waitUntil(vip::isFinishing);
		assertEquals("VIP申请提交成功", ShadowToast.getTextOfLatestToast());
		JSONObject u = user(name);
		assertEquals("2|902|希望升级", u.getString("vip_status") + "|" + u.getString("vip_kefu") + "|" + u.getString("vip_remark"));

		ca.pause().resume();
		waitUntil(() -> "申请中".equals(text(ca.get(), R.id.tx_vip)));
		Activity again = Robolectric.buildActivity(VipSureActivity.class, new Intent()).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.rel_sure).getVisibility());
		assertEquals("会员申请中", text(again, R.id.tx_mystatussure));
	}

	@Test
	public void vipRefreshesAnExpiredTokenAndSendsAgain() throws Exception {
		String name = newUser();
		set(name, "name_status", "1", "email_status", "1");
		ActivityController<CACenterActivity> ca = openCentreController();
		click(ca.get(), R.id.rel_vip);
		String old = expire();
		// Expired before the screen is built, so its first load must refresh the token.
		Activity vip = Robolectric.buildActivity(VipSureActivity.class, next()).setup().get();
		waitUntil(() -> name.equals(text(vip, R.id.tx_usename)));
		assertFalse(vip.isFinishing());
		// Opening the screen sends no application.
		assertNotEquals("VIP申请提交成功", ShadowToast.getTextOfLatestToast());
		assertNotEquals(old, prefs().getString("oauth_token", old));

		choose((Gallery) vip.findViewById(R.id.gallery), 0);
		// Expiring once more makes the send itself refresh and retry.
		expire();
		click(vip, R.id.bt_send);
		waitUntil(vip::isFinishing);
		assertEquals("VIP申请提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("2", user(name).optString("vip_status"));
	}

	// ---- helpers

	/** A new user registered through the server (SMS code, then register) and logged in through the app. */
	private static String newUser() {
		// "uc" plus up to nine digits from nanoTime keeps names apart across tests.
		String name = "uc" + System.nanoTime() % 1000000000L, phone = uniquePhone();
		// A code must be requested for the phone first, since register takes the last code the
		// server sent to it.
		api("oauth/phonecode", "pwd_identify", phone, "type", "");
		JSONObject r = api("oauth/register", "username", name, "password", PWD, "phone", phone,
				"phone_code", server.lastSmsCode(phone), "realname", "", "inviter", "");
		// On failure the whole reply is shown as the message.
		assertEquals(r.toString(), "1", r.optString("res_code"));
		logIn(name, PWD);
		return name;
	}

	private static String uniquePhone() {
		// "15" plus nine zero-padded digits makes an 11-digit number: nanoTime mod 1000000000 of
		// 1234 gives "15000001234".
		return String.format("15%09d", System.nanoTime() % 1000000000L);
	}

	/** The server's record of the user. */
	private static JSONObject user(String name) {
		// Read under the state's lock so the record is not taken mid-update.
		synchronized (server.state()) {
			return State.find(server.state().users, "username", name);
		}
	}

	/** Changes the server's record, as the site's staff would (e.g. approving a check). */
	private static void set(String name, String... kv) {
		try {
			synchronized (server.state()) {
				// Pairs are read as key then value; an odd count makes kv[i + 1] throw, and the
				// exception is rethrown wrapped.
				for (int i = 0; i < kv.length; i += 2) {
					user(name).put(kv[i], kv[i + 1]);
				}
			}
		} catch (Exception e) {
			// Wraps JSONObject.put's checked JSONException so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** Lets the app's current access token expire on the server; answers that token. */
	private static String expire() {
		// The token is read from the same sp_user preferences the app writes.
		String token = prefs().getString("oauth_token", "");
		synchronized (server.state()) {
			// Zero expiry leaves the token in the server's table but makes it count as expired.
			server.state().tokens.get(token).expires = 0;
		}
		return token;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
	}

	/** MainTabAct's tab 2, as the user opens it. */
	/**
	 * Starts the user centre while the server holds its replies, as a device's network would: the account
	 * loaded on resume answers once the screen is up.
	 */
	private static ActivityController<UserCenterAct> openCentreScreen() {
		// Setup runs with the lock held, so replies to what create and resume send are handled
		// only after the screen is up.
		synchronized (server.state()) {
			return Robolectric.buildActivity(UserCenterAct.class, new Intent()).setup();
		}
	}

	private static Activity openTab() {
		fillSystemContext();
		MainTabAct main = Robolectric.buildActivity(MainTabAct.class).setup().get();
		// Replies to the tabs' start-up requests are let through before the user centre tab is
		// opened.
		waitForReplies();
		// The click and idle run under the lock, so the tab's account request is answered only
		// after the screen is shown.
		synchronized (server.state()) {
			main.findViewById(R.id.main_tab2).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(main.getCurrentActivity() instanceof UserCenterAct);
		return main.getCurrentActivity();
	}

	/** The authentication centre as the user centre opens it, with its statuses loaded. */
	private static ActivityController<CACenterActivity> openCentreController() {
		ActivityController<CACenterActivity> c = Robolectric.buildActivity(CACenterActivity.class, new Intent()).setup();
		// vip_status appearing in sp_user shows the status reply has been applied.
		waitUntil(() -> prefs().contains("vip_status"));
		return c;
	}

	private static Activity openCentre() {
		return openCentreController().get();
	}

	/** Picks the named row of a list in the latest dialog, once the server's rows are in. */
	private static ListView pick(int list, String name) {
		// The list lives in the most recently shown dialog.
		ListView view = (ListView) ShadowDialog.getLatestDialog().findViewById(list);
		waitUntil(() -> row(view, name) >= 0);
		int pos = row(view, name);
		// Passes the adapter's view for that row, as a real tap would, with the position reused as
		// the id.
		view.performItemClick(view.getAdapter().getView(pos, null, view), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	private static int row(ListView view, String name) {
		for (int i = 0; i < view.getCount(); i++) {
			// Rows are matched by calling their getName by reflection.
			if (name.equals(ReflectionHelpers.callInstanceMethod(view.getItemAtPosition(i), "getName"))) {
				return i;
			}
		}
		// -1 means no row yet, so pick keeps waiting.
		return -1;
	}

	/** Chooses an ID photo from the album. */
	private static void photo(Activity form, int image) throws Exception {
		click(form, image);
		sheetClick(R.id.rel_album);
		Intent pick = next();
		// A 90 by 60 picture is enough for the form to decode and show.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(90, 60))));
		// The image view must now hold a bitmap, showing the pick was accepted.
		assertTrue(((ImageView) form.findViewById(image)).getDrawable() instanceof BitmapDrawable);
	}

	/** Selects an advisor in the laid-out gallery as the framework does (Robolectric's spinner shadow would pass no view). */
	private static void choose(Gallery gallery, int position) {
		// The first 100 ms let the gallery lay out before a selection is made.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			gallery.setSelection(position);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		} finally {
			// Cleared in finally so the switch never outlives this call.
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		assertEquals(position, gallery.getSelectedItemPosition());
	}

	/**
	 * Stands in for the system's media provider, which turns the file the camera is to write into a
	 * content address when the capture intent leaves the app. Asked for a picture's file, it has none,
	 * as for cloud media.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Static, so the test can read which file the last call named.
		 */
		static File scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The argument is taken as the path of the file to write.
			scanned = new File(arg);
			Bundle out = new Bundle();
			// Every call answers the same content uri.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// One row of nulls in whatever columns were asked for, so any path read from it is
			// null.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[projection.length]);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void sheetClick(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/**
	 * A solid-colour PNG in a temp file serves as any album or camera picture.
	 */
	private static File picture(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(40, 120, 200));
		File f = File.createTempFile("pic", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality of 100 has no effect on the bytes.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static void assertNoDialogShowing() {
		// Every dialog shown during the test must be closed by now.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
	}

	private static Intent next() {
		// Takes the next start from the application-wide queue, so starts from any activity are
		// seen; null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void fill(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** waitUntil, letting the main looper's clock run too (for delayed posts). */
	private static void waitWithClock(BooleanSupplier condition) {
		// Each poll advances the main looper's clock by 200 ms before testing the condition.
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return condition.getAsBoolean();
		});
	}

	private static void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
