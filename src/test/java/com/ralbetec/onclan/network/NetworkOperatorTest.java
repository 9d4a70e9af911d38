/*
 * Covers NetworkOperator's rules and UploadTask against the local backend. An expired session must
 * stop calls before any request. A request must carry the saved token, and cancelling its tag must
 * silence its listener. An upload must return the server's answer, or "" when nothing listens.
 * Each test first registers a fresh account through the app and saves its session, as login does.
 */
package com.ralbetec.onclan.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.TestEnv;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import me.alexrs.prefs.lib.Prefs;

import static com.ralbetec.onclan.TestEnv.answered;
import static com.ralbetec.onclan.TestEnv.listener;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: sessions gate the calls, requests carry the token and their tag, uploads. */
@RunWith(RobolectricTestRunner.class)
public class NetworkOperatorTest {

	/**
	 * Any Volley error thrown here surfaces while the looper runs, so an unexpected failure fails
	 * the test.
	 */
	private static final Response.ErrorListener FAIL = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			throw new AssertionError(error);
		}
	};


	private Context context;

	private NetworkOperator networkOperator;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestEnv.start(context);
		networkOperator = NetworkOperator.getInstance().init(context);
	}

	@After
	public void tearDown() throws Exception {
		TestEnv.end();
	}

	@Test
	public void anExpiredSessionMakesTheBooleanCallsReturnFalseWithoutARequest() throws Exception {
		String userId = signUp();
		// Replaces the expiry saved by signUp with 1 so that the session counts as expired.
		Prefs.with(context).save("expireDate", 1L);
		// Only the difference is compared, so the register call in signUp and earlier tests do not
		// count.
		int before = TestEnv.backend.hits("feed/list") + TestEnv.backend.hits("user/info");
		JSONObject[] answer = new JSONObject[1];

		assertFalse(networkOperator.getFeeds("feed", "", "recent", listener(answer), FAIL));
		assertFalse(networkOperator.getUserInfo("info", userId, listener(answer), FAIL));
		// Gives any request that had been queued 300 ms to reach the backend and call back.
		TestEnv.idleUntil(TestEnv.NEVER, 300);

		assertEquals(before, TestEnv.backend.hits("feed/list") + TestEnv.backend.hits("user/info"));
		assertNull(answer[0]);
	}

	@Test
	public void aRequestCarriesTheStoredTokenAndCancellingItsTagDropsIt() throws Exception {
		String userId = signUp();
		JSONObject[] kept = new JSONObject[1];
		JSONObject[] dropped = new JSONObject[1];

		assertTrue(networkOperator.getUserInfo("dropped", userId, listener(dropped), FAIL));
		// The cancel comes before the looper runs, so the "dropped" request is silenced and the
		// "kept" request, queued afterwards, goes through.
		OnClanApplication.getInstance().cancelPendingRequests("dropped");
		assertTrue(networkOperator.getUserInfo("kept", userId, listener(kept), FAIL));
		assertTrue(TestEnv.idleUntil(answered(kept), 5000));
		// Extra looper time after "kept" is answered, so a late answer to the cancelled call would
		// still show up.
		TestEnv.idleUntil(TestEnv.NEVER, 300);

		// the server took the token for the account it belongs to
		assertTrue(kept[0].getBoolean("status"));
		assertEquals(userId, kept[0].getJSONObject("data").getString("userId"));
		assertNull(dropped[0]);
	}

	@Test
	public void anUploadReturnsTheServersAnswerAndNothingWhenTheServerIsDown() throws Exception {
		signUp();
		String token = Prefs.with(context).getString("accessToken", "");
		byte[] content = "the bytes of a photo".getBytes("UTF-8");
		File file = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();

		JSONObject answer = new JSONObject(UploadTask.uploadPhoto(file.getPath(), "avatar", token));
		assertTrue(answer.getBoolean("status"));

		// Port 0 takes a free port, and closing the socket leaves nothing listening there, so the
		// next uploads meet a refused connection.
		ServerSocket socket = new ServerSocket(0);
		Prefs.with(context).save("serverUrl", "http://127.0.0.1:" + socket.getLocalPort() + "/");
		socket.close();
		assertEquals("", UploadTask.uploadPhoto(file.getPath(), "avatar", token));
		assertEquals("", UploadTask.uploadAttachment(file.getPath(), "image", token, "r1"));
	}

	/** Registers a new account and keeps its session as the app does; returns its user id. */
	private String signUp() throws Exception {
		JSONObject[] answer = new JSONObject[1];
		// System.nanoTime keeps the user name unique across tests that share the backend.
		networkOperator.register("", "user" + System.nanoTime(), "secret1", "", listener(answer), FAIL);
		assertTrue(TestEnv.idleUntil(answered(answer), 5000));
		JSONObject data = answer[0].getJSONObject("data");
		// Same keys as TestEnv.signIn except userName, which these calls do not use.
		Prefs.with(context).save("userId", data.getString("userId"));
		Prefs.with(context).save("accessToken", data.getString("access_token"));
		Prefs.with(context).save("expireDate", data.getLong("expires_in"));
		return data.getString("userId");
	}
}
