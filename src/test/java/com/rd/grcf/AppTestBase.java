/*
 * Gives every Robolectric test one HTTP server that starts when the class is first loaded, and
 * sets its address as the grcf.url system property inside that same static block. A @Before hook
 * clears the app's static flags, so a flag set in one test never reaches the next. The helpers
 * send signed requests straight to the server, run the main looper until replies from worker
 * threads have landed, drive the real login screen, and put a system context into ActivityThread
 * for screens that host tabs.
 */
package com.rd.grcf;

import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.server.StubServer;
import com.rd.grcf.tools.AppTool;

/**
 * Base of the app's tests: one stand-in server on localhost for the whole run, grcf.url pointed at it
 * before the app's classes read it, and the app's shared flags reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Shared by every test in every subclass; tests read its address only through url() and never
	 * assume a port.
	 */
	protected static final StubServer server;

	static {
		try {
			server = StubServer.start(0);
		} catch (Exception e) {
			// An exception thrown from a static initializer makes the class fail to load, so every
			// test in the subclasses errors instead of running against no server.
			throw new RuntimeException(e);
		}
		System.setProperty("grcf.url", server.url());
	}

	@Before
	public void resetSharedFlags() {
		// The tests set these static strings (for example islock to "yes"), so clearing them here
		// keeps the result of a test independent of which tests ran before it.
		BaseParam.ishome = "";
		BaseParam.islock = "";
		BaseParam.isopen = "";
		AppTool.islistmore = "";
	}

	/** One signed request (appkey, ts, signa, then the given key/value pairs) to the stand-in server's API. */
	public static JSONObject api(String path, String... kv) {
		try {
			// The same ts is sent as the ts field and hashed into signa, so the signature always
			// matches the timestamp it goes out with.
			String ts = Long.toString(System.currentTimeMillis());
			StringBuilder body = new StringBuilder("appkey=" + URLEncoder.encode(APIModel.appkey, "UTF-8") + "&ts=" + ts
					+ "&signa=" + new APIModel().sortStringArray(ts));
			// kv alternates key and value, and only the values are URL-encoded; an odd length
			// throws ArrayIndexOutOfBoundsException, which the catch wraps.
			for (int i = 0; i < kv.length; i += 2) {
				body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			// For example, path "oauth/login" posts to server.url() + "/api/oauth/login.html".
			HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/" + path + ".html").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			// getInputStream throws on an error status, and the whole body must be one JSON
			// object; both failures end up as a RuntimeException.
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper until the condition holds (replies come back on worker threads). */
	public static void waitUntil(BooleanSupplier condition) {
		// Gives the condition a ten-second deadline, after which the test fails.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Running the main looper here lets callbacks that worker threads posted to the main
			// thread actually run; the sleep gives those threads time to answer.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last idle flushes work posted in the same moment the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the app's one request in flight has answered (CallBack drops any other sent meanwhile). */
	public static void waitForReplies() {
		// Reads the private isRequesting field by reflection and unboxes it, so renaming that
		// field or changing its type breaks every test that waits for replies.
		waitUntil(() -> !(Boolean) ReflectionHelpers.getField(MyApplication.getNetworkInstance(), "isRequesting"));
	}

	/** Logs in through LoginActivity, as the user centre's login button starts it (isback "1"). */
	public static void logIn(String username, String password) {
		Activity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent().putExtra("isback", "1")).setup().get();
		((EditText) login.findViewById(R.id.edit_userName)).setText(username);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.loginbutton).performClick();
		// The login screen finishes only after a successful reply, so a wrong password shows up
		// here as a timeout.
		waitUntil(login::isFinishing);
	}

	/** The framework's LocalActivityManager (the real TabHost) needs the system context that Robolectric leaves empty. */
	public static void fillSystemContext() {
		// ActivityThread is hidden from the SDK, so both the class and currentActivityThread are
		// reached by reflection.
		Object thread = ReflectionHelpers.callStaticMethod(
				ReflectionHelpers.loadClass(AppTestBase.class.getClassLoader(), "android.app.ActivityThread"),
				"currentActivityThread");
		ReflectionHelpers.setField(thread, "mSystemContext", RuntimeEnvironment.getApplication().getBaseContext());
	}
}
