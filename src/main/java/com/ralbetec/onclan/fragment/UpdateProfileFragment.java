/*
 * Lets the signed-in user change their avatar and cover picture. loadData fetches the user's info
 * and shows the current avatar as a circle and the cover image. Tapping either view opens the
 * photo picker. The picked image is handed to the cropper with upload enabled, and when the
 * cropper returns OK the profile is fetched again to show the new picture. The Done menu item
 * opens MainActivity and closes the host activity.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.ImageCropperActivity;
import com.ralbetec.onclan.MainActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.PhotoPickerActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.SquareImageView;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = UpdateProfileFragment.class.getSimpleName();
    /**
     * The two picker codes record which image is being replaced. CROP_TO_UPLOAD marks the
     * cropper's reply.
     */
    private static final int CHANGE_AVATAR_REQUEST_CODE = 0;
    private static final int CHANGE_COVER_REQUEST_CODE = 1;
    private static final int CROP_TO_UPLOAD = 2;

    private PicassoImageView avatar;
    private SquareImageView cover;

    private NetworkOperator networkOperator;

    public static UpdateProfileFragment newInstance() {
        UpdateProfileFragment f = new UpdateProfileFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        mParent = LayoutInflater.from(mContext)
                .inflate(R.layout.fragment_update_profile, container, false);

        avatar = (PicassoImageView) mParent.findViewById(R.id.avatar);
        cover = (SquareImageView) mParent.findViewById(R.id.img_cover);

        // Both views share one click listener, and onClick tells them apart by view id.
        avatar.setClickable(true);
        avatar.setOnClickListener(this);
        cover.setClickable(true);
        cover.setOnClickListener(this);

        return mParent;
    }

    @Override
    public void initVariables() {
        // Needed so onCreateOptionsMenu is called and the Done item appears.
        setHasOptionsMenu(true);

        networkOperator = NetworkOperator.getInstance().init(mContext);
    }

    @Override
    public void loadData() {
        getUserInfo();
    }

    private void getUserInfo() {
        // Uses the stored userId, or "" when none is saved.
        networkOperator.getUserInfo(TAG, Prefs.with(mContext).getString("userId", ""),
                getUserInfoSuccessListener(),
                getUserInfoFailListener());
    }

    private Response.Listener<JSONObject> getUserInfoSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                System.err.println(response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");

                    // Only status true with errorCode 0 updates the images; any other reply leaves
                    // them as they were.
                    if (status && errorCode == 0) {
                        User user = JsonUtil.parseUserInfo(response);

                        // The avatar is drawn as a circle of follow_icon_size on both sides, and
                        // the display name is passed along with the URL.
                        avatar.setImageNetwork(user.getAvatar(), user.getDisplayName(),
                                getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
                                getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
                                PicassoImageView.ImageShaped.CIRCLE);
                        cover.setImageUrl(user.getCover(), OnClanApplication.getInstance()
                                .getImageLoader());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getUserInfoFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Any view other than the avatar is treated as the cover.
        boolean isAvatar = v.getId() == R.id.avatar;
        Intent picker = new Intent(mContext, PhotoPickerActivity.class);
        // Limits the picker to a single new photo, with already uploaded ones excluded.
        picker.putExtra("allowPickUploaded", false);
        picker.putExtra("allowMultiple", false);
        picker.putExtra("cropType", isAvatar ? "avatar" : "cover");
        startActivityForResult(picker, isAvatar ? CHANGE_AVATAR_REQUEST_CODE : CHANGE_COVER_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result is ignored for all three codes, so a cancelled crop does not reload
        // the profile.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == CHANGE_AVATAR_REQUEST_CODE || requestCode == CHANGE_COVER_REQUEST_CODE) {
            // The cropper uploads the picture and sets it on the user; CROP_TO_UPLOAD then reloads
            // the profile to show it.
            Intent crop = new Intent(mContext, ImageCropperActivity.class);
            // The cropper is given a file path resolved from the picked content URI, not the URI
            // itself.
            crop.putExtra("path", OnClanUtil.getRealPathFromURI(mContext, data.getData()));
            crop.putExtra("cropType", requestCode == CHANGE_AVATAR_REQUEST_CODE ? "avatar" : "cover");
            crop.putExtra("upload", true);
            crop.putExtra("updateTarget", "user");
            startActivityForResult(crop, CROP_TO_UPLOAD);
        } else if (requestCode == CROP_TO_UPLOAD) {
            // The crop finished with OK, so the profile is fetched again to show the new picture.
            getUserInfo();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_update_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done: {

                // Done replaces the host activity with MainActivity. The item still goes on to the
                // superclass handler after the switch.
                Intent i = new Intent(getActivity(), MainActivity.class);

                startActivity(i);
                getActivity().finish();


                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels requests tagged with TAG, the tag used by this fragment's getUserInfo calls.
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
    }
}
