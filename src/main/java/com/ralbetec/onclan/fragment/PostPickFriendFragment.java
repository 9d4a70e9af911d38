/*
 * Shows a grid of people the user can check or uncheck, and reports each change to the host
 * activity through PickFriendListener. Rows come from the local friend store, from the server's
 * buddy list when that store is empty, or from a clan's member list after isFromClan. The clan
 * member list is fetched one page at a time by cursor as the user scrolls. The friends list is
 * shared by the adapter, the click handler and both success listeners, which append each page to
 * it. cursor holds the server's paging token between requests. In friend mode onCreateView calls
 * loadFriends, which reads friendDao, so initVariables must have run first.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.PostFriendPickerAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.Friend;
import com.ralbetec.onclan.dao.FriendDao;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPickFriendFragment extends BaseFragment implements
        EndlessScrollListener.LoadMoreListener, AdapterView.OnItemClickListener {

    /**
     * Implemented by the host activity, which receives a copy of a Buddie carrying only avatar,
     * name and user id each time a tile is checked or unchecked.
     */
    public interface PickFriendListener {
        void onPickFriend(Buddie buddie);

        void onUnPickFriend(Buddie buddie);
    }

    private DaoManager daoManager;
    private FriendDao friendDao;

    private final String TAG = PostPickFriendFragment.class.getSimpleName();

    private NetworkOperator networkOperator;
    private GridView gridView;
    private PostFriendPickerAdapter adapter;

    /**
     * Backing rows for the grid, which onCreateView hands to the adapter; every append is followed
     * by notifyDataSetChanged.
     */
    private List<Buddie> friends = new ArrayList<>();
    private PickFriendListener pickFriendListener;

    /**
     * Paging token sent with each clan or buddy request and replaced by the value in each accepted
     * reply; isFromClan resets it before a new load.
     */
    private String cursor = "";
    private boolean isClan = false;

    // for clan members
    private String clanId;

    /**
     * Switches the source and restarts paging. Before the fragment is attached it requests clan
     * members whatever isClan says, but getClanMembers sends nothing while networkOperator is
     * unset. Once attached, clan mode hides the grid behind the progress bar until a page arrives.
     * Friend mode reloads from the store, and that reload refills the grid because friends was
     * just cleared.
     */
    public void isFromClan(boolean isClan, String clanId) {
        this.isClan = isClan;
        this.clanId = clanId;
        friends.clear();
        cursor = "";

        if (getActivity() == null) {
            getClanMembers(clanId);
        } else {
            if (isClan) {
                gridView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                getClanMembers(clanId);

                Log.i("isClan", "true");
            } else {
                loadFriends();
            }
        }
    }

    private ProgressBar progressBar;

    /**
     * True while a clan-members request is in flight, so scrolling does not fire a second request;
     * the clan success listener and the error listener clear it.
     */
    private boolean onLoad = false;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(getActivity());
        // Sets friendDao, which loadFriends needs before it can run.
        initDb();
    }

    @Override
    public void loadData() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_pick_friend, container, false);
        gridView = (GridView) mParent.findViewById(R.id.gridview);
        progressBar = (ProgressBar) mParent.findViewById(R.id.progress);
        adapter = new PostFriendPickerAdapter(getActivity(), R.layout.pick_friend_item, friends);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // ignore
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is on screen, e.g. first 8 + 12 visible == 20 total. A
                // list short enough to fit on screen fires at once. onLoad keeps a second clan
                // request from going out while one is pending.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && !onLoad) {
                    onLoadMore();
                }
            }
        });

        // Runs on every view creation, but loadFriends skips refilling when friends already has
        // rows.
        if (isClan) {
            getClanMembers(clanId);
        } else {
            loadFriends();
        }

        // Rows survive view recreation, so the spinner shows only when nothing has loaded yet.
        if (friends.size() > 0) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        return mParent;
    }

    private void getClanMembers(String clanId) {
        if (networkOperator != null) {
            // Set only when a request is actually sent.
            onLoad = true;
            networkOperator.getClanMembers(TAG, clanId, cursor, getClanMembersSuccess(), getBuddiesError());
        }
    }

    private Response.Listener<JSONObject> getClanMembersSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    int errorCode = response.getInt("errorCode");
                    boolean status = response.getBoolean("status");

                    // Needs both status true and errorCode 0; any other reply leaves friends and
                    // cursor unchanged.
                    if (status && errorCode == 0) {
                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);

                        if (progressBar != null)
                            gridView.setVisibility(View.VISIBLE);

                        JSONObject data = response.getJSONObject("data");
                        // Stored before the empty check, so an empty page still updates the token.
                        cursor = data.getString("cursor");
                        List<Buddie> buddieList = JsonUtil.parseClanMembers(response);

                        // An empty page adds nothing and skips the adapter refresh.
                        if (buddieList.size() == 0) {
                            return;
                        }

                        for (Buddie buddie : buddieList) {
                            friends.add(buddie);
                        }

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onLoad = false;
            }
        };
    }

    public GridView getGridView() {
        return gridView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof PickFriendListener) {
            pickFriendListener = (PickFriendListener) activity;
        }
    }

    /**
     * Only clan mode pages on scroll; friend mode loads once.
     */
    @Override
    public void onLoadMore() {
        if (isClan) {
            getClanMembers(clanId);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes friends directly because this grid has no leading tile.
        Buddie buddie = friends.get(position);

        if (buddie.isChecked) {
            buddie.isChecked = false;
            // The listener gets a new Buddie holding only avatar, name and user id, never the
            // grid's own row object.
            Buddie b = new Buddie();
            b.setAvatar(buddie.getAvatar());
            b.setName(buddie.getName());
            b.setUserId(buddie.getUserId());

            if (pickFriendListener != null) {
                pickFriendListener.onUnPickFriend(b);
            }

            // Only the tapped view's overlay changes; the adapter is not notified.
            view.findViewById(R.id.checked).setVisibility(View.GONE);
        } else {
            buddie.isChecked = true;
            Buddie b = new Buddie();
            b.setAvatar(buddie.getAvatar());
            b.setName(buddie.getName());
            b.setUserId(buddie.getUserId());

            if (pickFriendListener != null) {
                pickFriendListener.onPickFriend(b);
            }

            view.findViewById(R.id.checked).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unchecks every row whose user id matches, or none if the id is absent, and refreshes the
     * grid once per match.
     */
    public void removeBuddie(Buddie b) {
        for (Buddie buddie : friends) {
            if (buddie.getUserId().equals(b.getUserId())) {
                buddie.setChecked(false);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void changeNumberColumn() {
        if (getActivity() != null) {
            // The column count comes from resources, so it follows the current configuration; the
            // adapter then recalculates its margins.
            gridView.setNumColumns(getResources().getInteger(R.integer.grid_item_per_row));
            adapter.calculatorMargin();
            adapter.notifyDataSetChanged();
        }
    }

    private void initDb() {
        daoManager = DaoManager.getInstance(getActivity());
        friendDao = daoManager.getFriendDao();
    }

    /**
     * Reads the whole local store. When the store is empty it asks the server for 20 buddies from
     * cursor. Otherwise it converts each Friend into a Buddie, using displayName as the name, but
     * only while friends is empty, so repeated calls add no duplicates.
     */
    private void loadFriends() {
        List<Friend> listFriend = friendDao.loadAll();

        if (listFriend.size() == 0) {
            NetworkOperator networkOperator = NetworkOperator.getInstance().init(getActivity());
            networkOperator.getBuddies(TAG, 20, cursor, getBuddiesSuccess(), getBuddiesError());
        } else {
            if (friends.size() == 0) {
                for (Friend friend : listFriend) {
                    Buddie buddie = new Buddie();
                    buddie.setAvatar(friend.getAvatar());
                    buddie.setName(friend.getDisplayName());
                    buddie.setUserId(friend.getUserId());

                    friends.add(buddie);
                }
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private Response.Listener<JSONObject> getBuddiesSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());

                try {
                    int errorCode = response.getInt("errorCode");
                    boolean status = response.getBoolean("status");

                    // Uses the same acceptance rule as the clan listener, but this path never
                    // touches onLoad and is not paged on scroll.
                    if (status && errorCode == 0) {
                        progressBar.setVisibility(View.GONE);

                        JSONObject data = response.getJSONObject("data");
                        cursor = data.getString("cursor");
                        List<Buddie> buddieList = JsonUtil.parseBuddies(response);

                        if (buddieList.size() == 0) {
                            return;
                        }

                        for (Buddie buddie : buddieList) {
                            friends.add(buddie);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Errors only clear onLoad so a later scroll can retry; the progress bar keeps its current
     * state.
     */
    private Response.ErrorListener getBuddiesError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoad = false;
            }
        };
    }
}
