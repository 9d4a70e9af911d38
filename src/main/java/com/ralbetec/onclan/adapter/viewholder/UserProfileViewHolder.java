/*
 * Shows a user's display name, birthday, gender and country in a profile row. The edit buttons are
 * shown only when the profile's id matches the "userId" saved in Prefs. Each edit follows the same
 * path: it updates the TextView and the bound User at once, then calls updateUserInfo with only
 * that one field filled and every other argument empty. The shared success listener saves the new
 * display name to Prefs only when it is given one. If the server does not report success, the
 * listener shows the server's message instead. The dialogs and listeners all depend on context,
 * user and networkOperator, which updateView sets, so updateView must run before any edit.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class UserProfileViewHolder extends AbsViewHolder<User> {

    /**
     * Kept from updateView because the dialogs and network listeners need it after the bind has
     * returned.
     */
    private Context context;

    /**
     * The date the birthday picker opens on, with the month zero-based as DatePicker expects.
     * Until initDate or a pick sets them, all three stay at the int default of 0 and are passed to
     * the picker as they are.
     */
    private int pYear;
    private int pMonth;
    private int pDay;
    /**
     * The last date the user picked, formatted with date_of_birth_format.
     */
    private String pickedDate;
    private NetworkOperator networkOperator;
    /**
     * The bound user; every edit writes straight into this object before the request is sent.
     */
    private User user;

    public UserProfileViewHolder(View itemView) {
        super(itemView);
        itemView.setTag("item");
    }

    @Override
    protected void updateView(Context context, User object) {
        this.context = context;
        user = object;
        networkOperator = NetworkOperator.getInstance().init(context);

        final TextView textDisplayName = (TextView) findViewByIdEfficient(R.id.text_display_name);
        final TextView textDob = (TextView) findViewByIdEfficient(R.id.text_date_of_birth);
        final TextView textGender = (TextView) findViewByIdEfficient(R.id.text_gender);
        final TextView textHometown = (TextView) findViewByIdEfficient(R.id.text_country);
        Button btnEditName = (Button) findViewByIdEfficient(R.id.btn_edit_name);
        Button btnEditDob = (Button) findViewByIdEfficient(R.id.btn_edit_dob);
        Button btnEditGender = (Button) findViewByIdEfficient(R.id.btn_edit_gender);
        Button btnEditHometown = (Button) findViewByIdEfficient(R.id.btn_edit_hometown);

        // Compares ids ignoring case against the stored "userId", which is the empty string when
        // nothing has been saved.
        if (!object.getUserId().equalsIgnoreCase(Prefs.with(context).getString("userId", ""))) {
            btnEditName.setVisibility(View.GONE);
            btnEditDob.setVisibility(View.GONE);
            btnEditGender.setVisibility(View.GONE);
            btnEditHometown.setVisibility(View.GONE);
        } else {
            btnEditName.setVisibility(View.VISIBLE);
            btnEditDob.setVisibility(View.VISIBLE);
            btnEditGender.setVisibility(View.VISIBLE);
            btnEditHometown.setVisibility(View.VISIBLE);

            btnEditName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupEdit(textDisplayName);
                }
            });
            btnEditDob.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditDob(textDob);
                }
            });
            btnEditGender.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditGender(textGender);
                }
            });
            btnEditHometown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // These values are read from User's public fields directly, not through getters.
        textDisplayName.setText(object.displayName);
        textDob.setText(object.birthday);
        textGender.setText(object.gender);
        textHometown.setText(object.country);
    }

    /**
     * Opens a dialog holding a single full-width EditText. Update applies the entered name and
     * Cancel only dismisses.
     */
    private void showPopupEdit(final TextView textView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText editText = new EditText(context);
        editText.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setView(editText);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = editText.getText().toString();
                // An empty entry changes nothing: the dialog closes and no request is sent.
                if (!TextUtils.isEmpty(newName)) {
                    textView.setText(newName);
                    user.displayName = newName;

                    // Other subscribers are told about the new name under the tag "UpdateUserName"
                    // before the server has answered, so they show it even if the request fails.
                    EventBus.getDefault().post(newName, "UpdateUserName");

                    // Only the fifth argument carries the name. newName is given to the success
                    // listener so that it can store the name in Prefs once the server accepts it.
                    networkOperator.updateUserInfo("", user.getUserId(), "", "", newName, "", "", "", "",
                            "", "", "", updateUserSuccess(newName), updateUserError());
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The dialog's items are shown in the order male, female, others. Their index is mapped to the
     * value sent to the server: 0 gives "male", 1 gives "female", 2 gives "other".
     */
    private void showEditGender(final TextView genderView) {
        AlertDialogManager.showItemsDialog(context, "", new String[]{context.getString(R.string.male),
                        context.getString(R.string.female), context.getString(R.string.others)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String gender;
                        switch (which) {
                            case 0:
                                gender = "male";
                                genderView.setText(R.string.male);
                                break;
                            case 1:
                                gender = "female";
                                genderView.setText(R.string.female);
                                break;
                            case 2:
                                gender = "other";
                                genderView.setText(R.string.others);
                                break;
                            // Any other index sends "other" but leaves the label as it was.
                            default:
                                gender = "other";
                                break;
                        }
                        user.gender = gender;
                        // The gender goes in the seventh argument. A null name tells the success
                        // listener not to touch Prefs.
                        networkOperator.updateUserInfo("", user.getUserId(), "", "", "", "",
                                gender, "", "", "", "", "",
                                updateUserSuccess(null), updateUserError());
                    }
                });
    }

    /**
     * The picker opens at pYear/pMonth/pDay. initDate sets these from the stored birthday before
     * opening and after a date is picked.
     */
    private void showEditDob(final TextView textView) {
        // A stored birthday is parsed first so the picker opens on it. When there is none, the
        // picker uses whatever pYear, pMonth and pDay already hold.
        if (!TextUtils.isEmpty(user.birthday)) {
            initDate();
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                pYear = year;
                pMonth = monthOfYear;
                pDay = dayOfMonth;
                // monthOfYear is zero-based, so it is shifted by one for display. Picking 5 March
                // 1990 calls this with 1990, 2, 5, and 3 is formatted.
                pickedDate = String.format(context.getString(R.string.date_of_birth_format),
                        year, monthOfYear + 1, dayOfMonth);
                textView.setText(pickedDate);
                user.setBirthday(pickedDate);
                // The picker fields are re-parsed from the birthday just stored, so the next time
                // the picker opens it starts from that value.
                initDate();

                // The formatted date goes in the sixth argument, and again no name is passed to
                // the success listener.
                networkOperator.updateUserInfo("", user.getUserId(), "", "", "", pickedDate, "", "",
                        "", "", "", "", updateUserSuccess(null), updateUserError());
            }
        }, pYear, pMonth, pDay);
        datePickerDialog.setCancelable(true);
        datePickerDialog.show();
    }

    /**
     * Splits the birthday on "-" into year, month and day, for example "1990-03-05" gives 1990, 2
     * and 5. The month is made zero-based for DatePicker. A part that is not a number, or a string
     * with fewer than three parts, throws. The exception is printed, and any fields set before it
     * keep their new values while the rest keep their old ones.
     */
    private void initDate() {
        String[] dob = user.birthday.split("-");
        try {
            pYear = Integer.parseInt(dob[0]);
            pMonth = Integer.parseInt(dob[1]) - 1;
            pDay = Integer.parseInt(dob[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any network failure on an update only shows the connect_error toast. The view and the User
     * object keep the edited value.
     */
    private Response.ErrorListener updateUserError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * The request counts as successful only when "status" is true and "errorCode" is 0. Otherwise
     * the server's "message" is shown as a toast. A missing key throws JSONException, which is
     * printed, so nothing is shown.
     */
    private Response.Listener<JSONObject> updateUserSuccess(final String newName) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("A", response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        // Only name edits pass a non-null name, so gender and birthday updates
                        // never write to Prefs.
                        if (newName != null) {
                            Prefs.with(context).save("displayName", newName);
                        }
                    } else {
                        Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

}
