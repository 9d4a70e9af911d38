/*
 * Robolectric tests that drive the app's people and game screens against a backend reached through
 * TestEnv. Each test seeds data with TestEnv.api, signs ann into the app, opens an activity and
 * acts on its views. It then polls with TestEnv.idleUntil for up to 5000 ms until the screen, the
 * latest toast or the backend's answer shows the expected result. setUp and tearDown bracket every
 * test with TestEnv.start, forgetEarlierTests and end. Private helpers open a game wall once its
 * feed fragment exists, click by visible text, build a JsResult for WebView alerts and plant a
 * last known device location.
 */
package com.ralbetec.onclan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralbetec.onclan.fragment.GameActivitiesFragment;
import com.ralbetec.onclan.fragment.GameClansFragment;
import com.ralbetec.onclan.fragment.GameInfoFragment;
import com.ralbetec.onclan.fragment.GameTipsFragment;
import com.ralbetec.onclan.fragment.UserInfoFragment;
import com.ralbetec.onclan.widget.SuperbRecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import static com.ralbetec.onclan.TestEnv.find;
import static com.ralbetec.onclan.TestEnv.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26-35: user walls, follow lists, finding friends, game walls, tips, gift codes and aliases. */
@RunWith(RobolectricTestRunner.class)
public class PeopleGamesJobsTest {

