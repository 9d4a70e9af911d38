package com.ralbetec.onclan.commons;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.model.OnClanSession;
import com.ralbetec.onclan.model.Subscription;
import com.ralbetec.onclan.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static parsers from server JSON into model objects. None of them throws JSONException: each one
 * prints the stack trace and returns what it built so far. List parsers never return null. On
 * failure they return the items completed before the bad element, and an element is added only
 * once all of its required fields have parsed. Single-object parsers differ on failure, so check
 * each one.
 */
public class JsonUtil {

	/**
	 * Returns null if "data" or any required key is missing, so a caller never gets a half-filled
	 * alias. avatar, cover and me are optional.
	 */
	public static Alias parseAliasInfo(JSONObject json) {
		Alias alias = null;

		try {
			JSONObject data = json.getJSONObject("data");
			alias = new Alias();
			String aliasId = data.getString("aliasId");
			alias.setAliasId(aliasId);
			String aliasName = data.getString("alias");
			alias.setAliasName(aliasName);
			int aliasNum = data.getInt("aliasNum");
			alias.setAliasNum(aliasNum);

			if (data.has("avatar")) {
				String avatar = data.getString("avatar");
				alias.setAvatar(avatar);
			}

			if (data.has("cover")) {
				String cover = data.getString("cover");
				alias.setAliasCover(cover);
			}

			if (data.has("me")) {
				boolean me = data.getBoolean("me");
				alias.setMe(me);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// This reset discards the partly filled alias so that any failure returns null.
			alias = null;
		}

		return alias;
	}

	/**
	 * Returns an empty list when "data" or "aliases" is missing, and a partial list if a later
	 * element is not a string.
	 */
	public static List<String> parseSimpleAliases(JSONObject response) {
		List<String> aliases = new ArrayList<String>();

		try {
			JSONObject data = response.getJSONObject("data");
			JSONArray array = data.getJSONArray("aliases");
			int length = array.length();
			for (int i = 0; i < length; i++) {
				aliases.add(array.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return aliases;
	}

	public static Subscription parseSubscriptions(JSONObject response) {
		Subscription sub = null;

		try {
			sub = new Subscription();

			JSONObject data = response.getJSONObject("data");

			JSONObject willObj = data.getJSONObject("will");
			Subscription.Will will = null;
			// An empty "will" object means there is no will, so sub.will stays null rather than
			// holding empty fields.
			if (willObj.length() > 0) {
				String willTopicName = willObj.getString("topic");
				String payload = willObj.getString("payload");
				int willQos = willObj.getInt("qos");

				will = new Subscription.Will();
				will.topic = willTopicName;
				will.payload = payload;
				will.qos = willQos;
			}

			String host = data.getString("host");
			int port = data.getInt("port");

			JSONArray array = data.getJSONArray("subscriptions");
			ArrayList<Subscription.SubscribeTopic> topics = new ArrayList<Subscription.SubscribeTopic>();
			int length = array.length();

			for (int i = 0; i < length; i++) {
				JSONObject subObj = array.getJSONObject(i);
				Subscription.SubscribeTopic topic = new Subscription.SubscribeTopic();
				topic.topicName = subObj.getString("topic");
				topic.qos = subObj.getInt("qos");
				topics.add(topic);
			}

			String clientId = data.getString("clientId");
			JSONObject authObj = data.getJSONObject("auth");
			String username = authObj.getString("username");
			String password = authObj.getString("password");

			// These fields are only assigned after every earlier read has succeeded. A failure
			// before this point returns a Subscription with none of them set, not null.
			sub.clientId = clientId;
			sub.host = host;
			sub.port = port;
			sub.password = password;
			sub.will = will;
			sub.topics = topics;
			sub.username = username;

			// encrypt is read after the other fields are assigned. If it is missing, the result
			// has everything set except encrypt.
			String encrypt = data.getString("encrypt");
			sub.encrypt = encrypt;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return sub;

	}

	/**
	 * The entity is created before parsing, so this never returns null. On failure it returns
	 * whatever was set before the failing key. Only notification can be set before "options".qos
	 * has been read.
	 */
	public static TopicEntity parseTopicInfo(JSONObject response) {
		TopicEntity chatTopic = null;

		try {
			chatTopic = new TopicEntity();
			JSONObject data = response.getJSONObject("data");
			String topicId = data.getString("topicId");

			String name = data.getString("name");

			String image = data.getString("image");

			if (data.has("notification")) {
				boolean notification = data.getBoolean("notification");
				chatTopic.setNotification(notification);
			} else {
				// A topic whose response has no "notification" key gets notifications turned on by
				// default.
				chatTopic.setNotification(true);
			}

			String type = data.getString("type");
			String pathPub = data.getString("pathPub");

			JSONObject optionObj = data.getJSONObject("options");
			int qos = optionObj.getInt("qos");

			chatTopic.setImage(image);
			chatTopic.setName(name);
			chatTopic.setPathPub(pathPub);
			chatTopic.setQos(qos);
			chatTopic.setTopicId(topicId);
			chatTopic.setType(type);

			if (data.has("subType")) {
				String subType = data.getString("subType");
				chatTopic.setSubType(subType);
			}

			if (data.has("creator")) {
				JSONObject creatorObj = data.getJSONObject("creator");

				// aliasId takes priority as the creator id. userId is read only when no aliasId is
				// present, and then it is required.
				if (creatorObj.has("aliasId")) {
					String creatorId = creatorObj.getString("aliasId");
					chatTopic.setCreatorId(creatorId);
				} else {
					String creatorId = creatorObj.getString("userId");
					chatTopic.setCreatorId(creatorId);
				}

				String creatorAvatar = creatorObj.getString("avatar");
				chatTopic.setCreatorAvatar(creatorAvatar);
				String creatorName = creatorObj.getString("fullname");
				chatTopic.setCreatorName(creatorName);
			}

			if (data.has("pathSub")) {
				String pathSub = data.getString("pathSub");
				chatTopic.setPathSub(pathSub);
			}

			if (data.has("game")) {
				JSONObject gameObj = data.getJSONObject("game");

				String gamePackageName = gameObj.getString("bundleId");
				chatTopic.setGamePackageName(gamePackageName);

				String gameIcon = gameObj.getString("icon");
				chatTopic.setGameIcon(gameIcon);

				String gameId = gameObj.getString("gameId");
				chatTopic.setGameId(gameId);

				String gameName = gameObj.getString("name");
				chatTopic.setGameName(gameName);
			}

			if (data.has("alias")) {
				JSONObject aliasObj = data.getJSONObject("alias");
				String aliasName = aliasObj.getString("alias");
				chatTopic.setAliasName(aliasName);

				String aliasId = aliasObj.getString("aliasId");
				chatTopic.setAliasId(aliasId);

				String aliasAvatar = aliasObj.getString("avatar");
				chatTopic.setAliasAvatar(aliasAvatar);

			}

		} catch (JSONException e) {
			e.printStackTrace();

		}

		return chatTopic;
	}

	/**
	 * Returns a non-null session even on failure. The setters run only after all five reads
	 * succeed, so either every field is set or none is.
	 */
	public static OnClanSession parseLogin(JSONObject response) {
		OnClanSession onclanSession = null;
		try {
			onclanSession = new OnClanSession();
			JSONObject data = response.getJSONObject("data");
			String accessToken = data.getString("access_token");

			String refreshToken = data.getString("refresh_token");
			String userId = data.getString("userId");
			// expires_in is stored unchanged as the expire date; no conversion to an absolute time
			// is done here.
			long expireDate = data.getLong("expires_in");
			String userName = data.getString("username");

			onclanSession.setAccessToken(accessToken);
			onclanSession.setExpireDate(expireDate);
			onclanSession.setRefreshToken(refreshToken);
			onclanSession.setUserId(userId);
			onclanSession.setUserName(userName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return onclanSession;
	}

	public static List<Game> parseSuggestGames(JSONObject data) {
		List<Game> lst = new ArrayList<Game>();
		try {
			JSONObject dataObj = data.getJSONObject("data");
			JSONArray array = dataObj.getJSONArray("games");

			for (int i = 0; i < array.length(); i++) {
				JSONObject gameObj = array.getJSONObject(i);
				Game g = new Game();
				g.setIcon(gameObj.getString("icon"));
				g.setGameId(gameObj.getString("gameId"));
				g.setName(gameObj.getString("name"));
				g.setTotalFollowers(gameObj.getInt("totalFollower"));
				g.setTotalPosts(gameObj.getInt("totalPost"));
				g.setTotalClans(gameObj.getInt("totalClan"));

				if (gameObj.has("cover"))
					g.setCover(gameObj.getString("cover"));

				lst.add(g);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return lst;
	}

	public static List<User> parseSuggestFriends(JSONObject data) {

		List<User> users = new ArrayList<User>();

		try {
			JSONObject dataObj = data.getJSONObject("data");
			JSONArray jusers = dataObj.getJSONArray("users");

			for (int i = 0; i < jusers.length(); i++) {
				JSONObject jsonObject = jusers.getJSONObject(i);
				User u = new User();

				u.userId = jsonObject.getString("userId");
				u.displayName = jsonObject.getString("fullname");
				u.avatar = jsonObject.getString("avatar");
				u.followedMe = jsonObject.getBoolean("followedMe");
				u.totalFollower = jsonObject.getInt("totalFollower");
				u.totalFollowing = jsonObject.getInt("totalFollowing");
				if (jsonObject.has("cover")) {
					u.cover = jsonObject.getString("cover");
				}

				users.add(u);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return users;
	}

	/**
	 * followed and totalPost are required for each game, while totalFollower and totalClan are
	 * optional.
	 */
	public static List<Game> parseFollowingGames(JSONObject json) {
		List<Game> games = new ArrayList<Game>();
		try {
			JSONObject dataObj = json.getJSONObject("data");
			JSONArray gameArr = dataObj.getJSONArray("games");

			int length = gameArr.length();

			for (int i = 0; i < length; i++) {
				JSONObject gameObj = gameArr.getJSONObject(i);
				Game g = new Game();
				g.setIcon(gameObj.getString("icon"));
				g.setGameId(gameObj.getString("gameId"));
				g.setName(gameObj.getString("name"));
				boolean followed = gameObj.getBoolean("followed");
				g.setFollowed(followed);
				if (gameObj.has("totalFollower")) {
					int totalFollowers = gameObj.getInt("totalFollower");
					g.setTotalFollowers(totalFollowers);
				}

				int totalPosts = gameObj.getInt("totalPost");
				g.setTotalPosts(totalPosts);

				if (gameObj.has("totalClan")) {
					int totalClans = gameObj.getInt("totalClan");
					g.setTotalClans(totalClans);
				}
				games.add(g);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return games;
	}
	
	/**
	 * Returns null only when "data" is missing. After that, a failed key leaves a partly filled
	 * user.
	 */
	public static User parseUserInfo(JSONObject json){
		User user=null;
		try {
			JSONObject dataObj=json.getJSONObject("data");
			user=new User();
			user.userId=dataObj.getString("userId");
			user.displayName=dataObj.getString("fullname");
			user.avatar=dataObj.getString("avatar");
			user.cover=dataObj.getString("cover");
			user.level=dataObj.getInt("level");
			user.vip=dataObj.getInt("vipLevel");
			user.totalFollower=dataObj.getInt("totalFollower");
			user.totalFollowing=dataObj.getInt("totalFollowing");
			user.totalBadge=dataObj.getInt("totalBadge");
			user.totalFollowedGame=dataObj.getInt("totalFollowedGame");
			user.totalPhotos=dataObj.getInt("totalPhotos");
			if(dataObj.has("followed"))
				user.followed=dataObj.getBoolean("followed");
			if(dataObj.has("followedMe"))
				user.followedMe=dataObj.getBoolean("followedMe");
			if(dataObj.has("mood"))
				user.mood=dataObj.getString("mood");
			if(dataObj.has("country"))
				user.country=dataObj.getString("country");
			user.birthday=dataObj.getString("birthday");
			user.gender=dataObj.getString("gender");
			user.city=dataObj.getString("city");
			JSONObject tymObj=dataObj.getJSONObject("tym");
			// The gem count comes from the green value inside the tym object.
			user.gem=tymObj.getInt("green");
			// exp is always set to the fixed string "20" and is never read from the response.
			user.exp = "20";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}


	public static List<Clan> parseClanList(JSONObject data) {
		List<Clan> clans = new ArrayList<Clan>();
		try {
			// This reads "clans" straight from the argument, so the caller must pass the inner
			// data object, not the whole response.
			JSONArray array = data.getJSONArray("clans");
			int length = array.length();

			for (int i = 0; i < length; i++) {
				JSONObject clanObj = array.getJSONObject(i);
				Clan clan = new Clan();
				String cover = clanObj.getString("cover");
				clan.setCover(cover);
				String clanId = clanObj.getString("clanId");
				clan.setClanId(clanId);
				String image = clanObj.getString("image");
				clan.setImage(image);
				String name = clanObj.getString("name");
				clan.setName(name);
				if (clanObj.has("desc")) {
					String desc = clanObj.getString("desc");
					clan.setDesc(desc);
				}

				boolean verified = clanObj.getBoolean("verified");
				clan.setVerified(verified);

				int totalComment = clanObj.getInt("totalComment");
				clan.setTotalComment(totalComment);
				int totalMember = clanObj.getInt("totalMember");
				clan.setTotalMember(totalMember);
				
				int totalPost = clanObj.getInt("totalPost");
				clan.setTotalPost(totalPost);
				
				String status = clanObj.getString("status");
				clan.setStatus(status);
				String memberStatus = clanObj.getString("memberStatus");
				clan.setMemberStatus(memberStatus);
				String role = clanObj.getString("role");
				clan.setRole(role);
				// The clan's "level" field is stored as its VIP level.
				int vipLevel=clanObj.getInt("level");
				clan.setVipLevel(vipLevel);

				JSONObject gameObj = clanObj.getJSONObject("game");
				String gameId = gameObj.getString("gameId");
				clan.setGameId(gameId);
				String gameName = gameObj.getString("name");
				clan.setGameName(gameName);
				String gameIcon = gameObj.getString("icon");
				clan.setGameIcon(gameIcon);

				clans.add(clan);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return clans;

	}
	
	
	/**
	 * Returns null only when "data" is missing. Otherwise a failed key returns a partly filled
	 * game.
	 */
	public static Game parseGameInfo(JSONObject json){
		Game g=null;
		try {
			JSONObject dataObj=json.getJSONObject("data");
			g=new Game();
			g.setIcon(dataObj.getString("icon"));
			g.setDesc(dataObj.getString("desc"));
			g.setTotalPosts(dataObj.getInt("totalPost"));
			g.setGameId(dataObj.getString("gameId"));
			g.setTotalFollowers(dataObj.getInt("totalFollower"));
			g.setShortDesc(dataObj.getString("shortDesc"));
			g.setFollowed(dataObj.getBoolean("followed"));
			g.setUrl(dataObj.getString("url"));
			g.setCover(dataObj.getString("cover"));
			g.setPlayed(dataObj.getBoolean("played"));
			g.setName(dataObj.getString("name"));
			g.setPackageName(dataObj.getString("bundleId"));
			g.setTotalPlaying(dataObj.getInt("totalPlaying"));
			g.setTotalRelated(dataObj.getInt("totalRelated"));
			JSONArray screenShots=dataObj.getJSONArray("screenshot");
			int scrLength=screenShots.length();
			List<String> scrList=new ArrayList<String>();
			for(int i=0;i<scrLength;i++){
				String url=screenShots.getString(i);
				scrList.add(url);
			}
			g.setScreenShots(scrList);
			JSONObject dev=dataObj.getJSONObject("dev");
			// An empty "dev" object means the game has no developer, and devId is set to null
			// explicitly.
			if(dev.length()>0){
				g.setDevId(dev.getString("userId"));
				g.setDevAvatar(dev.getString("avatar"));
				g.setDevName(dev.getString("fullname"));
				g.setDevFollowed(dev.getBoolean("followed"));
				g.setDevFollowedMe(dev.getBoolean("followedMe"));
			}else {
				g.setDevId(null);
			}
			// The store is always "android", but it is only set when every required field above it
			// parsed.
			g.setStore("android");
			if(dataObj.has("giftcode")){
				JSONObject giftcode = dataObj.getJSONObject("giftcode");
				g.setGiftcodeId(giftcode.getString("giftcodeId"));
				g.setGiftcodeName(giftcode.getString("name"));
				g.setGiftcodeImage(giftcode.getString("image"));
				g.setGiftCodeExpires(giftcode.getString("expires"));
			}
			if(dataObj.has("announcement")){
				JSONObject announcement = dataObj.getJSONObject("announcement");
				g.setAnnouncementId(announcement.getString("id"));
				g.setAnnouncementText(announcement.getString("text"));
				g.setAnnouncementUrl(announcement.getString("url"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return g;
			
	}

	/**
	 * This takes the alias object itself, not a response wrapping it in "data". An empty object
	 * yields null without any parsing. A missing key also yields null, never a half-filled alias.
	 */
	public static Alias parseGameAliases(JSONObject data) {
		Alias alias = null;

		if (data.length() > 0) {
			try {
				alias = new Alias();
				String aliasId = data.getString("aliasId");
				alias.setAliasId(aliasId);
				String aliasName = data.getString("alias");
				alias.setAliasName(aliasName);
				int aliasNum = data.getInt("aliasNum");
				alias.setAliasNum(aliasNum);
				String avatar = data.getString("avatar");
				alias.setAvatar(avatar);
			} catch (JSONException e) {
				e.printStackTrace();
				alias = null;
			}

		}

		return alias;
	}

	/**
	 * Returns null only when "data" is missing. After that, a failed required key returns a partly
	 * filled clan.
	 */
	public static Clan parseClanInfo(JSONObject response) {
		Clan clan = null;

		try {
			JSONObject data = response.getJSONObject("data");

			clan = new Clan();
			String clanId = data.getString("clanId");
			clan.setClanId(clanId);
			String name = data.getString("name");
			clan.setName(name);
			String gameId = data.getString("gameId");
			clan.setGameId(gameId);
			JSONObject gameObj = data.getJSONObject("game");
			String gameName = gameObj.getString("name");
			clan.setGameName(gameName);
			String gamePackageName = gameObj.getString("bundleId");
			clan.setGamePackageName(gamePackageName);
			String image = data.getString("image");
			clan.setImage(image);
			String cover = data.getString("cover");
			clan.setCover(cover);

			String status = data.getString("status");
			clan.setStatus(status);

			String desc = data.getString("desc");
			clan.setDesc(desc);
			String memberStatus = data.getString("memberStatus");
			clan.setMemberStatus(memberStatus);
			int totalMember = data.getInt("totalMember");
			clan.setTotalMember(totalMember);
			String role = data.getString("role");
			clan.setRole(role);
			int vipLevel=data.getInt("level");
			clan.setVipLevel(vipLevel);
			boolean verified = data.getBoolean("verified");
			clan.setVerified(verified);
			JSONObject creatorObj = data.getJSONObject("creator");

			// The creator's aliasId is optional, but userId, fullname and avatar are always
			// required here.
			if (creatorObj.has("aliasId")) {
				String creatorAliasId = creatorObj.getString("aliasId");
				clan.setCreatorAliasId(creatorAliasId);
			}
			String creatorId = creatorObj.getString("userId");
			clan.setCreatorId(creatorId);
			String creatorName = creatorObj.getString("fullname");
			clan.setCreatorName(creatorName);
			String creatorAvatar = creatorObj.getString("avatar");
			clan.setCreatorAvatar(creatorAvatar);

			boolean enableNotification = data.getBoolean("notification");
			// The server sends notification as a boolean, but Clan stores it as an int: true
			// becomes 1 and false becomes 0.
			int x = enableNotification ? 1 : 0;
			clan.setNotification(x);

			if (data.has("pathPub")) {
				String pathPub = data.getString("pathPub");
				clan.setPathPub(pathPub);
			}

			if (data.has("pathSub")) {
				String pathSub = data.getString("pathSub");
				clan.setPathSub(pathSub);
			}
			

			if (data.has("options")) {
				JSONObject optionObj = data.getJSONObject("options");
				int qos = optionObj.getInt("qos");
				clan.setQos(qos);
			}
						
			if (data.has("alias")) {
				JSONObject aliasObj = data.getJSONObject("alias");
				Alias alias = new Alias();
				String aliasName = aliasObj.getString("alias");
				alias.setAliasName(aliasName);
				String aliasId = aliasObj.getString("aliasId");
				alias.setAliasId(aliasId);
				String aliasAvatar = aliasObj.getString("avatar");
				alias.setAvatar(aliasAvatar);
				String aliasCover = aliasObj.getString("cover");
				alias.setAliasCover(aliasCover);
				clan.setAlias(alias);
			}

			// The announcement is read from the nested game object, not from the clan data itself.
			if(gameObj.has("announcement")){
				JSONObject announcement = gameObj.getJSONObject("announcement");
				String id = announcement.getString("id");
				clan.setAnnouncementId(id);
				if(announcement.has("text")){
					String text = announcement.getString("text");
					clan.setAnnouncementText(text);
				}
				
				if(announcement.has("url")){
					String url = announcement.getString("url");
					clan.setAnnouncementUrl(url);
				}
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return clan;
	}

	public static List<Game> parseGameList(JSONObject json) {
		List<Game> games = new ArrayList<Game>();
		try {
			JSONObject jsonObj = json.getJSONObject("data");
			JSONArray dataObj = jsonObj.getJSONArray("games");
			for (int i = 0; i < dataObj.length(); i++) {
				JSONObject gameObj = dataObj.getJSONObject(i);
				Game game = new Game();
				game.setIcon(gameObj.getString("icon"));
				game.setGameId(gameObj.getString("gameId"));
				game.setName(gameObj.getString("name"));
				int totalFollowers = gameObj.getInt("totalFollower");
				game.setTotalFollowers(totalFollowers);

				if (gameObj.has("followed")) {
					boolean followed = gameObj.getBoolean("followed");
					game.setFollowed(followed);
				}

				games.add(game);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return games;
	}

	public static List<TopicEntity> parseRecentChat(JSONObject json) {
		List<TopicEntity> topics = new ArrayList<TopicEntity>();
		try {
			JSONObject objData = json.getJSONObject("data");
			JSONArray topicArr = objData.getJSONArray("topics");
			int length = topicArr.length();

			for (int i = 0; i < length; i++) {
				JSONObject objTopic = topicArr.getJSONObject(i);
				TopicEntity topic = new TopicEntity();
				String name = objTopic.getString("name");
				topic.setName(name);
				String type = objTopic.getString("type");
				topic.setType(type);

				if (objTopic.has("subType")) {
					String subType = objTopic.getString("subType");
					topic.setSubType(subType);
				}

				String topicId = objTopic.getString("topicId");
				topic.setTopicId(topicId);

				String image = objTopic.getString("image");
				topic.setImage(image);

				String pathPub = objTopic.getString("pathPub");
				topic.setPathPub(pathPub);

				if (objTopic.has("pathSub")) {
					String pathSub = objTopic.getString("pathSub");
					topic.setPathSub(pathSub);
				}
				boolean unread = objTopic.getBoolean("unread");
				topic.setUnread(unread);
				JSONObject optionObj = objTopic.getJSONObject("options");
				int qos = optionObj.getInt("qos");
				topic.setQos(qos);

				if (objTopic.has("time")) {
					String time = objTopic.getString("time");
					topic.setTime(time);
				}

				// lastMsg itself is required, but each of its fields is optional, so a topic can
				// have an empty last message.
				JSONObject lastMsgObj = objTopic.getJSONObject("lastMsg");

				if (lastMsgObj.has("aliasId")) {
					String lastMessageAliasId = lastMsgObj.getString("aliasId");
					topic.setLastMessageAliasId(lastMessageAliasId);
				}

				if (lastMsgObj.has("fullname")) {
					String lastMessageUserName = lastMsgObj
							.getString("fullname");
					topic.setLastMessageUserName(lastMessageUserName);
				}

				if (lastMsgObj.has("text")) {
					String lastMessage = lastMsgObj.getString("text");
					topic.setLastMessage(lastMessage);
				}

				if (lastMsgObj.has("userId")) {
					String lastMessageUserId = lastMsgObj.getString("userId");
					topic.setLastMessageUserId(lastMessageUserId);
				}

				topics.add(topic);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return topics;
	}
}
