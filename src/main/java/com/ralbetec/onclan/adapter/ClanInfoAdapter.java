/*
 * Lists clan details, choosing a holder and layout from the class of each item: a User becomes the
 * leader row, ClanDesc the description, ClanSettings the settings, and anything else the header
 * placeholder. The constructor inserts that placeholder at the top of the list it receives.
 */
package com.ralbetec.onclan.adapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.ClanDescViewHolder;
import com.ralbetec.onclan.adapter.viewholder.ClanLeaderViewHolder;
import com.ralbetec.onclan.adapter.viewholder.ClanSettingsViewHolder;
import com.ralbetec.onclan.adapter.viewholder.HeaderViewHolder;
import com.ralbetec.onclan.fragment.ClanInfoFragment;
import com.ralbetec.onclan.model.User;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class ClanInfoAdapter extends HeterogeneousAdapter {
    private List<Object> items;

    public ClanInfoAdapter(List<Object> objectsList) {
        super(objectsList);
        this.items = objectsList;
        // Adds to the caller's own list, not a copy, so the caller sees the extra first element; a
        // second adapter built on the same list adds a second placeholder.
        this.items.add(0, new Object());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // These numbers must match the two mapping methods below.
        return (get(position) instanceof User) ? 1
               : (get(position) instanceof ClanInfoFragment.ClanDesc) ? 2
               : (get(position) instanceof ClanInfoFragment.ClanSettings) ? 3 : 0;
    }

    @Override
    protected Class<? extends AbsViewHolder> getViewHolderClass(int viewType) {
        return (viewType == 1) ? ClanLeaderViewHolder.class
               : (viewType == 2) ? ClanDescViewHolder.class 
               : (viewType == 3) ? ClanSettingsViewHolder.class : HeaderViewHolder.class;
    }

    @Override
    protected int getLayoutResId(int viewType) {
        // Type 0 covers the placeholder Object and any unlisted class, and gets the empty header
        // layout.
        return (viewType == 1) ? R.layout.clan_leader_layout
               : (viewType == 2) ? R.layout.layout_clan_desc
               : (viewType == 3) ? R.layout.layout_clan_settings : R.layout.view_header_placeholder;
    }
}
