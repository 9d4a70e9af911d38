/*
 * RecyclerView adapter for a user info screen whose rows are chosen by the runtime class of each
 * item, not by position. A blank Object is inserted at index 0 of the caller's list. A User maps
 * to type 1 and the profile layout. A Followings marker maps to type 2 and a Followers marker to
 * type 3, and these two share the followings layout but use different holders. Anything else,
 * including the placeholder, maps to type 0 and the header placeholder layout.
 */
package com.ralbetec.onclan.adapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.FollowersViewHolder;
import com.ralbetec.onclan.adapter.viewholder.FollowingsViewHolder;
import com.ralbetec.onclan.adapter.viewholder.HeaderViewHolder;
import com.ralbetec.onclan.adapter.viewholder.UserProfileViewHolder;
import com.ralbetec.onclan.fragment.UserInfoFragment;
import com.ralbetec.onclan.model.User;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class UserInfoAdapter extends HeterogeneousAdapter {

    private List<Object> items;

    public UserInfoAdapter(List<Object> games) {
        super(games);
        this.items = games;
        // The insert changes the caller's own list and shifts every item down by one.
        this.items.add(0, new Object());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in the order User, Followings, Followers. For example, the Object inserted at
        // index 0 matches none of them and gets 0.
        return get(position) instanceof User ? 1 :
                (get(position) instanceof UserInfoFragment.Followings ? 2 :
                        (get(position) instanceof UserInfoFragment.Followers ? 3 : 0));
    }

    @Override
    protected Class<? extends AbsViewHolder> getViewHolderClass(int itemViewType) {
        return itemViewType == 1 ? UserProfileViewHolder.class :
                itemViewType == 2 ? FollowingsViewHolder.class :
                        itemViewType == 3 ? FollowersViewHolder.class : HeaderViewHolder.class;
    }

    @Override
    protected int getLayoutResId(int itemViewType) {
        // Types 2 and 3 inflate the same layout, and only their holder classes differ.
        return itemViewType == 1 ? R.layout.user_profile :
                (itemViewType == 2 || itemViewType == 3) ? R.layout.user_followings
                        : R.layout.view_header_placeholder;
    }

}
