/*
 * Shows a game's activity feed as a scrolling list of video posts, with swipe-to-refresh and
 * load-more paging. Every load goes through getLiveStream, which sends the current cursor. The
 * success listener appends the parsed video posts to the shared posts list and stores the next
 * cursor. The adapter is attached on the first response. Event-bus handlers registered in onAttach
 * update comment and like counts on posts already in that list, and onDetach unregisters them and
 * cancels requests tagged with TAG.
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
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.FeedAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.NewsFeed;
import com.ralbetec.onclan.model.Post;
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

public class GameLiveStreamFragment extends ScrollTabHolderFragment {

    /**
     * Serves as the log tag and as the request tag, which is what lets onDetach cancel this
     * fragment's pending requests.
     */
    public static final String TAG = GameLiveStreamFragment.class.getSimpleName();

    private SuperbRecyclerView superbRecyclerView;
    private ObservableRecyclerView recyclerView;
    private FeedAdapter adapter;
    /**
     * Backing list handed to the adapter; it receives only VideoPost objects from showWallPosts,
     * and the event handlers change its items in place.
     */
    private List<Object> posts = new ArrayList<>();
    private NetworkOperator networkOperator;
    /**
     * An empty cursor asks for the first page; a successful response replaces it only when that
     * page held at least one item.
     */
    private String cursor = "";
    private String gameId;
    /**
     * isAdapterSetted makes showWallPosts attach the adapter only once, and inited makes init()
     * start only one initial load.
     */
    private boolean isAdapterSetted = false, inited = false;

    public static GameLiveStreamFragment newInstance(Bundle args) {
        GameLiveStreamFragment f = new GameLiveStreamFragment();
        f.setArguments(args);
        return f;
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

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            int fishPaddingTop = (int) getResources().getDimension(R.dimen.default_spacing_micro);
            recyclerView.addItemDecoration(new FeedItemDecoration(fishPaddingTop));
        }

        // The header is inflated against recyclerView so it gets that parent's layout params, but
        // it is not attached here; the adapter receives it instead.
        View headerView = inflater.inflate(R.layout.view_header_placeholder, recyclerView, false);
        adapter = new FeedAdapter(posts, headerView, false);

        superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1, R.color.gplus_color_2,
                R.color.gplus_color_3, R.color.gplus_color_4);
        superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the cursor fetches the first page again, and passing true makes the
                // success listener clear the adapter before the new items arrive.
                cursor = "";
                getLiveStream(true);
            }
        });
        superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                // Load-more keeps the current cursor and does not clear, so the next page is
                // appended after the existing posts.
                getLiveStream(false);
            }
        }, 4);
        superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mScrollTabHolder != null)
                    mScrollTabHolder.onScrollRecyclerView(recyclerView, 4);
            }
        });

        // Sets the starting padding for the current orientation; this must come after recyclerView
        // is assigned, because configChanged pads it.
        configChanged(this.getResources().getConfiguration().orientation);
        return mParent;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers the @Subcriber handlers below; onDetach undoes this.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initVariables() {
        // getLiveStream depends on both fields, so they must be set before any load starts.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        gameId = getArguments().getString("gameId");
    }

    /**
     * Guards the first load so repeated calls start at most one request, whereas loadData loads
     * every time it is called.
     */
    public void init() {
        if (!inited) {
            inited = true;
            getLiveStream(false);
        }
    }

    @Override
    public void loadData() {
        getLiveStream(false);
    }

    private void getLiveStream(boolean isSwipeRefresh) {
        networkOperator.getGameActivities(TAG, gameId, 0, cursor, getGameActivitiesSuccessListener(isSwipeRefresh), getGameActivitiesFailListener());
    }

    private Response.Listener<JSONObject> getGameActivitiesSuccessListener(final boolean isSwipeRefresh) {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                // On a swipe refresh the adapter is cleared before the response is even checked,
                // so a refresh clears the list whatever the outcome.
                if (isSwipeRefresh)
                    adapter.clear();

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");

                    // A response counts as good only when status is true and errorCode is 0;
                    // otherwise the message, info and code are joined into one snackbar text, for
                    // example "message info. Error code[3]".
                    if (status && errorCode == 0) {
                        showWallPosts(response);

                        JSONObject data = response.getJSONObject("data");
                        int count = data.getInt("count");

                        // When a page is empty the cursor stays as it was, so the next load-more
                        // sends the same cursor again.
                        if (count > 0) {
                            cursor = data.getString("cursor");
                        }
                    } else {
                        SnackBar.make(mContext).singleLine(false).text(response.getString("message") + " "
                                + response.getString("info") + ". Error code[" + errorCode + "]").show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getGameActivitiesFailListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The cursor is untouched on network failure, so a later scroll or refresh retries
                // from the same point.
                SnackBar.make(mContext).singleLine(false).text(R.string.error).show();
            }
        };
    }

    /**
     * Parses the feed and keeps only items whose post type is "video", casting them to VideoPost;
     * items of any other type are dropped. The adapter is notified only when the parsed list is
     * non-empty, but it is attached on the first call even if nothing came back.
     */
    private void showWallPosts(JSONObject json) {
        List<NewsFeed> list = JsonUtil.parseLiveStream(json);
        NewsFeed model = null;
        int size = list.size();

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                model = list.get(i);
                // TextUtils.equals tolerates a null type and simply treats it as not a video.
                if (TextUtils.equals(model.post.type, "video")) {
                    VideoPost post = (VideoPost) model.post;
                    posts.add(post);
                }
            }

            adapter.notifyDataSetChanged();
        }

        if (isAdapterSetted == false) {
            isAdapterSetted = true;
            superbRecyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void adjustScroll(int scrollHeight) {

    }

    @Override
    public void onScrollRecyclerView(RecyclerView view, int type) {

    }

    /**
     * Raises the comment count of the first post whose id exactly matches (case-sensitive,
     * null-tolerant), then refreshes the adapter. Both steps run on the UI thread, so the list is
     * not touched from a background thread. When nothing matches, the adapter is still notified.
     */
    @Subcriber(tag = "CommentSuccess")
    private void onCommentSuccess(final String postId) {
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Post post = null;
                for(Object object: posts) {
                    if(!(object instanceof Post)) continue;
                    post = (Post) object;
                    if(TextUtils.equals(postId, post.postId)) {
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
     * Same flow as onCommentSuccess, but the id match ignores case and the post is also marked
     * liked. A null postId throws inside call(), which faults the task, so the onSuccess step
     * never runs.
     */
    @Subcriber(tag = "LikeSuccess")
    private void onLikeSuccess(final String postId) {
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Post post = null;
                for(Object object: posts) {
                    if(!(object instanceof Post)) continue;
                    post = (Post) object;
                    if(postId.equalsIgnoreCase(post.postId)) {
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
     * Mirror of onLikeSuccess: it decrements totalLikes on the first case-insensitive match and
     * clears isLiked.
     */
    @Subcriber(tag = "UnlikeSuccess")
    private void onUnlikeSuccess(final String postId) {
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Post post = null;
                for(Object object: posts) {
                    if(!(object instanceof Post)) continue;
                    post = (Post) object;
                    if(postId.equalsIgnoreCase(post.postId)) {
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configChanged(newConfig.orientation);
    }

    /**
     * Sets side padding by orientation and device type. In portrait, a "tablet10" device gets
     * 120dp sides and anything else gets default_spacing_minor on all sides. In landscape,
     * "tablet7" gets 200dp, "tablet10" gets 240dp and anything else gets 80dp. The top and bottom
     * always use default_spacing_minor, and any other orientation value leaves the padding
     * unchanged.
     */
    private void configChanged(int orientation) {
        String type = OnClanUtil.detectDeviceType(getActivity());

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (type.equals("tablet10")) {
                int padding = OnClanUtil.convertDPToPixels(mContext, 120);
                int spacing = (int) getResources().getDimension(R.dimen.default_spacing_minor);
                recyclerView.setPadding(padding, spacing, padding, spacing);
            } else {
                int spacing = (int) getResources().getDimension(R.dimen.default_spacing_minor);
                recyclerView.setPadding(spacing, spacing, spacing, spacing);
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (type.equals("tablet7")) {
                int padding = OnClanUtil.convertDPToPixels(mContext, 200);
                int spacing = (int) getResources().getDimension(R.dimen.default_spacing_minor);
                recyclerView.setPadding(padding, spacing, padding, spacing);
            } else if (type.equals("tablet10")) {
                int padding = OnClanUtil.convertDPToPixels(mContext, 240);
                int spacing = (int) getResources().getDimension(R.dimen.default_spacing_minor);
                recyclerView.setPadding(padding, spacing, padding, spacing);
            } else {
                int padding = OnClanUtil.convertDPToPixels(mContext, 80);
                int spacing = (int) getResources().getDimension(R.dimen.default_spacing_minor);
                recyclerView.setPadding(padding, spacing, padding, spacing);
            }
        }
    }

    /**
     * Unregisters from the event bus and asks the application to cancel requests tagged with TAG,
     * so this fragment's handlers are no longer invoked for bus events and its tagged requests are
     * cancelled once it is detached.
     */
    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        super.onDetach();
    }
}
