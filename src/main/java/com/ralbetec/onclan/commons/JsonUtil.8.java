package com.ralbetec.onclan.commons;

import com.ralbetec.onclan.dao.SearchHistory;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.ClanRequest;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.model.NotificationSettings;
import com.ralbetec.onclan.model.PhotoFull;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.model.ShopItem;
import com.ralbetec.onclan.model.Tip;
import com.ralbetec.onclan.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static parsers that turn server JSON into model objects. Every parser catches JSONException,
 * prints it and returns what it has built so far. List parsers therefore return the items read
 * before the first bad entry. Object parsers return null if "data" is missing, or a half-filled
 * object if a later required field fails.
 */
public class JsonUtil {

	/**
	 * Expects {"data":{"followings":[...]}}. Here "totalFollowing", "totalFollower" and "level"
	 * are required. One entry missing any of them ends the loop and drops that entry and all later
	 * ones.
	 */
	public static List<User> parseFollowingList(JSONObject obj) {
		List<User> friendList = new ArrayList<User>();
		try {
			JSONObject dataObj = obj.getJSONObject("data");
			JSONArray friendArr = dataObj.getJSONArray("followings");
			for (int i = 0; i < friendArr.length(); i++) {
				JSONObject friendObj = friendArr.getJSONObject(i);
				User friend = new User();
				friend.avatar = friendObj.getString("avatar");
				// Missing flags become false. A flag that is present but not a boolean still
				// throws and aborts the list.
				if (friendObj.has("followed")) {
					friend.followed = friendObj.getBoolean("followed");
				} else {
					friend.followed = false;
				}
				if (friendObj.has("followedMe")) {
					friend.followedMe = friendObj.getBoolean("followedMe");
				} else {
					friend.followedMe = false;
				}
				friend.totalFollowing = friendObj.getInt("totalFollowing");
				friend.totalFollower = friendObj.getInt("totalFollower");
				friend.displayName = friendObj.getString("fullname");
				friend.level = friendObj.getInt("level");
				friend.userId = friendObj.getString("userId");
				if (friendObj.has("status")) {
					friend.status = friendObj.getString("status");
				}
				friendList.add(friend);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return friendList;
	}

	/**
	 * Same shape as parseFollowingList but reads "followers". The follower counts are optional
	 * here and "level" is not read, so those fields keep the User defaults.
	 */
	public static List<User> parseFollowerList(JSONObject obj) {
		List<User> friendList = new ArrayList<User>();
		try {
			JSONObject dataObj = obj.getJSONObject("data");
			JSONArray friendArr = dataObj.getJSONArray("followers");
			for (int i = 0; i < friendArr.length(); i++) {
				JSONObject friendObj = friendArr.getJSONObject(i);
				User friend = new User();
				friend.avatar = friendObj.getString("avatar");
				if (friendObj.has("followed")) {
					friend.followed = friendObj.getBoolean("followed");
				} else {
					friend.followed = false;
				}
				if (friendObj.has("followedMe")) {
					friend.followedMe = friendObj.getBoolean("followedMe");
				} else {
					friend.followedMe = false;
				}
				friend.displayName = friendObj.getString("fullname");
				if (friendObj.has("totalFollowing")) {
					friend.totalFollowing = friendObj.getInt("totalFollowing");
				}
				if (friendObj.has("totalFollower")) {
					friend.totalFollower = friendObj.getInt("totalFollower");
				}
				friend.userId = friendObj.getString("userId");
				if (friendObj.has("status")) {
					friend.status = friendObj.getString("status");
				}
				friendList.add(friend);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return friendList;
	}

	/**
	 * Returns null only when "data" is absent. Any later failure returns the photo with the fields
	 * set up to that point.
	 */
	public static PhotoFull parsePhotoDetails(JSONObject json) {
		PhotoFull photo = null;
		try {
			JSONObject dataObj = json.getJSONObject("data");
			photo = new PhotoFull();
			photo.setPhotoId(dataObj.getString("photoId"));
			photo.setPhotoUrl(dataObj.getString("url"));
			photo.setLiked(dataObj.getBoolean("liked"));
			if (dataObj.has("post")) {
				JSONObject postObj = dataObj.getJSONObject("post");
				if (postObj.has("postId")) {
					photo.setPostId(postObj.getString("postId"));
				}
				// When "to" is present, "wall" is required. The wall type decides which keys hold
				// the target id and name.
				if (postObj.has("to")) {
					JSONObject toObj = postObj.getJSONObject("to");
					if (toObj.has("aliasId")) {
						photo.setAliasId(toObj.getString("aliasId"));
					}
					photo.setToWallType(toObj.getString("wall"));
					// Wall types are compared ignoring case. Any other wall type leaves the target
					// id and wall name unset.
					if (photo.getToWallType().equalsIgnoreCase("gamewall")) {
						photo.setToObjectId(toObj.getString("gameId"));
						photo.setToWallName(toObj.getString("name"));
					} else if (photo.getToWallType().equalsIgnoreCase(
							"userwall")) {
						photo.setToObjectId(toObj.getString("userId"));
						photo.setToWallName(toObj.getString("fullname"));
					} else if (photo.getToWallType().equalsIgnoreCase(
							"clanwall")) {
						photo.setToObjectId(toObj.getString("clanId"));
						photo.setToWallName(toObj.getString("name"));
					}
				}
			}
			photo.setPrivacy(dataObj.getString("privacy"));
			// Text defaults to an empty string rather than null, and the comment count defaults to
			// 0.
			if (dataObj.has("text")) {
				photo.setText(dataObj.getString("text"));
			} else {
				photo.setText("");
			}
			photo.setTimestamp(dataObj.getString("timestamp"));
			if (dataObj.has("totalComment")) {
				photo.setTotalComments(dataObj.getInt("totalComment"));
			} else {
				photo.setTotalComments(0);
			}
			photo.setTotalLikes(dataObj.getInt("totalLike"));
			JSONObject byObj = dataObj.getJSONObject("by");
			photo.setByUserId(byObj.getString("userId"));
			photo.setByUserName(byObj.getString("fullname"));
			photo.setByUserAvatar(byObj.getString("avatar"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return photo;
	}

	/**
	 * type selects the field mapping and must not be null. An unrecognised type still adds an item
	 * for every result, but with no fields set.
	 */
	public static List<SearchHistory> parseAllSearchResult(String type,
			JSONObject response) {
		List<SearchHistory> result = new ArrayList<SearchHistory>();
		try {
			JSONArray array = response.getJSONObject("data").getJSONArray(
					"results");
			int length = array.length();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					JSONObject resultObj = array.getJSONObject(i);
					SearchHistory item = new SearchHistory();
					if (type.equalsIgnoreCase("game")) {
						item.setObjectId(resultObj.getString("gameId"));
						item.setAvatar(resultObj.getString("icon"));
						item.setName(resultObj.getString("name"));
						item.setType("game");
						// extra1 and extra2 mean different things per type: game has followers and
						// posts, people has level and followers, clan has level and members.
						item.setExtra1(resultObj.getString("totalFollower"));
						item.setExtra2(resultObj.getString("totalPost"));
					} else if (type.equalsIgnoreCase("people")) {
						item.setObjectId(resultObj.getString("userId"));
						item.setAvatar(resultObj.getString("avatar"));
						item.setName(resultObj.getString("fullname"));
						item.setType("people");
						item.setExtra1(resultObj.getString("level"));
						item.setExtra2(resultObj.getString("totalFollower"));
					} else if (type.equalsIgnoreCase("clan")) {
						item.setObjectId(resultObj.getString("clanId"));
						item.setAvatar(resultObj.getString("image"));
						item.setName(resultObj.getString("name"));
						item.setType("clan");
						item.setExtra1(resultObj.getString("level"));
						item.setExtra2(resultObj.getString("totalMember"));
					}
					result.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads "responseData" rather than "data". The thumbnail URL ("tbUrl") is stored as photoId,
	 * and the full image URL as photoUrl.
	 */
	public static List<PhotoPost.Photo> parseSearchImage(JSONObject response) {
		List<PhotoPost.Photo> photoList = new ArrayList<PhotoPost.Photo>();
		try {
			JSONArray array = response.getJSONObject("responseData")
					.getJSONArray("results");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject photoObj = array.getJSONObject(i);
				PhotoPost.Photo photo = new PhotoPost.Photo();
				photo.photoId = photoObj.getString("tbUrl");
				photo.photoUrl = photoObj.getString("url");
				photoList.add(photo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return photoList;
	}

	/**
	 * The post id, author alias, author user id and game block are optional. Everything else is
	 * required, so a failure there returns a partly filled Tip.
	 */
	public static Tip parseTipDetails(JSONObject json) {
		Tip tip = null;
		try {
			JSONObject data = json.getJSONObject("data");
			tip = new Tip();
			tip.setTotalViews(data.getInt("totalView"));
			tip.setTotalComments(data.getInt("totalComment"));
			tip.setTimestamp(data.getString("timestamp"));
			tip.setTitle(data.getString("title"));
			tip.setTipId(data.getString("tipId"));
			if (data.has("postId")) {
				tip.setPostId(data.getString("postId"));
			}
			tip.setSticky(data.getBoolean("sticked"));
			JSONObject byObj = data.getJSONObject("by");
			tip.setByUserAvatar(byObj.getString("avatar"));
			tip.setByUserName(byObj.getString("fullname"));
			if (byObj.has("aliasId")) {
				tip.setByAliasId(byObj.getString("aliasId"));
			}
			if (byObj.has("userId")) {
				tip.setByUserId(byObj.getString("userId"));
			}
			tip.setType(data.getString("type"));
			tip.setHtmlContent(data.getJSONObject("content").getString("html"));
			// When "game" is present, all four of its keys are required.
			if (data.has("game")) {
				JSONObject gameObj = data.getJSONObject("game");
				tip.setAliasId(gameObj.getString("aliasId"));
				tip.setGameId(gameObj.getString("gameId"));
				tip.setGameName(gameObj.getString("name"));
				tip.setIcon(gameObj.getString("icon"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tip;
	}

	/**
	 * Several server keys differ from the setter names: "clan_invite" feeds inviteClan, "tag"
	 * feeds tagPhoto, "comment_tag" feeds commentTagPhoto, "reply" feeds comment and "wall_post"
	 * feeds newGame. Keep this mapping when renaming. Every key is required.
	 */
	public static NotificationSettings parseNotificationSettings(JSONObject json) {
		NotificationSettings notificationSettings = null;
		try {
			JSONObject data = json.getJSONObject("data");
			notificationSettings = new NotificationSettings();
			notificationSettings.setShare(data.getBoolean("share"));
			notificationSettings.setAlsoComment(data
					.getBoolean("also_comment"));
			notificationSettings.setInviteClan(data.getBoolean("clan_invite"));
			notificationSettings.setTagPhoto(data.getBoolean("tag"));
			notificationSettings.setMention(data.getBoolean("mention"));
			notificationSettings.setLike(data.getBoolean("like"));
			notificationSettings.setCommentTagPhoto(data
					.getBoolean("comment_tag"));
			notificationSettings.setFollow(data.getBoolean("follow"));
			notificationSettings.setClanNewPost(data.getBoolean("clan_post"));
			notificationSettings.setComment(data.getBoolean("reply"));
			notificationSettings.setNewGame(data.getBoolean("wall_post"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notificationSettings;
	}

	/**
	 * Every key is required. Any missing one returns a User filled only up to that field.
	 */
	public static User parseAccountInfo(JSONObject json) {
		User user = null;
		try {
			JSONObject data = json.getJSONObject("data");
			user = new User();
			user.birthday = data.getString("birthday");
			user.phone = data.getString("phone");
			user.ralbetecUserId = data.getString("ralbetecUserId");
			user.country = data.getString("country");
			user.username = data.getString("username");
			user.userId = data.getString("userId");
			user.gender = data.getString("gender");
			user.displayName = data.getString("fullname");
			user.avatar = data.getString("avatar");
			user.accountType = data.getString("accountType");
			user.email = data.getString("email");
			// The server key is "useAlias" and it is stored in userAlias.
			user.userAlias = data.getString("useAlias");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Each alias must carry a nested "game" object.
	 */
	public static List<Alias> parseListAliases(JSONObject json) {
		List<Alias> aliases = new ArrayList<Alias>();
		try {
			JSONArray array = json.getJSONObject("data").getJSONArray("aliases");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject aliasObj = array.getJSONObject(i);
				Alias alias = new Alias();
				alias.setAliasId(aliasObj.getString("aliasId"));
				alias.setAliasName(aliasObj.getString("alias"));
				alias.setAliasNum(aliasObj.getInt("aliasNum"));
				alias.setAvatar(aliasObj.getString("avatar"));
				JSONObject gameObj = aliasObj.getJSONObject("game");
				alias.setGameIcon(gameObj.getString("icon"));
				alias.setGameId(gameObj.getString("gameId"));
				alias.setGameName(gameObj.getString("name"));
				aliases.add(alias);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return aliases;
	}

	/**
	 * Each game's "users" array is required, and so is every user field, including "lat" and
	 * "long".
	 */
	public static ArrayList<Game> parseNearbyGames(JSONObject response) {
		ArrayList<Game> listGame = new ArrayList<Game>();
		try {
			JSONArray gameObj = response.getJSONObject("data").getJSONArray(
					"games");
			for (int i = 0; i < gameObj.length(); i++) {
				JSONObject gameItem = gameObj.getJSONObject(i);
				Game game = new Game();
				game.setIcon(gameItem.getString("icon"));
				game.setGameId(gameItem.getString("gameId"));
				game.setName(gameItem.getString("name"));
				game.setTotalFollowers(gameItem.getInt("totalFollower"));
				JSONArray userObj = gameItem.getJSONArray("users");
				ArrayList<User> listUser = new ArrayList<User>();
				for (int j = 0; j < userObj.length(); j++) {
					JSONObject user = userObj.getJSONObject(j);
					User userInfo = new User();
					userInfo.setAvatar(user.getString("avatar"));
					userInfo.setUserId(user.getString("userId"));
					userInfo.setFollowed(user.getBoolean("followed"));
					userInfo.setFollowedMe(user.getBoolean("followedMe"));
					userInfo.setLatitude(user.getDouble("lat"));
					userInfo.setLongitude(user.getDouble("long"));
					userInfo.displayName = user.getString("fullname");
					listUser.add(userInfo);
				}
				game.setListUser(listUser);
				// A game's position is copied from its first user. A game with no users keeps the
				// Game default position.
				if (listUser.size() > 0) {
					game.setLongitude(listUser.get(0).getLongitude());
					game.setLatitude(listUser.get(0).getLatitude());
				}
				listGame.add(game);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listGame;
	}

	/**
	 * Unlike the follow lists, "followed" and "followedMe" are required here. Only the two counts
	 * are optional.
	 */
	public static List<User> parseNearbyFriends(JSONObject response) {
		List<User> users = new ArrayList<User>();
		try {
			JSONArray array = response.getJSONObject("data").getJSONArray(
					"users");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject json = array.getJSONObject(i);
				User user = new User();
				user.avatar = json.getString("avatar");
				user.displayName = json.getString("fullname");
				user.distance = json.getDouble("distance");
				user.userId = json.getString("userId");
				user.followed = json.getBoolean("followed");
				user.followedMe = json.getBoolean("followedMe");
				user.latitude = json.getDouble("lat");
				user.longitude = json.getDouble("long");
				if (json.has("totalFollower")) {
					user.totalFollower = json.getInt("totalFollower");
				}
				if (json.has("totalFollowing")) {
					user.totalFollowing = json.getInt("totalFollowing");
				}
				users.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return users;
	}

	/**
	 * Missing follow flags are left at the User default instead of being set explicitly. Both
	 * counts are required.
	 */
	public static List<User> parseFacebookFriends(JSONObject json) {
		List<User> list = new ArrayList<User>();
		try {
			JSONArray array = json.getJSONObject("data").getJSONArray("friends");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = array.getJSONObject(i);
				User user = new User();
				user.userId = item.getString("userId");
				user.displayName = item.getString("fullname");
				user.avatar = item.getString("avatar");
				if (item.has("followed")) {
					user.followed = item.getBoolean("followed");
				}
				if (item.has("followedMe")) {
					user.followedMe = item.getBoolean("followedMe");
				}
				user.totalFollower = item.getInt("totalFollower");
				user.totalFollowing = item.getInt("totalFollowing");
				list.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Takes the object that directly holds "requests", not the outer envelope with "data".
	 */
	public static ArrayList<ClanRequest> parseClanRequets(JSONObject data) {
		ArrayList<ClanRequest> requests = new ArrayList<ClanRequest>();
		try {
			JSONArray array = data.getJSONArray("requests");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject requestObj = array.getJSONObject(i);
				ClanRequest request = new ClanRequest();
				request.setAvatar(requestObj.getString("avatar"));
				request.setStatus(requestObj.getString("status"));
				request.setDisplayName(requestObj.getString("fullname"));
				request.setUserId(requestObj.getString("userId"));
				// Only the alias id is optional. A request without a timestamp ends the loop.
				if (requestObj.has("aliasId")) {
					request.setAliasId(requestObj.getString("aliasId"));
				}
				request.setTimestamp(requestObj.getString("timestamp"));
				requests.add(request);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return requests;
	}

	/**
	 * Takes the object that directly holds "items". Each item needs a "screenshot" array and a
	 * "price" object.
	 */
	public static List<ShopItem> parseShopData(JSONObject data) {
		List<ShopItem> items = new ArrayList<ShopItem>();
		try {
			JSONArray array = data.getJSONArray("items");
			int length = array.length();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					JSONObject shopObj = array.getJSONObject(i);
					ShopItem shopItem = new ShopItem();
					shopItem.setStickerId(shopObj.getString("stickerId"));
					shopItem.setAuthor(shopObj.getString("author"));
					shopItem.setIcon(shopObj.getString("icon"));
					shopItem.setName(shopObj.getString("name"));
					shopItem.setTotal(shopObj.getInt("total"));
					shopItem.setHot(shopObj.getBoolean("hot"));
					shopItem.setBought(shopObj.getBoolean("bought"));
					shopItem.setTotalBuy(shopObj.getInt("totalBuy"));
					JSONArray screenShotArray = shopObj
							.getJSONArray("screenshot");
					// The array is sized to the screenshot count. Each entry must be an object
					// with a "url" key. A bare string entry throws and drops this item and all
					// later ones.
					String[] screenShots = new String[screenShotArray.length()];
					for (int j = 0; j < screenShotArray.length(); j++) {
						screenShots[j] = screenShotArray.getJSONObject(j)
								.getString("url");
					}
					shopItem.setScreenShot(screenShots);
					JSONObject priceObj = shopObj.getJSONObject("price");
					shopItem.setType(priceObj.getString("type"));
					shopItem.setValue(priceObj.getInt("value"));
					items.add(shopItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Takes the object that directly holds "likes". Only aliasId is optional.
	 */
	public static List<User> parsePostLikes(JSONObject data) {
		List<User> users = new ArrayList<User>();
		try {
			JSONArray array = data.getJSONArray("likes");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject obj = array.getJSONObject(i);
				User user = new User();
				user.setAvatar(obj.getString("avatar"));
				user.setDisplayName(obj.getString("fullname"));
				if (obj.has("aliasId")) {
					user.setAliasId(obj.getString("aliasId"));
				}
				user.setUserId(obj.getString("userId"));
				users.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return users;
	}
}
