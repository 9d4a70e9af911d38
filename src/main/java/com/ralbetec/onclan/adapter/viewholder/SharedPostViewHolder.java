/*
 * Binds a post that shares another post. PostViewHolder fills the shared parts with type "share",
 * and the body text is made tappable. A preview block then shows the original post's thumbnail,
 * summary text and author, plus a photo when summaryPostPhoto is set. Tapping the photo, the GIF
 * or the preview calls seeDetails, which opens CommentActivity for sharedPostId.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.ralbetec.onclan.CommentActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.SharedPost;
import com.ralbetec.onclan.widget.ExpandableTextView;
import com.ralbetec.onclan.widget.FadeInNetworkImageView;
import com.balysv.materialripple.MaterialRippleLayout;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class SharedPostViewHolder extends AbsViewHolder<SharedPost> {
	private View itemView;

	public SharedPostViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;
	}

	@Override
	protected void updateView(final Context context, final SharedPost sharedPost) {
		PostViewHolder postViewHolder = new PostViewHolder(sharedPost);
        postViewHolder.updateView(context, sharedPost, itemView, "share");
        
        ExpandableTextView textContent = (ExpandableTextView) findViewByIdEfficient(R.id.text_content);
        textContent.setMovementMethod(LinkMovementMethod.getInstance());
        textContent.setText(sharedPost);
        
		TextView summaryText = (TextView) findViewByIdEfficient(R.id.summary_text);
		FadeInNetworkImageView thumbPost = (FadeInNetworkImageView) findViewByIdEfficient(R.id.thumb_post);
		TextView byUserName = (TextView) findViewByIdEfficient(R.id.user_post);
		View previewLayout = findViewByIdEfficient(R.id.preview_post);
		MaterialRippleLayout ripplePhoto = (MaterialRippleLayout) findViewByIdEfficient(R.id.ripple_photo);
		FadeInNetworkImageView photoView = (FadeInNetworkImageView) findViewByIdEfficient(R.id.photo);
		SimpleDraweeView gifView = (SimpleDraweeView) findViewByIdEfficient(R.id.gif_photo);
		
		// Only null hides the photo block; an empty string still shows it and takes the
		// static-image path.
		if (sharedPost.summaryPostPhoto != null) {
			ripplePhoto.setVisibility(View.VISIBLE);
			// An aspect ratio of 1.0 makes the GIF view square.
			gifView.setAspectRatio(1.0f);
			String photoUrl =  sharedPost.summaryPostPhoto;
			// Uses the same case-sensitive "gif" suffix check as plain photo posts to choose
			// between animated Fresco display and the network image view.
			if (photoUrl.endsWith("gif")) {
				photoView.setVisibility(View.GONE);
				gifView.setVisibility(View.VISIBLE);
				DraweeController controller = Fresco.newDraweeControllerBuilder()
						.setUri(Uri.parse(photoUrl))
						.setAutoPlayAnimations(true)
						.build();
				gifView.setController(controller);
				gifView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						seeDetails(context, sharedPost);
					}
				});
			} else {
				photoView.setVisibility(View.VISIBLE);
				gifView.setVisibility(View.GONE);
				photoView.setImageUrl(sharedPost.summaryPostPhoto, OnClanApplication.getInstance().getImageLoader());
				// Each visible photo view gets its own listener per bind, all leading to the same
				// details screen as the preview.
				photoView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						seeDetails(context, sharedPost);
					}
				});
			}
		} else {
			ripplePhoto.setVisibility(View.GONE);
		}
		
		// The thumbnail, summary text and author are set whether or not a photo is present.
		thumbPost.setImageUrl(sharedPost.summaryPhoto, OnClanApplication.getInstance().getImageLoader());
		summaryText.setText(sharedPost.summaryText);
		byUserName.setText(sharedPost.summaryUserPost);
		
		previewLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				seeDetails(context, sharedPost);
			}
		});
	}
	
	/**
	 * Opens comments for sharedPostId, the shared original, not the post being bound. The
	 * commenter extras are sent as empty strings.
	 */
	private void seeDetails(Context context, SharedPost sharedPost) {
		Intent i = new Intent(context, CommentActivity.class);
		i.putExtra("postId", sharedPost.sharedPostId);
		i.putExtra("commenterAvatar", "");
		i.putExtra("commenterName", "");
		context.startActivity(i);
	}

}
