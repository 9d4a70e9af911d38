package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.devspark.robototextview.widget.RobotoTextView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import org.simple.eventbus.EventBus;

/**
 * One conversation row in the chat list. Unread topics are drawn bold and in the darker colour.
 */
public class ChatItemViewHolder extends AbsViewHolder<TopicEntity> {

    private View itemView;
    private Typeface robotoBold;
    private Typeface robotoRegular;
    private Typeface robotoMedium;

    /**
     * Typefaces are loaded once per holder rather than on every bind. Each holder still loads its
     * own three from assets.
     */
    public ChatItemViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        robotoBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf");
        robotoRegular = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf");
        robotoMedium = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");
    }


    @Override
    protected void updateView(Context context, final TopicEntity topic) {
        PicassoImageView avatar = (PicassoImageView) findViewByIdEfficient(R.id.avatar);
        RobotoTextView textTitle = (RobotoTextView) findViewByIdEfficient(R.id.text_title);
        RobotoTextView textMessage = (RobotoTextView) findViewByIdEfficient(R.id.text_message);
        RobotoTextView textTime = (RobotoTextView) findViewByIdEfficient(R.id.text_time);
        RobotoTextView textRibbon = (RobotoTextView) findViewByIdEfficient(R.id.text_ribbon);

        avatar.setImageNetwork(topic.getImage(), topic.getName(), (int) context.getResources().getDimension(R.dimen.follow_icon_size),
                (int) context.getResources().getDimension(R.dimen.follow_icon_size),
                PicassoImageView.ImageShaped.CIRCLE);
        textTitle.setText(topic.getName());
        // A conversation with no last message shows an invitation built from the topic name
        // instead of a preview.
        if (topic.getLastMessage() == null || TextUtils.isEmpty(topic.getLastMessage())) {
            textMessage.setText(String.format(context.getString(R.string.start_conversation_with), topic.getName()));
        } else {
            // Group and clan previews are prefixed with the sender's name when it is known, as
            // "name: text". Other types show only the message.
            if (topic.getType().equalsIgnoreCase("group")
                    || topic.getType().equalsIgnoreCase("clan")) {
                if (topic.getLastMessageUserName() == null || TextUtils.isEmpty(topic.getLastMessageUserName())) {
                    textMessage.setText(topic.getLastMessage());
                } else {
                    textMessage.setText(topic.getLastMessageUserName() + ": " + topic.getLastMessage());
                }
            } else {
                textMessage.setText(topic.getLastMessage());
            }

        }

        // Type matching ignores case. Any type other than group or clan hides the ribbon.
        if (topic.getType().equalsIgnoreCase("group")) {
            textRibbon.setVisibility(View.VISIBLE);
            textRibbon.setBackgroundResource(R.drawable.bg_round_orange);
            textRibbon.setText(context.getString(R.string.group).toUpperCase());
        } else if (topic.getType().equalsIgnoreCase("clan")) {
            textRibbon.setVisibility(View.VISIBLE);
            textRibbon.setBackgroundResource(R.drawable.bg_round_green);
            textRibbon.setText(context.getString(R.string.clan).toUpperCase());
        } else {
            textRibbon.setVisibility(View.GONE);
        }

        if (topic.getTime() != null || !TextUtils.isEmpty(topic.getTime())) {
            textTime.setText(OnClanUtil.printChatTime(OnClanUtil.getFullUnixTime(topic.getTime())));
        }

        // A null unread flag leaves the title, message and time styles as they were.
        if (topic.getUnread() != null) {
            if (topic.getUnread()) {
                textTitle.setTypeface(robotoBold);
                // An unread title is 16sp and a read one is 15sp.
                textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                textMessage.setTypeface(robotoBold);
                textMessage.setTextColor(context.getResources().getColor(R.color.feed_title));

                textTime.setTextColor(getResources().getColor(R.color.feed_title));
            } else {
                textTitle.setTypeface(robotoMedium);
                textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                textMessage.setTypeface(robotoRegular);
                textMessage.setTextColor(context.getResources().getColor(R.color.feed_gray));

                textTime.setTextColor(getResources().getColor(R.color.feed_gray));
            }
        }

        // Clicks are only posted on EventBus under these tags. Whoever subscribes to the tags
        // opens or acts on the topic.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(topic, "ChatFragmentClick");
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EventBus.getDefault().post(topic, "ChatFragmentLongClick");
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }
}
