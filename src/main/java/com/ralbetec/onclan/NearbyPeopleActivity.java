/*
 * Shows what lies near the device's last known location on a ViewPager. onCreate sets up the
 * toolbar, builds the adapter through createAdapter and, when a location exists, asks the server
 * through loadNearby. An answer whose status and errorCode pass goes to addNearby, which fills the
 * adapter's list. Every failure path ends in showEmpty, which hides the spinner and shows a
 * message. getTitleRes, getEmptyRes, createAdapter, loadNearby and addNearby are the hooks a
 * subclass overrides, as NearbyGamesActivity does.
 */
package com.ralbetec.onclan;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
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

/** The people near the device's last known place, one page each (NearbyGamesActivity: their games). */
public class NearbyPeopleActivity extends BaseActivity {

	/**
	 * getClass() gives the runtime class, so a subclass tags its requests and log lines with its
	 * own name; onDestroy cancels by this same tag.
	 */
	protected final String TAG = getClass().getSimpleName();
	private ProgressView loading;
	private TextView textEmpty;
	private PagerAdapter adapter;
	/**
	 * Shared with the PeopleNearbyAdapter from createAdapter; addNearby appends to it.
	 */
	private List<User> users = new ArrayList<User>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
		setContentView(R.layout.activity_nearby);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setTitle(getTitleRes());
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		loading = (ProgressView) findViewById(R.id.loading);
		textEmpty = (TextView) findViewById(R.id.text_empty);
		// The adapter must exist before the request starts, because the response callback calls
		// notifyDataSetChanged on it.
		adapter = createAdapter();
		((ViewPager) findViewById(R.id.pager)).setAdapter(adapter);

		Location location = OnClanUtil.getLastLocation(this);
		// Without any last known location no request is sent, and the screen only shows the
		// unavailable message.
		if (location == null) {
			showEmpty(R.string.location_unavailable);
			return;
		}
		loadNearby(location, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.v(TAG, response.toString());
						try {
							// Both checks must pass: status true and errorCode 0. Otherwise the
							// server's own message is shown. A missing key throws JSONException
							// and ends in the connect-error text instead.
							if (response.getBoolean("status") && response.getInt("errorCode") == 0) {
								boolean found = addNearby(response);
								// Notify first, so the pager shows whatever addNearby added, then
								// decide between the pages and the empty text.
								adapter.notifyDataSetChanged();
								loading.setVisibility(View.GONE);
								if (!found) {
									showEmpty(getEmptyRes());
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

	protected int getTitleRes() {
		return R.string.nearby_people;
	}

	protected int getEmptyRes() {
		return R.string.no_people_nearby;
	}

	protected PagerAdapter createAdapter() {
		return new PeopleNearbyAdapter(this, users);
	}

	protected void loadNearby(Location location, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		NetworkOperator.getInstance().init(this).getNearbyPeople(TAG, location.getLatitude(), location.getLongitude(),
				listener, errorListener);
	}

	/** Adds the answer's people; false when there are none. */
	protected boolean addNearby(JSONObject response) {
		users.addAll(JsonUtil.parseNearbyFriends(response));
		return !users.isEmpty();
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
		// Cancels this screen's requests through the shared queue, so no callback reaches views of
		// a destroyed activity.
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
	}
}
