/*
 * Shows the signed-in user's news feed as a scrolling list, loading it from a cached first page
 * when one exists and otherwise from the network, with paging driven by a server cursor. Posts and
 * suggestion cards (friends, clans, games) share one list, `posts`, which the adapter renders and
 * every callback mutates before notifying it. A background task reads the cache file, then the UI
 * thread parses it or falls back to `getFeed`, and afterwards a request with an empty cursor
 * checks whether newer posts exist. EventBus events and a local broadcast update likes, comments
 * and hidden posts, or show the "see new posts" bar, without reloading the feed.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bolts.Continuation;
import bolts.Task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.PostComposerActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.FeedAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.model.AlbumPost;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.model.ClanPost;
import com.ralbetec.onclan.model.FollowPost;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.model.LinkPost;
import com.ralbetec.onclan.model.NewsFeed;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.model.Post;
import com.ralbetec.onclan.model.SharedPost;
import com.ralbetec.onclan.model.TextPost;
import com.ralbetec.onclan.model.TipPost;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.model.VideoPost;
import com.ralbetec.onclan.mqtt.ChatService;
import com.ralbetec.onclan.mqtt.MainBroadcastReceiver;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.FeedItemDecoration;
import com.ralbetec.onclan.widget.ScrollingLinearLayoutManager;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.clans.fab.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class NewsFeedFragment extends BaseFragment {

	/**
	 * Used both as the log tag and as the Volley request tag, so `cancelPendingRequests(TAG)` in
	 * refresh and onDetach cancels only requests sent with it.
	 */
	private String TAG = NewsFeedFragment.class.getSimpleName();

	/**
	 * Value of the "msgtype" extra that makes the broadcast receiver reveal the "see new posts"
	 * bar.
	 */
	public static final int REFRESH = 69;
	/**
	 * Paging cursor sent with the next feed request; an empty string asks for the newest page, and
	 * each successful page replaces it with the server's next cursor.
	 */
	private String cursor = "";

	private NetworkOperator networkOperator;

	private FeedAdapter adapter;

	/**
	 * Holds `Post` subclasses mixed with the `Suggested*` holder objects, which is why the element
	 * type is `Object` and the event handlers skip anything that is not a `Post`.
	 */
	private List<Object> posts;
	private MainBroadcastReceiver receiver;
	private ObservableRecyclerView recyclerView;
	private SuperbRecyclerView superbRecyclerView;
	/**
	 * Floating bar created in onCreateView; it stays hidden until a REFRESH broadcast or a changed
	 * cursor reveals it.
	 */
	private View seeNewPosts;

	// loaded JSON string, cached into a file
	private String loadedJson;
	/**
	 * Lets the first `showStreamPosts` attach the adapter and every later call just notify it.
	 */
	private boolean isAdapterSetted = false;
	/**
	 * Guards against sending the clan and game suggestion requests again on every page load;
	 * refresh clears both.
	 */
	private boolean addedSuggestClan = false;
	private boolean addedSuggestGame = false;

	/**
	 * Kept so the "NewsFeed" removal events can find and remove the exact card object from
	 * `posts`.
	 */
	private SuggestedFriends suggestedFriends;
	private SuggestedClans suggestedClans;
	private SuggestedGames suggestedGames;

	/**
	 * Create a new "NewsFeedFragment" with the given arguments
	 */
	public static NewsFeedFragment newInstance(Bundle bundle) {
		NewsFeedFragment newFragment = new NewsFeedFragment();
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// register EventBus globally
		EventBus.getDefault().register(this);

		// register broadcast receiver
		receiver = new MainBroadcastReceiver() {

			@Override
			public void gotBroadcast(Context context, Intent intent) {
				// Only REFRESH is handled; any other msgtype is ignored.
				switch (intent.getExtras().getInt("msgtype")) {
				case REFRESH:
					seeNewPosts.setVisibility(View.VISIBLE);
					break;
				}
			}
		};
		// Registered with a broadcast permission, so only senders holding
		// `ChatService.MESSAGE_PERMISSION` reach this receiver; it is unregistered in onDetach.
		activity.registerReceiver(receiver, new IntentFilter(
				"com.ralbetec.onclan.MESSAGE"), ChatService.MESSAGE_PERMISSION, null);
	}

	@Override
	public void initVariables() {
		// The same list instance is later handed to the FeedAdapter, so it must not be replaced by
		// a new list, only changed in place.
		posts = new ArrayList<Object>();
		networkOperator = NetworkOperator.getInstance().init(mContext);
	}

	@Override
	public void loadData() {
		// Starts the cache-first load; the network is hit only if the cache is empty.
		getCachedStreamAsync();
	}

	/**
	 * Writes the first-page JSON on a background thread to the same folder and file name that
	 * getCachedStreamAsync reads.
	 */
	private void cacheStreamAsync(final String data) {
		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				StorageUtil.writeToFile(mContext,
						String.format(StorageUtil.CACHED_FOLDER, mContext.getPackageName()),
						data, "aks9xasdn0859asd.dat");
				return null;
			}
		});
	}

	/**
	 * Reads the cached JSON off the UI thread, then hands it to a continuation on the UI thread
	 * because that step touches views and the adapter.
	 */
	private void getCachedStreamAsync() {
		Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return StorageUtil.getStringFromFile(String.format(StorageUtil.CACHED_FOLDER, mContext.getPackageName()), "aks9xasdn0859asd.dat");
			}
		}).continueWithTask(new Continuation<String, Task<Void>>() {
			@Override
			public Task<Void> then(Task<String> task) throws Exception {
				// `loadedJson` is kept as the first page: getFeed caches only while it is empty,
				// and checkNewPostsSuccess compares against its cursor.
				loadedJson = task.getResult();
				if (loadedJson == null || TextUtils.isEmpty(loadedJson)) {
					getFeed(false);
				} else {
					JSONObject jsonObject = new JSONObject(loadedJson);
					JSONObject data = jsonObject.getJSONObject("data");
					// Restoring the cursor lets load-more continue after the cached page.
					cursor = data.getString("cursor");
					showStreamPosts(jsonObject);
					// The cached path skips getFeed, so the suggestion cards have to be requested
					// here directly.
					getSuggestFriends();
					getSuggestClans();
					getSuggestGames();
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Void, Object>() {
			@Override
			public Object then(Task<Void> task) throws Exception {
				// `onSuccess` runs only if the UI step did not throw; for example, a cache whose
				// JSON lacks "data" faults the task with a JSONException and no new-post check is
				// made.
				checkHasNewPost();
				return null;
			}
		});
	}

	private void checkHasNewPost() {
		// An empty cursor fetches the newest page only to read its cursor; the posts in it are not
		// shown. A false return means no request was sent and the session is treated as expired.
		boolean isValid = networkOperator.getFeeds(TAG, "", "recent",
				checkNewPostsSuccess(), requestError());

		if (!isValid) {
			OnClanUtil.sessionExpired(mContext);
		}
	}

	// show the "see new posts" view when the latest cursor differs
	private Response.Listener<JSONObject> checkNewPostsSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					final int errorCode = response.getInt("errorCode");
					// The check needs a first page to compare with, so it does nothing while
					// `loadedJson` is empty, for example straight after refresh clears it.
					if (status && errorCode == 0 && !TextUtils.isEmpty(loadedJson)) {
						JSONObject data = response.getJSONObject("data");
						String newCursor = data.getString("cursor");
						// Compared with the first page held in loadedJson, since the paging
						// cursor moves on with load-more.
						String firstCursor = new JSONObject(loadedJson).getJSONObject("data")
								.getString("cursor");
						if (!TextUtils.equals(newCursor, firstCursor)) {
							seeNewPosts.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener requestError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
	}

	/**
	 * Get all stream post JSON
	 *
	 * @param isClear
	 *            : if true -> get stream and clear all before set adapter, else
	 *            update cursor and add to current posts list.
	 */
	private void getFeed(final boolean isClear) {
		// Requests the page after `cursor`, so getFeed(false) appends the next page, while refresh
		// empties the cursor first to get the newest page again.
		boolean isValid = networkOperator.getFeeds(TAG, cursor, "recent",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.d(TAG, response.toString());
						try {
							boolean status = response.getBoolean("status");
							final int errorCode = response
									.getInt("errorCode");
							if (status && errorCode == 0) {
								// after getting data from network operator, if
								// cached json string is empty, cache the first
								// post request into file.
								if (TextUtils.isEmpty(loadedJson)) {
									loadedJson = response.toString();
									cacheStreamAsync(loadedJson);
								}

								// Clearing here, inside the response, keeps the old posts on
								// screen until new data arrives; the clear also drops any
								// suggestion cards, so friends are requested again.
								if (isClear) {
									posts.clear();
									adapter.notifyDataSetChanged();
									getSuggestFriends();

								}
								JSONObject data = response.getJSONObject("data");
								// Must be updated before the next load-more call, or the same page
								// would be requested and appended twice.
								cursor = data.getString("cursor");

								showStreamPosts(response);
							}
							// Called even when status is false or errorCode is nonzero; the added
							// flags keep these from sending duplicate requests.
							getSuggestGames();
							getSuggestClans();

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						// Only the network error path shows the connection snackbar; a failed
						// status in a valid response is silent.
						SnackBarManager.showMultiLine(getActivity(),
								R.string.connect_error);
					}
				});

		// A false return means the operator did not send the request, which is handled as an
		// expired session.
		if (!isValid) {
			OnClanUtil.sessionExpired(mContext);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);

		final Activity parentActivity = getActivity();

		// config main recycler view
		superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);
		superbRecyclerView.setIsFabMenu(false);
		recyclerView = superbRecyclerView.getRecyclerView();
		// The layout manager is kept in a final local so the view can use the scrolling settings
		// set on it here.
		final ScrollingLinearLayoutManager layoutManager = new ScrollingLinearLayoutManager(parentActivity,500);
		layoutManager.setSmoothScrollbarEnabled(true);
		recyclerView.setLayoutManager(layoutManager);

		recyclerView.setHasFixedSize(false);
		// The feed item spacing decoration is added only on Lollipop and newer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			recyclerView
					.addItemDecoration(new FeedItemDecoration(
							(int) getResources().getDimension(
									R.dimen.default_spacing_micro)));
		}
		// The bar is created through the recycler wrapper and starts hidden; clicking it triggers
		// the same refresh as a swipe.
		seeNewPosts = superbRecyclerView.initPoppyView(R.layout.see_new_posts);
		seeNewPosts.setVisibility(View.GONE);
		seeNewPosts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// show progress
				superbRecyclerView.getSwipeToRefresh().setRefreshing(true);
				refresh();
				seeNewPosts.setVisibility(View.GONE);
			}
		});

		// configure FAB menu
		FloatingActionButton fab = superbRecyclerView
				.getFloatingActionButton();
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the composer for a post to the user's own feed: empty objectId and gameId,
				// objectType "all", the stored display name as both target and author, and no
				// preselected pictures.
				Intent i = new Intent(getActivity(), PostComposerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("avatar", Prefs
						.with(mContext).getString("userAvatar", ""));
				bundle.putString("objectId", "");
				bundle.putString("objectType", "all");
				bundle.putString("objectName", Prefs
						.with(mContext).getString("displayName", ""));
				bundle.putString("postAs", Prefs
						.with(mContext).getString("displayName", ""));
				bundle.putLongArray("selectedPics", new long[0]);
				bundle.putString("gameId", "");
				i.putExtras(bundle);
				startActivity(i);
			}
		});

		// config adapter
		adapter = new FeedAdapter(posts, null, false);

		superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1,
				R.color.gplus_color_2, R.color.gplus_color_3,
				R.color.gplus_color_4);
		superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		// Every load-more request asks for the page after the current cursor; showStreamPosts
		// turns this listener off when a page comes back empty.
		superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
			@Override
			public void onMoreAsked(int overallItemsCount, int itemsBeforeMore,
									int maxLastVisiblePosition) {
				getFeed(false);
			}
		}, 4);

		// Pass the scroll events to the parent activity
		if (parentActivity instanceof ObservableScrollViewCallbacks) {
			Bundle bundle = getArguments();
			if (bundle != null && bundle.containsKey("ARG_INITIAL_POSITION")) {
				final int initialPosition = bundle.getInt("ARG_INITIAL_POSITION",
						0);
				// Scrolling to the initial position is deferred until after the first layout, when
				// the list has measured children it can scroll to.
				ScrollUtils.addOnGlobalLayoutListener(recyclerView,
						new Runnable() {
							@Override
							public void run() {
								recyclerView.scrollVerticallyToPosition(
										initialPosition);
							}
						});
			}
			recyclerView.setScrollViewCallbacks(
					(ObservableScrollViewCallbacks) parentActivity);
		}

		// apply padding for the current orientation
		configChanged(getResources().getConfiguration().orientation);

		return mParent;
	}

	/**
	 * Resets paging and the cache marker so the next response is treated as a fresh first page and
	 * cached again.
	 */
	private void refresh(){
		loadedJson = "";

		// Cancels in-flight requests with this tag so an old page cannot be appended after the
		// list is cleared.
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
		cursor = "";
		// enable scroll listener when swipe-refresh
		superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
			@Override
			public void onMoreAsked(int overallItemsCount, int itemsBeforeMore,
									int maxLastVisiblePosition) {
				getFeed(false);
			}
		}, 4);
		// Load-more was re-enabled just above because an earlier empty page may have removed it.
		getFeed(true);
		addedSuggestClan = false;
		addedSuggestGame = false;
	}

	/**
	 * Parses one page and appends its posts to `posts` in server order, then attaches or notifies
	 * the adapter.
	 */
	private void showStreamPosts(JSONObject json) {
		List<NewsFeed> newfeeds = JsonUtil.parseStreamPosts(json);
		int postLength = newfeeds.size();

		if (postLength > 0) {
			for (int index = 0; index < postLength; index++) {
				NewsFeed feed = newfeeds.get(index);

				String type = feed.post.type;
				// "avatar" and "cover" posts are both stored as PhotoPost; a type not in this
				// chain is dropped without a trace.
				if (TextUtils.equals(type, "status")) {
					TextPost textPost = (TextPost) feed.post;
					posts.add(textPost);
				} else if (TextUtils.equals(type, "photo")) {
					PhotoPost photoPost = (PhotoPost) feed.post;
					posts.add(photoPost);
				} else if (TextUtils.equals(type, "album")) {
					AlbumPost albumPost = (AlbumPost) feed.post;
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
				} else if (TextUtils.equals(type, "new_tip")){
					TipPost tipPost = (TipPost) feed.post;
					posts.add(tipPost);
				}
			}
		} else {
			// An empty page means there is nothing more to page through, so the load-more listener
			// is removed until refresh sets it again.
			superbRecyclerView.setupMoreListener(null, 0);
		}

		// The adapter is attached only after the first page is in `posts`.
		if (!isAdapterSetted) {
			superbRecyclerView.setAdapter(adapter);
			isAdapterSetted = true;
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Subcriber(tag = "ScrollToTop")
	private void onTabClick(final String position) {
		// The "ScrollToTop" event carries a tab position as a string; only "0" scrolls this list
		// back to the top.
		if (position.equals("0")) {
			recyclerView.smoothScrollToPosition(0);
		}
	}

	@Subcriber(tag = "NewsFeed")
	private void onRemoveItem(final String event) {
		// Removes a suggestion card by identity; if its object is no longer in `posts`, for
		// example after a refresh cleared the list, `remove` finds nothing.
		if (event.equals("RemoveSuggestClans")) {
			if (suggestedClans != null){
				posts.remove(suggestedClans);
				adapter.notifyDataSetChanged();
			}
		} else if (event.equals("RemoveSuggestGames")) {
			if (suggestedGames != null){
				posts.remove(suggestedGames);
				adapter.notifyDataSetChanged();
			}
		} else if (event.equals("RemoveSuggestFriends")) {
			if (suggestedFriends != null){
				posts.remove(suggestedFriends);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Subcriber(tag = "CommentSuccess")
	private void onCommentSuccess(final String postId) {
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// Runs on the UI thread, so the list is not changed by other callbacks while it is
				// searched.
				for (Object object : posts) {
					if (!(object instanceof Post)) {
						continue;
					}
					Post post = (Post) object;
					// Matched case-sensitively, unlike the like, unlike and hide handlers, which
					// ignore case; only the first matching post is counted.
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
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (!(object instanceof Post)) {
						continue;
					}
					Post post = (Post) object;
					// Only the first post with a matching id is updated, then the adapter is
					// notified in the next step.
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
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (Object object : posts) {
					if (!(object instanceof Post)) {
						continue;
					}
					Post post = (Post) object;
					if (postId.equalsIgnoreCase(post.postId)) {
						// Reverses onLikeSuccess on the first matching post.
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
	private void onPostSuccess(final String status) {
		// A "RefreshNewsFeed" event reloads the feed from the newest page and ignores the status
		// string.
		refresh();
	}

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
						// The loop breaks right after removing, so the for-each iterator is not
						// advanced over the changed list.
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

	//suggest new clan
	private void getSuggestClans() {
		if (!addedSuggestClan) {
			// Set while the request is in flight so another page load does not send it again.
			addedSuggestClan = true;
			networkOperator.getSuggestClans("",
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Log.d(TAG, response.toString());
							try {
								List<Clan> clans = JsonUtil.parseGameClansList(response);
								// An empty list leaves the flag false, so the next page load asks
								// for clan suggestions again; a non-empty list appends one card at
								// the end of the current posts.
								addedSuggestClan = clans.size() > 0;
								if (clans.size() > 0) {
									suggestedClans = new SuggestedClans();
									suggestedClans.setClans(clans);
									posts.add(suggestedClans);
									adapter.notifyDataSetChanged();
									addedSuggestClan = true;
								}
							} catch (Exception e) {
								// A parse failure or network error clears the flag so a later call
								// can retry.
								addedSuggestClan = false;
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							addedSuggestClan = false;
						}
					});
		}
	}

	//suggest friends
	private void getSuggestFriends() {
		// Unlike clans and games, there is no guard flag here, so each call inserts another
		// friends card.
		networkOperator.getSuggestFriend(TAG, "",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject data = response.getJSONObject("data");
							// This local `cursor` is the friend list's own cursor stored in the
							// card; it hides the feed paging field and leaves it unchanged.
							String cursor = data.getString("cursor");
							List<User> users = JsonUtil.parseSuggestFriends(response);

							suggestedFriends = new SuggestedFriends();
							suggestedFriends.setUsers(users);
							suggestedFriends.setCursor(cursor);

							// Position depends on list size: 0 posts puts the card at index 0, 1
							// post at index 1 (after it), and 2 or more at index 2, as the third
							// item.
							if (posts.size() > 0) {
								if (posts.size() > 1){
									posts.add(2, suggestedFriends);
								} else {
									posts.add(1, suggestedFriends);
								}
							} else {
								posts.add(0, suggestedFriends);
							}
							adapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						SnackBarManager.showMultiLine(getActivity(),
								R.string.connect_error);
					}
				});
	}

	//suggest games
	private void getSuggestGames() {
		// The flag stays true after a successful response even when no games came back, so games
		// are not requested again until refresh clears it.
		if (!addedSuggestGame) {
			// Set while the request is in flight so another page load does not send it again.
			addedSuggestGame = true;
			networkOperator.getSuggestGames("", "",
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Log.d(TAG, response.toString());
							try {
								JSONObject data = response.getJSONObject("data");
								String cursorGame = data.getString("cursor");
								List<Game> games = JsonUtil.parseGameList(response);
								if (games.size() > 0) {
									suggestedGames = new SuggestedGames();
									suggestedGames.setGames(games);
									suggestedGames.setCursor(cursorGame);

									// Puts the card in the middle of what is loaded so far; with 7
									// items, 7 / 2 = 3, so it becomes the fourth item.
									int center = posts.size() / 2;
									posts.add(center, suggestedGames);
									adapter.notifyDataSetChanged();
								}
								addedSuggestGame = true;
							} catch (JSONException e) {
								addedSuggestGame = false;
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							addedSuggestGame = false;
						}
					});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configChanged(newConfig.orientation);
	}

	/**
	 * Sets the list padding from orientation and device type; called both when the view is created
	 * and on each configuration change.
	 */
	private void configChanged(int orientation) {
		// get content type
		String deviceType = OnClanUtil.detectDeviceType(getActivity());
		// In portrait, 10-inch tablets get 120dp side padding and every other device gets
		// `default_spacing_minor` on all sides.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (deviceType.equals("tablet10")) {
				recyclerView
						.setPadding(
								OnClanUtil.convertDPToPixels(
										mContext, 120),
								(int) getResources().getDimension(
										R.dimen.default_spacing_minor),
								OnClanUtil.convertDPToPixels(
										mContext, 120),
								(int) getResources().getDimension(
										R.dimen.default_spacing_minor));
			} else {
				recyclerView.setPadding((int) getResources()
								.getDimension(
										R.dimen.default_spacing_minor),
						(int) getResources()
								.getDimension(
										R.dimen.default_spacing_minor),
						(int) getResources()
								.getDimension(
										R.dimen.default_spacing_minor),
						(int) getResources()
								.getDimension(
										R.dimen.default_spacing_minor));
			}

		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the side padding is 200dp on 7-inch tablets, 240dp on 10-inch tablets
			// and 80dp elsewhere, with `default_spacing_minor` above and below; any other
			// orientation value leaves the padding unchanged.
			if (deviceType.equals("tablet7")) {
				recyclerView
						.setPadding(
								OnClanUtil.convertDPToPixels(
										mContext, 200),
								(int) getResources().getDimension(
										R.dimen.default_spacing_minor),
								OnClanUtil.convertDPToPixels(
										mContext, 200),
								(int) getResources().getDimension(
										R.dimen.default_spacing_minor));
			} else if (deviceType.equals("tablet10")) {
				recyclerView
						.setPadding(
								OnClanUtil.convertDPToPixels(
										mContext, 240),
								(int) getResources().getDimension(
										R.dimen.default_spacing_minor),
								OnClanUtil.convertDPToPixels(
										mContext, 240),
								(int) getResources().getDimension(
										R.dimen.default_spacing_minor));
			} else {
				recyclerView
						.setPadding(
								OnClanUtil.convertDPToPixels(
										mContext, 80),
								(int) getResources().getDimension(
										R.dimen.default_spacing_minor),
								OnClanUtil.convertDPToPixels(
										mContext, 80),
								(int) getResources().getDimension(
										R.dimen.default_spacing_minor));
			}
		}
	}

	/**
	 * Undoes what onAttach registered, cancelling tagged requests first so no response arrives
	 * after the receiver and EventBus are gone.
	 */
	@Override
	public void onDetach() {
		// cancel all requests belong to this fragment
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
		// unregister broadcast receiver
		mContext.unregisterReceiver(receiver);
		// unregister eventbus
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}

	/**
	 * Card object inserted into `posts` to show suggested users, carrying the cursor from the
	 * suggest-friends response.
	 */
	public class SuggestedFriends {
		private String cursor;

		public String getCursor() {
			return cursor;
		}

		public void setCursor(String cursor) {
			this.cursor = cursor;
		}

		private List<User> users;

		public List<User> getUsers() {
			return users;
		}

		public void setUsers(List<User> users) {
			this.users = users;
		}
	}

	/**
	 * Card object inserted into `posts` to show suggested games, with the games response's cursor.
	 */
	public class SuggestedGames {
		private String cursor;

		public String getCursor() {
			return cursor;
		}

		public void setCursor(String cursor) {
			this.cursor = cursor;
		}

		private List<Game> games;

		public List<Game> getGames() {
			return games;
		}

		public void setGames(List<Game> games) {
			this.games = games;
		}
	}

	/**
	 * Card object inserted into `posts` to show suggested clans; it keeps no cursor.
	 */
	public class SuggestedClans {
		private List<Clan> clans;

		public List<Clan> getClans() {
			return clans;
		}

		public void setClans(List<Clan> clans) {
			this.clans = clans;
		}
	}

}
