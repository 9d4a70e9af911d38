/*
 * Shows a user's profile list. Its first row is the user from the arguments, followed by optional
 * rows summarising who the user follows and who follows them. init starts the followings request,
 * and both its success and failure listeners then request followers, so the two calls run one
 * after the other. Each successful reply with at least one user adds a Followings or Followers row
 * to the list the adapter shares. Each row carries the reported total and the userId.
 * initVariables must run before init, since the requests read userId and networkOperator.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.UserInfoAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class UserInfoFragment extends ScrollTabHolderFragment{
	public static final String TAG = UserInfoFragment.class.getSimpleName();
	
	/**
	 * Rows shared with the adapter: the User first, then Followings and Followers rows as replies
	 * arrive, mixed in one List<Object>.
	 */
	private List<Object> infos = new ArrayList<>();
	private UserInfoAdapter adapter;
	private User user;
	private NetworkOperator networkOperator;
	private String userId;
	
	/**
	 * Ensures that only one followings-then-followers chain starts.
	 */
	private boolean inited = false;
	
	public static UserInfoFragment newInstance(Bundle bundle){
		UserInfoFragment infoFragment = new UserInfoFragment();
		infoFragment.setArguments(bundle);
		return infoFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);
		
		SuperbRecyclerView superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);
		
		superbRecyclerView.setProgressViewDistance(OnClanUtil.convertDPToPixels(mContext, 280));
		superbRecyclerView.setIsFabMenu(false);
		superbRecyclerView.setDisplayFab(false);
		
		ObservableRecyclerView recyclerView = superbRecyclerView.getRecyclerView();
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		recyclerView.setHasFixedSize(false);
		
		// initVariables() must already have set user, otherwise row 0 is null. It is added before
		// the adapter first exists and kept across view recreation, so it is always the first row.
		if(infos.isEmpty())
			infos.add(user);

		adapter = new UserInfoAdapter(infos);
		// Attached at once, because the user row exists before any network reply.
		superbRecyclerView.setAdapter(adapter);
		
		superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if(mScrollTabHolder != null)
					mScrollTabHolder.onScrollRecyclerView(recyclerView, 4);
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
		// Supplies row 0; userId is read separately and is what the requests use.
		user = getArguments().getParcelable("user");
	}

	@Override
	public void loadData() {
	}
	
	public void init(){
		if(!inited){
			inited = true;
			getFollowings();
		}
	}
	
	private void getFollowings(){
		// Requests the first page only, with an empty cursor; this fragment never asks for further
		// pages.
		networkOperator.getFollowings(TAG, userId, 8, "", getFollowingSuccessListener(), getFollowingsFailListener());
	}
	
	private Response.Listener<JSONObject> getFollowingSuccessListener() {
    	return new Response.Listener<JSONObject>() {
    		
    		@Override
    		public void onResponse(JSONObject response) {
    			Log.d(TAG, response.toString());
    			// Called before parsing, so followers load even when this reply is a failure or
    			// malformed. Followers are requested only from these followings callbacks, so a
    			// Followings row, when added, lands before the Followers row.
    			getFollowers();
    			try{
    				boolean status = response.getBoolean("status");
    				int errorCode = response.getInt("errorCode");
    				if(status && errorCode == 0){
    					JSONObject data = response.getJSONObject("data");
    					// total comes from data while users are parsed from the full response; the
    					// two are stored independently in the row.
    					int total = data.getInt("total");
    					List<User> users = JsonUtil.parseFollowingList(response);
    					// An empty list adds no row, so an empty followings section is never
    					// shown.
    					if(users.size() > 0){
    						Followings followings = new Followings();
    						followings.setUsers(users);
    						followings.setTotal(total);
    						followings.setUserId(userId);
    						infos.add(followings);
    						adapter.notifyDataSetChanged();
    					}
    				}
    			}catch(JSONException ex){
    				ex.printStackTrace();
    			}
    		}
    	};
    }

	private void getFollowers(){
		networkOperator.getFollowers(TAG, userId, 8, "", getFollowerSuccessListener(), getFollowersFailListener());
	}
	
	private Response.Listener<JSONObject> getFollowerSuccessListener() {
    	return new Response.Listener<JSONObject>() {
    		
    		@Override
    		public void onResponse(JSONObject response) {
    			System.err.println("friends " + response.toString());
    			try{
    				boolean status = response.getBoolean("status");
    				int errorCode = response.getInt("errorCode");
    				if(status && errorCode == 0){
    					JSONObject data = response.getJSONObject("data");
    					int total = data.getInt("total");
    					List<User> users = JsonUtil.parseFollowerList(response);
    					// Same rule as followings: no users means no Followers row.
    					if(users.size() > 0){
    						Followers followers = new Followers();
    						followers.setTotal(total);
    						followers.setUsers(users);
    						followers.setUserId(userId);
    						infos.add(followers);
    						adapter.notifyDataSetChanged();
    					}
    				}
    			}catch(JSONException ex){
    				ex.printStackTrace();
    			}
    		}
    	};
    }
	
	private Response.ErrorListener getFollowingsFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	// Failure still moves on to followers, so one failing request does not block the
            	// other row.
            	getFollowers();
                error.printStackTrace();
            }
        };
    }
	
	private Response.ErrorListener getFollowersFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A followers failure only logs; no row is added and nothing retries.
                error.printStackTrace();
            }
        };
    }
	
	/**
	 * Row model for the adapter: the users to preview, the total count, and the userId whose
	 * followers they are.
	 */
	public class Followers{
		private List<User> users;
		private int total;
		private String userId;
		
		public Followers(){}
		
		public List<User> getUsers() {
			return users;
		}
		public void setUsers(List<User> users) {
			this.users = users;
		}
		public int getTotal() {
			return total;
		}
		public void setTotal(int total) {
			this.total = total;
		}
		public String getUserId() {
			return userId;
		}
		public void setUserId(String userId) {
			this.userId = userId;
		}
	}
	
	/**
	 * Same fields as Followers but a distinct class, so a row's kind is known from its type.
	 */
	public class Followings{
		private List<User> users;
		private int total;
		private String userId;
		
		public Followings(){}
		
		public List<User> getUsers() {
			return users;
		}
		public void setUsers(List<User> users) {
			this.users = users;
		}
		public int getTotal() {
			return total;
		}
		public void setTotal(int total) {
			this.total = total;
		}
		public String getUserId() {
			return userId;
		}
		public void setUserId(String userId) {
			this.userId = userId;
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
