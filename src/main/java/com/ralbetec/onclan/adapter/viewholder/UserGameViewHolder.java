/*
 * Binds one game to a list row that shows its icon, its name and its follower count, and it always
 * hides the follow button. Tapping the row opens that game's wall. Each call to updateView
 * rebuilds the whole row from the given Game, so a recycled row keeps no state from its previous
 * game.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class UserGameViewHolder extends AbsViewHolder<Game> {

    private View itemView;
    private ImageButton btnFollow;
    private RobotoTextView textFollowings;
    private NetworkOperator networkOperator;

    private int totalFollowers;

    public UserGameViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.itemView.setTag("item");
    }

    @Override
    protected void updateView(final Context context, final Game game) {
        networkOperator = NetworkOperator.getInstance().init(context);
        PicassoImageView icon = (PicassoImageView) findViewByIdEfficient(R.id.icon);
        RobotoTextView textName = (RobotoTextView) findViewByIdEfficient(R.id.text_name);
        textFollowings = (RobotoTextView) findViewByIdEfficient(R.id.text_followings);
        btnFollow = (ImageButton) findViewByIdEfficient(R.id.btn_follow);
        // The follow button is hidden on every bind, so this row never offers follow or unfollow.
        btnFollow.setVisibility(View.GONE);
        // The follower count is copied into a field when the row is bound and is used only for the
        // text below.
        totalFollowers = game.getTotalFollowers();

        // The icon is requested as a square whose two sides both come from default_height, cut
        // with round corners. The game name is passed along with the image address.
        icon.setImageNetwork(game.getIcon(), game.getName(),
                (int) context.getResources().getDimension(R.dimen.default_height),
                (int) context.getResources().getDimension(R.dimen.default_height),
                PicassoImageView.ImageShaped.ROUND_CORNER);
        textName.setText(game.getName());
        // The following_count format string receives the stored count, so a game with 12 followers
        // shows that resource's text with 12 filled in.
        textFollowings.setText(String.format(context.getString(R.string.following_count), totalFollowers));

        // The listener is replaced on every bind, so a recycled row opens the game it now shows
        // and not an earlier one. The false flag is passed as it stands.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClanObjectClick.toGameWall(context, game.getGameId(), game.getName(), false);
            }
        });
    }
}
