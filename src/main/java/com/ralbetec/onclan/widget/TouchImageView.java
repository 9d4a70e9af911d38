package com.ralbetec.onclan.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Zoomable photo that tells the photo screens about a single tap with the
 * com.ralbetec.onclan.photo.touch broadcast, so they show or hide their bars.
 */
public class TouchImageView extends ImageViewTouch {

	private static final String ACTION_PHOTO_TOUCH = "com.ralbetec.onclan.photo.touch";

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		getContext().sendBroadcast(new Intent(ACTION_PHOTO_TOUCH));
		return super.onSingleTapConfirmed(e);
	}
}
