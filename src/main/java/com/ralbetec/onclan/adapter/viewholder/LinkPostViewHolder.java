/*
 * Binds a link post into a feed row. Shared post parts are handed to PostViewHolder with the type
 * "link", and the body text is made tappable. Then either the article block or the photo block is
 * shown, depending on linkType. A tap on the ripple opens the post's first link with an
 * ACTION_VIEW intent. Views are looked up again on every bind through findViewByIdEfficient, and
 * the fields keep the references from the latest bind.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.LinkPost;
import com.ralbetec.onclan.widget.ExpandableTextView;
import com.balysv.materialripple.MaterialRippleLayout;
import com.devspark.robototextview.widget.RobotoTextView;
import com.joooonho.SelectableRoundedImageView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;
import com.squareup.picasso.Picasso;

public class LinkPostViewHolder extends AbsViewHolder<LinkPost> {
	private View itemView;
	private SelectableRoundedImageView imgArticleThumb;
	private RobotoTextView textArticleTitle;
	private RobotoTextView textArticleAddress;
	private SelectableRoundedImageView imgPhotoThumb;
	private RobotoTextView textPhotoTitle;
	private RobotoTextView textPhotoAddress;
	
	/**
	 * The root view is kept because PostViewHolder.updateView needs it as an explicit argument.
	 */
	public LinkPostViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;
	}

	@Override
	protected void updateView(final Context context, final LinkPost post) {
		PostViewHolder postViewHolder = new PostViewHolder(post);
	    postViewHolder.updateView(context, post, itemView, "link");
	    
	    ExpandableTextView textContent = (ExpandableTextView) findViewByIdEfficient(R.id.text_content);
        // LinkMovementMethod makes link spans in the expandable text react to taps instead of
        // being plain styled text.
        textContent.setMovementMethod(LinkMovementMethod.getInstance());
        textContent.setText(post);
        
        imgArticleThumb = (SelectableRoundedImageView) findViewByIdEfficient(R.id.article_thumb);
        imgPhotoThumb = (SelectableRoundedImageView) findViewByIdEfficient(R.id.photo_thumb);
        
        textArticleTitle = (RobotoTextView) findViewByIdEfficient(R.id.text_article_title);
        textArticleAddress = (RobotoTextView) findViewByIdEfficient(R.id.text_article_desc);
        textPhotoTitle = (RobotoTextView) findViewByIdEfficient(R.id.text_photo_title);
        textPhotoAddress = (RobotoTextView) findViewByIdEfficient(R.id.text_photo_desc);
        
        // Only an exact "website" selects the article layout; TextUtils.equals tolerates null, so
        // a null or any other linkType falls to the photo layout.
        if (TextUtils.equals(post.linkType, "website")) {
        	// Both blocks are set explicitly on every bind because rows are recycled, and a
        	// previous post may have left the other block visible.
        	imgPhotoThumb.setVisibility(View.GONE);
        	textPhotoAddress.setVisibility(View.GONE);
        	textPhotoTitle.setVisibility(View.GONE);
    		
        	imgArticleThumb.setVisibility(View.VISIBLE);
        	textArticleAddress.setVisibility(View.VISIBLE);
        	textArticleTitle.setVisibility(View.VISIBLE);
    		
        	// Picasso loads a non-empty thumb; otherwise any pending load is cancelled and the image
        	// cleared. Title and description are set either way.
        	if(!TextUtils.isEmpty(post.thumb))
    			Picasso.with(context)
    					.load(post.thumb)
    					.into(imgArticleThumb);
    		else {
    			Picasso.with(context).cancelRequest(imgArticleThumb);
    			imgArticleThumb.setImageDrawable(null);
    		}
    		textArticleTitle.setText(post.title);
    		textArticleAddress.setText(post.desc);
        } else {
        	imgPhotoThumb.setVisibility(View.VISIBLE);
        	textPhotoAddress.setVisibility(View.VISIBLE);
        	textPhotoTitle.setVisibility(View.VISIBLE);
        	
        	imgArticleThumb.setVisibility(View.GONE);
        	textArticleAddress.setVisibility(View.GONE);
        	textArticleTitle.setVisibility(View.GONE);
        	
        	if(!TextUtils.isEmpty(post.thumb))
        		Picasso.with(context)
        				.load(post.thumb)
        				.into(imgPhotoThumb);
    		textPhotoTitle.setText(post.title);
    		textPhotoAddress.setText(post.desc);
        }
        
        MaterialRippleLayout ripple = (MaterialRippleLayout) findViewByIdEfficient(R.id.ripple_link);
        // The listener is replaced on each bind so it captures the post currently shown, not the
        // one this row held before recycling.
        ripple.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i;
				try {
				    i = new Intent(Intent.ACTION_VIEW);
				    // Only the first entry of post.links is opened, and the URL is passed through
				    // OnClanUtil.normalizeUrl before Uri.parse.
				    String link = OnClanUtil.normalizeUrl(post.links.get(0).link);
				    i.setData(Uri.parse(link));
				    context.startActivity(i);
				} catch (ActivityNotFoundException e) {
				    e.printStackTrace();
				} 	 
			}	        	
        });
	}

}
