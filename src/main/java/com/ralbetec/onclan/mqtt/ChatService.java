/*
 * Started Android service that owns one MQTT client and reports its state to the rest of the app
 * as broadcasts sent through OnClanUtil.sendMessage. On start it fetches connection details and
 * topic paths through NetworkOperator, builds the client and connects. The callback then
 * subscribes every stored path again and reports code 10, while each arriving message goes to
 * PushReceiveProcessingCenter and is rebroadcast. Subscribe, unsubscribe and publish requests
 * arrive as broadcasts and update the topics map even while disconnected. Destroying the service
 * unregisters the receiver, cancels pending requests and closes the client.
 */
package com.ralbetec.onclan.mqtt;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.JsonUtil;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.Subscription;
import com.ralbetec.onclan.network.NetworkOperator;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.alexrs.prefs.lib.Prefs;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * Holds the one MQTT connection of the app and speaks the "com.ralbetec.onclan.MESSAGE" broadcast protocol.
 */
public class ChatService extends Service {
	private static final String TAG = ChatService.class.getSimpleName();
	private static final String ACTION_MESSAGE = "com.ralbetec.onclan.MESSAGE";
	/** The receivers of ACTION_MESSAGE take it only from senders that hold this permission. */
	public static final String MESSAGE_PERMISSION = "com.ralbetec.onclan.permission.MESSAGE";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private NetworkOperator networkOperator;
	private MqttAsyncClient client;
	private MqttConnectOptions options;
	/**
	 * True while the subscription request is in flight, so a second onStartCommand in that window
	 * starts no second request and builds no second client.
	 */
	private boolean fetching;
	/** Subscribed paths and their qos, kept to subscribe again after each (re)connect. */
	private final Map<String, Integer> topics = new ConcurrentHashMap<String, Integer>();

