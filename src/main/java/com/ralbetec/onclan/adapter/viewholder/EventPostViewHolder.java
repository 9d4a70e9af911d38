/*
 * Holder for EventPost items: updateView sets no views, so each event post shows the inflated
 * layout unchanged.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;

import com.ralbetec.onclan.model.EventPost;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class EventPostViewHolder extends AbsViewHolder<EventPost> {
    public EventPostViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, EventPost photoPost) {

    }
}
