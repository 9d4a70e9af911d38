/*
 * Binds a video post to a row. The parts shared with other posts are handed to PostViewHolder with
 * the type "video". This holder then sets the post text with clickable links and the video
 * thumbnail. Tapping the ripple area opens VideoViewerActivity for this post's video.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.VideoViewerActivity;
import com.ralbetec.onclan.model.VideoPost;
import com.ralbetec.onclan.widget.ExpandableTextView;
import com.ralbetec.onclan.widget.SquareImageView;
import com.balysv.materialripple.MaterialRippleLayout;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class VideoPostViewHolder extends AbsViewHolder<VideoPost> {

    private View itemView;

    public VideoPostViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }

    @Override
    protected void updateView(final Context context, final VideoPost object) {
        // A new PostViewHolder is built for each bind and fills the common parts of the same
        // itemView, tagged as "video".
        PostViewHolder postViewHolder = new PostViewHolder(object);
        postViewHolder.updateView(context, object, this.itemView, "video");

        ExpandableTextView textContent = (ExpandableTextView) findViewByIdEfficient(R.id.text_content);
        // LinkMovementMethod lets links inside the text receive taps.
        textContent.setMovementMethod(LinkMovementMethod.getInstance());
        // The whole post object is handed to ExpandableTextView, which takes its text from it.
        textContent.setText(object);

        SquareImageView videoThumbView = (SquareImageView) findViewByIdEfficient(R.id.video_thumb);
        // With no thumb URL the image view is cleared so a recycled row shows no old thumbnail.
        if (!TextUtils.isEmpty(object.thumb)) {
            videoThumbView.setImageUrl(object.thumb, OnClanApplication.getInstance().getImageLoader());
        } else {
            videoThumbView.setImageUrl(null, OnClanApplication.getInstance().getImageLoader());
        }

        MaterialRippleLayout ripple = (MaterialRippleLayout) findViewByIdEfficient(R.id.ripple_video);
        // The listener is replaced on every bind, so a recycled row opens the post it now shows.
        ripple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The viewer gets the video address under "videoUrl" and the post id under
                // "postId".
                Intent i = new Intent(context, VideoViewerActivity.class);
                i.putExtra("videoUrl", object.url);
                i.putExtra("postId", object.postId);
                context.startActivity(i);
            }
        });
    }
}
