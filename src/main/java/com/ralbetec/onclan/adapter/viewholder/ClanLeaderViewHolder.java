/*
 * Fills a clan leader row from a User: a circular avatar loaded from the network, the display
 * name, a follower count that is hidden when zero, and a tap that opens the alias wall when an
 * alias id is set and the user wall otherwise.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class ClanLeaderViewHolder extends AbsViewHolder<User> {

	public ClanLeaderViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	protected void updateView(final Context context, final User user) {
		PicassoImageView avatar = (PicassoImageView) findViewByIdEfficient(R.id.avatar);
		TextView textName = (TextView) findViewByIdEfficient(R.id.text_name);
		TextView textFollowers = (TextView) findViewByIdEfficient(R.id.text_followers);
		RelativeLayout layoutClanLeader = (RelativeLayout) findViewByIdEfficient(R.id.layout_clan_leader);
		
		// Width and height both come from follow_icon_size, so the requested image is square.
		avatar.setImageNetwork(user.getAvatar(),
				user.getDisplayName(),
				getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
				getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
				PicassoImageView.ImageShaped.CIRCLE);
		
		textName.setText(user.getDisplayName());
		
		// A zero count hides the line instead of showing 0. The else branch sets VISIBLE again
		// because a recycled holder may still be hidden from an earlier zero-count user.
		if (user.getTotalFollower() == 0) textFollowers.setVisibility(View.GONE);
		else {
			textFollowers.setVisibility(View.VISIBLE);
			textFollowers.setText(String.format(context.getString(R.string.follower_count), user.getTotalFollower()));
		}
		
		layoutClanLeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The alias wins: a non-empty alias id opens the alias wall, and a null or ""
				// alias falls back to the wall for the user id.
				if (user.getAliasId() == null || TextUtils.isEmpty(user.getAliasId()))
					OnClanObjectClick.toUserWall(context, user.getUserId(), user.getDisplayName(), "");
				else
					OnClanObjectClick.toAliasWall(context, user.getAliasId(), user.getDisplayName(), "");
			}
		});
	}
}
