/*
 * Shows the signed-in user's avatar, name and follow counts above a menu of account actions, and
 * handles every tap on that menu. Views are looked up in onCreateView, initVariables sets up the
 * NetworkOperator, and loadData fetches the user. The response fills the header and stores the
 * User that the follower and following taps later read. One onClick dispatches by view id to
 * activities, web pages, mail choosers, an invite dialog, a shop dialog fragment or a logout
 * confirmation. A successful logout wipes local preferences, DAO data and the cache folder before
 * opening the login screen. EventBus registration runs from attach to detach, and detach also
 * cancels the Volley requests tagged with TAG.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.FindFriendsActivity;
import com.ralbetec.onclan.FriendListActivity;
import com.ralbetec.onclan.LoginActivity;
import com.ralbetec.onclan.NearbyGamesActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.SettingsActivity;
import com.ralbetec.onclan.commons.Constants;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.mqtt.OnClanNotificationManager;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;

import java.io.File;
import java.util.Calendar;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class MoreFragment extends BaseFragment implements View.OnClickListener {

    public static final String ARG_SCROLL_Y = "ARG_SCROLL_Y";
    /**
     * Used both as the log tag and as the Volley request tag for getUserInfo and logout; onDetach
     * cancels pending requests by this same tag, so both places must keep the same value.
     */
    private static final String TAG = MoreFragment.class.getSimpleName();

    /**
     * Assigned in initVariables; getUserInfo and the logout confirmation dereference it, so
     * initVariables must run before loadData or any logout tap.
     */
    private NetworkOperator networkOperator;

    private ScrollView scrollView;
    private PicassoImageView avatar;
    private RobotoTextView textName;
    private RobotoTextView textFollowings, textFollowers;
    private RobotoTextView textFindFriends, textNearby;
    private RobotoTextView textAppSettings, textAccountSettings, textTerms,
            textReport, textHelp, textAbout;
    private RobotoTextView textLogout;

    /**
     * Null until the first successful user-info response; the follower and following taps check
     * for null, so taps before loading finishes are ignored.
     */
    private User user;
    /**
     * Created only when logout is confirmed; both logout callbacks dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Request code passed to startActivityForResult for the Google invite and matched again in
     * onActivityResult.
     */
    private int REQUEST_INVITE = 69;

    /**
     * The given bundle becomes the fragment's arguments unchanged.
     */
    public static MoreFragment newInstance(Bundle extras) {
        MoreFragment fragment = new MoreFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration lets the @Subcriber methods below receive events; it is undone in onDetach.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_more, container, false);

        scrollView = (ScrollView) mParent.findViewById(R.id.scroller);

        avatar = (PicassoImageView) mParent.findViewById(R.id.avatar);
        // Only clickable here; the listener that opens the wall is attached after user info
        // arrives, so earlier taps do nothing.
        avatar.setClickable(true);

        textName = (RobotoTextView) mParent.findViewById(R.id.text_name);

        textFollowers = (RobotoTextView) mParent.findViewById(R.id.text_followers);
        textFollowings = (RobotoTextView) mParent.findViewById(R.id.text_followings);

        textFindFriends = (RobotoTextView) mParent.findViewById(R.id.text_find_friends);
        textNearby = (RobotoTextView) mParent.findViewById(R.id.text_nearby);

        // Invite and shop need only a click listener, so they stay local instead of being kept as
        // fields.
        RobotoTextView textInvite = (RobotoTextView) mParent.findViewById(R.id.text_invite);
        textInvite.setOnClickListener(this);

        RobotoTextView textShop = (RobotoTextView) mParent.findViewById(R.id.text_shop);
        textShop.setOnClickListener(this);

        textAppSettings = (RobotoTextView) mParent.findViewById(R.id.text_app_settings);
        textAccountSettings = (RobotoTextView) mParent.findViewById(R.id.text_account_settings);
        textTerms = (RobotoTextView) mParent.findViewById(R.id.text_terms);
        textReport = (RobotoTextView) mParent.findViewById(R.id.text_report);
        textHelp = (RobotoTextView) mParent.findViewById(R.id.text_help);
        textAbout = (RobotoTextView) mParent.findViewById(R.id.text_about);

        textLogout = (RobotoTextView) mParent.findViewById(R.id.text_logout);

        textFollowers.setOnClickListener(this);
        textFollowings.setOnClickListener(this);
        textFindFriends.setOnClickListener(this);
        textNearby.setOnClickListener(this);
        textAppSettings.setOnClickListener(this);
        textAccountSettings.setOnClickListener(this);
        textTerms.setOnClickListener(this);
        textReport.setOnClickListener(this);
        textHelp.setOnClickListener(this);
        textAbout.setOnClickListener(this);
        textLogout.setOnClickListener(this);

        TextView textVersion = (TextView) mParent.findViewById(R.id.text_version);
        // Joins the label, version name and version code; for example version "1.2" with code 15
        // gives the label, a space, then "1.2.15".
        textVersion.setText(getString(R.string.onclan_for_android) + " " + OnClanUtil.getAppVersion(mContext) + "." + OnClanUtil.getAppVersionCode(mContext));

        return mParent;
    }

    @Override
    public void initVariables() {
        networkOperator = NetworkOperator.getInstance().init(mContext);
    }

    /**
     * Fetches the profile for the "userId" stored in Prefs, or an empty id if none is stored, and
     * updates the header only when "status" is true and "errorCode" is 0. Any other response
     * leaves the header untouched. A missing key raises JSONException, which is printed and also
     * leaves the UI unchanged.
     */
    private void getUserInfo() {
        networkOperator.getUserInfo(TAG, Prefs.with(mContext).getString("userId", ""), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");

                    if (status && errorCode == 0) {
                        user = JsonUtil.parseUserInfo(jsonObject);

                        // Saved so the invite and report texts can read the name later from Prefs;
                        // once logout clears Prefs they fall back to an empty string.
                        Prefs.with(mContext).save("displayName", user.getDisplayName());

                        // Width and height both come from the more_avatar dimension, truncated to
                        // whole pixels by the int cast.
                        avatar.setImageNetwork(user.getAvatar(), user.getDisplayName(),
                                (int) getResources().getDimension(R.dimen.more_avatar),
                                (int) getResources().getDimension(R.dimen.more_avatar),
                                PicassoImageView.ImageShaped.CIRCLE);
                        textName.setText(user.getDisplayName());
                        textFollowings.setText(String.format(getString(R.string.following_count), user.getTotalFollowing()));
                        textFollowers.setText(String.format(getString(R.string.follower_count), user.getTotalFollower()));

                        // The listener is replaced on every successful refresh and reads the user
                        // field when tapped, so it always opens the latest loaded user's wall.
                        avatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                OnClanObjectClick.toUserWall(mContext, user.getUserId(), user.getDisplayName(), "");
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }

    @Override
    public void loadData() {
        // Only starts the request; the header is filled asynchronously when the response arrives.
        getUserInfo();
    }

    @Override
    public void onClick(View v) {
        // Views without a case here, such as the avatar with its own listener, fall through and do
        // nothing.
        switch (v.getId()) {
            case R.id.text_followings:
                // A count of zero blocks the list, so tapping "0 following" opens nothing; the
                // same rule applies to followers below.
                if (user != null && user.getTotalFollowing() > 0) {
                    Intent following = new Intent(mContext, FriendListActivity.class);
                    following.putExtra("userId", user.getUserId());
                    following.putExtra("type", "followings");
                    startActivity(following);
                }
                break;

            case R.id.text_followers:
                if (user != null && user.getTotalFollower() > 0) {
                    Intent follower = new Intent(mContext, FriendListActivity.class);
                    follower.putExtra("userId", user.getUserId());
                    follower.putExtra("type", "followers");
                    startActivity(follower);
                }
                break;

            case R.id.text_find_friends:
                Intent i = new Intent(mContext, FindFriendsActivity.class);
                startActivity(i);
                break;

            case R.id.text_nearby:
                Intent intent = new Intent(mContext, NearbyGamesActivity.class);
                startActivity(intent);
                break;

            case R.id.text_invite:
                // The invite chooser is inflated fresh on each tap, and its three buttons get
                // listeners before the dialog is shown. None of the buttons dismisses the dialog
                // itself.
                View view = LayoutInflater.from(mContext).inflate(R.layout.layout_invite_friends, null);
                RelativeLayout btnFacebook = (RelativeLayout) view.findViewById(R.id.btn_facebook);
                RelativeLayout btnGmail = (RelativeLayout) view.findViewById(R.id.btn_gmail);
                RelativeLayout btnGplus = (RelativeLayout) view.findViewById(R.id.btn_gplus);

                btnFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnClanUtil.sendAppEvent(mContext, "InviteFacebookFriends",
                                AppEventsLogger.newLogger(mContext));

                        // The SDK is initialised right before canShow; when canShow returns false
                        // the tap silently does nothing.
                        FacebookSdk.sdkInitialize(mContext);
                        if (AppInviteDialog.canShow()) {
                            AppInviteContent content = new AppInviteContent.Builder()
                                    .setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID")
                                    .setPreviewImageUrl("https://app.example/images/logo.png").build();
                            AppInviteDialog.show(getActivity(), content);
                        }
                    }
                });

                btnGmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnClanUtil.sendAppEvent(mContext, "InviteGmailUsers",
                                AppEventsLogger.newLogger(mContext));

                        try {
                            // The "message/rfc822" type limits the chooser to mail-capable apps.
                            // No recipient is set, so the user fills it in. If no app can handle
                            // it, ActivityNotFoundException is caught and a toast is shown.
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("message/rfc822");
                            i .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_use_onclan));
                            i .putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.invite_text),
                                    Prefs.with(mContext).getString("displayName", "")));
                            startActivity(Intent.createChooser(i, getString(R.string.mail_to)));
                        } catch (ActivityNotFoundException ex) {
                            ex.printStackTrace();
                            Toast.makeText(mContext, R.string.no_sender_app, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                btnGplus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The invite's result comes back through onActivityResult under
                        // REQUEST_INVITE.
                        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invite_use_onclan))
                                .setMessage(String.format(getString(R.string.invite_text),
                                        Prefs.with(mContext).getString("displayName", "")))
                                .setDeepLink(Uri.parse("https://app.example")).build();
                        startActivityForResult(intent, REQUEST_INVITE);
                    }
                });

                new MaterialDialog.Builder(mContext).title(R.string.invite)
                        .customView(view, false).show();
                break;

            case R.id.text_shop:
                // Any existing "shop" fragment is removed in the same transaction that shows the
                // new one, so repeated taps leave a single shop dialog; show commits the
                // transaction.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("shop");
                ShopFragment fragment = ShopFragment.newInstance();
                if (prev != null)
                    ft.remove(prev);
                fragment.show(ft, "shop");
                break;

            case R.id.text_app_settings:
                // The string goes to SettingsActivity as the "setting" extra.
                openSettings("AppSettings");
                break;

            case R.id.text_account_settings:
                openSettings("AccountSettings");
                break;

            case R.id.text_terms:
                openWeb("terms");
                break;

            case R.id.text_report:
                openReportEditor();
                break;

            case R.id.text_help:
                openWeb("help");
                break;

            case R.id.text_about:
                openWeb("about");
                break;

            case R.id.text_logout:
                // Confirming shows the progress dialog, then sends the logout request, then closes
                // the confirmation. The progress dialog is closed later by whichever logout
                // callback runs.
                new MaterialDialog.Builder(mContext).title(R.string.confirm_logout)
                        .content(R.string.logout_confirm).positiveText(R.string.logout).negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                progressDialog = new ProgressDialog(mContext);
                                progressDialog.setMessage(getString(R.string.logging_out));
                                progressDialog.show();
                                networkOperator.logout(TAG, logoutSuccess(), logoutError());
                                dialog.dismiss();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
                break;
        }
    }

    private void openSettings(String setting) {
        Intent intent = new Intent(mContext, SettingsActivity.class);
        intent.putExtra("setting", setting);
        // Started through mContext rather than the fragment, so no result is delivered back here.
        mContext.startActivity(intent);
    }

    private void openWeb(String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Only "help" and "terms" are matched; any other value, including an unexpected one, opens
        // the about page.
        if (type.equals("help"))
            intent.setData(Uri.parse("http://app.example/help.html"));
        else if (type.equals("terms"))
            intent.setData(Uri.parse("http://app.example/terms.html"));
        else
            intent.setData(Uri.parse("http://app.example/about.html"));
        mContext.startActivity(intent);
    }

    private void openReportEditor() {
        try {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so index 2 becomes 3. No field is zero-padded, so
            // minute 5 prints as "5" rather than "05".
            int month = c.get(Calendar.MONTH) + 1;
            int date = c.get(Calendar.DATE);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);
            String time = year + "-" + month + "-" + date + "  " + hour + ":" + minute + ":" + second;

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            // A fixed support recipient is preset here, unlike the invite mail, where the user
            // picks recipients.
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            i.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.report_error));
            // The format receives four values in order: display name, OS version, "version code"
            // separated by a space, and the time string built above.
            i.putExtra(Intent.EXTRA_TEXT, String.format(mContext.getString(R.string.report_text_format),
                    Prefs.with(mContext).getString("displayName", ""),
                    Constants.OS_VERSION, OnClanUtil.getAppVersion(mContext) + " " + OnClanUtil.getAppVersionCode(mContext), time));
            startActivity(Intent.createChooser(i, getString(R.string.mail_to)));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(mContext, R.string.no_sender_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a fresh listener on each call. It closes the progress dialog before parsing, so the
     * dialog goes away on every outcome, including a JSON error.
     */
    private Response.Listener<JSONObject> logoutSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                progressDialog.dismiss();
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");

                    // Local data is cleared first, then notifications are cleared, then
                    // LoginActivity starts and the host activity finishes, so the login screen
                    // never reads stale preferences.
                    if (status && errorCode == 0) {
                        deleteAllCacheAsync();

                        OnClanUtil.sendMessage(mContext, 5, null, null, null);
                        OnClanNotificationManager manager = new OnClanNotificationManager(mContext);
                        manager.clear();

                        Intent intent = new Intent(mContext, LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        // The server's "message" is shown; if that key is missing, JSONException
                        // is printed and nothing is shown.
                        SnackBarManager.showMultiLine(getActivity(), response.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Runs on the calling thread. It empties all Prefs entries, including userId and displayName,
     * clears the DAO store and deletes the cache directory whose path is CACHED_FOLDER formatted
     * with the package name.
     */
    private void deleteAllCacheAsync() {
        Prefs.with(mContext).clear();
        DaoManager.getInstance(mContext).clearAll();
        StorageUtil.deleteDirectory(new File(String.format(StorageUtil.CACHED_FOLDER, mContext.getPackageName())));
    }

    /**
     * Network failures print the error, close the progress dialog and show the generic
     * connection-error snackbar; local data is kept, so the user stays signed in.
     */
    private Response.ErrorListener logoutError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
                SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are passed only to super.
        if (requestCode == REQUEST_INVITE) {
            // RESULT_OK shows the sent notice; any other code, including cancellation, shows the
            // failure notice.
            if (resultCode == Activity.RESULT_OK) {
                // Get the invitation IDs of all sent messages
                AppInviteInvitation
                        .getInvitationIds(resultCode, data);
                new MaterialDialog.Builder(mContext).title(R.string.notice)
                        .content(R.string.invitation_send).positiveText(R.string.ok)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                            }
                        }).show();
            } else {
                new MaterialDialog.Builder(mContext).title(R.string.notice)
                        .content(R.string.invitation_send_fail).positiveText(R.string.ok)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                materialDialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    /**
     * Receives EventBus posts tagged "UpdateUserName" and changes only the label; the user field
     * and the stored displayName keep their old values.
     */
    @Subcriber(tag = "UpdateUserName")
    private void onUpdateUserName(String name) {
        textName.setText(name);
    }

    @Subcriber(tag = "UpdateUserAvatar")
    private void onUpdateUserAvatar(String event) {
        // The payload is ignored; the full profile is fetched again, which reloads the avatar
        // together with the name and counts.
        getUserInfo();
    }

    @Override
    public void onDetach() {
        // Requests from getUserInfo and logout still queued under TAG are cancelled before
        // EventBus unregisters this fragment.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }
}
