/*
 * Composes a wall post from text, photos and tagged friends, and sends it to the user's own wall
 * or to a friend's, game's or clan's wall. Photos come from the photo picker fragment, from
 * preselected media ids in the intent, or from a shared stream; LoadBitmapSelected decodes each
 * one, writes a copy to storage and appends the path and the thumbnail to photoPaths and
 * loadedBitmaps. On send, photos are uploaded one after another, the returned photo ids are
 * gathered in uploadPhotoIds, and postToWall sends the text, photo ids, friend ids and privacy to
 * the wall chosen by wallId and endpoint. A SlidingUpPanel below the editor hosts the photo or
 * friend picker, and its position, the soft keyboard and the fake action bar are kept in step by
 * the listeners set up in onCreate.
 */
package com.ralbetec.onclan;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.adapter.GameListAdapter;
import com.ralbetec.onclan.adapter.MentionAdapter;
import com.ralbetec.onclan.adapter.PostFriendPickerAdapter;
import com.ralbetec.onclan.adapter.PrivacyAdapter;
import com.ralbetec.onclan.adapter.SelectedPhotoAdapter;
import com.ralbetec.onclan.adapter.SelectedPhotoAdapter.PhotoListClearedListener;
import com.ralbetec.onclan.adapter.SimpleClanListAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.dao.DaoMaster;
import com.ralbetec.onclan.dao.DaoSession;
import com.ralbetec.onclan.dao.Friend;
import com.ralbetec.onclan.dao.FriendDao;
import com.ralbetec.onclan.fragment.PostPickFriendFragment;
import com.ralbetec.onclan.fragment.PostPickFriendFragment.PickFriendListener;
import com.ralbetec.onclan.fragment.PostPickPhotoFragment;
import com.ralbetec.onclan.fragment.PostPickPhotoFragment.OnPickPhoto;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.model.PrivacyItem;
import com.ralbetec.onclan.mqtt.OnClanNotificationManager;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;
import com.ralbetec.onclan.view.SoftKeyboard;
import com.ralbetec.onclan.view.SoftKeyboard.SoftKeyboardChanged;
import com.ralbetec.onclan.widget.FlowLayout;
import com.ralbetec.onclan.widget.FrameLayoutInterceptKeyBack;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.PicassoImageView.ImageShaped;
import com.ralbetec.onclan.widget.SlidingUpPanel;
import com.ralbetec.onclan.widget.SlidingUpPanel.PanelSlideListener;
import com.ralbetec.onclan.widget.TokenCompleteTextView;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener.LoadMoreListener;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * Acts as the callback target for the selected-photo strip, the friend picker, the photo picker
 * and every click registered in findViews, so each of these reports straight into the shared lists
 * and fields below.
 */
