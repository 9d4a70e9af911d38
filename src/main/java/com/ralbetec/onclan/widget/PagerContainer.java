package com.ralbetec.onclan.widget;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Hosts a ViewPager narrower than itself so the neighbouring pages show at both sides. Touches on
 * those sides are passed to the pager, and the sides are redrawn while it scrolls.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

	// Width of the pager against the container's: game cards are narrower than clan cards.
	private static final float CLAN_PAGE_FRACTION = 0.8f;
	private static final float GAME_PAGE_FRACTION = 0.5f;

	private ViewPager mPager;
	private boolean mNeedsRedraw = false;
	private boolean mIsGameItem = false;
	private PageChangeListener mPageChangeListener;
	private final Point mCenter = new Point();
	private final Point mInitialTouch = new Point();

	public PagerContainer(Context context) {
		super(context);
		init();
	}

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setClipChildren(false);
		// Drawing outside the child's clip needs software layers on older GPUs.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0 && getChildAt(0) instanceof ViewPager) {
			mPager = (ViewPager) getChildAt(0);
		} else {
			mPager = new ViewPager(getContext());
			addView(mPager, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		((LayoutParams) mPager.getLayoutParams()).gravity = Gravity.CENTER;
		mPager.setClipChildren(false);
		mPager.addOnPageChangeListener(this);
	}

	public ViewPager getViewPager() {
		return mPager;
	}

	public void setIsGameItem(boolean isGameItem) {
		if (mIsGameItem != isGameItem) {
			mIsGameItem = isGameItem;
			requestLayout();
		}
	}

	/**
	 * The rows bind again on every scroll, so the last listener given is the one called.
	 */
	public void addPageChangeListener(PageChangeListener listener) {
		mPageChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		mPager.getLayoutParams().width = (int) (width * (mIsGameItem ? GAME_PAGE_FRACTION : CLAN_PAGE_FRACTION));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCenter.x = w / 2;
		mCenter.y = h / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches on the side pages are moved to the pager's centre, so the pager scrolls.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialTouch.x = (int) ev.getX();
			mInitialTouch.y = (int) ev.getY();
			// fall through
		default:
			ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
			break;
		}
		return mPager.dispatchTouchEvent(ev);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mNeedsRedraw) {
			invalidate();
		}
	}

	@Override
	public void onPageSelected(int position) {
		if (mPageChangeListener != null) {
			mPageChangeListener.changed(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
	}

	public interface PageChangeListener {
		public void changed(int position);
	}
}
