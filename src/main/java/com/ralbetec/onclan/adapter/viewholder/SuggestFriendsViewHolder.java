/*
 * Shows two suggested users side by side, taken in turn from one shared list, and fetches further
 * pages from the server before that list runs out. `updateView` keeps the feed item's list and
 * paging cursor and wires the views. Only on the holder's first bind does it fill the two slots.
 * `getUser` hands out users in order through `index`, and `loadFriend` appends fetched pages to
 * the same list. `follow` removes a followed user and refills its slot with the next one, or hides
 * the slot. The `users` list, `index`, `cursor` and `onLoad` fields are shared by the fetch
 * callbacks, the follow callbacks and the "see more" click.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.SuggestFriendActivity;
import com.ralbetec.onclan.UserWallActivity;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.fragment.NewsFeedFragment;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class SuggestFriendsViewHolder extends AbsViewHolder<NewsFeedFragment.SuggestedFriends> {

    /**
     * Paging token sent with each suggestion fetch and replaced by the cursor in each successful
     * response.
     */
    private String cursor = "";
    private Context context;
    private NetworkOperator networkOperator;
    private PicassoImageView avatar, avatarSecond;
    private TextView name, info, nameSecond, infoSecond;
    private ProgressBar followProgress1, followProgress2;
    private Button follow, followSecond;
    /**
     * Position in `users` of the next user to show. Users before it have already been placed in a
     * slot.
     */
    private int index = 0;
    private List<User> users;
    /**
     * True while a suggestion fetch is in flight, so that repeated `getUser` calls near the end of
     * the list start only one request.
     */
    private boolean onLoad = false;
    private RelativeLayout userFirstLayout, userSecondLayout;
    private String TAG = SuggestFriendsViewHolder.class.getSimpleName();
    /**
     * Keeps later binds of this holder from redrawing the slots, which would advance `index` again
     * and skip users.
     */
    private boolean isFirstTimeLoad = true;

    public SuggestFriendsViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, NewsFeedFragment.SuggestedFriends object) {
        this.context = context;
        // This is the list that `loadFriend` appends to and `follow` removes from, so its size
        // changes after binding.
        users = object.getUsers();
        cursor = object.getCursor();
        networkOperator = NetworkOperator.getInstance().init(context);
        userFirstLayout = findViewByIdEfficient(R.id.user_first);
        userSecondLayout = findViewByIdEfficient(R.id.user_second);
        avatar = findViewByIdEfficient(R.id.avatar);
        name = findViewByIdEfficient(R.id.name);
        info = findViewByIdEfficient(R.id.info_friend);
        follow = findViewByIdEfficient(R.id.follow);
        avatarSecond = findViewByIdEfficient(R.id.avatar_second);
        nameSecond = findViewByIdEfficient(R.id.name_second);
        infoSecond = findViewByIdEfficient(R.id.info_friend_second);
        followSecond = findViewByIdEfficient(R.id.follow_second);
        TextView seeMoreFriend = findViewByIdEfficient(R.id.see_more_friend);
        followProgress1 = findViewByIdEfficient(R.id.follow_progress);
        followProgress2 = findViewByIdEfficient(R.id.follow_progress2);
        seeMoreFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops this holder's queued suggestion fetches, which are sent with `TAG`, and
                // clears the in-flight flag so a later `getUser` can fetch again.
                OnClanApplication.getInstance().cancelPendingRequests(TAG);
                onLoad = false;
                Intent i = new Intent(context, SuggestFriendActivity.class);
                // The intent extra needs an `ArrayList`. It carries every user now in memory,
                // including the ones already shown, together with the current cursor.
                ArrayList<User> userList = new ArrayList<>(users);
                i.putParcelableArrayListExtra("list_suggest_friend", userList);
                i.putExtra("cursor", cursor);
                context.startActivity(i);
            }
        });

        // With one user only the first slot is filled, and with none neither slot is touched.
        if (isFirstTimeLoad) {
            if (users.size() > 0) {
                showInfoUserFirst();
            }
            if (users.size() > 1) {
                showInfoUserSecond();
            }
            isFirstTimeLoad = false;
        }
    }

    private User getUser() {
        // Prefetches once `index` is within five of the end. With 12 users, index 7 triggers it
        // because 7 >= 12 - 5. With fewer than six users, every call triggers it. The fetch is
        // asynchronous, so the line below still reads from the list as it is now.
        if (index >= users.size() - 5) {
            loadFriend();
        }
        // Returns the user at `index`, then advances `index`.
        return users.get(index++);
    }

    /**
     * Fills the first slot with the next user from `getUser`. The click listeners capture that
     * user, so a later follow or wall visit acts on whoever is shown there now.
     */
    private void showInfoUserFirst() {
        final User user = getUser();
        avatar.setImageNetwork(user.getAvatar(), user.getDisplayName(), context.getResources().getDimensionPixelSize(R.dimen.default_height),
                context.getResources().getDimensionPixelSize(R.dimen.default_height), PicassoImageView.ImageShaped.CIRCLE);
        name.setText(user.getDisplayName());
        info.setText(user.getTotalFollower() + " " + context.getString(R.string.followers));
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                follow(user.getUserId(), follow, user);
            }
        });
        userFirstLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toUserWall(user.getUserId(), user.getDisplayName());
            }
        });
    }

    private void showInfoUserSecond() {
        final User user = getUser();
        avatarSecond.setImageNetwork(user.getAvatar(), user.getDisplayName(), context.getResources().getDimensionPixelSize(R.dimen.default_height),
                context.getResources().getDimensionPixelSize(R.dimen.default_height), PicassoImageView.ImageShaped.CIRCLE);
        nameSecond.setText(user.getDisplayName());
        infoSecond.setText(user.getTotalFollower() + " " + context.getString(R.string.followers));
        followSecond.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                follow(user.getUserId(), followSecond, user);
            }
        });
        userSecondLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toUserWall(user.getUserId(), user.getDisplayName());
            }
        });

    }

    /**
     * Opens the user's wall, passing the id and the display name as intent extras.
     */
    private void toUserWall(String userId, String userName) {
        Intent i = new Intent(context, UserWallActivity.class);
        i.putExtra("userId", userId);
        i.putExtra("userName", userName);
        context.startActivity(i);
    }

    /**
     * If the response lacks `data.cursor` or fails to parse, nothing is appended. `onLoad` is
     * cleared on both success and error, so the next `getUser` near the end retries. Users that
     * are appended only appear as slots get refilled.
     */
    private void loadFriend() {
        if (!onLoad) {
            onLoad = true;
            networkOperator.getSuggestFriend(TAG, cursor, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        cursor = response.getJSONObject("data").getString("cursor");
                        List<User> listUser = JsonUtil.parseSuggestFriends(response);
                        users.addAll(listUser);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onLoad = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onLoad = false;
                }
            });
        }
    }

    /**
     * Swaps the clicked slot's button for its spinner while the request runs. Comparing `clicked`
     * with `follow` tells the two slots apart.
     */
    private void follow(String userId, final View clicked, final User user) {
        if (clicked == follow) {
            followProgress1.setVisibility(View.VISIBLE);
            follow.setVisibility(View.GONE);
        } else {
            followProgress2.setVisibility(View.VISIBLE);
            followSecond.setVisibility(View.GONE);
        }
        networkOperator.follow("", userId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // With no gamer left to refill the slot, the slot is hidden; the feed drops the
                // whole block once no shown gamer is left to follow.
                if (index >= users.size()) {
                    // The followed user sits before `index`, so removing it and decrementing keeps
                    // `index` equal to the list size. For example, [A, B] at index 2 becomes [B]
                    // at index 1 after following A.
                    users.remove(user);
                    index--;
                    if (users.isEmpty()) {
                        EventBus.getDefault().post("RemoveSuggestFriends", "NewsFeed");
                    } else {
                        (clicked == follow ? userFirstLayout : userSecondLayout).setVisibility(View.GONE);
                    }
                    return;
                }
                // The slot is refilled before the followed user is removed. For example, with [A,
                // B, C, D] at index 2, following A shows C and moves index to 3. Removing A then
                // gives [B, C, D] at index 2, which points at D.
                if (clicked == follow) {
                    showInfoUserFirst();
                    followProgress1.setVisibility(View.GONE);
                    follow.setVisibility(View.VISIBLE);
                } else {
                    showInfoUserSecond();
                    followProgress2.setVisibility(View.GONE);
                    followSecond.setVisibility(View.VISIBLE);
                }
                users.remove(user);
                index--;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the button comes back, and the slot keeps the same user.
                if (clicked == follow) {
                    followProgress1.setVisibility(View.GONE);
                    follow.setVisibility(View.VISIBLE);
                } else {
                    followProgress2.setVisibility(View.GONE);
                    followSecond.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
