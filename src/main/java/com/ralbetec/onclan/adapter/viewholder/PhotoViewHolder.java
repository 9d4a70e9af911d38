/*
 * Binds one cell of a photo album grid. Picasso loads photoUrl center-cropped to fit the view, and
 * a tap posts the tapped view itself to EventBus under "UserPhotoItemClick".
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.widget.PhotoImageView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;
import com.squareup.picasso.Picasso;

import org.simple.eventbus.EventBus;

public class PhotoViewHolder extends AbsViewHolder<PhotoPost.Photo> {
	private View itemView;

	public PhotoViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;
		// The root is tagged "item" once at construction, so the view posted on click always
		// carries this tag.
		this.itemView.setTag("item");
	}

	@Override
	protected void updateView(final Context context, final PhotoPost.Photo photo) {
		PhotoImageView photoView = (PhotoImageView) findViewByIdEfficient(R.id.photo_album);
	    Picasso.with(context)
		    .load(photo.photoUrl)
		    .centerCrop()
		    .fit()
		    .into(photoView);
	    
	    itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(v, "UserPhotoItemClick");
			}
		});
	}

}
