/*
 * Clan events tab whose ScrollTabHolderFragment hooks all have empty bodies, so it sets up
 * nothing, loads nothing and ignores scrolling.
 */
package com.ralbetec.onclan.fragment;

import android.support.v7.widget.RecyclerView;

public class ClanEventFragment extends ScrollTabHolderFragment {

	@Override
	public void initVariables() {
		
	}

	@Override
	public void loadData() {
		
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		
	}

	@Override
	public void onScrollRecyclerView(RecyclerView view, int pagePosition) {
		
	}

}
