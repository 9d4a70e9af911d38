/*
 * Binds a photo post. Shared parts go to PostViewHolder with type "photo", and the body text is
 * made tappable. Only the first photo is displayed: a GIF goes to a Fresco SimpleDraweeView with
 * animation autoplay, and any other image goes to a FadeInNetworkImageView using the application
 * image loader. Either view gets an OnPhotoClickListener started at index 0 with the full photo
 * list.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.widget.ExpandableTextView;
import com.ralbetec.onclan.widget.FadeInNetworkImageView;
import com.ralbetec.onclan.widget.listener.OnPhotoClickListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class PhotoPostViewHolder extends AbsViewHolder<PhotoPost> {
	private View itemView;

	public PhotoPostViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;
	}

	@Override
	protected void updateView(final Context context, final PhotoPost photoPost) {
		PostViewHolder postViewHolder = new PostViewHolder(photoPost);
        postViewHolder.updateView(context, photoPost, itemView, "photo");
        
    	ExpandableTextView textContent = (ExpandableTextView) findViewByIdEfficient(R.id.text_content);
        textContent.setMovementMethod(LinkMovementMethod.getInstance());
        textContent.setText(photoPost);
        
		FadeInNetworkImageView photoView = (FadeInNetworkImageView) findViewByIdEfficient(R.id.photo);
		SimpleDraweeView gifView = (SimpleDraweeView) findViewByIdEfficient(R.id.gif_photo);
		// photos must be non-empty; only element 0 is shown here.
		String photoUrl =  photoPost.photos.get(0).photoUrl;
		// The check is a case-sensitive suffix match. For example, "a.gif" is animated, while
		// "a.GIF" or "a.gif?x=1" takes the static path.
		if (photoUrl.endsWith("gif")) {
			// Exactly one of the two views is visible after each bind, so a recycled row never
			// shows both.
			photoView.setVisibility(View.GONE);
			gifView.setVisibility(View.VISIBLE);
			DraweeController controller = Fresco.newDraweeControllerBuilder()
					.setUri(Uri.parse(photoUrl))
					.setAutoPlayAnimations(true)
					.build();
			gifView.setController(controller);
			// Besides index 0 and the whole photos list, the listener also receives canShare, the
			// post text, the mentions and aliasIdInTo.
			gifView.setOnClickListener(new OnPhotoClickListener(context, photoPost.canShare, photoPost.text, 0, photoPost.photos, photoPost.mentionedList, photoPost.aliasIdInTo));
		} else {
			photoView.setVisibility(View.VISIBLE);
			gifView.setVisibility(View.GONE);
			photoView.setImageUrl(photoPost.photos.get(0).photoUrl, OnClanApplication.getInstance().getImageLoader());
			photoView.setOnClickListener(new OnPhotoClickListener(context, photoPost.canShare, photoPost.text, 0, photoPost.photos, photoPost.mentionedList, photoPost.aliasIdInTo));
		}
	}

}
