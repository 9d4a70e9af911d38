/*
 * Static navigation helpers: each builds an Intent for one activity, puts ids and names under
 * fixed extra keys and starts it from the given context. The receiving activities must read the
 * same keys. Only toAliasWall checks state first: it reads the stored "currentWallId" preference
 * and skips navigation when that equals the target alias, so opening the alias already shown
 * starts nothing.
 */
package com.ralbetec.onclan.widget.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralbetec.onclan.AliasWallActivity;
import com.ralbetec.onclan.ClanWallActivity;
import com.ralbetec.onclan.CommentActivity;
import com.ralbetec.onclan.GameWallActivity;
import com.ralbetec.onclan.HashTagActivity;
import com.ralbetec.onclan.UserWallActivity;

import me.alexrs.prefs.lib.Prefs;

public class OnClanObjectClick {
	
	public static void toPostComment(Context context, String postId) {
		Intent i = new Intent(context, CommentActivity.class);

		// The comment screen gets empty commenter fields and notFromBottom set to true.
		i.putExtra("postId", postId);
		i.putExtra("commenterAvatar", "");
		i.putExtra("commenterName", "");
		i.putExtra("notFromBottom", true);

		context.startActivity(i);
	}
	
	public static void toUserWall(Context context, String userId, String userName, String currentWallId) {
			Intent intent = new Intent(context, UserWallActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("userId", userId);
			bundle.putString("userName", userName);

			intent.putExtras(bundle);

			context.startActivity(intent);
	}
	
	public static void toAliasWall(Context context, String aliasId, String aliasName, String currentWallId) {
		// The check uses the preference value, not the currentWallId argument; a null aliasId
		// never equals the "" default, so it still navigates.
		if (!TextUtils.equals(aliasId, Prefs.with(context).getString("currentWallId", ""))) {
			Intent intent = new Intent(context, AliasWallActivity.class);
			
			Bundle bundle = new Bundle();
			bundle.putString("aliasId", aliasId);
			bundle.putString("aliasName", aliasName);

			intent.putExtras(bundle);

			context.startActivity(intent);
		}
	}
	
	public static void toGameWall(Context context, String gameId, String gameName, boolean openInstall) {
		Intent intent = new Intent(context, GameWallActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putString("gameId", gameId);
		bundle.putString("gameName", gameName);
		bundle.putBoolean("openInstall", openInstall);

		intent.putExtras(bundle);
		
		context.startActivity(intent);
	}
	
	public static void toClanWall(Context context, String clanId, String clanName, String gameId) {
		Intent intent = new Intent(context, ClanWallActivity.class);
		
		Bundle b = new Bundle();
		b.putString("clanId", clanId);
		b.putString("clanName", clanName);
		// The third argument is forwarded as the clan's game id.
		b.putString("gameId", gameId);
		
		intent.putExtras(b);
		
		context.startActivity(intent);
	}
	
	public static void toHashTagWall(Context context, String tag) {
		Intent intent = new Intent(context, HashTagActivity.class);
		intent.putExtra("hashtag", tag);
		context.startActivity(intent);
	}

}
