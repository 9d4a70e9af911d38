/*
 * Shows one user's wall activity as a paged, pull-to-refresh feed and keeps it in step with
 * actions taken elsewhere in the app. Arguments are read into fields by initVariables. The view
 * setup in onCreateView then uses those fields to choose between a single write button for the
 * owner's own wall and a floating action menu for someone else's. Every load goes through
 * getUserPosts, and its Volley listeners append parsed posts to the shared posts list that the
 * adapter renders, advancing cursor one page at a time. EventBus handlers registered in onAttach
 * edit that same list on the UI thread.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.Intent;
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
import com.ralbetec.onclan.ConversationActivity;
import com.ralbetec.onclan.PostComposerActivity;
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
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.model.VideoPost;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.FeedItemDecoration;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.clans.fab.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.rey.material.widget.SnackBar;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class UserActivitiesFragment extends ScrollTabHolderFragment {
	public static final String TAG = UserActivitiesFragment.class.getSimpleName();
	private SuperbRecyclerView superbRecyclerView;
	private FeedAdapter adapter;
	private List<Object> posts = new ArrayList<>();
	private String cursor = "";
	private NetworkOperator networkOperator;
	private String userId;
	private boolean isFollowed, isMe;
	private User user;
	private ObservableRecyclerView recyclerView;
	private boolean isAdapterSetted = false;

	private RapidFloatingActionButton fabMenu;
	
	/**
	 * Wraps the given bundle as the fragment's arguments; initVariables later reads the keys
	 * userId, isFollowed, user and isMe from it.
	 */
	public static UserActivitiesFragment newInstance(Bundle data) {
		UserActivitiesFragment fragment = new UserActivitiesFragment();
		fragment.setArguments(data);
		return fragment;
	}
	
	/**
	 * Fills the three menu entries and wires their clicks. Positions 1 and 2 are handled; any
	 * other position falls to default and does nothing.
	 */
	private void initFabs() {
		superbRecyclerView.setFabItem1(R.drawable.ic_fab_invite, R.string.invite_play_game);
		superbRecyclerView.setFabItem2(R.drawable.ic_fab_support, R.string.messages);
		superbRecyclerView.setFabItem3(R.drawable.ic_fab_write, R.string.write_post);
		superbRecyclerView.initFABMenu();
		superbRecyclerView.setFabItemClickListener(new SuperbRecyclerView.FABItemClickListener() {
			@Override
			public void onFABItemClick(int position, RFACLabelItem rfacLabelItem) {
				switch (position) {
					case 1: {
						// Opens a conversation only when the wall belongs to someone else, judged
						// by comparing against the userId stored in Prefs; on the user's own wall
						// this entry does nothing.
						if (!TextUtils.equals(userId ,
								Prefs.with(mContext).getString("userId", ""))) {
							Intent intent = new Intent(mContext, ConversationActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("userId", userId);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
					break;
					case 2: {
						// Opens the composer aimed at this wall's owner, so the post is written to
						// user's wall under the stored display name, with no pictures and an empty
						// gameId.
						Intent post = new Intent(getActivity(), PostComposerActivity.class);
						Bundle data = new Bundle();
						data.putString("avatar",  user.getAvatar());
						data.putString("objectId",  user.userId);
						data.putString("objectType",  "People");
						data.putString("objectName", user.displayName);
						data.putString("postAs",  Prefs.with(mContext).getString("displayName", ""));
						data.putLongArray("selectedPics", new long[0]);
						data.putString("gameId", "");
						post.putExtras(data);
						startActivity(post);
					}
					break;
					default:
					break;
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);
		superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);
		superbRecyclerView.setProgressViewDistance(OnClanUtil.convertDPToPixels(mContext, 280));
		superbRecyclerView.setIsFabMenu(!isMe);
		fabMenu = superbRecyclerView.getFabMenu();
		initFabs();
		recyclerView = superbRecyclerView.getRecyclerView();
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		recyclerView.setHasFixedSize(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			recyclerView.addItemDecoration(new FeedItemDecoration((int) getResources().getDimension(R.dimen.default_spacing_micro)));
		}
		View placeHolderView = inflater.inflate(R.layout.view_header_placeholder, recyclerView, false);
		// The adapter shares the posts list, so every later add, remove or clear on posts must be
		// followed by an adapter notify. The adapter is attached to the view only once the first
		// response arrives (see showUserActivities).
		adapter = new FeedAdapter(posts, placeHolderView, false);
		superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1,
				R.color.gplus_color_2,
				R.color.gplus_color_3,
				R.color.gplus_color_4);
		superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resetting cursor to "" asks for the first page, and clearAfter=true replaces the
				// list rather than appending to it.
				cursor = "";
				getUserPosts(true);
			}
		});
		superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
			@Override
			public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
				// Load-more always appends, using whatever cursor the last successful page left
				// behind.
				getUserPosts(false);
			}
		}, 4);
		
		superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (mScrollTabHolder != null) {
				 // Scrolling is reported to the tab holder with page position 0, whatever this
				 // fragment's tab position.
				 mScrollTabHolder.onScrollRecyclerView(recyclerView, 0);
				}
			}
		});
		
		// For another user's wall, the action menu shows only while they are followed. onFollowed
		// and onLeaved change this later for matching events.
		if (!isMe) {
			if (!isFollowed)
				fabMenu.setVisibility(View.GONE);
		} else {
			FloatingActionButton btnWrite = superbRecyclerView.getFloatingActionButton();
			btnWrite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent post = new Intent(getActivity(), PostComposerActivity.class);
					Bundle data = new Bundle();
					data.putString("avatar",  user.getAvatar());
					data.putString("objectId",  user.userId);
					data.putString("objectType",  "People");
					data.putString("objectName", user.displayName);
					data.putString("postAs",  Prefs.with(mContext).getString("displayName", ""));
					data.putLongArray("selectedPics", new long[0]);
					data.putString("gameId", "");
					post.putExtras(data);
					startActivity(post);
				}
			});
		}

		configChanged(getResources().getConfiguration().orientation);

		return mParent;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		EventBus.getDefault().register(this);
	}

	@Override
	public void initVariables() {
		// Sets up the network operator and copies the launch arguments into fields; these must be
		// set before onCreateView and loadData use them.
		networkOperator = NetworkOperator.getInstance().init(mContext);
		userId = getArguments().getString("userId");
		isFollowed = getArguments().getBoolean("isFollowed");
		user = (User) getArguments().getParcelable("user");
		isMe = getArguments().getBoolean("isMe");
	}
	
	@Override
	public void loadData() {
		getUserPosts(false);
	}

	/**
	 * If the operator reports the request as not valid, the session-expired handler runs instead,
	 * and neither listener is expected to fire for that call.
	 */
	private void getUserPosts(final boolean clearAfter) {
		boolean isValid = networkOperator.getUserWallPosts(TAG, userId, "", cursor,
				getUserWallPostsSuccessListener(clearAfter),
				error());
		if (!isValid) {
			OnClanUtil.sessionExpired(mContext);
		}
	}

	/**
	 * clearAfter is captured per request, so only the response to a refresh empties the list. The
	 * old posts stay on screen until new ones arrive, and a failed refresh leaves them in place.
	 */
	private Response.Listener<JSONObject> getUserWallPostsSuccessListener(final boolean clearAfter) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					// Success needs both status true and errorCode 0. Anything else shows the
					// server's message, info and code with a retry that appends from the current
					// cursor.
					if (status && errorCode == 0) {
						if (clearAfter) {
							posts.clear();
							adapter.notifyDataSetChanged();
						}
						showUserActivities(response);
						JSONObject data = response.getJSONObject("data");
						int count = data.getInt("count");
						// The cursor moves only when the page held items. After an empty page it
						// keeps its old value, so a further load-more repeats the same request.
						if (count > 0) {
							cursor = data.getString("cursor");
						}
					} else {
						SnackBarManager.showWithAction(getActivity(), response.getString("message") + " " + response.getString("info") + ". Error code[" + errorCode + "]", new SnackBar.OnActionClickListener() {
							@Override
							public void onActionClick(SnackBar snackBar, int i) {
								getUserPosts(false);
							}
						});
					}
				} catch (JSONException e) {
					// A malformed response is only logged, with no message shown to the user and
					// no change to cursor.
					e.printStackTrace();
				}
			}
		};
	}
	
	private Response.ErrorListener error() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				//error handling
				volleyError.printStackTrace();
				SnackBarManager.showWithAction(getActivity(), mContext.getString(R.string.error), new SnackBar.OnActionClickListener() {
					@Override
					public void onActionClick(SnackBar snackBar, int i) {
						// On retry, an empty cursor means no page has loaded yet (or a refresh is
						// pending), so the list is cleared on success. Otherwise the new page is
						// appended.
						getUserPosts(TextUtils.isEmpty(cursor));
					}
				});
			}
		};
	}
	
	/**
	 * Converts a response into feed items and appends them to posts in server order. Each
	 * recognised type is cast to the class the parser is expected to build for it, with photo,
	 * album, avatar and cover all treated as PhotoPost. Any other type is dropped silently. For
	 * example, a page of status, poll and video yields two new items.
	 */
	private void showUserActivities(JSONObject json) {
		List<NewsFeed> feeds = JsonUtil.parseWallPosts(json, false, true);
		int size = feeds.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				NewsFeed feed = feeds.get(i);
				String type = feed.post.type;
				if (TextUtils.equals(type, "status")) {
					TextPost textPost = (TextPost) feed.post;
					posts.add(textPost);
					
				} else if (TextUtils.equals(type, "photo")) {
					PhotoPost photoPost = (PhotoPost) feed.post;
					posts.add(photoPost);
					
				} else if (TextUtils.equals(type, "album")) {
					PhotoPost albumPost = (PhotoPost) feed.post;
					posts.add(albumPost);
					
				} else if (TextUtils.equals(type, "avatar")) {
					PhotoPost changedAvatarPost = (PhotoPost) feed.post;
					posts.add(changedAvatarPost);
					
				} else if (TextUtils.equals(type, "cover")) {
					PhotoPost changedCoverPost = (PhotoPost) feed.post;
					posts.add(changedCoverPost);
					
				} else if (TextUtils.equals(type, "link")) {
					LinkPost linkPost = (LinkPost) feed.post;
					posts.add(linkPost);
					
				} else if (TextUtils.equals(type, "follow")) {
					FollowPost followPost = (FollowPost) feed.post;
					posts.add(followPost);
					
				} else if (TextUtils.equals(type, "create_clan")) {
					ClanPost clanPost = (ClanPost) feed.post;
					posts.add(clanPost);
					
				} else if (TextUtils.equals(type, "share")) {
					SharedPost sharedPost = (SharedPost) feed.post;
					posts.add(sharedPost);
					
				} else if (TextUtils.equals(type, "video")) {
					VideoPost videoPost = (VideoPost) feed.post;
					posts.add(videoPost);
					
				} else if (TextUtils.equals(type, "new_tip")) {
					TipPost tipPost = (TipPost) feed.post;
					posts.add(tipPost);
				}
			}
			adapter.notifyDataSetChanged();
		}

		// The adapter is attached on the first response, even one with no posts, and never again.
		// After that, changes reach the view only through notifyDataSetChanged.
		if (!isAdapterSetted) {
			superbRecyclerView.setAdapter(adapter);
			isAdapterSetted = true;
		}
	}

	@Override
	public void adjustScroll(int scrollHeight) {
	}

	@Override
	public void onScrollRecyclerView(RecyclerView view, int pagePosition) {

	}

	/**
	 * Event payloads are user ids; only events about this wall's user change the menu's
	 * visibility.
	 */
	@Subcriber(tag = "FollowEvent")
	private void onFollowed(String event) {
		if (event.equals(userId)) {
			fabMenu.setVisibility(View.VISIBLE);
		}
	}

	@Subcriber(tag = "UnFollowEvent")
	private void onLeaved(String event) {
		if (event.equals(userId)) {
			fabMenu.setVisibility(View.GONE);
		}
	}
	
	@Subcriber(tag = "CommentSuccess")
	private void onCommentSuccess(final String postId) {
		// Runs the search and the increment on the UI thread, the same thread the adapter reads
		// posts on, and notifies the adapter afterwards. Only the first post whose id matches
		// exactly is changed.
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (!(object instanceof Post))
						continue;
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
	
	@Subcriber(tag = "LikeSuccess")
	private void onLikeSuccess(final String postId) {
		// Unlike onCommentSuccess, the id match here ignores case. The first match gains one like
		// and is marked as liked.
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (!(object instanceof Post))
						continue;
					Post post = (Post) object;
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

	@Subcriber(tag = "UnlikeSuccess")
	private void onUnlikeSuccess(final String postId) {
		// Reverses a like for the first post matching case-insensitively: the count drops by one
		// and the flag clears. No lower bound is applied to totalLikes.
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (!(object instanceof Post))
						continue;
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

	@Subcriber(tag = "RefreshNewsFeed")
	private void onPostSuccess(String event) {
		cursor = "";
		getUserPosts(true);
	}
	
	@Subcriber(tag = "HidePost")
	private void oHidePost(final String postId) {
		// Removes the first post whose id matches case-insensitively. The break right after remove
		// leaves the for-each loop before its iterator advances, which avoids a
		// ConcurrentModificationException.
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (!(object instanceof Post))
						continue;
					Post post = (Post) object;
					if (postId.equalsIgnoreCase(post.postId)) {
						posts.remove(post);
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

	/* handle orientation change */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Android calls this only when the activity handles configuration changes itself;
		// otherwise onCreateView applies the padding again after the recreate.
		super.onConfigurationChanged(newConfig);
		configChanged(newConfig.orientation);
	}

	/**
	 * Sets the list's side padding by orientation and device type, with top and bottom always at
	 * default_spacing_minor. Portrait uses 120dp sides on tablet10 and default_spacing_minor on
	 * every side elsewhere. Landscape uses 200dp on tablet7, 240dp on tablet10 and 80dp otherwise.
	 * Any other orientation value leaves the padding unchanged.
	 */
	private void configChanged(int orientation) {
		String deviceType = OnClanUtil.detectDeviceType(getActivity());
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (deviceType.equals("tablet10")) {
				recyclerView.setPadding(
						OnClanUtil.convertDPToPixels(mContext, 120),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 120),
						(int) getResources().getDimension(R.dimen.default_spacing_minor)
				);
			} else {
				recyclerView.setPadding(
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						(int) getResources().getDimension(R.dimen.default_spacing_minor)
				);
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (deviceType.equals("tablet7")) {
				recyclerView.setPadding(
						OnClanUtil.convertDPToPixels(mContext, 200),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 200),
						(int) getResources().getDimension(R.dimen.default_spacing_minor)
				);
			} else if (deviceType.equals("tablet10")) {
				recyclerView.setPadding(
						OnClanUtil.convertDPToPixels(mContext, 240),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 240),
						(int) getResources().getDimension(R.dimen.default_spacing_minor)
				);
			} else {
				recyclerView.setPadding(
						OnClanUtil.convertDPToPixels(mContext, 80),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 80),
						(int) getResources().getDimension(R.dimen.default_spacing_minor)
				);
			}
		}
	}

	@Override
	public void onDetach() {
		// Unregistering here pairs with the register in onAttach, so bus events stop reaching this
		// fragment once it leaves its activity.
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}
}
