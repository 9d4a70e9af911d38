/*
 * Maps each object in a mixed feed list to a row type, a row holder class and a layout.
 * getItemViewType picks a FeedItemType ordinal from the object's class, and getViewHolderClass and
 * getLayoutResId turn that same ordinal into the holder and the layout, so the three methods must
 * stay in step. Position 0 can be set aside for a header: either a placeholder object that the
 * constructor inserts when a header view is given, or a padding row when hasPadding is set.
 * setAlias changes which placeholder layout the header row uses.
 */
package com.ralbetec.onclan.adapter;

import android.view.View;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.AlbumPostViewHolder;
import com.ralbetec.onclan.adapter.viewholder.CreateClanPostViewHolder;
import com.ralbetec.onclan.adapter.viewholder.EventPostViewHolder;
import com.ralbetec.onclan.adapter.viewholder.FollowPostViewHolder;
import com.ralbetec.onclan.adapter.viewholder.GiftCodeViewHolder;
import com.ralbetec.onclan.adapter.viewholder.HeaderViewHolder;
import com.ralbetec.onclan.adapter.viewholder.LinkPostViewHolder;
import com.ralbetec.onclan.adapter.viewholder.PhotoPostViewHolder;
import com.ralbetec.onclan.adapter.viewholder.SharedPostViewHolder;
import com.ralbetec.onclan.adapter.viewholder.SuggestClansViewHolder;
import com.ralbetec.onclan.adapter.viewholder.SuggestFriendsViewHolder;
import com.ralbetec.onclan.adapter.viewholder.SuggestGamesViewHolder;
import com.ralbetec.onclan.adapter.viewholder.TextPostViewHolder;
import com.ralbetec.onclan.adapter.viewholder.TipPostViewHolder;
import com.ralbetec.onclan.adapter.viewholder.VideoPostViewHolder;
import com.ralbetec.onclan.commons.FeedItemType;
import com.ralbetec.onclan.fragment.NewsFeedFragment;
import com.ralbetec.onclan.model.AlbumPost;
import com.ralbetec.onclan.model.ChangedAvatarPost;
import com.ralbetec.onclan.model.ChangedCoverPost;
import com.ralbetec.onclan.model.ClanPost;
import com.ralbetec.onclan.model.EventPost;
import com.ralbetec.onclan.model.FollowPost;
import com.ralbetec.onclan.model.GiftCode;
import com.ralbetec.onclan.model.LinkPost;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.model.SharedPost;
import com.ralbetec.onclan.model.TextPost;
import com.ralbetec.onclan.model.TipPost;
import com.ralbetec.onclan.model.VideoPost;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class FeedAdapter extends HeterogeneousAdapter {
	/**
	 * The very list the caller passed in, so the header placeholder added in the constructor
	 * changes the caller's list in place, and getItemCount reads its size.
	 */
	private List<Object> items;
	private View headerView;
	/**
	 * When true, position 0 is reported as the header type and uses the padding layout. No
	 * placeholder is inserted for it, so whatever item sits at index 0 is drawn as padding and not
	 * as its own type.
	 */
	private boolean padding;
	/**
	 * Selects the alias header placeholder layout. It is read only in getLayoutResId, and only has
	 * an effect when a header view is set and padding is off.
	 */
	private boolean alias = false;

	/**
	 * The header View is only checked for null to decide that row 0 is a header. Example: items
	 * [a, b] with a header become [placeholder, a, b], and getItemCount returns 3.
	 */
	public FeedAdapter(List<Object> items, View header, boolean hasPadding) {
		super(items);
		this.headerView = header;
		this.items = items;
		// placeholder item occupying the header position
		if (headerView != null)
			this.items.add(0, new Object());
		
		this.padding = hasPadding;
	}
	
	/**
	 * One-way switch with no call to undo it. It takes effect the next time getLayoutResId is
	 * asked for the header type.
	 */
	public void setAlias() {
		alias = true;
	}

	@Override
	public int getItemCount() {
		// Includes the header placeholder, since it sits in the same list as the posts.
		return items.size();
	}

	private Object getItem(int position) {
		return get(position);
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 is the header whenever padding or a header view is set, whatever object is
		// stored there. The instanceof checks run top to bottom, so an object matching several
		// classes gets the first match, and a subclass has to be tested before its parent.
		if ((padding || headerView != null) && position == 0) {
			return FeedItemType.TYPE_LIST_HEADER.ordinal();
		} else if (getItem(position) instanceof TextPost) {
			return FeedItemType.TYPE_TEXT.ordinal();
		} else if (getItem(position) instanceof AlbumPost) {
			return FeedItemType.TYPE_ALBUM.ordinal();
		} else if (getItem(position) instanceof ChangedAvatarPost) {
			return FeedItemType.TYPE_AVATAR.ordinal();
		} else if (getItem(position) instanceof ChangedCoverPost) {
			return FeedItemType.TYPE_COVER.ordinal();
		} else if (getItem(position) instanceof PhotoPost) {
			return FeedItemType.TYPE_PHOTO.ordinal();
		} else if (getItem(position) instanceof ClanPost) {
			return FeedItemType.TYPE_CREATE_CLAN.ordinal();
		} else if (getItem(position) instanceof EventPost) {
			return FeedItemType.TYPE_EVENT.ordinal();
		} else if (getItem(position) instanceof FollowPost) {
			return FeedItemType.TYPE_FOLLOW.ordinal();
		} else if (getItem(position) instanceof LinkPost) {
			return FeedItemType.TYPE_LINK.ordinal();
		} else if (getItem(position) instanceof SharedPost) {
			return FeedItemType.TYPE_SHARE.ordinal();
		} else if (getItem(position) instanceof TipPost) {
			return FeedItemType.TYPE_TIP.ordinal();
		} else if (getItem(position) instanceof VideoPost) {
			return FeedItemType.TYPE_VIDEO.ordinal();
		} else if (getItem(position) instanceof GiftCode) {
			return FeedItemType.TYPE_GIFTCODE.ordinal();
		} else if (getItem(position) instanceof NewsFeedFragment.SuggestedClans) {
			return FeedItemType.TYPE_SUGGEST_CLAN.ordinal();
		} else if (getItem(position) instanceof NewsFeedFragment.SuggestedFriends) {
			return FeedItemType.TYPE_SUGGEST_FRIEND.ordinal();
		} else if (getItem(position) instanceof NewsFeedFragment.SuggestedGames) {
			return FeedItemType.TYPE_SUGGEST_GAME.ordinal();
		}

		// Objects of any class not listed above fall back to the text row type.
		return FeedItemType.TYPE_TEXT.ordinal();
	}

	@Override
	protected Class<? extends AbsViewHolder> getViewHolderClass(int viewType) {
		// Both sides compare enum ordinals, so reordering FeedItemType keeps them matched. The
		// header id maps to HeaderViewHolder only while a header or padding is active; otherwise
		// it drops through to the text holder. Avatar, cover and photo posts share one holder.
		if ((padding || headerView != null) && viewType == FeedItemType.TYPE_LIST_HEADER.ordinal())
			return HeaderViewHolder.class;
		else if (viewType == FeedItemType.TYPE_TEXT.ordinal())
			return TextPostViewHolder.class;
		else if (viewType == FeedItemType.TYPE_ALBUM.ordinal())
			return AlbumPostViewHolder.class;
		else if (viewType == FeedItemType.TYPE_AVATAR.ordinal())
			return PhotoPostViewHolder.class;
		else if (viewType == FeedItemType.TYPE_COVER.ordinal())
			return PhotoPostViewHolder.class;
		else if (viewType == FeedItemType.TYPE_PHOTO.ordinal())
			return PhotoPostViewHolder.class;
		else if (viewType == FeedItemType.TYPE_CREATE_CLAN.ordinal())
			return CreateClanPostViewHolder.class;
		else if (viewType == FeedItemType.TYPE_EVENT.ordinal())
			return EventPostViewHolder.class;
		else if (viewType == FeedItemType.TYPE_FOLLOW.ordinal())
			return FollowPostViewHolder.class;
		else if (viewType == FeedItemType.TYPE_LINK.ordinal())
			return LinkPostViewHolder.class;
		else if (viewType == FeedItemType.TYPE_SHARE.ordinal())
			return SharedPostViewHolder.class;
		else if (viewType == FeedItemType.TYPE_TIP.ordinal())
			return TipPostViewHolder.class;
		else if (viewType == FeedItemType.TYPE_VIDEO.ordinal())
			return VideoPostViewHolder.class;
		else if (viewType == FeedItemType.TYPE_GIFTCODE.ordinal())
			return GiftCodeViewHolder.class;
		else if (viewType == FeedItemType.TYPE_SUGGEST_CLAN.ordinal())
			return SuggestClansViewHolder.class;
		else if (viewType == FeedItemType.TYPE_SUGGEST_GAME.ordinal())
			return SuggestGamesViewHolder.class;
		else if (viewType == FeedItemType.TYPE_SUGGEST_FRIEND.ordinal())
			return SuggestFriendsViewHolder.class;

		// Unmatched ids use the text holder, mirroring the fallback in getItemViewType.
		return TextPostViewHolder.class;
	}

	@Override
	protected int getLayoutResId(int viewType) {
		// Starts from the text layout, so an unmatched id gets the text row, as in the other two
		// methods.
		int itemLayout = R.layout.text_post_item;
		// Padding is tested before the header view, so when both are set the padding layout wins
		// and alias has no effect. With only a header, alias chooses between the two placeholder
		// layouts. Suggested clans and suggested games share feed_suggest_item, while suggested
		// friends use their own layout.
		if (padding && viewType == FeedItemType.TYPE_LIST_HEADER.ordinal())
			itemLayout = R.layout.padding;
		else if (headerView != null && viewType == FeedItemType.TYPE_LIST_HEADER.ordinal())
			itemLayout = alias ? R.layout.alias_header_placeholder : R.layout.view_header_placeholder; 
		else if (viewType == FeedItemType.TYPE_TEXT.ordinal())
			itemLayout = R.layout.text_post_item;
		else if (viewType == FeedItemType.TYPE_ALBUM.ordinal())
			itemLayout = R.layout.album_post_item;
		else if (viewType == FeedItemType.TYPE_AVATAR.ordinal())
			itemLayout = R.layout.photo_post_item;
		else if (viewType == FeedItemType.TYPE_COVER.ordinal())
			itemLayout = R.layout.photo_post_item;
		else if (viewType == FeedItemType.TYPE_PHOTO.ordinal())
			itemLayout = R.layout.photo_post_item;
		else if (viewType == FeedItemType.TYPE_CREATE_CLAN.ordinal())
			itemLayout = R.layout.create_clan_post_item;
		else if (viewType == FeedItemType.TYPE_EVENT.ordinal())
			itemLayout = R.layout.event_post_item;
		else if (viewType == FeedItemType.TYPE_FOLLOW.ordinal())
			itemLayout = R.layout.follow_post_item;
		else if (viewType == FeedItemType.TYPE_LINK.ordinal())
			itemLayout = R.layout.link_post_item;
		else if (viewType == FeedItemType.TYPE_SHARE.ordinal())
			itemLayout = R.layout.shared_post_item;
		else if (viewType == FeedItemType.TYPE_TIP.ordinal())
			itemLayout = R.layout.tip_post_item;
		else if (viewType == FeedItemType.TYPE_VIDEO.ordinal())
			itemLayout = R.layout.video_post_item;
		else if (viewType == FeedItemType.TYPE_GIFTCODE.ordinal())
			itemLayout = R.layout.gift_code_item;
		else if (viewType == FeedItemType.TYPE_SUGGEST_CLAN.ordinal())
			itemLayout = R.layout.feed_suggest_item;
		else if (viewType == FeedItemType.TYPE_SUGGEST_GAME.ordinal())
			itemLayout = R.layout.feed_suggest_item;
		else if (viewType == FeedItemType.TYPE_SUGGEST_FRIEND.ordinal())
			itemLayout = R.layout.feed_suggest_friend_item;

		return itemLayout;
	}
}
