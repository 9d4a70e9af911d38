/*
 * Loads one game's details from its id argument and shows them in a single list. loadData sends
 * the request, and the success listener appends a screenshot wrapper and then the description
 * string to the list the adapter reads. The adapter is attached when the view is created, so it
 * shows nothing until a response arrives. A failed request only prints the error.
 */
package com.ralbetec.onclan.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.GameInfoAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoFragment extends ScrollTabHolderFragment {

    private static final String TAG = GameInfoFragment.class.getSimpleName();
    private String gameId;
    private NetworkOperator networkOperator;
    /**
     * Mixed list read by the adapter. It holds a GameScreenShots object followed by the
     * description text.
     */
    private List<Object> objects = new ArrayList<>();
    private GameInfoAdapter adapter;

    public static GameInfoFragment newInstance(Bundle data) {
        GameInfoFragment fragment = new GameInfoFragment();
        fragment.setArguments(data);

        return fragment;
    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);

        gameId = getArguments().getString("gameId");
    }

    @Override
    public void loadData() {
        // Each call sends a new request, and each successful answer appends two more items.
        // Nothing here clears the list first.
        networkOperator.getGameInfo(TAG, gameId, success(), failed());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);

        SuperbRecyclerView superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);
        superbRecyclerView.setProgressViewDistance(OnClanUtil.convertDPToPixels(mContext, 280));
        superbRecyclerView.setIsFabMenu(false);
        superbRecyclerView.setDisplayFab(false);
        ObservableRecyclerView recyclerView = superbRecyclerView.getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerView.setHasFixedSize(false);

        adapter = new GameInfoAdapter(objects);
        // The adapter is attached at once to the empty list and is refreshed later by
        // notifyDataSetChanged in the success listener.
        superbRecyclerView.setAdapter(adapter);
        superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (mScrollTabHolder != null) {
                    // Reports scrolling to the tab holder under page index 0.
                    mScrollTabHolder.onScrollRecyclerView(recyclerView, 0);
                }
            }
        });

        return mParent;
    }

    @Override
    public void adjustScroll(int scrollHeight) {

    }

    @Override
    public void onScrollRecyclerView(RecyclerView view, int pagePosition) {

    }

    private Response.Listener<JSONObject> success() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    int errorCode = response.getInt("errorCode");
                    boolean status = response.getBoolean("status");

                    // Items are added only when status is true and errorCode is 0. Any other
                    // combination leaves the list untouched without showing a message.
                    if (status && errorCode == 0) {
                        Game game = JsonUtil.parseGameInfo(response);
                        // The screenshots go in first and the description second. After one
                        // successful load they sit at positions 0 and 1.
                        objects.add(new GameScreenShots(game.getScreenShots()));
                        objects.add(game.getDesc());
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener failed() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure is only printed, so the list stays as it was and no retry is offered.
                error.printStackTrace();
            }
        };
    }

    /**
     * Wraps the screenshot list so that it sits in the Object list as one item, apart from the
     * description string.
     */
    public class GameScreenShots {
        private List<String> screenShots;

        public GameScreenShots(List<String> list) {
            screenShots = list;
        }

        public List<String> getScreenShots() {
            return screenShots;
        }

        public void setScreenShots(List<String> screenShots) {
            this.screenShots = screenShots;
        }
    }
}
