/*
 * Drives the post screens end to end under Robolectric. Each test signs an account in through
 * TestEnv and seeds posts, friends or photos through the backend API or the local DAO. It then
 * opens an activity on a built intent and acts on its views. Finally it idles the main looper
 * until a text, a started intent or a backend count shows the outcome. setUp starts TestEnv on the
 * application and drops earlier tests' state before each test, and tearDown ends it. The private
 * helpers at the end wrap the repeated steps: ripple taps, popup lists, a small PNG and its
 * upload, opening a hashtag feed, collecting view texts and waiting for a text.
 */
package com.ralbetec.onclan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialripple.MaterialRippleLayout;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.Friend;
import com.ralbetec.onclan.network.UploadTask;
import com.ralbetec.onclan.widget.AliasOptionsDialog;
import com.ralbetec.onclan.widget.TokenCompleteTextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-25: writing, sharing, liking, commenting on and viewing posts. */
@RunWith(RobolectricTestRunner.class)
public class PostsJobsTest {

	/**
	 * The Robolectric application, set again in setUp for each test; intents and system services
	 * below are built from it.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// TestEnv is started on this context before forgetEarlierTests runs, and tearDown's
		// TestEnv.end closes it after each test.
		TestEnv.start(context);
		TestEnv.forgetEarlierTests();
	}

	@After
	public void tearDown() throws Exception {
		TestEnv.end();
	}

	@Test
	public void job16WriteAPostWithAMentionThatTheFeedShows() throws Exception {
		// bob is only looked up, for his userId and later API calls as him; ann is the account
		// signed in on the device, and her session is kept as me.
		JSONObject bob = TestEnv.account("bob");
		JSONObject me = TestEnv.signIn(context, TestEnv.account("ann"));
		// Two local friends feed the mention and tag lists. Bob is stored under the display name
		// "Bobby Tables", which the feed must later show in place of "@Bob". Cy exists only to be
		// tagged and untagged.
		DaoManager.getInstance(context).getFriendDao()
				.insert(new Friend(null, bob.getString("userId"), "Bobby Tables", ""));
		DaoManager.getInstance(context).getFriendDao().insert(new Friend(null, TestEnv.account("cy").getString("userId"), "Cy", ""));
		PostComposerActivity composer = TestEnv.open(PostComposerActivity.class,
				new Intent(context, PostComposerActivity.class));
		final TokenCompleteTextView edit = (TokenCompleteTextView) composer.findViewById(R.id.edit_status);
		// setText, setSelection and insert put "@Bob" at index 6, right after "Hello " (6 chars),
		// with the caret at its end, giving "Hello @Bob" as typing would.
		edit.setText("Hello ");
		edit.setSelection(6);
		edit.getText().insert(6, "@Bob");
		// The suggestion adapter fills only after the looper runs. Waiting for exactly one row,
		// Bob's match, before showing the dropdown makes performItemClick(0) pick him rather than
		// hit an empty list.
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return edit.getAdapter().getCount() == 1;
			}
		}, 5000));
		edit.showDropDown();
		// Row 0 of the latest list popup is that single suggestion; clicking it replaces the typed
		// "@Bob" with a mention.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
		composer.findViewById(R.id.btn_add_user).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView friends = (GridView) composer.findViewById(R.id.gridview);
		// Each click passes a row view built by the adapter's getView, since the unmeasured grid
		// may have no children yet. The three taps leave Bob as the only tagged friend, which the
		// with array checks below as one entry.
		for (int tap : new int[] {1, 0, 1}) { // tag Cy and Bob, then untag Cy
			friends.performItemClick(friends.getAdapter().getView(tap, null, friends), tap, tap);
		}
		waitFor(composer, "Bobby Tables");
		composer.findViewById(R.id.privacy_layout).performClick();
		// Row 3 of the privacy popup is chosen; the final assertion, that bob's feed stays empty
		// even after he follows ann, runs with this setting.
		popupList().performItemClick(null, 3, 3);
		composer.findViewById(R.id.post).performClick();
		// The composer must already be finishing right after the post click, while the
		// post_success text is only awaited afterwards.
		assertTrue(composer.isFinishing());
		waitFor(composer, composer.getString(R.string.post_success));

		// a device that has not cached another account's feed yet
		new File(String.format(StorageUtil.CACHED_FOLDER, context.getPackageName()), "aks9xasdn0859asd.dat").delete();
		// MainActivity gets an empty requestId extra; its feed must render the mention as the
		// friend's stored name, "Hello Bobby Tables".
		MainActivity home = TestEnv.open(MainActivity.class,
				new Intent(context, MainActivity.class).putExtra("requestId", ""));
		waitFor(home, "Hello Bobby Tables");
		// The newest item in ann's backend feed must list exactly one tagged user, bob, matching
		// the taps on the grid.
		JSONArray with = TestEnv.api(me, "feed/list").getJSONArray("news").getJSONObject(0).getJSONObject("post")
				.getJSONObject("content").getJSONArray("with");
		assertEquals(1, with.length());
		assertEquals(bob.getString("userId"), with.getJSONObject(0).getString("userId"));
		TestEnv.api(bob, "user/follow", "userId", me.getString("userId"));
		assertEquals(0, TestEnv.api(bob, "feed/list").getInt("total"));
	}

	@Test
	public void job16PostOnAGameWallChosenAsTarget() throws Exception {
		JSONObject me = TestEnv.signIn(context, TestEnv.account("ann"));
		// Following g2 first is what lets the games popup below list exactly one game to post to.
		TestEnv.api(me, "game/follow", "gameId", "g2");
		DaoManager.getInstance(context).getFriendDao().insert(new Friend(null, TestEnv.account("bob").getString("userId"), "Bob", ""));
		PostComposerActivity composer = TestEnv.open(PostComposerActivity.class,
				new Intent(context, PostComposerActivity.class));
		composer.findViewById(R.id.btn_add_user).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GridView friends = (GridView) composer.findViewById(R.id.gridview);
		for (int tap = 0; tap < 2; tap++) { // tag Bob, then untag him
			friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
		}
		// The top button opens a target popup. Row 2 there opens a second popup whose list fills
		// later, hence the wait for one row before picking it.
		composer.findViewById(R.id.top).performClick();
		popupList().performItemClick(null, 2, 2);
		final ListView games = popupList();
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return games.getAdapter().getCount() == 1;
			}
		}, 5000));
		games.performItemClick(null, 0, 0);
		// "Kart Legends" is the name the composer shows once game g2 is chosen as the target.
		waitFor(composer, "Kart Legends");
		((EditText) composer.findViewById(R.id.edit_status)).setText("Who races tonight?");
		composer.findViewById(R.id.post).performClick();
		waitFor(composer, composer.getString(R.string.post_success));
		// Entry 0 of g2's type-0 activities is read as this post; its with array must be empty
		// after Bob was tagged and untagged.
		JSONObject post = TestEnv.api(me, "game/activities", "gameId", "g2", "type", 0).getJSONArray("posts").getJSONObject(0);
		assertEquals("Who races tonight?", post.getJSONObject("content").getString("text"));
		assertEquals(0, post.getJSONObject("content").getJSONArray("with").length());
	}

	@Test
	public void job17ShareAPhotoAndTextFromAGameIntoAPost() throws Exception {
		JSONObject me = TestEnv.signIn(context, TestEnv.account("ann"));
		// shared through a file provider's address, which has no file path
		Uri photo = Uri.parse("content://files.provider/photo.png");
		// The registered supplier builds a fresh ByteArrayInputStream on every get, so the app can
		// open the content Uri more than once and still read the whole PNG.
		final byte[] bytes = Files.readAllBytes(image().toPath());
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(photo, new Supplier<InputStream>() {
			public InputStream get() {
				return new ByteArrayInputStream(bytes);
			}
		});
		// A share as another app sends it: image type, caption, the content Uri of the stream and
		// a gameId extra; the composer must load the photo on its own.
		Intent share = new Intent(Intent.ACTION_SEND).setClass(context, PostComposerActivity.class).setType("image/png")
				.putExtra(Intent.EXTRA_TEXT, "My best lap").putExtra(Intent.EXTRA_STREAM, photo).putExtra("gameId", "g2");
		final PostComposerActivity composer = TestEnv.open(PostComposerActivity.class, share);
		// The post button is polled until enabled, since the shared photo loads after the activity
		// opens; clearing the text afterwards must leave it enabled.
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return composer.findViewById(R.id.post).isEnabled();
			}
		}, 5000));
		// with the text cleared the photo alone can still be posted
		EditText status = (EditText) composer.findViewById(R.id.edit_status);
		status.setText("");
		assertTrue(composer.findViewById(R.id.post).isEnabled());
		status.setText("My best lap");
		composer.findViewById(R.id.post).performClick();
		waitFor(composer, composer.getString(R.string.post_success));

		JSONObject post = TestEnv.api(me, "feed/list").getJSONArray("news").getJSONObject(0).getJSONObject("post");
		assertEquals("My best lap", post.getJSONObject("content").getString("text"));
		assertEquals(1, post.getJSONObject("content").getJSONArray("photos").length());
		assertEquals("g2", post.getString("gameId"));
		// The finished upload posts a notification titled upload_success. Its content intent's
		// saved intents are read at index 1, which must carry the new postId.
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(composer.getString(R.string.upload_success), shadowOf(done).getContentTitle());
		Intent opens = shadowOf(done.contentIntent).getSavedIntents()[1];
		assertEquals(post.getString("postId"), opens.getStringExtra("postId"));

		// A plain-text share with no stream must enable post at once, with no wait.
		Intent text = new Intent(Intent.ACTION_SEND).setClass(context, PostComposerActivity.class).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "GG all");
		assertTrue(TestEnv.open(PostComposerActivity.class, text).findViewById(R.id.post).isEnabled());
	}

	@Test
	public void job18LikeAndUnlikeAPost() throws Exception {
		JSONObject bob = TestEnv.account("bob");
		// The hashtag in the text is what hashTag("kart18") queries, so the feed below shows this
		// post.
		String postId = TestEnv.api(bob, "post/create", "wall", "users", "wallId", bob.getString("userId"), "text", "Fast lap #kart18").getString("postId");
		TestEnv.signIn(context, TestEnv.account("ann"));
		HashTagActivity feed = hashTag("kart18");
		waitFor(feed, "Fast lap");

		// Each tap is checked twice: by the visible label, one like then be_first_like, and by
		// polling post/likes as bob for a total of 1, then 0.
		tap(feed, R.id.ripple_like);
		waitFor(feed, String.format(feed.getString(R.string.like_count), 1));
		assertTrue(TestEnv.idleUntil(TestEnv.backendHas(bob, "\"total\":1", "post/likes", "postId", postId), 5000));
		tap(feed, R.id.ripple_like);
		waitFor(feed, feed.getString(R.string.be_first_like));
		assertTrue(TestEnv.idleUntil(TestEnv.backendHas(bob, "\"total\":0", "post/likes", "postId", postId), 5000));
	}

	@Test
	public void job19OpenAPostAndCommentOnIt() throws Exception {
		JSONObject me = TestEnv.signIn(context, TestEnv.account("ann"));
		TestEnv.api(me, "post/create", "wall", "users", "wallId", me.getString("userId"), "text", "first post #talk19");
		HashTagActivity feed = hashTag("talk19");
		waitFor(feed, "first post");
		tap(feed, R.id.ripple_comment);
		// Robolectric records the intent the comment button starts instead of launching it, so the
		// test opens CommentActivity on that intent itself.
		Intent open = shadowOf(feed).getNextStartedActivity();
		CommentActivity comments = TestEnv.open(CommentActivity.class, open);
		waitFor(comments, "first post");

		((EditText) comments.findViewById(R.id.edit_comment)).setText("nice one");
		comments.findViewById(R.id.btn_send).performClick();
		waitFor(comments, "nice one");
		// After sending, the feed still open behind must show one comment. A new CommentActivity
		// on the same intent must also list "nice one".
		waitFor(feed, String.format(feed.getString(R.string.comment_count), 1));
		waitFor(TestEnv.open(CommentActivity.class, open), "nice one");
	}

	@Test
	public void job20SeeWhoLikedAPost() throws Exception {
		// final so the anonymous Condition below can read bob's username.
		final JSONObject bob = TestEnv.account("bob");
		String postId = TestEnv.api(bob, "post/create", "wall", "users", "wallId", bob.getString("userId"), "text", "Liked #likes20").getString("postId");
		TestEnv.api(bob, "post/like", "postId", postId);
		TestEnv.signIn(context, TestEnv.account("ann"));
		HashTagActivity feed = hashTag("likes20");
		waitFor(feed, String.format(feed.getString(R.string.like_count), 1));
		feed.findViewById(R.id.text_people_like).performClick();
		// The likers dialog fills after loading, so the wait scans every text under its decor view
		// for bob's username. Clicking row 0 must then start a screen with bob's userId.
		final Dialog likers = ShadowDialog.getLatestDialog();
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return texts(likers.getWindow().getDecorView()).contains(bob.optString("username"));
			}
		}, 5000));
		((ListView) likers.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		assertEquals(bob.getString("userId"), shadowOf(feed).getNextStartedActivity().getStringExtra("userId"));
	}

	@Test
	public void job21ReshareAPostOnMyWall() throws Exception {
		JSONObject bob = TestEnv.account("bob");
		TestEnv.api(bob, "post/create", "wall", "users", "wallId", bob.getString("userId"), "text", "Share me #share21");
		JSONObject me = TestEnv.signIn(context, TestEnv.account("ann"));
		HashTagActivity feed = hashTag("share21");
		waitFor(feed, "Share me");
		tap(feed, R.id.ripple_share);
		ShareActivity share = TestEnv.open(ShareActivity.class, shadowOf(feed).getNextStartedActivity());
		waitFor(share, "Share me");
		((EditText) share.findViewById(R.id.text_input)).setText("Look at this");
		// post/create hits are counted before sending. This lets the wait below tell
		// ShareActivity's own create call apart from the one that seeded bob's post.
		final int before = TestEnv.backend.hits("post/create");
		share.findViewById(R.id.post).performClick();
		assertTrue(TestEnv.idleUntil(TestEnv.finishes(share), 5000));
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return TestEnv.backend.hits("post/create") > before;
			}
		}, 5000));
		// Ann's newest feed item wraps the shared post: her caption at top level and bob's
		// original text under share.summary.
		JSONObject post = TestEnv.api(me, "feed/list").getJSONArray("news").getJSONObject(0).getJSONObject("post");
		assertEquals("Look at this", post.getJSONObject("content").getString("text"));
		assertEquals("Share me #share21", post.getJSONObject("content").getJSONObject("share").getJSONObject("summary").getString("text"));
	}

	@Test
	public void job22HideReportAndDeletePosts() throws Exception {
		JSONObject bob = TestEnv.account("bob");
		String spam = TestEnv.api(bob, "post/create", "wall", "users", "wallId", bob.getString("userId"), "text", "Buy gold #opt22").getString("postId");
		JSONObject me = TestEnv.signIn(context, TestEnv.account("ann"));
		HashTagActivity feed = hashTag("opt22");
		waitFor(feed, "Buy gold");
		// On another user's post the options menu has two rows; row 1 opens the report dialog.
		ListView menu = option(feed);
		assertEquals(2, menu.getAdapter().getCount());
		menu.performItemClick(null, 1, 0);
		AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) report.findViewById(R.id.spn_report_type)).setSelection(1);
		((EditText) report.findViewById(R.id.edit_reason)).setText("a scam");
		// Report hits are counted beforehand, so the wait below expects exactly one more.
		int reports = TestEnv.backend.hits("post/report");
		report.findViewById(R.id.btn_report).performClick();
		// The dialog must close at once on the report click; the request itself is only counted
		// later by polling.
		assertFalse(report.isShowing());
		// Row 0 hides the post. The feed still shows the tag, but the post text must leave it, and
		// the server's hashtag query for ann must return no posts.
		option(feed).performItemClick(null, 0, 0);
		waitFor(feed, "opt22");
		assertTrue(TestEnv.idleUntil(gone(feed, "Buy gold"), 5000));
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			public boolean holds() {
				return TestEnv.backend.hits("post/report") == reports + 1;
			}
		}, 5000));
		assertEquals(0, TestEnv.api(me, "post/hashtag", "hashtag", "opt22").getInt("total"));

		// On her own post ann's menu has a third row. Row 2 deletes the post, after which even
		// bob's hashtag query finds nothing.
		String mine = TestEnv.api(me, "post/create", "wall", "users", "wallId", me.getString("userId"), "text", "Oops #del22").getString("postId");
		feed = hashTag("del22");
		waitFor(feed, "Oops");
		menu = option(feed);
		assertEquals(3, menu.getAdapter().getCount());
		menu.performItemClick(null, 2, 0);
		assertTrue(TestEnv.idleUntil(gone(feed, "Oops"), 5000));
		assertEquals(0, TestEnv.api(bob, "post/hashtag", "hashtag", "del22").getInt("total"));
	}

	@Test
	public void job23OpenAPostsPhotoHashtagAndMention() throws Exception {
		JSONObject bob = TestEnv.account("bob");
		JSONObject me = TestEnv.signIn(context, TestEnv.account("ann"));
		// A real PNG is uploaded so the post can reference its photoId and the viewer intent can
		// be checked against it.
		String photoId = photo(me);
		// Mentions are stored as [[@userId:Name]] markup; the feed must render it as the bare
		// name, giving "Hi Bob see #view23".
		TestEnv.api(me, "post/create", "wall", "users", "wallId", me.getString("userId"), "photoIds", photoId,
				"text", "Hi [[@" + bob.getString("userId") + ":Bob]] see #view23");
		HashTagActivity feed = hashTag("view23");
		waitFor(feed, "Hi Bob see #view23");
		feed.findViewById(R.id.photo).performClick();
		Intent viewer = shadowOf(feed).getNextStartedActivity();
		assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(photoId, viewer.getStringArrayListExtra("photos").get(0));

		TextView text = (TextView) feed.findViewById(R.id.text_content);
		// Exactly two clickable spans are expected. The test takes getSpans order as mention
		// first, opening bob's profile, then hashtag, starting a HashTagActivity that finds the
		// same post.
		ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(2, spans.length);
		spans[0].onClick(text);
		assertEquals(bob.getString("userId"), shadowOf(feed).getNextStartedActivity().getStringExtra("userId"));
		spans[1].onClick(text);
		Intent tag = shadowOf(feed).getNextStartedActivity();
		assertEquals(HashTagActivity.class.getName(), tag.getComponent().getClassName());
		waitFor(TestEnv.open(HashTagActivity.class, tag), "Hi Bob see");
	}

	@Test
	public void job23OpenAPostsLinkInTheBrowserAndPlayAPostsVideo() throws Exception {
		JSONObject bob = TestEnv.account("bob");
		// The clip URL lies under the emulated backend's files path; the video viewer must be
		// handed it unchanged.
		String clip = TestEnv.backend.getBaseUrl() + "files/clip.mp4";
		TestEnv.api(bob, "post/create", "wall", "users", "wallId", bob.getString("userId"), "text", "Lap times #link23", "link", "www.example.com/laps");
		String postId = TestEnv.api(bob, "post/create", "wall", "users", "wallId", bob.getString("userId"), "text", "Watch #video23", "link", clip)
				.getString("postId");
		TestEnv.signIn(context, TestEnv.account("ann"));
		HashTagActivity feed = hashTag("link23");
		waitFor(feed, "www.example.com/laps");
		tap(feed, R.id.ripple_link);
		Intent browser = shadowOf(feed).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/laps", browser.getDataString());

		feed = hashTag("video23");
		waitFor(feed, "Watch");
		// The video button passes only the postId. The viewer must set the clip as the video URI
		// and be in the START state.
		tap(feed, R.id.ripple_video);
		Intent open = shadowOf(feed).getNextStartedActivity();
		assertEquals(postId, open.getStringExtra("postId"));
		VideoViewerActivity player = TestEnv.open(VideoViewerActivity.class, open);
		VideoView video = (VideoView) player.findViewById(R.id.video_view);
		assertEquals(clip, shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void job24ViewAPhotoFullScreenLikeCommentShareAndDeleteIt() throws Exception {
		JSONObject me = TestEnv.signIn(context, TestEnv.account("ann"));
		String photoId = photo(me);
		TestEnv.api(me, "post/create", "wall", "users", "wallId", me.getString("userId"), "photoIds", photoId, "text", "Podium");
		// The viewer is opened directly with photo ids and caption in extras; the same Bundle is
		// reused, with new values, for the second viewer below.
		Bundle extras = new Bundle();
		extras.putStringArrayList("photos", new ArrayList<String>(Arrays.asList(photoId)));
		extras.putString("text", "Podium");
		PhotoViewerActivity viewer = TestEnv.open(PhotoViewerActivity.class,
				new Intent(context, PhotoViewerActivity.class).putExtras(extras));
		waitFor(viewer, viewer.getString(R.string.be_first_like));
		viewer.findViewById(R.id.btn_like).performClick();
		waitFor(viewer, String.format(viewer.getString(R.string.like_count), 1));
		// The backend's totalLike is polled because the like request may end after the label
		// updates. totalComment is read once, after the comment label shows 1.
		assertTrue(TestEnv.idleUntil(TestEnv.backendHas(me, "\"totalLike\":1", "photo/info", "photoId", photoId), 5000));
		((EditText) viewer.findViewById(R.id.edit_comment)).setText("Well driven");
		viewer.findViewById(R.id.btn_send).performClick();
		waitFor(viewer, String.format(viewer.getString(R.string.comment_count), 1));
		JSONObject info = TestEnv.api(me, "photo/info", "photoId", photoId);
		assertEquals(1, info.getInt("totalLike"));
		assertEquals(1, info.getInt("totalComment"));

		// Save must enqueue a DownloadManager request for the photo's url, aimed at
		// Pictures/OnClan under the url's last path segment.
		shadowOf(viewer).clickMenuItem(R.id.action_save);
		DownloadManager.Request save = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
		assertEquals(info.getString("url"), shadowOf(save).getUri().toString());
		assertTrue(shadowOf(save).getDestination().getPath().endsWith("/Pictures/OnClan/" + Uri.parse(info.getString("url")).getLastPathSegment()));
		shadowOf(viewer).clickMenuItem(R.id.action_share_external);
		assertEquals(ShareContentChatActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		// Delete asks for confirmation in a MaterialDialog; its positive button is pressed to go
		// ahead.
		shadowOf(viewer).clickMenuItem(R.id.action_delete);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		waitFor(viewer, viewer.getString(R.string.photo_deleted));

		// a comment sent as an alias before the alias has loaded
		String second = photo(me);
		TestEnv.api(me, "post/create", "wall", "users", "wallId", me.getString("userId"), "photoIds", second, "text", "Pit stop");
		extras.putStringArrayList("photos", new ArrayList<String>(Arrays.asList(second)));
		// The aliasId comes from a fresh alias/create call. The comment is sent right after
		// opening, without waiting, and the count must still reach 1.
		extras.putString("aliasId", TestEnv.api(me, "alias/create", "gameId", "g1", "name", "Nightowl").getString("aliasId"));
		viewer = TestEnv.open(PhotoViewerActivity.class, new Intent(context, PhotoViewerActivity.class).putExtras(extras));
		((EditText) viewer.findViewById(R.id.edit_comment)).setText("Fast lap");
		viewer.findViewById(R.id.btn_send).performClick();
		waitFor(viewer, String.format(viewer.getString(R.string.comment_count), 1));
	}

	@Test
	public void job25TheHashtagFeedShowsTheTaggedPostsOnly() throws Exception {
		JSONObject me = TestEnv.signIn(context, TestEnv.account("ann"));
		TestEnv.api(me, "post/create", "wall", "users", "wallId", me.getString("userId"), "text", "Race day #grandprix25");
		TestEnv.api(me, "post/create", "wall", "users", "wallId", me.getString("userId"), "text", "Lunch #food25");
		HashTagActivity feed = hashTag("grandprix25");
		waitFor(feed, "Race day");
		// visibleTexts is turned into one string, so a substring match finds "Lunch" inside any
		// longer text.
		assertFalse(TestEnv.visibleTexts(feed).toString().contains("Lunch"));
	}

	@Test
	public void commentsOnATipOpenedByLinkAndARefusedCommentLeavesNoPlaceholder() throws Exception {
		JSONObject me = TestEnv.signIn(context, TestEnv.account("ann"));
		TestEnv.api(me, "game/follow", "gameId", "g1");
		String tipId = TestEnv.api(me, "tip/create", "gameId", "g1", "title", "Boss guide", "type", "guide",
				"content", "<b>Use fire</b>").getString("tipId");
		CommentActivity tip = TestEnv.open(CommentActivity.class,
				new Intent(context, CommentActivity.class).setData(Uri.parse("onclan://tip/" + tipId)));
		waitFor(tip, "Use fire");
		((EditText) tip.findViewById(R.id.edit_comment)).setText("thanks");
		tip.findViewById(R.id.btn_send).performClick();
		waitFor(tip, "thanks");
		// The backend's tip list for g1 must then report one comment on the tip.
		assertTrue(TestEnv.idleUntil(TestEnv.backendHas(me, "\"totalComment\":1", "game/tips", "gameId", "g1"), 5000));

		String postId = TestEnv.api(me, "post/create", "wall", "users", "wallId", me.getString("userId"), "text", "soon gone").getString("postId");
		CommentActivity post = TestEnv.open(CommentActivity.class,
				new Intent(context, CommentActivity.class).putExtra("postId", postId));
		waitFor(post, "soon gone");
		// The post is deleted behind the open screen. Sending then must show "Not found", and no
		// row with "too late" may remain.
		TestEnv.api(me, "post/delete", "postId", postId);
		((EditText) post.findViewById(R.id.edit_comment)).setText("too late");
		post.findViewById(R.id.btn_send).performClick();
		waitFor(post, "Not found");
		assertFalse(TestEnv.visibleTexts(post).contains("too late"));
	}

	@Test
	public void likingAGameWallPostFirstAsksForAnAlias() throws Exception {
		JSONObject me = TestEnv.signIn(context, TestEnv.account("ann"));
		TestEnv.api(me, "post/create", "wall", "games", "wallId", "g1", "text", "Who plays? #alias18");
		HashTagActivity feed = hashTag("alias18");
		waitFor(feed, "Who plays?");
		// post/like hits are counted first. On a games wall the like tap must show
		// AliasOptionsDialog and send no like request.
		int likes = TestEnv.backend.hits("post/like");
		tap(feed, R.id.ripple_like);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AliasOptionsDialog);
		assertEquals(likes, TestEnv.backend.hits("post/like"));
	}

	/** A tap on a feed button: the ripple layout hands its click listener to its child. */
	private static void tap(Activity activity, int rippleId) {
		((MaterialRippleLayout) activity.findViewById(rippleId)).getChildView().performClick();
	}

