/*
 * Builds rey material SnackBars for an activity in three styles: single-line text, text wrapped to
 * at most three lines, and wrapped text with a retry action. The int overloads resolve a string
 * resource through the activity and hand the text to the String forms. Every bar is set to be
 * removed when dismissed.
 */
package com.ralbetec.onclan.commons;

import android.app.Activity;

import com.ralbetec.onclan.R;
import com.rey.material.widget.SnackBar;

/** Shows short messages at the bottom of an activity (rey material SnackBar). */
public class SnackBarManager {

	/**
	 * Display time in milliseconds for bars without an action, passed to duration().
	 */
	private static final long DURATION = 3000;
	/**
	 * Bars carrying the retry action stay twice as long, 6000 ms, leaving time to tap it.
	 */
	private static final long ACTION_DURATION = 6000;

	public static void show(Activity activity, String text) {
		SnackBar.make(activity).text(text).singleLine(true).duration(DURATION).removeOnDismiss(true).show(activity);
	}

	public static void show(Activity activity, int resId) {
		show(activity, activity.getString(resId));
	}

	public static void showMultiLine(Activity activity, String text) {
		SnackBar.make(activity).text(text).singleLine(false).maxLines(3).duration(DURATION).removeOnDismiss(true)
				.show(activity);
	}

	public static void showMultiLine(Activity activity, int resId) {
		showMultiLine(activity, activity.getString(resId));
	}

	/** Offers "retry" (the listener) next to the text. */
	public static void showWithAction(Activity activity, String text, SnackBar.OnActionClickListener listener) {
		// Uses ACTION_DURATION rather than DURATION, and the action label always comes from
		// R.string.retry, whatever the listener does.
		SnackBar.make(activity).text(text).singleLine(false).maxLines(3).actionText(R.string.retry)
				.actionClickListener(listener).duration(ACTION_DURATION).removeOnDismiss(true).show(activity);
	}
}