public class PostComposerActivity extends FragmentActivity implements PhotoListClearedListener,
        PickFriendListener, OnPickPhoto, OnClickListener {

    private static final int PICK_FRIEND_REQUEST_CODE = 1;
    private static final int PICK_PHOTO_REQUEST_CODE = 2;
    private final String TAG = PostComposerActivity.class.getSimpleName();
    @SuppressWarnings("unused")
    private DaoMaster.DevOpenHelper devOpenHelper;
    @SuppressWarnings("unused")
    private SQLiteDatabase db;
    @SuppressWarnings("unused")
    private DaoSession daoSession;
    @SuppressWarnings("unused")
    private DaoMaster daoMaster;
    /**
     * The cast applies to 2.0 before the division, so the result is the float 0.6666667. It serves
     * as the panel's anchor offset, the point where the transparent panel starts to resize, and
     * the top alpha of the fade view.
     */
    private final float ANCHOR_POINT = (float) 2.0 / 3;

    private ImageButton btnAddPhoto, btnAddFriend, btnPost;
    private TextView postTo;
    private PicassoImageView avatar, avatarUserPost, authorAvatar;
    private LinearLayout layoutPrivacy, shareWith;
    private FlowLayout layoutShareWith;
    private ImageView imagePrivacy;
    private TextView textPrivacy, textPreview, textTap2Change;
    private View layoutPostTo, fakeActionbar;
    private TokenCompleteTextView editText;
    private Context context;
    private HListView listViewSelectedPhotos;

    private FrameLayoutInterceptKeyBack rootLayout;
    private String wallId;
    private View transparentPanel;
    private Bundle data;

    private String objectId;
    private String objectType;
    private String objectAvatar;
    private String avatarStr;
    private String objectName;
    private String postAs;
    private NetworkOperator networkOperator;

    private FriendDao friendDao;
    private ExecutorService threadPoolExecutor;

    private SelectedPhotoAdapter selectedPhotoAdapter;
    private final String PRIVACY_PUBLIC = "public";
    private final String PRIVACY_ONLY_ME = "onlyme";
    private final String PRIVACY_FOLLOWER = "follower";
    private final String PRIVACY_FOLLOWING = "following";

    private final int REQUEST_CODE_GET_FRIEND_ID = 77;
    /**
     * A format pattern with three positional slots, the first of which takes the wall id. Together
     * with wallId it decides where the post goes, and it is replaced whenever the target changes
     * in initPostTo, showPostTo, chooseFriend, chooseGame and chooseClan.
     */
    private String endpoint = "https://api.service.example/users/%1$s/wall?access_token=%2$s&lang=%3$s&version=1.0";
    private OnClanNotificationManager notificationManager;
    private Uri shareUri;
    /**
     * Holds one of the four PRIVACY_ constants, or "clan", which initPostTo sets for clan walls.
     * It is sent unchanged with the post.
     */
    private String privacy = PRIVACY_PUBLIC;
    private String userId;
    private String extraText;
    /**
     * Stays empty unless the intent carries a non-empty "gameId"; it is sent with every post.
     */
    private String gameId = "";
    /**
     * Rebuilt from pickedFriends by addViewShareWith and also trimmed by a chip's delete button;
     * post joins it with commas.
     */
    private List<String> pickedFriendIds = new ArrayList<String>();
    private ArrayList<Buddie> pickedFriends = new ArrayList<Buddie>();
    /**
     * Media store ids in the order they were picked, with -1 for a shared URI that has no id. A
     * new id is added at once, but photoPaths and loadedBitmaps grow only when the matching decode
     * finishes, so those two lists are appended together in onPostExecute.
     */
    private List<Long> idPhotos = new ArrayList<Long>();
    private List<String> photoPaths = new ArrayList<String>();
    /**
     * Also the backing list of selectedPhotoAdapter, so changes here show in the strip after
     * notifyDataSetChanged.
     */
    private List<Bitmap> loadedBitmaps = new ArrayList<Bitmap>();
    /**
     * Filled by uploadPhotoComplete as each upload succeeds, in upload order, and joined into the
     * post once the chain ends.
     */
    private List<String> uploadPhotoIds = new ArrayList<String>();
    /**
     * Picks the decode target in LoadBitmapSelected: at most 3 gives 100 by 100, 4 to 6 gives 200
     * by 200, anything larger 400 by 400.
     */
    private int memoryClass;
    private boolean isFromClan = false;

    private List<Game> listGame = new ArrayList<Game>();
    private GameListAdapter adapter;
    /**
     * Paging cursor for the game list. Each response replaces it, and the next request, from
     * scrolling or from reopening the popup, continues from it.
     */
    private String cursor = "";
    
    /**
     * Paging cursor for the clan list, used the same way as cursor is for games.
     */
    private String cursorClan = "";
    private List<Clan> listClan = new ArrayList<Clan>();
    private SimpleClanListAdapter adapterClan;

    private SlidingUpPanel slidingUpPanelLayout;
    private View firstPanel, secondPanel, expandViewBottomBar, fade;
    /**
     * Total panel height measured on the first layout pass; changeSizeTransparentPanel scales from
     * it.
     */
    private int slidingPanelHeight;
    /**
     * While false, the global layout listener sizes the panels and restores panelState on the next
     * layout; it is set true afterwards and reset by onConfigurationChanged.
     */
    boolean firstRun = false;
    private final String KEY_STATE_SLIDING_PANEL = "state_sliding_panel";
    private final String KEY_DATA_EDITTEXT = "date_edittext";
    /**
     * Saved in onConfigurationChanged and applied by the global layout listener so the panel keeps
     * its position across a configuration change.
     */
    private PanelState panelState = PanelState.COLLAPED;
    private SoftKeyboard softKeyboard;

    private PostPickFriendFragment pickFriendFragment = new PostPickFriendFragment();
    private PostPickPhotoFragment pickPhotoFragment = new PostPickPhotoFragment();

    private enum PanelState {
        EXPANED, COLLAPED, ANCHOR
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top:
                showPostTo();
                break;
            case R.id.post:
                post();
                break;
            case R.id.btn_add_photo:
                addPhoto();
                break;
            case R.id.btn_add_user:
                addUser();
                break;
            case R.id.fake_actionbar:
                showEditText();
                break;
            case R.id.privacy_layout:
                showPrivacy();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports a screen view under this class's simple name.
        OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);

        setContentView(R.layout.activity_post_composer);

        context = this;

        userId = Prefs.with(context).getString("userId", "");

        // findViews has to run before getFragmentPhoto, which sets icons on the two picker
        // buttons, and before setupSlidingUpPanel, which uses the panel views.
        findViews();

        getFragmentPhoto();

        rootLayout.addActivity(this);

        setupSlidingUpPanel();

        // The expand view is disabled, and its touch listener returns false so it never consumes
        // events and they pass on to other views.
        expandViewBottomBar.setEnabled(false);
        expandViewBottomBar.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        try {
            // A NullPointerException is caught when the intent has no extras or no stream. The
            // decode step turns percent escapes in the shared URI into plain characters, and its
            // UnsupportedEncodingException is an IOException, hence the inner catch.
            data = getIntent().getExtras();
            shareUri = (Uri) data.get(Intent.EXTRA_STREAM);
            try {
                shareUri = Uri.parse(URLDecoder.decode(shareUri.toString(), "UTF-8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Applied to the editor only after the text watcher is attached, so a shared text also
        // enables the post button.
        extraText = getIntent().getStringExtra(Intent.EXTRA_TEXT);

        context = this;
        memoryClass = OnClanUtil.getCacheSize(context);
        initDao();
        notificationManager = new OnClanNotificationManager(this);

        // This local shadows the field of the same name but reads the same extras, and it is null
        // when the intent has none.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            objectAvatar = data.getString("objectAvatar");
            avatarStr = data.getString("avatar");
            objectId = data.getString("objectId");
            objectType = data.getString("objectType");
            objectName = data.getString("objectName");
            postAs = data.getString("postAs");
            isFromClan = data.getBoolean("fromClan", false);
        }

        // A missing author name or avatar falls back to the signed-in user's stored display name
        // and avatar.
        if (postAs == null) {
            postAs = Prefs.with(context).getString("displayName", "");
        }
        
        if (avatarStr == null) {
            avatarStr = Prefs.with(context).getString("userAvatar", "");
        }

        networkOperator = NetworkOperator.getInstance().init(this);

        // Looks up the same views again and re-registers the click listeners. It also disables the
        // post button once more, which happens before any bitmap load below can finish.
        findViews();

        initTokenEditText();
        
        // With no target given, the post goes to the user's own wall as a "People" object and the
        // header is clickable so the target can be changed. A given target locks the header and
        // hides the tap hint.
        if (objectId == null || TextUtils.isEmpty(objectId)) {
            objectId = Prefs.with(context).getString("userId", "");
            objectType = "People";
            layoutPostTo.setClickable(true);
            textTap2Change.setVisibility(View.VISIBLE);
            
        } else {
            layoutPostTo.setClickable(false);
            textTap2Change.setVisibility(View.GONE);
        }
        

        // Each preselected id is added to idPhotos at once while its bitmap loads in the
        // background, so the thumbnails appear as their decodes finish.
        if (data != null) {
            long[] selectedPhotoIds = data.getLongArray("selectedPics");
            if (selectedPhotoIds != null) {
                if (selectedPhotoIds.length > 0) {
                    final int lengthImage = selectedPhotoIds.length;
                    for (int i = 0; i < lengthImage; i++) {
                        idPhotos.add(selectedPhotoIds[i]);
                        loadBitmapSelected(selectedPhotoIds[i]);
                    }
                }
            }

            String selectedGameId = data.getString("gameId");
            if (!TextUtils.isEmpty(selectedGameId)) {
                gameId = selectedGameId;
            }
        }

        // Both the shared stream and the intent's data URI go through showSharePhoto, so an intent
        // that carries both adds two entries.
        if (shareUri != null) {
            showSharePhoto(shareUri);
        }

        if (getIntent().getData() != null) {
            showSharePhoto(getIntent().getData());
        }

        // initPostTo dereferences objectType, so it must run after the defaulting above.
        initPostTo();

        // Typed text enables the post button here, and with no text it stays enabled only while
        // photos are attached. Photo picks and removals change the same button elsewhere.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any text enables sending and updates the preview with mention tokens reduced to
            // names. Empty text disables sending unless at least one photo path is ready.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() > 0) {
                    btnPost.setImageResource(R.drawable.ic_send);
                    textPreview.setText(splitTextPost(editText.getText().toString()));
                    btnPost.setEnabled(true);
                } else {
                    btnPost.setImageResource(photoPaths.size() > 0 ? R.drawable.ic_send
                            : R.drawable.ic_send_disabled);
                    textPreview.setText(getString(R.string.write_something));
                    btnPost.setEnabled(photoPaths.size() > 0);
                }
            }
        });

        // Setting the text here fires the watcher above, which enables the post button and fills
        // the preview.
        if (extraText != null) {
            editText.setText(extraText);
        }

        // A touch on the editor collapses the picker panel and opens the keyboard if it is hidden.
        // Returning false lets the editor still handle the touch, for example to place the cursor.
        editText.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                slidingUpPanelLayout.collapsePane();
                if (!softKeyboard.keyboardIsShow()) {
                    softKeyboard.openSoftKeyboard();
                }
                return false;
            }
        });

        addListenerKeyboard();

        // After 500 ms the panel is opened to its anchor, so the photo picker shows below the
        // editor once the screen is up.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                slidingUpPanelLayout.expandPane(ANCHOR_POINT);
            }
        }, 500);
    }

    private String splitTextPost(String txt) {
        while (true) {
            int indexStart = txt.indexOf("[[@"), indexEnd;
            if (indexStart >= 0) {
                indexEnd = txt.indexOf("]]", indexStart);
                if (indexEnd >= 0) {
                    String source = txt.substring(indexStart, indexEnd + 2);
                    int indexInSource = source.indexOf(":"); // [[@id:name]]

                    // Starts one character past the colon and drops the closing "]]"; for
                    // "[[@42:Ann]]" the colon is at 5, so this takes characters 6 to 8, "Ann".
                    String newSource = source.substring(indexInSource + 1, source.length() - 2);
                    txt = txt.substring(0, indexStart) + newSource
                            + txt.substring(indexEnd + 2, txt.length());
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        return txt;
    }

    /**
     * A shared URI has no media store id, so -1 stands in for it in idPhotos. The strip is made
     * visible before the decode starts.
     */
    private void showSharePhoto(Uri uri) {
        listViewSelectedPhotos.setVisibility(View.VISIBLE);
        idPhotos.add((long) -1);
        new LoadBitmapSelected().execute(uri);
    }

    /**
     * Sets the header avatar with rounded corners, using whatever URL the current target supplies.
     */
    private void loadAvatar(String avatarUrl) {
        avatar.setImageNetwork(avatarUrl, ImageShaped.ROUND_CORNER);
    }

    /**
     * Sets the endpoint, header avatar, author avatar and editor hint for the initial target. Game
     * and clan walls also fetch the alias the user posts under there; that request finishes later
     * and overwrites the author avatar and hint.
     */
    private void initPostTo() {
        if (objectType.equals("Game")) {
            endpoint = "https://api.service.example/games/%1$s/wall?access_token=%2$s&lang=%3$s&version=1.0";
            loadAvatar(objectAvatar);
            getGameInfo(objectId);
        } else if (objectType.equals("Clan")) {
            endpoint = "https://api.service.example/clans/%1$s/wall?access_token=%2$s&lang=%3$s&version=1.0";
            loadAvatar(avatarStr);
            // Clan walls post with "clan" privacy, and the friend picker is limited to that clan's
            // members through isFromClan.
            privacy =  "clan";
            getClanInfo(objectId);
            if (pickFriendFragment == null) {
                pickFriendFragment = new PostPickFriendFragment();
            }
            pickFriendFragment.isFromClan(true, objectId);
        } else {
            // For a people wall the author is always the signed-in user, shown from stored
            // preferences.
            endpoint = "https://api.service.example/users/%1$s/wall?access_token=%2$s&lang=%3$s&version=1.0";
            loadAvatar(avatarStr);

            avatarUserPost.setImageNetwork(Prefs.with(context).getString(
                    "userAvatar", ""), Prefs.with(context).getString(
                            "displayName", ""),
                            context.getResources().getDimensionPixelSize(R.dimen.avatar_size),
                            getResources().getDimensionPixelSize(R.dimen.avatar_size),
                            ImageShaped.CIRCLE);
            editText.setHint(String.format(getString(R.string.post_as), postAs));
            authorAvatar.setImageNetwork(Prefs.with(context).getString(
                    "userAvatar", ""), Prefs.with(context).getString(
                            "displayName", ""), context.getResources()
                            .getDimensionPixelSize(R.dimen.avatar_size), getResources()
                            .getDimensionPixelSize(R.dimen.avatar_size), ImageShaped.CIRCLE);
        }


        // The label reads "your wall" when no name is given or when the name matches the user's
        // own display name; otherwise it names the target.
        if (objectName != null && objectName.length() > 0) {
            if (TextUtils.equals(objectName, Prefs.with(context).getString(
                    "displayName", ""))) {
                postTo.setText(getString(R.string.to) + " " + getString(R.string.your_wall));
            } else {
                postTo.setText(getString(R.string.to) + " " + objectName);
            }
        } else {
            postTo.setText(getString(R.string.to) + " " + getString(R.string.your_wall));
        }

        // wallId starts as the intent's object id, or the user's own id set by the defaulting in
        // onCreate.
        wallId = objectId;
    }

    /**
     * Builds the greenDAO stack lazily, reusing any existing piece, so repeated calls open the
     * database only once. onDestroy closes the helper.
     */
    private void initDao() {
        if (devOpenHelper == null) {
            devOpenHelper = new DaoMaster.DevOpenHelper(this, "onClan.db", null);
        }
        if (db == null) {
            db = devOpenHelper.getWritableDatabase();
        }
        if (daoMaster == null) {
            daoMaster = new DaoMaster(db);
        }
        if (daoSession == null) {
            daoSession = daoMaster.newSession();
        }

        if (friendDao == null) {
            friendDao = daoSession.getFriendDao();
        }
    }

    /**
     * Binds every view by id and registers this activity as the click listener for the clickable
     * ones. It can run more than once, and each run disables the post button.
     */
    private void findViews() {
        slidingUpPanelLayout = (SlidingUpPanel) findViewById(R.id.sliding_layout);
        secondPanel = findViewById(R.id.second_panel);
        firstPanel = findViewById(R.id.first_panel);
        fakeActionbar = findViewById(R.id.fake_actionbar);
        transparentPanel = findViewById(R.id.transparen_panel);
        expandViewBottomBar = findViewById(R.id.expand_view);
        fade = findViewById(R.id.fade);
        layoutPostTo = findViewById(R.id.top);
        textTap2Change = (TextView) findViewById(R.id.text_tap_to_change);
        postTo = (TextView) findViewById(R.id.post_to);
        avatar = (PicassoImageView) findViewById(R.id.avatar);
        btnPost = (ImageButton) findViewById(R.id.post);
        layoutPrivacy = (LinearLayout) findViewById(R.id.privacy_layout);
        imagePrivacy = (ImageView) findViewById(R.id.image_privacy);
        textPrivacy = (TextView) findViewById(R.id.text_privacy);
        shareWith = (LinearLayout) findViewById(R.id.share_with);
        layoutShareWith = (FlowLayout) findViewById(R.id.list_with);
        avatarUserPost = (PicassoImageView) findViewById(R.id.avatar_user_post);
        editText = (TokenCompleteTextView) findViewById(R.id.edit_status);
        btnAddPhoto = (ImageButton) findViewById(R.id.btn_add_photo);
        btnAddFriend = (ImageButton) findViewById(R.id.btn_add_user);
        listViewSelectedPhotos = (HListView) findViewById(R.id.list_selected_photo);
        authorAvatar = (PicassoImageView) findViewById(R.id.author_post);
        textPreview = (TextView) findViewById(R.id.text_preview);
        rootLayout = (FrameLayoutInterceptKeyBack) findViewById(R.id.root);
        // Sending stays off until text is typed or a photo finishes loading.
        btnPost.setEnabled(false);

        // set onclicklistener for views
        btnPost.setOnClickListener(this);
        layoutPrivacy.setOnClickListener(this);
        layoutPostTo.setOnClickListener(this);
        btnAddPhoto.setOnClickListener(this);
        btnAddFriend.setOnClickListener(this);
        fakeActionbar.setOnClickListener(this);
    }

    /**
     * Sets up the editor for mentions, forces the keyboard open, and binds the selected-photo
     * strip. Posts from a clan hide the privacy selector, since clan walls use "clan" privacy.
     */
    private void initTokenEditText() {
        if (isFromClan) {
            layoutPrivacy.setVisibility(View.GONE);
            if (pickFriendFragment != null) {
                pickFriendFragment.isFromClan(true, objectId);
            }
        } else {
            layoutPrivacy.setVisibility(View.VISIBLE);
        }

        editText.setLongClickable(true);
        InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);

        // The adapter shares loadedBitmaps, and the activity registers itself to hear when the
        // strip is cleared or a photo is removed.
        selectedPhotoAdapter = new SelectedPhotoAdapter(context, R.layout.selected_photo_item,
                loadedBitmaps);
        selectedPhotoAdapter.setPhotoListClearedListener(this);
        listViewSelectedPhotos.setAdapter(selectedPhotoAdapter);

        editText.setTokenizer(new TokenCompleteTextView.TagTokenizer());

        // Mention suggestions come from every friend in the local database, loaded once here, so
        // friends saved later do not appear until the activity is created again.
        MentionAdapter adapter = new MentionAdapter(PostComposerActivity.this,
                R.layout.mentioned_people_item, friendDao.loadAll());

        editText.setAdapter(adapter);
    }

    /**
     * Gives the panel the grid of whichever picker fragment is currently attached, checked by
     * getActivity, so the panel can let that grid scroll. If neither is attached, nothing changes.
     */
    private void setScrollableView() {

        if (pickFriendFragment.getActivity() != null) {
            slidingUpPanelLayout.setScrollableView(pickFriendFragment.getGridView(), 1);
        } else if (pickPhotoFragment.getActivity() != null) {
            slidingUpPanelLayout.setScrollableView(pickPhotoFragment.getGridView(), 1);
        }

    }

    /**
     * Configures the panel and its listeners. Sizes cannot be set until the panel has been
     * measured, so they are applied in the global layout listener.
     */
    private void setupSlidingUpPanel() {

        slidingUpPanelLayout.setEnableDragViewTouchEvents(true);
        slidingUpPanelLayout.setDefaultShadowHeight(0);
        slidingUpPanelLayout.setOverlayed(false);
        slidingUpPanelLayout.setAnchorPoint(ANCHOR_POINT);
        slidingUpPanelLayout.setPanelHeight(0);

        setScrollableView();

        slidingUpPanelLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // The listener stays registered and fires on every layout pass, but it
                        // does its work only while firstRun is false, that is, once after start
                        // and once after each configuration change.
                        if (!firstRun) {

                            int height = slidingUpPanelLayout.getHeight();
                            slidingPanelHeight = height;
                            // Restores the state saved by onConfigurationChanged; on a fresh start
                            // it is COLLAPED, so the panel starts collapsed with a zero-height
                            // transparent panel.
                            if (panelState == PanelState.EXPANED) {
                                slidingUpPanelLayout.expandPane();
                                fakeActionbar.setVisibility(View.VISIBLE);
                                changeSizeTransparentPanel(ANCHOR_POINT);

                            } else if (panelState == PanelState.ANCHOR) {
                                slidingUpPanelLayout.anchorPane();
                                changeSizeTransparentPanel(ANCHOR_POINT);
                                fakeActionbar.setVisibility(View.GONE);
                            } else {
                                slidingUpPanelLayout.collapsePane();
                                changeSizeTransparentPanel(1.0f);
                                fakeActionbar.setVisibility(View.GONE);
                            }

                            // size of first panel is full screen
                            SlidingUpPanel.LayoutParams parentFirstPanel = new SlidingUpPanel.LayoutParams(
                                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            firstPanel.setLayoutParams(parentFirstPanel);

                            // set height for fake action bar
                            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT, getActionBarHeight());
                            lp.rightMargin = getResources().getDimensionPixelOffset(
                                    R.dimen.padding_left_right_post_activity_second_panel);
                            lp.leftMargin = getResources().getDimensionPixelOffset(
                                    R.dimen.padding_left_right_post_activity_second_panel);
                            fakeActionbar.setLayoutParams(lp);

                            // get size of second panel= total height -
                            // action bar;
                            SlidingUpPanel.LayoutParams lpr = new SlidingUpPanel.LayoutParams(LayoutParams.MATCH_PARENT,
                                    height - getActionBarHeight()
                                            + OnClanUtil.convertDPToPixels(
                                                    PostComposerActivity.this, 1));
                            secondPanel.setLayoutParams(lpr);

                            // Both pickers are asked to recompute their column count, since the
                            // width may have changed.
                            if (pickFriendFragment != null) {
                                pickFriendFragment.changeNumberColumn();
                            }

                            if (pickPhotoFragment != null) {
                                pickPhotoFragment.changeNumberColumn();
                            }

                            initSizeFirstPanel();
                            initSizeSecondPanel();

                            firstRun = true;
                        }
                    }
                });

        slidingUpPanelLayout.setPanelSlideListener(new PanelSlideListener() {

            @SuppressLint("NewApi")
            @Override
            public void onPanelSlide(View view, float v) {

                // The fake action bar slides in below an offset of 0.2 and slides out at or above
                // it. The visibility checks keep the animation from replaying on every slide
                // event.
                if (v < 0.2f) {

                    if (fakeActionbar.getVisibility() == View.GONE) {
                        Animation slide = AnimationUtils.loadAnimation(
                                getApplicationContext(), R.anim.slide_down);
                        fakeActionbar.startAnimation(slide);
                        fakeActionbar.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (fakeActionbar.getVisibility() == View.VISIBLE) {
                        Animation slide = AnimationUtils.loadAnimation(
                                getApplicationContext(), R.anim.slide_up);
                        fakeActionbar.startAnimation(slide);
                        fakeActionbar.setVisibility(View.GONE);
                    }
                }

                // At or above the anchor the transparent panel follows the offset and the fade is
                // clear. Below it the fade darkens as the offset drops: at 0.5 the alpha is about
                // 0.167, and at 0 about 0.667.
                if (v >= ANCHOR_POINT) {

                    changeSizeTransparentPanel(v);
                    fade.setAlpha(0);
                } else {
                    fade.setAlpha(ANCHOR_POINT - v);
                }
                Log.i("anchor", v + "");

            }

            @Override
            public void onPanelCollapsed(View view) {
                // On collapse the pickers scroll back to the top and both buttons show unchecked,
                // since no picker is visible.
                secondPanel.setBackgroundColor(0x00000000);
                if (pickFriendFragment.getActivity() != null) {
                    pickFriendFragment.getGridView().setSelection(0);
                } else if (pickPhotoFragment.getActivity() != null) {
                    pickPhotoFragment.getGridView().setSelection(0);
                }

                btnAddFriend.setImageResource(R.drawable.ic_add_friends);
                btnAddPhoto.setImageResource(R.drawable.ic_add_photos);
            }

            @Override
            public void onPanelExpanded(View view) {
                // Fully expanding the panel closes the keyboard so the picker is not covered.
                softKeyboard.closeSoftKeyboard();

                changeStateBottomButton();
            }

            @Override
            public void onPanelAnchored(View view) {
                if (pickFriendFragment.getActivity() != null) {
                    pickFriendFragment.getGridView().setSelection(0);
                } else if (pickPhotoFragment.getActivity() != null) {
                    pickPhotoFragment.getGridView().setSelection(0);
                }

                changeSizeTransparentPanel(ANCHOR_POINT);
                changeStateBottomButton();
            }
        });
    }

    /**
     * Records where the panel is and clears firstRun, so the next layout pass re-measures the
     * panel with the new height and puts it back in that state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (slidingUpPanelLayout.isExpanded()) {
            panelState = PanelState.EXPANED;
        } else if (slidingUpPanelLayout.isAnchored()) {
            panelState = PanelState.ANCHOR;
        } else {
            panelState = PanelState.COLLAPED;
        }

        Log.i("configChange", slidingUpPanelLayout.isExpanded() + " "
                + slidingUpPanelLayout.isAnchored());
        firstRun = false;
    }

    /**
     * Reads the theme's action bar size in pixels; the default of 0 is returned if the theme has
     * no value.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        int[] abSzAttr = new int[] {
            android.R.attr.actionBarSize
        };
        TypedArray attrs = obtainStyledAttributes(abSzAttr);
        actionBarHeight = (int) attrs.getDimension(0, 0);
        return actionBarHeight;
    }

    /**
     * Pads the first panel on all four sides from dimension resources; it runs after the new
     * layout params are applied on each sizing pass.
     */
    private void initSizeFirstPanel() {
        firstPanel.setPadding(
                getResources().getDimensionPixelOffset(
                        R.dimen.padding_left_right_post_activity),
                getResources().getDimensionPixelOffset(R.dimen.margin_post_activity),
                getResources().getDimensionPixelOffset(
                        R.dimen.padding_left_right_post_activity),
                getResources().getDimensionPixelOffset(R.dimen.margin_post_activity));
    }

    /**
     * Pads only the left and right of the second panel.
     */
    private void initSizeSecondPanel() {
        secondPanel
                .setPadding(
                        getResources().getDimensionPixelOffset(
                                R.dimen.padding_left_right_post_activity_second_panel), 0,
                        getResources().getDimensionPixelOffset(
                                R.dimen.padding_left_right_post_activity_second_panel), 0);
    }

    /**
     * The transparent panel sits at the bottom with height (1 - v) times the space below the
     * action bar. With a 1200 px panel, a 112 px action bar and v at the anchor of 2/3, that is
     * 1088 / 3, cut to 362 px; v = 1 gives 0.
     */
    private void changeSizeTransparentPanel(final float v) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) ((1 - v) * (slidingPanelHeight - getActionBarHeight())));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        transparentPanel.setLayoutParams(lp);
    }

    /**
     * Tracks the keyboard over the root layout. When it hides, the panel returns to the anchor on
     * the UI thread, which is how addPhoto and addUser open the picker after closing the keyboard.
     */
    private void addListenerKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        softKeyboard = new SoftKeyboard((FrameLayout) findViewById(R.id.root), im);
        softKeyboard.setSoftKeyboardCallback(new SoftKeyboardChanged() {

            @Override
            public void onSoftKeyboardHide() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        slidingUpPanelLayout.expandPane(ANCHOR_POINT);
                    }
                });
            }

            @Override
            public void onSoftKeyboardShow() {

            }
        });
    }

    /**
     * Cancels Volley requests tagged with this class's name, stops keyboard callbacks and closes
     * the database helper opened by initDao.
     */
    @Override
    protected void onDestroy() {
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        softKeyboard.unRegisterSoftKeyboardCallback();
        devOpenHelper.close();
        super.onDestroy();
    }

    /**
     * Runs on every resume, including the first, and asks the photo picker to check its cursor for
     * changes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pickPhotoFragment.checkCursorChange();
    }

    /**
     * The id is recorded at once, but the path and thumbnail are added only when the decode
     * finishes.
     */
    @Override
    public void onPickPhoto(long id) {
        idPhotos.add(id);
        loadBitmapSelected(id);
    }

    /**
     * Precondition: the id must be in idPhotos, or the lookup gives -1 and the list removals
     * throw. The passed long is boxed, so the removal from idPhotos goes by value, while the same
     * index serves photoPaths and loadedBitmaps.
     */
    @Override
    public void onUnPickPhoto(long id) {
        int index = idPhotos.indexOf(id);
        idPhotos.remove(id);
        photoPaths.remove(index);
        loadedBitmaps.remove(index);
        selectedPhotoAdapter.notifyDataSetChanged();
        // After a removal, sending depends only on whether any photo path is left; typed text is
        // not checked here.
        if (photoPaths.size() == 0) {
            btnPost.setEnabled(false);
            btnPost.setImageResource(R.drawable.ic_send_disabled);
        } else {
            btnPost.setEnabled(true);
            btnPost.setImageResource(R.drawable.ic_send);
        }
    }

    /**
     * Both pick and unpick rebuild the whole chip row and the id list from pickedFriends.
     */
    @Override
    public void onPickFriend(Buddie buddie) {
        pickedFriends.add(buddie);
        addViewShareWith();
    }

    @Override
    public void onUnPickFriend(Buddie buddie) {
        pickedFriends.remove(buddie);
        addViewShareWith();
    }

    /**
     * Only photoPaths is emptied here; the strip is hidden and sending turns off.
     */
    @Override
    public void onPhotoListCleared() {
        photoPaths.clear();
        listViewSelectedPhotos.setVisibility(View.GONE);
        btnPost.setEnabled(false);
        btnPost.setImageResource(R.drawable.ic_send_disabled);
    }

    /**
     * pos indexes both photoPaths and idPhotos. The picker is told to unpick the id before it is
     * removed, and any exception, such as an index out of range, is only logged.
     */
    @Override
    public void onPhotoDeleted(int pos) {
        try {
            photoPaths.remove(pos);

            pickPhotoFragment.onUnPickPhoto(idPhotos.get(pos));
            idPhotos.remove(pos);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < idPhotos.size(); i++) {
                sb.append(String.valueOf(idPhotos.get(i)) + " ");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the real display size from API 17 on, otherwise the older width call; the result sizes
     * the popups.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private int getWidthScreen() {
        Display display = getWindowManager().getDefaultDisplay();
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point size = new Point();
            display.getRealSize(size);
            width = size.x;
        } else {
            width = display.getWidth(); // Deprecated
        }
        return width;
    }

    /**
     * Shows the photo picker in the panel and marks the photo button as checked. The commit runs
     * asynchronously, so the fragment may not be attached when this returns.
     */
    private void getFragmentPhoto() {
        if (pickPhotoFragment == null) {
            pickPhotoFragment = new PostPickPhotoFragment();
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, pickPhotoFragment).commit();
        
        btnAddFriend.setImageResource(R.drawable.ic_add_friends);
        btnAddPhoto.setImageResource(R.drawable.ic_add_photos_checked);
    }

    /**
     * Swaps the friend picker into the same container, so only one picker is attached at a time,
     * and marks the friend button as checked.
     */
    private void getFragmentFriend() {
        if (pickFriendFragment == null) {
            pickFriendFragment = new PostPickFriendFragment();
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, pickFriendFragment).commit();
        btnAddFriend.setImageResource(R.drawable.ic_add_friends_checked);
        btnAddPhoto.setImageResource(R.drawable.ic_add_photos);
    }

    /**
     * Sets the button icons to match whichever picker fragment is attached; with neither attached
     * the icons are left as they are.
     */
    private void changeStateBottomButton() {
        if (pickFriendFragment.getActivity() != null) {
            btnAddFriend.setImageResource(R.drawable.ic_add_friends_checked);
            btnAddPhoto.setImageResource(R.drawable.ic_add_photos);
        } else if (pickPhotoFragment.getActivity() != null) {
            btnAddFriend.setImageResource(R.drawable.ic_add_friends);
            btnAddPhoto.setImageResource(R.drawable.ic_add_photos_checked);
        }
    }

    /**
     * Back goes through three steps: close the keyboard if it is showing; else, if the panel is
     * fully expanded, scroll the picker to the top and drop back to the anchor; else ask before
     * discarding the draft.
     */
    @Override
    public void onBackPressed() {
        if (softKeyboard.keyboardIsShow()) {
            softKeyboard.closeSoftKeyboard();
        } else if (slidingUpPanelLayout.isExpanded()) {
            if (pickFriendFragment.getActivity() != null) {
                pickFriendFragment.getGridView().setSelection(0);
            } else if (pickPhotoFragment.getActivity() != null) {
                pickPhotoFragment.getGridView().setSelection(0);
            }

            slidingUpPanelLayout.expandPane(ANCHOR_POINT);
        } else {
            new MaterialDialog.Builder(context)
                    .title(R.string.confirm_discard)
                    .content(R.string.discard_desc)
                    .positiveText(R.string.discard)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                            // Calls the activity's own default back handling, which closes the
                            // composer.
                            PostComposerActivity.super.onBackPressed();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Builds the external media content URI for the id and decodes it like any other URI.
     */
    private void loadBitmapSelected(long id) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        loadBitmapSelected(uri);
    }

    private void loadBitmapSelected(Uri uri) {
        new LoadBitmapSelected().execute(uri);
    }

    /**
     * Decodes one image off the UI thread, writes a copy to storage and hands the path and bitmap
     * to onPostExecute. A null result, from a failed decode or an IOException, adds nothing.
     */
    private class LoadBitmapSelected extends AsyncTask<Uri, Void, Bitmap> {

        private String resultPath;

        @Override
        protected Bitmap doInBackground(Uri... params) {

            Bitmap bitmap = null;
            Uri uri = params[0];

            ContentResolver resolver = getContentResolver();

            try {
                // For this photos-provider URI, everything from the first "https" to the end is
                // taken as a remote URL and fetched synchronously through Picasso, which is
                // allowed on this background thread. The image is saved without down-sampling or
                // rotation.
                if (uri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                    int indexOfHttps = uri.toString().indexOf("https");
                    String strURL = uri.toString().substring(indexOfHttps, uri.toString().length());
                    Log.d(TAG, strURL);
                    bitmap = Picasso.with(context).load(strURL).get();
                    String filePath = StorageUtil.writeBitmapToFile(bitmap, OnClanUtil
                            .generateRandomString(context));
                    // The path is kept here and appended to photoPaths in onPostExecute on the UI
                    // thread, together with loadedBitmaps.
                    resultPath = filePath;
                } else {
                    InputStream is = resolver.openInputStream(uri);
                    String imagePath = OnClanUtil.getRealPathFromURI(context, uri);
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        // With inJustDecodeBounds set only the dimensions are read and the
                        // returned bitmap is null. That read uses up the stream, so a fresh stream
                        // is opened for the real decode.
                        bitmap = BitmapFactory.decodeStream(is, null, opts);
                        is.close();
                        is = resolver.openInputStream(uri);

                        // The sample size comes from the dimensions just read and a target that
                        // grows with memoryClass, for example 200 by 200 when memoryClass is 5.
                        if (memoryClass <= 3) {
                            opts.inSampleSize = OnClanUtil.calculateInSampleSize(opts, 100, 100);
                        } else if (memoryClass > 3 && memoryClass <= 6) {
                            opts.inSampleSize = OnClanUtil.calculateInSampleSize(opts, 200, 200);
                        } else {
                            opts.inSampleSize = OnClanUtil.calculateInSampleSize(opts, 400, 400);
                        }

                        opts.inJustDecodeBounds = false;
                        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = BitmapFactory.decodeStream(is, null, opts);

                        if (bitmap != null) {

                            // Rotation needs a file path; when the URI has no real path the bitmap
                            // is saved as decoded.
                            if (!TextUtils.isEmpty(imagePath)) {
                                bitmap = OnClanUtil.rotateBitmap(bitmap, imagePath);
                            }

                            String filePath = StorageUtil.writeBitmapToFile(bitmap, OnClanUtil
                                    .generateRandomString(context));

                            // A GIF keeps its original path, so the upload uses the original file,
                            // not the re-encoded copy written above.
                            if (!TextUtils.isEmpty(imagePath) && imagePath.endsWith(".gif")) {
                                resultPath = imagePath;
                            } else {
                                resultPath = filePath;
                            }
                        }
                    } finally {
                        // Closes the second stream; the first was closed after the bounds pass.
                        is.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return bitmap;
        }

        /**
         * Returns the DATA column of the first row of a query on the URI, closing the cursor in
         * every case.
         */
        public String getRealPathFromURI(Context context, Uri contentUri) {
            Cursor cursor = null;
            try {
                String[] proj = {
                    MediaStore.Images.Media.DATA
                };
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Runs on the UI thread, so the path and bitmap are appended together here and their
         * indexes match. The strip scrolls to the newest item.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                photoPaths.add(resultPath);
                loadedBitmaps.add(result);
                selectedPhotoAdapter.notifyDataSetChanged();
                listViewSelectedPhotos.setSelection(selectedPhotoAdapter.getCount() - 1);
            }

            // Visibility and the post button depend on loadedBitmaps as a whole, so a failed load
            // still leaves sending on if earlier photos loaded.
            if (loadedBitmaps.size() > 0) {
                listViewSelectedPhotos.setVisibility(View.VISIBLE);
                btnPost.setEnabled(true);
                btnPost.setImageResource(R.drawable.ic_send);
            } else {
                listViewSelectedPhotos.setVisibility(View.GONE);
                btnPost.setEnabled(false);
                btnPost.setImageResource(R.drawable.ic_send_disabled);
            }
        }
    }

    /**
     * Fetches the alias the user uses in a game. A successful response shows its avatar and name
     * as the author; a null alias falls back to the stored profile. A false status, a nonzero
     * error code or a failed request leaves the author as it was.
     */
    private void getGameInfo(String gameId) {
        networkOperator.getGameAliases(TAG, gameId, new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        Alias object = JsonUtil.parseGameAliases(response.getJSONObject("data"));
                        if (object != null) {
                            avatarUserPost.setImageNetwork(object.getAvatar(),
                                    object.getAliasName(), getResources()
                                            .getDimensionPixelSize(R.dimen.avatar_size),
                                    getResources().getDimensionPixelSize(R.dimen.avatar_size),
                                    ImageShaped.CIRCLE);

                            editText.setHint(String.format(getString(R.string.post_as),
                                    object.getAliasName()));

                            authorAvatar.setImageNetwork(object.getAvatar(),
                                    object.getAliasName(), getResources()
                                            .getDimensionPixelSize(R.dimen.avatar_size),
                                    getResources().getDimensionPixelSize(R.dimen.avatar_size),
                                    ImageShaped.CIRCLE);
                        } else {
                            avatarUserPost.setImageNetwork(Prefs.with(context).getString(
                                    "userAvatar", ""), Prefs.with(context)
                                    .getString("displayName", ""), getResources()
                                    .getDimensionPixelSize(R.dimen.avatar_size), getResources()
                                    .getDimensionPixelSize(R.dimen.avatar_size), ImageShaped.CIRCLE);
                            editText.setHint(String.format(getString(R.string.post_as),
                                    Prefs.with(context).getString("displayName", "")));
                            authorAvatar.setImageNetwork(Prefs.with(context).getString(
                                    "userAvatar", ""), Prefs.with(context)
                                    .getString("displayName", ""), getResources()
                                    .getDimensionPixelSize(R.dimen.avatar_size), getResources()
                                    .getDimensionPixelSize(R.dimen.avatar_size), ImageShaped.CIRCLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Same as getGameInfo but for a clan: the alias nested in the parsed clan is used if present,
     * otherwise the stored profile. Failed requests change nothing.
     */
    private void getClanInfo(String clanId) {
        networkOperator.getClanInfo(TAG, clanId, new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        Clan object = JsonUtil.parseClanInfo(response);
                        
                        if (object != null) {
                            Alias alias = object.getAlias();
                            if (alias != null) {
                                avatarUserPost.setImageNetwork(alias.getAvatar(),
                                        alias.getAliasName(), getResources()
                                                .getDimensionPixelSize(R.dimen.avatar_size),
                                        getResources().getDimensionPixelSize(R.dimen.avatar_size),
                                        ImageShaped.CIRCLE);

                                editText.setHint(String.format(getString(R.string.post_as),
                                        alias.getAliasName()));

                                authorAvatar.setImageNetwork(alias.getAvatar(),
                                        alias.getAliasName(), getResources()
                                                .getDimensionPixelSize(R.dimen.avatar_size),
                                        getResources().getDimensionPixelSize(R.dimen.avatar_size),
                                        ImageShaped.CIRCLE);
                            } else {
                                avatarUserPost.setImageNetwork(Prefs.with(context).getString(
                                        "userAvatar", ""), Prefs.with(context)
                                        .getString("displayName", ""),
                                        getResources().getDimensionPixelSize(R.dimen.avatar_size),
                                        getResources().getDimensionPixelSize(R.dimen.avatar_size),
                                        ImageShaped.CIRCLE);
                                editText.setHint(String.format(getString(R.string.post_as),
                                        Prefs.with(context).getString(
                                                "displayName", "")));
                                authorAvatar.setImageNetwork(Prefs.with(context).getString(
                                        "userAvatar", ""), Prefs.with(context)
                                        .getString("displayName", ""),
                                        getResources().getDimensionPixelSize(R.dimen.avatar_size),
                                        getResources().getDimensionPixelSize(R.dimen.avatar_size),
                                        ImageShaped.CIRCLE);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * With photos, the uploads run first under a notification titled with the post text, or a
     * generic uploading string when the text is empty. Without photos the post goes out at once
     * with no photo ids. In both cases the activity finishes right away while the requests
     * continue.
     */
    public void post() {
        if (photoPaths.size() > 0) {
            uploadTitle = editText.getText().toString();
            if (uploadTitle == null || TextUtils.isEmpty(uploadTitle)) {
                uploadTitle = getString(R.string.uploading);
            }
            uploadPhoto(photoPaths, "post");
        } else {
            post("");
        }
        
        finish();
    }

    /**
     * Set by post() just before the upload chain starts and read by each upload's notification.
     */
    private String uploadTitle;

    @SuppressLint("InflateParams")
    public void showPrivacy() {
        if (softKeyboard.keyboardIsShow()) {
            softKeyboard.closeSoftKeyboard();
        }
        View view = getViewPopupWindow();
        ListView listView = (ListView) view.findViewById(R.id.list);
        final List<PrivacyItem> privacyItems = new ArrayList<PrivacyItem>();

        privacyItems.add(new PrivacyItem(R.drawable.ic_privacy_public, getString(R.string.priv_public)));
        privacyItems.add(new PrivacyItem(R.drawable.ic_privacy_friends, getString(R.string.followers)));
        privacyItems.add(new PrivacyItem(R.drawable.ic_privacy_friends, getString(R.string.followings)));
        
        if (wallId.equals(Prefs.with(context).getString("userId", ""))) {
            privacyItems.add(new PrivacyItem(R.drawable.ic_privacy_only_me, getString(R.string.only_me)));
        }

        PrivacyAdapter adapter = new PrivacyAdapter(this, R.layout.privacy_item, privacyItems);
        listView.setAdapter(adapter);

        final PopupWindow privacyWindow = getPopupWindow(view);
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                imagePrivacy.setImageResource(privacyItems.get(position).getIconId());
                textPrivacy.setText(privacyItems.get(position).getName());

                if (position == 0) {
                    privacy = PRIVACY_PUBLIC;
                } else if (position == 1) {
                    privacy = PRIVACY_FOLLOWER;
                } else if (position == 2) {
                    privacy = PRIVACY_FOLLOWING;
                } else {
                    privacy = PRIVACY_ONLY_ME;
                }

                privacyWindow.dismiss();
            }
        });
        privacyWindow.showAsDropDown(layoutPrivacy);
    }

    /**
     * Offers four targets. Your wall resets the target to the user, clears clan mode in the friend
     * picker and empties the tagged friends. The other three open a second popup, which is shown
     * before this one is dismissed.
     */
    public void showPostTo() {
        if (softKeyboard.keyboardIsShow()) {
            softKeyboard.closeSoftKeyboard();
        }
        View view = getViewPopupWindow();
        ListView listView = (ListView) view.findViewById(R.id.list);
        final PopupWindow postToWindow = getPopupWindow(view);
        ArrayList<String> listPostTo = new ArrayList<String>();
        listPostTo.add(getString(R.string.your_wall));
        listPostTo.add(getString(R.string.friend_wall));
        listPostTo.add(getString(R.string.game_wall));
        listPostTo.add(getString(R.string.clan_wall));
        listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, listPostTo));
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                if (position == 0) { // Your Wall

                    wallId = Prefs.with(context).getString(
                            "userId", "");
                    endpoint = "https://api.service.example/users/%1$s/wall?access_token=%2$s&lang=%3$s&version=1.0";
                    loadAvatar(Prefs.with(context).getString(
                            "userAvatar", ""));
                    postTo.setText(getString(R.string.to) + " "
                            + getString(R.string.your_wall));

                    avatarUserPost.setImageNetwork(Prefs.with(context).getString(
                            "userAvatar", ""), Prefs.with(context).getString(
                            "displayName", ""),
                            getResources().getDimensionPixelSize(R.dimen.avatar_size),
                            getResources().getDimensionPixelSize(R.dimen.avatar_size),
                            ImageShaped.CIRCLE);

                    editText.setHint(String.format(getString(R.string.post_as),
                            Prefs.with(context).getString("displayName", "")));
                    
                    if (pickFriendFragment != null) {
                        pickFriendFragment.isFromClan(false, null);
                    }
                    pickedFriends.clear();
                    addViewShareWith();

                } else if (position == 1) { // Other's Wall
                    chooseFriend();
                } else if (position == 2) {
                    chooseGame();
                } else if (position == 3) {
                    chooseClan();
                }
                postToWindow.dismiss();
            }
        });
        postToWindow.showAsDropDown(layoutPostTo);
    }

    /**
     * Swaps in the photo picker. If the keyboard is up, closing it fires onSoftKeyboardHide, which
     * opens the panel to the anchor; otherwise the panel is opened here.
     */
    public void addPhoto() {
        getFragmentPhoto();

        setScrollableView();

        if (softKeyboard.keyboardIsShow()) {
            softKeyboard.closeSoftKeyboard();
        } else {
            slidingUpPanelLayout.expandPane(ANCHOR_POINT);
        }
    }

    /**
     * Swaps in the friend picker and opens the panel the same way addPhoto does.
     */
    public void addUser() {
        getFragmentFriend();

        setScrollableView();

        if (softKeyboard.keyboardIsShow()) {
            softKeyboard.closeSoftKeyboard();
        } else {
            slidingUpPanelLayout.expandPane(ANCHOR_POINT);
        }
    }

    /**
     * A tap on the fake action bar collapses the panel and returns focus and the keyboard to the
     * editor.
     */
    public void showEditText() {
        slidingUpPanelLayout.collapsePane();
        editText.requestFocus();
        softKeyboard.openSoftKeyboard();
    }

    /**
     * Chains one upload per path, so each starts only after the previous task has finished.
     * continueWithTask runs whether or not the previous upload failed. The final post runs after
     * the last link whether or not it succeeded, and it sends whatever photo ids were collected,
     * which can be fewer than the paths.
     */
    private void uploadPhoto(final List<String> listPath, final String type) {
        // Starting from an already-completed task lets the first link run at once.
        Task<Void> uploadPhotoTask = Task.forResult(null);

        for (final String path : listPath) {
            Log.d(TAG, path);
            uploadPhotoTask = uploadPhotoTask
                    .continueWithTask(new Continuation<Void, Task<Void>>() {

                        @Override
                        public Task<Void> then(Task<Void> task) throws Exception {
                            // The position is the first index of the path in the list, so the
                            // notification shows how far the chain has got.
                            return uploadTask(path, listPath.indexOf(path), type);
                        }
                    });
        }

        uploadPhotoTask.continueWith(new Continuation<Void, Object>() {

            @Override
            public Object then(Task<Void> task) throws Exception {

                // An empty id list joins to "", so post() then skips the upload-complete
                // notification.
                String joinString = TextUtils.join(",", uploadPhotoIds);
                post(joinString);

                return null;
            }
        });
    }

    /**
     * Sends the raw editor text, mention tokens included, unlike the preview, which shows names
     * only. Friend ids are comma-joined, and a non-empty photoIds value turns on the
     * upload-complete notification in the success listener.
     */
    private void post(String photoIds) {
        String friendIds = "";
        if (pickedFriendIds.size() > 0) {
            friendIds = TextUtils.join(",", pickedFriendIds);
        }

        boolean isNeedHideProgress = false;
        if (!TextUtils.isEmpty(photoIds)) {
            isNeedHideProgress = true;
        }

        networkOperator.postToWall("", wallId, 0, endpoint,
                editText.getText().toString(), "", photoIds, gameId, friendIds, "", "", "",
                privacy, "", postSuccessListener(isNeedHideProgress), postFailListener());
    }

    /**
     * A true status with error code 0 posts "PostSuccess" tagged "RefreshNewsFeed" on the event
     * bus. With photos it also shows an upload-complete notification for the new postId, then a
     * success snackbar. Any other response shows the server's message, and a JSON error is only
     * logged.
     */
    private Listener<JSONObject> postSuccessListener(final boolean isNeedHideProgress) {
        return new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {

                        EventBus.getDefault().post("PostSuccess", "RefreshNewsFeed");
                        
                        if (isNeedHideProgress) {
                            JSONObject data = response.getJSONObject("data");
                            notificationManager.showUploadComplete(getString(R.string.upload_success),
                                    data.getString("postId"));
                        }
                        SnackBarManager.showMultiLine(PostComposerActivity.this, R.string.post_success);
                    } else {
                        SnackBarManager.showMultiLine(PostComposerActivity.this,
                                response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Network failures are logged and reported with a generic connection-error snackbar.
     */
    private ErrorListener postFailListener() {
        return new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                SnackBarManager.showMultiLine(PostComposerActivity.this, R.string.connect_error);
            }
        };
    }

    /**
     * Shows progress and uploads one file on a background thread. onSuccess runs
     * uploadPhotoComplete on the UI thread only if the upload returned without throwing; a thrown
     * exception faults the task and the chain moves on without an id.
     */
    private Task<Void> uploadTask(final String path, final int position, final String cropType) {
        return Task.callInBackground(new Callable<String>() {

            @Override
            public String call() throws Exception {
                // upload task
                notificationManager.showUploadNotification(uploadTitle, position,
                        photoPaths.size(), 0);
                return UploadTask.uploadPhoto(path, cropType,
                        Prefs.with(context).getString("accessToken", ""));
            }
        }).onSuccess(new Continuation<String, Void>() {

            @Override
            public Void then(Task<String> task) throws Exception {
                uploadPhotoComplete(task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * An empty result shows a connection error. A true status with error code 0 adds the photo id;
     * any other response shows the server's message and info, and a JSON error is only logged.
     */
    private void uploadPhotoComplete(String result) {
        if (TextUtils.isEmpty(result)) {
            Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject json = new JSONObject(result);
                boolean status = json.getBoolean("status");
                int errorCode = json.getInt("errorCode");
                if (status && errorCode == 0) {
                    JSONObject data = json.getJSONObject("data");

                    String photoId = data.getString("photoId");
                    uploadPhotoIds.add(photoId);
                } else {
                    Toast.makeText(
                            context,
                            json.getString("message") + " "
                                    + json.getString("info"), Toast.LENGTH_SHORT)
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears pickedFriendIds and, when friends are picked, rebuilds it and the chip row from
     * pickedFriends. With none picked the row is hidden but its old views are left until the next
     * rebuild removes them.
     */
    private void addViewShareWith() {
        pickedFriendIds.clear();
        if (pickedFriends.size() == 0) {
            shareWith.setVisibility(View.GONE);
        } else {
            shareWith.setVisibility(View.VISIBLE);
            layoutShareWith.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < pickedFriends.size(); i++) {
                final Buddie buddie = pickedFriends.get(i);
                pickedFriendIds.add(pickedFriends.get(i).getUserId());
                final View mentionLayout = inflater.inflate(
                        R.layout.layout_mention_user, null);
                final TextView text = (TextView) mentionLayout.findViewById(R.id.user_name);
                final PicassoImageView avatar = (PicassoImageView) mentionLayout
                        .findViewById(R.id.avatar_user);
                final ImageButton delete = (ImageButton) mentionLayout.findViewById(R.id.delete);
                delete.setVisibility(View.GONE);
                text.setTextColor(Color.BLACK);
                text.setBackgroundResource(R.drawable.background_mention_layout);

                text.setText(pickedFriends.get(i).getName());
                avatar.setImageNetwork(pickedFriends.get(i).getAvatar(), pickedFriends.get(i)
                        .getName(),
                        getResources().getDimensionPixelSize(R.dimen.progress_size),
                        getResources().getDimensionPixelSize(R.dimen.progress_size),
                        ImageShaped.SQUARE);

                // Tapping a chip toggles between normal and selected looks; its delete button
                // shows only while selected.
                mentionLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (delete.getVisibility() == View.GONE) {
                            delete.setVisibility(View.VISIBLE);
                            text.setTextColor(Color.WHITE);
                            text.setBackgroundResource(R.color.feed_gray);
                        } else {
                            delete.setVisibility(View.GONE);
                            text.setTextColor(Color.BLACK);
                            text.setBackgroundResource(R.drawable.background_mention_layout);
                        }
                    }
                });

                delete.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Delete removes the friend from both lists and from the picker, then
                        // removes only this chip, not the whole row.
                        pickedFriends.remove(buddie);
                        pickedFriendIds.remove(buddie.getUserId());
                        pickFriendFragment.removeBuddie(buddie);
                        layoutShareWith.removeView(mentionLayout);
                        if (pickedFriends.size() == 0) {
                            shareWith.setVisibility(View.GONE);
                        } else {
                            shareWith.setVisibility(View.VISIBLE);
                        }
                    }
                });

                layoutShareWith.addView(mentionLayout);
            }
        }
    }

    /**
     * Width is the screen width less twice the side padding. Outside touches, focus and a
     * transparent background together let a tap outside dismiss the popup.
     */
    private PopupWindow getPopupWindow(View view) {
        PopupWindow popupWindow = new PopupWindow(view,
                getWidthScreen() - getResources().getDimensionPixelSize(R.dimen.padding_left_right_post_activity) * 2,
                LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.AnimationPopup);
        return popupWindow;
    }

    /**
     * Lists friends from the local database. Choosing one targets that friend's people wall with
     * the user as author and turns off clan mode in the friend picker; tagged friends are kept.
     */
    private void chooseFriend() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popupwindow_friend_list, null);
        final PopupWindow popupWindow = getPopupWindow(popupView);

        final GridView gridView = (GridView) popupView.findViewById(R.id.gridview);
        PostFriendPickerAdapter adapter = new PostFriendPickerAdapter(this,
                R.layout.pick_friend_item, getFriends());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Buddie buddie = (Buddie) gridView.getAdapter().getItem(position);
                wallId = buddie.getUserId();
                endpoint = "https://api.service.example/users/%1$s/wall?access_token=%2$s&lang=%3$s&version=1.0";
                loadAvatar(buddie.getAvatar());
                postTo.setText(getString(R.string.to) + " " + buddie.getName());

                avatarUserPost.setImageNetwork(Prefs.with(context).getString(
                        "userAvatar", ""), Prefs.with(context).getString(
                        "displayName", ""),
                        getResources().getDimensionPixelSize(R.dimen.avatar_size),
                        getResources().getDimensionPixelSize(R.dimen.avatar_size),
                        ImageShaped.CIRCLE);

                editText.setHint(String.format(getString(R.string.post_as),
                        Prefs.with(context).getString("displayName", "")));
                if (pickFriendFragment != null) {
                    pickFriendFragment.isFromClan(false, null);
                }

                popupWindow.dismiss();
            }
        });

        popupWindow.showAsDropDown(layoutPostTo);
    }

    /**
     * Requests the next page of the user's games from the current cursor and shows them in a
     * popup. listGame is kept between openings, so each request appends to what is already there.
     */
    private void chooseGame() {
        networkOperator.getUserGames(TAG, userId, cursor, getListGameSuccess(),
                getListGameError());

        View view = getViewPopupWindow();

        final PopupWindow listGamePopup = getPopupWindow(view);

        final ListView list = (ListView) view.findViewById(R.id.list);

        adapter = new GameListAdapter(PostComposerActivity.this, R.layout.game_item_row, listGame);

        list.setAdapter(adapter);

        list.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Choosing a game sets the header, the game endpoint and wallId, fetches the
                // user's alias for that game, turns off clan mode and clears tagged friends.
                loadAvatar(listGame.get(position).getIcon());

                postTo.setText(getString(R.string.to) + " "
                        + listGame.get(position).getName());

                endpoint = "https://api.service.example/games/%1$s/wall?access_token=%2$s&lang=%3$s&version=1.0";

                wallId = listGame.get(position).getGameId();

                listGamePopup.dismiss();
                getGameInfo(listGame.get(position).getGameId());
                if (pickFriendFragment != null) {
                    pickFriendFragment.isFromClan(false, null);
                }
                pickedFriends.clear();
                addViewShareWith();
            }
        });

        // Scrolling near the end asks for another page from the latest cursor.
        list.setOnScrollListener(new EndlessScrollListener(new LoadMoreListener() {

            @Override
            public void onLoadMore() {
                networkOperator.getUserGames(TAG, userId, cursor, getListGameSuccess(),
                        getListGameError());
            }
        }, 0, null));

        listGamePopup.showAsDropDown(layoutPostTo);
    }

    /**
     * Same as chooseGame but for the user's clans, paged with cursorClan and appended to listClan.
     */
    private void chooseClan() {
        
        networkOperator.getUserClans(TAG, userId, cursorClan, getListClan(),
                getErrorClan());

        View view = getViewPopupWindow();

        final PopupWindow listGamePopup = getPopupWindow(view);

        final ListView list = (ListView) view.findViewById(R.id.list);

        adapterClan = new SimpleClanListAdapter(PostComposerActivity.this, R.layout.simple_clan_item, listClan);

        list.setAdapter(adapterClan);

        list.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                loadAvatar(listClan.get(position).getImage());

                postTo.setText(getString(R.string.to) + " "
                        + listClan.get(position).getName());

                endpoint = "https://api.service.example/clans/%1$s/wall?access_token=%2$s&lang=%3$s&version=1.0";

                wallId = listClan.get(position).getClanId();

                listGamePopup.dismiss();
                getClanInfo(listClan.get(position).getClanId());
                // The fragment is created if absent, so the check that follows always finds it and
                // limits the friend picker to the chosen clan.
                if (pickFriendFragment == null) {
                    pickFriendFragment = new  PostPickFriendFragment();
                }
                
                if (pickFriendFragment != null) {
                    pickFriendFragment.isFromClan(true, listClan.get(position).getClanId());
                    Log.i("setFromClan", "true");
                } else {
                    Log.i("setFromClan", "false");
                }
                pickedFriends.clear();
                addViewShareWith();
            }
        });

        list.setOnScrollListener(new EndlessScrollListener(new LoadMoreListener() {

            @Override
            public void onLoadMore() {
                networkOperator.getUserClans(TAG, userId, cursorClan, getListClan(),
                        getErrorClan());
            }
        }, 0, null));

        listGamePopup.showAsDropDown(layoutPostTo);
    }

    /**
     * Saves the next cursor from the response's data object, then parses the whole response into
     * games and appends them. If the cursor is missing, the JSON error skips the append.
     */
    private Listener<JSONObject> getListGameSuccess() {
        return new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject json = response.getJSONObject("data");
                    cursor = json.getString("cursor");
                    List<Game> listGameTemp = JsonUtil.parseGameList(response);
                    listGame.addAll(listGameTemp);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private ErrorListener getListGameError() {
        return new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }
    
    /**
     * Saves the clan cursor, parses clans from the data object, appends them and refreshes the
     * clan adapter if one exists; JSON errors are only logged.
     */
    private Listener<JSONObject> getListClan() {
        return new Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                
                Log.i(TAG, response.toString());
                
                try {
                    JSONObject json = response.getJSONObject("data");
                    cursorClan = json.getString("cursor");
                    List<Clan> listClanTemp = JsonUtil.parseUserClans(json);

                    for (Clan clan: listClanTemp) {
                        listClan.add(clan);
                    }
                    
                    if (adapterClan != null) {
                        adapterClan.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private ErrorListener getErrorClan() {
        return new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    /**
     * Inflates the shared popup layout with its list; each call gives a new view.
     */
    private View getViewPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_window, null);
        return view;
    }

    /**
     * Maps every stored friend row to a Buddie with avatar, display name and user id, in load
     * order.
     */
    private List<Buddie> getFriends() {
        List<Friend> list = friendDao.loadAll();
        List<Buddie> friends = new ArrayList<Buddie>();
        for (Friend friend : list) {
            Buddie buddie = new Buddie();
            buddie.setAvatar(friend.getAvatar());
            buddie.setName(friend.getDisplayName());
            buddie.setUserId(friend.getUserId());
            friends.add(buddie);
        }
        return friends;
    }

}
