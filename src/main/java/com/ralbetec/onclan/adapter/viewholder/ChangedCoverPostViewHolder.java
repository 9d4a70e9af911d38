/*
 * Holder for ChangedCoverPost rows whose updateView sets no view, so each row shows its layout as
 * inflated.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;

import com.ralbetec.onclan.model.ChangedCoverPost;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class ChangedCoverPostViewHolder extends AbsViewHolder<ChangedCoverPost> {

    public ChangedCoverPostViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, ChangedCoverPost changedCoverPost) {

    }
}
