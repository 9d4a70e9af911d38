/*
 * Runs the first sign-up step. It collects a username, email and password, checks them locally,
 * then sends one of three registration requests. On success it stores the session and moves on to
 * Register2Fragment. newInstance packs the login type and an optional JSON profile into the
 * arguments. initVariables unpacks them into the token, email and a suggested username, which
 * onCreateView then pre-fills. The Next handler picks the request from whether the profile gave an
 * email and from loginType, and both response listeners dismiss the progress dialog that handler
 * creates.
 */
package com.ralbetec.onclan.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.OnClanSession;
import com.ralbetec.onclan.network.NetworkOperator;
import com.facebook.appevents.AppEventsLogger;
import com.gc.materialdesign.views.ButtonRectangle;
import com.rey.material.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class Register1Fragment extends BaseFragment {

    private static final String TAG = Register1Fragment.class.getSimpleName();
    private EditText editUserName, editEmail, editPassword, editConfirmPassword;
    private NetworkOperator networkOperator;
    /**
     * loginType comes from the arguments; token comes from the profile's "token" key and is sent
     * only with the facebook and google requests.
     */
    private String loginType, token;
    /**
     * The parsed profile, kept so the success listener can forward it unchanged to
     * Register2Fragment.
     */
    private JSONObject object;
    /**
     * username stays null when no profile was given, so the username field is left blank; email is
     * null without a profile and "" when the profile lacks an email, and both count as empty
     * below.
     */
    private String username = null, email;
    /**
     * Created anew on each valid Next click and dismissed by whichever listener the request calls
     * back.
     */
    private ProgressDialog progressDialog;
    private AppEventsLogger appEventsLogger;

    /**
     * loginType is stored even when null; userInfo is only put when object is non-null, so
     * initVariables can tell a plain sign-up from a provider one by its absence.
     */
    public static Register1Fragment newInstance(JSONObject object, String loginType) {
        Register1Fragment fragment = new Register1Fragment();
        Bundle bundle = new Bundle();
        bundle.putString("loginType", loginType);
        if (object != null) {
            bundle.putString("userInfo", object.toString());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_register1, container, false);

        editUserName = (EditText) mParent.findViewById(R.id.edit_username);
        editEmail = (EditText) mParent.findViewById(R.id.edit_email);

        // Relies on initVariables having filled email already: a provider-supplied email is shown
        // and locked so the user cannot change it, otherwise the field is editable.
        if (!TextUtils.isEmpty(email)) {
            editEmail.setText(email);
            editEmail.setEnabled(false);
        } else {
            editEmail.setEnabled(true);
        }
        editPassword = (EditText) mParent.findViewById(R.id.edit_password);
        editConfirmPassword = (EditText) mParent.findViewById(R.id.edit_confirm_password);

        if (username != null) {
            editUserName.setText(username);
        }

        // Each field's error marker is cleared as soon as it regains focus, so a stale message
        // from the last Next click does not linger while the user edits.
        editEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editEmail.setError(null);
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

        editConfirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editConfirmPassword.setError(null);
                }
            }
        });

        editUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editUserName.setError(null);
                }
            }
        });

        ButtonRectangle btnNext = (ButtonRectangle) mParent.findViewById(R.id.btn_next);
        btnNext.setRippleSpeed(48f);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and only the first failure is flagged: for username "ab"
                // (length 2) only the username error shows and the other fields are not checked
                // until it is fixed.
                if (editUserName.getText().toString().length() < 3) {
                    editUserName.setError(mContext.getString(R.string.user_name_must_greater_than));
                } else if (TextUtils.isEmpty(editEmail.getText().toString())) {
                    editEmail.setError(mContext.getString(R.string.email_not_empty));
                } else if (editPassword.getText().toString().length() < 6) {
                    editPassword.setError(mContext.getString(R.string.password_must_greater_than));
                } else if (editConfirmPassword.getText().toString().length() < 6) {
                    editConfirmPassword.setError(mContext.getString(R.string.password_must_greater_than));
                } else if (!TextUtils.equals(editPassword.getText().toString(), editConfirmPassword.getText().toString())) {
                    editConfirmPassword.setError(mContext.getString(R.string.confirm_password_not_match));
                } else {
                    Pattern p = Pattern.compile("^([a-zA-Z0-9_\\-\\.\\+]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$");
                    Matcher m = p.matcher(editEmail.getText().toString());

                    if (!m.matches()) {
                        editEmail.setError(mContext.getString(R.string.email_format_error));
                    } else {
                        progressDialog = new ProgressDialog(mContext);
                        progressDialog.setMessage(mContext.getString(R.string.registering));
                        progressDialog.show();
                        // An empty email means the user typed it in, so the plain register request
                        // is used regardless of loginType.
                        if (TextUtils.isEmpty(email)) {
                            networkOperator.register(TAG, editUserName.getText().toString(),
                                    editPassword.getText().toString(),
                                    editEmail.getText().toString(),
                                    registerSuccess(), registerFail());
                        } else {
                            // With a provider email, only the exact values "facebook" and "google"
                            // choose a provider request; the Facebook call also sends the email,
                            // the Google call does not.
                            if (loginType != null && !TextUtils.isEmpty(loginType)) {
                                if (loginType.equals("facebook")) {
                                    OnClanUtil.sendAppEvent(mContext, "RegisterFacebook", appEventsLogger);
                                    // register for facebook
                                    networkOperator.registerFacebook(TAG,
                                            token,
                                            editEmail.getText().toString(),
                                            editUserName.getText().toString(),
                                            editPassword.getText().toString(),
                                            registerSuccess(),
                                            registerFail());
                                } else if (loginType.equals("google")) {
                                    OnClanUtil.sendAppEvent(mContext, "RegisterGoogle", appEventsLogger);
                                    // register for google
                                    networkOperator.registerGoogle(TAG,
                                            token,
                                            editUserName.getText().toString(),
                                            editPassword.getText().toString(),
                                            registerSuccess(),
                                            registerFail());
                                }
                            } else {
                                // Reached when the profile supplied an email but no login type was
                                // given, so a plain registration is sent with that email.
                                OnClanUtil.sendAppEvent(mContext, "Register", appEventsLogger);
                                networkOperator.register(TAG,
                                        editUserName.getText().toString(),
                                        editPassword.getText().toString(),
                                        editEmail.getText().toString(),
                                        registerSuccess(), registerFail());
                            }
                        }
                    }
                }
            }
        });
        return mParent;
    }

    @Override
    public void initVariables() {
        // Fills the fields that onCreateView and the Next handler read, so it must run before the
        // view is built.
        appEventsLogger = AppEventsLogger.newLogger(mContext);
        networkOperator = NetworkOperator.getInstance().init(mContext);
        loginType = getArguments().getString("loginType");
        String userInfo = getArguments().getString("userInfo");
        try {
            if (userInfo != null) {
                object = new JSONObject(userInfo);
                // token and name are required: if "name" is missing, getString throws after object
                // and token are set, leaving email null and username null, so the form starts
                // blank.
                token = object.getString("token");
                String name = object.getString("name");
                if (object.has("email")) {
                    email = object.getString("email");
                } else {
                    email = "";
                }
                // Builds a username suggestion by deleting all whitespace and lowercasing, e.g.
                // "John Smith" becomes "johnsmith".
                username = name.replaceAll("\\s", "").toLowerCase();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadData() {

    }

    /**
     * Builds a fresh listener per request. Success needs status true and errorCode 0, and then the
     * four session values are saved to Prefs, where the next step reads userId and accessToken. A
     * response missing message, status or errorCode throws a JSONException, which is only printed
     * after the dialog is dismissed.
     */
    private Response.Listener<JSONObject> registerSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                Log.d(TAG, json.toString());
                progressDialog.dismiss();
                try {
                    String message = json.getString("message");
                    boolean status = json.getBoolean("status");
                    int errorCode = json.getInt("errorCode");

                    if (status && errorCode == 0) {
                        OnClanSession session = JsonUtil.parseLogin(json);
                        Prefs.with(mContext).save("userId", session.getUserId());
                        Prefs.with(mContext).save("userName", session.getUserName());
                        Prefs.with(mContext).save("accessToken", session.getAccessToken());
                        Prefs.with(mContext).save("expireDate", session.getExpireDate());

                        // The screen is replaced but pushed on the back stack, so going back
                        // returns to this form.
                        getFragmentManager().beginTransaction()
                                .replace(R.id.container, Register2Fragment.newInstance(object))
                                .addToBackStack(null)
                                .commit();
                    } else {
                        SnackBarManager.showMultiLine(getActivity(), message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Any Volley error, network or server, gets the same generic connection message.
     */
    private Response.ErrorListener registerFail() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
            }
        };
    }


}
