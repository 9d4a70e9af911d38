package com.ralbetec.onclan.commons;

/**
 * View types of the news feed; FeedAdapter uses the ordinals, so the order is fixed.
 */
public enum FeedItemType {
	TYPE_LIST_HEADER,
	TYPE_TEXT,
	TYPE_ALBUM,
	TYPE_AVATAR,
	TYPE_COVER,
	TYPE_PHOTO,
	TYPE_CREATE_CLAN,
	TYPE_EVENT,
	TYPE_FOLLOW,
	TYPE_LINK,
	TYPE_SHARE,
	TYPE_TIP,
	TYPE_VIDEO,
	TYPE_GIFTCODE,
	TYPE_SUGGEST_CLAN,
	TYPE_SUGGEST_FRIEND,
	TYPE_SUGGEST_GAME
}
