package com.ralbetec.onclan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.alexrs.prefs.lib.Prefs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 10 to 15: the home screen and its tabs, started from MainActivity with a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class HomeJobsTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestEnv.start(context);
	}

	@Test
	public void job10_readTheNewsFeed() throws Exception {
		JSONObject me = signIn(account("reader"));
		api(me, "post/create", "wall", "users", "wallId", me.getString("userId"), "text", "First words");
		MainActivity home = home();
		waitFor(home, "First words");
		System.out.println("FIRST " + TestEnv.visibleTexts(home));

		api(me, "post/create", "wall", "users", "wallId", me.getString("userId"), "text", "Second words");
		home = home();
		waitFor(home, "First words");
		assertFalse(shows(home, "Second words"));
		waitFor(home, home.getString(R.string.see_new_posts));
	}

	// ---- helpers

	private MainActivity home() {
		Intent intent = new Intent(context, MainActivity.class).putExtra("requestId", "");
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static boolean shows(Activity activity, String text) {
		for (String shown : TestEnv.visibleTexts(activity)) {
			if (shown.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static void waitFor(final Activity activity, final String text) throws InterruptedException {
		assertTrue("not shown: " + text + " in " + TestEnv.visibleTexts(activity), TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return shows(activity, text);
			}
		}, 5000));
	}

	/** A new account made through the backend: its session (userId, access_token, expires_in, username). */
	private static JSONObject account(String name) throws Exception {
		return api(null, "user/register", "username", name + System.nanoTime() % 100000000, "password", "secret1", "email", "");
	}

	/** Saves the session as the app does after a login. */
	private JSONObject signIn(JSONObject session) throws Exception {
		Prefs.with(context).save("userId", session.getString("userId"));
		Prefs.with(context).save("userName", session.getString("username"));
		Prefs.with(context).save("accessToken", session.getString("access_token"));
		Prefs.with(context).save("expireDate", session.getLong("expires_in"));
		return session;
	}

	/** A backend call made as another client would: answers its data, fails on a refusal. */
	private static JSONObject api(JSONObject session, String path, Object... params) throws Exception {
		JSONObject body = new JSONObject();
		for (int i = 0; i < params.length; i += 2) {
			body.put((String) params[i], params[i + 1]);
		}
		String token = session == null ? "" : session.getString("access_token");
		HttpURLConnection connection = (HttpURLConnection) new URL(TestEnv.backend.getBaseUrl() + path + "?access_token=" + token)
				.openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
		assertTrue(answer.toString(), answer.getBoolean("status"));
		return answer.getJSONObject("data");
	}
}
