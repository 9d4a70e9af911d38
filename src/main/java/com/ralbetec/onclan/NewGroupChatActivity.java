/*
 * Builds a new group chat from a form: a list header holds a round avatar and a name field, and
 * the rows below are the picked members. The avatar can come from three places. A gallery photo
 * goes through the cropper first, an image search result is used as it is, and an already uploaded
 * photo arrives with its server id. onActivityResult sends each request code to its own branch,
 * which sets imagePath, avatarId and the member list. create() checks the form, uploads a local
 * avatar in the background if one is needed, and then calls createGroupChat. On success it posts
 * and stores the new topic, opens its conversation and closes this screen.
 */
package com.ralbetec.onclan;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import bolts.Continuation;
import bolts.Task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.adapter.GroupMemberAdapter;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.mqtt.ConversationManager;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.rey.material.widget.EditText;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import net.steamcrafted.loadtoast.LoadToast;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * Handles clicks on the avatar and on the add-members row from the header.
 */
public class NewGroupChatActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = NewGroupChatActivity.class.getSimpleName();
    /**
     * The request codes separate the result sources in onActivityResult. AVATAR_REQUEST_CODE
     * serves two cases: a fresh gallery pick comes back with RESULT_OK, and an already uploaded
     * photo comes back with result code 1.
     */
    private final static int AVATAR_REQUEST_CODE = 1;
    private final static int CROP_TO_UPLOAD = 2;
    private GroupMemberAdapter adapter;
    /**
     * The adapter keeps this same list object, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private List<User> members = new ArrayList<>();
    private PicassoImageView avatarHolder;
    private EditText editName;
    /**
     * Target width and height for decoding avatar previews, set by setSampleSize from memoryClass.
     */
    private int requireDimen;
    private int memoryClass;
    private ProgressDialog dialog;
    /**
     * Local file of a chosen avatar that still has to be uploaded; empty means there is no local
     * image.
     */
    private String imagePath = "";
    private int REQUEST_IMAGE_SEARCH = 3;
    /**
     * Server photo id of the avatar; when it is non-empty, create() uses it and skips any upload.
     */
    private String avatarId = "";

    /**
     * Sent to the friend picker as its "picked" list and replaced by the list the picker returns.
     */
    private ArrayList<Buddie> pickedFriends = new ArrayList<>();
    private List<String> pickedFriendIds = new ArrayList<>();
    private int PICK_FRIEND_REQUEST_CODE = 4;
    private NetworkOperator networkOperator;
    /**
     * Ids of all listed members joined with ", "; for example ids a and b become "a, b".
     */
    private String userIds = "";
    private LoadToast loadToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);

        setContentView(R.layout.activity_create_group_chat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.create_new_group);
        toolbar.setBackgroundColor(getResources().getColor(R.color.action_bar_color));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        networkOperator = NetworkOperator.getInstance().init(mContext);

        ListView list = (ListView) findViewById(R.id.list_member);
        // The header is inflated without a parent and added as a list header, so the avatar and
        // name scroll together with the member rows. It is added before setAdapter, which older
        // ListView versions require.
        View header =
                LayoutInflater.from(this).inflate(R.layout.create_group_chat_header, null);
        avatarHolder = (PicassoImageView) header.findViewById(R.id.avatar_holder);
        avatarHolder.setImageShaped(PicassoImageView.ImageShaped.CIRCLE);
        editName = (EditText) header.findViewById(R.id.edit_group_name);
        editName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Clears the "name empty" error set by create() as soon as the user returns to the
            // field.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editName.setError(null);
                }
            }
        });
        LinearLayout btnAdd = (LinearLayout) header.findViewById(R.id.layout_add);
        list.addHeaderView(header);

        adapter = new GroupMemberAdapter(this, R.layout.member_item, members);
        list.setAdapter(adapter);
        avatarHolder.setOnClickListener(this);
        btnAdd.setOnClickListener(this);

        // Saved here and read by setSampleSize before each decode in onActivityResult.
        memoryClass = OnClanUtil.getCacheSize(mContext);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar_holder:
                selectImage();
                break;
            case R.id.layout_add:
                // The picker opens with nothing preselected. Members added earlier stay in the
                // members list, and onActivityResult skips any duplicates.
                pickedFriends.clear();
                Intent intent = new Intent(mContext, FriendPickerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("picked", pickedFriends);
                intent.putExtras(bundle);
                startActivityForResult(intent, PICK_FRIEND_REQUEST_CODE);
                break;
        }
    }

    private void selectImage() {
        String selectSourceTitle = getString(R.string.set_avatar);
        AlertDialogManager.showItemsDialog(mContext, selectSourceTitle,
                new String[]{
                        getString(R.string.choose_from_gallery),
                        getString(R.string.image_search)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index follows the order of the items array: 0 is gallery, 1 is image
                        // search.
                        switch (which) {
                            case 0:
                                chooseFromGallery();
                                break;
                            case 1:
                                searchImage();
                                break;
                        }
                    }
                });
    }

    private void chooseFromGallery() {
        Bundle bundle = new Bundle();
        Intent choiceIntent = new Intent(mContext, PhotoPickerActivity.class);
        bundle.putBoolean("allowPickUploaded", true);
        bundle.putBoolean("allowMultiple", false);
        bundle.putString("cropType", "avatar");
        choiceIntent.putExtras(bundle);
        startActivityForResult(choiceIntent, AVATAR_REQUEST_CODE);
    }

    /**
     * Maps memoryClass to a decode target: up to 3 gives 200, 4 to 6 gives 400, and anything above
     * gives 800. For example, a memoryClass of 5 gives 400.
     */
    private void setSampleSize() {
        if (memoryClass <= 3) {
            requireDimen = 200;
        } else if (memoryClass > 3 && memoryClass <= 6) {
            requireDimen = 400;
        } else {
            requireDimen = 800;
        }
    }

    private void searchImage() {
        Intent intent = new Intent(this, ImageSearchActivity.class);
        intent.putExtra("cropType", "avatar");
        startActivityForResult(intent, REQUEST_IMAGE_SEARCH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Recomputed on every result, before either decode branch uses requireDimen.
        setSampleSize();
        if (requestCode == CROP_TO_UPLOAD && resultCode == RESULT_OK) {
            String croppedImagePath = intent.getStringExtra("path");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image bounds. calculateInSampleSize then picks a
            // subsampling factor from them, and the second decode loads the reduced bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(croppedImagePath, options);
            options.inSampleSize = OnClanUtil.calculateInSampleSize(options, requireDimen,
                    requireDimen);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap croppedBitmap = BitmapFactory.decodeFile(croppedImagePath, options);
            avatarHolder.setImageBitmap(croppedBitmap);
            // The downsampled bitmap, not the cropper's own file, is written out and later
            // uploaded. avatarId is cleared so that create() takes the upload branch.
            imagePath = StorageUtil.writeBitmapToFile(croppedBitmap, "groupAvatar");
            avatarId = "";
        } else if (requestCode == AVATAR_REQUEST_CODE && resultCode == RESULT_OK) {
            // A gallery pick is not shown directly. It is sent to the cropper with upload set to
            // false, and its result comes back here as CROP_TO_UPLOAD.
            Intent cropIntent = new Intent(mContext, ImageCropperActivity.class);
            cropIntent.putExtra("path", OnClanUtil.getRealPathFromURI(mContext,
                    intent.getData()));
            cropIntent.putExtra("cropType", "avatar");
            cropIntent.putExtra("upload", false);
            startActivityForResult(cropIntent, CROP_TO_UPLOAD);
        } else if (requestCode == REQUEST_IMAGE_SEARCH && resultCode == RESULT_OK) {
            String searchPath = intent.getStringExtra("path");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(searchPath, options);
            // An image search result is uploaded from its original path; only the preview shown in
            // avatarHolder is downsampled.
            imagePath = searchPath;
            avatarId = "";
            options.inSampleSize = OnClanUtil.calculateInSampleSize(options, requireDimen,
                    requireDimen);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap firstBitmap = BitmapFactory.decodeFile(searchPath, options);
            avatarHolder.setImageBitmap(firstBitmap);
        } else if (requestCode == AVATAR_REQUEST_CODE && resultCode == 1) {
            String url = intent.getExtras().getString("photoUrl");
            avatarId = intent.getExtras().getString("photoId");
            Picasso.with(mContext)
                    .load(url)
                    .into(avatarHolder);
        } else if (requestCode == PICK_FRIEND_REQUEST_CODE && resultCode == RESULT_OK) {
            // Each Buddie becomes a User. members.contains relies on User's equals to skip friends
            // who are already listed.
            pickedFriends = intent.getExtras().getParcelableArrayList("picked");
            for (Buddie friend : pickedFriends) {
                User user = new User();
                user.setUserId(friend.getUserId());
                user.setDisplayName(friend.getName());
                user.setAvatar(friend.getAvatar());
                if(!members.contains(user)) {
                    members.add(user);
                }
            }
            adapter.notifyDataSetChanged();
            // The ids are rebuilt from members, so userIds holds every row listed, earlier picks too.
            pickedFriendIds.clear();
            for (User member : members) {
                pickedFriendIds.add(member.getUserId());
            }
            userIds = TextUtils.join(", ", pickedFriendIds);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_create_group, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_create:
                create();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void create() {
        // Checks run in order: group name, then members, then which kind of avatar to use.
        if(TextUtils.isEmpty(editName.getText().toString())) {
            editName.setError(getString(R.string.group_name_empty));
        } else if(pickedFriendIds.size() == 0) {
            SnackBarManager.showMultiLine(this, R.string.add_members_first);

        } else if(TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(avatarId)) {
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(getString(R.string.creating));
            dialog.show();
            networkOperator.createGroupChat(TAG, userIds, "", editName.getText().toString(),
                    "", "", createChatSuccess(), createChatError());
        } else if(TextUtils.isEmpty(avatarId)) {
            loadToast = new LoadToast(mContext);
            loadToast.setText(getString(R.string.uploading_avatar));
            loadToast.setTranslationY(100);
            loadToast.setBackgroundColor(getResources().getColor(R.color.feed_title))
                    .setProgressColor(getResources().getColor(R.color.action_bar_color))
                    .setTextColor(getResources().getColor(R.color.white));
            loadToast.show();

            // The upload runs off the UI thread. The onSuccess continuation runs on the UI thread,
            // so it can touch views, and it runs only when call() returned without throwing.
            Task.callInBackground(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    // The upload is authorised with the access token stored in preferences, or an
                    // empty string if none is stored.
                    String accessToken = Prefs.with(mContext).getString("accessToken", "");
                    return UploadTask.uploadPhoto(imagePath, "avatar", accessToken);
                }
            }).onSuccess(new Continuation<String, Void>() {
                @Override
                public Void then(Task<String> task) throws Exception {
                    String result = task.getResult();
                    uploadPhotoComplete(result);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        } else {
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(getString(R.string.creating));
            dialog.show();
            networkOperator.createGroupChat(TAG, userIds, "", editName.getText().toString(),
                    avatarId, "", createChatSuccess(), createChatError());
        }
    }

    /**
     * An empty result is treated as a connection failure. Otherwise the server reply must have
     * status true and errorCode 0, and then data.photoId becomes the avatar id before the group is
     * created. On any other reply, the server's info text is shown.
     */
    private void uploadPhotoComplete(String result) {
        if(TextUtils.isEmpty(result)) {
            loadToast.error();
            SnackBarManager.showMultiLine(this, R.string.connect_error);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                boolean status = jsonObject.getBoolean("status");
                int errorCode = jsonObject.getInt("errorCode");
                if(status && errorCode == 0) {
                    loadToast.success();
                    // Storing the id means that, if creation then fails, the next create() reuses
                    // it instead of uploading again.
                    avatarId = jsonObject.getJSONObject("data").getString("photoId");

                    dialog = new ProgressDialog(mContext);
                    dialog.setMessage(getString(R.string.creating));
                    dialog.show();
                    networkOperator.createGroupChat(TAG, userIds, "", editName.getText().toString(),
                            avatarId, "", createChatSuccess(), createChatError());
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
     * Every createGroupChat call shows the dialog first, so both listeners can dismiss it. Success
     * requires status true and errorCode 0; otherwise the server's info text is shown.
     */
    private Response.Listener<JSONObject> createChatSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                dialog.dismiss();
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if(status && errorCode == 0) {
                        pickedFriendIds.clear();
                        pickedFriends.clear();
                        TopicEntity newTopic = JsonUtil.parseNewChat(response);
                        // Posted with the tag "NewGroupCreated", so only subscribers registered
                        // for that tag receive the topic.
                        EventBus.getDefault().post(newTopic, "NewGroupCreated");

                        OnClanUtil.sendMessage(mContext, 21, newTopic.getPathSub(), null, null);
                        adapter.notifyDataSetChanged();
                        // The topic is saved locally before ConversationActivity is opened,
                        // because that activity receives only the topic id.
                        ConversationManager.getInstance(mContext).addTopicToDB(newTopic);

                        Bundle bundle = new Bundle();
                        bundle.putString("topicId", newTopic.getTopicId());
                        Intent intent = new Intent(mContext, ConversationActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Closing this activity keeps the back button from returning to the
                        // finished form.
                        finish();
                    } else {
                        SnackBarManager.showMultiLine(NewGroupChatActivity.this, response.getString("info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Covers network or HTTP failures: it dismisses the progress dialog and shows the generic
     * connection error.
     */
    private Response.ErrorListener createChatError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dialog.dismiss();
                SnackBarManager.showMultiLine(NewGroupChatActivity.this, R.string.connect_error);
            }
        };
    }
}
