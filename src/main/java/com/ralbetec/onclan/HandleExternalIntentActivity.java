/*
 * Handles an incoming view intent by first checking the stored user id and the access token
 * status. If the token is expired or no user id is stored, a non-cancelable dialog offers login or
 * cancel. Otherwise the intent's URI is fetched with a GET through the application request queue.
 * Only a 302 answer yields a body, which is parsed as an onclan URI and routed by host and first
 * path segment to the matching wall or comment screen. Each routing, failure or dialog choice ends
 * by finishing this activity, and onDestroy cancels requests still pending under the class-name
 * tag.
 */
package com.ralbetec.onclan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.ralbetec.onclan.commons.AccessTokenStatus;
import com.ralbetec.onclan.commons.OnClanUtil;

import java.util.HashMap;
import java.util.Map;

import me.alexrs.prefs.lib.Prefs;

public class HandleExternalIntentActivity extends Activity {

	/**
	 * Also used as the request tag, so onDestroy can cancel the lookup started from onCreate.
	 */
	private static final String TAG = HandleExternalIntentActivity.class.getSimpleName();
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The splash layout stays on screen while the login check and the URL lookup run.
		setContentView(R.layout.activity_splash);
		
		context = this;
		
		// An empty default means no stored user, which the second branch below treats as logged
		// out.
		String userId = Prefs.with(context).getString("userId", "");
		// The result is compared with the ordinal of EXPIRED, so this check depends on the util
		// returning enum ordinals.
		int accessTokenStatus = OnClanUtil.checkAccessTokenStatus(context);
		if (accessTokenStatus == AccessTokenStatus.EXPIRED.ordinal()) {
			
			// Non-cancelable, so the user must choose a button, and either choice finishes this
			// activity.
			new MaterialDialog.Builder(context)
			.title(R.string.notice)
			.content(R.string.login_first)
			.positiveText(R.string.login)
			.negativeText(R.string.cancel)
			.cancelable(false)
			.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					dialog.dismiss();
					
					Intent login = new Intent(context, LoginActivity.class);
					startActivity(login);
					// Finishing here keeps this routing screen out of the back stack behind the
					// login screen.
					HandleExternalIntentActivity.this.finish();
				}

