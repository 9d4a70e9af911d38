/*
 * Shows a clan's post feed as a pull-to-refresh, load-more list, with a floating menu for inviting
 * friends, opening the clan conversation and writing a post. initVariables reads the clan id,
 * alias, joined flag and clan from the fragment arguments. onCreateView builds the list and
 * FeedAdapter, and loadData requests the first page. Each page comes from NetworkOperator using a
 * cursor that the success listener advances, and the parsed posts are appended to the list the
 * adapter renders. Event-bus handlers, registered from onAttach to onDetach, patch like and
 * comment counts, remove hidden posts, reload the feed and show or hide the menu on join or leave.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.ConversationActivity;
import com.ralbetec.onclan.FriendPickerActivity;
import com.ralbetec.onclan.PostComposerActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.FeedAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Clan;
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

public class ClanActivitiesFragment extends ScrollTabHolderFragment {

	public static final String TAG = ClanActivitiesFragment.class.getSimpleName();
	private SuperbRecyclerView superbRecyclerView;
	private RapidFloatingActionButton fabMenu;
	private ObservableRecyclerView recyclerView;
	/**
	 * The same list instance is handed to FeedAdapter, so additions and removals here appear after
	 * notifyDataSetChanged. It also holds non-Post entries, which is why every event handler skips
	 * objects that are not a Post.
	 */
	private List<Object> posts = new ArrayList<>();
	private String clanId;
	private NetworkOperator networkOperator;
	private FeedAdapter adapter;
	/**
	 * Paging token sent with each request; empty asks for the first page. It is overwritten only
	 * when a response reports count > 0, so after an empty page the next load-more sends the same
	 * cursor again.
	 */
	private String cursor;
	/**
	 * True only when an alias with a non-empty id was passed; it decides whether parsed posts get
	 * aliasIdInTo and which name is used as postAs.
	 */
	private boolean useAlias;
	private Alias alias;
	private Clan clan;
	/**
	 * Guards setAdapter so the adapter is attached exactly once, on the first successful response,
	 * even if that page is empty.
	 */
	private boolean isAdapterSetted = false;
	/**
	 * Hides the menu when false and gates writePost and chatClan; the Joined and LeaveEvent
	 * handlers flip it.
	 */
	private boolean joined;
	/**
	 * The result for this code goes to the host activity, because inviteFriend starts the picker
	 * through getActivity().
	 */
	public static final int REQUEST_LIST_INVITE_FRIEND = 69;

	/**
	 * The args must carry the "clanId", "alias", "isJoined" and "clan" entries that initVariables
	 * reads.
	 */
	public static ClanActivitiesFragment newInstance(Bundle args) {
		ClanActivitiesFragment fragment = new ClanActivitiesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public ClanActivitiesFragment() {
		cursor = "";
	}

	/**
	 * The click switch relies on positions 0, 1 and 2 matching the order of setFabItem1,
	 * setFabItem2 and setFabItem3: invite, messages, write.
	 */
	private void initFabs() {
		superbRecyclerView.setFabItem1(R.drawable.ic_fab_invite, R.string.invite);
		superbRecyclerView.setFabItem2(R.drawable.ic_fab_support, R.string.messages);
		superbRecyclerView.setFabItem3(R.drawable.ic_fab_write, R.string.write_post);
		superbRecyclerView.initFABMenu();
		superbRecyclerView.setFabItemClickListener(new SuperbRecyclerView.FABItemClickListener() {
			@Override
			public void onFABItemClick(int position, RFACLabelItem item) {
				switch (position) {
				case 0:
					inviteFriend();
					break;
				case 1:
					chatClan();
					break;
				case 2:
					writePost();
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
		superbRecyclerView.setIsFabMenu(true);
		fabMenu = superbRecyclerView.getFabMenu();
		initFabs();
		recyclerView = superbRecyclerView.getRecyclerView();
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		recyclerView.setHasFixedSize(false);
		// The spacing decoration is added only on Lollipop and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			recyclerView.addItemDecoration(new FeedItemDecoration(
					(int) getResources().getDimension(R.dimen.default_spacing_micro)));
		}

		// The header placeholder view is passed to the adapter so the first row leaves room for
		// the tab header above the list.
		View holder = inflater.inflate(R.layout.view_header_placeholder, recyclerView, false);
		adapter = new FeedAdapter(posts, holder, false);

		superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1, R.color.gplus_color_2,
				R.color.gplus_color_3, R.color.gplus_color_4);
		// Resets the cursor and passes clearAfter=true, so old rows stay visible until the first
		// page arrives and are dropped just before the new rows are appended.
		superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				cursor = "";
				getClanPosts(true);
			}
		});

		// Load-more appends the next page using the current cursor and keeps existing rows
		// (clearAfter=false).
		superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
			@Override
			public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
				getClanPosts(false);
			}
		}, 4);

		// Forwards every scroll to the tab holder with page position 0 so the shared header can
		// follow this list.
		superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (mScrollTabHolder != null) {
					mScrollTabHolder.onScrollRecyclerView(recyclerView, 0);
				}
			}
		});

		if (!joined) {
			fabMenu.setVisibility(View.GONE);
		}
		// Applies the padding for the current orientation now, because onConfigurationChanged only
		// fires on later changes.
		configChanged(getResources().getConfiguration().orientation);
		return mParent;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration lasts until onDetach, so the @Subcriber methods below receive events only
		// while the fragment is attached.
		EventBus.getDefault().register(this);
	}

	@Override
	public void initVariables() {
		networkOperator = NetworkOperator.getInstance().init(mContext);
		clanId = getArguments().getString("clanId");
		alias = getArguments().getParcelable("alias");
		useAlias = alias != null && !TextUtils.isEmpty(alias.getAliasId());
		joined = getArguments().getBoolean("isJoined");
		clan = getArguments().getParcelable("clan");
	}

	@Override
	public void loadData() {
		getClanPosts(false);
	}

	/**
	 * When NetworkOperator returns false, no callback will follow, and the session-expired
	 * handling runs instead.
	 */
	private void getClanPosts(boolean clearAfter) {
		boolean isValid = networkOperator.getClanPosts(TAG, clanId, cursor, getClanPostsSuccess(clearAfter), error());
		if (!isValid) {
			OnClanUtil.sessionExpired(mContext);
		}
	}

	/**
	 * A page counts as successful only when "status" is true and "errorCode" is 0. A missing key
	 * throws JSONException, which is only printed, so the list and cursor stay as they were.
	 */
	private Response.Listener<JSONObject> getClanPostsSuccess(final boolean clearAfter) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						if (clearAfter) {
							// Keeps the placeholder that FeedAdapter put at index 0 for the header.
							posts.subList(1, posts.size()).clear();
							adapter.notifyDataSetChanged();
						}
						showClanActivities(response);
						// The cursor is read after the rows are shown. For example, a response
						// with count 0 leaves the old cursor in place.
						JSONObject data = response.getJSONObject("data");
						int count = data.getInt("count");
						if (count > 0) {
							cursor = data.getString("cursor");
						}
					} else {
						// For example, message "Failed", info "Denied" and code 3 show "Failed
						// Denied. Error code[3]".
						SnackBar.make(mContext).singleLine(false)
								.text(response.getString("message") + " " + response.getString("info") 
								+ ". Error code[" + errorCode + "]")
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Handles transport-level failures with a generic message. The cursor is not touched, so a
	 * retry requests the same page.
	 */
	private Response.ErrorListener error() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				SnackBar.make(mContext).singleLine(false).text(R.string.error).show();
			}
		};
	}

	/**
	 * Parses the response with JsonUtil and appends each post whose type is one of the listed
	 * strings. Posts of any other type are dropped. Each post is cast to the model class expected
	 * for its type. When useAlias is set, every post is stamped with the alias id before it is
	 * added.
	 */
	private void showClanActivities(JSONObject json) {
		boolean hasAlias = (alias != null && !TextUtils.isEmpty(alias.getAliasId())) ? true : false;
		List<NewsFeed> feeds = JsonUtil.parseWallPosts(json, false, hasAlias);
		int size = feeds.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				NewsFeed newFeed = feeds.get(i);
				if (useAlias) {
					newFeed.post.aliasIdInTo = alias.getAliasId();
				}
				String type = newFeed.post.type;
				if (TextUtils.equals(type, "status")) {
					TextPost status = (TextPost) newFeed.post;
					posts.add(status);
				} else if (TextUtils.equals(type, "photo")) {
					PhotoPost photo = (PhotoPost) newFeed.post;
					posts.add(photo);
				} else if (TextUtils.equals(type, "album")) {
					PhotoPost album = (PhotoPost) newFeed.post;
					posts.add(album);
				} else if (TextUtils.equals(type, "avatar")) {
					PhotoPost avatar = (PhotoPost) newFeed.post;
					posts.add(avatar);
				} else if (TextUtils.equals(type, "cover")) {
					PhotoPost cover = (PhotoPost) newFeed.post;
					posts.add(cover);
				} else if (TextUtils.equals(type, "link")) {
					LinkPost link = (LinkPost) newFeed.post;
					posts.add(link);
				} else if (TextUtils.equals(type, "follow")) {
					FollowPost follow = (FollowPost) newFeed.post;
					posts.add(follow);
				} else if (TextUtils.equals(type, "create_clan")) {
					ClanPost create = (ClanPost) newFeed.post;
					posts.add(create);
				} else if (TextUtils.equals(type, "share")) {
					SharedPost share = (SharedPost) newFeed.post;
					posts.add(share);
				} else if (TextUtils.equals(type, "video")) {
					VideoPost video = (VideoPost) newFeed.post;
					posts.add(video);
				} else if (TextUtils.equals(type, "new_tip")) {
					TipPost tip = (TipPost) newFeed.post;
					posts.add(tip);
				}
			}
			// The adapter is notified only when at least one feed was parsed.
			adapter.notifyDataSetChanged();
		}
		// The adapter is attached after the first rows were appended, so the list first appears
		// already filled.
		if (!isAdapterSetted) {
			superbRecyclerView.setAdapter(adapter);
			isAdapterSetted = true;
		}
	}

	/**
	 * Left empty: this tab does not reposition its list when the header moves, and it ignores
	 * forwarded scroll events.
	 */
	@Override
	public void adjustScroll(int scrollHeight) {

	}

	@Override
	public void onScrollRecyclerView(RecyclerView view, int pagePosition) {

	}

	/**
	 * The event payload is a clan id. Only an id equal to this fragment's clanId shows the menu
	 * and enables posting and chat.
	 */
	@Subcriber(tag = "Joined")
	private void onJoined(String clan) {
		if (clan.equals(clanId)) {
			fabMenu.setVisibility(View.VISIBLE);
			joined = true;
		}
	}

	/**
	 * A matching clan id hides the menu again, and writePost and chatClan fall back to the
	 * must-join dialog.
	 */
	@Subcriber(tag = "LeaveEvent")
	private void onLeaved(String clan) {
		if (clan.equals(clanId)) {
			fabMenu.setVisibility(View.GONE);
			joined = false;
		}
	}

	@Subcriber(tag = "CommentSuccess")
	private void onCommentSuccess(final String postId) {
		// Counts change on the UI thread, where the adapter is also notified. onSuccess skips the
		// notify if the callable threw.
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// Matches the post id exactly and case-sensitively, unlike the like and hide
				// handlers. Only the first matching post is updated.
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
	 * Matches the post id ignoring case, then raises the like count by one (4 becomes 5) and marks
	 * the post as liked. The adapter refresh follows on the UI thread.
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
					if (postId.equalsIgnoreCase(post.postId)) {
						post.totalLikes = post.totalLikes + 1;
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
	 * The reverse of onLikeSuccess: the first matching post's count drops by one (5 becomes 4) and
	 * isLiked is cleared.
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
						post.totalLikes = post.totalLikes - 1;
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
	 * The page name argument is ignored. Any RefreshNewsFeed event reloads from the first page and
	 * replaces the current rows.
	 */
	@Subcriber(tag = "RefreshNewsFeed")
	private void onPostSuccess(String pagename) {
		cursor = "";
		getClanPosts(true);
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
						// Breaking right after the removal keeps the for-each iterator from
						// advancing over the modified list, which would throw
						// ConcurrentModificationException.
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

	/**
	 * Does nothing when no clan was passed. Non-members get the must-join dialog. Members open the
	 * composer with the clan as the target. The avatar checks only alias != null, while postAs
	 * checks useAlias.
	 */
	private void writePost() {
		if (clan != null) {
			if (!joined) {
				new MaterialDialog.Builder(mContext).title(R.string.join).content(R.string.must_join_clan_first)
						.positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								dialog.dismiss();
							}
						}).show();
			} else {
				Bundle bundle = new Bundle();
				if (alias != null) {
					bundle.putString("avatar", alias.getAvatar());
				} else {
					bundle.putString("avatar", Prefs.with(mContext).getString("userAvatar", ""));
				}
				bundle.putString("objectId", clan.getClanId());
				bundle.putString("objectType", "Clan");
				bundle.putString("objectName", clan.getName());
				bundle.putString("objectAvatar", clan.getImage());
				if (!useAlias) {
					bundle.putString("postAs", Prefs.with(mContext).getString("displayName", ""));
				} else {
					bundle.putString("postAs", alias.getAliasName());
				}
				// The composer starts with no selected pictures and no game, and is flagged as
				// coming from a clan.
				bundle.putLongArray("selectedPics", new long[] {});
				bundle.putString("gameId", "");
				bundle.putBoolean("fromClan", true);
				openPostComposer(bundle);
			}
		}
	}

	private void openPostComposer(Bundle bundle) {
		Intent intent = new Intent(getActivity(), PostComposerActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * For members, the clan id and clan name become the conversation topic, so the clan argument
	 * must be present.
	 */
	private void chatClan() {
		if (!joined) {
			new MaterialDialog.Builder(mContext).title(R.string.join).content(R.string.must_join_clan_first)
					.positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							dialog.dismiss();
						}
					}).show();
		} else {
			Intent intent = new Intent(mContext, ConversationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("topicId", clanId);
			bundle.putString("topicName", clan.getName());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private void inviteFriend() {
		Intent i = new Intent(mContext, FriendPickerActivity.class);
		Bundle b = new Bundle();
		// The picker starts with an empty "picked" list.
		b.putParcelableArrayList("picked", new ArrayList<Parcelable>());
		b.putBoolean("fromClan", false);
		i.putExtras(b);
		getActivity().startActivityForResult(i, REQUEST_LIST_INVITE_FRIEND);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configChanged(newConfig.orientation);
	}

	/**
	 * Top and bottom padding is always default_spacing_minor. In portrait, 10-inch tablets get 120
	 * dp side padding and all other devices get default_spacing_minor. In landscape, the side
	 * padding is 200 dp on 7-inch tablets, 240 dp on 10-inch tablets and 80 dp otherwise. Any
	 * other orientation value leaves the padding unchanged.
	 */
	private void configChanged(int orientation) {
		String deviceType = OnClanUtil.detectDeviceType(getActivity());
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (deviceType.equals("tablet10")) {
				recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 120),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 120),
						(int) getResources().getDimension(R.dimen.default_spacing_minor));
			} else {
				recyclerView.setPadding((int) getResources().getDimension(R.dimen.default_spacing_minor),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						(int) getResources().getDimension(R.dimen.default_spacing_minor));
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (deviceType.equals("tablet7")) {
				recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 200),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 200),
						(int) getResources().getDimension(R.dimen.default_spacing_minor));
			} else if (deviceType.equals("tablet10")) {
				recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 240),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 240),
						(int) getResources().getDimension(R.dimen.default_spacing_minor));
			} else {
				recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 80),
						(int) getResources().getDimension(R.dimen.default_spacing_minor),
						OnClanUtil.convertDPToPixels(mContext, 80),
						(int) getResources().getDimension(R.dimen.default_spacing_minor));
			}
		}
	}

	@Override
	public void onDetach() {
		// Unregisters here to end the event subscriptions that began in onAttach.
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}
}
