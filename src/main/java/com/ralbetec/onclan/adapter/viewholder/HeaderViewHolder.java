/*
 * Holder for a header row: it only tags its view "header" and binds nothing, ignoring whatever
 * object it gets.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;

import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class HeaderViewHolder extends AbsViewHolder {

	public HeaderViewHolder(View view) {
		super(view);
		view.setTag("header");
	}

	@Override
	protected void updateView(Context context, Object object) {
	}

}
