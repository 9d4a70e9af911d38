/*
 * Binds one album photo to its row by loading the photo's URL into the row's ImageView with
 * Picasso.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.AlbumPost;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;
import com.squareup.picasso.Picasso;

public class AlbumItemViewHolder extends AbsViewHolder<AlbumPost.Photo> {
    public AlbumItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, AlbumPost.Photo object) {
        ImageView photo = findViewByIdEfficient(R.id.photo);
        // Picasso loads asynchronously, and a new request into a recycled ImageView replaces its
        // earlier one, so the row ends with this photo.
        Picasso.with(context).load(object.photoUrl).into(photo);
    }
}
