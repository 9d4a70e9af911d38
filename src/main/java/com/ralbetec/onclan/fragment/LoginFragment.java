/*
 * Runs the login screen: a three-page swipeable intro, plus sign-in through Facebook, through a
 * Google account picked from the device, by email, or through registration. Both social paths end
 * the same way. An OAuth token and a small user object (name, optional email, avatar, token) go to
 * the backend login through NetworkOperator, with callbacks built by loginSuccess and loginError.
 * A successful login saves the session and then either returns the access token to the calling
 * activity or opens MainActivity and starts the chat service. Facebook results arrive over the
 * event bus, so the registration in onAttach comes before any login, and onDetach undoes it and
 * cancels requests tagged with TAG.
 */
package com.ralbetec.onclan.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralbetec.onclan.LoginActivity;
import com.ralbetec.onclan.MainActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.model.OnClanSession;
import com.ralbetec.onclan.mqtt.ChatService;
import com.ralbetec.onclan.network.NetworkOperator;
import com.balysv.materialripple.MaterialRippleLayout;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.rey.material.widget.SnackBar;

import java.io.IOException;
import java.util.Arrays;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;
import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class LoginFragment extends BaseFragment {

    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * OAuth scope passed to AccountManager.getAuthToken both on the first request and on the retry
     * after consent, so both calls ask for the same access.
     */
    private static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";

    /**
     * Set by the caller through newInstance. When true, a successful login hands the access token
     * back as the activity result instead of opening the main screen.
     */
    private boolean isFromSDK = false;

    private AppEventsLogger appEventsLogger;

    private CallbackManager callbackManager;
    /**
     * Holds the token from the latest Facebook success. It is set before the Graph request starts,
     * so the asynchronous callback reads the same value.
     */
    private String fbToken = "";
    private NetworkOperator networkOperator;

    private MaterialRippleLayout btnLoginFacebook;
    private MaterialRippleLayout btnLoginGoogle;
    private MaterialRippleLayout btnRegister;
    private MaterialRippleLayout btnLoginEmail;

    /**
     * One dialog shared by both social flows. It is shown when a token or Graph request starts and
     * dismissed on the success, backend-error and cancel paths below.
     */
    private ProgressDialog mConnectionProgressDialog;
    private AccountManager mAccountManager;
    /**
     * The Google account picked in the dialog, kept so onActivityResult can repeat the token
     * request for the same account once consent is granted.
     */
    private Account googleAccount;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration lets onReceiveLogin receive activity results forwarded by the host. It is
        // paired with the unregister call in onDetach.
        EventBus.getDefault().register(this);
    }

    /**
     * Stores the flag in the arguments bundle under "fromSDK", where initVariables reads it back.
     * A fragment built with the plain constructor has no arguments bundle for that read.
     */
    public static LoginFragment newInstance(boolean isFromSDK) {
        LoginFragment fragment = new LoginFragment();
        Bundle data = new Bundle();
        data.putBoolean("fromSDK", isFromSDK);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_login, container, false);

        // The Facebook SDK is initialised here, before LoginManager and AppEventsLogger are used
        // below.
        FacebookSdk.sdkInitialize(mContext);
        // Every network call in this fragment goes through this singleton, so it is initialised
        // before any button can be pressed.
        networkOperator = NetworkOperator.getInstance().init(mContext);

        mConnectionProgressDialog = new ProgressDialog(mContext);
        mConnectionProgressDialog.setMessage(getString(R.string.loading));
        appEventsLogger = AppEventsLogger.newLogger(mContext);

        ViewFlow viewFlow = (ViewFlow) mParent.findViewById(R.id.viewflow);
        viewFlow.setAdapter(new ViewFlowAdapter());
        CircleFlowIndicator indic = (CircleFlowIndicator) mParent.findViewById(R.id.viewflowindic);
        viewFlow.setFlowIndicator(indic);

        btnLoginFacebook = (MaterialRippleLayout) mParent.findViewById(R.id.ripple_login_fb);
        btnLoginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClanUtil.sendAppEvent(mContext, "LoginFacebook", appEventsLogger);
                // Starts Facebook login with these read permissions. The result comes back through
                // callbackManager, fed by onReceiveLogin, to the callback registered further down.
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "user_friends", "email"));
            }
        });

        btnLoginGoogle = (MaterialRippleLayout) mParent.findViewById(R.id.ripple_login_google);
        btnLoginGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClanUtil.sendAppEvent(mContext, "LoginGoogle", appEventsLogger);
                mAccountManager = AccountManager.get(mContext);

                // accs and accounts are parallel arrays, so the dialog index picks both the name
                // shown and the Account used. For example, tapping the second name gives which = 1
                // and accs[1].
                final Account[] accs = OnClanUtil.getAccounts(mAccountManager);
                final String[] accounts = OnClanUtil.getAccountNames(accs);
                AlertDialogManager.showItemsDialog(mContext, mContext.getString(R.string.choose_google_account), accounts,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog stays up until OnTokenAcquired, onActivityResult or a
                                // backend callback closes it.
                                mConnectionProgressDialog.show();
                                Bundle options = new Bundle();
                                googleAccount = accs[which];
                                // The Handler is created on the UI thread, so OnTokenAcquired runs
                                // there and can touch views and the dialog.
                                mAccountManager.getAuthToken(accs[which],
                                        GOOGLE_SCOPE,            // Auth scope
                                        options,                        // Authenticator-specific options
                                        getActivity(),
                                        new OnTokenAcquired(),          // Receives the token or a launch intent
                                        new Handler());
                            }
                        });
            }
        });

        btnRegister = (MaterialRippleLayout) mParent.findViewById(R.id.ripple_signup);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClanUtil.sendAppEvent(mContext, "Register", appEventsLogger);
                // Plain registration passes no user info and an empty login type, unlike the
                // social registration offered in loginSuccess.
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, Register1Fragment.newInstance(null, ""))
                        .addToBackStack(null)
                        .commit();
            }
        });

        btnLoginEmail = (MaterialRippleLayout) mParent.findViewById(R.id.ripple_signin);
        btnLoginEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnClanUtil.sendAppEvent(mContext, "LoginRalbetec", appEventsLogger);
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, LoginEmailFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Register Facebook Callback
        callbackManager = CallbackManager.Factory.create();
        // Registered on the LoginManager singleton each time the view is created, with this
        // fragment's callbackManager as the receiver.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                fbToken = loginResult.getAccessToken().getToken();
                Log.d(TAG, "Facebook token received");

                // Shown only after Facebook returns a token. The Graph profile request that
                // follows can take a while.
                mConnectionProgressDialog.show();
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // A null object means the Graph request produced no profile, so
                                // the flow stops with a connection error instead of calling the
                                // backend.
                                if (object == null) {
                                    mConnectionProgressDialog.dismiss();
                                    SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
                                    return;
                                }
                                Log.d(TAG, object.toString());
                                JSONObject userObj = new JSONObject();
                                try {
                                    // Name is read unconditionally, while email and picture are
                                    // optional because the user may decline them. The avatar URL
                                    // sits nested under picture.data.url.
                                    userObj.put("name", object.getString("name"));
                                    if (object.has("email"))
                                        userObj.put("email", object.getString("email"));
                                    if (object.has("picture")) {
                                        userObj.put("avatar", object.getJSONObject("picture").getJSONObject("data").getString("url"));
                                    }
                                    userObj.put("token", fbToken);

                                    // The backend receives only the token. userObj rides along
                                    // into loginSuccess so registration can be prefilled if the
                                    // backend does not know the user.
                                    networkOperator.loginFacebook(TAG,
                                            fbToken,
                                            loginSuccess(fbToken, userObj, "facebook"),
                                            loginError("facebook"));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Graph returns only the fields listed here, so email and picture are missing
                // unless requested.
                parameters.putString("fields", "id,name,link,email,picture");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                e.printStackTrace();
            }
        });

        return mParent;
    }

    @Override
    public void initVariables() {
        // Reads the flag stored by newInstance. Without it, the success path defaults to opening
        // MainActivity.
        isFromSDK = getArguments().getBoolean("fromSDK");
    }

    @Override
    public void loadData() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 18 is Google's consent screen: once access is granted, the token is asked for
        // again; otherwise the login stops.
        if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                mAccountManager.getAuthToken(googleAccount, GOOGLE_SCOPE, new Bundle(), getActivity(),
                        new OnTokenAcquired(), new Handler());
            } else {
                mConnectionProgressDialog.dismiss();
            }
        }
    }

    @Subcriber(tag = "Login")
    private void onReceiveLogin(LoginActivity.ActivityResultEvent activityResult) {
        // LoginActivity re-posts its activity results under the tag "Login". They go into
        // Facebook's CallbackManager, which then calls the FacebookCallback registered in
        // onCreateView.
        callbackManager.onActivityResult(activityResult.getRequestCode(), activityResult.getResultCode(), activityResult.getIntent());
    }

    /**
     * Builds the listener for the backend login reply. It captures the token, profile and provider
     * so the "needs registration" branch can prefill Register1Fragment.
     */
    private Response.Listener<JSONObject> loginSuccess(final String accessToken, final JSONObject userInfo, final String loginType) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jObj) {
                try {
                    boolean status = jObj.getBoolean("status");
                    int errCode = jObj.getInt("errorCode");
                    Log.d(TAG, "Login response status " + status + ", errorCode " + errCode);

                    // Success needs both status true and errorCode 0. A reply missing either key
                    // throws JSONException, and the catch below only closes the dialog.
                    if (status && errCode == 0) {
                        final OnClanSession session = JsonUtil.parseLogin(jObj);
                        // Session fields are stored in preferences under these keys. The user id
                        // is also written to u.dat in the cache folder.
                        Prefs.with(mContext).save("userId", session.getUserId());
                        Prefs.with(mContext).save("userName", session.getUserName());
                        Prefs.with(mContext).save("accessToken", session.getAccessToken());
                        Prefs.with(mContext).save("expireDate", session.getExpireDate());

                        StorageUtil.writeToFile(mContext, StorageUtil.CACHED_FOLDER, session.getUserId(), "u.dat");

                        mConnectionProgressDialog.dismiss();
                        // In SDK mode the result intent carries only the access token.
                        // MainActivity is not opened, the chat service is not started and
                        // firstLogin is left unchanged.
                        if (isFromSDK) {
                            Intent result = new Intent();
                            result.putExtra("accessToken", session.getAccessToken());
                            getActivity().setResult(Activity.RESULT_OK, result);
                        } else {
                            startActivity(new Intent(mContext, MainActivity.class));
                            // firstLogin is cleared only on the normal app path, after
                            // MainActivity has been launched.
                            Prefs.with(mContext).save("firstLogin", false);
                            startMQTTService();
                        }
                        /**
                         * Notify check user
                         */
                        Intent notice = new Intent("com.ralbetec.onclan.checkUser");
                        // The user id is broadcast in both modes, just before the host activity
                        // finishes.
                        notice.putExtra("userId", session.getUserId());
                        mContext.sendBroadcast(notice);
                        getActivity().finish();
                    } else {
                        mConnectionProgressDialog.dismiss();
                        // Error code 15 with a token offers registration, but only for Google or
                        // Facebook with a profile. Other combinations with code 15 and a token
                        // show nothing. A code-15 reply with an empty token, or any other code
                        // such as 3, falls to the backend message.
                        if (errCode == 15 && !TextUtils.isEmpty(accessToken)) {
                            if ((userInfo != null) && (loginType.equals("google") || loginType.equals("facebook"))) {
                                new MaterialDialog.Builder(mContext)
                                        .title(R.string.notice)
                                        .content(R.string.need_register)
                                        .positiveText(R.string.ok)
                                        .negativeText(R.string.cancel)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                // The captured profile and provider prefill
                                                // registration, and the back stack entry lets the
                                                // user return here.
                                                getFragmentManager()
                                                        .beginTransaction()
                                                        .replace(R.id.container, Register1Fragment.newInstance(userInfo, loginType))
                                                        .addToBackStack(null)
                                                        .commit();
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void onNegative(MaterialDialog dialog) {
                                                dialog.dismiss();
                                                // Declining registration finishes the host activity
                                                // rather than returning to the login buttons.
                                                getActivity().finish();
                                            }
                                        })
                                        .show();
                            }
                        } else {
                            // The backend's own text is shown. A reply without "message" ends in
                            // the JSONException catch.
                            SnackBarManager.showMultiLine(getActivity(), jObj.getString("message"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mConnectionProgressDialog.dismiss();
                }
            }
        };
    }

    /**
     * Only reached on the normal app path, after MainActivity has been launched.
     */
    private void startMQTTService() {
        Intent intent = new Intent(mContext, ChatService.class);
        mContext.startService(intent);
    }

    /**
     * One error listener is shared by the Facebook and Google backend logins. It closes the dialog
     * and shows the generic connection error.
     */
    private Response.ErrorListener loginError(final String type) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (TextUtils.equals(type, "facebook")) {
                }
                error.printStackTrace();
                mConnectionProgressDialog.dismiss();
                SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
            }
        };
    }

    /**
     * Feeds the intro ViewFlow a fixed three pages. Position serves as both item and id, and
     * CircleFlowIndicator shows which page is current.
     */
    private class ViewFlowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // ViewHolder keeps the child views in the view's tag, so a recycled page skips
            // findViewById and only has its content reset below.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.viewflow_item, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.textView1 = (TextView) convertView.findViewById(R.id.text1);
                holder.textView2 = (TextView) convertView.findViewById(R.id.text2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every recycled view is overwritten for positions 0 to 2, which covers all positions
            // getCount allows.
            switch (position) {
                case 0:
                    holder.image.setBackgroundResource(R.drawable.ic_login_1);
                    holder.textView1.setText(R.string.login_text_1);
                    holder.textView2.setText(R.string.login_desc_1);
                    break;

                case 1:
                    holder.image.setBackgroundResource(R.drawable.ic_login_2);
                    holder.textView1.setText(R.string.login_text_2);
                    holder.textView2.setText(R.string.login_desc_2);
                    break;

                case 2:
                    holder.image.setBackgroundResource(R.drawable.ic_login_3);
                    holder.textView1.setText(R.string.login_text_3);
                    holder.textView2.setText(R.string.login_desc_3);
                    break;

            }

            return convertView;
        }
    }

    private class ViewHolder {
        ImageView image;
        TextView textView1;
        TextView textView2;
    }

    /**
     * Handles the Google userinfo reply by building the same user object shape as the Facebook
     * path. Here picture is a plain URL string, not a nested object. It then logs in to the
     * backend with the Google token.
     */
    private Response.Listener<JSONObject> callGoogleApiSuccess(final String googleToken) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                Log.d(TAG, object.toString());

                JSONObject userObj = new JSONObject();
                try {
                    // A missing name throws JSONException, so the backend login is not attempted
                    // for that reply.
                    userObj.put("name", object.getString("name"));
                    if (object.has("email"))
                        userObj.put("email", object.getString("email"));
                    if (object.has("picture")) {
                        userObj.put("avatar", object.getString("picture"));
                    }
                    userObj.put("token", googleToken);

                    Log.d(TAG, "Login google");
                    networkOperator.loginGoogle(TAG,
                            googleToken,
                            loginSuccess(googleToken, userObj, "google"),
                            loginError("google"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * The userinfo request failed before any backend call. The dialog closes and a single-line
     * snackbar reports the error.
     */
    private Response.ErrorListener callGoogleApiFail() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mConnectionProgressDialog.dismiss();
                SnackBar.make(mContext)
                        .text(R.string.connect_error)
                        .show();
            }
        };
    }

    /**
     * Receives the AccountManager result and follows one of two paths. A consent intent is
     * launched, or the token is used to fetch the Google profile.
     */
    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            // Get the result of the operation from the AccountManagerFuture.
            Bundle bundle = null;
            try {
                // The callback runs after the operation completes, so getResult returns at once or
                // throws one of the three exceptions caught below.
                bundle = result.getResult();

                Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (launch != null) {
                    // Request code 18 matches the check in onActivityResult, which repeats
                    // getAuthToken for googleAccount after consent.
                    startActivityForResult(launch, 18);
                } else {
                    // The token is a named value in the bundle. The name of the value
                    // is stored in the constant AccountManager.KEY_AUTHTOKEN.
                    String token = result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    // The OAuth token is sent as a query parameter to the userinfo endpoint, whose
                    // address is a setting. The same token is then passed on for the backend login.
                    JsonObjectRequest getGoogleData = new JsonObjectRequest(Request.Method.GET,
                            Prefs.with(mContext).getString("googleUserInfoUrl", getString(R.string.google_userinfo_url)) + "?access_token=" + token,
                            (JSONObject) null,
                            callGoogleApiSuccess(token),
                            callGoogleApiFail()
                    );
                    // Queued on the application-wide Volley queue. Its reply enters
                    // callGoogleApiSuccess, which starts the backend login.
                    OnClanApplication.getInstance().addToRequestQueue(getGoogleData);
                }

            } catch (OperationCanceledException e) {
                // A cancelled token request closes the dialog silently, while the two failures
                // below also show a connection error.
                e.printStackTrace();
                mConnectionProgressDialog.dismiss();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
                mConnectionProgressDialog.dismiss();
                SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
            } catch (IOException e) {
                e.printStackTrace();
                mConnectionProgressDialog.dismiss();
                SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
            }
        }
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        // Cancels pending requests tagged TAG, the tag passed to both backend login calls, so
        // their callbacks do not reach a detached fragment.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        super.onDetach();
    }
}
