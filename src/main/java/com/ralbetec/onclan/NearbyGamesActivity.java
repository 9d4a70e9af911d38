/*
 * Lets the nearby-people screen show games. The parent's onCreate calls these overrides to get the
 * title and empty text, to build a GamesNearbyAdapter over the games list, to request nearby games
 * for the location, and to fill that list from the answer.
 */
package com.ralbetec.onclan;

import android.location.Location;
import android.support.v4.view.PagerAdapter;

import com.android.volley.Response;
import com.ralbetec.onclan.adapter.GamesNearbyAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.network.NetworkOperator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The games followed by people near the device's last known place, one page each. */
public class NearbyGamesActivity extends NearbyPeopleActivity {

	/**
	 * The adapter from createAdapter holds this same list, so games added here show after the
	 * parent calls notifyDataSetChanged.
	 */
	private List<Game> games = new ArrayList<Game>();

	@Override
	protected int getTitleRes() {
		return R.string.nearby_games;
	}

	@Override
	protected int getEmptyRes() {
		return R.string.no_games_nearby;
	}

	@Override
	protected PagerAdapter createAdapter() {
		return new GamesNearbyAdapter(this, games);
	}

	@Override
	protected void loadNearby(Location location, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		NetworkOperator.getInstance().init(this).getNearbyGames(TAG, location.getLatitude(), location.getLongitude(),
				listener, errorListener);
	}

	@Override
	protected boolean addNearby(JSONObject response) {
		games.addAll(JsonUtil.parseNearbyGames(response));
		// The result looks at the whole list, not only this answer; false makes the parent show
		// getEmptyRes.
		return !games.isEmpty();
	}
}
