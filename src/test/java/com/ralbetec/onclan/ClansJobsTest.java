/*
 * Drives the clan screens under Robolectric against the TestEnv backend, switching the signed-in
 * user between accounts made by signUp. Each test makes its accounts, and usually a clan, through
 * backend calls, stores one account's session in Prefs with as, opens ClanWallActivity, then
 * clicks views and waits for texts. The see, shows and not helpers build TestEnv.Condition objects
 * that TestEnv.idleUntil polls for up to 5000 ms, so answers that arrive late do not fail an
 * assertion. Each screen is opened after the as call for the account it should act for.
 */
package com.ralbetec.onclan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;
import com.ralbetec.onclan.widget.FadeInNetworkImageView;
import com.rey.material.widget.CheckBox;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import me.alexrs.prefs.lib.Prefs;

import static com.ralbetec.onclan.TestEnv.find;
import static com.ralbetec.onclan.TestEnv.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 36-40: clan walls, feed, members, join requests and settings, with two or three accounts. */
@RunWith(RobolectricTestRunner.class)
public class ClansJobsTest {

	private Context context;

	/**
	 * Runs before each test; the context field it sets is the one that as writes Prefs through and
	 * wall builds intents with.
	 */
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
	public void job36CreateAClosedClanAskToJoinAndSeeTheRequestBadge() throws Exception {
		// Each array is {userId, username, token, expiry}, as signUp builds it.
		final String[] ann = signUp();
		final String[] bob = signUp();
		final String[] cat = signUp();
		as(ann);
		// The wall later shows "Game: Dragon Quest Arena" for a clan made with gameId g1.
		Intent intent = new Intent(context, CreateClanActivity.class).putExtra("gameId", "g1");
		final CreateClanActivity create = TestEnv.open(CreateClanActivity.class, intent);
		((EditText) create.findViewById(R.id.edit_clan_name)).setText("Night Riders");
		((CheckBox) create.findViewById(R.id.check_auto_approve)).setChecked(false);
		// With auto approve unchecked the clan is closed, so another account's join becomes a
		// pending request (WAITING) rather than a membership.
		create.findViewById(R.id.btn_create).performClick();
		// Creation is answered asynchronously, so this waits up to 5000 ms for the create screen
		// to start its next activity.
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return shadowOf(create).peekNextStartedActivity() != null;
			}
		}, 5000));
		// getNextStartedActivity consumes the intent; this same intent then opens the wall for
		// each account in turn.
		Intent wall = shadowOf(create).getNextStartedActivity();
		assertEquals(ClanWallActivity.class.getName(), wall.getComponent().getClassName());

		as(bob);
		ClanWallActivity bobWall = TestEnv.open(ClanWallActivity.class, wall);
		see(bobWall, "Night Riders", "Game: Dragon Quest Arena", "1 members", "JOIN");
		// For a non-member the floating button is the join button; in a closed clan it turns into
		// WAITING.
		bobWall.findViewById(R.id.btn_fab).performClick();
		see(bobWall, "WAITING");

		as(ann);
		ClanWallActivity annWall = TestEnv.open(ClanWallActivity.class, wall);
		// The creator sees GET GAME instead of JOIN, and the lone "1" is the one pending request
		// from bob.
		see(annWall, "GET GAME", "1");
		assertTrue(shadowOf(annWall).getOptionsMenu().findItem(R.id.action_requests).isVisible());
		// Deactivation asks for confirmation first; positive presses the dialog's positive button.
		shadowOf(annWall).clickMenuItem(R.id.action_deactive);
		positive();
		// After the confirmation the latest dialog is a progress dialog; its closing marks the end
		// of the deactivation call.
		final android.app.Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return !progress.isShowing();
			}
		}, 5000));

		as(cat);
		ClanWallActivity catWall = TestEnv.open(ClanWallActivity.class, wall);
		see(catWall, "JOIN");
		catWall.findViewById(R.id.btn_fab).performClick();
		// A deactivated clan still shows JOIN, but pressing it brings up the deactivated message
		// instead of a request.
		assertTrue(TestEnv.idleUntil(TestEnv.shows(catWall, "This clan is deactivated"), 5000));
	}

	@Test
	public void job37ClanFeedChatAndInviteAFriend() throws Exception {
		final String[] ann = signUp();
		final String[] bob = signUp();
		// A closed clan made directly through the backend with ann's token.
		final String clanId = TestEnv.createClan(ann[2], "g1", "Kart Crew", "close");
		as(ann);
		// The post goes to the backend before the wall opens, so it arrives with the wall's first
		// feed load.
		api(ann, "post/create", "wall", "clans", "wallId", clanId, "text", "race at nine");
		ClanWallActivity annWall = wall(clanId);
		see(annWall, "race at nine");
		// The floating button opens its action menu, whose items click finds by their text.
		find(annWall.getWindow().getDecorView(), RapidFloatingActionButton.class).performClick();
		click(annWall, "Message");
		Intent chat = shadowOf(annWall).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		// The chat topic of a clan is the clan id itself.
		assertEquals(clanId, chat.getStringExtra("topicId"));
		find(annWall.getWindow().getDecorView(), RapidFloatingActionButton.class).performClick();
		click(annWall, "Write post");
		Intent compose = shadowOf(annWall).getNextStartedActivity();
		assertEquals(PostComposerActivity.class.getName(), compose.getComponent().getClassName());
		assertEquals("Clan", compose.getStringExtra("objectType"));
		// The composer is opened by hand from the captured intent; its post must then show on
		// ann's wall, which is still open.
		PostComposerActivity composer = TestEnv.open(PostComposerActivity.class, compose);
		((EditText) composer.findViewById(R.id.edit_status)).setText("meet at ten");
		composer.findViewById(R.id.post).performClick();
		see(annWall, "meet at ten"); // the newest post, first under the header

		find(annWall.getWindow().getDecorView(), RapidFloatingActionButton.class).performClick();
		click(annWall, "Invite");
		Intent picker = shadowOf(annWall).getNextStartedActivity();
		assertEquals(FriendPickerActivity.class.getName(), picker.getComponent().getClassName());
		Buddie friend = new Buddie();
		friend.userId = bob[0];
		ArrayList<Buddie> picked = new ArrayList<Buddie>();
		picked.add(friend);
		shadowOf(annWall).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("picked", picked));
		// The picked friends lead to an AlertDialog whose text field holds the invitation message.
		AlertDialog invite = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) find(invite.getWindow().getDecorView(), EditText.class)).setText("come race with us");
		invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		see(annWall, "Invitation sent");
		// The message reaches the backend as the text of bob's first notification.
		assertEquals("come race with us", TestEnv.api(new JSONObject().put("access_token", bob[2]), "notification/list")
				.getJSONArray("notifications").getJSONObject(0).getString("text"));

		as(bob);
		ClanWallActivity bobWall = wall(clanId);
		see(bobWall, "Kart Crew", "JOIN");
		// Though the clan is closed, bob's join after the invitation makes him a member at once:
		// GET GAME, 2 members and the clan's posts.
		bobWall.findViewById(R.id.btn_fab).performClick();
		see(bobWall, "GET GAME", "2 members", "meet at ten");
	}

	@Test
	public void job38MakeAMemberAdminThenKickThem() throws Exception {
		final String[] ann = signUp();
		final String[] bob = signUp();
		// In an open clan a backend join is a membership straight away, so the wall counts 2
		// members.
		final String clanId = TestEnv.createClan(ann[2], "g2", "Drift Kings", "open");
		api(bob, "clan/join", "clanId", clanId);
		as(ann);
		ClanWallActivity annWall = wall(clanId);
		see(annWall, "2 members");
		((ViewPager) annWall.findViewById(R.id.pager)).setCurrentItem(1);
		see(annWall, bob[1]);
		// The row showing bob's name sits in the members RecyclerView, and that list's parent is
		// the SwipeRefreshLayout that TestEnv.pull refreshes.
		final RecyclerView members = (RecyclerView) row(find(annWall.getWindow().getDecorView(), bob[1])).getParent();
		TestEnv.pull((SwipeRefreshLayout) members.getParent());
		assertEquals(2, members.getAdapter().getItemCount()); // the header and Bob
		// menuOf opens the row's quick menu and picks the item; positive confirms the dialog that
		// follows.
		menuOf(annWall, bob[1], "Set admin");
		positive();
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return (bob[1] + " is now an admin").equals(ShadowToast.getTextOfLatestToast());
			}
		}, 5000));
		menuOf(annWall, bob[1], "Kick");
		positive();
		// After the kick, the wait lasts until no view under the wall shows bob's name.
		assertTrue(TestEnv.idleUntil(not(shows(annWall.getWindow().getDecorView(), bob[1])), 5000));
		as(bob);
		// A fresh wall for bob shows him outside the clan again.
		see(wall(clanId), "1 members", "JOIN");
	}

	@Test
	public void job39AcceptOneJoinRequestAndRejectAnother() throws Exception {
		final String[] ann = signUp();
		final String[] bob = signUp();
		final String[] cat = signUp();
		// The clan is closed, so both backend joins are pending requests and the wall shows "2"
		// for them.
		final String clanId = TestEnv.createClan(ann[2], "g3", "Green Acres", "close");
		api(bob, "clan/join", "clanId", clanId);
		api(cat, "clan/join", "clanId", clanId);
		as(ann);
		ClanWallActivity annWall = wall(clanId);
		see(annWall, "Green Acres", "2");
		// The requests item shows through its action view, so that view is clicked rather than the
		// menu item.
		shadowOf(annWall).getOptionsMenu().findItem(R.id.action_requests).getActionView().performClick();
		// Running the main looper lets the DialogFragment tagged "requests" show before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View requests = ((DialogFragment) annWall.getSupportFragmentManager().findFragmentByTag("requests"))
				.getDialog().getWindow().getDecorView();
		see(requests, bob[1], cat[1]);
		row(find(requests, bob[1])).findViewById(R.id.btn_accept).performClick();
		row(find(requests, cat[1])).findViewById(R.id.btn_reject).performClick();
		// Each row's text changes to show the decision taken on it.
		see(requests, "Accepted", "Rejected");
		// Ann plus the accepted bob.
		see(wall(clanId), "2 members");
		as(cat);
		see(wall(clanId), "JOIN");
	}

	@Test
	public void job40EditTheDescriptionAndMuteAsCreatorOnly() throws Exception {
		final String[] ann = signUp();
		final String[] bob = signUp();
		final String clanId = TestEnv.createClan(ann[2], "g4", "Star Fleet", "close");
		api(bob, "clan/join", "clanId", clanId);
		as(ann);
		// ann accepts bob through the backend, so bob is a member before any screen opens.
		api(ann, "clan/accept", "clanId", clanId, "objectId", bob[0]);
		ClanWallActivity annWall = wall(clanId);
		// Edit puts the description field into edit mode; Update saves it, and the Edit label then
		// comes back.
		click(annWall, "Edit");
		((com.rey.material.widget.EditText) annWall.findViewById(R.id.edit_desc)).setText("We conquer at dawn");
		click(annWall, "Update");
		see(annWall, "Edit");
		// The notification toggle is saved only on the backend, so the wait polls clan/info with
		// ann's token until it holds "notification":false.
		annWall.findViewById(R.id.btn_notification).performClick();
		assertTrue(TestEnv.idleUntil(TestEnv.backendHas(new JSONObject().put("access_token", ann[2]), "\"notification\":false", "clan/info", "clanId", clanId), 5000));

		// A fresh wall loads description and settings from the backend; the checkbox states below
		// are the ones it shows.
		ClanWallActivity again = wall(clanId);
		see(again, "We conquer at dawn");
		assertTrue(((CheckBox) again.findViewById(R.id.check_notification)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.check_auto_approve)).isChecked());
		as(bob);
		ClanWallActivity bobWall = wall(clanId);
		see(bobWall, "We conquer at dawn", "GET GAME");
		// bob is a member but not the creator: no Edit control, and the auto approve box is
		// disabled.
		assertFalse(shows(bobWall.getWindow().getDecorView(), "Edit").holds());
		assertFalse(bobWall.findViewById(R.id.check_auto_approve).isEnabled());
	}

	@Test
	public void autoApproveLetsAJoinInAtOnceAndAMemberSeesTheLeaderAndCanLeave() throws Exception {
		final String[] ann = signUp();
		final String[] bob = signUp();
		// Created closed, so bob can join at once only after auto approve is switched on.
		String clanId = TestEnv.createClan(ann[2], "g2", "Pit Stop", "close");
		as(ann);
		final ClanWallActivity annWall = wall(clanId);
		see(annWall, "Pit Stop");
		// The auto approve button can appear after the wall's first load, so this waits until it
		// is in the view tree.
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return annWall.findViewById(R.id.btn_auto_approve) != null;
			}
		}, 5000));
		// The condition counts updates from this point on, so it must be made before the click.
		TestEnv.Condition answered = answered();
		annWall.findViewById(R.id.btn_auto_approve).performClick();
		assertTrue(TestEnv.idleUntil(answered, 5000));

		as(bob);
		ClanWallActivity bobWall = wall(clanId);
		see(bobWall, "Pit Stop", "JOIN");
		bobWall.findViewById(R.id.btn_fab).performClick();
		// With auto approve on, the join gives membership at once (GET GAME) instead of WAITING.
		see(bobWall, "GET GAME");
		// Deactivation is kept from members who did not create the clan.
		assertFalse(shadowOf(bobWall).getOptionsMenu().findItem(R.id.action_deactive).isVisible());
		shadowOf(bobWall).clickMenuItem(R.id.action_show_leader);
		// The show-leader dialog lists the creator's username.
		see(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ann[1]);
		shadowOf(bobWall).clickMenuItem(R.id.action_leave);
		positive();
		// After leaving, the count falls back to the creator alone and the button is JOIN again.
		see(bobWall, "1 members", "JOIN");
	}

	@Test
	public void theCreatorChangesTheCoverWithAnUploadedPhoto() throws Exception {
		final String[] ann = signUp();
		String clanId = TestEnv.createClan(ann[2], "g1", "Cover Band", "open");
		as(ann);
		// An empty temp file goes through the real upload call with ann's token; the answer's data
		// object holds the photoId and the url the cover should load.
		final JSONObject photo = new JSONObject(UploadTask.uploadPhoto(File.createTempFile("cover", ".jpg").getPath(), "cover", ann[2]))
				.getJSONObject("data");
		ClanWallActivity annWall = wall(clanId);
		see(annWall, "Cover Band");
		shadowOf(annWall).clickMenuItem(R.id.action_change_cover);
		// Item 0 of the cover dialog is the choice that starts PhotoPickerActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent picker = shadowOf(annWall).getNextStartedActivity();
		assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
		// The picker's answer is stood in for here: result code RESULT_FIRST_USER with the
		// uploaded photoId.
		shadowOf(annWall).receiveResult(picker, Activity.RESULT_FIRST_USER, new Intent().putExtra("photoId", photo.getString("photoId")));
		final FadeInNetworkImageView cover = (FadeInNetworkImageView) annWall.findViewById(R.id.cover);
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				// The cover is done once its image URL is the upload's url; optString gives an
				// empty string if url is absent.
				return photo.optString("url").equals(cover.getImageURL());
			}
		}, 5000));
	}

	/** Holds once every clan/update sent since now has been answered: each answer shows a toast. */
	private TestEnv.Condition answered() {
		// Snapshots taken when the condition is built; e.g. with 3 toasts and 0 updates so far,
		// one update later needs at least 4 toasts before holds is true.
		final int toasts = ShadowToast.shownToastCount();
		final int updates = TestEnv.backend.hits("clan/update");
		return new TestEnv.Condition() {
			public boolean holds() {
				int sent = TestEnv.backend.hits("clan/update") - updates;
				// sent > 0 keeps the condition false until an update has actually gone out.
				return sent > 0 && ShadowToast.shownToastCount() - toasts >= sent;
			}
		};
	}

	/**
	 * Opens a fresh wall on the clan id alone; clanName and gameId are empty, so the name and game
	 * the tests look for come from the wall's own backend load.
	 */
	private ClanWallActivity wall(String clanId) {
		Intent intent = new Intent(context, ClanWallActivity.class).putExtra("clanId", clanId).putExtra("clanName", "")
				.putExtra("gameId", "");
		return TestEnv.open(ClanWallActivity.class, intent);
	}

	/** Clicks the view that shows text, or its nearest clickable parent. */
	private void click(Activity activity, String text) throws Exception {
		// Waiting for the text first keeps find from coming back empty while the screen is still
		// loading.
		see(activity, text);
		View view = find(activity.getWindow().getDecorView(), text);
		// Text views often carry no listener themselves, so the search climbs to the parent that
		// handles the click.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		// Running the main looper lets the click's started activity or dialog be ready for the
		// next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the quick menu of the member row that shows name and picks an item. */
	private void menuOf(Activity activity, String name, String item) throws Exception {
		// The quick menu opens as a PopupWindow, which is not inside the activity's views, so it
		// is read through the application's shadow.
		row(find(activity.getWindow().getDecorView(), name)).findViewById(R.id.btn_quick_menu).performClick();
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView list = (ListView) find(content, ListView.class);
		// Looper work runs before getChildAt, so the list has laid out its rows.
		shadowOf(Looper.getMainLooper()).idle();
		// Each item whose text equals item is clicked; if none matches, nothing is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().equals(item)) {
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
			}
		}
	}

	/**
	 * The latest dialog must be a MaterialDialog, or the cast fails.
	 */
	private void positive() {
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
	}

	/**
	 * Turns a condition around, used to wait until a text has gone.
	 */
	private static TestEnv.Condition not(final TestEnv.Condition condition) {
		return new TestEnv.Condition() {
			public boolean holds() {
				return !condition.holds();
			}
		};
	}

	private void see(Activity activity, String... texts) throws Exception {
		see(activity.getWindow().getDecorView(), texts);
	}

	private void see(View root, String... texts) throws Exception {
		// The failure message lists the texts that were awaited.
		assertTrue(Arrays.toString(texts), TestEnv.idleUntil(shows(root, texts), 5000));
	}

	/**
	 * Holds only when every text is found under root; with no texts it holds at once.
	 */
	private static TestEnv.Condition shows(final View root, final String... texts) {
		return new TestEnv.Condition() {
			public boolean holds() {
				for (String text : texts) {
					if (find(root, text) == null) {
						return false;
					}
				}
				return true;
			}
		};
	}

	/** A new account: {userId, username, token, expiry}. */
	private static String[] signUp() throws Exception {
		// TestEnv.account makes a backend account and returns its session JSON.
		JSONObject data = TestEnv.account("user");
		return new String[] {data.getString("userId"), data.getString("username"), data.getString("access_token"),
				data.getString("expires_in")};
	}

	/** A backend call made by the holder of account, as another client would. */
	private static JSONObject api(String[] account, String path, Object... params) throws Exception {
		// Index 2 of an account array is its access token.
		return TestEnv.api(new JSONObject().put("access_token", account[2]), path, params);
	}

	private void as(String[] account) {
		// Writes the session five keys at once; displayName gets the username, and the expiry text
		// is parsed to a long.
		Prefs.with(context).save("userId", account[0]);
		Prefs.with(context).save("userName", account[1]);
		Prefs.with(context).save("displayName", account[1]);
		Prefs.with(context).save("accessToken", account[2]);
		Prefs.with(context).save("expireDate", Long.parseLong(account[3]));
		NetworkOperator.getInstance().init(context); // a late answer to an earlier test's screen may have pointed it at that test's app
	}

}