	/**
	 * Reads ACTION_MESSAGE broadcasts; the int msgtype picks the action, the arguments arrive as
	 * strings, and any other msgtype is ignored.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			switch (b.getInt("msgtype")) {
			case 5: // logout
				stopSelf();
				break;
			case 21:
				subscribe(b.getString("arg1"));
				break;
			case 22:
				// the receivers of the app read this same broadcast (arg1 path, arg2 topicId) as "unsubscribed"
				unsubscribe(b.getString("arg1"));
				break;
			case 23:
				publish(b.getString("arg1"), b.getString("arg2"), b.getString("arg3"));
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		networkOperator = NetworkOperator.getInstance().init(this);
		// Passing MESSAGE_PERMISSION means only senders that hold it reach the receiver; the null
		// scheduler runs onReceive on the main thread.
		registerReceiver(receiver, new IntentFilter(ACTION_MESSAGE), MESSAGE_PERMISSION, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// started with com.ralbetec.onclan.ACTION_START (LoginFragment gives no action): connect unless already done
		if (!isOnline()) {
			sendMessage(20, null, null, null);
		} else if (client == null && !fetching) {
			// Set before the request so a repeated start while waiting takes neither branch; both
			// listeners clear it.
			fetching = true;
			sendMessage(9, null, null, null);
			networkOperator.getSubscriptions(TAG, getSubscriptionsSuccess(), getSubscriptionsError());
		} else if (client != null && !client.isConnected()) {
			// A client exists but is down, so it is reused with its stored options instead of
			// fetching again.
			sendMessage(9, null, null, null);
			connect();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregistered first so no broadcast can reach subscribe or publish after the client below
		// is closed and set to null.
		unregisterReceiver(receiver);
		OnClanApplication.getInstance().cancelPendingRequests(TAG);
		if (client != null) {
			try {
				if (client.isConnected()) {
					// Zero quiesce time and a wait capped at 1000 ms keep destroy from hanging on
					// a slow broker; any MqttException is only logged, and client is set to null
					// either way.
					client.disconnect(0).waitForCompletion(1000);
				}
				client.close(true);
			} catch (MqttException e) {
				Log.e(TAG, "disconnect", e);
			}
			client = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Response.Listener<JSONObject> getSubscriptionsSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				fetching = false;
				Subscription sub = JsonUtil.parseSubscriptions(response);
				// Without a clientId no client can be built. The service reports lost and stays
				// without a client, and because fetching is false and client is null, the next
				// start fetches again.
				if (sub.clientId == null) {
					Log.w(TAG, "no subscriptions: " + response);
					sendLost();
					return;
				}
				for (Subscription.SubscribeTopic topic : sub.topics) {
					// put overwrites, so a path listed twice keeps its last qos; paths added
					// earlier by subscribe stay in the map.
					topics.put(topic.topicName, topic.qos);
				}
				options = new MqttConnectOptions();
				// Automatic reconnect with a clean session is why connectComplete must subscribe
				// from the topics map after every connect.
				options.setAutomaticReconnect(true);
				options.setCleanSession(true);
				options.setUserName(sub.username);
				options.setPassword(sub.password.toCharArray());
				if (sub.will != null) {
					options.setWill(sub.will.topic, sub.will.payload.getBytes(UTF8), sub.will.qos, false);
				}
				// A URL saved under mqttUrl in prefs overrides the default from resources.
				String url = Prefs.with(ChatService.this).getString("mqttUrl", getString(R.string.mqtt_url));
				try {
					client = new MqttAsyncClient(url, sub.clientId, new MemoryPersistence());
				} catch (MqttException e) {
					Log.e(TAG, "client " + url, e);
					sendLost();
					return;
				}
				// The callback is set before connect so connectComplete, which does the
				// subscribing, also runs on the first connect.
				client.setCallback(callback);
				connect();
			}
		};
	}

	private Response.ErrorListener getSubscriptionsError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				fetching = false;
				Log.e(TAG, "subscriptions", error);
				sendLost();
			}
		};
	}

	private void connect() {
		try {
			client.connect(options, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken token) {
					// subscriptions are made in connectComplete
				}

				@Override
				public void onFailure(IMqttToken token, Throwable e) {
					Log.e(TAG, "connect", e);
					sendLost();
				}
			});
		} catch (MqttException e) {
			// A connect error thrown synchronously is only logged and broadcasts nothing.
			Log.e(TAG, "connect", e);
		}
	}

	private final MqttCallbackExtended callback = new MqttCallbackExtended() {
		@Override
		public void connectComplete(boolean reconnect, String serverURI) {
			// a clean session forgets the subscriptions: make them all again, then say connected
			List<String> paths = new ArrayList<String>(topics.keySet());
			if (paths.isEmpty()) {
				sendMessage(10, null, null, null);
				return;
			}
			int[] qos = new int[paths.size()];
			for (int i = 0; i < qos.length; i++) {
				Integer q = topics.get(paths.get(i));
				// The paths are first copied into a list so the paths and qos arrays stay
				// index-aligned; a path removed between the two reads gets qos 1 instead of
				// failing on null.
				qos[i] = q == null ? 1 : q;
			}
			try {
				client.subscribe(paths.toArray(new String[paths.size()]), qos, null, new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken token) {
						// Code 10 goes out only after the whole batch subscribes; on failure
						// nothing is broadcast.
						sendMessage(10, null, null, null);
					}

					@Override
					public void onFailure(IMqttToken token, Throwable e) {
						Log.e(TAG, "subscribe", e);
					}
				});
			} catch (MqttException e) {
				Log.e(TAG, "subscribe", e);
			}
		}

		@Override
		public void connectionLost(Throwable cause) {
			Log.w(TAG, "connection lost", cause);
			sendLost();
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			String json = new String(message.getPayload(), UTF8);
			PushReceiveProcessingCenter.getInstance().init(ChatService.this).processPushMessage(json);
			sendMessage(13, topic, json, null);
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
			// told per message by publishListener
		}
	};

	private final IMqttActionListener publishListener = new IMqttActionListener() {
		@Override
		public void onSuccess(IMqttToken token) {
			// The user context is the messageId passed to publish, so code 14 on success, or 18 on
			// failure, carries the id of that message.
			sendMessage(14, (String) token.getUserContext(), null, null);
		}

		@Override
		public void onFailure(IMqttToken token, Throwable e) {
			Log.e(TAG, "publish", e);
			sendMessage(18, (String) token.getUserContext(), null, null);
		}
	};

	private void subscribe(String path) {
		// Stored with qos 1 even while disconnected, so connectComplete subscribes to it later.
		topics.put(path, 1);
		if (client != null && client.isConnected()) {
			try {
				client.subscribe(path, 1);
			} catch (MqttException e) {
				Log.e(TAG, "subscribe " + path, e);
			}
		}
	}

	private void unsubscribe(String path) {
		// Removed from the map first so a reconnect does not bring the path back, even if the live
		// unsubscribe below fails.
		topics.remove(path);
		if (client != null && client.isConnected()) {
			try {
				client.unsubscribe(path);
			} catch (MqttException e) {
				Log.e(TAG, "unsubscribe " + path, e);
			}
		}
	}

	private void publish(String path, String json, String messageId) {
		try {
			if (client == null) {
				// A missing client goes through the same catch as a publish error, so the caller
				// gets code 18 for that messageId.
				throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
			}
			client.publish(path, json.getBytes(UTF8), 1, false, messageId, publishListener);
		} catch (MqttException e) {
			Log.e(TAG, "publish " + messageId, e);
			sendMessage(18, messageId, null, null);
		}
	}

	/** 20 when the device has no network, else 12. */
	private void sendLost() {
		sendMessage(isOnline() ? 12 : 20, null, null, null);
	}

	private boolean isOnline() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that counts as offline.
		return info != null && info.isConnected();
	}

	private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {
		OnClanUtil.sendMessage(this, msgtype, arg1, arg2, arg3);
	}
}
