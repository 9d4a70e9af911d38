/*
 * Binds a GiftCode to a list row showing its image, its name and whether it has expired, and lets
 * the user claim the code by tapping the row. Expiry is decided on each bind and kept in
 * isExpired, which the click handler reads. An expired code only shows an information dialog,
 * while an available one shows a progress dialog and asks the NetworkOperator for the code. On
 * success the code appears in a dialog whose copy action stores it and confirms the save, and
 * failures end in a toast. progressDialog is shared between the click handler and both callbacks.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.fragment.GameActivitiesFragment;
import com.ralbetec.onclan.model.GiftCode;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.devspark.robototextview.widget.RobotoTextView;
import com.rey.material.app.Dialog;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class GiftCodeViewHolder extends AbsViewHolder<GiftCode> {

	private View itemView;

	private Context context;
	private GiftCode giftCode;
	private NetworkOperator networkOperator;
	private ProgressDialog progressDialog;
	private boolean isExpired = false;

	public GiftCodeViewHolder(View itemView) {
		super(itemView);
		itemView.setTag("giftcode");
		this.itemView = itemView;
	}

	@Override
	protected void updateView(final Context context, final GiftCode giftCode) {

		this.context = context;
		this.giftCode = giftCode;

		PicassoImageView image = (PicassoImageView) findViewByIdEfficient(R.id.image);
		RobotoTextView textGCName = (RobotoTextView) findViewByIdEfficient(R.id.text_gc_name);
		RobotoTextView textGCStatus = (RobotoTextView) findViewByIdEfficient(R.id.text_gc_status);

		image.setImageNetwork(
				giftCode.getImage(),
				giftCode.getName(),
				(int) context.getResources().getDimension(R.dimen.default_height),
				(int) context.getResources().getDimension(R.dimen.default_height),
				PicassoImageView.ImageShaped.CIRCLE);
		textGCName.setText(giftCode.getName());
		// Kept in a field so the click listener acts on the state of the code bound most recently.
		isExpired = checkGiftCodeExpired(giftCode.getExpire());
		if (isExpired) {
			textGCStatus.setText(R.string.gift_code_expired);
			textGCStatus.setTextColor(getResources().getColor(R.color.chat_text_red));
		} else {
			textGCStatus.setText(R.string.gift_code_available);
			textGCStatus.setTextColor(getResources().getColor(R.color.chat_text_green));
		}

		itemView.setClickable(true);
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExpired) {
					new MaterialDialog.Builder(context).title(R.string.gift_code)
							.content(R.string.gift_code_expired).positiveText(R.string.ok)
							.callback(new MaterialDialog.ButtonCallback() {

								@Override
								public void onPositive(MaterialDialog dialog) {
									dialog.dismiss();
								}
							}).show();
				} else {
					// The operator and the progress dialog are created only on a tap;
					// getGiftCodeSuccess dismisses progressDialog without a null check, so it
					// relies on this having run first.
					networkOperator = NetworkOperator.getInstance().init(context);
					progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(context.getString(R.string.getting_gift_code));
					progressDialog.show();
					networkOperator.getGiftCode(GameActivitiesFragment.TAG, giftCode.getId(),
							getGiftCodeSuccess(), requestError());
				}
			}
		});

	}

	// An expire time of 0 is treated as never expiring
	private boolean checkGiftCodeExpired(String timestamp) {
		boolean isExpire = false;
		// The parsed expiry is compared with the current time in whole seconds: an expiry of 1000
		// at a current time of 2000 counts as expired, while equal values do not.
		long expireTime = OnClanUtil.getFullUnixTime(timestamp);
		if (expireTime != 0) {
			long curTime = System.currentTimeMillis() / 1000;
			Log.d("GiftCodeExpires", expireTime + ", " + curTime);
			if (expireTime < curTime)
				isExpire = true;
		}
		return isExpire;
	}

	private Response.Listener<JSONObject> getGiftCodeSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(GameActivitiesFragment.TAG, response.toString());
				// Dismissed before parsing, so the progress dialog closes even if the JSON turns
				// out to be malformed.
				progressDialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						JSONObject data = response.getJSONObject("data");
						final String code = data.getString("code");
						// Posts the game id, not the code, on the default EventBus under the tag
						// "ReceivedGiftCode".
						EventBus.getDefault().post(giftCode.getGameId(), "ReceivedGiftCode");

						final Dialog dialog = new Dialog(context);
						dialog.setTitle(code);
						// Neither back press nor an outside touch closes it, so the copy button is
						// the only way out of this dialog.
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						dialog.positiveAction(R.string.copy);
						dialog.positiveActionTextColor(context.getResources().getColor(
								R.color.action_bar_color));
						dialog.positiveActionClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								OnClanUtil.copyText(context, code);
								// Stores the code as plain text under GIFT_CODE_FOLDER, named
								// after the gift code, then swaps this dialog for a saved
								// confirmation.
								StorageUtil.writePlainText(context,
										StorageUtil.GIFT_CODE_FOLDER, code, giftCode.getName());
								dialog.dismiss();
								new MaterialDialog.Builder(context)
										.title(R.string.gift_code)
										.content(R.string.gift_code_saved)
										.positiveText(R.string.ok)
										.callback(new MaterialDialog.ButtonCallback() {

											@Override
											public void onPositive(MaterialDialog dialog) {
												dialog.dismiss();
											}
										}).show();
							}
						});
						dialog.show();
					} else {
						// errorCode 204 gets its own out-of-codes message; any other failure shows
						// the server text, so message "A", info "B" and code 7 give "A B. Error
						// code[7]".
						if (errorCode == 204) {
							Toast.makeText(context, R.string.out_of_giftcode, Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(
									context,
									response.getString("message") + " "
											+ response.getString("info") + ". Error code["
											+ errorCode + "]", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					// A missing key, including message or info in the failure branch, ends here
					// and no toast is shown.
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener requestError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
				// The null check covers an error arriving before any progress dialog exists.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};
	}

}
