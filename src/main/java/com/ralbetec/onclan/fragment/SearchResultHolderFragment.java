/*
 * Hosts four tabbed search-result pages for one query string, each a SearchResultFragment for one
 * category: all, game, people or clan. newInstance stores the query in the arguments,
 * initVariables reads it back, and the inner pager adapter passes it to every page it creates.
 * onCreateView binds the tab strip to the pager so the tabs show the adapter's page titles.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.widget.SlidingTabLayout;

public class SearchResultHolderFragment extends BaseFragment {

	private String query;

	public static SearchResultHolderFragment newInstance(String query) {
		SearchResultHolderFragment fragment = new SearchResultHolderFragment();
		Bundle data = new Bundle();
		data.putString("query", query);
		fragment.setArguments(data);
		return fragment;
	}

	public SearchResultHolderFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void initVariables() {
		// Relies on the "query" argument that newInstance puts in place; a fragment made with the
		// bare constructor has no arguments bundle to read from here.
		query = getArguments().getString("query");
	}

	@Override
	public void loadData() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_search_result_holder,
				container, false);
		ViewPager viewPager = (ViewPager) mParent
				.findViewById(R.id.search_pager);
		SearchPagerAdapter adapter = new SearchPagerAdapter(
				getChildFragmentManager());
		viewPager.setAdapter(adapter);
		// Setting the limit to the page count (4) keeps every tab's fragment alive, so switching
		// tabs does not rebuild them.
		viewPager.setOffscreenPageLimit(adapter.getCount());
		SlidingTabLayout tabStrip = (SlidingTabLayout) mParent
				.findViewById(R.id.search_pager_tabs);
		tabStrip.setDistributeEvenly(true);
		tabStrip.setDefaultTextColor("#ffffff");
		tabStrip.setViewPager(viewPager);
		return mParent;
	}

	private class SearchPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Built when the adapter is constructed, so getString needs the fragment to be attached at
		 * that point; the array length also fixes the page count.
		 */
		private final String[] TITLES = { getString(R.string.all),
				getString(R.string.game), getString(R.string.people),
				getString(R.string.clan) };

		public SearchPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Positions 0 to 2 give all, game and people; any other position, in practice 3, gives
			// clan.
			if (position == 0) {
				fragment = SearchResultFragment.newInstance(query, "all");
			} else if (position == 1) {
				fragment = SearchResultFragment.newInstance(query, "game");
			} else if (position == 2) {
				fragment = SearchResultFragment.newInstance(query, "people");
			} else {
				fragment = SearchResultFragment.newInstance(query, "clan");
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		/**
		 * The pager calls this with the page now shown, and the object is the fragment getItem
		 * made for that position, so the cast holds.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			if (position > 0) {// when not select all tab, call init to load
								// data
				SearchResultFragment fragment = (SearchResultFragment) object;
				fragment.init();
			}
		}
	}
}
