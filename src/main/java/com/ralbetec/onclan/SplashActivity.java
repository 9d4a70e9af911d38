/*
 * Routes app launch. Without a valid access token it goes to LoginActivity. With one, it keeps the
 * first Facebook request id from the launch URI. It then starts the chat service and MainActivity,
 * first fetching alias settings when the stored useAlias is empty. Both alias callbacks proceed to
 * MainActivity, so a failed fetch never blocks startup. Requests tagged TAG are cancelled in
 * onStop.
 */
package com.ralbetec.onclan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.commons.AccessTokenStatus;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.mqtt.ChatService;
import com.ralbetec.onclan.network.NetworkOperator;
import com.crashlytics.android.Crashlytics;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	private Context context;

	private NetworkOperator networkOperator;
	
	private static final String TAG = SplashActivity.class.getSimpleName();
	
	/**
	 * Stays empty unless the launch URI has request_ids, and is forwarded to MainActivity in
	 * start().
	 */
	private String requestId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		context = this;
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		networkOperator = NetworkOperator.getInstance().init(this);
		int accessTokenStatus = OnClanUtil.checkAccessTokenStatus(this);
		// The default "yes" means a missing key counts as set. Only an explicitly stored empty
		// string triggers the alias settings request.
		String useAlias = Prefs.with(this).getString("useAlias", "yes");
		if (accessTokenStatus == AccessTokenStatus.VALID.ordinal()) {
			receivedFacebookRequest();
			if (TextUtils.isEmpty(useAlias)) {
				networkOperator.loadAliasSetting(TAG, getAliasSettingsSuccess(), getAliasSettingsError());
			} else {
				startMQTTService();
				start();
			}
		} else {
			Intent login = new Intent(this, LoginActivity.class);
			startActivity(login);
			finish();
		}
	}
	
	private void receivedFacebookRequest() {
		Uri intentUri = getIntent().getData();
        if (intentUri != null) {
        	String requestIdParam = intentUri.getQueryParameter("request_ids");
            if (requestIdParam != null) {
                // For example "111,222" gives requestId "111". A parameter without commas is used
                // whole.
                String array[] = requestIdParam.split(",");
                requestId = array[0];
                Log.i(TAG, "Request id: " + requestId);
            }
        }
	}

	/*
	 * Consume the Menu key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the Menu key, so it has no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private Response.ErrorListener getAliasSettingsError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Proceeds without saving alias settings, so the next launch fetches them again.
				volleyError.printStackTrace();
				startMQTTService();
				start();
			}
		};
	}
	
	private Response.Listener<JSONObject> getAliasSettingsSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				startMQTTService();
				// start() calls finish(), but this callback keeps running, so the settings below
				// are still saved.
				start();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						JSONObject data = response.getJSONObject("data");
						String useAlias = data.getString("useAlias");
						String defaultAlias = data.getString("defaultAlias");
						// Saved only when status is true and errorCode is 0. A non-empty useAlias
						// skips the fetch on later launches.
						Prefs.with(context).save("useAlias", useAlias);
						Prefs.with(context).save("defaultAlias", defaultAlias);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	private void startMQTTService() {
		// Sends a broadcast with this action, then starts ChatService with the ACTION_START
		// action.
		Intent broadCast = new Intent("com.onclan.android.services.main");
		sendBroadcast(broadCast);
		Intent startMQTT = new Intent(this, ChatService.class);
		startMQTT.setAction("com.ralbetec.onclan.ACTION_START");
		startService(startMQTT);
	}
	
	private void start() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("requestId", requestId);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
	}
}
