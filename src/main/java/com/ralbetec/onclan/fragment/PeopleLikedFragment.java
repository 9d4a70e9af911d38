/*
 * Dialog that lists the people who liked one post, fetched page by page with a cursor. The
 * constructor creates the network client, builds the view and sends the first request, in that
 * order. onLoadMore repeats the same request with the cursor the last response returned. Success
 * appends users to the list behind the adapter; failure hides the spinner, shows a toast, and
 * hides the list only when nothing has loaded yet.
 */
package com.ralbetec.onclan.fragment;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.FriendAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PeopleLikedFragment extends Dialog implements EndlessScrollListener.LoadMoreListener{
    private List<User> users = new ArrayList<>();
    private String TAG = PeopleLikedFragment.class.getSimpleName();

    private String postId;
    /**
     * Empty for the first page; each successful response replaces it with that response's
     * "cursor".
     */
    private String cursor = "";

    private NetworkOperator networkOperator;
    private Context mContext;
    private FriendAdapter adapter;

    private ListView listView;
    private ProgressView progressView;

    /**
     * The order matters: loadData needs networkOperator, and the response callbacks touch
     * progressView and listView, which onCreateView sets.
     */
    public PeopleLikedFragment(Context context, String postId) {
        super(context);
        mContext = context;
        setTitle(R.string.list_people_liked);

        this.postId = postId;
        initVariables();
        onCreateView();
        loadData();
    }

    private void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);
    }

    private void loadData() {
        networkOperator.getPostLikes(TAG, postId, cursor, success(), fail());
    }

    private void onCreateView() {
        // Inflated with no parent because the view is installed later with setContentView. The
        // friend-list layout is reused with its toolbar hidden.
        View mParent = LayoutInflater.from(mContext).inflate(R.layout.activity_friend_list, null, false);

        mParent.findViewById(R.id.toolbar).setVisibility(View.GONE);
        progressView = (ProgressView) mParent.findViewById(R.id.loading);
        listView = (ListView) mParent.findViewById(R.id.listView);
        adapter = new FriendAdapter(mContext, R.layout.friend_item_row, users);
        adapter.setShowFollowButton(false);
        listView.setAdapter(adapter);
        // The scroll listener calls onLoadMore as the list nears its end.
        listView.setOnScrollListener(new EndlessScrollListener(this, 2, null));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = (User) parent.getItemAtPosition(position);

                // Opens the alias wall when aliasId is non-empty and otherwise the user wall; for
                // example, an aliasId of "" goes to the user wall.
                if(user.getAliasId() != null && !TextUtils.isEmpty(user.getAliasId()))
                    OnClanObjectClick.toAliasWall(mContext, user.getAliasId(), user.getDisplayName(), "");
                else
                    OnClanObjectClick.toUserWall(mContext, user.getUserId(), user.getDisplayName(), "");
            }
        });

        setContentView(mParent);
    }

    @Override
    public void onLoadMore() {
        // Same request as loadData; it relies on cursor having been updated by the previous
        // success.
        networkOperator.getPostLikes(TAG, postId, cursor, success(), fail());
    }

    private Response.Listener<JSONObject> success() {
        return new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        progressView.setVisibility(View.GONE);
                        try {
                            boolean status = response.getBoolean("status");
                            int errorCode = response.getInt("errorCode");
                            // Only status true with errorCode 0 counts as success; otherwise the
                            // server's "message" is shown as a toast.
                            if (status && errorCode == 0) {
                                listView.setVisibility(View.VISIBLE);

                                JSONObject data = response.getJSONObject("data");
                                // Stored before parsing so the next onLoadMore asks for the
                                // following page. Users are appended and never cleared, so pages
                                // accumulate.
                                cursor = data.getString("cursor");
                                List<User> lstUsers = JsonUtil.parsePostLikes(data);
                                for(User user : lstUsers){
                                    users.add(user);
                                }
                                adapter.notifyDataSetChanged();
                            } else{
                                String message = response.getString("message");
                                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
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
                        progressView.setVisibility(View.GONE);
                        // The list stays visible if earlier pages have loaded.
                        if (users.isEmpty())
                            listView.setVisibility(View.GONE);
                        error.printStackTrace();
                        Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
                    }
                };
    }
}
