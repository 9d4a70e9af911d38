package com.ralbetec.onclan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.ralbetec.onclan.dao.DaoManager;
import com.ralbetec.onclan.mqtt.ConversationManager;
import com.ralbetec.onclan.mqtt.PushReceiveProcessingCenter;
import com.ralbetec.onclan.server.BackendServer;

import org.simple.eventbus.EventBus;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import bolts.Task;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the start share: the backend stand-in and an MQTT broker (mosquitto) on
 * 127.0.0.1, the app's settings pointed at them, and a bounded wait for the main looper.
 */
public class TestEnv {

	public static BackendServer backend;

	private static Process broker;

	private static int brokerPort;

	public static synchronized void start(Context context) throws Exception {
		if (backend == null) {
			backend = new BackendServer();
			backend.start();
		}
		Prefs.with(context).save("serverUrl", backend.getBaseUrl());
		Prefs.with(context).save("googleUserInfoUrl", backend.getBaseUrl() + "oauth2/v1/userinfo");
	}

	/** Starts mosquitto on a free port (once) and points the app's mqttUrl setting at it. */
	public static synchronized String startBroker(Context context) throws Exception {
		if (broker == null) {
			ServerSocket socket = new ServerSocket(0);
			brokerPort = socket.getLocalPort();
			socket.close();
			String binary = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
			broker = new ProcessBuilder(binary, "-p", String.valueOf(brokerPort)).redirectErrorStream(true)
					.redirectOutput(new File(System.getProperty("java.io.tmpdir"), "mosquitto.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					broker.destroy();
				}
			}));
			for (int i = 0; i < 100; i++) {
				try {
					new Socket("127.0.0.1", brokerPort).close();
					break;
				} catch (Exception e) {
					Thread.sleep(50);
				}
			}
		}
		String url = "tcp://127.0.0.1:" + brokerPort;
		Prefs.with(context).save("mqttUrl", url);
		if (backend != null) {
			backend.connectBroker(url);
		}
		return url;
	}

	/**
	 * Drops what earlier tests left in static state: EventBus subscribers of their activities (they would act on this
	 * test's events) and the DaoManager opened on their database.
	 */
	public static void forgetEarlierTests() throws Exception {
		Field subscriptions = EventBus.class.getDeclaredField("mSubscriptions");
		subscriptions.setAccessible(true);
		((List<?>) subscriptions.get(EventBus.getDefault())).clear();
		for (Class<?> singleton : new Class<?>[]{DaoManager.class, ConversationManager.class, PushReceiveProcessingCenter.class}) {
			Field instance = singleton.getDeclaredField("defaultInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** Starts an activity as the system does (created, started, resumed) for end() to close. */
	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		return open(Robolectric.buildActivity(type, intent)).get();
	}

	/** The same for an activity whose controller the test keeps. */
	public static <T extends Activity> ActivityController<T> open(ActivityController<T> controller) {
		opened.add(controller);
		return controller.setup();
	}

	/**
	 * Each test class calls this from @After: it closes the test's activities, cancels the app's requests and runs
	 * the main looper until the requests and background tasks under way have ended, so none of them reaches a later
	 * test.
	 */
	public static void end() throws InterruptedException {
		for (ActivityController<?> controller : opened) {
			controller.close();
		}
		opened.clear();
		RequestQueue queue = OnClanApplication.getInstance().getRequestQueue();
		queue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		final Set<?> requests = ReflectionHelpers.getField(queue, "mCurrentRequests");
		if (!idleUntil(new Condition() {
			// a pool looks idle while a task handed to a waiting thread has not begun: all must be quiet twice running
			boolean quiet;

			@Override
			public boolean holds() {
				synchronized (requests) {
					boolean before = quiet;
					quiet = requests.isEmpty() && idle(AsyncTask.THREAD_POOL_EXECUTOR) && idle(Task.BACKGROUND_EXECUTOR);
					return before && quiet;
				}
			}
		}, 10000)) {
			throw new AssertionError("the test's requests or tasks did not end");
		}
	}

	/** Holds once the activity is finishing. */
	public static Condition finishes(final Activity activity) {
		return new Condition() {
			public boolean holds() {
				return activity.isFinishing();
			}
		};
	}

	/** The activity's first fragment of this type, or null. */
	public static <T> T fragment(FragmentActivity activity, Class<T> type) {
		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		return null;
	}

	private static boolean idle(Executor executor) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/** Holds once the backend's answer to this call holds the text: the app may show a change before the server has it. */
	public static Condition backendHas(final JSONObject session, final String text, final String path, final Object... params) {
		return new Condition() {
			@Override
			public boolean holds() {
				try {
					return api(session, path, params).toString().contains(text);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean idleUntil(Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public interface Condition {
		boolean holds();
	}

	/** A condition that never holds: idleUntil with it just runs the main looper for the given time. */
	public static final Condition NEVER = new Condition() {
		@Override
		public boolean holds() {
			return false;
		}
	};

	/** A new account made through the backend: its session (userId, access_token, expires_in, username). */
	public static JSONObject account(String name) throws Exception {
		return api(null, "user/register", "username", name + System.nanoTime() % 100000000, "password", "secret1", "email", "");
	}

	/** Saves the session as the app does after a login. */
	public static JSONObject signIn(Context context, JSONObject session) throws Exception {
		Prefs.with(context).save("userId", session.getString("userId"));
		Prefs.with(context).save("userName", session.getString("username"));
		Prefs.with(context).save("accessToken", session.getString("access_token"));
		Prefs.with(context).save("expireDate", session.getLong("expires_in"));
		return session;
	}

	/** A backend call made as another client would (session null: none): answers its data, fails on a refusal. */
	public static JSONObject api(JSONObject session, String path, Object... params) throws Exception {
		JSONObject answer = apiAnswer(session, path, params);
		if (!answer.getBoolean("status")) {
			throw new AssertionError(answer.toString());
		}
		return answer.getJSONObject("data");
	}

	/** The same call's whole answer, a refusal too. */
	public static JSONObject apiAnswer(JSONObject session, String path, Object... params) throws Exception {
		JSONObject body = new JSONObject();
		for (int i = 0; i < params.length; i += 2) {
			body.put((String) params[i], params[i + 1]);
		}
		String token = session == null ? "" : session.getString("access_token");
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUrl() + path + "?access_token=" + token)
				.openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** A clan made by the holder of token through clan/create, as the app makes one; status "open" or "close". */
	public static String createClan(String token, String gameId, String name, String status) throws Exception {
		return api(new JSONObject().put("access_token", token), "clan/create", "gameId", gameId, "name", name, "status", status)
				.getString("clanId");
	}

	/** Drags a list down from its top, as a finger pulls to refresh, and waits until the refresh has ended. */
	public static void pull(final SwipeRefreshLayout list) throws InterruptedException {
		long now = SystemClock.uptimeMillis();
		int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 800},
				{MotionEvent.ACTION_UP, 800}};
		for (int[] move : moves) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, move[0], list.getWidth() / 2, move[1], 0));
		}
		if (!list.isRefreshing()) {
			throw new AssertionError("the pull started no refresh");
		}
		// Robolectric draws no frames, so the spinner's animation never ends to call the list's listener: call it here.
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(list, "mListener")).onRefresh();
		if (!idleUntil(new Condition() {
			@Override
			public boolean holds() {
				return !list.isRefreshing();
			}
		}, 5000)) {
			throw new AssertionError("the refresh did not end");
		}
	}

	/** A listener that keeps the answer of a call made through the app's NetworkOperator. */
	public static Response.Listener<JSONObject> listener(final JSONObject[] answer) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				answer[0] = response;
			}
		};
	}

	/** Holds once that call has been answered. */
	public static Condition answered(final JSONObject[] answer) {
		return new Condition() {
			@Override
			public boolean holds() {
				return answer[0] != null;
			}
		};
	}

	/** The first visible view under root that shows exactly this text, or is of this class; null if none. */
	public static View find(View root, Object what) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (what instanceof Class ? ((Class<?>) what).isInstance(root)
				: root instanceof TextView && what.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), what);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The row of a list that holds this view. */
	public static View row(View view) {
		while (!(view.getParent() instanceof RecyclerView || view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Holds once the screen shows a text that contains text. */
	public static Condition shows(final Activity activity, final String text) {
		return new Condition() {
			@Override
			public boolean holds() {
				return visibleTexts(activity).toString().contains(text);
			}
		};
	}

	/** The texts that the screen shows, in view order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
