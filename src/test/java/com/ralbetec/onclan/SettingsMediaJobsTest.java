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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.fragment.LocalPhotoFragment;
import com.ralbetec.onclan.fragment.ManageAliasesFragment;
import com.ralbetec.onclan.fragment.UploadedPhotosFragment;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;

import org.json.JSONObject;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 49 to 52, 56 and 57: settings, photo picking and cropping, deep links and the local caches. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMediaJobsTest {

	private Context context;

	private String userName;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestEnv.start(context);
	}

	@Test
	public void appSettingsSaveTheNotificationSwitchesAndKeepTheChatOnesInPrefs() throws Exception {
		signUp();
		SettingsActivity screen = openSettings("AppSettings", R.id.content);
		assertTrue(((CheckBox) screen.findViewById(R.id.cbo_like)).isChecked());
		screen.findViewById(R.id.layout_cbo_like).performClick();
		screen.findViewById(R.id.layout_cbo_vibrate).performClick();
		assertFalse(Prefs.with(context).getBoolean("chatVibrate", true));
		screen.findViewById(R.id.btn_save).performClick();
		waitDialogGone();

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
		screen.findViewById(R.id.text_gender).performClick();
		AlertDialog genders = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(genders).clickOnItem(1);
		screen.findViewById(R.id.btn_save).performClick();
		waitDialogGone();
		assertEquals("Night Owl", Prefs.with(context).getString("displayName", ""));

		SettingsActivity again = openSettings("AccountSettings", R.id.content_container);
		assertEquals("Night Owl", text(again, R.id.text_display_name));
		assertEquals("5550100", text(again, R.id.text_phone));
		assertEquals("female", text(again, R.id.text_gender));
		again.findViewById(R.id.btn_manage_aliases).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ManageAliasesFragment);
	}

	@Test
	public void thePickerReturnsADevicePhotoSeveralOfThemOrAnUploadedOne() throws Exception {
		signUp();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		long older = ContentUris.parseId(addImage("/sdcard/DCIM/older.jpg", 1000));
		long newer = ContentUris.parseId(addImage("/sdcard/DCIM/newer.jpg", 2000));

		PhotoPickerActivity picker = openPicker(false, false);
		GridView grid = waitGrid(picker, LocalPhotoFragment.class, 2);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("/sdcard/DCIM/newer.jpg", OnClanUtil.getRealPathFromURI(context, shadowOf(picker).getResultIntent().getData()));

		picker = openPicker(true, false);
		grid = waitGrid(picker, LocalPhotoFragment.class, 2);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
		viewWithText(picker, context.getString(R.string.select)).performClick();
		assertTrue(picker.isFinishing());
		long[] picked = shadowOf(picker).getResultIntent().getLongArrayExtra("selectedPics");
		Arrays.sort(picked);
		assertArrayEquals(new long[] {older, newer}, picked);

		File file = File.createTempFile("photo", ".jpg");
		JSONObject upload = new JSONObject(UploadTask.uploadPhoto(file.getPath(), "avatar", Prefs.with(context).getString("accessToken", "")));
		picker = openPicker(false, true);
		viewWithText(picker, context.getString(R.string.uploaded_photos)).performClick();
		grid = waitGrid(picker, UploadedPhotosFragment.class, 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(1, shadowOf(picker).getResultCode());
		assertEquals(upload.getJSONObject("data").getString("photoId"), shadowOf(picker).getResultIntent().getStringExtra("photoId"));
		assertEquals(upload.getJSONObject("data").getString("url"), shadowOf(picker).getResultIntent().getStringExtra("photoUrl"));
	}

	@Test
	public void theCropperUploadsTheAvatarAndImageSearchHandsBackACroppedFile() throws Exception {
		String userId = signUp();
		File photo = File.createTempFile("photo", ".jpg");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		Intent intent = new Intent(context, ImageCropperActivity.class).putExtra("path", photo.getPath())
				.putExtra("cropType", "avatar").putExtra("upload", true).putExtra("updateTarget", "user");
		ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, intent).setup().get();
		cropper.findViewById(R.id.btn_done).performClick();
		waitFinishing(cropper);
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		String avatar = Prefs.with(context).getString("userAvatar", "");
		assertTrue(avatar.startsWith(TestEnv.backend.getBaseUrl() + "files/"));
		assertEquals(avatar, userInfo(userId).getString("avatar"));

		ImageSearchActivity search = Robolectric.buildActivity(ImageSearchActivity.class,
				new Intent(context, ImageSearchActivity.class).putExtra("cropType", "cover")).setup().get();
		EditText keyword = (EditText) search.findViewById(R.id.edit_search);
		keyword.setText("farm");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final GridView grid = (GridView) search.findViewById(R.id.grid_photo);
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return grid.getChildCount() == 4;
			}
		}, 5000));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		final ShadowActivity shadowSearch = shadowOf(search);
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return shadowSearch.peekNextStartedActivityForResult() != null;
			}
		}, 5000));
		ShadowActivity.IntentForResult crop = shadowSearch.getNextStartedActivityForResult();
		cropper = Robolectric.buildActivity(ImageCropperActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.btn_done).performClick();
		assertTrue(cropper.isFinishing());
		shadowSearch.receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowSearch.getResultCode());
		String cropped = shadowSearch.getResultIntent().getStringExtra("path");
		assertTrue(cropped.endsWith("cover.jpg"));
		assertTrue(BitmapFactory.decodeFile(cropped).getWidth() > 0);
	}

	private PhotoPickerActivity openPicker(boolean allowMultiple, boolean allowPickUploaded) {
		Intent intent = new Intent(context, PhotoPickerActivity.class).putExtra("allowPickUploaded", allowPickUploaded)
				.putExtra("allowMultiple", allowMultiple).putExtra("cropType", "avatar");
		return Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
	}

	private static GridView waitGrid(PhotoPickerActivity picker, final Class<?> tab, final int count) throws Exception {
		final GridView[] grid = new GridView[1];
		for (Fragment fragment : picker.getSupportFragmentManager().getFragments()) {
			if (tab.isInstance(fragment)) {
				grid[0] = (GridView) fragment.getView().findViewById(R.id.grid_photo);
			}
		}
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return grid[0].getChildCount() == count;
			}
		}, 5000));
		return grid[0];
	}

	private static View viewWithText(Activity activity, String text) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private Uri addImage(String path, long dateAdded) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, path);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
		return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** The device's media store, as far as the app reads it: the images table, queried whole or by id. */
	public static class MediaStoreProvider extends ContentProvider {

		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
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
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public String getType(Uri uri) {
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

	private SettingsActivity openSettings(String setting, final int content) throws Exception {
		Intent intent = new Intent(context, SettingsActivity.class).putExtra("setting", setting);
		final SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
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
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return !dialog.isShowing();
			}
		}, 5000));
	}

	private static void waitFinishing(final Activity activity) throws Exception {
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return activity.isFinishing();
			}
		}, 5000));
	}

	/** The profile that the server keeps, read through the app's own call. */
	private JSONObject userInfo(String userId) throws Exception {
		final JSONObject[] answer = new JSONObject[1];
		NetworkOperator.getInstance().init(context).getUserInfo("", userId, listener(answer), null);
		assertTrue(TestEnv.idleUntil(answered(answer), 5000));
		return answer[0].getJSONObject("data");
	}

	private static Response.Listener<JSONObject> listener(final JSONObject[] answer) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				answer[0] = response;
			}
		};
	}

	private static TestEnv.Condition answered(final JSONObject[] answer) {
		return new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return answer[0] != null;
			}
		};
	}

	/** Registers a new account and keeps its session as the app does after sign-in. */
	private String signUp() throws Exception {
		final JSONObject[] answer = new JSONObject[1];
		userName = "user" + System.nanoTime();
		NetworkOperator.getInstance().init(context).register("", userName, "secret1", "", listener(answer), null);
		assertTrue(TestEnv.idleUntil(answered(answer), 5000));
		JSONObject data = answer[0].getJSONObject("data");
		Prefs.with(context).save("userId", data.getString("userId"));
		Prefs.with(context).save("userName", userName);
		Prefs.with(context).save("accessToken", data.getString("access_token"));
		Prefs.with(context).save("expireDate", data.getLong("expires_in"));
		return data.getString("userId");
	}
}
