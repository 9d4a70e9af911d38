package com.ralbetec.onclan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.ralbetec.onclan.fragment.ChatFragment;
import com.ralbetec.onclan.fragment.ExploreFragment;
import com.ralbetec.onclan.fragment.MoreFragment;
import com.ralbetec.onclan.fragment.NewsFeedFragment;
import com.ralbetec.onclan.fragment.NotificationsFragment;
import com.ralbetec.onclan.fragment.SearchFragment;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * The home screen: feed, explore, chat, notifications and "more" as pages, a search box that shows
 * SearchFragment over them, and a badge with the unread notifications.
 */
public class MainActivity extends BaseActivity implements ObservableScrollViewCallbacks {

	private static final String TAG = MainActivity.class.getSimpleName();

	private static final int[] TAB_IDS = {R.id.tab_feed, R.id.tab_explore, R.id.tab_chat,
			R.id.tab_notifications, R.id.tab_more};

	private ViewPager pager;

	private Toolbar toolbar;

	private EditText searchBox;

	private TextView tabNotifications;

	private ExploreFragment exploreFragment;

	private SearchFragment searchFragment;

	private String requestId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		EventBus.getDefault().register(this);
		requestId = getIntent().getStringExtra("requestId");
		if (!TextUtils.isEmpty(requestId)) {
			Log.i(TAG, "Opened from request " + requestId);
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setOffscreenPageLimit(TAB_IDS.length);
		pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		for (int i = 0; i < TAB_IDS.length; i++) {
			final int position = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pager.getCurrentItem() == position) {
						EventBus.getDefault().post(String.valueOf(position), "ScrollToTop");
					} else {
						pager.setCurrentItem(position);
					}
				}
			});
		}
		tabNotifications = (TextView) findViewById(R.id.tab_notifications);
		selectTab(0);

		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showSearch();
				searchFragment.afterTextChanged(s.toString());
			}
		});
		searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showSearch();
				}
			}
		});
	}

	private void selectTab(int position) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(i == position);
		}
		if (position == 1 && exploreFragment != null) {
			exploreFragment.init();
		}
	}

	private void showSearch() {
		// Typing again while "see all" results are shown goes back to the search list.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		if (searchFragment == null) {
			searchFragment = SearchFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, searchFragment)
					.commitNow();
		}
		findViewById(R.id.container).setVisibility(View.VISIBLE);
	}

	private void hideSearch() {
		// Emptied first: the text watcher still feeds the search list, which is removed next.
		searchBox.setText("");
		searchBox.clearFocus();
		getSupportFragmentManager().beginTransaction().remove(searchFragment).commitNow();
		searchFragment = null;
		findViewById(R.id.container).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else if (searchFragment != null) {
			hideSearch();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_mark_all_read) {
			EventBus.getDefault().post("read", "ReadAllNotifications");
			onUnreadNotifications("0");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Subcriber(tag = "UpdateUnreadNotificationMainActivity")
	private void onUnreadNotifications(String count) {
		String title = getString(R.string.tab_notifications);
		tabNotifications.setText("0".equals(count) ? title : title + " (" + count + ")");
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// Scrolling a list up hides the toolbar, scrolling down brings it back.
		if (scrollState == ScrollState.UP) {
			toolbar.setVisibility(View.GONE);
		} else if (scrollState == ScrollState.DOWN) {
			toolbar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private class MainPagerAdapter extends FragmentPagerAdapter {

		MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			args.putInt("ARG_INITIAL_POSITION", 0);
			switch (position) {
				case 0:
					return NewsFeedFragment.newInstance(args);
				case 1:
					return ExploreFragment.newInstance(args);
				case 2:
					return ChatFragment.newInstance();
				case 3:
					return NotificationsFragment.newInstance(args);
				default:
					return MoreFragment.newInstance(args);
			}
		}

		@Override
		public Object instantiateItem(android.view.ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if (position == 1) {
				exploreFragment = (ExploreFragment) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			return TAB_IDS.length;
		}
	}
}