	/**
	 * The Robolectric application, assigned again before each test and used to build intents, read
	 * Prefs and get system services.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestEnv.start(context);
		TestEnv.forgetEarlierTests();
	}

	@After
	public void tearDown() throws Exception {
		TestEnv.end();
	}

	@Test
	public void job26FollowFromAUserWall() throws Exception {
		// Bob is renamed so that the wall and its toasts can show "Bob"; only ann is signed into
		// the app, and Bob's session is used just for API calls.
		JSONObject bob = named("Bob");
		JSONObject ann = TestEnv.signIn(context, TestEnv.account("ann"));
		final UserWallActivity wall = TestEnv.open(UserWallActivity.class, new Intent(context, UserWallActivity.class)
				.putExtra("userId", bob.getString("userId")).putExtra("userName", "Bob"));
		// Waiting for the zero count first makes sure the wall has loaded before the button acts
		// on it.
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "0 followers"), 5000));

		wall.findViewById(R.id.btn_fab).performClick();
		// After the follow, the count goes from 0 to 1 and the floating button is hidden.
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "You followed Bob"), 5000));
		assertTrue(TestEnv.shows(wall, "1 followers").holds());
		assertEquals(View.INVISIBLE, wall.findViewById(R.id.btn_fab).getVisibility());
		// The server side must agree: ann's userId now appears in Bob's follower list.
		assertTrue(TestEnv.api(ann, "user/followers", "userId", bob.getString("userId")).toString().contains(ann.getString("userId")));

		// Unfollowing goes through the overflow menu and then a MaterialDialog confirmation, whose
		// positive button confirms it.
		shadowOf(wall).clickMenuItem(R.id.action_unfollow);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "You unfollowed Bob"), 5000));
		// The button must come back both shown and with a real height, not just made visible while
		// its height stays collapsed.
		assertTrue(wall.findViewById(R.id.btn_fab).isShown() && wall.findViewById(R.id.btn_fab).getLayoutParams().height > 1);
		// The follower total on the server drops back to 0.
		assertEquals(0, TestEnv.api(ann, "user/followers", "userId", bob.getString("userId")).getInt("total"));
	}

	@Test
	public void job26EditOwnNameOnTheInfoTab() throws Exception {
		JSONObject ann = TestEnv.signIn(context, TestEnv.account("ann"));
		// Eight follow calls as ann, each with the userId that TestEnv.account("star") returns,
		// give the info tab followings for its view-all link further down.
		for (int i = 0; i < 8; i++) {
			TestEnv.api(ann, "user/follow", "userId", TestEnv.account("star").getString("userId"));
		}
		// No userName extra is passed because the wall is ann's own; page 4 of its pager holds the
		// edit-name button.
		final UserWallActivity wall = TestEnv.open(UserWallActivity.class, new Intent(context, UserWallActivity.class)
				.putExtra("userId", ann.getString("userId")));
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "0 followers"), 5000));
		((ViewPager) wall.findViewById(R.id.pager)).setCurrentItem(4);
		// The button is looked up on every poll because the page's views exist only once the pager
		// has built that page.
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				View edit = wall.findViewById(R.id.btn_edit_name);
				return edit != null && edit.isShown();
			}
		}, 5000));

		wall.findViewById(R.id.btn_edit_name).performClick();
		// The dialog's EditText has no id here, so TestEnv.find locates it by type inside the
		// dialog's decor view.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("Annabel");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new name reaches Prefs "displayName" after the server answers, so the test polls for
		// it before checking the header and the server's fullname.
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return "Annabel".equals(Prefs.with(context).getString("displayName", ""));
			}
		}, 5000));
		assertEquals("Annabel", ((TextView) wall.findViewById(R.id.text_name)).getText().toString());
		assertEquals("Annabel", TestEnv.api(ann, "user/info", "userId", ann.getString("userId")).getString("fullname"));

		// eight followings: the link opens the list of the people followed
		final RecyclerView info = ((SuperbRecyclerView) fragment(wall, UserInfoFragment.class).getView()
				.findViewById(R.id.recycler_view)).getRecyclerView();
		// RecyclerView lays out only rows near the visible area, so each poll scrolls to row 2 to
		// bring the view-all link into existence.
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				info.scrollToPosition(2);
				View all = wall.findViewById(R.id.text_view_all_followings);
				return all != null && all.isShown();
			}
		}, 5000));
		wall.findViewById(R.id.text_view_all_followings).performClick();
		// The link starts the follow list with the "type" extra set to "followings".
		assertEquals("followings", shadowOf(wall).getNextStartedActivity().getStringExtra("type"));
	}

	@Test
	public void job27FollowSomeoneFromAFollowersList() throws Exception {
		JSONObject bob = named("Bob");
		JSONObject cat = named("Cat");
		// Cat follows Bob, so Bob's follower list has exactly one row to act on.
		TestEnv.api(cat, "user/follow", "userId", bob.getString("userId"));
		JSONObject ann = TestEnv.signIn(context, TestEnv.account("ann"));
		// ann opens Bob's followers, and child 0 of the ListView is Cat's row.
		FriendListActivity list = TestEnv.open(FriendListActivity.class, new Intent(context, FriendListActivity.class)
				.putExtra("userId", bob.getString("userId")).putExtra("type", "followers"));
		assertTrue(TestEnv.idleUntil(TestEnv.shows(list, "Cat"), 5000));

		((ListView) list.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.btn_follow).performClick();
		// The toast is polled because it appears only after the follow request returns.
		assertTrue(TestEnv.idleUntil(toast("You followed Cat"), 5000));
		assertTrue(TestEnv.api(ann, "user/followings", "userId", ann.getString("userId")).toString().contains(cat.getString("userId")));

		// the row now unfollows, after a confirmation, and then follows again
		((ListView) list.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.btn_follow).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		assertTrue(TestEnv.idleUntil(toast("You unfollowed Cat"), 5000));
		// After the confirmed unfollow, Cat's userId is gone from ann's followings on the server.
		assertFalse(TestEnv.api(ann, "user/followings", "userId", ann.getString("userId")).toString().contains(cat.getString("userId")));
		((ListView) list.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.btn_follow).performClick();
		// The third click follows again; backendHas polls ann's followings until Cat's userId is
		// back.
		assertTrue(TestEnv.idleUntil(TestEnv.backendHas(ann, cat.getString("userId"), "user/followings", "userId", ann.getString("userId")), 5000));
	}

	@Test
	public void job28FindFriendsOnFacebookInSuggestionsAndNearby() throws Exception {
		JSONObject bob = named("Bob");
		// Bob reports a position; placeDeviceAt later puts the device about 0.0034 degrees of
		// latitude and 0.0022 of longitude from it.
		TestEnv.api(bob, "user/nearby", "lat", 48.8566, "long", 2.3522);
		// System.nanoTime makes the token and the username unique per run, and the modulo caps the
		// username suffix at eight digits.
		JSONObject dan = TestEnv.api(null, "user/register_facebook", "token", "fb-token-" + System.nanoTime(), "username",
				"dan" + System.nanoTime() % 100000000, "password", "secret1", "email", "");
		TestEnv.api(dan, "user/update", "userId", dan.getString("userId"), "fullname", "Dan");
		JSONObject ann = TestEnv.signIn(context, TestEnv.account("ann"));
		// Suggestions put the most followed first: the screen shows the server's first page (Bob may lie beyond it).
		JSONArray suggested = TestEnv.api(ann, "user/suggest").getJSONArray("users");
		// The loop runs from the last suggestion to the first, and any non-empty fullname
		// overwrites first, so first ends as the earliest named user, or "Bob" if none has a name.
		// Example: names "", "Eve", "Bob" give Bob at i=2, Eve at i=1, and Eve is kept at i=0.
		String first = "Bob";
		for (int i = suggested.length() - 1; i >= 0; i--) {
			first = suggested.getJSONObject(i).optString("fullname").isEmpty() ? first : suggested.getJSONObject(i).getString("fullname");
		}
		FindFriendsActivity find = TestEnv.open(FindFriendsActivity.class, null);
		assertTrue(TestEnv.idleUntil(TestEnv.shows(find, first), 5000));
		find.findViewById(R.id.btn_facebook).performClick();
		// The intent FindFriendsActivity started opens the social-friends screen, and that
		// screen's own next started intent is its login request.
		FindFacebookFriendsActivity facebook = TestEnv.open(FindFacebookFriendsActivity.class,
				shadowOf(find).getNextStartedActivity());
		Intent login = shadowOf(facebook).getNextStartedActivity();
		// The login request is answered with RESULT_OK and no data, after which the list should
		// show Dan.
		shadowOf(facebook).receiveResult(login, Activity.RESULT_OK, null);
		assertTrue(TestEnv.idleUntil(TestEnv.shows(facebook, "Dan"), 5000));

		find.findViewById(R.id.btn_nearby).performClick();
		Intent next = shadowOf(find).getNextStartedActivity();
		// The nearby button only starts NearbyPeopleActivity; the test opens it itself after
		// placing the device.
		assertEquals(NearbyPeopleActivity.class.getName(), next.getComponent().getClassName());

		// The location must be set before the activity opens; nearbyGamesNeedAKnownLocation shows
		// the screen without one.
		placeDeviceAt(48.86, 2.35);
		NearbyPeopleActivity nearby = TestEnv.open(NearbyPeopleActivity.class, next);
		assertTrue(TestEnv.idleUntil(TestEnv.shows(nearby, "Bob"), 5000));
		((ViewPager) nearby.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.btn_action).performClick();
		// Tapping the first page's action button should turn its label into the uppercased
		// send_messages string.
		assertTrue(TestEnv.idleUntil(TestEnv.shows(nearby, context.getString(R.string.send_messages).toUpperCase()), 5000));
	}

	@Test
	public void job28NearbyGamesShowsWhatPeopleNearbyFollow() throws Exception {
		JSONObject bob = named("Bob");
		// Bob follows g2 and reports a position near where the device will be, so the nearby games
		// list should show g2's title.
		TestEnv.api(bob, "game/follow", "gameId", "g2");
		TestEnv.api(bob, "game/nearby", "lat", 48.8566, "long", 2.3522);
		TestEnv.signIn(context, TestEnv.account("ann"));
		placeDeviceAt(48.86, 2.35);
		NearbyGamesActivity nearby = TestEnv.open(NearbyGamesActivity.class, null);
		assertTrue(TestEnv.idleUntil(TestEnv.shows(nearby, "Kart Legends"), 5000));
	}

	@Test
	public void job29FollowAGameThenGetIt() throws Exception {
		JSONObject ann = TestEnv.signIn(context, TestEnv.account("ann"));
		// A clan is created for g3 so that the Clans tab has at least one entry.
		TestEnv.createClan(ann.getString("access_token"), "g3", "Barn Owls", "open");
		// With useAlias "no" the floating button follows at once; job33 shows that "yes" opens an
		// alias dialog instead.
		Prefs.with(context).save("useAlias", "no");
		final GameWallActivity wall = gameWall("g3");
		final SuperbRecyclerView info = (SuperbRecyclerView) fragment(wall, GameInfoFragment.class).getView().findViewById(R.id.recycler_view);
		// The description sits further down the info list, so each poll scrolls to row 2 before
		// looking for it.
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				info.getRecyclerView().scrollToPosition(2);
				return TestEnv.shows(wall, "Plant crops, raise animals").holds();
			}
		}, 5000));
		// The first click follows the game, and the button then reads "GET GAME".
		wall.findViewById(R.id.btn_fab).performClick();
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "GET GAME"), 5000));
		assertTrue(TestEnv.api(ann, "game/info", "gameId", "g3").getBoolean("followed"));

		// Once the game is followed, the same button opens the game's market link.
		wall.findViewById(R.id.btn_fab).performClick();
		assertEquals("market://details?id=com.example.farmstory", shadowOf(wall).getNextStartedActivity().getDataString());

		// the Clans tab lists each clan once, after a refresh too
		((ViewPager) wall.findViewById(R.id.pager)).setCurrentItem(2);
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "Barn Owls"), 5000));
		RecyclerView clans = ((SuperbRecyclerView) fragment(wall, GameClansFragment.class).getView()
				.findViewById(R.id.recycler_view)).getRecyclerView();
		// Pull-to-refresh reloads the clan list, and the count must still be one header plus one
		// row per clan the server returns. Example: one clan gives 2 items, and a refresh that
		// appended the same clan again would give 3.
		TestEnv.pull((SwipeRefreshLayout) clans.getParent());
		assertEquals(1 + TestEnv.api(ann, "game/clans", "gameId", "g3", "cursor", "").getJSONArray("clans").length(),
				clans.getAdapter().getItemCount()); // the header and each clan
	}

	@Test
	public void job30GameWallMenuWritesAPostAndOpensCreateClan() throws Exception {
		JSONObject ann = TestEnv.signIn(context, TestEnv.account("ann"));
		Prefs.with(context).save("useAlias", "no");
		GameWallActivity wall = gameWall("g1");
		// The wall's feed has loaded once the seeded post is shown.
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "Season 3 starts on Friday https://example.org/dragonarena/season3"), 5000));
		// The game is followed first, and "GET GAME" confirms it before the feed's menu is used.
		wall.findViewById(R.id.btn_fab).performClick();
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "GET GAME"), 5000));
		SuperbRecyclerView feed = (SuperbRecyclerView) fragment(wall, GameActivitiesFragment.class).getView().findViewById(R.id.recycler_view);
		// Each menu action closes the fab menu, so it is opened again before every choice.
		feed.getFabMenu().performClick();
		click(feed, context.getString(R.string.create_new_clan));
		Intent clan = shadowOf(wall).getNextStartedActivity();
		assertEquals(CreateClanActivity.class.getName(), clan.getComponent().getClassName());
		assertEquals("g1", clan.getStringExtra("gameId"));

		feed.getFabMenu().performClick();
		click(feed, context.getString(R.string.support));
		Intent support = shadowOf(wall).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), support.getComponent().getClassName());
		// The support conversation targets the game developer's userId as reported by game/info.
		assertEquals(TestEnv.api(ann, "game/info", "gameId", "g1").getJSONObject("dev").getString("userId"), support.getStringExtra("userId"));

		feed.getFabMenu().performClick();
		click(feed, context.getString(R.string.write_post));
		Intent write = shadowOf(wall).getNextStartedActivity();
		PostComposerActivity composer = TestEnv.open(PostComposerActivity.class, write);
		((EditText) composer.findViewById(R.id.edit_status)).setText("Who plays tonight?");
		composer.findViewById(R.id.post).performClick();
		// The post must reach the server, and a freshly opened wall for g1 must show it.
		assertTrue(TestEnv.idleUntil(TestEnv.backendHas(ann, "Who plays tonight?", "game/activities", "gameId", "g1"), 5000));
		assertTrue(TestEnv.idleUntil(TestEnv.shows(gameWall("g1"), "Who plays tonight?"), 5000));
	}

	@Test
	public void job31WriteATipAndOpenIt() throws Exception {
		JSONObject ann = TestEnv.signIn(context, TestEnv.account("ann"));
		TestEnv.api(ann, "game/follow", "gameId", "g2");
		// A seeded tip gives the Tips tab an older entry to order the new tip against.
		TestEnv.api(ann, "tip/create", "gameId", "g2", "title", "Hold the line", "content", "Stay inside");
		GameWallActivity wall = gameWall("g2");
		((ViewPager) wall.findViewById(R.id.pager)).setCurrentItem(3);
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "Hold the line"), 5000));
		Fragment tips = fragment(wall, GameTipsFragment.class);
		((SuperbRecyclerView) tips.getView().findViewById(R.id.recycler_view)).getFloatingActionButton().performClick();
		// The floating button of the Tips list starts the tip composer.
		TipComposerActivity composer = TestEnv.open(TipComposerActivity.class, shadowOf(wall).getNextStartedActivity());
		((EditText) composer.findViewById(R.id.edit_title)).setText("Drift early");
		// Posting with a title asks the editor page for its HTML by loading a javascript: URL.
		shadowOf(composer).clickMenuItem(R.id.action_post);
		WebView editor = (WebView) composer.findViewById(R.id.webView);
		// The page answers getHTML through alert(), which Robolectric's WebView cannot run.
		assertEquals("javascript:alert(zss_editor.getHTML())", shadowOf(editor).getLastLoadedUrl());
		// The page answers getHTML through alert(), which Robolectric's WebView cannot run: hand it over as the page would.
		shadowOf(editor).getWebChromeClient().onJsAlert(editor, "", "<b>Brake</b> before the turn", jsResult());
		// The composer closes once the server has taken the tip.
		assertTrue(TestEnv.idleUntil(TestEnv.finishes(composer), 5000));
		// The open Tips tab reloads its first page, newest first, in place of the tips it showed.
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "Drift early"), 5000));
		// The new tip must be listed above the seeded one.
		List<String> texts = TestEnv.visibleTexts(wall);
		assertTrue(texts.toString(), texts.indexOf("Drift early") < texts.indexOf("Hold the line"));
		// Tapping the tip opens CommentActivity in tip mode, with the id of the first tip that
		// game/tips returns.
		click(fragment(wall, GameTipsFragment.class).getView(), "Drift early");
		Intent open = shadowOf(wall).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("isTip", false));
		assertEquals(TestEnv.api(ann, "game/tips", "gameId", "g2").getJSONArray("tips").getJSONObject(0).getString("tipId"),
				open.getStringExtra("tipId"));
		// Only "before the turn" is checked, since the bold markup around "Brake" may split or
		// change the rendered text.
		assertTrue(TestEnv.idleUntil(TestEnv.shows(TestEnv.open(CommentActivity.class, open),
				"before the turn"), 5000));
	}

	@Test
	public void job32ClaimAGiftCode() throws Exception {
		// useAlias "no" keeps any alias dialog out of the way while the feed loads.
		TestEnv.signIn(context, TestEnv.account("ann"));
		Prefs.with(context).save("useAlias", "no");
		GameWallActivity wall = gameWall("g1");
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "Arena starter pack"), 5000));
		// a refresh of the feed keeps the gift code
		TestEnv.pull((SwipeRefreshLayout) ((SuperbRecyclerView) fragment(wall, GameActivitiesFragment.class).getView()
				.findViewById(R.id.recycler_view)).getRecyclerView().getParent());
		// This is checked at once, without polling, right after the pull returns.
		assertTrue(TestEnv.shows(wall, "Arena starter pack").holds());
		click(fragment(wall, GameActivitiesFragment.class).getView(), "Arena starter pack");
		// The poll waits for a com.rey.material Dialog in particular, since the latest dialog
		// could be of another kind until the code dialog opens.
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return ShadowDialog.getLatestDialog() instanceof com.rey.material.app.Dialog;
			}
		}, 5000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The code is read from the dialog's title view, and its prefix is the only part the test
		// knows in advance.
		String code = ((TextView) dialog.findViewById(com.rey.material.app.Dialog.TITLE)).getText().toString();
		assertTrue(code, code.startsWith("ARENA-"));
		// The positive action copies the shown code to the system clipboard.
		dialog.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void job33CreateAnAliasWhenFollowingAGame() throws Exception {
		JSONObject ann = TestEnv.signIn(context, TestEnv.account("ann"));
		// With useAlias "yes", the floating button opens a dialog that offers to create an alias.
		Prefs.with(context).save("useAlias", "yes");
		GameWallActivity wall = gameWall("g2");
		wall.findViewById(R.id.btn_fab).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_create).performClick();
		Intent create = shadowOf(wall).getNextStartedActivity();
		CreateAliasActivity alias = TestEnv.open(CreateAliasActivity.class, create);
		((EditText) alias.findViewById(R.id.edit_alias_name)).setText("Racer");
		// Done saves the alias, follows the game and closes CreateAliasActivity, after which the
		// wall reads "GET GAME".
		alias.findViewById(R.id.actionbar_done).performClick();
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "GET GAME"), 5000));
		assertTrue(alias.isFinishing());
		// The server keeps "Racer" as ann's alias for g2.
		assertEquals("Racer", TestEnv.api(ann, "game/alias", "gameId", "g2").getString("alias"));
	}

	@Test
	public void job34RenameOwnAliasOnItsWall() throws Exception {
		JSONObject ann = TestEnv.signIn(context, TestEnv.account("ann"));
		// The alias is created through the API, and its id is the only extra the wall needs.
		String aliasId = TestEnv.api(ann, "alias/create", "gameId", "g1", "name", "Nightowl").getString("aliasId");
		AliasWallActivity wall = TestEnv.open(AliasWallActivity.class, new Intent(context, AliasWallActivity.class)
				.putExtra("aliasId", aliasId));
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "Nightowl"), 5000));
		// Renaming goes through the menu, then an AlertDialog whose EditText is found by type.
		shadowOf(wall).clickMenuItem(R.id.action_change_alias_name);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("Earlybird");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// backendHas polls alias/info until the new name appears there.
		assertTrue(TestEnv.idleUntil(TestEnv.backendHas(ann, "Earlybird", "alias/info", "aliasId", aliasId), 5000));
	}

	@Test
	public void job34ChatWithSomeoneElsesAlias() throws Exception {
		// The alias belongs to a bob session that is never signed into the app, so the wall shows
		// someone else's alias.
		String aliasId = TestEnv.api(TestEnv.account("bob"), "alias/create", "gameId", "g1", "name", "Firestarter").getString("aliasId");
		TestEnv.signIn(context, TestEnv.account("ann"));
		AliasWallActivity wall = TestEnv.open(AliasWallActivity.class, new Intent(context, AliasWallActivity.class)
				.putExtra("aliasId", aliasId));
		assertTrue(TestEnv.idleUntil(TestEnv.shows(wall, "Firestarter"), 5000));
		// The chat button opens a conversation addressed to the alias id, not to a userId.
		wall.findViewById(R.id.fab_chat).performClick();
		Intent chat = shadowOf(wall).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(aliasId, chat.getStringExtra("aliasId"));
	}

	@Test
	public void job35ChooseRealNameInManageAliases() throws Exception {
		JSONObject ann = TestEnv.signIn(context, TestEnv.account("ann"));
		TestEnv.api(ann, "alias/create", "gameId", "g3", "name", "Farmhand");
		// The settings start with useAlias "yes" and a default alias, so the manage screen opens
		// with its switch on.
		TestEnv.api(ann, "alias/settings_update", "useAlias", "yes", "defaultAlias", "Annie");
		final SettingsActivity settings = TestEnv.open(SettingsActivity.class, new Intent(context, SettingsActivity.class)
				.putExtra("setting", "AccountSettings"));
		// The manage-aliases button is polled because it shows only after the account settings
		// load.
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return settings.findViewById(R.id.btn_manage_aliases).isShown();
			}
		}, 5000));
		settings.findViewById(R.id.btn_manage_aliases).performClick();
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				// Both the listed alias and the checked switch must hold before the choice is
				// changed.
				return TestEnv.shows(settings, "Farmhand").holds()
						&& ((android.widget.CompoundButton) settings.findViewById(R.id.btn_use_alias)).isChecked();
			}
		}, 5000));

		// Choosing real names saves "no" both in Prefs and on the server.
		settings.findViewById(R.id.btn_always_use_real_name).performClick();
		assertTrue(TestEnv.idleUntil(toast("Alias settings saved"), 5000));
		assertEquals("no", Prefs.with(context).getString("useAlias", ""));
		assertEquals("no", TestEnv.api(ann, "alias/settings").getString("useAlias"));
	}

	@Test
	public void aTipNeedsATitleAndContent() throws Exception {
		TestEnv.signIn(context, TestEnv.account("ann"));
		// This is a baseline of earlier tip/create hits, so only calls made by this test count.
		int posted = TestEnv.backend.hits("tip/create");
		TipComposerActivity composer = TestEnv.open(TipComposerActivity.class, new Intent(context, TipComposerActivity.class)
				.putExtra("gameId", "g2").putExtra("useAlias", 0));
		WebView editor = (WebView) composer.findViewById(R.id.webView);
		// With an empty title, posting stops at the title check and never asks the page for HTML.
		shadowOf(composer).clickMenuItem(R.id.action_post);
		assertTrue(TestEnv.idleUntil(TestEnv.shows(composer, "Enter a title"), 5000));
		// String.valueOf turns a missing URL into "null" instead of throwing.
		assertTrue(!String.valueOf(shadowOf(editor).getLastLoadedUrl()).contains("getHTML"));

		((EditText) composer.findViewById(R.id.edit_title)).setText("Drift early");
		// An empty alert message stands for an empty editor.
		shadowOf(editor).getWebChromeClient().onJsAlert(editor, "", "", jsResult());
		assertTrue(TestEnv.idleUntil(TestEnv.shows(composer, "Write the tip first"), 5000));
		assertTrue(!composer.isFinishing());
		// Neither failed attempt may reach the server, and the composer stays open.
		assertEquals(posted, TestEnv.backend.hits("tip/create"));
	}

	@Test
	public void nearbyGamesNeedAKnownLocation() throws Exception {
		TestEnv.signIn(context, TestEnv.account("ann"));
		// Without a planted location the screen shows location_unavailable and makes no
		// game/nearby request.
		int asked = TestEnv.backend.hits("game/nearby");
		NearbyGamesActivity nearby = TestEnv.open(NearbyGamesActivity.class, null);
		assertTrue(TestEnv.shows(nearby, context.getString(R.string.location_unavailable)).holds());
		assertEquals(asked, TestEnv.backend.hits("game/nearby"));
	}

	/** A new account whose display name is name. */
	private static JSONObject named(String name) throws Exception {
		// Each call creates a new account through TestEnv.account, then sets its fullname, and
		// returns that session for later API calls.
		JSONObject session = TestEnv.account(name);
		TestEnv.api(session, "user/update", "userId", session.getString("userId"), "fullname", name);
		return session;
	}

