/*
 * Lists clan members under a header placeholder that the constructor inserts at the top of the
 * given list. Position 0 is view type 0 and gets the placeholder layout; every other position is
 * type 1 and gets the member row.
 */
package com.ralbetec.onclan.adapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.ClanMemberItemView;
import com.ralbetec.onclan.adapter.viewholder.HeaderViewHolder;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class ClanMemberAdapter extends HeterogeneousAdapter {
    private List<Object> items;

    public ClanMemberAdapter(List<Object> objectsList) {
        super(objectsList);
        this.items = objectsList;
        // Mutates the caller's list, so its indices shift by one: an item at index 3 before
        // construction is at position 4 afterwards.
        this.items.add(0, new Object());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Decided by position, not by item class, so whatever sits at index 0 is drawn as the
        // header.
        return (position == 0) ? 0 : 1;
    }

    @Override
    protected Class<? extends AbsViewHolder> getViewHolderClass(int position) {
        return (get(position) instanceof Buddie) ? ClanMemberItemView.class
                : HeaderViewHolder.class;
    }

    @Override
    protected int getLayoutResId(int viewType) {
        return (viewType == 0) ? R.layout.view_header_placeholder : R.layout.clan_member_item_row;
    }
}
