/*
 * Renders a chat conversation as a list of mixed items. Each item's class maps to one of eight
 * view types, and each type maps to a holder class and a layout. The three mapping methods share
 * the TYPE constants and must change together when a type is added. A LoadMoreHeader marker can be
 * appended to or removed from the list the caller passed in.
 */
package com.ralbetec.onclan.adapter;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.viewholder.ActionMessageViewHolder;
import com.ralbetec.onclan.adapter.viewholder.DividerViewHolder;
import com.ralbetec.onclan.adapter.viewholder.ImageMessageViewHolder;
import com.ralbetec.onclan.adapter.viewholder.LoadMoreHeaderViewHolder;
import com.ralbetec.onclan.adapter.viewholder.SeenMessageViewHolder;
import com.ralbetec.onclan.adapter.viewholder.StickerMessageViewHolder;
import com.ralbetec.onclan.adapter.viewholder.TextMessageViewHolder;
import com.ralbetec.onclan.adapter.viewholder.VoiceMessageViewHolder;
import com.ralbetec.onclan.model.ActionMessage;
import com.ralbetec.onclan.model.ImageMessage;
import com.ralbetec.onclan.model.MessageDivider;
import com.ralbetec.onclan.model.SeenMessage;
import com.ralbetec.onclan.model.StickerMessage;
import com.ralbetec.onclan.model.TextMessage;
import com.ralbetec.onclan.model.VoiceMessage;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.List;

public class ConversationAdapter extends HeterogeneousAdapter {

    private List<Object> mItems;
    /**
     * Each constant needs a case in both switch statements below; a type missing there would yield
     * a null holder class and layout id 0.
     */
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_STICKER = 2;
    private static final int TYPE_VOICE = 3;
    private static final int TYPE_HEADER = 4;
    private static final int TYPE_DIVIDER = 5;
    private static final int TYPE_ACTION = 6;
    private static final int TYPE_SEEN = 7;

    public ConversationAdapter(List<Object> objectsList) {
        super(objectsList);
        // The caller's list is used directly, so adding or removing the header changes that list
        // too.
        mItems = objectsList;
    }

    public void addHeaderView(LoadMoreHeader header) {
        // contains relies on equals, which the empty LoadMoreHeader does not override, so only the
        // same instance counts as present and a second add of it is skipped.
        if (header != null && !mItems.contains(header)) {
            // Appended at the last index, so the header sits at the end of the list order.
            mItems.add(mItems.size(), header);
            notifyDataSetChanged();
        }
    }

    public void removeHeaderView(LoadMoreHeader header) {
        if (header != null) {
            // No notify here, so the row stays on screen until the caller next notifies the
            // adapter.
            mItems.remove(header);
        }
    }

    @Override
    protected Class<? extends AbsViewHolder> getViewHolderClass(int viewType) {
        Class classHolder = null;
        switch (viewType) {
            case TYPE_TEXT: {
                classHolder = TextMessageViewHolder.class;
                break;
            }
            case TYPE_IMAGE: {
                classHolder = ImageMessageViewHolder.class;
                break;
            }
            case TYPE_VOICE: {
                classHolder = VoiceMessageViewHolder.class;
                break;
            }
            case TYPE_STICKER: {
                classHolder = StickerMessageViewHolder.class;
                break;
            }
            case TYPE_HEADER: {
                classHolder = LoadMoreHeaderViewHolder.class;
                break;
            }
            case TYPE_DIVIDER: {
                classHolder = DividerViewHolder.class;
                break;
            }
            case TYPE_ACTION: {
                classHolder = ActionMessageViewHolder.class;
                break;
            }
            case TYPE_SEEN: {
                classHolder = SeenMessageViewHolder.class;
                break;
            }
        }
        return classHolder;
    }

    @Override
    protected int getLayoutResId(int viewType) {
        int layoutId = 0;
        switch (viewType) {
            case TYPE_TEXT: {
                layoutId = R.layout.text_message_item;
                break;
            }
            case TYPE_IMAGE: {
                layoutId = R.layout.image_message_item;
                break;
            }
            case TYPE_VOICE: {
                layoutId = R.layout.voice_message_item;
                break;
            }
            case TYPE_STICKER: {
                layoutId = R.layout.sticker_message_item;
                break;
            }
            case TYPE_HEADER: {
                layoutId = R.layout.layout_loadmore;
                break;
            }
            case TYPE_DIVIDER: {
                layoutId = R.layout.message_divider;
                break;
            }
            case TYPE_ACTION: {
                layoutId = R.layout.action_message_item;
                break;
            }
            case TYPE_SEEN: {
                layoutId = R.layout.seen_message_item;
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
        // Defaults to TYPE_TEXT, so an item of any unlisted class uses the text holder. Example:
        // [TextMessage, VoiceMessage, LoadMoreHeader] gives types 0, 3 and 4, with layouts
        // text_message_item, voice_message_item and layout_loadmore.
        int type = TYPE_TEXT;
        if (get(position) instanceof TextMessage) {
            type = TYPE_TEXT;
        } else if (get(position) instanceof ImageMessage) {
            type = TYPE_IMAGE;
        } else if (get(position) instanceof StickerMessage) {
            type = TYPE_STICKER;
        } else if (get(position) instanceof VoiceMessage) {
            type = TYPE_VOICE;
        } else if (get(position) instanceof MessageDivider) {
            type = TYPE_DIVIDER;
        } else if (get(position) instanceof LoadMoreHeader) {
            type = TYPE_HEADER;
        } else if (get(position) instanceof ActionMessage) {
            type = TYPE_ACTION;
        } else if (get(position) instanceof SeenMessage) {
            type = TYPE_SEEN;
        }

        return type;
    }

    /**
     * Empty marker type: its class decides the view type, and object identity is what lets add and
     * remove find it.
     */
    public static class LoadMoreHeader {
    }
}
