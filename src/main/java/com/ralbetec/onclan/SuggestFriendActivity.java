/*
 * Shows a scrolling list of suggested users. The list and a paging cursor come from the launching
 * intent, and further pages are fetched through the network operator whenever the end of the list
 * comes into view. The adapter is built on the same users list the activity mutates: loaded pages
 * are appended to it, and a successful follow removes that row, each followed by
 * notifyDataSetChanged. The onLoad flag lets only one page request run at a time, and both
 * response callbacks clear it. Tapping a row opens that user's wall.
 */
package com.ralbetec.onclan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestFriendActivity extends BaseActivity implements AbsListView.OnScrollListener {
    private final String TAG = SuggestFriendActivity.class.getSimpleName();
    /**
     * Intent extra keys read in onCreate: a parcelable ArrayList of User and the cursor string for
     * the next page.
     */
    public static final String LIST_SUGGEST_FRIEND = "list_suggest_friend";
    public static final String CURSOR = "cursor";
    private NetworkOperator networkOperator;
    private List<User> users;
    private SuggestFriendAdapter adapter;
    private ListView list;
    private String cursor;
    private ProgressDialog progressDialog;
    /**
     * True from the moment a page request is sent until its success or error callback runs, so
     * scroll events cannot start a second request.
     */
    private boolean onLoad = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
        setContentView(R.layout.activity_suggest_friend);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.action_bar_color));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.you_may_know));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        networkOperator = NetworkOperator.getInstance().init(this);

        // This list instance is handed to the ArrayAdapter, so appending to it or removing from it
        // changes what the ListView shows once notifyDataSetChanged runs.
        users = getIntent().getParcelableArrayListExtra(LIST_SUGGEST_FRIEND);
        cursor = getIntent().getStringExtra(CURSOR);

        list = (ListView) findViewById(R.id.list);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);

        adapter = new SuggestFriendAdapter(this);
        // The footer is added before setAdapter, which older Android versions require. It also
        // counts in totalItemCount, so the end-of-list check in onScroll fires when the footer
        // becomes visible.
        list.addFooterView(getFooter());
        list.setAdapter(adapter);
        list.setOnScrollListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private View getFooter() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.footer_suggest_friend, list, false);
        return v;
    }

    /**
     * Builds an empty spacer view as tall as the action bar.
     */
    private View getFakeHeader() {
        View v = new View(this);
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.action_bar_size_material_theme)));
        return v;
    }

    /**
     * Scroll offset in pixels from the previous onScrollChanged call, used to tell scrolling up
     * from scrolling down.
     */
    int lastPosition = 0;

    private void onScrollChanged() {
        View v = list.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        // Estimates the scroll offset by assuming every row is 70dp tall. For example, at density
        // 2 a row is 140px, so first visible position 3 with a top of -20 gives 20 + 3*140 =
        // 440px.
        int scrolly = -top + list.getFirstVisiblePosition() * OnClanUtil.convertDPToPixels(this, 70);
        // Scrolling up shows the action bar. Scrolling down hides it only after the offset has
        // passed the action bar's height, so small movements near the top keep it visible.
        if (scrolly < lastPosition) {
            getSupportActionBar().show();
        } else if (scrolly >= getResources().getDimensionPixelOffset(R.dimen.action_bar_size_material_theme)) {
            if (scrolly > lastPosition) {
                getSupportActionBar().hide();
            }
        }
        lastPosition = scrolly;
    }

    public void onLoadMore() {
        networkOperator.getSuggestFriend(TAG, cursor, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The cursor is replaced before parsing. If "data" or "cursor" is missing, the
                    // JSONException skips the append and the old cursor stays.
                    cursor = response.getJSONObject("data").getString("cursor");
                    List<User> listUser = JsonUtil.parseSuggestFriends(response);
                    users.addAll(listUser);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The flag is cleared even when parsing fails, so the next scroll to the end can
                // try again.
                onLoad = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoad = false;
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the end of the list is visible
        if ((!onLoad) && ((firstVisibleItem + visibleItemCount) == totalItemCount)) {
            onLoadMore();
            // The flag is set after the call, but Volley delivers callbacks later on the main
            // thread, so it is set before any callback clears it.
            onLoad = true;
        }
    }

    public class SuggestFriendAdapter extends ArrayAdapter<User> {

        public SuggestFriendAdapter(Context context) {
            // Passes the activity's users list as the adapter's backing data, so the adapter and
            // the activity share one list.
            super(context, R.layout.suggest_friend_item_row, users);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Rows are inflated only when no recycled view is available, and the child views are
            // cached in a ViewHolder stored as the row's tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.suggest_friend_item_row, null);
                viewHolder = new ViewHolder();
                viewHolder.avatar = (PicassoImageView) convertView.findViewById(R.id.avatar);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.info = (TextView) convertView.findViewById(R.id.info_friend);
                viewHolder.follow = (Button) convertView.findViewById(R.id.follow);
                viewHolder.userLayout = convertView.findViewById(R.id.user_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final User user = users.get(position);
            viewHolder.avatar.setImageNetwork(user.getAvatar(), user.getDisplayName(),
                    getContext().getResources().getDimensionPixelOffset(R.dimen.default_height),
                    getContext().getResources().getDimensionPixelOffset(R.dimen.default_height), PicassoImageView.ImageShaped.CIRCLE);
            viewHolder.name.setText(user.getDisplayName());
            viewHolder.info.setText(user.getTotalFollower() + " " + getContext().getString(R.string.followers));
            // Listeners are set again on every bind because recycled rows are reused. Each
            // listener captures the user and position of the row being bound now.
            viewHolder.follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is not cancelable, so it blocks input until one of the follow
                    // callbacks dismisses it.
                    progressDialog.show();
                    networkOperator.follow("", user.getUserId(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            progressDialog.dismiss();
                            // After a successful follow, the row at the captured position is
                            // removed from the shared list and the list is redrawn.
                            users.remove(position);
                            notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog.dismiss();
                        }
                    });
                }
            });
            viewHolder.userLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SuggestFriendAdapter.this.getContext(), UserWallActivity.class);
                    // The profile to open is passed to UserWallActivity as the extras "userId" and
                    // "userName".
                    intent.putExtra("userId", user.getUserId());
                    intent.putExtra("userName", user.getDisplayName());
                    getContext().startActivity(intent);
                }
            });
            return convertView;
        }

        public class ViewHolder {
            PicassoImageView avatar;
            TextView name;
            TextView info;
            Button follow;
            View userLayout;
        }

    }
}
