/*
 * Lists games and clans for browsing, choosing holder and layout from each item's class. Game
 * items get the game row, Clan items the clan row, and anything else a header with the padding
 * layout. The three view types are constants shared by the mapping methods.
 */
package com.ralbetec.onclan.adapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.ClanViewHolder;
import com.ralbetec.onclan.adapter.viewholder.GameViewHolder;
import com.ralbetec.onclan.adapter.viewholder.HeaderViewHolder;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.model.Game;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class ExploreAdapter extends HeterogeneousAdapter {
    /**
     * The caller's list is used directly and no header is inserted, so the caller must place any
     * header object itself.
     */
    private List<Object> mItems;
    
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_GAME = 1;
    private static final int VIEW_TYPE_CLAN = 2;

    public ExploreAdapter(List<Object> objectsList) {
        super(objectsList);
        mItems = objectsList;
    }

    @Override
    protected Class<? extends AbsViewHolder> getViewHolderClass(int viewType) {
        Class commentClass = null;
        switch (viewType) {
            case VIEW_TYPE_HEADER: {
                commentClass = HeaderViewHolder.class;
                break;
            }
            case VIEW_TYPE_GAME: {
                commentClass = GameViewHolder.class;
                break;
            }
            // Any other type falls through to the clan holder, though getItemViewType returns only
            // the three constants.
            case VIEW_TYPE_CLAN:
            default: {
                commentClass = ClanViewHolder.class;
                break;
            }
        }
        return commentClass;
    }

    @Override
    protected int getLayoutResId(int viewType) {
        // No default case here: a type outside the three constants would get layout id 0.
        int layoutId = 0;
        switch (viewType) {
            case VIEW_TYPE_HEADER: {
                layoutId = R.layout.padding;
                break;
            }
            case VIEW_TYPE_GAME: {
                layoutId = R.layout.game_item;
                break;
            }
            case VIEW_TYPE_CLAN: {
                layoutId = R.layout.clan_explore_item;
                break;
            }
        }
        return layoutId;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Starts as the header type, so an object that is neither Game nor Clan renders as
        // padding. Example: [Object, Game, Clan, Clan] gives types 0, 1, 2, 2.
        int type = VIEW_TYPE_HEADER;
        if (get(position) instanceof Game) {
            type = VIEW_TYPE_GAME;
        } else if (get(position) instanceof Clan) {
            type = VIEW_TYPE_CLAN;
        }

        return type;
    }
}
