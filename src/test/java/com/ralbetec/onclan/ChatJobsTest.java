package com.ralbetec.onclan;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.dao.MessageEntity;
import com.ralbetec.onclan.mqtt.ChatService;
import com.ralbetec.onclan.network.NetworkOperator;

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
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.alexrs.prefs.lib.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat over MQTT: the service, the conversation screens and the sticker shop, against mosquitto and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	private Context context;

	private ServiceController<ChatService> service;

	private MqttClient other;

	private final LinkedBlockingQueue<String[]> heard = new LinkedBlockingQueue<String[]>();

	@Before
	public void setUp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		context = RuntimeEnvironment.getApplication();
		TestEnv.start(context);
		TestEnv.startBroker(context);
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroy();
		}
		if (other != null) {
			other.disconnect();
		}
	}

	@Test
	public void chatInAConversation() throws Exception {
		String friendId = register("friend");
		String meId = signIn("me");
		startService();
		listen("onclan/topic/+");

		ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class,
				new Intent(context, ConversationActivity.class).putExtra("userId", friendId)).setup().get();
		final EditText edit = (EditText) activity.findViewById(R.id.edit_message);
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return edit != null && edit.isEnabled();
			}
		}, 10000));
		edit.setText("hello friend");
		activity.findViewById(R.id.btn_send).performClick();
		final String[][] got = new String[1][];
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return (got[0] = heard.poll()) != null;
			}
		}, 5000));
		String[] sent = got[0];
		JSONObject data = new JSONObject(sent[1]).getJSONObject("data");
		assertEquals("hello friend", data.getString("text"));
		assertEquals(meId, data.getJSONObject("from").getString("userId"));

		JSONObject reply = new JSONObject().put("type", "MESSAGE").put("data", new JSONObject().put("type", "text")
				.put("topicId", data.getString("topicId")).put("messageId", "m-reply").put("text", "hi back")
				.put("from", new JSONObject().put("userId", friendId).put("fullname", "friend")));
		other.publish(sent[0], reply.toString().getBytes("UTF-8"), 1, false);
		final ConversationActivity shown = activity;
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return TestEnv.visibleTexts(shown).contains("hi back");
			}
		}, 5000));
		List<MessageEntity> stored = DaoManager.getInstance(context).getMessageEntityDao().loadAll();
		boolean found = false;
		for (MessageEntity m : stored) {
			found |= "m-reply".equals(m.getMessageId()) && "hi back".equals(m.getText());
		}
		assertTrue(found);
	}

	private void startService() throws Exception {
		Intent start = new Intent(context, ChatService.class).setAction("com.ralbetec.onclan.ACTION_START");
		service = Robolectric.buildService(ChatService.class, start).create().startCommand(0, 1);
		final boolean[] connected = new boolean[1];
		context.registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				connected[0] |= intent.getIntExtra("msgtype", 0) == 10;
			}
		}, new android.content.IntentFilter("com.ralbetec.onclan.MESSAGE"));
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return connected[0];
			}
		}, 10000));
	}

	/** A second client on the broker, keeping what it hears. */
	private void listen(String filter) throws Exception {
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
		other.subscribe(filter, 1);
	}

	/** A new account on the backend; returns its user id. */
	private String register(String name) throws Exception {
		return account(name).getString("userId");
	}

	/** A new account whose session the app keeps, as after login. */
	private String signIn(String name) throws Exception {
		JSONObject data = account(name);
		Prefs.with(context).save("userId", data.getString("userId"));
		Prefs.with(context).save("userName", name);
		Prefs.with(context).save("accessToken", data.getString("access_token"));
		Prefs.with(context).save("expireDate", data.getLong("expires_in"));
		return data.getString("userId");
	}

	private JSONObject account(String name) throws Exception {
		final JSONObject[] answer = new JSONObject[1];
		NetworkOperator.getInstance().init(context).register("", name + System.nanoTime(), "secret1", "",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						answer[0] = response;
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						throw new AssertionError(error);
					}
				});
		assertTrue(TestEnv.idleUntil(new TestEnv.Condition() {
			@Override
			public boolean holds() {
				return answer[0] != null;
			}
		}, 5000));
		return answer[0].getJSONObject("data");
	}
}
