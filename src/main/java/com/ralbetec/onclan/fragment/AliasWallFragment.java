/*
 * Shows one alias's wall as a paged list of posts, with pull-to-refresh and load-more. Each load
 * sends the current cursor through the network operator. A successful response appends the parsed
 * posts to the list that backs the adapter and stores the next cursor. A refresh resets the cursor
 * first and clears the adapter only once its response succeeds. Event-bus subscribers, registered
 * from attach to detach, patch counts, patch like state or remove posts in that same list on the
 * UI thread, then redraw. Side padding follows orientation and device type.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bolts.Continuation;
import bolts.Task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.AliasWallActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.FeedAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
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
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class AliasWallFragment extends ScrollTabHolderFragment {
	private static final String TAG = AliasWallFragment.class.getSimpleName();
	/**
	 * This list instance is handed to the adapter in onCreateView, so appends and removals here
	 * are what the adapter shows, and each change must be followed by a notify call.
	 */
	private List<Object> posts = new ArrayList<Object>();
	private NetworkOperator networkOperator;
	private SuperbRecyclerView superbRecyclerView;
	private FeedAdapter adapter;
	private ObservableRecyclerView recyclerView;
	private String aliasId;
	/**
	 * Paging position for the next request; empty means the first page. It is reset on refresh and
	 * advanced only when a response reports a positive count.
	 */
	private String cursor = "";
	/**
	 * Becomes true once the adapter has been attached to the recycler view, after the first
	 * successful response.
	 */
	private boolean isAdapterSetted = false;
	private boolean isMe;
	private AliasWallActivity activity;

	/**
	 * Stores both values in the arguments bundle, which initVariables reads back; a fragment built
	 * through the constructor alone has null arguments there.
	 */
	public static AliasWallFragment newInstance(String aliasId, boolean isMe) {
		AliasWallFragment aliasWallFragment = new AliasWallFragment();
		Bundle bundle = new Bundle();
		bundle.putString("aliasId", aliasId);
		bundle.putBoolean("isMe", isMe);
		aliasWallFragment.setArguments(bundle);
		return aliasWallFragment;
	}

	/**
	 * Kept public and empty because the platform recreates fragments through the no-argument
	 * constructor and restores the arguments bundle.
	 */
	public AliasWallFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an AliasWallActivity, or this cast throws. The registration is paired
		// with the unregister in onDetach.
		this.activity = (AliasWallActivity) activity;
		EventBus.getDefault().register(this);
	}

	@Override
	public void initVariables() {
		networkOperator = NetworkOperator.getInstance().init(mContext);
		aliasId = getArguments().getString("aliasId");
		isMe = getArguments().getBoolean("isMe");
	}

	@Override
	public void loadData() {
		// The first load uses the empty cursor and does not clear the adapter.
		getAliasPosts(false);
	}

	@Override
	public void adjustScroll(int scrollHeight) {

	}

	@Override
	public void onScrollRecyclerView(RecyclerView view, int pagePosition) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);
		superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);
		superbRecyclerView.setProgressViewDistance(OnClanUtil.convertDPToPixels(mContext, 280));
		superbRecyclerView.setIsFabMenu(false);
		superbRecyclerView.setDisplayFab(false);

		recyclerView = superbRecyclerView.getRecyclerView();
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		recyclerView.setHasFixedSize(false);
		// The spacing decoration is added only on API 21 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			recyclerView.addItemDecoration(new FeedItemDecoration((int) getResources().getDimension(R.dimen.default_spacing_micro)));
		// Inflated with attachToRoot false, so the header gets the recycler view's layout params
		// without being added to it; the adapter receives it instead.
		View placeHolderView = inflater.inflate(R.layout.alias_header_placeholder, recyclerView, false);
		adapter = new FeedAdapter(posts, placeHolderView, false);
		adapter.setAlias();
		superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1, R.color.gplus_color_2, R.color.gplus_color_3, R.color.gplus_color_4);
		superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing the cursor makes the request fetch the first page. The shown posts stay
				// until that response succeeds.
				cursor = "";
				getAliasPosts(true);
			}
		});
		// Load-more continues from the stored cursor and never clears the list.
		superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
			@Override
			public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
				getAliasPosts(false);
			}
		}, 4);
		superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Forwards every scroll to the tab holder, when one is set, always with page
				// position 0.
				if (mScrollTabHolder != null)
					mScrollTabHolder.onScrollRecyclerView(recyclerView, 0);
			}
		});
		// Padding is also applied here, not only in onConfigurationChanged, because the recycler
		// view exists only after inflation.
		configChanged(getResources().getConfiguration().orientation);
		return mParent;
	}

	private void getAliasPosts(boolean isRefresh) {
		// A false return from the operator is treated as an expired session.
		boolean isValid = networkOperator.getAliasPosts(TAG, aliasId, cursor, getUserWallPostsSuccessListener(isRefresh), error());
		if (!isValid) {
			OnClanUtil.sessionExpired(mContext);
		}
	}

	private Response.Listener<JSONObject> getUserWallPostsSuccessListener(final boolean isRefresh) {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				// A refresh empties the list only after the response reports success, so a failed
				// refresh keeps the posts already shown.
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						if (isRefresh)
							adapter.clear();
						showUserActivities(response);
						JSONObject jsonObject = response.getJSONObject("data");
						int count = jsonObject.getInt("count");
						// With a count of zero the cursor keeps its old value, so a later
						// load-more asks for the same page again.
						if (count > 0)
							cursor = jsonObject.getString("cursor");
					} else {
						String message = response.getString("message");
						String info = response.getString("info");
						// The retry action repeats the same kind of load, a refresh or a load from the current cursor.
						SnackBarManager.showWithAction(getActivity(), message + " " + info + ". Error code[" + errorCode + "]", new SnackBar.OnActionClickListener() {
							@Override
							public void onActionClick(SnackBar snackBar, int i) {
								getAliasPosts(isRefresh);
							}
						});
					}
				} catch (JSONException e) {
					// If the data or count field is missing, posts already appended by
					// showUserActivities stay in the list while the cursor keeps its old value.
					e.printStackTrace();
				}
			}
		};

	}

	private Response.ErrorListener error() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				SnackBarManager.showWithAction(getActivity(), mContext.getString(R.string.error), new SnackBar.OnActionClickListener() {
					@Override
					public void onActionClick(SnackBar snackBar, int i) {
						// The retry cannot tell which load failed, so it treats an empty cursor as
						// a refresh and any other cursor as a load-more. Example: if the very
						// first load fails, the cursor is still empty, so the retry runs with
						// isRefresh true and clears the adapter only when it succeeds.
						getAliasPosts(TextUtils.isEmpty(cursor));
					}
				});
			}
		};
	}

	private void showUserActivities(JSONObject response) {
		// Each parsed entry is appended according to its type string. Album, avatar and cover
		// entries are all stored as PhotoPost, and entries of any other type are skipped. Each
		// cast assumes the parser built the matching subclass for that type.
		List<NewsFeed> newsFeeds = JsonUtil.parseWallPosts(response, true, true);
		int size = newsFeeds.size();
		if (size > 0) {
			NewsFeed newsFeed;
			String type;
			for (int i = 0; i < size; i++) {
				newsFeed = newsFeeds.get(i);
				type = newsFeed.post.type;
				if (TextUtils.equals(type, "status")) {
					TextPost textPost = (TextPost) newsFeed.post;
					posts.add(textPost);
				} else if (TextUtils.equals(type, "photo")) {
					PhotoPost photoPost = (PhotoPost) newsFeed.post;
					posts.add(photoPost);
				} else if (TextUtils.equals(type, "album")) {
					PhotoPost photoPost = (PhotoPost) newsFeed.post;
					posts.add(photoPost);
				} else if (TextUtils.equals(type, "avatar")) {
					PhotoPost changedAvatarPost = (PhotoPost) newsFeed.post;
					posts.add(changedAvatarPost);
				} else if (TextUtils.equals(type, "cover")) {
					PhotoPost changedCoverPost = (PhotoPost) newsFeed.post;
					posts.add(changedCoverPost);
				} else if (TextUtils.equals(type, "link")) {
					LinkPost linkPost = (LinkPost) newsFeed.post;
					posts.add(linkPost);
				} else if (TextUtils.equals(type, "follow")) {
					FollowPost followPost = (FollowPost) newsFeed.post;
					posts.add(followPost);
				} else if (TextUtils.equals(type, "create_clan")) {
					ClanPost clanPost = (ClanPost) newsFeed.post;
					posts.add(clanPost);
				} else if (TextUtils.equals(type, "share")) {
					SharedPost sharedPost = (SharedPost) newsFeed.post;
					posts.add(sharedPost);
				} else if (TextUtils.equals(type, "video")) {
					VideoPost videoPost = (VideoPost) newsFeed.post;
					posts.add(videoPost);
				} else if (TextUtils.equals(type, "new_tip")) {
					TipPost tipPost = (TipPost) newsFeed.post;
					posts.add(tipPost);
				}
			}
			// The redraw happens only when at least one entry was parsed, even if all of them were
			// skipped.
			adapter.notifyDataSetChanged();
		}
		// Attaching is deferred to the first successful response, even an empty one, and is done
		// once.
		if (!isAdapterSetted) {
			superbRecyclerView.setAdapter(adapter);
			isAdapterSetted = true;
		}
	}

	/**
	 * Handles the CommentSuccess tag. Matching uses TextUtils.equals, which is exact and accepts a
	 * null id; only the first post with that id gains one comment.
	 */
	@Subcriber(tag = "CommentSuccess")
	private void onCommentSuccess(final String postId) {
		// The list is scanned on the UI thread. The adapter is notified on the UI thread too,
		// and only if the scan did not throw.
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (!(object instanceof Post)) {
						continue;
					}
					Post post = (Post) object;
					if (TextUtils.equals(postId, post.postId)) {
						post.totalComments++;
						break;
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
	 * Handles the LikeSuccess tag: the first post whose id matches, ignoring case, gains one like
	 * and is marked liked.
	 */
	@Subcriber(tag = "LikeSuccess")
	private void onLikeSuccess(final String postId) {
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (!(object instanceof Post)) {
						continue;
					}
					Post post = (Post) object;
					// A null postId throws here, which fails the task, so the onSuccess redraw is
					// skipped.
					if (postId.equalsIgnoreCase(post.postId)) {
						post.totalLikes++;
						post.isLiked = true;
						break;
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
	 * Mirrors the like handler: the first matching post loses one like and its liked flag is
	 * cleared.
	 */
	@Subcriber(tag = "UnlikeSuccess")
	private void onUnlikeSuccess(final String postId) {
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (!(object instanceof Post)) {
						continue;
					}
					Post post = (Post) object;
					if (postId.equalsIgnoreCase(post.postId)) {
						post.totalLikes--;
						post.isLiked = false;
						break;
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
	 * Removes only the first post whose id matches, ignoring case, then redraws.
	 */
	@Subcriber(tag = "HidePost")
	private void oHidePost(final String postId) {
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (!(object instanceof Post)) {
						continue;
					}
					Post post = (Post) object;
					if (postId.equalsIgnoreCase(post.postId)) {
						posts.remove(post);
						// Leaving the loop right after the removal keeps the for-each iterator
						// from calling next on the modified list, which would throw
						// ConcurrentModificationException.
						break;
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
		configChanged(newConfig.orientation);
	}

	/**
	 * Sets side padding by orientation and device type, with the minor spacing dimension on top
	 * and bottom. Example: a tablet10 in landscape gets 240 dp on each side and a phone in
	 * landscape 80 dp. In portrait, any type other than tablet10 gets the minor spacing on all
	 * four sides. Other orientations leave the padding unchanged.
	 */
	private void configChanged(int orientation) {
		String deviceType = OnClanUtil.detectDeviceType(getActivity());
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (deviceType.equals("tablet10")) {
				recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 120), (int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 120), (int) getResources().getDimension(R.dimen.default_spacing_minor));
			} else {
				recyclerView.setPadding((int) getResources().getDimension(R.dimen.default_spacing_minor), (int) getResources().getDimension(R.dimen.default_spacing_minor),
						(int) getResources().getDimension(R.dimen.default_spacing_minor), (int) getResources().getDimension(R.dimen.default_spacing_minor));
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (deviceType.equals("tablet7")) {
				recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 200), (int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 200), (int) getResources().getDimension(R.dimen.default_spacing_minor));
			} else if (deviceType.equals("tablet10")) {
				recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 240), (int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 240), (int) getResources().getDimension(R.dimen.default_spacing_minor));
			} else {
				recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 80), (int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 80), (int) getResources().getDimension(R.dimen.default_spacing_minor));
			}
		}
	}

	@Override
	public void onDetach() {
		// Matches the registration in onAttach, so the event bus stops holding this fragment once
		// it is detached.
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}
}
