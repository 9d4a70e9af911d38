/*
 * Feeds a heterogeneous list whose first row is a blank header placeholder and whose later rows
 * are tips. Layout and view type depend on index 0, while the holder depends on whether the item
 * is a Tip.
 */
package com.ralbetec.onclan.adapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.HeaderViewHolder;
import com.ralbetec.onclan.adapter.viewholder.TipItemViewHolder;
import com.ralbetec.onclan.model.Tip;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class GameTipsAdapter extends HeterogeneousAdapter {
	private List<Object> items;

	public GameTipsAdapter(List<Object> clans) {
		super(clans);

		// Inserting into the passed list mutates the caller's list, which must therefore be
		// mutable, and shifts every tip down one index.
		items = clans;
		items.add(0, new Object());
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
	protected Class<? extends AbsViewHolder> getViewHolderClass(int position) {
		return get(position) instanceof Tip ? TipItemViewHolder.class : HeaderViewHolder.class;
	}

	@Override
	protected int getLayoutResId(int position) {
		return position == 0 ? R.layout.view_header_placeholder : R.layout.tip_item;
	}
}
