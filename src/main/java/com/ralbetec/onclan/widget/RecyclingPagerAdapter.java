/*
 * Keeps a stack of views from destroyItem; instantiateItem pops the most recent one and passes it
 * to getView as convertView, or null when the stack is empty, then adds whatever getView returns
 * to the container. Each page is identified by its view, which isViewFromObject compares by
 * identity.
 */
package com.ralbetec.onclan.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter that hands the views of destroyed pages back to getView for reuse, like a list
 * adapter's convertView.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {

	/**
	 * Shared by all positions, so getView has to rebind every field of a recycled view.
	 */
	private final List<View> scrapViews = new ArrayList<View>();

	public abstract View getView(int position, View convertView, ViewGroup container);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View convertView = scrapViews.isEmpty() ? null : scrapViews.remove(scrapViews.size() - 1);
		View view = getView(position, convertView, container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		scrapViews.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
