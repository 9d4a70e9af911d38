/*
 * Binds a plain text post. The shared PostViewHolder fills the common post views with the type
 * "text". The content view then receives the post and a LinkMovementMethod, which lets links
 * inside the text respond to taps.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.TextPost;
import com.ralbetec.onclan.widget.ExpandableTextView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class TextPostViewHolder extends AbsViewHolder<TextPost> {
	private View itemView;

	public TextPostViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;
	}

	@Override
	protected void updateView(Context context, TextPost textPost) {
		PostViewHolder postViewHolder = new PostViewHolder(textPost);
		postViewHolder.updateView(context, textPost, itemView, "text");
		ExpandableTextView textContent = (ExpandableTextView) findViewByIdEfficient(R.id.text_content);
		textContent.setMovementMethod(LinkMovementMethod.getInstance());
		textContent.setText(textPost);
	}
}
