/*
 * Binds a Clan to a tile showing its cover image, its name and its member count, and opens the
 * clan wall when the tile is tapped. The layout's join button and game name label are hidden on
 * every bind.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.widget.SquareImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class ClanItemViewHolder extends AbsViewHolder<Clan> {

    private View itemView;

    public ClanItemViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.itemView.setTag("item");
    }

    @Override
    protected void updateView(final Context context, final Clan clan) {
        ImageButton btnJoin = (ImageButton) findViewByIdEfficient(R.id.btn_join);
        btnJoin.setVisibility(View.GONE);
        SquareImageView cover = (SquareImageView) findViewByIdEfficient(R.id.cover);
        RobotoTextView textGameName = (RobotoTextView) findViewByIdEfficient(R.id.text_game_name);
        textGameName.setVisibility(View.GONE);
        RobotoTextView textClanName = (RobotoTextView) findViewByIdEfficient(R.id.text_clan_name);
        RobotoTextView textMembers = (RobotoTextView) findViewByIdEfficient(R.id.text_member);
        // The cover is loaded through the application's shared image loader.
        cover.setImageUrl(clan.getCover(), OnClanApplication.getInstance().getImageLoader());
        textClanName.setText(clan.getName());
        // member_count_string is used as a format pattern with the total member count as its only
        // argument.
        textMembers.setText(String.format(context.getString(R.string.member_count_string), clan.getTotalMember()));
        // A new listener is set on every bind, so a recycled tile opens the clan it currently
        // shows. The last argument to toClanWall is an empty string.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClanObjectClick.toClanWall(context, clan.getClanId(), clan.getName(), "");
            }
        });
    }
}
