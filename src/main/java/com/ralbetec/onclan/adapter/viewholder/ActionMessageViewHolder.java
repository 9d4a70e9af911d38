/*
 * Binds an ActionMessage to a row with a time label and a text label, hiding each label when it
 * has nothing to show.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.ActionMessage;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class ActionMessageViewHolder extends AbsViewHolder<ActionMessage> {

    public ActionMessageViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, ActionMessage actionMessage) {
        TextView text = (TextView) findViewByIdEfficient(R.id.text_action);
        TextView textTime = (TextView) findViewByIdEfficient(R.id.text_time);

        // When time is shown, a null or empty timestamp falls back to the current Unix time in
        // seconds. For example, a currentTimeMillis of 5000 gives 5.
        if (actionMessage.isShowTime()) {
            textTime.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(actionMessage.getTimestamp())) {
                textTime.setText(OnClanUtil.printChatTime(OnClanUtil.getFullUnixTime(actionMessage.getTimestamp())));
            } else {
                textTime.setText(OnClanUtil.printChatTime(System.currentTimeMillis() / 1000));
            }
        } else {
            textTime.setVisibility(View.GONE);
        }

        // Null and empty text both hide the label. Visibility is set in both branches because a
        // recycled row keeps the state from its last bind.
        if (actionMessage.getText() == null || TextUtils.isEmpty(actionMessage.getText())) {
            text.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.VISIBLE);
            text.setText(actionMessage.getText());
        }
    }
}
