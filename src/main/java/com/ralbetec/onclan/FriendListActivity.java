/*
 * Lists the followers or followings of a user, or the followers of a game, one server page at a
 * time. Intent extras choose the mode: a userId selects the user endpoints, and type picks
 * followers or followings; without a userId, the gameId endpoint is used. Each call to loadData
 * requests the page after the stored cursor. A successful response saves the next cursor and
 * appends the parsed users to the list behind the adapter. The scroll listener calls onLoadMore
 * for later pages, and each failure shows a snackbar whose action runs loadData again.
 */
package com.ralbetec.onclan;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.adapter.FriendAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.rey.material.widget.ProgressView;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends BaseActivity implements
		EndlessScrollListener.LoadMoreListener {

	private ListView listView;
	private ProgressView progressView;
	private FriendAdapter adapter;
	private NetworkOperator networkOperator;

	private List<User> users = new ArrayList<User>();

	/**
	 * The cursor starts empty for the first page and is replaced by the server's value after each
	 * successful page. The type extra must be present, because equals is called on it in several
	 * places.
	 */
	private String userId, gameId, type, TAG = FriendListActivity.class
			.getSimpleName(), cursor = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);

		// setup toolbar
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(getResources().getColor(
				R.color.action_bar_color));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// time to inflate control
		progressView = (ProgressView) findViewById(R.id.loading);
		listView = (ListView) findViewById(R.id.listView);

		// get type
		userId = this.getIntent().getStringExtra("userId");
		gameId = this.getIntent().getStringExtra("gameId");
		type = this.getIntent().getStringExtra("type");
		// Only the exact value "followers" gets the followers title; any other value, including a
		// missing mode for game lists, shows the followings title.
		if (type.equals("followers")) {
			getSupportActionBar().setTitle(R.string.followers);
		} else {
			getSupportActionBar().setTitle(R.string.followings);
		}

		// set adapter
		adapter = new FriendAdapter(this, R.layout.friend_item_row, users);
		listView.setAdapter(adapter);
		// Registers this activity as the LoadMoreListener, so the next page is fetched through
		// onLoadMore.
		listView.setOnScrollListener(new EndlessScrollListener(this, 2, null));

		// setup network operator
		networkOperator = NetworkOperator.getInstance().init(this);

		// load data
		loadData();
	}

	private void loadData() {
		// A null userId switches to game mode, which sends gameId and no page size; user mode asks
		// for 20 users per page.
		if (userId != null) {
			if (type.equals("followers")) {
				boolean isValid = networkOperator.getFollowers(TAG, userId, 20,
						cursor, success(), error());
				if (!isValid) {
					OnClanUtil.sessionExpired(mContext);
				}
			} else {
				boolean isValid = networkOperator.getFollowings(TAG, userId, 20,
						cursor, success(), error());
				if (!isValid) {
					OnClanUtil.sessionExpired(mContext);
				}
			}
		} else {
			boolean isValid = networkOperator.getGameFollowers(TAG, gameId, cursor, success(),
					error());
			if (!isValid) {
				OnClanUtil.sessionExpired(mContext);
			}
		}
	}

	private Response.Listener<JSONObject> success() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				progressView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						// get cursor
						JSONObject data = response.getJSONObject("data");
						// The next request continues from this cursor, so it must be stored before
						// the users are appended.
						cursor = data.getString("cursor");

						List<User> tmpUsers;
						// In game mode the parser is still chosen by type, so game followers are
						// read with parseFollowerList only when type is "followers".
						if (type.equals("followers")) {
							tmpUsers = JsonUtil.parseFollowerList(response);
						} else {
							tmpUsers = JsonUtil.parseFollowingList(response);
						}
						// Pages accumulate: for example, two successful loads of 20 users each
						// leave 40 rows.
						users.addAll(tmpUsers);
						adapter.notifyDataSetChanged();
					} else {
						// The retry action calls loadData with the cursor unchanged, so the same
						// page is requested again.
						SnackBarManager.showWithAction(FriendListActivity.this,
								response.getString("message"),
								new SnackBar.OnActionClickListener() {

									@Override
									public void onActionClick(SnackBar snackBar,
											int actionId) {
										loadData();
									}
								});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					SnackBarManager.showWithAction(FriendListActivity.this,
							FriendListActivity.this
									.getString(R.string.connect_error),
							new SnackBar.OnActionClickListener() {

								@Override
								public void onActionClick(SnackBar snackBar,
										int actionId) {
									loadData();
								}
							});
				}
			}
		};
	}

	private Response.ErrorListener error() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// A transport failure leaves the cursor and list untouched, and the snackbar
				// action retries the same page.
				volleyError.printStackTrace();
				SnackBarManager.showWithAction(FriendListActivity.this,
						FriendListActivity.this
								.getString(R.string.connect_error),
						new SnackBar.OnActionClickListener() {

							@Override
							public void onActionClick(SnackBar snackBar, int actionId) {
								loadData();
							}
						});
			}
		};
	}

	@Override
	public void onLoadMore() {
		// Each scroll-triggered load uses whatever cursor the last successful response stored.
		loadData();
	}
}
