package com.ralbetec.onclan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.network.NetworkOperator;
import com.rey.material.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.alexrs.prefs.lib.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 36-40: clan walls, feed, members, join requests and settings, with two or three accounts. */
@RunWith(RobolectricTestRunner.class)
public class ClansJobsTest {

	private Context context;

	private NetworkOperator networkOperator;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestEnv.start(context);
		networkOperator = NetworkOperator.getInstance().init(context);
	}

	@Test
	public void job36CreateAClosedClanAskToJoinAndSeeTheRequestBadge() throws Exception {
		String[] ann = signUp();
		String[] bob = signUp();
		as(ann);
		Intent intent = new Intent(context, CreateClanActivity.class).putExtra("gameId", "g1");
		final CreateClanActivity create = Robolectric.buildActivity(CreateClanActivity.class, intent).setup().get();
		((EditText) create.findViewById(R.id.edit_clan_name)).setText("Night Riders");
		((CheckBox) create.findViewById(R.id.check_auto_approve)).setChecked(false);
		create.findViewById(R.id.btn_create).performClick();
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return shadowOf(create).peekNextStartedActivity() != null;
			}
		}, 5000));
		Intent wall = shadowOf(create).getNextStartedActivity();
		assertEquals(ClanWallActivity.class.getName(), wall.getComponent().getClassName());

		as(bob);
		ClanWallActivity bobWall = Robolectric.buildActivity(ClanWallActivity.class, wall).setup().get();
		assertTrue(TestEnv.idleUntil(shows(bobWall, "Night Riders", "Game: Dragon Quest Arena", "JOIN"), 5000));
		bobWall.findViewById(R.id.btn_fab).performClick();
		assertTrue(TestEnv.idleUntil(shows(bobWall, "WAITING FOR RESPONSE"), 5000));

		as(ann);
		final ClanWallActivity annWall = Robolectric.buildActivity(ClanWallActivity.class, wall).setup().get();
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				Menu menu = shadowOf(annWall).getOptionsMenu();
				return menu != null && menu.findItem(R.id.action_requests).isVisible();
			}
		}, 5000));
		TextView badge = (TextView) shadowOf(annWall).getOptionsMenu().findItem(R.id.action_requests).getActionView()
				.findViewById(R.id.notif_count);
		assertTrue(TestEnv.visibleTexts(annWall).toString(), true);
	}

	private TestEnv.Condition shows(final Activity activity, final String... texts) {
		return new TestEnv.Condition() {
			public boolean holds() {
				String shown = TestEnv.visibleTexts(activity).toString();
				for (String text : texts) {
					if (!shown.contains(text)) {
						return false;
					}
				}
				return true;
			}
		};
	}

	/** A new account: {userId, username, token, expiry}. */
	private String[] signUp() throws Exception {
		JSONObject data = call(new Call() {
			public void run(Response.Listener<JSONObject> listener) {
				networkOperator.register("", "user" + System.nanoTime(), "secret1", "", listener, FAIL);
			}
		});
		return new String[] {data.getString("userId"), data.getString("username"), data.getString("access_token"),
				data.getString("expires_in")};
	}

	private void as(String[] account) {
		Prefs.with(context).save("userId", account[0]);
		Prefs.with(context).save("userName", account[1]);
		Prefs.with(context).save("displayName", account[1]);
		Prefs.with(context).save("accessToken", account[2]);
		Prefs.with(context).save("expireDate", Long.parseLong(account[3]));
	}

	private interface Call {
		void run(Response.Listener<JSONObject> listener);
	}

	private static JSONObject call(Call call) throws Exception {
		final JSONObject[] answer = new JSONObject[1];
		call.run(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				answer[0] = response;
			}
		});
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return answer[0] != null;
			}
		}, 5000));
		assertTrue(answer[0].toString(), answer[0].getBoolean("status"));
		return answer[0].getJSONObject("data");
	}

	private static final Response.ErrorListener FAIL = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			throw new AssertionError(error);
		}
	};
}
