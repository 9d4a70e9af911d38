/*
 * Tab strip whose tabs are images. Each data change rebuilds one ImageView tab per pager page,
 * loading the image from a URL with Picasso or falling back to a resource id. The pages are read
 * only if the adapter implements DynamicIconTabProvider; otherwise tabCount is set but no tabs are
 * added.
 */
package com.ralbetec.onclan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class DynamicIconTabPageIndicator extends PagerSlidingTabStrip {
	
	public DynamicIconTabPageIndicator(Context context) {
		super(context);
	}
	
	public DynamicIconTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DynamicIconTabPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void notifyDataSetChanged() {

		tabsContainer.removeAllViews();
		tabCount = pager.getAdapter().getCount();

		for (int i = 0; i < tabCount; i++) {
			if(pager.getAdapter() instanceof DynamicIconTabProvider) {
				String iconUrl = ((DynamicIconTabProvider) pager.getAdapter()).getPageIconUrl(i);
				if(TextUtils.isEmpty(iconUrl)) {
					addIconTab(i, ((DynamicIconTabProvider) pager.getAdapter()).getPageIconResId(i));
				} else {
					addIconTab(i, iconUrl);
				}
			}
		}
		updateTabStyles();
		
		// Scrolling waits for the next layout pass so tab widths are known. The listener removes
		// itself first so it runs once per rebuild, and it uses the pre-16 method name on older
		// devices.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						if(Build.VERSION.SDK_INT < 16) {
							getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
						currentPosition = pager.getCurrentItem();
						scrollToChild(currentPosition, 0);
					}
				});
		
	}
	
	private void addIconTab(final int position, String iconUrl) {

		ImageView tab = new ImageView(getContext());
		// Picasso loads the image asynchronously, so the tab is added empty and filled in later.
		Picasso.with(getContext()).load(iconUrl).into(tab);
		addTab(position, tab);

	}
}
