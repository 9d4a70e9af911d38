/*
 * A text span that opens the hashtag wall or the tagged user's wall depending on tagType, compared
 * without regard to case. Other types only log the click, and the span draws without an underline.
 */
package com.ralbetec.onclan.widget.listener;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.ralbetec.onclan.model.TagAndMention;

public class TagClickableSpan extends ClickableSpan {
	private Context context;
	private TagAndMention tagObj;

	public TagClickableSpan(Context context, TagAndMention tagObj) {
		this.context = context;
		this.tagObj = tagObj;
	}

	@Override
	public void onClick(View widget) {
		Log.d("AAAAAAAAAAA", "Tag click: " + tagObj.tagType + ", " + tagObj.tagText + ", " + tagObj.taggedUserId);
		// tagType must be non-null, since equalsIgnoreCase is called on it.
		if (tagObj.tagType.equalsIgnoreCase("hashtag")) {
			String tag = tagObj.tagText;
			OnClanObjectClick.toHashTagWall(context, tag);
		} else if (tagObj.tagType.equalsIgnoreCase("peopletag")) {
			// The user wall opens with an empty name because the tag carries only the user id.
			OnClanObjectClick.toUserWall(context, tagObj.taggedUserId, "", "");
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}

}
