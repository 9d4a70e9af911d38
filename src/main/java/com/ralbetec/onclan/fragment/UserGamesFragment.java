/*
 * Shows the games of the user from the arguments as a paged, pull-to-refresh list. getUserGames
 * sends the current cursor with a success listener that captures requestGeneration. Replies issued
 * before the latest refresh are dropped; other replies store the returned cursor and append parsed
 * games through showFollowingGames. The adapter is attached after the first accepted reply and
 * notified afterwards. initVariables must run before init, since the request uses networkOperator
 * and userId.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.UserGameAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class UserGamesFragment extends ScrollTabHolderFragment{
	public static final String TAG = UserGamesFragment.class.getSimpleName();
	
	private SuperbRecyclerView superbRecyclerView;
	private UserGameAdapter adapter;
	/**
	 * Backing list shared with the adapter; showFollowingGames appends to it.
	 */
	private List<Object> games = new ArrayList<>();
	/**
	 * An empty string asks for the first page. It is replaced by the server cursor on every
	 * successful reply, even one with no games.
	 */
	private String cursor = "";
	private boolean isAdapterSetted = false;
	private String userId;
	
	private NetworkOperator networkOperator;
	
	private boolean inited = false;
	/**
	 * Counts refreshes; each success listener remembers the value current when its request was
	 * sent.
	 */
	private int requestGeneration = 0;
	
	public static UserGamesFragment newInstance(Bundle bundle){
		UserGamesFragment userGamesFragment = new UserGamesFragment();
		userGamesFragment.setArguments(bundle);
		return userGamesFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);
		
		superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);
		
		superbRecyclerView.setBackgroundColor(getResources().getColor(R.color.white));
		superbRecyclerView.setProgressViewDistance(OnClanUtil.convertDPToPixels(mContext, 280));
		superbRecyclerView.setIsFabMenu(false);
		superbRecyclerView.setDisplayFab(false);
		
		ObservableRecyclerView recyclerView = superbRecyclerView.getRecyclerView();
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		recyclerView.setHasFixedSize(false);
		
		adapter = new UserGameAdapter(games);
		
		superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1, R.color.gplus_color_2, R.color.gplus_color_3, R.color.gplus_color_4);
		superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// No load-more flag here. Resetting the cursor restarts from the first page, and
				// responses to earlier requests are ignored.
				requestGeneration++;
				cursor = "";
				adapter.clear();
				getUserGames();
			}
		});
		superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
			
			@Override
			public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
				// Uses the current cursor, so the next page is appended. It does not change the
				// generation, so its reply is accepted unless a refresh happens first.
				getUserGames();
			}
		}, 4);
		superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if(mScrollTabHolder != null)
					mScrollTabHolder.onScrollRecyclerView(recyclerView, 1);
			}
		});
		
		return mParent;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void initVariables() {
		networkOperator = NetworkOperator.getInstance().init(mContext);
		userId = getArguments().getString("userId");
	}

	@Override
	public void loadData() {
	}
	
	public void init(){
		if(!inited){
			inited = true;
			getUserGames();
		}
	}
	
	private void getUserGames() {
		networkOperator.getUserGames(TAG, userId, cursor, getGameSuccess(), error());
	}

	private Response.Listener<JSONObject> getGameSuccess() {
		// A snapshot taken per request, since getUserGames builds a new listener on each call.
		// Example: a request is sent at generation 0, and the user refreshes, making it 1. When
		// the old reply arrives, 0 != 1, so it is ignored and the cursor is not overwritten.
		final int generation = requestGeneration;
    	return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				if(generation != requestGeneration)
					return;
				try{
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if(status && errorCode == 0){
						JSONObject data = response.getJSONObject("data");
						// Stored before appending, so the next more request continues after this
						// page.
						cursor = data.getString("cursor");
						// Passes the whole response rather than data, because parseFollowingGames
						// takes the response.
						showFollowingGames(response);
				}else{
					// Needs both message and info. If either key is missing, getString throws and
					// only the stack trace is printed.
					SnackBarManager.showWithAction(getActivity(), response.getString("message") + " " + response.getString("info"), new SnackBar.OnActionClickListener() {
						
						@Override
						public void onActionClick(SnackBar sb, int actionId) {
							getUserGames();
						}
					});
				}
			}catch(JSONException ex){
				ex.printStackTrace();
			}
			}
		};
	}
	
	private Response.ErrorListener error() {
    	return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				volleyError.printStackTrace();
				// A transport failure shows connect_error; the action resends with the current
				// cursor.
				SnackBarManager.showWithAction(getActivity(), mContext.getString(R.string.connect_error), new SnackBar.OnActionClickListener() {
					
					@Override
					public void onActionClick(SnackBar sb, int actionId) {
						getUserGames();
					}
				});
			}
		};
	}
	
	private void showFollowingGames(JSONObject response){
		List<Game> games = JsonUtil.parseFollowingGames(response);
		for(Game game: games){
			this.games.add(game);
		}
		// The adapter is attached on the first accepted reply even if that reply held no games.
		if(!isAdapterSetted){
    		isAdapterSetted = true;
    		superbRecyclerView.setAdapter(adapter);
    	}else {
    		adapter.notifyDataSetChanged();
    	}
	}

	@Override
	public void adjustScroll(int scrollHeight) {
	}

	@Override
	public void onScrollRecyclerView(RecyclerView recyclerView, int pagePosition) {}
	
	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}
}
