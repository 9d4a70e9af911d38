/*
 * Shows a clan's description in a read-only field. When the ClanDesc allows editing, it also shows
 * a button that toggles between edit and update modes, and the button's current label is the mode
 * state. Tapping while it reads the edit string unlocks the field, and tapping again sends the
 * text through NetworkOperator.updateClanInfo behind a progress dialog. Only a reply with status
 * true and errorCode 0 returns the field to read-only and the label to edit.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.fragment.ClanInfoFragment;
import com.ralbetec.onclan.network.NetworkOperator;
import com.gc.materialdesign.views.ButtonRectangle;
import com.rey.material.widget.EditText;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class ClanDescViewHolder extends AbsViewHolder<ClanInfoFragment.ClanDesc> {

    /**
     * Kept as a field so both callbacks can dismiss it, and each update tap replaces it with a new
     * dialog.
     */
    private ProgressDialog dialog;

    public ClanDescViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(final Context context, final ClanInfoFragment.ClanDesc clanDesc) {
        final EditText editText = (EditText) findViewByIdEfficient(R.id.edit_desc);
        editText.setText(clanDesc.getDesc());
        // Every bind starts the field read-only, whatever state a recycled row was left in.
        editText.setEnabled(false);

        final ButtonRectangle btnEdit = (ButtonRectangle) findViewByIdEfficient(R.id.btn_edit);
        btnEdit.setTextColor(getResources().getColor(R.color.feed_title));
        if (clanDesc.isCanEdit()) {
            btnEdit.setVisibility(View.VISIBLE);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The mode is read from the label text, so the edit and update strings must
                    // differ.
                    if (btnEdit.getText().equals(context.getString(R.string.edit))) {
                        editText.setEnabled(true);
                        editText.requestFocus();
                        btnEdit.setText(context.getString(R.string.update));
                    } else {
                        // An empty field shows the validator error and sends nothing.
                        if (TextUtils.isEmpty(editText.getText().toString())) {
                            editText.setError(context.getString(R.string.validator_empty));
                        } else {
                            dialog = new ProgressDialog(context);
                            dialog.setMessage(context.getString(R.string.updating));
                            dialog.show();
                            NetworkOperator networkOperator = NetworkOperator.getInstance().init(context);
                            // Every argument except the clan id, the description and the two
                            // callbacks is an empty string or -1.
                            networkOperator.updateClanInfo(clanDesc.getClanId(), "", "", "", "", -1, editText.getText().toString(), "", new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    dialog.dismiss();
                                    try {
                                        boolean status = response.getBoolean("status");
                                        int errorCode = response.getInt("errorCode");
                                        // The toast joins message and info with a space and shows
                                        // before the status check, so it appears for success and
                                        // failure alike. A missing key throws and skips both the
                                        // toast and the reset.
                                        Toast.makeText(context, response.getString("message") + " " + response.getString("info"), Toast.LENGTH_SHORT).show();
                                        if (status && errorCode == 0) {
                                            btnEdit.setText(context.getString(R.string.edit));
                                            editText.setEnabled(false);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // After a network error the dialog closes, but the field stays
                                    // enabled and the label stays on update, so another tap sends
                                    // again.
                                    dialog.dismiss();
                                    error.printStackTrace();
                                    Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }

                }
            });
        }

    }
}
