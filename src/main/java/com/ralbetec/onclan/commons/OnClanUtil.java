package com.ralbetec.onclan.commons;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amulyakhare.textdrawable.TextDrawable;
import com.facebook.appevents.AppEventsLogger;
import com.ralbetec.onclan.LoginActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.ShareContentChatActivity;
import com.ralbetec.onclan.model.ImageMessage;
import com.ralbetec.onclan.model.LinkPost;
import com.ralbetec.onclan.model.Post;
import com.ralbetec.onclan.model.TagAndMention;
import com.ralbetec.onclan.widget.AliasOptionsDialog;
import com.ralbetec.onclan.widget.listener.TagClickableSpan;
import com.squareup.picasso.Picasso;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * App-wide helpers: session state, the chat service channel, time formats, images and files,
 * text spans, other apps.
 */
public class OnClanUtil {

	private static final String TAG = OnClanUtil.class.getSimpleName();

	/** Timestamps of the server and of chat messages: UTC ISO-8601 with milliseconds, so they sort as text. */
	private static final String FULL_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	// ---- app, analytics, device

	/** No analytics service is built in: screen views go to the log. */
	public static void sendGAScreenView(OnClanApplication application, String screenName) {
		Log.i(TAG, "screen view: " + screenName);
	}

	public static void sendAppEvent(Context context, String event, AppEventsLogger appEventsLogger) {
		appEventsLogger.logEvent(event);
	}

	public static String getAppVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** "tablet10" (smallest width 720dp and up), "tablet7" (600dp and up) or "phone". */
	public static String detectDeviceType(Activity activity) {
		int smallestWidth = activity.getResources().getConfiguration().smallestScreenWidthDp;
		if (smallestWidth >= 720) {
			return "tablet10";
		} else if (smallestWidth >= 600) {
			return "tablet7";
		}
		return "phone";
	}

