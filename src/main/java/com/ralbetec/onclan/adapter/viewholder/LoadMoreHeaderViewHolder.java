/*
 * Holder for the "load more" header row of the conversation list; binding does nothing, so the row
 * shows only what its layout defines.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;

import com.ralbetec.onclan.adapter.ConversationAdapter;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class LoadMoreHeaderViewHolder extends AbsViewHolder<ConversationAdapter.LoadMoreHeader> {

	public LoadMoreHeaderViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	protected void updateView(Context context, ConversationAdapter.LoadMoreHeader item) {
	}

}
