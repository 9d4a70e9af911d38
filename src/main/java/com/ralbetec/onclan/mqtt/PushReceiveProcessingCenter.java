/*
 * Turns push payloads (JSON strings with a "type" and a "data" object) into stored chat state,
 * broadcasts and system notifications. processPushMessage dispatches on type. MESSAGE payloads go
 * to processChatNotifications, after the topic is fetched over the network if it is not yet
 * stored; that method stores the message, updates the topic's last message and, for messages from
 * others, queues and shows a grouped chat notification. NOTIFICATION and PUSH payloads each build
 * an intent and show a single notification. Images and database reads run on Bolts background
 * tasks, and notifications are posted on the UI thread. init must run before any payload is
 * processed, because it sets the context and collaborators every path uses.
 */
package com.ralbetec.onclan.mqtt;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.ClanWallActivity;
import com.ralbetec.onclan.CommentActivity;
import com.ralbetec.onclan.GameWallActivity;
import com.ralbetec.onclan.MainActivity;
import com.ralbetec.onclan.PhotoViewerActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.TipDetailsActivity;
import com.ralbetec.onclan.UserWallActivity;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.MessageEntity;
import com.ralbetec.onclan.dao.MessageEntityDao;
import com.ralbetec.onclan.dao.Notification;
import com.ralbetec.onclan.dao.NotificationMessage;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.network.NetworkOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiveProcessingCenter {
	/**
	 * Shared instance, created lazily by getInstance; it is not initialized until init is called.
	 */
	private static PushReceiveProcessingCenter defaultInstance;
	/**
	 * Null until init; used for preferences, resources, intents and broadcasts.
	 */
	private Context context;
	private static final String TAG = PushReceiveProcessingCenter.class
			.getSimpleName();
	/**
	 * Created only on the first init and kept across later init calls, while the other
	 * collaborators are fetched again on each call.
	 */
	private OnClanNotificationManager notificationManager;
	private NetworkOperator networkOperator;
	private ConversationManager conversationManager;
	private DaoManager daoManager;
	private MessageEntityDao messageEntityDao;
	/**
	 * Time in milliseconds of the last chat notification shown with sound; 0 means none has been
	 * shown since this instance was created. It is one value for all topics, so the five-second
	 * quiet period is shared across conversations.
	 */
	private long timeBetweenNotify = 0;

	/**
	 * Returns the shared instance without initializing it; callers chain init(context) before
	 * processing.
	 */
	public static PushReceiveProcessingCenter getInstance() {
		if (defaultInstance == null) {
			synchronized (PushReceiveProcessingCenter.class) {
				if (defaultInstance == null) {
					defaultInstance = new PushReceiveProcessingCenter();
				}
			}
		}
		return defaultInstance;
	}

	/**
	 * Returns this so that callers can write getInstance().init(context).processPushMessage(json).
	 */
	public PushReceiveProcessingCenter init(Context context) {
		this.context = context;
		if (notificationManager == null) {
			notificationManager = new OnClanNotificationManager(context);
		}
		networkOperator = NetworkOperator.getInstance().init(context);
		conversationManager = ConversationManager.getInstance(context);
		daoManager = DaoManager.getInstance(context);
		messageEntityDao = daoManager.getMessageEntityDao();
		return this;
	}

	/**
	 * A payload without "type" or "data" throws JSONException, which is caught and logged, so the
	 * payload is dropped. A type matching none of the four branches is ignored.
	 */
	public void processPushMessage(String json) {
		try {
			JSONObject object = new JSONObject(json);
			String type = object.getString("type");
			JSONObject data = object.getJSONObject("data");
			if (type.equalsIgnoreCase("MESSAGE")) {
				String topicId = data.getString("topicId");
				// For an unknown topic, the original data is captured by the success listener,
				// which stores the topic and then resumes chat processing. On a network error the
				// message is only logged and not processed.
				if (!conversationManager.checkTopicExists(topicId)) {
					networkOperator.getTopicInfo(TAG, topicId,
							getTopicInfoSuccess(data), getTopicInfoError());
				} else {
					TopicEntity topic = conversationManager
							.getTopicById(topicId);
					// Makes sure one Notification row exists per topic id, so that
					// getNotificationId and getNotificationMessagesTask can find it later.
					if (!daoManager.isNotificationExists(topicId)) {
						Notification notification = new Notification();
						notification.setTopicId(topicId);
						notification.setTopicName(topic.getName());
						daoManager.getNotificationDao().insert(notification);
					}
					if (topic != null) {
						processChatNotifications(data, topic);
					}
				}
			} else if (type.equalsIgnoreCase("NOTIFICATION")) {
				// Stays empty when there is no "from" object. Such payloads are processed with an
				// empty sender.
				String fromUserId = "", fromUserName = "";
				if (data.has("from")) {
					fromUserId = data.getJSONObject("from").getString("userId");
					fromUserName = data.getJSONObject("from").getString(
							"fullname");
					// Actions made by the logged-in user (matched case-insensitively against the
					// stored "userId") produce no notification.
					if (fromUserId.equalsIgnoreCase(Prefs.with(context).getString(
							"userId", ""))) {
						return;
					}
				}
				processNotifications(data, fromUserId, fromUserName);
			} else if (type.equalsIgnoreCase("CONTROL")) {
				String command = data.getString("command");
				if (command.equalsIgnoreCase("refresh_news")) {
					// Only "refresh_news" is handled; it becomes broadcast code 69 with no
					// arguments. Other commands are ignored.
					sendMessage(69, null, null,
							null);
				}
			} else if (type.equalsIgnoreCase("PUSH")) {
				String text = data.getString("text");
				Intent intent = null;
				Bundle bundle = null;
				// A "url" wins over everything else. Otherwise the first key present, in the order
				// postId, gameId, userId, tipId, clanId, picks the screen. For example, data
				// holding both postId and clanId opens CommentActivity. With none of these keys,
				// the intent is empty.
				if (data.has("url")) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(data.getString("url")));
				} else {
					if (data.has("postId")) {
						intent = new Intent(context, CommentActivity.class);
						bundle = new Bundle();
						bundle.putString("postId", data.getString("postId"));
						intent.putExtras(bundle);
					} else if (data.has("gameId")) {
						intent = new Intent(context, GameWallActivity.class);
						bundle = new Bundle();
						bundle.putString("gameId", data.getString("gameId"));
						intent.putExtras(bundle);
					} else if (data.has("userId")) {
						intent = new Intent(context, UserWallActivity.class);
						bundle = new Bundle();
						bundle.putString("userId", data.getString("userId"));
						intent.putExtras(bundle);
					} else if (data.has("tipId")) {
						intent = new Intent(context, TipDetailsActivity.class);
						bundle = new Bundle();
						bundle.putString("tipId", data.getString("tipId"));
						intent.putExtras(bundle);
					} else if (data.has("clanId")) {
						intent = new Intent(context, ClanWallActivity.class);
						bundle = new Bundle();
						bundle.putString("clanId", data.getString("clanId"));
						intent.putExtras(bundle);
					} else {
						intent = new Intent();
					}
				}

				// Puts the parent chain declared for MainActivity ahead of the target intent, so
				// that leaving the opened screen goes back into the app.
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
				stackBuilder.addParentStack(MainActivity.class);
				stackBuilder.addNextIntent(intent);
				// Request code 0 with FLAG_UPDATE_CURRENT means a later pending intent that
				// matches an earlier one (same action, data and component) overwrites that one's
				// extras.
				PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
						PendingIntent.FLAG_UPDATE_CURRENT);

				// PUSH notifications use the launcher icon as the large image, and the text serves
				// as both content and ticker.
				Bitmap largeIcon = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.ic_launcher);
				notificationManager.showSmallStyleNotification(
						context.getString(R.string.app_name), text, text,
						pendingIntent, largeIcon);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the tap intent from "action" and the sender, composes the text from "title" and
	 * "text", then hands off to showNotifications for the avatar download. A missing "action",
	 * "title" or "text" throws JSONException, and no notification is shown.
	 */
	private void processNotifications(JSONObject data, final String fromUserId,
			final String fromUserName) {
		try {
			PendingIntent pendingIntent = null;
			String action = data.getString("action");
			String objectId = "";
			// The object id is taken from the first key present in "objects", in the order gameId,
			// clanId, postId. It stays empty if there is none.
			if (data.has("objects")) {
				JSONObject objects = data.getJSONObject("objects");
				if (objects.has("gameId")) {
					objectId = objects.getString("gameId");
				} else if (objects.has("clanId")) {
					objectId = objects.getString("clanId");
				} else if (objects.has("postId")) {
					objectId = objects.getString("postId");
				}
			}
			String avatar = "";
			if (data.has("from")) {
				JSONObject fromObj = data.getJSONObject("from");
				avatar = fromObj.getString("avatar");
				fromObj.getString("fullname");
			}
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Substring matches run in order. An action containing both "post" and "photo" opens
			// the post screen. Actions matching no branch leave an empty intent.
			if (action.contains("post")) {
				intent = new Intent(context, CommentActivity.class);
				bundle.putString("postId", objectId);
				intent.putExtras(bundle);
			}else if (action.contains("photo")) {
				intent = new Intent(context, PhotoViewerActivity.class);
				ArrayList<String> photos = new ArrayList<String>();
				photos.add(objectId);
				bundle.putStringArrayList("photos", photos);
				bundle.putInt("pos", 0);
				bundle.putString("text", "");
				intent.putExtras(bundle);
			} else if (action.contains("follow")) {
				intent = new Intent(context, UserWallActivity.class);
				bundle.putString("userId", fromUserId);
				bundle.putString("userName", fromUserName);
				intent.putExtras(bundle);
			} else if (action.equals("requested_join_clan")
					|| action.equals("accept_join_clan")
					|| action.equals("invite")) {
				intent = new Intent(context, ClanWallActivity.class);
				bundle.putString("clanId", objectId);
				intent.putExtras(bundle);
			} else if (action.equals("invite_game")) {
				intent = new Intent(context, GameWallActivity.class);
				bundle.putString("gameId", objectId);
				bundle.putBoolean("openInstall", true);
				intent.putExtras(bundle);
			} else if (action.equals("kicked_clan")) {
				intent = new Intent();
			}
			String title = context.getString(R.string.app_name);
			String text = "";
			// A non-empty text is quoted after the title. For example, title "Sam commented" and
			// text "nice" give: Sam commented: "nice". An empty text gives the title alone.
			if (!TextUtils.isEmpty(data.getString("text"))) {
				text = data.getString("title") + ": \""
						+ data.getString("text") + "\"";
			} else {
				text = data.getString("title");
			}
			pendingIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			String ticker = "";
			// The ticker falls back to the app name when the composed text is empty.
			if (!TextUtils.isEmpty(text)) {
				ticker = text;
			} else {
				ticker = title;
			}
			showNotifications(avatar, title, text, ticker, pendingIntent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads the sender's avatar off the main thread, then posts the notification on the UI
	 * thread. onSuccess skips the posting if the background task failed, so a failed avatar fetch
	 * means no notification.
	 */
	private void showNotifications(final String avatar, final String title,
			final String text, final String ticker,
			final PendingIntent pendingIntent) {
		Task.callInBackground(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				Bitmap avatarImg = OnClanUtil.getBitmapFromUrl(context,
						OnClanUtil.getDrawText(title), avatar);
				return avatarImg;
			}
		}).onSuccess(new Continuation<Bitmap, Object>() {
			@Override
			public Object then(Task<Bitmap> task) throws Exception {
				Bitmap avatarImg = task.getResult();
				notificationManager.showSmallStyleNotification(title, text,
						ticker, pendingIntent, avatarImg);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Runs a three-stage chain: the topic image is loaded in the background, then the topic's
	 * queued messages are loaded, then a big-style notification is posted on the UI thread. The
	 * stages have different result types, so the image is kept in a Capture for the last stage.
	 */
	private void showChatNotifications(final long notificationId,
			final String fromUserName, final TopicEntity topic, final boolean sound) {
		final String topicId = topic.getTopicId();

		final Capture<Bitmap> bitmap = new Capture<Bitmap>();
		Task.callInBackground(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				Bitmap image = OnClanUtil.getBitmapFromUrl(context,
						OnClanUtil.getDrawText(topic.getName()), topic.getImage());
				return image;
			}
		}).continueWithTask(new Continuation<Bitmap, Task<List<NotificationMessage>>>() {
			@Override
			public Task<List<NotificationMessage>> then(Task<Bitmap> task)
					throws Exception {
				bitmap.set(task.getResult());
				return getNotificationMessagesTask(topicId);
			}
		})
		.onSuccess(new Continuation<List<NotificationMessage>, Object>() {
			@Override
			public Object then(Task<List<NotificationMessage>> task)
					throws Exception {
				List<NotificationMessage> notificationMessages = task
						.getResult();
				notificationManager.showBigStyleNotification(notificationId,
						topicId, fromUserName, topic.getName(), topic.getType(),
						notificationMessages, bitmap.get(), sound);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Resolves the topic's Notification row and then loads all NotificationMessage rows linked to
	 * its id. It relies on that row having been created in processPushMessage or
	 * getTopicInfoSuccess.
	 */
	private Task<List<NotificationMessage>> getNotificationMessagesTask(
			final String topicId) {
		return Task.callInBackground(new Callable<List<NotificationMessage>>() {
			@Override
			public List<NotificationMessage> call() throws Exception {
				Notification notification = daoManager
						.getNotificationByTopicId(topicId);
				return daoManager.getNotificationMessages(notification.getId());
			}
		});
	}

	/**
	 * Builds a listener that closes over the original push data. Only a response with status true
	 * and errorCode 0 is used; any other response is logged and ignored.
	 */
	private Response.Listener<JSONObject> getTopicInfoSuccess(
			final JSONObject data) {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");

					if (status && errorCode == 0) {
						TopicEntity topic = JsonUtil
								.parseTopicInfo(response);
						if (!daoManager.isNotificationExists(topic.getTopicId())) {
							Notification notification = new Notification();
							notification.setTopicId(topic.getTopicId());
							notification.setTopicName(topic.getName());
							// insertOrReplace here, where the known-topic path uses insert; either
							// way there is at most one row per topic id after the existence check.
							daoManager.getNotificationDao().insertOrReplace(
									notification);
						}
						// The topic must be saved first, because processChatNotifications reads it
						// back by id and does nothing when it is not found.
						conversationManager.addTopicToDB(topic);
						processChatNotifications(data, topic);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * topicEntity, the argument, drives the notification checks (alias, mute flag, type). topic,
	 * read fresh from storage, supplies the row id for the message and receives the last-message
	 * update. Only text, image, sticky, voice, add_user, kick_user and left are handled.
	 */
	private void processChatNotifications(JSONObject data, TopicEntity topicEntity) {
		try {
			if (data != null) {
				MessageEntity message = new MessageEntity();
				String messageType = data.getString("type");
				String fromUserId = "";
				String fromAliasId = "";
				
				boolean updateTopic = false;
				TopicEntity topic = conversationManager.getTopicById(topicEntity.getTopicId());
				
				// Looked up once, before branching, and shared by every message type that queues a
				// notification.
				long notificationId = daoManager.getNotificationId(topicEntity.getTopicId());
				
				if (topic != null) {
					// From user
					String fromUserName;
					String textContent, tickerContent;

					JSONObject from = data.getJSONObject("from");

					// The sender may be identified by an alias, a user id, or both. Both are
					// recorded when present.
					if (from.has("aliasId")) {
						fromAliasId = from.getString("aliasId");
						message.setFromAliasId(fromAliasId);
					}
					
					if (from.has("userId")) {
						fromUserId = from.getString("userId");
						message.setFromUserId(fromUserId);
					}
					
					// Text message
					if (TextUtils.equals(messageType,
							"text")) {
						fromUserName = from.getString("fullname");
						textContent = data.getString("text");
						tickerContent = fromUserName + ": " + textContent;
						message.setMessageId(data.getString("messageId"));
						message.setType("text");
						message.setText(textContent);
						// Without a "textColor", the stored color defaults to "000000".
						if (data.has("textColor"))
							message.setTextColor(data.getString("textColor"));
						else
							message.setTextColor("000000");
						message.setFromUserName(fromUserName);
						// The timestamp is the local time of receipt, not a time from the payload.
						message.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
						message.setStatus(0);
						message.setTopicId(topic.getId());
						
						// A user id takes precedence over an alias: a message carrying both is
						// judged by its user id alone. With neither, updateTopic stays false, so
						// no notification is shown and the topic is marked read.
						if (!TextUtils.isEmpty(fromUserId)) {
							updateTopic = checkFromSomeoneElse(fromUserId);
							if (updateTopic) {
								persistAndShowNotificationMessage(notificationId, topicEntity, fromUserName, textContent, tickerContent);
							}
						} else if (!TextUtils.isEmpty(fromAliasId)) {
							updateTopic = checkFromAliasSomeOneElse(fromAliasId, topicEntity);
							if (updateTopic) { 
								persistAndShowNotificationMessage(notificationId, topicEntity, fromUserName, textContent, tickerContent);
							}
						}
						
						// The topic's last message is updated even for the user's own messages. In
						// that case it is marked read, because updateTopic is false.
						updateLastMessage(topic, message, updateTopic);
					} else if (TextUtils.equals(messageType, // Image message
							"image")) {
						fromUserName = from.getString("fullname");
						// For media messages, the notification body and ticker are the same
						// localized string, formatted with the sender's name.
						textContent = String.format(
								context.getString(R.string.smb_sent_image), fromUserName);
						tickerContent = String.format(
								context.getString(R.string.smb_sent_image), fromUserName);
						message.setMessageId(data.getString("messageId"));
						message.setType("image");
						message.setFromUserName(fromUserName);
						message.setAttachmentId(data.getString("attachmentId"));
						message.setHeight(data.getInt("height"));
						message.setAttachmentThumb(data.getString("thumb"));
						message.setAttachmentUrl(data.getString("url"));
						message.setWidth(data.getInt("width"));
						message.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
						message.setStatus(0);
						message.setTopicId(topic.getId());
						
						if (!TextUtils.isEmpty(fromUserId)) {
							updateTopic = checkFromSomeoneElse(fromUserId);
							if (updateTopic) { 
								persistAndShowNotificationMessage(notificationId, topicEntity, fromUserName, textContent, tickerContent);
							}
						} else if (!TextUtils.isEmpty(fromAliasId)) {
							updateTopic = checkFromAliasSomeOneElse(fromAliasId, topicEntity);
							if (updateTopic) { 
								persistAndShowNotificationMessage(notificationId, topicEntity, fromUserName, textContent, tickerContent);
							}
						}
						
						updateLastMessage(topic, message, updateTopic);
					} else if (TextUtils.equals(messageType, "sticky")) {
						fromUserName = from.getString("fullname");
						textContent = String.format(context.getString(R.string.smb_sent_sticker), fromUserName);
						tickerContent = String.format(context.getString(R.string.smb_sent_sticker), fromUserName);
						message.setMessageId(data.getString("messageId"));
						message.setFromUserId(fromUserId);
						message.setFromUserName(fromUserName);
						message.setStickerId(data.getString("emojiId"));
						message.setType("sticky");
						message.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
						message.setStatus(0);
						message.setTopicId(topic.getId());
						
						if (!TextUtils.isEmpty(fromUserId)) {
							updateTopic = checkFromSomeoneElse(fromUserId);
							if (updateTopic) { 
								persistAndShowNotificationMessage(notificationId, topicEntity, fromUserName, textContent, tickerContent);
							}
						} else if (!TextUtils.isEmpty(fromAliasId)) {
							updateTopic = checkFromAliasSomeOneElse(fromAliasId, topicEntity);
							if (updateTopic) { 
								persistAndShowNotificationMessage(notificationId, topicEntity, fromUserName, textContent, tickerContent);
							}
						}
						
						updateLastMessage(topic, message, updateTopic);
					} else if (TextUtils.equals(messageType, "voice")) {
						fromUserName = from.getString("fullname");
						textContent = String.format(context.getString(R.string.smb_sent_voice_message), fromUserName);
						tickerContent = String.format(context.getString(R.string.smb_sent_voice_message), fromUserName);
						message.setMessageId(data.getString("messageId"));
						message.setFromUserId(fromUserId);
						message.setFromUserName(fromUserName);
						message.setType("voice");
						message.setAttachmentId(data.getString("attachmentId"));
						message.setAttachmentUrl(data.getString("url"));
						message.setLength(data.getLong("length"));
						message.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
						message.setStatus(0);
						message.setTopicId(topic.getId());
						
						if (!TextUtils.isEmpty(fromUserId)) {
							updateTopic = checkFromSomeoneElse(fromUserId);
							if (updateTopic) { 
								persistAndShowNotificationMessage(notificationId, topicEntity, fromUserName, textContent, tickerContent);
							}
						} else if (!TextUtils.isEmpty(fromAliasId)) {
							updateTopic = checkFromAliasSomeOneElse(fromAliasId, topicEntity);
							if (updateTopic) { 
								persistAndShowNotificationMessage(notificationId, topicEntity, fromUserName, textContent, tickerContent);
							}
						}
						
						updateLastMessage(topic, message, updateTopic);
					} else if (TextUtils.equals(messageType,
							"add_user")) {
						// For add_user, the user id is optional. When it is the logged-in user,
						// nothing is stored; broadcast 21 carries the topic's pathSub instead.
						String userId = "";
						if (data.has("userId")) {
							userId = data.getString("userId");
						}
						if (!TextUtils.equals(
								userId,
								Prefs.with(context).getString(
										"userId",
										""))) {
							message.setText(data.getString("text"));
							message.setType(messageType);
							message.setTopicId(topic.getId());
							message.setTimestamp(
									OnClanUtil.parseFullTime(System
											.currentTimeMillis()));
							if (data.has("messageId"))
								message.setMessageId(data.getString("messageId"));
						} else {
							sendMessage(21,
									topicEntity.getPathSub(), null, null);
						}
					} else if (TextUtils.equals(messageType, "kick_user")
							|| TextUtils.equals(messageType, "left")) {
						// For kick_user and left, the user id is required. When it is the
						// logged-in user, broadcast 22 carries the pathSub and the topic id
						// instead of storing a message. These membership types do not update the
						// topic's last message.
						String userId = data.getString("userId");
						if (!TextUtils.equals(userId,
								Prefs.with(context).getString("userId", ""))) {
							message.setText(data.getString("text"));
							message.setType(messageType);
							message.setTopicId(topic.getId());
							message.setTimestamp(OnClanUtil.parseFullTime(System.currentTimeMillis()));
							if (data.has("messageId")) message.setMessageId(data.getString("messageId"));
						} else {
							sendMessage(22,
									topicEntity.getPathSub(), topicEntity.getTopicId(), null);
						}
					}
					// A message is stored only when a messageId was set and no row with that id
					// exists, so a repeated push for the same message does not add a duplicate.
					// The self-membership branches and unhandled types leave messageId null and
					// store nothing.
					if (message.getMessageId() != null) {
						if (!conversationManager.checkMessageExists(message.getMessageId())) {
							messageEntityDao.insert(message);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false only when the topic has an alias and it equals the message's alias. For
	 * example, a topic with alias "a1" and a message from "a1" gives false, while a topic with no
	 * alias always gives true.
	 */
	private boolean checkFromAliasSomeOneElse(String aliasId, TopicEntity topicEntity) {
		if (topicEntity.getAliasId() == null || TextUtils.isEmpty(topicEntity.getAliasId())) {
			return true;
		} else {
			if (!TextUtils.equals(aliasId, topicEntity.getAliasId())) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Compares against the stored "userId", which defaults to "" when none is stored, so any
	 * non-empty sender counts as someone else in that case.
	 */
	private boolean checkFromSomeoneElse(String userId) {
		if (!TextUtils.equals(userId, Prefs.with(context).getString("userId", ""))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies the message's text, sender and time onto the topic, sets unread from updateTopic, and
	 * persists the result through conversationManager.
	 */
	private void updateLastMessage(TopicEntity topic, MessageEntity message,
			boolean updateTopic) {
		topic.setLastMessage(message.getText());
		topic.setLastMessageAliasId(message.getFromAliasId());
		topic.setLastMessageUserName(message.getFromUserName());
		topic.setLastMessageUserId(message.getFromUserId());
		topic.setUnread(updateTopic);
		topic.setTime(message.getTimestamp());
		conversationManager.updateTopicLastMessage(topic);
	}

	private void persistAndShowNotificationMessage(long notificationId,
			TopicEntity topicEntity, String fromUserName, String textContent,
			String tickerContent) {
		// No notification is shown for the topic currently open on screen, or for a topic with
		// notifications turned off (a topic known only from the recent list has no flag: on).
		if (!TextUtils.equals(topicEntity.getTopicId(), Prefs.with(context)
				.getString("currentActiveTopic", ""))
				&& !Boolean.FALSE.equals(topicEntity.getNotification())) {
			NotificationMessage msg = new NotificationMessage();
			String message = "";
			// Group and clan topics store the ticker, which carries the sender's name (for example
			// "Sam: hi"), because many people post there. Other topics store the bare text ("hi").
			if (topicEntity.getType().equalsIgnoreCase("group") || topicEntity.getType().equalsIgnoreCase("clan")) {
				message = tickerContent;
			} else {
				message = textContent;
			}
			msg.setMessage(message);
			msg.setNotificationId(notificationId);
			// The row is inserted before the notification is shown, so the background load in
			// showChatNotifications includes this message.
			daoManager.getNotificationMessageDao().insert(msg);
			// The first chat notification since this instance was created always sounds and starts
			// the quiet period.
			if (timeBetweenNotify == 0) {
				showChatNotifications(notificationId,
						fromUserName, topicEntity, true);
				timeBetweenNotify = System.currentTimeMillis();
			} else {
				// Notifications within 5 seconds of the last sounded one stay silent
				if (timeBetweenNotify + 5000L > System
						.currentTimeMillis()) {
					showChatNotifications(notificationId,
							fromUserName, topicEntity,
							false);
				} else {
					// For example, a sound at t=0 followed by messages at t=3000 (silent; the
					// timestamp is not moved) and at t=6000 (sounds, and the timestamp resets to
					// 6000). A steady stream therefore sounds at most once per five seconds.
					showChatNotifications(notificationId,
							fromUserName, topicEntity,
							true);
					timeBetweenNotify = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Errors are only logged, so a message for a topic that could not be fetched is neither stored
	 * nor notified.
	 */
	private Response.ErrorListener getTopicInfoError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
	}

	/**
	 * Sends a broadcast with the action "com.ralbetec.onclan.MESSAGE". The int code goes in
	 * "msgtype" and up to three strings go in "arg1" to "arg3". Any receiver registered for this
	 * action gets it.
	 */
	private void sendMessage(int msgtype, String prefix, String arg2,
			String arg3) {
		// Codes sent from this class: 69 for a news refresh, 21 when the user was added to a
		// topic, and 22 when the user was removed from or left a topic.
		Intent i = new Intent("com.ralbetec.onclan.MESSAGE");
		Bundle b = new Bundle();
		b.putInt("msgtype", msgtype);
		b.putString("arg1", prefix);
		b.putString("arg2", arg2);
		b.putString("arg3", arg3);
		i.putExtras(b);
		context.sendBroadcast(i);
	}
}
