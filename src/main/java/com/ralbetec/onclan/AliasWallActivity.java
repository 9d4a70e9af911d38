/*
 * Shows one alias's wall. The alias id comes from the launch extras or from a deep link, and the
 * activity loads the alias info, then fills the header with the name, avatar and cover. It also
 * attaches an AliasWallFragment, whose RecyclerView scrolling is reported back through
 * ScrollTabHolder to slide the header and move or hide the chat FAB. For the user's own alias
 * (isMe), menu items and the avatar lead to several image flows: photo picker → cropper, image
 * search → background upload, or an already uploaded photo id. Each flow ends in updateAliasInfo
 * and a reload of the alias. An expired token or a deep link for another account leads instead to
 * a logout that clears local data and opens LoginActivity.
 */
package com.ralbetec.onclan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.commons.AccessTokenStatus;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.fragment.AliasWallFragment;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.mqtt.OnClanNotificationManager;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;
import com.ralbetec.onclan.widget.FadeInNetworkImageView;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.ScrollTabHolder;
import com.devspark.robototextview.widget.RobotoTextView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.melnykov.fab.FloatingActionButton;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.rey.material.widget.SnackBar;

import java.io.File;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class AliasWallActivity extends BaseActivity implements View.OnClickListener, ScrollTabHolder {
    /**
     * Serves as the analytics screen name, the log tag and the tag of most network requests;
     * onDestroy cancels pending requests by this tag.
     */
    private String TAG = AliasWallActivity.class.getSimpleName();
    /**
     * Set from the extras, from a deep link query, or from the second path segment of a deep link,
     * where it can end up as an empty string; every alias request and the chat FAB use it.
     */
    private String aliasId;
    /**
     * Stays null until the first successful alias info response, and is replaced on every later
     * reload.
     */
    private Alias alias;

    private RobotoTextView textName;
    private PicassoImageView avatar;
    private FadeInNetworkImageView cover;

    private View mHeader;
    /**
     * The header can slide up by at most its own space height. With a space height of 200 px this
     * is -200, so onScrollRecyclerView never translates the header beyond -200.
     */
    private int mMinHeaderTranslation;
    private int mActionBarSize;
    private int mFabMargin;
    private FloatingActionButton mFab;
    /**
     * Records the current FAB scale state so that showFab and hideFab start an animation only on a
     * change; it starts false to match the zero scale set in onCreate.
     */
    private boolean mFabIsShown = false;

    private NetworkOperator networkOperator;

    /**
     * mHeaderHeight is added to the estimated scroll once the list's header row is off screen;
     * imageCoverHeight is where the FAB rests when the list is unscrolled.
     */
    private int mHeaderHeight, imageCoverHeight;
    /**
     * The FAB hides once its computed vertical position drops below this offset.
     */
    private float mFlexibleSpaceShowFabOffset;
    /**
     * Toolbar elevation in pixels; it is applied to the header and also added twice to every
     * scroll estimate in getScrollY.
     */
    private int elevation;

    /**
     * Shared by the upload, update and logout flows; the logout dialogs replace it with a new
     * instance, so the later dismiss calls close whichever dialog was last assigned.
     */
    private ProgressDialog progressDialog;

    /**
     * False until an alias response says otherwise. It decides whether the edit menu items show,
     * whether the avatar is clickable and whether the FAB is hidden.
     */
    private boolean isMe = false;

    /**
     * Request codes route onActivityResult. The picker answers either RESULT_OK with a local
     * image, or result code 1 with the id of a photo that was already uploaded.
     */
    private static final int CHANGE_COVER_REQUEST_CODE = 1;
    private static final int CHANGE_AVATAR_REQUEST_CODE = 2;
    private static final int CROP_TO_UPLOAD = 3;
    private static final int REQUEST_IMAGE_SEARCH = 69;

    /**
     * Records which image the user is changing; selectImage sets it, and uploadPhoto and
     * uploadPhotoComplete read it later to pick the cover or the avatar slot.
     */
    private String cropType = "avatar";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alias_wall);

        // Reports the screen view under TAG, the simple class name.
        OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);

        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is made transparent so the cover image in the header shows through it.
        mToolbar.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(null);

        progressDialog = new ProgressDialog(mContext);

        mHeader = findViewById(R.id.header);
        elevation = (int) getResources().getDimension(R.dimen.toolbar_elevation);
        ViewCompat.setElevation(mHeader, elevation);

        mActionBarSize = getActionBarSize();

        // Both values come from the same dimension: one sets the scroll clamp and the other is the
        // header height counted in getScrollY.
        final int alias_header_space_height = getResources().getDimensionPixelSize(R.dimen.alias_header_space_height);
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.alias_header_space_height);
        imageCoverHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);

        mFlexibleSpaceShowFabOffset = getResources().getDimensionPixelSize(R.dimen.flexible_space_show_fab_offset);
        mMinHeaderTranslation = -alias_header_space_height;

        mFab = (FloatingActionButton) findViewById(R.id.fab_chat);
        mFab.setImageResource(R.drawable.ic_action_chat);
        // Opens the conversation for whatever aliasId holds when the button is tapped.
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ConversationActivity.class);
                Bundle b = new Bundle();
                b.putString("aliasId", aliasId);
                intent.putExtras(b);
                mContext.startActivity(intent);
            }
        });
        mFabMargin = getResources().getDimensionPixelSize(R.dimen.default_spacing_minor);

        // The FAB starts at zero scale, so it stays invisible until translateFAB calls showFab.
        ViewHelper.setScaleX(mFab, 0);
        ViewHelper.setScaleY(mFab, 0);

        Bundle bundle = getIntent().getExtras();

        // The operator has to be initialised before the branch below, because both paths end in a
        // network call through it.
        networkOperator = NetworkOperator.getInstance().init(this);

        cover = (FadeInNetworkImageView) findViewById(R.id.cover);
        avatar = (PicassoImageView) findViewById(R.id.avatar);
        cover.setAdjustImageRatio(false);

        textName = (RobotoTextView) findViewById(R.id.text_name);

        // Extras with an aliasId load directly; extras without one, or no extras at all, are
        // treated as a deep link.
        if (bundle != null) {
            aliasId = bundle.getString("aliasId");
            if (aliasId == null) {
                handleExternalIntent(getIntent());
            } else {
                getAliasInfo();
            }
        } else {
            handleExternalIntent(getIntent());
        }
    }

    /**
     * The single way the alias is loaded or reloaded; retries, finished crops and successful
     * updates all come back here, and each success rebuilds the fragment.
     */
    private void getAliasInfo() {
        networkOperator.getAliasInfo(TAG, aliasId, getAliasInfoSuccessListener(), getAliasInfoFailListener());
    }

    /**
     * With an expired token, the user may only log out or leave. Otherwise the intent's URI
     * decides: an onclan-scheme link loads only when its userId matches the stored user, and any
     * other scheme reads the id from the path.
     */
    private void handleExternalIntent(Intent intent) {

        // The status is compared by ordinal, because checkAccessTokenStatus returns an int.
        if (OnClanUtil.checkAccessTokenStatus(mContext) == AccessTokenStatus.EXPIRED.ordinal()) {

            new MaterialDialog.Builder(mContext)
                    .title(R.string.notice)
                    .content(R.string.login_first)
                    .positiveText(R.string.login)
                    .negativeText(R.string.cancel)
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();

                            // A fresh non-cancellable dialog is stored in the field so that
                            // logoutSuccess or logoutError, which dismiss the field, close this
                            // one.
                            progressDialog = new ProgressDialog(mContext);
                            progressDialog.setMessage(getString(R.string.logging_out));
                            progressDialog.setCancelable(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();

                            networkOperator.logout(TAG, logoutSuccess(), logoutError());
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                            // Cancelling ends the activity, since no wall can be shown without
                            // logging in.
                            finish();
                        }
                    })
                    .show();

        } else {
            Uri uri = intent.getData();

            // A link-less intent has nothing to load, so the activity closes at once.
            if (uri == null) {
                finish();
                return;
            }
            // The scheme check ignores case, so "OnClan" and "onclan" are treated the same.
            if ("onclan".equalsIgnoreCase(uri.getScheme())) {
                String userId = uri.getQueryParameter("userId");
                // TextUtils.equals tolerates a null query parameter. When the link's user differs
                // from the signed-in one, the user is asked to log out rather than shown the wall.
                if (TextUtils.equals(userId, Prefs.with(mContext).getString("userId", ""))) {
                    aliasId = intent.getData().getQueryParameter("aliasId");

                    getAliasInfo();
                } else {
                    new MaterialDialog.Builder(mContext)
                            .title(R.string.notice)
                            .content(R.string.diff_account)
                            .cancelable(false)
                            .positiveText(R.string.login)
                            .negativeText(R.string.cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    dialog.dismiss();

                                    progressDialog = new ProgressDialog(mContext);
                                    progressDialog.setMessage(getString(R.string.logging_out));
                                    progressDialog.setCancelable(false);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.show();

                                    networkOperator.logout(TAG, logoutSuccess(), logoutError());
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .show();
                }
            } else {
                // Any other scheme takes the alias id from the second path segment; with fewer
                // than two segments the id is left empty.
                aliasId = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
                if (aliasId == null) {
                    aliasId = "";
                }

                getAliasInfo();
            }
        }

    }

    /**
     * A response counts as success only when status is true and errorCode is 0; anything else
     * shows a snackbar whose action retries the load. A JSONException from missing keys is only
     * printed, so the screen stays unfilled.
     */
    private Response.Listener<JSONObject> getAliasInfoSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Writes the raw response to standard error.
                System.err.println(jsonObject.toString());

                try {
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");
                    if (status && errorCode == 0) {
                        alias = JsonUtil.parseAliasInfo(jsonObject);

                        textName.setText(alias.getAliasName());

                        // isMe must be set before initFragment and supportInvalidateOptionsMenu,
                        // because both read it to hide the FAB, choose the fragment mode and show
                        // the edit items.
                        isMe = alias.isMe();
                        initFragment();
                        supportInvalidateOptionsMenu();

                        // Only the owner's avatar gets the click listener that opens the photo
                        // picker.
                        if (isMe)
                            avatar.setOnClickListener(AliasWallActivity.this);
                        avatar.setImageNetwork(alias.getAvatar(), alias.getAliasName(), mContext.getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
                                mContext.getResources().getDimensionPixelSize(R.dimen.follow_icon_size), PicassoImageView.ImageShaped.CIRCLE);

                        // Without a cover image, the avatar URL fills the cover as well.
                        if (TextUtils.isEmpty(alias.getAliasCover())) {
                            cover.setImageUrl(alias.getAvatar(), OnClanApplication.getInstance().getImageLoader());
                        } else {
                            cover.setImageUrl(alias.getAliasCover(), OnClanApplication.getInstance().getImageLoader());
                        }
                    } else {
                        // The text joins message, info and the code; for example, "A", "B" and 5
                        // give "A B. Error code[5]".
                        SnackBarManager.showWithAction(
                                AliasWallActivity.this,
                                jsonObject.getString("message") + " " + jsonObject.getString("info") + ". Error code[" + errorCode + "]",
                                new SnackBar.OnActionClickListener() {
                                    @Override
                                    public void onActionClick(SnackBar snackBar, int i) {
                                        getAliasInfo();
                                    }
                                }
                        );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Each call replaces the content container with a new AliasWallFragment, so every reload after
     * an edit rebuilds the wall. Other people's walls get the FAB placed for an unscrolled list by
     * translateFAB(0).
     */
    private void initFragment() {
        if (isMe) {
            mFab.setVisibility(View.GONE);
        } else {
            translateFAB(0);
        }

        AliasWallFragment mWallFragment = AliasWallFragment.newInstance(aliasId, isMe);
        // The fragment reports its scrolling back to this activity through onScrollRecyclerView.
        mWallFragment.setScrollTabHolder(this);

        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, mWallFragment).commit();
    }

    /**
     * The name-change and upload-update calls also use this as their error listener, so their
     * snackbar's retry action reloads the alias instead of repeating the update.
     */
    private Response.ErrorListener getAliasInfoFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();

                SnackBarManager.showWithAction(
                        AliasWallActivity.this,
                        mContext.getString(R.string.error),
                        new SnackBar.OnActionClickListener() {
                            @Override
                            public void onActionClick(SnackBar snackBar, int i) {
                                getAliasInfo();
                            }
                        }
                );

            }
        };
    }

    /**
     * The avatar is the only view routed here, and only for the owner; it opens the picker the
     * same way as choosing "avatar" from the gallery.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.avatar: {
                Intent localDataSource = new Intent(this, PhotoPickerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("allowPickUploaded", true);
                bundle.putBoolean("allowMultiple", false);
                bundle.putString("cropType", "avatar");
                localDataSource.putExtras(bundle);
                startActivityForResult(localDataSource, CHANGE_AVATAR_REQUEST_CODE);
                break;
            }
        }
    }

    /**
     * Left empty, because header and FAB movement is driven by onScrollRecyclerView.
     */
    @Override
    public void adjustScroll(int mScrollHeight) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_alias_wall, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs first with isMe false, which hides the three edit items; the
     * supportInvalidateOptionsMenu call after a load makes it run again with the real value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isMe) {
            menu.findItem(R.id.action_change_cover).setVisible(true);
            menu.findItem(R.id.action_change_avatar).setVisible(true);
            menu.findItem(R.id.action_change_alias_name).setVisible(true);
        } else {
            menu.findItem(R.id.action_change_cover).setVisible(false);
            menu.findItem(R.id.action_change_avatar).setVisible(false);
            menu.findItem(R.id.action_change_alias_name).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item also falls through to super, which is where the home-as-up arrow is handled.
        switch (item.getItemId()) {
            case R.id.action_change_cover:
                selectImage("cover");
                break;
            case R.id.action_change_avatar:
                selectImage("avatar");
                break;
            case R.id.action_change_alias_name:
                showChangeAliasName();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for a new alias name in a plain EditText dialog. The displayed name changes as soon as
     * Save is pressed, before the server replies; a successful update then reloads the alias from
     * the server.
     */
    private void showChangeAliasName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        edittext.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setView(edittext);

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String updateName = edittext.getText().toString();
                textName.setText(updateName);
                // Only the name slot is filled; the cover and avatar photo slots used by the image
                // flows stay empty. An empty name is sent as it is.
                networkOperator.updateAliasInfo(TAG, aliasId, updateName, "", "", "", updateAliasSuccessListener(), getAliasInfoFailListener());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Dismisses the shared progress dialog even on the name-change path, where it was never shown.
     * On success it reloads the alias so the new name or image appears; otherwise it shows the
     * server's message and info.
     */
    private Response.Listener<JSONObject> updateAliasSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());

                progressDialog.dismiss();

                try {
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");
                    if (status && errorCode == 0) {
                        getAliasInfo();
                    } else {
                        SnackBarManager.showMultiLine(
                                AliasWallActivity.this,
                                jsonObject.getString("message") + " " + jsonObject.getString("info")
                        );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * cropType is stored before the dialog opens, because the image-search path uploads later and
     * reads the field, not this parameter. Item 0 opens the gallery and item 1 opens image search.
     */
    private void selectImage(final String type) {
        cropType = type;

        String title = "";
        // Any type other than "avatar", compared without regard to case, is handled as a cover.
        if (type.equalsIgnoreCase("avatar")) {
            title = getString(R.string.set_avatar);
        } else {
            title = getString(R.string.set_cover);
        }

        new MaterialDialog.Builder(this)
                .title(title)
                .items(new String[]{getString(R.string.choose_from_gallery), getString(R.string.image_search)})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        switch (i) {
                            case 0:
                                chooseFromGallery(type);
                                break;
                            case 1:
                                searchImage(type);
                                break;
                        }
                    }
                })
                .show();

    }

    /**
     * The two branches differ only in the cropType extra and the request code; the request code is
     * what onActivityResult uses to send the result to the cropper with the matching type.
     */
    private void chooseFromGallery(String type) {
        if (type.equalsIgnoreCase("avatar")) {
            Intent localDataSource = new Intent(mContext, PhotoPickerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("allowPickUploaded", true);
            bundle.putBoolean("allowMultiple", false);
            bundle.putString("cropType", "avatar");
            localDataSource.putExtras(bundle);
            startActivityForResult(localDataSource, CHANGE_AVATAR_REQUEST_CODE);
        } else {
            Intent localDataSource = new Intent(mContext, PhotoPickerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("allowPickUploaded", true);
            bundle.putBoolean("allowMultiple", false);
            bundle.putString("cropType", "cover");
            localDataSource.putExtras(bundle);
            startActivityForResult(localDataSource, CHANGE_COVER_REQUEST_CODE);
        }
    }

    /**
     * The parameter hides the field of the same name; it is only passed on as an extra, while
     * uploadPhoto uses the field that selectImage already set.
     */
    private void searchImage(String cropType) {
        Intent imageSearchIntent = new Intent(AliasWallActivity.this, ImageSearchActivity.class);
        imageSearchIntent.putExtra("cropType", cropType);
        startActivityForResult(imageSearchIntent, REQUEST_IMAGE_SEARCH);
    }

    /**
     * The header follows the list up to its clamp. For example, scrollY 120 with a clamp of -200
     * gives -120, while scrollY 300 is clamped to -200, so the header stops with its space
     * scrolled away.
     */
    @Override
    public void onScrollRecyclerView(RecyclerView recyclerView, int pagesPosition) {
        int scrollY = getScrollY(recyclerView);

        ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, mMinHeaderTranslation));
        translateFAB(scrollY);
    }

    /**
     * Estimates how far the list has scrolled, on the assumption that every row is as tall as the
     * first visible child. The layout manager must be a LinearLayoutManager, and the first child
     * must have a non-null tag.
     */
    public int getScrollY(RecyclerView pRecyclerView) {
        View c = pRecyclerView.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = ((LinearLayoutManager) pRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int top = c.getTop();

        int headerHeight = 0;

        // A first row at position 0 that is not the tagged header is counted as position 1, so the
        // header height is still added.
        if (!c.getTag().equals("header") && firstVisiblePosition == 0) {
            firstVisiblePosition++;
        }
        if (firstVisiblePosition >= 1) {
            headerHeight = mHeaderHeight;
        }

        // For example, position 3, top -40, row height 100, header 200 and elevation 4 give 40 +
        // 300 + 200 + 8 = 548.
        return -top + firstVisiblePosition * c.getHeight() + headerHeight + 2 * elevation;
    }

    /**
     * The FAB sits half over the bottom edge of the cover and rises with the scroll, held between
     * just under the action bar and its resting place. With a cover of 300, a FAB of 56 (half 28)
     * and an action bar of 56, it rests at 272 and stops at 28; scrollY 100 gives 172, and scrollY
     * 400 is clamped to 28.
     */
    private void translateFAB(int scrollY) {
        int maxFabTranslationY = imageCoverHeight - mFab.getHeight() / 2;

        float fabTranslationY = ScrollUtils.getFloat(
                -scrollY + imageCoverHeight - mFab.getHeight() / 2,
                mActionBarSize - mFab.getHeight() / 2,
                maxFabTranslationY);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Pre-honeycomb: position the FAB through its layout margins
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mFab.getLayoutParams();
            // Horizontally the FAB is placed at the header width plus the minor spacing, minus its
            // own width.
            lp.leftMargin = mHeader.getWidth() + mFabMargin - mFab.getWidth();
            lp.topMargin = (int) fabTranslationY;
            mFab.requestLayout();
        } else {
            ViewHelper.setTranslationX(mFab, mHeader.getWidth() + mFabMargin - mFab.getWidth());
            ViewHelper.setTranslationY(mFab, fabTranslationY);
        }

        // Show/hide FAB
        if (fabTranslationY < mFlexibleSpaceShowFabOffset) {
            hideFab();
        } else {
            showFab();
        }
    }

    /**
     * Any running scale animation is cancelled first, so that a reversal starts from the current
     * scale; the grow takes 200 ms.
     */
    private void showFab() {
        if (!mFabIsShown) {
            ViewPropertyAnimator.animate(mFab).cancel();
            ViewPropertyAnimator.animate(mFab).scaleX(1).scaleY(1).setDuration(200).start();
            mFabIsShown = true;
        }
    }

    /**
     * Mirrors showFab, shrinking to zero scale over 200 ms.
     */
    private void hideFab() {
        if (mFabIsShown) {
            ViewPropertyAnimator.animate(mFab).cancel();
            ViewPropertyAnimator.animate(mFab).scaleX(0).scaleY(0).setDuration(200).start();
            mFabIsShown = false;
        }
    }

    /**
     * Routes the results of the image flows. Local picks with RESULT_OK go to the cropper with
     * upload enabled, and a finished crop reloads the alias. An image-search result is uploaded in
     * the background. Result code 1 carries an existing photo id, which is sent straight to
     * updateAliasInfo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only one branch runs, so one bundle can serve all of them.
        Bundle bundle = new Bundle();
        if (requestCode == CHANGE_COVER_REQUEST_CODE && resultCode == RESULT_OK) {
            Intent intent = new Intent(mContext, ImageCropperActivity.class);
            bundle.putString("path", OnClanUtil.getRealPathFromURI(mContext, imageReturnedIntent.getData()));
            bundle.putString("cropType", "cover");
            bundle.putBoolean("upload", true);
            bundle.putString("updateTarget", "alias");
            bundle.putString("aliasId", aliasId);

            intent.putExtras(bundle);
            startActivityForResult(intent, CROP_TO_UPLOAD);
        } else if (requestCode == CROP_TO_UPLOAD && resultCode == RESULT_OK) {
            getAliasInfo();
        } else if (requestCode == CHANGE_AVATAR_REQUEST_CODE && resultCode == RESULT_OK) {
            Intent intent = new Intent(mContext, ImageCropperActivity.class);
            bundle.putString("path", OnClanUtil.getRealPathFromURI(mContext, imageReturnedIntent.getData()));
            bundle.putString("cropType", "avatar");
            bundle.putBoolean("upload", true);
            bundle.putString("updateTarget", "alias");
            bundle.putString("aliasId", aliasId);

            intent.putExtras(bundle);
            startActivityForResult(intent, CROP_TO_UPLOAD);
        } else if (requestCode == REQUEST_IMAGE_SEARCH && resultCode == RESULT_OK) {
            // The dialog stays up until uploadPhotoComplete dismisses it.
            progressDialog.setMessage(getString(R.string.uploading));
            progressDialog.show();

            String imagePath = imageReturnedIntent.getStringExtra("path");

            uploadPhoto(imagePath);
        } else if (requestCode == CHANGE_AVATAR_REQUEST_CODE && resultCode == 1) {
            String photoId = imageReturnedIntent.getExtras().getString("photoId");

            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            // The photo id fills the avatar slot; requestError reports failures without a retry
            // action.
            networkOperator.updateAliasInfo("", aliasId, "", "", photoId, "", updateAliasSuccessListener(), requestError());
        } else if (requestCode == CHANGE_COVER_REQUEST_CODE && resultCode == 1) {
            String photoId = imageReturnedIntent.getExtras().getString("photoId");
            Log.d(TAG, photoId);

            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            // Same as the avatar branch, but the id fills the cover slot.
            networkOperator.updateAliasInfo("", aliasId, "", photoId, "", "", updateAliasSuccessListener(), requestError());
        }
    }

    /**
     * Runs UploadTask on a background thread with the stored access token and the current
     * cropType, then hands the response to uploadPhotoComplete on the UI thread. The onSuccess
     * continuation runs only if the background call finishes without an exception.
     */
    private void uploadPhoto(final String path) {
        Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return UploadTask.uploadPhoto(
                        path,
                        cropType,
                        Prefs.with(mContext).getString("accessToken", "")
                );
            }
        }).onSuccess(new Continuation<String, Object>() {
            @Override
            public Object then(Task<String> task) throws Exception {
                uploadPhotoComplete(task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * An empty response counts as a connection error. Otherwise the returned photoId fills the
     * cover or avatar slot according to cropType, and the update's success listener then reloads
     * the alias.
     */
    private void uploadPhotoComplete(String response) {
        progressDialog.dismiss();

        if (TextUtils.isEmpty(response)) {
            SnackBarManager.showMultiLine(
                    AliasWallActivity.this,
                    R.string.connect_error
            );
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);

                boolean status = jsonObject.getBoolean("status");
                int errorCode = jsonObject.getInt("errorCode");

                if (status && errorCode == 0) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    String photoId = data.getString("photoId");
                    if (cropType.equalsIgnoreCase("cover")) {
                        networkOperator.updateAliasInfo(TAG, aliasId, "", photoId, "", "", updateAliasSuccessListener(), getAliasInfoFailListener());
                    } else {
                        networkOperator.updateAliasInfo(TAG, aliasId, "", "", photoId, "", updateAliasSuccessListener(), getAliasInfoFailListener());
                    }
                } else {
                    SnackBarManager.showMultiLine(
                            AliasWallActivity.this,
                            jsonObject.getString("message") + " " + jsonObject.getString("info")
                    );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancelling the tagged requests before the views go away keeps their callbacks from touching
     * this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A successful logout clears local data, sends message 5 through OnClanUtil, clears
     * notifications and opens LoginActivity. Any other reply, including an unparsable one, shows a
     * toast and closes the activity.
     */
    private Response.Listener<JSONObject> logoutSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d(TAG, jsonObject.toString());

                progressDialog.dismiss();

                try {
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");
                    if (status && errorCode == 0) {
                        deleteAllCacheAsync();
                        OnClanUtil.sendMessage(mContext, 5, null, null, null);
                        new OnClanNotificationManager(mContext).clear();

                        Intent intent = new Intent(mContext, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(mContext, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        };
    }

    /**
     * Clears the preferences, all DAO data and the cache folder named after the package, all on
     * the calling thread.
     */
    private void deleteAllCacheAsync() {
        Prefs.with(mContext).clear();
        DaoManager.getInstance(mContext).clearAll();
        StorageUtil.deleteDirectory(new File(String.format(StorageUtil.CACHED_FOLDER, mContext.getPackageName())));
    }

    /**
     * A failed logout request dismisses the dialog, shows a connection error and closes the
     * activity anyway.
     */
    private Response.ErrorListener logoutError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                progressDialog.dismiss();

                Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        };
    }

    /**
     * Used for the photo-id updates; unlike getAliasInfoFailListener, it offers no retry action.
     */
    private Response.ErrorListener requestError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                progressDialog.dismiss();

                SnackBarManager.showMultiLine(
                        AliasWallActivity.this,
                        R.string.connect_error
                );
            }
        };
    }
}
