/*
 * Shows one photo full-screen inside a pager page, with its comment thread in a sliding-up panel,
 * and lets the user post comments as themselves or as an alias. initVariables reads the arguments
 * and builds the DAO, network and receiver helpers. loadData then starts two requests in parallel.
 * The details response picks a GIF, tiled or zoomable bitmap view and publishes the photo on the
 * event bus. The comments response fills the shared list, loads the commenting identity on the
 * first page, and adds or removes a cursor-driven load-more footer. Event-bus registration spans
 * onAttach to onDetach; the broadcast receiver is registered only between onResume and onPause.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.CommentAdapter;
import com.ralbetec.onclan.adapter.MentionAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.dao.DaoMaster;
import com.ralbetec.onclan.dao.DaoSession;
import com.ralbetec.onclan.dao.FriendDao;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Comment;
import com.ralbetec.onclan.model.PhotoFull;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.SlidingUpPanel;
import com.ralbetec.onclan.widget.TagView;
import com.ralbetec.onclan.widget.TokenCompleteTextView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.diegocarloslima.byakugallery.lib.TileBitmapDrawable;
import com.diegocarloslima.byakugallery.lib.TouchImageView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.SnackBar;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class FullPhotoItemFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = FullPhotoItemFragment.class.getSimpleName();
    /**
     * Filled from OnClanUtil.getCacheSize and read only by setSampleSize, so it must be set before
     * that call.
     */
    private int memoryClass;
    private ActionBar actionBar;
    private TagView editComment;
    private SlidingUpPanel upPanel;
    private PicassoImageView commenterAvatar;
    /**
     * Paging token from the last comments response; the empty string asks for the first page, and
     * it is only overwritten when a response reports total greater than zero.
     */
    private String cursor = "";
    /**
     * Alias avatar and name, both empty until the alias info response arrives; setCommenter falls
     * back to the saved profile while they are empty.
     */
    private String commenterAvatarUrl = "";
    private String commenterName = "";
    private ListView listView;
    private CommentAdapter adapter;
    /**
     * Backing list handed to the adapter, so the code changes it in place and then calls
     * notifyDataSetChanged instead of replacing it.
     */
    private List<Comment> commentList = new ArrayList<>();
    private ProgressView loading;
    private String photoId;
    private NetworkOperator networkOperator;
    /**
     * Null until the details response has been parsed; onPageChanged checks for that, and the
     * comment success listener reads its post id.
     */
    private PhotoFull photo;
    /**
     * Set only by a successful alias info response; generatePreSendComment uses the saved profile
     * while it is null.
     */
    private Alias alias;
    private String aliasId;
    /**
     * Page index from the arguments, matched against the index carried by OnPageChanged events.
     */
    private int position;
    private TouchEventReceiver receiver;
    private IntentFilter filter;
    /**
     * DAO chain built lazily by initDao; each piece depends on the one before it.
     */
    private DaoMaster.DevOpenHelper devOpenHelper;
    private SQLiteDatabase db;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private FriendDao friendDao;
    /**
     * Exactly one of these three photo views is made visible per load, chosen in showPhoto and
     * displayTileBitmap.
     */
    private TouchImageView fullImage;
    private com.ralbetec.onclan.widget.TouchImageView fullImageTouch;
    private SimpleDraweeView gifPhoto;
    private ProgressView progressLoadMore;
    private TextView textLoadMore;
    /**
     * Footer inflated once in onCreateView and attached or detached by the comments success
     * listener depending on the reported total.
     */
    private View loadMoreFooterView;
    private ImageView iconLoadMore;
    /**
     * Target width and height in pixels passed to the bitmap decoder, chosen from memoryClass.
     */
    private int sampledSize;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be an AppCompatActivity; the stored action bar is later
        // hidden and shown by the panel listener.
        actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // Registration here is paired with the unregister in onDetach, so the OnPageChanged and
        // Expand subscribers receive events for the whole attached lifetime.
        EventBus.getDefault().register(this);
    }

    /**
     * Each step runs only while its field is null, so repeated calls reuse the open database and
     * session instead of reopening them.
     */
    private void initDao() {
        if (devOpenHelper == null) {
            devOpenHelper = new DaoMaster.DevOpenHelper(getActivity(), "onClan.db", null);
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

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the result is stored in the base class field mParent and
        // returned at the end.
        mParent =  inflater.inflate(R.layout.full_photo_item, null);
        upPanel = (SlidingUpPanel) mParent.findViewById(R.id.sliding_layout);
        fullImage = (TouchImageView) mParent.findViewById(R.id.full_image);
        fullImageTouch = (com.ralbetec.onclan.widget.TouchImageView) mParent.findViewById(R.id.full_image_touch);
        gifPhoto = (SimpleDraweeView) mParent.findViewById(R.id.gif_photo);
        listView = (ListView) mParent.findViewById(R.id.list_comment);
        loading = (ProgressView) mParent.findViewById(R.id.loading);
        // The zoomable view starts with the whole image fitted to the screen.
        fullImageTouch.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        editComment = (TagView) mParent.findViewById(R.id.edit_comment);
        editComment.setLongClickable(true);
        editComment.setTokenizer(new TokenCompleteTextView.TagTokenizer());
        // friendDao must already be set by initDao, since the mention suggestions are built from
        // every friend loaded at view creation.
        editComment.setAdapter(new MentionAdapter(getActivity(), R.layout.mentioned_people_item, friendDao.loadAll()));
        editComment.requestFocus();
        ImageButton btnSend = (ImageButton) mParent.findViewById(R.id.btn_send);
        commenterAvatar = (PicassoImageView) mParent.findViewById(R.id.me_avatar);
        adapter = new CommentAdapter(mContext, R.layout.comment_item, commentList);
        listView.setAdapter(adapter);
        // Only the commenter avatar starts a drag of the panel.
        upPanel.setDragView(commenterAvatar);
        upPanel.setPanelSlideListener(new SlidingUpPanel.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                // The isShowing checks skip redundant calls: an expanded panel hides the action
                // bar and a collapsed one restores it.
                if (actionBar.isShowing()) {
                    actionBar.hide();
                }
            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelCollapsed(View panel) {
                if (!actionBar.isShowing()) {
                    actionBar.show();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Comment comment = (Comment) parent.getItemAtPosition(position);
                // A comment with no alias id opens the author's user wall; otherwise it opens the
                // alias wall under the same display name.
                if (comment.getByAliasId() == null || TextUtils.isEmpty(comment.getByAliasId())) {
                    OnClanObjectClick.toUserWall(mContext, comment.getByUserId(), comment.getByUserName(), "");
                } else {
                    OnClanObjectClick.toAliasWall(mContext, comment.getByAliasId(), comment.getByUserName(), "");
                }
            }

        });

        loadMoreFooterView = LayoutInflater.from(mContext).inflate(R.layout.comment_loadmore_footer, null);
        progressLoadMore = (ProgressView) loadMoreFooterView.findViewById(R.id.progress);
        iconLoadMore = (ImageView) loadMoreFooterView.findViewById(R.id.icon_refresh);
        textLoadMore = (TextView) loadMoreFooterView.findViewById(R.id.text_load_more);
        loadMoreFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner replaces the icon and label, then the next page is requested with
                // the saved cursor and firstLoad false, so the identity and footer setup for the
                // first page are not repeated.
                progressLoadMore.setVisibility(View.VISIBLE);
                iconLoadMore.setVisibility(View.GONE);
                textLoadMore.setVisibility(View.GONE);
                getPhotoComments(cursor, false);
            }
        });
        // The footer starts showing its icon and label rather than the spinner.
        progressLoadMore.setVisibility(View.GONE);

        btnSend.setOnClickListener(this);

        return mParent;
    }

    @Override
    public void initVariables() {
        // Opens the DAO first, because onCreateView reads friendDao for the mention adapter.
        initDao();
        memoryClass = OnClanUtil.getCacheSize(mContext);
        // Must follow the line above, since the sample size is chosen from memoryClass.
        setSampleSize();
        // The arguments bundle must be present; aliasId may be null or empty, which selects
        // commenting as the signed-in user.
        photoId = getArguments().getString("photoId");
        position = getArguments().getInt("position");
        aliasId = getArguments().getString("aliasId");
        networkOperator = NetworkOperator.getInstance().init(mContext);
        receiver = new TouchEventReceiver();
        filter = new IntentFilter();
        filter.addAction("com.ralbetec.onclan.collapse.expand.slideup");
        filter.addAction("com.ralbetec.onclan.photo.touch");
    }

    @Override
    public void loadData() {
        getPhotoDetails();
        getPhotoComments("", true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_send:
                // Blank input does nothing; otherwise the keyboard is hidden before sending.
                if (!TextUtils.isEmpty(editComment.getText().toString())) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
                    String commentText = editComment.getText().toString();
                    // The placeholder is added to the list before the request, so it appears
                    // immediately; both listeners receive it so they can remove it later.
                    Comment preSendComment = generatePreSendComment(commentText);
                    networkOperator.sendPhotoComment(TAG, photoId, commentText, sendCommentSuccessListener(preSendComment), sendCommentFailListener(preSendComment));
                    // Cleared after the text has been captured into commentText and the
                    // placeholder.
                    editComment.setText("");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so broadcasts only reach this page while it is
        // resumed.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(receiver, filter);
    }

    private void setSampleSize() {
        // For example, memoryClass 2 gives 200, 5 gives 320 and 7 gives 450; the bounds are
        // inclusive at 3 and 6.
        if (memoryClass <= 3) {
            sampledSize = 200;
        } else if (memoryClass > 3
                && memoryClass <= 6) {
            sampledSize = 320;
        } else {
            sampledSize = 450;
        }
    }

    private void getPhotoDetails() {
        // A false return from the operator is treated as an expired session rather than a network
        // error.
        boolean isValid = networkOperator.getPhotoDetails(TAG, photoId, getPhotoDetailsSuccessListener(), getPhotoDetailsFailListener());
        if (!isValid) {
            OnClanUtil.sessionExpired(mContext);
        }
    }

    private void getPhotoComments(String cursor, boolean firstLoad) {
        // The firstLoad flag travels only through the listener, which uses it to decide the
        // identity and footer setup.
        networkOperator.getPhotoComments(TAG, photoId, cursor, getPhotoCommentsSuccessListener(firstLoad), getPhotoCommentsFailListener());
    }

    private Response.Listener<JSONObject> getPhotoDetailsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    // Success needs status true and errorCode 0; otherwise message and info are
                    // joined for the snackbar. A missing key ends in a logged JSONException with
                    // nothing shown.
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        showPhoto(response);
                    } else {
                        SnackBarManager.showMultiLine(getActivity(), response.getString("message") + " " + response.getString("info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getPhotoDetailsFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
            }
        };
    }

    private Response.Listener<JSONObject> getPhotoCommentsSuccessListener(final boolean firstLoad) {
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        if (firstLoad) {
                            // Only the first page loads the commenting identity, using the alias
                            // id from the arguments.
                            setCommenter(aliasId);
                        }
                        showPhotoComments(response);
                        JSONObject data = response.getJSONObject("data");
                        // Example: a first load with total 25 saves the cursor and adds the
                        // footer; a later page with total 12 removes it; total 0 keeps the old
                        // cursor and removes the footer.
                        int total = data.getInt("total");
                        if (total > 0) {
                            cursor = data.getString("cursor");
                        }
                        if (total < 20) {
                            listView.removeFooterView(loadMoreFooterView);
                        }
                        if (firstLoad && total >= 20) {
                            listView.addFooterView(loadMoreFooterView);
                        }
                    } else {
                        SnackBarManager.showMultiLine(getActivity(), response.getString("message") + " " + response.getString("info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        };
    }

    private Response.ErrorListener getPhotoCommentsFailListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
            }
        };
    }

    /**
     * With no alias the avatar and hint are filled right away, from the cached alias identity if
     * one was loaded, else from the saved profile; with an alias the identity is set later by the
     * alias info response.
     */
    private void setCommenter(String aliasInTo) {
        if (aliasInTo == null || TextUtils.isEmpty(aliasInTo)) {
            if (TextUtils.isEmpty(commenterAvatarUrl)) {
                commenterAvatar.setImageNetwork(Prefs.with(mContext).getString("userAvatar", ""),
                        Prefs.with(mContext).getString("displayName", ""),
                        mContext.getResources().getDimensionPixelSize(R.dimen.indicator_height),
                        mContext.getResources().getDimensionPixelSize(R.dimen.indicator_height),
                        PicassoImageView.ImageShaped.CIRCLE);
            } else {
                commenterAvatar.setImageNetwork(commenterAvatarUrl,
                        commenterName,
                        mContext.getResources().getDimensionPixelSize(R.dimen.indicator_height),
                        mContext.getResources().getDimensionPixelSize(R.dimen.indicator_height),
                        PicassoImageView.ImageShaped.CIRCLE);
            }
            if (TextUtils.isEmpty(commenterName)) {
                editComment.setHint(String.format(getString(R.string.comment_hint), Prefs.with(mContext).getString("displayName", "")));
            } else {
                editComment.setHint(String.format(getString(R.string.comment_hint), commenterName));
            }
        } else {
            // The success and failure listeners below finish this work; a failure offers a retry
            // that calls back into this method.
            networkOperator.getAliasInfo(TAG, aliasInTo, getAliasInfoSuccessListener(), getAliasInfoFailListener());
        }
    }

    private Response.Listener<JSONObject> getAliasInfoSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        // The parsed alias is kept for generatePreSendComment, and its avatar and
                        // name are cached so later setCommenter calls can reuse them without a
                        // request.
                        alias = JsonUtil.parseAliasInfo(response);
                        commenterAvatarUrl = alias.getAvatar();
                        commenterName = alias.getAliasName();
                        editComment.setHint(String.format(getString(R.string.comment_hint),  commenterName));
                        commenterAvatar.setImageNetwork(commenterAvatarUrl,
                                commenterName,
                                mContext.getResources().getDimensionPixelSize(R.dimen.indicator_height),
                                mContext.getResources().getDimensionPixelSize(R.dimen.indicator_height),
                                PicassoImageView.ImageShaped.CIRCLE);
                    } else {
                        // The snackbar action retries with the aliasId field, not with the
                        // argument of the earlier call.
                        SnackBarManager.showWithAction(getActivity(),
                                response.getString("message") + " " + response.getString("info"),
                                new SnackBar.OnActionClickListener() {

                                    @Override
                                    public void onActionClick(SnackBar snackBar, int visibility) {
                                        // The retry goes through setCommenter, which requests
                                        // alias info again whenever aliasId is non-empty.
                                        setCommenter(aliasId);
                                    }
                                });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener getAliasInfoFailListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                SnackBarManager.showWithAction(getActivity(),
                        mContext.getString(R.string.connect_error),
                        new SnackBar.OnActionClickListener() {

                            @Override
                            public void onActionClick(SnackBar snackBar, int visibility) {
                                // A network failure retries the alias lookup, like a server-side
                                // failure.
                                setCommenter(aliasId);
                            }
                        });
            }
        };
    }

    /**
     * Only the page whose position matches republishes its photo, once showPhoto has set it; until
     * then showPhoto publishes it itself. The position value is written into the total-shares field
     * before posting.
     */
    @Subcriber(tag = "OnPageChanged")
    private void onPageChanged(int position) {
        // The null check covers a page change that arrives before this page's details response.
        if (this.position == position && photo != null) {
            photo.setTotalShares(position);
            EventBus.getDefault().post(photo, "PhotoDetails");
        }
    }

    private void showPhoto(JSONObject json) {
        // The same page index is written here as in onPageChanged, so the first publish and later
        // republishes carry the same value.
        photo = JsonUtil.parsePhotoDetails(json);
        photo.setTotalShares(position);
        EventBus.getDefault().post(photo, "PhotoDetails");
        // The suffix check is case-sensitive, so a URL ending in ".GIF" takes the bitmap path.
        if (photo.getPhotoUrl().endsWith(".gif")) {
            fullImage.setVisibility(View.GONE);
            fullImageTouch.setVisibility(View.GONE);
            gifPhoto.setVisibility(View.VISIBLE);
            // The GIF view is forced square, and the controller starts the animation as soon as it
            // loads.
            gifPhoto.setAspectRatio(1.0f);
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(photo.getPhotoUrl()))
                    .setAutoPlayAnimations(true).build();
            gifPhoto.setController(controller);
        } else {
           // The bitmap path downloads in the background and chooses between the tiled and the
           // zoomable view once decoding finishes.
           displayTileBitmap(photo.getPhotoUrl());
        }
        // This uses avatar_size rather than indicator_height and the saved profile, so whichever
        // of this and the alias info response runs later decides the avatar and hint shown.
        commenterAvatar.setImageNetwork(Prefs.with(mContext).getString("userAvatar", ""),
                Prefs.with(mContext).getString("displayName", ""),
                getResources().getDimensionPixelSize(R.dimen.avatar_size),
                getResources().getDimensionPixelSize(R.dimen.avatar_size),
                PicassoImageView.ImageShaped.CIRCLE);
        editComment.setHint(String.format(getString(R.string.comment_hint), Prefs.with(mContext).getString("displayName", "")));
    }

    private void displayTileBitmap(final String urlString) {
        Log.d(TAG, urlString);
        // Carries the decoded bitmap from the background task to the UI continuation, which only
        // receives the returned stream.
        final Capture<Bitmap> bitmapCapture = new Capture<>();
        Task.callInBackground(new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.connect();
                InputStream input = urlConnection.getInputStream();
                // The same value is used for width and height, so the sample size is computed
                // against a square target.
                Bitmap myBitmap = decodeSampledBitmapFromResourceMemOpt(input, sampledSize, sampledSize);
                bitmapCapture.set(myBitmap);
                // very tall images are shown tiled from the stream instead of as a single bitmap
                if (myBitmap.getHeight() > 3379) {
                    // Tiling needs a fresh stream, so this opens a second connection to the same
                    // URL; the first stream was fully consumed by the decoder.
                    return url.openStream();
                } else {
                    return null;
                }
            }
        }).onSuccess(new Continuation<InputStream, Object>() {
            // Runs on the UI thread through Task.UI_THREAD_EXECUTOR, so touching views here is
            // allowed; a null stream selects the zoomable bitmap view.
            @Override
            public Object then(Task<InputStream> inputStreamTask) throws Exception {
                InputStream inputStream = inputStreamTask.getResult();
                if (inputStream != null) {
                    fullImage.setVisibility(View.VISIBLE);
                    fullImageTouch.setVisibility(View.GONE);
                    gifPhoto.setVisibility(View.GONE);
                    // The launcher drawable is used as the placeholder while the tiles load.
                    TileBitmapDrawable.attachTileBitmapDrawable(fullImage,
                            inputStream,
                            mContext.getResources().getDrawable(R.drawable.ic_launcher),
                            null);
                } else {
                    fullImage.setVisibility(View.GONE);
                    fullImageTouch.setVisibility(View.VISIBLE);
                    gifPhoto.setVisibility(View.GONE);
                    fullImageTouch.setImageBitmap(bitmapCapture.get());
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Reads the whole stream into memory so the bytes can be decoded twice: once for bounds only,
     * then for the scaled pixels.
     */
    private Bitmap decodeSampledBitmapFromResourceMemOpt(InputStream inputStream, int reqWidth, int reqHeight) {
        byte[] byteArr = new byte[0];
        byte[] buffer = new byte[1024];
        int len;
        int count = 0;
        Bitmap bitmap;
        try {
            while ((len = inputStream.read(buffer)) > -1) {
                if (len != 0) {
                    if (count + len > byteArr.length) {
                        // The buffer grows to twice the needed size; for example an empty array
                        // receiving 1024 bytes becomes 2048, a second 1024 fills it exactly, and a
                        // third grows it to 6144.
                        byte[] newbuf = new byte[(count + len) * 2];
                        System.arraycopy(byteArr, 0, newbuf, 0, count);
                        byteArr = newbuf;
                    }
                    System.arraycopy(buffer, 0, byteArr, count, len);
                    count += len;
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass fills only the image dimensions in options
            // and returns no bitmap.
            BitmapFactory.decodeByteArray(byteArr, 0, count, options);

            // The sample size comes from the real dimensions and the requested size, and the flag
            // is cleared so the next pass produces pixels.
            options.inSampleSize = OnClanUtil.calculateInSampleSize(options, reqWidth, reqHeight);
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            bitmap = BitmapFactory.decodeByteArray(byteArr, 0, count, options);
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    private void showPhotoComments(JSONObject json) {
        // Each successful page hides the spinner and reveals the list.
        loading.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        List<Comment> comments = JsonUtil.parseComments(json);
        int size = comments.size();
        // Each page is appended to the end in reverse of the parsed order; for example parsed c1,
        // c2, c3 are added as c3, c2, c1.
        for (int i = size - 1; i >= 0; i--) {
            commentList.add(comments.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    private Response.Listener<JSONObject> sendCommentSuccessListener(final Comment preSendComment) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.err.println(response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    // The placeholder is removed whatever the status; if status or errorCode is
                    // missing, the exception happens before this line and the placeholder stays.
                    adapter.remove(preSendComment);
                    if (status && errorCode == 0) {
                        // Requires photo to be set by the details response; the post id is
                        // published so other listeners can react to the new comment.
                        EventBus.getDefault().post(photo.getPostId(), "CommentSuccess");
                        Comment comment = JsonUtil.getNewComment(response);
                        // The server's comment is appended at the end, where the placeholder sat.
                        commentList.add(comment);
                    } else {
                        SnackBarManager.showMultiLine(getActivity(), response.getString("message") + " " + response.getString("info"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a JSONException, so the list redraws in both cases.
                adapter.notifyDataSetChanged();
            }

        };
    }

    private Comment generatePreSendComment(String text) {
        Comment comment = new Comment();
        // Until the alias info response has loaded alias, the placeholder shows the saved profile.
        if (aliasId == null || TextUtils.isEmpty(aliasId) || alias == null) {
            comment.setByUserAvatar(Prefs.with(mContext).getString("userAvatar", ""));
            comment.setByUserId(Prefs.with(mContext).getString("userId", ""));
            comment.setByUserName(Prefs.with(mContext).getString("displayName", ""));
        } else {
            comment.setByUserAvatar(alias.getAvatar());
            comment.setByUserId(alias.getAliasId());
            comment.setByUserName(alias.getAliasName());
        }
        comment.setText(text);
        comment.setLiked(false);
        // The timestamp is local send time, and commentId stays the empty string because the
        // server has not assigned one yet.
        comment.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
        comment.setTotalLikes(0);
        comment.setCommentId("");
        // Adding to the shared list here, before the request starts, is what makes the comment
        // appear right away.
        commentList.add(comment);
        adapter.notifyDataSetChanged();

        return comment;
    }

    private Response.ErrorListener sendCommentFailListener(final Comment preSendComment) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A network failure shows the connection error and removes the placeholder, so the
                // unsent text is no longer visible in the list.
                SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
                adapter.remove(preSendComment);
                adapter.notifyDataSetChanged();
            }
        };
    }

    @Subcriber(tag = "Expand")
    private void expand(String event) {
        if (upPanel.isExpanded()) {
            upPanel.collapsePane();
        } else {
            upPanel.expandPane();
        }
    }

    /**
     * Registered only while the fragment is resumed; the collapse action first collapses an
     * expanded panel and otherwise closes the host activity.
     */
    private class TouchEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.ralbetec.onclan.collapse.expand.slideup")) {
                if (upPanel.isExpanded()) {
                    upPanel.collapsePane();
                } else {
                    try {
                        // The try catches a failure of this call, for example when the fragment
                        // has lost its activity.
                        getActivity().finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // Unregisters from the event bus and cancels pending requests tagged with this class's
        // simple name, a tag shared by every instance of this fragment.
        EventBus.getDefault().unregister(this);
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        super.onDetach();
    }
}
