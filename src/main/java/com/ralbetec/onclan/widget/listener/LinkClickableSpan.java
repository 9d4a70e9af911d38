/*
 * A text span that opens the link's URL with ACTION_VIEW in whatever app handles it, and draws the
 * link without an underline.
 */
package com.ralbetec.onclan.widget.listener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ralbetec.onclan.model.LinkPost;

public class LinkClickableSpan extends ClickableSpan {
	private Context context;
	private LinkPost.Link link;

	public LinkClickableSpan(Context context, LinkPost.Link link) {
		this.context = context;
		this.link = link;
	}

	@Override
	public void onClick(View widget) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		
		String url = link.link;
		
		// replace lowers every "Http" in the string, not only the prefix, so the scheme is
		// lowercase when parsed.
		if (url.startsWith("Http")) {
			url = url.replace("Http", "http");
		}
		
		i.setData(Uri.parse(url));
		context.startActivity(i);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}

}
