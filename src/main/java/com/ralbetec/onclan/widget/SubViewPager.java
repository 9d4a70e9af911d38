package com.ralbetec.onclan.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager inside a list row: it keeps horizontal drags from the list, and when its height is
 * not fixed it takes the height of its tallest page.
 */
public class SubViewPager extends ViewPager {

	private float downX, downY;

	public SubViewPager(Context context) {
		super(context);
	}

	public SubViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The first pass lets ViewPager add its pages; they are then measured at their own width,
		// a fraction of the pager's.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && getAdapter() != null) {
			int pageWidth = (int) ((getMeasuredWidth() - getPaddingLeft() - getPaddingRight())
					* getAdapter().getPageWidth(getCurrentItem()));
			int childWidthSpec = MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY);
			int height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				height = Math.max(height, child.getMeasuredHeight());
			}
			if (height > 0) {
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
						height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
			}
		}
	}
}
