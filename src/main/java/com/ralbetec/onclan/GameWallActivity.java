/*
 * Shows one game's wall: a header with cover, icon, name, follower count and publisher, a
 * follow/play button, and five tabs of game content. The game id comes from intent extras or from
 * a deep-link URI. getGameInfo starts a chain: the game-info response fills the header through
 * showGameInfo, then requests the aliases, and the alias response builds the tabs in
 * initViewPager. The fields game, alias, useAlias, isInstalled and totalFollowers are shared by
 * the button, the options menu and the follow, unfollow and alias callbacks. Each tab fragment
 * reports its scrolling back here so the shared header slides up with the list.
 */
package com.ralbetec.onclan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.commons.AccessTokenStatus;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.fragment.GameActivitiesFragment;
import com.ralbetec.onclan.fragment.GameClansFragment;
import com.ralbetec.onclan.fragment.GameInfoFragment;
import com.ralbetec.onclan.fragment.GameLiveStreamFragment;
import com.ralbetec.onclan.fragment.GameTipsFragment;
import com.ralbetec.onclan.fragment.ScrollTabHolderFragment;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.mqtt.OnClanNotificationManager;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.AliasOptionsDialog;
import com.ralbetec.onclan.widget.FadeInNetworkImageView;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.SlidingTabLayout;
import com.ralbetec.onclan.widget.SmartViewPager;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.ralbetec.onclan.widget.listener.ScrollTabHolder;
import com.devspark.robototextview.widget.RobotoTextView;
import com.gc.materialdesign.views.ButtonRectangle;
import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.rey.material.widget.SnackBar;

import java.io.File;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * As ScrollTabHolder it gets scroll callbacks from every tab fragment and moves the header. As
 * AliasUpdatedListener it gets the alias chosen in the dialog and then follows the game.
 */
public class GameWallActivity extends BaseActivity implements ScrollTabHolder, AliasOptionsDialog.AliasUpdatedListener {
    /**
     * Serves as the log tag, the screen name sent on create, and the tag on every network request,
     * so onDestroy can cancel them all at once.
     */
    private String TAG = GameWallActivity.class.getSimpleName();
    private View mHeader;
    /**
     * The most negative translationY the header may take. onScroll clamps to it so the header
     * never slides further up.
     */
    private int mMinHeaderTranslation;
    private SmartViewPager mPager;
    /**
     * Added to the scroll offset once the list has scrolled past its header row.
     */
    private int mHeaderHeight;
    /**
     * Toolbar elevation in pixels. It is applied to the header and also added twice into each
     * computed scroll offset.
     */
    private int elevation;
    private String gameId, gameName;
    private ButtonRectangle mFab;

    private NetworkOperator networkOperator;

    private int imageCoverHeight;
    private FadeInNetworkImageView cover;
    private PicassoImageView avatar;
    private RobotoTextView textGameName, textFollowers, textDev;
    /**
     * Null until a game-info response parses. Tab creation, the button labels and the menu all
     * read it after that.
     */
    private Game game;
    /**
     * The user's alias for this game, from the aliases response or from the alias dialog. It may
     * stay null, and the tabs receive it as it is.
     */
    private Alias alias;

    /**
     * Set in showGameInfo from whether the game's package is on the device. Together with
     * game.isFollowed() it picks the button label and the click action.
     */
    private boolean isInstalled;
    /**
     * A local copy of the follower count. It starts from the server value and then moves by one on
     * each follow or unfollow, with no refetch.
     */
    private int totalFollowers;
    /**
     * Read from the "useAlias" preference, which defaults to "yes". Later it can be overwritten by
     * the value of a chosen alias.
     */
    private String useAlias;

    /**
     * When true and the game is not installed, showGameInfo opens the store page as soon as the
     * game loads.
     */
    private boolean openInstall = false;

    /**
     * Created only on the different-account path, just before logout. Both logout callbacks
     * dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * The button's own layout params, changed in place by configChanged and then reapplied.
     */
    private RelativeLayout.LayoutParams params;

