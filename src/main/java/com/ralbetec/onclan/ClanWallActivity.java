/*
 * Shows one clan's wall. On creation it takes a clan id from intent extras or from an incoming
 * link, fetches the clan from the server, fills the header and builds a four-tab pager whose pages
 * report their scrolling back so the header can slide up. The fields clan, joined and isInstalled
 * are set on each successful load and drive the bottom button's label and action and the options
 * menu. Join, leave, deactivate and cover changes each send a request whose success path calls
 * getClanInfo again. Join-request counts arrive from the server, from broadcasts and from an
 * event-bus tag, and reach the badge through menu invalidation.
 */
package com.ralbetec.onclan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.Builder;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.commons.AccessTokenStatus;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.fragment.ClanActivitiesFragment;
import com.ralbetec.onclan.fragment.ClanEventFragment;
import com.ralbetec.onclan.fragment.ClanInfoFragment;
import com.ralbetec.onclan.fragment.ClanMembersFragment;
import com.ralbetec.onclan.fragment.ClanRequestsFragment;
import com.ralbetec.onclan.fragment.ScrollTabHolderFragment;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.mqtt.MainBroadcastReceiver;
import com.ralbetec.onclan.mqtt.OnClanNotificationManager;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;
import com.ralbetec.onclan.widget.FadeInNetworkImageView;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.PicassoImageView.ImageShaped;
import com.ralbetec.onclan.widget.SlidingTabLayout;
import com.ralbetec.onclan.widget.SmartViewPager;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.ralbetec.onclan.widget.listener.ScrollTabHolder;
import com.devspark.robototextview.widget.RobotoTextView;
import com.gc.materialdesign.views.ButtonRectangle;
import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.readystatesoftware.viewbadger.BadgeView;
import com.rey.material.widget.ProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class ClanWallActivity extends BaseActivity implements ScrollTabHolder {

	/**
	 * Header view that onScroll and onScrollRecyclerView translate upward as the visible page
	 * scrolls.
	 */
	private View mHeader;
	/**
	 * Most negative translation the header may reach. With a flexible space of 200px and a default
	 * height of 56px it is -144, so the header stops after moving up 144px and a 56px strip stays
	 * in view.
	 */
	private int mMinHeaderTranslation;
	private SmartViewPager mPager;

	private RobotoTextView textClanName, textMembers, textGameName;
	/**
	 * Request codes that tie each startActivityForResult call to its branch in onActivityResult.
	 * CHANGE_AVATAR_REQUEST_CODE results are read as a list of picked buddies for an invite.
	 */
	private static final int REQUEST_IMAGE_SEARCH = 68;
	private static final int CHANGE_AVATAR_REQUEST_CODE = 69;
	private static final int CHANGE_COVER_REQUEST_CODE = 96;
	private static final int CROP_TO_UPLOAD = 88;
	/**
	 * The button's layout params, fetched once in onCreate and then changed in place by
	 * configChanged on every orientation change.
	 */
	private RelativeLayout.LayoutParams params;
	private String TAG = ClanWallActivity.class.getSimpleName();
	/**
	 * Clan id taken from extras or from the link; every clan request in this class sends it.
	 */
	private String clanId;
	private String clanName;
	private String useAlias;
	private ButtonRectangle mFab;

	private Alias alias;
	/**
	 * Replaced on each successful clan load. It stays null until the first response, and the
	 * button handler and onPrepareOptionsMenu do nothing while it is null.
	 */
	private Clan clan;
	private ProgressDialog progressDialog;
	private FadeInNetworkImageView cover;
	private int totalMembers;
	/**
	 * Whether the clan's game package is installed, checked again on each load. Together with
	 * joined it picks the button label and action.
	 */
	private boolean isInstalled;
	/**
	 * Toolbar elevation in pixels. It is applied to the header, and twice its value is added to
	 * each computed scroll offset.
	 */
	private int elevation;
	private int mHeaderHeight;
	private NetworkOperator networkOperator;

	/**
	 * True for creators, admins and members whose status is "joined"; set by checkMemberStatus
	 * before the pager is built.
	 */
	private boolean joined;
	private MainBroadcastReceiver svcReceiver;
	/**
	 * Pending join requests. The server count replaces it, and each matching broadcast adds one; a
	 * value above zero shows the requests menu item with a badge.
	 */
	private int totalRequests = 0;
	/**
	 * Set once the receiver is registered. It stops a second registration and tells onDestroy
	 * whether there is a receiver to unregister.
	 */
	private boolean pushRegisterd = false;

	/**
	 * Sets up the toolbar, header, button and click handlers, then finds the clan id. Extras
	 * carrying clanId load the clan at once; anything else goes to handleExternalIntent. The
	 * EventBus registration here is paired with the unregister call in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
		
		setContentView(R.layout.activity_clan_wall);
		EventBus.getDefault().register(this);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setBackgroundColor(mContext.getResources().getColor(
				R.color.transparent));
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The clan name is shown in textClanName instead of the toolbar title.
		setTitle(null);

		// A single progress dialog shared by deactivate, leave, cover update and upload. The
		// logout path replaces it with a new one.
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setMessage(getString(R.string.loading));

		mHeader = findViewById(R.id.header);

		elevation = (int) getResources().getDimension(R.dimen.toolbar_elevation);
		ViewCompat.setElevation(mHeader, elevation);

		int mMinHeaderHeight = getResources().getDimensionPixelSize(
				R.dimen.flexible_header_space_height);
		mHeaderHeight = getResources().getDimensionPixelSize(
				R.dimen.flexible_header_space_height);

		// Worked value: 200px of flexible space and 56px of default height give -200 + 56 = -144.
		mMinHeaderTranslation = -mMinHeaderHeight
				+ (int) getResources().getDimension(R.dimen.default_height);

		mFab = (ButtonRectangle) findViewById(R.id.btn_fab);
		mFab.setRippleSpeed(48);
		// The button does nothing until a clan has loaded. A joined member with the game installed
		// launches it, a joined member without it gets the store page, and every other case sends
		// a join request.
		mFab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clan != null) {
					if (isInstalled && joined) {
						if (!TextUtils.isEmpty(clan.getGamePackageName())
								&& clan.getGamePackageName() != null) {
							OnClanUtil.launchApp(mContext,
									clan.getGamePackageName());
						} else {
							Toast.makeText(mContext,
									R.string.game_not_available,
									Toast.LENGTH_SHORT).show();
						}
					} else if (!isInstalled && joined) {
						if (!TextUtils.isEmpty(clan.getGamePackageName())
								&& clan.getGamePackageName() != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(OnClanUtil
									.getMarketLink(clan.getGamePackageName())));
							startActivity(intent);
						} else {
							Toast.makeText(mContext,
									R.string.game_not_available,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						join();
					}
				}
			}
		});

		// Must run after mFab is found and before configChanged, which writes margins into these
		// params and sets them back on the button.
		params = (android.widget.RelativeLayout.LayoutParams) mFab
				.getLayoutParams();
		configChanged(getResources().getConfiguration().orientation);

		Bundle data = getIntent().getExtras();
		useAlias = Prefs.with(mContext).getString("useAlias", "yes");
		Log.d(TAG, useAlias);
		// Kept in a field because every request in this class goes through this operator.
		networkOperator = NetworkOperator.getInstance().init(this);

		cover = (FadeInNetworkImageView) findViewById(R.id.cover);
		cover.setAdjustImageRatio(false);
		textGameName = (RobotoTextView) findViewById(R.id.text_game_name);
		textGameName.setClickable(true);
		// Opens the wall of the loaded clan's game, reading clan at click time.
		textGameName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OnClanObjectClick.toGameWall(mContext, clan.getGameId(),
						clan.getGameName(), false);
			}
		});
		textMembers = (RobotoTextView) findViewById(R.id.text_members);
		textClanName = (RobotoTextView) findViewById(R.id.text_clan_name);
		// A clanName extra is shown right away, before the server reply arrives. Without a clanId,
		// the intent's link data decides what to load.
		if (data != null) {
			clanId = data.getString("clanId");
			clanName = data.getString("clanName");
			if (clanName != null) {
				textClanName.setText(clanName);
			}
			if (clanId != null) {
				getClanInfo();
			} else {
				handleExternalIntent(getIntent());
			}
		} else {
			handleExternalIntent(getIntent());
		}

	}

	/**
	 * Sends the join request. Its listeners sort the reply into failure, pending and joined, and
	 * then reload the clan.
	 */
	private void join() {
		networkOperator.joinClan("", clanId, requestJoinSuccessListener(),
				requestJoinFailListener());
	}

	/**
	 * Called from showClanInfo after every successful load, so each reload builds a new adapter
	 * and sets the button label again.
	 */
	private void initViewPager() {
		ClanWallPagerAdapter mPagerAdapter = new ClanWallPagerAdapter(
				getSupportFragmentManager());
		mPagerAdapter.setTabHolderScrollingContent(this);
		mPager = (SmartViewPager) findViewById(R.id.pager);
		// With four pages, a limit of 4 keeps every created page alive, so switching tabs does not
		// rebuild them.
		mPager.setOffscreenPageLimit(4);
		mPager.setAdapter(mPagerAdapter);
		int mFlexibleSpaceHeight = getResources().getDimensionPixelSize(
				R.dimen.flexible_header_space_height);
		int mTabHeight = getResources().getDimensionPixelSize(
				R.dimen.default_height);
		final SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		slidingTabLayout.setCustomTabView(R.layout.tab_indicator,
				android.R.id.text1);
		slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(
				R.color.action_bar_color));
		slidingTabLayout.setDistributeEvenly(false);
		// The tabs' top margin is then set to the flexible space minus the tab height (200 - 56 =
		// 144px in the earlier example), which puts the tab strip at the bottom of the header
		// area.
		slidingTabLayout.setViewPager(mPager);
		((FrameLayout.LayoutParams) slidingTabLayout.getLayoutParams()).topMargin = mFlexibleSpaceHeight
				- mTabHeight;
		slidingTabLayout.setVisibility(View.VISIBLE);
		// Label rules: joined shows play or get-game depending on isInstalled. Not joined shows
		// the waiting text when memberStatus is "pending", and the join text otherwise.
		if (joined) {
			if (isInstalled) {
				mFab.setText(getString(R.string.play_now).toUpperCase());
			} else {
				mFab.setText(getString(R.string.get_game).toUpperCase());
			}
		} else {
			if (clan.getMemberStatus().equals("pending")) {
				mFab.setText(getString(R.string.waiting_for_response)
						.toUpperCase());
			} else {
				mFab.setText(getString(R.string.join).toUpperCase());
			}
		}

	}

	/**
	 * Builds the listener for the join reply. A false status or a nonzero error code shows the
	 * server message and info. A "pending" member status clears the button's click listener, so
	 * further taps do nothing. Otherwise it confirms the join, broadcasts message type 21 with the
	 * clan's path and posts the clan id under the "Joined" bus tag.
	 */
	private Response.Listener<JSONObject> requestJoinSuccessListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (!status || errorCode != 0) {
						SnackBarManager.showMultiLine(ClanWallActivity.this,
								response.getString("message") + " "
										+ response.getString("info"));
					} else if (response.getJSONObject("data")
							.getString("memberStatus").equals("pending")) {
						mFab.setOnClickListener(null);
						SnackBarManager.showMultiLine(ClanWallActivity.this,
								getString(R.string.wait_clan_accept));
					} else {
						SnackBarManager.show(ClanWallActivity.this,
								getString(R.string.joined_clan));
						sendMessage(21, clan.getPathSub(), null, null);
						EventBus.getDefault().post(clan.getClanId(), "Joined");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Placed after the try block, so the clan is reloaded after every reply, even one
				// whose JSON could not be parsed.
				getClanInfo();
			}
		};
	}

	/**
	 * Network failures of the join request only show a generic error; the clan is not reloaded.
	 */
	private Response.ErrorListener requestJoinFailListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				SnackBarManager.showMultiLine(ClanWallActivity.this,
						getString(R.string.error));
			}
		};
	}

	/**
	 * Used when no clanId extra was given. An expired token shows a login prompt, and both of its
	 * buttons finish this activity. Otherwise a missing link finishes at once. An "onclan" scheme
	 * link is accepted only when its userId matches the stored one. Any other link takes the clan
	 * id from its second path segment.
	 */
	private void handleExternalIntent(Intent intent) {
		if (OnClanUtil.checkAccessTokenStatus(mContext) == AccessTokenStatus.EXPIRED.ordinal()) {
			new Builder(mContext).title(R.string.notice)
					.content(R.string.login_first)
					.positiveText(R.string.login).negativeText(R.string.cancel)
					.cancelable(false)
					.callback(new MaterialDialog.ButtonCallback() {

						@Override
						public void onPositive(MaterialDialog dialog) {
							dialog.dismiss();
							Intent login = new Intent(mContext,
									LoginActivity.class);
							startActivity(login);
							finish();
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							dialog.dismiss();
							finish();
						}
					}).show();
		} else {
			Uri data = intent.getData();
			if (data == null) {
				finish();
			} else {
				if (data.getScheme().equalsIgnoreCase("onclan")) {
					String userId = data.getQueryParameter("userId");
					// A link without a userId yields null, which TextUtils.equals treats as
					// unequal to any non-null stored id.
					if (TextUtils.equals(userId,
							Prefs.with(mContext).getString("userId", ""))) {
						clanId = intent.getData().getQueryParameter("clanId");
						clanName = intent.getData()
								.getQueryParameter("clanName");
						textClanName.setText(clanName);
						getClanInfo();
					} else {
						// On a mismatch the user can log out, which runs the logout listeners, or
						// cancel, which finishes.
						new Builder(mContext)

						.title(R.string.notice)
								.content(R.string.diff_account)
								.cancelable(false)
								.positiveText(R.string.logout_re_login)
								.negativeText(R.string.cancel)
								.callback(new MaterialDialog.ButtonCallback() {

									@Override
									public void onPositive(
											MaterialDialog dialog) {
										dialog.dismiss();
										// Replaces the shared dialog with a non-cancelable one, so
										// the user waits for the logout result. logoutSuccess and
										// logoutError dismiss this one.
										progressDialog = new ProgressDialog(
												mContext);
										progressDialog
												.setMessage(getString(R.string.logging_out));
										progressDialog.setCancelable(false);
										progressDialog
												.setCanceledOnTouchOutside(false);
										progressDialog.show();
										networkOperator.logout(TAG,
												logoutSuccess(), logoutError());
									}

									@Override
									public void onNegative(MaterialDialog dialog) {
										dialog.dismiss();
										finish();
									}
								}).show();
					}
				} else {
					// Path "/x/123" has segments ["x","123"] and gives "123". A single-segment
					// path gives null, which becomes "" and is still sent to getClanInfo.
					clanId = data.getPathSegments().size() > 1 ? data
							.getPathSegments().get(1) : null;
					clanId = clanId == null ? "" : clanId;
					getClanInfo();
				}
			}
		}
	}

	/**
	 * Called from showClanInfo on every successful load. The receiver listens on the same action
	 * that sendMessage broadcasts, so it also hears this activity's own type-21 messages; the
	 * switch ignores every msgtype but 13.
	 */
	private void registerRequestsReceiver() {
		// the receiver reads the current clan state, so one registration is enough
		if (pushRegisterd) {
			return;
		}
		svcReceiver = new MainBroadcastReceiver() {
			@Override
			public void gotBroadcast(Context context, Intent intent) {
				Bundle b = intent.getExtras();
				switch (b.getInt("msgtype")) {
				case 13:
					Log.d(TAG,
							"MQTT message received " + b.getString("arg1")
									+ "," + b.getString("arg2"));
					// The JSON payload arrives in arg2. Only objects with type "NOTIFICATION" are
					// read further, and data.action chooses the reaction.
					String payload = b.getString("arg2");
					try {
						JSONObject jsonObject = new JSONObject(payload);
						if (TextUtils.equals(jsonObject.getString("type"),
								"NOTIFICATION")) {
							String action = jsonObject.getJSONObject("data")
									.getString("action");
							if (action.equals("requested_join_clan")) {
								// Increments the count and invalidates the menu, so
								// onPrepareOptionsMenu redraws the badge with the new number.
								totalRequests++;
								supportInvalidateOptionsMenu();
							} else if (action.equals("kicked_clan")) {
								// A kick only shows a notice. Nothing is reloaded here, so the
								// wall keeps its current state until the next load.
								new MaterialDialog.Builder(mContext)
										.title(R.string.notice)
										.content(R.string.kicked_from_clan)
										.positiveText(R.string.ok)
										.cancelable(false)
										.callback(
												new MaterialDialog.ButtonCallback() {

													@Override
													public void onPositive(
															MaterialDialog dialog) {
														dialog.dismiss();
													}
												}).show();
							} else if (action.equals("accept_join_clan")) {
								new MaterialDialog.Builder(mContext)
										.title(R.string.notice)
										.content(R.string.join_clan_accepted)
										.positiveText(R.string.ok)
										.cancelable(false)
										.callback(
												new MaterialDialog.ButtonCallback() {

													@Override
													public void onPositive(
															MaterialDialog dialog) {
														// On acceptance it posts "Joined", reloads the clan
														// and broadcasts message type 21 with the clan's
														// path, the same steps a direct join performs.
														EventBus.getDefault()
																.post(clan.getClanId(),
																		"Joined");
														getClanInfo();
														if (clan != null) {
															sendMessage(21,
																	clan.getPathSub(),
																	null, null);
														}
														dialog.dismiss();
													}
												}).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				}
			}
		};
		registerReceiver(svcReceiver, new IntentFilter(
				"com.ralbetec.onclan.MESSAGE"));
		pushRegisterd = true;
	}

	/**
	 * Requests are tagged with TAG, so onDestroy can cancel any still pending.
	 */
	private void getClanInfo() {
		networkOperator.getClanInfo(TAG, clanId, getClanInfoSuccess(), error());
	}

	/**
	 * Both status true and errorCode 0 are needed to show the clan. Any other reply shows message,
	 * info and code, for example "... Error code[3]".
	 */
	private Response.Listener<JSONObject> getClanInfoSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.v(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						showClanInfo(response);
						// Runs after showClanInfo has set clan and joined, so the rebuilt menu
						// reflects the new state.
						supportInvalidateOptionsMenu();
					} else {
						SnackBarManager.showMultiLine(ClanWallActivity.this,
								response.getString("message")
										+ " "
										+ response.getString("info")
										+ ". Error code[" + errorCode + "]");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Shared error listener for clan info, join requests, cover updates, deactivation and leaving.
	 * It dismisses the progress dialog only if it is showing.
	 */
	private Response.ErrorListener error() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				SnackBarManager.show(ClanWallActivity.this,
						getString(R.string.connect_error));
			}
		};
	}

	/**
	 * Order matters here. The clan is parsed, the receiver is registered, the install check and
	 * checkMemberStatus set isInstalled and joined, and only then does initViewPager read those
	 * flags for the button label and page arguments.
	 */
	private void showClanInfo(JSONObject response) {
		clan = JsonUtil.parseClanInfo(response);
		registerRequestsReceiver();
		isInstalled = OnClanUtil.checkAppInstalled(mContext,
				clan.getGamePackageName());
		checkMemberStatus();
		if (clan != null) {
			totalMembers = clan.getTotalMember();
			clanName = clan.getName();
			alias = clan.getAlias();
			cover.setImageUrl(
					clan.getCover(),
					OnClanApplication.getInstance().getImageLoader());
			textGameName.setText(String.format(
					getString(R.string.game_clan),
					clan.getGameName()));
			textMembers.setText(String.format(
					getString(R.string.member_count_string), totalMembers));
			textClanName.setText(clanName);
			if (clan.isVerified()) {
				findViewById(R.id.icon_verified).setVisibility(View.VISIBLE);
			}
			initViewPager();
		}
	}

	/**
	 * Creator and admin roles count as joined whatever their member status, and only these roles
	 * fetch the pending request count from the server. "pending" and any other status both leave
	 * joined false; initViewPager tells them apart later.
	 */
	private void checkMemberStatus() {
		String role = clan.getRole();
		if (TextUtils.equals(role, "creator") || TextUtils.equals(role, "admin")) {
			joined = true;
			getJoinRequests();
		} else {
			String memberStatus = clan.getMemberStatus();
			if (TextUtils.equals(memberStatus, "joined")) {
				joined = true;
			} else if (TextUtils.equals(memberStatus, "pending")) {
				joined = false;
			} else {
				joined = false;
			}
		}
	}

	private void getJoinRequests() {
		networkOperator.getJoinClanRequests(TAG, clanId,
				getClanRequestsSuccess(), error());
	}

	/**
	 * On success the server total replaces totalRequests, dropping any count gathered from
	 * broadcasts, and the menu is rebuilt. Failure flags are ignored without a message.
	 */
	private Response.Listener<JSONObject> getClanRequestsSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.v(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						JSONObject data = response.getJSONObject("data");
						totalRequests = data.getInt("total");
						supportInvalidateOptionsMenu();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Required by ScrollTabHolder; this activity does nothing with it.
	 */
	@Override
	public void adjustScroll(int scrollHeight) {
	}

	/**
	 * Only the page currently shown moves the header; scroll events from other pages are ignored.
	 * The translation is the negated scroll offset, clamped by Math.max. With a minimum of -144, a
	 * scroll of 50 gives -50 and a scroll of 500 gives -144. The RecyclerView variant below does
	 * the same.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount, int pagePosition) {
		if (mPager.getCurrentItem() == pagePosition) {
			int scrollY = getScrollY(view);
			ViewHelper
					.setTranslationY(mHeader, Math.max(-scrollY,
							mMinHeaderTranslation));
		}
	}

	@Override
	public void onScrollRecyclerView(RecyclerView view, int pagePosition) {
		if (mPager.getCurrentItem() == pagePosition) {
			int scrollY = getScrollY(view);
			ViewHelper
					.setTranslationY(mHeader, Math.max(-scrollY,
							mMinHeaderTranslation));
		}
	}

	/**
	 * Estimates the list's scroll offset from its first child alone, which assumes rows of equal
	 * height. It relies on that child having a tag, and the value "header" marks the header row. A
	 * first child at position 0 without that tag is counted as position 1, which adds one row
	 * height and the header height. Example: position 2, row height 100, top -30, header 200,
	 * elevation 8 gives 30 + 200 + 200 + 16 = 446. An empty list returns 0, which leaves the
	 * header fully shown.
	 */
	public int getScrollY(AbsListView view) {
		View c = view.getChildAt(0);
		if (c == null) {
			return 0;
		}

		int firstVisiblePosition = view.getFirstVisiblePosition();
		int top = c.getTop();
		if (!c.getTag().equals("header") && firstVisiblePosition == 0) {
			firstVisiblePosition = 1;
		}
		int headerHeight = 0;
		if (firstVisiblePosition >= 1) {
			headerHeight = mHeaderHeight;
		}

		return -top + (c.getHeight() * firstVisiblePosition) + headerHeight
				+ elevation * 2;
	}

	/**
	 * Same estimate for RecyclerView pages; the cast requires the page to use a
	 * LinearLayoutManager.
	 */
	public int getScrollY(RecyclerView view) {
		View firstView = view.getChildAt(0);
		if (firstView == null)
			return 0;

		int firstVisiblePosition = ((LinearLayoutManager) view
				.getLayoutManager()).findFirstVisibleItemPosition();
		int top = firstView.getTop();
		if (!firstView.getTag().equals("header") && firstVisiblePosition == 0) {
			firstVisiblePosition = 1;
		}
		int headerHeight = 0;
		if (firstVisiblePosition >= 1) {
			headerHeight = mHeaderHeight;
		}

		return -top + (firstView.getHeight() * firstVisiblePosition)
				+ headerHeight + elevation * 2;
	}

	/**
	 * Packs msgtype and three string args into a broadcast on the same action that
	 * registerRequestsReceiver listens on.
	 */
	private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {
		Intent i = new Intent("com.ralbetec.onclan.MESSAGE");
		Bundle b = new Bundle();
		b.putInt("msgtype", msgtype);
		b.putString("arg1", arg1);
		b.putString("arg2", arg2);
		b.putString("arg3", arg3);
		i.putExtras(b);
		sendBroadcast(i);
	}

	/* Init menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_clan_wall, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Leaves the menu alone until a clan has loaded; later calls come through
	 * supportInvalidateOptionsMenu. A creator gets deactivate and change cover. Other joined
	 * members, admins included, get leave and show leader. Non-members get show leader only.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (clan != null) {
			if (joined) {
				if (TextUtils.equals(clan.getRole(), "creator")) {
					menu.findItem(R.id.action_leave).setVisible(false);
					menu.findItem(R.id.action_deactive).setVisible(true);
					menu.findItem(R.id.action_show_leader).setVisible(false);
					menu.findItem(R.id.action_change_cover).setVisible(true);
				} else {
					menu.findItem(R.id.action_leave).setVisible(true);
					menu.findItem(R.id.action_deactive).setVisible(false);
					menu.findItem(R.id.action_show_leader).setVisible(true);
					menu.findItem(R.id.action_change_cover).setVisible(false);
				}
			} else {
				menu.findItem(R.id.action_leave).setVisible(false);
				menu.findItem(R.id.action_deactive).setVisible(false);
				menu.findItem(R.id.action_show_leader).setVisible(true);
				menu.findItem(R.id.action_change_cover).setVisible(false);
			}
			// Each prepare sets a fresh action view, so the badge is built again with the current
			// count.
			if (totalRequests > 0) {
				MenuItem item = menu.findItem(R.id.action_requests)
						.setVisible(true);
				MenuItemCompat.setActionView(item,
						R.layout.layout_action_requests_item);
				RelativeLayout layout = (RelativeLayout) MenuItemCompat
						.getActionView(item);
				TextView notifCount = (TextView) layout
						.findViewById(R.id.notif_count);
				showRequestBadge(totalRequests, notifCount);
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes any earlier "requests" fragment in the same transaction, so at
						// most one requests dialog is shown.
						FragmentTransaction ft = getSupportFragmentManager()
								.beginTransaction();
						Fragment prev = getSupportFragmentManager()
								.findFragmentByTag("requests");
						if (prev != null) {
							ft.remove(prev);
						}
						Bundle data = new Bundle();
						data.putString("clanId", clanId);
						ClanRequestsFragment.newInstance(data).show(ft,
								"requests");
					}
				});
			} else {
				menu.findItem(R.id.action_requests).setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Attaches a badge to the count text view, showing the number with a red background and
	 * margins of 10dp and 5dp converted to pixels.
	 */
	private void showRequestBadge(int notiCount, TextView notifyCount) {
		BadgeView notiBadge = new BadgeView(this, notifyCount);
		notiBadge.setText(String.valueOf(notiCount));
		notiBadge.setBadgeBackgroundColor(getResources().getColor(
				R.color.chat_text_red));
		notiBadge.setBadgePosition(2);
		notiBadge.setBadgeMargin(
				OnClanUtil.convertDPToPixels(this, 10),
				OnClanUtil.convertDPToPixels(this, 5));
		notiBadge.show();
	}

	/**
	 * Every branch falls through to the superclass, which still receives the selected item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_change_cover:
			selectImage();
			break;
		case R.id.action_leave:
			leave();
			break;
		case R.id.action_deactive:
			new Builder(mContext).title(R.string.deactive_quest)
					.content(R.string.confirm_deactive_clan)
					.positiveText(R.string.deactive)
					.negativeText(R.string.cancel)
					.callback(new MaterialDialog.ButtonCallback() {

						@Override
						public void onPositive(MaterialDialog dialog) {
							progressDialog.show();
							// Deactivation sends "deactivated" as the third argument with empty
							// strings and -1 elsewhere, and asks for a reload on success.
							networkOperator.updateClanInfo(clanId, "",
									"deactivated", "", "", -1, "", "",
									updateClanSuccessListener(true), error());
							dialog.dismiss();
						}

						@Override
						public void onNegative(MaterialDialog dialog) {
							dialog.dismiss();
						}
					}).show();
			break;
		case R.id.action_show_leader:
			showClanLeader();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Closes the progress dialog first, then shows the server's message and info in both branches.
	 * The clan is reloaded only on success and only when refresh is true; every caller here passes
	 * true.
	 */
	private Response.Listener<JSONObject> updateClanSuccessListener(
			final boolean refresh) {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				progressDialog.dismiss();
				Log.d(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						supportInvalidateOptionsMenu();
						SnackBarManager.showMultiLine(ClanWallActivity.this,
								response.getString("message") + " "
										+ response.getString("info"));
						if (refresh) {
							getClanInfo();
						}
					} else {
						SnackBarManager.showMultiLine(ClanWallActivity.this,
								response.getString("message") + " "
										+ response.getString("info"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Confirms before leaving. The positive button shows the shared progress dialog, which the
	 * success or error listener then dismisses.
	 */
	private void leave() {
		new Builder(mContext).title(R.string.leave_quest)
				.content(R.string.confirm_leave_clan)
				.positiveText(R.string.leave).negativeText(R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback() {

					@Override
					public void onPositive(MaterialDialog dialog) {
						progressDialog.show();
						networkOperator.leaveClan("", false, clanId, "",
								leaveClanSuccessListener(), error());
						dialog.dismiss();
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * After a successful leave it posts the clan id under "LeaveEvent" and reloads, so joined
	 * becomes false and the button and menu switch to the join state.
	 */
	private Response.Listener<JSONObject> leaveClanSuccessListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				progressDialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						SnackBarManager.show(ClanWallActivity.this,
								R.string.leave_clan_success);
						EventBus.getDefault().post(clanId, "LeaveEvent");
						getClanInfo();
					} else {
						SnackBarManager.show(ClanWallActivity.this,
								response.getString("message") + " "
										+ response.getString("info"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Branches on both request code and result code. A RESULT_OK cover pick goes to the cropper
	 * with upload enabled, and the cropper's RESULT_OK then only triggers a reload. A
	 * picked-buddies result becomes an invite. A search result is uploaded here. A cover pick with
	 * result code 1 returns an existing photo id that is set directly; RESULT_OK is -1, so the two
	 * cover branches never overlap.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Bundle args = new Bundle();
		if (requestCode == CHANGE_COVER_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK) {
			Intent cropper = new Intent(mContext, ImageCropperActivity.class);
			args.putString("path",
					OnClanUtil.getRealPathFromURI(mContext, data.getData()));
			args.putString("cropType", "cover");
			args.putString("updateTarget", "clan");
			// The cropper receives the clan id and notification value along with the real file
			// path and crop type, so it can send the update itself.
			args.putString("clanId", clan.getClanId());
			args.putInt("clanNotification", clan.getNotification());
			args.putBoolean("upload", true);
			cropper.putExtras(args);
			startActivityForResult(cropper, CROP_TO_UPLOAD);
		} else if (requestCode == CROP_TO_UPLOAD
				&& resultCode == Activity.RESULT_OK) {
			getClanInfo();
		} else if (requestCode == CHANGE_AVATAR_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			ArrayList<Buddie> selected = b.getParcelableArrayList("picked");
			List<String> temp = new ArrayList<String>();
			for (Buddie buddie : selected) {
				temp.add(buddie.getUserId());
			}
			// Picked ids are joined with commas, so buddies "a" and "b" give "a,b".
			String userIds = TextUtils.join(",", temp);
			showTextInvite(userIds);
		} else if (requestCode == REQUEST_IMAGE_SEARCH
				&& resultCode == RESULT_OK) {
			progressDialog.setMessage(getString(R.string.uploading));
			progressDialog.show();
			uploadPhoto(data.getStringExtra("path"));
		} else if (requestCode == CHANGE_COVER_REQUEST_CODE
				&& resultCode == 1) {
			String photoId = data.getExtras().getString("photoId");
			progressDialog.show();
			networkOperator.updateClanInfo(clanId, "", "", photoId, "", -1, "",
					"", updateClanSuccessListener(true), error());
		}
	}

	/**
	 * Asks for an optional message and sends it with the comma-separated user ids. The AlertDialog
	 * closes on its own after either button.
	 */
	private void showTextInvite(final String userIds) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		final EditText editText = new EditText(mContext);
		editText.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		builder.setTitle(R.string.enter_invite_message);
		builder.setView(editText);

		builder.setPositiveButton(R.string.send,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						networkOperator.inviteToClan(TAG, clanId, userIds, editText.getText().toString(),
								inviteSuccessListener(), requestError());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Shows success for any parsed reply, without reading the status or errorCode fields.
	 */
	private Response.Listener<JSONObject> inviteSuccessListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				SnackBarManager.showMultiLine(ClanWallActivity.this,
						R.string.invite_success);
			}
		};
	}

	private Response.ErrorListener requestError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				SnackBarManager.showMultiLine(ClanWallActivity.this,
						R.string.connect_error);
			}
		};
	}

	/**
	 * Builds the leader dialog and shows it at once. With no creator alias id, the creator's user
	 * info is fetched while the loading view shows, and the async reply fills the same view
	 * references; tapping opens the user wall. With an alias id, the creator data already held in
	 * clan is shown and tapping opens the alias wall.
	 */
	private void showClanLeader() {
		View layout = LayoutInflater.from(mContext).inflate(
				R.layout.layout_clan_leader, null);
		final ProgressView loading = (ProgressView) layout
				.findViewById(R.id.loading);
		final TextView errorMessage = (TextView) layout
				.findViewById(R.id.error_message);
		final RelativeLayout layoutClanLeader = (RelativeLayout) layout
				.findViewById(R.id.layout_clan_leader);
		final PicassoImageView avatar = (PicassoImageView) layoutClanLeader
				.findViewById(R.id.avatar);
		final TextView textName = (TextView) layoutClanLeader
				.findViewById(R.id.text_name);
		final TextView textFollowers = (TextView) layoutClanLeader
				.findViewById(R.id.text_followers);
		// load clan leader info
		if (clan.getCreatorAliasId() == null
				|| TextUtils.isEmpty(clan.getCreatorAliasId())) {
			boolean isValid = networkOperator.getUserInfo(TAG,
					clan.getCreatorId(),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							try {
								int errorCode = response
										.getInt("errorCode");
								boolean status = response
										.getBoolean("status");
								if (status && errorCode == 0) {
									User clanLeader = JsonUtil
											.parseUserInfo(response);
									loading.setVisibility(View.GONE);
									errorMessage
											.setVisibility(View.GONE);
									layoutClanLeader
											.setVisibility(View.VISIBLE);
									avatar.setImageNetwork(
											clanLeader.getAvatar(),
											clanLeader.getDisplayName(),
											getResources()
													.getDimensionPixelSize(
															R.dimen.follow_icon_size),
											getResources()
													.getDimensionPixelSize(
															R.dimen.follow_icon_size),
											ImageShaped.CIRCLE);
									textName.setText(clanLeader
											.getDisplayName());
									textFollowers
											.setText(String
													.format(getString(R.string.follower_count),
															clanLeader
																	.getTotalFollower()));

								} else {
									loading.setVisibility(View.GONE);
									errorMessage
											.setVisibility(View.VISIBLE);
									errorMessage.setText(response
											.getString("message"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								loading.setVisibility(View.GONE);
								errorMessage.setVisibility(View.VISIBLE);
								errorMessage
										.setText(R.string.connect_error);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							error.printStackTrace();
							loading.setVisibility(View.GONE);
							errorMessage.setVisibility(View.VISIBLE);
							errorMessage.setText(R.string.connect_error);
						}
					});
			// getUserInfo returns false when it did not send the request; that case is handled as
			// an expired session.
			if (!isValid) {
				OnClanUtil.sessionExpired(mContext);
			}
			layoutClanLeader.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					OnClanObjectClick.toUserWall(mContext,
							clan.getCreatorId(), clan.getCreatorName(), "");
				}
			});

		} else {
			loading.setVisibility(View.GONE);
			errorMessage.setVisibility(View.GONE);
			layoutClanLeader.setVisibility(View.VISIBLE);
			avatar.setImageNetwork(clan.getCreatorAvatar(),
					clan.getCreatorName(), getResources()
							.getDimensionPixelSize(R.dimen.follow_icon_size),
					getResources().getDimensionPixelSize(
							R.dimen.follow_icon_size), ImageShaped.CIRCLE);
			textName.setText(clan.getCreatorName());
			layoutClanLeader.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					OnClanObjectClick.toAliasWall(mContext,
							clan.getCreatorAliasId(), clan.getCreatorName(),
							"");
				}
			});
		}
		new MaterialDialog.Builder(this).title(R.string.clan_leader)
				.customView(layout, false).positiveText(R.string.ok).show();
	}

	/**
	 * Four fixed pages in the order activities, members, events and info; createItem's positions 0
	 * to 3 match TITLES. Titles are read from mContext when the adapter is built in initViewPager.
	 */
	private class ClanWallPagerAdapter extends CacheFragmentStatePagerAdapter {

		private final String[] TITLES = {
				mContext.getString(R.string.activities),
				mContext.getString(R.string.members),
				mContext.getString(R.string.events),
				mContext.getString(R.string.info) };

		private ScrollTabHolder mListener;

		private SparseArrayCompat<ScrollTabHolder> mScrollTabHolders;

		public ClanWallPagerAdapter(FragmentManager fm) {
			super(fm);
			mScrollTabHolders = new SparseArrayCompat<ScrollTabHolder>();
		}

		public void setTabHolderScrollingContent(ScrollTabHolder listener) {
			mListener = listener;
		}

		@SuppressWarnings("incomplete-switch")
		@Override
		protected Fragment createItem(int position) {
			ScrollTabHolderFragment f = null;
			Bundle data = new Bundle();
			data.putString("clanId", clanId);
			data.putString("clanName", clan.getName());
			data.putString("clanCover", clan.getCover());
			data.putBoolean("isJoined", joined);
			switch (position) {
			case 0:
				data.putParcelable("clan", clan);
				f = ClanActivitiesFragment.newInstance(data);
				break;
			case 1:
				data.putString("role", clan.getRole());
				data.putParcelable("alias", alias);
				f = ClanMembersFragment.newInstance(data);
				break;
			case 2:
				f = new ClanEventFragment();
				break;
			case 3:
				f = ClanInfoFragment.newInstance(clan);
				break;
			}

			mScrollTabHolders.put(position, f);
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
		 * ViewPager may call this more than once for the same page, so the members fragment's init
		 * can run repeatedly while that tab is shown.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			if (position == 1) {
				ClanMembersFragment fragment = (ClanMembersFragment) object;
				fragment.init();
			}
		}
	}

	/**
	 * Item 0 opens the gallery picker and item 1 the image search, both for a cover.
	 */
	private void selectImage() {
		String selectImageOption = getString(R.string.set_cover);
		AlertDialogManager.showItemsDialog(mContext, selectImageOption,
				new String[] { getString(R.string.choose_from_gallery),
						getString(R.string.image_search) },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case 0:
							chooseFromGallery("cover");
							break;
						case 1:
							searchImage("cover");
							break;
						}

					}
				});
	}

	/**
	 * "avatar", matched without case, opens the picker under the avatar request code; any other
	 * type opens it for a cover under the cover code. Single selection and picking already
	 * uploaded photos are allowed in both.
	 */
	private void chooseFromGallery(String type) {
		if (type.equalsIgnoreCase("avatar")) {
			Intent avatar = new Intent(mContext, PhotoPickerActivity.class);
			Bundle extras = new Bundle();
			extras.putBoolean("allowPickUploaded", true);
			extras.putBoolean("allowMultiple", false);
			extras.putString("cropType", "avatar");
			avatar.putExtras(extras);
			startActivityForResult(avatar, CHANGE_AVATAR_REQUEST_CODE);
		} else {
			Intent cover = new Intent(mContext, PhotoPickerActivity.class);
			Bundle b = new Bundle();
			b.putBoolean("allowPickUploaded", true);
			b.putBoolean("allowMultiple", false);
			b.putString("cropType", "cover");
			cover.putExtras(b);
			startActivityForResult(cover, CHANGE_COVER_REQUEST_CODE);
		}
	}

	private void searchImage(String cropType) {
		Intent intent = new Intent(this, ImageSearchActivity.class);
		intent.putExtra("cropType", cropType);
		startActivityForResult(intent, REQUEST_IMAGE_SEARCH);
	}

	/**
	 * Uploads on a Bolts background thread with the stored access token, then hands the result to
	 * uploadPhotoComplete on the UI thread. The onSuccess continuation runs only when the
	 * background call did not throw.
	 */
	private void uploadPhoto(final String path) {
		Task.callInBackground(new Callable<String>() {

			@Override
			public String call() throws Exception {
				return UploadTask.uploadPhoto(
						path,
						"cover",
						Prefs.with(mContext).getString(
								"accessToken", ""));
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
	 * An empty result counts as a connection error. A successful reply's photoId is set as the
	 * cover the same way as the picker's result-code-1 branch, with a reload on success.
	 */
	private void uploadPhotoComplete(String result) {
		progressDialog.dismiss();
		if (TextUtils.isEmpty(result)) {
			SnackBarManager.showMultiLine(this, R.string.connect_error);
		} else {
			try {
				JSONObject json = new JSONObject(result);
				boolean status = json.getBoolean("status");
				int errorCode = json.getInt("errorCode");
				if (status && errorCode == 0) {
					JSONObject data = json.getJSONObject("data");
					String photoId = data.getString("photoId");
					networkOperator.updateClanInfo(clanId, "", "", photoId, "",
							-1, "", "", updateClanSuccessListener(true),
							error());
				} else {
					SnackBarManager.showMultiLine(this,
							json.getString("message") + " "
									+ json.getString("info"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles "RefreshClanRequest" bus events by fetching the request count again; the event
	 * string is ignored.
	 */
	@Subcriber(tag = "RefreshClanRequest")
	private void refreshRequest(String event) {
		getJoinRequests();
	}

	/* Logout functions */

	private Response.Listener<JSONObject> logoutSuccess() {
		// Every outcome finishes the activity. On success it clears stored data, sends message
		// type 5, clears notifications and opens the login screen before finishing.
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
						OnClanUtil.sendMessage(mContext,
								5, null, null, null);
						OnClanNotificationManager onClanNotificationManager = new OnClanNotificationManager(
								mContext);
						onClanNotificationManager.clear();
						Intent login = new Intent(mContext, LoginActivity.class);
						startActivity(login);
						finish();
					} else {
						Toast.makeText(mContext,
								response.getString("message"),
								Toast.LENGTH_SHORT).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT)
							.show();
					finish();
				}
			}
		};
	}

	/**
	 * Runs on the calling thread. It clears all preferences, including the stored access token and
	 * userId read elsewhere in this class, then the DAO data and the cache folder named by
	 * formatting CACHED_FOLDER with the package name.
	 */
	private void deleteAllCacheAsync() {
		Prefs.with(mContext).clear();
		DaoManager.getInstance(mContext).clearAll();
		StorageUtil.deleteDirectory(new File(String.format(
				StorageUtil.CACHED_FOLDER, mContext.getPackageName())));
	}

	private Response.ErrorListener logoutError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				progressDialog.dismiss();
				Toast.makeText(mContext, R.string.connect_error,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		};
	}

	/**
	 * Applies the button margins again for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		configChanged(config.orientation);
	}

	/**
	 * Sets equal left and right button margins by device type and orientation. For example,
	 * tablet7 in landscape gets 300dp on each side, and a phone in portrait gets
	 * default_spacing_major. Orientations other than portrait and landscape keep the current
	 * margins but still set the params back on the button.
	 */
	private void configChanged(int orientation) {
		String deviceType = OnClanUtil.detectDeviceType(this);
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (deviceType.equals("tablet10")) {
				params.leftMargin = OnClanUtil.convertDPToPixels(mContext, 180);
				params.rightMargin = OnClanUtil
						.convertDPToPixels(mContext, 180);
			} else if (deviceType.equals("tablet7")) {
				params.leftMargin = OnClanUtil.convertDPToPixels(mContext, 160);
				params.rightMargin = OnClanUtil
						.convertDPToPixels(mContext, 160);
			} else {
				params.leftMargin = (int) getResources().getDimension(
						R.dimen.default_spacing_major);
				params.rightMargin = (int) getResources().getDimension(
						R.dimen.default_spacing_major);
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (deviceType.equals("tablet7")) {
				params.leftMargin = OnClanUtil.convertDPToPixels(mContext, 300);
				params.rightMargin = OnClanUtil
						.convertDPToPixels(mContext, 300);
			} else if (deviceType.equals("tablet10")) {
				params.leftMargin = OnClanUtil.convertDPToPixels(mContext, 340);
				params.rightMargin = OnClanUtil
						.convertDPToPixels(mContext, 340);
			} else {
				params.leftMargin = OnClanUtil.convertDPToPixels(mContext, 160);
				params.rightMargin = OnClanUtil
						.convertDPToPixels(mContext, 160);
			}
		}
		mFab.setLayoutParams(params);
	}

	/**
	 * Cancels requests tagged TAG so their listeners do not run after destruction, and unregisters
	 * the receiver only when one was registered, since unregistering an unknown receiver throws
	 * IllegalArgumentException.
	 */
	@Override
	protected void onDestroy() {
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
		EventBus.getDefault().unregister(this);
		if (pushRegisterd) {
			unregisterReceiver(svcReceiver);
		}
		super.onDestroy();
	}

}
