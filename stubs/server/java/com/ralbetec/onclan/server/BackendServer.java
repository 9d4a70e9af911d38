// Stands in for the app's backend: the JSON API that NetworkOperator and UploadTask call, uploads served back,
// Google's userinfo, web deep-link redirects, chat history kept from the MQTT broker (one-to-one chats are relayed
// to their members' own paths). State lives in memory.
package com.ralbetec.onclan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

	/**
	 * Prefix of each conversation's MQTT topic; connectBroker subscribes to it with the
	 * single-level wildcard +, and messageArrived strips it off to get the topic id.
	 */
	private static final String TOPIC_PATH = "onclan/topic/";

	/**
	 * Prefix of each user's own MQTT path, which carries that user's notifications, member changes
	 * and the relayed copies of one-to-one messages.
	 */
	private static final String USER_PATH = "onclan/user/";

	private static final Pattern MENTION = Pattern.compile("\\[\\[@([^:\\]]+):([^\\]]*)\\]\\]");

	/**
	 * Radius in kilometres within which nearby() keeps other users that have a stored place.
	 */
	private static final double NEARBY_KM = 50;

	/**
	 * Notification setting keys: a new user gets all of them true, settings/save sets each from
	 * its parameter, and notify() reads one of them before storing a notification.
	 */
	private static final String[] SETTINGS = {"also_comment", "like", "reply", "share", "mention", "tag",
			"comment_tag", "follow", "clan_invite", "clan_post", "wall_post"};

	/**
	 * Maps a notification action to the phrase that notify() puts after the sender's full name in
	 * the title.
	 */
	private static final Map<String, String> ACTIONS = new HashMap<String, String>();

	static {
		String[] phrases = {"follow", "started following you", "like_post", "liked your post", "share_post", "shared your post",
				"wall_post", "posted on your wall", "tag_post", "tagged you in a post", "like_photo", "liked your photo",
				"comment_photo", "commented on your photo", "comment_post", "commented on your post", "requested_join_clan", "asked to join your clan",
				"accept_join_clan", "accepted you into the clan", "invite", "invited you to a clan", "kicked_clan", "removed you from the clan"};
		// The array alternates action and phrase, so each step of two stores one pair.
		for (int i = 0; i < phrases.length; i += 2) {
			ACTIONS.put(phrases[i], phrases[i + 1]);
		}
	}

	private HttpServer server;

	/**
	 * Set by start(port) once the bound port is known; it replaces {base} in the catalogue and
	 * prefixes every served file and image URL.
	 */
	private String baseUrl;

	/**
	 * Fixed data parsed from catalogue.json: the games, the sticker packs and the per-language
	 * word lists; the gift-code and developer fields of games are read from it too.
	 */
	private JSONObject catalogue;

	/**
	 * Record tables by name, each a LinkedHashMap from id to record, so iteration runs oldest
	 * first; table() creates a table on first use.
	 */
	private final Map<String, Map<String, JSONObject>> tables = new HashMap<String, Map<String, JSONObject>>();

	/**
	 * Every relation is one string relation|a|b, e.g. follow|u3|u7 for u3 following u7; has, link,
	 * from and to are the only readers and writers.
	 */
	private final Set<String> links = new LinkedHashSet<String>();

	/**
	 * Chat history per topic id, in the order messages were added; history() creates a list on
	 * first use.
	 */
	private final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();

	/**
	 * How many messages of a topic a user has read, keyed topicId|userId; topicView compares it
	 * with the history size to set unread.
	 */
	private final Map<String, Integer> reads = new HashMap<String, Integer>();

	/**
	 * Uploaded bytes keyed by stored name such as f12.jpg, served back under files/.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	private final Map<String, Integer> hits = new HashMap<String, Integer>();

	/**
	 * Topic and payload pairs that publish() queues while the lock is held; flush() sends and
	 * empties them.
	 */
	private final List<String[]> outbox = new ArrayList<String[]>();

	/**
	 * One counter shared by record ids, message ids, message seq numbers and MQTT client ids, so
	 * no two values it hands out are equal.
	 */
	private int seq;

	private MqttClient mqtt;

	/**
	 * Replaced by connectBroker; chat/subscriptions gives the app the host and port parsed from
	 * it.
	 */
	private String brokerUrl = "tcp://127.0.0.1:1883";

	/** An answer with status false and this error code. */
	private static class Refusal extends RuntimeException {
		final int code;

		Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * Port 0 makes the system pick a free port, which getBaseUrl then reports.
	 */
	public void start() throws IOException {
		start(0);
	}

	public void start(int port) throws IOException {
		// Bound to the loopback address only; one context at / routes every path through serve().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			// Every {base} in the catalogue text becomes the base URL before parsing, so catalogue
			// image links point back at this server.
			catalogue = new JSONObject(new String(bytes(getClass().getResourceAsStream("/catalogue.json")), "UTF-8")
					.replace("{base}", baseUrl));
			// a game's developer (for support chats) is an account of its own
			for (int i = 0; i < catalogue.getJSONArray("games").length(); i++) {
				JSONObject game = catalogue.getJSONArray("games").getJSONObject(i);
				if (game.has("dev")) {
					JSONObject dev = game.getJSONObject("dev");
					// newUser refuses short names with code 11, and the random password means
					// nobody can log in as the account; its userId is stored on the game as devId,
					// which gameView turns into the dev field.
					JSONObject account = newUser(obj("username", dev.getString("username"), "password", UUID.randomUUID().toString()), "",
							"onclan", null, null);
					// newUser set the full name to the username, so the catalogue's display name
					// replaces it here.
					game.put("devId", account.put("fullname", dev.getString("fullname")).getString("userId"));
				}
			}
		} catch (JSONException e) {
			// A catalogue that fails to parse makes start fail as a whole.
			throw new IOException(e);
		}
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
		if (mqtt != null) {
			try {
				mqtt.disconnect();
			} catch (MqttException e) {
				e.printStackTrace();
			}
		}
	}

	/** Subscribes to every chat topic on the broker, to keep the history and recent chats. */
	public void connectBroker(String tcpUrl) throws MqttException {
		if (mqtt != null && mqtt.isConnected() && tcpUrl.equals(brokerUrl)) {
			return; // already listening there: a second client would keep every message twice
		}
		brokerUrl = tcpUrl;
		// A random client id per connection, because an MQTT broker drops an older client that
		// connects with the same id.
		mqtt = new MqttClient(tcpUrl, "onclan-backend-" + UUID.randomUUID(), new MemoryPersistence());
		mqtt.setCallback(new MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) {
				try {
					// The part after TOPIC_PATH is the topic id; received() ignores payloads whose
					// type is not MESSAGE or whose topic is unknown.
					received(topic.substring(TOPIC_PATH.length()), new JSONObject(new String(message.getPayload(), "UTF-8")));
					// Called once received() has returned and released the lock, so the relays it
					// queued go out from here.
					flush();
				} catch (Exception e) {
					// Any failure, including a refusal thrown by received(), is printed here, so
					// no exception leaves the callback.
					e.printStackTrace();
				}
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		mqtt.connect();
		// QoS 1 on every topic one level under TOPIC_PATH; user paths are not subscribed, so the
		// relays that received() publishes do not come back.
		mqtt.subscribe(TOPIC_PATH + "+", 1);
	}

	// ---- test-only API

	public synchronized void setGems(String userId, int gems) throws JSONException {
		// user() refuses an unknown id with a 404 refusal.
		user(userId).put("gems", gems);
	}

	/** The Facebook stand-in has one account: a test that registers it first forgets earlier ones here. */
	public synchronized void forgetAccounts(String key, String value) {
		// all() returns a copy of the values, so removing from the table while looping is allowed;
		// the match ignores case and skips users without the key.
		for (JSONObject u : all("users", false)) {
			if (value.equalsIgnoreCase(u.optString(key))) {
				table("users").remove(u.optString("userId"));
			}
		}
	}

	/** How many requests reached this path. */
	public synchronized int hits(String path) {
		Integer n = hits.get(path);
		return n == null ? 0 : n;
	}

	// ---- HTTP

	private void serve(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		// The path without its leading slash, e.g. user/login; the query is parsed separately and
		// the access token is read from it.
		String path = uri.getPath().substring(1);
		Map<String, String> query = form(uri.getRawQuery());
		// The body is read before the lock is taken, so a slow client does not hold up the shared
		// state.
		byte[] body = bytes(exchange.getRequestBody());
		synchronized (this) {
			// Counted before dispatch, so requests that fail are counted as well.
			hits.put(path, hits(path) + 1);
		}
		try {
			String[] segments = path.split("/");
			// Any path under img/ gets a generated image; the same path always gives the same
			// picture.
			if (path.startsWith("img/")) {
				reply(exchange, 200, "image/png", image(path));
			} else if (path.startsWith("files/") && files.containsKey(segments[1])) {
				reply(exchange, 200, segments[1].endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", files.get(segments[1]));
			} else if (path.startsWith("oauth2/") && path.endsWith("/userinfo")) {
				// The token comes from the access_token query parameter or else the Authorization
				// header minus Bearer; with neither, String.valueOf gives null as text, which
				// fails the prefix check and gets 401.
				String token = query.containsKey("access_token") ? query.get("access_token")
						: String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
				if (!token.startsWith("google-token-")) {
					reply(exchange, 401, "application/json; charset=utf-8", "{\"error\":\"invalid_token\"}".getBytes("UTF-8"));
				} else {
					String email = token.substring("google-token-".length());
					// Masking with 0x7fffffff clears the sign bit, so the id is a non-negative
					// number, and one email always maps to one id and one picture URL.
					String id = String.valueOf(email.hashCode() & 0x7fffffff);
					reply(exchange, 200, "application/json; charset=utf-8", obj("id", id, "email", email, "name", email.split("@")[0],
							"picture", baseUrl + "img/google-" + id + ".png").toString().getBytes("UTF-8"));
				}
			} else if ("GET".equals(exchange.getRequestMethod())) {
				// a web link of an object, e.g. /game/g1: answered by a redirect whose body is the app link
				String target = segments.length == 2 ? appLink(segments[0], segments[1]) : null;
				// A redirect carries the app link as its body; an unknown object gets 404 with the
				// body null.
				reply(exchange, target == null ? 404 : 302, "text/plain", String.valueOf(target).getBytes("UTF-8"));
			} else {
				Map<String, byte[]> parts = new HashMap<String, byte[]>();
				// Uploads are parsed as multipart form data and every other path as a JSON body,
				// with an empty body taken as {}.
				JSONObject params = path.startsWith("upload/")
						? multipart(body, exchange.getRequestHeaders().getFirst("Content-Type"), parts)
						: new JSONObject(body.length == 0 ? "{}" : new String(body, "UTF-8"));
				// Only the multipart part named file reaches call(); other file parts are dropped.
				JSONObject answer = answer(path, query.get("access_token"), params, parts.get("file"));
				// answer() has released the lock by now, so the publishes it queued are sent
				// without holding it.
				flush();
				reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
			}
		} catch (Exception e) {
			// Refusals are turned into envelopes inside answer(), so only other failures reach
			// here, e.g. a JSONException from a missing lat parameter or a cursor that is not a
			// number, and they get 500 with the exception's text.
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	/**
	 * Synchronized, so every read and write of the tables, links and history happens under one
	 * lock. A refusal becomes status false with its code, its message and the path as info; any
	 * other exception passes to serve().
	 */
	private synchronized JSONObject answer(String path, String token, JSONObject params, byte[] file) throws JSONException {
		JSONObject envelope = new JSONObject();
		try {
			JSONObject data = call(path, token, params, file);
			envelope.put("status", true).put("errorCode", 0).put("message", "OK").put("info", "").put("data", data);
			// Image search also repeats the data under responseData.
			if (path.equals("image/search")) {
				envelope.put("responseData", data);
			}
		} catch (Refusal refusal) {
			envelope.put("status", false).put("errorCode", refusal.code).put("message", refusal.getMessage()).put("info", path);
		}
		return envelope;
	}

	/**
	 * The first switch serves the paths that need no session; every other path needs a live token,
	 * and its case runs with me as the caller's userId and self as the caller's record.
	 */
	private JSONObject call(String path, String token, JSONObject p, byte[] file) throws JSONException {
		switch (path) {
		case "user/login":
			for (JSONObject u : all("users", false)) {
				String name = p.optString("username");
				// The name matches a username or an email, ignoring case; the password must match
				// exactly; an empty name never matches.
				if (name.length() > 0 && (name.equalsIgnoreCase(u.optString("username")) || name.equalsIgnoreCase(u.optString("email")))
						&& u.optString("password").equals(p.optString("password"))) {
					return session(u);
				}
			}
			throw new Refusal(10, "Wrong username or password");
		case "user/register":
			// A plain registration takes its email from the parameters, and the account type is
			// onclan.
			return session(newUser(p, p.optString("email"), "onclan", null, null));
		case "user/register_facebook":
			// facebookId() refuses a token without the fb-token- prefix with code 16; the id after
			// the prefix is stored, and newUser refuses a second account with the same id.
			return session(newUser(p, p.optString("email"), "facebook", "facebookId", facebookId(p.optString("token"))));
		case "user/register_google":
			// For Google the token supplies both the email and the stored googleEmail, so an email
			// parameter is ignored.
			return session(newUser(p, googleEmail(p.optString("token")), "google", "googleEmail", googleEmail(p.optString("token"))));
		case "user/login_facebook":
			return session(social("facebookId", facebookId(p.optString("token"))));
		case "user/login_google":
			return session(social("googleEmail", googleEmail(p.optString("token"))));
		default:
			break;
		}
		// A missing token is looked up as the text null, which matches no UUID token, so it is
		// refused with code 2.
		JSONObject session = table("tokens").get(String.valueOf(token));
		if (session == null) {
			throw new Refusal(2, "Invalid access token");
		}
		// The expiry and the clock are both in seconds; a token expires 30 days after login, see
		// session().
		if (session.getLong("expires") < System.currentTimeMillis() / 1000) {
			throw new Refusal(3, "Access token expired");
		}
		String me = session.getString("userId");
		JSONObject self = user(me);
		String cursor = p.optString("cursor");
		// The paging parameters are shared by every case below, though several cases page by a
		// fixed 20 instead of limit.
		int limit = p.optInt("limit", 20);
		switch (path) {
		// ---- account and people
		case "user/logout":
			table("tokens").remove(token);
			return obj();
		case "user/info":
			return profile(p.optString("userId"), me);
		case "user/update":
			// A userId parameter other than the caller's own is refused, so the parameter is
			// required.
			if (!p.optString("userId").equals(me)) {
				throw new Refusal(5, "You can only edit your own profile");
			}
			// An empty field is left unchanged, so a field can't be cleared through this path.
			for (String field : new String[] {"fullname", "birthday", "gender", "phone", "country", "city", "mood"}) {
				if (p.optString(field).length() > 0) {
					self.put(field, p.optString(field));
				}
			}
			// An avatar or cover is sent as a photo id; the stored value is that photo's URL, and
			// a post of type avatar or cover is made on the caller's own wall, which postView
			// shows with the photo.
			for (String field : new String[] {"avatar", "cover"}) {
				if (p.optString(field).length() > 0) {
					self.put(field, photo(p.optString(field)).getString("url"));
					addPost(me, "", "users", me, field, "", new JSONArray().put(p.optString(field)), "", "public", "");
				}
			}
			return profile(me, me);
		case "user/followers":
			// user() validates the id with a 404 refusal before the relation is read.
			return page("followers", people(to("follow", user(p.optString("userId")).getString("userId")), me), cursor, limit);
		case "user/followings":
			return page("followings", people(from("follow", user(p.optString("userId")).getString("userId")), me), cursor, limit);
		case "user/follow":
		case "user/unfollow": {
			String other = user(p.optString("userId")).getString("userId");
			if (other.equals(me)) {
				throw new Refusal(6, "You cannot follow yourself");
			}
			boolean on = path.equals("user/follow");
			// Only a new follow notifies, so repeating a follow sends nothing; an unfollow never
			// notifies.
			if (on && !has("follow", me, other)) {
				notify(other, me, "follow", "follow", obj(), "");
			}
			link("follow", me, other, on);
			return obj("followed", on);
		}
		case "user/suggest": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			// The users come newest first, and Collections.sort is stable, so users with equal
			// follower counts stay newest first after sorting.
			for (JSONObject u : all("users", true)) {
				if (!u.getString("userId").equals(me) && !has("follow", me, u.getString("userId"))) {
					list.add(profile(u.getString("userId"), me));
				}
			}
			Collections.sort(list, most("totalFollower"));
			return page("users", list, cursor, 20);
		}
		case "user/nearby": {
			JSONArray users = new JSONArray();
			// nearby() stores the caller's lat and long before searching, and a missing lat or
			// long is a JSONException and gives 500.
			for (String userId : nearby(self, p)) {
				JSONObject u = user(userId);
				users.put(profile(userId, me).put("lat", u.getDouble("lat")).put("long", u.getDouble("long"))
						.put("distance", distance(self, u)));
			}
			return obj("users", users);
		}
		case "user/facebook_friends": {
			// Lists every user that has a facebookId other than the one in the caller's
			// facebookToken, which is checked for its prefix as at registration.
			String facebookId = facebookId(p.optString("facebookToken"));
			JSONArray friends = new JSONArray();
			for (JSONObject u : all("users", false)) {
				if (u.has("facebookId") && !u.getString("facebookId").equals(facebookId)) {
					friends.put(profile(u.getString("userId"), me));
				}
			}
			return obj("friends", friends);
		}
		case "user/buddies":
		case "user/search_buddies": {
			// Followings first, then followers; the LinkedHashSet drops anyone who is both.
			Set<String> ids = new LinkedHashSet<String>(from("follow", me));
			ids.addAll(to("follow", me));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject buddy : people(new ArrayList<String>(ids), me)) {
				// Matching is a case-blind substring test on the full name, so an empty or missing
				// keyword keeps every buddy.
				if (buddy.getString("fullname").toLowerCase().contains(p.optString("keyword").toLowerCase())) {
					list.add(buddy);
				}
			}
			// Buddies come paged; search_buddies returns every match unpaged under results.
			return path.equals("user/buddies") ? page("buddies", list, cursor, limit) : obj("results", new JSONArray(list));
		}
		case "user/games":
			return page("games", gameViews(from("game", user(p.optString("userId")).getString("userId")), me), cursor, 20);
		case "user/clans": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject clan : all("clans", true)) {
				// The userId parameter names whose clans are listed; invited or pending entries do
				// not count.
				if (memberStatus(clan, p.optString("userId")).equals("joined")) {
					list.add(clanView(clan, me));
				}
			}
			return page("clans", list, cursor, 20);
		}
		case "user/photos": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject photo : all("photos", true)) {
				if (photo.getString("userId").equals(p.optString("userId"))) {
					// Only the id, url and thumb of the user's photos, newest first.
					list.add(pick(photo, "photoId", "url", "thumb"));
				}
			}
			return page("photos", list, cursor, 20);
		}
		case "user/wall":
			// The user is validated first; see postList's user kind for which posts are kept.
			return page("posts", postList(me, "user", user(p.optString("userId")).getString("userId")), cursor, 20);
		case "search/people":
		case "search/games":
		case "search/clans": {
			String q = p.optString("query").toLowerCase();
			List<JSONObject> list = new ArrayList<JSONObject>();
			if (path.equals("search/people")) {
				for (JSONObject u : all("users", false)) {
					// The query is matched against the full name and username joined by a space,
					// ignoring case.
					if ((u.getString("fullname") + " " + u.getString("username")).toLowerCase().contains(q)) {
						list.add(profile(u.getString("userId"), me));
					}
				}
			} else if (path.equals("search/games")) {
				for (JSONObject g : gameViews(gameIds(), me)) {
					if (g.getString("name").toLowerCase().contains(q)) {
						list.add(g);
					}
				}
			} else {
				for (JSONObject clan : all("clans", true)) {
					// Deactivated clans are never found by search.
					if (clan.getString("name").toLowerCase().contains(q) && !clan.getString("status").equals("deactivated")) {
						list.add(clanView(clan, me));
					}
				}
			}
			return page("results", list, cursor, limit);
		}
		// ---- settings and aliases
		case "settings/load":
			return self.getJSONObject("settings");
		case "settings/save":
			for (String key : SETTINGS) {
				// A missing parameter counts as 1, so each setting is true unless the parameter is
				// sent with a value other than 1.
				self.getJSONObject("settings").put(key, p.optInt(key, 1) == 1);
			}
			return self.getJSONObject("settings");
		case "alias/settings":
			return pick(self, "useAlias", "defaultAlias");
		case "alias/settings_update":
			self.put("useAlias", p.optString("useAlias")).put("defaultAlias", p.optString("defaultAlias"));
			return pick(self, "useAlias", "defaultAlias");
		case "alias/create": {
			// game() refuses an unknown game with 404 before anything is stored.
			String gameId = game(p.optString("gameId")).getString("gameId");
			String name = p.optString("name");
			// A user has at most one alias per game; a second create renames or restyles that
			// alias.
			JSONObject alias = aliasOf(me, gameId);
			if (alias == null) {
				if (name.length() == 0) {
					throw new Refusal(20, "The alias needs a name");
				}
				// aliasNum is one more than the aliases of the same game already named the same,
				// ignoring case: if two are already named neo, the new one gets 3.
				alias = obj("gameId", gameId, "userId", me, "alias", name, "aliasNum", sameAliases(gameId, name) + 1, "avatar", "", "cover", "");
				add("aliases", "aliasId", "a", alias);
			} else if (name.length() > 0 && !name.equals(alias.getString("alias"))) {
				alias.put("alias", name).put("aliasNum", sameAliases(gameId, name) + 1);
			}
			// The name was applied above, so an empty name is passed here; a cover or avatar photo
			// id is stored as that photo's URL, and an unknown photo id is refused with 404.
			updateAlias(alias, "", p.optString("cover"), p.optString("avatar"));
			return aliasView(alias, me);
		}
		case "alias/info":
			return aliasView(find("aliases", p.optString("aliasId")), me);
		case "alias/update": {
			JSONObject alias = find("aliases", p.optString("aliasId"));
			if (!alias.getString("userId").equals(me)) {
				throw new Refusal(5, "This alias is not yours");
			}
			updateAlias(alias, p.optString("name"), p.optString("cover"), p.optString("avatar"));
			return aliasView(alias, me);
		}
		case "alias/list":
		case "alias/names": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			Set<String> names = new LinkedHashSet<String>();
			for (JSONObject alias : all("aliases", true)) {
				if (alias.getString("userId").equals(me)) {
					list.add(aliasView(alias, me));
					names.add(alias.getString("alias"));
				}
			}
			// alias/names gives the distinct names without paging and always an empty cursor.
			return path.equals("alias/list") ? page("aliases", list, cursor, 20) : obj("aliases", new JSONArray(names), "cursor", "");
		}
		case "alias/posts":
			return page("posts", postList(me, "alias", p.optString("aliasId")), cursor, 20);
		case "game/alias": {
			JSONObject alias = aliasOf(me, game(p.optString("gameId")).getString("gameId"));
			// A game the caller has no alias for gives an empty object, not a refusal.
			return alias == null ? obj() : aliasView(alias, me);
		}
		// ---- games
		case "game/list": {
			List<JSONObject> list = gameViews(gameIds(), me);
			if (p.optString("filter").equals("new")) {
				// The new filter reverses catalogue order; any other filter sorts by follower
				// count, most first.
				Collections.reverse(list);
			} else {
				Collections.sort(list, most("totalFollower"));
			}
			return page("games", list, cursor, 20);
		}
		case "game/info":
			return gameView(game(p.optString("gameId")), me);
		case "game/nearby": {
			// Insertion order keeps games in the order their nearest player was met, since
			// nearby() sorts players by distance.
			Map<String, JSONArray> players = new LinkedHashMap<String, JSONArray>();
			for (String userId : nearby(self, p)) {
				JSONObject u = user(userId);
				for (String gameId : from("game", userId)) {
					if (!players.containsKey(gameId)) {
						players.put(gameId, new JSONArray());
					}
					// A player is listed under each game they follow, with the caller's follow
					// relations both ways.
					players.get(gameId).put(person(userId).put("followed", has("follow", me, userId))
							.put("followedMe", has("follow", userId, me)).put("lat", u.getDouble("lat")).put("long", u.getDouble("long")));
				}
			}
			JSONArray games = new JSONArray();
			for (Map.Entry<String, JSONArray> entry : players.entrySet()) {
				// totalFollower counts every follower of the game, not only the nearby ones.
				games.put(pick(game(entry.getKey()), "gameId", "name", "icon").put("totalFollower", to("game", entry.getKey()).size())
						.put("users", entry.getValue()));
			}
			return obj("games", games);
		}
		case "game/follow":
		case "game/unfollow":
			link("game", me, game(p.optString("gameId")).getString("gameId"), path.equals("game/follow"));
			return obj("followed", path.equals("game/follow"));
		case "game/followers":
			return page("followers", people(to("game", game(p.optString("gameId")).getString("gameId")), me), cursor, 20);
		case "game/activities":
			return page("posts", postList(me, "games", game(p.optString("gameId")).getString("gameId")), cursor, 20);
		case "game/clans": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject clan : all("clans", true)) {
				if (clan.getString("gameId").equals(p.optString("gameId")) && !clan.getString("status").equals("deactivated")) {
					list.add(clanView(clan, me));
				}
			}
			return page("clans", list, cursor, 20);
		}
		case "game/tips": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject tip : all("tips", true)) {
				if (tip.getString("gameId").equals(p.optString("gameId"))) {
					// Tips come newest first, with comments counted per tip and the author shown
					// as the alias the tip was written with, if any.
					list.add(pick(tip, "tipId", "title", "timestamp", "sticked", "totalView").put("totalComment", comments("tipId", tip.getString("tipId"), me).size())
							.put("by", author(tip.getString("userId"), tip.optString("aliasId"))));
				}
			}
			return page("tips", list, cursor, 20);
		}
		case "game/in_device": {
			// apps is a comma-separated list of bundle ids; each matching game is marked played
			// for the caller, and earlier played marks are never removed here.
			List<String> apps = ids(p.optString("apps"));
			List<String> played = new ArrayList<String>();
			for (String gameId : gameIds()) {
				if (apps.contains(game(gameId).getString("bundleId"))) {
					link("played", me, gameId, true);
					played.add(gameId);
				}
			}
			return obj("games", new JSONArray(gameViews(played, me)));
		}
		case "game/suggest": {
			List<String> ids = new ArrayList<String>();
			for (String gameId : gameIds()) {
				if (!has("game", me, gameId)) {
					ids.add(gameId);
				}
			}
			return page("games", gameViews(ids, me), cursor, 20);
		}
		case "game/giftcode":
			for (String gameId : gameIds()) {
				JSONObject giftcode = game(gameId).optJSONObject("giftcode");
				if (giftcode != null && giftcode.getString("giftcodeId").equals(p.optString("giftcodeId"))) {
					// One code per user and game, stored under gameId|userId, so asking again
					// returns the same code.
					JSONObject given = table("giftcodes").get(gameId + "|" + me);
					if (given != null) {
						return given;
					}
					JSONArray codes = giftcode.getJSONArray("codes");
					// The next index is the number of codes already given out for the game, so
					// codes go out in catalogue order: the third user to ask gets codes[2].
					int next = 0;
					for (String key : table("giftcodes").keySet()) {
						next += key.startsWith(gameId + "|") ? 1 : 0;
					}
					// Once every code of the game has been given out, further users are refused
					// with code 204.
					if (next >= codes.length()) {
						throw new Refusal(204, "No gift codes left");
					}
					table("giftcodes").put(gameId + "|" + me, obj("code", codes.getString(next)));
					return table("giftcodes").get(gameId + "|" + me);
				}
			}
			throw new Refusal(404, "No such gift code");
		case "tip/create": {
			String gameId = game(p.optString("gameId")).getString("gameId");
			if (!has("game", me, gameId)) {
				throw new Refusal(21, "Follow the game before writing a tip");
			}
			// With useAlias 1 the tip carries the caller's alias for the game; without an alias
			// the value is null, and org.json's put with a null removes the key, so author() later
			// reads it as empty.
			JSONObject alias = p.optInt("useAlias") == 1 ? aliasOf(me, gameId) : null;
			String tipId = add("tips", "tipId", "t", obj("gameId", gameId, "userId", me, "aliasId", alias == null ? null : alias.getString("aliasId"),
					"title", p.optString("title"), "type", p.optString("type"), "content", obj("html", p.optString("content")),
					"sticked", false, "totalView", 0));
			return obj("tipId", tipId);
		}
		// ---- clans
		case "clan/list": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject clan : all("clans", true)) {
				// With any filter every active clan is listed; without one, only active clans
				// where the caller has no entry at all (not joined, pending or invited).
				if (!clan.getString("status").equals("deactivated")
						&& (p.optString("filter").length() > 0 || memberStatus(clan, me).equals("none"))) {
					list.add(clanView(clan, me));
				}
			}
			if (p.optString("filter").equals("hot")) {
				// Only the hot filter sorts, by joined member count, most first; others keep
				// newest first.
				Collections.sort(list, most("totalMember"));
			}
			return page("clans", list, cursor, 20);
		}
		case "clan/suggest": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject clan : all("clans", true)) {
				if (!clan.getString("status").equals("deactivated") && memberStatus(clan, me).equals("none")) {
					// Clans of games the caller follows are inserted at the front, which reverses
					// them into oldest first; the rest are appended; at most 10 are returned.
					list.add(has("game", me, clan.getString("gameId")) ? 0 : list.size(), clanView(clan, me));
				}
			}
			return obj("clans", new JSONArray(list.subList(0, Math.min(10, list.size()))));
		}
		case "clan/create": {
			// A name that is empty after trimming is refused with code 9, and the trimmed name is
			// stored.
			if (p.optString("name").trim().length() == 0) {
				throw new Refusal(9, "The clan needs a name");
			}
			// Called only to refuse an unknown game with 404.
			game(p.optString("gameId"));
			JSONObject members = obj(me, obj("status", "joined", "role", "creator", "timestamp", now()));
			// The status is close only when asked for; anything else makes an open clan. The
			// description is set on the returned clan afterwards.
			String clanId = add("clans", "clanId", "c", obj("name", p.optString("name").trim(), "gameId", p.optString("gameId"),
					"userId", me, "status", p.optString("status").equals("close") ? "close" : "open", "desc", "", "image", "",
					"cover", "", "members", members));
			// The clan's chat topic shares the clan's id; topicMembers() reads a clan topic's
			// members from the clan's joined members.
			table("topics").put(clanId, obj("topicId", clanId, "type", "clan", "userId", me, "timestamp", now()));
			JSONObject clan = clan(clanId);
			// Unless the creator's useAlias is no, their alias for the game, if any, is recorded
			// on their member entry and shown by clanView.
			JSONObject alias = self.getString("useAlias").equals("no") ? null : aliasOf(me, clan.getString("gameId"));
			if (alias != null) {
				clan.getJSONObject("members").getJSONObject(me).put("aliasId", alias.getString("aliasId"));
			}
			return clanView(clan.put("desc", p.optString("desc")), me);
		}
		case "clan/info":
			return clanView(clan(p.optString("clanId")), me);
		case "clan/members": {
			JSONObject clan = clan(p.optString("clanId"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (String userId : clanMembers(clan)) {
				JSONObject member = clan.getJSONObject("members").getJSONObject(userId);
				list.add(profile(userId, me).put("role", member.getString("role")).put("timestamp", member.getString("timestamp"))
						.put("aliasId", member.optString("aliasId", null)));
			}
			return page("members", list, cursor, 20);
		}
		case "clan/posts":
			return page("posts", postList(me, "clans", clan(p.optString("clanId")).getString("clanId")), cursor, 20);
		case "clan/join": {
			JSONObject clan = clan(p.optString("clanId"));
			// Read before the deactivated check and before any change, so the choice below uses
			// the status the caller had on arrival.
			String status = memberStatus(clan, me);
			if (clan.getString("status").equals("deactivated")) {
				throw new Refusal(17, "This clan is deactivated");
			}
			JSONObject alias = self.getString("useAlias").equals("no") ? null : aliasOf(me, clan.getString("gameId"));
			// && binds tighter than ||: an invited caller joins any clan, and a caller without an
			// entry joins an open clan at once; for a closed clan they become pending and every
			// admin is notified. Joined or pending callers are left as they are.
			if (status.equals("invited") || status.equals("none") && clan.getString("status").equals("open")) {
				join(clan, me, "member");
			} else if (status.equals("none")) {
				clan.getJSONObject("members").put(me, obj("status", "pending", "role", "", "timestamp", now()));
				for (String admin : clanMembers(clan)) {
					if (isAdmin(clan, admin)) {
						notify(admin, me, "requested_join_clan", "clan_invite", obj("clanId", clan.getString("clanId")), "");
					}
				}
			}
			// The alias is recorded whatever the outcome, since by now the caller always has an
			// entry.
			if (alias != null) {
				clan.getJSONObject("members").getJSONObject(me).put("aliasId", alias.getString("aliasId"));
			}
			return obj("memberStatus", memberStatus(clan, me));
		}
		case "clan/leave":
		case "clan/accept":
		case "clan/reject":
		case "clan/set_admin":
		case "clan/remove_admin": {
			JSONObject clan = clan(p.optString("clanId"));
			// objectId may be a user id or an alias id that member() resolves; an empty one means
			// the caller, and a non-member is refused with 404.
			String target = member(clan, p.optString("objectId").length() == 0 ? me : p.optString("objectId"));
			JSONObject members = clan.getJSONObject("members");
			boolean leaving = path.equals("clan/leave") && target.equals(me);
			boolean request = path.equals("clan/accept") || path.equals("clan/reject");
			// Changing an admin needs the creator; accept, reject and removing someone else need
			// the creator or an admin; leaving oneself needs no role.
			if (!leaving && !(path.endsWith("admin") ? role(clan, me).equals("creator") : isAdmin(clan, me))) {
				throw new Refusal(7, "Only the clan's leaders can do this");
			}
			// Accept and reject need a pending target, the other actions need a target that is not
			// pending, and the creator can never be the target.
			if (request != memberStatus(clan, target).equals("pending") || role(clan, target).equals("creator")) {
				throw new Refusal(8, "Not possible for this member");
			}
			if (path.endsWith("admin")) {
				members.getJSONObject(target).put("role", path.equals("clan/set_admin") ? "admin" : "member");
			} else if (path.equals("clan/accept")) {
				join(clan, target, "member");
				notify(target, me, "accept_join_clan", "clan_invite", obj("clanId", clan.getString("clanId")), "");
			} else {
				// Reject, leave and kick all delete the entry; only removing someone else notifies
				// them, under the clan_invite setting.
				members.remove(target);
				if (!leaving && path.equals("clan/leave")) {
					notify(target, me, "kicked_clan", "clan_invite", obj("clanId", clan.getString("clanId")), "");
				}
			}
			return obj("memberStatus", memberStatus(clan, target));
		}
		case "clan/requests": {
			JSONObject clan = clan(p.optString("clanId"));
			JSONArray requests = new JSONArray();
			Iterator<String> keys = clan.getJSONObject("members").keys();
			while (keys.hasNext()) {
				String userId = keys.next();
				JSONObject member = clan.getJSONObject("members").getJSONObject(userId);
				// Only pending entries count as requests; invitations are not listed.
				if (member.getString("status").equals("pending")) {
					requests.put(person(userId).put("status", "pending").put("timestamp", member.getString("timestamp"))
							.put("aliasId", member.optString("aliasId", null)));
				}
			}
			return obj("requests", requests, "total", requests.length());
		}
		case "clan/invite": {
			JSONObject clan = clan(p.optString("clanId"));
			if (!memberStatus(clan, me).equals("joined")) {
				throw new Refusal(7, "Only members can invite");
			}
			// Only users with no entry are invited. user() refuses an unknown id with 404, which
			// ends the loop with earlier invitations already stored.
			for (String userId : ids(p.optString("userIds"))) {
				if (memberStatus(clan, user(userId).getString("userId")).equals("none")) {
					clan.getJSONObject("members").put(userId, obj("status", "invited", "role", "", "timestamp", now()));
					notify(userId, me, "invite", "clan_invite", obj("clanId", clan.getString("clanId")), p.optString("message"));
				}
			}
			return obj();
		}
		case "clan/update": {
			JSONObject clan = clan(p.optString("clanId"));
			// The notification parameter mutes the clan for the caller when 0 and unmutes it for
			// any other value; without it (default -1) mute is left as is.
			if (p.optInt("notification", -1) != -1) {
				link("mute", me, clan.getString("clanId"), p.optInt("notification") == 0);
			}
			// Each pair is parameter name, then stored field: the avatar parameter is stored as
			// the clan's image.
			String[][] fields = {{"status", "status"}, {"desc", "desc"}, {"cover", "cover"}, {"avatar", "image"}};
			for (String[] field : fields) {
				if (p.optString(field[0]).length() > 0) {
					// The admin check applies only when a field is sent, so any caller can still
					// change their own mute setting.
					if (!isAdmin(clan, me)) {
						throw new Refusal(7, "Only the clan's leaders can do this");
					}
					clan.put(field[1], field[0].equals("cover") || field[0].equals("avatar") ? photo(p.optString(field[0])).getString("url")
							: p.optString(field[0]));
				}
			}
			return clanView(clan, me);
		}
		// ---- posts and photos
		case "feed/list": {
			List<JSONObject> news = new ArrayList<JSONObject>();
			for (JSONObject post : postList(me, "feed", me)) {
				// Each visible feed post becomes one news item whose id is n plus the post id.
				news.add(obj("newsId", "n" + post.getString("postId"), "timestamp", post.getString("timestamp"), "action", "post", "post", post));
			}
			return page("news", news, cursor, 20);
		}
		case "post/hashtag":
			// The hashtag parameter works with or without its leading #.
			return page("posts", postList(me, "hashtag", p.optString("hashtag").replace("#", "")), cursor, 20);
		case "post/create": {
			String wall = p.optString("wall");
			String wallId = p.optString("wallId");
			String aliasId = "";
			if (wall.equals("games")) {
				// game() refuses an unknown game with 404; the caller's alias for the game is used
				// unless their useAlias is no.
				JSONObject alias = aliasOf(me, game(wallId).getString("gameId"));
				aliasId = alias != null && !self.getString("useAlias").equals("no") ? alias.getString("aliasId") : "";
			} else if (wall.equals("clans") && !memberStatus(clan(wallId), me).equals("joined")) {
				throw new Refusal(7, "Only members can post in a clan");
			} else if (wall.equals("users")) {
				// Called only to refuse an unknown user with 404.
				user(wallId);
			}
			JSONArray photos = new JSONArray(ids(p.optString("photoIds")));
			String shared = p.optString("sharedPostId");
			String link = p.optString("link");
			// A share wins, then more than one photo (album), one photo, a link ending in mp4,
			// webm or 3gp (video), any other link, and otherwise a plain status.
			String type = shared.length() > 0 ? "share" : photos.length() > 1 ? "album" : photos.length() == 1 ? "photo"
					: link.matches("(?i).+\\.(mp4|webm|3gp)") ? "video" : link.length() > 0 ? "link" : "status";
			String postId = addPost(me, aliasId, wall, wallId, type, p.optString("text"), photos, p.optString("friendIds"),
					p.optString("privacy").length() == 0 ? "public" : p.optString("privacy"), shared);
			// addPost does not take these two fields, so they are set on the stored record right
			// after.
			find("posts", postId).put("gameId", p.optString("gameId")).put("link", link);
			if (wall.equals("users")) {
				// notify() skips the caller, so posting on one's own wall notifies nobody.
				notify(wallId, me, "wall_post", "wall_post", obj("postId", postId), p.optString("text"));
			}
			for (String friend : ids(p.optString("friendIds"))) {
				notify(friend, me, "tag_post", "tag", obj("postId", postId), p.optString("text"));
			}
			if (shared.length() > 0) {
				// find() refuses an unknown shared post with 404, but only after the new post has
				// been stored.
				notify(find("posts", shared).getString("userId"), me, "share_post", "share", obj("postId", shared), p.optString("text"));
			}
			return obj("postId", postId);
		}
		case "post/delete": {
			JSONObject post = find("posts", p.optString("postId"));
			// The author, the owner of the user wall or an admin of the clan wall may delete, see
			// canDelete().
			if (!canDelete(post, me)) {
				throw new Refusal(5, "You cannot delete this post");
			}
			table("posts").remove(post.getString("postId"));
			return obj();
		}
		case "post/hide":
			// Hiding is per viewer: visible() then leaves the post out of that viewer's lists
			// only.
			link("hide", me, find("posts", p.optString("postId")).getString("postId"), true);
			return obj();
		case "post/report":
			return obj("reportId", add("reports", "reportId", "o", obj("postId", find("posts", p.optString("postId")).getString("postId"),
					"userId", me, "type", p.optString("type"), "text", p.optString("text"))));
		case "post/like":
		case "post/unlike": {
			JSONObject post = find("posts", p.optString("postId"));
			// Only a new like notifies, so liking twice notifies once; totalLike is counted after
			// the change.
			if (path.equals("post/like") && !has("like", me, post.getString("postId"))) {
				notify(post.getString("userId"), me, "like_post", "like", obj("postId", post.getString("postId")), "");
			}
			link("like", me, post.getString("postId"), path.equals("post/like"));
			return obj("totalLike", to("like", post.getString("postId")).size());
		}
		case "post/info": {
			JSONObject post = find("posts", p.optString("postId"));
			// A post the caller cannot see, including one they hid, is refused with code 5.
			if (!visible(post, me)) {
				throw new Refusal(5, "You cannot see this post");
			}
			return postView(post, me);
		}
		case "post/comments":
		case "tip/comments": {
			String key = path.startsWith("post") ? "postId" : "tipId";
			List<JSONObject> list = comments(key, find(path.startsWith("post") ? "posts" : "tips", p.optString(key)).getString(key), me);
			// comments() lists oldest first, so the reverse makes the page newest first.
			Collections.reverse(list);
			return page("comments", list, cursor, 20);
		}
		case "post/comment":
		case "tip/comment": {
			String key = path.startsWith("post") ? "postId" : "tipId";
			JSONObject target = find(path.startsWith("post") ? "posts" : "tips", p.optString(key));
			// A comment can carry an alias only on a tip or on a post on a game wall, where the
			// game is known.
			String gameId = path.startsWith("tip") ? target.getString("gameId") : target.getString("wall").equals("games") ? target.getString("wallId") : "";
			JSONObject alias = gameId.length() > 0 && !self.getString("useAlias").equals("no") ? aliasOf(me, gameId) : null;
			// An empty aliasId, not a missing one, is stored when there is no alias, and author()
			// treats it as none.
			String commentId = add("comments", "commentId", "m", obj(key, target.getString(key), "userId", me, "text", p.optString("text"),
					"aliasId", alias == null ? "" : alias.getString("aliasId")));
			if (path.startsWith("post")) {
				// Only post comments notify the post's author, under the reply setting; tip
				// comments notify nobody.
				notify(target.getString("userId"), me, "comment_post", "reply", obj("postId", target.getString("postId")), p.optString("text"));
			}
			return commentView(find("comments", commentId), me);
		}
		case "tip/info": {
			JSONObject tip = find("tips", p.optString("tipId"));
			// Every tip/info call counts one view, including repeated views by the same caller.
			tip.put("totalView", tip.getInt("totalView") + 1);
			return pick(tip, "tipId", "title", "type", "timestamp", "sticked", "totalView", "content").put("totalComment", comments("tipId", tip.getString("tipId"), me).size())
					.put("by", author(tip.getString("userId"), tip.optString("aliasId")));
		}
		case "post/likes":
			return page("likes", people(to("like", find("posts", p.optString("postId")).getString("postId")), me), cursor, 20);
		case "photo/info": {
			JSONObject photo = photo(p.optString("photoId"));
			// postOf() finds the post whose photo list holds the id, so a photo uploaded but never
			// posted shows as public with empty text.
			JSONObject post = postOf(photo.getString("photoId"));
			JSONObject view = pick(photo, "photoId", "url", "timestamp").put("liked", has("photoLike", me, photo.getString("photoId")))
					.put("totalLike", to("photoLike", photo.getString("photoId")).size()).put("totalComment", comments(photo.getString("photoId"), me).size())
					.put("privacy", post == null ? "public" : post.getString("privacy")).put("text", post == null ? "" : display(post.getString("text")))
					.put("by", person(photo.getString("userId")));
			return post == null ? view : view.put("post", pick(postView(post, me), "postId", "to"));
		}
		case "photo/comments": {
			List<JSONObject> list = comments(photo(p.optString("photoId")).getString("photoId"), me);
			return page("comments", list, cursor, 20);
		}
		case "photo/comment": {
			JSONObject photo = photo(p.optString("photoId"));
			String commentId = add("comments", "commentId", "m", obj("photoId", photo.getString("photoId"), "userId", me, "text", p.optString("text")));
			notify(photo.getString("userId"), me, "comment_photo", "reply", obj("photoId", photo.getString("photoId")), p.optString("text"));
			return commentView(find("comments", commentId), me);
		}
		case "photo/like":
		case "photo/unlike": {
			JSONObject photo = photo(p.optString("photoId"));
			if (path.equals("photo/like") && !has("photoLike", me, photo.getString("photoId"))) {
				notify(photo.getString("userId"), me, "like_photo", "like", obj("photoId", photo.getString("photoId")), "");
			}
			link("photoLike", me, photo.getString("photoId"), path.equals("photo/like"));
			return obj("totalLike", to("photoLike", photo.getString("photoId")).size());
		}
		case "photo/delete":
			if (!photo(p.optString("photoId")).getString("userId").equals(me)) {
				throw new Refusal(5, "This photo is not yours");
			}
			// Posts that name the photo keep its id; postView skips photos that no longer exist.
			table("photos").remove(p.optString("photoId"));
			return obj();
		case "image/search": {
			// images of the games whose name holds the words, 8 a page
			JSONArray results = new JSONArray();
			// Eight results per page from index start, counted across every matching game's
			// screenshots, icon and cover in turn: start 8 gives the 9th to 16th URL.
			int start = p.optInt("start");
			int n = 0;
			for (String gameId : gameIds()) {
				JSONObject game = game(gameId);
				if (game.getString("name").toLowerCase().contains(p.optString("q").toLowerCase())) {
					// Copied through its text, so the puts that follow don't change the
					// catalogue's screenshot array.
					JSONArray urls = new JSONArray(game.getJSONArray("screenshot").toString()).put(game.getString("icon")).put(game.getString("cover"));
					for (int i = 0; i < urls.length(); i++, n++) {
						if (n >= start && n < start + 8) {
							results.put(obj("tbUrl", urls.getString(i), "url", urls.getString(i)));
						}
					}
				}
			}
			return obj("results", results);
		}
		case "upload/photo":
		case "upload/attachment": {
			// A request without a part named file is refused with code 9.
			if (file == null) {
				throw new Refusal(9, "No file");
			}
			// A voice attachment is stored as .3gp; everything else, attachments included, as
			// .jpg.
			String ext = p.optString("type").equals("voice") ? ".3gp" : ".jpg";
			// Photo ids start with f and attachment ids with x; both share the seq counter.
			String id = (path.equals("upload/photo") ? "f" : "x") + (++seq);
			files.put(id + ext, file);
			int width = 0;
			int height = 0;
			try {
				// ImageIO.read returns null for bytes it cannot decode, such as a voice clip, so
				// such files are recorded as 0 by 0.
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
				width = image == null ? 0 : image.getWidth();
				height = image == null ? 0 : image.getHeight();
			} catch (IOException e) {
				e.printStackTrace();
			}
			JSONObject record = obj("userId", me, "url", baseUrl + "files/" + id + ext, "thumb", baseUrl + "files/" + id + ext,
					"width", width, "height", height, "timestamp", now());
			if (path.equals("upload/attachment")) {
				// An attachment needs the caller to be a member of the topic, else code 7.
				topicMember(topic(p.optString("topicId")), me);
				table("attachments").put(id, record.put("attachmentId", id));
			} else {
				table("photos").put(id, record.put("photoId", id).put("cropType", p.optString("cropType")));
			}
			return record;
		}
		// ---- chat
		case "chat/topic":
			return topicView(topicMember(topic(p.optString("topicId")), me), me);
		case "chat/user":
			// The same one-to-one topic is reused for the same two people, see direct().
			return topicView(direct(me, user(p.optString("userId")).getString("userId"), null), me);
		case "chat/alias": {
			JSONObject alias = find("aliases", p.optString("aliasId"));
			// Talking to an alias opens a separate topic with the alias's owner, keyed by the
			// alias id.
			return topicView(direct(me, alias.getString("userId"), alias.getString("aliasId")), me);
		}
		case "chat/create_group": {
			// The caller comes first, and ids() drops duplicates and empty ids.
			List<String> members = ids(me + "," + p.optString("userIds"));
			String name = p.optString("name");
			// Without a name, the members' full names are joined by commas, e.g. three members
			// give A, B, C from their full names.
			for (int i = 0; p.optString("name").length() == 0 && i < members.size(); i++) {
				name = (i == 0 ? "" : name + ", ") + user(members.get(i)).getString("fullname");
			}
			// The topic starts with the caller alone; addToTopic adds the rest, skipping the
			// caller, and records and publishes an add_user message for each.
			JSONObject topic = obj("type", "group", "userId", me, "name", name, "members", new JSONArray().put(me),
					"image", p.optString("avatar").length() > 0 ? photo(p.optString("avatar")).getString("url") : "");
			add("topics", "topicId", "r", topic);
			addToTopic(topic, members, me);
			return topicView(topic, me);
		}
		case "chat/add_people": {
			JSONObject topic = topicMember(topic(p.optString("topicId")), me);
			return obj("users", new JSONArray(people(addToTopic(topic, ids(p.optString("userIds")), me), me)));
		}
		case "chat/remove_people": {
			JSONObject topic = topicMember(topic(p.optString("topicId")), me);
			// Without a userId parameter the caller removes themselves; only the group's creator
			// may remove someone else.
			String target = p.optString("userId", me);
			if (!target.equals(me) && !topic.getString("userId").equals(me)) {
				throw new Refusal(7, "Only the group's creator can remove people");
			}
			List<String> members = topicMembers(topic);
			members.remove(target);
			topic.put("members", new JSONArray(members));
			// The message is kept in the topic's history and also published on the removed user's
			// own path, since they no longer belong to the topic.
			JSONObject data = obj("type", target.equals(me) ? "left" : "kick_user", "topicId", topic.getString("topicId"), "userId", target,
					"from", person(me), "text", user(target).getString("fullname") + (target.equals(me) ? " left" : " was removed"));
			addMessage(topic.getString("topicId"), data);
			publish(USER_PATH + target, obj("type", "MESSAGE", "data", data));
			return obj();
		}
		case "chat/update": {
			JSONObject topic = topicMember(topic(p.optString("topicId")), me);
			if (p.optString("creator").length() > 0) {
				if (!topic.getString("userId").equals(me)) {
					throw new Refusal(7, "Only the group's creator can pass the group on");
				}
				// topicMember refuses with code 7 a new creator who is not a member.
				topic.put("userId", topicMember(topic, p.optString("creator")).length() > 0 ? p.optString("creator") : me);
			}
			if (p.optString("name").length() > 0) {
				topic.put("name", p.optString("name"));
			}
			if (p.optString("avatar").length() > 0) {
				topic.put("image", photo(p.optString("avatar")).getString("url"));
			}
			return topicView(topic, me);
		}
		case "chat/members": {
			JSONObject topic = topicMember(topic(p.optString("topicId")), me);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (String userId : topicMembers(topic)) {
				// In a clan topic the role comes from the clan; in other topics the topic's
				// creator is creator and everyone else member.
				list.add(profile(userId, me).put("role", topic.getString("type").equals("clan") ? role(clan(topic.getString("topicId")), userId)
						: topic.getString("userId").equals(userId) ? "creator" : "member"));
			}
			return page("users", list, cursor, limit);
		}
		case "chat/mute":
		case "chat/unmute":
			link("mute", me, topicMember(topic(p.optString("topicId")), me).getString("topicId"), path.equals("chat/mute"));
			return obj();
		case "chat/delete": {
			JSONObject topic = topicMember(topic(p.optString("topicId")), me);
			// The topic stays out of chat/recent until its history grows past this size; mode 1
			// also stores the size as the point below which chat/history returns nothing.
			topic.put("hidden" + me, history(topic.getString("topicId")).size());
			if (p.optInt("mode") == 1) {
				topic.put("cleared" + me, history(topic.getString("topicId")).size());
			}
			return obj();
		}
		case "chat/history": {
			JSONObject topic = topicMember(topic(p.optString("topicId")), me);
			String topicId = topic.getString("topicId");
			List<JSONObject> list = history(topicId);
			// Reading the history marks every current message of the topic read for the caller.
			reads.put(topicId + "|" + me, list.size());
			JSONArray array = new JSONArray();
			// Without before, the newest messages are returned from the end; with it, only those
			// older than that message: from 50 messages with before naming index 40, indexes 39
			// down to 20. Messages below the caller's cleared mark are never returned.
			boolean before = p.optString("before").length() == 0;
			for (int i = list.size() - 1; i >= topic.optInt("cleared" + me) && array.length() < 20; i--) {
				if (before) {
					array.put(list.get(i));
				}
				before = before || list.get(i).optString("messageId").equals(p.optString("before"));
			}
			return obj("messages", array);
		}
		case "chat/recent": {
			List<JSONObject> topics = new ArrayList<JSONObject>();
			for (JSONObject topic : all("topics", false)) {
				int size = history(topic.getString("topicId")).size();
				// Kept only for members, and only while the topic has more messages than the
				// caller's hidden mark, so a topic with no history is never listed.
				if (size > topic.optInt("hidden" + me) && topicMembers(topic).contains(me)) {
					topics.add(topicView(topic, me));
				}
			}
			// Sorted by the seq of the last message, which topicView copies, so the most recent
			// conversation comes first.
			Collections.sort(topics, most("seq"));
			return page("topics", topics, cursor, 20);
		}
		case "chat/subscriptions": {
			// The caller's own user path, plus every group and clan topic they belong to;
			// one-to-one messages reach them on the user path instead.
			JSONArray subscriptions = new JSONArray().put(obj("topic", USER_PATH + me, "qos", 1));
			for (JSONObject topic : all("topics", false)) {
				if (topicMembers(topic).contains(me) && !topic.getString("type").equals("user")) {
					subscriptions.put(obj("topic", TOPIC_PATH + topic.getString("topicId"), "qos", 1));
				}
			}
			URI broker = URI.create(brokerUrl);
			// The app logs in to the broker with its userId and access token; seq gives each call
			// its own client id.
			return obj("host", broker.getHost(), "port", broker.getPort(), "clientId", "onclan-" + me + "-" + (++seq),
					"auth", obj("username", me, "password", token), "encrypt", "none", "will", obj(), "subscriptions", subscriptions);
		}
		// ---- stickers, notifications, translation
		case "shop/list": {
			List<JSONObject> items = new ArrayList<JSONObject>();
			JSONArray packs = catalogue.getJSONArray("stickers");
			for (int i = 0; i < packs.length(); i++) {
				JSONObject pack = packs.getJSONObject(i);
				JSONArray screenshot = new JSONArray();
				for (int j = 0; j < pack.getJSONArray("emojis").length(); j++) {
					screenshot.put(obj("url", pack.getJSONArray("emojis").getJSONObject(j).getString("url")));
				}
				// bought and totalBuy come from the sticker relation that shop/buy writes.
				items.add(pick(pack, "stickerId", "name", "author", "icon", "hot", "price").put("total", screenshot.length())
						.put("screenshot", screenshot).put("bought", has("sticker", me, pack.getString("stickerId")))
						.put("totalBuy", to("sticker", pack.getString("stickerId")).size()));
			}
			return page("items", items, cursor, 20);
		}
		case "shop/buy": {
			JSONObject pack = pack(p.optString("stickerId"));
			String owner = user(p.optString("userId")).getString("userId");
			int price = pack.getJSONObject("price").getInt("value");
			// The pack may be bought for another user, but the gems come from the caller; a pack
			// the owner already has is refused with code 31 before gems are checked.
			if (has("sticker", owner, pack.getString("stickerId"))) {
				throw new Refusal(31, "This sticker pack is already owned");
			}
			if (self.getInt("gems") < price) {
				throw new Refusal(30, "Not enough gems");
			}
			self.put("gems", self.getInt("gems") - price);
			link("sticker", owner, pack.getString("stickerId"), true);
			return obj("gems", self.getInt("gems"));
		}
		case "sticker/details":
			return pick(pack(p.optString("stickerId")), "stickerId", "name", "icon", "emojis");
		case "sticker/emojis":
			for (int i = 0; i < catalogue.getJSONArray("stickers").length(); i++) {
				JSONObject pack = catalogue.getJSONArray("stickers").getJSONObject(i);
				// The pack is found by searching the text of its emoji list for the quoted
				// emojiId; packs are tried in catalogue order.
				if (pack.getJSONArray("emojis").toString().contains("\"" + p.optString("emojiId") + "\"")) {
					return pick(pack, "emojis");
				}
			}
			throw new Refusal(404, "No such sticker");
		case "sticker/mine": {
			JSONArray stickers = new JSONArray();
			for (String stickerId : from("sticker", me)) {
				stickers.put(pick(pack(stickerId), "stickerId", "name", "icon", "emojis"));
			}
			return obj("stickers", stickers);
		}
		case "notification/list": {
			JSONArray list = new JSONArray();
			int unread = 0;
			for (JSONObject notification : all("notifications", true)) {
				if (notification.getString("to").equals(me)) {
					// A copy is sent, so adding the sender's details doesn't change the stored
					// notification.
					list.put(new JSONObject(notification.toString()).put("from", person(notification.getString("userId"))
							.put("followed", has("follow", me, notification.getString("userId")))));
					// unread counts the caller's unread notifications among those listed, which is
					// all of them.
					unread += notification.getBoolean("read") ? 0 : 1;
				}
			}
			return obj("notifications", list, "unread", unread);
		}
		case "notification/read":
		case "notification/delete": {
			JSONObject notification = find("notifications", p.optString("notificationId"));
			if (!notification.getString("to").equals(me)) {
				throw new Refusal(5, "This notification is not yours");
			}
			if (path.equals("notification/read")) {
				notification.put("read", true);
			} else {
				table("notifications").remove(notification.getString("notificationId"));
			}
			return obj();
		}
		case "translate/detect":
			// The detection comes from the catalogue's word lists with a fixed confidence.
			return obj("detections", new JSONArray().put(new JSONArray().put(obj("language", language(p.optString("q")),
					"isReliable", false, "confidence", 0.5))));
		case "translate/text":
			return obj("translations", new JSONArray().put(obj("translatedText", translate(p.optString("q"), p.optString("target")),
					"detectedSourceLanguage", language(p.optString("q")))));
		case "translate/log":
			// Stored under target|text, so translate() returns this text first for the same text
			// and target.
			table("translations").put(p.optString("target") + "|" + p.optString("q"), obj("text", p.optString("translated"),
					"source", p.optString("source")));
			return obj();
		default:
			throw new Refusal(404, "Unknown path " + path);
		}
	}

	// ---- accounts

	private JSONObject newUser(JSONObject p, String email, String accountType, String key, String value) throws JSONException {
		String username = p.optString("username");
		// Refusals come in order: username under 3 characters (11), password under 6 (13), then
		// name taken (12) or account already registered (14).
		if (username.length() < 3) {
			throw new Refusal(11, "The username is too short");
		}
		if (p.optString("password").length() < 6) {
			throw new Refusal(13, "The password is too short");
		}
		for (JSONObject u : all("users", false)) {
			if (u.getString("username").equalsIgnoreCase(username)) {
				throw new Refusal(12, "This username is taken");
			}
			// && binds tighter than ||: a non-empty email already in use, or a social id already
			// stored under the same key, means the account is already registered.
			if (email.length() > 0 && u.getString("email").equalsIgnoreCase(email) || key != null && value.equals(u.optString(key))) {
				throw new Refusal(14, "This account is already registered");
			}
		}
		JSONObject settings = new JSONObject();
		for (String setting : SETTINGS) {
			settings.put(setting, true);
		}
		// A new user's full name starts as their username; gems start at 0, aliases are off and
		// every setting is on.
		JSONObject user = obj("username", username, "password", p.optString("password"), "email", email, "fullname", username,
				"avatar", "", "cover", "", "birthday", "", "gender", "", "phone", "", "city", "", "country", "", "mood", "",
				"accountType", accountType, "gems", 0, "level", 1, "vipLevel", 0, "useAlias", "no", "defaultAlias", "", "settings", settings);
		if (key != null) {
			user.put(key, value);
		}
		// add() stores the generated userId and a timestamp on the record returned.
		add("users", "userId", "u", user);
		return user;
	}

	private JSONObject social(String key, String value) throws JSONException {
		for (JSONObject u : all("users", false)) {
			// The first user whose key holds the value, in registration order; none gives code 15.
			if (value.equals(u.optString(key))) {
				return u;
			}
		}
		throw new Refusal(15, "This account is not registered yet");
	}

	private static String facebookId(String token) {
		if (!token.startsWith("fb-token-")) {
			throw new Refusal(16, "Invalid Facebook token");
		}
		// fb-token-123 gives the id 123.
		return token.substring("fb-token-".length());
	}

	private static String googleEmail(String token) {
		if (!token.startsWith("google-token-")) {
			throw new Refusal(16, "Invalid Google token");
		}
		return token.substring("google-token-".length());
	}

	private JSONObject session(JSONObject user) throws JSONException {
		String token = UUID.randomUUID().toString();
		// Expiry in seconds since the epoch, 30 days ahead; the same value is returned as
		// expires_in.
		long expires = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
		table("tokens").put(token, obj("userId", user.getString("userId"), "expires", expires));
		// The refresh token is random and stored nowhere.
		return obj("access_token", token, "refresh_token", UUID.randomUUID().toString(), "userId", user.getString("userId"),
				"expires_in", expires, "username", user.getString("username"));
	}

	private JSONObject user(String userId) {
		return find("users", userId);
	}

	private JSONObject person(String userId) throws JSONException {
		return pick(user(userId), "userId", "fullname", "avatar");
	}

	/**
	 * A fuller view than person(): the fields copied from the record, counts from the relations,
	 * both follow directions as seen by the viewer, and the user's gems under tym.
	 */
	private JSONObject profile(String userId, String viewer) throws JSONException {
		JSONObject u = user(userId);
		return pick(u, "userId", "username", "fullname", "avatar", "cover", "birthday", "gender", "phone", "city", "country", "mood",
				"email", "accountType", "useAlias", "level", "vipLevel")
				.put("ralbetecUserId", userId).put("status", "offline").put("totalBadge", 0)
				.put("totalFollower", to("follow", userId).size()).put("totalFollowing", from("follow", userId).size())
				.put("totalFollowedGame", from("game", userId).size()).put("totalPhotos", photosOf(userId))
				.put("followed", has("follow", viewer, userId)).put("followedMe", has("follow", userId, viewer))
				.put("tym", obj("green", u.getInt("gems")));
	}

	/** Stores the user's place (params lat, long), then the other users placed within NEARBY_KM of it, nearest first. */
	private List<String> nearby(final JSONObject self, JSONObject p) throws JSONException {
		self.put("lat", p.getDouble("lat")).put("long", p.getDouble("long"));
		List<JSONObject> near = new ArrayList<JSONObject>();
		for (JSONObject u : all("users", false)) {
			// Only users with a stored place are tried, and the caller's own record is skipped by
			// identity.
			if (u != self && u.has("lat") && distance(self, u) <= NEARBY_KM) {
				near.add(u);
			}
		}
		Collections.sort(near, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(distance(self, a), distance(self, b));
			}
		});
		List<String> ids = new ArrayList<String>();
		for (JSONObject u : near) {
			ids.add(u.getString("userId"));
		}
		return ids;
	}

	/** Great-circle distance in km between two placed users. */
	private static double distance(JSONObject a, JSONObject b) {
		// Haversine formula with an earth radius of 6371 km: two points on the equator one degree
		// of longitude apart give about 111.2 km. optDouble gives NaN for a user without a place.
		double lat1 = Math.toRadians(a.optDouble("lat")), lat2 = Math.toRadians(b.optDouble("lat"));
		double dLong = Math.toRadians(b.optDouble("long") - a.optDouble("long"));
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLong / 2), 2);
		// Math.min keeps rounding from taking the asin argument above 1.
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private List<JSONObject> people(List<String> userIds, String viewer) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String userId : userIds) {
			list.add(profile(userId, viewer));
		}
		return list;
	}

	private int photosOf(String userId) throws JSONException {
		int n = 0;
		for (JSONObject photo : all("photos", false)) {
			n += photo.getString("userId").equals(userId) ? 1 : 0;
		}
		return n;
	}

	/** A post's or comment's author: the person, or the alias they used. */
	private JSONObject author(String userId, String aliasId) throws JSONException {
		// A person view typed people with the user's country; with an alias, its name and avatar
		// replace the user's, and find() refuses an unknown alias with 404.
		JSONObject by = person(userId).put("type", "people").put("country", user(userId).getString("country"));
		if (aliasId.length() > 0) {
			JSONObject alias = find("aliases", aliasId);
			by.put("aliasId", aliasId).put("fullname", alias.getString("alias")).put("avatar", alias.getString("avatar"));
		}
		return by;
	}

	private void notify(String to, String from, String action, String setting, JSONObject objects, String text) throws JSONException {
		// Never notifies the sender themselves, and skips recipients who turned the setting off; a
		// setting missing from the record counts as on.
		if (to.equals(from) || !user(to).getJSONObject("settings").optBoolean(setting, true)) {
			return;
		}
		JSONObject notification = obj("to", to, "userId", from, "action", action, "objects", objects, "read", false, "text", text,
				"title", user(from).getString("fullname") + " " + ACTIONS.get(action));
		add("notifications", "notificationId", "n", notification);
		// Stored first, then queued for the recipient's user path with the sender's details added
		// to a copy.
		publish(USER_PATH + to, obj("type", "NOTIFICATION", "data", new JSONObject(notification.toString()).put("from", person(from))));
	}

	// ---- games and aliases

	private List<String> gameIds() throws JSONException {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < catalogue.getJSONArray("games").length(); i++) {
			ids.add(catalogue.getJSONArray("games").getJSONObject(i).getString("gameId"));
		}
		return ids;
	}

	private JSONObject game(String gameId) throws JSONException {
		for (int i = 0; i < catalogue.getJSONArray("games").length(); i++) {
			if (catalogue.getJSONArray("games").getJSONObject(i).getString("gameId").equals(gameId)) {
				return catalogue.getJSONArray("games").getJSONObject(i);
			}
		}
		// An unknown game is refused with 404 by every path that calls this.
		throw new Refusal(404, "No such game: " + gameId);
	}

	private JSONObject gameView(JSONObject game, String viewer) throws JSONException {
		String gameId = game.getString("gameId");
		int clans = 0;
		for (JSONObject clan : all("clans", false)) {
			clans += clan.getString("gameId").equals(gameId) ? 1 : 0;
		}
		// dev holds the developer account with follow flags when the game has a devId, else an
		// empty object.
		JSONObject view = pick(game, "gameId", "name", "bundleId", "icon", "cover", "url", "shortDesc", "desc", "screenshot", "announcement")
				.put("dev", game.has("devId") ? person(game.getString("devId")).put("followed", has("follow", viewer, game.getString("devId")))
						.put("followedMe", has("follow", game.getString("devId"), viewer)) : obj()).put("totalFollower", to("game", gameId).size()).put("totalPost", postList(viewer, "games", gameId).size())
				.put("totalClan", clans).put("followed", has("game", viewer, gameId)).put("played", has("played", viewer, gameId))
				.put("totalPlaying", to("played", gameId).size()).put("totalRelated", 0);
		// Only the gift code's id, name, image and expiry are shown; the codes themselves never
		// leave the server except one at a time through game/giftcode.
		return game.has("giftcode") ? view.put("giftcode", pick(game.getJSONObject("giftcode"), "giftcodeId", "name", "image", "expires")) : view;
	}

	private List<JSONObject> gameViews(List<String> gameIds, String viewer) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String gameId : gameIds) {
			list.add(gameView(game(gameId), viewer));
		}
		return list;
	}

	private JSONObject aliasOf(String userId, String gameId) throws JSONException {
		for (JSONObject alias : all("aliases", false)) {
			// Returns the first match in registration order, or null; alias/create keeps one alias
			// per user and game.
			if (alias.getString("userId").equals(userId) && alias.getString("gameId").equals(gameId)) {
				return alias;
			}
		}
		return null;
	}

	private int sameAliases(String gameId, String name) throws JSONException {
		int n = 0;
		for (JSONObject alias : all("aliases", false)) {
			// The name comparison ignores case, so Neo and neo count as the same.
			n += alias.getString("gameId").equals(gameId) && alias.getString("alias").equalsIgnoreCase(name) ? 1 : 0;
		}
		return n;
	}

	private void updateAlias(JSONObject alias, String name, String coverId, String avatarId) throws JSONException {
		// An empty value leaves its field unchanged; photo ids become photo URLs, and an unknown
		// one is refused with 404.
		if (name.length() > 0) {
			alias.put("alias", name);
		}
		if (coverId.length() > 0) {
			alias.put("cover", photo(coverId).getString("url"));
		}
		if (avatarId.length() > 0) {
			alias.put("avatar", photo(avatarId).getString("url"));
		}
	}

	private JSONObject aliasView(JSONObject alias, String viewer) throws JSONException {
		JSONObject game = game(alias.getString("gameId"));
		// fullname repeats the alias name; me tells whether the viewer owns the alias.
		return pick(alias, "aliasId", "alias", "aliasNum", "avatar", "cover").put("me", alias.getString("userId").equals(viewer))
				.put("fullname", alias.getString("alias")).put("game", pick(game, "gameId", "name", "icon"));
	}

	// ---- clans

	private JSONObject clan(String clanId) {
		return find("clans", clanId);
	}

	private String memberStatus(JSONObject clan, String userId) throws JSONException {
		JSONObject member = clan.getJSONObject("members").optJSONObject(userId);
		// A user without an entry is none; stored statuses are invited, pending and joined.
		return member == null ? "none" : member.getString("status");
	}

	private String role(JSONObject clan, String userId) throws JSONException {
		// Only joined members have a role; everyone else, pending and invited included, is a
		// guest.
		return memberStatus(clan, userId).equals("joined") ? clan.getJSONObject("members").getJSONObject(userId).getString("role") : "guest";
	}

	private boolean isAdmin(JSONObject clan, String userId) throws JSONException {
		return role(clan, userId).equals("creator") || role(clan, userId).equals("admin");
	}

	private List<String> clanMembers(JSONObject clan) throws JSONException {
		List<String> ids = new ArrayList<String>();
		Iterator<String> keys = clan.getJSONObject("members").keys();
		while (keys.hasNext()) {
			String userId = keys.next();
			// Only joined entries count as members; pending and invited ones are skipped.
			if (memberStatus(clan, userId).equals("joined")) {
				ids.add(userId);
			}
		}
		return ids;
	}

	/** The member an id names: a user id, or the alias a member joined with. */
	private String member(JSONObject clan, String objectId) throws JSONException {
		// A user id with any entry, pending or invited too, is returned as is; otherwise an alias
		// id is mapped to its owner when the owner has an entry.
		if (clan.getJSONObject("members").has(objectId)) {
			return objectId;
		}
		for (JSONObject alias : all("aliases", false)) {
			if (alias.getString("aliasId").equals(objectId) && clan.getJSONObject("members").has(alias.getString("userId"))) {
				return alias.getString("userId");
			}
		}
		throw new Refusal(404, "Not in this clan: " + objectId);
	}

	private void join(JSONObject clan, String userId, String role) throws JSONException {
		JSONObject member = clan.getJSONObject("members").optJSONObject(userId);
		// An alias recorded on an earlier pending or invited entry is kept; a null aliasId leaves
		// the key out, since org.json's put with null removes it.
		clan.getJSONObject("members").put(userId, obj("status", "joined", "role", role, "timestamp", now(),
				"aliasId", member == null ? null : member.optString("aliasId", null)));
		// The join notice is added to the clan topic's history but not published.
		addMessage(clan.getString("clanId"), obj("type", "add_user", "userId", userId, "from", person(userId),
				"text", user(userId).getString("fullname") + " joined the clan"));
	}

	private JSONObject clanView(JSONObject clan, String viewer) throws JSONException {
		String clanId = clan.getString("clanId");
		JSONObject game = game(clan.getString("gameId"));
		JSONObject creator = person(clan.getString("userId"));
		// With an alias on the creator's member entry, the creator is shown under the alias's name
		// and avatar.
		String creatorAlias = clan.getJSONObject("members").getJSONObject(clan.getString("userId")).optString("aliasId", null);
		if (creatorAlias != null) {
			JSONObject a = find("aliases", creatorAlias);
			creator.put("aliasId", creatorAlias).put("fullname", a.getString("alias")).put("avatar", a.getString("avatar"));
		}
		// The viewer's own alias for the clan's game, if any, is shown both on the clan and on its
		// game.
		JSONObject alias = aliasOf(viewer, clan.getString("gameId"));
		JSONObject gameView = pick(game, "gameId", "name", "icon", "bundleId", "announcement");
		// pathPub and pathSub are the same clan topic, unlike one-to-one topics in topicView.
		JSONObject view = pick(clan, "clanId", "name", "gameId", "image", "cover", "desc", "status")
				.put("verified", false).put("level", 1).put("totalMember", clanMembers(clan).size())
				.put("totalPost", postList(viewer, "clans", clanId).size()).put("totalComment", 0)
				.put("memberStatus", memberStatus(clan, viewer)).put("role", role(clan, viewer))
				.put("notification", !has("mute", viewer, clanId)).put("creator", creator).put("game", gameView)
				.put("pathPub", TOPIC_PATH + clanId).put("pathSub", TOPIC_PATH + clanId).put("options", obj("qos", 1));
		if (alias != null) {
			view.put("alias", pick(alias, "alias", "aliasId", "avatar", "cover"));
			gameView.put("alias", pick(alias, "aliasId", "avatar").put("fullname", alias.getString("alias")));
		}
		return view;
	}

	// ---- posts, photos, comments

	private String addPost(String userId, String aliasId, String wall, String wallId, String type, String text, JSONArray photos,
			String friendIds, String privacy, String sharedPostId) throws JSONException {
		// add() gives the post an id of the form p plus the next seq, and a timestamp.
		return add("posts", "postId", "p", obj("userId", userId, "aliasId", aliasId, "wall", wall, "wallId", wallId, "type", type,
				"text", text, "photos", photos, "with", new JSONArray(ids(friendIds)), "privacy", privacy, "sharedPostId", sharedPostId));
	}

	private boolean visible(JSONObject post, String viewer) throws JSONException {
		String author = post.getString("userId");
		String privacy = post.getString("privacy");
		// A post the viewer hid, or a share whose original was deleted, is invisible whatever its
		// privacy.
		if (has("hide", viewer, post.getString("postId"))
				|| post.getString("type").equals("share") && !table("posts").containsKey(post.getString("sharedPostId"))) {
			return false;
		}
		// The author always sees the post; follower means the viewer follows the author, following
		// means the author follows the viewer, and clan means the viewer joined the wall's clan.
		return author.equals(viewer) || privacy.equals("public") || privacy.equals("follower") && has("follow", viewer, author)
				|| privacy.equals("following") && has("follow", author, viewer)
				|| privacy.equals("clan") && memberStatus(clan(post.getString("wallId")), viewer).equals("joined");
	}

	private boolean canDelete(JSONObject post, String viewer) throws JSONException {
		String wall = post.getString("wall");
		// The author, the owner of the user wall it is on, or an admin of the clan wall it is on
		// may delete.
		return post.getString("userId").equals(viewer) || wall.equals("users") && post.getString("wallId").equals(viewer)
				|| wall.equals("clans") && isAdmin(clan(post.getString("wallId")), viewer);
	}

	/** The posts a viewer sees, newest first: kind is feed, user, alias, hashtag, games or clans. */
	private List<JSONObject> postList(String viewer, String kind, String id) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject post : all("posts", true)) {
			String author = post.getString("userId");
			String wall = post.getString("wall");
			String wallId = post.getString("wallId");
			boolean keep;
			if (kind.equals("feed")) {
				// The feed holds the caller's own posts, posts by people they follow, posts on
				// their wall, and posts on walls of games they follow or clans they joined.
				keep = author.equals(viewer) || has("follow", viewer, author) || wall.equals("users") && wallId.equals(viewer)
						|| wall.equals("games") && has("game", viewer, wallId)
						|| wall.equals("clans") && memberStatus(clan(wallId), viewer).equals("joined");
			} else if (kind.equals("user")) {
				// A user's wall holds posts on it and posts the user wrote on any user wall, but
				// not their game or clan posts.
				keep = wall.equals("users") && (wallId.equals(id) || author.equals(id));
			} else if (kind.equals("alias")) {
				keep = post.getString("aliasId").equals(id);
			} else if (kind.equals("hashtag")) {
				// A case-blind substring test, so the tag game also matches #gamer.
				keep = post.getString("text").toLowerCase().contains("#" + id.toLowerCase());
			} else {
				// For the games and clans kinds the kind equals the stored wall name.
				keep = wall.equals(kind) && wallId.equals(id);
			}
			// Every kind passes through visible(), so the counts built from postList depend on the
			// viewer.
			if (keep && visible(post, viewer)) {
				list.add(postView(post, viewer));
			}
		}
		return list;
	}

	private JSONObject postView(JSONObject post, String viewer) throws JSONException {
		String postId = post.getString("postId");
		String wallId = post.getString("wallId");
		JSONObject to;
		if (post.getString("wall").equals("games")) {
			// The target names the wall's type and its game, clan or user with a display name; an
			// unknown wall id is refused with 404.
			to = obj("wall", "gamewall", "gameId", wallId, "name", game(wallId).getString("name"));
		} else if (post.getString("wall").equals("clans")) {
			to = obj("wall", "clanwall", "clanId", wallId, "name", clan(wallId).getString("name"));
		} else {
			to = obj("wall", "userwall", "userId", wallId, "fullname", user(wallId).getString("fullname"));
		}
		int shares = 0;
		boolean shared = false;
		// Counts every post sharing this one, visible or not, and notes whether the viewer is one
		// of their authors.
		for (JSONObject other : all("posts", false)) {
			if (other.getString("sharedPostId").equals(postId)) {
				shares++;
				shared = shared || other.getString("userId").equals(viewer);
			}
		}
		JSONArray photos = new JSONArray();
		// The comment total adds the comments on the post's photos to those on the post itself.
		int comments = comments("postId", postId, viewer).size();
		for (int i = 0; i < post.getJSONArray("photos").length(); i++) {
			// Photo ids whose photo was deleted are skipped.
			JSONObject photo = table("photos").get(post.getJSONArray("photos").getString(i));
			if (photo != null) {
				photos.put(pick(photo, "photoId", "url"));
				comments += comments(photo.getString("photoId"), viewer).size();
			}
		}
		JSONArray with = new JSONArray();
		for (int i = 0; i < post.getJSONArray("with").length(); i++) {
			with.put(person(post.getJSONArray("with").getString(i)));
		}
		JSONObject content = obj("text", display(post.getString("text")), "photos", photos, "with", with, "tags", tags(post.getString("text")));
		String type = post.getString("type");
		// An avatar or cover post also shows its first photo under its type.
		if ((type.equals("avatar") || type.equals("cover")) && photos.length() > 0) {
			content.put(type, photos.getJSONObject(0));
		}
		if (type.equals("share")) {
			// The original must still exist, which visible() checks before postList includes a
			// share.
			JSONObject original = find("posts", post.getString("sharedPostId"));
			JSONArray originalPhotos = original.getJSONArray("photos");
			JSONObject firstPhoto = originalPhotos.length() > 0 ? table("photos").get(originalPhotos.getString(0)) : null;
			content.put("share", obj("postId", original.getString("postId"), "by", author(original.getString("userId"), original.getString("aliasId")),
					"summary", obj("text", display(original.getString("text")), "photo", firstPhoto == null ? null : firstPhoto.getString("url"))));
		}
		String link = post.optString("link");
		if (link.length() > 0) {
			String site = link.replaceFirst("^\\w+://", "").split("/")[0];
			// The offset is the link's place in the displayed text, or -1 when the text doesn't
			// contain it.
			content.put("links", new JSONArray().put(obj("link", link, "offset", content.getString("text").indexOf(link), "length", link.length())));
			content.put(type.equals("video") ? "video" : "linkdata", type.equals("video") ? obj("url", link, "thumb", "", "site", site)
					: obj("title", site, "desc", link, "thumb", "", "type", "website"));
		}
		return obj("postId", postId, "type", type, "shared", shared, "to", to, "totalShare", shares, "canComment", true,
				"canDelete", canDelete(post, viewer), "canShare", post.getString("privacy").equals("public"),
				"canUpdate", post.getString("userId").equals(viewer), "totalComment", comments, "liked", has("like", viewer, postId),
				"totalLike", to("like", postId).size(), "privacy", post.getString("privacy"), "timestamp", post.getString("timestamp"),
				"by", author(post.getString("userId"), post.getString("aliasId")), "content", content, "gameId", post.optString("gameId"));
	}

	/** The text as shown: each [[@userId:name]] mention written as its name. */
	private static String display(String text) {
		// Hi [[@u3:abc]] becomes Hi abc.
		return MENTION.matcher(text).replaceAll("$2");
	}

	/** The mentions (peopletag) and hashtags of a text, placed in its displayed form. */
	private static JSONArray tags(String text) throws JSONException {
		JSONArray tags = new JSONArray();
		Matcher mention = MENTION.matcher(text);
		// Each mention's offset is moved back by what earlier mentions lost when shown: in hi
		// [[@u3:abc]] and [[@u7:xy]] the first mention of 11 characters shrinks to 3, so the
		// second moves from 19 to 11, matching hi abc and xy.
		for (int removed = 0; mention.find(); removed += mention.group().length() - mention.group(2).length()) {
			tags.put(obj("type", "peopletag", "offset", mention.start() - removed, "length", mention.group(2).length(), "userId", mention.group(1)));
		}
		// Hashtags are searched in the displayed text, so their offsets match what the app shows;
		// \w stops a tag at the first character that isn't a letter, digit or underscore.
		Matcher matcher = Pattern.compile("#(\\w+)").matcher(display(text));
		while (matcher.find()) {
			tags.put(obj("type", "hashtag", "offset", matcher.start(), "length", matcher.end() - matcher.start(), "hashtag", matcher.group(1)));
		}
		return tags;
	}

	private JSONObject photo(String photoId) {
		return find("photos", photoId);
	}

	private JSONObject postOf(String photoId) throws JSONException {
		for (JSONObject post : all("posts", false)) {
			// Matches the photo id quoted in the JSON text of each post's photo list; the oldest
			// such post wins.
			if (post.getJSONArray("photos").toString().contains("\"" + photoId + "\"")) {
				return post;
			}
		}
		return null;
	}

	private List<JSONObject> comments(String photoId, String viewer) throws JSONException {
		return comments("photoId", photoId, viewer);
	}

	/** The comments on the photo, post or tip whose id is under key. */
	private List<JSONObject> comments(String key, String id, String viewer) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject comment : all("comments", false)) {
			// Comments of the other kinds lack the key and read as empty, so they never match a
			// real id.
			if (comment.optString(key).equals(id)) {
				list.add(commentView(comment, viewer));
			}
		}
		return list;
	}

	private JSONObject commentView(JSONObject comment, String viewer) throws JSONException {
		// The kind of comment follows from which id field it holds; a comment can be deleted by
		// its author or by the owner of what it is on.
		String key = comment.has("photoId") ? "photoId" : comment.has("postId") ? "postId" : "tipId";
		JSONObject target = find(key.equals("photoId") ? "photos" : key.equals("postId") ? "posts" : "tips", comment.getString(key));
		boolean own = comment.getString("userId").equals(viewer) || target.getString("userId").equals(viewer);
		return pick(comment, "commentId", "text", "timestamp").put("canDelete", own).put("liked", false).put("totalLike", 0)
				.put("totalReply", 0).put("by", author(comment.getString("userId"), comment.optString("aliasId"))).put("tags", tags(comment.getString("text")))
				.put("text", display(comment.getString("text")));
	}

	// ---- chat

	private JSONObject topic(String topicId) {
		return find("topics", topicId);
	}

	private List<String> topicMembers(JSONObject topic) throws JSONException {
		// A clan topic's members are the clan's joined members, so joining or leaving the clan
		// changes the chat as well.
		if (topic.getString("type").equals("clan")) {
			return clanMembers(clan(topic.getString("topicId")));
		}
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < topic.getJSONArray("members").length(); i++) {
			ids.add(topic.getJSONArray("members").getString(i));
		}
		return ids;
	}

	private JSONObject topicMember(JSONObject topic, String userId) throws JSONException {
		// Returns the topic itself, so callers can chain the membership check; a non-member is
		// refused with code 7.
		if (!topicMembers(topic).contains(userId)) {
			throw new Refusal(7, "Not in this conversation");
		}
		return topic;
	}

	/** The one-to-one conversation of two people, made on first use; aliasId when one of them talks as an alias. */
	private JSONObject direct(String me, String other, String aliasId) throws JSONException {
		for (JSONObject topic : all("topics", false)) {
			// Matched by both members and the alias id, so a chat with a person and a chat with
			// their alias are different topics.
			if (topic.getString("type").equals("user") && topicMembers(topic).contains(me) && topicMembers(topic).contains(other)
					&& topic.optString("aliasId").equals(aliasId == null ? "" : aliasId)) {
				return topic;
			}
		}
		JSONObject topic = obj("type", "user", "userId", me, "aliasId", aliasId, "members", new JSONArray().put(me).put(other));
		add("topics", "topicId", "r", topic);
		// The other person learns of a new topic on their own path; the creator gets it as the
		// answer.
		publish(USER_PATH + other, obj("type", "MESSAGE", "data", obj("type", "add_user", "topicId", topic.getString("topicId"),
				"userId", other, "text", "", "from", person(me))));
		return topic;
	}

	private List<String> addToTopic(JSONObject topic, List<String> userIds, String by) throws JSONException {
		List<String> members = topicMembers(topic);
		List<String> added = new ArrayList<String>();
		for (String userId : userIds) {
			// user() refuses an unknown id with 404; ids already in the topic are skipped, so
			// adding someone twice has no effect.
			if (!members.contains(user(userId).getString("userId"))) {
				members.add(userId);
				added.add(userId);
			}
		}
		topic.put("members", new JSONArray(members));
		for (String userId : added) {
			JSONObject data = obj("type", "add_user", "topicId", topic.getString("topicId"), "userId", userId, "from", person(by),
					"text", user(by).getString("fullname") + " added " + user(userId).getString("fullname"));
			addMessage(topic.getString("topicId"), data);
			publish(USER_PATH + userId, obj("type", "MESSAGE", "data", data));
		}
		return added;
	}

	private JSONObject topicView(JSONObject topic, String viewer) throws JSONException {
		String topicId = topic.getString("topicId");
		String type = topic.getString("type");
		List<JSONObject> history = history(topicId);
		JSONObject view = obj("topicId", topicId, "type", type, "pathPub", TOPIC_PATH + topicId,
				"pathSub", type.equals("user") ? USER_PATH + viewer : TOPIC_PATH + topicId,
				"options", obj("qos", 1), "notification", !has("mute", viewer, topicId), "creator", person(topic.getString("userId")),
				"unread", history.size() > (reads.containsKey(topicId + "|" + viewer) ? reads.get(topicId + "|" + viewer) : 0),
				"lastMsg", obj(), "seq", 0);
		if (type.equals("clan")) {
			JSONObject clan = clan(topicId);
			view.put("name", clan.getString("name")).put("image", clan.getString("image"))
					.put("game", pick(game(clan.getString("gameId")), "gameId", "name", "icon", "bundleId"));
		} else if (type.equals("group")) {
			view.put("name", topic.getString("name")).put("image", topic.getString("image"));
		} else {
			// The member who is not the viewer, from a two-member list.
			String other = topicMembers(topic).get(topicMembers(topic).get(0).equals(viewer) ? 1 : 0);
			JSONObject alias = topic.optString("aliasId").length() > 0 ? find("aliases", topic.getString("aliasId")) : null;
			// Only the alias's counterpart sees the alias name and avatar; the alias's owner sees
			// the other person's real name and avatar.
			boolean talkingToAlias = alias != null && !alias.getString("userId").equals(viewer);
			view.put("name", talkingToAlias ? alias.getString("alias") : user(other).getString("fullname"))
					.put("image", talkingToAlias ? alias.getString("avatar") : user(other).getString("avatar"));
			if (alias != null) {
				view.put("alias", pick(alias, "alias", "aliasId", "avatar"));
			}
		}
		if (!history.isEmpty()) {
			JSONObject last = history.get(history.size() - 1);
			view.put("time", last.optString("timestamp")).put("seq", last.getInt("seq"))
					.put("lastMsg", pick(last.getJSONObject("from"), "userId", "aliasId", "fullname").put("text", last.optString("text", last.getString("type"))));
			if (last.getJSONObject("from").optString("userId").equals(viewer)) {
				// A topic whose last message the viewer sent is never unread for them.
				view.put("unread", false);
			}
		}
		return view;
	}

	private List<JSONObject> history(String topicId) {
		List<JSONObject> list = messages.get(topicId);
		if (list == null) {
			list = new ArrayList<JSONObject>();
			messages.put(topicId, list);
		}
		return list;
	}

	private void addMessage(String topicId, JSONObject data) throws JSONException {
		if (!data.has("messageId")) {
			// A message without an id gets one from seq and then a second seq value as its order:
			// with seq at 4, messageId s5 and seq 6.
			data.put("messageId", "s" + (++seq));
		}
		if (!data.has("timestamp")) {
			data.put("timestamp", now());
		}
		history(topicId).add(data.put("topicId", topicId).put("seq", ++seq));
	}

	/** A payload published on a conversation's path: kept with the sender's avatar (relayed for one-to-one chats); a read receipt marks it read. */
	private synchronized void received(String topicId, JSONObject payload) throws JSONException {
		JSONObject data = payload.optJSONObject("data");
		// Only MESSAGE payloads with a data object on a known topic are kept; everything else is
		// dropped.
		if (!payload.optString("type").equals("MESSAGE") || data == null || !table("topics").containsKey(topicId)) {
			return;
		}
		if (topic(topicId).getString("type").equals("user")) {
			// a one-to-one chat reaches its two members on their own paths (its pathSub)
			for (String member : topicMembers(topic(topicId))) {
				publish(USER_PATH + member, payload);
			}
		}
		JSONObject from = data.getJSONObject("from");
		if (data.getString("type").equals("read")) {
			// A read receipt marks every current message read for its sender and is not kept in
			// the history.
			reads.put(topicId + "|" + from.optString("userId"), history(topicId).size());
			return;
		}
		// A message id already in the history is ignored, so a message delivered twice is kept
		// once.
		for (JSONObject message : history(topicId)) {
			if (message.optString("messageId").equals(data.optString("messageId"))) {
				return;
			}
		}
		// The avatar is filled in by the server; an unknown alias id is refused with 404, which
		// ends here with nothing stored.
		if (from.has("aliasId")) {
			from.put("avatar", find("aliases", from.getString("aliasId")).getString("avatar"));
		} else if (table("users").containsKey(from.optString("userId"))) {
			from.put("avatar", user(from.getString("userId")).getString("avatar"));
			// The sender is counted as having read their own message: plus one, since it is added
			// just below.
			reads.put(topicId + "|" + from.getString("userId"), history(topicId).size() + 1);
		}
		addMessage(topicId, data);
	}

	/** Queued while the state is locked, sent by flush(): the broker's answers come back on a thread that needs the lock. */
	private void publish(String topic, JSONObject payload) {
		if (mqtt != null) {
			// Without a broker client nothing is queued, so publishes made before connectBroker
			// are lost.
			outbox.add(new String[] {topic, payload.toString()});
		}
	}

	private void flush() {
		List<String[]> pending;
		synchronized (this) {
			// Copied and cleared under the lock, then sent outside it.
			pending = new ArrayList<String[]>(outbox);
			outbox.clear();
		}
		for (String[] message : pending) {
			try {
				// not waiting for delivery: flush also runs on the client's callback thread, which delivers the acks
				mqtt.getTopic(message[0]).publish(message[1].getBytes("UTF-8"), 1, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// ---- stickers and translation

	private JSONObject pack(String stickerId) throws JSONException {
		for (int i = 0; i < catalogue.getJSONArray("stickers").length(); i++) {
			if (catalogue.getJSONArray("stickers").getJSONObject(i).getString("stickerId").equals(stickerId)) {
				return catalogue.getJSONArray("stickers").getJSONObject(i);
			}
		}
		// An unknown sticker pack is refused with 404.
		throw new Refusal(404, "No such sticker pack: " + stickerId);
	}

	/** The language of the catalogue's word lists that has most of the text's words; English by default. */
	private String language(String text) throws JSONException {
		JSONObject words = catalogue.getJSONObject("words");
		String best = "en";
		int bestCount = 0;
		Iterator<String> languages = words.keys();
		while (languages.hasNext()) {
			String language = languages.next();
			int count = 0;
			Iterator<String> keys = words.getJSONObject(language).keys();
			while (keys.hasNext()) {
				// Whole-word matches only, since the text and each word are padded with spaces;
				// e.g. hello there counts a list word hello but not hell. A tie keeps the language
				// found first, and no match leaves en.
				count += (" " + text.toLowerCase() + " ").contains(" " + words.getJSONObject(language).getString(keys.next()) + " ") ? 1 : 0;
			}
			if (count > bestCount) {
				best = language;
				bestCount = count;
			}
		}
		return best;
	}

	/** A translation logged before, else the catalogue's words replaced one by one. */
	private String translate(String text, String target) throws JSONException {
		JSONObject logged = table("translations").get(target + "|" + text);
		if (logged != null) {
			return logged.getString("text");
		}
		// Word lists are keyed alike in every language, so key by key the source word is swapped
		// for the target's word.
		JSONObject from = catalogue.getJSONObject("words").getJSONObject(language(text));
		JSONObject to = catalogue.getJSONObject("words").optJSONObject(target);
		// The padding limits replacement to whole words; the result is lower case, and an unknown
		// target language leaves the text lower-cased but untranslated.
		String result = " " + text.toLowerCase() + " ";
		Iterator<String> keys = from.keys();
		while (to != null && keys.hasNext()) {
			String key = keys.next();
			result = result.replace(" " + from.getString(key) + " ", " " + to.getString(key) + " ");
		}
		return result.trim();
	}

	// ---- store

	private Map<String, JSONObject> table(String name) {
		Map<String, JSONObject> table = tables.get(name);
		if (table == null) {
			table = new LinkedHashMap<String, JSONObject>();
			tables.put(name, table);
		}
		return table;
	}

	private JSONObject find(String table, String id) {
		// Every lookup by id goes through here, so an unknown id becomes a 404 refusal rather than
		// a null.
		JSONObject record = table(table).get(id);
		if (record == null) {
			throw new Refusal(404, "Not found: " + id);
		}
		return record;
	}

	private List<JSONObject> all(String table, boolean newestFirst) {
		// A copy, so callers may change the table while looping; newestFirst reverses insertion
		// order.
		List<JSONObject> list = new ArrayList<JSONObject>(table(table).values());
		if (newestFirst) {
			Collections.reverse(list);
		}
		return list;
	}

	private String add(String table, String idKey, String prefix, JSONObject record) throws JSONException {
		// The id is the prefix plus the next seq, e.g. p7; the timestamp is always set here,
		// replacing any given.
		String id = prefix + (++seq);
		table(table).put(id, record.put(idKey, id).put("timestamp", now()));
		return id;
	}

	private boolean has(String relation, String a, String b) {
		return links.contains(relation + "|" + a + "|" + b);
	}

	private void link(String relation, String a, String b, boolean on) {
		if (on) {
			links.add(relation + "|" + a + "|" + b);
		} else {
			links.remove(relation + "|" + a + "|" + b);
		}
	}

	/** The b of every (relation, a, b). */
	private List<String> from(String relation, String a) {
		List<String> list = new ArrayList<String>();
		for (String link : links) {
			if (link.startsWith(relation + "|" + a + "|")) {
				// Cuts off the relation, a and the two separators: from(follow, u3) turns
				// follow|u3|u7 into u7.
				list.add(link.substring(relation.length() + a.length() + 2));
			}
		}
		return list;
	}

	/** The a of every (relation, a, b). */
	private List<String> to(String relation, String b) {
		List<String> list = new ArrayList<String>();
		for (String link : links) {
			if (link.startsWith(relation + "|") && link.endsWith("|" + b)) {
				// Keeps what lies between the relation's separator and the final |b: to(follow,
				// u7) turns follow|u3|u7 into u3.
				list.add(link.substring(relation.length() + 1, link.length() - b.length() - 1));
			}
		}
		return list;
	}

	/** One page of a list; the cursor is "total:offset of the next page". */
	private static JSONObject page(String key, List<JSONObject> items, String cursor, int limit) throws JSONException {
		// Only the number after the colon is read, and an empty or colon-less cursor starts at 0:
		// with 45 items, limit 20 and cursor 45:20 the page holds items 20 to 39 and the next
		// cursor is 45:40. An offset past the end gives an empty page.
		int offset = Math.min(items.size(), cursor.indexOf(':') > 0 ? Integer.parseInt(cursor.substring(cursor.indexOf(':') + 1)) : 0);
		int end = Math.max(offset, Math.min(items.size(), offset + limit));
		return obj(key, new JSONArray(items.subList(Math.min(offset, end), end)), "count", Math.max(0, end - offset),
				"total", items.size(), "cursor", items.size() + ":" + end);
	}

	private static Comparator<JSONObject> most(final String key) {
		return new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				// Descending by the integer under key, with missing values counting as 0.
				return b.optInt(key) - a.optInt(key);
			}
		};
	}

	private static JSONObject obj(Object... keysAndValues) throws JSONException {
		JSONObject object = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// Arguments alternate key and value; a null value leaves the key out, as org.json's
			// put with null removes the key.
			object.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return object;
	}

	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject object = new JSONObject();
		for (String key : keys) {
			// putOpt skips null, so keys the record lacks are simply absent from the result.
			object.putOpt(key, from.opt(key));
		}
		return object;
	}

	private static List<String> ids(String commaSeparated) {
		List<String> ids = new ArrayList<String>();
		// Ids are trimmed, and empty and repeated ones are dropped: a, b,a,, gives [a, b].
		for (String id : commaSeparated.split(",")) {
			if (id.trim().length() > 0 && !ids.contains(id.trim())) {
				ids.add(id.trim());
			}
		}
		return ids;
	}

	private static String now() {
		// UTC with milliseconds and a literal Z; a new SimpleDateFormat per call, since that class
		// is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/** The app link of an object's web address, or null. */
	private synchronized String appLink(String kind, String id) throws JSONException {
		String[][] kinds = {{"game", "games"}, {"user", "users"}, {"clan", "clans"}, {"alias", "aliases"}, {"post", "posts"}, {"tip", "tips"}};
		for (String[] k : kinds) {
			if (k[0].equals(kind) && (table(k[1]).containsKey(id) || kind.equals("game") && gameIds().contains(id))) {
				return "onclan://" + kind + "/" + id;
			}
		}
		return null;
	}

	// ---- HTTP helpers

	private static byte[] image(String path) throws IOException {
		// A 64 by 64 checkerboard of 16-pixel squares whose colour comes from the path's hash,
		// with every other square darker, so one path always gives the same picture.
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Color color = new Color(path.hashCode() & 0xffffff);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				image.setRGB(x, y, (x / 16 + y / 16) % 2 == 0 ? color.getRGB() : color.darker().getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The text fields of a multipart/form-data body; file parts go to files by field name. */
	private static JSONObject multipart(byte[] body, String contentType, Map<String, byte[]> files) throws Exception {
		JSONObject fields = new JSONObject();
		// The boundary is whatever follows boundary= in the header, prefixed by the two dashes
		// that mark each part.
		byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes("UTF-8");
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), start);
			int next = indexOf(body, boundary, start + boundary.length);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, "UTF-8");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			// A part's content runs from after the blank line that ends its headers to just before
			// the CRLF that precedes the next boundary.
			byte[] content = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
			System.arraycopy(body, headersEnd + 4, content, 0, content.length);
			if (name.find()) {
				// A part with a filename goes to files under its field name; other parts become
				// text fields.
				if (headers.contains("filename=")) {
					files.put(name.group(1), content);
				} else {
					fields.put(name.group(1), new String(content, "UTF-8"));
				}
			}
			// The closing boundary has no header block after it, so the search for one fails and
			// the loop ends there.
			start = next;
		}
		return fields;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		// A plain byte-by-byte search; -1 when the pattern does not occur at or after from.
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private static Map<String, String> form(String rawQuery) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				// Pairs without = or with an empty name are skipped; names and values are
				// URL-decoded as UTF-8.
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until read returns -1 at the end of the stream, then closes it.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// com.sun.net.httpserver treats a length of 0 as chunked encoding, so an empty body is
		// still sent correctly once the stream is closed.
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
