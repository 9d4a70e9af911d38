/*
 * Holder for PhotoPost rows whose updateView sets no view, so each row shows its layout as
 * inflated.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;

import com.ralbetec.onclan.model.PhotoPost;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class ChangedAvatarPostViewHolder extends AbsViewHolder<PhotoPost> {

    public ChangedAvatarPostViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, PhotoPost photoPost) {

    }
}