	public static String getUserAgent(Context context) {
		return "OnClan/" + getAppVersion(context) + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** An eighth of the app's memory class, in bytes. */
	public static int getCacheSize(Context context) {
		int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		return 1024 * 1024 * memoryClass / 8;
	}

	// ---- session and chat service

	/** VALID while an access token is stored and its expireDate (unix seconds) lies ahead, else EXPIRED. */
	public static int checkAccessTokenStatus(Context context) {
		String accessToken = Prefs.with(context).getString("accessToken", "");
		long expireDate = Prefs.with(context).getLong("expireDate", 0L);
		if (!TextUtils.isEmpty(accessToken) && expireDate > System.currentTimeMillis() / 1000) {
			return AccessTokenStatus.VALID.ordinal();
		}
		return AccessTokenStatus.EXPIRED.ordinal();
	}

	/** The server refused the session: tells the user and opens the login screen on a fresh task. */
	public static void sessionExpired(final Context context) {
		new MaterialDialog.Builder(context).title(R.string.notice).content(R.string.login_first)
				.positiveText(R.string.login).cancelable(false).callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						dialog.dismiss();
						Intent login = new Intent(context, LoginActivity.class);
						login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(login);
					}
				}).show();
	}

	/**
	 * Asks ChatService to act (5 stop, 21 subscribe, 22 unsubscribe, 23 publish): the broadcast
	 * "com.ralbetec.onclan.MESSAGE" with msgtype and arg1..arg3, as the rest of the app sends it.
	 */
	public static void sendMessage(Context context, int msgtype, String arg1, String arg2, String arg3) {
		Intent i = new Intent("com.ralbetec.onclan.MESSAGE");
		Bundle b = new Bundle();
		b.putInt("msgtype", msgtype);
		b.putString("arg1", arg1);
		b.putString("arg2", arg2);
		b.putString("arg3", arg3);
		i.putExtras(b);
		context.sendBroadcast(i);
	}

	public static void askForUseAlias(Context context, String gameId, AliasOptionsDialog.AliasUpdatedListener listener) {
		AliasOptionsDialog aliasOptionsDialog = new AliasOptionsDialog(context, context.getString(R.string.choose_use_alias), true, gameId);
		aliasOptionsDialog.setListener(listener);
		aliasOptionsDialog.show();
	}

	// ---- time

	private static SimpleDateFormat fullTimeFormat() {
		SimpleDateFormat format = new SimpleDateFormat(FULL_TIME_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** The timestamp string of a moment given in milliseconds. */
	public static String parseFullTime(long millis) {
		return fullTimeFormat().format(new Date(millis));
	}

	/** Seconds since the epoch of a timestamp string; 0 when there is none or it cannot be read. */
	public static long getFullUnixTime(String timestamp) {
		if (TextUtils.isEmpty(timestamp)) {
			return 0;
		}
		try {
			return fullTimeFormat().parse(timestamp).getTime() / 1000;
		} catch (ParseException e) {
			Log.w(TAG, "bad timestamp " + timestamp);
			return 0;
		}
	}

	/** Time of a chat item: "HH:mm" today, else with the date (and the year when not this year). */
	public static String printChatTime(long unixSeconds) {
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(unixSeconds * 1000);
		String pattern;
		if (now.get(Calendar.YEAR) != time.get(Calendar.YEAR)) {
			pattern = "d MMM yyyy, HH:mm";
		} else if (now.get(Calendar.DAY_OF_YEAR) != time.get(Calendar.DAY_OF_YEAR)) {
			pattern = "d MMM, HH:mm";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(time.getTime());
	}

	/** Age of a feed item: just now, minutes or hours ago, yesterday, else the date. */
	public static String printLongTime(Context context, long unixSeconds) {
		long diff = System.currentTimeMillis() / 1000 - unixSeconds;
		if (diff < 60) {
			return context.getString(R.string.just_now);
		} else if (diff < 3600) {
			return context.getString(R.string.minutes_ago, diff / 60);
		} else if (diff < 86400) {
			return context.getString(R.string.hours_ago, diff / 3600);
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(unixSeconds * 1000);
		if (yesterday.get(Calendar.YEAR) == time.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)) {
			return context.getString(R.string.yesterday_at,
					new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time.getTime()));
		}
		return printChatTime(unixSeconds);
	}

	/** Length of a voice message in seconds as "m:ss". */
	public static String calculateVoiceLength(long seconds) {
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	// ---- images and files

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/** Turns the bitmap upright as the EXIF orientation of the file at path says. */
	public static Bitmap rotateBitmap(Bitmap bitmap, String path) {
		int degrees;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degrees = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degrees = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degrees = 270;
			} else {
				return bitmap;
			}
		} catch (IOException e) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static Bitmap rotateBitmap(Context context, Bitmap bitmap, Uri uri) {
		String path = getRealPathFromURI(context, uri);
		return path == null ? bitmap : rotateBitmap(bitmap, path);
	}

	public static Bitmap bitmapToGrayscale(Bitmap bitmap) {
		Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
		return gray;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Downloads an image (blocking; call off the main thread) and keeps a copy at APP_FOLDER +
	 * Base64(url). Without a URL, or when the download fails, draws drawText on a coloured circle.
	 */
	public static Bitmap getBitmapFromUrl(Context context, String drawText, String url) {
		if (!TextUtils.isEmpty(url)) {
			try {
				Bitmap bitmap = Picasso.with(context).load(url).get();
				StorageUtil.writeBitmapToFile(bitmap, Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
				return bitmap;
			} catch (IOException e) {
				Log.w(TAG, "cannot load " + url, e);
			}
		}
		int size = convertDPToPixels(context, 64);
		return drawableToBitmap(TextDrawable.builder().beginConfig().width(size).height(size).endConfig()
				.buildRound(drawText.toUpperCase(), ColorGenerator.DEFAULT.getColor(drawText)));
	}

	/** The file path behind a file or MediaStore uri, or null. */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null,
				null, null);
		if (cursor == null) {
			return null;
		}
		try {
			int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			return index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
		} finally {
			cursor.close();
		}
	}

	/** Where the scaled copy of a picked image is written: APP_FOLDER + getFileNameFromMediaStore. */
	public static String getPickedImagePath(Context context, Uri uri) {
		return StorageUtil.APP_FOLDER + getFileNameFromMediaStore(context, uri);
	}

	/** The file name of a picked image, or "IMG_EXTERNAL" when it has no file path. */
	public static String getFileNameFromMediaStore(Context context, Uri uri) {
		String path = getRealPathFromURI(context, uri);
		return TextUtils.isEmpty(path) ? "IMG_EXTERNAL" : getFileNameFromURL(path);
	}

	public static String getFileNameFromURL(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** Saves the image into the public Pictures/OnClan folder through the system's DownloadManager. */
	public static void downloadImage(Context context, String url) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "OnClan/" + getFileNameFromURL(url));
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}

	public static String generateRandomString(Context context) {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// ---- text and views

	public static int convertDPToPixels(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/** The letter drawn in place of a missing avatar: the first letter of the name. */
	public static String getDrawText(String name) {
		String trimmed = name == null ? "" : name.trim();
		return trimmed.isEmpty() ? "" : trimmed.substring(0, trimmed.offsetByCodePoints(0, 1));
	}

	/** A chat text colour such as "ff0000" (no '#'). */
	public static int parseColor(String color) {
		return Color.parseColor("#" + color);
	}

	/** The text with each link (offset, length) styled and opening its normalized URL. */
	public static SpannableString linkSpannable(Context context, String text, List<LinkPost.Link> links) {
		SpannableString string = new SpannableString(text);
		for (LinkPost.Link link : links) {
			int end = link.offset + link.length;
			if (link.offset >= 0 && end <= text.length()) {
				string.setSpan(new TextAppearanceSpan(context, R.style.LinkTextStyle), link.offset, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				string.setSpan(new URLSpan(normalizeUrl(link.link)), link.offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return string;
	}

	/** Adds the hashtags and people tags (offset, length) to the text, styled and clickable. */
	public static SpannableString tagSpannable(Context context, SpannableString string, List<TagAndMention> tags) {
		for (TagAndMention tag : tags) {
			int end = tag.tagOffset + tag.tagLength;
			if (tag.tagOffset >= 0 && end <= string.length()) {
				string.setSpan(new TextAppearanceSpan(context, R.style.StreamTextStyle), tag.tagOffset, end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				string.setSpan(new TagClickableSpan(context, tag), tag.tagOffset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return string;
	}

	/** The people a post is "with", as a JSON array. */
	public static String generateJSONString(List<Post.WithObj> withList) {
		JSONArray array = new JSONArray();
		try {
			for (Post.WithObj with : withList) {
				JSONObject object = new JSONObject();
				object.put("userId", with.userId);
				object.put("userName", with.userName);
				object.put("avatar", with.avatar);
				object.put("aliasId", with.aliasId);
				array.put(object);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array.toString();
	}

	/** Adds "http://" to a link written without a scheme. */
	public static String normalizeUrl(String url) {
		String trimmed = url.trim();
		String lower = trimmed.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://") ? trimmed : "http://" + trimmed;
	}

	public static void copyText(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	// ---- other apps, forwarding

	public static boolean checkAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void launchApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static String getMarketLink(String packageName) {
		return "market://details?id=" + packageName;
	}

	/** The newest last known location of the enabled location providers, or null. */
	public static Location getLastLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	public static void forwardTextMessage(Context context, String text) {
		Intent intent = new Intent(context, ShareContentChatActivity.class);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(intent);
	}

	public static void forwardImageMessage(Context context, ImageMessage message) {
		Intent intent = new Intent(context, ShareContentChatActivity.class);
		intent.putExtra("message", message);
		context.startActivity(intent);
	}

	/** A new image message with the same picture, to be sent again. */
	public static ImageMessage generateImageMessage(ImageMessage message) {
		ImageMessage copy = new ImageMessage();
		copy.setType("image");
		copy.setUrl(message.getUrl());
		copy.setThumb(message.getThumb());
		copy.setAttachmentId(message.getAttachmentId());
		copy.setLocalPath(message.getLocalPath());
		copy.setWidth(message.getWidth());
		copy.setHeight(message.getHeight());
		return copy;
	}

	// ---- accounts

	public static Account[] getAccounts(AccountManager accountManager) {
		return accountManager.getAccountsByType("com.google");
	}

	public static String[] getAccountNames(Account[] accounts) {
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}
}
