/*
 * RecyclerView adapter over photos that prepends a blank Object to the caller's list. Position 0
 * renders HeaderViewHolder with the placeholder layout, and every other position renders
 * PhotoViewHolder with the remote photo layout, so types depend on position alone.
 */
package com.ralbetec.onclan.adapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.HeaderViewHolder;
import com.ralbetec.onclan.adapter.viewholder.PhotoViewHolder;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class UserPhotoAdapter extends HeterogeneousAdapter {

    private List<Object> items;

    public UserPhotoAdapter(List<Object> games) {
        super(games);
        this.items = games;
        // Inserting into the given list shifts every photo down by one, so adapter positions equal
        // list indexes with the placeholder counted.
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
        return itemViewType == 0 ? HeaderViewHolder.class
                : PhotoViewHolder.class;
    }

    @Override
    protected int getLayoutResId(int itemViewType) {
        return itemViewType == 0 ? R.layout.view_header_placeholder
                : R.layout.remote_photo_item;
    }


}
