/*
 * Shows a user's profile wall: a header with cover, avatar, name and follower counts, a follow
 * button, and a five-tab pager of fragments. onCreate takes the user id from intent extras or,
 * failing that, from a link URI in handleExternalIntent, and getUserInfo then requests the
 * profile. Its success listener stores the result in the shared `user` field, and showUserInfo
 * fills the header and builds the pager, so the pager, menu and follow button all depend on `user`
 * having been loaded first. Follow and unfollow responses update `user`, `totalFollowers` and the
 * button layout and post EventBus events. Tab fragments report scrolling back through
 * ScrollTabHolder, which slides the header.
 */
package com.ralbetec.onclan;

import android.app.ProgressDialog;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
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
import com.ralbetec.onclan.dao.Friend;
import com.ralbetec.onclan.dao.FriendDao;
import com.ralbetec.onclan.fragment.ScrollTabHolderFragment;
import com.ralbetec.onclan.fragment.UserActivitiesFragment;
import com.ralbetec.onclan.fragment.UserClansFragment;
import com.ralbetec.onclan.fragment.UserGamesFragment;
import com.ralbetec.onclan.fragment.UserInfoFragment;
import com.ralbetec.onclan.fragment.UserPhotosFragment;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.mqtt.OnClanNotificationManager;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.FadeInNetworkImageView;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.SlidingTabLayout;
import com.ralbetec.onclan.widget.SmartViewPager;
import com.ralbetec.onclan.widget.listener.ScrollTabHolder;
import com.devspark.robototextview.widget.RobotoTextView;
import com.gc.materialdesign.views.ButtonRectangle;
import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * Implements ScrollTabHolder so each tab fragment can report its scroll position here, letting the
 * shared header move with whichever tab is showing.
 */
public class UserWallActivity extends BaseActivity implements ScrollTabHolder {
	private String TAG = UserWallActivity.class.getSimpleName();
	/**
	 * params holds the follow button's layout params, whose side margins configChanged writes;
	 * invisibleParams is read from the button after that and gets its height set to 1 to collapse
	 * the button, or back to default_height to show it again.
	 */
	private RelativeLayout.LayoutParams params, invisibleParams;
	private View mHeader;
	private ButtonRectangle mFab;
	private PicassoImageView avatar;
	private FadeInNetworkImageView cover;
	private RobotoTextView textFollowers, textName, textFollowings;
	private String userId, displayName;
	private SmartViewPager mPager;
	private NetworkOperator networkOperator;
	private User user;
	/**
	 * mHeaderHeight and elevation feed the scroll offset in getScrollY; mMinHeaderTranslation is
	 * the most negative header translation, which still leaves a strip of default_height visible.
	 */
	private int mHeaderHeight = 0, elevation, mMinHeaderTranslation;
	/**
	 * True only when the loaded user's id matches the stored "userId" preference; it decides which
	 * menu items show and is passed to two of the tab fragments.
	 */
	private boolean isMe = false;
	/**
	 * dialog is shown while an avatar or cover update runs and is dismissed by both update
	 * listeners; progressDialog is shown only during logout.
	 */
	private ProgressDialog dialog, progressDialog;
	private static final int CHANGE_AVATAR_REQUEST_CODE = 66, CHANGE_COVER_REQUEST_CODE = 88, CROP_TO_UPLOAD = 69;
	/**
	 * Local follower count, seeded from the loaded user and then changed by one on each successful
	 * follow or unfollow without refetching.
	 */
	private int totalFollowers;
	private FriendDao friendDao;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
		setContentView(R.layout.activity_user_wall);
		// Registration lets @Subcriber methods such as onUpdateUserName receive tagged events;
		// onDestroy unregisters it.
		EventBus.getDefault().register(this);
		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		// A transparent toolbar lets the cover image in the header show through behind it.
		mToolbar.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(null);

