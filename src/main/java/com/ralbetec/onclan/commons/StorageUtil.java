package com.ralbetec.onclan.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the app: APP_FOLDER (pictures, recordings) and GIFT_CODE_FOLDER on external storage,
 * and CACHED_FOLDER, the app's external cache folder, a format string taking the package name.
 */
public class StorageUtil {

	private static final String TAG = StorageUtil.class.getSimpleName();

	public static final String APP_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "OnClan" + File.separator;
	public static final String CACHED_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "Android" + File.separator + "data" + File.separator + "%s" + File.separator + "cache"
			+ File.separator;
	public static final String GIFT_CODE_FOLDER = APP_FOLDER + "GiftCode" + File.separator;

	static {
		new File(APP_FOLDER).mkdirs();
	}

	public static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		return dir.delete();
	}

	/** Writes the bitmap as a JPEG to APP_FOLDER + name and returns its path, or null on failure. */
	public static String writeBitmapToFile(Bitmap bitmap, String name) {
		File file = new File(APP_FOLDER + name);
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + file, e);
			return null;
		}
	}

	/** The folder may still hold the package-name placeholder of CACHED_FOLDER; it is filled here. */
	public static void writeToFile(Context context, String folder, String content, String fileName) {
		writeText(new File(String.format(folder, context.getPackageName()), fileName), content);
	}

	/** Saves text where the user can find it, as fileName.txt. */
	public static void writePlainText(Context context, String folder, String text, String fileName) {
		writeText(new File(String.format(folder, context.getPackageName()), fileName + ".txt"), text);
	}

	/** Returns the file's content, or null when it cannot be read. */
	public static String getStringFromFile(String folder, String fileName) {
		File file = new File(folder, fileName);
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] data = new byte[(int) file.length()];
				int read = 0;
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
				return new String(data, 0, read, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static void writeText(File file, String text) {
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + file, e);
		}
	}
}
