/*
 * Shows a clan's auto-approve and notification settings as two checkboxes in a list row and, for
 * creators and admins, sends each change to the server through NetworkOperator.updateClanInfo.
 * updateView sets the boxes from the ClanSettings model and attaches listeners. update reads both
 * boxes and shows the server's reply, or a connection error, as a toast.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.fragment.ClanInfoFragment;
import com.ralbetec.onclan.network.NetworkOperator;
import com.rey.material.widget.CheckBox;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class ClanSettingsViewHolder extends AbsViewHolder<ClanInfoFragment.ClanSettings> {
	
	public ClanSettingsViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	protected void updateView(final Context context, final ClanInfoFragment.ClanSettings clanSettings) {
		final CheckBox checkAutoApprove = (CheckBox) findViewByIdEfficient(R.id.check_auto_approve);
		final CheckBox checkNotification = (CheckBox) findViewByIdEfficient(R.id.check_notification);
		RelativeLayout btnAutoApprove = (RelativeLayout) findViewByIdEfficient(R.id.btn_auto_approve);
		RelativeLayout btnNotification = (RelativeLayout) findViewByIdEfficient(R.id.btn_notification);
		
		// Listeners are cleared first. A recycled holder still carries the previous row's
		// listeners, and without this the setChecked calls below would fire them and send an
		// update for a value the user never changed.
		checkAutoApprove.setOnCheckedChangeListener(null);
		checkNotification.setOnCheckedChangeListener(null);
		
		if (clanSettings.isAutoApprove()) checkAutoApprove.setChecked(true);
		else checkAutoApprove.setChecked(false);
		
		// Inverted relative to isNotification: true leaves the box unchecked, and update then
		// sends that as notification 1.
		if (clanSettings.isNotification()) checkNotification.setChecked(false);
		else checkNotification.setChecked(true);
		
		// Only the clan creator or an admin may change these settings
		if (clanSettings.getRole().equalsIgnoreCase("creator") || clanSettings.getRole().equalsIgnoreCase("admin")) {
			checkAutoApprove.setEnabled(true);
			checkNotification.setEnabled(true);
			
			// The clan id is read from the bound ClanSettings when the change happens, so each
			// listener acts on the clan of this bind.
			checkAutoApprove.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					update(checkAutoApprove, checkNotification, context, isChecked, clanSettings.getClanId());
				}
			});
			
			checkNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					update(checkAutoApprove, checkNotification, context, isChecked, clanSettings.getClanId());
				}
			});
			
			// A tap anywhere on the row layout flips its checkbox, then reads the new state back
			// for the request.
			btnAutoApprove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkAutoApprove.setChecked(!checkAutoApprove.isChecked());
					update(checkAutoApprove, checkNotification, context, checkAutoApprove.isChecked(), clanSettings.getClanId());
				}
			});
			
			btnNotification.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkNotification.setChecked(!checkNotification.isChecked());
					update(checkAutoApprove, checkNotification, context, checkNotification.isChecked(), clanSettings.getClanId());
				}
			});
		}
		else {
			// The listeners were already cleared above, so disabled boxes show the values with no
			// way to change them.
			checkAutoApprove.setEnabled(false);
			checkNotification.setEnabled(false);
		}
	}
	
	/**
	 * Both settings go to the server in one request, so each call sends the current state of both
	 * checkboxes. The notification box means mute, so auto-approve checked and notification unchecked
	 * sends status "open" and notification 1. The other fields are passed as empty strings.
	 */
	private void update(CheckBox checkAutoApprove, CheckBox checkNotification, final Context context, boolean isChecked, String clanId) {
		String status = checkAutoApprove.isChecked() ? "open" : "close";
		int notification = checkNotification.isChecked() ? 0 : 1;
		
		// getInstance().init(context) runs on every call. The fields passed as "" and the clan id
		// go out unchanged with the new status and notification values.
		NetworkOperator.getInstance()
				.init(context)
				.updateClanInfo(clanId, "", status, "", "", notification, "", "",
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									// The toast joins the reply's message and info with a space.
									// If either key is missing, a JSONException is printed and no
									// toast appears.
									Toast.makeText(context, response.getString("message") + " " + response.getString("info"), Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								volleyError.printStackTrace();
								Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
							}
						});
	}
}
