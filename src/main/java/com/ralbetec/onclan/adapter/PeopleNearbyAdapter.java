/*
 * Builds one pager page per nearby user, showing the user's avatar, name and cover, plus three
 * rows of up to six thumbnails for followings, followers and games. instantiateItem inflates the
 * page and fills what the User object already holds. It then sends four NetworkOperator requests,
 * and their callbacks later fill the cover and the thumbnail rows into views captured from that
 * page. setButtonClick decides whether the action button follows the user or opens a conversation,
 * and re-runs itself after a successful follow so the same button switches mode. All pages share
 * one NetworkOperator and the context passed to the constructor.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.ralbetec.onclan.ConversationActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.gc.materialdesign.views.ButtonRectangle;
import com.joooonho.SelectableRoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page's key object is its inflated root view: instantiateItem returns it and isViewFromObject
 * compares against it by reference.
 */
public class PeopleNearbyAdapter extends PagerAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Backing list read by index in instantiateItem and sized in getCount; the adapter keeps the
	 * caller's list reference, so changes to that list show up in both.
	 */
	private List<User> users;
	private NetworkOperator networkOperator;
	
	public PeopleNearbyAdapter(Context context, List<User> users) {
		mInflater = LayoutInflater.from(context);
		this.users = users;
		mContext = context;
		// The shared NetworkOperator instance is initialised with this adapter's context before
		// any page sends requests.
		networkOperator = NetworkOperator.getInstance().init(mContext);
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		// True only when the view is the exact root object returned by instantiateItem.
		return v == o;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching (false) so the page can be filled first and then added to the
		// container once, at the end of this method.
		final View mParent = mInflater.inflate(
				R.layout.fragment_nearby_people_item, container, false);
		final User user = users.get(position);

		final PicassoImageView avatar = (PicassoImageView) mParent
				.findViewById(R.id.avatar);
		final SelectableRoundedImageView cover = (SelectableRoundedImageView) mParent
				.findViewById(R.id.cover);
		final TextView textName = (TextView) mParent
				.findViewById(R.id.text_user_name);
		final ButtonRectangle btnAction = (ButtonRectangle) mParent
				.findViewById(R.id.btn_action);
		btnAction.setRippleSpeed(48);
		avatar.setImageNetwork(
				user.getAvatar(),
				user.getDisplayName(),
				(int) mContext.getResources().getDimension(
						R.dimen.follow_icon_size),
				(int) mContext.getResources().getDimension(
						R.dimen.follow_icon_size), PicassoImageView.ImageShaped.ROUND_CORNER);
		// Tapping the avatar and tapping the view-wall button both open the same user's wall with
		// an empty fourth argument.
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnClanObjectClick.toUserWall(mContext, user.getUserId(),
						user.getDisplayName(), "");

			}
		});

		ButtonRectangle btnViewWall = (ButtonRectangle) mParent
				.findViewById(R.id.btn_view_wall);
		btnViewWall.setRippleSpeed(48);
		btnViewWall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnClanObjectClick.toUserWall(mContext, user.getUserId(),
						user.getDisplayName(), "");

			}
		});
		textName.setText(user.getDisplayName());

		// inflating followings
		final TextView textView = (TextView) mParent
				.findViewById(R.id.following);
		textView.setText(R.string.followings);
		final TextView textViewAllFollowings = (TextView) mParent
				.findViewById(R.id.text_view_all_followings);
		final LinearLayout followingsContainer = (LinearLayout) mParent
				.findViewById(R.id.followings_container);
		// Width 0 with weight 1 makes each thumbnail added to the row take an equal share of its
		// width; one params object is reused for all of them.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		// The count label shows the total from the User object, independent of how many thumbnails
		// the request returns.
		textViewAllFollowings.setText(String.valueOf(user.getTotalFollowing()));
		// Asks for at most 6 followings of this user; the callbacks run later and write into views
		// captured from this page.
		networkOperator.getFollowings("", user.getUserId(), 6, "",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							boolean status = response.getBoolean("status");
							int errorCode = response.getInt("errorCode");
							// A response counts as success only when status is true and errorCode
							// is 0; anything else hides the whole followings section.
							if (status && errorCode == 0) {
								List<User> followings = JsonUtil
										.parseFollowingList(response);
								if (followings.size() > 0) {
									int max;
									// Caps thumbnails at six and shows the all-followings label
									// only when the list reached six; e.g. 8 entries draw 6 icons
									// with the label visible, while 3 entries draw 3 icons with
									// the label GONE.
									if (followings.size() >= 6) {
										max = 6;
										textViewAllFollowings
												.setVisibility(View.VISIBLE);
									} else {
										max = followings.size();
										textViewAllFollowings
												.setVisibility(View.GONE);
									}
									for (int i = 0; i < max; i++) {
										PicassoImageView item = new PicassoImageView(
												mContext);
										item.setLayoutParams(params);
										item.setImageNetwork(followings.get(i).getAvatar(),
												followings.get(i).getDisplayName(),
												(int) mContext.getResources()
														.getDimension(
																R.dimen.indicator_height),
												(int) mContext.getResources()
														.getDimension(
																R.dimen.indicator_height),
												PicassoImageView.ImageShaped.CIRCLE);
										// Each thumbnail gets its own listener holding that
										// following's id and name, so tapping it opens that
										// person's wall.
										item.setOnClickListener(new OnPeopleClickListener(
												mContext, followings.get(i)
														.getUserId(),
												followings.get(i)
														.getDisplayName()));
										followingsContainer.addView(item);
									}
								} else {
									// An empty list hides the label, the row and the heading with
									// INVISIBLE, which keeps their space in the layout.
									textViewAllFollowings
											.setVisibility(View.INVISIBLE);
									followingsContainer
											.setVisibility(View.INVISIBLE);
									textView.setVisibility(View.INVISIBLE);
								}
							} else {
								textViewAllFollowings
										.setVisibility(View.INVISIBLE);
								followingsContainer
										.setVisibility(View.INVISIBLE);
								textView.setVisibility(View.INVISIBLE);
							}
						} catch (JSONException e) {
							// A malformed response is only logged, and the views keep whatever
							// state they had.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						// A network error hides the followings section the same way a failed or
						// empty response does.
						textViewAllFollowings.setVisibility(View.INVISIBLE);
						followingsContainer.setVisibility(View.INVISIBLE);
						textView.setVisibility(View.INVISIBLE);
					}
				});

		// inflating follower
		final TextView textFollowers = (TextView) mParent
				.findViewById(R.id.follower);
		textFollowers.setText(R.string.followers);
		final TextView textViewAllFollowers = (TextView) mParent
				.findViewById(R.id.text_view_all_followers);
		final LinearLayout followersContainer = (LinearLayout) mParent
				.findViewById(R.id.followers_container);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		// The followers section mirrors followings: the same limit of 6, success test, capping and
		// hiding rules, with the total taken from getTotalFollower.
		textViewAllFollowers.setText(String.valueOf(user.getTotalFollower()));
		networkOperator.getFollowers("", user.getUserId(), 6, "",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							boolean status = response.getBoolean("status");
							int errorCode = response.getInt("errorCode");
							if (status && errorCode == 0) {
								List<User> followers = JsonUtil
										.parseFollowerList(response);
								if (followers.size() > 0) {
									int max;
									if (followers.size() >= 6) {
										max = 6;
										textViewAllFollowers
												.setVisibility(View.VISIBLE);
									} else {
										max = followers.size();
										textViewAllFollowers
												.setVisibility(View.GONE);
									}
									for (int i = 0; i < max; i++) {
										PicassoImageView item = new PicassoImageView(
												mContext);
										item.setLayoutParams(lp);
										item.setImageNetwork(followers.get(i)
												.getAvatar(), followers.get(i)
												.getDisplayName(), (int) mContext
												.getResources().getDimension(
														R.dimen.indicator_height),
												(int) mContext.getResources()
														.getDimension(
																R.dimen.indicator_height),
												PicassoImageView.ImageShaped.CIRCLE);
										item.setOnClickListener(new OnPeopleClickListener(
												mContext, followers.get(i)
														.getUserId(), followers
														.get(i)
														.getDisplayName()));
										followersContainer.addView(item);
									}
								} else {
									textViewAllFollowers
											.setVisibility(View.INVISIBLE);
									followersContainer
											.setVisibility(View.INVISIBLE);
									textFollowers.setVisibility(View.INVISIBLE);
								}
							} else {
								textViewAllFollowers
										.setVisibility(View.INVISIBLE);
								followersContainer
										.setVisibility(View.INVISIBLE);
								textFollowers.setVisibility(View.INVISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						textViewAllFollowers.setVisibility(View.INVISIBLE);
						followersContainer.setVisibility(View.INVISIBLE);
						textFollowers.setVisibility(View.INVISIBLE);
					}
				});

		// inflating game

		final TextView textViewAllGames = (TextView) mParent
				.findViewById(R.id.text_view_all_games);
		final LinearLayout gamesContainer = (LinearLayout) mParent
				.findViewById(R.id.games_container);
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		// Games are requested without an item limit, and the count label is filled from data.total
		// in the response rather than from the User.
		networkOperator.getUserGames("", user.getUserId(), "",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							boolean status = response.getBoolean("status");
							int errorCode = response.getInt("errorCode");
							if (status && errorCode == 0) {
								int total = response.getJSONObject("data")
										.getInt("total");
								textViewAllGames.setText(String.valueOf(total));
								List<Game> games = JsonUtil
										.parseGameList(response);
								// Unlike the other two sections, an empty list, a failed status or
								// a JSON error leaves the games section visible as inflated.
								if (games.size() > 0) {
									int max;
									// Same six-item cap as above; e.g. 10 games show 6 icons and
									// the all-games label, while 2 games show 2 icons with the
									// label GONE.
									if (games.size() >= 6) {
										max = 6;
										textViewAllGames
												.setVisibility(View.VISIBLE);
									} else {
										max = games.size();
										textViewAllGames
												.setVisibility(View.GONE);
									}
									for (int i = 0; i < max; i++) {
										PicassoImageView item = new PicassoImageView(
												mContext);
										item.setLayoutParams(param);
										item.setImageNetwork(games.get(i)
												.getIcon(), games.get(i)
												.getName(),
												(int) mContext.getResources()
														.getDimension(
																R.dimen.indicator_height),
												(int) mContext.getResources()
														.getDimension(
																R.dimen.indicator_height),
												PicassoImageView.ImageShaped.CIRCLE);
										// Game thumbnails open a game wall through
										// OnGameClickListener instead of a user wall.
										item.setOnClickListener(new OnGameClickListener(
												mContext, games.get(i)
														.getGameId(), games
														.get(i).getName()));
										gamesContainer.addView(item);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					// Errors from the games request are ignored, so the row stays as inflated.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

		// A separate user-info request supplies the cover URL; the User from the list is not used
		// for the cover.
		networkOperator.getUserInfo("", user.getUserId(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						try {
							boolean status = jsonObject.getBoolean("status");
							int errorCode = jsonObject.getInt("errorCode");
							if (status && errorCode == 0) {
								User userInfo = JsonUtil
										.parseUserInfo(jsonObject);
								// A non-empty cover URL is loaded with the default cover as both
								// placeholder and error image; an empty URL, failed status, JSON
								// error or network error each set the default cover directly.
								if (!TextUtils.isEmpty(userInfo.getCover())) {
									Picasso.with(mContext)
											.load(userInfo.getCover())
											.placeholder(
													R.drawable.bg_clan_default_cover)
											.error(R.drawable.bg_clan_default_cover)
											.into(cover);
								} else {
									cover.setImageResource(R.drawable.bg_clan_default_cover);
								}
							} else {
								cover.setImageResource(R.drawable.bg_clan_default_cover);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							cover.setImageResource(R.drawable.bg_clan_default_cover);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						cover.setImageResource(R.drawable.bg_clan_default_cover);
					}
				});
		
		// Sets the action button's mode from the user's current followed flag.
		setButtonClick(btnAction, user);
		
		// The page is added to the container here and returned as its key object.
		container.addView(mParent);
		return mParent;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page root that instantiateItem returned for this position.
		container.removeView((FrameLayout) object);
	}
	
	/**
	 * Binds btnAction to one of two modes based on user.isFollowed(); the follow callback calls it
	 * again so the label and listener switch without rebuilding the page.
	 */
	private void setButtonClick(final ButtonRectangle btnAction, final User user) {
		if (user.isFollowed()) {
			btnAction.setText(mContext.getString(R.string.send_messages).toUpperCase());
			btnAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening a conversation is skipped when the shown user's id equals the
					// "userId" preference, read with an empty-string default.
					if (!TextUtils.equals(user.getUserId(),
							Prefs.with(mContext).getString(
									"userId", ""))) {
						// The conversation screen receives the target id under the "userId" extra.
						Intent intent = new Intent(
								mContext,
								ConversationActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("userId",
								user.getUserId());
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					}
				}
			});
		} else {
			btnAction.setText(mContext.getString(R.string.follow).toUpperCase());
			btnAction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends a follow request for this user; the button stays in follow mode until
					// the server confirms success.
					networkOperator.follow(
							"",
							user.getUserId(),
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									try {
										boolean status = response.getBoolean("status");
										int errorCode = response.getInt("errorCode");
										if (status && errorCode == 0) {
											// The flag is set on the User object held in the
											// backing list, so a page instantiated later for this
											// position also starts in send-messages mode.
											user.setFollowed(true);
											setButtonClick(btnAction, user);
											Toast.makeText(mContext, String.format(
													mContext.getString(R.string.has_followed), 
													user.getDisplayName()), Toast.LENGTH_SHORT).show();
										} else {
											// When the server refuses, its message field is shown;
											// if that field is missing, getString throws and the
											// catch shows the connection-error toast instead.
											Toast.makeText(mContext,
													response.getString("message"),
													Toast.LENGTH_SHORT).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										Toast.makeText(mContext, R.string.connect_error,
												Toast.LENGTH_SHORT).show();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									error.printStackTrace();
									Toast.makeText(mContext, R.string.connect_error,
											Toast.LENGTH_SHORT).show();
								}
							});
				}
			});
		}
	}
	
	@Override
	public int getCount() {
		// The page count follows the backing list's current size.
		return users.size();
	}
	
	/**
	 * Click listener for follower and following thumbnails; it captures the id and name at
	 * creation so each thumbnail opens its own person's wall.
	 */
	private class OnPeopleClickListener implements View.OnClickListener {
		private Context context;
		private String userId;
		private String displayName;

		public OnPeopleClickListener(Context context, String userId,
				String displayName) {
			this.context = context;
			this.userId = userId;
			this.displayName = displayName;
		}

		@Override
		public void onClick(View view) {
			OnClanObjectClick.toUserWall(context, userId, displayName, "");
		}
	}

	/**
	 * Click listener for game thumbnails; it captures the game id and name and opens the game wall
	 * with false as the last argument.
	 */
	private class OnGameClickListener implements View.OnClickListener {
		private Context context;
		private String gameId;
		private String gameName;

		public OnGameClickListener(Context context, String gameId,
				String gameName) {
			this.context = context;
			this.gameId = gameId;
			this.gameName = gameName;
		}

		@Override
		public void onClick(View view) {
			OnClanObjectClick.toGameWall(context, gameId, gameName, false);
		}
	}
}
