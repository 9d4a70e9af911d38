package com.ralbetec.onclan.fragment;

import android.widget.AbsListView;

import com.ralbetec.onclan.widget.listener.ScrollTabHolder;

/**
 * A tab page of a wall that reports its scrolling to the ScrollTabHolder set by the wall activity.
 */
public abstract class ScrollTabHolderFragment extends BaseFragment implements ScrollTabHolder {

    protected ScrollTabHolder mScrollTabHolder;

    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        mScrollTabHolder = scrollTabHolder;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
        // The pages are RecyclerViews, so they report through onScrollRecyclerView instead.
    }
}
