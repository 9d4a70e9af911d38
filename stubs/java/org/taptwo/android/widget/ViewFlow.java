// Stands in for taptwo's ViewFlow: a horizontally swiped row of pages taken from a plain Adapter, reporting the page to a FlowIndicator.
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Built on ViewPager here, unlike taptwo's ViewFlow, which is an AdapterView that lays out and
 * scrolls its own pages.
 */
public class ViewFlow extends ViewPager {

    private final SparseArray<View> mPages = new SparseArray<View>();
    private FlowIndicator mIndicator;

    public ViewFlow(Context context) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mIndicator != null) {
                    mIndicator.onSwitched(mPages.get(position), position);
                }
            }
        });
    }

    public void setAdapter(final Adapter adapter) {
        final PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = adapter.getView(position, null, container);
                container.addView(view);
                mPages.put(position, view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
                mPages.remove(position);
            }
        };
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                pagerAdapter.notifyDataSetChanged();
            }
        });
        setAdapter(pagerAdapter);
    }

    public void setFlowIndicator(FlowIndicator flowIndicator) {
        mIndicator = flowIndicator;
        mIndicator.setViewFlow(this);
    }
}
