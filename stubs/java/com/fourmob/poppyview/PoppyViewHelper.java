// Stands in for fourmob's PoppyViewHelper: lays a bar over the top of a RecyclerView that hides while the list scrolls down and returns when it scrolls up.
package com.fourmob.poppyview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PoppyViewHelper {

    private final Activity mActivity;
    private View mPoppyView;
    private boolean mShown = true;

    public PoppyViewHelper(Activity activity) {
        mActivity = activity;
    }

    public View createPoppyViewOnRecyclerView(final RecyclerView recyclerView, int poppyViewResId,
            final RecyclerView.OnScrollListener onScrollListener) {
        // The list is moved into a frame, in its old place, and the bar goes on top of it.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        int index = parent.indexOfChild(recyclerView);
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        parent.removeView(recyclerView);
        FrameLayout frame = new FrameLayout(mActivity);
        parent.addView(frame, index, params);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mPoppyView = LayoutInflater.from(mActivity).inflate(poppyViewResId, frame, false);
        frame.addView(mPoppyView);

        // The first items start below the bar.
        recyclerView.setClipToPadding(false);
        mPoppyView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                if (recyclerView.getPaddingTop() != bottom - top) {
                    recyclerView.setPadding(recyclerView.getPaddingLeft(), bottom - top,
                            recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(rv, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy > 0) {
                    setPoppyViewShown(false);
                } else if (dy < 0) {
                    setPoppyViewShown(true);
                }
                if (onScrollListener != null) {
                    onScrollListener.onScrolled(rv, dx, dy);
                }
            }
        });
        return mPoppyView;
    }

    private void setPoppyViewShown(boolean shown) {
        if (mShown != shown) {
            mShown = shown;
            mPoppyView.animate().translationY(shown ? 0 : -mPoppyView.getHeight()).setDuration(300);
        }
    }
}
