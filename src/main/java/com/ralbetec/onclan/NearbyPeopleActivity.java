package com.ralbetec.onclan;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.adapter.PeopleNearbyAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The people near the device's last known place, one page each. */
public class NearbyPeopleActivity extends BaseActivity {

	private static final String TAG = NearbyPeopleActivity.class.getSimpleName();
	private ProgressView loading;
	private TextView textEmpty;
	private PeopleNearbyAdapter adapter;
	private List<User> users = new ArrayList<User>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
		setContentView(R.layout.activity_nearby);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setTitle(R.string.nearby_people);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		loading = (ProgressView) findViewById(R.id.loading);
		textEmpty = (TextView) findViewById(R.id.text_empty);
		adapter = new PeopleNearbyAdapter(this, users);
		((ViewPager) findViewById(R.id.pager)).setAdapter(adapter);

		Location location = OnClanUtil.getLastLocation(this);
		if (location == null) {
			showEmpty(R.string.location_unavailable);
			return;
		}
		NetworkOperator.getInstance().init(this).getNearbyPeople(TAG, location.getLatitude(), location.getLongitude(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.v(TAG, response.toString());
						try {
							if (response.getBoolean("status") && response.getInt("errorCode") == 0) {
								users.addAll(JsonUtil.parseNearbyFriends(response));
								adapter.notifyDataSetChanged();
								loading.setVisibility(View.GONE);
								if (users.isEmpty()) {
									showEmpty(R.string.no_people_nearby);
								}
							} else {
								showEmpty(response.getString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showEmpty(getString(R.string.connect_error));
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						showEmpty(R.string.connect_error);
					}
				});
	}

	private void showEmpty(int resId) {
		showEmpty(getString(resId));
	}

	private void showEmpty(String text) {
		loading.setVisibility(View.GONE);
		textEmpty.setText(text);
		textEmpty.setVisibility(View.VISIBLE);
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