    /**
     * Wires up the views and listeners first, then looks for a game id. Extras with a gameId fetch
     * the game at once. No extras, or extras without gameId, fall back to the intent's data URI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);

        setContentView(R.layout.activity_game_wall);
        EventBus.getDefault().register(this);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(null);
        mHeader = findViewById(R.id.header);
        elevation = (int) getResources().getDimension(R.dimen.toolbar_elevation);
        // The header gets the same elevation that is later added into the scroll offsets.
        ViewCompat.setElevation(mHeader, elevation);

        // calculate header top
        int minHeaderHeight = getResources().getDimensionPixelSize(R.dimen.flexible_header_space_height);
        // Both heights come from the same dimension. Example: a 200px header space and a 56px
        // default_height give mMinHeaderTranslation -200 + 56 = -144. The header can then slide up
        // until only the bottom 56px, where the tab strip sits, stays in view.
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.flexible_header_space_height);
        mMinHeaderTranslation = -minHeaderHeight + (int) getResources().getDimension(R.dimen.default_height);

        mFab = (ButtonRectangle) findViewById(R.id.btn_fab);
        mFab.setRippleSpeed(48f);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three states. Followed and installed launches the app. Followed but not
                // installed opens the store link. Not followed starts a follow. The button is only
                // made visible in showGameInfo after game is parsed.
                if (isInstalled && game.isFollowed()) {
                    if (!TextUtils.isEmpty(game.getPackageName()) && game.getPackageName() != null) {
                        OnClanUtil.launchApp(mContext, game.getPackageName());
                    } else {
                        Toast.makeText(mContext, R.string.game_not_available, Toast.LENGTH_SHORT).show();
                    }
                } else if (!isInstalled && game.isFollowed()) {
                    if (!TextUtils.isEmpty(game.getPackageName()) && game.getPackageName() != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The store URI is built from the package name by getMarketLink.
                        intent.setData(Uri.parse(OnClanUtil.getMarketLink(game.getPackageName())));
                        startActivity(intent);
                    } else {
                        Toast.makeText(mContext, R.string.game_not_available, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // With aliases on ("yes", any case) and no alias id yet, the user picks one in
                    // the dialog first, and onAliasUpdated then calls follow(). Any other value
                    // follows under the real name right away.
                    if (useAlias.equalsIgnoreCase("yes")) {
                        if (alias != null && !TextUtils.isEmpty(alias.getAliasId())) {
                            follow();
                        } else {
                            askForUseAlias(mContext, gameId);
                        }
                    } else {
                        follow();
                    }
                }
            }
        });

        // Captured before configChanged because that method changes these params in place and then
        // sets them back on the button.
        params = (RelativeLayout.LayoutParams) mFab.getLayoutParams();
        configChanged(getResources().getConfiguration().orientation);

        Bundle data = getIntent().getExtras();

        // Read here, before the user can tap the button, so the click handler always sees a value.
        useAlias = Prefs.with(mContext).getString("useAlias", "yes");
        Log.d(TAG, useAlias);

        networkOperator = NetworkOperator.getInstance().init(this);

        cover = (FadeInNetworkImageView) findViewById(R.id.cover);

        avatar = (PicassoImageView) findViewById(R.id.game_icon);
        cover.setAdjustImageRatio(false);

        textGameName = (RobotoTextView) findViewById(R.id.text_game_name);
        // A selected TextView is what lets a marquee ellipsis scroll, if the layout sets one.
        textGameName.setSelected(true);
        textFollowers = (RobotoTextView) findViewById(R.id.text_info);
        textDev = (RobotoTextView) findViewById(R.id.text_dev);

        textDev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the publisher's user wall only once a game is loaded and it has a
                // non-empty developer id.
                if (game != null && game.getDevId() != null && !TextUtils.isEmpty(game.getDevId())) {
                    OnClanObjectClick.toUserWall(mContext, game.getDevId(), "", "");
                }
            }
        });

        textFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The follower list opens only when the loaded game reports at least one follower.
                // The server value is checked, not the local count.
                if (game != null && game.getTotalFollowers() > 0) {
                    Intent intent = new Intent(mContext, FriendListActivity.class);
                    intent.putExtra("gameId", gameId);
                    intent.putExtra("type", "followers");
                    startActivity(intent);
                }
            }
        });

        if (data != null) {
            gameId = data.getString("gameId");
            gameName = data.getString("gameName");
            openInstall = data.getBoolean("openInstall", false);
            // The name from the extras is shown at once, before the network response replaces it.
            if (gameName != null) {
                textGameName.setText(gameName);
            }
            if (gameId != null) {
                getGameInfo();
            } else {
                // Extras that lack a gameId are handled the same way as having no extras.
                handleExternalIntent(getIntent());
            }
        } else {
            handleExternalIntent(getIntent());
        }
    }

    /**
     * Sends a follow request for gameId. On success it marks the game followed, sets the button to
     * play or get depending on isInstalled, posts gameId on EventBus under "FollowedEvent",
     * refreshes the menu and adds one to the shown count. On any failure the button goes back to
     * the follow label.
     */
    private void follow() {
        networkOperator.followGame(TAG, gameId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    boolean status = jsonObject.getBoolean("status");
                    int errorCode = jsonObject.getInt("errorCode");
                    // A call counts as successful only if status is true and errorCode is 0.
                    // Anything else shows the server's message.
                    if (status && errorCode == 0) {
                        game.setFollowed(true);
                        if (isInstalled) {
                            mFab.setText(getString(R.string.play_now).toUpperCase());
                        } else {
                            mFab.setText(getString(R.string.get_game).toUpperCase());
                        }

                        SnackBarManager.showMultiLine(GameWallActivity.this, String.format(getString(R.string.has_followed), game.getName()));

                        EventBus.getDefault().post(gameId, "FollowedEvent");
                        GameWallActivity.this.supportInvalidateOptionsMenu();

                        // Local update only. For example, 41 followers shown becomes 42 without a
                        // new request.
                        totalFollowers += 1;
                        textFollowers.setText(String.format(getString(R.string.follower_count_string), totalFollowers));
                    } else {
                        mFab.setText(getString(R.string.follow).toUpperCase());
                        SnackBarManager.showMultiLine(GameWallActivity.this, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mFab.setText(getString(R.string.follow).toUpperCase());
                    SnackBarManager.show(GameWallActivity.this, mContext.getString(R.string.error));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                mFab.setText(getString(R.string.follow).toUpperCase());
                SnackBarManager.show(GameWallActivity.this, mContext.getString(R.string.error));
            }
        });
    }

