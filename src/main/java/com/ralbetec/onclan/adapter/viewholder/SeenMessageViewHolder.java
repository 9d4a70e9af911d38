/*
 * Shows the "seen" status line in a conversation; each bind writes SeenMessage.getSeenText() into
 * text_seen and does nothing else.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.SeenMessage;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class SeenMessageViewHolder extends AbsViewHolder<SeenMessage> {

	public SeenMessageViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	protected void updateView(Context context, SeenMessage seenMessage) {
		TextView textSeen = (TextView) findViewByIdEfficient(R.id.text_seen);
		textSeen.setText(seenMessage.getSeenText());
	}

}
