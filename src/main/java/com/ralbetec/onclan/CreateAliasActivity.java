/*
 * Lets the user build an alias for one game: choose an avatar and a cover, type a name, then press
 * Done to create it on the server. Images picked from the gallery go through ImageCropperActivity
 * and are saved to local files in avatarPath and coverPath. Photos picked as already uploaded, or
 * found by image search, give server ids in avatarId and coverId right away. On Done the local
 * files are uploaded in a chain on background Bolts tasks, avatar first and then cover, with each
 * continuation run on the UI thread. createOrUpdateAlias is called last, and on success a
 * CreatedAliasEvent is posted on the EventBus and the screen closes.
 */
package com.ralbetec.onclan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.RoundedDrawable;
import com.facebook.appevents.AppEventsLogger;
import com.rey.material.app.Dialog;
import com.squareup.picasso.Picasso;

import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import net.steamcrafted.loadtoast.LoadToast;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class CreateAliasActivity extends BaseActivity implements OnClickListener {

	/**
	 * The simple class name is also sent as the screen name for the analytics screen view in
	 * onCreate.
	 */
	private static final String TAG = CreateAliasActivity.class.getSimpleName();
	/**
	 * The picker result codes share one rule: RESULT_OK means a local image to crop, and result
	 * code 1 means an already uploaded photo with photoUrl and photoId extras.
	 */
	private static final int CHANGE_COVER_REQUEST_CODE = 1;
	private static final int CHANGE_AVATAR_REQUEST_CODE = 2;
	private static final int REQUEST_IMAGE_SEARCH = 69;
	/**
	 * Shared by avatar and cover crops; the cropper's returned cropType extra tells
	 * onActivityResult which slot to fill.
	 */
	private static final int CROP_TO_UPLOAD = 3;
	/**
	 * A non-empty path means a cropped local image still waits for upload on Done; that upload
	 * then replaces the matching id with the server's photoId.
	 */
	private String gameId, avatarId, coverId, avatarPath, coverPath, accessToken;
	private Context context;
	private NetworkOperator networkOperator;
	/**
	 * Memory size bucket from OnClanUtil.getCacheSize; setSampleSize compares it against 3 and 6
	 * to pick decode sizes.
	 */
	private int memoryClass;
	private ImageView cover;
	private PicassoImageView avatar;
	private LoadToast loadToast;
	private TextView textName;
	private EditText editName;
	/**
	 * Target width and height for downsampling; setSampleSize sets it before each decode in the
	 * crop branch.
	 */
	private int requireDimen;
	/**
	 * Several steps replace this field with a new ProgressDialog, so every dismiss acts on
	 * whichever instance was created last.
	 */
	private ProgressDialog customDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
		setContentView(R.layout.activity_create_alias);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(getResources().getColor(R.color.action_bar_color));
		setSupportActionBar(toolbar);
		inflateDoneDiscardBar();
		context = this;
		memoryClass = OnClanUtil.getCacheSize(context);
		customDialog = new ProgressDialog(context);
		networkOperator = NetworkOperator.getInstance().init(context);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// The launching intent must carry extras with a gameId; if there are no extras at all,
		// getExtras returns null and this line throws.
		gameId = getIntent().getExtras().getString("gameId");
		// An empty string is the fallback when no token is stored; the same value goes to every
		// photo upload.
		accessToken = Prefs.with(mContext).getString("accessToken", "");
		cover = (ImageView) findViewById(R.id.alias_cover);
		avatar = (PicassoImageView) findViewById(R.id.alias_avatar);
		avatar.setOnClickListener(this);
		textName = (TextView) findViewById(R.id.text_alias_name);
		editName = (EditText) findViewById(R.id.edit_alias_name);
		ImageButton btnChangeCover = (ImageButton) findViewById(R.id.btn_change_cover);
		btnChangeCover.setOnClickListener(this);
		// Copies each edit into the preview label, so the header always shows the name as typed.
		editName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				textName.setText(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});
	}

	@SuppressWarnings("deprecation")
	private void inflateDoneDiscardBar() {
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar_custom_view_done_discard, null);

		TextView title = (TextView) v.findViewById(R.id.text_done);
		title.setText(R.string.done);
		title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_done, 0, 0, 0);
		v.findViewById(R.id.actionbar_done).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// A name is required; with an empty field nothing is uploaded and only a toast is
				// shown.
				if (!TextUtils.isEmpty(editName.getText().toString())) {
					loadToast = new LoadToast(mContext);
					loadToast.setText(getString(R.string.uploading_avatar));
					loadToast.setTranslationY(100);
					loadToast.setBackgroundColor(getResources().getColor(R.color.feed_title))
							.setProgressColor(getResources().getColor(R.color.action_bar_color))
							.setTextColor(getResources().getColor(R.color.white));
					// Picks where the chain starts. With no local files, the alias is created
					// directly with whatever ids are set. With only a cover file, the cover is
					// uploaded first. Otherwise the avatar is uploaded, and uploadAvatarComplete
					// adds the cover upload if coverPath is also set.
					if (TextUtils.isEmpty(avatarPath) && TextUtils.isEmpty(coverPath)) {
						customDialog = new ProgressDialog(context);
						customDialog.setMessage(getString(R.string.creating_new_alias));
						customDialog.show();
						networkOperator.createOrUpdateAlias("", gameId, avatarId, coverId, editName.getText()
								.toString(), createSuccessListener(), createFailListener());
						OnClanUtil.sendAppEvent(mContext, "CreateAlias", AppEventsLogger.newLogger(mContext));
					} else if (TextUtils.isEmpty(avatarPath) && !TextUtils.isEmpty(coverPath)) {
						loadToast.show();
						// The upload runs off the UI thread. The onSuccess continuation runs on
						// the UI thread and only if the background call finished without an
						// exception.
						Task.callInBackground(new Callable<String>() {
							public String call() throws Exception {
								return UploadTask.uploadPhoto(coverPath, "cover", accessToken);
							}
						}).onSuccess(new Continuation<String, Void>() {
							public Void then(Task<String> result) throws Exception {
								uploadCoverComplete(result.getResult());
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR);
					} else {
						loadToast.show();
						// Example: with both paths set, there are three calls in turn: avatar
						// upload, then cover upload from uploadAvatarComplete, then
						// createOrUpdateAlias from uploadCoverComplete.
						Task.callInBackground(new Callable<String>() {
							public String call() throws Exception {
								return UploadTask.uploadPhoto(avatarPath, "avatar", accessToken);
							}
						}).onSuccess(new Continuation<String, Void>() {
							public Void then(Task<String> result) throws Exception {
								uploadAvatarComplete(result.getResult());
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR);
					}
				} else {
					Toast.makeText(context, R.string.input_alias_name_first, Toast.LENGTH_SHORT).show();
				}
			}
		});
		v.findViewById(R.id.actionbar_discard).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The dialog cannot be cancelled by back or by touching outside, so the user must
				// pick Discard, which closes the screen, or Cancel.
				final Dialog confirmDialog = new Dialog(mContext);
				confirmDialog.setTitle(R.string.confirm_discard_post);
				confirmDialog.setCancelable(false);
				confirmDialog.setCanceledOnTouchOutside(false);
				confirmDialog.positiveAction(R.string.discard);
				confirmDialog.negativeAction(R.string.cancel);
				confirmDialog.positiveActionClickListener(new OnClickListener() {

					public void onClick(View v) {
						finish();
					}
				});
				confirmDialog.negativeActionClickListener(new OnClickListener() {

					public void onClick(View v) {
						confirmDialog.dismiss();
					}
				});
				confirmDialog.show();
			}
		});
		ActionBar actionBar = getSupportActionBar();
		// The mask covers both flags but the value sets only SHOW_CUSTOM, so the custom
		// Done/Discard view is shown and the title is hidden.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Both the avatar view and the cover button open the same source dialog; only the type string
	 * differs.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alias_avatar:
			selectImage("avatar");
			break;
		case R.id.btn_change_cover:
			selectImage("cover");
			break;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle b = new Bundle();
		if (requestCode == CHANGE_COVER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Intent i = new Intent(context, ImageCropperActivity.class);
			// The picker returns a content URI, which is turned into a file path for the cropper.
			// upload false asks the cropper to hand back the cropped path instead of uploading it.
			b.putString("path", OnClanUtil.getRealPathFromURI(context, data.getData()));
			b.putString("cropType", "cover");
			b.putBoolean("upload", false);
			i.putExtras(b);
			startActivityForResult(i, CROP_TO_UPLOAD);
		} else if (requestCode == CROP_TO_UPLOAD && resultCode == Activity.RESULT_OK) {
			// The first decode reads only the image bounds. Those bounds and requireDimen, set by
			// setSampleSize for this crop type, give the sample size for the real decode.
			String path = data.getStringExtra("path");
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			setSampleSize(data.getStringExtra("cropType"));
			// Both branches decode the same way; they differ only in where the bitmap is shown and
			// which file name it is written to.
			if (data.getStringExtra("cropType").equalsIgnoreCase("avatar")) {
				// Example: with memoryClass 5 and an avatar crop, requireDimen is 100, so the
				// bitmap is scaled down toward 100 by 100 before display and saving.
				options.inSampleSize = OnClanUtil.calculateInSampleSize(options, requireDimen, requireDimen);
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap mBitmap = BitmapFactory.decodeFile(path, options);
				avatar.setImageShaped(PicassoImageView.ImageShaped.CIRCLE);
				avatar.setImageDrawable(new RoundedDrawable(mBitmap));
				// The saved file path is kept for upload when Done is pressed; nothing is sent to
				// the server here.
				avatarPath = StorageUtil.writeBitmapToFile(mBitmap, "aliasAvatar");
			} else {
				options.inSampleSize = OnClanUtil.calculateInSampleSize(options, requireDimen, requireDimen);
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap mBitmap = BitmapFactory.decodeFile(path, options);
				cover.setImageBitmap(mBitmap);
				coverPath = StorageUtil.writeBitmapToFile(mBitmap, "aliasCover");
			}
		} else if (requestCode == CHANGE_AVATAR_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Intent i = new Intent(context, ImageCropperActivity.class);
			b.putString("path", OnClanUtil.getRealPathFromURI(context, data.getData()));
			b.putString("cropType", "avatar");
			b.putBoolean("upload", false);
			i.putExtras(b);
			startActivityForResult(i, CROP_TO_UPLOAD);
		} else if (requestCode == CHANGE_AVATAR_REQUEST_CODE && resultCode == 1) {
			String url = data.getExtras().getString("photoUrl");
			avatarId = data.getExtras().getString("photoId");
			avatar.setImageNetwork(url, "", context.getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
					context.getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
					PicassoImageView.ImageShaped.CIRCLE);
		} else if (requestCode == CHANGE_COVER_REQUEST_CODE && resultCode == 1) {
			String url = data.getExtras().getString("photoUrl");
			coverId = data.getExtras().getString("photoId");
			Picasso.with(context).load(url).into(cover);
		} else if (requestCode == REQUEST_IMAGE_SEARCH && resultCode == Activity.RESULT_OK) {
			customDialog.setMessage(getString(R.string.uploading));
			customDialog.show();
			uploadPhoto(data.getStringExtra("path"));
		}
	}

	/**
	 * Handles the avatar upload response on the UI thread. An empty result is treated as a
	 * connection error. Success needs status true and errorCode 0, and the new id is read from
	 * data.photoId.
	 */
	private void uploadAvatarComplete(String result) {
		if (TextUtils.isEmpty(result)) {
			loadToast.error();
			SnackBarManager.showMultiLine(this, R.string.connect_error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				boolean status = jsonObject.getBoolean("status");
				int errorCode = jsonObject.getInt("errorCode");
				if (status && errorCode == 0) {
					loadToast.success();
					JSONObject json = jsonObject.getJSONObject("data");
					avatarId = json.getString("photoId");
					customDialog = new ProgressDialog(mContext);
					customDialog.setMessage(getString(R.string.creating));
					customDialog.show();
					// If a cover file is still waiting, the alias is created only after that
					// upload, in uploadCoverComplete; otherwise the alias is created now.
					if (!TextUtils.isEmpty(coverPath)) {
						loadToast.setText(getString(R.string.uploading_cover));
						loadToast.show();
						Task.callInBackground(new Callable<String>() {
							public String call() throws Exception {
								return UploadTask.uploadPhoto(coverPath, "cover", accessToken);
							}
						}).onSuccess(new Continuation<String, Void>() {
							public Void then(Task<String> result) throws Exception {
								uploadCoverComplete(result.getResult());
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR);
					} else {
						networkOperator.createOrUpdateAlias("", gameId, avatarId, coverId, editName.getText().toString(),
								createSuccessListener(), createFailListener());
						OnClanUtil.sendAppEvent(mContext, "CreateAlias", AppEventsLogger.newLogger(mContext));
					}
				} else {
					SnackBarManager.showMultiLine(this, jsonObject.getString("info"));
					loadToast.error();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loadToast.error();
			}
		}
	}

	/**
	 * Ends the chain for a cover file, reached either straight from Done or after the avatar
	 * upload. On success it stores coverId and then calls createOrUpdateAlias with both ids.
	 */
	private void uploadCoverComplete(String result) {
		if (TextUtils.isEmpty(result)) {
			loadToast.error();
			SnackBarManager.showMultiLine(this, R.string.connect_error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				boolean status = jsonObject.getBoolean("status");
				int errorCode = jsonObject.getInt("errorCode");
				if (status && errorCode == 0) {
					loadToast.success();
					JSONObject json = jsonObject.getJSONObject("data");
					coverId = json.getString("photoId");
					// Dismisses the dialog left by the avatar step, or the earlier unshown
					// instance, before showing a new one, so only one dialog is visible.
					customDialog.dismiss();
					customDialog = new ProgressDialog(mContext);
					customDialog.setMessage(getString(R.string.creating));
					customDialog.show();
					networkOperator.createOrUpdateAlias("", gameId, avatarId, coverId, editName.getText().toString(),
							createSuccessListener(), createFailListener());
					OnClanUtil.sendAppEvent(mContext, "CreateAlias", AppEventsLogger.newLogger(mContext));
				} else {
					SnackBarManager.showMultiLine(this, jsonObject.getString("info"));
					loadToast.error();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				loadToast.error();
			}
		}
	}

	/**
	 * Parses the create response. Only status true with errorCode 0 builds the Alias and posts it
	 * with the gameId under the "CreateAliasSuccess" tag before the activity finishes.
	 */
	private Response.Listener<JSONObject> createSuccessListener() {
		return new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				System.err.println(response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						customDialog.dismiss();
						Alias alias = JsonUtil.parseAliasInfo(response);
						EventBus.getDefault().post(new Event.CreatedAliasEvent(alias, gameId), "CreateAliasSuccess");
						finish();
					} else {
						SnackBarManager.showMultiLine(CreateAliasActivity.this, response.getString("info"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Volley network or HTTP failure: the progress dialog is closed and a generic connection error
	 * is shown.
	 */
	private Response.ErrorListener createFailListener() {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				customDialog.dismiss();
				error.printStackTrace();
				SnackBarManager.showMultiLine(CreateAliasActivity.this, R.string.connect_error);
			}
		};
	}

	/**
	 * Remembers which slot the last source dialog was opened for. uploadPhoto and
	 * uploadPhotoComplete read it, because the image search result does not say which slot it
	 * fills.
	 */
	private String cropType = "avatar";

	/**
	 * Item index 0 opens the gallery picker and index 1 opens image search; any other index does
	 * nothing.
	 */
	private void selectImage(final String type) {
		cropType = type;
		String title;
		if (type.equalsIgnoreCase("avatar")) {
			title = getString(R.string.set_avatar);
		} else {
			title = getString(R.string.set_cover);
		}
		AlertDialogManager.showItemsDialog(context, title, new String[] { getString(R.string.choose_from_gallery),
				getString(R.string.image_search) }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					chooseFromGallery(type);
					break;
				case 1:
					searchImage(type);
					break;
				}
			}
		});
	}

	/**
	 * allowPickUploaded lets the picker return an existing server photo, which arrives as result
	 * code 1; allowMultiple false limits the choice to one image.
	 */
	private void chooseFromGallery(String type) {
		if (type.equalsIgnoreCase("avatar")) {
			Intent i = new Intent(context, PhotoPickerActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("allowPickUploaded", true);
			b.putBoolean("allowMultiple", false);
			b.putString("cropType", "avatar");
			i.putExtras(b);
			startActivityForResult(i, CHANGE_AVATAR_REQUEST_CODE);
		} else {
			Intent i = new Intent(context, PhotoPickerActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("allowPickUploaded", true);
			b.putBoolean("allowMultiple", false);
			b.putString("cropType", "cover");
			i.putExtras(b);
			startActivityForResult(i, CHANGE_COVER_REQUEST_CODE);
		}
	}

	private void searchImage(String cropType) {
		Intent intent = new Intent(this, ImageSearchActivity.class);
		intent.putExtra("cropType", cropType);
		startActivityForResult(intent, REQUEST_IMAGE_SEARCH);
	}

	/**
	 * Uploads the image search file in the background, then hands the response to
	 * uploadPhotoComplete on the UI thread.
	 */
	private void uploadPhoto(final String path) {
		Task.callInBackground(new Callable<String>() {
			public String call() throws Exception {
				return UploadTask.uploadPhoto(path, cropType, accessToken);
			}
		}).onSuccess(new Continuation<String, Object>() {
			public Object then(Task<String> result) throws Exception {
				uploadPhotoComplete(result.getResult());
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * The dialog is dismissed first so that it closes on every outcome, including an empty result
	 * or a JSON error.
	 */
	private void uploadPhotoComplete(String result) {
		customDialog.dismiss();
		if (TextUtils.isEmpty(result)) {
			SnackBarManager.showMultiLine(this, R.string.connect_error);
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				boolean status = jsonObject.getBoolean("status");
				int errorCode = jsonObject.getInt("errorCode");
				if (status && errorCode == 0) {
					JSONObject json = jsonObject.getJSONObject("data");
					String photoId = json.getString("photoId");
					String url = json.getString("url");
					if (cropType.equalsIgnoreCase("cover")) {
						// Clearing the path stops Done from uploading an earlier local crop over
						// this newly uploaded photo.
						coverId = photoId;
						coverPath = null;
						Picasso.with(context).load(url).into(cover);
					} else {
						avatarId = photoId;
						avatarPath = null;
						avatar.setImageNetwork(url, "", context.getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
								context.getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
								PicassoImageView.ImageShaped.CIRCLE);
					}
				} else {
					SnackBarManager.showMultiLine(this, jsonObject.getString("info"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Behaves exactly like createFailListener: closes the dialog, prints the error and shows a
	 * connection error.
	 */
	private Response.ErrorListener requestError() {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				customDialog.dismiss();
				error.printStackTrace();
				SnackBarManager.showMultiLine(CreateAliasActivity.this, R.string.connect_error);
			}
		};
	}

	/**
	 * Maps memoryClass and crop type to a target size: 3 or less gives cover 200 and avatar 50, 4
	 * to 6 gives 400 and 100, and above 6 gives 800 and 250. Any type other than "cover" is sized
	 * as an avatar.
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
}
