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
import com.ralbetec.onclan.adapter.GamesNearbyAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.network.NetworkOperator;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The games followed by people near the device's last known place, one page each. */
public class NearbyGamesActivity extends BaseActivity {

	private static final String TAG = NearbyGamesActivity.class.getSimpleName();
	private ProgressView loading;
	private TextView textEmpty;
	private GamesNearbyAdapter adapter;
	private List<Game> games = new ArrayList<Game>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
		setContentView(R.layout.activity_nearby);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setTitle(R.string.nearby_games);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		loading = (ProgressView) findViewById(R.id.loading);
		textEmpty = (TextView) findViewById(R.id.text_empty);
		adapter = new GamesNearbyAdapter(this, games);
		((ViewPager) findViewById(R.id.pager)).setAdapter(adapter);

		Location location = OnClanUtil.getLastLocation(this);
		if (location == null) {
			showEmpty(R.string.location_unavailable);
			return;
		}
		NetworkOperator.getInstance().init(this).getNearbyGames(TAG, location.getLatitude(), location.getLongitude(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.v(TAG, response.toString());
						try {
							if (response.getBoolean("status") && response.getInt("errorCode") == 0) {
								games.addAll(JsonUtil.parseNearbyGames(response));
								adapter.notifyDataSetChanged();
								loading.setVisibility(View.GONE);
								if (games.isEmpty()) {
									showEmpty(R.string.no_games_nearby);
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
