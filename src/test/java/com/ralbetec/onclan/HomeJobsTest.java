/*
 * Drives MainActivity's tabs, from feed to More, under Robolectric against the TestEnv backend
 * with a signed-in user. Each test makes accounts and data through backend calls, opens the home
 * screen with home, finds a tab's view with tab, and then taps views and waits for texts. waitFor
 * and waitGone poll the views, while waitUntil polls the backend, for up to 5000 ms. The h4000dp
 * qualifier gives a very tall screen so lists lay out many rows at once; the paging test narrows
 * it to h470dp.
 */
package com.ralbetec.onclan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.fragment.SearchResultHolderFragment;
import com.ralbetec.onclan.fragment.ShopFragment;
import com.ralbetec.onclan.mqtt.ChatService;
import com.ralbetec.onclan.widget.SuperbRecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import me.alexrs.prefs.lib.Prefs;

import static com.ralbetec.onclan.TestEnv.find;
import static com.ralbetec.onclan.TestEnv.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 to 15: the home screen and its tabs, started from MainActivity with a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class HomeJobsTest {

	private Context context;

	/**
	 * The open home screen; home destroys it before opening the next.
	 */
	private ActivityController<MainActivity> controller;

	/**
	 * Set only by the notifications test; tearDown destroys it when present.
	 */
	private ServiceController<ChatService> service;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestEnv.start(context);
		TestEnv.forgetEarlierTests();
		// The feed cache of an earlier test's user, as a logout would clear it.
		StorageUtil.deleteDirectory(new File(String.format(StorageUtil.CACHED_FOLDER, context.getPackageName())));
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroy();
		}
		TestEnv.end();
	}

	@Test
	public void job10_readTheNewsFeed() throws Exception {
		JSONObject me = TestEnv.signIn(context, TestEnv.account("reader"));
		TestEnv.api(me, "post/create", "wall", "users", "wallId", id(me), "text", "First words");
		View feed = tab(home(), 0);
		waitFor(feed, "First words");
		// The feed also carries the suggested-games block below the user's posts.
		waitFor(feed, context.getString(R.string.suggested_game));

		// The second post is made before the screen is reopened; the new feed shows the first post
		// plus a see-new-posts prompt instead of the second post.
		TestEnv.api(me, "post/create", "wall", "users", "wallId", id(me), "text", "Second words");
		feed = tab(home(), 0);
		waitFor(feed, context.getString(R.string.see_new_posts));
		assertNotNull(find(feed, "First words"));
		assertNull(find(feed, "Second words"));
		// Tapping the prompt loads the newer post and removes the prompt.
		tap(find(feed, context.getString(R.string.see_new_posts)));
		waitFor(feed, "Second words");
		assertNull(find(feed, context.getString(R.string.see_new_posts)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void job11_actOnFeedSuggestions() throws Exception {
		TestEnv.account("gamer");
		TestEnv.account("player");
		// Other accounts and an open clan in g2, so the feed has people and a clan to suggest.
		TestEnv.createClan(TestEnv.account("leader").getString("access_token"), "g2", "Farmers United", "open");
		JSONObject me = TestEnv.signIn(context, TestEnv.account("newcomer"));
		// an alias per game, but none yet for the clan's game
		TestEnv.api(me, "alias/settings_update", "useAlias", "yes", "defaultAlias", "");
		// The device copy of the alias setting is saved as well as the server one.
		Prefs.with(context).save("useAlias", "yes");
		TestEnv.api(me, "alias/create", "gameId", "g1", "name", "Nick");
		waitFor(tab(home(), 0), context.getString(R.string.suggested_clan));
		// The first home screen is destroyed by this second home call; the checks below use the
		// second.
		MainActivity home = home();
		View feed = tab(home, 0);
		waitFor(feed, context.getString(R.string.suggested_clan));

		// The row holding the see-more button is the whole friend suggestions block.
		final View friends = row(feed.findViewById(R.id.see_more_friend));
		final String friend = ((TextView) friends.findViewById(R.id.name)).getText().toString();
		tap(friends.findViewById(R.id.follow));
		waitUntil(me, "user/followings", friend);

		View clans = row(find(feed, context.getString(R.string.suggested_clan)));
		// page climbs to the clan's card in the pager; joining opens a dialog to choose an alias.
		tap(page(find(clans, "Farmers United")).findViewById(R.id.btn_join));
		ListView aliases = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_aliases);
		waitFor(aliases, "Nick");
		View nick = row(find(aliases, "Nick"));
		// Nick was made for g1, not for the clan's g2, yet the list offers it.
		aliases.performItemClick(nick, aliases.getPositionForView(nick), 0);
		waitUntil(me, "user/clans", "Farmers United");
		waitGone(clans, "Farmers United");

		// the game card of a 320dp wide feed shows the whole name, each count on one line and Follow
		View games = row(find(feed, context.getString(R.string.suggested_game)));
		View game = page(find(games, "Kart Legends"));
		assertEquals(0, ((TextView) game.findViewById(R.id.text_game_name)).getLayout().getEllipsisCount(0));
		assertEquals(1, ((TextView) game.findViewById(R.id.text_number_played)).getLineCount());
		assertEquals(1, ((TextView) game.findViewById(R.id.text_number_clan)).getLineCount());
		tap(game.findViewById(R.id.follow));
		waitUntil(me, "user/games", "Kart Legends");
		waitGone(games, "Kart Legends");

		tap(friends.findViewById(R.id.see_more_friend));
		Intent more = shadowOf(home).getNextStartedActivity();
		assertEquals(SuggestFriendActivity.class.getName(), more.getComponent().getClassName());
		SuggestFriendActivity list = TestEnv.open(SuggestFriendActivity.class, more);
		waitFor(list.getWindow().getDecorView(), context.getString(R.string.follow));

		// each follow refills its slot while gamers remain, then the slot hides; the block stays while a shown
		// gamer is not followed and leaves the feed once the last one is
		for (final int[] slot : new int[][] {{R.id.user_first, R.id.follow}, {R.id.user_second, R.id.follow_second}}) {
			assertTrue(friends.findViewById(slot[0]).isShown());
			// At most 50 taps per slot; the loop stops as soon as the slot hides.
			for (int i = 0; i < 50 && friends.findViewById(slot[0]).isShown(); i++) {
				tap(friends.findViewById(slot[1]));
				// Waits until the slot's follow button is back (refilled) or the slot has hidden;
				// the result is not asserted.
				TestEnv.idleUntil(new TestEnv.Condition() {
					@Override
					public boolean holds() {
						return friends.findViewById(slot[1]).isShown() || !friends.findViewById(slot[0]).isShown();
					}
				}, 5000);
			}
		}
		// With every shown gamer followed, the block and its see-more button leave the feed.
		assertNull(feed.findViewById(R.id.see_more_friend));
	}

	@Test
	public void job12_exploreGamesAndClans() throws Exception {
		TestEnv.createClan(TestEnv.account("founder").getString("access_token"), "g3", "Kart Kings", "open");
		JSONObject me = TestEnv.signIn(context, TestEnv.account("explorer"));
		MainActivity home = home();
		// Position 1 is the explore tab.
		tap(home.findViewById(R.id.tab_explore));
		View explore = tab(home, 1);
		waitFor(explore, "Dragon Quest Arena");
		View game = row(find(explore, "Dragon Quest Arena"));
		tap(game.findViewById(R.id.btn_follow));
		waitUntil(me, "user/games", "Dragon Quest Arena");

		((com.rey.material.widget.Spinner) explore.getRootView().findViewById(R.id.spinner)).setSelection(2);
		waitFor(explore, "Kart Kings");
		assertNull(find(explore, "Dragon Quest Arena"));
		tap(row(find(explore, "Kart Kings")).findViewById(R.id.btn_join));
		waitUntil(me, "user/clans", "Kart Kings");
	}

	@Test
	public void job13_searchPeopleGamesAndClans() throws Exception {
		TestEnv.createClan(TestEnv.account("farmer").getString("access_token"), "g2", "Farm Heroes", "open");
		TestEnv.signIn(context, TestEnv.account("seeker"));
		MainActivity home = home();
		View container = home.findViewById(R.id.container);
		((EditText) home.findViewById(R.id.search_box)).setText("farm");
		waitFor(container, "Farm Heroes");
		assertNotNull(find(container, "Farm Story"));
		View row = row(find(container, "Farm Story"));
		ListView list = (ListView) row.getParent();
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent wall = shadowOf(home).getNextStartedActivity();
		assertEquals(GameWallActivity.class.getName(), wall.getComponent().getClassName());

		((EditText) home.findViewById(R.id.search_box)).setText("");
		// With an empty box, recent searches show: the game that was opened, not the clan that was
		// only listed.
		waitFor(container, context.getString(R.string.recently_searched));
		assertNotNull(find(container, "Farm Story"));
		assertNull(find(container, "Farm Heroes"));

		((EditText) home.findViewById(R.id.search_box)).setText("farm");
		waitFor(container, String.format(context.getString(R.string.see_all_search_result), "farm"));
		tap(find(container, String.format(context.getString(R.string.see_all_search_result), "farm")));
		// NEVER never holds, so this just runs the looper for 200 ms and lets the fragment change
		// finish.
		TestEnv.idleUntil(TestEnv.NEVER, 200);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchResultHolderFragment);
		waitFor(container, "Farm Heroes");

		home.onBackPressed();
		// Two back presses leave search: the results fragment first, then the search container
		// itself.
		home.onBackPressed();
		assertEquals(View.GONE, container.getVisibility());
	}

	@Test
	public void job14_theNotificationsTab() throws Exception {
		JSONObject fan = TestEnv.account("fan");
		JSONObject me = TestEnv.signIn(context, TestEnv.account("star"));
		// A closed clan, so fan's join is a request; with the follow that makes the two alerts the
		// badge counts.
		String clanId = TestEnv.createClan(me.getString("access_token"), "g1", "Closed Circle", "close");
		TestEnv.api(fan, "user/follow", "userId", id(me));
		TestEnv.api(fan, "clan/join", "clanId", clanId);
		MainActivity home = home();
		TextView badge = (TextView) home.findViewById(R.id.tab_notifications);
		waitFor(badge, context.getString(R.string.tab_notifications) + " (2)");

		tap(home.findViewById(R.id.tab_notifications));
		// Position 3 is the notifications tab.
		View alerts = tab(home, 3);
		String followed = fan.getString("username") + " started following you";
		waitFor(alerts, followed);
		// The positive button on the follow alert follows the fan back.
		tap(row(find(alerts, followed)).findViewById(R.id.btn_positive));
		waitUntil(me, "user/followings", fan.getString("username"));

		String asked = fan.getString("username") + " asked to join your clan";
		tap(row(find(alerts, asked)).findViewById(R.id.btn_positive));
		waitUntil(fan, "user/clans", "Closed Circle");
		waitGone(alerts, asked);
		// the row goes before notification/delete is answered
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return !TestEnv.backendHas(me, "requested_join_clan", "notification/list").holds();
			}
		}, 5000));
		// Only the follow alert is left after the request alert is deleted.
		assertEquals(1, TestEnv.api(me, "notification/list").getJSONArray("notifications").length());

		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_mark_all_read));
		// Marking all read drops the count from the tab label at once.
		assertEquals(context.getString(R.string.tab_notifications), badge.getText().toString());
		TestEnv.idleUntil(TestEnv.NEVER, 100);
		assertEquals(View.GONE, row(find(alerts, followed)).findViewById(R.id.unread_mark).getVisibility());

		// an alert pushed while the tab is open opens its post when tapped
		TestEnv.startBroker(context);
		// Starts the chat service so alerts can arrive while the tab is open.
		service = Robolectric.buildService(ChatService.class, new Intent(context, ChatService.class)
				.setAction("com.ralbetec.onclan.ACTION_START")).create().startCommand(0, 1);
		// Waits up to 10 seconds for a broadcast whose msgtype extra is 10.
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
					if (sent.getIntExtra("msgtype", 0) == 10) {
						return true;
					}
				}
				return false;
			}
		}, 10000));
		String postId = TestEnv.api(me, "post/create", "wall", "users", "wallId", id(me), "text", "Look").getString("postId");
		TestEnv.api(fan, "post/like", "postId", postId);
		String liked = fan.getString("username") + " liked your post";
		waitFor(alerts, liked);
		tap(find(alerts, liked));
		Intent post = shadowOf(home).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(postId, post.getStringExtra("postId"));

		// the same alert sent by another app is not taken
		Intent forged = null;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (sent.getIntExtra("msgtype", 0) == 13 && sent.getStringExtra("arg2").contains("NOTIFICATION")) {
				// A copy of the app's own alert broadcast with fan's username swapped for another
				// name.
				forged = new Intent(sent).putExtra("arg2", sent.getStringExtra("arg2").replace(fan.getString("username"), "Mallory"));
			}
		}
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(context.getPackageManager()).installPackage(other);
		// Sent from the context of another installed package; after 500 ms the swapped text must
		// not be on screen.
		context.createPackageContext(other.packageName, 0).sendBroadcast(forged);
		TestEnv.idleUntil(TestEnv.NEVER, 500);
		assertFalse(TestEnv.visibleTexts(home).toString().contains("Mallory liked your post"));

		// pull to refresh lists each alert once
		final RecyclerView list = ((SuperbRecyclerView) alerts.findViewById(R.id.recycler_view)).getRecyclerView();
		TestEnv.pull((SwipeRefreshLayout) list.getParent());
		// After a pull the list holds exactly as many rows as the backend has alerts, with no
		// repeats.
		assertEquals(TestEnv.api(me, "notification/list").getJSONArray("notifications").length(), list.getAdapter().getItemCount());
	}

	@Test
	public void job15_theMoreTab() throws Exception {
		JSONObject fan = TestEnv.account("follower");
		JSONObject me = TestEnv.signIn(context, TestEnv.account("owner"));
		TestEnv.api(fan, "user/follow", "userId", id(me));
		MainActivity home = home();
		tap(home.findViewById(R.id.tab_more));
		// Position 4 is the More tab.
		View more = tab(home, 4);
		waitFor(more, me.getString("username"));
		waitFor(more, String.format(context.getString(R.string.follower_count), 1));
		assertEquals(me.getString("username"), Prefs.with(context).getString("displayName", ""));

		tap(more.findViewById(R.id.text_followers));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(FriendListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("followers", next.getStringExtra("type"));
		tap(more.findViewById(R.id.text_followings));
		// The owner follows nobody, so the followings entry starts no screen.
		assertNull(shadowOf(home).getNextStartedActivity());

		tap(more.findViewById(R.id.avatar));
		assertEquals(id(me), shadowOf(home).getNextStartedActivity().getStringExtra("userId"));
		tap(more.findViewById(R.id.text_account_settings));
		assertEquals("AccountSettings", shadowOf(home).getNextStartedActivity().getStringExtra("setting"));
		tap(more.findViewById(R.id.text_find_friends));
		assertEquals(FindFriendsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		tap(more.findViewById(R.id.text_nearby));
		assertEquals(NearbyGamesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		tap(more.findViewById(R.id.text_terms));
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
		tap(more.findViewById(R.id.text_report));
		// The report entry starts a chooser whose wrapped mail intent carries the username in its
		// text.
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(me.getString("username")));

		tap(more.findViewById(R.id.text_shop));
		TestEnv.idleUntil(TestEnv.NEVER, 200);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("shop") instanceof ShopFragment);
		tap(more.findViewById(R.id.text_invite));
		// The invite entry opens a dialog with a Gmail button.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_gmail));
	}

	@Test
	@Config(qualifiers = "h470dp")
	public void theFeedPagesOnToOlderPostsAndItsTabBringsItBackToTheTop() throws Exception {
		JSONObject me = TestEnv.signIn(context, TestEnv.account("writer"));
		for (int i = 1; i <= 25; i++) {
			TestEnv.api(me, "post/create", "wall", "users", "wallId", id(me), "text", "Post " + i);
		}
		MainActivity home = home();
		View feed = tab(home, 0);
		waitFor(feed, "Post 25");
		RecyclerView list = ((SuperbRecyclerView) feed.findViewById(R.id.recycler_view)).getRecyclerView();
		// Scrolls 2000 px at a time, up to 50 times, with 50 ms of looper work between, until the
		// oldest post appears.
		for (int i = 0; i < 50 && find(feed, "Post 1") == null; i++) {
			list.scrollBy(0, 2000);
			TestEnv.idleUntil(TestEnv.NEVER, 50);
		}
		assertNotNull(find(feed, "Post 1"));
		// By then the newest post has left the laid-out rows.
		assertNull(find(feed, "Post 25"));

		tap(home.findViewById(R.id.tab_feed));
		// Three seconds let the scroll back to the top finish.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertNotNull(find(feed, "Post 25"));
	}

	// ---- helpers

	private MainActivity home() {
		// Only one MainActivity stays alive, so finds and started intents belong to the newest
		// screen.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		Intent intent = new Intent(context, MainActivity.class).putExtra("requestId", "");
		controller = TestEnv.open(Robolectric.buildActivity(MainActivity.class, intent));
		return controller.get();
	}

	/** The view of the home screen's tab at this position. */
	private static View tab(MainActivity home, int position) {
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives each
		// page.
		return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	/** A tap on this view reaches its nearest clickable ancestor. */
	private static void tap(View view) {
		// Climbs to the first clickable ancestor, then requires it enabled and shown, so a hidden
		// button fails the test.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		assertTrue(view.isEnabled() && view.isShown());
		view.performClick();
	}

	private static View page(View view) {
		// Returns the pager page that holds view, such as one suggestion card.
		while (!(view.getParent() instanceof ViewPager)) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static void waitFor(final View root, final String text) throws InterruptedException {
		assertTrue("not shown: " + text, TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return find(root, text) != null;
			}
		}, 5000));
	}

	private static void waitGone(final View root, final String text) throws InterruptedException {
		assertTrue("still shown: " + text, TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return find(root, text) == null;
			}
		}, 5000));
	}

	/** Waits until the backend lists this name among the user's followings, clans or games. */
	private static void waitUntil(JSONObject session, String path, String name) throws Exception {
		// The name is quoted so it must match a whole JSON string value rather than part of a
		// longer one.
		assertTrue(path + " lacks " + name, TestEnv.idleUntil(TestEnv.backendHas(session, "\"" + name + "\"", path, "userId", id(session)), 5000));
	}


	private static String id(JSONObject session) throws Exception {
		return session.getString("userId");
	}
}
