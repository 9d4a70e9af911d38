/*
 * Shows a post's option popup and carries out the chosen action. Delete is shown only when
 * canDelete is true. Delete and hide send network requests that share the same success handler,
 * and marking as spam opens a report dialog. That handler calls onHideSuccess only when the
 * response has status true and errorCode 0, so a successful delete is also reported through
 * onHideSuccess. Network errors and malformed responses produce no callback.
 */
package com.ralbetec.onclan.widget.listener;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.network.NetworkOperator;

import org.json.JSONException;
import org.json.JSONObject;

public class OnButtonOptionClickListener implements View.OnClickListener {
	
	private Context context;
	private NetworkOperator networkOperator;
	private String postId;
	private boolean canDelete;
	private HidePostListener listener;
	
	public OnButtonOptionClickListener(Context context, String postId, boolean canDelete, HidePostListener listener) {
		this.context = context;
		// Each construction re-initialises the shared NetworkOperator instance with this context.
		this.networkOperator = NetworkOperator.getInstance().init(context);
		this.postId = postId;
		this.canDelete = canDelete;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		PopupMenu popup = new PopupMenu(context, v);
		popup.getMenuInflater().inflate(R.menu.post_option, popup.getMenu());
		// The delete item is hidden rather than removed, so its menu id still exists.
		MenuItem del = popup.getMenu().findItem(R.id.action_delete);
		del.setVisible(canDelete);
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {
				case R.id.action_delete:
					networkOperator.deletePost("", postId, success(), fail());
					break;
				case R.id.action_hide:
					networkOperator.hidePost("", postId, success(), fail());
					break;
				case R.id.action_mark_spam:
					AlertDialogManager.showReportDialog(context, networkOperator, postId);
					break;
				}
				// Returning true marks every item as handled, including ids not matched by the
				// switch.
				return true;
			}
		});

		popup.show();
	}
	
	private Response.Listener<JSONObject> success() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// A missing "status" or "errorCode" throws JSONException, which is caught
					// here, so the listener is not notified.
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						if (listener != null) {
							listener.onHideSuccess();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	private Response.ErrorListener fail(){
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			
			}
		};
	}
	
	public interface HidePostListener {
		public void onHideSuccess();
	}

}
