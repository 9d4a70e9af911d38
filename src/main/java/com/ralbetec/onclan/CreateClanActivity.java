package com.ralbetec.onclan;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.rey.material.widget.CheckBox;

import org.json.JSONException;
import org.json.JSONObject;

/** Creates a clan for gameId (name, description, open or closed) and opens its wall. */
public class CreateClanActivity extends BaseActivity {

	private static final String TAG = CreateClanActivity.class.getSimpleName();
	private String gameId;
	private NetworkOperator networkOperator;
	private EditText editName, editDesc;
	private CheckBox checkAutoApprove;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
		setContentView(R.layout.activity_create_clan);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.create_new_clan);

		gameId = getIntent().getExtras().getString("gameId");
		networkOperator = NetworkOperator.getInstance().init(this);
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(getString(R.string.creating_new_clan));
		editName = (EditText) findViewById(R.id.edit_clan_name);
		editDesc = (EditText) findViewById(R.id.edit_desc);
		checkAutoApprove = (CheckBox) findViewById(R.id.check_auto_approve);
		findViewById(R.id.btn_create).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = editName.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(mContext, R.string.input_clan_name_first, Toast.LENGTH_SHORT).show();
				} else {
					progressDialog.show();
					networkOperator.createClan(TAG, gameId, name, editDesc.getText().toString().trim(),
							checkAutoApprove.isChecked() ? "open" : "close", createSuccessListener(), createFailListener());
				}
			}
		});
	}

	private Response.Listener<JSONObject> createSuccessListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				progressDialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						Clan clan = JsonUtil.parseClanInfo(response);
						OnClanObjectClick.toClanWall(mContext, clan.getClanId(), clan.getName(), clan.getGameId());
						finish();
					} else {
						SnackBarManager.showMultiLine(CreateClanActivity.this, response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener createFailListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				error.printStackTrace();
				SnackBarManager.showMultiLine(CreateClanActivity.this, R.string.connect_error);
			}
		};
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
		super.onDestroy();
	}
}
