/*
 * Shows one game from the "game" argument: its icon and name, plus a row of round avatars for the
 * game's users. Tapping the icon opens the game's wall, and tapping an avatar opens that person's
 * alias wall or user wall. Everything is built once in onCreateView from the parcelled game, so no
 * network load happens here.
 */
package com.ralbetec.onclan.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;

import java.util.List;

public class GameNearbyItemFragment extends BaseFragment {
	
	private Game game;
	private PicassoImageView gameIcon;
	private TextView textGameName;
	private LinearLayout peopleContainer;

	public static GameNearbyItemFragment newInstance(Bundle args) {
		GameNearbyItemFragment f = new GameNearbyItemFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void initVariables() {
		// onCreateView dereferences game, so this must run first.
		game = getArguments().getParcelable("game");
	}

	/**
	 * Intentionally empty, since all content comes from the argument.
	 */
	@Override
	public void loadData() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_nearby_item, container, false);
		
		gameIcon = (PicassoImageView) mParent.findViewById(R.id.game_icon);
		textGameName = (TextView) mParent.findViewById(R.id.text_game_name);
		peopleContainer = (LinearLayout) mParent.findViewById(R.id.people_container);
		
		gameIcon.setImageNetwork(game.getIcon(), game.getName(), (int) getResources().getDimension(R.dimen.follow_icon_size),
				(int) getResources().getDimension(R.dimen.follow_icon_size),PicassoImageView.ImageShaped.ROUND_CORNER);
		gameIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OnClanObjectClick.toGameWall(mContext, game.getGameId(), game.getName(), false);
			}
		});
		textGameName.setText(game.getName());
		
		List<User> users = game.getListUser();
		// One LayoutParams instance, with a right margin, is shared by every avatar view.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = (int) mContext.getResources().getDimension(R.dimen.default_spacing_minor);
		if (users.size() > 0) {
			for (final User user : users) {
				PicassoImageView people = new PicassoImageView(mContext);
				people.setLayoutParams(lp);
				people.setImageNetwork(user.getAvatar(), user.getDisplayName(), (int) mContext.getResources()
						.getDimension(R.dimen.indicator_height), (int) mContext.getResources().getDimension(
						R.dimen.indicator_height),PicassoImageView.ImageShaped.CIRCLE);
				people.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A null or empty alias id sends the tap to the user wall; any other value
						// opens the alias wall instead.
						if(user.getAliasId() == null || TextUtils.isEmpty(user.getAliasId())) {
							OnClanObjectClick.toUserWall(mContext, user.getUserId(), user.getDisplayName(), "");
						} else {
							OnClanObjectClick.toAliasWall(mContext, user.getAliasId(), user.getDisplayName(), "");
						}
					}
				});
				peopleContainer.addView(people);
			}
		} else {
			// INVISIBLE keeps the label's and row's space in the layout, unlike GONE.
			mParent.findViewById(R.id.text_people).setVisibility(View.INVISIBLE);
			peopleContainer.setVisibility(View.INVISIBLE);
		}
		
		return mParent;
	}

}
