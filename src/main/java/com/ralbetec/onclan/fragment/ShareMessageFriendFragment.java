/*
 * Lists the user's buddies as a checkable list for sharing a message, and reports each choice to
 * the host activity through ChangeUserChat together with that buddy's chat topic. Buddies arrive
 * in pages of 20 from NetworkOperator, and each new page is requested with the cursor returned by
 * the last one, kept in the cursor field. Ticking a buddy needs a TopicEntity: a topic already
 * cached in topics is used at once; otherwise getUserChat fetches it and reports it when it
 * arrives, and an error unticks the row. listCheck holds one flag for each entry of buddies at the
 * same index.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareMessageFriendFragment extends BaseFragment implements
		EndlessScrollListener.LoadMoreListener, AdapterView.OnItemClickListener {
	private String TAG = ShareMessageFriendFragment.class.getSimpleName();

	private ArrayList<Buddie> buddies = new ArrayList<>();
	private ArrayList<Boolean> listCheck = new ArrayList<>();
	private FriendAdapter adapter;
	ListView listView;
	ProgressView loading;
	private NetworkOperator networkOperator;
	private ChangeUserChat changeUserChat;
	/**
	 * Cursor from the latest buddy response, sent with the next request; it is empty before the
	 * first response.
	 */
	private String cursor = "";
	/**
	 * Chat topics already fetched, keyed by buddy user id, so ticking the same buddy again needs
	 * no request.
	 */
	private HashMap<String, TopicEntity> topics = new HashMap<>();

	public ShareMessageFriendFragment() {
	}

	@Override
	public void initVariables() {
		networkOperator = NetworkOperator.getInstance().init(getActivity());
	}

	@Override
	public void loadData() {
		// Shows the spinner only while no buddies are loaded. Either way another page is requested
		// from the current cursor, so a later call appends the following page.
		if (buddies.size() == 0) {
			listView.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
		}
		getBuddie();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_share_message_friend,
				container, false);
		listView = (ListView) mParent.findViewById(R.id.list);
		loading = (ProgressView) mParent.findViewById(R.id.loading);
		adapter = new FriendAdapter(getActivity(),
				R.layout.row_share_message_conversation, buddies);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new EndlessScrollListener(this, 0, null));
		return mParent;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ChangeUserChat, or this cast throws ClassCastException.
		changeUserChat = (ChangeUserChat) activity;
	}

	/**
	 * The buddy must be in buddies, matched by equals; otherwise indexOf gives -1 and set throws.
	 */
	public void unSelectItem(Buddie buddie) {
		int index = buddies.indexOf(buddie);
		listCheck.set(index, false);
		adapter.notifyDataSetChanged();
	}

	public void selectItem(Buddie buddie) {
		int index = buddies.indexOf(buddie);
		listCheck.set(index, true);
		adapter.notifyDataSetChanged();
	}

	private void getBuddie() {
		networkOperator.getBuddies(TAG, 20, cursor, getBuddieSuccess(),
				getBuddiError());
	}

	private void getUserChat(final Buddie buddie) {
		networkOperator.getUserChat(TAG, buddie.getUserId(),
				getUserChatSuccess(buddie), new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Runs the shared error listener, then clears the tick, since a buddy
						// without a topic cannot be reported.
						getUserChatError().onErrorResponse(error);
						unSelectItem(buddie);
					}
				});
	}

	private Response.Listener<JSONObject> getUserChatSuccess(final Buddie buddie) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						TopicEntity topic = JsonUtil.parseTopicInfo(response);
						// Caches the topic, then, if the row is still checked, reports it together
						// with the buddy and marks the row checked.
						topics.put(buddie.getUserId(), topic);
						if (listCheck.get(buddies.indexOf(buddie))) {
							changeUserChat.addTopicUser(topic, buddie);
							selectItem(buddie);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

	}

	private Response.ErrorListener getUserChatError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		};
	}

	private Response.Listener<JSONObject> getBuddieSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// The spinner is hidden for any response, even one with a failing status.
				loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					JSONObject data = response.getJSONObject("data");
					// The cursor is read before the status check, so a response that has data
					// saves its cursor even when status is false; a missing data or cursor key
					// throws JSONException and nothing is added.
					cursor = data.getString("cursor");
					if (status && errorCode == 0) {
						List<Buddie> buddieList = JsonUtil.parseBuddies(response);
						// Buddies are appended without a duplicate check, each with an unchecked
						// flag.
						for (Buddie buddie : buddieList) {
							buddies.add(buddie);
							listCheck.add(false);
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener getBuddiError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
	}

	@Override
	public void onLoadMore() {
		getBuddie();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Buddie buddie = buddies.get(position);
		View checked = view.findViewById(R.id.check);
		TextView title = (TextView) view.findViewById(R.id.text_title);
		if (listCheck.get(position)) {
			listCheck.set(position, false);
			checked.setVisibility(View.GONE);
			title.setTextColor(Color.BLACK);
			// While the topic request has not returned, topics has no entry for this user and the
			// host gets null as the topic.
			changeUserChat.removeTopicUser(topics.get(buddie.getUserId()), buddie);
			unSelectItem(buddies.get(position));
		} else {
			listCheck.set(position, true);
			checked.setVisibility(View.VISIBLE);
			title.setTextColor(getResources().getColor(R.color.action_bar_color));
			// With a cached topic the host is told at once; otherwise the row stays ticked while
			// getUserChat runs, and its success handler reports the buddy only if the row is still
			// ticked by then.
			if (topics.containsKey(buddie.getUserId())) {
				changeUserChat.addTopicUser(topics.get(buddie.getUserId()), buddie);
				selectItem(buddies.get(position));
			} else {
				getUserChat(buddie);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passes TAG, the tag this fragment sends its buddy and chat requests with, to
		// cancelPendingRequests.
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
	}

	public interface ChangeUserChat {
		public void addTopicUser(TopicEntity topic, Buddie buddie);

		public void removeTopicUser(TopicEntity topic, Buddie buddie);
	}

	/**
	 * Draws rows from buddies using the same row layout as the conversation list. The ribbon view
	 * is held as subTitle and always hidden, and the check mark and title color follow listCheck
	 * on every bind, because rows are recycled.
	 */
	public class FriendAdapter extends ArrayAdapter<Buddie> {

		public FriendAdapter(Context context, int resource,
				ArrayList<Buddie> buddies) {
			super(context, resource, buddies);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.row_share_message_conversation,
						null);
				holder = new ViewHolder();
				holder.avatar = (PicassoImageView) convertView
						.findViewById(R.id.avatar);
				holder.checked = (ImageView) convertView.findViewById(R.id.check);
				holder.title = (TextView) convertView.findViewById(R.id.text_title);
				holder.subTitle = (TextView) convertView
						.findViewById(R.id.ribbon_topic_type);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Buddie buddie = getItem(position);

			holder.avatar.setImageNetwork(buddie.getAvatar(), buddie.getName(),
					getResources().getDimensionPixelSize(R.dimen.avatar_size),
					getResources().getDimensionPixelSize(R.dimen.avatar_size),
					PicassoImageView.ImageShaped.CIRCLE);
			holder.title.setText(buddie.getName());

			holder.subTitle.setVisibility(View.GONE);

			if (listCheck.get(position)) {
				holder.checked.setVisibility(View.VISIBLE);
				holder.title.setTextColor(getResources().getColor(
						R.color.action_bar_color));
			} else {
				holder.checked.setVisibility(View.GONE);
				holder.title.setTextColor(Color.BLACK);
			}
			return convertView;
		}

		public class ViewHolder {
			public PicassoImageView avatar;
			public TextView title, subTitle;
			public ImageView checked;
		}
	}

}