				@Override
				public void onNegative(MaterialDialog dialog) {
					dialog.dismiss();
					HandleExternalIntentActivity.this.finish();
				}
			})
			.show();
			
			
		} else if (userId == null || TextUtils.isEmpty(userId)) {
			
			// Same prompt as the expired-token case, shown when the token is valid but no user id
			// is stored.
			new MaterialDialog.Builder(context)
			.title(R.string.notice)
			.content(R.string.login_first)
			.positiveText(R.string.login)
			.negativeText(R.string.cancel)
			.cancelable(false)
			.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					dialog.dismiss();
					
					Intent login = new Intent(context, LoginActivity.class);
					startActivity(login);
					HandleExternalIntentActivity.this.finish();
				}

				@Override
				public void onNegative(MaterialDialog dialog) {
					dialog.dismiss();
					HandleExternalIntentActivity.this.finish();
				}
			})
			.show();
		} else {
			// Without a data URI there is nothing to resolve, and the else branch finishes at
			// once.
			Uri data = getIntent().getData();
			if (data != null) {
				String url = data.toString().trim();
				Log.d(TAG, "input url: " + url);
				
				// The listener gets null unless the server answered 302, as decided in
				// parseNetworkResponse.
				parseUrl(url,
						new Response.Listener<String>() {
					@Override
					public void onResponse(String responseUrl) {
						Log.d(TAG, "response: " + responseUrl);
						if (responseUrl != null) {
							Uri data = Uri.parse(responseUrl);
							if ("onclan".equalsIgnoreCase(data.getScheme()) && data.getHost() != null) {
								// Every host except "me" requires at least one segment, and this
								// flag guards each get(0) below.
								boolean hasSegment = !data.getPathSegments().isEmpty();
								// check onclan type
								
								if (data.getHost().equalsIgnoreCase("game") && hasSegment) {
									String gameId = data.getPathSegments().get(0);
									
									Intent intent = new Intent(context, GameWallActivity.class);
									
									Bundle bundle = new Bundle();
									bundle.putString("gameId", gameId);
									intent.putExtras(bundle);
									
									startActivity(intent);
									
								} else if (data.getHost().equalsIgnoreCase("user") && hasSegment) {
									String userId = data.getPathSegments().get(0);
									if (userId.equalsIgnoreCase("me")) {
										userId = Prefs.with(context).getString("userId", "");
									}
									
									Intent intent = new Intent(context, UserWallActivity.class);
									
									Bundle bundle = new Bundle();
									bundle.putString("userId", userId);
									intent.putExtras(bundle);
									
									startActivity(intent);
									
								} else if (data.getHost().equalsIgnoreCase("me")) {
									String userId = Prefs.with(context).getString("userId", "");
									
									Intent intent = new Intent(context, UserWallActivity.class);
									
									Bundle bundle = new Bundle();
									bundle.putString("userId", userId);
									intent.putExtras(bundle);
									
									startActivity(intent);
									
								} else if (data.getHost().equalsIgnoreCase("clan") && hasSegment) {
									String clanId = data.getPathSegments().get(0);
									
									Intent intent = new Intent(context, ClanWallActivity.class);
									
									Bundle bundle = new Bundle();
									bundle.putString("clanId", clanId);
									intent.putExtras(bundle);
									
									startActivity(intent);
									
								} else if (data.getHost().equalsIgnoreCase("alias") && hasSegment) {
									String aliasId = data.getPathSegments().get(0);
									
									Intent intent = new Intent(context, AliasWallActivity.class);
									
									Bundle bundle = new Bundle();
									bundle.putString("aliasId", aliasId);
									intent.putExtras(bundle);
									
									startActivity(intent);
									
								} else if (data.getHost().equalsIgnoreCase("post") && hasSegment) {
									String postId = data.getPathSegments().get(0);
									
									Intent intent = new Intent(context, CommentActivity.class);
									
									Bundle bundle = new Bundle();
									bundle.putString("postId", postId);
									intent.putExtras(bundle);
									
									startActivity(intent);
									
								} else if (data.getHost().equalsIgnoreCase("tip") && hasSegment) {
									String tipId = data.getPathSegments().get(0);
									
									// Tips reuse the comment screen; they pass tipId and isTip
									// true instead of postId.
									Intent intent = new Intent(context, CommentActivity.class);
									
									Bundle bundle = new Bundle();
									bundle.putString("tipId", tipId);
									bundle.putBoolean("isTip", true);
									intent.putExtras(bundle);
									
									startActivity(intent);
									
								}
								
								// Runs whether or not a host matched, so an unknown host simply
								// closes without opening anything.
								HandleExternalIntentActivity.this.finish();
							} else {
								HandleExternalIntentActivity.this.finish();
							}
						} else {
							// no redirect target in the response
							HandleExternalIntentActivity.this.finish();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error or cancel there is no target to open, so the activity
						// just closes.
						error.printStackTrace();
						
						HandleExternalIntentActivity.this.finish();
					}
				});
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Sends a GET with a custom User-agent header and hands the listener either the redirect body
	 * or null.
	 */
	private void parseUrl(String url, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
		 StringRequest sr = new StringRequest(Request.Method.GET, url, successListener,
				 errorListener) {
              @Override
              public Map<String, String> getHeaders() throws AuthFailureError {
            	  HashMap<String, String> headers = new HashMap<String, String>();
            	  headers.put("User-agent", OnClanUtil.getUserAgent(context));
                  return headers;
              }
              
              @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
              	int httpCode = response.statusCode;
              	
              	Log.d(TAG, httpCode + "");
              	
              	// Only a 302 status yields a string, decoded with the platform default charset; a
              	// 200 or any other code gives null, so the listener finishes without navigating.
              	if (httpCode == 302) {
              		return Response.success(new String(response.data),
                              HttpHeaderParser.parseCacheHeaders(response));
              	} else {
              		return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
              	}
              }
		 };
		 
		// Adding request to request queue
		OnClanApplication.getInstance().addToRequestQueue(sr, TAG);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the tagged request so its callbacks don't start activities after this one is
		// destroyed.
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
	}
	
}
