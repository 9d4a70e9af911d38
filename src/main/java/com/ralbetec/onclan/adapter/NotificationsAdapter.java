package com.ralbetec.onclan.adapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.HeaderViewHolder;
import com.ralbetec.onclan.adapter.viewholder.NotificationViewHolder;
import com.ralbetec.onclan.model.Notification;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

/**
 * No placeholder is inserted here. Any item that is not a notification is rendered as the header
 * padding.
 */
public class NotificationsAdapter extends HeterogeneousAdapter {
	private List<Object> items;

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	public NotificationsAdapter(List<Object> objects) {
		super(objects);
		this.items = objects;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position) instanceof Notification ? TYPE_ITEM : TYPE_HEADER;
	}

	@Override
	protected Class<? extends AbsViewHolder> getViewHolderClass(int position) {
		// The argument is the view type: TYPE_HEADER gets the header holder and the padding layout.
		return position == TYPE_HEADER ? HeaderViewHolder.class : NotificationViewHolder.class;
	}

	@Override
	protected int getLayoutResId(int position) {
		return position == TYPE_HEADER ? R.layout.padding : R.layout.notification_item;
	}
}
