package com.ralbetec.onclan.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts space between the feed cards: below every card, and above the first.
 */
public class FeedItemDecoration extends RecyclerView.ItemDecoration {

	private final int space;

	public FeedItemDecoration(int space) {
		this.space = space;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.bottom = space;
		if (parent.getChildAdapterPosition(view) == 0) {
			outRect.top = space;
		}
	}
}
