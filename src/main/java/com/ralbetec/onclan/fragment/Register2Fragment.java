/*
 * Runs the second sign-up step, filling in the display name and avatar. The profile forwarded by
 * the first step pre-fills the name, and loadData fetches the profile avatar. A picked photo
 * passes through the picker and then the cropper, linked by two request codes. Tapping Done
 * uploads the avatar file in the background when a path is set, then sends updateUserInfo with the
 * returned photo id; without a path it updates at once. The event bus registration from onAttach
 * delivers the "Register2" back event that offers to skip, and onDetach unregisters and passes TAG
 * to cancelPendingRequests.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.ImageCropperActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.PhotoPickerActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.WelcomeActivity;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.mqtt.ChatService;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.gc.materialdesign.views.ButtonRectangle;
import com.rey.material.widget.EditText;
import com.rey.material.widget.SnackBar;

import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * Second sign-up step: optional display name and avatar, then a profile update, after which the
 * welcome flow starts and this activity finishes.
 */
public class Register2Fragment extends BaseFragment {

    private static final String TAG = Register2Fragment.class.getSimpleName();
    private ProgressDialog progressDialog;
    private EditText editDisplayName;
    private PicassoImageView setupAvatarView;
    private NetworkOperator networkOperator;
    /**
     * photoId stays "" until an avatar upload succeeds and is then reused by later update
     * attempts; displayName and avatarUrl come from the forwarded profile.
     */
    private String avatarUrl = "", displayName = "", photoId = "";
    /**
     * The two request codes chain: CHANGE_AVATAR_REQUEST_CODE returns the picked image,
     * CROP_TO_UPLOAD returns the cropped file.
     */
    private static final int CHANGE_AVATAR_REQUEST_CODE = 88;
    private static final int CROP_TO_UPLOAD = 66;
    /**
     * Local file of the avatar to upload; "" means Done skips the upload. Either loadData or a
     * crop result sets it, and the crop result always overwrites.
     */
    private String downloadedAvatarPath = "";

