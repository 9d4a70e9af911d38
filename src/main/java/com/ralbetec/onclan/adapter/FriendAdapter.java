/*
 * Lists users as rows with an avatar, a name and, unless turned off, a follow toggle. Which click
 * listener a row gets depends on the User's followed flag: a followed user gets a confirm dialog
 * that sends an unfollow request, and any other user gets an immediate follow request. On success
 * the flag is flipped and notifyDataSetChanged rebinds the rows, which swaps the listener. On a
 * rejected response, a parse error or a network error, the button gets back its previous look and
 * a toast is shown. The current user's own row never shows the button.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;

import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendAdapter extends ArrayAdapter<User> {
	
	/**
	 * Read on each getView call. Changing it does not redraw rows already shown until they are
	 * bound again.
	 */
	private boolean showFollowButton = true;
    private LayoutInflater inflater;
    private Context context;
    private NetworkOperator networkOperator;
    
    private class ViewHolder {
        PicassoImageView avatar;
        TextView textName;
        ImageButton btnFollow;
        ProgressBar loading;
    }

    /**
     * textViewResourceId goes only to ArrayAdapter; getView inflates friend_item_row itself.
     */
    public FriendAdapter(Context context, int textViewResourceId, List<User> objects) {
        super(context, textViewResourceId, objects);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        networkOperator = NetworkOperator.getInstance().init(context);
    }
    
    public void setShowFollowButton(boolean showFollow) {
    	this.showFollowButton = showFollow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Final so the request callbacks can reach the row's views. The holder belongs to the
    	// recycled row View, not to the user.
    	final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.friend_item_row, parent, false);
            holder = new ViewHolder();
            holder.avatar = (PicassoImageView) convertView.findViewById(R.id.avatar);
            holder.textName = (TextView) convertView.findViewById(R.id.text_friend_name);
            holder.btnFollow = (ImageButton) convertView.findViewById(R.id.btn_follow);
            holder.loading = (ProgressBar) convertView.findViewById(R.id.loading);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final User user = getItem(position);
        holder.avatar.setImageNetwork(user.getAvatar(), user.getDisplayName(),
        		(int)context.getResources().getDimension(R.dimen.default_height),
        		(int)context.getResources().getDimension(R.dimen.default_height),
        		PicassoImageView.ImageShaped.CIRCLE);
        holder.textName.setText(user.getDisplayName());
        
        if(showFollowButton) {
            // Made visible first because a recycled row may come from one where the button was
            // hidden.
            holder.btnFollow.setVisibility(View.VISIBLE);
        	// The user's own row hides the button. The stored id defaults to empty when none is
        	// saved.
        	if (user.getUserId().equals(Prefs.with(getContext()).getString("userId", ""))) {
    			holder.btnFollow.setVisibility(View.GONE);
        	} else {
        		holder.btnFollow.setVisibility(View.VISIBLE);
        		// Both branches set the drawable and the listener every time, because a recycled
        		// row keeps whatever the previous user's binding left.
        		if (user.isFollowed()) {
        			holder.btnFollow.setBackgroundResource(R.drawable.btn_following);
        			
        			holder.btnFollow.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							new MaterialDialog.Builder(context)
						    .title(R.string.unfollow_quest)
						    .content(String.format(context.getString(R.string.confirm_unfollow), user.getDisplayName()))
						    .positiveText(R.string.unfollow)
						    .negativeText(R.string.cancel)
						    .callback(new MaterialDialog.ButtonCallback() {
		
								@Override
								public void onPositive(MaterialDialog dialog) {
									// The spinner replaces the button while the request runs, and
									// each outcome below brings the button back.
									holder.loading.setVisibility(View.VISIBLE);
									holder.btnFollow.setVisibility(View.GONE);
						        	
						        	networkOperator.unfollow("", user.getUserId(), new Response.Listener<JSONObject>() {
		
										@Override
										public void onResponse(JSONObject response) {
											try {
												final boolean status = response.getBoolean("status");
												final int errorCode = response.getInt("errorCode");
												// Success is status true with errorCode 0. Anything
												// else is a rejection and shows the server's
												// message.
												if (status && errorCode == 0) {
													holder.loading.setVisibility(View.GONE);
													holder.btnFollow.setVisibility(View.VISIBLE);
													holder.btnFollow.setBackgroundResource(R.drawable.btn_follow_suggest);
													// The model is updated and the rows bound again, so
													// the button now follows on the next tap.
													user.setFollowed(false);
													notifyDataSetChanged();
													Toast.makeText(context,
															String.format(context.getString(R.string.has_unfollowed),
															user.getDisplayName()), Toast.LENGTH_SHORT).show();
												} else {
													holder.loading.setVisibility(View.GONE);
													holder.btnFollow.setVisibility(View.VISIBLE);
													// Back to the following look, since the user is
													// still followed.
													holder.btnFollow.setBackgroundResource(R.drawable.btn_following);
													Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
												}
												
											} catch (JSONException e) {
												e.printStackTrace();
												holder.loading.setVisibility(View.GONE);
												holder.btnFollow.setVisibility(View.VISIBLE);
												holder.btnFollow.setBackgroundResource(R.drawable.btn_following);
					                        	Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
											}
										}
						        	}, new Response.ErrorListener() {
		
										@Override
										public void onErrorResponse(VolleyError error) {
											error.printStackTrace();
											holder.loading.setVisibility(View.GONE);
											holder.btnFollow.setVisibility(View.VISIBLE);
											holder.btnFollow.setBackgroundResource(R.drawable.btn_following);
					                        Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
										}
									});
				
									// The dialog closes as soon as the request is sent, without
									// waiting for the answer.
									dialog.dismiss();
								}
								
								@Override
								public void onNegative(MaterialDialog dialog) {
									dialog.dismiss();
								}
		
							}).show();
						}
					});
        		} else {
        			holder.btnFollow.setBackgroundResource(R.drawable.btn_follow_suggest);
		        	holder.btnFollow.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Follow needs no confirmation; the request goes out on the first tap.
							networkOperator.follow("", user.getUserId(), new Response.Listener<JSONObject>() {
		
								@Override
								public void onResponse(JSONObject response) {
									try {
										final boolean status = response.getBoolean("status");
										final int errorCode = response.getInt("errorCode");
										if (status && errorCode == 0) {
											holder.loading.setVisibility(View.GONE);
											holder.btnFollow.setVisibility(View.VISIBLE);
											holder.btnFollow.setBackgroundResource(R.drawable.btn_following);
											// With the flag set, rebinding gives this row the
											// unfollow dialog.
											user.setFollowed(true);
											notifyDataSetChanged();
					                        Toast.makeText(context,
					                        		String.format(context.getString(R.string.has_followed),
					                        				user.getDisplayName()), Toast.LENGTH_SHORT).show();
										} else {
											holder.loading.setVisibility(View.GONE);
											holder.btnFollow.setVisibility(View.VISIBLE);
											// Back to the follow look, since the follow did not go
											// through.
											holder.btnFollow.setBackgroundResource(R.drawable.btn_follow_suggest);
					                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
										}
										
									} catch (JSONException e) {
										e.printStackTrace();
										holder.loading.setVisibility(View.GONE);
										holder.btnFollow.setVisibility(View.VISIBLE);
										holder.btnFollow.setBackgroundResource(R.drawable.btn_follow_suggest);
			                        	Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
									}
								}
				        	}, new Response.ErrorListener() {
		
								@Override
								public void onErrorResponse(VolleyError error) {
									error.printStackTrace();
									holder.loading.setVisibility(View.GONE);
									holder.btnFollow.setVisibility(View.VISIBLE);
									holder.btnFollow.setBackgroundResource(R.drawable.btn_follow_suggest);
			                        Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
								}
							});
						}
					});
        		}
        	}
        } else {
            // With the toggle off, the button is only hidden and no listener is set.
            holder.btnFollow.setVisibility(View.GONE);
        }

        return convertView;
    }

}