	/** Opens the options of the (first) post shown: the menu's rows. */
	private static ListView option(Activity activity) {
		// Idling lets the popup show. Its content view is then walked down first children until a
		// ListView turns up, so the list must lie on that first-child path.
		activity.findViewById(R.id.btn_option).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		while (!(list instanceof ListView)) {
			list = ((ViewGroup) list).getChildAt(0);
		}
		return (ListView) list;
	}

	private static TestEnv.Condition gone(final Activity activity, final String text) {
		// Holds once no visible text of the activity contains the text; used to wait for a hidden
		// or deleted post to leave the feed.
		return new TestEnv.Condition() {
			public boolean holds() {
				return !TestEnv.visibleTexts(activity).toString().contains(text);
			}
		};
	}

	private File image() throws Exception {
		// Writes a 40x30 ARGB PNG at quality 100 to the same cache path on each call, replacing
		// any earlier photo.png.
		File image = new File(context.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return image;
	}

	/** A photo uploaded as the app's UploadTask does: its id. */
	private String photo(JSONObject session) throws Exception {
		// uploadPhoto returns the raw response body; the id is read from its data.photoId.
		String answer = UploadTask.uploadPhoto(image().getPath(), "post", session.getString("access_token"));
		return new JSONObject(answer).getJSONObject("data").getString("photoId");
	}

	private static ListView popupList() {
		// The list is found by R.id.list inside the latest popup window's content, unlike option,
		// which walks down to it.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
	}

	private HashTagActivity hashTag(String tag) {
		// The tag is passed without the # sign.
		return TestEnv.open(HashTagActivity.class, new Intent(context, HashTagActivity.class).putExtra("hashtag", tag));
	}

	/**
	 * Depth first: the root's own text first if it is a TextView, then each child's texts in
	 * order; a view that is not a ViewGroup ends the recursion.
	 */
	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		if (root instanceof TextView) {
			texts.add(((TextView) root).getText().toString());
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
		}
		return texts;
	}

	private static void waitFor(final Activity activity, final String text) throws InterruptedException {
		// The failure message lists everything visible, to show what was there instead; the wait
		// gives up at the 5000 limit.
		assertTrue("not shown: " + text + " in " + TestEnv.visibleTexts(activity), TestEnv.idleUntil(TestEnv.shows(activity, text), 5000));
	}
}
