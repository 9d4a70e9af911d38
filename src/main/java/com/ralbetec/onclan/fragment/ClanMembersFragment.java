/*
 * Shows a clan's members in a paged recycler list, loaded with a cursor. An empty cursor asks for
 * the first page, and each successful page stores the next cursor from the response. Loading
 * starts only when init is called, and only once. Pull to refresh cancels requests tagged with TAG
 * and starts again from an empty cursor, and load-more asks for the page after the stored cursor.
 * Between onAttach and onDetach the fragment is registered on the event bus, so other screens can
 * ask it to redraw or drop a member.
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
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.ClanMemberAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.rey.material.widget.SnackBar;

import java.util.ArrayList;
import java.util.List;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class ClanMembersFragment extends ScrollTabHolderFragment {
	private static final String TAG = ClanMembersFragment.class.getSimpleName();

	private NetworkOperator networkOperator;

	private List<Object> members = new ArrayList<>();
	private ClanMemberAdapter adapter;

	/**
	 * Paging position from the last page. Empty means the next request fetches the first page, and
	 * its reply replaces the listed members.
	 */
	private String cursor = "";

	private boolean inited = false;
	/**
	 * False until the first non-empty page arrives. The adapter is attached to the view only then,
	 * and later pages just notify it.
	 */
	private boolean isAdapterSetted = false;
	private SuperbRecyclerView superbRecyclerView;

	private String userId;
	
	private Alias alias;
	private String role;
	private String clanId;

	public static ClanMembersFragment newInstance(Bundle data) {
		ClanMembersFragment fragment = new ClanMembersFragment();
		fragment.setArguments(data);

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		EventBus.getDefault().register(this);
	}

	@Override
	public void initVariables() {
		networkOperator = NetworkOperator.getInstance().init(mContext);
		
		alias = getArguments().getParcelable("alias");
		
		// Falls back to an empty string when no user id is stored.
		userId = Prefs.with(mContext).getString("userId", "");
		
		clanId = getArguments().getString("clanId");
		role = getArguments().getString("role");
		alias = getArguments().getParcelable("alias");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);
		superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);
		superbRecyclerView.setProgressViewDistance(OnClanUtil.convertDPToPixels(mContext, 280));
		superbRecyclerView.setIsFabMenu(false);
		superbRecyclerView.setDisplayFab(false);
		ObservableRecyclerView recyclerView = superbRecyclerView.getRecyclerView();
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		recyclerView.setHasFixedSize(false);
		adapter = new ClanMemberAdapter(members);
		superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1, R.color.gplus_color_2, R.color.gplus_color_3, R.color.gplus_color_4);
		superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Cancelling first keeps a reply for the old cursor from landing after the reset.
				OnClanApplication.getInstance().cancelPendingRequests(TAG);
				cursor = "";
				getClanMembers();
			}
		});
		superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
			@Override
			public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
				// Requests the page after the stored cursor.
				getClanMembers();
			}
		}, 4);
		superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (mScrollTabHolder != null) {
					// Reports scrolls to the tab holder as page position 1.
					mScrollTabHolder.onScrollRecyclerView(recyclerView, 1);
				}
			}
		});
		
		return mParent;
	}

	/**
	 * Left empty; the first request is made by init instead.
	 */
	@Override
	public void loadData() {

	}

	/**
	 * The inited flag makes repeated calls send only one first request. Refresh and load-more call
	 * getClanMembers directly.
	 */
	public void init() {
		if (!inited) {
			inited = true;
			getClanMembers();
		}
	}

	private void getClanMembers() {
		networkOperator.getClanMembers(TAG, clanId, cursor, success(), fail());
	}

	@Override
	public void onScrollRecyclerView(RecyclerView view, int pagePosition) {
		
	}
	
	@Override
	public void adjustScroll(int scrollHeight) {
		
	}


	private Response.Listener<JSONObject> success() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());

				try {
					int errorCode = response.getInt("errorCode");
					boolean status = response.getBoolean("status");

					if (status && errorCode == 0) {
						List<Buddie> buddieList = JsonUtil.parseClanMembers(response);
						
						// An empty page returns before the cursor or the list changes, so the rows
						// already shown stay.
						if (buddieList.size() == 0) {
							return;
						}
						
						// The first page replaces all but ClanMemberAdapter's placeholder at index 0.
						if (cursor.isEmpty()) {
							members.subList(1, members.size()).clear();
						}
						JSONObject data = response.getJSONObject("data");
						cursor = data.getString("cursor");

						// Marks the viewer's own row as "me". Members with a user id are matched
						// to the stored user id, and others are matched by alias id to the alias
						// argument, both ignoring case. Example: userId null and aliasId "a1",
						// with alias id "A1", gives "me".
						for (Buddie buddie : buddieList) {
							
							if (buddie.userId != null) {
								if (buddie.userId.equalsIgnoreCase(userId)) {
									buddie.accountType = "me";
								}
							} else {
								if (buddie.aliasId != null && buddie.aliasId.equalsIgnoreCase(alias.getAliasId())) {
									buddie.accountType = "me";
								}
							}
							
							// The clan creator is not listed among the members
							if (role.equalsIgnoreCase("creator") && buddie.accountType.equalsIgnoreCase("me")) {
								continue;
							}

							// Each row carries the viewer's role and the clan id, and is added
							// after the existing rows.
							buddie.setMyRole(role);
							buddie.setMood(clanId);
							members.add(buddie);
						}

						if (isAdapterSetted == false) {
							isAdapterSetted = true;
							superbRecyclerView.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
						
					} else {
						// A failure reply shows its message with an action that retries using the
						// current cursor.
						SnackBarManager.showWithAction(getActivity(), response.getString("message"), new SnackBar.OnActionClickListener() {
							@Override
							public void onActionClick(SnackBar snackBar, int i) {
								getClanMembers();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener fail() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();

				// Network errors offer the same retry, with the cursor unchanged.
				SnackBarManager.showWithAction(getActivity(), getString(R.string.connect_error), new SnackBar.OnActionClickListener() {
					@Override
					public void onActionClick(SnackBar snackBar, int i) {
						getClanMembers();
					}
				});
			}
		};
	}

	/**
	 * Event-bus handler; the string payload is ignored.
	 */
	@Subcriber(tag = "NotifyDataSetChanged")
	private void onDataSetChanged(String event) {
		adapter.notifyDataSetChanged();
	}

	@Subcriber(tag = "RemoveMember")
	private void onRemove(Buddie who) {
		members.remove(who);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDetach() {
		// Unregistering and cancelling TAG requests here stop events and replies from reaching the
		// fragment once it has left its activity.
		EventBus.getDefault().unregister(this);
		
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
		
		super.onDetach();
	}
}
