/*
 * Builds one swipeable page per game. The icon, name and member avatars are filled at once from
 * the listed Game, while the cover, description and action button are filled later by a
 * getGameInfo request made per page. The button offers follow unless the fetched game is already
 * followed. A successful followGame then hands it to setButtonClickForFollowedGame, which shows
 * play or get-game depending on whether the package is installed. Each page is keyed by its own
 * root view, which isViewFromObject and destroyItem rely on.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.gc.materialdesign.views.ButtonRectangle;
import com.joooonho.SelectableRoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GamesNearbyAdapter extends PagerAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private List<Game> games;
	/**
	 * One shared NetworkOperator instance, initialised with the context in the constructor and
	 * used for every page's requests.
	 */
	private NetworkOperator networkOperator;

	public GamesNearbyAdapter(Context context, List<Game> games) {
		mInflater = LayoutInflater.from(context);
		this.games = games;
		mContext = context;
		networkOperator = NetworkOperator.getInstance().init(mContext);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so an identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The page is inflated without a parent and is attached to the container only at the end,
		// after all synchronous setup.
		View mParent = mInflater.inflate(R.layout.fragment_nearby_item, null, false);

		final Game game = games.get(position);

		final PicassoImageView gameIcon = (PicassoImageView) mParent.findViewById(R.id.game_icon);
		final SelectableRoundedImageView cover = (SelectableRoundedImageView) mParent.findViewById(R.id.cover);
		final TextView textGameName = (TextView) mParent.findViewById(R.id.text_game_name);
		final TextView textDesc = (TextView) mParent.findViewById(R.id.text_desc);

		final ButtonRectangle btnAction = (ButtonRectangle) mParent.findViewById(R.id.btn_action);
		btnAction.setRippleSpeed(48);

		// The view-wall button and the game icon both open the game wall with the same arguments.
		ButtonRectangle btnViewWall = (ButtonRectangle) mParent.findViewById(R.id.btn_view_wall);
		btnViewWall.setRippleSpeed(48);
		btnViewWall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OnClanObjectClick.toGameWall(mContext, game.getGameId(), game.getName(), false);
			}
		});

		LinearLayout peopleContainer = (LinearLayout) mParent.findViewById(R.id.people_container);

		// getDimension returns pixels as a float and the int cast truncates, so 40.7 becomes 40.
		gameIcon.setImageNetwork(game.getIcon(), game.getName(),
				(int) mContext.getResources().getDimension(R.dimen.follow_icon_size),
				(int) mContext.getResources().getDimension(R.dimen.follow_icon_size), PicassoImageView.ImageShaped.ROUND_CORNER);
		gameIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnClanObjectClick.toGameWall(mContext, game.getGameId(), game.getName(), false);
			}
		});

		textGameName.setText(game.getName());

		List<User> users = game.getListUser();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// One LayoutParams object is shared by every avatar, giving each a wrap-content size and
		// the same right gap.
		params.rightMargin = (int) mContext.getResources().getDimension(R.dimen.default_spacing_minor);
		// One circular avatar is appended per listed user, and an empty list leaves the container
		// empty.
		for (final User user : users) {
			PicassoImageView avatar = new PicassoImageView(mContext);
			avatar.setLayoutParams(params);
			avatar.setImageNetwork(
					user.getAvatar(),
					user.getDisplayName(),
					(int) mContext.getResources().getDimension(R.dimen.indicator_height),
					(int) mContext.getResources().getDimension(R.dimen.indicator_height),
					PicassoImageView.ImageShaped.CIRCLE);
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null or empty alias id opens the user's wall by user id, and any other
					// alias id opens the alias wall.
					if (user.getAliasId() == null || TextUtils.isEmpty(user.getAliasId())) {
						OnClanObjectClick.toUserWall(mContext, user.getUserId(), user.getDisplayName(), "");
					} else {
						OnClanObjectClick.toAliasWall(mContext, user.getAliasId(), user.getDisplayName(), "");
					}
				}
			});

			peopleContainer.addView(avatar);
		}

		// The request is asynchronous, and its response writes into the views captured above,
		// which is why they are declared final.
		networkOperator.getGameInfo("", game.getGameId(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");

					// Only a true status together with error code 0 fills the page, and any other
					// response leaves cover, description and button as inflated. A missing key
					// throws JSONException, which is only printed.
					if (status && errorCode == 0) {
						// This parsed game shadows the listed one, and the follow and play
						// handlers below use the parsed copy, including its follow flag and
						// package name.
						final Game game = JsonUtil.parseGameInfo(response);

						// An empty cover URL goes straight to the default drawable, and otherwise
						// Picasso shows that same drawable while loading and on failure.
						if (!TextUtils.isEmpty(game.getCover())) {
							Picasso.with(mContext).load(game.getCover())
									.placeholder(R.drawable.bg_clan_default_cover)
									.error(R.drawable.bg_clan_default_cover).into(cover);
						} else {
							cover.setImageResource(R.drawable.bg_clan_default_cover);
						}

						textDesc.setText(game.getDesc());

						if (game.isFollowed()) {
							setButtonClickForFollowedGame(btnAction, game);
						} else {
							btnAction.setText(mContext.getString(R.string.follow).toUpperCase());
							btnAction.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// On success the button switches to the followed state at
									// once, without fetching the game info again.
									networkOperator.followGame("", game.getGameId(), new Response.Listener<JSONObject>() {
										@Override
										public void onResponse(JSONObject response) {
											try {
												boolean status = response.getBoolean("status");
												int errorCode = response.getInt("errorCode");

												// A rejected follow, meaning a false status or a
												// non-zero code, changes nothing and shows no
												// message.
												if (status && errorCode == 0) {
													setButtonClickForFollowedGame(btnAction, game);

													Toast.makeText(
															mContext,
															String.format(
																	mContext.getString(R.string.has_followed),
																	game.getName()),
															Toast.LENGTH_SHORT).show();
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError volleyError) {
											// Network failures print the error and show a short
											// connection-error toast.
											volleyError.printStackTrace();

											Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT)
													.show();
										}
									});
								}
							});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				volleyError.printStackTrace();

				Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
			}
		});

		container.addView(mParent);
		return mParent;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cast requires the root of fragment_nearby_item to be a FrameLayout, and any other
		// root throws ClassCastException.
		container.removeView((FrameLayout) object);
	}

	/**
	 * Picks the label and handler once, when it is called: PLAY NOW launches the installed app,
	 * and otherwise GET GAME opens the store link, so installing later does not change the button
	 * until it is bound again.
	 */
	private void setButtonClickForFollowedGame(ButtonRectangle btnAction, final Game game) {
		if (OnClanUtil.checkAppInstalled(mContext, game.getPackageName())) {
			btnAction.setText(mContext.getString(R.string.play_now).toUpperCase());
			btnAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The package name is checked again at click time, and a null or empty name
					// shows the not-available toast instead of launching.
					if (TextUtils.isEmpty(game.getPackageName()) || game.getPackageName() == null) {
						Toast.makeText(mContext, R.string.game_not_available, Toast.LENGTH_SHORT).show();
					} else {
						OnClanUtil.launchApp(mContext, game.getPackageName());
					}
				}
			});
		} else {
			btnAction.setText(mContext.getString(R.string.get_game).toUpperCase());
			btnAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (TextUtils.isEmpty(game.getPackageName()) || game.getPackageName() == null) {
						Toast.makeText(mContext, R.string.game_not_available, Toast.LENGTH_SHORT).show();
					} else {
						// An ACTION_VIEW intent on the market link lets the system choose the app
						// that opens the store page.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(OnClanUtil.getMarketLink(game.getPackageName())));
						mContext.startActivity(intent);
					}
				}
			});
		}
	}

	@Override
	public int getCount() {
		// The page count is the current size of the list given to the constructor.
		return games.size();
	}
}
