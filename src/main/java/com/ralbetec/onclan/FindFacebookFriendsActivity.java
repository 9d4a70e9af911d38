/*
 * Runs a Facebook login as soon as the screen opens, then shows the user's Facebook friends that
 * the app server returns. The login result comes back through onActivityResult into the callback
 * manager, whose success callback keeps the access token and fetches the user's own profile with a
 * Graph "me" request. When that profile parses, the token is sent to the server through
 * NetworkOperator, and the friends it returns are appended to the list that backs the adapter. If
 * no friends come back, a dialog offers a Facebook app invite. Tapping a row opens that user's
 * wall, and requests tagged with TAG are cancelled when the activity stops.
 */
package com.ralbetec.onclan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.adapter.SuggestFriendAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FindFacebookFriendsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Used both as the log tag and as the request tag passed to NetworkOperator, so onStop can
	 * cancel exactly this screen's pending requests.
	 */
	private static final String TAG = FindFacebookFriendsActivity.class
			.getSimpleName();
	private NetworkOperator networkOperator;
	private ProgressView loading;

	/**
	 * Null until login succeeds; the success callback sets it before the profile request, and
	 * getFacebookFriends reads it later.
	 */
	private String facebookToken;
	/**
	 * The adapter is built on this same list instance, so adding to it and calling
	 * notifyDataSetChanged refreshes the rows; replacing the list object would break that link.
	 */
	private List<User> users = new ArrayList<User>();
	private SuggestFriendAdapter adapter;

	/**
	 * Receives login results forwarded from onActivityResult and hands them to the callback
	 * registered in onCreate.
	 */
	private CallbackManager callbackManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) this.getApplication(),
				TAG);
		setContentView(R.layout.activity_suggest_friend);
		// The SDK is initialised before CallbackManager and LoginManager are used further down in
		// this method.
		FacebookSdk.sdkInitialize(mContext);

		// setup toolbar
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(getResources().getColor(
				R.color.action_bar_color));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setTitle(R.string.find_facebook_friends);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		networkOperator = NetworkOperator.getInstance().init(this);
		loading = (ProgressView) findViewById(R.id.loading);
		ListView listView = (ListView) findViewById(R.id.list);

		// set adapter
		adapter = new SuggestFriendAdapter(this, R.layout.friend_item_row,
				users, TAG);
		listView.setAdapter(adapter);

		callbackManager = CallbackManager.Factory.create();
		// The callback must be registered before logInWithReadPermissions below starts the login,
		// or the result would reach no listener.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						facebookToken = loginResult.getAccessToken().getToken();
						GraphRequest request = GraphRequest.newMeRequest(
								loginResult.getAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject object,
											GraphResponse response) {
										// A null object means the Graph request failed, so the
										// spinner is hidden, an error is shown, and no friend
										// lookup is made.
										if (object == null) {
											loading.setVisibility(View.GONE);
											SnackBarManager.showMultiLine(
													FindFacebookFriendsActivity.this,
													R.string.connect_error);
											return;
										}
										Log.d(TAG, object.toString());
										// The name is read with getString, so a response without
										// it throws JSONException and skips getFacebookFriends;
										// email and picture are optional and checked with has
										// first.
										JSONObject userObj = new JSONObject();
										try {
											userObj.put("name",
													object.getString("name"));
											if (object.has("email"))
												userObj.put("email",
														object.getString("email"));
											// The avatar URL is nested as picture.data.url in the
											// Graph response.
											if (object.has("picture"))
												userObj.put(
														"avatar",
														object
																.getJSONObject(
																		"picture")
																.getJSONObject(
																		"data")
																.getString(
																		"url"));
											userObj.put("token", facebookToken);

											// Only reached when every read above succeeded, so the
											// server lookup always follows a parsed profile.
											getFacebookFriends();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});

						Bundle parameters = new Bundle();
						// These are the fields the profile request asks for; email may still be
						// missing if that permission was declined, which is why it is checked with
						// has.
						parameters.putString("fields",
								"id,name,link,email,picture");
						request.setParameters(parameters);
						request.executeAsync();
					}

					@Override
					public void onCancel() {

					}

					@Override
					public void onError(FacebookException e) {
						e.printStackTrace();
						loading.setVisibility(View.GONE);
						SnackBarManager.showMultiLine(
								FindFacebookFriendsActivity.this,
								R.string.connect_error);
					}
				});
		listView.setOnItemClickListener(this);
		// Starts the login at once; the three permissions cover the profile, the friend list and
		// the email address.
		LoginManager.getInstance().logInWithReadPermissions(
				this,
				Arrays.asList("public_profile", "user_friends",
						"email"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the login's onSuccess and onError callbacks would never run.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private void getFacebookFriends() {
		// A false return means the request could not be sent, and it is treated as an expired
		// session.
		boolean isValid = networkOperator.getFacebookFriends(TAG,
				facebookToken, getRequestSuccess(), getRequestError());
		if (!isValid) {
			OnClanUtil.sessionExpired(mContext);
		}
	}

	private Response.Listener<JSONObject> getRequestSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.v(TAG, response.toString());
				loading.setVisibility(View.GONE);
				try {
					// A response counts as success only when status is true and errorCode is 0;
					// otherwise the server's message is shown.
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						List<User> temp = JsonUtil
								.parseFacebookFriends(response);
						// Friends are appended rather than replacing the list, so rows from any
						// earlier response stay.
						if (temp.size() > 0) {
							for (User user : temp) {
								users.add(user);
							}

							adapter.notifyDataSetChanged();
						} else {
							new MaterialDialog.Builder(mContext)
									.title(R.string.no_fb_friend)
									.content(R.string.invite_facebook_friends)
									.positiveText(R.string.invite)
									.negativeText(R.string.cancel)
									.callback(
											new MaterialDialog.ButtonCallback() {
												@Override
												public void onPositive(
														MaterialDialog dialog) {
													// The invite is offered only when canShow returns
													// true; otherwise the positive button does nothing.
													if (AppInviteDialog
															.canShow()) {
														AppInviteContent content = new AppInviteContent.Builder()
																.setApplinkUrl(
																		"https://app.example")
																.setPreviewImageUrl(
																		"https://app.example/images/logo.png")
																.build();
														AppInviteDialog
																.show(FindFacebookFriendsActivity.this,
																		content);
													}
												}

												@Override
												public void onNegative(
														MaterialDialog dialog) {
													dialog.dismiss();
												}
											}).show();
						}
					} else {
						SnackBarManager.showMultiLine(
								FindFacebookFriendsActivity.this,
								response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SnackBarManager.showMultiLine(FindFacebookFriendsActivity.this,
							R.string.connect_error);
				}
			}
		};
	}

	private Response.ErrorListener getRequestError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				loading.setVisibility(View.GONE);
				SnackBarManager.showMultiLine(FindFacebookFriendsActivity.this,
						R.string.connect_error);
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The User comes from the adapter through the parent view, so the position maps directly
		// onto the users list.
		User user = (User) parent.getItemAtPosition(position);
		OnClanObjectClick.toUserWall(this, user.userId, user.displayName, "");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels the network requests tagged with TAG so their responses no longer reach this
		// activity after it stops.
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
	}
}
