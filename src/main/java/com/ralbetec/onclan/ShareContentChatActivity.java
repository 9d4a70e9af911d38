/*
 * Lets the user share content with one or more chats: pasted text, an image content URI from
 * another app, or an existing image message being forwarded, all read from the launching intent.
 * Two tabs, recent conversations and friends, report picks through the add and remove callbacks,
 * which keep topicIds (pick order) and shareItems (keyed by topic id) in step and refresh the
 * avatar strip. With one pick, sending opens that conversation with the payload. With several,
 * each topic gets its own message with sender fields set, and the message goes out as an in-app
 * broadcast. URI images are decoded, uploaded and published on a Bolts task chain.
 */
package com.ralbetec.onclan;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.commons.StorageUtil;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.fragment.ShareMessageConversationFragment;
import com.ralbetec.onclan.fragment.ShareMessageFriendFragment;
import com.ralbetec.onclan.model.ImageMessage;
import com.ralbetec.onclan.model.Message;
import com.ralbetec.onclan.model.TextMessage;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.mqtt.ConversationManager;
import com.ralbetec.onclan.mqtt.MessageGenerator;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.network.UploadTask;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.RoundedDrawable;
import com.ralbetec.onclan.widget.SlidingTabLayout;
import com.ralbetec.onclan.widget.TabBarView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareContentChatActivity extends BaseActivity implements
		ShareMessageFriendFragment.ChangeUserChat,
		ShareMessageConversationFragment.ManipulateTopicListener,
		AdapterView.OnItemClickListener {

	/**
	 * Used as the analytics screen name and as the request tag passed to the network calls.
	 */
	private final String TAG = ShareContentChatActivity.class.getSimpleName();

	/**
	 * Bottom bar holding the selected-chat strip and the send button; checkList shows it only
	 * while something is selected.
	 */
	View bottomView;
	HListView selectedListView;
	ImageButton btnSend;

	private SectionPagerAdapter pagerAdapter;
	private ChatSelectedAdapter chatSelectedAdapter;

	/**
	 * Shared payload from the intent. The single-recipient path checks text before uri, while the
	 * multi-recipient loop checks uri before text.
	 */
	private String text;
	private Uri uri;
	private ImageMessage imageMessage;
	
	private ConversationManager conversationManager;
	private NetworkOperator networkOperator;

	private boolean isLoadMore = false;

	/**
	 * Maps topic id to the selection that produced it. topicIds holds the same ids in pick order
	 * and is the list that backs chatSelectedAdapter, so both must change together.
	 */
	private HashMap<String, ShareItem> shareItems = new HashMap<String, ShareItem>();
	private ArrayList<String> topicIds = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);

		setContentView(R.layout.activity_share_message);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(getResources().getColor(
				R.color.action_bar_color));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		setSupportActionBar(toolbar);
		// Must run before the adapter and checkList below, which use selectedListView and
		// bottomView.
		findViews();
		getSupportActionBar().setTitle(R.string.share_message);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// get instance
		conversationManager = ConversationManager.getInstance(this);
		networkOperator = NetworkOperator.getInstance().init(this);

		// get from intent
		getData();

		// register view pager
		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		SlidingTabLayout tabBar = (SlidingTabLayout) findViewById(R.id.pager_tab);
		tabBar.setDistributeEvenly(true);
		tabBar.setDefaultTextColor("#FFFFFF");

		// Both tab fragments are built here, so the adapter can later forward select and unselect
		// calls to them.
		pagerAdapter = new SectionPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		tabBar.setViewPager(viewPager);

		// The adapter is given topicIds itself, so additions and removals show up after
		// notifyDataSetChanged.
		chatSelectedAdapter = new ChatSelectedAdapter(this,
				R.layout.item_selected_share_message, topicIds);
		selectedListView.setAdapter(chatSelectedAdapter);
		selectedListView.setOnItemClickListener(this);
		// Nothing is selected yet, so this hides the bottom bar.
		checkList();
	}

	private void findViews() {
		selectedListView = (HListView) findViewById(R.id.hListView1);
		btnSend = (ImageButton) findViewById(R.id.btn_send);
		bottomView = findViewById(R.id.bottom);

		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
	}
	
	/**
	 * With exactly one pick, the payload goes to ConversationActivity, which does the sending.
	 * Otherwise send runs once per selected topic. For example, three picks lead to three calls,
	 * each with its own message object. With zero picks the loop does nothing and the activity
	 * just finishes. The toast shows in both branches, even though finish has already been called.
	 */
	public void sendMessage() {
		if (topicIds.size() == 1) {
			Intent i = new Intent(
					ShareContentChatActivity.this,
					ConversationActivity.class);
			i.putExtra("topicId", topicIds.get(0));
			// The name comes from the stored TopicEntity, so every selection must carry a topic.
			i.putExtra("topicName", shareItems.get(topicIds.get(0)).getTopic().getName());
			if (text != null)
				i.putExtra("sharedText", text);
			else if (uri != null)
				i.putExtra("sharedUri", uri.toString());
			else
				i.putExtra("message", imageMessage);
			startActivity(i);
			finish();
		} else {
			for (int i = 0; i < topicIds.size(); i++) {
				if (uri != null) {
					// Starts empty; generatePreSendImageMessage and updateImageMessage fill it in
					// during the upload chain.
					final ImageMessage imageMessage = new ImageMessage();
					send(i, imageMessage);
				} else if (text != null) {
					final TextMessage textMessage = new TextMessage();
					send(i, textMessage);
				}
				else if (imageMessage != null) {
					// Each recipient gets a copy, so the id and timestamp set in
					// forwardImageMessage don't change the one shared instance.
					send(i, copyImageMessage(imageMessage));
				}
			}
			finish();
		}
		Toast.makeText(this, R.string.message_sent, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Fills the sender fields for one topic, then passes the message to the dispatching
	 * sendMessage overload. Clan topics use the topic's alias when it has one, and the user's own
	 * profile from Prefs otherwise. The topic is fetched from the server and saved when it is not
	 * stored locally. Chats of subtype alias_alias or user_alias use the current user's entry in
	 * the topic member list, fetched and cached when missing. Other chats use the profile. The
	 * fetch paths complete after the activity may have finished.
	 */
	@SuppressWarnings("deprecation")
	private void send(final int position, final Message message) {
		ArrayList<User> users = conversationManager.getTopicUserList(topicIds.get(position));
		ShareItem shareItem = shareItems.get(topicIds.get(position));
		final String topicId = shareItem.getTopic().getTopicId();
		final String topicPathPub = shareItem.getTopic().getPathPub();
		String type = shareItem.getTopic().getType();
		String subType = shareItem.getTopic().getSubType();

		if (type.equals("clan")) {
			// Clan : get user id
			TopicEntity topic = conversationManager.getTopicById(topicId);

			if (topic == null) {
				// A false return means no request was made; that case is treated as an expired
				// session.
				boolean isValid = networkOperator.getTopicInfo(TAG, topicId,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									boolean status = response
											.getBoolean("status");
									int errorCode = response
											.getInt("errorCode");
									// Only a true status with errorCode 0 leads to a send; any
									// other reply sends nothing.
									if (status
											&& errorCode == 0) {
										TopicEntity topic = JsonUtil.parseTopicInfo(response);
										conversationManager.addTopicToDB(topic);

										// A non-empty alias id means the message is sent as that
										// alias rather than as the user.
										if (topic.getAliasId() != null && !TextUtils.isEmpty(topic.getAliasId())) {
											message.setFromAliasId(topic.getAliasId());
											message.setFromUserAvatar(topic.getAliasAvatar());
											message.setFromUserName(topic.getAliasName());
										} else {
											// Missing preferences fall back to empty strings.
											message.setFromUserId(Prefs.with(mContext).getString("userId", ""));
											message.setFromUserName(Prefs.with(mContext).getString("displayName", ""));
											message.setFromUserAvatar(Prefs.with(mContext).getString("userAvatar",
													""));
										}
										sendMessage(topicId, topicPathPub, message);
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								error.printStackTrace();
								Toast.makeText(getApplicationContext(), error.toString(),
										Toast.LENGTH_SHORT).show();
							}
						});
				if (!isValid)
					OnClanUtil.sessionExpired(mContext);
			} else {
				if (topic.getAliasId() != null && !TextUtils.isEmpty(topic.getAliasId())) {
					message.setFromAliasId(topic.getAliasId());
					message.setFromUserAvatar(topic.getAliasAvatar());
					message.setFromUserName(topic.getAliasName());
				} else {
					message.setFromUserId(Prefs.with(mContext).getString("userId", ""));
					message.setFromUserName(Prefs.with(mContext).getString("displayName", ""));
					message.setFromUserAvatar(Prefs.with(mContext).getString("userAvatar", ""));
				}
				sendMessage(topicId, topicPathPub, message);
			}

		} else {
			// chat : get user alias id (if alias), get chat alias id (if user
			// alias)
			if (subType == null) {
				message.setFromUserId(Prefs.with(mContext).getString("userId", ""));
				message.setFromUserName(Prefs.with(mContext).getString("displayName", ""));
				message.setFromUserAvatar(Prefs.with(mContext).getString("userAvatar", ""));
				sendMessage(topicId, topicPathPub, message);
			} else if ((subType.equalsIgnoreCase("alias_alias"))
					|| (subType.equalsIgnoreCase("user_alias"))) {
				// Cached member list from conversationManager; when it is null, the list is
				// requested instead.
				if (users != null) {
					User user = getUser(users);
					message.setFromUserName(user.displayName);
					message.setFromUserAvatar(user.avatar);
					message.setFromAliasId(user.aliasId);
					sendMessage(topicId, topicPathPub, message);
				} else {
					networkOperator.getListUserInChat(TAG, topicId, "", 200,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									Log.i("listUser", response.toString());
									ArrayList<User> users = JsonUtil.parseChatUserList(response);
									// The list is cached, so later sends to this topic take the
									// branch above.
									conversationManager.saveTopicUserList(
											topicId, users);

									User user = getUser(users);
									message.setFromUserName(user.displayName);
									message.setFromUserAvatar(user.avatar);
									message.setFromAliasId(user.aliasId);
									sendMessage(topicId, topicPathPub, message);
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									error.printStackTrace();
								}
							});
				}
			} else {
				message.setFromUserId(Prefs.with(mContext).getString("userId", ""));
				message.setFromUserName(Prefs.with(mContext).getString("displayName", ""));
				message.setFromUserAvatar(Prefs.with(mContext).getString("userAvatar", ""));
				sendMessage(topicId, topicPathPub, message);
			}
		}
	}

	/**
	 * A TextMessage goes to the text path. Any other message is an ImageMessage: with a shared uri
	 * it is uploaded first, and with a forwarded imageMessage it reuses the existing attachment.
	 */
	private void sendMessage(String topicId, String topicPathPub, Message message) {
		if (message instanceof TextMessage) {
			sendTextMessage(topicId, topicPathPub, (TextMessage) message);
		} else if (uri != null) {
			sendImageMessage(topicId, topicPathPub, (ImageMessage) message);
		} else if (imageMessage != null) {
			forwardImageMessage(topicId, topicPathPub, (ImageMessage) message);
		}
	}

	/**
	 * Completes the text message and publishes it. Status is set to 1 and a fresh message id is
	 * assigned.
	 */
	private void sendTextMessage(String topicId, String topicPathPub,
			TextMessage sendMessage) {
		sendMessage.setType("text");
		long currentTime = System.currentTimeMillis();
		sendMessage.setTimestamp(OnClanUtil.parseFullTime(currentTime));
		sendMessage.setMessageId(MessageGenerator.generateMessageId());
		sendMessage.setStatus(1);
		// Strips trailing whitespace only, so "hi \n" becomes "hi" while leading spaces stay.
		sendMessage.setText(text.replaceAll("\\s+$", ""));
		String textColor = Integer.toHexString(getResources().getColor(
				R.color.chat_text_black));
		// toHexString of an opaque color gives eight digits, and dropping the first two removes
		// the alpha. For example, 0xFF112233 gives "ff112233" and then "112233".
		sendMessage.setTextColor(textColor.substring(2, textColor.length()));

		// Tells the generator whether to build the JSON as an alias sender.
		boolean alias = false;
		if (sendMessage.getFromAliasId() != null && !TextUtils.isEmpty(sendMessage.getFromAliasId()))
			alias = true;
		String msg = MessageGenerator
				.generateTextMessage(sendMessage, topicId, alias);
		// Every publish in this class uses msgtype 23 with the topic's publish path.
		sendMessage(23, topicPathPub, msg,
				sendMessage.getMessageId());
	}

	/**
	 * Starts from a completed task so that loadBitmapAsync runs as a continuation. The last step
	 * runs on the UI thread, and if the chain ended faulted it shows the error as a toast.
	 */
	private void sendImageMessage(final String topicId, final String topicPathPub,
			final ImageMessage imageMessage) {
		Task<Void> task = Task.forResult(null);
		task.continueWithTask(new Continuation<Void, Task<Void>>() {
			@Override
			public Task<Void> then(Task<Void> task) throws Exception {
				return loadBitmapAsync(getContentResolver(), uri, topicId,
						topicPathPub, imageMessage);
			}
		}).continueWith(new Continuation<Void, Void>() {
			@Override
			public Void then(Task<Void> task) throws Exception {
				if (task.isFaulted()) {
					task.getError().printStackTrace();
					Toast.makeText(getApplicationContext(), task.getError().toString(),
							Toast.LENGTH_SHORT).show();
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * The copy already carries the attachment fields, so no upload happens; only a new id and
	 * timestamp are set before publishing.
	 */
	private void forwardImageMessage(String topicId, String topicPathPub,
			ImageMessage sendMessage) {
		sendMessage.setMessageId(MessageGenerator.generateMessageId());
		sendMessage.setTimestamp(OnClanUtil.parseFullTime(System
				.currentTimeMillis()));
		boolean alias = false;
		if (sendMessage.getFromAliasId() != null && !TextUtils.isEmpty(sendMessage.getFromAliasId()))
			alias = true;
		String msg = MessageGenerator
				.generateImageMessage(sendMessage, topicId, alias);
		sendMessage(23, topicPathPub, msg,
				sendMessage.getMessageId());
	}

	/**
	 * Deep-copies the message by writing it to a Parcel and reading it back. The data position
	 * must be rewound to 0 before reading, and the parcel is recycled in all cases.
	 */
	private ImageMessage copyImageMessage(ImageMessage source) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable(source, 0);
			parcel.setDataPosition(0);
			return (ImageMessage) parcel.readParcelable(ImageMessage.class.getClassLoader());
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * Returns the member whose user id matches the stored userId, or null when there is none.
	 */
	private User getUser(ArrayList<User> users) {
		User user = null;
		for (User u : users) {
			if (u.getUserId() != null && u.getUserId().equals(Prefs.with(mContext).getString("userId", ""))) {
				user = u;
				break;
			}
		}
		return user;
	}

	/**
	 * Steps run in this order: read the image bounds off the UI thread; on the UI thread, build
	 * the pre-send message; decode the bitmap off the UI thread; attach the bitmap and local path;
	 * upload off the UI thread; then parse the result and publish. The capture carries the message
	 * from step to step. In Bolts, onSuccess steps are skipped after a fault, but continueWithTask
	 * steps still run.
	 */
	private Task<Void> loadBitmapAsync(final ContentResolver resolver,
			final Uri uri, final String topicId, final String topicPathPub,
			final ImageMessage imageMessage) {
		// holds the image message built before the upload
		final Capture<ImageMessage> imageMessageCapture = new Capture<ImageMessage>();

		return justDecodeBoundAsync(resolver, uri)
				.onSuccess(new Continuation<BitmapFactory.Options, Object>() {
					@Override
					public Object then(Task<BitmapFactory.Options> task)
							throws Exception {
						BitmapFactory.Options option = task.getResult();
						// The message id is assigned here and kept through the upload, so the
						// final publish uses the same id.
						imageMessageCapture.set(generatePreSendImageMessage(
								imageMessage, option, topicId));
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR)
				.continueWithTask(new Continuation<Object, Task<Bitmap>>() {
					@Override
					public Task<Bitmap> then(Task<Object> task) throws Exception {
						return decodeBitmapAsync(resolver, uri);
					}
				})
				.onSuccess(new Continuation<Bitmap, Object>() {
					@Override
					public Object then(Task<Bitmap> task) throws Exception {
						Bitmap bitmap = task.getResult();
						ImageMessage localImageMessage = imageMessageCapture
								.get();
						localImageMessage.setLocalBitmap(bitmap);
						localImageMessage
								.setLocalPath(OnClanUtil.getPickedImagePath(ShareContentChatActivity.this, uri));
						imageMessageCapture.set(localImageMessage);
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR)
				.continueWithTask(new Continuation<Object, Task<String>>() {
					@Override
					public Task<String> then(Task<Object> task)
							throws Exception {
						// Uploads the file at the picked image's path on disk, not the decoded
						// bitmap, using the stored access token.
						return uploadBitmapAsync(OnClanUtil
								.getPickedImagePath(
										ShareContentChatActivity.this, uri),
								"image", Prefs.with(mContext).getString("accessToken", ""),
								topicId);
					}
				})
				.onSuccess(new Continuation<String, Void>() {
					@Override
					public Void then(Task<String> task) throws Exception {
						String uploadResult = task.getResult();
						updateImageMessage(uploadResult,
								imageMessageCapture.get(), topicId,
								topicPathPub);
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Runs the bounds-only decode on a Bolts background thread.
	 */
	private Task<BitmapFactory.Options> justDecodeBoundAsync(
			final ContentResolver resolver, final Uri uri) {
		return Task.callInBackground(new Callable<BitmapFactory.Options>() {
			@Override
			public BitmapFactory.Options call() throws Exception {
				return justDecodeBoundBitmap(resolver, uri);
			}
		});
	}

	/**
	 * Runs the full decode, rotation and file write on a Bolts background thread.
	 */
	private Task<Bitmap> decodeBitmapAsync(final ContentResolver resolver,
			final Uri uri) {
		return Task.callInBackground(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				return decodeBitmap(resolver, uri);
			}
		});
	}

	/**
	 * Runs the blocking upload on a background thread; its result is the raw response string.
	 */
	private Task<String> uploadBitmapAsync(final String filePath,
			final String type, final String accessToken, final String topicId) {
		return Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return UploadTask.uploadAttachment(filePath, type, accessToken,
						topicId);
			}
		});
	}

	/**
	 * With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and allocates no
	 * pixels. The result is null when opening the stream throws.
	 */
	private BitmapFactory.Options justDecodeBoundBitmap(
			ContentResolver resolver, Uri uri) {
		BitmapFactory.Options opts = null;
		InputStream is = null;
		try {
			is = resolver.openInputStream(uri);
			opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opts);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return opts;
	}

	/**
	 * Decodes in two passes. The first pass reads only the bounds, and the stream is then reopened
	 * because that pass consumed it. The second pass decodes with a sample size aimed at 450 by
	 * 450. BitmapFactory rounds the sample size down to a power of two, so a 1800x1200 image with
	 * inSampleSize 4 becomes 450x300. The bitmap is then rotated and written to a file named after
	 * the MediaStore entry.
	 */
	private Bitmap decodeBitmap(ContentResolver resolver, Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream is = resolver.openInputStream(uri);
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opts);
				is.close();
				is = resolver.openInputStream(uri);
				opts.inSampleSize = OnClanUtil.calculateInSampleSize(opts,
						450,
						450);
				opts.inJustDecodeBounds = false;
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmap = BitmapFactory.decodeStream(is, null, opts);

				// rotate image (if exist)
				bitmap = OnClanUtil.rotateBitmap(ShareContentChatActivity.this, bitmap,
						uri);

				// write the rotated bitmap to file
				StorageUtil.writeBitmapToFile(bitmap,
						OnClanUtil.getFileNameFromMediaStore(this, uri));

			} finally {
				is.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Predicts the displayed size by dividing the bounds by the same sample size that decodeBitmap
	 * uses. For example, 1800x1200 with 4 gives 450x300. The server's width and height replace
	 * these values after the upload.
	 */
	private ImageMessage generatePreSendImageMessage(ImageMessage message,
			BitmapFactory.Options bitmapOpts, String topicId) {
		message.setType("image");
		long currentTime = System.currentTimeMillis();
		message.setTimestamp(OnClanUtil.parseFullTime(currentTime));
		int inSampleSize = OnClanUtil.calculateInSampleSize(bitmapOpts,
				450, 450);
		message.setWidth(bitmapOpts.outWidth / inSampleSize);
		message.setHeight(bitmapOpts.outHeight / inSampleSize);
		message.setMessageId(MessageGenerator.generateMessageId());
		message.setStatus(1);
		return message;
	}

	/**
	 * An empty or null upload result sends nothing. On success the local bitmap and path are
	 * cleared, the server's attachment id, thumb, url and size are set, and the message is
	 * published. Otherwise the server's info text is shown.
	 */
	private void updateImageMessage(String uploadResult,
			ImageMessage sendMessage, String topicId, String topicPathPub) {
		if (uploadResult == null || TextUtils.isEmpty(uploadResult))
			return;
		JSONObject o;
		try {
			o = new JSONObject(uploadResult);
			boolean status = o.getBoolean("status");
			int errorCode = o.getInt("errorCode");
			if (status && errorCode == 0) {
				JSONObject data = o.getJSONObject("data");
				sendMessage.setLocalBitmap(null);
				sendMessage.setLocalPath("");
				sendMessage
						.setAttachmentId(data
								.getString("attachmentId"));
				sendMessage.setThumb(data
						.getString("thumb"));
				sendMessage.setUrl(data
						.getString("url"));
				sendMessage.setWidth(data
						.getInt("width"));
				sendMessage.setHeight(data
						.getInt("height"));
				sendMessage.setStatus(1);
				boolean alias = false;
				if (sendMessage.getFromAliasId() != null && !TextUtils.isEmpty(sendMessage.getFromAliasId()))
					alias = true;
				String msg = MessageGenerator.generateImageMessage(sendMessage, topicId, alias);
				sendMessage(23, topicPathPub, msg,
						sendMessage.getMessageId());
			} else {
				String info = o.getString("info");
				SnackBarManager.showMultiLine(this, info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delivery is left to whatever component in this app receives the MESSAGE action. setPackage
	 * keeps the broadcast inside this package. The extras carry the type, the topic path, the
	 * message JSON and the message id.
	 */
	private void sendMessage(int msgtype, String topicPath, String messageJson,
			String messageId) {
		Intent i = new Intent("com.ralbetec.onclan.MESSAGE");
		i.setPackage(getPackageName());
		Bundle b = new Bundle();
		b.putInt("msgtype", msgtype);
		b.putString("arg1", topicPath);
		b.putString("arg2", messageJson);
		b.putString("arg3", messageId);
		i.putExtras(b);
		sendBroadcast(i);
	}

	/**
	 * Shows the bottom bar while at least one chat is selected.
	 */
	private void checkList() {
		if (topicIds.size() > 0) {
			bottomView.setVisibility(View.VISIBLE);
		} else {
			bottomView.setVisibility(View.GONE);
		}
	}

	/**
	 * Tab 0 holds recent conversations and tab 1 holds friends; any position other than 0 maps to
	 * the friend tab. The same two fragment instances are always returned, which lets selection
	 * changes made in the strip be pushed back to them.
	 */
	private class SectionPagerAdapter extends FragmentPagerAdapter implements
			TabBarView.IconTabProvider {

		private ShareMessageConversationFragment conversationFragment;
		private ShareMessageFriendFragment friendFragment;

		public SectionPagerAdapter(FragmentManager fm) {
			super(fm);
			conversationFragment = new ShareMessageConversationFragment();
			friendFragment = new ShareMessageFriendFragment();
		}

		@Override
		public Fragment getItem(int i) {
			return i == 0 ? conversationFragment
					: friendFragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public int getPageIconResId(int position) {
			if (position == 0)
				return R.drawable.orca_recents_icon_unselected;
			else
				return R.drawable.orca_groups_icon_unselected;
		}

		@Override
		public int getPageSelectedIconResId(int position) {
			if (position == 0)
				return R.drawable.orca_recents_icon_selected;
			else
				return R.drawable.orca_groups_icon_selected;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (position == 0)
				return getString(R.string.recent_chat);
			else
				return getString(R.string.friends);
		}

		public void unSelectItem(TopicEntity topic) {
			conversationFragment.unSelectItem(topic);
		}

		public void unSelectItem(Buddie buddie) {
			friendFragment.unSelectItem(buddie);
		}

		public void selectItem(TopicEntity topic) {
			conversationFragment.selectItem(topic);
		}

		public void selectItem(Buddie buddie) {
			friendFragment.selectItem(buddie);
		}
	}

	/**
	 * A selected chat: the topic, plus the friend when it was picked from the friend tab. buddie
	 * stays null for conversation-tab picks.
	 */
	private class ShareItem {
		private TopicEntity topic;
		private Buddie buddie;

		private ShareItem(TopicEntity topic, Buddie buddie) {
			this.topic = topic;
			this.buddie = buddie;
		}

		public TopicEntity getTopic() {
			return topic;
		}

		public Buddie getBuddie() {
			return buddie;
		}

		public void setTopic(TopicEntity topic) {
			this.topic = topic;
		}

		public void setBuddie(Buddie buddie) {
			this.buddie = buddie;
		}

	}

	/**
	 * Each item is a topic id. The row shows that topic's circular avatar under a rounded black
	 * overlay at 0.47 alpha. The overlay bitmap is made once per inflated row and reused through
	 * the ViewHolder.
	 */
	public class ChatSelectedAdapter extends ArrayAdapter<String> {

		public class ViewHolder {
			PicassoImageView avatar;
			ImageView top;

		}

		public ChatSelectedAdapter(Context context, int resource,
				ArrayList<String> topicIds) {
			super(context, resource, topicIds);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = ((LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.item_selected_share_message, null);
				holder = new ViewHolder();
				holder.avatar = (PicassoImageView) convertView
						.findViewById(R.id.avatar);
				holder.top = (ImageView) convertView
						.findViewById(R.id.opacityTopAvatar);
				Bitmap b = Bitmap.createBitmap(getResources()
						.getDimensionPixelOffset(R.dimen.default_height),
						getResources().getDimensionPixelOffset(
								R.dimen.default_height), Bitmap.Config.ARGB_8888);
				b.eraseColor(getResources().getColor(R.color.black));
				holder.top.setImageDrawable(new RoundedDrawable(b));
				holder.top.setAlpha(0.47f);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Looks up the selection by id, so an id in topicIds without a shareItems entry can't
			// be drawn.
			ShareItem shareItem = shareItems.get(getItem(position));
			holder.avatar.setImageNetwork(shareItem.getTopic().getImage(),
					shareItem.getTopic().getName(), getResources()
							.getDimensionPixelSize(R.dimen.default_height),
					getResources().getDimensionPixelSize(R.dimen.default_height),
					PicassoImageView.ImageShaped.CIRCLE);
			return convertView;
		}
	}

	/**
	 * When the topic is already selected, only its stored topic is replaced, so its place in the
	 * strip stays the same and the id is not added twice. A new topic is appended at the end.
	 */
	@Override
	public void addTopic(TopicEntity topic) {
		if (shareItems.containsKey(topic.getTopicId())) {
			shareItems.get(topic.getTopicId()).setTopic(topic);
		} else {
			ShareItem shareItem = new ShareItem(topic, null);
			shareItem.setTopic(topic);
			topicIds.add(topic.getTopicId());
			shareItems.put(topic.getTopicId(), shareItem);
		}
		chatSelectedAdapter.notifyDataSetChanged();
		checkList();
	}

	/**
	 * Same as addTopic, but an existing entry only has its buddie replaced.
	 */
	@Override
	public void addTopicUser(TopicEntity topic, Buddie buddie) {
		if (shareItems.containsKey(topic.getTopicId())) {
			shareItems.get(topic.getTopicId()).setBuddie(buddie);
		} else {
			ShareItem shareItem = new ShareItem(topic, buddie);
			topicIds.add(topic.getTopicId());
			shareItems.put(topic.getTopicId(), shareItem);
		}
		chatSelectedAdapter.notifyDataSetChanged();
		checkList();
	}

	/**
	 * Asks the conversation tab to unselect the stored topic, then removes the id from both
	 * structures. remove takes a String here, so it removes by value rather than by index.
	 */
	@Override
	public void removeTopic(TopicEntity topic) {
		ShareItem shareItem = shareItems.get(topic.getTopicId());
		if (shareItem.getTopic() != null)
			pagerAdapter.unSelectItem(shareItem.getTopic());
		topicIds.remove(topic.getTopicId());
		shareItems.remove(topic.getTopicId());
		chatSelectedAdapter.notifyDataSetChanged();
		checkList();
	}

	/**
	 * Same as removeTopic, but the friend tab is told to unselect the stored buddie.
	 */
	@Override
	public void removeTopicUser(TopicEntity topic, Buddie buddie) {
		ShareItem shareItem = shareItems.get(topic.getTopicId());
		if (shareItem.getBuddie() != null)
			pagerAdapter.unSelectItem(shareItem.getBuddie());
		topicIds.remove(topic.getTopicId());
		shareItems.remove(topic.getTopicId());
		chatSelectedAdapter.notifyDataSetChanged();
		checkList();
	}

	/**
	 * Tapping an avatar in the strip clears the pick in whichever tabs hold it. The map entry is
	 * removed before the list entry because the id is read from topicIds at this position; after
	 * remove(position), that index would point at another id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ShareItem shareItem = shareItems.get(topicIds.get(position));
		if (shareItem.getBuddie() != null)
			pagerAdapter.unSelectItem(shareItem.getBuddie());
		if (shareItem.getTopic() != null)
			pagerAdapter.unSelectItem(shareItem.getTopic());
		shareItems.remove(topicIds.get(position));
		topicIds.remove(position);
		chatSelectedAdapter.notifyDataSetChanged();
		checkList();
	}

	/**
	 * Any of the three values may be null. getExtras must be present, since the stream extra is
	 * read from it directly.
	 */
	private void getData() {
		Intent intent = getIntent();
		uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
		text = intent.getStringExtra(Intent.EXTRA_TEXT);
		imageMessage = (ImageMessage) getIntent().getParcelableExtra("message");
	}
}
