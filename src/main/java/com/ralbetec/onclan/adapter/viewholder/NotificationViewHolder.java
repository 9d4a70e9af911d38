/*
 * Binds one notification row: avatar, title, relative time, an unread mark, and two action buttons
 * whose labels and handlers depend on notification.action. The button handlers call
 * NetworkOperator endpoints and report back through EventBus posts tagged "ReadNotification" or
 * "DeleteNotification", each carrying notification.id. A tap on the whole row posts the
 * notification object under "NotificationClick". The action checks run in order: "follow" and
 * "requested_join_clan" match as substrings, "invite" and "invite_game" only as exact values, and
 * any other action hides both buttons.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Notification;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;
import com.rey.material.widget.TextView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class NotificationViewHolder extends AbsViewHolder<Notification> {
	private View itemView;
	private NetworkOperator networkOperator;
	
	public NotificationViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;
	}

	@Override
	protected void updateView(final Context context, final Notification notification) {
		// The singleton is re-initialised with the current context on every bind, and the click
		// handlers below read it through this field.
		networkOperator = NetworkOperator.getInstance().init(context);
		final PicassoImageView image = (PicassoImageView) findViewByIdEfficient(R.id.image);
		final RobotoTextView textTitle = (RobotoTextView) findViewByIdEfficient(R.id.text_title);
		final RobotoTextView textTime = (RobotoTextView) findViewByIdEfficient(R.id.text_time);
		final TextView btnPositive = (TextView) findViewByIdEfficient(R.id.btn_positive);
		final TextView btnNegative = (TextView) findViewByIdEfficient(R.id.btn_negative);
		final ImageView unreadMark = (ImageView) findViewByIdEfficient(R.id.unread_mark);
		
		// The avatar is requested at default_height for both width and height and drawn as a
		// circle.
		image.setImageNetwork(notification.fromAvatar, notification.fromUser, 
				(int)context.getResources().getDimension(R.dimen.default_height),
				(int)context.getResources().getDimension(R.dimen.default_height), PicassoImageView.ImageShaped.CIRCLE);
		textTitle.setText(notification.title);
		// The stored time goes through getFullUnixTime first, then printLongTime formats it for
		// display.
		textTime.setText(OnClanUtil.printLongTime(context, OnClanUtil.getFullUnixTime(notification.time)));
		itemView.setBackgroundResource(R.drawable.button_click);
		
		// An isRead of 0 means unread; any other value hides the mark.
		if (notification.isRead == 0)
			unreadMark.setVisibility(View.VISIBLE);
		else
			unreadMark.setVisibility(View.GONE);
		
		// Because contains is used, any action with "follow" anywhere in it takes this branch
		// before the later checks are tried.
		if (notification.action.contains("follow")) {
			if (notification.followedUser) {
				btnPositive.setVisibility(View.GONE);
				btnNegative.setVisibility(View.GONE);
			} else {
				// Follow and Not now stay visible only while the notification is unread and not
				// yet followed; a read one hides them even though the listeners are still
				// attached.
				if (notification.isRead == 1) {
					btnPositive.setVisibility(View.GONE);
					btnNegative.setVisibility(View.GONE);
				} else {
					btnPositive.setVisibility(View.VISIBLE);
					btnNegative.setVisibility(View.VISIBLE);
				}
				btnPositive.setText(R.string.follow);
				btnNegative.setText(R.string.not_now);
				btnPositive.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// This is an optimistic update: the flag is set and the buttons are hidden
						// before the request. The error listener rolls both back. ReadNotification
						// is posted right after the request is queued, without waiting for the
						// response.
						notification.followedUser = true;
						
						btnPositive.setVisibility(View.GONE);
						btnNegative.setVisibility(View.GONE);
						
						networkOperator.follow("", notification.fromUserId, 
								new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								Toast.makeText(context, context.getString(R.string.you_has_follow) + " " + notification.fromUser, Toast.LENGTH_SHORT).show();
							}
							
						}, 
								new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								notification.followedUser = false;
								btnPositive.setVisibility(View.VISIBLE);
								btnNegative.setVisibility(View.VISIBLE);
								Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
							}
							
						});
						EventBus.getDefault().post(notification.id, "ReadNotification");
					}
					
				});
				btnNegative.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Not now only marks the notification read locally and announces it; the
						// buttons hide on a later bind through the isRead check above.
						notification.isRead = 1;
						EventBus.getDefault().post(notification.id, "ReadNotification");
					}
				});
			}
		} else if (notification.action.contains("requested_join_clan")) {
			// Accept and Reject pass objectId and fromUserId to the clan endpoints. Only a
			// successful response hides the buttons and posts DeleteNotification. On error the
			// buttons stay, so the user can try again.
			btnPositive.setVisibility(View.VISIBLE);
			btnNegative.setVisibility(View.VISIBLE);
			btnPositive.setText(R.string.accept);
			btnNegative.setText(R.string.reject);
			btnPositive.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					networkOperator.acceptUserToPrivateClan("", notification.objectId, notification.fromUserId, 
							new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									btnPositive.setVisibility(View.GONE);
									btnNegative.setVisibility(View.GONE);
									EventBus.getDefault().post(notification.id, "DeleteNotification");
								}					
							}, 
							new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
								}
								
							});
				}
			});
			btnNegative.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					networkOperator.rejectUserToPrivateClan("", notification.objectId, notification.fromUserId,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							btnPositive.setVisibility(View.GONE);
							btnNegative.setVisibility(View.GONE);
							EventBus.getDefault().post(notification.id, "DeleteNotification");
						}
						
					}, 
						new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
							}
							
						});
				}
			});
		} else if (notification.action.equals("invite")) {
			btnPositive.setVisibility(View.VISIBLE);
			btnNegative.setVisibility(View.VISIBLE);
			btnPositive.setText(R.string.join);
			btnNegative.setText(R.string.not_interested);
			btnPositive.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A successful join deletes the notification through EventBus; a failure only
					// shows a toast.
					networkOperator.joinClan("", notification.objectId, 
							new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									EventBus.getDefault().post(notification.id, "DeleteNotification");
								}					
							}, 
							new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
								}
								
							});
				}
			});
			btnNegative.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Declining an invite makes no network call; the notification is simply
					// deleted.
					EventBus.getDefault().post(notification.id, "DeleteNotification");
				}
			});
		} else if (notification.action.equals("invite_game")) {
			btnPositive.setVisibility(View.VISIBLE);
			btnNegative.setVisibility(View.VISIBLE);
			btnPositive.setText(R.string.play);
			btnNegative.setText(R.string.not_interested);
			btnPositive.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Play marks the notification read, then opens the game wall for objectId.
					EventBus.getDefault().post(notification.id, "ReadNotification");
					OnClanObjectClick.toGameWall(context, notification.objectId, "", false);
				}
			});
			btnNegative.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					EventBus.getDefault().post(notification.id, "DeleteNotification");
				}
			});
		} else {
			// Unrecognised actions hide both buttons so a recycled row does not show stale ones.
			btnPositive.setVisibility(View.GONE);
			btnNegative.setVisibility(View.GONE);
		}
		
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(notification, "NotificationClick");
			}
		});
	}

}
