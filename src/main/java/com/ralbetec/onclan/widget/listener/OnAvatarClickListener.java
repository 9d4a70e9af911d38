/*
 * Opens the user, alias or game wall for the stored id and name, chosen by fromWallType; any other
 * value ignores the click.
 */
package com.ralbetec.onclan.widget.listener;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

public class OnAvatarClickListener implements View.OnClickListener {
	
	private Context context;
	private String userId;
	private String userName;
	private String fromWallType;
	
	/**
	 * Note the argument order: fromType comes before userName, unlike the fields' order.
	 */
	public OnAvatarClickListener(Context context, String userId, String fromType , String userName) {
		this.context = context;
		this.userId = userId;
		this.userName = userName;
		this.fromWallType = fromType;
	}

	@Override
	public void onClick(View v) {
		if (TextUtils.equals(fromWallType, "user")) {
			OnClanObjectClick.toUserWall(context, userId , userName, "");
		} else if (TextUtils.equals(fromWallType, "alias")) {
			OnClanObjectClick.toAliasWall(context, userId , userName, "");
		} else if (TextUtils.equals(fromWallType, "game")) {
			OnClanObjectClick.toGameWall(context, userId , userName, false);
		}
	}
}
