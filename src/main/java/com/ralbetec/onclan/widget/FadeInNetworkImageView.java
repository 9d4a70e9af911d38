/*
 * setImageBitmap wraps each non-null bitmap in a transition from transparent, and onMeasure makes
 * the measured height follow the drawable's aspect ratio. setAdjustImageRatio switches the second
 * part and asks for a new layout, because the ratio only takes effect during measure.
 */
package com.ralbetec.onclan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Volley image view that fades each loaded bitmap in and, unless told otherwise, sizes its height
 * to the bitmap's aspect ratio.
 */
public class FadeInNetworkImageView extends NetworkImageView {

	private static final int FADE_IN_TIME_MS = 250;
	private boolean adjustImageRatio = true;

	public FadeInNetworkImageView(Context context) {
		super(context);
	}

	public FadeInNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FadeInNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdjustImageRatio(boolean adjustImageRatio) {
		this.adjustImageRatio = adjustImageRatio;
		requestLayout();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// A null bitmap clears the image directly, with no transition to run.
		if (bm == null) {
			super.setImageBitmap(null);
			return;
		}
		// A layered drawable takes its intrinsic size from its largest layer, here the bitmap, so
		// onMeasure still sees the bitmap's dimensions.
		TransitionDrawable td = new TransitionDrawable(new Drawable[] {
				new ColorDrawable(Color.TRANSPARENT),
				new BitmapDrawable(getResources(), bm)
		});
		setImageDrawable(td);
		td.startTransition(FADE_IN_TIME_MS);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		// Falls back to the normal measure when the drawable has no positive intrinsic size, which
		// would otherwise divide by zero or give a negative height.
		if (adjustImageRatio && d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Height is width times the bitmap's height over its width, in integer math, and the
			// height spec is not consulted: a 600 px wide view showing a 400×300 bitmap measures
			// 600×450.
			setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
