/*
 * Feeds a heterogeneous list whose first row is a blank header placeholder and whose later rows
 * are clan suggestions. The constructor inserts the placeholder, and the view-type and layout
 * lookups key off index 0 while the holder lookup keys off the item's class.
 */
package com.ralbetec.onclan.adapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.ClanItemViewHolder;
import com.ralbetec.onclan.adapter.viewholder.HeaderViewHolder;
import com.ralbetec.onclan.model.Clan;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class GameClansAdapter extends HeterogeneousAdapter {
	private List<Object> items;

	public GameClansAdapter(List<Object> clans) {
		super(clans);

		// The placeholder is inserted into the caller's own list, so that list must be mutable (an
		// unmodifiable list throws UnsupportedOperationException) and every real clan moves down
		// one index.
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
		return get(position) instanceof Clan ? ClanItemViewHolder.class : HeaderViewHolder.class;
	}

	@Override
	protected int getLayoutResId(int position) {
		return position == 0 ? R.layout.view_header_placeholder : R.layout.welcome_suggest_clan_item;
	}
}