    /**
     * Runs only from the aliases response, after showGameInfo has set game. createItem and the
     * label code below both read game.
     */
    private void initViewPager() {
        GameWallPagerAdapter mPagerAdapter = new GameWallPagerAdapter(getSupportFragmentManager());
        mPagerAdapter.setTabHolderScrollingContent(this);

        mPager = (SmartViewPager) findViewById(R.id.pager);
        // With five pages, a limit of 5 keeps every tab fragment alive, since no page is more than
        // four away from the current one.
        mPager.setOffscreenPageLimit(5);
        mPager.setAdapter(mPagerAdapter);

        // The wall opens on the second tab, Activities, not on Info.
        mPager.setCurrentItem(1);

        int mFlexibleSpaceHeight = getResources().getDimensionPixelSize(R.dimen.flexible_header_space_height);
        imageCoverHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        int mTabHeight = getResources().getDimensionPixelSize(R.dimen.default_height);

        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        slidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.action_bar_color));
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(mPager);

        ((FrameLayout.LayoutParams) slidingTabLayout.getLayoutParams()).topMargin = mFlexibleSpaceHeight - mTabHeight;
        slidingTabLayout.setVisibility(View.VISIBLE);

        // Same labelling rule as in follow(): play if installed, get if not, and follow when not
        // yet followed.
        if (game.isFollowed()) {
            if (isInstalled) {
                mFab.setText(getString(R.string.play_now).toUpperCase());
            } else {
                mFab.setText(getString(R.string.get_game).toUpperCase());
            }
        } else {
            mFab.setText(getString(R.string.follow).toUpperCase());
        }
    }

    /**
     * Both deep-link and extras paths end here. The fail listener offers a retry that calls this
     * method again.
     */
    private void getGameInfo() {
        networkOperator.getGameInfo(TAG, gameId, getGameInfoSuccessListener(), getGameInfoFailListener());
    }

    /**
     * An expired access token blocks the wall behind a dialog: log in, or close. Otherwise the
     * data URI decides. No URI closes the activity, an "onclan" scheme carries query parameters,
     * and any other URI carries the id in its path.
     */
    private void handleExternalIntent(Intent intent) {
        // AccessTokenStatus is compared by ordinal because checkAccessTokenStatus returns an int.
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
                            Intent login = new Intent(mContext, LoginActivity.class);
                            startActivity(login);
                            finish();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .show();
        } else {
            Uri data = intent.getData();
            if (data == null) {
                finish();
            } else {
                if (data.getScheme().equalsIgnoreCase("onclan")) {
                    String userId = data.getQueryParameter("userId");
                    // The stored "userId" defaults to the link's own userId. So a link matches
                    // when no user id is stored, and also when both are null. Only a different
                    // stored id counts as another account.
                    if (TextUtils.equals(userId, Prefs.with(mContext).getString("userId", userId))) {
                        gameId = intent.getData().getQueryParameter("gameId");
                        gameName = intent.getData().getQueryParameter("gameName");
                        textGameName.setText(gameName);
                        getGameInfo();
                    } else {
                        // The link belongs to another account. Logging in first logs out the
                        // current session, which logoutSuccess finishes.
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
                    // Uses the second path segment as the game id. For example, a path of
                    // /game/123 gives "123". A path with fewer than two segments gives an empty
                    // id.
                    gameId = data.getPathSegments().size() > 1 ? data.getPathSegments().get(1) : null;
                    if (gameId == null) {
                        gameId = "";
                    }
                    Log.d(TAG, gameId);
                    getGameInfo();
                }
            }
        }
    }

    /**
     * Left empty. The header moves only through the onScroll callbacks.
     */
    @Override
    public void adjustScroll(int scrollHeight) {

    }

    /**
     * Only the page currently shown may move the header, so other tabs' scroll events do not move
     * it. Example: scrollY 60 gives translation -60; scrollY 300 gives max(-300, -144) = -144,
     * which holds the header at its limit.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
        if (mPager.getCurrentItem() == pagePosition) {
            int scrollY = getScrollY(view);
            ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, mMinHeaderTranslation));
        }
    }

    @Override
    public void onScrollRecyclerView(RecyclerView view, int pagePosition) {
        if (mPager.getCurrentItem() == pagePosition) {
            int scrollY = getScrollY(view);
            ViewHelper.setTranslationY(mHeader, Math.max(-scrollY, mMinHeaderTranslation));
        }
    }

    /**
     * Estimates how far the list has scrolled, assuming every row is as tall as the first visible
     * child. The first child must carry a non-null tag. At position 0, a child not tagged "header"
     * is counted as position 1, so the header height is included. Example: top -20, position 2,
     * row height 100, header 200, elevation 8 gives 20 + 200 + 200 + 16 = 436.
     */
    public int getScrollY(AbsListView view) {
        View c = view.getChildAt(0);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = view.getFirstVisiblePosition();
        int top = c.getTop();
        if (!c.getTag().equals("header") && firstVisiblePosition == 0) {
            firstVisiblePosition += 1;
        }
        int headerHeight = 0;
        if (firstVisiblePosition >= 1) {
            headerHeight = mHeaderHeight;
        }
        return -top + firstVisiblePosition * c.getHeight() + headerHeight + elevation * 2;
    }

    /**
     * The RecyclerView version of the same estimate. It requires a LinearLayoutManager, since the
     * manager is cast to one, and the same tagged first child.
     */
    public int getScrollY(RecyclerView view) {
        View firstView = view.getChildAt(0);
        if (firstView == null) {
            return 0;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) view.getLayoutManager();
        int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
        int top = firstView.getTop();
        if (!firstView.getTag().equals("header") && firstVisiblePosition == 0) {
            firstVisiblePosition += 1;
        }
        int headerHeight = 0;
        if (firstVisiblePosition >= 1) {
            headerHeight = mHeaderHeight;
        }
        return -top + firstVisiblePosition * firstView.getHeight() + headerHeight + elevation * 2;
    }

    /**
     * A null alias changes nothing and follows nothing. Otherwise useAlias is taken from the
     * alias. A value of "no" confirms the real name. Any other value posts an UpdateAliasEvent
     * under "UpdatedAliasEvent". Both paths then follow the game.
     */
    @Override
    public void onAliasUpdated(Alias alias) {
        if (alias != null) {
            this.alias = alias;
            GameWallActivity.this.supportInvalidateOptionsMenu();
            useAlias = alias.getUseAlias();
            if (useAlias.equalsIgnoreCase("no")) {
                SnackBarManager.show(GameWallActivity.this, getString(R.string.applied_real_name));
            } else {
                EventBus.getDefault().post(new Event.UpdateAliasEvent(gameId, alias), "UpdatedAliasEvent");
                SnackBarManager.show(GameWallActivity.this, String.format(getString(R.string.applied_alias), alias.getAliasName()));
            }
            follow();
        }
    }

    /**
     * Supplies the five tab fragments. The order of TITLES must match the positions in createItem
     * and setPrimaryItem.
     */
    private class GameWallPagerAdapter extends CacheFragmentStatePagerAdapter {
        /**
         * Built when the adapter is built, from mContext. Its length is the tab count.
         */
        private final String[] TITLES = {
                mContext.getString(R.string.info),
                mContext.getString(R.string.activities),
                mContext.getString(R.string.clans),
                mContext.getString(R.string.tips),
                mContext.getString(R.string.live_stream)
        };

        private ScrollTabHolder mListener;

        /**
         * Records each created fragment under its position.
         */
        private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;

        public GameWallPagerAdapter(FragmentManager fm) {
            super(fm);
            mScrollTabHolders = new SparseArrayCompat<>();
        }

        public void setTabHolderScrollingContent(ScrollTabHolder listener) {
            mListener = listener;
        }

        @Override
        protected Fragment createItem(int position) {
            // Every tab gets the id, name, icon and followed flag. Activities, Clans and Tips also
            // get the alias, which may be null, and Activities also gets the whole game.
            ScrollTabHolderFragment f = null;
            Bundle data = new Bundle();
            data.putString("gameId", gameId);
            data.putString("gameName", gameName);
            data.putString("gameAvatar", game.getIcon());
            data.putBoolean("isFollowed", game.isFollowed());
            switch (position) {
                case 0:
                    f = GameInfoFragment.newInstance(data);
                    break;
                case 1:
                    data.putParcelable("alias", alias);
                    data.putParcelable("game", game);
                    f = GameActivitiesFragment.newInstance(data);
                    break;
                case 2:
                    data.putParcelable("alias", alias);
                    f = GameClansFragment.newInstance(data);
                    break;
                case 3:
                    data.putParcelable("alias", alias);
                    f = GameTipsFragment.newInstance(data);
                    break;
                case 4:
                    f = GameLiveStreamFragment.newInstance(data);
                    break;
                default:
                    break;
            }
            mScrollTabHolders.put(position, f);
            // Links each fragment to the activity so its scrolling reaches onScroll or
            // onScrollRecyclerView.
            if (mListener != null) {
                f.setScrollTabHolder(mListener);
            }
            return f;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        /**
         * The Clans, Tips and Live Stream tabs have init() called whenever they become the primary
         * page. Info and Activities get no such call. The casts rely on the fixed tab order.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (position == 2) {
                GameClansFragment fragment = (GameClansFragment) object;
                fragment.init();
            } else if (position == 3) {
                GameTipsFragment fragment = (GameTipsFragment) object;
                fragment.init();
            } else if (position == 4) {
                GameLiveStreamFragment fragment = (GameLiveStreamFragment) object;
                fragment.init();
            }
        }
    }

    /**
     * Parses the response into game. A failed parse leaves game null and offers a retry. Otherwise
     * it shows the button and fills the header, follower count, publisher, install state and
     * optional announcement.
     */
    private void showGameInfo(JSONObject json) {
        game = JsonUtil.parseGameInfo(json);
        if (game == null) {
            SnackBarManager.showWithAction(GameWallActivity.this, getString(R.string.error), new SnackBar.OnActionClickListener() {
                @Override
                public void onActionClick(SnackBar snackBar, int i) {
                    getGameInfo();
                }
            });
        } else {
            mFab.setVisibility(View.VISIBLE);
            // The name is set to empty when missing, so the views and the formatted follow and
            // unfollow messages get a string rather than null.
            if (game.getName() == null) {
                game.setName("");
            }

            textGameName.setText(game.getName());
            GameWallActivity.this.supportInvalidateOptionsMenu();

            // With no cover image, the game icon is used as the cover.
            if (TextUtils.isEmpty(game.getCover())) {
                cover.setImageUrl(game.getIcon(), OnClanApplication.getInstance().getImageLoader());
            } else {
                cover.setImageUrl(game.getCover(), OnClanApplication.getInstance().getImageLoader());
            }

            avatar.setImageNetwork(game.getIcon(), game.getName(), (int) mContext.getResources().getDimension(R.dimen.follow_icon_size), (int) mContext.getResources().getDimension(R.dimen.follow_icon_size), PicassoImageView.ImageShaped.ROUND_CORNER);

            textGameName.setText(game.getName());

            // The local counter restarts from the server value each time the game loads.
            totalFollowers = game.getTotalFollowers();
            textFollowers.setText(String.format(getString(R.string.follower_count_string), totalFollowers));
            textDev.setText(String.format(getString(R.string.publish_by), game.getDevName()));

            isInstalled = OnClanUtil.checkAppInstalled(mContext, game.getPackageName());

            // Only when the caller asked for it through openInstall and the app is not installed,
            // the store page opens straight away.
            if (!isInstalled && openInstall) {
                if (!TextUtils.isEmpty(game.getPackageName()) && game.getPackageName() != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(OnClanUtil.getMarketLink(game.getPackageName())));
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, R.string.game_not_available, Toast.LENGTH_SHORT).show();
                }
            }

            // Shows the text, a space, then the URL, with only the URL styled and clickable.
            // Example: 9-character text and a 20-character URL give span bounds 10 to 30.
            if (game.getAnnouncementText() != null && game.getAnnouncementUrl() != null) {
                SpannableString spannableString = new SpannableString(game.getAnnouncementText() + " " + game.getAnnouncementUrl());
                spannableString.setSpan(new TextAppearanceSpan(this, R.style.LinkTextStyle), game.getAnnouncementText().length() + 1, game.getAnnouncementText().length() + 1 + game.getAnnouncementUrl().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(game.getAnnouncementUrl()));
                        startActivity(i);
                    }
                };
                spannableString.setSpan(clickableSpan, game.getAnnouncementText().length() + 1, game.getAnnouncementText().length() + 1 + game.getAnnouncementUrl().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView textAnnouncement = (TextView) findViewById(R.id.text_announcement);
                textAnnouncement.setText(spannableString);
                // LinkMovementMethod is what passes taps to the ClickableSpan, so the URL opens.
                textAnnouncement.setMovementMethod(LinkMovementMethod.getInstance());
                textAnnouncement.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On success it fills the header and then requests the aliases, so the tabs never appear
     * before both responses arrive. The aliases request reuses the game-info fail listener, so its
     * retry starts again from game info.
     */
    private Response.Listener<JSONObject> getGameInfoSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG + "GameInfo", response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        showGameInfo(response);
                        networkOperator.getGameAliases(TAG, gameId, getGameAliasesSuccessListener(), getGameInfoFailListener());
                    } else {
                        // The snackbar text joins the server's message, its info and the error
                        // code.
                        SnackBarManager.showMultiLine(GameWallActivity.this, response.getString("message") + " " + response.getString("info") + ". Error code[" + errorCode + "]");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SnackBarManager.showWithAction(GameWallActivity.this, getString(R.string.error), new SnackBar.OnActionClickListener() {
                        @Override
                        public void onActionClick(SnackBar snackBar, int i) {
                            getGameInfo();
                        }
                    });
                }
            }
        };
    }

    /**
     * The alias comes from the "data" object. After it is stored, the menu is refreshed and the
     * tabs are built. Any failure here leaves the tabs unbuilt.
     */
    private Response.Listener<JSONObject> getGameAliasesSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        alias = JsonUtil.parseGameAliases(response.getJSONObject("data"));
                        GameWallActivity.this.supportInvalidateOptionsMenu();
                        initViewPager();
                    } else {
                        SnackBar.make(mContext).singleLine(false).text(response.getString("message") + " " + response.getString("info") + ". Error code[" + errorCode + "]").show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SnackBarManager.showWithAction(GameWallActivity.this, getString(R.string.error), new SnackBar.OnActionClickListener() {
                        @Override
                        public void onActionClick(SnackBar snackBar, int i) {
                            // The retry restarts the whole chain from game info, not just the
                            // alias request.
                            getGameInfo();
                        }
                    });
                }
            }
        };
    }

    /**
     * Network failures show a connection error. Its action calls getGameInfo again.
     */
    private Response.ErrorListener getGameInfoFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                SnackBarManager.showWithAction(GameWallActivity.this, getString(R.string.connect_error), new SnackBar.OnActionClickListener() {
                    @Override
                    public void onActionClick(SnackBar snackBar, int i) {
                        getGameInfo();
                    }
                });
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_game_wall, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Until game loads, both items keep their inflated visibility. After that, Unfollow shows only
     * while followed. View Alias shows only when an alias exists and useAlias is not exactly "no".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (game != null) {
            if (game.isFollowed()) {
                menu.findItem(R.id.action_unfollow).setVisible(true);
            } else {
                menu.findItem(R.id.action_unfollow).setVisible(false);
            }
            if (alias != null && !useAlias.equals("no")) {
                menu.findItem(R.id.action_view_alias).setVisible(true);
            } else {
                menu.findItem(R.id.action_view_alias).setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Mirrors follow(). On success it clears the followed flag, resets the button, posts
            // gameId under "UnFollowedEvent", refreshes the menu and takes one off the local
            // count. On failure the button and count stay as they were.
            case R.id.action_unfollow:
                networkOperator.unfollowGame(TAG, gameId, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            boolean status = jsonObject.getBoolean("status");
                            int errorCode = jsonObject.getInt("errorCode");
                            if (status && errorCode == 0) {
                                game.setFollowed(false);
                                mFab.setText(getString(R.string.follow).toUpperCase());

                                SnackBarManager.showMultiLine(GameWallActivity.this, String.format(getString(R.string.has_unfollowed), game.getName()));

                                EventBus.getDefault().post(gameId, "UnFollowedEvent");
                                GameWallActivity.this.supportInvalidateOptionsMenu();

                                totalFollowers -= 1;
                                textFollowers.setText(String.format(getString(R.string.follower_count_string), totalFollowers));
                            } else {
                                SnackBarManager.showMultiLine(GameWallActivity.this, jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SnackBarManager.show(GameWallActivity.this, mContext.getString(R.string.error));
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        SnackBarManager.show(GameWallActivity.this, mContext.getString(R.string.error));
                    }
                });
                break;
            case R.id.action_view_alias:
                if (alias != null) {
                    OnClanObjectClick.toAliasWall(mContext, alias.getAliasId(), alias.getAliasName(), "");
                }
                break;
        }

        // Handled items still pass to the superclass, which receives every selection, including
        // the up button.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is opened for this game's wall id. This activity is its listener, so a choice
     * comes back through onAliasUpdated.
     */
    private void askForUseAlias(Context context, String wallId) {
        AliasOptionsDialog aliasOptionsDialog = new AliasOptionsDialog(context, context.getString(R.string.choose_use_alias), true, wallId);
        aliasOptionsDialog.setListener(this);
        aliasOptionsDialog.show();
    }

    /**
     * Dismisses the progress dialog first. Success clears the local data and notifications, then
     * opens login. A server refusal or an unreadable response shows a toast. Every outcome closes
     * this activity.
     */
    private Response.Listener<JSONObject> logoutSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                progressDialog.dismiss();
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        deleteAllCacheAsync();

                        OnClanUtil.sendMessage(mContext, 5, null, null, null);
                        new OnClanNotificationManager(mContext).clear();
                        Intent login = new Intent(mContext, LoginActivity.class);
                        startActivity(login);
                        finish();
                    } else {
                        Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_SHORT).show();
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
     * Clears the preferences (including the stored userId and useAlias), all DAO data, and the
     * cache folder named by CACHED_FOLDER with the package name. All of this runs on the calling
     * thread.
     */
    private void deleteAllCacheAsync() {
        Prefs.with(mContext).clear();
        DaoManager.getInstance(mContext).clearAll();
        StorageUtil.deleteDirectory(new File(String.format(StorageUtil.CACHED_FOLDER, mContext.getPackageName())));
    }

    /**
     * Dismisses the progress dialog, shows a connection error and closes, leaving the session as
     * it was.
     */
    private Response.ErrorListener logoutError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(mContext, R.string.connect_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        };
    }

    /**
     * Android calls this only when the activity handles orientation changes itself instead of
     * being recreated. The button margins are then recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configChanged(newConfig.orientation);
    }

    /**
     * Sets equal side margins on the button by orientation and device type. Example: a 7-inch
     * tablet in landscape gets 300dp each side, while a phone in portrait gets
     * default_spacing_major. Any other orientation keeps the current margins but still reapplies
     * them.
     */
    private void configChanged(int orientation) {
        String deviceType = OnClanUtil.detectDeviceType(this);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (deviceType.equals("tablet10")) {
                params.leftMargin = OnClanUtil.convertDPToPixels(mContext, 180);
                params.rightMargin = OnClanUtil.convertDPToPixels(mContext, 180);
            } else if (deviceType.equals("tablet7")) {
                params.leftMargin = OnClanUtil.convertDPToPixels(mContext, 160);
                params.rightMargin = OnClanUtil.convertDPToPixels(mContext, 160);
            } else {
                params.leftMargin = (int) getResources().getDimension(R.dimen.default_spacing_major);
                params.rightMargin = (int) getResources().getDimension(R.dimen.default_spacing_major);
            }
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (deviceType.equals("tablet7")) {
                params.leftMargin = OnClanUtil.convertDPToPixels(mContext, 300);
                params.rightMargin = OnClanUtil.convertDPToPixels(mContext, 300);
            } else if (deviceType.equals("tablet10")) {
                params.leftMargin = OnClanUtil.convertDPToPixels(mContext, 340);
                params.rightMargin = OnClanUtil.convertDPToPixels(mContext, 340);
            } else {
                params.leftMargin = OnClanUtil.convertDPToPixels(mContext, 160);
                params.rightMargin = OnClanUtil.convertDPToPixels(mContext, 160);
            }
        }
        mFab.setLayoutParams(params);
    }

    /**
     * Cancels every request tagged with TAG so no response arrives after destruction. It also
     * undoes the EventBus registration made in onCreate.
     */
    @Override
    protected void onDestroy() {
        OnClanApplication.getInstance().cancelPendingRequests(TAG);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
