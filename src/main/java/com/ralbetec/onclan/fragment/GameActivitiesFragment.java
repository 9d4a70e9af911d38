/*
 * Shows one game's activity feed in a tab and offers a floating menu to create a clan, message the
 * game's developer or write a post. initVariables reads the game and optional alias from the
 * fragment arguments, and onCreateView builds the list, the menu and a FeedAdapter over the shared
 * posts list. loadData then adds a gift-code row and asks for the first page. Each request sends
 * the current cursor; a successful response appends the parsed posts and stores the next cursor,
 * while swipe refresh and several bus events reset the cursor and reload with clearing. Other bus
 * events update the alias settings, the follow state, the gift code and per-post counts in place.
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
import com.ralbetec.onclan.CreateClanActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.PostComposerActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.FeedAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.ClanPost;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.model.FollowPost;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.model.GiftCode;
import com.ralbetec.onclan.model.LinkPost;
import com.ralbetec.onclan.model.NewsFeed;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.model.Post;
import com.ralbetec.onclan.model.SharedPost;
import com.ralbetec.onclan.model.TextPost;
import com.ralbetec.onclan.model.TipPost;
import com.ralbetec.onclan.model.VideoPost;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.AliasOptionsDialog;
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

/**
 * Implements the alias listener so it can be passed to OnClanUtil.askForUseAlias from both the FAB
 * menu and createClan.
 */
public class GameActivitiesFragment extends ScrollTabHolderFragment implements AliasOptionsDialog.AliasUpdatedListener {
    /**
     * Used both as the log tag and as the request tag, so the cancel in onDetach targets the feed
     * requests started here.
     */
    public static final String TAG = GameActivitiesFragment.class.getSimpleName();

    /**
     * Rows handed to the adapter: the gift code, when present, is inserted at index 1, and posts
     * are appended after it. The success listener and the bus handlers edit this list directly and
     * then notify the adapter.
     */
    private List<Object> posts = new ArrayList<>();
    private FeedAdapter adapter;

    private NetworkOperator networkOperator;

    private String gameId;
    private String gameName;
    private String gameAvatar;

    private GiftCode giftCode;
    private boolean isFollowed;

    private Game game;

    private SuperbRecyclerView superbRecyclerView;
    private ObservableRecyclerView recyclerView;

    private RapidFloatingActionButton fabMenu;

    /**
     * Paging position sent with each request, where empty asks for the first page. It only
     * advances when a page reports count > 0, so after an empty page the next load-more repeats
     * the same cursor.
     */
    private String cursor = "";
    /**
     * The adapter is attached to the view on the first handled response rather than in
     * onCreateView; this flag keeps it from being attached again.
     */
    private boolean isAdapterSetted = false;

    /**
     * Preference string compared against "yes", "no" and "default"; it is read with "yes" as the
     * fallback.
     */
    private String useAlias;
    /**
     * An alias only counts as chosen when its aliasId is non-empty; a non-null alias without an id
     * still triggers the alias prompt.
     */
    private Alias alias;

    /**
     * The arguments must hold a Parcelable "game", because initVariables dereferences it; "alias"
     * may be absent.
     */
    public static GameActivitiesFragment newInstance(Bundle data) {
        GameActivitiesFragment f = new GameActivitiesFragment();
        f.setArguments(data);
        return f;
    }

    /**
     * Menu positions map in the order the items are set: 0 is create clan, 1 is support and 2 is
     * write post.
     */
    private void initFabs() {
        superbRecyclerView.setFabItem1(R.drawable.ic_fab_create_clan, R.string.create_new_clan);
        superbRecyclerView.setFabItem2(R.drawable.ic_fab_support, R.string.support);
        superbRecyclerView.setFabItem3(R.drawable.ic_fab_write, R.string.write_post);
        superbRecyclerView.initFABMenu();
        superbRecyclerView.setFabItemClickListener(new SuperbRecyclerView.FABItemClickListener() {
            @Override
            public void onFABItemClick(int position, RFACLabelItem item) {
                switch (position) {
                    case 0:
                        createClan();
                        break;
                    case 1:
                        // Opens a conversation with the game's developer, keyed by devId. Nothing
                        // happens when the signed-in user id equals devId.
                        if (!TextUtils.equals(game.getDevId(), Prefs.with(mContext).getString("userId", ""))) {
                            Intent i = new Intent(mContext, ConversationActivity.class);
                            Bundle extras = new Bundle();
                            extras.putString("userId", game.getDevId());
                            i.putExtras(extras);
                            startActivity(i);
                        }
                        break;
                    case 2:
                        // A prompt is shown only when the mode is "yes" and no alias id is set;
                        // "no", "default" and any other value go straight to the composer.
                        if (useAlias.equalsIgnoreCase("yes")) {
                            if (alias == null || TextUtils.isEmpty(alias.getAliasId())) {
                                OnClanUtil.askForUseAlias(mContext, gameId, GameActivitiesFragment.this);
                            } else {
                                writePost();
                            }
                        } else {
                            writePost();
                        }
                        break;
                }
            }
        });
    }