    public static Register2Fragment newInstance(JSONObject object) {
        Register2Fragment fragment = new Register2Fragment();
        Bundle bundle = new Bundle();
        if (object != null) {
            bundle.putString("userInfo", object.toString());
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paired with the unregister in onDetach; without it the onBack subscriber never receives
        // the back event.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mParent = inflater.inflate(R.layout.fragment_register2, container, false);

        setupAvatarView = (PicassoImageView) mParent.findViewById(R.id.setup_avatar);
        setupAvatarView.setImageShaped(PicassoImageView.ImageShaped.CIRCLE);

        editDisplayName = (EditText) mParent.findViewById(R.id.edit_display_name);

        ButtonRectangle btnDone = (ButtonRectangle) mParent.findViewById(R.id.btn_done);
        btnDone.setRippleSpeed(50.0f);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created once in initVariables and stays shown across the upload
                // and the profile update; each end path dismisses it.
                progressDialog.show();
                // upload the avatar first if there is one, then update user info
                if (!TextUtils.isEmpty(downloadedAvatarPath)) {
                    // The upload runs off the main thread, and only its result is handed back on
                    // the UI thread, where uploadPhotoComplete may touch views and start the next
                    // request. Without a saved access token the call returns "", which
                    // uploadPhotoComplete reports as a connection error.
                    Task.callInBackground(new Callable<String>() {
                        @Override
                        public String call() throws Exception {
                            String accessToken = Prefs.with(mContext).getString("accessToken", "");
                            String response = "";
                            if (!TextUtils.isEmpty(accessToken)) {
                                response = UploadTask.uploadPhoto(downloadedAvatarPath, "avatar", accessToken);
                            }
                            return response;
                        }
                    }).onSuccess(new Continuation<String, Void>() {
                        @Override
                        public Void then(Task<String> task) throws Exception {
                            uploadPhotoComplete(task.getResult());
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                } else {
                    // No avatar file, so the profile is updated directly with whatever photoId
                    // holds, normally "".
                    networkOperator.updateUserInfo(TAG,
                            Prefs.with(mContext).getString("userId", ""),
                            photoId, "",
                            editDisplayName.getText().toString(), "", "", "", "", "", "", "",
                            updateUserSuccess(),
                            updateUserError());
                }
            }
        });

        if (!TextUtils.isEmpty(displayName))
            editDisplayName.setText(displayName);

        if (!TextUtils.isEmpty(avatarUrl)) {
            setupAvatarView.setImageNetwork(avatarUrl, PicassoImageView.ImageShaped.CIRCLE);
        }

        setupAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PhotoPickerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("allowPickUploaded", false);
                bundle.putBoolean("allowMultiple", false);
                bundle.putString("cropType", "avatar");
                intent.putExtras(bundle);
                startActivityForResult(intent, CHANGE_AVATAR_REQUEST_CODE);
            }
        });

        return mParent;
    }

    /**
     * Turns the raw upload response into the next step. An empty response means the upload failed
     * or was skipped. A response with status true and errorCode 0 yields data.photoId for
     * updateUserInfo, and the dialog stays open for that request. Otherwise the server's message
     * and info are shown together.
     */
    private void uploadPhotoComplete(String response) {
        if (TextUtils.isEmpty(response)) {
            progressDialog.dismiss();
            SnackBar.make(mContext).text(R.string.connect_error).show();
        } else {
            try {
                JSONObject object = new JSONObject(response);
                boolean status = object.getBoolean("status");
                int errorCode = object.getInt("errorCode");

                if (status && errorCode == 0) {
                    JSONObject data = object.getJSONObject("data");
                    photoId = data.getString("photoId");
                    networkOperator.updateUserInfo(TAG,
                            Prefs.with(mContext).getString("userId", ""),
                            photoId, "",
                            editDisplayName.getText().toString(), "", "", "", "", "", "", "",
                            updateUserSuccess(),
                            updateUserError());
                } else {
                    progressDialog.dismiss();
                    SnackBar.make(mContext).text(object.getString("message")
                            + " " + object.getString("info")).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void initVariables() {
        // Also creates the shared progress dialog that the Done handler shows, so this must run
        // before any click.
        networkOperator = NetworkOperator.getInstance().init(mContext);
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(mContext.getString(R.string.loading));
        String userInfo = getArguments().getString("userInfo");
        if (userInfo != null) {
            try {
                JSONObject object = new JSONObject(userInfo);
                // "name" is required: if it is missing, the exception skips the avatar lookup too,
                // so both values stay "".
                displayName = object.getString("name");
                if (object.has("avatar")) {
                    avatarUrl = object.getString("avatar");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void loadData() {
        // Only a profile avatar URL triggers the download; without one the avatar stays unset
        // until the user picks a photo.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Task.callInBackground(new Callable<Bitmap>() {
                @Override
                public Bitmap call() throws Exception {
                    return OnClanUtil.getBitmapFromUrl(mContext, "", avatarUrl);
                }
            }).onSuccess(new Continuation<Bitmap, Void>() {
                @Override
                public Void then(Task<Bitmap> task) throws Exception {
                    // Set only after the download succeeds, so tapping Done earlier uploads no
                    // avatar. The path depends only on avatarUrl, so the same URL always gives the
                    // same path. The returned bitmap is not kept. A cropped avatar chosen
                    // meanwhile is kept.
                    if (TextUtils.isEmpty(downloadedAvatarPath)) {
                        downloadedAvatarPath = StorageUtil.APP_FOLDER +
                                Base64.encodeToString(avatarUrl.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    /**
     * Asks ChatService to start via its start action; used on both the finish and skip paths.
     */
    private void startMQTTService() {
        Intent i = new Intent(mContext, ChatService.class);
        i.setAction("com.ralbetec.onclan.ACTION_START");
        mContext.startService(i);
    }

    /**
     * Network or server errors on the profile update leave the user on this screen with a generic
     * message, so Done can be tapped again.
     */
    private Response.ErrorListener updateUserError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
                SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
            }
        };
    }

    /**
     * The dialog is dismissed before parsing, so a malformed response does not leave it showing.
     * On success a display name is saved only when one was typed; otherwise the server's message
     * is shown and the screen stays.
     */
    private Response.Listener<JSONObject> updateUserSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    progressDialog.dismiss();
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");
                    if (status && errorCode == 0) {
                        if (!TextUtils.isEmpty(editDisplayName.getText().toString())) {
                            Prefs.with(mContext).save("displayName", editDisplayName.getText().toString());
                        }
                        // Same finishing steps as skipping in onBack: start the chat service, open
                        // the welcome flow, clear firstLogin, broadcast the user id, then finish
                        // this activity.
                        startMQTTService();
                        startActivity(new Intent(mContext, WelcomeActivity.class));
                        Prefs.with(mContext).save("firstLogin", false);

                        Intent i = new Intent("com.ralbetec.onclan.checkUser");
                        i.putExtra("userId", Prefs.with(mContext).getString("userId", ""));
                        mContext.sendBroadcast(i);

                        getActivity().finish();
                    } else {
                        String message = jsonObject.getString("message");
                        SnackBarManager.showMultiLine(getActivity(), message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Handles both steps of avatar selection: a picked image opens the cropper, and the cropped
     * file is downsampled, shown and written out for upload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle = new Bundle();
        if (requestCode == CROP_TO_UPLOAD) {
            if (resultCode == Activity.RESULT_OK) {
                String photoPath = data.getStringExtra("path");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, the first decode only fills the image's width and
                // height in options, which calculateInSampleSize uses against the 250 by 250
                // target before the real decode.
                options.inJustDecodeBounds = true;
                Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
                int desiredWidth = 250;
                int desiredHeight = 250;
                options.inSampleSize = OnClanUtil.calculateInSampleSize(options, desiredWidth, desiredHeight);
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile(photoPath, options);
                setupAvatarView.setImageBitmap(bitmap);

                // Replaces any path set by loadData, so Done uploads the cropped image rather than
                // the profile avatar.
                downloadedAvatarPath = StorageUtil.writeBitmapToFile(bitmap, "groupAvatar");
            }
        } else if (requestCode == CHANGE_AVATAR_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Intent i = new Intent(mContext, ImageCropperActivity.class);
                // Converts the picked content URI to a file path for the cropper; upload is set to
                // false so the cropper returns a file here instead of uploading it.
                String realPathFromURI = OnClanUtil.getRealPathFromURI(mContext, data.getData());
                bundle.putString("path", realPathFromURI);
                bundle.putString("cropType", "avatar");
                bundle.putBoolean("upload", false);
                bundle.putString("updateTarget", "user");
                i.putExtras(bundle);
                startActivityForResult(i, CROP_TO_UPLOAD);
            }
        }
    }

    /**
     * Triggered by an event posted with the "Register2" tag. The positive button, labelled cancel,
     * just closes the dialog. The negative one, labelled skip, leaves without updating the
     * profile.
     */
    @Subcriber(tag = "Register2")
    private void onBack(String text) {
        new MaterialDialog.Builder(mContext)
                .title(R.string.confirm_back)
                .content(R.string.update_info_ward)
                .positiveText(R.string.cancel)
                .negativeText(R.string.skip)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                        startMQTTService();
                        startActivity(new Intent(mContext, WelcomeActivity.class));
                        Prefs.with(mContext).save("firstLogin", false);

                        Intent i = new Intent("com.ralbetec.onclan.checkUser");
                        i.putExtra("userId", Prefs.with(mContext).getString("userId", ""));
                        mContext.sendBroadcast(i);

                        getActivity().finish();
                    }
                })
                .show();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
        // Requests still running under this fragment's tag are dropped, so their listeners do not
        // touch a detached fragment.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
    }

}
