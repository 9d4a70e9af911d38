/*
 * Makes a Volley NetworkImageView square by letting the normal measuring run and then copying the
 * measured width into the height.
 */
package com.ralbetec.onclan.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Volley image view whose height always equals its width.
 */
public class SquareImageView extends NetworkImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height spec is ignored, so even a fixed height from the parent yields a square as
		// wide as the view.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
