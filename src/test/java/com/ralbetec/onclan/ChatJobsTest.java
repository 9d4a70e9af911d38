/*
 * Drives the app's chat service and screens under Robolectric against the MQTT broker and backend
 * that TestEnv starts, with a second Paho client that publishes as the friend and records what the
 * app sends. setUp makes two accounts, stores "me" as the logged-in user through Prefs, and
 * records every com.ralbetec.onclan.MESSAGE broadcast. Tests then start ChatService, open
 * activities, act on views and wait for an effect on screen, in the database, on the broker or on
 * the backend. Each wait goes through waitFor, which idles through TestEnv.idleUntil for up to
 * twenty seconds and fails the test on timeout. tearDown destroys the service, disconnects the
 * second client and ends TestEnv.
 */
package com.ralbetec.onclan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.MessageEntity;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.fragment.ShareMessageConversationFragment;
import com.ralbetec.onclan.fragment.ShopFragment;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.model.SupportedLanguage;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.mqtt.ChatService;
import com.ralbetec.onclan.mqtt.ConversationManager;
import com.ralbetec.onclan.network.UploadTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import me.alexrs.prefs.lib.Prefs;

import static com.ralbetec.onclan.TestEnv.find;
import static com.ralbetec.onclan.TestEnv.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat over MQTT (jobs 41-48, 53-55): the app's service and screens against mosquitto, the backend stand-in and a second client. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	private Context context;

	/**
	 * me and friend hold user ids from account; the tokens sign api calls as each user, and
	 * friendName is the friend's username as the lists show it.
	 */
	private String me, myToken, friend, friendToken, friendName;

	/**
	 * Set by startService or by a test that builds the service itself; tearDown destroys it only
	 * if set.
	 */
	private ServiceController<ChatService> service;

	/**
	 * Made by listen, or by publish on first use; tearDown disconnects it if it exists.
	 */
	private MqttClient other;

	/**
	 * Each entry is {topic, payload}, added on Paho's callback thread and taken by nextHeard,
	 * which is why a thread-safe queue is used.
	 */
	private final LinkedBlockingQueue<String[]> heard = new LinkedBlockingQueue<String[]>();

	/**
	 * Every matching broadcast since setUp is kept, so a wait is also met by a broadcast that came
	 * before it.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestEnv.start(context);
		TestEnv.forgetEarlierTests();
		TestEnv.startBroker(context);
		// The friend's account is made before "me"; each call returns {userId, token, name}.
		String[] account = account("friend");
		friend = account[0];
		friendToken = account[1];
		friendName = account[2];
		account = account("me");
		me = account[0];
		myToken = account[1];
		// Stores the session the app reads: expireDate is in seconds since the epoch, one hour
		// from now, e.g. 1000 seconds now gives 4600.
		Prefs.with(context).save("userId", me);
		Prefs.with(context).save("userName", "me");
		Prefs.with(context).save("accessToken", myToken);
		Prefs.with(context).save("expireDate", System.currentTimeMillis() / 1000 + 3600);
		// Registered before any service starts, so no broadcast from the service is missed.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter("com.ralbetec.onclan.MESSAGE"));
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroy();
		}
		if (other != null) {
			other.disconnect();
		}
		TestEnv.end();
	}

	@Test
	public void bootStartsTheServiceWhichConnectsAndStopsOnLogout() throws Exception {
		// The boot broadcast only records the service start; idling the main looper lets the
		// receiver run, and the test then builds ChatService from the recorded intent.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.ralbetec.onclan.ACTION_START", start.getAction());
		service = Robolectric.buildService(ChatService.class, start).create().startCommand(0, 1);
		// Everything below waits for the service's broadcast with msgtype 10 first, as every start
		// of the service in this class does.
		waitForBroadcast(10);

		listen("onclan/topic/+");
		// The request goes to the service; the second client hearing it on this topic shows it
		// reached the broker.
		OnClanUtil.sendMessage(context, 23, "onclan/topic/t-any", "{\"type\":\"MESSAGE\"}", "m1");
		waitForBroadcast(14);
		assertEquals("onclan/topic/t-any", nextHeard()[0]);

		// A code-5 request with no topic, payload or id must make the service stop itself once the
		// looper has run.
		OnClanUtil.sendMessage(context, 5, null, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void chatInAConversation() throws Exception {
		startService();
		listen("onclan/topic/+");
		// The chosen colour is expected in each sent message as the RGB hex of
		// R.color.chat_text_blue.
		Prefs.with(context).save("textColor", "blue");
		ConversationActivity activity = openChatWithFriend();
		((EditText) activity.findViewById(R.id.edit_message)).setText("hello friend");
		activity.findViewById(R.id.btn_send).performClick();
		String[] sent = nextHeard();
		JSONObject data = new JSONObject(sent[1]).getJSONObject("data");
		assertEquals("hello friend", data.getString("text"));
		assertEquals(me, data.getJSONObject("from").getString("userId"));
		// toHexString of an opaque colour gives eight digits and substring(2) drops the alpha
		// pair, e.g. ff2196f3 becomes 2196f3.
		String blue = Integer.toHexString(context.getResources().getColor(R.color.chat_text_blue)).substring(2);
		assertEquals(blue, data.getString("textColor"));
		waitForBroadcast(14);

		// The chat was opened by user id, so the topic id comes from the message the app sent.
		String topicId = data.getString("topicId");
		// The reply goes to the same topic the app published on, so it lands in the open chat.
		publish(sent[0], message(topicId, "m-reply", "text").put("text", "merci ami"));
		waitForText(root(activity), "merci ami");
		// The database row id is kept so the translation can later be loaded from this exact row.
		final long storedMessageRow = storedMessage("m-reply").getId();
		// the friend hears that the reply was seen
		JSONObject seen;
		// Other traffic from the app may come first, so messages are read until one of type read
		// arrives.
		do {
			seen = new JSONObject(nextHeard()[1]).getJSONObject("data");
		} while (!"read".equals(seen.getString("type")));
		assertTrue(seen.getJSONArray("ids").toString().contains("\"m-reply\""));
		// The wait is met only by a broadcast whose arg1 equals the read receipt's messageId.
		waitForBroadcast(14, "arg1", seen.getString("messageId"));
		// a tap translates it into the user's language, and the translation is kept (once the list's
		// animations have ended: until then a row being replaced is still on screen)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(find(root(activity), "merci ami"));
		// The translation is checked in the stored row, not on screen, which shows that it is
		// kept.
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "thanks friend".equals(DaoManager.getInstance(context).getMessageEntityDao().load(
						storedMessageRow).getTranslatedText());
			}
		});

		// with a second chat opened on top, this one still sends to its own topic
		waitForChat(open(ConversationActivity.class, new Intent().putExtra("userId", account("third")[0])));
		((EditText) activity.findViewById(R.id.edit_message)).setText("still you");
		activity.findViewById(R.id.btn_send).performClick();
		// Read receipts and other traffic are skipped until the new text shows up, and then its
		// topic must still be the first chat's.
		do {
			sent = nextHeard();
		} while (!sent[1].contains("still you"));
		assertEquals("onclan/topic/" + topicId, sent[0]);
	}

	@Test
	public void aMessageThatFailedOfflineIsResentOnceConnected() throws Exception {
		// Afterwards the chat holds the message that failed to go out, with its failure button.
		ConversationActivity activity = sendOffline("are you there");
		View failed = waitForView(activity, R.id.btn_fail);
		// The working service starts, and the listener connects, only now, so the next message
		// heard is the resend.
		startService();
		listen("onclan/topic/+");
		failed.performClick();
		// Item 0 of the failed message's menu resends it; item 1 deletes it, as
		// deleteAFailedMessageThenSendAPickedPhoto uses.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("are you there", new JSONObject(nextHeard()[1]).getJSONObject("data").getString("text"));
		waitForBroadcast(14);
	}

	@Test
	public void conversationListShowsRecentChatsUpdatesLiveAndOpensOne() throws Exception {
		// Asks the backend for the topic of the one-to-one chat between me and the friend.
		String topicId = api(myToken, "chat/user", "userId", friend).getString("topicId");
		MainActivity main = chatList(topicId);
		assertTrue(TestEnv.visibleTexts(main).contains(friendName));

		publish("onclan/topic/" + topicId, message(topicId, "m2", "text").put("text", "second"));
		waitForText(root(main), "second");
		// The tap only records the started activity, so the intent is read back and checked
		// instead of being run.
		click(find(root(main), "second"));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(topicId, next.getStringExtra("topicId"));

		// left and opened again, the list shows its cached chats, then adds the server's (a group made meanwhile): each once
		TestEnv.end();
		// The group is created and given a message while no screen is open, so the reopened list
		// can learn of it only from the server.
		String squad = api(myToken, "chat/create_group", "userIds", friend, "name", "Squad").getString("topicId");
		publish("onclan/topic/" + squad, message(squad, "m3", "text").put("text", "gg"));
		// Waits until the server's history holds m3 before the list is reopened.
		waitForServer("\"m3\"", myToken, "chat/history", "topicId", squad);
		main = open(MainActivity.class, new Intent());
		main.findViewById(R.id.tab_chat).performClick();
		waitForText(root(main), "Squad");
		// the list's top spacer and the two chats
		assertEquals(3, ((RecyclerView) TestEnv.row(find(root(main), "Squad")).getParent()).getAdapter().getItemCount());
	}

	@Test
	public void createAGroupWithPickedFriendsAndChatInIt() throws Exception {
		String[] second = account("second");
		api(myToken, "user/follow", "userId", friend);
		api(myToken, "user/follow", "userId", second[0]);
		String chatId = api(myToken, "chat/user", "userId", friend).getString("topicId");
		MainActivity main = chatList(chatId);
		// The home screen stays open behind, so its list can later show the new group.
		final NewGroupChatActivity create = open(NewGroupChatActivity.class, new Intent());
		((com.rey.material.widget.EditText) create.findViewById(R.id.edit_group_name)).setText("Raid night");
		// friends picked in two rounds all join the group, a friend picked in both listed once
		for (String[] names : new String[][] {{friendName}, {friendName, second[2]}}) {
			// Each round taps add, runs the recorded picker intent through pick and feeds back its
			// result, as the system would.
			create.findViewById(R.id.layout_add).performClick();
			Intent pick = shadowOf(create).getNextStartedActivity();
			shadowOf(create).receiveResult(pick, Activity.RESULT_OK, pick(pick, names));
		}
		// Waits for the second friend to appear, then counts the friend's name to check the double
		// pick was not added twice.
		assertTrue(TestEnv.idleUntil(TestEnv.shows(create, second[2]), 5000));
		assertEquals(1, Collections.frequency(TestEnv.visibleTexts(create), friendName));
		// a photo uploaded before becomes the group's photo
		File file = File.createTempFile("group", ".jpg");
		// ImageIO writes a real 300 by 200 JPEG, since the test runs on the JVM.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// The photo is uploaded directly; its id and URL are then handed back as the result of the
		// activity that menu item 0 starts, under request code 1.
		JSONObject photo = new JSONObject(UploadTask.uploadPhoto(file.getPath(), "avatar", myToken)).getJSONObject("data");
		create.findViewById(R.id.avatar_holder).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), 1,
				new Intent().putExtra("photoId", photo.getString("photoId")).putExtra("photoUrl", photo.getString("url")));
		shadowOf(create).clickMenuItem(R.id.action_create);
		// Creating the group finishes this screen and starts the conversation, whose intent
		// carries the new topic id.
		waitFor(TestEnv.finishes(create));
		Intent next = shadowOf(create).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
		String topicId = next.getStringExtra("topicId");
		// Three members: me, the friend and the second account.
		assertEquals(3, api(myToken, "chat/members", "topicId", topicId).getJSONArray("users").length());
		assertEquals(photo.getString("url"), api(myToken, "chat/topic", "topicId", topicId).getString("image"));
		// the conversation list shows the new group with today's time, not a date of 1970
		waitForText(root(main), "Raid night");
		View row = find(root(main), "Raid night");
		// Walks up from the name to the RecyclerView's direct child, the row itself.
		while (!(row.getParent() instanceof RecyclerView)) {
			row = (View) row.getParent();
		}
		String time = ((TextView) row.findViewById(R.id.text_time)).getText().toString();
		// A time such as 14:05 matches; a date shown instead of a time does not.
		assertTrue(time, time.matches("\\d\\d:\\d\\d"));

		// the app subscribed to the new group: a message there reaches it and is stored
		publish("onclan/topic/" + topicId, message(topicId, "m-group", "text").put("text", "ready?"));
		// storedMessage waits until the message is in the database, which shows the app had
		// subscribed to the group's topic.
		assertEquals("ready?", storedMessage("m-group").getText());
	}

	@Test
	public void drawerMutesRenamesAndLeavesAGroup() throws Exception {
		final String topicId = api(myToken, "chat/create_group", "userIds", friend, "name", "Squad").getString("topicId");
		startService();
		final ConversationActivity activity = openSquad(topicId);

		// The local topic is checked first and the server after, so the app has sent the change
		// before the backend is asked.
		activity.findViewById(R.id.btn_notification).performClick();
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return !ConversationManager.getInstance(context).getTopicById(topicId).getNotification();
			}
		});
		assertFalse(api(myToken, "chat/topic", "topicId", topicId).getBoolean("notification"));

		activity.findViewById(R.id.btn_edit).performClick();
		// Item 1 of the edit menu opens the rename dialog; item 0 leads to the photo choice, which
		// drawerChangesTheGroupPhotoAndTheTranslatorLanguage uses.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Raiders");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForServer("\"name\":\"Raiders\"", myToken, "chat/topic", "topicId", topicId);

		activity.findViewById(R.id.btn_leave).performClick();
		waitFor(TestEnv.finishes(activity));
		// Seen by the friend, only one member is left once me has gone.
		assertEquals(1, api(friendToken, "chat/members", "topicId", topicId).getJSONArray("users").length());
		// Leaving also brings the msgtype 22 broadcast, which the tests for being removed and for
		// leaving a clan wait for as well.
		waitForBroadcast(22);
	}

	@Test
	public void forwardSharedTextToSeveralChats() throws Exception {
		String[] second = account("second");
		String one = api(myToken, "chat/user", "userId", friend).getString("topicId");
		String two = api(myToken, "chat/user", "userId", second[0]).getString("topicId");
		// Each chat gets a message, and the test waits for it in the server's history before the
		// share screen loads its list.
		publish("onclan/topic/" + one, message(one, "m1", "text").put("text", "hi"));
		publish("onclan/topic/" + two, message(two, "m2", "text").put("text", "hi"));
		waitForServer("\"m1\"", myToken, "chat/history", "topicId", one);
		waitForServer("\"m2\"", myToken, "chat/history", "topicId", two);
		startService();
		listen("onclan/topic/+");
		ShareContentChatActivity share = open(ShareContentChatActivity.class, new Intent(Intent.ACTION_SEND)
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
		// The second name appearing means the list has loaded before either chat is picked.
		waitForText(root(share), second[2]);
		clickItem(find(root(share), friendName));
		clickItem(find(root(share), second[2]));
		share.findViewById(R.id.btn_send).performClick();

		List<String> topics = new ArrayList<String>();
		// The two messages may arrive in either order, so their topics are collected and compared
		// as a set.
		for (int i = 0; i < 2; i++) {
			JSONObject data = new JSONObject(nextHeard()[1]).getJSONObject("data");
			assertEquals("look at this", data.getString("text"));
			topics.add(data.getString("topicId"));
		}
		assertTrue(topics.contains(one) && topics.contains(two));
	}

	@Test
	public void theShareScreenLoadsEachPageOfChatsInTurn() throws Exception {
		// 41 chats, each with its own new account and a message: two full pages of twenty and one
		// more.
		for (int i = 0; i < 41; i++) {
			String[] peer = account("peer");
			String topicId = api(myToken, "chat/user", "userId", peer[0]).getString("topicId");
			publish("onclan/topic/" + topicId, message(topicId, "m" + i, "text").put("text", "hi"));
		}
		// An empty cursor asks for the first page; the wait holds until the server counts all 41.
		waitForServer("\"total\":41", myToken, "chat/recent", "cursor", "");
		ShareContentChatActivity share = open(ShareContentChatActivity.class, new Intent(Intent.ACTION_SEND)
				.setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
		ShareMessageConversationFragment chats = TestEnv.fragment(share, ShareMessageConversationFragment.class);
		final ListView list = (ListView) chats.getView().findViewById(R.id.list);
		// twenty chats a page: each load-more adds the next page
		for (final int rows : new int[] {20, 40, 41}) {
			waitFor(new TestEnv.Condition() {
				@Override
				public boolean holds() {
					return list.getAdapter().getCount() == rows;
				}
			});
			chats.onLoadMore();
		}
	}

	@Test
	public void openAndSaveAChatImage() throws Exception {
		startService();
		ConversationActivity activity = openChatWithFriend();
		String topicId = api(myToken, "chat/user", "userId", friend).getString("topicId");
		// The backend serves this image, and the message uses it as both full image and thumbnail.
		String url = TestEnv.backend.getBaseUrl() + "img/cat.png";
		publish("onclan/topic/" + topicId, message(topicId, "m-img", "image").put("url", url).put("thumb", url)
				.put("attachmentId", "x1").put("width", 40).put("height", 30));
		final View image = waitForView(activity, R.id.image_message);
		image.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// The tap starts the viewer with the image URL; opening that intent shows the sender's
		// fullname, "friend", from message.
		assertEquals(url, next.getStringExtra("photoUri"));
		ChatPhotoViewerActivity viewer = open(ChatPhotoViewerActivity.class, next);
		assertTrue(TestEnv.visibleTexts(viewer).contains("friend"));

		// Item 0 of the long-press menu must enqueue a DownloadManager request for the same URL.
		image.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(url, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
	}

	@Test
	public void playAVoiceMessageAndStopItWhenTheChatCloses() throws Exception {
		startService();
		// Built through a controller so the chat can be paused, stopped and destroyed at the end.
		ActivityController<ConversationActivity> controller = TestEnv.open(Robolectric.buildActivity(ConversationActivity.class,
				new Intent(context, ConversationActivity.class).putExtra("userId", friend)));
		waitForChat(controller.get());
		String topicId = api(myToken, "chat/user", "userId", friend).getString("topicId");
		String url = TestEnv.backend.getBaseUrl() + "files/voice.3gp";
		// Robolectric's media player needs info for this URL: a 2000 ms track with no preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		publish("onclan/topic/" + topicId, message(topicId, "m-voice", "voice").put("url", url).put("attachmentId", "x2").put("length", 2));
		final ImageButton play = (ImageButton) waitForView(controller.get(), R.id.btn_play);
		// A started service is only recorded under Robolectric, so VoicePlayerService is built
		// from the recorded intent.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(VoicePlayerService.class.getName(), start.getComponent().getClassName());
		ServiceController<VoicePlayerService> player = Robolectric.buildService(VoicePlayerService.class, start).create().startCommand(0, 1);

		play.performClick();
		// read at once: the row resets its button to play whenever it is bound again
		assertEquals("pause", play.getContentDescription());
		final ProgressBar progress = (ProgressBar) controller.get().findViewById(R.id.voice_progress);
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The progress bar's maximum is the track's length, 2000 ms.
				return progress.getMax() == 2000;
			}
		});
		// Three seconds of looper time outlast the two-second track, so playback ends and the
		// button returns to play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "play".equals(play.getContentDescription());
			}
		});

		// Playing again and then destroying the chat must lead the player service to stop itself.
		play.performClick();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(player.get()).isStoppedBySelf());
	}

	@Test
	public void stickerShopBuysAFreePackRefusesAPaidOneAndGiftsToAFriend() throws Exception {
		api(myToken, "user/follow", "userId", friend);
		startService();
		ConversationActivity activity = openChatWithFriend();
		activity.findViewById(R.id.btn_attach_sticker).performClick();
		// A one-slot array lets the condition hand the dialog it found back to the test.
		final Dialog[] offer = new Dialog[1];
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return (offer[0] = ShadowDialog.getLatestDialog()) instanceof MaterialDialog;
			}
		});
		((MaterialDialog) offer[0]).getActionButton(DialogAction.POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The shop is the fragment added under the tag "shop".
		ShopFragment shop = (ShopFragment) activity.getSupportFragmentManager().findFragmentByTag("shop");
		View list = shop.getView();
		waitForText(list, "Dragon Emotes");

		// The free pack is bought at once, so one sticker pack row appears in the database.
		row(find(list, "Happy Cats")).findViewById(R.id.btn_download).performClick();
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return DaoManager.getInstance(context).getStickerPackDao().count() == 1;
			}
		});
		// The paid pack is refused with a toast, and the server still lists only one pack as mine.
		row(find(list, "Dragon Emotes")).findViewById(R.id.btn_download).performClick();
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return "Not enough gems".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(1, api(myToken, "sticker/mine").getJSONArray("stickers").length());

		// Gifting runs the friend picker; the friend's packs on the server must then hold s1.
		row(find(list, "Happy Cats")).findViewById(R.id.btn_send_sticker).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, pick(pick, friendName));
		waitForServer("\"stickerId\":\"s1\"", friendToken, "sticker/mine");

		// the pack bought is in the chat's sticker keyboard: a tap sends a sticker
		shop.dismiss();
		listen("onclan/topic/+");
		activity.findViewById(R.id.btn_attach_sticker).performClick();
		activity.findViewById(R.id.btn_attach_sticker).performClick();
		final View keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The grid may be missing or empty until the packs are loaded, hence both checks.
				ViewGroup grid = (ViewGroup) keyboard.findViewById(R.id.grid_sticker);
				return grid != null && grid.getChildCount() > 0;
			}
		});
		((ViewGroup) keyboard.findViewById(R.id.grid_sticker)).getChildAt(0).performClick();
		JSONObject sticker = new JSONObject(nextHeard()[1]).getJSONObject("data");
		assertEquals("sticky", sticker.getString("type"));
		// The sticker sent must come from a pack the server lists as mine.
		assertTrue(api(myToken, "sticker/mine").toString().contains("\"" + sticker.getString("emojiId") + "\""));
	}

	@Test
	public void pushesAreStoredSubscribedAndDispatched() throws Exception {
		startService();
		// The friend creates the group with me in it; the app learns of it only over MQTT.
		final String topicId = api(friendToken, "chat/create_group", "userIds", me, "name", "Guild").getString("topicId");
		// the app hears that it was added to an unknown group: it stores the topic and subscribes to it
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return ConversationManager.getInstance(context).getTopicById(topicId) != null;
			}
		});
		// After storing the topic the app broadcasts msgtype 21, which also tells the test it has
		// subscribed.
		waitForBroadcast(21);
		publish("onclan/topic/" + topicId, message(topicId, "m-g", "text").put("text", "gg"));
		assertEquals("gg", storedMessage("m-g").getText());
		TopicEntity topic = ConversationManager.getInstance(context).getTopicById(topicId);
		assertEquals("gg", topic.getLastMessage());
		// A message stored for the group also becomes the topic's last message and marks it
		// unread.
		assertTrue(topic.getUnread());

		// A CONTROL message on the user's own topic must lead to the msgtype 69 broadcast.
		publish("onclan/user/" + me, "{\"type\":\"CONTROL\",\"data\":{\"command\":\"refresh_news\"}}");
		waitForBroadcast(69);

		// kicked out: the app unsubscribes from the group
		api(friendToken, "chat/remove_people", "topicId", topicId, "userId", me);
		// Being removed must bring msgtype 22 with this topic id in arg2.
		waitForBroadcast(22, "arg2", topicId);
	}

	@Test
	public void chatAndPushNotifications() throws Exception {
		startService();
		final String topicId = api(friendToken, "chat/create_group", "userIds", me, "name", "Guild").getString("topicId");
		waitForBroadcast(21);
		publish("onclan/topic/" + topicId, message(topicId, "m-g1", "text").put("text", "gg"));
		// The notification text joins the sender's fullname and the message text, e.g. "friend:
		// gg".
		Notification chat = waitForNotification("friend: gg");
		assertEquals("Guild", chat.extras.getString(Notification.EXTRA_TITLE));
		// The sound URI ends in a resource id, which is parsed and turned back into its entry
		// name.
		assertEquals("chat_sound", context.getResources().getResourceEntryName(Integer.parseInt(chat.sound.getLastPathSegment())));
		Intent opens = opens(chat);
		assertEquals(ConversationActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(topicId, opens.getStringExtra("topicId"));

		// tapping it opens the conversation, which clears it; none shows for the conversation on screen
		waitForChat(open(ConversationActivity.class, opens));
		// Opening the conversation must clear its notification.
		assertNull(notification("gg"));
		publish("onclan/topic/" + topicId, message(topicId, "m-g2", "text").put("text", "again"));
		storedMessage("m-g2");
		// NEVER holds no condition, so this idles for 300 ms, long enough for a notification to
		// have shown.
		TestEnv.idleUntil(TestEnv.NEVER, 300);
		assertNull(notification("again"));

		// A PUSH on the user's own topic opens GameWallActivity.
		publish("onclan/user/" + me, "{\"type\":\"PUSH\",\"data\":{\"text\":\"Season two\",\"gameId\":\"g1\"}}");
		Notification push = waitForNotification("Season two");
		assertEquals(GameWallActivity.class.getName(), opens(push).getComponent().getClassName());

		// the backend's NOTIFICATION for a post on my wall opens the post; a follow opens the follower's wall
		String postId = api(friendToken, "post/create", "wall", "users", "wallId", me, "text", "hi there").getString("postId");
		// The post's text appears in quotes in the notification text.
		Intent post = opens(waitForNotification("\"hi there\""));
		assertEquals(CommentActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(postId, post.getStringExtra("postId"));
		api(friendToken, "user/follow", "userId", me);
		Intent follower = opens(waitForNotification("started following you"));
		assertEquals(UserWallActivity.class.getName(), follower.getComponent().getClassName());
		assertEquals(friend, follower.getStringExtra("userId"));
	}

	@Test
	public void anAnnouncementInAClanChatIsShown() throws Exception {
		String clanId = TestEnv.createClan(myToken, "g1", "Knights", "open");
		startService();
		// The clan chat is on screen, yet the announcement still brings a notification that opens
		// CommentActivity.
		ConversationActivity activity = open(ConversationActivity.class, new Intent().putExtra("topicId", clanId));
		waitForChat(activity);
		publish("onclan/topic/" + clanId, "{\"type\":\"ANNOUNCEMENT\",\"data\":{\"gameId\":\"g1\",\"text\":\"Double XP weekend\",\"postId\":\"p9\"}}");
		Notification shown = waitForNotification("Double XP weekend");
		assertEquals(CommentActivity.class.getName(), opens(shown).getComponent().getClassName());
	}

	@Test
	public void deleteAFailedMessageThenSendAPickedPhoto() throws Exception {
		final ConversationActivity activity = sendOffline("lost words");
		waitForView(activity, R.id.btn_fail).performClick();
		// Item 1 deletes the message; the wait needs it gone both from screen and from the
		// database.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return find(root(activity), "lost words") == null
						&& DaoManager.getInstance(context).getMessageEntityDao().loadAll().isEmpty();
			}
		});
		startService();
		listen("onclan/topic/+");
		activity.findViewById(R.id.btn_attach_photo).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Serves the PNG for MediaStore image id 7, so the app can read the picked photo through
		// the content resolver.
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(ContentUris.withAppendedId(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7), new Supplier<InputStream>() {
			@Override
			public InputStream get() {
				return new ByteArrayInputStream(png.toByteArray());
			}
		});
		// The picker returns media ids; id 7 matches the content registered above.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectedPics", new long[] {7}));
		JSONObject data = new JSONObject(nextHeard()[1]).getJSONObject("data");
		assertEquals("image", data.getString("type"));
		// The URL shows the photo was uploaded to the backend's files before it was sent.
		assertTrue(data.getString("url").startsWith(TestEnv.backend.getBaseUrl() + "files/x"));
		waitForView(activity, R.id.image_message_me);
	}

	@Test
	public void drawerAddsPeopleToAGroupAndKicksOne() throws Exception {
		String[] second = account("second");
		api(myToken, "user/follow", "userId", second[0]);
		final String topicId = api(myToken, "chat/create_group", "userIds", friend, "name", "Squad").getString("topicId");
		startService();
		final ConversationActivity activity = openSquad(topicId);
		activity.findViewById(R.id.btn_add_people).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, pick(pick, second[2]));
		final ListView members = (ListView) activity.findViewById(R.id.list_members);
		final String added = second[2];
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Waits for the added name to appear in the drawer's member list.
				return member(members, added) > 0;
			}
		});
		assertEquals(3, api(myToken, "chat/members", "topicId", topicId).getJSONArray("users").length());

		// Removal goes through the member's sheet and its confirmation dialog.
		memberAction(members, added, R.string.remove_from_group);
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return member(members, added) < 0;
			}
		});
		assertEquals(2, api(myToken, "chat/members", "topicId", topicId).getJSONArray("users").length());
	}

	@Test
	public void drawerChangesTheGroupPhotoAndTheTranslatorLanguage() throws Exception {
		final String topicId = api(myToken, "chat/create_group", "userIds", friend, "name", "Squad").getString("topicId");
		startService();
		final ConversationActivity activity = openSquad(topicId);
		final List<Event.ChatGroupPhotoChangedEvent> changed = new ArrayList<Event.ChatGroupPhotoChangedEvent>();
		// EventBus calls onChanged for events posted with the tag ChatGroupPhotoChanged.
		Object listener = new Object() {
			@Subcriber(tag = "ChatGroupPhotoChanged")
			public void onChanged(Event.ChatGroupPhotoChangedEvent event) {
				changed.add(event);
			}
		};
		EventBus.getDefault().register(listener);
		// the creator picks a photo from the gallery, crops it, and it is uploaded and set on the group
		File photo = File.createTempFile("group", ".jpg");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		activity.findViewById(R.id.btn_edit).performClick();
		// Edit item 0 picks a photo and item 1 of the next menu opens PhotoPickerActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The picker's result makes the chat start the cropper; its result is fed back with the
		// same intent.
		Intent crop = shadowOf(activity).getNextStartedActivity();
		ImageCropperActivity cropper = open(ImageCropperActivity.class, crop);
		cropper.findViewById(R.id.btn_done).performClick();
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return !changed.isEmpty();
			}
		});
		// Unregistered once the event has come, so the listener does not outlive this test.
		EventBus.getDefault().unregister(listener);
		String url = changed.get(0).getPhotoUrl();
		// The group photo must be the cropped upload, held by the server and by the local topic
		// alike.
		assertTrue(url.startsWith(TestEnv.backend.getBaseUrl() + "files/f"));
		assertEquals(topicId, changed.get(0).getTopicId());
		assertEquals(url, api(friendToken, "chat/topic", "topicId", topicId).getString("image"));
		assertEquals(url, ConversationManager.getInstance(context).getTopicById(topicId).getImage());

		// the translator language chosen in the drawer is the one a tap translates into
		activity.findViewById(R.id.btn_translate).performClick();
		ListView languages = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list_lang);
		// Scrolling to the "vi" row makes it appear among the list's children, so its text can be
		// found.
		for (int i = 0; i < languages.getCount(); i++) {
			if ("vi".equals(((SupportedLanguage) languages.getItemAtPosition(i)).getLanguageCode())) {
				languages.setSelection(i);
			}
		}
		// The list shows the language in its own name, so that name is what the test looks for.
		String vietnamese = new Locale("vi").getDisplayLanguage(new Locale("vi"));
		waitForText(languages, vietnamese);
		click(find(languages, vietnamese));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		publish("onclan/topic/" + topicId, message(topicId, "m-fr", "text").put("text", "merci ami"));
		waitForText(root(activity), "merci ami");
		final long row = storedMessage("m-fr").getId();
		// Lets the list's animations end before the tap, as in chatInAConversation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(find(root(activity), "merci ami"));
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// The expected text is the Vietnamese translation of the message, read from the
				// stored row.
				return "c\u1ea3m \u01a1n b\u1ea1n".equals(DaoManager.getInstance(context).getMessageEntityDao().load(row).getTranslatedText());
			}
		});
	}

	@Test
	public void clanChatDrawerSetsAndRemovesAnAdminDeactivatesAndLeaves() throws Exception {
		final String clanId = TestEnv.createClan(myToken, "g1", "Knights", "open");
		api(friendToken, "clan/join", "clanId", clanId);
		String rogues = TestEnv.createClan(friendToken, "g1", "Rogues", "open");
		api(myToken, "clan/join", "clanId", rogues);
		startService();
		ConversationActivity activity = openClanChat(clanId);
		ListView members = (ListView) activity.findViewById(R.id.list_members);
		// The creator's drawer shows the deactivate label; the member of Rogues sees leave
		// instead.
		assertEquals(context.getString(R.string.deactive), ((TextView) activity.findViewById(R.id.text2)).getText().toString());
		memberAction(members, friendName, R.string.set_admin);
		// The server must list the friend with the admin role.
		waitForServer("\"role\":\"admin\"", myToken, "clan/members", "clanId", clanId);
		// the server has the role before the app has its answer; the next sheet is built from the app's copy
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return String.format(context.getString(R.string.set_admin_sucess), friendName).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		memberAction(members, friendName, R.string.remove_admin);
		waitForServer("\"role\":\"member\"", myToken, "clan/members", "clanId", clanId);

		// the creator deactivates the clan; a member leaves one
		activity.findViewById(R.id.btn_leave).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		waitForServer("\"status\":\"deactivated\"", myToken, "clan/info", "clanId", clanId);
		final ConversationActivity member = openClanChat(rogues);
		assertEquals(context.getString(R.string.leave), ((TextView) member.findViewById(R.id.text2)).getText().toString());
		member.findViewById(R.id.btn_leave).performClick();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		waitFor(TestEnv.finishes(member));
		// Leaving must take me out of Rogues on the server and bring msgtype 22 with the topic
		// path in arg1.
		assertEquals("none", api(myToken, "clan/info", "clanId", rogues).getString("memberStatus"));
		waitForBroadcast(22, "arg1", "onclan/topic/" + rogues);
	}
	@Test
	@Config(shadows = DeviceRecorder.class)
	public void sendAnEmojiThenRecordAVoiceMessage() throws Exception {
		startService();
		listen("onclan/topic/+");
		ConversationActivity activity = openChatWithFriend();
		activity.findViewById(R.id.btn_emoticon).performClick();
		// U+1F600 as a two-char Java string, so it can be found among the keyboard's texts.
		String smile = new String(Character.toChars(0x1F600));
		waitForText(activity.findViewById(R.id.emoticons_keyboard_placeholder), smile);
		clickItem(find(root(activity), smile));
		assertEquals(smile, ((EditText) activity.findViewById(R.id.edit_message)).getText().toString());
		activity.findViewById(R.id.btn_send).performClick();
		assertEquals(smile, new JSONObject(nextHeard()[1]).getJSONObject("data").getString("text"));

		// hold the record button of the voice panel for a second (the timer counts it), then let go
		activity.findViewById(R.id.btn_attach_voice).performClick();
		View record = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_record_voice);
		assertTrue(record.isShown());
		// Pressing the record button must take a wake lock while recording.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// One second of real time passes so the timer can count, then 100 ms of looper time lets
		// it redraw.
		TestEnv.idleUntil(TestEnv.NEVER, 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Matches a timer such as 0:01 up to 0:09.
		assertTrue(((TextView) ((View) record.getParent()).findViewById(R.id.text_time)).getText().toString().matches("0:0[1-9]"));
		// Letting go 1000 ms after pressing must end recording, release the wake lock and send the
		// voice message.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		waitForView(activity, R.id.btn_play_me);
		JSONObject data = new JSONObject(nextHeard()[1]).getJSONObject("data");
		assertEquals("voice", data.getString("type"));
		assertTrue(data.getInt("length") >= 1);
		// The uploaded file holds exactly what DeviceRecorder wrote, so the recorded file is what
		// was sent.
		assertEquals(DeviceRecorder.SOUND, new Scanner(new URL(data.getString("url")).openStream(), "UTF-8").next());
	}

	/** The device's recorder: it writes the sound to the output file. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {

		/**
		 * The text written to the recording file, checked again after upload.
		 */
		static final String SOUND = "#!AMR-sound";

		@Implementation
		@Override
		protected void start() {
			// After the shadow's own start, the sound is written to the output path, so the app
			// has a file to upload.
			super.start();
			try {
				OutputStream out = new FileOutputStream(getOutputPath());
				out.write(SOUND.getBytes("UTF-8"));
				out.close();
			} catch (IOException e) {
				// start declares no checked exception, so the IOException is wrapped.
				throw new RuntimeException(e);
			}
		}
	}
	// ---- helpers

	/** Opens the group "Squad" and waits until its drawer shows the name. */
	private ConversationActivity openSquad(String topicId) throws Exception {
		ConversationActivity activity = open(ConversationActivity.class, new Intent().putExtra("topicId", topicId));
		// Waits for the group's name, so only a group called "Squad" will do.
		waitForText(activity.findViewById(R.id.text_group_name), "Squad");
		return activity;
	}

	/** Opens a clan's conversation and waits until its drawer has the clan's info (two members). */
	private ConversationActivity openClanChat(String clanId) throws Exception {
		ConversationActivity activity = open(ConversationActivity.class, new Intent().putExtra("topicId", clanId));
		// The drawer is ready when it shows a member count of two.
		waitForText(activity.findViewById(R.id.text_members), String.format(context.getString(R.string.member_count_string), 2));
		return activity;
	}

	/** Taps a member in the drawer, picks this action in its sheet and confirms it. */
	private void memberAction(final ListView members, final String name, int action) throws Exception {
		// Waits for the member to be listed before tapping it, since the list fills in after the
		// screen opens.
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return member(members, name) > 0;
			}
		});
		members.performItemClick(null, member(members, name), 0);
		// The sheet's action is found by its string text and tapped.
		click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(action)));
		final Dialog[] confirm = new Dialog[1];
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Confirmation comes from a second dialog, which must be the material Dialog and
				// showing before its positive button is tapped.
				return (confirm[0] = ShadowDialog.getLatestDialog()) instanceof com.rey.material.app.Dialog && confirm[0].isShowing();
			}
		});
		confirm[0].findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
	}


	private void startService() throws Exception {
		Intent start = new Intent(context, ChatService.class).setAction("com.ralbetec.onclan.ACTION_START");
		service = Robolectric.buildService(ChatService.class, start).create().startCommand(0, 1);
		// Returns only once the service has sent its msgtype 10 broadcast.
		waitForBroadcast(10);
	}

	/** The chat with the friend once text, sent while the chat service could reach no broker, failed to go out. */
	private ConversationActivity sendOffline(String text) throws Exception {
		// The broker URL is kept here so it can be put back at the end.
		String broker = Prefs.with(context).getString("mqttUrl", "");
		// Opening and then closing a ServerSocket gives a local port with nothing listening, so
		// connecting to it fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Prefs.with(context).save("mqttUrl", "tcp://127.0.0.1:" + closed.getLocalPort());
		Intent start = new Intent(context, ChatService.class).setAction("com.ralbetec.onclan.ACTION_START");
		ServiceController<ChatService> offline = Robolectric.buildService(ChatService.class, start).create().startCommand(0, 1);
		// The service that cannot connect announces it with msgtype 12.
		waitForBroadcast(12);
		ConversationActivity activity = openChatWithFriend();
		((EditText) activity.findViewById(R.id.edit_message)).setText(text);
		activity.findViewById(R.id.btn_send).performClick();
		// The failed send is announced with msgtype 18 before the service is destroyed.
		waitForBroadcast(18);
		// Destroying this service and putting the broker URL back lets later startService calls
		// connect.
		offline.destroy();
		Prefs.with(context).save("mqttUrl", broker);
		return activity;
	}

	/** The home screen's chat tab, opened once the server holds a first message in this chat. */
	private MainActivity chatList(String topicId) throws Exception {
		// The first message is published and must be on the server before the list opens, so the
		// list shows it.
		publish("onclan/topic/" + topicId, message(topicId, "m1", "text").put("text", "first"));
		waitForServer("\"m1\"", myToken, "chat/history", "topicId", topicId);
		startService();
		MainActivity main = open(MainActivity.class, new Intent());
		main.findViewById(R.id.tab_chat).performClick();
		waitForText(root(main), "first");
		return main;
	}

	/** A second client on the broker, keeping what it hears. */
	private void listen(String filter) throws Exception {
		// The client id is made unique with nanoTime, since a broker drops an older client that
		// connects with the same id.
		other = new MqttClient(Prefs.with(context).getString("mqttUrl", ""), "other-" + System.nanoTime(), new MemoryPersistence());
		other.setCallback(new MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) throws Exception {
				heard.add(new String[] {topic, new String(message.getPayload(), "UTF-8")});
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		other.connect();
		// QoS 1 subscription, so the client gets messages the app publishes at least once.
		other.subscribe(filter, 1);
	}

	private String[] nextHeard() throws Exception {
		final String[][] got = new String[1][];
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// poll does not block; waitFor repeats the check while idling until a message
				// arrives.
				return (got[0] = heard.poll()) != null;
			}
		});
		return got[0];
	}

	/** Publishes a MESSAGE payload from the second client. */
	private void publish(String path, JSONObject data) throws Exception {
		// Wraps the data in a MESSAGE envelope, the form the app receives chat messages in.
		publish(path, new JSONObject().put("type", "MESSAGE").put("data", data).toString());
	}

	private void publish(String path, String json) throws Exception {
		// Made on demand, subscribed only to onclan/none, when a test publishes without having
		// listened.
		if (other == null) {
			listen("onclan/none");
		}
		// Published at QoS 1 and not retained, so later subscribers do not get it.
		other.publish(path, json.getBytes("UTF-8"), 1, false);
	}

	/** A chat message data object sent by the friend. */
	private JSONObject message(String topicId, String messageId, String type) throws Exception {
		// The fullname "friend" is what notifications and the photo viewer show for the sender.
		return new JSONObject().put("type", type).put("topicId", topicId).put("messageId", messageId)
				.put("from", new JSONObject().put("userId", friend).put("fullname", "friend"));
	}

	private ConversationActivity openChatWithFriend() throws Exception {
		ConversationActivity activity = open(ConversationActivity.class, new Intent().putExtra("userId", friend));
		waitForChat(activity);
		return activity;
	}

	/** Waits until the conversation can be typed into. */
	private void waitForChat(final Activity activity) throws Exception {
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				View edit = activity.findViewById(R.id.edit_message);
				// The chat is ready once its input exists and is enabled.
				return edit != null && edit.isEnabled();
			}
		});
	}

	/** Picks the named friends in FriendPickerActivity started with this intent; returns its result. */
	private Intent pick(Intent intent, String... names) throws Exception {
		FriendPickerActivity picker = open(FriendPickerActivity.class, intent);
		for (String name : names) {
			waitForText(root(picker), name);
			clickItem(find(root(picker), name));
		}
		// The done button ends the picker with the chosen friends as its result intent.
		picker.findViewById(R.id.actionbar_done).performClick();
		return shadowOf(picker).getResultIntent();
	}

	/** Waits (bounded) until the backend's answer to this call contains the text. */
	private void waitForServer(String text, String token, String path, Object... params) throws Exception {
		// The access token goes in its own JSON object, which TestEnv sends with the call.
		waitFor(TestEnv.backendHas(new JSONObject().put("access_token", token), text, path, params));
	}

	private Notification waitForNotification(final String text) throws Exception {
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return notification(text) != null;
			}
		});
		// The notification is looked up again, since the condition only reports whether one
		// exists.
		return notification(text);
	}

	/** The screen a notification opens: the top of its back stack. */
	private static Intent opens(Notification notification) {
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		// The saved intents form a back stack, and the last one is the screen shown on top.
		return stack[stack.length - 1];
	}

	private Notification notification(String text) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			// The big text is used when present, since it can hold more than the short text.
			CharSequence shown = n.extras.getCharSequence(n.extras.containsKey(Notification.EXTRA_BIG_TEXT)
					? Notification.EXTRA_BIG_TEXT : Notification.EXTRA_TEXT);
			if (shown != null && shown.toString().contains(text)) {
				return n;
			}
		}
		return null;
	}

	private View waitForView(final Activity activity, final int id) throws Exception {
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				View view = activity.findViewById(id);
				// isShown needs the view and all its ancestors to be visible, not only present.
				return view != null && view.isShown();
			}
		});
		return activity.findViewById(id);
	}

	private void waitForText(final View root, final String text) throws Exception {
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return find(root, text) != null;
			}
		});
	}

	private static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** Taps the nearest view around this one that listens for taps. */
	private static void click(View view) {
		// Walks up from a text view to the first ancestor with a click listener.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** Taps the row of a list or grid that holds this view, as AdapterView does. */
	private static void clickItem(View view) {
		View row = row(view);
		// The row's parent must be the list or grid itself for the position lookup to work.
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The position of the member with this name in the drawer's list, or -1. */
	private static int member(ListView members, String name) {
		for (int i = 0; i < members.getCount(); i++) {
			Object item = members.getItemAtPosition(i);
			// Only User items are compared, by display name.
			if (item instanceof User && name.equals(((User) item).getDisplayName())) {
				return i;
			}
		}
		return -1;
	}

	private MessageEntity storedMessage(final String messageId) throws Exception {
		final MessageEntity[] found = new MessageEntity[1];
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				// Loads every stored message on each check; the last row with this id wins.
				for (MessageEntity m : DaoManager.getInstance(context).getMessageEntityDao().loadAll()) {
					if (messageId.equals(m.getMessageId())) {
						found[0] = m;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	private void waitForBroadcast(int msgtype) throws Exception {
		waitForBroadcast(msgtype, null, null);
	}

	/** Waits for a broadcast of the protocol with this msgtype and, unless value is null, this value of the extra key. */
	private void waitForBroadcast(final int msgtype, final String key, final String value) throws Exception {
		waitFor(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				for (Intent intent : broadcasts) {
					// A broadcast without msgtype reads as 0, so it never meets a wait for a
					// nonzero msgtype.
					if (intent.getIntExtra("msgtype", 0) == msgtype && (value == null || value.equals(intent.getStringExtra(key)))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private static void waitFor(TestEnv.Condition condition) throws Exception {
		// Twenty seconds bounds every wait; a false result fails the test.
		assertTrue(TestEnv.idleUntil(condition, 20000));
	}


	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setClass sets the target screen, so callers can pass intents that carry only extras.
		return TestEnv.open(type, intent.setClass(context, type));
	}

	/** A call to the backend as the holder of token; returns its data. */
	private JSONObject api(String token, String path, Object... params) throws Exception {
		// Returns the call's data; the token object goes with every call.
		return TestEnv.api(new JSONObject().put("access_token", token), path, params);
	}

	/** A new account: {userId, token, name}. */
	private String[] account(String name) throws Exception {
		JSONObject data = TestEnv.account(name);
		return new String[] {data.getString("userId"), data.getString("access_token"), data.getString("username")};
	}
}