	/** Holds once the backend's answer to path (as session) contains text. */
	/** The result a page's alert() waits on. */
	private static JsResult jsResult() throws Exception {
		// JsResult's constructor takes the hidden nested ResultReceiver interface, so it is loaded
		// by name.
		Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
		// A dynamic proxy implements the receiver, and every call on it returns null, so
		// confirming or cancelling the result does nothing.
		Object ignore = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] {receiver}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return null;
			}
		});
		// The public constructor taking the receiver builds the JsResult passed to onJsAlert.
		return (JsResult) JsResult.class.getConstructor(receiver).newInstance(ignore);
	}

	private static TestEnv.Condition toast(final String text) {
		return new TestEnv.Condition() {
			public boolean holds() {
				// String.valueOf turns a missing toast into "null" instead of throwing, so the
				// check simply fails until a toast appears.
				return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
			}
		};
	}

	private GameWallActivity gameWall(String gameId) throws Exception {
		// Tests look up tab fragments right after this returns, so it waits until the activities
		// fragment is attached.
		final GameWallActivity wall = TestEnv.open(GameWallActivity.class, new Intent(context, GameWallActivity.class)
				.putExtra("gameId", gameId));
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return fragment(wall, GameActivitiesFragment.class) != null;
			}
		}, 5000));
		return wall;
	}

	/** Clicks the view that shows text, or the nearest clickable view around it. */
	private static void click(View root, String text) {
		// Labels are often TextViews inside a clickable row, so the walk climbs parents until it
		// finds a clickable view. Example: a tip title inside its row clicks the row.
		View view = find(root, text);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}


	private void placeDeviceAt(double latitude, double longitude) {
		// The fix is marked with the current time and served by the network provider, which is
		// enabled before the location is set as its last known one.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}
}
