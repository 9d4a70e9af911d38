/*
 * Shows a paged list of clans for one game, fetched through NetworkOperator with the game id from
 * the fragment arguments. The first page is requested once through init(). Pull-to-refresh clears
 * the paging cursor and asks again, and load-more asks for the page after the stored cursor. Every
 * success response goes through showClans, which merges the parsed clans into the list the adapter
 * reads. EventBus follow and unfollow events for this game show or hide the floating button, and
 * list padding is set from orientation and device type at creation and on rotation.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.res.Configuration;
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
import com.ralbetec.onclan.adapter.GameClansAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class GameClansFragment extends ScrollTabHolderFragment {

    private static final String TAG = GameClansFragment.class.getSimpleName();
    /**
     * Backing list of the adapter. showClans keeps index 0 as the header row and replaces or
     * appends clans after it.
     */
    private List<Object> clans = new ArrayList<>();
    private GameClansAdapter adapter;
    /**
     * Paging cursor. Empty means the next request asks for the first page. It is set from
     * data.cursor after each non-empty success response and cleared on pull-to-refresh.
     */
    private String cursor = "";
    private String useAlias;
    private Alias alias;
    private String userId;
    private String gameId;
    private NetworkOperator networkOperator;
    private ObservableRecyclerView recyclerView;
    private SuperbRecyclerView superbRecyclerView;

    private boolean isFollowed = false;
    /**
     * Guards init() so the first page is requested only once, however often init() is called.
     */
    private boolean inited = false;
    /**
     * The adapter is attached to the view on the first successful response only; later responses
     * just notify it.
     */
    private boolean isAdapterSetted = false;

    public static GameClansFragment newInstance(Bundle data) {
        GameClansFragment fragment = new GameClansFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registered here and unregistered in onDetach, so the follow handlers only run while the
        // fragment is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);

        useAlias = Prefs.with(mContext).getString("useAlias", "yes");
        alias = getArguments().getParcelable("alias");
        userId = Prefs.with(mContext).getString("userId", "");
        isFollowed = getArguments().getBoolean("isFollowed");
        gameId = getArguments().getString("gameId");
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
        adapter = new GameClansAdapter(clans);

        superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1, R.color.gplus_color_2, R.color.gplus_color_3, R.color.gplus_color_4);
        superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // reset cursor here!
                cursor = "";

                // The cursor was just cleared, so showClans treats the answer as a first page and
                // replaces the rows after the header instead of appending.
                getGameClans();
            }
        });
        superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
            @Override
            public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                // Requests the page after the stored cursor. If the last response had no items,
                // the cursor is unchanged and the same page is asked for again.
                getGameClans();
            }
        }, 4);
        superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mScrollTabHolder != null) {
                    // Reports scrolling to the tab holder under page index 2.
                    mScrollTabHolder.onScrollRecyclerView(recyclerView, 2);
                }
            }
        });

        // Applies padding for the current orientation now, because onConfigurationChanged only
        // handles later rotations.
        configChanged(getResources().getConfiguration().orientation);

        return mParent;
    }

    public void init() {
        if (!inited) {
            inited = true;
            getGameClans();
        }
    }

    private void getGameClans() {
        // The request is tagged with TAG so that onDetach can cancel it, and it carries whatever
        // cursor is current at call time.
        networkOperator.getGameClans(TAG, gameId, cursor, getGameClansSuccessListener(), getGameClansFailListener());
    }

    @Override
    public void loadData() {

    }

    @Override
    public void adjustScroll(int scrollHeight) {

    }

    @Subcriber(tag = "FollowedEvent")
    private void onFollowed(String id) {
        // Only events for this fragment's game id change the button; events for other games are
        // ignored.
        if (id.equals(gameId)) {
            superbRecyclerView.setDisplayFab(true);
        }
    }

    @Subcriber(tag = "UnFollowedEvent")
    private void onUnFollowed(String id) {
        if (id.equals(gameId)) {
            superbRecyclerView.setDisplayFab(false);
        }
    }

    @Override
    public void onScrollRecyclerView(RecyclerView view, int pagePosition) {

    }

    private Response.Listener<JSONObject> getGameClansSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");

                    // Both checks must pass. For example, status true with errorCode 3 still takes
                    // the error branch and shows the server's message.
                    if (status && errorCode == 0) {
                        showClans(response);

                        JSONObject data = response.getJSONObject("data");
                        int count = data.getInt("count");
                        // An empty page leaves the cursor as it was, so no new paging position is
                        // stored.
                        if (count != 0) {
                            // if items in response, then get cursor
                            cursor = data.getString("cursor");
                        }
                    } else {
                        // The snackbar's action retries the request with the cursor as it stands,
                        // so a failed next-page load asks for the same page again.
                        SnackBarManager.showWithAction(getActivity(), response.getString("message"), new SnackBar.OnActionClickListener() {
                            @Override
                            public void onActionClick(SnackBar snackBar, int i) {
                                getGameClans();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field is only printed. The list stays as it was, and
                    // the cursor is also unchanged if parsing failed before it was stored.
                    e.printStackTrace();
                }
            }
        };
    }

    private void showClans(JSONObject clanJson) {
        List<Clan> rslt = JsonUtil.parseGameClansList(clanJson);
        // This check runs before the success listener stores the new cursor. An empty cursor here
        // therefore means this response answered a first-page request.
        if (cursor.isEmpty()) {
            // a first-page response replaces the list shown so far, after the header row
            clans.subList(1, clans.size()).clear();
        }
        for (Clan item : rslt) {
            // Uses contains, and so Clan.equals, to skip clans already present, for example when
            // load-more repeats a page with an unchanged cursor.
            if (!clans.contains(item)) {
                clans.add(item);
            }
        }
        // On the first response, setAdapter shows the rows. Every later response only calls
        // notifyDataSetChanged on the same adapter and list.
        if (!isAdapterSetted) {
            superbRecyclerView.setAdapter(adapter);
            isAdapterSetted = true;
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private Response.ErrorListener getGameClansFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows a connection error with a retry action that sends the
                // same request again.
                SnackBarManager.showWithAction(getActivity(), getString(R.string.connect_error), new SnackBar.OnActionClickListener() {
                    @Override
                    public void onActionClick(SnackBar snackBar, int i) {
                        getGameClans();
                    }
                });
            }
        };
    }

    //Update UI on device rotated
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configChanged(newConfig.orientation);
    }

    /**
     * Picks side padding from orientation and device type, with default_spacing_minor used for top
     * and bottom in every padded case. Portrait uses 120dp sides on tablet10 and
     * default_spacing_minor on all sides otherwise. Landscape uses 200dp on tablet7, 240dp on
     * tablet10 and 80dp otherwise. Any other orientation value leaves the padding unchanged.
     */
    private void configChanged(int orientation) {
        String deviceType = OnClanUtil.detectDeviceType(getActivity());
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (deviceType.equals("tablet10")) {
                recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 120), (int) getResources().getDimension(R.dimen.default_spacing_minor), OnClanUtil.convertDPToPixels(mContext, 120), (int) getResources().getDimension(R.dimen.default_spacing_minor));
            } else {
                recyclerView.setPadding((int) getResources().getDimension(R.dimen.default_spacing_minor), (int) getResources().getDimension(R.dimen.default_spacing_minor), (int) getResources().getDimension(R.dimen.default_spacing_minor), (int) getResources().getDimension(R.dimen.default_spacing_minor));
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (deviceType.equals("tablet7")) {
                recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 200), (int) getResources().getDimension(R.dimen.default_spacing_minor), OnClanUtil.convertDPToPixels(mContext, 200), (int) getResources().getDimension(R.dimen.default_spacing_minor));
            } else if (deviceType.equals("tablet10")){
                recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 240), (int) getResources().getDimension(R.dimen.default_spacing_minor), OnClanUtil.convertDPToPixels(mContext, 240), (int) getResources().getDimension(R.dimen.default_spacing_minor));
            } else {
                recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 80), (int) getResources().getDimension(R.dimen.default_spacing_minor), OnClanUtil.convertDPToPixels(mContext, 80), (int) getResources().getDimension(R.dimen.default_spacing_minor));
            }
        }
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        // Cancels queued requests tagged with this class name before the base class detaches.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);

        super.onDetach();
    }
}
