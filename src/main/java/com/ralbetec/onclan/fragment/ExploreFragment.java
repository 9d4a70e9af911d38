/*
 * Lists games or clans for browsing, chosen from a four-entry spinner in a header that appears and
 * hides with scrolling. Each spinner choice sets currentType and filter, resets the cursor, clears
 * the adapter and sends the first request. Replies append parsed Game or Clan objects to the
 * shared items list behind ExploreAdapter and store the next cursor. Every scroll callback checks
 * whether the last visible item is near the end and, unless a request is already in flight or no
 * pages remain, repeats the request for the current type. isLoading and hasMore gate that
 * scroll-driven paging.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.ExploreAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.network.NetworkOperator;
import com.fourmob.poppyview.PoppyViewHelper;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreFragment extends BaseFragment {
    private static final String TAG = ExploreFragment.class.getSimpleName();

    // The minimum number of items to have below your current scroll position before loading more.
    private static final int ITEM_LEFT_TO_LOAD_MORE = 2;

    private ObservableRecyclerView recyclerView;
    private ProgressView loading;
    private ExploreAdapter adapter;

    /**
     * Either "hot" or "new"; sent to the server with each request.
     */
    private String filter = "hot";
    /**
     * Empty means the first page; each reply replaces it with the server's next cursor.
     */
    private String cursor = "";
    /**
     * Shared with ExploreAdapter and may hold Game or Clan objects depending on the current mode.
     */
    private List<Object> items = new ArrayList<Object>();
    private NetworkOperator networkOperator;
    /**
     * Makes init a one-time trigger.
     */
    private boolean inited = false;

    // 0 = linear, 1 = grid, 2 = staggered grid, -1 = not yet detected
    private int layoutManagerType = -1;
    /**
     * "game" or "clan"; tells loadMoreListener which request to repeat.
     */
    private String currentType = "game";
    // True while a page request is in flight.
    private boolean isLoading = false;
    // False once the server cursor no longer points to a further page.
    private boolean hasMore = true;

    public static ExploreFragment newInstance(Bundle extras) {
        ExploreFragment fragment = new ExploreFragment();
        fragment.setArguments(extras);

        return fragment;
    }

    public void init() {
        // Only the first call fetches the default hot games; later calls do nothing.
        if (!inited) {
            inited = true;
            getGames();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_explore, container, false);
        final Activity parentActivity = getActivity();

        PoppyViewHelper mPoppyViewHelper = new PoppyViewHelper(parentActivity);

        loading = (ProgressView) mParent.findViewById(R.id.loading);
        recyclerView = (ObservableRecyclerView) mParent.findViewById(R.id.scroll);
        // getGames and getClans swap the layout manager when the mode changes between games and
        // clans.
        recyclerView.setLayoutManager(new LinearLayoutManager(parentActivity));
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);

        // The header is inflated from explore_poppy and attached to the recycler, and the scroll
        // listener passed here drives paging; the spinner is looked up inside that header.
        Spinner spinnerFilter = (Spinner) mPoppyViewHelper.createPoppyViewOnRecyclerView(recyclerView, R.layout.explore_poppy,
                new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // Runs on every scroll callback; a load starts only when none is in flight
                        // and more pages remain.
                        if (!isLoading && hasMore)
                            loadMoreListener();
                    }

                }).findViewById(R.id.spinner);

        // The four labels map to positions 0 to 3 in the selection switch below, in this order.
        ArrayAdapter<String> gameSpinnerAdapter = new ArrayAdapter<String>(mContext,
                R.layout.row_spn, new String[] {getString(R.string.hot_game), getString(R.string.new_game),
                getString(R.string.hot_clans), getString(R.string.new_clans)});

        gameSpinnerAdapter.setDropDownViewResource(R.layout.row_spn_dropdown);
        spinnerFilter.setAdapter(gameSpinnerAdapter);
        spinnerFilter.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            @Override
            public void onItemSelected(Spinner spinner, View view, int position, long id) {
                // Every case resets the cursor and clears the adapter before requesting, so a new
                // choice starts again from the first page instead of appending to the old list.
                switch (position) {
                //Hot Games
                case 0:
                    currentType = "game";
                    filter = "hot";
                    cursor = "";
                    adapter.clear();
                    getGames();
                    break;

                //New Games
                case 1:
                    currentType = "game";
                    filter = "new";
                    cursor = "";
                    adapter.clear();
                    getGames();
                    break;

                //Hot Clans
                case 2:
                    currentType = "clan";
                    filter = "hot";
                    cursor = "";
                    adapter.clear();
                    getClans();
                    break;

                //New Clans
                case 3:
                    currentType = "clan";
                    filter = "new";
                    cursor = "";
                    adapter.clear();
                    getClans();
                    break;

                default:
                    break;
                }
            }
        });

        // The saved initial position and the scroll callbacks apply only when the hosting activity
        // implements ObservableScrollViewCallbacks.
        if (parentActivity instanceof ObservableScrollViewCallbacks) {
            // Scroll to the specified position after layout
            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey("ARG_INITIAL_POSITION")) {
                final int initialPosition = arguments.getInt("ARG_INITIAL_POSITION", 0);
                // Deferred until after layout, when the target position can be scrolled to.
                ScrollUtils.addOnGlobalLayoutListener(recyclerView, new Runnable() {

                    @Override
                    public void run() {
                        recyclerView.scrollVerticallyToPosition(initialPosition);
                    }
                });
            }
            recyclerView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
        }

        return mParent;
    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);
        // The adapter wraps the same items list that the success listeners append to.
        adapter = new ExploreAdapter(items);
    }

    @Override
    public void loadData() {
    }

    private void getGames() {
        // GridLayoutManager extends LinearLayoutManager, so this check matches only the grid used
        // for clans and restores a linear list for games.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Requests still queued under TAG are cancelled before a new one is sent. Scroll-triggered
        // loads are not sent while one is in flight.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        isLoading = true;
        // Set back to true so that the reply decides whether further pages exist.
        hasMore = true;
        networkOperator.getGames(TAG, filter, cursor, "", "", "", getGameListSuccessListener(),
                getGameListFailListener());
    }

    private void getClans() {
        // Clans are shown in three columns; the manager is replaced only when a grid is not
        // already in place.
        if (!(recyclerView.getLayoutManager() instanceof GridLayoutManager))
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        isLoading = true;
        hasMore = true;
        networkOperator.getClanList(TAG, filter, cursor, getClanListSuccessListener(), getGameListFailListener());
    }

    private Response.Listener<JSONObject> getGameListSuccessListener() {
        return new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.v(TAG, response.toString());
                loading.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                try {
                    isLoading = false;
                    JSONObject json = response.getJSONObject("data");
                    String nextCursor = json.getString("cursor");
                    // Paging stops when the server returns an empty cursor or repeats the one just
                    // sent; for example, sending "" and getting "a" leaves hasMore true, while
                    // sending "a" and getting "a" makes it false.
                    hasMore = !nextCursor.isEmpty() && !nextCursor.equals(cursor);
                    cursor = nextCursor;
                    // Games are parsed from the whole response, while clans are parsed from its
                    // "data" object.
                    List<Game> gameList = JsonUtil.parseGameList(response);
                    for (Game game : gameList) {
                        items.add(game);
                    }

                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.Listener<JSONObject> getClanListSuccessListener() {
        return new com.android.volley.Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.v(TAG, response.toString());
                loading.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                try {
                    isLoading = false;
                    // The same cursor rule as for games applies, and the parsed clans are appended
                    // to the shared items.
                    JSONObject data = response.getJSONObject("data");
                    String nextCursor = data.getString("cursor");
                    hasMore = !nextCursor.isEmpty() && !nextCursor.equals(cursor);
                    cursor = nextCursor;
                    List<Clan> clanList = JsonUtil.parseClanList(data);
                    for (Clan clan : clanList) {
                        items.add(clan);
                    }

                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Used for both game and clan requests. It clears isLoading so a later scroll can retry, and
     * hasMore stays true.
     */
    private Response.ErrorListener getGameListFailListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                isLoading = false;
                loading.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Decides from the layout manager's counts whether the last visible item is close enough to
     * the end to fetch the next page.
     */
    private void loadMoreListener() {

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();

        int lastVisibleItemPosition = -1;
        // The type is detected once and cached. Because GridLayoutManager is a subclass of
        // LinearLayoutManager, a grid also matches the first branch and gets 0, and the cast in
        // case 0 still works for it.
        if (layoutManagerType == -1) {
            // Check LayoutManager Type
            if (layoutManager instanceof LinearLayoutManager) {
                layoutManagerType = 0;
            } else if (layoutManager instanceof GridLayoutManager) {
                layoutManagerType = 1;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                layoutManagerType = 2;
            } else {
                throw new RuntimeException(
                        "Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
            }
        }

        switch (layoutManagerType) {
        case 0:
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            break;
        case 1:
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
            break;
        // For a staggered grid no position is read, so lastVisibleItemPosition stays -1 and total
        // minus it is total plus one.
        default:
            break;
        }
        // With ITEM_LEFT_TO_LOAD_MORE at 2 and 20 items, a last visible position of 18 gives 2 and
        // loads more, while 17 gives 3 and does not.
        if (totalItemCount - lastVisibleItemPosition <= ITEM_LEFT_TO_LOAD_MORE
                || totalItemCount - lastVisibleItemPosition == 0 && totalItemCount > visibleItemCount) {
            if (currentType.equals("game")) {
                getGames();
            } else {
                getClans();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops queued requests for this fragment and clears isLoading, so scrolling can start a
        // load again once the fragment is attached again.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        isLoading = false;
    }
}
