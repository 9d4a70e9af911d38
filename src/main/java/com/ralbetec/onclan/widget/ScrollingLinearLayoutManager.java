/*
 * Makes smooth scrolls of a vertical list last a fixed time: smoothScrollToPosition estimates the
 * pixel distance to the target from the first visible row, and the inner scroller scales the time
 * of each step by its share of that distance, so the whole scroll takes about duration
 * milliseconds.
 */
package com.ralbetec.onclan.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Vertical LinearLayoutManager whose smoothScrollToPosition takes the same time, duration
 * milliseconds, however far the target is.
 */
public class ScrollingLinearLayoutManager extends LinearLayoutManager {

	private final int duration;

	public ScrollingLinearLayoutManager(Context context, int duration) {
		super(context, VERTICAL, false);
		this.duration = duration;
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		View firstVisibleChild = recyclerView.getChildAt(0);
		// With no child laid out there is no row to measure, so the call does nothing.
		if (firstVisibleChild == null) {
			return;
		}
		// The distance is estimated from the first visible item's height, since the others are
		// not laid out.
		int currentPosition = recyclerView.getChildAdapterPosition(firstVisibleChild);
		// Example: first visible row at position 2, target 10, rows 100 px high, gives |(2 - 10) *
		// 100| = 800 px.
		int distance = Math.abs((currentPosition - position) * firstVisibleChild.getHeight());
		// When the target is the first visible row itself, the only distance left is how far that
		// row's top sits off its place.
		if (distance == 0) {
			distance = Math.abs(firstVisibleChild.getTop());
		}
		// Held to at least 1 so that calculateTimeForScrolling never divides by zero.
		SmoothScroller smoothScroller = new SmoothScroller(recyclerView.getContext(), Math.max(distance, 1));
		smoothScroller.setTargetPosition(position);
		startSmoothScroll(smoothScroller);
	}

	private class SmoothScroller extends LinearSmoothScroller {

		private final float distance;

		public SmoothScroller(Context context, int distance) {
			super(context);
			this.distance = distance;
		}

		@Override
		public PointF computeScrollVectorForPosition(int targetPosition) {
			return ScrollingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
		}

		@Override
		protected int calculateTimeForScrolling(int dx) {
			// Example: distance 800 and duration 400 give 100 ms for a 200 px step; a step past
			// the whole distance is capped at duration.
			return (int) (duration * Math.min(1f, dx / distance));
		}
	}
}
