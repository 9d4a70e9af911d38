/*
 * Binds a clan member (Buddie) to a list row and runs that member's quick menu. updateView stores
 * the context and a NetworkOperator in fields that the menu, dialog and response callbacks read
 * later, so updateView must run before any menu click. onMenuClick picks a menu resource from the
 * viewer's role (getMyRole) and the member's role. Chosen actions confirm through a MaterialDialog
 * and then call NetworkOperator to set or remove an admin or to kick, or they start
 * ConversationActivity for chat. Server replies that succeed change the member's role or post
 * EventBus events tagged NotifyDataSetChanged or RemoveMember, and failures show a toast.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.ConversationActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class ClanMemberItemView extends AbsViewHolder<Buddie> {
	
	/**
	 * Refreshed on every bind from the shared NetworkOperator instance. The confirm dialogs and
	 * kick use it.
	 */
	private NetworkOperator networkOperator;
	/**
	 * Context from the latest bind. Popup menus, dialogs, toasts and the chat intent all use it,
	 * so it stays null until updateView has run once.
	 */
	private Context context;
	/**
	 * The whole row view, kept so updateView can give it a background and a click listener.
	 */
	private View itemView;
	
	public ClanMemberItemView(View itemView) {
		super(itemView);
		this.itemView = itemView;
		itemView.setTag("item");
	}

	@Override
	protected void updateView(final Context context, final Buddie user) {
		this.context = context;
		// init is called on each bind with the current context, not once in the constructor.
		networkOperator = NetworkOperator.getInstance().init(context);
		
		PicassoImageView avatar = (PicassoImageView) findViewByIdEfficient(R.id.avatar);
		TextView textName = (TextView) findViewByIdEfficient(R.id.text_username);
		
		// getDimension returns a float and the cast truncates it, so 40.7px becomes 40.
		avatar.setImageNetwork(user.getAvatar(),
				user.getName(),
				(int) context.getResources().getDimension(R.dimen.follow_icon_size),
				(int) context.getResources().getDimension(R.dimen.follow_icon_size),
				PicassoImageView.ImageShaped.CIRCLE);
		textName.setText(user.getName());
		
		// Visibility is set on every bind because a recycled holder may still show the state of
		// the previous member. The click listener is attached even when the button is hidden.
		final ImageButton btnMenu = (ImageButton) findViewByIdEfficient(R.id.btn_quick_menu);
			
		// No quick menu for the current user's own entry
		if (user.accountType != null && user.accountType.equalsIgnoreCase("me")) btnMenu.setVisibility(View.GONE);
		else btnMenu.setVisibility(View.VISIBLE);
		
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuClick(btnMenu, user);
			}
		});
		
		// button_click is applied to the row on each bind, along with a listener that opens the
		// member's wall.
		itemView.setBackgroundResource(R.drawable.button_click);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as the menu's chat action: a non-empty alias id opens the alias wall,
				// and otherwise the wall for the user id opens.
				if (user.aliasId == null || TextUtils.isEmpty(user.aliasId))
					OnClanObjectClick.toUserWall(context, user.getUserId(), user.getDisplayName(), "");
				else
					OnClanObjectClick.toAliasWall(context, user.getAliasId(), user.getDisplayName(), "");
			}
		});
	}
	
	/**
	 * Which menu is shown depends on the viewer and the member, compared without regard to case. A
	 * creator viewing an admin gets clan_admin (remove admin, kick, chat). A creator viewing
	 * anyone else gets clan_member (set admin, kick, chat). An admin viewing a creator or admin
	 * gets clan_member_chat. An admin viewing anyone else gets clan_admin_member (kick, chat).
	 * Every other viewer gets clan_member_chat. Each listener returns true so the item click
	 * counts as handled.
	 */
	private void onMenuClick(ImageButton btnMenu, final Buddie buddie) {
		if (buddie.getMyRole().equalsIgnoreCase("creator")) {
			if (buddie.role.equalsIgnoreCase("admin")) {
				createMenu(btnMenu, R.menu.clan_admin, new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.action_remove_admin: {
								new MaterialDialog.Builder(context)
										.title(R.string.remove_admin)
										.content(String.format(context.getString(R.string.confirm_remove_admin), buddie.getName()))
										.positiveText(R.string.ok)
										.negativeText(R.string.cancel)
										.callback(new MaterialDialog.ButtonCallback() {
											@Override
											public void onPositive(MaterialDialog dialog) {
												// Sends the member's userId even when the member has
												// an alias. The dialog closes at once, and the
												// result arrives later through removeAdminSuccess or
												// the shared setAdminError.
												networkOperator.removeClanAdmin("", buddie.getMood(), buddie.userId, removeAdminSuccess(buddie), setAdminError());
												dialog.dismiss();
											}
											@Override
											public void onNegative(MaterialDialog dialog) {
												dialog.dismiss();
											}
										})
										.show();
								break;
							}
							case R.id.action_kick: {
								new MaterialDialog.Builder(context)
										.title(R.string.kick)
										.content(R.string.confirm_kick)
										.positiveText(R.string.ok)
										.negativeText(R.string.cancel)
										.callback(new MaterialDialog.ButtonCallback() {
											@Override
											public void onPositive(MaterialDialog dialog) {
												// Only the positive button starts the kick. Cancel
												// just closes the dialog.
												kick(buddie);
												dialog.dismiss();
											}
											@Override
											public void onNegative(MaterialDialog dialog) {
												dialog.dismiss();
											}
										})
										.show();
								break;
							}
							case R.id.action_chat: {
								// Chat targets the alias id when it is non-empty and the user id
								// otherwise. chat stores each kind under a different extras key.
								if (buddie.aliasId != null && !TextUtils.isEmpty(buddie.aliasId))
									chat(buddie.aliasId, true);
								else
									chat(buddie.userId, false);
								break;
							}
						}
						return true;
					}
				});
			}
			else {
				createMenu(btnMenu, R.menu.clan_member, new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.action_set_admin: {
								new MaterialDialog.Builder(context)
										.title(R.string.set_admin)
										.content(String.format(context.getString(R.string.confirm_set_admin), buddie.getName()))
										.positiveText(R.string.ok)
										.negativeText(R.string.cancel)
										.callback(new MaterialDialog.ButtonCallback() {
											@Override
											public void onPositive(MaterialDialog dialog) {
												// Like remove admin, this sends userId. On success
												// the bound Buddie becomes "admin", so the next menu
												// open takes the clan_admin branch.
												networkOperator.setClanAdmin("", buddie.getMood(), buddie.userId, setAdminSuccess(buddie), setAdminError());
												dialog.dismiss();
											}
											@Override
											public void onNegative(MaterialDialog dialog) {
												dialog.dismiss();
											}
										})
										.show();
								break;
							}
							case R.id.action_kick: {
								new MaterialDialog.Builder(context)
										.title(R.string.kick)
										.content(R.string.confirm_kick)
										.positiveText(R.string.ok)
										.negativeText(R.string.cancel)
										.callback(new MaterialDialog.ButtonCallback() {
											@Override
											public void onPositive(MaterialDialog dialog) {
												kick(buddie);
												dialog.dismiss();
											}
											@Override
											public void onNegative(MaterialDialog dialog) {
												dialog.dismiss();
											}
										})
										.show();
								break;
							}
							case R.id.action_chat: {
								if (buddie.aliasId != null && !TextUtils.isEmpty(buddie.aliasId))
									chat(buddie.aliasId, true);
								else
									chat(buddie.userId, false);
								break;
							}
						}
						return true;
					}
				});
			}
		}
		else if (buddie.getMyRole().equalsIgnoreCase("admin")) {
			// An admin viewing the creator or another admin gets a menu whose handler only reacts
			// to action_chat.
			if (buddie.role.equalsIgnoreCase("creator") || buddie.role.equalsIgnoreCase("admin")) {
				createMenu(btnMenu, R.menu.clan_member_chat, new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.action_chat: {
								if (buddie.aliasId != null && !TextUtils.isEmpty(buddie.aliasId))
									chat(buddie.aliasId, true);
								else
									chat(buddie.userId, false);
								break;
							}
						}
						return true;
					}
				});
			}
			else {
				createMenu(btnMenu, R.menu.clan_admin_member, new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.action_kick: {
								new MaterialDialog.Builder(context)
										.title(R.string.kick)
										.content(R.string.confirm_kick)
										.positiveText(R.string.ok)
										.negativeText(R.string.cancel)
										.callback(new MaterialDialog.ButtonCallback() {
											@Override
											public void onPositive(MaterialDialog dialog) {
												kick(buddie);
												dialog.dismiss();
											}
											@Override
											public void onNegative(MaterialDialog dialog) {
												dialog.dismiss();
											}
										})
										.show();
								break;
							}
							case R.id.action_chat: {
								if (buddie.aliasId != null && !TextUtils.isEmpty(buddie.aliasId))
									chat(buddie.aliasId, true);
								else
									chat(buddie.userId, false);
								break;
							}
						}
						return true;
					}
				});
			}
		}
		else {
			createMenu(btnMenu, R.menu.clan_member_chat, new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.action_chat: {
							if (buddie.aliasId != null && !TextUtils.isEmpty(buddie.aliasId))
								chat(buddie.aliasId, true);
							else
								chat(buddie.userId, false);
							break;
						}
					}
					return true;
				}
			});
		}
	}
	
	/**
	 * A new PopupMenu is built on every click, anchored to the menu button, with the given menu
	 * resource inflated into it.
	 */
	private void createMenu(View anchor, int menu, PopupMenu.OnMenuItemClickListener listener) {
		PopupMenu menuPopup = new PopupMenu(context, anchor);
		menuPopup.getMenuInflater().inflate(menu, menuPopup.getMenu());
		menuPopup.setOnMenuItemClickListener(listener);
		menuPopup.show();
	}
	
	/**
	 * A reply counts as success only when status is true and errorCode is 0. For example,
	 * {"status":true,"errorCode":0} sets the role to "admin", posts NotifyDataSetChanged and shows
	 * a toast. {"status":true,"errorCode":2,"message":"..."} shows only the message. If a key is
	 * missing, a JSONException is thrown and printed, and no toast appears.
	 */
	private Response.Listener<JSONObject> setAdminSuccess(final Buddie who) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d("ClanMembersFragment", response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status == true && errorCode == 0) {
						who.role = "admin";
						EventBus.getDefault().post("notifyDataSetChanged", "NotifyDataSetChanged");
						Toast.makeText(context, String.format(context.getString(R.string.set_admin_sucess), who.getName()), Toast.LENGTH_SHORT).show();
					}
					else Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Same success test as setAdminSuccess, but the role goes back to "member". The next menu open
	 * for this member then shows clan_member with set admin.
	 */
	private Response.Listener<JSONObject> removeAdminSuccess(final Buddie who) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d("ClanMembersFragment", response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status == true && errorCode == 0) {
						who.role = "member";
						EventBus.getDefault().post("notifyDataSetChanged", "NotifyDataSetChanged");
						Toast.makeText(context, String.format(context.getString(R.string.remove_admin_sucess), who.getName()), Toast.LENGTH_SHORT).show();
					}
					else Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Covers failures at the Volley level, such as no connection. A reply that the server rejects
	 * goes through the success listeners instead.
	 */
	private Response.ErrorListener setAdminError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	/**
	 * The id goes into the extras under "aliasId" when isAlias is true and under "userId"
	 * otherwise, never under both.
	 */
	private void chat(String userId, boolean isAlias) {
		Intent intent = new Intent(context, ConversationActivity.class);
		Bundle bundle = new Bundle();
		if (isAlias)
			bundle.putString("aliasId", userId);
		else
			bundle.putString("userId", userId);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * Prefers the alias id and passes true with it. With no alias, the user id is passed with
	 * false.
	 */
	private void kick(Buddie who) {
		if (who.aliasId != null && !TextUtils.isEmpty(who.aliasId))
			networkOperator.leaveClan("", true, who.getMood(), who.aliasId, kickSuccess(who), kickError());
		else
			networkOperator.leaveClan("", false, who.getMood(), who.userId, kickSuccess(who), kickError());
	}
	
	/**
	 * On success the Buddie object itself is posted with the tag RemoveMember. The row is not
	 * removed here, and a rejected reply shows the server's message.
	 */
	private Response.Listener<JSONObject> kickSuccess(final Buddie who) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d("", response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status == true && errorCode == 0)
						EventBus.getDefault().post(who, "RemoveMember");
					else
						Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Same behaviour as setAdminError: the stack trace is printed and a connect_error toast is
	 * shown.
	 */
	private Response.ErrorListener kickError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
			}
		};
	}
}
