/*
 * Shows recent chat topics as a checkable list for choosing where to share a message, and reports
 * each tick or untick to the host activity through ManipulateTopicListener. loadData first reads
 * cached topics on a background thread through ConversationManager and merges them into
 * listRecentChat on the UI thread, then asks the server through NetworkOperator for more.
 * EndlessScrollListener triggers further pages, using the cursor kept in Prefs under
 * "recentCursor". listCheck holds one checked flag for each entry of listRecentChat at the same
 * index, and the adapter reads both when it draws rows.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.mqtt.ConversationManager;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.EndlessScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareMessageConversationFragment extends BaseFragment implements
		EndlessScrollListener.LoadMoreListener, AdapterView.OnItemClickListener {
	private final String TAG = ShareMessageConversationFragment.class
			.getSimpleName();

	/**
	 * Parallel to listRecentChat: each add to the topic list is paired with an add of false here,
	 * so one index means the same row in both lists.
	 */
	private ArrayList<Boolean> listCheck = new ArrayList<>();
	private ArrayList<TopicEntity> listRecentChat = new ArrayList<>();
	private ChatConversationAdapter adapter;
	private NetworkOperator networkOperator;
	ListView listView;
	/**
	 * Set by the first onLoadMore and never cleared, so from then on every response saves its
	 * cursor, and an empty page stops paging.
	 */
	private boolean isLoadMore = false;
	private ManipulateTopicListener manipulateTopicListener;
	private ConversationManager conversationManager;

	public ShareMessageConversationFragment() {
		// Required empty public constructor
	}

	@Override
	public void initVariables() {
		networkOperator = NetworkOperator.getInstance().init(mContext);
		conversationManager = ConversationManager.getInstance(mContext);
	}

	@Override
	public void loadData() {
		getCachedRecentChat();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_share_message_conversation,
				container, false);
		listView = (ListView) mParent.findViewById(R.id.list);

		adapter = new ChatConversationAdapter(getActivity(),
				R.layout.row_share_message_conversation, listRecentChat);

		listView.setAdapter(adapter);
		listView.setOnScrollListener(new EndlessScrollListener(this, 0, null));
		listView.setOnItemClickListener(this);
		return mParent;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ManipulateTopicListener, or this cast throws
		// ClassCastException.
		manipulateTopicListener = (ManipulateTopicListener) activity;
	}

	/**
	 * The topic must be in listRecentChat, matched by equals; otherwise indexOf gives -1 and set
	 * throws. It redraws the whole list so the row shows the new state, and it is public, so code
	 * holding this fragment can clear a row.
	 */
	public void unSelectItem(TopicEntity topic) {
		int index = listRecentChat.indexOf(topic);
		listCheck.set(index, false);
		adapter.notifyDataSetChanged();
	}

	public void selectItem(TopicEntity topic) {
		int index = listRecentChat.indexOf(topic);
		listCheck.set(index, true);
		adapter.notifyDataSetChanged();
	}

	private void getCachedRecentChat() {
		// The cache read runs off the UI thread; onSuccess then runs on the UI thread, and only
		// when the read succeeded, because it changes the list and the adapter.
		Task.callInBackground(new Callable<List<TopicEntity>>() {
			@Override
			public List<TopicEntity> call() throws Exception {
				return conversationManager.getCachedTopics(0, 20);
			}
		}).onSuccess(new Continuation<List<TopicEntity>, Task<Void>>() {
			@Override
			public Task<Void> then(Task<List<TopicEntity>> task)
					throws Exception {
				List<TopicEntity> topicEntities = task.getResult();
				// With an empty cache the stored cursor is reused; when that cursor is non-empty,
				// saveCursor is false, and the saved value stays unless a load-more has already
				// run.
				if (topicEntities.size() == 0) {
					// request chat from api
					String cursor = Prefs.with(mContext).getString(
							"recentCursor", "");
					getRecentChat(cursor);
				} else {
					for (TopicEntity topic : topicEntities) {
						// Skips topics already present, matched by equals, so a repeated load
						// never shows a row twice.
						if (!listRecentChat.contains(topic)) {
							listRecentChat.add(topic);
							listCheck.add(false);
						}
					}
					// Orders topics by CustomComparator, with the larger time string first.
					Collections.sort(listRecentChat,
							new CustomComparator());
					adapter.notifyDataSetChanged();
					// After the cached topics are shown, this fetches the first server page with
					// an empty cursor, so its cursor replaces the saved one.
					getRecentChat("");
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	private void getRecentChat(String cursor) {
		// A request with an empty cursor, or a load-more, stores the returned cursor under
		// "recentCursor", so the next load-more asks for the page after it.
		boolean saveCursor = (TextUtils.isEmpty(cursor)) ? true : false;

		networkOperator.getRecentChat(TAG, cursor,
				getRecentChatSuccess(saveCursor), getRecentChatError());
	}

	private Response.Listener<JSONObject> getRecentChatSuccess(
			final boolean saveCursor) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// A missing key here or further down throws JSONException, which is caught
					// below and leaves the list unchanged.
					int errorCode = response.getInt("errorCode");
					boolean status = response.getBoolean("status");
					if (status && errorCode == 0) {
						JSONObject data = response.getJSONObject("data");
						String cursor = data.getString("cursor");
						if (saveCursor || isLoadMore) {
							Prefs.with(mContext).save("recentCursor", cursor);
						}
						List<TopicEntity> topicList = JsonUtil
								.parseRecentChat(response);
						if (topicList.size() > 0) {
							for (TopicEntity topic : topicList) {
								if (!listRecentChat.contains(topic)) {
									listRecentChat.add(topic);
									listCheck.add(false);
								}
							}
							adapter.notifyDataSetChanged();
						} else if (isLoadMore) {
							// An empty page during load-more removes the scroll listener, so no
							// further load-more requests are made.
							listView.setOnScrollListener(null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener getRecentChatError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		};
	}

	/**
	 * Reads the cursor saved from the last stored response and requests the page after it.
	 */
	@Override
	public void onLoadMore() {
		isLoadMore = true;
		String cursor = Prefs.with(mContext).getString("recentCursor", "");
		getRecentChat(cursor);
	}

	/**
	 * Toggles the flag, updates the tapped row's views at once and tells the host; then selectItem
	 * or unSelectItem sets the same flag again through indexOf and redraws the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		View checked = view.findViewById(R.id.check);
		TextView title = (TextView) view.findViewById(R.id.text_title);
		if (listCheck.get(position)) {
			listCheck.set(position, false);
			checked.setVisibility(View.GONE);
			title.setTextColor(Color.BLACK);
			manipulateTopicListener.removeTopic(listRecentChat.get(position));
			unSelectItem(listRecentChat.get(position));
		} else {
			listCheck.set(position, true);
			checked.setVisibility(View.VISIBLE);
			title.setTextColor(getResources().getColor(R.color.action_bar_color));
			manipulateTopicListener.addTopic(listRecentChat.get(position));
			selectItem(listRecentChat.get(position));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passes TAG, the tag this fragment sends every recent-chat request with, to
		// cancelPendingRequests.
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
	}

	/**
	 * Implemented by the host activity; addTopic or removeTopic receives the topic each time a row
	 * is checked or unchecked.
	 */
	public interface ManipulateTopicListener {
		public void addTopic(TopicEntity topic);

		public void removeTopic(TopicEntity topic);
	}

	/**
	 * Draws rows from listRecentChat and reads the fragment's listCheck and conversationManager
	 * for each row's state.
	 */
	public class ChatConversationAdapter extends ArrayAdapter<TopicEntity> {
		public ChatConversationAdapter(Context context, int resource,
				ArrayList<TopicEntity> topics) {
			super(context, resource, topics);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its child views are looked up once into a ViewHolder
			// stored in the tag; recycled rows reuse that holder.
			if (convertView == null) {
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(
						R.layout.row_share_message_conversation, null);
				holder = new ViewHolder();
				holder.avatar = (PicassoImageView) convertView
						.findViewById(R.id.avatar);
				holder.title = (TextView) convertView
						.findViewById(R.id.text_title);
				holder.ribbon = (TextView) convertView
						.findViewById(R.id.ribbon_topic_type);
				holder.members = (TextView) convertView
						.findViewById(R.id.text_members);
				holder.checked = (ImageView) convertView
						.findViewById(R.id.check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TopicEntity topic = getItem(position);
			holder.avatar.setImageNetwork(topic.getImage(), topic.getName(),
					getResources().getDimensionPixelSize(R.dimen.avatar_size),
					getResources().getDimensionPixelSize(R.dimen.avatar_size),
					PicassoImageView.ImageShaped.CIRCLE);
			holder.title.setText(topic.getName());

			// Only "clan" and "group" topics show a ribbon and a member line; every other type
			// hides both. A topic with no users gets an empty member line.
			if (topic.getType().equals("clan")) {
				holder.ribbon.setVisibility(View.VISIBLE);
				holder.ribbon.setBackgroundResource(R.drawable.bg_round_green);
				holder.ribbon.setText(getString(R.string.clan).toUpperCase());
				holder.members.setVisibility(View.VISIBLE);
				List<User> userList = conversationManager
						.getTopicUserList(topic.getTopicId());
				if (userList.size() > 0) {
					holder.members.setText(getMembersText(userList));
				} else {
					holder.members.setText("");
				}
			} else if (topic.getType().equals("group")) {
				holder.ribbon.setVisibility(View.VISIBLE);
				holder.ribbon.setBackgroundResource(R.drawable.bg_round_orange);
				holder.ribbon.setText(getString(R.string.group).toUpperCase());
				holder.members.setVisibility(View.VISIBLE);
				List<User> userList = conversationManager
						.getTopicUserList(topic.getTopicId());
				if (userList.size() > 0) {
					holder.members.setText(getMembersText(userList));
				} else {
					holder.members.setText("");
				}
			} else {
				holder.ribbon.setVisibility(View.GONE);
				holder.members.setVisibility(View.GONE);
			}

			// Both branches set state on every bind, because a recycled row may still carry the
			// previous row's check mark and color.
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

		/**
		 * Joins display names with ", ". Up to three users are listed in full; with more than
		 * three, the first three are followed by ",+ " and the count of the rest. Example: five
		 * users A, B, C, D, E give "A, B, C,+ 2 " plus the more string.
		 */
		private String getMembersText(List<User> userList) {
			List<String> nameList = new ArrayList<>();
			String text;
			if (userList.size() > 3) {
				for (int i = 0; i < 3; i++) {
					nameList.add(userList.get(i).getDisplayName());
				}
				text = TextUtils.join(", ", nameList) + ",+ "
						+ (userList.size() - 3) + " " + getString(R.string.more);
			} else {
				for (User user : userList) {
					nameList.add(user.getDisplayName());
				}
				text = TextUtils.join(", ", nameList);
			}
			return text;
		}

		public class ViewHolder {
			public PicassoImageView avatar;
			public TextView title, ribbon, members;
			public ImageView checked;
		}
	}

	/**
	 * Orders topics by their time strings in reverse string order, so the larger string comes
	 * first; a null time counts as "" and so sorts after any non-empty one. Example: "10:05" comes
	 * before "09:30", but because characters are compared, "9:30" would come before "10:05".
	 */
	private class CustomComparator implements Comparator<TopicEntity> {
		@Override
		public int compare(TopicEntity topic, TopicEntity topic2) {
			String time1 = topic.getTime();
			String time2 = topic2.getTime();
			if (time1 == null) {
				time1 = "";
			}
			if (time2 == null) {
				time2 = "";
			}
			return time2.compareTo(time1);
		}
	}
}
