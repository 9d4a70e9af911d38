/*
 * A text span that maps a SpannableObject's type string to a destination screen through
 * OnClanObjectClick. Plain and "wall"-suffixed types open the same user, game, clan or alias wall.
 * "post_comment" opens the comments. "others" and unknown types do nothing, and the span draws
 * without an underline.
 */
package com.ralbetec.onclan.widget.listener;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ralbetec.onclan.model.SpannableObject;

public class MyClickableSpan extends ClickableSpan {
	private Context context;
	private String wallId;
	private SpannableObject obj;

	public MyClickableSpan(Context context, SpannableObject obj, String wallId) {
		this.context = context;
		this.obj = obj;
		this.wallId = wallId;
	}

	@Override
	public void onClick(View widget) {
		// TextUtils.equals accepts null, so a null type matches no branch and the click is
		// ignored.
		if (TextUtils.equals(obj.getType(), "user") || TextUtils.equals(obj.getType(), "userwall")) {
			OnClanObjectClick.toUserWall(context, obj.getId(), obj.getText(), "");
		} else if (TextUtils.equals(obj.getType(), "game") || TextUtils.equals(obj.getType(), "gamewall")) {
			// Game walls opened from text never request the install view.
			OnClanObjectClick.toGameWall(context, obj.getId(), obj.getText(), false);
		} else if (TextUtils.equals(obj.getType(), "others")) {
			obj.getId();
		} else if (TextUtils.equals(obj.getType(), "clan") || TextUtils.equals(obj.getType(), "clanwall")) {
			OnClanObjectClick.toClanWall(context, obj.getId(), obj.getText(), "");
		} else if (TextUtils.equals(obj.getType(), "alias") || TextUtils.equals(obj.getType(), "aliaswall")) {
			OnClanObjectClick.toAliasWall(context, obj.getId(), obj.getText(), "");
		} else if (TextUtils.equals(obj.getType(), "post_comment")) {
			OnClanObjectClick.toPostComment(context, obj.getId());
		}
	}
	

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}

}
