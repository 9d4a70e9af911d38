/*
 * Shows a game's info as a heterogeneous list made of a placeholder object at index 0, a
 * screenshots entry and a String description. Each item's class picks its view type, and view
 * types 1 and 2 select the screenshot and description holders and layouts, while any other value
 * falls back to the header placeholder.
 */
package com.ralbetec.onclan.adapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.GameDescriptionViewHolder;
import com.ralbetec.onclan.adapter.viewholder.GameScreenShotViewHolder;
import com.ralbetec.onclan.adapter.viewholder.HeaderViewHolder;
import com.ralbetec.onclan.fragment.GameInfoFragment;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class GameInfoAdapter extends HeterogeneousAdapter {
	private List<Object> items;

	public GameInfoAdapter(List<Object> objects) {
		super(objects);

		items = objects;
		items.add(0, new Object());
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// For example, a GameScreenShots item gives 1, a String gives 2, and the bare placeholder
		// Object gives 0.
		return get(position) instanceof GameInfoFragment.GameScreenShots ? 1 : (get(position) instanceof String ? 2 : 0);
	}

	@Override
	protected Class<? extends AbsViewHolder> getViewHolderClass(int position) {
		// Values 1 and 2 match the view types returned by getItemViewType, and any other value,
		// including 0, yields the header holder.
		return position == 1 ? GameScreenShotViewHolder.class
				: (position == 2 ? GameDescriptionViewHolder.class : HeaderViewHolder.class);
	}

	@Override
	protected int getLayoutResId(int position) {
		return position == 1 ? R.layout.layout_game_screen_shot : (position == 2 ? R.layout.layout_game_desc
				: R.layout.view_header_placeholder);
	}

}
