/*
 * Shows the posts for one hashtag, taken from the "hashtag" extra, and pages through them with a
 * server-supplied cursor. getHashTagPosts starts a search through NetworkOperator. The success
 * listener stores the next cursor and appends each recognised post type to the posts list that
 * FeedAdapter displays. The scroll listener calls loadMoreListener to fetch the next page near the
 * end, and isLoading blocks overlapping requests. Event bus subscribers change comment and like
 * counts or remove hidden posts in that same list, and orientation changes reset the side padding
 * by device type.
 */
package com.ralbetec.onclan;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import bolts.Continuation;
import bolts.Task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.adapter.FeedAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.AlbumPost;
import com.ralbetec.onclan.model.ClanPost;
import com.ralbetec.onclan.model.FollowPost;
import com.ralbetec.onclan.model.LinkPost;
import com.ralbetec.onclan.model.NewsFeed;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.model.Post;
import com.ralbetec.onclan.model.SharedPost;
import com.ralbetec.onclan.model.TextPost;
import com.ralbetec.onclan.model.TipPost;
import com.ralbetec.onclan.model.VideoPost;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.FeedItemDecoration;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class HashTagActivity extends BaseActivity {
	
	private static final String TAG = HashTagActivity.class.getSimpleName();
	/**
	 * The adapter is built over this list, so it is mutated in place and never replaced; each
	 * change is followed by notifyDataSetChanged.
	 */
	private List<Object> posts = new ArrayList<Object>();
	private FeedAdapter adapter;
	private NetworkOperator networkOperator;

	private RecyclerView recyclerView;
	private ProgressView loading;
	/**
	 * Empty for the first page, then replaced by data.cursor after every successful page.
	 */
	private String cursor = "";
	private String hashTag;
	/**
	 * True while a search is in flight, which stops loadMoreListener from starting another one.
	 */
	private boolean isLoading = false;

	/**
	 * -1 means not yet detected; loadMoreListener sets it once from the first layout manager it
	 * sees.
	 */
	private int layoutManagerType = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
		setContentView(R.layout.activity_hahstag);
		// Registers the @Subcriber handlers below; onDestroy unregisters them.
		EventBus.getDefault().register(this);
		
		hashTag = getIntent().getStringExtra("hashtag");
		
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(this.getResources().getColor(R.color.action_bar_color));
		toolbar.setTitleTextColor(this.getResources().getColor(R.color.white));
		this.setSupportActionBar(toolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setTitle(hashTag);

		networkOperator = NetworkOperator.getInstance().init(this);
		
		loading = (ProgressView) findViewById(R.id.loading);
		
		// Wraps the same posts list, so appending to posts is enough before notifying the adapter.
		adapter = new FeedAdapter(posts, null, false);
		
		recyclerView = (RecyclerView) findViewById(R.id.scroll);
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		recyclerView.setHasFixedSize(false);
		// The spacing decoration is added only on API 21 and above.
		if(Build.VERSION.SDK_INT >= 21)
			recyclerView.addItemDecoration(new FeedItemDecoration((int) getResources().getDimension(R.dimen.default_spacing_micro)));
		recyclerView.setAdapter(adapter);
		// Every scroll event re-runs the load-more check; isLoading keeps it from firing twice.
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				
				
			}
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// recalculate on scrolled
				loadMoreListener();
			}
		});
		
		// Applies the padding for the starting orientation, which needs recyclerView to be
		// assigned first.
		configChanged(this.getResources().getConfiguration().orientation);
		
		// First page, requested with the still-empty cursor.
		getHashTagPosts();
		
	}

	private void getHashTagPosts() {
		// A false return is treated as an expired session, and isLoading then stays false.
		boolean isValid = networkOperator.searchByHashTag(TAG, cursor, hashTag, searchHashTagSuccess(), searchHashTagError());
		isLoading = isValid;
		if(!isValid)
			OnClanUtil.sessionExpired(mContext);
	}
	
	private Response.Listener<JSONObject> searchHashTagSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				
				// Cleared before parsing, so a later scroll can page again even if the JSON below
				// is malformed.
				isLoading = false;
				Log.d(TAG, response.toString());
				
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					// Accepted only when status is true and errorCode is 0; otherwise the server's
					// info text is shown with a retry that resends the current cursor.
					if (status && errorCode == 0) {
						JSONObject data = response.getJSONObject("data");
						// Stored before the posts are shown so the next request continues from
						// this page; a missing key throws into the catch below.
						cursor = data.getString("cursor");
						
						loading.setVisibility(View.GONE);
						recyclerView.setVisibility(View.VISIBLE);
						
						// The whole response is passed on, and JsonUtil extracts the posts from
						// it.
						showWallPosts(response);
						
					} else {
						SnackBarManager.showWithAction(HashTagActivity.this, response.getString("info"),
								new SnackBar.OnActionClickListener() {
							@Override
							public void onActionClick(SnackBar snackBar, int resId) {
								getHashTagPosts();
							}
						});
					}
				} catch (JSONException e) {
					// A malformed response is reported as a connection error with the same retry
					// action.
					e.printStackTrace();
					
					SnackBarManager.showWithAction(HashTagActivity.this, getString(R.string.connect_error),
							new SnackBar.OnActionClickListener() {
						@Override
						public void onActionClick(SnackBar snackBar, int resId) {
							getHashTagPosts();
						}
					});
				}
			}
		};
	}
	
	private Response.ErrorListener searchHashTagError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				isLoading = false;
				// The list is hidden only when nothing has loaded yet, so earlier pages stay
				// visible after a failed page.
				loading.setVisibility(View.GONE);
				if (posts.isEmpty())
					recyclerView.setVisibility(View.GONE);
				
				SnackBarManager.showWithAction(HashTagActivity.this, getString(R.string.connect_error),
						new SnackBar.OnActionClickListener() {
					@Override
					public void onActionClick(SnackBar snackBar, int resId) {
						getHashTagPosts();
					}
				});
			}
		};
	}
	
	private void showWallPosts(JSONObject response) {
		List<NewsFeed> feeds = JsonUtil.parseWallPosts(response, false,true);
		int size = feeds.size();
		for (int i = 0; i < size; i++) {
			NewsFeed feed = feeds.get(i);

			String type = feed.post.type;
			// Each recognised type is cast to its class and appended in server order; unrecognised
			// types are dropped. Avatar and cover changes are both PhotoPost.
			if (TextUtils.equals(type, "status")) {
				/*
				 *  text post
				 */
				TextPost textPost = (TextPost) feed.post;

				posts.add(textPost);

			} else if (TextUtils.equals(type, "photo")) {
				/*
				 * photo post
				 */
				PhotoPost photoPost = (PhotoPost) feed.post;

				posts.add(photoPost);

			} else if (TextUtils.equals(type, "album")) {
				/*
				 * album post
				 */
				AlbumPost albumPost = (AlbumPost) feed.post;

				posts.add(albumPost);

			} else if (TextUtils.equals(type, "avatar")) {
				/*
				 * user change avatar
				 */
				PhotoPost changedAvatarPost = (PhotoPost) feed.post;

				posts.add(changedAvatarPost);

			} else if (TextUtils.equals(type, "cover")) {
				/*
				 * user change cover
				 */
				PhotoPost changedCoverPost = (PhotoPost) feed.post;

				posts.add(changedCoverPost);
			} else if (TextUtils.equals(type, "link")) {
				/**
				 * url post
				 */
				LinkPost linkPost = (LinkPost) feed.post;

				posts.add(linkPost);
				
			} else if (TextUtils.equals(type, "follow")) {
				/**
				 * user follow someone
				 */
				FollowPost followPost = (FollowPost) feed.post;

				posts.add(followPost);

			} else if (TextUtils.equals(type, "create_clan")) {
				/**
				 * user create clan
				 */
				ClanPost clanPost = (ClanPost) feed.post;

				posts.add(clanPost);

			} else if (TextUtils.equals(type, "share")) {
				/**
				 * shared posts
				 */
				SharedPost sharedPost = (SharedPost) feed.post;

				posts.add(sharedPost);
			} else if (TextUtils.equals(type, "video")) {
				/**
				 * user share video link
				 */
				VideoPost videoPost = (VideoPost) feed.post;

				posts.add(videoPost);
				
			} else if (TextUtils.equals(type, "new_tip")) {
				/**
				 * user create tip
				 */
				TipPost tipPost = (TipPost) feed.post;

				posts.add(tipPost);

			}

		}

		// Refreshes the whole list once, after the full page has been appended.
		adapter.notifyDataSetChanged();
	}
	
	/*
	 * comment success
	 */
	@Subcriber(tag = "CommentSuccess")
	private void onCommentSuccess(final String postId) {
		
		// Runs on the UI thread executor, so the list is changed on the same thread the adapter
		// reads it from; the continuation then refreshes the view.
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (object instanceof Post) {
						Post post = (Post) object;
						// Only the first matching post is changed; this match is case-sensitive,
						// while the like, unlike and hide handlers ignore case.
						if (TextUtils.equals(postId, post.postId)) {
							++post.totalComments;
							break;
						}
					}
				}
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				adapter.notifyDataSetChanged();
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	/*
	 * like success
	 */
	@Subcriber(tag = "LikeSuccess")
	private void onLikeSuccess(final String postId) {
		
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (object instanceof Post) {
						Post post = (Post) object;
						// A like raises the count by one and marks the post liked for the adapter.
						if (postId.equalsIgnoreCase(post.postId)) {
							++post.totalLikes;
							post.isLiked = true;
							break;
						}
					}
				}
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				adapter.notifyDataSetChanged();
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	/*
	 * unlike success
	 */
	@Subcriber(tag = "UnlikeSuccess")
	private void onUnlikeSuccess(final String postId) {
		
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (object instanceof Post) {
						Post post = (Post) object;
						if (postId.equalsIgnoreCase(post.postId)) {
							// An unlike lowers the count by one and clears the liked flag; the
							// count is not clamped at zero.
							--post.totalLikes;
							post.isLiked = false;
							break;
						}
					}
				}
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				adapter.notifyDataSetChanged();
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	/**
	 * load more listener
	 */
	private void loadMoreListener() {
		// Decides from the last visible position whether the next page should be requested.
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		int visibleItemCount = layoutManager.getChildCount();
		int totalItemCount = layoutManager.getItemCount();
		int lastVisibileItem = -1;
		
		// 0 = linear, 1 = grid, 2 = staggered grid
		if (layoutManagerType == -1) {
			if (layoutManager instanceof LinearLayoutManager) {
				layoutManagerType = 0;
			} else if (layoutManager instanceof GridLayoutManager) {
				layoutManagerType = 1;
			} else if (layoutManager instanceof StaggeredGridLayoutManager) {
				layoutManagerType = 2;
			} else {
				throw new RuntimeException("Unsupported LayoutManager used. " +
						"Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
			}
		}

		// A staggered grid (2) has no case, so lastVisibileItem stays -1 for it.
		switch (layoutManagerType) {
		case 0:
			lastVisibileItem = ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition();
			break;
		case 1:
			lastVisibileItem = ((GridLayoutManager)layoutManager).findLastVisibleItemPosition();
			break;
		}
		
		// Example: with 20 items and the last visible at position 18, 20 − 18 = 2 ≤ 2, so the next
		// page is requested unless one is already loading.
		if (!isLoading && (totalItemCount - lastVisibileItem <= 2
				|| (totalItemCount - lastVisibileItem == 0) && totalItemCount > visibleItemCount)) {
			getHashTagPosts();
		}
	}
	
	@Subcriber(tag = "HidePost")
	private void oHidePost(final String postId) {
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (object instanceof Post) {
						Post post = (Post) object;
						if (postId.equalsIgnoreCase(post.postId)) {
							// The loop breaks right after the removal, so the iterator never
							// advances over the changed list, which would throw
							// ConcurrentModificationException.
							posts.remove(post);
							break;
						}
					}
				}
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				adapter.notifyDataSetChanged();
				
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Recomputes the padding for the new orientation.
		configChanged(newConfig.orientation);
	}

	private void configChanged(int orientation) {
		// Compared below against "tablet10" and "tablet7"; any other value gets the default
		// padding.
		String deviceType = OnClanUtil.detectDeviceType(this);

		// In portrait only tablet10 gets 120dp side margins; every other device uses
		// default_spacing_minor on all sides.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// only change layout for 10 tablet
			if (deviceType.equals("tablet10")) {
				recyclerView.setPadding(
						OnClanUtil.convertDPToPixels(mContext, 120),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 120),
						(int) getResources().getDimension(R.dimen.default_spacing_minor));
			} else {
				// set default padding for others device type
				recyclerView.setPadding(
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						(int) getResources().getDimension(R.dimen.default_spacing_minor));
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the side padding is 200dp on tablet7, 240dp on tablet10 and 80dp
			// otherwise, with default_spacing_minor at top and bottom.
			if (deviceType.equals("tablet7")) {
				recyclerView.setPadding(
						OnClanUtil.convertDPToPixels(mContext, 200),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 200),
						(int) getResources().getDimension(R.dimen.default_spacing_minor));
			} else if (deviceType.equals("tablet10")) {
				recyclerView.setPadding(
						OnClanUtil.convertDPToPixels(mContext, 240),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 240),
						(int) getResources().getDimension(R.dimen.default_spacing_minor));
			} else {
				recyclerView.setPadding(
						OnClanUtil.convertDPToPixels(mContext, 80),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 80),
						(int) getResources().getDimension(R.dimen.default_spacing_minor));
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels this screen's tagged requests and stops receiving bus events, so callbacks don't
		// touch a destroyed activity.
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
		EventBus.getDefault().unregister(this);
	}
	
}
