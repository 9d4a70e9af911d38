/*
 * Binds a Game to a list row with its icon, name, follower count and a follow toggle, and tapping
 * the row opens the game's wall. updateView stores the context, game and views in fields that the
 * Volley callbacks built by success and requestError later read and change. Tapping the toggle
 * swaps it for a progress bar and sends a follow or unfollow request through the shared
 * NetworkOperator, and both callbacks bring the toggle back. The count is kept locally in
 * totalFollowers and moved by one per confirmed change instead of being fetched again.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class GameViewHolder extends AbsViewHolder<Game> {

	private View itemView;
	private ProgressBar loading;
	private RobotoTextView textFollowings;
	private ImageButton btnFollow;

	private Context context;
	private Game game;
	private NetworkOperator networkOperator;
	/**
	 * Seeded from the game on each bind; after that only the success callback changes it.
	 */
	private int totalFollowers;

	public GameViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;
		this.itemView.setTag("item");
	}

	@Override
	protected void updateView(final Context context, final Game game) {

		this.context = context;
		this.game = game;
		networkOperator = NetworkOperator.getInstance().init(context);

		PicassoImageView icon = (PicassoImageView) findViewByIdEfficient(R.id.icon);
		RobotoTextView textName = (RobotoTextView) findViewByIdEfficient(R.id.text_name);
		textFollowings = (RobotoTextView) findViewByIdEfficient(R.id.text_followings);
		btnFollow = (ImageButton) findViewByIdEfficient(R.id.btn_follow);
		loading = (ProgressBar) findViewByIdEfficient(R.id.progress);

		totalFollowers = game.getTotalFollowers();

		icon.setImageNetwork(
				game.getIcon(),
				game.getName(),
				(int) context.getResources().getDimension(R.dimen.default_height),
				(int) context.getResources().getDimension(R.dimen.default_height),
				PicassoImageView.ImageShaped.ROUND_CORNER);

		textName.setText(game.getName());
		textFollowings
				.setText(String.format(context.getString(R.string.following_count), totalFollowers));
		if (game.isFollowed()) {
			btnFollow.setBackgroundResource(R.drawable.btn_following);
		} else {
			btnFollow.setBackgroundResource(R.drawable.btn_feed_follow);
		}

		btnFollow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The toggle is hidden while the request runs so it can't be tapped again; both
				// response handlers make it visible again.
				loading.setVisibility(View.VISIBLE);
				btnFollow.setVisibility(View.GONE);
				// The flag is read at tap time, so the outcome of an earlier tap decides which
				// request goes out now.
				if (game.isFollowed()) {
					networkOperator.unfollowGame("", game.getGameId(),
							success(false), requestError());
				} else {
					networkOperator.followGame("", game.getGameId(),
							success(true), requestError());
				}

			}
		});

		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OnClanObjectClick.toGameWall(context, game.getGameId(), game.getName(), false);
			}
		});

	}

	/**
	 * Applies the change only when status is true and errorCode is 0: with 10 followers a
	 * confirmed follow shows 11 and a confirmed unfollow shows 9.
	 */
	private Response.Listener<JSONObject> success(final boolean isFollow) {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						if (isFollow) {
							// followed
							totalFollowers++;
							game.setFollowed(true);
							Toast.makeText(
									context,
									String.format(context.getString(R.string.has_followed),
											game.getName()), Toast.LENGTH_SHORT).show();
							btnFollow.setBackgroundResource(R.drawable.btn_following);
						} else {
							// unfollowed
							totalFollowers--;
							game.setFollowed(false);
							Toast.makeText(
									context,
									String.format(context.getString(R.string.has_unfollowed),
											game.getName()), Toast.LENGTH_SHORT).show();
							btnFollow.setBackgroundResource(R.drawable.btn_feed_follow);
						}
						textFollowings.setText(String.format(
								context.getString(R.string.following_count), totalFollowers));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// This sits outside the try, so the toggle returns even when the server refuses
				// the change or the JSON can't be read.
				loading.setVisibility(View.GONE);
				btnFollow.setVisibility(View.VISIBLE);
			}
		};
	}

	/**
	 * On a network or HTTP failure the game and the count stay as they were, and a generic error
	 * toast is shown.
	 */
	private Response.ErrorListener requestError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				loading.setVisibility(View.GONE);
				btnFollow.setVisibility(View.VISIBLE);
				Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
			}
		};
	}

}
