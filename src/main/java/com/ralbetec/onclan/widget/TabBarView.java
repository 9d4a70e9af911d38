package com.ralbetec.onclan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A bar of icon tabs; an adapter gives each page's icons through IconTabProvider.
 */
public class TabBarView extends LinearLayout {

	public TabBarView(Context context) {
		super(context);
	}

	public TabBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface IconTabProvider {
		public int getPageIconResId(int position);
		public int getPageSelectedIconResId(int position);
	}
}
