/*
 * Robolectric tests that drive the app's launch, sign-in, registration, welcome, logout, session
 * and SDK screens by clicking their real views and checking the results against a backend reached
 * through TestEnv. Before each test, setUp takes the application context, starts TestEnv and
 * clears what earlier tests left; tearDown ends TestEnv. The tests share the context field, the
 * Prefs store and the Robolectric shadows, and read started activities, services and broadcasts
 * from those shadows. Work that arrives later is waited for through await, which idles for at most
 * 8000 ms and fails the test when its condition never holds.
 */
package com.ralbetec.onclan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.FacebookActivity;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.Friend;
import com.ralbetec.onclan.fragment.ClansSuggestionFragment;
import com.ralbetec.onclan.fragment.GamersSuggestionFragment;
import com.ralbetec.onclan.fragment.LoginEmailFragment;
import com.ralbetec.onclan.fragment.Register1Fragment;
import com.ralbetec.onclan.fragment.Register2Fragment;
import com.ralbetec.onclan.fragment.UpdateProfileFragment;
import com.ralbetec.onclan.mqtt.ChatService;
import com.rey.material.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import me.alexrs.prefs.lib.Prefs;

import static com.ralbetec.onclan.TestEnv.apiAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 9: launch, sign-in, registration, the welcome flow, logout, session gates and SDK mode. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	/**
	 * Token type under which addGoogleAccount stores the fake Google token. AccountManager keys a
	 * stored token by account and type, so a request for any other type would not find
	 * "google-token-<email>".
	 */
	private static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";

	/**
	 * The Robolectric application, taken again in every setUp. Prefs, AccountManager, DAO access
	 * and the shadows for started services and broadcasts are all reached through it.
	 */
	private Application context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestEnv.start(context);
		// Runs after TestEnv.start in every test, so each test begins from what this reset leaves
		// rather than from the prefs, accounts or screens of the test before it.
		TestEnv.forgetEarlierTests();
	}

	@After
	public void tearDown() throws Exception {
		// Paired with TestEnv.start in setUp. job7 also calls start again part way through, so end
		// has to cope with that second start.
		TestEnv.end();
	}

	@Test
	public void job1_launchRoutesBySession() throws Exception {
		Prefs.with(context).save("accessToken", "old");
		// expireDate is stored in seconds. With the clock at 5,000,000 ms the saved value is 5,000
		// − 60 = 4,940, which is one minute in the past, so the stale token must send the launch
		// to LoginActivity.
		Prefs.with(context).save("expireDate", System.currentTimeMillis() / 1000 - 60);
		assertEquals(LoginActivity.class.getName(), started(launch("")).getComponent().getClassName());

		TestEnv.signIn(context, TestEnv.account("launch"));
		// useAlias is emptied so the await below can see the moment the splash screen writes "no".
		// That write marks the point at which routing is done.
		Prefs.with(context).save("useAlias", "");
		// The query is appended to the app-center URI. The assertions expect only the first of the
		// two request ids, r1, to be handed on as requestId.
		SplashActivity splash = launch("?request_ids=r1,r2");
		await(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "no".equals(Prefs.with(context).getString("useAlias", ""));
			}
		});
		Intent main = started(splash);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("r1", main.getStringExtra("requestId"));
		// Consumes the next started service. Launching with a valid session has to have started
		// ChatService with the start action.
		assertChatStarted("com.ralbetec.onclan.ACTION_START");
	}

	@Test
	public void job2_logInWithUserNameOrEmail() throws Exception {
		String name = "mail" + unique();
		// The account is made straight through the API with a null session, so the login screen
		// meets a user that already exists.
		JSONObject session = TestEnv.api(null, "user/register", "username", name, "password", "secret1", "email", name + "@example.com");
		LoginActivity login = TestEnv.open(LoginActivity.class, null);
		// the answer to a login left before it came opens nothing
		clickRipple(login, R.id.ripple_signin);
		((EditText) login.findViewById(R.id.edit_username)).setText(name);
		((EditText) login.findViewById(R.id.edit_password)).setText("secret1");
		// Back is pressed right after the click, before the login answer can come. This covers the
		// case where a late answer must not start MainActivity.
		login.findViewById(R.id.btn_signin).performClick();
		login.onBackPressed();
		// The condition is TestEnv.NEVER and the result is ignored. The call only gives a pending
		// answer up to 1000 ms to arrive before the test checks that no activity was started.
		TestEnv.idleUntil(TestEnv.NEVER, 1000);
		assertNull(shadowOf(login).getNextStartedActivity());

		// Pressing back left the sign-in form, so it is opened again through its ripple button
		// before the fields are filled.
		clickRipple(login, R.id.ripple_signin);
		final EditText user = (EditText) login.findViewById(R.id.edit_username);
		EditText password = (EditText) login.findViewById(R.id.edit_password);
		user.setText(name);
		password.setText("wrong1");
		login.findViewById(R.id.btn_signin).performClick();
		// The error is set only after the server rejects the password, so the test waits for it.
		// Both fields are expected to carry the same message.
		await(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return user.getError() != null;
			}
		});
		assertEquals("Wrong username or password", user.getError().toString());
		assertEquals("Wrong username or password", password.getError().toString());

		// The email address is accepted as the login id in place of the user name, with the right
		// password this time.
		user.setText(name + "@example.com");
		password.setText("secret1");
		login.findViewById(R.id.btn_signin).performClick();
		awaitFinish(login);
		assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
		assertEquals(session.getString("userId"), Prefs.with(context).getString("userId", ""));
		// A user/info call made with the token that login stored proves that the token is valid
		// and belongs to this user.
		assertEquals(name, TestEnv.api(storedSession(), "user/info", "userId", session.getString("userId")).getString("username"));
		assertFalse(Prefs.with(context).getBoolean("firstLogin", true));
		assertChatStarted("com.ralbetec.onclan.ACTION_START");
	}

	@Test
	public void job3_logInWithFacebook() throws Exception {
		// Accounts matching the fake Facebook id and email are removed first. Then the first
		// Facebook sign-in meets no account, which is why the need_register dialog is expected.
		TestEnv.backend.forgetAccounts("facebookId", FacebookActivity.USER_ID);
		TestEnv.backend.forgetAccounts("email", FacebookActivity.EMAIL);
		LoginActivity login = facebook();
		offerToRegister(login, DialogAction.POSITIVE);
		// Step 1 of registration comes filled from the Facebook profile: the name "samgamer" and
		// the fake Facebook email.
		assertEquals("samgamer", ((EditText) login.findViewById(R.id.edit_username)).getText().toString());
		assertEquals(FacebookActivity.EMAIL, ((EditText) login.findViewById(R.id.edit_email)).getText().toString());
		// A null email keeps the address filled in from Facebook.
		register(login, "sam" + unique(), null);
		String userId = Prefs.with(context).getString("userId", "");

		// The same Facebook identity now matches the account just made, so login goes straight to
		// MainActivity.
		login = facebook();
		awaitFinish(login);
		assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
		assertEquals(userId, Prefs.with(context).getString("userId", ""));
		// The user id is also written to u.dat in the package's cache folder. trim() drops any
		// line end around it.
		assertEquals(userId, read(new FileInputStream(new File(String.format(StorageUtil.CACHED_FOLDER, context.getPackageName()), "u.dat"))).trim());
	}

	@Test
	public void job4_logInWithGoogle() throws Exception {
		String email = "player" + unique() + "@gmail.com";
		// The stored token is "google-token-" plus the email, so each run's address gives a token
		// of its own.
		addGoogleAccount(email);
		LoginActivity login = google(null);
		offerToRegister(login, DialogAction.POSITIVE);
		assertEquals(email, ((EditText) login.findViewById(R.id.edit_email)).getText().toString());
		// A null email keeps the Google address filled in at step 1, and the user/info check below
		// confirms that this address was saved.
		register(login, "goo" + unique(), null);
		String userId = Prefs.with(context).getString("userId", "");
		assertEquals(email, TestEnv.api(storedSession(), "user/info", "userId", userId).getString("email"));

		login = google(null);
		awaitFinish(login);
		assertEquals(MainActivity.class.getName(), started(login).getComponent().getClassName());
		assertEquals(userId, Prefs.with(context).getString("userId", ""));
	}

	@Test
	public void job5_registerInTwoSteps() throws Exception {
		LoginActivity login = TestEnv.open(LoginActivity.class, null);
		clickRipple(login, R.id.ripple_signup);
		String name = "new" + unique();
		// A plus-tagged address checks that such emails pass the form and are stored.
		register(login, name, name + "+games@example.games");

		((EditText) login.findViewById(R.id.edit_display_name)).setText("New Player");
		login.findViewById(R.id.setup_avatar).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(PhotoPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
		File photo = new File(context.getCacheDir(), "picked.jpg");
		OutputStream out = new FileOutputStream(photo);
		// A real 300×300 JPEG is written, so the later decode and upload steps get a readable
		// image.
		Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Answering the picker must start the cropper on the picked path with upload set to false.
		// The upload then waits for Done on step 2.
		shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		ShadowActivity.IntentForResult cropper = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(ImageCropperActivity.class.getName(), cropper.intent.getComponent().getClassName());
		assertEquals(photo.getPath(), cropper.intent.getStringExtra("path"));
		assertFalse(cropper.intent.getBooleanExtra("upload", true));
		shadowOf(login).receiveResult(cropper.intent, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
		// Done sends step 2, display name and avatar, and registration ends on WelcomeActivity
		// instead of MainActivity.
		login.findViewById(R.id.btn_done).performClick();
		awaitFinish(login);

		assertEquals(WelcomeActivity.class.getName(), started(login).getComponent().getClassName());
		JSONObject me = TestEnv.api(storedSession(), "user/info", "userId", Prefs.with(context).getString("userId", ""));
		assertEquals(name, me.getString("username"));
		assertEquals("New Player", me.getString("fullname"));
		// The avatar URL has to point into the test backend, which proves that the cropped photo
		// was uploaded.
		assertTrue(me.getString("avatar"), me.getString("avatar").startsWith(TestEnv.backend.getBaseUrl()));
		assertChatStarted("com.ralbetec.onclan.ACTION_START");
	}

	@Test
	public void job6_welcomeFlowAfterRegistration() throws Exception {
		// Two games are made to look installed. The comment below the list click relies on the
		// welcome screen following these at once.
		for (String game : new String[] {"com.example.kartlegends", "com.example.farmstory"}) {
			PackageInfo installed = new PackageInfo();
			installed.packageName = game;
			installed.applicationInfo = new ApplicationInfo();
			installed.applicationInfo.packageName = installed.packageName;
			shadowOf(context.getPackageManager()).installPackage(installed);
		}
		final JSONObject me = TestEnv.signIn(context, TestEnv.account("welcome"));
		JSONObject gamer = TestEnv.account("gamer");
		JSONObject other = TestEnv.account("other");
		String clanName = "Welcome clan " + unique();
		// A clan owned by another user is created under game g3 with the "open" setting, so this
		// user can join it from the suggestions.
		String clanId = TestEnv.createClan(gamer.getString("access_token"), "g3", clanName, "open");
		WelcomeActivity welcome = TestEnv.open(WelcomeActivity.class, null);

		row(welcome, R.id.list, "Space Tactics").findViewById(R.id.btn_follow).performClick();
		// the installed games (followed at once) are not suggested again
		assertEquals(4, ((AbsListView) welcome.findViewById(R.id.list)).getCount());
		// awaitServer polls user/games until the answer contains each quoted game id, because
		// follows reach the server after the click returns.
		awaitServer(me, "user/games", "\"g4\"", "userId", me.getString("userId"));
		awaitServer(me, "user/games", "\"g2\"", "userId", me.getString("userId"));
		// Each Continue moves the welcome flow one fragment on: games, then gamers, then clans,
		// then the profile.
		menu(welcome, R.id.action_continue);
		assertTrue(shown(welcome) instanceof GamersSuggestionFragment);

		row(welcome, R.id.list, gamer.getString("username")).findViewById(R.id.btn_follow).performClick();
		awaitServer(me, "user/info", "\"followed\":true", "userId", gamer.getString("userId"));
		// Follow-all also has to reach the second suggested gamer, who was never clicked one by
		// one.
		welcome.findViewById(R.id.btn_follow_all).performClick();
		awaitServer(me, "user/info", "\"followed\":true", "userId", other.getString("userId"));
		menu(welcome, R.id.action_continue);
		assertTrue(shown(welcome) instanceof ClansSuggestionFragment);

		row(welcome, R.id.list, clanName).findViewById(R.id.btn_join).performClick();
		awaitServer(me, "user/clans", clanId, "userId", me.getString("userId"));
		menu(welcome, R.id.action_continue);
		assertTrue(shown(welcome) instanceof UpdateProfileFragment);
		File photo = File.createTempFile("welcome", ".jpg");
		// The image is written through the JVM's ImageIO, so it does not depend on Android's
		// bitmap encoder.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		// Avatar and cover go through the same steps. Pick a photo, then open the real
		// ImageCropperActivity on the intent welcome sent, press its Done, and hand its result
		// back to welcome.
		for (int id : new int[] {R.id.avatar, R.id.img_cover}) {
			welcome.findViewById(id).performClick();
			ShadowActivity.IntentForResult picker = shadowOf(welcome).getNextStartedActivityForResult();
			assertEquals(PhotoPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
			shadowOf(welcome).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
			ShadowActivity.IntentForResult crop = shadowOf(welcome).getNextStartedActivityForResult();
			ImageCropperActivity cropper = TestEnv.open(ImageCropperActivity.class, crop.intent);
			cropper.findViewById(R.id.btn_done).performClick();
			// The cropper's result intent is only read after it finishes, so the result passed
			// back to welcome is complete.
			awaitFinish(cropper);
			shadowOf(welcome).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		}
		final JSONObject info = TestEnv.api(me, "user/info", "userId", me.getString("userId"));
		String files = TestEnv.backend.getBaseUrl() + "files/";
		assertTrue(info.getString("avatar").startsWith(files) && info.getString("cover").startsWith(files));
		final NetworkImageView cover = (NetworkImageView) welcome.findViewById(R.id.img_cover);
		// The server already has the cover URL. The view loads it later, so the test waits until
		// the view shows exactly that URL.
		await(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return info.optString("cover").equals(cover.getImageURL());
			}
		});
		menu(welcome, R.id.action_done);
		assertTrue(welcome.isFinishing());
		assertEquals(MainActivity.class.getName(), started(welcome).getComponent().getClassName());
	}

	@Test
	public void job7_logOut() throws Exception {
		JSONObject me = TestEnv.signIn(context, TestEnv.account("leaver"));
		// A friend row and a cached feed file are made first, so the checks after logout have
		// something that must have been cleared.
		DaoManager.getInstance(context).getFriendDao().insert(new Friend(null, "u0", "Someone", ""));
		File cache = new File(String.format(StorageUtil.CACHED_FOLDER, context.getPackageName()));
		StorageUtil.writeToFile(context, StorageUtil.CACHED_FOLDER, "cached", "feed.dat");
		// An empty requestId extra is given so MainActivity has the extra set when it opens.
		MainActivity home = TestEnv.open(MainActivity.class, new Intent().putExtra("requestId", ""));
		home.findViewById(R.id.text_logout).performClick();
		awaitDialog(home, R.string.logout_confirm).getActionButton(DialogAction.POSITIVE).performClick();
		awaitFinish(home);

		assertEquals(LoginActivity.class.getName(), started(home).getComponent().getClassName());
		assertEquals("", Prefs.with(context).getString("accessToken", ""));
		assertEquals(0, DaoManager.getInstance(context).getAllFriends().size());
		assertFalse(cache.exists());
		boolean told = false;
		for (Intent sent : shadowOf(context).getBroadcastIntents()) {
			// Any MESSAGE broadcast with msgtype 5 counts. The |= keeps told true once one is
			// found, and the default 0 means a broadcast without the extra never counts.
			told |= "com.ralbetec.onclan.MESSAGE".equals(sent.getAction()) && sent.getIntExtra("msgtype", 0) == 5;
		}
		assertTrue("ChatService not told to stop", told);
		TestEnv.start(context);
		// Called after TestEnv.start again. The token of the session that logged out must now make
		// user/info answer with errorCode 2.
		assertEquals(2, apiAnswer(me, "user/info", "userId", me.getString("userId")).getInt("errorCode"));
	}

	@Test
	public void job8_expiredSessionAsksToLogInFirst() throws Exception {
		JSONObject me = TestEnv.signIn(context, TestEnv.account("expired"));
		// The stored session is pushed one minute past its expiry, as in job1, while the account
		// itself stays valid.
		Prefs.with(context).save("expireDate", System.currentTimeMillis() / 1000 - 60);
		String id = me.getString("userId");
		// Four ways in: an onclan deep link to a user wall, an explicit userId extra, a backend
		// web link through HandleExternalIntentActivity, and the SDK friend picker.
		Intent[] entries = {
				new Intent(Intent.ACTION_VIEW, Uri.parse("onclan://user?userId=" + id + "&meId=" + id)).setClass(context, UserWallActivity.class),
				new Intent(context, UserWallActivity.class).putExtra("userId", id),
				new Intent(Intent.ACTION_VIEW, Uri.parse(TestEnv.backend.getBaseUrl() + "user/" + id)).setClass(context, HandleExternalIntentActivity.class),
				new Intent(context, FriendPickerActivity.class).putExtra("fromSDK", true).setData(Uri.parse("onclan://friends?meId=" + id))};
		for (Intent entry : entries) {
			// Each activity class is read from the intent's own component, so one loop covers all
			// four ways in.
			Activity activity = TestEnv.open(Class.forName(entry.getComponent().getClassName())
					.asSubclass(Activity.class), entry);
			MaterialDialog dialog = awaitDialog(activity, R.string.login_first);
			dialog.getActionButton(DialogAction.POSITIVE).performClick();
			// entry.toString() is the failure message, so a failing assertion names which way in
			// did not ask to log in first.
			assertEquals(entry.toString(), LoginActivity.class.getName(), started(activity).getComponent().getClassName());
		}
	}

	@Test
	public void job9_sdkModeReturnsTokenAndFriends() throws Exception {
		String email = "sdk" + unique() + "@gmail.com";
		// The account is registered with the same token string that addGoogleAccount then stores,
		// so Google sign-in finds this account instead of offering to register.
		JSONObject me = TestEnv.api(null, "user/register_google", "token", "google-token-" + email, "username", "sdk" + unique(), "password", "secret1");
		addGoogleAccount(email);
		// With fromSDK set, login has to finish with RESULT_OK and the access token in the result,
		// and must start no other screen.
		LoginActivity login = google(new Intent().putExtra("fromSDK", true));
		awaitFinish(login);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(Prefs.with(context).getString("accessToken", "-"), shadowOf(login).getResultIntent().getStringExtra("accessToken"));
		assertEquals(me.getString("userId"), Prefs.with(context).getString("userId", ""));
		assertNull(shadowOf(login).getNextStartedActivity());

		JSONObject friend = TestEnv.account("friend");
		TestEnv.api(storedSession(), "user/follow", "userId", friend.getString("userId"));
		// The local DAO is emptied, so the list the picker shows cannot come from friend rows
		// saved earlier.
		DaoManager.getInstance(context).clearAll();
		Intent sdk = new Intent(context, FriendPickerActivity.class).putExtra("fromSDK", true)
				.setData(Uri.parse("onclan://friends?meId=" + me.getString("userId")));
		FriendPickerActivity picker = TestEnv.open(FriendPickerActivity.class, sdk);
		View cell = row(picker, R.id.list_friend, friend.getString("username"));
		GridView grid = (GridView) picker.findViewById(R.id.list_friend);
		assertEquals(1, grid.getCount());
		// Clicking the only cell selects the friend. Done then returns the selected user ids in
		// the "friends" list.
		grid.performItemClick(cell, 0, grid.getItemIdAtPosition(0));
		assertEquals(friend.getString("username"), ((android.widget.TextView) picker.findViewById(R.id.text_selected)).getText().toString());
		picker.findViewById(R.id.actionbar_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(Arrays.asList(friend.getString("userId")), shadowOf(picker).getResultIntent().getStringArrayListExtra("friends"));
	}

	@Test
	public void formsStopAtTheFirstBadField() throws Exception {
		LoginActivity login = TestEnv.open(LoginActivity.class, null);
		clickRipple(login, R.id.ripple_signup);
		int[] fields = {R.id.edit_username, R.id.edit_email, R.id.edit_password, R.id.edit_confirm_password};
		// Each case holds four field values in the order of fields, then the index of the one
		// field expected to show an error, then that error's string id. For example, "ab" as user
		// name sets the user-name error on field 0 and leaves the other three without one.
		Object[][] cases = {
				{"ab", "ab@example.com", "secret1", "secret1", 0, R.string.user_name_must_greater_than},
				{"abc", "", "secret1", "secret1", 1, R.string.email_not_empty},
				{"abc", "ab@example.com", "12345", "secret1", 2, R.string.password_must_greater_than},
				{"abc", "ab@example.com", "secret1", "12345", 3, R.string.password_must_greater_than},
				{"abc", "ab@example.com", "secret1", "secret2", 3, R.string.confirm_password_not_match},
				{"abc", "ab@example", "secret1", "secret1", 1, R.string.email_format_error}};
		// The backend hit counts are taken before the loop, so the end of the test can prove that
		// no failed form reached register or login.
		int registers = TestEnv.backend.hits("user/register");
		int logins = TestEnv.backend.hits("user/login");
		for (Object[] entry : cases) {
			for (int i = 0; i < fields.length; i++) {
				EditText field = (EditText) login.findViewById(fields[i]);
				field.setText((String) entry[i]);
				// Errors from the case before are cleared, otherwise a leftover error would break
				// the check that only one field has one.
				field.setError(null);
			}
			login.findViewById(R.id.btn_next).performClick();
			for (int i = 0; i < fields.length; i++) {
				CharSequence error = ((EditText) login.findViewById(fields[i])).getError();
				// Every field other than the expected one must have no error, which shows that
				// checking stops at the first bad field. In the confirm "12345" case the length
				// rule is reported on field 3 before the mismatch rule.
				assertEquals(Arrays.toString(entry), i == (Integer) entry[4] ? login.getString((Integer) entry[5]) : null,
						error == null ? null : error.toString());
			}
		}

		login.onBackPressed();
		// Idling runs the back-stack change that back posted, before the sign-in ripple is
		// clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		clickRipple(login, R.id.ripple_signin);
		assertTrue(shown(login) instanceof LoginEmailFragment);
		EditText user = (EditText) login.findViewById(R.id.edit_username);
		EditText password = (EditText) login.findViewById(R.id.edit_password);
		// With both fields empty only the user-name error is set. After "abc" is entered, the next
		// click reports the password.
		login.findViewById(R.id.btn_signin).performClick();
		assertEquals(login.getString(R.string.user_name_must_greater_than), user.getError().toString());
		user.setText("abc");
		login.findViewById(R.id.btn_signin).performClick();
		assertEquals(login.getString(R.string.password_must_greater_than), password.getError().toString());
		assertEquals(registers, TestEnv.backend.hits("user/register"));
		assertEquals(logins, TestEnv.backend.hits("user/login"));
	}

	// ---- helpers

	private SplashActivity launch(String query) {
		// The package's launch intent is given the app-center URI, and the query carries any
		// request ids.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launcher.setData(Uri.parse("https://www.facebook.com/appcenter/onclan" + query));
		return TestEnv.open(SplashActivity.class, launcher);
	}

	private LoginActivity facebook() {
		LoginActivity login = TestEnv.open(LoginActivity.class, null);
		clickRipple(login, R.id.ripple_login_fb);
		// The Facebook click must start FacebookActivity for a result. It is answered at once with
		// RESULT_OK and an empty intent, and the caller waits for what follows.
		ShadowActivity.IntentForResult sent = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), sent.intent.getComponent().getClassName());
		shadowOf(login).receiveResult(sent.intent, Activity.RESULT_OK, new Intent());
		return login;
	}

	private void addGoogleAccount(String email) {
		Account account = new Account(email, "com.google");
		// The account is added through the shadow AccountManager and its token stored under
		// GOOGLE_SCOPE.
		shadowOf(AccountManager.get(context)).addAccount(account);
		AccountManager.get(context).setAuthToken(account, GOOGLE_SCOPE, "google-token-" + email);
	}

	private LoginActivity google(Intent intent) {
		LoginActivity login = TestEnv.open(LoginActivity.class, intent);
		clickRipple(login, R.id.ripple_login_google);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The account chooser must list exactly one entry, the account the test added, and its
		// first item is clicked.
		assertEquals(1, shadowOf(chooser).getItems().length);
		shadowOf(chooser).clickOnItem(0);
		return login;
	}

	private void offerToRegister(Activity login, DialogAction choice) throws Exception {
		awaitDialog(login, R.string.need_register).getActionButton(choice).performClick();
		// Idling runs what the button posted, such as the switch to step 1, before the caller
		// reads the fields.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Fills step 1 of the registration (email only when given) and waits for step 2. */
	private void register(final LoginActivity login, String userName, String email) throws Exception {
		// Step 1 must already be showing. Callers reach here from the sign-up ripple or from the
		// need_register dialog.
		assertTrue(shown(login) instanceof Register1Fragment);
		((EditText) login.findViewById(R.id.edit_username)).setText(userName);
		if (email != null) {
			((EditText) login.findViewById(R.id.edit_email)).setText(email);
		}
		((EditText) login.findViewById(R.id.edit_password)).setText("secret1");
		((EditText) login.findViewById(R.id.edit_confirm_password)).setText("secret1");
		login.findViewById(R.id.btn_next).performClick();
		// Step 2 replaces step 1 only after Next is handled, so the helper waits for it instead of
		// checking once.
		await(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return shown(login) instanceof Register2Fragment;
			}
		});
	}

	private static void clickRipple(Activity activity, int id) {
		((ViewGroup) activity.findViewById(id)).getChildAt(0).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void menu(FragmentActivity activity, int id) {
		// Idling first lets pending work set up the toolbar menu. The assertNotNull then fails
		// with a clear message when the item is missing.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertNotNull(menu.findItem(id));
		menu.performIdentifierAction(id, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static Fragment shown(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The list's row that shows this text, made by the list's own adapter (a row may lie below the screen). */
	private static View row(final Activity activity, final int listId, final String text) throws Exception {
		// The one-element array lets the anonymous condition hand the row back out of the await.
		final View[] found = new View[1];
		await(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				AbsListView list = (AbsListView) activity.findViewById(listId);
				for (int i = 0; i < list.getCount() && found[0] == null; i++) {
					// A null convertView makes the adapter build a fresh row for every position,
					// so rows that are not on screen are searched too. The loop stops at the first
					// match.
					View row = list.getAdapter().getView(i, null, list);
					ArrayList<View> views = new ArrayList<View>();
					row.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
					found[0] = views.isEmpty() ? null : row;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	private static Intent started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Started intents without a component, such as implicit ones, are skipped. The result is
		// null when no explicit intent is left.
		while (intent != null && intent.getComponent() == null) {
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return intent;
	}

	private void assertChatStarted(String action) {
		// Each call consumes one started service, so a second call would read the next one.
		Intent service = shadowOf(context).getNextStartedService();
		assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
		assertEquals(action, service.getAction());
	}

	/** The dialog with this text that the activity shows (screens left by earlier tests may show their own). */
	private static MaterialDialog awaitDialog(final Activity activity, final int content) throws Exception {
		final MaterialDialog[] found = new MaterialDialog[1];
		await(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					// A dialog counts only if it is a showing MaterialDialog whose context leads
					// back to this activity and whose text equals the requested string.
					if (dialog instanceof MaterialDialog && dialog.isShowing() && owner(dialog.getContext()) == activity
							&& ((MaterialDialog) dialog).getContentView().getText().toString().equals(activity.getString(content))) {
						found[0] = (MaterialDialog) dialog;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	private static Context owner(Context context) {
		// Unwraps ContextWrapper layers, such as a theme wrapper, until an Activity or a context
		// that is not a wrapper is reached. This lets a dialog's context be compared with the
		// activity itself.
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	private static void awaitFinish(final Activity activity) throws Exception {
		await(TestEnv.finishes(activity));
	}

	private static void await(TestEnv.Condition condition) throws Exception {
		// Every wait in this class shares this 8000 ms limit and this failure message.
		assertTrue("condition not met in time", TestEnv.idleUntil(condition, 8000));
	}

	private static void awaitServer(JSONObject session, String path, String part, Object... params) throws Exception {
		// backendHas takes the expected text before the path, the reverse of this helper's own
		// order.
		await(TestEnv.backendHas(session, part, path, params));
	}

	private static String unique() {
		// Keeps the last eight digits of nanoTime. For example, 123456789012 becomes "56789012",
		// which gives fresh names across runs.
		return String.valueOf(System.nanoTime() % 100000000);
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies until read returns 0 or −1, then decodes the bytes as UTF-8 and closes the
		// stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	private JSONObject storedSession() throws Exception {
		// Wraps the token saved by the app in the same access_token shape as the sessions TestEnv
		// returns, so TestEnv.api calls can act as the signed-in user.
		return new JSONObject().put("access_token", Prefs.with(context).getString("accessToken", ""));
	}
}
