/*
 * Binds an AlbumPost to a feed row. The shared post parts come from a PostViewHolder given the
 * item view and the type "album". The body goes into an expandable text view with tappable links,
 * and the photos go into a horizontal pager.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.AlbumSlideAdapter;
import com.ralbetec.onclan.model.AlbumPost;
import com.ralbetec.onclan.widget.ExpandableTextView;
import com.ralbetec.onclan.widget.SubViewPager;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class AlbumPostViewHolder extends AbsViewHolder<AlbumPost> {

    private AlbumPost albumPost;

    public AlbumPostViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, AlbumPost albumPost) {
        this.albumPost = albumPost;

        // A new PostViewHolder is built on every bind and fills the common post parts inside this
        // itemView.
        PostViewHolder postViewHolder = new PostViewHolder(albumPost);
        postViewHolder.updateView(context, albumPost, itemView, "album");

        ExpandableTextView textContent = (ExpandableTextView) findViewByIdEfficient(R.id.text_content);
        textContent.setMovementMethod(LinkMovementMethod.getInstance());
        textContent.setText(albumPost);

        SubViewPager albumView = (SubViewPager) findViewByIdEfficient(R.id.image_slider);
        albumView.setPageMargin((int) context.getResources().getDimension(R.dimen.default_spacing_micro));
        // Keeps up to three pages on each side of the current page alive. A new AlbumSlideAdapter
        // is set on each bind, so a recycled row pages through this post's photos.
        albumView.setOffscreenPageLimit(3);
        AlbumSlideAdapter adapter = new AlbumSlideAdapter(context, albumPost.photos, albumPost.aliasIdInTo, albumPost.canShare);
        albumView.setAdapter(adapter);
    }
}
