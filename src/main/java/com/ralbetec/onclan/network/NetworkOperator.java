/*
 * Turns each backend operation into one queued HTTP request. Every public call other than
 * getInstance and init names a server path and hands its arguments to send as alternating keys and
 * values; send packs them into a JSON body and appends the access token and the device language to
 * the URL. Calls that return boolean pass through sendIfValid first, and a false result is the
 * only signal that nothing was sent. The one shared instance comes from getInstance, and init must
 * run before any request because send reads preferences and resources through the stored Context.
 */
package com.ralbetec.onclan.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.AccessTokenStatus;
import com.ralbetec.onclan.commons.OnClanUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import me.alexrs.prefs.lib.Prefs;

/**
 * The backend API: each call POSTs its arguments as JSON to serverUrl + path with the stored token, under the
 * caller's Volley tag; the boolean ones send nothing and return false once the token has expired.
 */
public class NetworkOperator {

	/**
	 * Created lazily by getInstance and then reused for the life of the process; its Context comes
	 * only from init.
	 */
	private static NetworkOperator instance;

	/**
	 * Holds the application context rather than whatever was passed in, so the long-lived
	 * singleton keeps no Activity alive; it stays null until init runs, and a request made before
	 * then fails with a NullPointerException inside send.
	 */
	private Context mContext;

	/**
	 * Synchronized so that two threads racing on the first call still end up with one instance.
	 */
	public static synchronized NetworkOperator getInstance() {
		if (instance == null) {
			instance = new NetworkOperator();
		}
		return instance;
	}

	/**
	 * Returns this so callers can write getInstance().init(context) in one expression; calling
	 * init again swaps in the new application context.
	 */
	public NetworkOperator init(Context context) {
		mContext = context.getApplicationContext();
		return this;
	}

	/**
	 * params must alternate a String key and its value, e.g. ("postId", "p1", "cursor", "c2")
	 * becomes {"postId":"p1","cursor":"c2"}; an empty params gives the body {}.
	 */
	private void send(String tag, String path, Listener<JSONObject> listener, ErrorListener errorListener, Object... params) {
		JSONObject body = new JSONObject();
		try {
			// Steps two at a time, so index i always holds a key and i + 1 holds its value.
			for (int i = 0; i < params.length; i += 2) {
				// org.json drops a key whose value is null, so an unset optional argument is left
				// out of the body instead of being sent as null, while "" stays in; ints, doubles
				// and booleans go in as JSON numbers and booleans.
				body.put((String) params[i], params[i + 1]);
			}
		} catch (JSONException e) {
			// A JSONException, such as org.json rejecting a NaN or infinite double, stops the loop
			// at that pair; the request still goes out with only the pairs put before it.
			e.printStackTrace();
		}
		// The path is appended directly to the stored "serverUrl", or to the server_url string
		// resource when that preference is unset, so the base must already end with the separator
		// the paths expect. Uri.encode percent-encodes the token so characters such as + or /
		// survive the query string, and a missing token gives an empty access_token. The language
		// is the default Locale's code, e.g. "en", read on every call so that a locale change
		// applies to the next request.
		String url = Prefs.with(mContext).getString("serverUrl", mContext.getString(R.string.server_url)) + path
				+ "?access_token=" + Uri.encode(Prefs.with(mContext).getString("accessToken", ""))
				+ "&lang=" + Locale.getDefault().getLanguage();
		// Queued on the application's shared request queue under the caller's tag; the response or
		// error reaches the given listeners later, not inside this call.
		OnClanApplication.getInstance().addToRequestQueue(
				new JsonObjectRequest(Request.Method.POST, url, body, listener, errorListener), tag);
	}

	/**
	 * Takes the same arguments as send but gates them on the stored token: true means the request
	 * was queued, and false means nothing was sent and neither listener will run, so the caller
	 * must handle that case itself.
	 */
	private boolean sendIfValid(String tag, String path, Listener<JSONObject> listener, ErrorListener errorListener,
			Object... params) {
		// The status check returns an int, so it is compared with the ordinal of VALID; any other
		// status counts as not valid.
		if (OnClanUtil.checkAccessTokenStatus(mContext) != AccessTokenStatus.VALID.ordinal()) {
			return false;
		}
		send(tag, path, listener, errorListener, params);
		return true;
	}

