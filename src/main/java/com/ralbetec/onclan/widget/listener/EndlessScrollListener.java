/*
 * Triggers paged loading on an AbsListView: onLoadMore fires once the end of the data comes within
 * visibleThreshold items of the last visible row. The loading flag then blocks further calls until
 * totalItemCount grows past previousTotal, which marks the previous page as arrived.
 * Pull-to-refresh is enabled only while the first item is at the top.
 */
package com.ralbetec.onclan.widget.listener;

import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;

public class EndlessScrollListener implements AbsListView.OnScrollListener {

	private int visibleThreshold = 0;
	private int previousTotal = 0;
	private boolean loading = true;
	
	private LoadMoreListener listener;
	private SwipeRefreshLayout swipeRefreshLayout;

	public EndlessScrollListener(LoadMoreListener listener, int visibleThreshold, SwipeRefreshLayout swipeRefreshLayout) {
		this.listener = listener;
		this.visibleThreshold = visibleThreshold;
		this.swipeRefreshLayout = swipeRefreshLayout;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (swipeRefreshLayout != null) {
			if (firstVisibleItem == 0) {
				swipeRefreshLayout.setEnabled(true);
			} else {
				swipeRefreshLayout.setEnabled(false);
			}
		}
		// A list that fits entirely on screen never triggers a load.
		if (visibleItemCount != totalItemCount) {
			// A shrinking count, such as after a refresh, resets the baseline; at 0 the listener
			// waits for fresh data instead of requesting more.
			if (totalItemCount < previousTotal) {
				this.previousTotal = totalItemCount;
				if (totalItemCount == 0) {
					this.loading = true;
				}
			}
			if (loading && totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
			}
			// Example: total 20, visible 5, first 13, threshold 2 gives 15 <= 15, so a load is
			// requested.
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
				if (listener != null) {
					listener.onLoadMore();
				}
				loading = true;
			}
		}
	}

	public interface LoadMoreListener {
		public void onLoadMore();
	}

}
