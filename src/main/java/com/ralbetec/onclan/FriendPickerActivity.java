/*
 * Lets the user pick friends or clan members from a grid and hands the picks back as the activity
 * result. onCreate reads the launch extras, then fills the shared friendList either from the local
 * database, converted on a background task, or from paged network calls whose cursor field carries
 * the next page token; the scroll listener calls onLoadMore for further pages. Taps toggle each
 * Buddie's checked flag and keep pickedFriends and the picked-names label in step, while viewMode
 * records whether the grid shows all entries, only the picks, or search results. Each switch
 * between these installs a new adapter over the matching list. For SDK launches the access token
 * and signed-in account are checked first, and a mismatched account can be logged out, which wipes
 * stored data and opens the login screen.
 */
package com.ralbetec.onclan;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.ralbetec.onclan.dao.Friend;
import com.ralbetec.onclan.mqtt.OnClanNotificationManager;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.CheckableLayout;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.rey.material.widget.ProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid taps, scroll paging and clicks on the picked-names label all route to this activity through
 * the three interfaces it implements.
 */
public class FriendPickerActivity extends ActionBarActivity
		implements AdapterView.OnItemClickListener, EndlessScrollListener.LoadMoreListener, View.OnClickListener {

	private static final String TAG = FriendPickerActivity.class.getSimpleName();
	/**
	 * Backing list for the "all" view. Pages and database reads append to it, and its entries'
	 * checked flags are changed in place, so every adapter built over it sees the same state.
	 */
	private List<Buddie> friendList = new ArrayList<Buddie>();
	private FriendPickerAdapter adapter;
	private NetworkOperator networkOperator;
	private GridView gridView;
	private Context context;
	private ProgressView loading;
	/**
	 * Paging token sent with each request. It starts empty for the first page and is replaced by
	 * the "cursor" value of each successful response, even when that page is empty.
	 */
	private String cursor = "";
	/**
	 * Current selection, replaced in onCreate by the "picked" extra when present. It also backs
	 * the adapter in VIEW_MODE_PICKED, so removing from it shrinks that grid directly.
	 */
	private ArrayList<Buddie> pickedFriends = new ArrayList<Buddie>();
	private String clanId;
	private boolean isFromClan;
	private boolean isFromSDK;
	private EditText inputSearch;
	private TextView textPicked;
	private InputMethodManager imm;
	private DaoManager daoManager;
	private ProgressDialog progressDialog;
	private String stickerId;
	/**
	 * When true, a new pick clears all others so at most one stays selected. Only the non-SDK
	 * launch path sets it.
	 */
	private boolean notMultiPick;
	/**
	 * Results for the current search keyword. Each text change clears it and searchBuddiesSuccess
	 * fills it.
	 */
	private ArrayList<Buddie> searchFriends = new ArrayList<Buddie>();
	private static final int VIEW_MODE_ALL = 0;
	private static final int VIEW_MODE_PICKED = 1;
	private static final int VIEW_MODE_SEARCH = 2;
	/**
	 * Tells onItemClick which list the tapped position indexes and decides what the picked-label
	 * and search buttons switch to.
	 */
	private int viewMode = VIEW_MODE_ALL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), "FriendPicker");
		setContentView(R.layout.activity_friend_picker);
		// Must run before anything writes to textPicked or inputSearch, because this call is where
		// those fields are assigned.
		inflateDoneDiscardBar();
		context = this;

		initDao();

		Bundle data = getIntent().getExtras();
		// getParcelableArrayList returns null when the key is absent, hence the empty-list
		// fallback below.
		pickedFriends = data.getParcelableArrayList("picked");
		if (pickedFriends == null)
			pickedFriends = new ArrayList<Buddie>();
		isFromClan = data.getBoolean("fromClan", false);
		isFromSDK = data.getBoolean("fromSDK", false);
		stickerId = data.getString("stickerId");

		getSupportActionBar().setDisplayShowHomeEnabled(false);

		loading = (ProgressView) findViewById(R.id.loading);

		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		gridView = (GridView) findViewById(R.id.list_friend);
		adapter = new FriendPickerAdapter(this, R.layout.friend_picker_item, friendList);
		gridView.setAdapter(adapter);

		networkOperator = NetworkOperator.getInstance().init(this);

		gridView.setOnItemClickListener(this);
		// The listener calls onLoadMore as the grid nears its end, which fetches the next page
		// with the stored cursor.
		gridView.setOnScrollListener(new EndlessScrollListener(this, 4, null));
		// Multiple choice mode makes gridView.isItemChecked track a per-position state, which
		// onItemClick copies onto the CheckableLayout.
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

		if (isFromSDK) {
			int status = OnClanUtil.checkAccessTokenStatus(context);
			if (status == AccessTokenStatus.EXPIRED.ordinal()) {
				// access token expired
				new MaterialDialog.Builder(context)
						.title(R.string.notice)
						.content(R.string.login_first)
						.positiveText(R.string.login)
						.negativeText(R.string.cancel)
						.cancelable(false)
						.callback(new MaterialDialog.ButtonCallback() {
							@Override
							public void onPositive(MaterialDialog dialog) {
								dialog.dismiss();
								Intent login = new Intent(context, LoginActivity.class);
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
				// TextUtils.equals treats two nulls as equal, but a missing meId (null) differs
				// from the stored default "", so that case also shows the account dialog.
				String sdkUserId = getIntent().getData().getQueryParameter("meId");
				// the SDK caller is signed in with a different account: offer to log out
				if (!TextUtils.equals(sdkUserId, Prefs.with(context).getString("userId", "")))
					new MaterialDialog.Builder(context)
							.title(R.string.notice)
							.content(R.string.diff_account)
							.cancelable(false)
							.positiveText(R.string.login)
							.negativeText(R.string.cancel)
							.callback(new MaterialDialog.ButtonCallback() {
								@Override
								public void onPositive(MaterialDialog dialog) {
									dialog.dismiss();
									progressDialog = new ProgressDialog(context);
									progressDialog.setMessage(getString(R.string.logging_out));
									progressDialog.setCancelable(false);
									progressDialog.setCanceledOnTouchOutside(false);
									progressDialog.show();
									// Both logout listeners dismiss the progressDialog created
									// just above, so it must exist before this request is sent.
									networkOperator.logout(TAG, logoutSuccess(), logoutError());
								}

								@Override
								public void onNegative(MaterialDialog dialog) {
									dialog.dismiss();
									finish();
								}
							})
							.show();
				else
					getFriends();
			}
		} else {
			if (isFromClan) {
				clanId = data.getString("clanId");
				getClanMembers();
			} else
				getFriends();
			// A missing key yields false from getBoolean; the SDK path never reaches this and
			// keeps the field's default of false.
			try {
				notMultiPick = data.getBoolean("notMultiPick");
			} catch (Exception e) {
				notMultiPick = false;
			}
		}
	}

	private void initDao() {
		daoManager = DaoManager.getInstance(context);
	}

	/**
	 * Marks picks as checked by matching display names against loaded entries, not user ids,
	 * setting the flag on both objects. For picks [Ann] and list [Bob, Ann], only the list's Ann
	 * becomes checked. It never unchecks anything, so it is safe to repeat after every page.
	 */
	private void generatePickedFriendsIfNeeded() {
		if (pickedFriends == null)
			return;
		int size = friendList.size();
		if (pickedFriends.size() > 0) {
			for (Buddie b : pickedFriends) {
				for (int i = 0; i < size; i++) {
					if (TextUtils.equals(b.getName(), friendList.get(i).getName())) {
						b.setChecked(true);
						friendList.get(i).setChecked(true);
					}
				}
			}
			// TextUtils.join uses each Buddie's toString for the label text.
			textPicked.setText(TextUtils.join(", ", pickedFriends));
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * If the database holds any friends, they are shown; otherwise a page of 20 is requested with
	 * the current cursor. onLoadMore also lands here, so with a non-empty database each load-more
	 * rereads it, and showFriendFromDB's contains check keeps repeats out.
	 */
	private void getFriends() {
		final List<Friend> friends = daoManager.getAllFriends();
		if (friends == null || friends.size() == 0)
			networkOperator.getBuddies(TAG, 20, cursor, getBuddiesSuccess(), getBuddiesError());
		else
			showFriendFromDB(friends);
	}

	private void showFriendFromDB(final List<Friend> friends) {
		// The grid is shown at once and fills when the background conversion finishes.
		loading.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);

		// convert friend entity to buddie model
		final List<Buddie> converted = new ArrayList<Buddie>();
		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// Only avatar, display name and user id are copied; converted is read only after
				// onSuccess, once this loop has completed.
				for (Friend friend : friends) {
					Buddie buddie = new Buddie();
					buddie.setAvatar(friend.getAvatar());
					buddie.setName(friend.getDisplayName());
					buddie.setUserId(friend.getUserId());
					converted.add(buddie);
				}
				return null;
			}
		}).onSuccess(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				// Runs on the UI thread because the adapter and picked label must only be touched
				// there after the background conversion.
				// Pages and repeated DB reads append to the same list, so an entry equal to
				// one already present is not added again.
				for (Buddie buddie : converted) {
					if (!friendList.contains(buddie))
						friendList.add(buddie);
				}
				adapter.notifyDataSetChanged();
				generatePickedFriendsIfNeeded();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	private void getClanMembers() {
		// Clan pages share the buddies error listener, so failures look the same to the user.
		networkOperator.getClanMembers(TAG, clanId, cursor, getClanMembersSuccess(), getBuddiesError());
	}

	private Response.Listener<JSONObject> getClanMembersSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					// Both status true and errorCode 0 count as success. A missing key throws
					// JSONException, which is only logged, leaving the spinner and grid as they
					// were.
					int errorCode = response.getInt("errorCode");
					boolean status = response.getBoolean("status");
					if (status && errorCode == 0) {
						loading.setVisibility(View.GONE);
						gridView.setVisibility(View.VISIBLE);
						JSONObject data = response.getJSONObject("data");
						cursor = data.getString("cursor");
						List<Buddie> buddieList = JsonUtil.parseClanMembers(response);
						if (buddieList.size() != 0) {
							// Unlike the database path, network pages are appended without a
							// contains check.
							for (Buddie buddie : buddieList)
								friendList.add(buddie);
							adapter.notifyDataSetChanged();
							generatePickedFriendsIfNeeded();
						}
					} else {
						SnackBarManager.showMultiLine(FriendPickerActivity.this, R.string.connect_error);
						loading.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.Listener<JSONObject> getBuddiesSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					// Same success rule and JSON handling as the clan-member listener, but parsed
					// with parseBuddies.
					int errorCode = response.getInt("errorCode");
					boolean status = response.getBoolean("status");
					if (status && errorCode == 0) {
						loading.setVisibility(View.GONE);
						gridView.setVisibility(View.VISIBLE);
						JSONObject data = response.getJSONObject("data");
						cursor = data.getString("cursor");
						List<Buddie> buddieList = JsonUtil.parseBuddies(response);
						if (buddieList.size() != 0) {
							for (Buddie buddie : buddieList)
								friendList.add(buddie);
							adapter.notifyDataSetChanged();
							generatePickedFriendsIfNeeded();
						}
					} else {
						SnackBarManager.showMultiLine(FriendPickerActivity.this, R.string.connect_error);
						loading.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Shared by the buddy and clan-member requests. It hides the spinner but leaves the grid
	 * visibility unchanged.
	 */
	private Response.ErrorListener getBuddiesError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				SnackBarManager.showMultiLine(FriendPickerActivity.this, R.string.connect_error);
				loading.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * Toggles on the Buddie's own checked flag, not on the grid's check state. With notMultiPick,
	 * tapping unchecked Ann unchecks every friendList entry, empties pickedFriends and then adds
	 * Ann, leaving one pick.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Buddie buddie = (Buddie) parent.getItemAtPosition(pos);
		((CheckableLayout) view).setChecked(gridView.isItemChecked(pos));
		ImageView checkBox = (ImageView) view.findViewById(R.id.ic_done);
		if (buddie.isChecked()) {
			checkBox.setVisibility(View.GONE);
			// The tapped entry may come from pickedFriends or searchFriends and need not be in
			// friendList, so indexOf can return -1.
			int index = friendList.indexOf(buddie);
			if (index >= 0) {
				friendList.get(index).setChecked(false);
			}
			pickedFriends.remove(buddie);
			if (viewMode == VIEW_MODE_SEARCH) {
				// In search mode the grid is backed by searchFriends, so pos indexes that list as
				// well.
				searchFriends.get(pos).setChecked(false);
			}
		} else {
			checkBox.setVisibility(View.VISIBLE);
			int index = friendList.indexOf(buddie);
			if (notMultiPick)
				clearAllSelected();
			if (index >= 0) {
				friendList.get(index).setChecked(true);
			}
			if (notMultiPick)
				pickedFriends.clear();
			pickedFriends.add(buddie);
			if (viewMode == VIEW_MODE_SEARCH) {
				searchFriends.get(pos).setChecked(true);
			}
		}
		textPicked.setText(TextUtils.join(", ", pickedFriends));
		// Once the last pick is removed while only picks are shown, the grid would be empty, so it
		// returns to the full list.
		if (viewMode == VIEW_MODE_PICKED && pickedFriends.size() == 0) {
			viewMode = VIEW_MODE_ALL;
			adapter = new FriendPickerAdapter(this, R.layout.friend_picker_item, friendList);
			gridView.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only friendList entries are unchecked; objects held only in searchFriends keep their flags.
	 */
	private void clearAllSelected() {
		for (Buddie buddie : friendList) {
			buddie.setChecked(false);
		}
	}

	@Override
	public void onLoadMore() {
		if (isFromClan)
			getClanMembers();
		else
			getFriends();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.text_selected:
				if (pickedFriends.size() != 0) {
					if (viewMode == VIEW_MODE_ALL) {
						// This adapter is backed by pickedFriends itself, so onItemClick's
						// removals show up after notifyDataSetChanged.
						adapter = new FriendPickerAdapter(this, R.layout.friend_picker_item, pickedFriends);
						viewMode = VIEW_MODE_PICKED;
					} else {
						adapter = new FriendPickerAdapter(this, R.layout.friend_picker_item, friendList);
						viewMode = VIEW_MODE_ALL;
					}
					gridView.setAdapter(adapter);
				}
				break;
		}
	}

	/**
	 * ArrayAdapter keeps a reference to the given list, so items added to that list outside the
	 * adapter appear after notifyDataSetChanged.
	 */
	private class FriendPickerAdapter extends ArrayAdapter<Buddie> {

		private LayoutInflater layoutInflater;

		public FriendPickerAdapter(Context context, int resource, List<Buddie> objects) {
			super(context, resource, objects);
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// New rows cache their child views in a ViewHolder stored as the tag; recycled rows
			// reuse it instead of calling findViewById again.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.friend_picker_item, null);
				holder = new ViewHolder();
				holder.avatar = (PicassoImageView) convertView.findViewById(R.id.avatar);
				holder.name = (TextView) convertView.findViewById(R.id.text_user_name);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.ic_done);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Buddie buddie = getItem(position);

			// The avatar is requested as a circle, with the btn_record_size dimension for both
			// width and height.
			holder.avatar.setImageNetwork(
					buddie.getAvatar(),
					buddie.getName(),
					(int) getResources().getDimension(R.dimen.btn_record_size),
					(int) getResources().getDimension(R.dimen.btn_record_size),
					PicassoImageView.ImageShaped.CIRCLE);
			holder.name.setText(buddie.getName());

			// Both branches set visibility because recycled rows may still show a previous item's
			// state.
			if (buddie.isChecked())
				holder.checkBox.setVisibility(View.VISIBLE);
			else
				holder.checkBox.setVisibility(View.GONE);

			return convertView;
		}

		private class ViewHolder {
			PicassoImageView avatar;
			TextView name;
			ImageView checkBox;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Finishing here without setResult leaves the caller with RESULT_CANCELED.
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void inflateDoneDiscardBar() {
		LayoutInflater inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.actionbar_friend_picker, null);
		inputSearch = (EditText) v.findViewById(R.id.input_search);
		textPicked = (TextView) v.findViewById(R.id.text_selected);
		textPicked.setOnClickListener(this);
		// done
		v.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				Bundle bundle = new Bundle();
				// SDK callers receive only user ids under "friends"; other callers get the Buddie
				// objects under "picked", the same key onCreate reads.
				if (isFromSDK) {
					ArrayList<String> pickedIds = new ArrayList<String>();
					for (Buddie buddie : pickedFriends) {
						pickedIds.add(buddie.getUserId());
					}
					bundle.putStringArrayList("friends", pickedIds);
				} else
					bundle.putParcelableArrayList("picked", pickedFriends);
				// the sticker shop's gift reads the pack it passed in back from the result
				bundle.putString("stickerId", stickerId);
				data.putExtras(bundle);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		// search
		v.findViewById(R.id.actionbar_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between the search field and the picked label. Either way the grid is
				// reset to the full list in VIEW_MODE_ALL.
				if (inputSearch.getVisibility() == View.VISIBLE) {
					textPicked.setVisibility(View.VISIBLE);
					inputSearch.setText("");
					inputSearch.setVisibility(View.GONE);
					imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				} else {
					textPicked.setVisibility(View.GONE);
					inputSearch.setVisibility(View.VISIBLE);
					inputSearch.requestFocus();
					imm.showSoftInput(inputSearch, InputMethodManager.SHOW_IMPLICIT);
				}

				adapter = new FriendPickerAdapter(context, R.layout.friend_picker_item, friendList);
				viewMode = VIEW_MODE_ALL;
				gridView.setAdapter(adapter);
			}
		});

		inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable keyword) {
				// Runs on every edit. Results are cleared first, and the earlier request tagged
				// "SearchBuddie" is cancelled before a new one is sent for the current keyword.
				searchFriends.clear();
				if (keyword.toString().length() > 0) {
					viewMode = VIEW_MODE_SEARCH;
					OnClanApplication.getInstance().cancelPendingRequests("SearchBuddie");
					networkOperator.searchBuddies("SearchBuddie",
							keyword.toString(),
							searchBuddiesSuccess(),
							searchBuddiesError());
					// The adapter is installed at once over the now-empty searchFriends; results
					// appear when the response appends to that list.
					adapter = new FriendPickerAdapter(context, R.layout.friend_picker_item, searchFriends);
					gridView.setAdapter(adapter);
				} else {
					// An emptied field returns to the full list.
					adapter = new FriendPickerAdapter(context, R.layout.friend_picker_item, friendList);
					viewMode = VIEW_MODE_ALL;
					gridView.setAdapter(adapter);
				}
			}
		});

		ActionBar actionBar = getSupportActionBar();
		// The mask limits the change to custom, title and home; only custom stays on, so the
		// custom view replaces the title and home icon.
		actionBar.setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Appends results to searchFriends and refreshes whatever adapter is current. An empty result
	 * keeps the empty grid and shows a no-result message.
	 */
	private Response.Listener<JSONObject> searchBuddiesSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					int errorCode = response.getInt("errorCode");
					boolean status = response.getBoolean("status");
					if (status && errorCode == 0) {
						List<Buddie> searchedBuddieList = JsonUtil.parseSearchBuddies(response);
						if (searchedBuddieList.size() > 0) {
							for (Buddie buddie : searchedBuddieList)
								searchFriends.add(buddie);
							adapter.notifyDataSetChanged();
						} else {
							SnackBarManager.showMultiLine(FriendPickerActivity.this, R.string.no_result_found);
						}
					} else {
						SnackBarManager.showMultiLine(FriendPickerActivity.this, R.string.connect_error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener searchBuddiesError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				SnackBarManager.showMultiLine(FriendPickerActivity.this, R.string.connect_error);
				// On a failed search the grid falls back to the full list.
				adapter = new FriendPickerAdapter(context, R.layout.friend_picker_item, friendList);
				viewMode = VIEW_MODE_ALL;
				gridView.setAdapter(adapter);
			}
		};
	}

	/**
	 * On success, wipes local data, sends message code 5 and clears notifications before opening
	 * login; a server refusal shows its message. Every branch finishes this activity.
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

						OnClanUtil.sendMessage(context, 5, null, null, null);
						new OnClanNotificationManager(context).clear();
						// quay ve man hinh dang nhap
						Intent login = new Intent(context, LoginActivity.class);
						startActivity(login);
						finish();
					} else {
						Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		};
	}

	/**
	 * Runs on the calling thread. It clears preferences, the database, and the cached folder whose
	 * path is formatted with the package name.
	 */
	private void deleteAllCacheAsync() {
		Prefs.with(context).clear();
		DaoManager.getInstance(context).clearAll();
		StorageUtil.deleteDirectory(new File(String.format(StorageUtil.CACHED_FOLDER, context.getPackageName())));
	}

	private Response.ErrorListener logoutError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				progressDialog.dismiss();
				Toast.makeText(context, R.string.connect_error, Toast.LENGTH_SHORT).show();
				finish();
			}
		};
	}

	@Override
	protected void onStop() {
		// Cancels pending requests tagged TAG, which covers paging, clan-member and logout calls
		// but not those tagged "SearchBuddie".
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
		super.onStop();
	}
}
