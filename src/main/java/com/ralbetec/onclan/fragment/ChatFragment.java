/*
 * Shows the user's recent chat topics and keeps that list current. The list is first filled from
 * the local cache in pages of 20, then merged with pages fetched from the server, which are paged
 * with a cursor kept in Prefs under "recentCursor". The shared list `topics` is changed by several
 * sources: cache loads, network responses, MQTT broadcasts handled by the receiver, and tagged
 * event-bus events. Each change is followed by `notifyDataSetChanged` on the single adapter.
 * `loadData` relies on `initVariables` having already set `networkOperator` and
 * `conversationManager`.
 */
package com.ralbetec.onclan.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.ConversationActivity;
import com.ralbetec.onclan.FriendPickerActivity;
import com.ralbetec.onclan.NewGroupChatActivity;
import com.ralbetec.onclan.NewMessagesActivity;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.adapter.RecentChatAdapter;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.dao.LastMessage;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.mqtt.ChatService;
import com.ralbetec.onclan.mqtt.ConversationManager;
import com.ralbetec.onclan.mqtt.MainBroadcastReceiver;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.RoundedDrawable;
import com.ralbetec.onclan.widget.SuperbRecyclerView;
import com.github.clans.fab.FloatingActionButton;
import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class ChatFragment extends BaseFragment {
	/**
	 * Serves as both the log tag and the Volley request tag. `onDetach` cancels every pending
	 * request that was started with this tag.
	 */
	private static final String TAG = ChatFragment.class.getSimpleName();
	/**
	 * Both friend-picker launches use this request code, so `onActivityResult` handles their
	 * results in the same way.
	 */
	private static final int PICK_FRIEND_REQUEST_CODE = 10;

	private SuperbRecyclerView superbRecyclerView;
	private ObservableRecyclerView recyclerView;
	private RecentChatAdapter adapter;
	/**
	 * Holds `TopicEntity` objects but is typed as `Object`, so `getTopicById` filters entries with
	 * `instanceof`. Membership checks through `contains` and `remove` depend on `TopicEntity`
	 * equality.
	 */
	private List<Object> topics = new ArrayList<Object>();
	/**
	 * Row offset of the next cache page. It grows by 20 on each load-more and resets to 0 on
	 * refresh; for example, the third page reads from offset 40.
	 */
	private int dbOffset = 0;
	private ArrayList<Buddie> pickedFriends = new ArrayList<Buddie>();
	private List<String> pickedFriendIds = new ArrayList<String>();
	private NetworkOperator networkOperator;
	private ConversationManager conversationManager;
	/**
	 * Set by the click and long-click handlers. Asynchronous callbacks read it when they run, not
	 * when their request was started.
	 */
	private TopicEntity selectedTopic;
	private ProgressDialog dialog;
	/**
	 * Keeps the broadcast receiver from being registered twice if `loadData` runs again.
	 */
	private boolean svcReceiverRegistered;
	private MainBroadcastReceiver svcReceiver;
	/**
	 * False until an adapter has been created. Refresh clears it so that the next result builds a
	 * new adapter around `topics`.
	 */
	private boolean isAdapterSet;
	/**
	 * True after a scroll-to-end load. It decides whether a server page is written to the
	 * database, and lets the returned cursor be saved even when a non-empty cursor was sent.
	 */
	private boolean isLoadMore = false;

	public static ChatFragment newInstance() {
		return new ChatFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration lets the `@Subcriber` methods below receive their tagged events. `onDetach`
		// undoes it.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.fragment_newsfeed, container, false);// use same layout as newsfeed

		Activity parentActivity = getActivity();

		superbRecyclerView = (SuperbRecyclerView) mParent.findViewById(R.id.recycler_view);

		// Fab-menu mode is switched on before `initFabs` configures the menu items.
		superbRecyclerView.setIsFabMenu(true);

		initFabs();

		FloatingActionButton fab = superbRecyclerView.getFloatingActionButton();
		// Opens the message picker with an emptied "picked" list. The chosen friends return
		// through `onActivityResult`.
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickedFriends.clear();
				Intent newMessIntent = new Intent(mContext, NewMessagesActivity.class);
				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("picked", pickedFriends);
				newMessIntent.putExtras(bundle);
				startActivityForResult(newMessIntent, PICK_FRIEND_REQUEST_CODE);
			}
		});

		recyclerView = superbRecyclerView.getRecyclerView();
		// linear layout for recycler view
		recyclerView.setLayoutManager(new LinearLayoutManager(parentActivity));
		recyclerView.setHasFixedSize(false);

		SwipeRefreshLayout swipeRefreshLayout = superbRecyclerView.getSwipeToRefresh();
		swipeRefreshLayout.setBackgroundColor(getResources().getColor(R.color.white));
		superbRecyclerView.setRefreshingColorResources(R.color.gplus_color_1, R.color.gplus_color_2,
				R.color.gplus_color_3, R.color.gplus_color_4);

		// Resets the cursor, the offset, the list and the adapter so that loading starts again
		// from the first server page. Passing "" makes `getRecentChat` save the new cursor.
		superbRecyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				isLoadMore = false;// this is refresh
				isAdapterSet = false;// set adapter again
				Prefs.with(mContext).save("recentCursor", "");
				dbOffset = 0;
				topics.clear();
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
				}
				superbRecyclerView.showProgress();
				getRecentChat("");
			}
		});

		// Advances the cache offset by one page of 20. When the cache has no rows at that offset,
		// `getCachedRecentChat` falls back to the server, using the saved cursor.
		superbRecyclerView.setupMoreListener(new SuperbRecyclerView.OnMoreListener() {
			@Override
			public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
				isLoadMore = true;// load more
				dbOffset += 20;
				getCachedRecentChat();
			}
		}, 1);

		if (parentActivity instanceof ObservableScrollViewCallbacks) {
			// Scroll to the position sent by its Activity.
			// Its Activity will also be scrolled accordingly
			// because it implements ObservableScrollViewCallbacks.
			Bundle args = getArguments();
			if (args != null && args.containsKey("ARG_INITIAL_POSITION")) {
				final int initialPosition = args.getInt("ARG_INITIAL_POSITION", 0);
				ScrollUtils.addOnGlobalLayoutListener(recyclerView, new Runnable() {
					@Override
					public void run() {
						recyclerView.scrollVerticallyToPosition(initialPosition);
					}
				});
			}

			// The parent activity receives the list's scroll callbacks only when it implements the
			// interface; otherwise no scroll sync happens.
			recyclerView.setScrollViewCallbacks((ObservableScrollViewCallbacks) parentActivity);
		}

		// init ProgressDialog
		dialog = new ProgressDialog(mContext);
		dialog.setMessage(getString(R.string.loading));

		return mParent;
	}

	private void initFabs() {
		superbRecyclerView.setFabItem1(R.drawable.ic_new_group, R.string.new_group_chat);
		superbRecyclerView.setFabItem2(R.drawable.ic_action_chat, R.string.new_message);

		RapidFloatingActionButton fabMenu = superbRecyclerView.getFabMenu();
		Drawable fabImage = getResources().getDrawable(R.drawable.ic_action_add);
		fabMenu.setButtonDrawable(fabImage);
		fabMenu.resetCenterImageView();

		superbRecyclerView.initFABMenu();
		superbRecyclerView.setFabItemClickListener(new SuperbRecyclerView.FABItemClickListener() {
			@Override
			public void onFABItemClick(int pos, RFACLabelItem item) {
				// Position 0 is the group-chat item and position 1 is the new-message item,
				// matching the order of `setFabItem1` and `setFabItem2` above.
				switch (pos) {
				case 0:
					Intent intent = new Intent(mContext, NewGroupChatActivity.class);
					startActivity(intent);
					break;
				case 1:
					pickedFriends.clear();
					Intent newMessIntent = new Intent(mContext, FriendPickerActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("picked", pickedFriends);
					newMessIntent.putExtras(bundle);
					// Reuses `PICK_FRIEND_REQUEST_CODE`, so this picker's result is handled
					// exactly like the plain fab's.
					startActivityForResult(newMessIntent, PICK_FRIEND_REQUEST_CODE);
					break;
				}
			}
		});
	}

	@Override
	public void initVariables() {
		svcReceiverRegistered = false;
		networkOperator = NetworkOperator.getInstance().init(mContext);
		conversationManager = ConversationManager.getInstance(mContext);
	}

	/**
	 * Listens for the app's MESSAGE action, limited to senders that hold
	 * `ChatService.MESSAGE_PERMISSION`. `sendMessage` broadcasts on this same action, but its
	 * msgtypes 21 and 22 fall outside the switch and are ignored here.
	 */
	private void registerChatReceiver() {
		if (!svcReceiverRegistered) {
			Log.d(TAG, "Register receiver");
			svcReceiver = new MainBroadcastReceiver() {
				@Override
				public void gotBroadcast(Context context, Intent intent) {
					Bundle extras = intent.getExtras();

					// `getInt` yields 0 when the key is absent, so such intents, like every other
					// msgtype apart from 13, match no case.
					int msgtype = extras.getInt("msgtype");
					switch (msgtype) {
					case 13:// MQTT message
						Log.d(TAG, "MQTT message received " + extras.getString("arg1") + "," + extras.getString("arg2"));
						mqttPublishArrived(extras);
						break;
					}
				}
			};
			mContext.registerReceiver(svcReceiver, new IntentFilter("com.ralbetec.onclan.MESSAGE"), ChatService.MESSAGE_PERMISSION, null);
			svcReceiverRegistered = true;
		}
	}

	/**
	 * "arg2" carries a JSON envelope, and only envelopes whose type is "MESSAGE" are passed on.
	 * Malformed JSON is logged and the message is dropped.
	 */
	private void mqttPublishArrived(Bundle extras) {
		String messageContent = extras.getString("arg2");
		try {
			JSONObject object = new JSONObject(messageContent);
			if (TextUtils.equals(object.getString("type"), "MESSAGE")) {
				JSONObject data = object.getJSONObject("data");
				processReceivedMessage(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void loadData() {
		// The receiver is registered before the first cache page is requested.
		registerChatReceiver();
		getCachedRecentChat();
	}

	/**
	 * An empty cursor means the first server page, and only then is the returned cursor saved
	 * (load-more saves it too). For example, refresh passes "" so `saveCursor` is true.
	 */
	private void getRecentChat(String cursor) {
		boolean saveCursor = false;
		if (TextUtils.isEmpty(cursor)) {
			saveCursor = true;
		}
		networkOperator.getRecentChat(TAG, cursor, getRecentChatSuccess(saveCursor), getRecentChatError());
	}

	/**
	 * Reads one page of 20 cached topics on a background thread, then continues on the UI thread.
	 * If the page is empty, it fetches from the server using the saved cursor. Otherwise it sorts
	 * the page newest first, appends topics not already listed, creates the adapter once, and
	 * still requests the first server page to pick up newer topics.
	 */
	private void getCachedRecentChat() {
		Task.callInBackground(new Callable<List<TopicEntity>>() {
			@Override
			public List<TopicEntity> call() throws Exception {
				return conversationManager.getCachedTopics(dbOffset, 20);
			}
		}).onSuccess(new Continuation<List<TopicEntity>, Task<Void>>() {
			@Override
			public Task<Void> then(Task<List<TopicEntity>> task) throws Exception {
				List<TopicEntity> results = task.getResult();
				if (results.size() == 0) {
					// not cached
					String cursor = Prefs.with(mContext).getString("recentCursor", "");
					getRecentChat(cursor);
				} else {
					Collections.sort(results, new CustomComparator());
					for (TopicEntity topic : results) {
						if (!topics.contains(topic)) {
							topics.add(topic);
						}
					}
					if (!isAdapterSet) {
						adapter = new RecentChatAdapter(topics);
						superbRecyclerView.setAdapter(adapter);
						isAdapterSet = true;
					}
					adapter.notifyDataSetChanged();
					// This update fetch passes "", so it always saves the returned cursor. During
					// load-more, `isLoadMore` also stops its results from being written to the
					// database.
					getRecentChat("");// update
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Processes a page only when "status" is true and "errorCode" is 0; any other response is
	 * silently ignored. The database write runs in the background. Appending to `topics` and
	 * creating the adapter happen afterwards on the UI thread, the same way as on the cache path.
	 */
	private Response.Listener<JSONObject> getRecentChatSuccess(final boolean saveCursor) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					int errorCode = response.getInt("errorCode");
					boolean status = response.getBoolean("status");
					if (status && errorCode == 0) {
						JSONObject data = response.getJSONObject("data");
						final String cursor = data.getString("cursor");
						// Example: refresh passes "" so `saveCursor` is true; load-more sets
						// `isLoadMore`. A fetch with a non-empty cursor outside load-more leaves
						// the stored cursor unchanged.
						if (saveCursor || isLoadMore) {
							Prefs.with(mContext).save("recentCursor", cursor);
						}
						final List<TopicEntity> topicList = JsonUtil.parseRecentChat(response);

						Task.callInBackground(new Callable<Object>() {
							@Override
							public Object call() throws Exception {
								// `isLoadMore` is read when this background step runs, not when
								// the request was sent.
								if (!isLoadMore) {// not add to db when load more
									conversationManager.saveRecentTopics(topicList);
								}
								return null;
							}
						}).onSuccess(new Continuation<Object, Object>() {
							@Override
							public Object then(Task<Object> task) throws Exception {
								// Topics already in the list are skipped, so a server page that
								// overlaps cached rows does not duplicate entries.
								for (TopicEntity topic : topicList) {
									if (!topics.contains(topic)) {
										topics.add(topic);
									}
								}
								if (!isAdapterSet) {
									adapter = new RecentChatAdapter(topics);
									superbRecyclerView.setAdapter(adapter);
									isAdapterSet = true;
								}
								adapter.notifyDataSetChanged();
								return null;
							}
						}, Task.UI_THREAD_EXECUTOR);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Errors are only logged; the list and any progress views are left as they are.
	 */
	private Response.ErrorListener getRecentChatError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
	}

	/**
	 * Dispatches on the message type. "kick_user" aimed at the current user drops the topic from
	 * the list and the database, unsubscribes, and shows a dialog. "add_user" and "read" leave the
	 * list unchanged. Any other type becomes the topic's last message, and the topic moves near
	 * the top of the list.
	 */
	private void processReceivedMessage(JSONObject object) {
		try {
			String type = object.getString("type");
			String topicId = object.getString("topicId");
			// The topic is looked up through `conversationManager`, not in `topics`. The
			// `contains` and `remove` calls that follow therefore match list entries by
			// `TopicEntity` equality.
			TopicEntity topic = conversationManager.getTopicById(topicId);
			if (TextUtils.equals(type, "kick_user")) {
				String userId = object.getString("userId");
				// Kicks aimed at another user, or at a topic that cannot be found, are ignored.
				if (TextUtils.equals(userId, Prefs.with(mContext).getString("userId", "")) && topic != null) {
					if (topics.contains(topic)) {
						topics.remove(topic);
					}
					conversationManager.removeTopic(topicId);
					// The code's comments mark msgtype 22 as unsubscribe; arg1 carries the topic's
					// subscription path.
					sendMessage(22, topic.getPathSub(), null, null);// unsubscribe
					adapter.notifyDataSetChanged();

					// show kicked dialog
					new MaterialDialog.Builder(mContext).title(R.string.kick).content(R.string.notify_kicked)
							.positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {
								@Override
								public void onPositive(MaterialDialog dialog) {
									dialog.dismiss();
								}
							}).show();
				}
			} else if (TextUtils.equals(type, "add_user")) {
				// a user was added to group chat
				String newAdd = object.getString("userId");
				if (newAdd.equals(Prefs.with(mContext).getString("userId", ""))) {
				}
			} else if (TextUtils.equals(type, "read")) {
				// ignore
			} else {
				LastMessage temp = new LastMessage();
				final String text = ConversationManager.getLastReceivedMessage(mContext, object);
				temp.setText(text);
				// The time recorded is the local time of receipt, not a time carried in the
				// message.
				temp.setTime(OnClanUtil.parseFullTime(System.currentTimeMillis()));

				JSONObject from = object.getJSONObject("from");
				// "userId" and "aliasId" default to "" when absent. "fullname" is required: if it
				// is missing, `getString` throws, and the message is logged and dropped.
				if (from.has("userId")) {
					temp.setUserId(from.getString("userId"));
				} else {
					temp.setUserId("");
				}
				if (from.has("aliasId")) {
					temp.setAliasId(from.getString("aliasId"));
				} else {
					temp.setAliasId("");
				}
				temp.setByUserName(from.getString("fullname"));

				if (topic != null) {
					topic.setLastMessageAliasId(temp.getAliasId());
					topic.setLastMessageUserId(temp.getUserId());
					topic.setLastMessageUserName(temp.getByUserName());
					topic.setTime(temp.getTime());
					topic.setLastMessage(temp.getText());
					Log.d(TAG, "fromAliasId = " + temp.getAliasId() + ", fromUserId = " + temp.getUserId()
							+ ", topicAliasId = " + topic.getAliasId());
					// Decides whether the message counts as the user's own. If the topic has an
					// alias, the sender's alias is compared with it; otherwise the sender's userId
					// is compared with the stored "userId". Example: topic alias "a1" and sender
					// alias "a1" gives read; sender "a2" gives unread.
					if (topic.getAliasId() != null) {
						if (TextUtils.equals(topic.getAliasId(), temp.getAliasId())) {
							topic.setUnread(false);
						} else {
							topic.setUnread(true);
						}
					} else {
						if (TextUtils.equals(temp.getUserId(), Prefs.with(mContext).getString("userId", ""))) {
							topic.setUnread(false);
						} else {
							topic.setUnread(true);
						}
					}
					topic.setTime(temp.getTime());
					topic.setLastMessage(text);

					// The updated topic is written back to the database before the list is
					// reordered.
					conversationManager.updateTopicLastMessage(topic);

					// Moves the topic to position 1, leaving whatever is at position 0 in place.
					TopicEntity temp1 = topic;
					topics.remove(topic);
					topics.add(1, temp1);
					adapter.notifyDataSetChanged();
				} else {
					// For a topic that is not known yet, its info is fetched.
					// `getTopicInfoSuccess` then inserts it, using this `LastMessage` for its
					// time, text and unread state.
					networkOperator.getTopicInfo(TAG, topicId, getTopicInfoSuccess(temp), getTopicInfoError());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Broadcasts a command bundle on the same action the receiver listens to. The code's comments
	 * mark 21 as subscribe and 22 as unsubscribe, with the path in arg1. No receiver permission is
	 * attached to the send.
	 */
	private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {
		Intent i = new Intent("com.ralbetec.onclan.MESSAGE");
		Bundle b = new Bundle();
		b.putInt("msgtype", msgtype);
		b.putString("arg1", arg1);
		b.putString("arg2", arg2);
		b.putString("arg3", arg3);
		i.putExtras(b);
		mContext.sendBroadcast(i);
	}

	/**
	 * Scans only the in-memory list and returns the first topic whose id matches, or null. It does
	 * not consult the database, unlike `conversationManager.getTopicById`.
	 */
	private TopicEntity getTopicById(String topicId) {
		TopicEntity existsTopic = null;
		for (Object object : topics) {
			if (object instanceof TopicEntity) {
				TopicEntity entity = (TopicEntity) object;
				if (TextUtils.equals(entity.getTopicId(), topicId)) {
					existsTopic = entity;
					break;
				}
			}
		}
		return existsTopic;
	}

	/**
	 * Runs for the "ChatFragmentClick" event. It opens the conversation and then clears the unread
	 * flag both in memory and through `conversationManager`.
	 */
	@Subcriber(tag = "ChatFragmentClick")
	public void onItemClick(TopicEntity topic) {
		selectedTopic = topic;
		Intent intent = new Intent(mContext, ConversationActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("topicId", selectedTopic.getTopicId());
		bundle.putString("topicName", selectedTopic.getName());

		intent.putExtras(bundle);
		startActivity(intent);

		// setRead
		selectedTopic.setUnread(false);
		conversationManager.updateTopicRead(selectedTopic.getTopicId(), false);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result from either picker arrives here under "picked". One friend opens a direct
		// conversation by userId. Otherwise the ids are joined with commas (for example "u1" and
		// "u2" become "u1,u2") and a group chat is created. An empty pick also takes the else
		// branch and sends an empty user string.
		if (requestCode == PICK_FRIEND_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			pickedFriends = data.getExtras().getParcelableArrayList("picked");

			if (pickedFriends.size() == 1) {
				Intent intent = new Intent(mContext, ConversationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("userId", pickedFriends.get(0).userId);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				pickedFriendIds.clear();
				for (Buddie buddie : pickedFriends) {
					pickedFriendIds.add(buddie.getUserId());
				}
				String users = TextUtils.join(",", pickedFriendIds);

				dialog.show();
				networkOperator.createGroupChat(TAG, users, "", "", "", "", createChatSuccess(), createChatError());
			}
		}
	}

	/**
	 * Dismisses the progress dialog before checking the response. On success it clears the picks,
	 * inserts the new topic at position 1, subscribes to its path, stores it, and opens the
	 * conversation by topicId. Failures reported by the server show nothing.
	 */
	private Response.Listener<JSONObject> createChatSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						pickedFriendIds.clear();
						pickedFriends.clear();
						TopicEntity topic = JsonUtil.parseNewChat(response);

						topics.add(1, topic);
						sendMessage(21, topic.getPathSub(), null, null);// subscribe
						adapter.notifyDataSetChanged();
						conversationManager.addTopicToDB(topic);

						Bundle bundle = new Bundle();
						bundle.putString("topicId", topic.getTopicId());
						Intent chatIntent = new Intent(mContext, ConversationActivity.class);
						chatIntent.putExtras(bundle);
						startActivity(chatIntent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Inserts the topic at position 1 without checking whether it is already in the list.
	 */
	@Subcriber(tag = "NewGroupCreated")
	private void onNewGroupCreated(TopicEntity topic) {
		topics.add(1, topic);
		adapter.notifyDataSetChanged();
	}

	private Response.ErrorListener createChatError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				dialog.dismiss();
				SnackBarManager.showMultiLine(getActivity(), R.string.connect_error);
			}
		};
	}

	/**
	 * Group topics get a fourth option, leave group. Archive and delete call the same endpoint,
	 * with 0 and 1 as the mode argument, and share `deleteTopicSuccess`. Returning true reports
	 * the long-click as handled.
	 */
	@Subcriber(tag = "ChatFragmentLongClick")
	public boolean onItemLongClick(TopicEntity topic) {
		selectedTopic = topic;
		String[] options;
		if (selectedTopic.getType().equals("group")) {
			options = new String[] { getString(R.string.archive), getString(R.string.delete),
					getString(R.string.create_shortcut), getString(R.string.leave_group) };
		} else {
			options = new String[] { getString(R.string.archive), getString(R.string.delete),
					getString(R.string.create_shortcut) };
		}
		AlertDialogManager.showItemsDialog(mContext, "", options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case 0:
					dialog.show();
					// The topic is captured when the request is sent, so a later long-click on
					// another topic does not change what this response removes.
					networkOperator.deleteConversation(selectedTopic.getTopicId(), 0, deleteTopicSuccess(selectedTopic),
							deleteTopicError());
					break;
				case 1:
					dialog.show();
					networkOperator.deleteConversation(selectedTopic.getTopicId(), 1, deleteTopicSuccess(selectedTopic),
							deleteTopicError());
					break;
				case 2:
					createShortcut(selectedTopic.getName(), selectedTopic.getImage());
					break;
				case 3:
					dialog.show();
					networkOperator.removePeopleFromGroup(TAG, selectedTopic.getTopicId(), Prefs.with(mContext)
							.getString("userId", ""), "", leaveSuccess(), leaveError());
					break;
				}
			}
		});

		return true;
	}

	/**
	 * Name and url are captured at call time, but the continuation reads `selectedTopic` when it
	 * runs. The icon bitmap is built in the background. On the UI thread, the uninstall action is
	 * broadcast before the install action, both with the same extras, and "duplicate" is set to
	 * false.
	 */
	private void createShortcut(final String name, final String url) {
		Task.callInBackground(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				Bitmap myImage = OnClanUtil.getBitmapFromUrl(mContext, OnClanUtil.getDrawText(name), url);
				return myImage;
			}
		}).onSuccess(new Continuation<Bitmap, Task<Object>>() {
			@Override
			public Task<Object> then(Task<Bitmap> task) throws Exception {
				Intent shortcutIntent = new Intent(mContext, ConversationActivity.class);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putString("topicId", selectedTopic.getTopicId());
				bundle.putString("topicName", selectedTopic.getName());
				shortcutIntent.putExtras(bundle);
				Intent addIntent = new Intent();
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
				addIntent.putExtra("duplicate", false);
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
						OnClanUtil.drawableToBitmap(new RoundedDrawable(task.getResult())));
				addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
				mContext.sendBroadcast(addIntent);
				addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				mContext.sendBroadcast(addIntent);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * On success the topic is removed from both the list and the database. Any other status shows
	 * the server's "message" text in a snackbar.
	 */
	private Response.Listener<JSONObject> deleteTopicSuccess(final TopicEntity topic) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						// remove from view
						topics.remove(topic);
						// remove from db
						conversationManager.removeTopic(topic.getTopicId());
						adapter.notifyDataSetChanged();
					} else {
						SnackBarManager.showMultiLine(getActivity(), response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener deleteTopicError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				dialog.dismiss();
				SnackBarManager.showMultiLine(getActivity(), R.string.error);
			}
		};
	}

	/**
	 * Builds the topic from the server's info. Group topics are also subscribed through "pathSub".
	 * Unread state comes from the sender's userId when present, compared case-insensitively with
	 * the stored "userId". Otherwise both aliases must be non-null to be compared. If neither
	 * check applies, the parsed unread value is kept. The topic is inserted at position 1 only if
	 * it is not already listed, and it is not written to the database here.
	 */
	private Response.Listener<JSONObject> getTopicInfoSuccess(final LastMessage lastMessage) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						TopicEntity topic = JsonUtil.parseTopicInfo(response);
						JSONObject data = response.getJSONObject("data");
						if (TextUtils.equals(topic.getType(), "group")) {
							sendMessage(21, data.getString("pathSub"), null, null);// subscribe
						}
						if (!TextUtils.isEmpty(lastMessage.getUserId())) {
							if (lastMessage.getUserId().equalsIgnoreCase(
									Prefs.with(mContext).getString("userId", ""))) {
								topic.setUnread(false);
							} else {
								topic.setUnread(true);
							}
						} else if (lastMessage.getAliasId() != null && topic.getAliasId() != null) {
							if (lastMessage.getAliasId().equalsIgnoreCase(topic.getAliasId())) {
								topic.setUnread(false);
							} else {
								topic.setUnread(true);
							}
						}

						topic.setTime(lastMessage.getTime());
						topic.setLastMessage(lastMessage.getText());
						if (!topics.contains(topic)) {
							topics.add(1, topic);
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener getTopicInfoError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
	}

	/**
	 * Updates only the in-memory copy. The adapter is refreshed even when no topic matches.
	 */
	@Subcriber(tag = "ChatGroupNameChanged")
	private void onChatGroupNameChanged(Event.ChatGroupNameChangedEvent evt) {
		String topicId = evt.getTopicId();
		TopicEntity topic = getTopicById(topicId);
		if (topic != null) {
			topic.setName(evt.getName());
		}
		adapter.notifyDataSetChanged();
	}

	@Subcriber(tag = "ChatGroupPhotoChanged")
	public void onChatGroupPhotoChanged(Event.ChatGroupPhotoChangedEvent evt) {
		String topicId = evt.getTopicId();
		TopicEntity topic = getTopicById(topicId);
		if (topic != null) {
			topic.setImage(evt.getPhotoUrl());
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes the topic from the list and the database. No unsubscribe broadcast is sent here,
	 * whereas `leaveSuccess` sends one.
	 */
	@Subcriber(tag = "LeaveGroupEvent")
	private void onLeaveGroup(Event.LeaveGroupEvent event) {
		TopicEntity topic = event.getTopic();
		topics.remove(topic);
		adapter.notifyDataSetChanged();
		conversationManager.removeTopic(topic.getTopicId());
	}

	/**
	 * Acts on `selectedTopic` as it stands when the response arrives. Unsubscribing passes "" as
	 * arg2 and arg3, where the kick path passes null.
	 */
	private Response.Listener<JSONObject> leaveSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						topics.remove(selectedTopic);
						adapter.notifyDataSetChanged();
						// remove from db
						conversationManager.removeTopic(selectedTopic.getTopicId());
						// unsubscribe
						sendMessage(22, selectedTopic.getPathSub(), "", "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener leaveError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				dialog.dismiss();
				SnackBarManager.show(getActivity(), R.string.connect_error);
			}
		};
	}

	@Override
	public void onDetach() {
		// Cancels requests tagged with TAG, unregisters the receiver if it was registered, and
		// leaves the event bus. This undoes what `onAttach` and `loadData` set up.
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
		if (svcReceiverRegistered)
			mContext.unregisterReceiver(svcReceiver);
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}

	/**
	 * Orders topics newest first by comparing time strings as text, so the order follows real time
	 * only when the format sorts as text. Example: "12" and "09" give "09".compareTo("12") < 0, so
	 * "12" comes first. A null time becomes "", which sorts after any non-empty time.
	 */
	private class CustomComparator implements Comparator<TopicEntity> {
		@Override
		public int compare(TopicEntity lhs, TopicEntity rhs) {
			// sort from new to old
			String lhsTime = lhs.getTime();
			String rhsTime = rhs.getTime();
			if (lhsTime == null)
				lhsTime = "";
			if (rhsTime == null)
				rhsTime = "";
			return rhsTime.compareTo(lhsTime);
		}
	}
}
