package com.ralbetec.onclan.commons;

import android.text.TextUtils;
import android.util.Log;
import com.ralbetec.onclan.dao.Sticker;
import com.ralbetec.onclan.dao.StickerPack;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.model.Comment;
import com.ralbetec.onclan.model.Notification;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.model.TagAndMention;
import com.ralbetec.onclan.model.Tip;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.mqtt.model.Buddie;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that turn server JSON responses into model objects for chats,
 * notifications, comments, stickers, users, buddies, clans and tips.
 */
public class JsonUtil {

	/**
	 * Returns null when the body has no "data" object. If a later key is missing, the topic comes
	 * back with only the fields set before that key.
	 */
	public static TopicEntity parseNewChat(JSONObject body) {
		TopicEntity topic = null;
		try {
			JSONObject data = body.getJSONObject("data");
			topic = new TopicEntity();
			topic.setName(data.getString("name"));
			topic.setImage(data.getString("image"));
			topic.setTopicId(data.getString("topicId"));
			topic.setPathPub(data.getString("pathPub"));
			topic.setPathSub(data.getString("pathSub"));
			topic.setType(data.getString("type"));
			
			// The time comes from the device clock in seconds, not from the response, so it
			// records when this chat was parsed.
			long now = System.currentTimeMillis() / 1000;
			String timestamp = OnClanUtil.parseFullTime(now);
			topic.setTime(timestamp);
			
			// A newly created chat starts out marked as read.
			topic.setUnread(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topic;
	}
	
	/**
	 * A JSONException ends the loop, so the list holds only the notifications before the first
	 * malformed one. It is empty, never null, when "data" or the array is missing.
	 */
	public static ArrayList<Notification> parseNotifications(JSONObject body) {
		ArrayList<Notification> notis = new ArrayList<Notification>();
		try {
			JSONObject data = body.getJSONObject("data");
			JSONArray notifications = data.getJSONArray("notifications");

			for (int i = 0; i < notifications.length(); i++) {
				JSONObject obj = notifications.getJSONObject(i);
				Notification noti = new Notification();
				noti.id = obj.getString("notificationId");
				noti.action = obj.getString("action");
				noti.text = obj.getString("text");
				noti.title = obj.getString("title");
				noti.time = obj.getString("timestamp");

				// "read" must be present, and it is stored as 1 or 0 rather than as a boolean.
				boolean isRead = obj.getBoolean("read");

				if(noti.action.equals("invite"))
					Log.i("inviteNoti", obj.toString());
				if (isRead) {
					noti.isRead = 1;
				} else {
					noti.isRead = 0;
				}

				JSONObject from = obj.getJSONObject("from");
				noti.fromUserId = from.getString("userId");
				noti.fromUser = from.getString("fullname");
				noti.fromAvatar = from.getString("avatar");
				// "followed" is required only for follow notifications. Other actions leave
				// followedUser untouched.
				if(noti.action.equals("follow")){
					noti.followedUser = from.getBoolean("followed");
				}

				// "objects" is optional. Without it, objectId and objectType stay unset.
				if (obj.has("objects")) {
					JSONObject object = obj.getJSONObject("objects");

					// These checks run in order and each one overwrites the last, so when several
					// ids are present the later key wins: postId over photoId over clanId over
					// gameId. For example, an object with both photoId and postId gets type
					// "post".
					if (object.has("gameId")) {
						noti.objectId = object.getString("gameId");
						noti.objectType = "game";
					}
					if(object.has("clanId")){
						noti.objectId = object.getString("clanId");
						noti.objectType = "clan";
					}
					if (object.has("photoId")) {
						noti.objectId = object.getString("photoId");
						noti.objectType = "photo";
					}
					if (object.has("postId")) {
						noti.objectId = object.getString("postId");
						noti.objectType = "post";
					}
				}
				notis.add(noti);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notis;
	}
	
	/**
	 * A malformed comment stops the loop and returns the comments parsed before it. When there is
	 * no "tags" key, the comment's tags are left unset.
	 */
	public static List<Comment> parseComments(JSONObject body) {
		List<Comment> comments = new ArrayList<Comment>();
		JSONObject comment;
		JSONObject by;
		try {
			JSONObject data = body.getJSONObject("data");
			JSONArray comments_arr = data.getJSONArray("comments");
			for (int i = 0; i < comments_arr.length(); i++) {
				comment = comments_arr.getJSONObject(i);
				Comment cmt = new Comment();
				cmt.setCanDelete(comment.getBoolean("canDelete"));

				cmt.setLiked(comment.getBoolean("liked"));
				cmt.setText(comment.getString("text"));
				cmt.setTimestamp(comment.getString("timestamp"));
				cmt.setTotalLikes(comment.getInt("totalLike"));
				cmt.setTotalReplies(comment.getInt("totalReply"));
				cmt.setCommentId(comment.getString("commentId"));

				by = comment.getJSONObject("by");
				cmt.setByUserAvatar(by.getString("avatar"));
				cmt.setByUserId(by.getString("userId"));

				// The aliasId is kept apart from the userId, which is still required.
				if (by.has("aliasId")) {
					cmt.setByAliasId(by.getString("aliasId"));
				}
				cmt.setByUserName(by.getString("fullname"));
				cmt.setCountry(by.getString("country"));
				if (comment.has("tags")) {
					List<TagAndMention> taams = new ArrayList<TagAndMention>();
					JSONArray tags = comment.getJSONArray("tags");
					for (int j = 0; j < tags.length(); j++) {
						JSONObject json = tags.getJSONObject(j);
						TagAndMention taam = new TagAndMention();
						taam.tagType = json.getString("type");
						taam.tagLength = json.getInt("length");
						taam.tagOffset = json.getInt("offset");

						// Any type other than "hashtag" is read as a user mention and must carry a
						// userId.
						if (TextUtils.equals(taam.tagType, "hashtag")) {
							taam.tagText = json.getString("hashtag");
						} else {
							taam.taggedUserId = json.getString("userId");
						}
						taams.add(taam);
					}

					cmt.setTags(taams);
				}
				comments.add(cmt);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return comments;
	}

	/**
	 * Always returns a Comment, even when parsing fails, with only the fields set before the
	 * failing key. Tags are always set, as an empty list when the response has none. Country is
	 * not read here.
	 */
	public static Comment getNewComment(JSONObject body) {
		Comment cmt = new Comment();
		try {
			JSONObject data = body.getJSONObject("data");
			cmt.setCanDelete(data.getBoolean("canDelete"));

			cmt.setLiked(data.getBoolean("liked"));
			cmt.setText(data.getString("text"));
			cmt.setTimestamp(data.getString("timestamp"));
			cmt.setTotalLikes(data.getInt("totalLike"));
			cmt.setTotalReplies(data.getInt("totalReply"));
			cmt.setCommentId(data.getString("commentId"));

			JSONObject by = data.getJSONObject("by");
			cmt.setByUserAvatar(by.getString("avatar"));

			// Here byUserId holds the aliasId when there is one and the userId otherwise.
			// parseComments keeps the two in separate fields.
			if (by.has("aliasId")) {
				cmt.setByUserId(by.getString("aliasId"));
			} else
				cmt.setByUserId(by.getString("userId"));

			cmt.setByUserName(by.getString("fullname"));
			ArrayList<TagAndMention> taams = new ArrayList<TagAndMention>();
			if (data.has("tags")) {
				JSONArray tags = data.getJSONArray("tags");

				for (int i = 0; i < tags.length(); i++) {
					TagAndMention taam = new TagAndMention();
					taam.tagLength = tags.getJSONObject(i).getInt("length");
					taam.tagOffset = tags.getJSONObject(i).getInt("offset");
					taam.tagType = tags.getJSONObject(i).getString("type");
					// hashtags carry their text instead of a user id
					if (TextUtils.equals(taam.tagType, "hashtag")) {
						taam.tagText = tags.getJSONObject(i).getString("hashtag");
					} else {
						taam.taggedUserId = tags.getJSONObject(i).getString(
								"userId");
					}
					taams.add(taam);
				}
			}
			cmt.setTags(taams);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cmt;
	}

	/**
	 * Only avatar and fullname are required for each user. Every other key is optional.
	 */
	public static ArrayList<User> parseChatUserList(JSONObject body) {
		ArrayList<User> list = new ArrayList<User>();
		try {
			JSONObject data = body.getJSONObject("data");
			JSONArray users = data.getJSONArray("users");
			User user;
			int size = users.length();
			for (int i = 0; i < size; i++) {
				user = new User();
				JSONObject obj = users.getJSONObject(i);
				user.avatar = obj.getString("avatar");
				if (obj.has("status")) {
					user.status = obj.getString("status");
				}
				user.displayName = obj.getString("fullname");
				// A missing userId becomes an empty string rather than null.
				if (obj.has("userId")) {
					user.userId = obj.getString("userId");
				} else
					user.userId = "";
				if (obj.has("followedMe")) {
					user.followedMe = obj.getBoolean("followedMe");
				}
				if (obj.has("followed")) {
					user.followed = obj.getBoolean("followed");
				}

				if (obj.has("aliasId")) {
					user.aliasId = obj.getString("aliasId");
				}
				if (obj.has("role")) {
					user.role = obj.getString("role");
				}

				if (obj.has("timestamp")) {
					user.timestamp = obj.getString("timestamp");
				}

				if (obj.has("level")) {
					user.level = obj.getInt("level");
				}

				list.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Parse my sticker
	 * 
	 * @param body
	 * @return
	 */
	public static List<StickerPack> parseMyStickers(JSONObject body) {
		// Each pack must have an emojis array, which may be empty. A pack without one ends parsing
		// there.
		List<StickerPack> list = new ArrayList<StickerPack>();
		try {
			JSONObject rs = body.getJSONObject("data");
			JSONArray sticker = rs.getJSONArray("stickers");
			int size = sticker.length();

			for (int i = 0; i < size; i++) {
				StickerPack sp = new StickerPack();
				JSONObject obj = sticker.getJSONObject(i);
				sp.setTabIcon(obj.getString("icon"));
				sp.setStickerPackId(obj.getString("stickerId"));
				sp.setName(obj.getString("name"));

				JSONArray emojis = obj.getJSONArray("emojis");
				ArrayList<Sticker> stickers;
				int emoSize = emojis.length();
				stickers = new ArrayList<Sticker>();
				for (int j = 0; j < emoSize; j++) {
					JSONObject emoObj = emojis.getJSONObject(j);
					Sticker s = new Sticker();
					s.setStickerId(emoObj.getString("emojiId"));
					s.setStickerUrl(emoObj.getString("url"));
					stickers.add(s);
				}
				sp.setStickerList(stickers);
				list.add(sp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	public static List<PhotoPost.Photo> parseUserPhotos(JSONObject body) {
		List<PhotoPost.Photo> photos = new ArrayList<PhotoPost.Photo>();
		try {
			JSONObject data = body.getJSONObject("data");
			JSONArray arr = data.getJSONArray("photos");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				PhotoPost.Photo p = new PhotoPost.Photo();
				p.photoId = o.getString("photoId");
				// photoUrl is filled from the thumbnail field, not a full-size URL.
				p.photoUrl = o.getString("thumb");
				photos.add(p);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return photos;
	}

	public static List<Buddie> parseClanMembers(JSONObject body) {
		List<Buddie> buddies = new ArrayList<Buddie>();
		try {
			JSONObject rs = body.getJSONObject("data");
			JSONArray buddie_array = rs.getJSONArray("members");
			if (buddie_array.length() > 0) {
				int size = buddie_array.length();
				// This loop walks the array backwards, so members come out in reverse of the
				// server order. Changing the loop direction changes the display order.
				for (int i = size - 1; i >= 0; i--) {
					JSONObject obj = buddie_array.getJSONObject(i);
					Buddie buddie = new Buddie();
					if (obj.has("followed")) {
						buddie.setFollowed(obj.getBoolean("followed"));
					}
					if (obj.has("followedMe")) {
						buddie.setFollowedMe(obj.getBoolean("followedMe"));
					}
					buddie.setAvatar(obj.getString("avatar"));
					buddie.setName(obj.getString("fullname"));
					if (obj.has("aliasId")) {
						buddie.aliasId = obj.getString("aliasId");
					}
					buddie.setUserId(obj.getString("userId"));
					buddie.setTimestamp(obj.getString("timestamp"));
					buddie.setLevel(obj.getInt("level"));
					buddie.role = obj.getString("role");
					// accountType is set to an empty string rather than left null, since member
					// entries carry no account type.
					buddie.accountType = "";

					buddies.add(buddie);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return buddies;
	}

	/**
	 * Parser for a list of buddies
	 * 
	 * @param body
	 * @return
	 */
	public static List<Buddie> parseBuddies(JSONObject body) {
		List<Buddie> buddies = new ArrayList<Buddie>();
		try {
			JSONObject rs = body.getJSONObject("data");
			JSONArray buddie_array = rs.getJSONArray("buddies");
			if (buddie_array.length() > 0) {
				int size = buddie_array.length();
				for (int i = 0; i < size; i++) {
					JSONObject obj = buddie_array.getJSONObject(i);
					Buddie buddie = new Buddie();
					// Every key is required here. A buddy missing any one of them ends the list at
					// that point.
					buddie.setAccountType(obj.getString("accountType"));
					buddie.setRalbetecUserId(obj.getString("ralbetecUserId"));
					buddie.setAvatar(obj.getString("avatar"));
					buddie.setMood(obj.getString("mood"));
					buddie.setName(obj.getString("fullname"));
					buddie.setStatus(obj.getString("status"));
					buddie.setUserId(obj.getString("userId"));

					buddies.add(buddie);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return buddies;
	}

	/**
	 * Search results carry only avatar, fullname and userId, so the other Buddie fields stay
	 * unset.
	 */
	public static List<Buddie> parseSearchBuddies(JSONObject body) {
		List<Buddie> buddies = new ArrayList<Buddie>();
		try {
			JSONObject rs = body.getJSONObject("data");
			JSONArray buddie_array = rs.getJSONArray("results");
			if (buddie_array.length() > 0) {
				int size = buddie_array.length();
				for (int i = 0; i < size; i++) {
					JSONObject obj = buddie_array.getJSONObject(i);
					Buddie buddie = new Buddie();
					buddie.setAvatar(obj.getString("avatar"));
					buddie.setName(obj.getString("fullname"));
					buddie.setUserId(obj.getString("userId"));
					buddies.add(buddie);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return buddies;
	}

	/**
	 * Parse added users
	 * 
	 * @param body
	 * @return
	 */
	public static List<User> parseAddedUser(JSONObject body) {
		List<User> list = new ArrayList<User>();
		try {
			JSONObject data = body.getJSONObject("data");
			JSONArray arr = data.getJSONArray("users");
			int size = arr.length();
			for (int i = 0; i < size; i++) {
				JSONObject obj = arr.getJSONObject(i);
				User user = new User();
				user.userId = obj.getString("userId");
				if (obj.has("aliasId")) {
					user.aliasId = obj.getString("aliasId");
				}
				user.displayName = obj.getString("fullname");

				user.avatar = obj.getString("avatar");

				if (obj.has("timestamp")) {
					user.timestamp = obj.getString("timestamp");
				}
				list.add(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The game and its alias are optional, but "role" is required. A clan without a role ends
	 * parsing and keeps only the clans before it.
	 */
	public static List<Clan> parseGameClansList(JSONObject obj) {
		List<Clan> lstClans = new ArrayList<Clan>();
		try {
			JSONObject data = obj.getJSONObject("data");
			JSONArray clans = data.getJSONArray("clans");
			int length = clans.length();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					JSONObject item = clans.getJSONObject(i);
					Clan cl = new Clan();
					cl.setClanId(item.getString("clanId"));
					cl.setName(item.getString("name"));
					cl.setImage(item.getString("image"));
					cl.setCover(item.getString("cover"));
					if (item.has("desc")) {
						cl.setDesc(item.getString("desc"));
					}
					cl.setVerified(item.getBoolean("verified"));
					cl.setTotalComment(item.getInt("totalComment"));
					cl.setTotalMember(item.getInt("totalMember"));
					cl.setTotalPost(item.getInt("totalPost"));
					cl.setStatus(item.getString("status"));
					if (item.has("game")) {
						JSONObject game = item.getJSONObject("game");
						cl.setGameName(game.getString("name"));
						cl.setGameIcon(game.getString("icon"));
						cl.setGameId(game.getString("gameId"));
						if (game.has("alias")) {
							JSONObject alias = game.getJSONObject("alias");
							Alias al = new Alias();
							if (alias.has("aliasId")) {
								al.setAliasId(alias.getString("aliasId"));
							}
							if (alias.has("avatar")) {
								al.setAvatar(alias.getString("avatar"));
							}
							if (alias.has("fullname")) {
								al.setAliasName(alias.getString("fullname"));
							}
							cl.setAlias(al);
						}
					}
					if (item.has("memberStatus")) {
						cl.setMemberStatus(item
								.getString("memberStatus"));
					}
					
					// This key is required even though memberStatus above is optional.
					cl.setRole(item.getString("role"));
					
					//creator
					if(item.has("creator")){
						JSONObject creator = item.getJSONObject("creator");
						cl.setCreatorId(creator.getString("userId"));
					}
					
					lstClans.add(cl);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lstClans;
	}
	
	/**
	 * The flag is read from the key "sticked". In "by", userId and aliasId are optional, while
	 * fullname and avatar are required.
	 */
	public static List<Tip> parseTips(JSONObject body){
		List<Tip> list=new ArrayList<Tip>();
		try {
			JSONObject data=body.getJSONObject("data");
			JSONArray tips=data.getJSONArray("tips");
			int length=tips.length();
			for(int i=0;i<length;i++){
				JSONObject item=tips.getJSONObject(i);
				Tip tip=new Tip();
				tip.setTipId(item.getString("tipId"));
				tip.setTitle(item.getString("title"));
				tip.setTimestamp(item.getString("timestamp"));
				tip.setSticky(item.getBoolean("sticked"));
				
				JSONObject by=item.getJSONObject("by");
				if(by.has("userId")){
					tip.setByUserId(by.getString("userId"));
				}
				if(by.has("aliasId")){
					tip.setByAliasId(by.getString("aliasId"));
				}
				tip.setByUserName(by.getString("fullname"));
				tip.setByUserAvatar(by.getString("avatar"));
				
				tip.setTotalComments(item.getInt("totalComment"));
				tip.setTotalViews(item.getInt("totalView"));
				list.add(tip);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	//Clans of a user
	public static List<Clan> parseUserClans(JSONObject data){
		List<Clan> list=new ArrayList<Clan>();
		try {
			// This method takes the "data" object itself, not the whole response body.
			JSONArray clans=data.getJSONArray("clans");
			int count=clans.length();
			for(int i=0;i<count;i++){
				JSONObject cla=clans.getJSONObject(i);
				Clan clan=new Clan();
				clan.setCover(cla.getString("cover"));
				clan.setClanId(cla.getString("clanId"));
				clan.setImage(cla.getString("image"));
				clan.setName(cla.getString("name"));
				if(cla.has("desc")){
					clan.setDesc(cla.getString("desc"));
				}
				clan.setVerified(cla.getBoolean("verified"));
				clan.setTotalComment(cla.getInt("totalComment"));
				clan.setTotalMember(cla.getInt("totalMember"));
				clan.setTotalPost(cla.getInt("totalPost"));
				clan.setStatus(cla.getString("status"));
				clan.setMemberStatus(cla.getString("memberStatus"));
				clan.setRole(cla.getString("role"));
				// The clan's "level" is stored as its VIP level.
				clan.setVipLevel(cla.getInt("level"));
				
				// Unlike parseGameClansList, the game object is required here. A clan without one
				// stops the loop.
				JSONObject game=cla.getJSONObject("game");
				clan.setGameId(game.getString("gameId"));
				clan.setGameName(game.getString("name"));
				clan.setGameIcon(game.getString("icon"));
				
				list.add(clan);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return list;
	}

}
