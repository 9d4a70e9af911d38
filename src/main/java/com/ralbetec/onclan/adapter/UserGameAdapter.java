/*
 * RecyclerView adapter over a list of games that inserts a blank Object at index 0 of the caller's
 * list, so position 0 is a header placeholder. getItemViewType gives 0 for that position and 1 for
 * every later one, and getLayoutResId maps those types to the placeholder layout and the game item
 * layout.
 */
package com.ralbetec.onclan.adapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.GameViewHolder;
import com.ralbetec.onclan.adapter.viewholder.HeaderViewHolder;
import com.ralbetec.onclan.model.Game;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class UserGameAdapter extends HeterogeneousAdapter {

    private List<Object> items;

    public UserGameAdapter(List<Object> games) {
        super(games);
        this.items = games;
        // The insert changes the caller's own list, so each construction over the same list adds
        // another leading placeholder.
        this.items.add(0, new Object());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    protected Class<? extends AbsViewHolder> getViewHolderClass(int itemViewType) {
        return get(itemViewType) instanceof Game ? GameViewHolder.class
                : HeaderViewHolder.class;
    }

    @Override
    protected int getLayoutResId(int itemViewType) {
        return itemViewType == 0 ? R.layout.view_header_placeholder
                : R.layout.game_item;
    }
}
