/*
 * Shows one text tab per page of a ViewPager inside a horizontal scroller and keeps it in step
 * with the pager. setViewPager builds the tabs from the adapter's page titles and registers the
 * inner page listener. On each scroll or selection, that listener moves the TabStrip's underline
 * and scrolls the row so the current tab stays in view. Tab clicks go back to the pager through
 * setCurrentItem. The custom tab layout, even distribution and text colour are read only while
 * tabs are built, so they take effect only if set before setViewPager.
 */
package com.ralbetec.onclan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of text tabs, one per page of a ViewPager, titled by the adapter's page titles,
 * with a coloured line under the selected tab that follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private static final int TITLE_OFFSET_DIPS = 24;
	private static final int TAB_VIEW_PADDING_DIPS = 16;
	private static final int TAB_VIEW_TEXT_SIZE_SP = 12;

	/**
	 * Pixels left before the target tab when scrolling, so part of the previous tab shows.
	 */
	private final int titleOffset;
	/**
	 * Zero means the built-in TextView tab; otherwise this layout is inflated per tab and
	 * tabViewTextViewId names the TextView that gets its title.
	 */
	private int tabViewLayoutId;
	private int tabViewTextViewId;
	private boolean distributeEvenly;
	/**
	 * Null keeps each title's own text colour.
	 */
	private Integer defaultTextColor;

	private ViewPager viewPager;
	private final TabStrip tabStrip;
	private final InternalViewPagerListener pageListener = new InternalViewPagerListener();

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		// Lets the strip stretch to the scroller's width, which the weights of even distribution
		// need to share out.
		setFillViewport(true);
		titleOffset = dp(TITLE_OFFSET_DIPS);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setCustomTabView(int layoutResId, int textViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	/**
	 * Colours cycle by tab index: with two colours tab 0 takes the first, tab 1 the second and tab
	 * 2 the first again.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.indicatorColors = colors;
		tabStrip.invalidate();
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	/**
	 * Colour of the tab titles, as "#rrggbb".
	 */
	public void setDefaultTextColor(String color) {
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		defaultTextColor = Color.parseColor(color);
	}

	/**
	 * Rebuilds every tab on each call; the old pager loses the listener first so it no longer
	 * drives this strip.
	 */
	public void setViewPager(ViewPager viewPager) {
		tabStrip.removeAllViews();
		if (this.viewPager != null) {
			this.viewPager.removeOnPageChangeListener(pageListener);
		}
		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(pageListener);
			populateTabStrip();
			// Places the underline under the current page at once, without waiting for a scroll
			// event.
			tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
		}
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		// The adapter is read without a null check, so the pager needs one before setViewPager.
		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView;
			TextView tabTitleView;
			if (tabViewLayoutId != 0) {
				tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(tabViewTextViewId);
			} else {
				tabTitleView = createDefaultTabView();
				tabView = tabTitleView;
			}

			if (distributeEvenly) {
				// Params of an inflated tab come from inflating against tabStrip, so the cast to
				// LinearLayout params holds; the default TextView has none and gets new ones.
				// Width 0 with weight 1 gives each tab an equal share.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
				if (lp == null) {
					lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
				}
				lp.width = 0;
				lp.weight = 1;
				tabView.setLayoutParams(lp);
			}

			tabTitleView.setText(adapter.getPageTitle(i));
			if (defaultTextColor != null) {
				tabTitleView.setTextColor(defaultTextColor);
			}
			// A final copy so each click listener keeps its own index.
			final int position = i;
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// Marks the tab of the current page so selector-based tab styles can show it.
			tabView.setSelected(i == viewPager.getCurrentItem());
			tabStrip.addView(tabView);
		}
	}

	private TextView createDefaultTabView() {
		TextView textView = new TextView(getContext());
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setAllCaps(true);
		int padding = dp(TAB_VIEW_PADDING_DIPS);
		textView.setPadding(padding, padding, padding, padding);
		return textView;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (viewPager != null) {
			// Brings the current tab back into view when the view is attached again.
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			// positionOffset is in pixels here, the part of the tab the pager has moved past;
			// example: tab left 300 and offset 100 give 300 + 100 - titleOffset.
			int targetScrollX = selectedChild.getLeft() + positionOffset;
			// The first tab at rest scrolls to 0, since subtracting the offset there would scroll
			// to a negative position.
			if (tabIndex > 0 || positionOffset > 0) {
				// Keeps part of the previous tab in sight.
				targetScrollX -= titleOffset;
			}
			scrollTo(targetScrollX, 0);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		/**
		 * Last state the pager reported; onPageSelected reads it.
		 */
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			View selectedTitle = tabStrip.getChildAt(position);
			if (selectedTitle == null) {
				return;
			}
			tabStrip.onViewPagerPageChanged(position, positionOffset);
			// Example: offset 0.25 on a 200 px wide tab scrolls 50 px past that tab's left edge.
			scrollToTab(position, (int) (positionOffset * selectedTitle.getWidth()));
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
		}

		@Override
		public void onPageSelected(int position) {
			// While dragging or settling, onPageScrolled already moves the line and the row, so
			// only an idle selection moves them here.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
			// The selected flag moves on every selection, idle or not.
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				tabStrip.getChildAt(i).setSelected(position == i);
			}
		}
	}

	/**
	 * The row of tabs; it draws a thin bottom border and the selected tab's line.
	 */
	private static class TabStrip extends LinearLayout {

		private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
		private static final int BORDER_COLOR = 0x26000000;

		private final int indicatorThickness;
		private final int borderThickness;
		private final Paint paint = new Paint();
		/**
		 * Package-private so the outer class can replace the array.
		 */
		int[] indicatorColors = { DEFAULT_INDICATOR_COLOR };
		private int selectedPosition;
		private float selectionOffset;

		TabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw by default; this turns it on so the lines get drawn.
			setWillNotDraw(false);
			float density = getResources().getDisplayMetrics().density;
			// 3 dp for the underline and 1 dp for the border, cut to whole pixels.
			indicatorThickness = (int) (3 * density);
			borderThickness = (int) (1 * density);
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			selectedPosition = position;
			selectionOffset = positionOffset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final int height = getHeight();
			final int childCount = getChildCount();
			if (childCount > 0) {
				View selectedTitle = getChildAt(selectedPosition);
				int left = selectedTitle.getLeft();
				int right = selectedTitle.getRight();
				int color = indicatorColors[selectedPosition % indicatorColors.length];

				// Between pages the underline is blended toward the next tab; example: offset 0.5,
				// tab at 0–100 and next at 100–250 give 50–175.
				if (selectionOffset > 0f && selectedPosition < childCount - 1) {
					View nextTitle = getChildAt(selectedPosition + 1);
					left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
					right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
				}
				paint.setColor(color);
				canvas.drawRect(left, height - indicatorThickness, right, height, paint);
			}
			// The border is drawn after the underline, across the full width of the strip.
			paint.setColor(BORDER_COLOR);
			canvas.drawRect(0, height - borderThickness, getWidth(), height, paint);
		}
	}
}