	// account

	public void login(String tag, String userName, String password, Listener<JSONObject> listener, ErrorListener errorListener) {
		// Goes straight through send with no token check, so it works even when the stored token
		// is empty.
		send(tag, "user/login", listener, errorListener, "username", userName, "password", password);
	}

	public void loginFacebook(String tag, String fbToken, Listener<JSONObject> listener, ErrorListener errorListener) {
		// Like login it skips the token check; the body holds only the given sign-in token under
		// "token".
		send(tag, "user/login_facebook", listener, errorListener, "token", fbToken);
	}

	public void loginGoogle(String tag, String googleToken, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "user/login_google", listener, errorListener, "token", googleToken);
	}

	public void register(String tag, String userName, String password, String email, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// Sent without a token check, with username, password and email as JSON strings.
		send(tag, "user/register", listener, errorListener, "username", userName, "password", password, "email", email);
	}

	public void registerFacebook(String tag, String token, String email, String userName, String password,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// No token check here either; a null email is left out of the body rather than sent.
		send(tag, "user/register_facebook", listener, errorListener, "token", token, "email", email, "username", userName,
				"password", password);
	}

	public void registerGoogle(String tag, String token, String userName, String password, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "user/register_google", listener, errorListener, "token", token, "username", userName, "password", password);
	}

	public void logout(String tag, Listener<JSONObject> listener, ErrorListener errorListener) {
		// No body pairs, so the body is {} and the token travels only in the query string.
		send(tag, "user/logout", listener, errorListener);
	}

	public boolean getUserInfo(String tag, String userId, Listener<JSONObject> listener, ErrorListener errorListener) {
		// Token-gated: returns false without sending when the stored token is not valid.
		return sendIfValid(tag, "user/info", listener, errorListener, "userId", userId);
	}

	public void updateUserInfo(String tag, String userId, String avatarPhotoId, String coverPhotoId, String displayName,
			String birthday, String gender, String country, String phone, String city, String mood, String email,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// The display name is sent under "fullname" and the photo ids under "avatar" and "cover";
		// any null argument is omitted from the body.
		send(tag, "user/update", listener, errorListener, "userId", userId, "avatar", avatarPhotoId, "cover", coverPhotoId,
				"fullname", displayName, "birthday", birthday, "gender", gender, "country", country, "phone", phone,
				"city", city, "mood", mood, "email", email);
	}

	public void loadSettings(String tag, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "settings/load", listener, errorListener);
	}

	public void saveNotificationSettings(String tag, int alsoComment, int like, int comment, int share, int mention,
			int tagPhoto, int commentTag, int follow, int inviteClan, int clanNewPost, int newGame,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// Several keys differ from the parameter names: comment goes as "reply", tagPhoto as
		// "tag", inviteClan as "clan_invite", clanNewPost as "clan_post" and newGame as
		// "wall_post". All eleven values are sent as JSON numbers.
		send(tag, "settings/save", listener, errorListener, "also_comment", alsoComment, "like", like, "reply", comment,
				"share", share, "mention", mention, "tag", tagPhoto, "comment_tag", commentTag, "follow", follow,
				"clan_invite", inviteClan, "clan_post", clanNewPost, "wall_post", newGame);
	}

	// people

	public boolean getFollowers(String tag, String userId, int limit, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// limit goes as a JSON number, and a null cursor is left out of the body.
		return sendIfValid(tag, "user/followers", listener, errorListener, "userId", userId, "limit", limit, "cursor", cursor);
	}

	public boolean getFollowings(String tag, String userId, int limit, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// Same body shape and token gate as getFollowers, on a different path.
		return sendIfValid(tag, "user/followings", listener, errorListener, "userId", userId, "limit", limit, "cursor", cursor);
	}

	public void follow(String tag, String userId, Listener<JSONObject> listener, ErrorListener errorListener) {
		// follow and unfollow send the same {"userId": ...} body and differ only in path; neither
		// checks the token first.
		send(tag, "user/follow", listener, errorListener, "userId", userId);
	}

	public void unfollow(String tag, String userId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "user/unfollow", listener, errorListener, "userId", userId);
	}

	public void getSuggestFriend(String tag, String cursor, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "user/suggest", listener, errorListener, "cursor", cursor);
	}

	public boolean getFacebookFriends(String tag, String facebookToken, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// Token-gated; the external token goes in the body under its own key while the app's token
		// stays in the query string.
		return sendIfValid(tag, "user/facebook_friends", listener, errorListener, "facebookToken", facebookToken);
	}

	/** The people whose last known place is near the given one; sending it also stores it as the user's place. */
	public void getNearbyPeople(String tag, double latitude, double longitude, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// The coordinates go as JSON numbers under "lat" and "long".
		send(tag, "user/nearby", listener, errorListener, "lat", latitude, "long", longitude);
	}

	public void getBuddies(String tag, int limit, String cursor, Listener<JSONObject> listener, ErrorListener errorListener) {
		// limit is numeric, and the cursor is omitted when null.
		send(tag, "user/buddies", listener, errorListener, "limit", limit, "cursor", cursor);
	}

	public void searchBuddies(String tag, String keyword, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "user/search_buddies", listener, errorListener, "keyword", keyword);
	}

	public void getUserGames(String tag, String userId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// getUserGames, getUserClans and getUserPhotos share this userId-plus-cursor body and
		// differ only in path.
		send(tag, "user/games", listener, errorListener, "userId", userId, "cursor", cursor);
	}

	public void getUserClans(String tag, String userId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "user/clans", listener, errorListener, "userId", userId, "cursor", cursor);
	}

	public void getUserPhotos(String tag, String userId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "user/photos", listener, errorListener, "userId", userId, "cursor", cursor);
	}

	public boolean getUserWallPosts(String tag, String userId, String aliasId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// Token-gated; a null aliasId is omitted, leaving only userId and cursor in the body.
		return sendIfValid(tag, "user/wall", listener, errorListener, "userId", userId, "aliasId", aliasId, "cursor", cursor);
	}

	public void searchPeople(String tag, int limit, String cursor, String query, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// searchPeople, searchGame and searchClan build the same body of limit, cursor and query
		// and differ only in their search/ path.
		send(tag, "search/people", listener, errorListener, "limit", limit, "cursor", cursor, "query", query);
	}

	public void searchGame(String tag, int limit, String cursor, String query, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "search/games", listener, errorListener, "limit", limit, "cursor", cursor, "query", query);
	}

	public void searchClan(String tag, int limit, String cursor, String query, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "search/clans", listener, errorListener, "limit", limit, "cursor", cursor, "query", query);
	}

	// aliases

	public void loadAliasSetting(String tag, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "alias/settings", listener, errorListener);
	}

	public void updateAliasSettings(String tag, String useAlias, String defaultAlias, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// useAlias and defaultAlias are both sent as JSON strings.
		send(tag, "alias/settings_update", listener, errorListener, "useAlias", useAlias, "defaultAlias", defaultAlias);
	}

	public void createOrUpdateAlias(String tag, String gameId, String avatarId, String coverId, String name,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// Posts to alias/create with gameId and name, and with the photo ids under "avatar" and
		// "cover".
		send(tag, "alias/create", listener, errorListener, "gameId", gameId, "avatar", avatarId, "cover", coverId, "name", name);
	}

	public void getAliasInfo(String tag, String aliasId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "alias/info", listener, errorListener, "aliasId", aliasId);
	}

	public void updateAliasInfo(String tag, String aliasId, String name, String coverPhotoId, String avatarPhotoId,
			String mood, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "alias/update", listener, errorListener, "aliasId", aliasId, "name", name, "cover", coverPhotoId,
				"avatar", avatarPhotoId, "mood", mood);
	}

	/** The names of the user's aliases. */
	public void getUserAliases(String tag, Listener<JSONObject> listener, ErrorListener errorListener) {
		// This overload takes no cursor, has no token check and returns nothing; Java picks it
		// over the boolean overload below by its argument count.
		send(tag, "alias/names", listener, errorListener);
	}

	public boolean getUserAliases(String tag, String cursor, Listener<JSONObject> listener, ErrorListener errorListener) {
		// The paged overload, which is token-gated and posts to alias/list rather than
		// alias/names.
		return sendIfValid(tag, "alias/list", listener, errorListener, "cursor", cursor);
	}

	public boolean getAliasPosts(String tag, String aliasId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// Token-gated, with aliasId and cursor in the body.
		return sendIfValid(tag, "alias/posts", listener, errorListener, "aliasId", aliasId, "cursor", cursor);
	}

	public void getGameAliases(String tag, String gameId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "game/alias", listener, errorListener, "gameId", gameId);
	}

	// games and tips

	public void getGames(String tag, String filter, String cursor, String category, String platform, String keyword,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// Each filter argument is optional in the body: any one passed as null is omitted.
		send(tag, "game/list", listener, errorListener, "filter", filter, "cursor", cursor, "category", category,
				"platform", platform, "keyword", keyword);
	}

	public void getGameInfo(String tag, String gameId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "game/info", listener, errorListener, "gameId", gameId);
	}

	/** The games that the people near the given place follow, each with those people; also stores the user's place. */
	public void getNearbyGames(String tag, double latitude, double longitude, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// Same "lat" and "long" body as getNearbyPeople, on the game path.
		send(tag, "game/nearby", listener, errorListener, "lat", latitude, "long", longitude);
	}

	public void followGame(String tag, String gameId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "game/follow", listener, errorListener, "gameId", gameId);
	}

	public void unfollowGame(String tag, String gameId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "game/unfollow", listener, errorListener, "gameId", gameId);
	}

	public boolean getGameFollowers(String tag, String gameId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		return sendIfValid(tag, "game/followers", listener, errorListener, "gameId", gameId, "cursor", cursor);
	}

	public boolean getGameActivities(String tag, String gameId, int type, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// type goes as a JSON number between gameId and cursor; the call is token-gated.
		return sendIfValid(tag, "game/activities", listener, errorListener, "gameId", gameId, "type", type, "cursor", cursor);
	}

	public void getGameClans(String tag, String gameId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "game/clans", listener, errorListener, "gameId", gameId, "cursor", cursor);
	}

	public void getGameTips(String tag, String gameId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "game/tips", listener, errorListener, "gameId", gameId, "cursor", cursor);
	}

	public void getGamesInDevice(String tag, String apps, Listener<JSONObject> listener, ErrorListener errorListener) {
		// apps is sent as one string value, not as a JSON array.
		send(tag, "game/in_device", listener, errorListener, "apps", apps);
	}

	public void getSuggestGames(String tag, String cursor, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "game/suggest", listener, errorListener, "cursor", cursor);
	}

	public void getGiftCode(String tag, String giftCodeId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "game/giftcode", listener, errorListener, "giftcodeId", giftCodeId);
	}

	public void postTip(String gameId, String title, String type, String content, int useAlias,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// Takes no tag and queues under "", so this request shares the empty tag with the other
		// untagged calls rather than a screen's tag; useAlias is sent as a number.
		send("", "tip/create", listener, errorListener, "gameId", gameId, "title", title, "type", type, "content", content,
				"useAlias", useAlias);
	}

	// clans

	public void getClanList(String tag, String filter, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "clan/list", listener, errorListener, "filter", filter, "cursor", cursor);
	}

	public void getSuggestClans(String tag, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "clan/suggest", listener, errorListener);
	}

	/** status: "open" (joins are approved at once) or "close" (joins wait for a leader). */
	public void createClan(String tag, String gameId, String name, String desc, String status,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// All four clan fields go as JSON strings; a null desc is omitted.
		send(tag, "clan/create", listener, errorListener, "gameId", gameId, "name", name, "desc", desc, "status", status);
	}

	public void getClanInfo(String tag, String clanId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "clan/info", listener, errorListener, "clanId", clanId);
	}

	public void getClanMembers(String tag, String clanId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "clan/members", listener, errorListener, "clanId", clanId, "cursor", cursor);
	}

	public boolean getClanPosts(String tag, String clanId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		return sendIfValid(tag, "clan/posts", listener, errorListener, "clanId", clanId, "cursor", cursor);
	}

	public void joinClan(String tag, String clanId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "clan/join", listener, errorListener, "clanId", clanId);
	}

	/** objectId: the user or alias to remove, "" for oneself. */
	public void leaveClan(String tag, boolean isAlias, String clanId, String objectId, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// isAlias goes as a JSON boolean; an empty objectId stays in the body as "", because only
		// null values are dropped.
		send(tag, "clan/leave", listener, errorListener, "isAlias", isAlias, "clanId", clanId, "objectId", objectId);
	}

	public void getJoinClanRequests(String tag, String clanId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "clan/requests", listener, errorListener, "clanId", clanId);
	}

	public void acceptUserToPrivateClan(String tag, String clanId, String objectId, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// The member being accepted is sent under "objectId", as in rejectUserToPrivateClan.
		send(tag, "clan/accept", listener, errorListener, "clanId", clanId, "objectId", objectId);
	}

	public void rejectUserToPrivateClan(String tag, String clanId, String objectId, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "clan/reject", listener, errorListener, "clanId", clanId, "objectId", objectId);
	}

	public void inviteToClan(String tag, String clanId, String userIds, String message, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// userIds travels as a single string value.
		send(tag, "clan/invite", listener, errorListener, "clanId", clanId, "userIds", userIds, "message", message);
	}

	public void setClanAdmin(String tag, String clanId, String userId, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// The user id parameter is sent under "objectId", matching removeClanAdmin below.
		send(tag, "clan/set_admin", listener, errorListener, "clanId", clanId, "objectId", userId);
	}

	public void removeClanAdmin(String tag, String clanId, String userId, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "clan/remove_admin", listener, errorListener, "clanId", clanId, "objectId", userId);
	}

	/** Empty strings and notification -1 leave a field as it is. */
	public void updateClanInfo(String clanId, String name, String status, String coverPhotoId, String avatarPhotoId,
			int notification, String desc, String aliasId, Listener<JSONObject> listener, ErrorListener errorListener) {
		// Untagged like postTip; empty strings stay in the body as "", and notification always
		// goes as a number.
		send("", "clan/update", listener, errorListener, "clanId", clanId, "name", name, "status", status,
				"cover", coverPhotoId, "avatar", avatarPhotoId, "notification", notification, "desc", desc, "aliasId", aliasId);
	}

	// posts and photos

	public boolean getFeeds(String tag, String cursor, String sort, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// Token-gated, with cursor and sort in the body.
		return sendIfValid(tag, "feed/list", listener, errorListener, "cursor", cursor, "sort", sort);
	}

	public boolean searchByHashTag(String tag, String cursor, String hashTag, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		return sendIfValid(tag, "post/hashtag", listener, errorListener, "cursor", cursor, "hashtag", hashTag);
	}

	/** endpoint names the kind of wall (users, games or clans) in its first path segment. */
	public void postToWall(String tag, String wallId, int postAs, String endpoint, String text, String link,
			String photoIds, String gameId, String friendIds, String place, String latitude, String longitude,
			String privacy, String sharedPostId, Listener<JSONObject> listener, ErrorListener errorListener) {
		// The wall kind is the first path segment of endpoint, e.g. "clans/42/posts" parses to the
		// segments clans, 42 and posts and sends "clans"; an endpoint with no path segment makes
		// get(0) throw before anything is queued. Latitude and longitude are Strings here, so they
		// go as JSON strings, unlike the numbers sent by the nearby calls.
		send(tag, "post/create", listener, errorListener, "wallId", wallId, "postAs", postAs,
				"wall", Uri.parse(endpoint).getPathSegments().get(0), "text", text, "link", link, "photoIds", photoIds,
				"gameId", gameId, "friendIds", friendIds, "place", place, "lat", latitude, "long", longitude,
				"privacy", privacy, "sharedPostId", sharedPostId);
	}

	public void deletePost(String tag, String postId, Listener<JSONObject> listener, ErrorListener errorListener) {
		// deletePost, hidePost, like and unlike all send only postId and differ only in path.
		send(tag, "post/delete", listener, errorListener, "postId", postId);
	}

	public void hidePost(String tag, String postId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "post/hide", listener, errorListener, "postId", postId);
	}

	public void like(String tag, String postId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "post/like", listener, errorListener, "postId", postId);
	}

	public void unlike(String tag, String postId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "post/unlike", listener, errorListener, "postId", postId);
	}

	/** type: spam, scam, harmful, adult or other. */
	public void reportPost(String tag, String postId, String type, String text, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// type and text go as JSON strings; a null text is omitted.
		send(tag, "post/report", listener, errorListener, "postId", postId, "type", type, "text", text);
	}

	public void getPostLikes(String tag, String postId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "post/likes", listener, errorListener, "postId", postId, "cursor", cursor);
	}

	public void getPostInfo(String tag, String postId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "post/info", listener, errorListener, "postId", postId);
	}

	public void getPostComments(String tag, String postId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "post/comments", listener, errorListener, "postId", postId, "cursor", cursor);
	}

	public void sendComment(String tag, String postId, String commentText, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// The comment goes under "text", the same key that sendTipComment and sendPhotoComment
		// use.
		send(tag, "post/comment", listener, errorListener, "postId", postId, "text", commentText);
	}

	public void getTipDetails(String tag, String tipId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "tip/info", listener, errorListener, "tipId", tipId);
	}

	public void getTipComments(String tag, String tipId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "tip/comments", listener, errorListener, "tipId", tipId, "cursor", cursor);
	}

	public void sendTipComment(String tag, String tipId, String commentText, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "tip/comment", listener, errorListener, "tipId", tipId, "text", commentText);
	}

	public boolean getPhotoDetails(String tag, String photoId, Listener<JSONObject> listener, ErrorListener errorListener) {
		// Token-gated, with only photoId in the body.
		return sendIfValid(tag, "photo/info", listener, errorListener, "photoId", photoId);
	}

	public void getPhotoComments(String tag, String photoId, String cursor, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "photo/comments", listener, errorListener, "photoId", photoId, "cursor", cursor);
	}

	public void sendPhotoComment(String tag, String photoId, String commentText, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "photo/comment", listener, errorListener, "photoId", photoId, "text", commentText);
	}

	public void likePhoto(String tag, String photoId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "photo/like", listener, errorListener, "photoId", photoId);
	}

	public void unlikePhoto(String tag, String photoId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "photo/unlike", listener, errorListener, "photoId", photoId);
	}

	public void deletePhoto(String photoId, Listener<JSONObject> listener, ErrorListener errorListener) {
		// Untagged, queued under "".
		send("", "photo/delete", listener, errorListener, "photoId", photoId);
	}

	/** Answers in the image search shape: responseData.results. */
	public void searchImage(String tag, String search, int start, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// The search text goes under "q" and start as a JSON number.
		send(tag, "image/search", listener, errorListener, "q", search, "start", start);
	}

	// chat

	public boolean getTopicInfo(String tag, String topicId, Listener<JSONObject> listener, ErrorListener errorListener) {
		// Token-gated, with only topicId in the body.
		return sendIfValid(tag, "chat/topic", listener, errorListener, "topicId", topicId);
	}

	public void getUserChat(String tag, String userId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "chat/user", listener, errorListener, "userId", userId);
	}

	public void getAliasChat(String tag, String aliasId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "chat/alias", listener, errorListener, "aliasId", aliasId);
	}

	public void createGroupChat(String tag, String userIds, String aliasIds, String name, String avatarId, String message,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// userIds and aliasIds are each one string; a null for either is omitted.
		send(tag, "chat/create_group", listener, errorListener, "userIds", userIds, "aliasIds", aliasIds, "name", name,
				"avatar", avatarId, "message", message);
	}

	public void addPeopleToGroup(String tag, String topicId, String userIds, String aliasIds, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		send(tag, "chat/add_people", listener, errorListener, "topicId", topicId, "userIds", userIds, "aliasIds", aliasIds);
	}

	public void removePeopleFromGroup(String tag, String topicId, String userId, String aliasId,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// Unlike addPeopleToGroup, this takes a single userId and a single aliasId.
		send(tag, "chat/remove_people", listener, errorListener, "topicId", topicId, "userId", userId, "aliasId", aliasId);
	}

	public void updateTopicInfo(String tag, String topicId, String name, String avatarPhotoId, String creatorUserId,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// creatorUserId is sent under "creator".
		send(tag, "chat/update", listener, errorListener, "topicId", topicId, "name", name, "avatar", avatarPhotoId,
				"creator", creatorUserId);
	}

	public void getListUserInChat(String tag, String topicId, String cursor, int limit, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// limit goes as a number and follows cursor in the body.
		send(tag, "chat/members", listener, errorListener, "topicId", topicId, "cursor", cursor, "limit", limit);
	}

	public void muteNotification(String tag, String topicId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "chat/mute", listener, errorListener, "topicId", topicId);
	}

	public void unMuteNotification(String tag, String topicId, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "chat/unmute", listener, errorListener, "topicId", topicId);
	}

	/** mode 0 archives, 1 deletes: either way the conversation leaves the recent list until a new message. */
	public void deleteConversation(String topicId, int mode, Listener<JSONObject> listener, ErrorListener errorListener) {
		// Untagged; mode goes as a JSON number.
		send("", "chat/delete", listener, errorListener, "topicId", topicId, "mode", mode);
	}

	/** The messages before the message with id before ("" for the newest), newest first. */
	public void getChatHistory(String tag, String topicId, String after, String before, String aliasId, int order,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// order is sent as a number; a null after, before or aliasId is omitted.
		send(tag, "chat/history", listener, errorListener, "topicId", topicId, "after", after, "before", before,
				"aliasId", aliasId, "order", order);
	}

	/** The chat broker session: client id, credentials, will and the topics to subscribe. */
	public void getSubscriptions(String tag, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "chat/subscriptions", listener, errorListener);
	}

	public void getRecentChat(String tag, String cursor, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "chat/recent", listener, errorListener, "cursor", cursor);
	}

	public void detectLanguage(String sourceText, Listener<JSONObject> listener, ErrorListener errorListener) {
		// Untagged; the text to check is sent under "q".
		send("", "translate/detect", listener, errorListener, "q", sourceText);
	}

	public void translate(String tag, String message, String translatedLang, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// The message goes under "q" and the target language under "target".
		send(tag, "translate/text", listener, errorListener, "q", message, "target", translatedLang);
	}

	public void logTranslate(String sourceLang, String translatedLang, String sourceText, String translatedText,
			Listener<JSONObject> listener, ErrorListener errorListener) {
		// Untagged; sends both sides of a translation under the keys source, target, q and
		// translated.
		send("", "translate/log", listener, errorListener, "source", sourceLang, "target", translatedLang, "q", sourceText,
				"translated", translatedText);
	}

	// stickers and notifications

	public void loadShop(String tag, String cursor, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "shop/list", listener, errorListener, "cursor", cursor);
	}

	/** Bought for userId (oneself, or a friend as a gift), paid in the buyer's gems. */
	public void buySticker(String tag, String userId, String stickerId, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// Both ids go as JSON strings under "userId" and "stickerId".
		send(tag, "shop/buy", listener, errorListener, "userId", userId, "stickerId", stickerId);
	}

	public void getStickerDetails(String tag, String stickerPackId, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// The pack id is sent under "stickerId".
		send(tag, "sticker/details", listener, errorListener, "stickerId", stickerPackId);
	}

	public void getMyStickers(String tag, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "sticker/mine", listener, errorListener);
	}

	/** Every emoji of the pack that holds emojiId. */
	public void getAllEmoji(String tag, String emojiId, Listener<JSONObject> listener, ErrorListener errorListener) {
		// Only emojiId is sent.
		send(tag, "sticker/emojis", listener, errorListener, "emojiId", emojiId);
	}

	public void getNotifications(String tag, Listener<JSONObject> listener, ErrorListener errorListener) {
		send(tag, "notification/list", listener, errorListener);
	}

	public void readNotification(String tag, String notificationId, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// Only notificationId is sent.
		send(tag, "notification/read", listener, errorListener, "notificationId", notificationId);
	}

	public void deleteNotification(String tag, String notificationId, Listener<JSONObject> listener,
			ErrorListener errorListener) {
		// Same body as readNotification, on the delete path.
		send(tag, "notification/delete", listener, errorListener, "notificationId", notificationId);
	}
}
