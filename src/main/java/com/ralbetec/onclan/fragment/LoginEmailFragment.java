/*
 * Provides the username-and-password sign-in form. The sign-in button checks that both fields are
 * non-empty, shows a progress dialog and sends the credentials through NetworkOperator tagged with
 * TAG; loginSuccess and loginError handle the reply. A successful reply saves the session to
 * Prefs, opens MainActivity, starts ChatService and broadcasts a check-user intent, then finishes
 * the host activity. initVariables must have run before the first click, since the click handler
 * uses the dialog and the network operator it creates.
 */
package com.ralbetec.onclan.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.MainActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.OnClanSession;
import com.ralbetec.onclan.mqtt.ChatService;
import com.ralbetec.onclan.network.NetworkOperator;
import com.gc.materialdesign.views.ButtonRectangle;
import com.rey.material.widget.EditText;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEmailFragment extends BaseFragment{
    private static final String TAG = LoginEmailFragment.class.getSimpleName();
    private EditText editUserName, editPassword;
    private NetworkOperator networkOperator;
    private ProgressDialog progressDialog;

    public static LoginEmailFragment newInstance() {
        LoginEmailFragment loginEmailFragment = new LoginEmailFragment();
        return loginEmailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_login_email, container, false);
        editPassword = (EditText) mParent.findViewById(R.id.edit_password);
        editUserName = (EditText) mParent.findViewById(R.id.edit_username);

        // Clears the field's error as soon as the user comes back to it.
        editUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editUserName.setError(null);
                }
            }
        });
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editPassword.setError(null);
                }
            }
        });
        ButtonRectangle btnLogin = (ButtonRectangle) mParent.findViewById(R.id.btn_signin);
        btnLogin.setRippleSpeed(50f);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is checked first, so only one error shows at a time. isEmpty
                // rejects only empty text, so whitespace passes.
                if (TextUtils.isEmpty(editUserName.getText().toString())) {
                    editUserName.setError(mContext.getString(R.string.user_name_must_greater_than));
                } else if (TextUtils.isEmpty(editPassword.getText().toString())) {
                    editPassword.setError(mContext.getString(R.string.password_must_greater_than));
                } else {
                    progressDialog.show();
                    // TAG marks the request so that onDetach can cancel it.
                    networkOperator.login(TAG, editUserName.getText().toString(), editPassword.getText().toString(),
                            loginSuccess(), loginError());
                }
            }
        });
        return mParent;
    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);
        // Built once and reused for every attempt; each reply listener dismisses it.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(mContext.getString(R.string.loading));
    }

    @Override
    public void loadData() {

    }

    private Response.Listener<JSONObject> loginSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed first, so the dialog closes on every path, including a parse failure.
                progressDialog.dismiss();
                try {
                    // getBoolean and getInt throw if their key is missing, which sends the reply
                    // to the catch block. errorCode is read even when status is false.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    // Both must hold: status true with a non-zero errorCode still counts as a
                    // failure.
                    if (status && errorCode == 0) {
                        OnClanSession onClanSession = JsonUtil.parseLogin(response);
                        // Saves the parsed session under these keys for later reads.
                        Prefs.with(mContext).save("userId", onClanSession.getUserId());
                        Prefs.with(mContext).save("userName", onClanSession.getUserName());
                        Prefs.with(mContext).save("accessToken", onClanSession.getAccessToken());
                        Prefs.with(mContext).save("expireDate", onClanSession.getExpireDate());

                        startActivity(new Intent(mContext, MainActivity.class));
                        Prefs.with(mContext).save("firstLogin", false);
                        startMQTTService();
                        // The broadcast carries the signed-in user id to any receiver of this
                        // action.
                        Intent checkUserIntent = new Intent("com.ralbetec.onclan.checkUser");
                        checkUserIntent.putExtra("userId", onClanSession.getUserId());
                        mContext.sendBroadcast(checkUserIntent);
                        getActivity().finish();
                    } else {
                        // The same server message goes on both fields, since this branch cannot
                        // tell which one was wrong.
                        editUserName.setError(response.getString("message"));
                        editPassword.setError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    // A malformed reply is logged and shown to the user as a generic error
                    // snackbar.
                    e.printStackTrace();
                    SnackBarManager.show(getActivity(), R.string.error);
                }
            }
        };
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the login request tagged with TAG, so its reply does not reach a detached
        // fragment.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
    }

    /**
     * Starts ChatService with the start action; the service is started from the context, not tied
     * to this fragment's view.
     */
    private void startMQTTService() {
        Intent intentMQTTService = new Intent(mContext, ChatService.class);
        intentMQTTService.setAction("com.ralbetec.onclan.ACTION_START");
        mContext.startService(intentMQTTService);
    }

    private Response.ErrorListener loginError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server failure the fields are left as typed so the user can
                // retry.
                progressDialog.dismiss();
                error.printStackTrace();
                SnackBarManager.show(getActivity(), R.string.error);
            }
        };
    }
}
