/*
 * Builds, in code, a stack of views over one RecyclerView: a SwipeRefreshLayout holding the list,
 * a centred progress spinner, a single floating button, a floating menu layout, and optionally a
 * bar inflated by initPoppyView. The list's scroll listener drives load-more through
 * processOnMore, hides or shows the bar, and forwards to any outside scroll listener. The adapter
 * data observer ends refresh, progress and load-more whenever the data changes. updateFabs shows
 * at most one of the two floating buttons, and the menu items must be set before initFABMenu
 * builds the menu.
 */
package com.ralbetec.onclan.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.github.clans.fab.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.ralbetec.onclan.R;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

import java.util.ArrayList;
import java.util.List;

/**
 * A pull-to-refresh RecyclerView with a progress spinner until its data arrives, load-more near the
 * end of the list, an optional bar over its top, and either a single floating button or a floating
 * button that opens a menu of up to three items.
 */
public class SuperbRecyclerView extends FrameLayout {

	private SwipeRefreshLayout mSwipeToRefresh;
	private ObservableRecyclerView mRecyclerView;
	private ProgressBar mProgress;
	private FloatingActionButton mFab;
	private RapidFloatingActionLayout mFabMenuLayout;
	private RapidFloatingActionButton mFabMenu;
	private RapidFloatingActionHelper mFabMenuHelper;
	private View mPoppyView;
	/**
	 * Matches the bar's starting place, in sight.
	 */
	private boolean mPoppyShown = true;

	private boolean mIsFabMenu = false;
	private boolean mDisplayFab = true;
	/**
	 * Three slots of {drawable, string}; empty slots are left out of the menu.
	 */
	private final int[][] mFabItems = new int[3][];
	private FABItemClickListener mFabItemClickListener;

	private RecyclerView.Adapter mAdapter;
	private RecyclerView.OnScrollListener mExternalOnScrollListener;
	private OnMoreListener mOnMoreListener;
	/**
	 * How close to the end, in items, the last visible row must come to ask for more.
	 */
	private int mItemLeftMoreToLoad;
	/**
	 * Blocks further onMoreAsked calls until the data changes or setupMoreListener runs.
	 */
	private boolean isLoadingMore = false;

