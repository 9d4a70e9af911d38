/*
 * Lays out a main child and a sliding panel child, and moves the panel with a ViewDragHelper
 * between expanded, collapsed and an optional anchor. onMeasure takes children 0 and 1 and
 * computes mSlideRange, the panel's height less the part that shows when collapsed; onLayout
 * places the panel at getExpandedTop plus mSlideOffset times that range. onInterceptTouchEvent
 * decides whether the drag helper may capture the panel, and the helper's callback keeps
 * mSlideOffset and mSlideState in step and informs the PanelSlideListener. smoothSlideTo moves the
 * panel from code, animated through computeScroll once a layout has happened.
 */
package com.ralbetec.onclan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two-child layout whose second child is a panel that slides up over the first. The slide offset
 * runs from 0 (expanded) to 1 (collapsed, only panelHeight showing); the panel can also rest at
 * the anchor point offset.
 */
public class SlidingUpPanel extends ViewGroup {

	private static final int DEFAULT_PANEL_HEIGHT_DP = 68;
	private static final int DEFAULT_SHADOW_HEIGHT_DP = 4;
	/**
	 * ViewDragHelper.create divides its touch slop by this value, so 0.5 needs twice the usual
	 * movement before a drag starts.
	 */
	private static final float DRAG_SENSITIVITY = 0.5f;

	/**
	 * DRAGGING is set only while the helper reports a drag; the other states follow from the
	 * offset in updateStateFromOffset.
	 */
	private enum SlideState {
		EXPANDED, COLLAPSED, ANCHORED, DRAGGING
	}

	private int mPanelHeight;
	private int mShadowHeight;
	private boolean mOverlayed = false;
	/**
	 * The release logic uses an anchor only when it lies strictly between 0 and 1.
	 */
	private float mAnchorPoint = 0f;
	private boolean mDragViewTouchEvents = false;

	private View mMainView;
	private View mSlideableView;
	private View mDragView;
	private View mScrollableView;
	/**
	 * Index of the child holding mScrollableView; the list rule applies only when that child is
	 * the panel.
	 */
	private int mScrollableChild;

	private SlideState mSlideState = SlideState.COLLAPSED;
	/**
	 * Starts at 1, collapsed, matching the starting mSlideState.
	 */
	private float mSlideOffset = 1f;
	/**
	 * Pixels the panel's top can travel between expanded and collapsed.
	 */
	private int mSlideRange;
	/**
	 * True until the first layout after attach; until then smoothSlideTo sets the offset directly.
	 */
	private boolean mFirstLayout = true;
	/**
	 * Set on ACTION_DOWN away from the handle, or by a sideways or list gesture; it blocks capture
	 * for the rest of that gesture.
	 */
	private boolean mIsUnableToDrag;
	private boolean mTapOnDragView;
	private float mInitialMotionX, mInitialMotionY;

	private final int mTouchSlop;
	private final GradientDrawable mShadowDrawable;
	private final ViewDragHelper mDragHelper;
	private PanelSlideListener mPanelSlideListener;

	public SlidingUpPanel(Context context) {
		this(context, null);
	}

