/*
 * Supplies pager pages, one per followed-user card, each showing an avatar, a name, a follower
 * count and a follow button. Pages are recycled through convertView and a tagged ViewHolder.
 * Tapping the card opens that user's wall. Tapping follow sends a request through NetworkOperator
 * and marks the card followed at once; followSuccessListener and followFailListener then report
 * the outcome. A successful follow of a user who already follows back is also stored as a Friend
 * in the local DAO.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.Friend;
import com.ralbetec.onclan.dao.FriendDao;
import com.ralbetec.onclan.model.FollowPost;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.RecyclingPagerAdapter;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;

import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowSlideAdapter extends RecyclingPagerAdapter {
	private static final String TAG = FollowSlideAdapter.class.getSimpleName();

	/**
	 * Shared with the caller. Each FollowObj's followed flag is changed in place by the follow
	 * flow, and getView reads it to decide whether to show the button.
	 */
	private List<FollowPost.FollowObj> followList;

	private LayoutInflater inflater;

	/**
	 * The signed-in user's id from preferences, or empty when none is stored. It hides the follow
	 * button on the user's own card.
	 */
	private String userId;

	private Context context;
	private FriendDao friendDao;
	private NetworkOperator networkOperator;
	/**
	 * Holder of the page bound most recently. It is reassigned on every getView call, so click
	 * listeners must not read it later.
	 */
	private ViewHolder holder;

	public FollowSlideAdapter(Context context, List<FollowPost.FollowObj> followObjects) {
		super();
		this.context = context;
		this.followList = followObjects;
		this.inflater = LayoutInflater.from(context);
		this.userId = Prefs.with(context).getString("userId", "");
		this.networkOperator = NetworkOperator.getInstance().init(context);
		this.friendDao = DaoManager.getInstance(context).getFriendDao();
	}

	@Override
	public int getCount() {
		return followList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.follow_slide_item, container, false);
			holder = new ViewHolder();
			holder.icon = (PicassoImageView) convertView.findViewById(R.id.icon);
			holder.textName = (TextView) convertView.findViewById(R.id.name);
			holder.textFollowers = (TextView) convertView.findViewById(R.id.following);
			holder.btnFollow = (ImageButton) convertView.findViewById(R.id.btn_follow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final FollowPost.FollowObj followObj = followList.get(position);
		// Captures this page's holder, because the holder field may point to another page by the
		// time the click happens.
		final ViewHolder itemHolder = holder;
		holder.icon.setImageNetwork(
				followObj.followedUserAvatar,
				followObj.followedUserName,
				(int)context.getResources().getDimension(R.dimen.follow_icon_size),
				(int)context.getResources().getDimension(R.dimen.follow_icon_size),
				PicassoImageView.ImageShaped.CIRCLE);

		holder.textName.setText(followObj.followedUserName);
		holder.textFollowers.setText(String.format(context.getString(R.string.number_followers),
				followObj.numberFollower));

		// The button shows only for other users who are not yet followed.
		if (TextUtils.equals(followObj.followedUserId, userId)) {
			holder.btnFollow.setVisibility(View.GONE);
		} else if (followObj.followed) {
			holder.btnFollow.setVisibility(View.GONE);
		} else {
			holder.btnFollow.setVisibility(View.VISIBLE);
		}

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the followed user's wall, passing an empty final argument.
				OnClanObjectClick.toUserWall(context, followObj.followedUserId, followObj.followedUserName, "");
			}
		});

		holder.btnFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The success listener is built with type follow, so its unfollow branch is never
				// taken from here. The error path calls followFailListener first, so its toast
				// appears before the flag is reset.
				networkOperator.follow(
						"",
						followObj.followedUserId,
						followSuccessListener("follow", followObj),
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								followFailListener().onErrorResponse(error);
								followObj.followed = false;
								FollowSlideAdapter.this.notifyDataSetChanged();
							}
						});
				// The card is marked followed and the button hidden at once, before any response
				// arrives. A failed or rejected request clears followed again and redraws the pages.
				followObj.followed = true;
				itemHolder.btnFollow.setVisibility(View.GONE);
			}
		});

		return convertView;
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as gone makes the pager rebuild all pages on notifyDataSetChanged.
		// This is how a reset followed flag brings the button back.
		return POSITION_NONE;
	}

	@Override
	public float getPageWidth(int position) {
		// With two or more cards, each page takes 0.9 of the width so the next card peeks in; a
		// single card keeps the default width.
		return followList.size() == 1 ? super.getPageWidth(position) : 0.9f;
	}

	private class ViewHolder {
		PicassoImageView icon;
		TextView textName;
		TextView textFollowers;
		ImageButton btnFollow;
	}

	/**
	 * Success event-handling
	 */
	private Response.Listener<JSONObject> followSuccessListener(
			final String type,
			final FollowPost.FollowObj user) {
		// Success needs both status true and errorCode 0. For unfollow, the local Friend row is
		// deleted if one exists. For any other type, a toast confirms the follow and, when
		// followedMe is set, a Friend built from the card is inserted. A rejected request resets
		// followed, redraws the pages and shows the server's message. A response missing these
		// keys is only logged, which leaves followed as the click set it.
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					final boolean status = response.getBoolean("status");
					final int statusCode = response.getInt("errorCode");
					if (status && statusCode == 0) {
						if (type.equalsIgnoreCase("unfollow")) {
							Friend checkedFriend = DaoManager.getInstance(context).getUserEntityById(user.followedUserId);
							if (checkedFriend != null)
								friendDao.delete(checkedFriend);
						} else {
							Toast.makeText(
									context,
									String.format(context.getString(R.string.has_followed),
											user.followedUserName),
									Toast.LENGTH_SHORT).show();
							
							if (user.followedMe) {
								Friend friend = new Friend();
								friend.setUserId(user.followedUserId);
								friend.setAvatar(user.followedUserAvatar);
								friend.setDisplayName(user.followedUserName);
								friendDao.insert(friend);
							}
						}

					} else {
						user.followed = false;
						notifyDataSetChanged();
						Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		};
	}

	/**
	 * Error event-handling
	 */
	private Response.ErrorListener followFailListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Only reports the error. Resetting the card's state is left to the wrapping
				// listener in getView.
				error.printStackTrace();
				Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
			}
		};
	}
}
