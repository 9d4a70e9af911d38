/*
 * Shows a clan's pending join requests in a dialog and lets the viewer accept or reject each one.
 * loadData fetches the requests and appends them to the requests list that the list adapter shows,
 * and each row's buttons send an accept or reject call for that request. A successful reply
 * records a status text under the requester's user id in handledStatus. getView reads that map to
 * show the status in place of the buttons. Accept and reject results, and the dialog's dismissal,
 * are posted on the event bus so other screens can update.
 */
package com.ralbetec.onclan.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.model.ClanRequest;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.devspark.robototextview.widget.RobotoTextView;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class ClanRequestsFragment extends BaseDialogFragment {
	private static final String TAG = ClanRequestsFragment.class.getSimpleName();

	private String clanId;
	private NetworkOperator networkOperator;

	private ListView listView;
	private ClanRequestsAdapter adapter;
	private ProgressView loading;

	private ArrayList<ClanRequest> requests = new ArrayList<>();

	/**
	 * Status text of requests already accepted or rejected, keyed by user id.
	 */
	private HashMap<String, Integer> handledStatus = new HashMap<>();

	public static ClanRequestsFragment newInstance(Bundle data) {
		ClanRequestsFragment fragment = new ClanRequestsFragment();
		fragment.setArguments(data);

		return fragment;
	}

	@Override
	public void initVariables() {
		// The clan id argument is used by the load call and by every accept and reject call.
		clanId = getArguments().getString("clanId");
		networkOperator = NetworkOperator.getInstance().init(mContext);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setTitle(R.string.join_request);
		return dialog;
	}

	@Override
	public void loadData() {
		getJoinRequests();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_clan_requets, container, false);

		listView = (ListView) mParent.findViewById(R.id.list_request);
		loading = (ProgressView) mParent.findViewById(R.id.loading);
		// The adapter wraps the same requests list that the load listener appends to.
		adapter = new ClanRequestsAdapter(mContext, R.layout.clan_request_item, requests);
		listView.setAdapter(adapter);

		return mParent;
	}

	private void getJoinRequests() {
		// Listeners are built per call. The error listener is the same kind used for accept and
		// reject.
		networkOperator.getJoinClanRequests(TAG, clanId, getClanRequestsSuccess(), requestError());
	}

	private class ClanRequestsAdapter extends ArrayAdapter<ClanRequest> {

		public ClanRequestsAdapter(Context context, int resource, List<ClanRequest> objects) {
			super(context, resource, objects);
		}

		private class ViewHolder {
			PicassoImageView avatar;
			RobotoTextView textName;
			RobotoTextView textStatus;
			TextView btnAccept;
			TextView btnReject;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = LayoutInflater.from(mContext).inflate(R.layout.clan_request_item, parent, false);
				holder.avatar = (PicassoImageView) convertView.findViewById(R.id.avatar);
				holder.textName = (RobotoTextView) convertView.findViewById(R.id.text_user_name);
				holder.textStatus = (RobotoTextView) convertView.findViewById(R.id.text_status);
				holder.btnAccept = (TextView) convertView.findViewById(R.id.btn_accept);
				holder.btnReject = (TextView) convertView.findViewById(R.id.btn_reject);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ClanRequest request = getItem(position);
			holder.avatar.setImageNetwork(request.getAvatar(), request.getDisplayName(),
					(int) mContext.getResources().getDimension(R.dimen.default_height),
					(int) mContext.getResources().getDimension(R.dimen.default_height),
					PicassoImageView.ImageShaped.CIRCLE);
			holder.textName.setText(request.getDisplayName());

			// Both branches set every visibility, since a reused row may still show the state of a
			// different request.
			Integer handled = handledStatus.get(request.getUserId());
			if (handled != null) {
				holder.btnAccept.setVisibility(View.GONE);
				holder.btnReject.setVisibility(View.GONE);
				holder.textStatus.setVisibility(View.VISIBLE);
				holder.textStatus.setText(handled);
			} else {
				holder.btnAccept.setVisibility(View.VISIBLE);
				holder.btnReject.setVisibility(View.VISIBLE);
				holder.textStatus.setVisibility(View.GONE);
			}

			// Listeners are set on every bind, so a reused row acts on the request now at this
			// position.
			holder.btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String objectId;
					// The server gets the alias id when it is non-empty, otherwise the user id,
					// while the status is still keyed by user id. Example: alias "a7" and user
					// "u3" send "a7" and store the status under "u3".
					if (request.getAliasId() != null && !TextUtils.isEmpty(request.getAliasId())) {
						objectId = request.getAliasId();
					} else {
						objectId = request.getUserId();
					}

					// The success listener records the status under the user id, and the row is
					// refreshed from that record.
					networkOperator.acceptUserToPrivateClan(TAG, clanId, objectId, handledListener(request.getUserId(), R.string.accepted, "AcceptJoinRequest"), requestError());
				}
			});

			holder.btnReject.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String objectId;
					if (request.getAliasId() != null && !TextUtils.isEmpty(request.getAliasId())) {
						objectId = request.getAliasId();
					} else {
						objectId = request.getUserId();
					}

					// Uses the same choice of id as accept and records the rejected text.
					networkOperator.rejectUserToPrivateClan(TAG, clanId, objectId, handledListener(request.getUserId(), R.string.rejected, "RejectJoinRequest"), requestError());
				}
			});

			return convertView;
		}
	}

	private Response.Listener<JSONObject> getClanRequestsSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				Log.v(TAG, response.toString());

				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");

					// Only a true status with errorCode 0 shows the list. Otherwise both the
					// progress view and the list are hidden.
					if (status && errorCode == 0) {
						loading.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);

						JSONObject data = response.getJSONObject("data");
						ArrayList<ClanRequest> requestList = JsonUtil.parseClanRequets(data);
						// Appends to requests without clearing it first.
						for (ClanRequest request : requestList) {
							requests.add(request);
						}

						adapter.notifyDataSetChanged();
					} else {
						loading.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Once the response reports success, records statusText under the user id, redraws the list so
	 * the row shows it instead of its buttons, and posts the user id under tag ("AcceptJoinRequest"
	 * or "RejectJoinRequest") for other screens.
	 */
	private Response.Listener<JSONObject> handledListener(final String userId, final int statusText, final String tag) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					// A failure reply or an unreadable status returns before anything is recorded,
					// so the row keeps its buttons and can be tried again.
					if (!response.getBoolean("status") || response.getInt("errorCode") != 0) {
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				handledStatus.put(userId, statusText);
				adapter.notifyDataSetChanged();
				EventBus.getDefault().post(userId, tag);
			}
		};
	}

	private Response.ErrorListener requestError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
				// Hides the progress view on any network error, for a failed load as well as for a
				// failed accept or reject, where the row keeps its buttons.
				loading.setVisibility(View.GONE);
			}
		};
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// Uses the same string as both payload and tag, so receivers listen on the
		// "RefreshClanRequest" tag.
		EventBus.getDefault().post("RefreshClanRequest", "RefreshClanRequest");
	}
}
