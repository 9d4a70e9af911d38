/*
 * Shows the text OnClanUtil.printLongTime gives for the timestamp passed to setTime, and redraws
 * it every minute while the view is attached. setTime parses the timestamp and draws at once;
 * attaching starts a tick that reposts itself, and detaching cancels it.
 */
package com.ralbetec.onclan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralbetec.onclan.commons.OnClanUtil;

/**
 * Shows how long ago a server timestamp was, and refreshes it every minute while on screen.
 */
public class TextChronometer extends TextView {

	private static final long REFRESH_MS = 60 * 1000;
	private long unixTime;
	private boolean timeSet = false;

	/**
	 * Each run redraws and then posts itself again, so a single post keeps the chain going until
	 * removeCallbacks ends it.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			updateText();
			postDelayed(this, REFRESH_MS);
		}
	};

	public TextChronometer(Context context) {
		super(context);
	}

	public TextChronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextChronometer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTime(String timestamp) {
		unixTime = OnClanUtil.getFullUnixTime(timestamp);
		timeSet = true;
		updateText();
	}

	private void updateText() {
		// Until setTime has been called, ticks leave the text as it is.
		if (timeSet) {
			setText(OnClanUtil.printLongTime(getContext(), unixTime));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing any pending tick first means repeated attaches still leave only one chain
		// running.
		removeCallbacks(tick);
		postDelayed(tick, REFRESH_MS);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(tick);
		super.onDetachedFromWindow();
	}
}
