package com.ralbetec.onclan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.adapter.SuggestFriendAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Find friends: Facebook friends, people nearby, and the suggested users page by page. */
public class FindFriendsActivity extends BaseActivity implements EndlessScrollListener.LoadMoreListener,
		View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = FindFriendsActivity.class.getSimpleName();
	private NetworkOperator networkOperator;
	private ProgressView loading;
	private SuggestFriendAdapter adapter;
	private List<User> users = new ArrayList<User>();
	private String cursor = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
		setContentView(R.layout.activity_find_friends);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setTitle(R.string.find_friends);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		networkOperator = NetworkOperator.getInstance().init(this);
		loading = (ProgressView) findViewById(R.id.loading);
		findViewById(R.id.btn_facebook).setOnClickListener(this);
		findViewById(R.id.btn_nearby).setOnClickListener(this);

		adapter = new SuggestFriendAdapter(this, R.layout.friend_item_row, users, TAG);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new EndlessScrollListener(this, 2, null));
		listView.setOnItemClickListener(this);
		onLoadMore();
	}

	@Override
	public void onLoadMore() {
		networkOperator.getSuggestFriend(TAG, cursor, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.v(TAG, response.toString());
				loading.setVisibility(View.GONE);
				try {
					if (response.getBoolean("status") && response.getInt("errorCode") == 0) {
						cursor = response.getJSONObject("data").getString("cursor");
						users.addAll(JsonUtil.parseSuggestFriends(response));
						adapter.notifyDataSetChanged();
					} else {
						SnackBarManager.showMultiLine(FindFriendsActivity.this, response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				loading.setVisibility(View.GONE);
				SnackBarManager.showMultiLine(FindFriendsActivity.this, R.string.connect_error);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_facebook:
				startActivity(new Intent(mContext, FindFacebookFriendsActivity.class));
				break;
			case R.id.btn_nearby:
				startActivity(new Intent(mContext, NearbyPeopleActivity.class));
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		User user = (User) parent.getItemAtPosition(position);
		OnClanObjectClick.toUserWall(mContext, user.getUserId(), user.getDisplayName(), "");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
	}
}
