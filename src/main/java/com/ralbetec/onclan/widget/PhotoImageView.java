package com.ralbetec.onclan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view of the photo and sticker grids: a square cell as wide as its column.
 */
public class PhotoImageView extends ImageView {

	public PhotoImageView(Context context) {
		super(context);
	}

	public PhotoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
