/*
 * Works like the followers holder, but for the accounts a user follows. It sets the heading, shows
 * a count of all followings, and on the first bind of the holder adds up to eight avatars in an
 * even row. From eight users up, a link to FriendListActivity appears. Each avatar opens its
 * user's wall.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbetec.onclan.FriendListActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.fragment.UserInfoFragment;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class FollowingsViewHolder extends AbsViewHolder<UserInfoFragment.Followings> {
    /**
     * One set of layout params shared by all avatars: zero width and weight 1, so the avatars
     * share the width evenly.
     */
    private LinearLayout.LayoutParams params;
    /**
     * Becomes true after the first bind, so later binds only reset the heading text.
     */
    private boolean isLoaded = false;

    public FollowingsViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(final Context context, final UserInfoFragment.Followings followings) {

        TextView textsFollowing = (TextView) findViewByIdEfficient(R.id.following);
        textsFollowing.setText(R.string.followings);

        TextView textViewAllFollowings = (TextView) findViewByIdEfficient(R.id.text_view_all_followings);
        LinearLayout followingsContainer = (LinearLayout) findViewByIdEfficient(R.id.followings_container);
        // With eight avatars, for example, each takes one eighth of the container's width.
        params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

        // Guarding the fill step stops a rebind from adding another set of avatar views to the
        // same container.
        if (!isLoaded) {
            isLoaded = true;
            // The label shows the model's total, which can be larger than the eight avatars shown.
            textViewAllFollowings.setText(String.valueOf(followings.getTotal()));

            List<User> users = followings.getUsers();
            int userSize;

            if (users.size() > 0) {
                // For example, 20 followings give 8 avatars and the link, 3 give 3 avatars with no
                // link, and zero skips the fill step entirely.
                if (users.size() >= 8) {
                    userSize = 8;
                    textViewAllFollowings.setVisibility(View.VISIBLE);
                    textViewAllFollowings.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, FriendListActivity.class);
                            // The extras are the profile's userId and the type "followings", which
                            // picks the list FriendListActivity shows.
                            intent.putExtra("userId", followings.getUserId());
                            intent.putExtra("type", "followings");
                            context.startActivity(intent);
                        }
                    });
                } else {
                    userSize = users.size();
                    textViewAllFollowings.setVisibility(View.GONE);
                }


                for (int i = 0; i < userSize; i++) {
                    PicassoImageView item = new PicassoImageView(context);
                    item.setLayoutParams(params);
                    item.setImageNetwork(users.get(i).getAvatar(), users.get(i).getDisplayName(),
                            (int) context.getResources().getDimension(R.dimen.indicator_height),
                            (int) context.getResources().getDimension(R.dimen.indicator_height),
                            PicassoImageView.ImageShaped.CIRCLE);
                    // Each avatar's listener is built with that user's id and display name, so a
                    // tap opens the right wall.
                    item.setOnClickListener(new OnPeopleClickListener(context, users.get(i).getUserId(),
                            users.get(i).getDisplayName()));

                    followingsContainer.addView(item);
                }
            }
        }
    }


    /**
     * Keeps the target user's id, display name and context, and on click opens the user wall with
     * "" as the last argument.
     */
    private class OnPeopleClickListener implements View.OnClickListener {
        private String userId;
        private String displayName;
        private Context context;

        public OnPeopleClickListener(Context context, String userId, String displayName) {
            this.context = context;
            this.userId = userId;
            this.displayName = displayName;
        }

        @Override
        public void onClick(View view) {
            OnClanObjectClick.toUserWall(context, userId, displayName, "");
        }
    }

}
