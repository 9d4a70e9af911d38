/*
 * Shows and edits the signed-in user's account details. The view starts with the form hidden
 * behind a spinner. loadData fetches the user record for the stored "userId" preference, and its
 * success listener parses the record and fills the fields. Gender and birthday are picked through
 * dialogs that update the gender and pYear/pMonth/pDay fields. The save button sends display name,
 * birthday text, gender and phone in one update request. Every request is tagged with TAG, so
 * onDetach can cancel whatever is still pending.
 */
package com.ralbetec.onclan.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.gc.materialdesign.views.ButtonRectangle;
import com.rey.material.widget.ProgressView;

import java.util.Calendar;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick handles all five clickable views and tells them apart by view id.
 */
public class AccountSettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Serves both as the log tag and as the request tag; the cancellation in onDetach matches
     * requests by this value.
     */
    private static final String TAG = AccountSettingsFragment.class.getSimpleName();

    private ProgressView loading;
    private LinearLayout content;
    private PicassoImageView avatar;
    private TextView editGender;
    private TextView editDateOfBirth;
    private EditText editUserName;
    private EditText editEmail;
    private EditText editPhone;
    private EditText editDisplayName;

    private User user;
    private NetworkOperator networkOperator;

    /**
     * A new dialog is created on each save click, and both update listeners dismiss it.
     */
    private ProgressDialog dialog;
    /**
     * Holds the value sent to the server ("male", "female" or "other"), separate from the
     * localized text shown in editGender. It starts as whatever the loaded record held.
     */
    private String gender;

    /**
     * Date last shown in the picker, with a zero-based month as Calendar uses. It starts at today
     * and changes on each pick, so the picker reopens on the last chosen date.
     */
    private int pYear;
    private int pMonth;
    private int pDay;

    public static AccountSettingsFragment newInstance() {
        AccountSettingsFragment fragment = new AccountSettingsFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the layout's root are not applied
        // from container.
        mParent = inflater.inflate(R.layout.fragment_account_info, null);
        loading = (ProgressView) mParent.findViewById(R.id.loading);
        content = (LinearLayout) mParent.findViewById(R.id.content_container);
        avatar = (PicassoImageView) mParent.findViewById(R.id.avatar);
        editUserName = (EditText) mParent.findViewById(R.id.text_username);
        editEmail = (EditText) mParent.findViewById(R.id.text_email);
        editPhone = (EditText) mParent.findViewById(R.id.text_phone);
        editDisplayName = (EditText) mParent.findViewById(R.id.text_display_name);
        editGender = (TextView) mParent.findViewById(R.id.text_gender);
        editDateOfBirth = (TextView) mParent.findViewById(R.id.text_birthday);
        TextView btnChangePassword = (TextView) mParent.findViewById(R.id.btn_change_password);
        TextView btnManageAliases = (TextView) mParent.findViewById(R.id.btn_manage_aliases);
        ButtonRectangle btnSave = (ButtonRectangle) mParent.findViewById(R.id.btn_save);
        btnSave.setRippleSpeed(48f);
        btnChangePassword.setOnClickListener(this);
        btnManageAliases.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        editGender.setOnClickListener(this);
        editDateOfBirth.setOnClickListener(this);
        // The form stays hidden until the user-info success listener swaps these two visibilities.
        content.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);

        return mParent;
    }

    @Override
    public void initVariables() {
        setHasOptionsMenu(true);
        // loadData calls networkOperator, so this setup must run before it.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        Calendar calendar = Calendar.getInstance();
        pYear = calendar.get(Calendar.YEAR);
        pMonth = calendar.get(Calendar.MONTH);
        pDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public void loadData() {
        // If no id was saved, the request is sent with an empty user id.
        networkOperator.getUserInfo(TAG, Prefs.with(mContext).getString("userId", ""), getUserInfoSuccess(), getUserInfoError());
    }

    private Response.ErrorListener getUserInfoError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a message is shown here, so the spinner stays visible and the form stays
                // hidden.
                SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
            }
        };
    }

    private Response.Listener<JSONObject> getUserInfoSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Visibility is switched before parsing, so the form appears even when the server
                // reports a failure or the JSON is malformed, just left unfilled.
                loading.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);

                try {
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");
                    // Both checks must pass. For example, status true with errorCode 3 shows the
                    // server's message instead of the data.
                    if (status && errorCode == 0) {
                        user = JsonUtil.parseAccountInfo(jsonObject);
                        showUserInfo();
                    }
                    else {
                        SnackBarManager.showMultiLine(getActivity(), jsonObject.getString("message"));
                    }
                }
                catch (JSONException e) {
                    // A parse failure is only printed; the user sees an empty form with no
                    // message.
                    e.printStackTrace();
                }
            }
        };
    }

    private void showUserInfo() {
        // The avatar is drawn as a circle whose width and height both equal the action bar size
        // dimension.
        avatar.setImageNetwork(user.getAvatar(), user.getDisplayName(),
                (int) getResources().getDimension(R.dimen.action_bar_size_material_theme),
                (int) getResources().getDimension(R.dimen.action_bar_size_material_theme),
                PicassoImageView.ImageShaped.CIRCLE);
        // Copying the stored gender means a save without reopening the picker resends the loaded
        // value.
        gender = user.gender;
        editUserName.setText(user.username);
        editEmail.setText(user.email);
        // Phone, gender and birthday are set only when non-empty, so the layout's default text
        // remains otherwise.
        if (!TextUtils.isEmpty(user.phone)) {
            editPhone.setText(user.phone);
        }
        editDisplayName.setText(user.displayName);
        if (!TextUtils.isEmpty(user.gender)) {
            // Shows the raw stored value, whereas the picker shows the localized label.
            editGender.setText(user.gender);
        }
        if (!TextUtils.isEmpty(user.birthday)) {
            editDateOfBirth.setText(user.birthday);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_birthday:
                DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        pYear = year;
                        pMonth = monthOfYear;
                        pDay = dayOfMonth;

                        // The picker's month is zero-based. Picking 5 January 2000 arrives as
                        // (2000, 0, 5) and is formatted with (2000, 1, 5).
                        editDateOfBirth.setText(String.format(getString(R.string.date_of_birth_format), year, monthOfYear + 1, dayOfMonth));
                    }
                }, pYear, pMonth , pDay);
                datePickerDialog.show();
                break;
            case R.id.text_gender:
                // The value of which follows the array order: 0 is male, 1 is female, 2 is others.
                AlertDialogManager.showItemsDialog(mContext, "",
                        new String[] {
                                getString(R.string.male),
                                getString(R.string.female),
                                getString(R.string.others)
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case 0:
                                        gender = "male";
                                        editGender.setText(R.string.male);
                                        break;
                                    case 1:
                                        gender = "female";
                                        editGender.setText(R.string.female);
                                        break;
                                    case 2:
                                        gender = "other";
                                        editGender.setText(R.string.others);
                                        break;
                                }
                            }
                        });
                break;
            case R.id.btn_manage_aliases:
                Bundle bundle = new Bundle();
                // The aliases screen is opened with alias creation turned off.
                bundle.putBoolean("canCreateAlias", false);
                Fragment fragment = ManageAliasesFragment.newInstance(bundle);
                doFragmentTransaction(fragment);
                break;
            case R.id.btn_save:
                dialog = new ProgressDialog(mContext);
                dialog.setMessage(getString(R.string.updating));
                dialog.show();
                // Only display name, the birthday text as displayed, gender and phone carry
                // values. The other arguments are empty strings, and edits to the username and
                // email fields are not sent.
                networkOperator.updateUserInfo(TAG, Prefs.with(mContext).getString("userId", ""),
                        "", "", editDisplayName.getText().toString(), editDateOfBirth.getText().toString(),
                        gender, "", editPhone.getText().toString(), "", "", "", updateUserSuccess(), updateUserError());
                break;
        }
    }

    /**
     * Replaces the container's fragment and adds the change to the back stack, so Back returns to
     * this screen.
     */
    private void doFragmentTransaction(Fragment fragment) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private Response.ErrorListener updateUserError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The progress dialog is closed before the error message appears.
                dialog.dismiss();
                SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
            }
        };
    }

    private Response.Listener<JSONObject> updateUserSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Logs the raw response before any fields are read from it.
                Log.d(TAG, jsonObject.toString());
                try {
                    // Dismissing first, inside the try, closes the dialog even if reading the
                    // response throws.
                    dialog.dismiss();
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");
                    if (status && errorCode == 0) {
                        // The display name is saved locally only on success. It is read from the
                        // field when the response arrives, not when save was tapped.
                        Prefs.with(mContext).save("displayName", editDisplayName.getText().toString());
                        SnackBarManager.showMultiLine(getActivity(), R.string.update_user_info_success);
                    }
                    else {
                        SnackBarManager.showMultiLine(getActivity(), jsonObject.getString("message"));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels every request tagged with TAG, so their listeners do not run against views after
        // the fragment leaves its activity.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
    }
}
