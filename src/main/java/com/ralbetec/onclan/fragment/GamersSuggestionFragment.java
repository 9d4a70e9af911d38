/*
 * Shows a pageable list of suggested gamers to follow during a welcome flow, with shortcuts to
 * find Facebook friends or nearby people and a Follow all button. loadData and each onLoadMore
 * call getSuggestFriend with the current cursor. The success callback appends that page to users,
 * which the adapter was built on, and stores the next cursor. The Continue menu item moves on by
 * posting "ContinueToClansSuggest" on the event bus: directly once canContinue is set, otherwise
 * after a confirmation dialog. The fragment registers on the event bus in onAttach and unregisters
 * in onDetach, where its tagged requests are also cancelled.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.FindFacebookFriendsActivity;
import com.ralbetec.onclan.NearbyPeopleActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.SuggestFriendAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.rey.material.app.Dialog;
import com.rey.material.widget.Button;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class GamersSuggestionFragment extends BaseFragment implements EndlessScrollListener.LoadMoreListener,
        View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Passed to the adapter and used as the tag of every request this fragment sends, so onDetach
     * can cancel them with one call.
     */
    private static final String TAG = GamesSuggestionFragment.class.getSimpleName();

    private SuggestFriendAdapter adapter;
    /**
     * Grows by appending each page and is never cleared; the same instance is handed to the
     * adapter, and Follow all walks it.
     */
    private List<User> users = new ArrayList<>();
    private ListView listView;
    private ProgressView loading;
    private NetworkOperator networkOperator;
    /**
     * Paging cursor sent with each suggestion request. It is empty for the first request and is
     * replaced by data.cursor from each successful reply. A rejected or failed reply leaves it
     * unchanged, so the next load asks for the same page again.
     */
    private String cursor = "";
    /**
     * Set by a "PassSuggest" event or by Follow all, and never reset. Until then, Continue asks
     * for confirmation first.
     */
    private boolean canContinue = false;
    private LinearLayout btnFacebook, btnNearby;

    public static GamersSuggestionFragment newInstance() {
        GamersSuggestionFragment fragment = new GamersSuggestionFragment();
        return fragment;
    }

    @Override
    public void initVariables() {
        setHasOptionsMenu(true);
        adapter = new SuggestFriendAdapter(mContext, R.layout.friend_item_row, users, TAG);
        networkOperator = NetworkOperator.getInstance().init(mContext);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_welcome_suggest_friends, container, false);
        loading = (ProgressView) mParent.findViewById(R.id.progress_wheel);
        listView = (ListView) mParent.findViewById(R.id.list);
        listView.setAdapter(adapter);
        // The scroll listener drives onLoadMore, which requests the page after the stored cursor.
        listView.setOnScrollListener(new EndlessScrollListener(this, 0, null));
        listView.setOnItemClickListener(this);
        Button btnFollowAll = (Button) mParent.findViewById(R.id.btn_follow_all);
        btnFollowAll.setOnClickListener(this);
        btnFacebook = (LinearLayout) mParent.findViewById(R.id.btn_facebook);
        btnNearby = (LinearLayout) mParent.findViewById(R.id.btn_nearby);
        btnFacebook.setOnClickListener(this);
        btnNearby.setOnClickListener(this);
        return mParent;
    }

    @Override
    public void loadData() {
        getSuggestFriends();
    }

    private void getSuggestFriends() {
        // A fresh success and error listener pair is built for every call, and the request is
        // tagged with TAG.
        networkOperator.getSuggestFriend(TAG, cursor, getSuggestSuccess(), getSuggestError());
    }

    @Override
    public void onLoadMore() {
        getSuggestFriends();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_suggest_games, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_continue:

                if (canContinue) {
                    EventBus.getDefault().post("ContinueToClansSuggest");
                } else {
                    // Ask for confirmation before skipping the suggestions
                    final Dialog dialog = new Dialog(mContext);
                    dialog.setTitle(mContext.getString(R.string.should_suggest));
                    dialog.positiveAction(R.string.continue_str);
                    dialog.positiveActionTextColor(getResources().getColor(R.color.action_bar_color));
                    dialog.positiveActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            EventBus.getDefault().post("ContinueToClansSuggest");
                        }
                    });
                    dialog.show();
                }
                break;
            default:
                break;
        }
        // The super result is returned even when Continue was handled here.
        return super.onOptionsItemSelected(item);
    }

    private Response.Listener<JSONObject> getSuggestSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.v(TAG, response.toString());
                // The spinner and the list are switched even when the reply reports a failure, so
                // the first reply of any kind reveals the list.
                loading.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    // Only status true with errorCode 0 counts as success. Anything else shows the
                    // server's message in a snackbar and keeps users and cursor as they were. A
                    // missing key throws JSONException, which is only printed.
                    if (status && errorCode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        cursor = data.getString("cursor");
                        // The whole response goes to the parser, not data. The loop adds to the
                        // field, because the local users list shadows it.
                        List<User> users = JsonUtil.parseSuggestFriends(response);
                        for (User user : users) {
                            GamersSuggestionFragment.this.users.add(user);
                        }
                        adapter.notifyDataSetChanged();

                    } else {
                        SnackBar.make(mContext).text(response.getString("message")).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    private Response.ErrorListener getSuggestError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Only hides the spinner and prints the error, leaving users and cursor untouched,
                // so the next load retries the same cursor. Follow all also uses this for failed
                // follows.
                loading.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Receives String events from the bus. Only "PassSuggest" unlocks Continue without the dialog;
     * any other string is ignored.
     */
    @Subcriber
    private void passSuggest(String pass) {
        if (pass.equals("PassSuggest")) {
            canContinue = true;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the tagging and the onAttach registration, so later events no longer reach
        // passSuggest.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_facebook:
                Intent facebook = new Intent(mContext, FindFacebookFriendsActivity.class);
                startActivity(facebook);
                break;
            case R.id.btn_nearby:
                Intent nearby = new Intent(mContext, NearbyPeopleActivity.class);
                startActivity(nearby);
                break;
            case R.id.btn_follow_all:
                // Each gamer not yet followed is followed as the row's own button does it.
                for (final User user : users) {
                    if (!user.isFollowed()) {
                        // Set as soon as one unfollowed gamer is found, before any reply arrives,
                        // so Continue skips the dialog even if every follow then fails. If all
                        // gamers are already followed, the flag stays as it was.
                        canContinue = true;
                        networkOperator.follow(TAG, user.getUserId(), new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // optBoolean and optInt return false and 0 for missing keys, so a
                                // reply without status counts as a failure instead of throwing.
                                if (response.optBoolean("status") && response.optInt("errorCode") == 0) {
                                    // Marking the captured user lets the adapter redraw that row
                                    // as followed.
                                    user.setFollowed(true);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }, getSuggestError());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row's user opens that user's wall, with an empty string as the last
        // argument.
        User user = (User) parent.getItemAtPosition(position);
        OnClanObjectClick.toUserWall(mContext, user.getUserId(), user.getDisplayName(), "");
    }
}
