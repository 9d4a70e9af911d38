/*
 * Exercises the settings screens, the photo picker, the image cropper and image search, web and
 * app links, and the local caches under Robolectric. Each test signs up an account through signUp,
 * which also keeps its username. It then opens screens on built intents through TestEnv and idles
 * the main looper until views, results or backend answers appear. MediaStoreProvider, registered
 * under the media authority, holds an in-memory images table that addImage fills and the picker
 * reads. The helpers below wait for grids, dialogs and finishing activities, and read the server's
 * user profile through the app's NetworkOperator.
 */
package com.ralbetec.onclan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralbetec.onclan.adapter.ConversationAdapter;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.Friend;
import com.ralbetec.onclan.dao.SearchHistory;
import com.ralbetec.onclan.fragment.LocalPhotoFragment;
import com.ralbetec.onclan.fragment.ManageAliasesFragment;
import com.ralbetec.onclan.fragment.UploadedPhotosFragment;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.model.Message;
import com.ralbetec.onclan.model.StickerMessage;
import com.ralbetec.onclan.network.UploadTask;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import me.alexrs.prefs.lib.Prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.ralbetec.onclan.TestEnv.answered;
import static com.ralbetec.onclan.TestEnv.listener;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 49 to 52, 56 and 57: settings, photo picking and cropping, deep links and the local caches. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMediaJobsTest {


	/**
	 * The Robolectric application, set again in setUp; intents, Prefs, DAOs and the content
	 * resolver are reached through it.
	 */
	private Context context;

	/**
	 * Username of the account made by the last signUp; the account settings test compares it with
	 * the shown username.
	 */
	private String userName;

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
	public void appSettingsSaveTheNotificationSwitchesAndKeepTheChatOnesInPrefs() throws Exception {
		signUp();
		// openSettings returns only once the content container is shown, so the checkbox states
		// have been set before they are read.
		SettingsActivity screen = openSettings("AppSettings", R.id.content);
		assertTrue(((CheckBox) screen.findViewById(R.id.cbo_like)).isChecked());
		// Clicks go to the row layouts, which toggle their checkboxes. The vibrate switch is
		// written to Prefs at once, before Save, as the next line asserts.
		screen.findViewById(R.id.layout_cbo_like).performClick();
		screen.findViewById(R.id.layout_cbo_vibrate).performClick();
		assertFalse(Prefs.with(context).getBoolean("chatVibrate", true));
		// waitDialogGone polls the latest dialog until it stops showing, after which the saved
		// values are read back.
		screen.findViewById(R.id.btn_save).performClick();
		waitDialogGone();

		// A fresh screen must come back with like and vibrate unchecked, while comment and sound
		// stay checked.
		SettingsActivity again = openSettings("AppSettings", R.id.content);
		assertFalse(((CheckBox) again.findViewById(R.id.cbo_like)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cbo_comment)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.cbo_vibrate)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cbo_sound)).isChecked());
	}

	@Test
	public void accountSettingsSaveNameGenderAndPhoneAndOpenTheAliases() throws Exception {
		signUp();
		SettingsActivity screen = openSettings("AccountSettings", R.id.content_container);
		assertEquals(userName, text(screen, R.id.text_username));
		((EditText) screen.findViewById(R.id.text_display_name)).setText("Night Owl");
		((EditText) screen.findViewById(R.id.text_phone)).setText("5550100");
		// The gender picker is an AlertDialog list; item 1 must be saved and shown back as
		// "female".
		screen.findViewById(R.id.text_gender).performClick();
		AlertDialog genders = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(genders).clickOnItem(1);
		screen.findViewById(R.id.btn_save).performClick();
		waitDialogGone();
		// Save also copies the display name into Prefs.
		assertEquals("Night Owl", Prefs.with(context).getString("displayName", ""));

		SettingsActivity again = openSettings("AccountSettings", R.id.content_container);
		assertEquals("Night Owl", text(again, R.id.text_display_name));
		assertEquals("5550100", text(again, R.id.text_phone));
		assertEquals("female", text(again, R.id.text_gender));
		// Manage aliases puts ManageAliasesFragment into R.id.container once the looper runs.
		again.findViewById(R.id.btn_manage_aliases).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ManageAliasesFragment);
	}

	@Test
	public void thePickerReturnsTheTappedDevicePhotoOrAnUploadedOne() throws Exception {
		signUp();
		// From here MediaStore queries through the content resolver reach MediaStoreProvider's
		// in-memory table.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// date_added 1000 and 2000; the picker must list the newer image first, so grid child 0 is
		// newer.jpg.
		addImage("/sdcard/DCIM/older.jpg", 1000);
		addImage("/sdcard/DCIM/newer.jpg", 2000);
		PhotoPickerActivity picker = openPicker(false, false);
		GridView grid = waitGrid(picker, LocalPhotoFragment.class, 2);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The result carries a content Uri. getRealPathFromURI resolves it back to the stored
		// _data path, through the provider's by-id query.
		assertEquals("/sdcard/DCIM/newer.jpg", OnClanUtil.getRealPathFromURI(context, shadowOf(picker).getResultIntent().getData()));

		// An empty temp file is uploaded as an avatar, so the Uploaded photos tab shows exactly
		// one cell.
		File file = File.createTempFile("photo", ".jpg");
		JSONObject upload = new JSONObject(UploadTask.uploadPhoto(file.getPath(), "avatar", Prefs.with(context).getString("accessToken", "")));
		picker = openPicker(false, true);
		viewWithText(picker, context.getString(R.string.uploaded_photos)).performClick();
		grid = waitGrid(picker, UploadedPhotosFragment.class, 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// For an uploaded photo the result code is 1, not RESULT_OK (-1), and the extras carry the
		// server's photoId and url.
		assertEquals(1, shadowOf(picker).getResultCode());
		assertEquals(upload.getJSONObject("data").getString("photoId"), shadowOf(picker).getResultIntent().getStringExtra("photoId"));
		assertEquals(upload.getJSONObject("data").getString("url"), shadowOf(picker).getResultIntent().getStringExtra("photoUrl"));
	}

	@Test
	public void theCropperUploadsAUserAvatarAndAClanCoverAndImageSearchHandsBackACroppedFile() throws Exception {
		String userId = signUp();
		File photo = File.createTempFile("photo", ".jpg");
		// A real 300x200 JPEG is written so the cropper has an image to decode.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		Intent intent = new Intent(context, ImageCropperActivity.class).putExtra("path", photo.getPath())
				.putExtra("cropType", "avatar").putExtra("upload", true).putExtra("updateTarget", "user");
		ImageCropperActivity cropper = TestEnv.open(ImageCropperActivity.class, intent);
		cropper.findViewById(R.id.btn_done).performClick();
		// With upload set and updateTarget user, Done must store the uploaded url as userAvatar in
		// Prefs and on the server's profile.
		waitFinishing(cropper);
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		String avatar = Prefs.with(context).getString("userAvatar", "");
		assertTrue(avatar.startsWith(TestEnv.backend.getBaseUrl() + "files/"));
		assertEquals(avatar, userInfo(userId).getString("avatar"));
		String clanId = TestEnv.createClan(Prefs.with(context).getString("accessToken", ""), "g1", "Night Riders", "open");
		// The same intent, copied with cropType cover, updateTarget clan and the clanId, must set
		// the clan's cover; getClanInfo confirms it.
		cropper = TestEnv.open(ImageCropperActivity.class, new Intent(intent).putExtra("cropType", "cover")
				.putExtra("updateTarget", "clan").putExtra("clanId", clanId));
		cropper.findViewById(R.id.btn_done).performClick();
		waitFinishing(cropper);
		JSONObject[] clan = new JSONObject[1];
		// listener and answered share the one-element array, whose slot is read once answered
		// holds.
		NetworkOperator.getInstance().init(context).getClanInfo("", clanId, listener(clan), null);
		assertTrue(TestEnv.idleUntil(answered(clan), 5000));
		assertTrue(clan[0].getJSONObject("data").getString("cover").startsWith(TestEnv.backend.getBaseUrl() + "files/"));

		ImageSearchActivity search = TestEnv.open(ImageSearchActivity.class,
				new Intent(context, ImageSearchActivity.class).putExtra("cropType", "cover"));
		EditText keyword = (EditText) search.findViewById(R.id.edit_search);
		keyword.setText("farm");
		// The search runs through the editor action, as the keyboard's search key sends it.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		GridView grid = (GridView) search.findViewById(R.id.grid_photo);
		// Four cells are expected for "farm". Tapping the first must start the cropper for a
		// result, polled with peek so the intent stays queued for the get below.
		waitChildren(grid, 4);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		final ShadowActivity shadowSearch = shadowOf(search);
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return shadowSearch.peekNextStartedActivityForResult() != null;
			}
		}, 5000));
		ShadowActivity.IntentForResult crop = shadowSearch.getNextStartedActivityForResult();
		// Robolectric records the cropper start instead of running it. The cropper is opened on
		// the recorded intent, and its result is fed back to the search screen with receiveResult.
		cropper = TestEnv.open(ImageCropperActivity.class, crop.intent);
		cropper.findViewById(R.id.btn_done).performClick();
		assertTrue(cropper.isFinishing());
		shadowSearch.receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowSearch.getResultCode());
		// Without upload the cropper hands back a local file ending in cover.jpg, which must
		// decode to a bitmap with a width.
		String cropped = shadowSearch.getResultIntent().getStringExtra("path");
		assertTrue(cropped.endsWith("cover.jpg"));
		assertTrue(BitmapFactory.decodeFile(cropped).getWidth() > 0);
	}

	@Test
	public void aWebLinkOpensTheScreenOfItsAppLinkAndWallsOpenFromLinksDirectly() throws Exception {
		String userId = signUp();
		// Web URLs on the backend host map game/ to GameWallActivity with gameId and user/ to
		// UserWallActivity with userId; an unknown game id starts nothing.
		Intent wall = followWebLink(TestEnv.backend.getBaseUrl() + "game/g3");
		assertEquals(GameWallActivity.class.getName(), wall.getComponent().getClassName());
		assertEquals("g3", wall.getStringExtra("gameId"));
		wall = followWebLink(TestEnv.backend.getBaseUrl() + "user/" + userId);
		assertEquals(UserWallActivity.class.getName(), wall.getComponent().getClassName());
		assertEquals(userId, wall.getStringExtra("userId"));
		assertEquals(null, followWebLink(TestEnv.backend.getBaseUrl() + "game/nothing"));

		assertEquals("Farm Story", gameWallTitle(Uri.parse("onclan://game?gameId=g3&userId=" + userId)));
		assertEquals("Kart Legends", gameWallTitle(Uri.parse(TestEnv.backend.getBaseUrl() + "game/g2")));
	}

	/** Opens the web link as the browser hands it to the app; returns the screen it went on to, or null. */
	private Intent followWebLink(String url) throws Exception {
		HandleExternalIntentActivity handler = TestEnv.open(HandleExternalIntentActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		// After the handler finishes, the intent it started is read; getNextStartedActivity gives
		// null when it started none.
		waitFinishing(handler);
		return shadowOf(handler).getNextStartedActivity();
	}

	private String gameWallTitle(Uri link) throws Exception {
		// The tab bar being shown marks the wall as loaded before its game name is read.
		final GameWallActivity wall = TestEnv.open(GameWallActivity.class, new Intent(Intent.ACTION_VIEW, link));
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return wall.findViewById(R.id.tabs).isShown();
			}
		}, 5000));
		return text(wall, R.id.text_game_name);
	}

	@Test
	public void stickerUrlsComeFromTheEmojiStoreOnceFetchedAndSigningOutWipesTheAccountsCaches() throws Exception {
		String userId = signUp();
		// A RecyclerView parent with a layout manager lets the adapter create view holders outside
		// any screen.
		RecyclerView list = new RecyclerView(TestEnv.open(BaseActivity.class, null));
		list.setLayoutManager(new LinearLayoutManager(context));
		// Two sending stickers. Binding the first must fetch the emoji list into the Emoji.db
		// store, so binding the second finds its url there.
		ConversationAdapter adapter = new ConversationAdapter(new ArrayList<Object>(Arrays.asList(sticker("s1e2"), sticker("s1e3"))));
		int asked = TestEnv.backend.hits("sticker/emojis");
		adapter.onBindViewHolder(adapter.onCreateViewHolder(list, adapter.getItemViewType(0)), 0);
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return emojiUrl("s1e3") != null;
			}
		}, 5000));
		adapter.onBindViewHolder(adapter.onCreateViewHolder(list, adapter.getItemViewType(1)), 1);
		// NEVER with 300 only idles for that span, giving a second fetch time to show up; exactly
		// one sticker/emojis request must have been made.
		TestEnv.idleUntil(TestEnv.NEVER, 300);
		assertEquals(asked + 1, TestEnv.backend.hits("sticker/emojis"));
		assertEquals(TestEnv.backend.getBaseUrl() + "img/s1e3.png", emojiUrl("s1e3"));

		// A friend, a search history row and a cached u.dat file are seeded so the sign-out below
		// can be shown to remove them.
		DaoManager.getInstance(context).getFriendDao().insert(new Friend(null, "u9", "A friend", ""));
		DaoManager.getInstance(context).getSearchHistoryDao().insert(new SearchHistory(null, "g1", "Dragon Quest Arena", "", "game", "", ""));
		StorageUtil.writeToFile(context, StorageUtil.CACHED_FOLDER, userId, "u.dat");
		File session = new File(String.format(StorageUtil.CACHED_FOLDER, context.getPackageName()), "u.dat");
		assertTrue(session.exists());
		// A user link whose meId differs from the signed-in user raises a dialog. Confirming must
		// start LoginActivity, clear userId in Prefs, empty both DAO tables and delete u.dat.
		UserWallActivity wall = TestEnv.open(UserWallActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("onclan://user?userId=" + userId + "&meId=someone-else")));
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		waitFinishing(wall);
		assertEquals(LoginActivity.class.getName(), shadowOf(wall).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", Prefs.with(context).getString("userId", ""));
		assertEquals(0, DaoManager.getInstance(context).getFriendDao().count());
		assertEquals(0, DaoManager.getInstance(context).getSearchHistoryDao().count());
		assertFalse(session.exists());
	}

	private static StickerMessage sticker(String emojiId) {
		// Marked as sent by the current user and still in the sending state.
		StickerMessage message = new StickerMessage(emojiId);
		message.setByMe(true);
		message.setStatus(Message.STATUS_SENDING);
		return message;
	}

	private String emojiUrl(String emojiId) {
		// Reads the stored url for an emoji id. A failing read becomes null, which the wait above
		// treats as not fetched yet.
		try {
			return DBFactory.open(context, "Emoji.db").get(emojiId);
		} catch (SnappydbException e) {
			return null;
		}
	}

	@Test
	public void severalPhotosCountTheChecksAndUncheckingAllEndsTheSelection() throws Exception {
		signUp();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		addImage("/sdcard/DCIM/a.jpg", 1000);
		// The newest row id is kept because the multi-select result returns row ids; the newer
		// image sits at position 0.
		long newest = ContentUris.parseId(addImage("/sdcard/DCIM/b.jpg", 2000));
		PhotoPickerActivity picker = openPicker(true, false);
		GridView grid = waitGrid(picker, LocalPhotoFragment.class, 2);
		// Checking both shows a count of 2 and unchecking one shows 1. Unchecking the last ends
		// the selection, so the select text is no longer visible.
		grid.performItemClick(grid.getChildAt(0), 0, newest);
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestEnv.visibleTexts(picker).contains("2"));
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(TestEnv.visibleTexts(picker).contains("1"));
		grid.performItemClick(grid.getChildAt(0), 0, newest);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(TestEnv.visibleTexts(picker).contains(context.getString(R.string.select)));

		// Checking the newest again and pressing select must return its id alone in selectedPics.
		grid.performItemClick(grid.getChildAt(0), 0, newest);
		viewWithText(picker, context.getString(R.string.select)).performClick();
		assertArrayEquals(new long[] {newest}, shadowOf(picker).getResultIntent().getLongArrayExtra("selectedPics"));
	}

	@Test
	public void imageSearchPagesByEightAndTheCropperKeepsTheCoverRatio() throws Exception {
		signUp();
		ImageSearchActivity search = TestEnv.open(ImageSearchActivity.class,
				new Intent(context, ImageSearchActivity.class).putExtra("cropType", "cover"));
		EditText keyword = (EditText) search.findViewById(R.id.edit_search);
		// "a" is expected to yield 13 results: 8 cells on page 1 and 5 on page 2.
		keyword.setText("a");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitChildren((GridView) search.findViewById(R.id.grid_photo), 8);
		search.findViewById(R.id.btn_next).performClick();
		waitChildren((GridView) search.findViewById(R.id.grid_photo), 5);
		assertEquals("Page 2", text(search, R.id.text_page));
		search.findViewById(R.id.btn_prev).performClick();
		waitChildren((GridView) search.findViewById(R.id.grid_photo), 8);
		// A second prev on page 1 must leave the label at "Page 1".
		search.findViewById(R.id.btn_prev).performClick();
		assertEquals("Page 1", text(search, R.id.text_page));

		File photo = File.createTempFile("photo", ".jpg");
		// A square 400x400 source must come back at the cover's 20:12 width-to-height ratio, about
		// 1.667, within 0.05.
		ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ImageCropperActivity cropper = TestEnv.open(ImageCropperActivity.class, new Intent(context, ImageCropperActivity.class)
				.putExtra("path", photo.getPath()).putExtra("cropType", "cover"));
		cropper.findViewById(R.id.btn_done).performClick();
		Bitmap cover = BitmapFactory.decodeFile(shadowOf(cropper).getResultIntent().getStringExtra("path"));
		assertEquals(20 / 12.0, cover.getWidth() / (double) cover.getHeight(), 0.05);
	}

	private static void waitChildren(final GridView grid, final int count) throws Exception {
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// getChildCount counts laid-out cells, not adapter items, so the grid must also be
				// shown.
				return grid.isShown() && grid.getChildCount() == count;
			}
		}, 5000));
	}

	/**
	 * cropType avatar is set on every picker opened here; the flags choose multi-select and
	 * whether the Uploaded photos tab is offered.
	 */
	private PhotoPickerActivity openPicker(boolean allowMultiple, boolean allowPickUploaded) {
		Intent intent = new Intent(context, PhotoPickerActivity.class).putExtra("allowPickUploaded", allowPickUploaded)
				.putExtra("allowMultiple", allowMultiple).putExtra("cropType", "avatar");
		return TestEnv.open(PhotoPickerActivity.class, intent);
	}

	private static GridView waitGrid(PhotoPickerActivity picker, Class<? extends Fragment> tab, final int count) throws Exception {
		// The tab's fragment is found through TestEnv, and its grid is awaited until it holds
		// count children.
		final GridView grid = (GridView) TestEnv.fragment(picker, tab).getView().findViewById(R.id.grid_photo);
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return grid.getChildCount() == count;
			}
		}, 5000));
		return grid;
	}

	private static View viewWithText(Activity activity, String text) {
		// Idling first lets pending work add the views. The first match is returned, and
		// found.get(0) throws IndexOutOfBoundsException when none matches.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private Uri addImage(String path, long dateAdded) {
		// The insert reaches MediaStoreProvider once it is registered; the returned Uri is the
		// table Uri with the new row's _id appended.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, path);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
		return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** The device's media store, as far as the app reads it: the images table, queried whole or by id. */
	public static class MediaStoreProvider extends ContentProvider {

		/**
		 * An in-memory database created in onCreate; its rows last as long as this provider
		 * instance.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Column names match the MediaStore keys addImage writes: _data, mime_type and
			// date_added.
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT, date_added INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (uri.getPathSegments().size() == 4) {
				return db.query("images", projection, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null);
			}
			return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// db.insert returns the new row id, or -1 on failure, and that value is appended to
			// the insert Uri either way.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri is reported as JPEG.
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Opens the screen for the named setting and waits until the given container id is shown.
	 */
	private SettingsActivity openSettings(String setting, final int content) throws Exception {
		Intent intent = new Intent(context, SettingsActivity.class).putExtra("setting", setting);
		final SettingsActivity screen = TestEnv.open(SettingsActivity.class, intent);
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return screen.findViewById(content).isShown();
			}
		}, 5000));
		return screen;
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void waitDialogGone() throws Exception {
		// Takes the latest dialog at call time, so it must be called after the action that shows
		// the dialog.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return !dialog.isShowing();
			}
		}, 5000));
	}

	private static void waitFinishing(final Activity activity) throws Exception {
		assertTrue(TestEnv.idleUntil(TestEnv.finishes(activity), 5000));
	}

	/** The profile that the server keeps, read through the app's own call. */
	private JSONObject userInfo(String userId) throws Exception {
		final JSONObject[] answer = new JSONObject[1];
		// The app's own call is made with an empty first argument; the answer's data object is
		// returned.
		NetworkOperator.getInstance().init(context).getUserInfo("", userId, listener(answer), null);
		assertTrue(TestEnv.idleUntil(answered(answer), 5000));
		return answer[0].getJSONObject("data");
	}


	/** Registers a new account and keeps its session as the app does after sign-in. */
	private String signUp() throws Exception {
		// The session's username is kept in userName and its userId returned for the test's own
		// checks.
		JSONObject session = TestEnv.signIn(context, TestEnv.account("user"));
		userName = session.getString("username");
		return session.getString("userId");
	}
}
