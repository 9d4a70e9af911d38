/*
 * Builds the clan info tab as one list of rows: the clan creator as a User, then a description
 * row, then a settings row, all appended to one shared objects list that the adapter reads.
 * loadData takes the creator either straight from fields on the Clan argument or, when the clan
 * has no creator alias id, from a user-info request. Either way the description and settings rows
 * follow, so they come after the creator whenever the creator is added. Every path ends with a
 * call on adapter, so onCreateView must have built it before rows arrive.
 */
package com.ralbetec.onclan.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.ClanInfoAdapter;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.SpaceItemDecoration;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClanInfoFragment extends ScrollTabHolderFragment {

	private static final String TAG = ClanInfoFragment.class.getSimpleName();

	/**
	 * Row items of mixed types, in display order. The adapter is built over this same list, so
	 * appended rows show after a notify.
	 */
	private List<Object> objects = new ArrayList<>();

	private Clan clan;
	private ClanInfoAdapter adapter;
	
	/**
	 * The clan travels as a Parcelable under the "clan" key, which initVariables reads back.
	 */
	public static ClanInfoFragment newInstance(Clan clan) {
		ClanInfoFragment fragment = new ClanInfoFragment();
		Bundle data = new Bundle();
		data.putParcelable("clan", clan);
		fragment.setArguments(data);
		
		return fragment;
	}

	@Override
	public void initVariables() {
		clan = getArguments().getParcelable("clan");
	}

	@Override
	public void loadData() {
		// With a creator alias id, the creator row is built locally from the clan's creator fields
		// and no request is made.
		if (clan.getCreatorAliasId() != null && !TextUtils.isEmpty(clan.getCreatorAliasId())) {
			
			User alias = new User();
			alias.setAliasId(clan.getCreatorAliasId());
			alias.setDisplayName(clan.getCreatorName());
			alias.setAvatar(clan.getCreatorAvatar());
			alias.setUserId(clan.getCreatorId());
			
			objects.add(alias);

			addClanDesc();
			addClanSettings();
		} else {
			// Without an alias id, the creator is fetched by creator id in a request tagged with
			// TAG.
			NetworkOperator.getInstance().init(mContext).getUserInfo(TAG, clan.getCreatorId(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						boolean status = response.getBoolean("status");
						int errorCode = response.getInt("errorCode");

						// Only a true status with errorCode 0 adds the leader. Any other reply, or
						// a JSONException, skips the leader row but still falls through to the two
						// rows below.
						if (status && errorCode == 0) {
							User clanLeader = JsonUtil.parseUserInfo(response);
							objects.add(clanLeader);
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					addClanDesc();
					addClanSettings();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					volleyError.printStackTrace();
					
					// A network error also adds the description and settings rows, so the tab
					// shows them with no creator row.
					addClanDesc();
					addClanSettings();
				}
			});
		}
	}
	
	/**
	 * Appends a new row on each call rather than replacing one. Editing is allowed only when the
	 * viewer's role is "creator", compared ignoring case.
	 */
	private void addClanDesc() {
		ClanDesc clanDesc = new ClanDesc();
		clanDesc.setClanId(clan.getClanId());
		clanDesc.setDesc(clan.getDesc());
		
		if (clan.getRole().equalsIgnoreCase("creator")) {
			clanDesc.setCanEdit(true);
		} else {
			clanDesc.setCanEdit(false);
		}
		
		objects.add(clanDesc);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Maps clan state to switches: a status of "open" in any case turns auto-approve on. A
	 * notification value of 0 turns notifications off, and any other value, such as 1, turns them
	 * on.
	 */
	private void addClanSettings() {
		ClanSettings clanSettings = new ClanSettings();
		clanSettings.setClanId(clan.getClanId());
		clanSettings.setRole(clan.getRole());
		
		if (clan.getStatus().equalsIgnoreCase("open")) {
			clanSettings.setAutoApprove(true);
		} else {
			clanSettings.setAutoApprove(false);
		}
		
		if (clan.getNotification() == 0) {
			clanSettings.setNotification(false);
		} else {
			clanSettings.setNotification(true);
		}
		
		objects.add(clanSettings);
		adapter.notifyDataSetChanged();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);
		
		SuperbRecyclerView superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);
		// The refresh progress distance is 280 dp converted to pixels for the current screen.
		superbRecyclerView.setProgressViewDistance(OnClanUtil.convertDPToPixels(mContext, 280));
		superbRecyclerView.setIsFabMenu(false);
		superbRecyclerView.setDisplayFab(false);
		ObservableRecyclerView recyclerView = superbRecyclerView.getRecyclerView();
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
		recyclerView.setHasFixedSize(false);
		recyclerView.addItemDecoration(new SpaceItemDecoration(4));
		adapter = new ClanInfoAdapter(objects);
		superbRecyclerView.setAdapter(adapter);
		
		superbRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (mScrollTabHolder != null) {
					// Reports scrolls to the tab holder as page position 3.
					mScrollTabHolder.onScrollRecyclerView(recyclerView, 3);
				}
			}
		});
		
		return mParent;
	}

	/**
	 * Description row item; addClanDesc sets canEdit from the viewer's role.
	 */
	@SuppressWarnings("unused")
	public class ClanDesc {
		private boolean canEdit;
		private String desc;
		private String clanId;
		
		public ClanDesc() {
		}

		public boolean isCanEdit() {
			return canEdit;
		}

		public void setCanEdit(boolean canEdit) {
			this.canEdit = canEdit;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}
		
		public String getClanId() {
			return clanId;
		}
		
		public void setClanId(String clanId) {
			this.clanId = clanId;
		}
	}
	
	/**
	 * Settings row item, carrying the role as given and the two flags derived in addClanSettings.
	 */
	@SuppressWarnings("unused")
	public class ClanSettings {
		private boolean notification;
		private boolean autoApprove;
		private String clanId;
		private String role;
		
		public ClanSettings() {
		}

		public boolean isNotification() {
			return notification;
		}

		public void setNotification(boolean notification) {
			this.notification = notification;
		}

		public boolean isAutoApprove() {
			return autoApprove;
		}

		public void setAutoApprove(boolean autoApprove) {
			this.autoApprove = autoApprove;
		}

		public String getClanId() {
			return clanId;
		}

		public void setClanId(String clanId) {
			this.clanId = clanId;
		}

		public String getRole() {
			return role;
		}

		public void setRole(String role) {
			this.role = role;
		}
	}

	@Override
	public void onScrollRecyclerView(RecyclerView view, int pagePosition) {
		
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		
	}
}
