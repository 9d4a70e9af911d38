package com.ralbetec.onclan.adapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.ChatItemViewHolder;
import com.ralbetec.onclan.adapter.viewholder.HeaderViewHolder;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

/**
 * Recycler adapter for recent chats, with a padding header always at position 0 and chat items
 * after it.
 */
public class RecentChatAdapter extends HeterogeneousAdapter {
	
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private List<Object> items;

    /**
     * The caller's list is changed in place: a header is inserted at index 0, so chat entries sit
     * at index position, shifted by one.
     */
    public RecentChatAdapter(List<Object> objects) {
        super(objects);
        // Store the list of items into the adapter
        items = objects;
        // We need to place a DummyHeader instance so that mapping types and position will work
        // TYPE_HEADER at position 0
        items.add(0, new DummyHeader());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header. Every other position is treated as a chat item whatever
        // its object type.
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    protected Class<? extends AbsViewHolder> getViewHolderClass(int viewType) {
        return viewType == TYPE_HEADER ? HeaderViewHolder.class : ChatItemViewHolder.class;
    }

    @Override
    protected int getLayoutResId(int viewType) {
        return viewType == TYPE_HEADER ? R.layout.padding : R.layout.chat_item;
    }

    // ****************************
    // Private classes
    // ****************************

    /**
     * DummyHeader class used so we can set the first item to the adapter but not using it in the
     * onBindViewHolder method.
     */
    private class DummyHeader {
    }
}
