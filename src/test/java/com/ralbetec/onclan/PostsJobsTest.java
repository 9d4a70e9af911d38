package com.ralbetec.onclan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.Friend;
import com.ralbetec.onclan.widget.TokenCompleteTextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import me.alexrs.prefs.lib.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-25: writing, sharing, liking, commenting on and viewing posts. */
@RunWith(RobolectricTestRunner.class)
public class PostsJobsTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestEnv.start(context);
	}

	@Test
	public void job16WriteAPostWithAMentionThatTheFeedShows() throws Exception {
		JSONObject bob = account("bob");
		JSONObject me = signIn(account("ann"));
		DaoManager.getInstance(context).getFriendDao()
				.insert(new Friend(null, bob.getString("userId"), "Bobby Tables", ""));
		PostComposerActivity composer = Robolectric.buildActivity(PostComposerActivity.class,
				new Intent(context, PostComposerActivity.class)).setup().get();
		final TokenCompleteTextView edit = (TokenCompleteTextView) composer.findViewById(R.id.edit_status);
		edit.setText("Hello ");
		edit.setSelection(6);
		edit.getText().insert(6, "@Bob");
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return edit.getAdapter().getCount() == 1;
			}
		}, 5000));
		edit.setListSelection(0);
		edit.performCompletion();
		composer.findViewById(R.id.privacy_layout).performClick();
		ListView privacies = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
		privacies.performItemClick(null, 3, 3);
		composer.findViewById(R.id.post).performClick();
		assertTrue(composer.isFinishing());

		MainActivity home = Robolectric.buildActivity(MainActivity.class,
				new Intent(context, MainActivity.class).putExtra("requestId", "")).setup().get();
		waitFor(home, "Hello Bobby Tables");
		signIn(bob);
		assertEquals(0, api(bob, "feed/list").getInt("total"));
	}

	@Test
	public void job19CommentOnAPost() throws Exception {
		JSONObject me = signIn(account("ann"));
		String postId = api(me, "post/create", "wall", "users", "wallId", me.getString("userId"), "text", "first post").getString("postId");
		Intent intent = new Intent(context, CommentActivity.class).putExtra("postId", postId).putExtra("commenterAvatar", "")
				.putExtra("commenterName", "");
		final CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		waitFor(comments, "first post");

		((EditText) comments.findViewById(R.id.edit_comment)).setText("nice one");
		comments.findViewById(R.id.btn_send).performClick();
		waitFor(comments, "nice one");
	}

	private static void waitFor(final Activity activity, final String text) throws InterruptedException {
		assertTrue("not shown: " + text + " in " + TestEnv.visibleTexts(activity), TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.visibleTexts(activity).toString().contains(text);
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
		JSONObject answer = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
		assertTrue(answer.toString(), answer.getBoolean("status"));
		return answer.getJSONObject("data");
	}
}