		mHeader = findViewById(R.id.header);
		elevation = (int) getResources().getDimension(R.dimen.toolbar_elevation);
		ViewCompat.setElevation(mHeader, elevation);
		int mMinHeaderHeight = getResources().getDimensionPixelSize(R.dimen.flexible_header_space_height);
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.flexible_header_space_height);
		// Both heights read the same dimension. For example, with a 240px flexible space and a
		// 48px default_height, the minimum translation is -240 + 48 = -192, so the header slides
		// up at most 192px and leaves 48px visible.
		mMinHeaderTranslation = -mMinHeaderHeight + (int) getResources().getDimension(R.dimen.default_height);

		mFab = (ButtonRectangle) findViewById(R.id.btn_fab);
		mFab.setRippleSpeed(48);
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// user is null until the profile request succeeds, so taps before then do nothing.
				if (user != null) {
					follow();
				}
			}
		});

		// params must be captured before configChanged runs, because configChanged writes its
		// margins into this object.
		params = (RelativeLayout.LayoutParams) mFab.getLayoutParams();
		configChanged(getResources().getConfiguration().orientation);
		invisibleParams = (RelativeLayout.LayoutParams) mFab.getLayoutParams();

		Bundle data = getIntent().getExtras();
		networkOperator = NetworkOperator.getInstance().init(this);
		cover = (FadeInNetworkImageView) findViewById(R.id.cover);
		cover.setAdjustImageRatio(false);
		avatar = (PicassoImageView) findViewById(R.id.avatar);
		textName = (RobotoTextView) findViewById(R.id.text_name);
		textFollowers = (RobotoTextView) findViewById(R.id.text_followers);
		textFollowings = (RobotoTextView) findViewById(R.id.text_followings);
		friendDao = DaoManager.getInstance(mContext).getFriendDao();

		// Extras with a userId load the profile directly; without extras or without a userId, the
		// intent is treated as a link.
		if (data != null) {
			userId = data.getString("userId");
			displayName = data.getString("userName");
			if (displayName != null) {
				textName.setText(displayName);
			}
			if (userId != null) {
				getUserInfo();
			} else {
				handleExternalIntent(getIntent());
			}
		} else {
			handleExternalIntent(getIntent());
		}
	}

	private void getUserInfo() {
		// getUserInfo is called from onCreate, the link handler, after a crop upload and after an
		// avatar or cover update. A false return means the request was not sent, and the
		// session-expired handling runs instead.
		boolean isValid = networkOperator.getUserInfo(TAG, userId, getUserInfoSuccessListener(), getUserInfoFailListener());
		if (!isValid) {
			OnClanUtil.sessionExpired(mContext);
		}
	}
	
	/**
	 * Checks the access token first and asks the user to log in if it has expired. Otherwise it
	 * reads the intent URI in one of two shapes: an "onclan" scheme URI carrying userId, meId and
	 * displayName query parameters, or any other URI whose second path segment is the user id.
	 */
	private void handleExternalIntent(Intent intent) {
        int status = OnClanUtil.checkAccessTokenStatus(mContext);
		if (status == AccessTokenStatus.EXPIRED.ordinal()) {
			new MaterialDialog.Builder(mContext).title(R.string.notice).content(R.string.login_first).positiveText(R.string.login).negativeText(R.string.cancel)
					.cancelable(false).callback(new MaterialDialog.ButtonCallback() {
						public void onPositive(MaterialDialog dialog) {
							dialog.dismiss();
							Intent login = new Intent(mContext, LoginActivity.class);
							startActivity(login);
							finish();
						}

						public void onNegative(MaterialDialog dialog) {
							dialog.dismiss();
							finish();
						}
					}).show();
		} else {
			// A link intent with no URI has no user to show, so the screen closes.
			Uri data = intent.getData();
			if (data == null) {
				finish();
			} else {
				if (data.getScheme().equalsIgnoreCase("onclan")) {
					userId = data.getQueryParameter("userId");
					final String meId = data.getQueryParameter("meId");
					// The link is only followed when meId matches the logged-in id; a missing meId
					// is null, which TextUtils.equals treats as unequal to any non-null stored
					// value, so it also leads to the different-account dialog.
					if (TextUtils.equals(meId, Prefs.with(mContext).getString("userId", ""))) {
						displayName = intent.getData().getQueryParameter("displayName");
						textName.setText(displayName);
						getUserInfo();
					} else {
						new MaterialDialog.Builder(mContext).title(R.string.notice).content(R.string.diff_account).cancelable(false)
								.positiveText(R.string.logout_re_login).negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
									public void onPositive(MaterialDialog dialog) {
										dialog.dismiss();
										progressDialog = new ProgressDialog(mContext);
										progressDialog.setMessage(getString(R.string.logging_out));
										progressDialog.setCancelable(false);
										progressDialog.setCanceledOnTouchOutside(false);
										progressDialog.show();
										// Both logout listeners dismiss progressDialog and then
										// finish this screen.
										networkOperator.logout(TAG, logoutSuccess(), logoutError());
									}

									public void onNegative(MaterialDialog dialog) {
										dialog.dismiss();
										finish();
									}
								}).show();
					}
				} else {
					// For a path such as /u/123 the segments are [u, 123], giving "123"; with
					// fewer than two segments the id falls back to an empty string, and the
					// request is still sent.
					userId = data.getPathSegments().size() > 1 ? data.getPathSegments().get(1) : null;
					if (userId == null) {
						userId = "";
					}
					getUserInfo();
				}
			}
		}
	}

	private Response.Listener<JSONObject> getUserInfoSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					// The response convention shared by every listener here: success needs status
					// true and errorCode 0; anything else is shown from the "message" field.
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						// Must be assigned before showUserInfo, which reads user throughout.
						user = JsonUtil.parseUserInfo(response);
						showUserInfo();
					} else {
						SnackBarManager.show(UserWallActivity.this, response.getString("message") + " " + response.getString("info")
								+ ". Error code[" + errorCode + "]");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SnackBarManager.show(UserWallActivity.this, getString(R.string.error));
				}
			}
		};
	}

	private void showUserInfo() {
		// The id comparison ignores case. For one's own profile, the fresh avatar, cover and name
		// are written back to preferences so other screens can read the latest values.
		if (user.getUserId().equalsIgnoreCase(Prefs.with(mContext).getString("userId", ""))) {
			isMe = true;
			// Collapses the follow button to a height of 1 and hides it, since a user cannot
			// follow themselves.
			invisibleParams.height = 1;
			mFab.setLayoutParams(invisibleParams);
			mFab.setVisibility(View.INVISIBLE);
			Prefs.with(mContext).save("userId", user.getUserId());
			Prefs.with(mContext).save("userAvatar", user.getAvatar());
			Prefs.with(mContext).save("userCover", user.getCover());
			Prefs.with(mContext).save("displayName", user.getDisplayName());
		} else {
			isMe = false;
		}
		// Rebuilds the menu so onPrepareOptionsMenu sees the new isMe and followed state.
		supportInvalidateOptionsMenu();

		// Runs on every profile load, including reloads after an avatar or cover change, and each
		// run sets a new adapter on the pager.
		initViewPager();

		// set avatar and cover
		if (TextUtils.isEmpty(user.cover)) {
			cover.setImageUrl(user.avatar, OnClanApplication.getInstance().getImageLoader());
		} else {
			cover.setImageUrl(user.cover, OnClanApplication.getInstance().getImageLoader());
		}
		avatar.setImageNetwork(user.avatar, user.getDisplayName(), mContext.getResources().getDimensionPixelSize(R.dimen.follow_icon_size),
				mContext.getResources().getDimensionPixelSize(R.dimen.follow_icon_size), PicassoImageView.ImageShaped.CIRCLE);
		textName.setText(user.displayName);

		totalFollowers = user.getTotalFollower();
		textFollowers.setText(String.format(getString(R.string.follower_count), totalFollowers));
		textFollowings.setText(String.format(getString(R.string.following_count), user.getTotalFollowing()));
		textFollowers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list only opens when the count is above zero; the extras use the userId
				// field, which on the link path came from the URI.
				if (user != null && user.getTotalFollower() > 0) {
					Intent intent = new Intent(mContext, FriendListActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("type", "followers");
					startActivity(intent);
				}
			}
		});
		
		textFollowings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (user != null && user.getTotalFollowing() > 0) {
					Intent intent = new Intent(mContext, FriendListActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("type", "followings");
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * The offscreen limit of 5 equals the number of titles in the adapter, so all five tab
	 * fragments stay alive once created.
	 */
	private void initViewPager() {
		UserWallPagerAdapter mPagerAdapter = new UserWallPagerAdapter(getSupportFragmentManager());
		mPagerAdapter.setTabHolderScrollingContent(this);
		mPager = (SmartViewPager) findViewById(R.id.pager);
		mPager.setOffscreenPageLimit(5);
		mPager.setAdapter(mPagerAdapter);

		int mFlexibleSpaceHeight = getResources().getDimensionPixelSize(R.dimen.flexible_header_space_height);
		int mTabHeight = getResources().getDimensionPixelSize(R.dimen.default_height);

		SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		slidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
		slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.action_bar_color));
		slidingTabLayout.setDistributeEvenly(true);
		slidingTabLayout.setViewPager(mPager);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slidingTabLayout.getLayoutParams();
		// Places the tabs at the bottom of the flexible header: with a 240px space and 48px tabs,
		// the top margin is 192px.
		params.topMargin = mFlexibleSpaceHeight - mTabHeight;
		slidingTabLayout.setVisibility(View.VISIBLE);

		// The button is also collapsed when the viewer already follows this user.
		if (user.isFollowed()) {
			invisibleParams.height = 1;
			mFab.setLayoutParams(invisibleParams);
			mFab.setVisibility(View.INVISIBLE);
		}
	}

	private Response.ErrorListener getUserInfoFailListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				SnackBarManager.show(UserWallActivity.this, getString(R.string.error));
			}
		};
	}

	/**
	 * Both follow and unfollow target the userId field, and both share followFailListener for
	 * network errors.
	 */
	private void follow() {
		networkOperator.follow(TAG, userId, followSuccessListener(), followFailListener());
	}

	private void unfollow() {
		networkOperator.unfollow(TAG, userId, unFollowSuccessListener(), followFailListener());
	}

	private Response.Listener<JSONObject> followSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						// If this user already follows the viewer, following back makes them
						// mutual, so they are stored as a Friend; insertOrReplace replaces any
						// existing record rather than adding a second one.
						if (user.followedMe) {
							Friend friend = new Friend();
							friend.setUserId(user.getUserId());
							friend.setAvatar(user.getAvatar());
							friend.setDisplayName(user.getDisplayName());
							friendDao.insertOrReplace(friend);
						}

						invisibleParams.height = 1;
						mFab.setLayoutParams(invisibleParams);
						mFab.setVisibility(View.INVISIBLE);

						// Posts the followed user's id under the "FollowEvent" tag for other
						// subscribers.
						EventBus.getDefault().post(userId, "FollowEvent");

						// Updates the count locally instead of refetching, for example from 10 to
						// 11.
						totalFollowers++;
						textFollowers.setText(String.format(
								getString(R.string.follower_count_string), totalFollowers));
						// Marking the user as followed makes onPrepareOptionsMenu show the
						// unfollow item.
						user.followed = true;
						SnackBarManager.showMultiLine(
								UserWallActivity.this,
								String.format(getString(R.string.has_followed),
										textName.getText().toString()));
					} else {
						SnackBarManager.show(UserWallActivity.this, response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SnackBarManager.show(UserWallActivity.this, getString(R.string.error));
				}
				// The menu is refreshed whether the follow succeeded, failed or could not be
				// parsed.
				supportInvalidateOptionsMenu();
			}
		};
	}

	private Response.Listener<JSONObject> unFollowSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						user.setFollowed(false);
						// Restores the button to default_height, undoing the collapse to a height
						// of 1.
						invisibleParams.height = (int) getResources().getDimension(R.dimen.default_height);
						mFab.setLayoutParams(invisibleParams);
						mFab.setVisibility(View.VISIBLE);
						SnackBarManager.showMultiLine(UserWallActivity.this,
								String.format(getString(R.string.has_unfollowed),
										user.getDisplayName()));
						
						// Posts the id under the "UnFollowEvent" tag, mirroring the follow event.
						EventBus.getDefault().post(userId, "UnFollowEvent");
						
						supportInvalidateOptionsMenu();
						totalFollowers--;
						textFollowers.setText(String.format(
								getString(R.string.follower_count_string), totalFollowers));
					} else {
						SnackBarManager.showMultiLine(UserWallActivity.this,
								response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SnackBarManager.show(UserWallActivity.this, mContext.getString(R.string.error));
				}
				supportInvalidateOptionsMenu();
			}
		};
	}

	private Response.ErrorListener followFailListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				supportInvalidateOptionsMenu();
				error.printStackTrace();
				SnackBarManager.show(UserWallActivity.this, mContext.getString(R.string.error));
			}
		};
	}

	/**
	 * Required by ScrollTabHolder; the activity does not change the scroll position of other tabs.
	 */
	@Override
	public void adjustScroll(int scrollHeight) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
		// Only the tab that is currently showing moves the header; scroll reports from offscreen
		// tabs are ignored.
		if (mPager.getCurrentItem() == pagePosition) {
			int scrollY = getScrollY(view);
			// The translation is clamped. A scrollY of 100 gives -100, while a scrollY of 500
			// gives -500, which is clamped to the -192 minimum.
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
	 * Estimates how far a list has scrolled from its first child alone, assuming every row is as
	 * tall as that child. A view tagged "header" is the placeholder row under the header. Example:
	 * first visible position 3, row height 100, top -20, header 240, elevation 4 gives 20 + 300 +
	 * 240 + 8 = 568.
	 */
	public int getScrollY(AbsListView view) {
		View c = view.getChildAt(0);
		if (c == null) {
			return 0;
		}

		int firstVisiblePosition = view.getFirstVisiblePosition();
		int top = c.getTop();

		int headerHeight = 0;
		// When the first visible row at position 0 is not the header placeholder, the position is
		// raised to 1 so the header height is still counted.
		if (!c.getTag().equals("header") && firstVisiblePosition == 0) {
			firstVisiblePosition += 1;
		}

		if (firstVisiblePosition >= 1) {
			headerHeight = mHeaderHeight;
		}

		return -top + firstVisiblePosition * c.getHeight() + headerHeight + elevation * 2;
	}

	/**
	 * The RecyclerView version of the same estimate; it casts the layout manager, so the tab's
	 * list must use a LinearLayoutManager.
	 */
	public int getScrollY(RecyclerView view) {
		View firstView = view.getChildAt(0);
		if (firstView == null) {
			return 0;
		}

		int firstVisiblePosition = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition();
		int top = firstView.getTop();

		int headerHeight = 0;
		if (!firstView.getTag().equals("header") && firstVisiblePosition == 0) {
			firstVisiblePosition += 1;
		}
		if (firstVisiblePosition >= 1) {
			headerHeight = mHeaderHeight;
		}

		return -top + firstVisiblePosition * firstView.getHeight() + headerHeight + elevation * 2;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_user_wall, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (user != null) {
			if (isMe) {
				menu.findItem(R.id.action_unfollow).setVisible(false);
				menu.findItem(R.id.action_change_avatar).setVisible(true);
				menu.findItem(R.id.action_change_cover).setVisible(true);
			} else {
				menu.findItem(R.id.action_change_avatar).setVisible(false);
				menu.findItem(R.id.action_change_cover).setVisible(false);
				if (user.isFollowed()) {
					menu.findItem(R.id.action_unfollow).setVisible(true);
				} else {
					menu.findItem(R.id.action_unfollow).setVisible(false);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Opens the picker for a single image that may also be an already uploaded photo,
			// cropped as a cover; onActivityResult handles the result.
			case R.id.action_change_cover:
				Intent cover = new Intent(mContext, PhotoPickerActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("allowPickUploaded", true);
				b.putBoolean("allowMultiple", false);
				b.putString("cropType", "cover");
				cover.putExtras(b);
				startActivityForResult(cover, CHANGE_COVER_REQUEST_CODE);
				break;
			case R.id.action_change_avatar:
				Intent avatar = new Intent(mContext, PhotoPickerActivity.class);
				Bundle extras = new Bundle();
				extras.putBoolean("allowPickUploaded", true);
				extras.putBoolean("allowMultiple", false);
				extras.putString("cropType", "avatar");
				avatar.putExtras(extras);
				startActivityForResult(avatar, CHANGE_AVATAR_REQUEST_CODE);
				break;
			// Asks for confirmation first; only the positive button sends the unfollow request.
			case R.id.action_unfollow:
				new MaterialDialog.Builder(mContext).title(R.string.unfollow_quest).content(R.string.confirm_unfollow)
						.positiveText(R.string.unfollow).negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
							public void onPositive(MaterialDialog dialog) {
								unfollow();
								dialog.dismiss();
							}

							public void onNegative(MaterialDialog dialog) {
								dialog.dismiss();
							}
						}).show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The EventBus library calls this private method for events posted with the "UpdateUserName"
	 * tag.
	 */
	@Subcriber(tag = "UpdateUserName")
	private void onUpdateUserName(String userName) {
		textName.setText(userName);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Bundle data = new Bundle();
		if (requestCode == CHANGE_COVER_REQUEST_CODE && resultCode == RESULT_OK) {
			Intent crop = new Intent(mContext, ImageCropperActivity.class);
			data.putString("path", OnClanUtil.getRealPathFromURI(mContext, intent.getData()));
			data.putString("cropType", "cover");
			data.putString("updateTarget", "user");
			data.putBoolean("upload", true);
			crop.putExtras(data);
			startActivityForResult(crop, CROP_TO_UPLOAD);
		} else if (requestCode == CROP_TO_UPLOAD && resultCode == RESULT_OK) {
			getUserInfo();
		} else if (requestCode == CHANGE_AVATAR_REQUEST_CODE && resultCode == RESULT_OK) {
			Intent crop = new Intent(mContext, ImageCropperActivity.class);
			data.putString("path", OnClanUtil.getRealPathFromURI(mContext, intent.getData()));
			data.putString("cropType", "avatar");
			data.putBoolean("upload", true);
			data.putString("updateTarget", "user");
			crop.putExtras(data);
			startActivityForResult(crop, CROP_TO_UPLOAD);
		} else if (requestCode == CHANGE_AVATAR_REQUEST_CODE && resultCode == 1) {
			final String photoId = intent.getExtras().getString("photoId");
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
			// The photo id goes into the third argument for an avatar change, and the cover branch
			// below puts it into the fourth.
			networkOperator.updateUserInfo("", userId, photoId, "", "", "", "", "", "", "", "", "", updateUserInfoSuccessListener(), requestError());
		} else if (requestCode == CHANGE_COVER_REQUEST_CODE && resultCode == 1) {
			final String photoId = intent.getExtras().getString("photoId");
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(getString(R.string.loading));
			dialog.show();
			networkOperator.updateUserInfo("", userId, "", photoId, "", "", "", "", "", "", "", "", updateUserInfoSuccessListener(), requestError());
		}
	}

	private Response.Listener<JSONObject> updateUserInfoSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						// Notifies other subscribers under the "UpdateUserAvatar" tag, then
						// reloads the profile, which redraws the header and rebuilds the pager.
						EventBus.getDefault().post("Event", "UpdateUserAvatar");
						getUserInfo();
					} else {
						SnackBarManager.showMultiLine(UserWallActivity.this, response.getString("message") + " " +
								response.getString("info"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SnackBarManager.show(UserWallActivity.this, getString(R.string.error));
				}
			}
		};
	}

	/**
	 * Used only by the update requests, which create and show dialog before sending, so dialog is
	 * set by the time this runs.
	 */
	private Response.ErrorListener requestError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				error.printStackTrace();
				SnackBarManager.showMultiLine(UserWallActivity.this, R.string.connect_error);
			}
		};
	}
	
	/**
	 * On success it wipes local data, sends message 5 through OnClanUtil, clears notifications and
	 * opens the login screen; every outcome ends by finishing this screen.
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
	 * Runs synchronously on the calling thread. It clears all preferences and all DAO data, then
	 * deletes the cache directory whose path is CACHED_FOLDER formatted with the package name.
	 */
	private void deleteAllCacheAsync() {
		Prefs.with(mContext).clear();
		DaoManager.getInstance(mContext).clearAll();
		final File dir = new File(String.format(StorageUtil.CACHED_FOLDER, mContext.getPackageName()));
		StorageUtil.deleteDirectory(dir);
	}
	
	/**
	 * On a network failure the screen still closes, but local data is not cleared.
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

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configChanged(newConfig.orientation);
	}

	/**
	 * Sets the follow button's side margins from the device type string and orientation; for
	 * example, a device that is neither "tablet7" nor "tablet10" in landscape gets 160dp on each
	 * side. Any other orientation leaves the margins as they were, but the params are still
	 * applied.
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

	@Override
	protected void onDestroy() {
		// Cancels pending requests made with this activity's TAG before unregistering from the
		// EventBus.
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Supplies the five profile tabs. createItem reads user, so the adapter must only be created
	 * after the profile has loaded, as initViewPager does.
	 */
	private class UserWallPagerAdapter extends CacheFragmentStatePagerAdapter {

		/**
		 * The order of these titles fixes the tab positions that the createItem switch and the
		 * casts in setPrimaryItem rely on.
		 */
		private final String[] TITLES = { mContext.getString(R.string.activities), mContext.getString(R.string.games), mContext.getString(R.string.clans),
				mContext.getString(R.string.photos), mContext.getString(R.string.info) };
		private ScrollTabHolder mListener;
		/**
		 * Records each created fragment by its position; within this file it is only written,
		 * never read.
		 */
		private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;

		public UserWallPagerAdapter(FragmentManager fm) {
			super(fm);
			mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
		}

		public void setTabHolderScrollingContent(ScrollTabHolder listener) {
			mListener = listener;
		}

		@Override
		protected Fragment createItem(int position) {
			ScrollTabHolderFragment f = null;
			// Every tab receives the user id, name, avatar and followed flag.
			Bundle data = new Bundle();
			data.putString("userId", userId);
			data.putString("userName", user.getDisplayName());
			data.putString("avatar", user.getAvatar());
			data.putBoolean("isFollowed", user.isFollowed());
			// Positions 0 and 4 also receive the parcelable user, and positions 0 and 2 also
			// receive isMe.
			switch (position) {
				case 0:
					data.putParcelable("user", user);
					data.putBoolean("isMe", isMe);
					f = UserActivitiesFragment.newInstance(data);
					break;
				case 1:
					f = UserGamesFragment.newInstance(data);
					break;
				case 2:
					data.putBoolean("isMe", isMe);
					f = UserClansFragment.newInstance(data);
					break;
				case 3:
					f = UserPhotosFragment.newInstance(data);
					break;
				case 4:
					data.putParcelable("user", user);
					f = UserInfoFragment.newInstance(data);
					break;

			}

			mScrollTabHolders.put(position, f);
			if (mListener != null) {
				// The listener is this activity, so the fragment's scroll reports reach onScroll
				// or onScrollRecyclerView.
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

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Calls init on tabs 1 to 4 each time one becomes the current page, so their content
			// loads when shown; tab 0 gets no init call here.
			if (position == 1) {
				UserGamesFragment fragment = (UserGamesFragment) object;
				fragment.init();
			} else if (position == 2) {
				UserClansFragment fragment = (UserClansFragment) object;
				fragment.init();
			} else if (position == 3) {
				UserPhotosFragment fragment = (UserPhotosFragment) object;
				fragment.init();
			} else if (position == 4) {
				UserInfoFragment fragment = (UserInfoFragment) object;
				fragment.init();
			}
		}
	}
}
