/*
 * Binds a tip list item: avatar, author name, HTML content, formatted time and title, with the
 * title shown in red when the tip is sticky. Tapping the row opens CommentActivity for the tip's
 * post, passing the post and tip ids, the isTip flag and a commenter identity. That identity is
 * chosen from the "useAlias" preference, which is read on each bind.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralbetec.onclan.CommentActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Tip;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import me.alexrs.prefs.lib.Prefs;

public class TipItemViewHolder extends AbsViewHolder<Tip> {
	private View itemView;
	/**
	 * The "useAlias" preference as read at the latest bind (default "yes"). The click listener
	 * reads this field at click time.
	 */
	private String useAliasSettings;

	public TipItemViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;		
		this.itemView.setTag("item");
	}

	@Override
	protected void updateView(final Context context, final Tip tip) {
		useAliasSettings = Prefs.with(context).getString("useAlias", "yes");
		PicassoImageView avatar = (PicassoImageView) findViewByIdEfficient(R.id.avatar);
		TextView textUsername = (TextView) findViewByIdEfficient(R.id.text_username);
		TextView textTime = (TextView) findViewByIdEfficient(R.id.text_time);
		TextView textTip = (TextView) findViewByIdEfficient(R.id.text_tip);
		TextView textTitle = (TextView) findViewByIdEfficient(R.id.title);
		avatar.setImageNetwork(tip.getByUserAvatar(), tip.getByUserName(), (int) context.getResources().getDimension(R.dimen.default_height), (int) context.getResources().getDimension(R.dimen.default_height), PicassoImageView.ImageShaped.CIRCLE);
		textUsername.setText(tip.getByUserName());
		textTip.setText(tip.getHtmlContent());
		// The stored timestamp passes through getFullUnixTime before it is formatted as a long
		// time string.
		textTime.setText(OnClanUtil.printLongTime(context, OnClanUtil.getFullUnixTime(tip.getTimestamp())));
		textTitle.setText(tip.getTitle());
		if (tip.isSticky()){
			textTitle.setTextColor(context.getResources().getColor(R.color.chat_text_red));
		}else{
			textTitle.setTextColor(context.getResources().getColor(R.color.feed_title));
		}
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(context, CommentActivity.class);
				Bundle data = new Bundle();
				data.putString("postId", tip.getPostId());
				// The value "default" passes a null avatar and the name from the "defaultAlias"
				// preference, or an empty name if it is unset. Any other value, including "yes"
				// and "no", passes empty strings for both.
				if (useAliasSettings.equalsIgnoreCase("default")) {
					data.putString("commenterAvatar", null);
					data.putString("commenterName", Prefs.with(context).getString("defaultAlias", ""));
				} else {
					data.putString("commenterAvatar", "");
					data.putString("commenterName", "");
				}
				data.putBoolean("isTip", true);
				data.putString("tipId", tip.getTipId());
				i.putExtras(data);
				context.startActivity(i);
			}
		});
	}
}
