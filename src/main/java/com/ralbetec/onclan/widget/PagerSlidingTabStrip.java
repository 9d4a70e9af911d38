/*
 * Builds one ImageButton tab per adapter page in a horizontal LinearLayout, and draws a faint
 * full-width underline plus an indicator under the current tab. A private page listener,
 * registered by setViewPager, feeds the pager's position and offset into currentPosition and
 * currentPositionOffset; onDraw reads them to slide the indicator, and scrollToChild keeps the tab
 * in view. setViewPager needs a pager that already has an adapter, since notifyDataSetChanged
 * reads its count.
 */
package com.ralbetec.onclan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A scrolling strip of icon tabs for a ViewPager, with a line under the current tab that follows
 * the pager while it scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	public interface DynamicIconTabProvider {
		public String getPageIconUrl(int position);
		public int getPageIconResId(int position);
	}

	private static final int INDICATOR_COLOR = 0xFF666666;
	private static final int UNDERLINE_COLOR = 0x1A000000;

	protected LinearLayout tabsContainer;
	protected ViewPager pager;
	protected int tabCount;
	protected int currentPosition = 0;
	private float currentPositionOffset = 0f;
	/**
	 * Last scroll target asked for, so scrollTo runs only when the target moves.
	 */
	private int lastScrollX = 0;

	private final PageListener pageListener = new PageListener();
	private final Paint rectPaint;
	private final int tabWidth;
	private final int tabPadding;
	private final int indicatorHeight;
	private final int underlineHeight;
	private final int scrollOffset;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFillViewport(true);
		setWillNotDraw(false);

		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);

		// Sizes are given in dp and turned into pixels once, here.
		tabWidth = dp(56);
		tabPadding = dp(10);
		indicatorHeight = dp(3);
		underlineHeight = dp(1);
		scrollOffset = dp(52);

		rectPaint = new Paint();
		rectPaint.setAntiAlias(true);
		rectPaint.setStyle(Paint.Style.FILL);
	}

	private int dp(int value) {
		// applyDimension returns a float and the cast truncates it: 3 dp at density 1.5 gives 4
		// pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// Removing first keeps a repeated setViewPager call with the same pager from registering
		// the listener twice.
		pager.removeOnPageChangeListener(pageListener);
		pager.addOnPageChangeListener(pageListener);
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		tabCount = pager.getAdapter().getCount();
		for (int i = 0; i < tabCount; i++) {
			// Only adapters implementing DynamicIconTabProvider get tabs; for others the container
			// stays empty while tabCount still holds the page count, and the null checks in
			// updateTabStyles, scrollToChild and onDraw cover the missing children.
			if (pager.getAdapter() instanceof DynamicIconTabProvider) {
				addIconTab(i, ((DynamicIconTabProvider) pager.getAdapter()).getPageIconResId(i));
			}
		}
		updateTabStyles();

		// Tab positions are known only after layout, so the scroll to the current page waits for
		// the next global layout and then unregisters itself to run just once.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				currentPosition = pager.getCurrentItem();
				scrollToChild(currentPosition, 0);
			}
		});
	}

	protected void addIconTab(final int position, int resId) {
		ImageButton tab = new ImageButton(getContext());
		tab.setImageResource(resId);
		addTab(position, tab);
	}

	protected void addTab(final int position, View tab) {
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The captured index is the page index, since tabs are added in page order.
				pager.setCurrentItem(position);
			}
		});
		// Every tab gets the same fixed width and fills the strip's height.
		tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(tabWidth, LayoutParams.MATCH_PARENT));
	}

	protected void updateTabStyles() {
		for (int i = 0; i < tabCount; i++) {
			View v = tabsContainer.getChildAt(i);
			if (v == null) {
				continue;
			}
			v.setBackgroundColor(Color.TRANSPARENT);
			v.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
			if (v instanceof ImageView) {
				((ImageView) v).setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}
	}

	protected void scrollToChild(int position, int offset) {
		// Returns when there are no tabs or the index is past the last child.
		if (tabCount == 0 || tabsContainer.getChildAt(position) == null) {
			return;
		}
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		// Except at the very start, the target tab is kept scrollOffset pixels in from the left
		// edge: a tab whose left is 168 px, with scrollOffset 78 px, scrolls the strip to 90.
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The indicator needs a real current tab; in the layout editor or with no tabs nothing
		// more is drawn.
		if (isInEditMode() || tabCount == 0 || tabsContainer.getChildAt(currentPosition) == null) {
			return;
		}
		final int height = getHeight();

		rectPaint.setColor(UNDERLINE_COLOR);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

		// The line slides from the current tab towards the next one as the pager scrolls.
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		View nextTab = tabsContainer.getChildAt(currentPosition + 1);
		if (currentPositionOffset > 0f && nextTab != null) {
			// The edges move linearly towards the next tab: with the current tab's left at 0, the
			// next tab's at 84 and an offset of 0.25, the line's left is 21.
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		rectPaint.setColor(INDICATOR_COLOR);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			currentPosition = position;
			currentPositionOffset = positionOffset;
			View tab = tabsContainer.getChildAt(position);
			if (tab != null) {
				// The scroll target follows the drag in pixels: an offset of 0.5 on an 84 px tab
				// adds 42 to that tab's left.
				scrollToChild(position, (int) (positionOffset * tab.getWidth()));
			}
			// Redraws so onDraw picks up the new position and offset.
			invalidate();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// Once scrolling settles, snaps the strip to the chosen page with no offset.
				scrollToChild(pager.getCurrentItem(), 0);
			}
		}

		@Override
		public void onPageSelected(int position) {
		}
	}
}
