/*
 * Sends requests through MyApplication.getNetworkInstance(), as the screens do, and checks what
 * reaches an ActivityListener. sendLogin builds a signed login action, wraps it with a Recorder in
 * a CallBackParam and returns the recorder for the test to poll. Replies and error codes arrive
 * off the test thread, so the Recorder keeps them in synchronized lists. The last test calls
 * HttpApi.generalRequest directly and captures System.out to see what a form post logs.
 */
package com.rd.grcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.HttpApi;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.connect.CallBackParam;

/** The request path as the screens use it: MyApplication's CallBack, CallBackThread, the stand-in server. */
public class RequestPathTest extends AppTestBase {

	static class Recorder implements ActivityListener {
		/**
		 * These lists are synchronized because the test thread polls them while the request path
		 * adds to them.
		 */
		final List<String> replies = Collections.synchronizedList(new ArrayList<String>());
		final List<Integer> failures = Collections.synchronizedList(new ArrayList<Integer>());

		/**
		 * List replies are ignored. Only string replies and failure codes are recorded.
		 */
		public void doRequestSucessed(String actiontype, List<Object> vo) {
		}

		public void doRequestFailed(int errortype) {
			failures.add(errortype);
		}

		public void doRequestSucessedStr(String actiontype, String vo) {
			replies.add(vo);
		}
	}

	private static Recorder sendLogin(String url, String username, String password) {
		String ts = Long.toString(System.currentTimeMillis());
		CallBackPARAMDetail detail = CallBackPARAMDetail.createCommonAction("grcf");
		detail.addPar("appkey", APIModel.appkey);
		// The signature is computed over the same ts string that is sent, so both come from one
		// timestamp.
		detail.addPar("signa", new APIModel().sortStringArray(ts));
		detail.addPar("ts", ts);
		detail.addPar("username", username);
		detail.addPar("password", password);
		Recorder recorder = new Recorder();
		CallBackParam cbp = new CallBackParam(recorder);
		cbp.addWAActionVO(detail);
		MyApplication.getNetworkInstance().request(url, cbp);
		return recorder;
	}

	@Test
	public void loginReplyReachesTheListenerExactlyOnce() throws Exception {
		Recorder recorder = sendLogin(BaseParam.getLogin(null), "testuser", "test1234");
		waitUntil(() -> recorder.replies.size() == 1);
		// The sleep and the extra wait give a duplicate delivery time to show up as a second
		// reply.
		Thread.sleep(300);
		waitUntil(() -> true);
		assertEquals(1, recorder.replies.size());
		assertTrue(recorder.failures.isEmpty());
		JSONObject reply = new JSONObject(recorder.replies.get(0));
		assertEquals("1", reply.getString("res_code"));
		assertFalse(reply.getString("oauth_token").isEmpty());
	}

	@Test
	public void refusedLoginCarriesTheServersCodeAndMessage() throws Exception {
		Recorder recorder = sendLogin(BaseParam.getLogin(null), "testuser", "wrong-password1");
		waitUntil(() -> recorder.replies.size() == 1);
		JSONObject reply = new JSONObject(recorder.replies.get(0));
		assertEquals("0", reply.getString("res_code"));
		assertFalse(reply.getString("res_msg").isEmpty());
	}

	@Test
	public void absentServerFailsAndTheNextRequestStillGoesOut() throws Exception {
		int port;
		// Binding port 0 yields a free port number. Closing the socket leaves that port with
		// nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Recorder lost = sendLogin("http://127.0.0.1:" + port + "/api/oauth/login.html", "testuser", "test1234");
		waitUntil(() -> lost.failures.size() == 1);
		// The error code must be the connection failure, with no reply delivered.
		assertEquals(ActivityListener.REQUEST_FAILED_CONNECTION, (int) lost.failures.get(0));
		assertTrue(lost.replies.isEmpty());
		// A request to the served address right after must still get its reply, so the failed one
		// left nothing stuck.
		Recorder next = sendLogin(BaseParam.getLogin(null), "testuser", "test1234");
		waitUntil(() -> next.replies.size() == 1);
	}

	@Test
	public void aFormPostLogsItsParameterNamesButNotTheirValues() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		String[] reply = new String[1];
		// System.out is process-wide, so it is restored in finally.
		System.setOut(new PrintStream(seen, true, "UTF-8"));
		try {
			HttpApi.generalRequest("oauth/login.html", r -> reply[0] = r, new ArrayList<String>(Arrays.asList("username", "password")),
					new ArrayList<String>(Arrays.asList("testuser", "test1234")), true, false);
			waitUntil(() -> reply[0] != null);
		} finally {
			System.setOut(out);
		}
		// The parameter name appears in the captured log, but its value does not.
		assertTrue(seen.toString("UTF-8").contains("password"));
		assertFalse(seen.toString("UTF-8").contains("test1234"));
	}
}
