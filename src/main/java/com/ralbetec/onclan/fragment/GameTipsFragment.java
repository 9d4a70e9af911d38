/*
 * Lists a game's tips with cursor paging: swipe-refresh and the "RefreshTip" event restart from
 * the first page, and load-more continues from the stored cursor. The success listener trims the
 * list to its first item when the cursor is empty, stores the new cursor and appends the parsed
 * tips. It attaches the adapter the first time and only notifies it afterwards. The floating
 * button opens TipComposerActivity and starts hidden unless the "isFollowed" argument is true.
 * Follow and unfollow events for this game toggle it, and both server errors and network errors
 * offer a retry snackbar.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.TipComposerActivity;
import com.ralbetec.onclan.adapter.GameTipsAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Tip;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.clans.fab.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class GameTipsFragment extends ScrollTabHolderFragment {

    private final static String TAG = GameTipsFragment.class.getSimpleName();
    private SuperbRecyclerView superbRecyclerView;
    private GameTipsAdapter adapter;
    /**
     * isFollowed sets only the starting visibility of the button; the follow events change it
     * later.
     */
    private boolean isAdapterSetted = false, isFollowed = false;

    /**
     * Shared with the adapter; the trimming in the success listener keeps index 0 and removes
     * everything after it.
     */
    private List<Object> tips = new ArrayList<>();
    /**
     * Empty means the first page; unlike the live-stream feed, every successful response
     * overwrites it.
     */
    private String cursor = "";
    private String gameId;

    private NetworkOperator networkOperator;
    /**
     * Only whether it is null matters: it decides the "useAlias" flag, 0 or 1, passed to the
     * composer.
     */
    private Alias alias;
    private boolean inited = false;

    public static GameTipsFragment newInstance(Bundle args) {
        GameTipsFragment f = new GameTipsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);
        alias = getArguments().getParcelable("alias");
        isFollowed = getArguments().getBoolean("isFollowed");
        gameId = getArguments().getString("gameId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);
        superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);
        superbRecyclerView.setProgressViewDistance(OnClanUtil.convertDPToPixels(mContext, 280));
        superbRecyclerView.setIsFabMenu(false);
        // The button is enabled for every instance here and then hidden below when the game is not
        // followed.
        superbRecyclerView.setDisplayFab(true);

        FloatingActionButton fab = superbRecyclerView.getFloatingActionButton();
        ObservableRecyclerView recyclerView = superbRecyclerView.getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setHasFixedSize(false);

        adapter = new GameTipsAdapter(tips);
        superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1, R.color.gplus_color_2, R.color.gplus_color_3, R.color.gplus_color_4);
        superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the cursor makes the next success trim the old tips before appending.
                cursor = "";
                getGameTips();
            }
        });
        superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                getGameTips();
            }
        }, 4);

        superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mScrollTabHolder != null)
                    mScrollTabHolder.onScrollRecyclerView(recyclerView, 3);
            }
        });

        if (!isFollowed) {
            fab.setVisibility(View.GONE);
        }

        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TipComposerActivity.class);
                Bundle args = new Bundle();
                args.putString("gameId", gameId);
                // The composer learns only whether an alias is in use, not which one.
                if (alias == null) {
                    args.putInt("useAlias", 0);
                } else {
                    args.putInt("useAlias", 1);
                }
                intent.putExtras(args);
                startActivity(intent);
            }
        });

        return mParent;
    }

    /**
     * Intentionally empty: loading starts only through init(), refresh, load-more or the
     * "RefreshTip" event.
     */
    @Override
    public void loadData() {

    }

    /**
     * Starts the first load only once per instance, however often it is called.
     */
    public void init() {
        if (!inited) {
            inited = true;
            getGameTips();
        }
    }

    private void getGameTips() {
        networkOperator.getGameTips(TAG, gameId, cursor, success(), fail());
    }

    @Override
    public void adjustScroll(int scrollHeight) {

    }

    @Override
    public void onScrollRecyclerView(RecyclerView view, int type) {

    }

    @Subcriber(tag = "FollowedEvent")
    private void onFollowed(String data) {
        // Events for other games are ignored; a null payload would throw on equals.
        if (data.equals(gameId)) {
                superbRecyclerView.setDisplayFab(true);
        }
    }

    @Subcriber(tag = "UnFollowedEvent")
    private void onUnFollowed(String data) {
        if (data.equals(gameId)) {
                superbRecyclerView.setDisplayFab(false);
        }
    }

    @Subcriber(tag = "RefreshTip")
    private void onRefreshTip(String event) {
        // The payload is ignored; any "RefreshTip" post reloads from the first page.
        cursor = "";
        getGameTips();
    }

    private Response.Listener<JSONObject> success() {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");

                    if (status && errorCode == 0) {
                        JSONObject data = response.getJSONObject("data");

                        // A first page replaces the tips below the adapter's header item.
                        if (cursor.isEmpty()) {
                            // Precondition: tips must already hold the index-0 item, because
                            // subList(1, 0) on an empty list throws.
                            tips.subList(1, tips.size()).clear();
                        }
                        // Read after the trim, so a response without "cursor" throws here, leaving
                        // the list trimmed but with no new tips.
                        cursor = data.getString("cursor");

                        // The whole response is handed to the parser, not just the data object.
                        List<Tip> list = JsonUtil.parseTips(response);
                        for (Tip t : list) {
                            tips.add(t);
                        }

                        if (!isAdapterSetted) {
                            superbRecyclerView.setAdapter(adapter);
                            isAdapterSetted = true;
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Retrying reuses the current cursor, so the same page is requested again.
                        SnackBarManager.showWithAction(getActivity(), response.getString("message"), new SnackBar.OnActionClickListener() {
                            @Override
                            public void onActionClick(SnackBar snackBar, int i) {
                                getGameTips();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener fail() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Network failures get the same retry path, with the connect_error text.
                SnackBarManager.showWithAction(getActivity(), getString(R.string.connect_error), new SnackBar.OnActionClickListener() {
                    @Override
                    public void onActionClick(SnackBar snackBar, int i) {
                        getGameTips();
                    }
                });
            }
        };
    }

    /**
     * Unregisters the bus handlers and cancels requests tagged with TAG, so their listeners no
     * longer run after detach.
     */
    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        super.onDetach();
    }
}
