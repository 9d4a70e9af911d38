/*
 * Shows the clans of the user named in the fragment arguments as a paged, pull-to-refresh list.
 * Each page is fetched through NetworkOperator with the current cursor. The success listener
 * appends the parsed clans to the list the adapter shares, moves the cursor forward, and attaches
 * the adapter on the first non-empty page. Refresh resets the cursor and clears the adapter. The
 * more listener keeps the cursor and sets isLoadMore, so an empty page is handled differently from
 * an empty first load. initVariables must run before init, because the request reads
 * networkOperator and userId.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.res.Configuration;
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
import com.ralbetec.onclan.adapter.GameClansAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class UserClansFragment extends ScrollTabHolderFragment{
	public static final String TAG = UserClansFragment.class.getSimpleName();
	
	private GameClansAdapter adapter;
	private SuperbRecyclerView superbRecyclerView;
	private ObservableRecyclerView recyclerView; 	
	/**
	 * Backing list handed to the adapter; clans from each accepted page are appended here in
	 * arrival order.
	 */
	private List<Object> clans = new ArrayList<>();
	/**
	 * Paging cursor sent with each request. An empty string asks for the first page, and the
	 * cursor advances only when a page returns at least one clan.
	 */
	private String cursor = "";
	private String userId;
	/**
	 * Stays false until the first non-empty page, so the list widget gets its adapter only once
	 * there is something to show; later pages just notify the adapter.
	 */
	private boolean isAdapterSetted = false;
	/**
	 * True while the latest request came from the more listener; an empty reply then shows no
	 * dialog.
	 */
	private boolean isLoadMore = false;
	private NetworkOperator networkOperator;
	
	/**
	 * followed and followedMe are read from the arguments only when isMe is false; for the user's
	 * own profile both stay false, so the no-clan dialog cannot appear.
	 */
	private boolean followed;
	private boolean followedMe;
	
	/**
	 * Guards init so that repeated calls start only one first load.
	 */
	private boolean inited = false;
	
	public static UserClansFragment newInstance(Bundle bundle){
		UserClansFragment clansFragment = new UserClansFragment();
		clansFragment.setArguments(bundle);
		return clansFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);
		
		superbRecyclerView = ((SuperbRecyclerView) mParent.findViewById(R.id.recycler_view));
		superbRecyclerView.setProgressViewDistance(OnClanUtil.convertDPToPixels(mContext, 280));
		superbRecyclerView.setIsFabMenu(false);
		superbRecyclerView.setDisplayFab(false);
		recyclerView = superbRecyclerView.getRecyclerView();
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		recyclerView.setHasFixedSize(false);
		
		adapter = new GameClansAdapter(clans);
		superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1, R.color.gplus_color_2, R.color.gplus_color_3, R.color.gplus_color_4);
		superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Restarts from the first page, and clears isLoadMore so the reply is treated as a
				// first load.
				cursor = "";
				isLoadMore = false;
				adapter.clear();
				getUserClans();
			}
		});
		superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
			
			@Override
			public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
				// Keeps the current cursor, so the next page is appended after what is already
				// listed.
				isLoadMore = true;
				getUserClans();
			}
		}, 4);
		
		superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Forwards each scroll with 2 as the page position argument to the tab holder,
				// when one is set.
				if(mScrollTabHolder != null)
					mScrollTabHolder.onScrollRecyclerView(recyclerView, 2);
			}
		});
		
		// Must run after the recyclerView field is assigned, because configChanged sets its
		// padding directly.
		configChanged(getResources().getConfiguration().orientation);
		
		return mParent;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered here and unregistered in onDetach, so bus events reach the fragment only
		// while it is attached.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void initVariables() {
		networkOperator = NetworkOperator.getInstance().init(mContext);
		// getArguments is dereferenced directly, so the fragment expects to be built through
		// newInstance with a non-null bundle.
		userId = getArguments().getString("userId");
		
		boolean isMe = getArguments().getBoolean("isMe");
		if(!isMe){
			followed = getArguments().getBoolean("followed");
			followedMe = getArguments().getBoolean("followedMe");
		}
	}

	@Override
	public void loadData() {
	}
	
	public void init(){
		// Only the first call fetches page one; after that, retries come only from the snackbar
		// actions.
		if(!inited){
			inited = true;
			getUserClans();
		}
	}
	
	private void getUserClans() {
		// Fresh listeners are built per call, so a reply is handled with whatever cursor and
		// isLoadMore hold when it arrives.
		networkOperator.getUserClans(TAG, userId, cursor, getClansSuccessListener(), error());
	}

	private Response.Listener<JSONObject> getClansSuccessListener() {
    	return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.v(TAG, response.toString());
				try{
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					// Success needs both status true and errorCode 0; any other combination goes
					// to the message snackbar.
					if(status && errorCode == 0){
						JSONObject data = response.getJSONObject("data");
						List<Clan> clans = JsonUtil.parseUserClans(data);
						if(clans.size() > 0){
							// Example: an empty page skips this line, so the old cursor stays and
							// a later more request asks for the same position again.
							cursor = data.getString("cursor");
							for(Clan clan: clans){
								UserClansFragment.this.clans.add(clan);
							}
							if(!isAdapterSetted){
								isAdapterSetted = true;
								superbRecyclerView.setAdapter(adapter);
							}else {
								adapter.notifyDataSetChanged();
							}
							
						}else{
							// Example: a friend's profile opened with followed=true and
							// followedMe=true, whose first load returns zero clans, shows the
							// friend_no_clan dialog with invite and cancel actions. A load-more,
							// or either flag false, shows nothing.
							if(!isLoadMore && followed && followedMe){
								Dialog.Builder builder = new SimpleDialog.Builder(){

									@Override
									public void onPositiveActionClicked(DialogFragment fragment) {
										super.onPositiveActionClicked(fragment);
										fragment.dismiss();
									}

									@Override
									public void onNegativeActionClicked(DialogFragment fragment) {
										fragment.dismiss();
										super.onNegativeActionClicked(fragment);
									}
								};
								((SimpleDialog.Builder)builder).title(getString(R.string.friend_no_clan))
								.positiveAction(getString(R.string.invite))
								.negativeAction(getString(R.string.cancel));
								DialogFragment dialogFragment = DialogFragment.newInstance(builder);
								dialogFragment.show(getFragmentManager(), null);
							}
						}
				}else{
					// The server reported failure: its message is shown, and the action repeats
					// the request with the unchanged cursor.
					SnackBarManager.showWithAction(getActivity(), response.getString("message"), new SnackBar.OnActionClickListener() {
						
						@Override
						public void onActionClick(SnackBar sb, int actionId) {
							getUserClans();
						}
					});
				}
			}catch(JSONException ex){
				// A malformed reply is only logged; the list and cursor stay as they were and
				// nothing is shown.
				ex.printStackTrace();
			}
			}
		};
	}
	
	private Response.ErrorListener error() {
    	return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// A transport failure shows connect_error; the action retries with the same cursor
				// and isLoadMore.
				volleyError.printStackTrace();
				SnackBarManager.showWithAction(getActivity(), mContext.getString(R.string.connect_error), new SnackBar.OnActionClickListener() {
					
					@Override
					public void onActionClick(SnackBar sb, int actionId) {
						getUserClans();
					}
				});
			}
		};
	}
	
	@Override
	public void adjustScroll(int scrollHeight) {
	}

	@Override
	public void onScrollRecyclerView(RecyclerView recyclerView, int pagePosition) {}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configChanged(newConfig.orientation);
	}
	
	/**
	 * Sets horizontal padding by orientation and the device type string; top and bottom are
	 * default_spacing_minor in every branch. Example: landscape gives 200dp per side on "tablet7",
	 * 240dp on "tablet10" and 80dp otherwise. Portrait gives 120dp on "tablet10" and
	 * default_spacing_minor all round otherwise. Any other orientation value leaves the padding
	 * unchanged.
	 */
	private void configChanged(int orientation){
		String type = OnClanUtil.detectDeviceType(getActivity());
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
			if(type.equals("tablet10")){
				recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 120), (int) getResources().getDimension(R.dimen.default_spacing_minor), OnClanUtil.convertDPToPixels(mContext, 120), (int) getResources().getDimension(R.dimen.default_spacing_minor));
			}else{
				recyclerView.setPadding((int) getResources().getDimension(R.dimen.default_spacing_minor), (int) getResources().getDimension(R.dimen.default_spacing_minor), (int) getResources().getDimension(R.dimen.default_spacing_minor), (int) getResources().getDimension(R.dimen.default_spacing_minor));
			}
		}else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			if(type.equals("tablet7")){
				recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 200), (int) getResources().getDimension(R.dimen.default_spacing_minor), OnClanUtil.convertDPToPixels(mContext, 200), (int) getResources().getDimension(R.dimen.default_spacing_minor));
			}else if(type.equals("tablet10")){
				recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 240), (int) getResources().getDimension(R.dimen.default_spacing_minor), OnClanUtil.convertDPToPixels(mContext, 240), (int) getResources().getDimension(R.dimen.default_spacing_minor));
			}else{
				recyclerView.setPadding(OnClanUtil.convertDPToPixels(mContext, 80), (int) getResources().getDimension(R.dimen.default_spacing_minor), OnClanUtil.convertDPToPixels(mContext, 80), (int) getResources().getDimension(R.dimen.default_spacing_minor));
			}
		}
	}
	
	@Override
	public void onDetach() {
		// Pairs with the registration in onAttach.
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}
}
