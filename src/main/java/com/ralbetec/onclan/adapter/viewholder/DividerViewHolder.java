/*
 * Holder for divider rows: it takes any item and binds nothing, because the layout it inflates is
 * fixed.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;

import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class DividerViewHolder extends AbsViewHolder<Object> {

    public DividerViewHolder(View itemView) {
        super(itemView);

    }

    @Override
    protected void updateView(Context context, Object item) {

    }
}