    private void createClan() {
        // Clan creation needs the game to be followed, and then passes the same alias check as
        // writing a post.
        if (!isFollowed) {
            SnackBarManager.showMultiLine(getActivity(), R.string.follow_game_first);
        } else {
            if (useAlias.equalsIgnoreCase("yes")) {
                if (alias == null || TextUtils.isEmpty(alias.getAliasId())) {
                    OnClanUtil.askForUseAlias(mContext, gameId, this);
                } else {
                    openCreateClan();
                }
            } else {
                openCreateClan();
            }
        }
    }

    private void openCreateClan() {
        Intent intent = new Intent(getActivity(), CreateClanActivity.class);
        intent.putExtra("gameId", gameId);
        startActivity(intent);
    }

    /**
     * Builds the composer extras for a post on this game's wall; the author fields depend on
     * useAlias. For example, "no" uses the stored displayName and userAvatar, while "yes" with an
     * alias uses that alias's name and avatar.
     */
    private void writePost() {
        Bundle extras = new Bundle();
        extras.putString("objectId", gameId);
        extras.putString("objectType", "Game");
        extras.putString("objectName", gameName);
        extras.putString("objectAvatar", gameAvatar);
        if (useAlias.equalsIgnoreCase("no")) {
            extras.putString("postAs", Prefs.with(mContext).getString("displayName", ""));
            extras.putString("avatar", Prefs.with(mContext).getString("userAvatar", ""));
        } else {
            if  (useAlias.equalsIgnoreCase("default")) {
                if (alias != null) {
                    extras.putString("postAs", alias.getAliasName());
                    extras.putString("avatar", alias.getAvatar());
                } else {
                    // With "default" and no alias object, only the stored default alias name is
                    // sent and no avatar extra is added.
                    extras.putString("postAs", Prefs.with(mContext).getString("defaultAlias", ""));
                }
            } else {
                // For "yes" or any other value without an alias, neither postAs nor avatar is put
                // in the extras.
                if (alias != null) {
                    extras.putString("postAs", alias.getAliasName());
                    extras.putString("avatar", alias.getAvatar());
                }
            }
        }
        extras.putLongArray("selectedPics", new long[0]);
        extras.putString("gameId", "");

        openPostComposer(extras);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads isFollowed and mContext, so it relies on initVariables and the base class setup
        // having already run.
        mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);
        superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);
        superbRecyclerView.setProgressViewDistance(OnClanUtil.convertDPToPixels(mContext, 320));
        superbRecyclerView.setIsFabMenu(true);
        fabMenu = superbRecyclerView.getFabMenu();
        initFabs();
        recyclerView = superbRecyclerView.getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setHasFixedSize(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The spacing decoration is added only on Lollipop and later.
            recyclerView.addItemDecoration(new FeedItemDecoration((int) getResources().getDimension(R.dimen.default_spacing_micro)));
        }

        View placeHolderView = inflater.inflate(R.layout.view_header_placeholder, recyclerView, false);

        // The inflated placeholder is passed to the adapter alongside the posts list.
        adapter = new FeedAdapter(posts, placeHolderView, false);

        superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1, R.color.gplus_color_2, R.color.gplus_color_3,
                R.color.gplus_color_4);
        superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from the first page. Old rows are cleared only when that page
                // succeeds, inside the success listener.
                cursor = "";
                getGameActivities(true);
            }
        });
        superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
            @Override
            public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                // Load-more keeps the current cursor and appends without clearing.
                getGameActivities(false);
            }
        }, 4);
        superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mScrollTabHolder != null) {
                    // Scroll is forwarded to the tab holder with a fixed page position of 1, and
                    // only when a holder is set.
                    mScrollTabHolder.onScrollRecyclerView(recyclerView, 1);
                }
            }
        });

        if (!isFollowed) {
            // The menu stays hidden for unfollowed games until a FollowedEvent for this game
            // arrives.
            fabMenu.setVisibility(View.GONE);
        }

        // Applies the padding for the orientation at creation time; later rotations arrive through
        // onConfigurationChanged.
        configChanged(getResources().getConfiguration().orientation);

        return mParent;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration here is paired with the unregister in onDetach, so bus events reach this
        // fragment only while it is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initVariables() {
        // game must be non-null here. alias can be null, and useAlias is read from preferences
        // rather than from the arguments.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        game = getArguments().<Game>getParcelable("game");
        gameId = game.getGameId();
        gameName = game.getName();
        useAlias = Prefs.with(mContext).getString("useAlias", "yes");
        alias = getArguments().<Alias>getParcelable("alias");
        gameAvatar = game.getIcon();
        isFollowed = game.isFollowed();
    }

    @Override
    public void loadData() {
        // Needs the adapter created in onCreateView. When the game carries a gift code id, a
        // GiftCode row is built from the game's fields and inserted at index 1 before the first
        // page is requested.
        if (game.getGiftcodeId() != null) {
            giftCode = new GiftCode();
            giftCode.setId(game.getGiftcodeId());
            giftCode.setImage(game.getGiftcodeImage());
            giftCode.setName(game.getGiftcodeName());
            giftCode.setExpire(game.getGiftCodeExpires());
            giftCode.setGameId(gameId);

            adapter.add(1, giftCode);
        }
        getGameActivities(false);
    }

    /**
     * Sends the request tagged with TAG. A false return opens the session-expired flow, and
     * neither listener runs in that case.
     */
    private void getGameActivities(boolean clearAfter) {
        boolean isValid = networkOperator.getGameActivities(TAG, gameId, 0, cursor, getGameActivitiesSuccessListener(clearAfter), getGameActivitiesFailListener());
        if (!isValid) {
            OnClanUtil.sessionExpired(mContext);
        }
    }

    private Response.Listener<JSONObject> getGameActivitiesSuccessListener(final boolean clearAfter) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());
                try {
                    // Only status true together with errorCode 0 counts as success. For example,
                    // status true with errorCode 3 shows the server's message, its info and the
                    // code in a snackbar.
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");
                    if (status && errorCode == 0) {
                        // success
                        if (clearAfter) {
                            // The list below its header row is cleared only once a refresh has
                            // succeeded. On failure or a JSON error the old items stay on screen,
                            // and the fresh page then replaces them rather than being appended.
                            posts.subList(1, posts.size()).clear();
                            // The clear above removed the gift code row too, so it is put back at
                            // index 1 unless giftCodeEvent has already nulled it.
                            if (giftCode != null) {
                                adapter.add(1, giftCode);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        showWallPosts(jsonObject);

                        // Posts are appended before "data" is read. If "data" or "count" is
                        // missing, the JSONException comes after the rows are shown and the cursor
                        // stays unchanged.
                        JSONObject data = jsonObject.getJSONObject("data");
                        int count = data.getInt("count");
                        if (count > 0) {
                            cursor = data.getString("cursor");
                        }
                    } else {
                        SnackBar.make(mContext)
                                .singleLine(false)
                                .text(jsonObject.getString("message") + " " + jsonObject.getString("info") + ". Error code[" + errorCode + "]")
                                .show();
                    }

                } catch (JSONException e) {
                    // JSON errors are only printed; the list and the cursor keep whatever state
                    // they reached.
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getGameActivitiesFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network errors show a generic snackbar and leave posts and the cursor as they
                // were, so the next load-more retries the same page.
                volleyError.printStackTrace();
                SnackBar.make(mContext)
                        .singleLine(false)
                        .text(R.string.error)
                        .show();
            }
        };
    }

    /**
     * Parses the wall posts, telling the parser whether an alias with an id is active. Each post
     * is cast to the class its type implies and appended.
     */
    private void showWallPosts(JSONObject jsonObject) {
        boolean isPostAs = false;
        if (alias != null && !TextUtils.isEmpty(alias.getAliasId())) {
            isPostAs = true;
        }
        List<NewsFeed> newsFeeds = JsonUtil.parseWallPosts(jsonObject, false, isPostAs);
        int size = newsFeeds.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                NewsFeed newsFeed = newsFeeds.get(i);
                String type = newsFeed.post.type;
                // Types outside this chain are skipped. A type whose post object is not of the
                // expected class would throw ClassCastException.
                if (TextUtils.equals(type, "status")) {
                    TextPost status = (TextPost) newsFeed.post;
                    posts.add(status);
                } else if (TextUtils.equals(type, "photo")) {
                    PhotoPost photo = (PhotoPost) newsFeed.post;
                    posts.add(photo);
                } else if (TextUtils.equals(type, "album")) {
                    PhotoPost album = (PhotoPost) newsFeed.post;
                    posts.add(album);
                } else if (TextUtils.equals(type, "avatar")) {
                    PhotoPost photo = (PhotoPost) newsFeed.post;
                    posts.add(photo);
                } else if (TextUtils.equals(type, "cover")) {
                    PhotoPost photo = (PhotoPost) newsFeed.post;
                    posts.add(photo);
                } else if (TextUtils.equals(type, "link")) {
                    LinkPost linkPost = (LinkPost) newsFeed.post;
                    posts.add(linkPost);
                } else if (TextUtils.equals(type, "follow")) {
                    FollowPost follow = (FollowPost) newsFeed.post;
                    posts.add(follow);
                } else if (TextUtils.equals(type, "create_clan")) {
                    ClanPost clanPost = (ClanPost) newsFeed.post;
                    posts.add(clanPost);
                } else if (TextUtils.equals(type, "share")) {
                    SharedPost share = (SharedPost) newsFeed.post;
                    posts.add(share);
                } else if (TextUtils.equals(type, "video")) {
                    VideoPost video = (VideoPost) newsFeed.post;
                    posts.add(video);
                } else if (TextUtils.equals(type, "new_tip")) {
                    TipPost tip = (TipPost) newsFeed.post;
                    posts.add(tip);
                }
            }
            // The adapter is notified only when at least one post was parsed.
            adapter.notifyDataSetChanged();
        }

        // Runs even when the page is empty, so the first handled success attaches the adapter.
        // Until then the recycler has no adapter.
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

    @Subcriber(tag = "CreateAliasSuccess")
    private void onAliasCreated(Event.CreatedAliasEvent event) {
        if (event.getGameId().equals(gameId)) {
            alias = event.getAlias();
            if (alias != null) {
                cursor = "";
                getGameActivities(true);
            }
        }
    }

    @Subcriber(tag = "UpdatedAliasEvent")
    private void onAliasUpdated(Event.UpdateAliasEvent event) {
        // Re-reads useAlias from preferences, replaces the alias even with null, and reloads from
        // the first page with clearing.
        if (event.getGameId().equalsIgnoreCase(gameId)) {
            useAlias = Prefs.with(mContext).getString("useAlias", "yes");
            alias = event.getAlias();
            cursor = "";
            getGameActivities(true);
        }
    }

    @Subcriber(tag = "UpdateUseAliasSetting")
    private void onUpdateUseAliasSetting(Event.UpdateAliasSettingEvent event) {
        if (event.getGameId().equalsIgnoreCase(gameId)) {
            // Only the cached mode changes; the feed is not reloaded.
            useAlias = Prefs.with(mContext).getString("useAlias", "yes");
        }
    }

    @Subcriber(tag = "FollowedEvent")
    private void onFollowed(String gmId) {
        // Follow state drives both the createClan check and the visibility of the FAB menu.
        if (gmId.equals(gameId)) {
            isFollowed = true;
            fabMenu.setVisibility(View.VISIBLE);
        }
    }

    @Subcriber(tag = "UnFollowedEvent")
    private void onUnFollowed(String gmId) {
        if (gmId.equals(gameId)) {
            isFollowed = false;
            fabMenu.setVisibility(View.GONE);
        }
    }

    @Subcriber(tag = "ReceivedGiftCode")
    private void giftCodeEvent(String gmId) {
        // Removes the gift code row and nulls the field, so later refreshes do not insert it
        // again.
        if (gmId.equals(gameId)) {
            if (giftCode != null) {
                adapter.remove(giftCode);
                adapter.notifyDataSetChanged();
                giftCode = null;
            }
        }
    }

    @Subcriber(tag = "CommentSuccess")
    private void onCommentSuccess(final String postId) {
        // The count is changed on the UI thread, and the adapter is notified once that finishes.
        // Only the first post with a matching id is updated. Comment ids match
        // case-sensitively, while like, unlike and hide match ignoring case.
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (Object object : posts) {
                    if (object instanceof Post) {
                        Post post = (Post) object;
                        if (TextUtils.equals(postId, post.postId)) {
                            post.totalComments++;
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

    @Subcriber(tag = "LikeSuccess")
    private void onLikeSuccess(final String postId) {
        // Runs on the UI thread; only the first post whose id matches, ignoring case, gets one
        // more like and is marked liked.
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (Object object : posts) {
                    if (object instanceof Post) {
                        Post post = (Post) object;
                        if (postId.equalsIgnoreCase(post.postId)) {
                            post.totalLikes++;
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

    @Subcriber(tag = "UnlikeSuccess")
    private void onUnlikeSuccess(final String postId) {
        // Mirrors the like handler: the first matching post loses one like and is marked not
        // liked.
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (Object object : posts) {
                    if (object instanceof Post) {
                        Post post = (Post) object;
                        if (postId.equalsIgnoreCase(post.postId)) {
                            post.totalLikes--;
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

    @Subcriber(tag = "RefreshNewsFeed")
    private void onPostSuccess(String gameId) {
        // Restarts from the first page and clears the old rows once the reload succeeds.
        cursor = "";
        getGameActivities(true);
    }

    @Subcriber(tag = "HidePost")
    private void oHidePost(final String postId) {
        // Removes the first post whose id matches, ignoring case, and then notifies the adapter.
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (Object object : posts) {
                    if (object instanceof Post) {
                        Post post = (Post) object;
                        if (postId.equalsIgnoreCase(post.postId)) {
                            // The break right after remove is needed, because continuing the
                            // for-each loop after changing the list would throw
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
    public void onDetach() {
        // Stops bus delivery and cancels the feed requests tagged with TAG, so no listener runs
        // after detach.
        EventBus.getDefault().unregister(this);
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        super.onDetach();
    }


    private void openPostComposer(Bundle extras) {
        // Starts the composer with the given extras, which writePost fills in.
        Intent i = new Intent(getActivity(), PostComposerActivity.class);
        i.putExtras(extras);

        startActivity(i);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // Reapplies the padding for the new orientation.
        configChanged(orientation);
    }

    private void configChanged(int orientation) {
        // Sets the recycler's side padding from the device type and orientation; top and bottom
        // always use default_spacing_minor. For example, landscape on "tablet10" gives 240dp on
        // each side, and portrait on a phone gives default_spacing_minor on every side. Other
        // orientation values leave the padding unchanged.
        String deviceType = OnClanUtil.detectDeviceType(getActivity());
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // adjust horizontal padding by device type
            if (deviceType.equals("tablet10")) {
                recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 120), (int) getResources().getDimension(R.dimen.default_spacing_minor), OnClanUtil.convertDPToPixels(mContext, 120),
                        (int) getResources().getDimension(R.dimen.default_spacing_minor));

            } else {
                recyclerView.setPadding((int) getResources().getDimension(R.dimen.default_spacing_minor),
                        (int) getResources().getDimension(R.dimen.default_spacing_minor),
                        (int) getResources().getDimension(R.dimen.default_spacing_minor),
                        (int) getResources().getDimension(R.dimen.default_spacing_minor));
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (deviceType.equals("tablet7")) {
                recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 200), (int) getResources().getDimension(R.dimen.default_spacing_minor), OnClanUtil.convertDPToPixels(mContext, 200),
                        (int) getResources().getDimension(R.dimen.default_spacing_minor));
            } else if (deviceType.equals("tablet10")) {
                recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 240), (int) getResources().getDimension(R.dimen.default_spacing_minor), OnClanUtil.convertDPToPixels(mContext, 240),
                        (int) getResources().getDimension(R.dimen.default_spacing_minor));
            } else {
                recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 80), (int) getResources().getDimension(R.dimen.default_spacing_minor), OnClanUtil.convertDPToPixels(mContext, 80),
                        (int) getResources().getDimension(R.dimen.default_spacing_minor));
            }
        }
    }

    @Override
    public void onAliasUpdated(Alias a) {
        if (a != null) {
            this.alias = a;
            this.useAlias = a.getUseAlias();
            EventBus.getDefault().post(new Event.UpdateAliasEvent(gameId, a));
            SnackBarManager.showMultiLine(getActivity(), String.format(mContext.getString(R.string.applied_alias), a.getAliasName()));
        }
    }
}
