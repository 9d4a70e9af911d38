package com.ralbetec.onclan.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The comment box of the photo screen: a TokenCompleteTextView for mentions.
 */
public class TagView extends TokenCompleteTextView {

	public TagView(Context context) {
		super(context);
	}

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
