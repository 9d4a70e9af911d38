/*
 * Lets the user crop a local photo to a fixed aspect ratio, then either hands the cropped file
 * back to the caller or uploads it and updates a profile. onCreate reads the intent extras and
 * picks the ratio and a decode size from the crop type and available memory. It then decodes a
 * downsampled bitmap, corrects its EXIF rotation and shows it in the cropper. The done button
 * writes the crop as a JPEG named after the crop type. In upload mode, a background upload is
 * followed on the UI thread by an info-update request chosen by crop type and update target, and
 * that request's success listener finishes the activity.
 */
package com.ralbetec.onclan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import bolts.Continuation;
import bolts.Task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;
import com.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class ImageCropperActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ImageCropperActivity.class.getSimpleName();

    /**
     * Bundle keys for saving the aspect ratio across instance-state recreation.
     */
    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
    /**
     * Default ratio 10:10, a square, kept when cropType is neither "cover" nor "avatar".
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;

    /**
     * Folder prefix for the cropped output; the crop type and ".jpg" are appended directly with no
     * separator.
     */
    private String tempPath = StorageUtil.APP_FOLDER;

    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

    /**
     * Target width and height for the sampled decode; setSampleSize overwrites this default in
     * onCreate before decoding.
     */
    private int requireDimen = 1000;
    /**
     * Figure from OnClanUtil.getCacheSize, compared against 3 and 6 in setSampleSize.
     */
    private int memoryClass;

    private Context context;
    private CropImageView cropImageView;
    private String cropType;
    private String accessToken;
    private ProgressDialog progressDialog;
    /**
     * From the "upload" extra, default false; true means upload after cropping instead of
     * returning the file path.
     */
    private boolean upload;
    private NetworkOperator networkOperator;
    /**
     * Which record a successful upload updates: "user", "alias" or "clan", compared
     * case-insensitively; aliasId and clanId are used only by their matching targets.
     */
    private String updateTarget;
    private String aliasId;
    private String clanId;

    /**
     * Order matters: setSampleSize must run before decodeSampledBitmap because it sets
     * requireDimen, and the ratio is chosen before it is applied to the cropper. The "cropType"
     * extra must be present, since equalsIgnoreCase is called on it directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);

        setContentView(R.layout.activity_crop_image);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.action_bar_color));
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.crop);

        context = this;
        memoryClass = OnClanUtil.getCacheSize(context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        // Token read once here and passed to the upload; empty string if none is stored.
        accessToken = Prefs.with(mContext).getString("accessToken", "");
        networkOperator = NetworkOperator.getInstance().init(this);

        cropImageView = (CropImageView) findViewById(R.id.cropper);

        RelativeLayout btnDone = (RelativeLayout) findViewById(R.id.btn_done);
        btnDone.setOnClickListener(this);

        cropImageView.setFixedAspectRatio(true);
        cropImageView.setGuidelines(2);

        Bundle data = getIntent().getExtras();
        cropType = data.getString("cropType");
        upload = data.getBoolean("upload", false);
        updateTarget = data.getString("updateTarget");
        aliasId = data.getString("aliasId");
        clanId = data.getString("clanId");

        // "cover" gives a 20:12 frame (5:3), "avatar" a square; any other type keeps the 10:10
        // default.
        if (cropType.equalsIgnoreCase("cover")) {
            mAspectRatioX = 20;
            mAspectRatioY = 12;
        } else if (cropType.equalsIgnoreCase("avatar")) {
            mAspectRatioX = 10;
            mAspectRatioY = 10;
        }

        setSampleSize(cropType);

        cropImageView.setAspectRatio(mAspectRatioX, mAspectRatioY);

        String photoPath = data.getString("path");
        // Both bounds get the same value, so an avatar on a device with memoryClass 5 is decoded
        // against 100 by 100.
        Bitmap bitmap = decodeSampledBitmap(photoPath, requireDimen, requireDimen);

        // A null bitmap means the file could not be decoded, so the activity closes after the
        // message.
        if (bitmap == null) {
            SnackBarManager.showMultiLine(this, R.string.couldnt_retrieve_image);
            finish();
        } else {
            try {
                ExifInterface exifInterface = new ExifInterface(photoPath);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                Matrix matrix = new Matrix();

                // Only the three pure rotations are handled; normal and any other orientation
                // value, such as mirrored ones, leave the matrix as identity.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        break;
                }

                // Creates a rotated copy; with the identity matrix the pixels are unchanged. If
                // reading EXIF throws, this step is skipped and the unrotated bitmap is shown.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            cropImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Picks the decode target from memory tier and crop type: up to 3, above 3 up to 6, and above
     * 6, with covers always getting the larger value. Example: memoryClass 8 with "cover" gives
     * 800, with "avatar" 250.
     */
    private void setSampleSize(String cropType) {
        if (memoryClass <= 3) {
            if (cropType.equalsIgnoreCase("cover")) {
                requireDimen = 200;
            } else {
                requireDimen = 50;
            }
        } else if (memoryClass > 3 && memoryClass <= 6) {
            if (cropType.equalsIgnoreCase("cover")) {
                requireDimen = 400;
            } else {
                requireDimen = 100;
            }
        } else {
            if (cropType.equalsIgnoreCase("cover")) {
                requireDimen = 800;
            } else {
                requireDimen = 250;
            }
        }
    }

    /**
     * Decodes in two passes: the first only fills outWidth and outHeight without allocating
     * pixels, and OnClanUtil.calculateInSampleSize uses those with the requested size to pick the
     * downsampling factor for the real decode. Returns null if the file can't be decoded.
     */
    public Bitmap decodeSampledBitmap(String filename, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        options.inSampleSize = OnClanUtil.calculateInSampleSize(options, reqWidth, reqHeight);
        // RGB_565 stores 2 bytes per pixel instead of 4, halving memory; dithering reduces banding
        // from the lower colour depth.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        options.inDither = true;

        return BitmapFactory.decodeFile(filename, options);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(ASPECT_RATIO_X, mAspectRatioX);
        bundle.putInt(ASPECT_RATIO_Y, mAspectRatioY);
    }

    /**
     * Runs after onCreate, so the saved ratio replaces the one just derived from cropType.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        mAspectRatioX = bundle.getInt(ASPECT_RATIO_X);
        mAspectRatioY = bundle.getInt(ASPECT_RATIO_Y);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_done:
                // getCroppedImage returns the region inside the crop frame; a null result is
                // reported instead of written.
                Bitmap croppedImage = cropImageView.getCroppedImage();

                if (croppedImage == null) {
                    SnackBarManager.showMultiLine(this, R.string.image_error);
                    return;
                }

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Quality 100 keeps maximal JPEG quality; the whole encoded image is buffered in
                // memory before writing.
                croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

                // One file per crop type, so a new crop of the same type overwrites the previous
                // one: createNewFile just returns false when it exists, and FileOutputStream
                // truncates it.
                File f = new File(tempPath + cropType + ".jpg");

                try {
                    f.createNewFile();
                    FileOutputStream fo = new FileOutputStream(f);
                    try {
                        fo.write(bytes.toByteArray());
                    } finally {
                        // finally closes the stream even if the write throws; that IOException
                        // then reaches the outer catch.
                        fo.close();
                    }

                    if (!upload) {
                        // Reuses the launching intent as the result, so the caller gets its own
                        // extras back plus the path and cropType.
                        Intent avatarIntent = getIntent();
                        avatarIntent.putExtra("path", tempPath + cropType + ".jpg");
                        avatarIntent.putExtra("cropType", cropType);
                        setResult(RESULT_OK, avatarIntent);
                        finish();
                    } else {
                        progressDialog.show();
                        uploadPhotoAsync(tempPath + cropType + ".jpg", cropType, accessToken);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    SnackBarManager.showMultiLine(this, R.string.image_error);
                }
                break;
        }
    }

    /**
     * Runs UploadTask.uploadPhoto on a Bolts background executor. onSuccess runs the continuation
     * only when that call completed without exception or cancellation, and on the UI thread, so
     * uploadSuccess can touch views and dialogs.
     */
    private void uploadPhotoAsync(String path, String cropType, String accessToken) {
        Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return UploadTask.uploadPhoto(path, cropType, accessToken);
            }
        }).onSuccess(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                uploadSuccess(task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Expects a JSON reply with status, errorCode and, on success, data.photoId and data.url;
     * success needs status true and errorCode 0. The photo id is then sent in the cover or avatar
     * slot of the target's update call. For the "user" target the URL is also saved to Prefs and
     * posted on the EventBus at once, without waiting for the update response. A JSON parsing
     * error only logs and dismisses the dialog.
     */
    private void uploadSuccess(String result) {
        if (TextUtils.isEmpty(result)) {
            SnackBarManager.showMultiLine(this, R.string.connect_error);
            progressDialog.dismiss();
        } else {
            try {
                JSONObject json = new JSONObject(result);
                boolean status = json.getBoolean("status");
                int errorCode = json.getInt("errorCode");
                if (status && errorCode == 0) {
                    JSONObject data = json.getJSONObject("data");
                    String photoId = data.getString("photoId");
                    String photoUrl = data.getString("url");
                    progressDialog.dismiss();
                    // check type
                    if (TextUtils.equals(cropType, "cover")) {
                        if (updateTarget.equalsIgnoreCase("user")) {
                            networkOperator.updateUserInfo("", Prefs.with(mContext).getString("userId", ""), "", photoId,
                                    "", "", "", "", "", "", "", "", updateCoverSuccessListener(), updateCoverFailListener());
                            Prefs.with(mContext).save("userCover", photoUrl);
                            EventBus.getDefault().post(new Event.ChangeCoverEvent(photoUrl));
                        } else if (updateTarget.equalsIgnoreCase("alias")) {
                            networkOperator.updateAliasInfo("", aliasId, "", photoId, "", "", updateCoverSuccessListener(), updateCoverFailListener());
                        } else if (updateTarget.equalsIgnoreCase("clan")) {
                            networkOperator.updateClanInfo(clanId, "", "", photoId, "", -1, "", "", updateCoverSuccessListener(), updateCoverFailListener());
                        }
                    } else if (TextUtils.equals(cropType, "avatar")) {
                        if (updateTarget.equalsIgnoreCase("user")) {
                            networkOperator.updateUserInfo("", Prefs.with(mContext).getString("userId", ""), photoId, "",
                                    "", "", "", "", "", "", "", "", updateCoverSuccessListener(), updateCoverFailListener());
                            Prefs.with(mContext).save("userAvatar", photoUrl);
                            EventBus.getDefault().post(new Event.ChangeAvatarEvent(photoUrl));
                        } else if (updateTarget.equalsIgnoreCase("alias")) {
                            networkOperator.updateAliasInfo("", aliasId, "", "", photoId, "", updateAvatarSuccessListener(), updateCoverFailListener());
                        } else if (updateTarget.equalsIgnoreCase("clan")) {
                            networkOperator.updateClanInfo(clanId, "", "", "", photoId, -1, "", "", updateCoverSuccessListener(), updateCoverFailListener());
                        }
                    }
                } else {
                    // Server-side failure: shows the message and info fields joined by a space.
                    SnackBarManager.showMultiLine(this, json.getString("message") + " " + json.getString("info"));
                    progressDialog.dismiss();
                }
            } catch (JSONException je) {
                je.printStackTrace();
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Applies the same status and errorCode rule to the update reply; on success it sets RESULT_OK
     * with no data and closes, otherwise it shows the server's message and stays open.
     */
    private Response.Listener<JSONObject> updateCoverSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        SnackBarManager.showMultiLine(ImageCropperActivity.this, response.getString("message") + " " + response.getString("info"));
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        };
    }

    /**
     * Same behaviour as updateCoverSuccessListener; passed only by the alias avatar update.
     */
    private Response.Listener<JSONObject> updateAvatarSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        SnackBarManager.showMultiLine(ImageCropperActivity.this, response.getString("message") + " " + response.getString("info"));
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        };
    }

    /**
     * Network-level failure of any update call: shows a connection error and leaves the activity
     * open.
     */
    private Response.ErrorListener updateCoverFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SnackBarManager.showMultiLine(ImageCropperActivity.this, R.string.connect_error);
            }
        };
    }
}