	public SlidingUpPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingUpPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel; example: 4 dp at density 2.625 is 10.5, which
		// becomes 11.
		mPanelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * density + 0.5f);
		mShadowHeight = (int) (DEFAULT_SHADOW_HEIGHT_DP * density + 0.5f);
		// Faint black at the bottom fading to clear at the top; draw paints it just above the
		// panel's top edge.
		mShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				new int[] { 0x20000000, 0x00000000 });
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDragHelper = ViewDragHelper.create(this, DRAG_SENSITIVITY, new DragHelperCallback());
		// Without this a ViewGroup's draw can be skipped, and the shadow added in draw would not
		// be painted.
		setWillNotDraw(false);
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		mPanelSlideListener = listener;
	}

	/**
	 * Height of the panel part that stays in sight when collapsed; 0 hides the panel.
	 */
	public void setPanelHeight(int panelHeight) {
		mPanelHeight = panelHeight;
		requestLayout();
	}

	public void setDefaultShadowHeight(int shadowHeight) {
		mShadowHeight = shadowHeight;
		invalidate();
	}

	/**
	 * Overlayed: the main child runs under the collapsed panel instead of stopping above it.
	 */
	public void setOverlayed(boolean overlayed) {
		mOverlayed = overlayed;
		requestLayout();
	}

	/**
	 * The value is not clamped and does not move the panel.
	 */
	public void setAnchorPoint(float anchorPoint) {
		mAnchorPoint = anchorPoint;
	}

	/**
	 * True lets the drag view keep its own taps; false makes a tap on it open or close the panel.
	 */
	public void setEnableDragViewTouchEvents(boolean enabled) {
		mDragViewTouchEvents = enabled;
	}

	/**
	 * Only touches that start on this view move the panel; without one the whole panel is the
	 * handle.
	 */
	public void setDragView(View dragView) {
		mDragView = dragView;
	}

	/**
	 * scrollableView is a scrolling list inside child number childIndex. While the panel is
	 * expanded it scrolls itself, and it drags the panel down only from its top.
	 */
	public void setScrollableView(View scrollableView, int childIndex) {
		mScrollableView = scrollableView;
		mScrollableChild = childIndex;
	}

	public void collapsePane() {
		smoothSlideTo(1f);
	}

	public void expandPane() {
		smoothSlideTo(0f);
	}

	public void expandPane(float slideOffset) {
		smoothSlideTo(slideOffset);
	}

	public void anchorPane() {
		smoothSlideTo(mAnchorPoint);
	}

	public boolean isExpanded() {
		return mSlideState == SlideState.EXPANDED;
	}

	public boolean isAnchored() {
		return mSlideState == SlideState.ANCHORED;
	}

	private void smoothSlideTo(float slideOffset) {
		if (mSlideableView == null || mFirstLayout) {
			// Before the first layout there is nothing to animate: the layout places the panel.
			mSlideOffset = slideOffset;
			updateStateFromOffset();
			return;
		}
		// Example: expanded top 100, range 500 and offset 0.4 give a target top of 300.
		int top = (int) (getExpandedTop() + slideOffset * mSlideRange);
		// True means motion is left; computeScroll then goes on with it frame by frame.
		if (mDragHelper.smoothSlideViewTo(mSlideableView, mSlideableView.getLeft(), top)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private int getExpandedTop() {
		// Fully expanded, the panel's bottom rests on the bottom padding, so its top is its whole
		// measured height above that.
		return getMeasuredHeight() - getPaddingBottom() - mSlideableView.getMeasuredHeight();
	}

	private void updateStateFromOffset() {
		// Example: 0 is EXPANDED, 1 is COLLAPSED, and any value between, such as 0.3, is ANCHORED,
		// not only the anchor point itself.
		SlideState state = mSlideOffset <= 0f ? SlideState.EXPANDED
				: mSlideOffset >= 1f ? SlideState.COLLAPSED : SlideState.ANCHORED;
		// The listener hears only changes, so settling twice at the same rest point stays silent.
		if (state == mSlideState) {
			return;
		}
		mSlideState = state;
		if (mPanelSlideListener != null && mSlideableView != null) {
			if (state == SlideState.EXPANDED) {
				mPanelSlideListener.onPanelExpanded(mSlideableView);
			} else if (state == SlideState.COLLAPSED) {
				mPanelSlideListener.onPanelCollapsed(mSlideableView);
			} else {
				mPanelSlideListener.onPanelAnchored(mSlideableView);
			}
		}
	}

	private void onPanelDragged(int newTop) {
		// A zero range, when the panel is no taller than mPanelHeight, counts as collapsed so
		// nothing divides by zero; example: top 350, expanded top 100, range 500 give 0.5.
		mSlideOffset = mSlideRange == 0 ? 1f : (float) (newTop - getExpandedTop()) / mSlideRange;
		if (mPanelSlideListener != null) {
			mPanelSlideListener.onPanelSlide(mSlideableView, mSlideOffset);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Makes the next layout place the panel from mSlideOffset rather than keep its current
		// top.
		mFirstLayout = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The sizes are taken whatever the spec modes are.
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);

		// Only the first two children are laid out; any further child is measured but never
		// placed.
		mMainView = getChildAt(0);
		mSlideableView = getChildAt(1);
		int layoutWidth = width - getPaddingLeft() - getPaddingRight();
		int layoutHeight = height - getPaddingTop() - getPaddingBottom();

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int childHeight = layoutHeight;
			// A main child that is not overlayed stops above the collapsed panel.
			if (child == mMainView && !mOverlayed) {
				childHeight -= mPanelHeight;
			}
			int childWidthSpec = lp.width == LayoutParams.WRAP_CONTENT
					? MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.AT_MOST)
					: MeasureSpec.makeMeasureSpec(lp.width == LayoutParams.MATCH_PARENT ? layoutWidth : lp.width, MeasureSpec.EXACTLY);
			int childHeightSpec;
			// The panel may wrap its content up to the layout height or take a fixed height; the
			// main child, and a MATCH_PARENT panel, always get exactly childHeight.
			if (child == mSlideableView && lp.height == LayoutParams.WRAP_CONTENT) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST);
			} else if (child == mSlideableView && lp.height != LayoutParams.MATCH_PARENT) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
			}
			child.measure(childWidthSpec, childHeightSpec);
		}
		if (mSlideableView != null) {
			// Example: a 600 px panel with panelHeight 100 gives a range of 500; a panel shorter
			// than panelHeight gives 0.
			mSlideRange = Math.max(0, mSlideableView.getMeasuredHeight() - mPanelHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		if (mMainView != null) {
			mMainView.layout(left, getPaddingTop(), left + mMainView.getMeasuredWidth(),
					getPaddingTop() + mMainView.getMeasuredHeight());
		}
		if (mSlideableView != null) {
			// A panel being dragged or settling stays where it is.
			int top = mDragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE && !mFirstLayout
					? mSlideableView.getTop() : (int) (getExpandedTop() + mSlideOffset * mSlideRange);
			mSlideableView.layout(left, top, left + mSlideableView.getMeasuredWidth(),
					top + mSlideableView.getMeasuredHeight());
		}
		// From here on smoothSlideTo animates instead of setting the offset.
		mFirstLayout = false;
	}

	@Override
	public void draw(Canvas canvas) {
		// Drawing after the children puts the shadow over the main view, just above the panel.
		super.draw(canvas);
		if (mSlideableView != null && mShadowHeight > 0) {
			int top = mSlideableView.getTop();
			mShadowDrawable.setBounds(mSlideableView.getLeft(), top - mShadowHeight, mSlideableView.getRight(), top);
			mShadowDrawable.draw(canvas);
		}
	}

	@Override
	public void computeScroll() {
		// continueSettling(true) advances the settle one step; invalidating again keeps frames
		// coming until it ends.
		if (mDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private boolean isViewUnder(View view, int x, int y) {
		if (view == null) {
			return false;
		}
		// Screen positions are compared so mDragView may sit at any depth inside the panel; x and
		// y are in this layout's own coordinates.
		int[] viewLocation = new int[2];
		view.getLocationOnScreen(viewLocation);
		int[] parentLocation = new int[2];
		getLocationOnScreen(parentLocation);
		int screenX = parentLocation[0] + x;
		int screenY = parentLocation[1] + y;
		return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth()
				&& screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
	}

	private boolean isDragViewUnder(int x, int y) {
		// With no separate handle the whole panel is the handle.
		return isViewUnder(mDragView != null ? mDragView : mSlideableView, x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		// Once a gesture has been refused, its later events go to the children until the next
		// ACTION_DOWN.
		if (!isEnabled() || mSlideableView == null || (mIsUnableToDrag && action != MotionEvent.ACTION_DOWN)) {
			mDragHelper.cancel();
			return super.onInterceptTouchEvent(ev);
		}
		// Up and cancel end the gesture, so the helper's tracking is cleared.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mDragHelper.cancel();
			return false;
		}
		final float x = ev.getX();
		final float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mInitialMotionX = x;
			mInitialMotionY = y;
			mIsUnableToDrag = !isDragViewUnder((int) x, (int) y);
			// A tap is taken only for a separate drag view whose own touches are turned off.
			mTapOnDragView = !mIsUnableToDrag && mDragView != null && !mDragViewTouchEvents;
			if (mTapOnDragView) {
				// The drag view's taps are the panel's: take the gesture from the start.
				mDragHelper.shouldInterceptTouchEvent(ev);
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			final float adx = Math.abs(x - mInitialMotionX);
			final float dy = y - mInitialMotionY;
			// Example: 20 px across and 5 px down with a slop of 8 is sideways, so the children
			// keep it.
			if (adx > mTouchSlop && adx > Math.abs(dy)) {
				// Sideways gestures belong to the children.
				mDragHelper.cancel();
				mIsUnableToDrag = true;
				return false;
			}
			if (Math.abs(dy) > mTouchSlop && mSlideState == SlideState.EXPANDED && mScrollableView != null
					&& getChildAt(mScrollableChild) == mSlideableView
					&& isViewUnder(mScrollableView, (int) x, (int) y)
					&& (dy < 0 || ViewCompat.canScrollVertically(mScrollableView, -1))) {
				// An expanded panel lets its list scroll, and follows the finger down only from
				// the list's top.
				mIsUnableToDrag = true;
				return false;
			}
			break;
		}
		// The helper captures the panel once movement passes its slop and tryCaptureView agrees.
		return mDragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || mSlideableView == null) {
			return super.onTouchEvent(ev);
		}
		// Every event goes to the helper first; it moves the captured panel.
		mDragHelper.processTouchEvent(ev);
		final float x = ev.getX();
		final float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialMotionX = x;
			mInitialMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
			final float dx = x - mInitialMotionX;
			final float dy = y - mInitialMotionY;
			// A tap is a gesture that stays within the slop radius and ends over the handle;
			// example: slop 8 and a move of 5 by 5 gives 50 < 64.
			if (mTapOnDragView && dx * dx + dy * dy < mTouchSlop * mTouchSlop && isDragViewUnder((int) x, (int) y)) {
				if (mSlideState == SlideState.COLLAPSED) {
					// From collapsed a tap opens to the anchor point, which is 0, fully expanded,
					// unless one was set.
					expandPane(mAnchorPoint);
				} else {
					collapsePane();
				}
			}
			mTapOnDragView = false;
			break;
		}
		// Returning true keeps the later events of the gesture coming here.
		return true;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams && super.checkLayoutParams(p);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	private class DragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// mIsUnableToDrag comes from onInterceptTouchEvent, so refused gestures never capture
			// the panel.
			return !mIsUnableToDrag && child == mSlideableView;
		}

		@Override
		public void onViewDragStateChanged(int state) {
			if (state == ViewDragHelper.STATE_IDLE) {
				// The offset is recomputed from where the panel stopped, so settles started by
				// smoothSlideTo also update the state.
				mSlideOffset = mSlideRange == 0 ? 1f : (float) (mSlideableView.getTop() - getExpandedTop()) / mSlideRange;
				updateStateFromOffset();
			} else if (state == ViewDragHelper.STATE_DRAGGING) {
				mSlideState = SlideState.DRAGGING;
			}
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			onPanelDragged(top);
			invalidate();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// Settles at the nearest rest point: expanded, anchored or collapsed, or follows a fling.
			float target;
			// Example with anchor 0.4 and no fling: offset 0.75 is at least 0.7 and collapses, 0.5
			// is at least 0.2 and anchors, 0.1 expands; a downward fling always collapses and an
			// upward one expands.
			if (mAnchorPoint > 0f && mAnchorPoint < 1f) {
				if (yvel > 0 || (yvel == 0 && mSlideOffset >= (1f + mAnchorPoint) / 2)) {
					target = 1f;
				} else if (yvel == 0 && mSlideOffset >= mAnchorPoint / 2) {
					target = mAnchorPoint;
				} else {
					target = 0f;
				}
			} else {
				// Without an anchor a still release goes to the nearer end, with 0.5 itself
				// expanding.
				target = (yvel > 0 || (yvel == 0 && mSlideOffset > 0.5f)) ? 1f : 0f;
			}
			// The chosen offset is turned back into a top in pixels, as in smoothSlideTo.
			mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), (int) (getExpandedTop() + target * mSlideRange));
			invalidate();
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			// A non-zero range tells the helper vertical drags are possible.
			return mSlideRange;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			int expandedTop = getExpandedTop();
			// Keeps the panel's top between fully expanded and fully collapsed.
			return Math.min(Math.max(top, expandedTop), expandedTop + mSlideRange);
		}
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
		}
	}

	public interface PanelSlideListener {
		public void onPanelSlide(View panel, float slideOffset);
		public void onPanelCollapsed(View panel);
		public void onPanelExpanded(View panel);
		public void onPanelAnchored(View panel);
	}
}