	/**
	 * Every kind of data change runs the same update.
	 */
	private final RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			update();
		}

		@Override
		public void onItemRangeChanged(int positionStart, int itemCount) {
			update();
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			update();
		}

		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			update();
		}

		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
			update();
		}
	};

	public SuperbRecyclerView(Context context) {
		super(context);
		initView();
	}

	public SuperbRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SuperbRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private void initView() {
		Context context = getContext();

		mRecyclerView = new ObservableRecyclerView(context);
		// Padding set on the list then scrolls with its content instead of clipping it.
		mRecyclerView.setClipToPadding(false);
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// The list also reports (0, 0) after each layout: only a real scroll asks for more,
				// so a page that does not fill the list asks for nothing.
				if (dx != 0 || dy != 0) {
					processOnMore();
				}
				if (mPoppyView != null && dy != 0) {
					// A negative dy scrolls toward the top, which brings the bar back; scrolling
					// down hides it.
					setPoppyShown(dy < 0);
				}
				if (mExternalOnScrollListener != null) {
					mExternalOnScrollListener.onScrolled(recyclerView, dx, dy);
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (mExternalOnScrollListener != null) {
					mExternalOnScrollListener.onScrollStateChanged(recyclerView, newState);
				}
			}
		});

		mSwipeToRefresh = new SwipeRefreshLayout(context);
		// Off until setRefreshListener, so pulling does nothing without a listener.
		mSwipeToRefresh.setEnabled(false);
		mSwipeToRefresh.addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mSwipeToRefresh, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mProgress = new ProgressBar(context);
		// The spinner shows from the start until setAdapter or a data change hides it.
		addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		int margin = dp(16);
		mFab = new FloatingActionButton(context);
		mFab.setImageResource(R.drawable.ic_fab_write);
		mFab.setColorNormalResId(R.color.action_bar_color);
		mFab.setColorPressedResId(R.color.action_bar_color);
		LayoutParams fabParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.RIGHT);
		fabParams.setMargins(margin, margin, margin, margin);
		addView(mFab, fabParams);

		// The menu button sits in its layout, which fills this view so the open menu's shade does.
		mFabMenuLayout = new RapidFloatingActionLayout(context);
		mFabMenu = new RapidFloatingActionButton(context);
		// View.generateViewId gives an id that does not clash with ids from resources.
		mFabMenu.setId(View.generateViewId());
		android.widget.RelativeLayout.LayoutParams menuParams = new android.widget.RelativeLayout.LayoutParams(
				dp(56), dp(56));
		menuParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM);
		menuParams.addRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT);
		menuParams.setMargins(margin, margin, margin, margin);
		mFabMenuLayout.addView(mFabMenu, menuParams);
		addView(mFabMenuLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// With the defaults the single button shows and the menu stays hidden.
		updateFabs();
	}

	public ObservableRecyclerView getRecyclerView() {
		return mRecyclerView;
	}

	public SwipeRefreshLayout getSwipeToRefresh() {
		return mSwipeToRefresh;
	}

	public FloatingActionButton getFloatingActionButton() {
		return mFab;
	}

	public RapidFloatingActionButton getFabMenu() {
		return mFabMenu;
	}

	/**
	 * Lays the layoutRes bar over the top of the list. It slides away while the list scrolls down
	 * and comes back when it scrolls up.
	 */
	public View initPoppyView(int layoutRes) {
		mPoppyView = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		// Inflating with this as parent but not attaching gives FrameLayout params, so the cast
		// holds.
		LayoutParams params = (LayoutParams) mPoppyView.getLayoutParams();
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// Above the list, below the floating buttons.
		addView(mPoppyView, indexOfChild(mProgress) + 1, params);
		return mPoppyView;
	}

	private void setPoppyShown(boolean shown) {
		if (mPoppyShown != shown) {
			mPoppyShown = shown;
			LayoutParams params = (LayoutParams) mPoppyView.getLayoutParams();
			// Hiding moves the bar up by its height plus its top margin, fully past the top edge,
			// over 300 ms.
			mPoppyView.animate().translationY(shown ? 0 : -(mPoppyView.getHeight() + params.topMargin)).setDuration(300);
		}
	}

	public void setAdapter(RecyclerView.Adapter adapter) {
		if (mAdapter != null) {
			// The old adapter no longer calls update once replaced.
			mAdapter.unregisterAdapterDataObserver(mDataObserver);
		}
		mAdapter = adapter;
		mRecyclerView.setAdapter(adapter);
		// Setting an adapter counts as data arriving, so the spinner and refresh stop.
		mProgress.setVisibility(View.GONE);
		mSwipeToRefresh.setRefreshing(false);
		if (adapter != null) {
			adapter.registerAdapterDataObserver(mDataObserver);
		}
	}

	/**
	 * Any change of the adapter's data ends the refresh, the progress and the load-more in course.
	 */
	private void update() {
		isLoadingMore = false;
		mProgress.setVisibility(View.GONE);
		mSwipeToRefresh.setRefreshing(false);
	}

	public void showProgress() {
		mProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps the refresh spinner and the progress below a header of that many pixels over the list.
	 */
	public void setProgressViewDistance(int distance) {
		// The refresh circle travels from 0 down to distance pixels.
		mSwipeToRefresh.setProgressViewOffset(false, 0, distance);
		LayoutParams params = (LayoutParams) mProgress.getLayoutParams();
		// Moves the progress from the centre to just under the header.
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		params.topMargin = distance;
		mProgress.setLayoutParams(params);
	}

	public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
		mSwipeToRefresh.setEnabled(true);
		mSwipeToRefresh.setOnRefreshListener(listener);
	}

	public void setRefreshingColorResources(int colRes1, int colRes2, int colRes3, int colRes4) {
		mSwipeToRefresh.setColorSchemeResources(colRes1, colRes2, colRes3, colRes4);
	}

	public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
		mExternalOnScrollListener = listener;
	}

	/**
	 * onMoreAsked is called once when the last visible item comes within max items of the end; a
	 * change of the adapter's data allows the next call. A null listener stops it.
	 */
	public void setupMoreListener(OnMoreListener onMoreListener, int max) {
		mOnMoreListener = onMoreListener;
		mItemLeftMoreToLoad = max;
		isLoadingMore = false;
	}

	private void processOnMore() {
		// Nothing is asked without a listener or an adapter, or while a request is still open.
		if (mOnMoreListener == null || isLoadingMore || mAdapter == null) {
			return;
		}
		// The lists here all use a LinearLayoutManager or its GridLayoutManager.
		LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
		int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
		int totalItemCount = layoutManager.getItemCount();
		// Example: 50 items, last visible position 45 and max 5 give 5 <= 5, so more is asked.
		if (totalItemCount - lastVisibleItemPosition <= mItemLeftMoreToLoad) {
			isLoadingMore = true;
			mOnMoreListener.onMoreAsked(mAdapter.getItemCount(), mItemLeftMoreToLoad, lastVisibleItemPosition);
		}
	}

	/**
	 * True shows the menu button, false the single button.
	 */
	public void setIsFabMenu(boolean isFabMenu) {
		mIsFabMenu = isFabMenu;
		updateFabs();
	}

	public void setDisplayFab(boolean displayFab) {
		mDisplayFab = displayFab;
		updateFabs();
	}

	private void updateFabs() {
		// With displayFab false both buttons are gone.
		mFab.setVisibility(mDisplayFab && !mIsFabMenu ? View.VISIBLE : View.GONE);
		mFabMenuLayout.setVisibility(mDisplayFab && mIsFabMenu ? View.VISIBLE : View.GONE);
	}

	public void setFabItem1(int drawableRes, int stringRes) {
		mFabItems[0] = new int[] { drawableRes, stringRes };
	}

	public void setFabItem2(int drawableRes, int stringRes) {
		mFabItems[1] = new int[] { drawableRes, stringRes };
	}

	public void setFabItem3(int drawableRes, int stringRes) {
		mFabItems[2] = new int[] { drawableRes, stringRes };
	}

	/**
	 * Builds the menu of the items set so far; positions follow the item numbers.
	 */
	public void initFABMenu() {
		RapidFloatingActionContentLabelList content = new RapidFloatingActionContentLabelList(getContext());
		RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener listener =
				new RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener() {
			@Override
			public void onRFACItemLabelClick(int position, RFACLabelItem item) {
				onFabItemClick(position, item);
			}

			@Override
			public void onRFACItemIconClick(int position, RFACLabelItem item) {
				onFabItemClick(position, item);
			}
		};
		List<RFACLabelItem> items = new ArrayList<RFACLabelItem>();
		// Each item keeps its slot number as wrapper; example: with only items 1 and 3 set, menu
		// positions 0 and 1 carry wrappers 0 and 2.
		for (int i = 0; i < mFabItems.length; i++) {
			if (mFabItems[i] != null) {
				items.add(new RFACLabelItem<Integer>()
						.setLabel(getContext().getString(mFabItems[i][1]))
						.setResId(mFabItems[i][0])
						.setIconNormalColor(getResources().getColor(R.color.action_bar_color))
						.setWrapper(i));
			}
		}
		content.setItems(items);
		content.setOnRapidFloatingActionContentLabelListListener(listener);
		// build links the content to the layout and button; onFabItemClick uses the helper it
		// returns.
		mFabMenuHelper = new RapidFloatingActionHelper(getContext(), mFabMenuLayout, mFabMenu, content).build();
	}

	private void onFabItemClick(int position, RFACLabelItem item) {
		// The menu closes before the click is reported.
		mFabMenuHelper.collapseContent();
		if (mFabItemClickListener != null) {
			// The position reported is the slot number from the wrapper, not the item's place in
			// the menu.
			mFabItemClickListener.onFABItemClick((Integer) item.getWrapper(), item);
		}
	}

	public void setFabItemClickListener(FABItemClickListener listener) {
		mFabItemClickListener = listener;
	}

	public interface OnMoreListener {
		public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition);
	}

	public interface FABItemClickListener {
		public void onFABItemClick(int position, RFACLabelItem item);
	}
}
