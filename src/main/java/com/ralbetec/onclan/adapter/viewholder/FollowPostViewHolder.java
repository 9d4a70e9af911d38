/*
 * Draws a follow feed post: PostViewHolder fills the common post parts with the tag "follow", then
 * a horizontal pager shows the post's followList through FollowSlideAdapter.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.FollowSlideAdapter;
import com.ralbetec.onclan.model.FollowPost;
import com.ralbetec.onclan.widget.SubViewPager;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class FollowPostViewHolder extends AbsViewHolder<FollowPost> {
    private View itemView;

    public FollowPostViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }

    @Override
    protected void updateView(final Context context, FollowPost post) {
        PostViewHolder postViewHolder = new PostViewHolder(post);
        postViewHolder.updateView(context, post, itemView, "follow");

        SubViewPager viewPager = (SubViewPager) findViewByIdEfficient(R.id.follow_slider);
        viewPager.setPageMargin((int) context.getResources().getDimension(R.dimen.default_spacing_micro));
        // Keeps up to four pages on each side of the current one alive, so swiping through a short
        // list does not rebuild pages.
        viewPager.setOffscreenPageLimit(4);
        // A new adapter on each bind makes a recycled pager show this post's list instead of the
        // previous one.
        viewPager.setAdapter(new FollowSlideAdapter(context, post.followList));
    }
}
