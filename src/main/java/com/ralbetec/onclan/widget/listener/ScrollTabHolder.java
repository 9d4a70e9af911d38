/*
 * Contract between a container and its scrolling pages: pages report AbsListView or RecyclerView
 * scroll events tagged with their pagePosition, and adjustScroll asks a page to match a given
 * scroll height.
 */
package com.ralbetec.onclan.widget.listener;

import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;

public interface ScrollTabHolder {

	public void adjustScroll(int scrollHeight);
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);
	public void onScrollRecyclerView(RecyclerView v, int pagePosition);

}
