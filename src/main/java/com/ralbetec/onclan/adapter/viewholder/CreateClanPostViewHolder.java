/*
 * Draws a "clan created" feed post. The shared PostViewHolder first fills the parts common to all
 * posts, then this holder fills the clan card: cover, type label, name, member count, game icon
 * and name, and an optional description. Tapping the card opens the clan wall.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.ClanPost;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.balysv.materialripple.MaterialRippleLayout;
import com.devspark.robototextview.widget.RobotoTextView;
import com.joooonho.SelectableRoundedImageView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;
import com.squareup.picasso.Picasso;

public class CreateClanPostViewHolder extends AbsViewHolder<ClanPost> {

    public CreateClanPostViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(final Context context, final ClanPost post) {
        // A new helper is made on each bind and given this item's view and the type tag
        // "createClan", so it finds its views inside this row.
        PostViewHolder postViewHolder = new PostViewHolder(post);
        postViewHolder.updateView(context, post, itemView, "createClan");

        MaterialRippleLayout rippleLayout = (MaterialRippleLayout) findViewByIdEfficient(R.id.rd_container);
        SelectableRoundedImageView cover = (SelectableRoundedImageView) findViewByIdEfficient(R.id.cover);
        RobotoTextView textType = (RobotoTextView) findViewByIdEfficient(R.id.text_type);
        RobotoTextView textClanName = (RobotoTextView) findViewByIdEfficient(R.id.text_clan_name);
        RobotoTextView textMember = (RobotoTextView) findViewByIdEfficient(R.id.text_member);
        RobotoTextView textDesc = (RobotoTextView) findViewByIdEfficient(R.id.text_desc);
        View line = findViewByIdEfficient(R.id.line);
        PicassoImageView gameIcon = (PicassoImageView) findViewByIdEfficient(R.id.game_icon);
        RobotoTextView textGameName = (RobotoTextView) findViewByIdEfficient(R.id.text_game_name);

        // The cover is loaded only for a non-empty URL; otherwise the image view is cleared.
        if (post.clanCover != null && !TextUtils.isEmpty(post.clanCover)) {
            Picasso.with(context).load(post.clanCover).into(cover);
        } else {
            // Cancelling the Picasso request stops an earlier load for a recycled row from filling
            // the cover after it has been cleared.
            Picasso.with(context).cancelRequest(cover);
            cover.setImageDrawable(null);
        }

        textType.setText(R.string.clan);
        textClanName.setText(post.clanName);
        // totalMembers is put into the member_count_string template through String.format.
        textMember.setText(String.format(context.getString(R.string.member_count_string), post.totalMembers));

        // The game icon is a square indicator_height wide and tall, with rounded corners rather
        // than a circle.
        gameIcon.setImageNetwork(post.gameIcon, post.gameName,
                (int) context.getResources().getDimension(R.dimen.indicator_height),
                (int) context.getResources().getDimension(R.dimen.indicator_height),
                PicassoImageView.ImageShaped.ROUND_CORNER);

        textGameName.setText(post.gameName);

        // TextUtils.isEmpty is true for both null and "", so either value hides the divider line
        // together with the description.
        if (TextUtils.isEmpty(post.clanDesc)) {
            line.setVisibility(View.GONE);
            textDesc.setVisibility(View.GONE);
        } else {
            line.setVisibility(View.VISIBLE);
            textDesc.setVisibility(View.VISIBLE);
            textDesc.setText(post.clanDesc);
        }

        // The click goes on the ripple container, so only the card area opens the clan wall and
        // shows the ripple.
        rippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClanObjectClick.toClanWall(context, post.clanId, post.clanName, post.gameId);
            }
        });
    }
}
