/*
 * Converts server JSON responses into the app's model objects: chat messages, feed posts of
 * several kinds, aliases, MQTT subscription settings, chat topics, login sessions, games, users,
 * clans, comments, stickers, tips, notifications and search results. Each public static method
 * reads a fixed key layout, usually under a top-level "data" object, and fills a new model through
 * setters or public fields; the methods share no state and can be called in any order. Required
 * keys are read with getX calls, which throw JSONException when a key is absent, and optional keys
 * are guarded with has(). Each method catches JSONException, prints it and returns whatever it had
 * built so far: a shorter list, a partly filled object, or null. The post parsers dispatch on a
 * "type" string to a Post subclass, then repeat the same blocks for the target wall, the author,
 * tagged users, tags, place and links.
 */
package com.ralbetec.onclan.commons;

import android.text.TextUtils;
import android.util.Log;
import com.ralbetec.onclan.dao.SearchHistory;
import com.ralbetec.onclan.dao.Sticker;
import com.ralbetec.onclan.dao.StickerPack;
import com.ralbetec.onclan.dao.TopicEntity;
import com.ralbetec.onclan.model.ActionMessage;
import com.ralbetec.onclan.model.AlbumPost;
import com.ralbetec.onclan.model.Alias;
import com.ralbetec.onclan.model.Clan;
import com.ralbetec.onclan.model.ClanPost;
import com.ralbetec.onclan.model.ClanRequest;
import com.ralbetec.onclan.model.Comment;
import com.ralbetec.onclan.model.FollowPost;
import com.ralbetec.onclan.model.Game;
import com.ralbetec.onclan.model.ImageMessage;
import com.ralbetec.onclan.model.LinkPost;
import com.ralbetec.onclan.model.Message;
import com.ralbetec.onclan.model.NewsFeed;
import com.ralbetec.onclan.model.Notification;
import com.ralbetec.onclan.model.NotificationSettings;
import com.ralbetec.onclan.model.OnClanSession;
import com.ralbetec.onclan.model.PhotoFull;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.model.Post;
import com.ralbetec.onclan.model.SharedPost;
import com.ralbetec.onclan.model.ShopItem;
import com.ralbetec.onclan.model.StickerMessage;
import com.ralbetec.onclan.model.Subscription;
import com.ralbetec.onclan.model.TagAndMention;
import com.ralbetec.onclan.model.TextMessage;
import com.ralbetec.onclan.model.TextPost;
import com.ralbetec.onclan.model.Tip;
import com.ralbetec.onclan.model.TipPost;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.model.VideoPost;
import com.ralbetec.onclan.model.VoiceMessage;
import com.ralbetec.onclan.mqtt.model.Buddie;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, and every method is static and reads only its argument. A result therefore
 * depends only on the JSON passed in, plus the device clock in parseNewChat; the Log calls are the
 * only other side effect.
 */
public class JsonUtil {

    /**
     * Builds TextMessage, ActionMessage, StickerMessage, ImageMessage or VoiceMessage objects from
     * data.messages. The try block wraps the whole loop, so the first entry that lacks a required
     * key ends the parse, and the list holds only the messages converted before it. A response
     * without "data" gives an empty list.
     */
    public static List<Message> parseMessages(JSONObject rootResult) {
        List<Message> listMessage = new ArrayList<Message>();
        try {
            JSONObject data = rootResult.getJSONObject("data");
            // A "data" object with no "messages" key is not an error; the method simply returns
            // the empty list.
            if (data.has("messages")) {

                JSONArray messages = data.getJSONArray("messages");
                int length = messages.length();

                // With an empty array the loop and its sender bookkeeping are skipped, and the
                // result is the empty list.
                if (length != 0) {

                    // These two ids live outside the loop and are cleared at the end of each pass.
                    // For any one message only one of them is set: a sender object carrying
                    // "aliasId" never has its "userId" read, so alias messages reach the model
                    // with a null fromUserId.
                    String fromUserId = null;
                    String fromAliasId = null;
                    // messages arrive newest first; walk them from the oldest
                    for (int i = length - 1; i >= 0; i--) {
                        // Because the index counts down, the output order is the reverse of the
                        // array order. For example, an array [m0, m1, m2] becomes the list [m2,
                        // m1, m0].
                        JSONObject message = messages.getJSONObject(i);
                        // "from" and "type" are read before the type is known, so even an entry of
                        // a type the method ignores must carry both. If either is missing, the
                        // exception stops the whole parse.
                        JSONObject from = message.getJSONObject("from");
                        String type = message.getString("type");
                        if (from.has("aliasId")) {
                            fromAliasId = from.getString("aliasId");
                        } else {
                            fromUserId = from.getString("userId");
                        }

                        // The dispatch is an exact, case-sensitive comparison. Any type other than
                        // "text", the three action kinds, "sticky", "image" or "voice" adds
                        // nothing to the list, although its sender fields have already been read.
                        if (TextUtils.equals(type, "text")) {
                            // parse text message
                            TextMessage textMessage = new TextMessage();
                            textMessage.setText(message.getString("text"));
                            // A colour that contains "#" is thrown away and replaced by "000000";
                            // only a bare value such as "ff0000" is kept. As a result, a stored
                            // text colour never carries a leading hash.
                            if (message.has("textColor")) {
                                if (message.getString("textColor").contains("#")) {
                                    textMessage.setTextColor("000000");
                                } else {
                                    textMessage.setTextColor(message.getString("textColor"));
                                }
                            } else {
                                // A missing textColor gets the same "000000" default that a
                                // hash-prefixed value gets.
                                textMessage.setTextColor("000000");
                            }

                            textMessage.setTimestamp(message.getString("timestamp"));
                            textMessage.setMessageId(message.getString("messageId"));
                            // Text messages require an avatar on the sender. Without one the parse
                            // aborts; only image messages fall back to an empty avatar.
                            textMessage.setFromUserAvatar(from.getString("avatar"));
                            textMessage.setFromUserId(fromUserId);
                            textMessage.setFromAliasId(fromAliasId);
                            textMessage.setFromUserName(from.getString("fullname"));
                            textMessage.setType(type);
                            // Every parsed message, whatever its type, starts with status 0.
                            textMessage.setStatus(0);

                            listMessage.add(textMessage);
                        } else if (TextUtils.equals(type, "add_user") || TextUtils
                                .equals(type, "kick_user") || TextUtils.equals(type, "left")) {
                            // parse action message
                            ActionMessage actionMessage = new ActionMessage();
                            // The three action kinds share one model. The stored type string is
                            // the only field that tells "add_user", "kick_user" and "left" apart.
                            // Action messages carry no sender avatar.
                            actionMessage.setText(message.getString("text"));
                            actionMessage.setType(type);
                            // For action messages, timestamp and messageId are optional and keep
                            // the model's defaults when missing. Every other message type requires
                            // both.
                            if (message.has("timestamp")) {
                                actionMessage.setTimestamp(message.getString("timestamp"));
                            }
                            if (message.has("messageId")) {
                                actionMessage.setMessageId(message.getString("messageId"));
                            }

                            actionMessage.setFromUserId(fromUserId);
                            actionMessage.setFromAliasId(fromAliasId);
                            actionMessage.setFromUserName(from.getString("fullname"));
                            actionMessage.setStatus(0);
                            listMessage.add(actionMessage);
                        } else if (TextUtils.equals(type, "sticky")) {
                            // parse sticker message
                            String emojiId = message.getString("emojiId");
                            // The sticker id goes into the constructor instead of a setter. Its
                            // wire type is "sticky", and that is the type string stored on the
                            // message.
                            StickerMessage stickerMessage = new StickerMessage(emojiId);
                            stickerMessage.setType(type);
                            stickerMessage.setTimestamp(message.getString("timestamp"));
                            stickerMessage.setMessageId(message.getString("messageId"));
                            stickerMessage.setFromUserAvatar(from.getString("avatar"));
                            stickerMessage.setFromUserId(fromUserId);
                            stickerMessage.setFromAliasId(fromAliasId);
                            stickerMessage.setFromUserName(from.getString("fullname"));
                            stickerMessage.setStatus(0);
                            listMessage.add(stickerMessage);
                        } else if (TextUtils.equals(type, "image")) {
                            // parse image message
                            ImageMessage imageMessage = new ImageMessage();
                            // attachmentId, height and width are optional for images, while thumb
                            // and url are required. Height and width are read as ints, so a
                            // non-numeric value throws and ends the parse.
                            if (message.has("attachmentId")) {
                                imageMessage.setAttachmentId(message.getString("attachmentId"));
                            }
                            if (message.has("height")) {
                                imageMessage.setHeight(message.getInt("height"));
                            }
                            if (message.has("width")) {
                                imageMessage.setWidth(message.getInt("width"));
                            }
                            imageMessage.setThumb(message.getString("thumb"));
                            imageMessage.setUrl(message.getString("url"));
                            imageMessage.setType(type);
                            imageMessage.setMessageId(message.getString("messageId"));
                            imageMessage.setTimestamp(message.getString("timestamp"));
                            // This is the only branch that tolerates a sender without an avatar;
                            // it stores an empty string instead.
                            if (from.has("avatar")) {
                                imageMessage.setFromUserAvatar(from.getString("avatar"));
                            } else {
                                imageMessage.setFromUserAvatar("");
                            }
                            imageMessage.setFromUserId(fromUserId);
                            imageMessage.setFromAliasId(fromAliasId);
                            imageMessage.setFromUserName(from.getString("fullname"));
                            imageMessage.setStatus(0);
                            listMessage.add(imageMessage);
                        } else if (TextUtils.equals(type, "voice")) {
                            // parse voice message
                            VoiceMessage voiceMessage = new VoiceMessage();
                            // Voice messages require attachmentId, url and a numeric "length",
                            // which is read as a long.
                            voiceMessage.setAttachmentId(message.getString("attachmentId"));
                            voiceMessage.setUrl(message.getString("url"));
                            voiceMessage.setType(type);
                            voiceMessage.setMessageId(message.getString("messageId"));
                            voiceMessage.setTimestamp(message.getString("timestamp"));
                            voiceMessage.setFromUserAvatar(from.getString("avatar"));
                            voiceMessage.setFromUserId(fromUserId);
                            voiceMessage.setFromAliasId(fromAliasId);
                            voiceMessage.setFromUserName(from.getString("fullname"));
                            voiceMessage.setLength(message.getLong("length"));
                            voiceMessage.setStatus(0);
                            listMessage.add(voiceMessage);
                        }
                        // Clearing both ids stops an aliasId set for one message from carrying
                        // over to the next message, whose sender may have only a userId.
                        fromUserId = fromAliasId = null;
                    }
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught here. Any other runtime exception thrown while parsing
            // propagates to the caller.
            e.printStackTrace();

        }

        return listMessage;
    }



	/**
	 * Builds the post model matching the "type" of the "data" object.
	 * Returns null if the JSON cannot be parsed.
	 */
	public static Post parsePostInfo(JSONObject jsonObj) {
		// The whole input object is serialised and logged at info level on every call, before any
		// key is checked.
		Log.i("postJson", jsonObj.toString());
		// post is assigned only as the last statement of each branch. A failure part-way through a
		// branch therefore leaves it null, instead of returning a half-filled subclass.
		Post post = null;

		try {
			JSONObject dataObj = jsonObj.getJSONObject("data");
			// For photo, avatar and cover posts this list is always replaced by a new one inside
			// the branch before it is stored on the post.
			List<PhotoPost.Photo> photoList = new ArrayList<PhotoPost.Photo>();

			// "type" is required. A data object without it goes straight to the catch block and
			// the method returns null.
			String type = dataObj.getString("type");

			Log.i("typeNotification", type);

			// Each branch builds its own subclass and reads its own set of keys. The blocks for
			// "to", "by", "with", "tags" and "place" are copies that differ in small details noted
			// below.
			if (TextUtils.equals(type, "status")) {

				TextPost textPost = new TextPost();

				textPost.type = "status";

				// The "shared" flag and the counters and permission flags below are required. A
				// status post missing any of them yields null.
				textPost.isShared = dataObj.getBoolean("shared");
				// "to" is optional. When it is absent, toWallType, toWallId, toWallName and
				// aliasIdInTo all keep their defaults.
				if (dataObj.has("to")) {
					JSONObject to = dataObj.getJSONObject("to");
					textPost.toWallType = to.getString("wall");

					// A missing aliasId in "to" becomes an empty string rather than staying unset.
					if (to.has("aliasId")) {
						textPost.aliasIdInTo = to.getString("aliasId");
					} else {
						textPost.aliasIdInTo = "";
					}

					// In this branch only "userwall" (fullname and userId) and "gamewall" (gameId
					// and name) fill the id and name. Any other wall value, such as "clanwall",
					// keeps only toWallType.
					if (TextUtils
							.equals(textPost.toWallType, "userwall")) {
						textPost.toWallName = to.getString("fullname");
						textPost.toWallId = to.getString("userId");
					} else if (TextUtils.equals(textPost.toWallType,
							"gamewall")) {
						textPost.toWallId = to.getString("gameId");
						textPost.toWallName = to.getString("name");

					}
				}
				// totalShare is stored in totalShared, and totalComment and totalLike in
				// totalComments and totalLikes. All are read with getInt, so each must be present
				// and numeric.
				textPost.totalShared = dataObj.getInt("totalShare");
				textPost.canComment = dataObj.getBoolean("canComment");
				textPost.canDelete = dataObj.getBoolean("canDelete");
				textPost.canShare = dataObj.getBoolean("canShare");
				textPost.totalComments = dataObj.getInt("totalComment");
				textPost.isLiked = dataObj.getBoolean("liked");
				textPost.totalLikes = dataObj.getInt("totalLike");
				textPost.privacy = dataObj.getString("privacy");
				textPost.timestamp = dataObj.getString("timestamp");

				JSONObject by = dataObj.getJSONObject("by");

				// "client" is optional and only sets fromClient.
				if (by.has("client"))
					textPost.fromClient = by.getString("client");

				// When "by" states a type, "people" reads avatar, fullname, userId and an optional
				// aliasId. Any other type is treated as a non-person author whose icon, name and
				// gameId fill the same byUser* fields. For example, by
				// {"type":"game","gameId":"g1","name":"X","icon":"i"} gives byUserId "g1".
				if (by.has("type")) {
					textPost.byType = by.getString("type");
					if (by.getString("type").equals("people")) {
						textPost.byUserAvatar = by.getString("avatar");
						textPost.byUserName = by.getString("fullname");
						textPost.byUserId = by.getString("userId");
						if (by.has("aliasId"))
							textPost.byAliasId = by.getString("aliasId");

					} else {
						textPost.byUserAvatar = by.getString("icon");
						textPost.byUserName = by.getString("name");
						textPost.byUserId = by.getString("gameId");
					}
				} else {
					// An author with no "type" key is taken to be a person, and byType is set to
					// "people" explicitly.
					textPost.byType = "people";
					textPost.byUserAvatar = by.getString("avatar");
					textPost.byUserName = by.getString("fullname");
					textPost.byUserId = by.getString("userId");
					if (by.has("aliasId"))
						textPost.byAliasId = by.getString("aliasId");
				}

				// postId is required for every post type that this method handles.
				textPost.postId = dataObj.getString("postId");

				JSONObject content = dataObj.getJSONObject("content");
				// A status post must have content.text; a missing text aborts and the method
				// returns null. Album and tip branches treat text as optional.
				textPost.text = content.getString("text");

				// Tagged companions: each entry requires userId, fullname and avatar. This branch
				// does not read an aliasId for them.
				if (content.has("with")) {
					ArrayList<Post.WithObj> withList = new ArrayList<Post.WithObj>();
					JSONArray withArr = content.getJSONArray("with");
					int withCount = withArr.length();
					for (int i = 0; i < withCount; i++) {
						Post.WithObj withObj = new Post.WithObj();
						JSONObject withItem = withArr.getJSONObject(i);
						withObj.userId = withItem.getString("userId");
						withObj.userName = withItem.getString("fullname");
						withObj.avatar = withItem.getString("avatar");

						withList.add(withObj);
					}

					textPost.withList = withList;
				}

				// Each tag requires type, offset and length, the last two as ints. In this branch
				// userId is copied whenever it is present, whatever the tag type, and hashtag text
				// is never read.
				if (content.has("tags")) {
					ArrayList<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
					JSONArray tagArr = content.getJSONArray("tags");
					int tagCount = tagArr.length();

					for (int i = 0; i < tagCount; i++) {
						JSONObject tagObj = tagArr.getJSONObject(i);
						TagAndMention tag = new TagAndMention();
						tag.tagType = tagObj.getString("type");
						tag.tagOffset = tagObj.getInt("offset");
						tag.tagLength = tagObj.getInt("length");

						if (tagObj.has("userId"))
							tag.taggedUserId = tagObj.getString("userId");

						mentionedList.add(tag);
					}

					textPost.mentionedList = mentionedList;
				}

				// "place" is optional, but once it is present lat and long must be numbers and
				// text must exist. A place without a text aborts the whole post.
				if (content.has("place")) {
					JSONObject place = content.getJSONObject("place");
					textPost.latitude = place.getDouble("lat");
					textPost.longitude = place.getDouble("long");
					textPost.place = place.getString("text");
				}

				post = textPost;

			} else if (TextUtils.equals(type, "photo") || TextUtils.equals(type, "avatar") || TextUtils.equals(type, "cover")) {

				// Photo, avatar and cover posts share one model; the type string it keeps decides
				// below where the images come from.
				PhotoPost photoPost = new PhotoPost();

				photoPost.type = type;

				photoPost.isShared = dataObj.getBoolean("shared");
				if (dataObj.has("to")) {
					JSONObject to = dataObj.getJSONObject("to");
					photoPost.toWallType = to.getString("wall");

					if (to.has("aliasId")) {
						photoPost.aliasIdInTo = to.getString("aliasId");
					} else {
						photoPost.aliasIdInTo = "";
					}

					// The wall rules match the status branch: only userwall and gamewall fill the
					// target id and name.
					if (TextUtils.equals(photoPost.toWallType, "userwall")) {
						photoPost.toWallName = to.getString("fullname");
						photoPost.toWallId = to.getString("userId");
					} else if (TextUtils.equals(photoPost.toWallType, "gamewall")) {
						photoPost.toWallId = to.getString("gameId");
						photoPost.toWallName = to.getString("name");

					}
				}
				photoPost.totalShared = dataObj.getInt("totalShare");
				photoPost.canComment = dataObj.getBoolean("canComment");
				photoPost.canDelete = dataObj.getBoolean("canDelete");
				photoPost.canShare = dataObj.getBoolean("canShare");
				photoPost.totalComments = dataObj.getInt("totalComment");
				photoPost.isLiked = dataObj.getBoolean("liked");
				photoPost.totalLikes = dataObj.getInt("totalLike");
				photoPost.privacy = dataObj.getString("privacy");
				photoPost.timestamp = dataObj.getString("timestamp");

				JSONObject by = dataObj.getJSONObject("by");

				// The author block is the same as for status posts; non-person authors put their
				// gameId in byUserId.
				if (by.has("client"))
					photoPost.fromClient = by.getString("client");

				if (by.has("type")) {
					photoPost.byType = by.getString("type");
					if (by.getString("type").equals("people")) {
						photoPost.byUserAvatar = by.getString("avatar");
						photoPost.byUserName = by.getString("fullname");
						photoPost.byUserId = by.getString("userId");
						if (by.has("aliasId"))
							photoPost.byAliasId = by.getString("aliasId");

					} else {
						photoPost.byUserAvatar = by.getString("icon");
						photoPost.byUserName = by.getString("name");
						photoPost.byUserId = by.getString("gameId");
					}
				} else {
					photoPost.byType = "people";
					photoPost.byUserAvatar = by.getString("avatar");
					photoPost.byUserName = by.getString("fullname");
					photoPost.byUserId = by.getString("userId");
					if (by.has("aliasId"))
						photoPost.byAliasId = by.getString("aliasId");
				}

				photoPost.postId = dataObj.getString("postId");

				JSONObject content = dataObj.getJSONObject("content");
				// In this branch text is required even for avatar and cover posts; parseWallPosts
				// and parseStreamPosts default it to "".
				photoPost.text = content.getString("text");

				if (content.has("with")) {
					ArrayList<Post.WithObj> withList = new ArrayList<Post.WithObj>();
					JSONArray withArr = content.getJSONArray("with");
					int withCount = withArr.length();
					for (int i = 0; i < withCount; i++) {
						Post.WithObj withObj = new Post.WithObj();
						JSONObject withItem = withArr.getJSONObject(i);
						withObj.userId = withItem.getString("userId");
						withObj.userName = withItem.getString("fullname");
						withObj.avatar = withItem.getString("avatar");

						withList.add(withObj);
					}

					photoPost.withList = withList;
				}

				if (content.has("tags")) {
					ArrayList<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
					JSONArray tagArr = content.getJSONArray("tags");
					int tagCount = tagArr.length();

					for (int i = 0; i < tagCount; i++) {
						JSONObject tagObj = tagArr.getJSONObject(i);
						TagAndMention tag = new TagAndMention();
						tag.tagType = tagObj.getString("type");
						tag.tagOffset = tagObj.getInt("offset");
						tag.tagLength = tagObj.getInt("length");

						if (tagObj.has("userId"))
							tag.taggedUserId = tagObj.getString("userId");

						mentionedList.add(tag);
					}

					photoPost.mentionedList = mentionedList;
				}

				if (content.has("place")) {
					JSONObject place = content.getJSONObject("place");
					photoPost.latitude = place.getDouble("lat");
					photoPost.longitude = place.getDouble("long");
					photoPost.place = place.getString("text");
				}

				// Links are optional for photo-type posts. When present, every entry needs the
				// link string plus int offset and length.
				if (content.has("links")) {
					JSONArray linkArr = content.getJSONArray("links");
					int linkCount = linkArr.length();
					List<LinkPost.Link> linkList = new ArrayList<LinkPost.Link>();
					for (int i = 0; i < linkCount; i++) {
						JSONObject linkObj = linkArr.getJSONObject(i);
						LinkPost.Link link = new LinkPost.Link();
						link.link = linkObj.getString("link");
						link.offset = linkObj.getInt("offset");
						link.length = linkObj.getInt("length");

						linkList.add(link);
					}
					photoPost.links = linkList;
				}

				JSONArray photosArr;
				JSONObject photoObj;
				int totalPhotos;
				// The image source depends on the type. "photo" reads the "photos" array. "avatar"
				// and "cover" read a single object under a key of the same name and wrap it in a
				// one-element list. For example, type "cover" with content.cover
				// {"photoId":"p9","url":"u"} gives photos [p9].
				if (TextUtils.equals(photoPost.type, "photo")) {

					// A "photo" post must have a photos array. Each element needs photoId and url,
					// and url is stored as photoUrl.
					photosArr = content.getJSONArray("photos");
					totalPhotos = photosArr.length();
					photoList = new ArrayList<PhotoPost.Photo>();

					for (int j = 0; j < totalPhotos; j++) {
						JSONObject photoItem = photosArr.getJSONObject(j);
						PhotoPost.Photo photo = new PhotoPost.Photo();
						photo.photoId = photoItem.getString("photoId");
						photo.photoUrl = photoItem.getString("url");

						photoList.add(photo);
					}

				} else if (TextUtils.equals(photoPost.type, "avatar")) {

					photoObj = content.getJSONObject("avatar");
					photoList = new ArrayList<PhotoPost.Photo>();
					PhotoPost.Photo photo = new PhotoPost.Photo();
					photo.photoId = photoObj.getString("photoId");
					photo.photoUrl = photoObj.getString("url");
					photoList.add(photo);

				} else if (TextUtils.equals(photoPost.type, "cover")) {
					photoObj = content.getJSONObject("cover");
					photoList = new ArrayList<PhotoPost.Photo>();
					PhotoPost.Photo photo = new PhotoPost.Photo();
					photo.photoId = photoObj.getString("photoId");
					photo.photoUrl = photoObj.getString("url");
					photoList.add(photo);
				}

				photoPost.photos = photoList;
				post = photoPost;
			} else if (TextUtils.equals(type, "album")) {

				// Albums use their own AlbumPost model and AlbumPost.Photo element type, distinct
				// from PhotoPost.Photo.
				AlbumPost albumPost = new AlbumPost();

				albumPost.type = type;

				albumPost.isShared = dataObj.getBoolean("shared");
				if (dataObj.has("to")) {
					JSONObject to = dataObj.getJSONObject("to");
					albumPost.toWallType = to.getString("wall");

					if (to.has("aliasId")) {
						albumPost.aliasIdInTo = to.getString("aliasId");
					} else {
						albumPost.aliasIdInTo = "";
					}

					// Unlike the other branches here, albums also accept a "clanwall" target,
					// taking its id from clanId and its name from name.
					if (TextUtils.equals(albumPost.toWallType,
							"userwall")) {
						albumPost.toWallName = to.getString("fullname");
						albumPost.toWallId = to.getString("userId");
					} else if (TextUtils.equals(albumPost.toWallType,
							"gamewall")) {
						albumPost.toWallId = to.getString("gameId");
						albumPost.toWallName = to.getString("name");

					} else if (TextUtils.equals(albumPost.toWallType,
							"clanwall")) {
						albumPost.toWallId = to.getString("clanId");
						albumPost.toWallName = to.getString("name");

					}
				}
				albumPost.totalShared = dataObj.getInt("totalShare");
				albumPost.canComment = dataObj.getBoolean("canComment");
				albumPost.canDelete = dataObj.getBoolean("canDelete");
				albumPost.canShare = dataObj.getBoolean("canShare");
				albumPost.totalComments = dataObj.getInt("totalComment");
				albumPost.isLiked = dataObj.getBoolean("liked");
				albumPost.totalLikes = dataObj.getInt("totalLike");
				albumPost.privacy = dataObj.getString("privacy");
				albumPost.timestamp = dataObj.getString("timestamp");

				JSONObject by = dataObj.getJSONObject("by");

				if (by.has("client"))
					albumPost.fromClient = by.getString("client");

				if (by.has("type")) {
					albumPost.byType = by.getString("type");
					if (by.getString("type").equals("people")) {
						albumPost.byUserAvatar = by.getString("avatar");
						albumPost.byUserName = by.getString("fullname");
						albumPost.byUserId = by.getString("userId");
						if (by.has("aliasId"))
							albumPost.byAliasId = by.getString("aliasId");

					} else {
						albumPost.byUserAvatar = by.getString("icon");
						albumPost.byUserName = by.getString("name");
						albumPost.byUserId = by.getString("gameId");
					}
				} else {
					albumPost.byType = "people";
					albumPost.byUserAvatar = by.getString("avatar");
					albumPost.byUserName = by.getString("fullname");
					albumPost.byUserId = by.getString("userId");
					if (by.has("aliasId"))
						albumPost.byAliasId = by.getString("aliasId");
				}

				albumPost.postId = dataObj.getString("postId");

				JSONObject content = dataObj.getJSONObject("content");

				// An album without caption text gets an empty string instead of failing.
				if (content.has("text")) {
					albumPost.text = content.getString("text");
				} else {
					albumPost.text = "";
				}

				if (content.has("with")) {
					ArrayList<Post.WithObj> withList = new ArrayList<Post.WithObj>();
					JSONArray withArr = content.getJSONArray("with");
					int withCount = withArr.length();
					for (int i = 0; i < withCount; i++) {
						Post.WithObj withObj = new Post.WithObj();
						JSONObject withItem = withArr.getJSONObject(i);
						withObj.userId = withItem.getString("userId");
						withObj.userName = withItem.getString("fullname");
						withObj.avatar = withItem.getString("avatar");
						// Album companions may carry an aliasId, which is copied when present.
						if (withItem.has("aliasId"))
							withObj.aliasId = withItem.getString("aliasId");
						withList.add(withObj);
					}

					albumPost.withList = withList;
				}

				if (content.has("tags")) {
					ArrayList<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
					JSONArray tagArr = content.getJSONArray("tags");
					int tagCount = tagArr.length();

					for (int i = 0; i < tagCount; i++) {
						JSONObject tagObj = tagArr.getJSONObject(i);
						TagAndMention tag = new TagAndMention();
						tag.tagType = tagObj.getString("type");
						tag.tagOffset = tagObj.getInt("offset");
						tag.tagLength = tagObj.getInt("length");

						// Album tags are resolved by type, ignoring case: "hashtag" reads the
						// hashtag text into tagText and "peopletag" reads userId. Any other type
						// keeps only its offset and length. The other branches of this method copy
						// userId regardless of type.
						if (tag.tagType.equalsIgnoreCase("hashtag")) {
							tag.tagText = tagObj.getString("hashtag");
						} else if (tag.tagType.equalsIgnoreCase("peopletag")) {
							tag.taggedUserId = tagObj.getString("userId");
						}

						mentionedList.add(tag);
					}

					albumPost.mentionedList = mentionedList;
				}

				if (content.has("place")) {
					JSONObject place = content.getJSONObject("place");
					albumPost.latitude = place.getDouble("lat");
					albumPost.longitude = place.getDouble("long");
					albumPost.place = place.getString("text");
				}

				if (content.has("links")) {
					JSONArray linkArr = content.getJSONArray("links");
					int linkCount = linkArr.length();
					List<LinkPost.Link> linkList = new ArrayList<LinkPost.Link>();
					for (int i = 0; i < linkCount; i++) {
						JSONObject linkObj = linkArr.getJSONObject(i);
						LinkPost.Link link = new LinkPost.Link();
						link.link = linkObj.getString("link");
						link.offset = linkObj.getInt("offset");
						link.length = linkObj.getInt("length");

						linkList.add(link);
					}
					albumPost.links = linkList;
				}

				// The photos array is required for albums, but it may be empty; an empty array
				// gives an album with an empty photo list.
				JSONArray photosArr = content.getJSONArray("photos");
				int totalPhotos = photosArr.length();
				ArrayList<AlbumPost.Photo> photoListAlbum = new ArrayList<AlbumPost.Photo>();

				for (int j = 0; j < totalPhotos; j++) {
					JSONObject photoItem = photosArr.getJSONObject(j);
					AlbumPost.Photo photo = new AlbumPost.Photo();
					photo.photoId = photoItem.getString("photoId");
					photo.photoUrl = photoItem.getString("url");

					photoListAlbum.add(photo);
				}

				albumPost.photos = photoListAlbum;

				post = albumPost;
			} else if (TextUtils.equals(type, "link")) {
				// Link posts read the same envelope as status posts, and additionally a required
				// links array and a linkdata preview object.
				LinkPost linkPost = new LinkPost();

				linkPost.type = "link";

				linkPost.isShared = dataObj.getBoolean("shared");
				if (dataObj.has("to")) {
					JSONObject to = dataObj.getJSONObject("to");
					linkPost.toWallType = to.getString("wall");

					if (to.has("aliasId")) {
						linkPost.aliasIdInTo = to.getString("aliasId");
					} else {
						linkPost.aliasIdInTo = "";
					}

					if (TextUtils
							.equals(linkPost.toWallType, "userwall")) {
						linkPost.toWallName = to.getString("fullname");
						linkPost.toWallId = to.getString("userId");
					} else if (TextUtils.equals(linkPost.toWallType,
							"gamewall")) {
						linkPost.toWallId = to.getString("gameId");
						linkPost.toWallName = to.getString("name");

					}
				}
				linkPost.totalShared = dataObj.getInt("totalShare");
				linkPost.canComment = dataObj.getBoolean("canComment");
				linkPost.canDelete = dataObj.getBoolean("canDelete");
				linkPost.canShare = dataObj.getBoolean("canShare");
				linkPost.totalComments = dataObj.getInt("totalComment");
				linkPost.isLiked = dataObj.getBoolean("liked");
				linkPost.totalLikes = dataObj.getInt("totalLike");
				linkPost.privacy = dataObj.getString("privacy");
				linkPost.timestamp = dataObj.getString("timestamp");

				JSONObject by = dataObj.getJSONObject("by");
				if (by.has("client"))
					linkPost.fromClient = by.getString("client");

				if (by.has("type")) {
					linkPost.byType = by.getString("type");
					if (by.getString("type").equals("people")) {
						linkPost.byUserAvatar = by.getString("avatar");
						linkPost.byUserName = by.getString("fullname");
						linkPost.byUserId = by.getString("userId");
						if (by.has("aliasId"))
							linkPost.byAliasId = by.getString("aliasId");

					} else {
						linkPost.byUserAvatar = by.getString("icon");
						linkPost.byUserName = by.getString("name");
						linkPost.byUserId = by.getString("gameId");
					}
				} else {
					linkPost.byType = "people";
					linkPost.byUserAvatar = by.getString("avatar");
					linkPost.byUserName = by.getString("fullname");
					linkPost.byUserId = by.getString("userId");
					if (by.has("aliasId"))
						linkPost.byAliasId = by.getString("aliasId");
				}

				linkPost.postId = dataObj.getString("postId");

				JSONObject content = dataObj.getJSONObject("content");
				linkPost.text = content.getString("text");

				if (content.has("with")) {
					ArrayList<Post.WithObj> withList = new ArrayList<Post.WithObj>();
					JSONArray withArr = content.getJSONArray("with");
					int withCount = withArr.length();
					for (int i = 0; i < withCount; i++) {
						Post.WithObj withObj = new Post.WithObj();
						JSONObject withItem = withArr.getJSONObject(i);
						withObj.userId = withItem.getString("userId");
						withObj.userName = withItem.getString("fullname");
						withObj.avatar = withItem.getString("avatar");

						withList.add(withObj);
					}

					linkPost.withList = withList;
				}

				if (content.has("tags")) {
					ArrayList<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
					JSONArray tagArr = content.getJSONArray("tags");
					int tagCount = tagArr.length();

					for (int i = 0; i < tagCount; i++) {
						JSONObject tagObj = tagArr.getJSONObject(i);
						TagAndMention tag = new TagAndMention();
						tag.tagType = tagObj.getString("type");
						tag.tagOffset = tagObj.getInt("offset");
						tag.tagLength = tagObj.getInt("length");

						if (tagObj.has("userId"))
							tag.taggedUserId = tagObj.getString("userId");

						mentionedList.add(tag);
					}

					linkPost.mentionedList = mentionedList;
				}

				if (content.has("place")) {
					JSONObject place = content.getJSONObject("place");
					linkPost.latitude = place.getDouble("lat");
					linkPost.longitude = place.getDouble("long");
					linkPost.place = place.getString("text");
				}

				// Unlike photo and album posts, a link post must have a "links" array; without it
				// the result is null.
				JSONArray linkArr = content.getJSONArray("links");
				int linkCount = linkArr.length();
				List<LinkPost.Link> linkList = new ArrayList<LinkPost.Link>();
				for (int i = 0; i < linkCount; i++) {
					JSONObject linkObj = linkArr.getJSONObject(i);
					LinkPost.Link link = new LinkPost.Link();
					link.link = linkObj.getString("link");
					link.offset = linkObj.getInt("offset");
					link.length = linkObj.getInt("length");

					linkList.add(link);
				}

				// linkdata must provide title, desc, thumb and type. Its type lands in linkType,
				// separate from the post's own type "link".
				JSONObject linkData = content.getJSONObject("linkdata");
				linkPost.title = linkData.getString("title");
				linkPost.desc = linkData.getString("desc");
				linkPost.thumb = linkData.getString("thumb");
				linkPost.linkType = linkData.getString("type");

				linkPost.links = linkList;

				post = linkPost;
			} else if (TextUtils.equals(type, "create_clan")) {
				// Clan-creation posts read the "to" block as status posts do, but the author block
				// below differs.
				ClanPost clanPost = new ClanPost();

				clanPost.type = "create_clan";
				clanPost.isShared = dataObj.getBoolean("shared");

				if (dataObj.has("to")) {
					JSONObject to = dataObj.getJSONObject("to");
					clanPost.toWallType = to.getString("wall");

					if (to.has("aliasId")) {
						clanPost.aliasIdInTo = to.getString("aliasId");
					} else {
						clanPost.aliasIdInTo = "";
					}

					if (TextUtils
							.equals(clanPost.toWallType, "userwall")) {
						clanPost.toWallName = to.getString("fullname");
						clanPost.toWallId = to.getString("userId");
					} else if (TextUtils.equals(clanPost.toWallType,
							"gamewall")) {
						clanPost.toWallId = to.getString("gameId");
						clanPost.toWallName = to.getString("name");

					}
				}
				clanPost.totalShared = dataObj.getInt("totalShare");
				clanPost.canComment = dataObj.getBoolean("canComment");
				clanPost.canDelete = dataObj.getBoolean("canDelete");
				clanPost.canShare = dataObj.getBoolean("canShare");
				clanPost.totalComments = dataObj.getInt("totalComment");
				clanPost.isLiked = dataObj.getBoolean("liked");
				clanPost.totalLikes = dataObj.getInt("totalLike");
				clanPost.privacy = dataObj.getString("privacy");
				clanPost.timestamp = dataObj.getString("timestamp");

				// The author block here does not look at "type" or "client", so byType and
				// fromClient stay unset. avatar, fullname and userId are required.
				JSONObject by = dataObj.getJSONObject("by");
				clanPost.byUserAvatar = by.getString("avatar");
				clanPost.byUserName = by.getString("fullname");
				clanPost.byUserId = by.getString("userId");

				if (by.has("aliasId")) {
					clanPost.byAliasId = by.getString("aliasId");
				}

				clanPost.postId = dataObj.getString("postId");

				JSONObject content = dataObj.getJSONObject("content");
				clanPost.text = content.getString("text");

				// content.clan is required with nine fields. "image" is stored as clanIcon, "name"
				// as clanName, and totalMember must be an int.
				JSONObject clanInfo = content.getJSONObject("clan");
				clanPost.clanCover = clanInfo.getString("cover");
				clanPost.clanIcon = clanInfo.getString("image");
				clanPost.memberStatus = clanInfo.getString("memberStatus");
				clanPost.gameName = clanInfo.getString("gameName");
				clanPost.gameId = clanInfo.getString("gameId");
				clanPost.clanId = clanInfo.getString("clanId");
				clanPost.role = clanInfo.getString("role");
				clanPost.clanName = clanInfo.getString("name");
				clanPost.totalMembers = clanInfo.getInt("totalMember");

				post = clanPost;
			} else if (TextUtils.equals(type, "follow")) {
				// Follow posts read no "to" block at all, so every toWall field keeps its default.
				FollowPost followPost = new FollowPost();

				followPost.type = "follow";

				followPost.isShared = dataObj.getBoolean("shared");
				followPost.totalShared = dataObj.getInt("totalShare");
				followPost.canComment = dataObj.getBoolean("canComment");
				followPost.canDelete = dataObj.getBoolean("canDelete");
				followPost.canShare = dataObj.getBoolean("canShare");
				followPost.totalComments = dataObj.getInt("totalComment");
				followPost.isLiked = dataObj.getBoolean("liked");
				followPost.totalLikes = dataObj.getInt("totalLike");
				followPost.privacy = dataObj.getString("privacy");
				followPost.timestamp = dataObj.getString("timestamp");

				// The author is always read as a person, and no byType is set.
				JSONObject by = dataObj.getJSONObject("by");
				followPost.byUserAvatar = by.getString("avatar");
				followPost.byUserName = by.getString("fullname");
				followPost.byUserId = by.getString("userId");
				if (by.has("aliasId")) {
					followPost.byAliasId = by.getString("aliasId");
				}

				followPost.postId = dataObj.getString("postId");

				JSONObject content = dataObj.getJSONObject("content");
				followPost.text = content.getString("text");

				// content.follow is required. Each entry needs userId, fullname, avatar, cover and
				// an int totalFollower; the followed and followedMe flags are copied only when
				// present.
				JSONArray followArr = content.getJSONArray("follow");
				int followCount = followArr.length();
				
				List<FollowPost.FollowObj> followList = new ArrayList<FollowPost.FollowObj>();
				
				for (int i = 0; i < followCount; i++) {
					JSONObject followObj = followArr.getJSONObject(i);
					
					FollowPost.FollowObj follow = new FollowPost.FollowObj();
					follow.followedUserId = followObj.getString("userId");
					follow.followedUserName = followObj.getString("fullname");
					follow.followedUserAvatar = followObj.getString("avatar");
					follow.followedUserCover = followObj.getString("cover");
					follow.numberFollower = followObj.getInt("totalFollower");
					
					if (followObj.has("followed"))
						follow.followed = followObj.getBoolean("followed");
					
					if(followObj.has("followedMe"))
						follow.followedMe = followObj.getBoolean("followedMe");
					
					followList.add(follow);
				}

				followPost.followList = followList;

				post = followPost;

			} else if (TextUtils.equals(type, "share")) {
				// Shares store the raw type string, so type is "share" here.
				SharedPost sharedPost = new SharedPost();

				sharedPost.type = dataObj.getString("type");
				sharedPost.isShared = dataObj.getBoolean("shared");

				// canShare is not read for shares, so it keeps the model's default; canUpdate is
				// read further down and is required.
				sharedPost.totalShared = dataObj.getInt("totalShare");
				sharedPost.canComment = dataObj.getBoolean("canComment");
				sharedPost.canDelete = dataObj.getBoolean("canDelete");
				sharedPost.totalComments = dataObj.getInt("totalComment");
				sharedPost.isLiked = dataObj.getBoolean("liked");
				sharedPost.totalLikes = dataObj.getInt("totalLike");
				sharedPost.privacy = dataObj.getString("privacy");
				sharedPost.timestamp = dataObj.getString("timestamp");

				// For shares the "to" object is required. A share without it returns null.
				JSONObject to = dataObj.getJSONObject("to");
				sharedPost.toWallType = to.getString("wall");

				if (sharedPost.toWallType.equals("userwall")) {
					sharedPost.toWallName = to.getString("fullname");
					sharedPost.toWallId = to.getString("userId");
				} else if (sharedPost.toWallType.equals("gamewall")) {
					// The aliasId lookup has its own try that catches any Exception. A gamewall
					// share without aliasId prints a stack trace and carries on. No aliasId is
					// read for userwall targets.
					try {
						sharedPost.aliasIdInTo = to.getString("aliasId");
					} catch (Exception e) {
						e.printStackTrace();
					}
					sharedPost.toWallId = to.getString("gameId");
					sharedPost.toWallName = to.getString("name");

				}

				JSONObject shareBy = dataObj.getJSONObject("by");
				sharedPost.byUserName = shareBy.getString("fullname");
				sharedPost.byUserId = shareBy.getString("userId");
				// Here "client" is required through getString, whereas the other branches treat it
				// as optional. The share's author is always read as a person.
				sharedPost.fromClient = shareBy.getString("client");
				sharedPost.byUserAvatar = shareBy.getString("avatar");

				sharedPost.postId = dataObj.getString("postId");
				sharedPost.canUpdate = dataObj.getBoolean("canUpdate");

				JSONObject content = dataObj.getJSONObject("content");
				sharedPost.text = content.getString("text");

				// content.share describes the original post. Its summary gives the text and an
				// optional photo, its "by" gives the original author's name, avatar and id, and
				// its postId is kept as sharedPostId.
				JSONObject share = content.getJSONObject("share");

				JSONObject summary = share.getJSONObject("summary");
				sharedPost.summaryText = summary.getString("text");
				if(summary.has("photo")){
					sharedPost.summaryPostPhoto = summary.getString("photo");
				}

				JSONObject postBy = share.getJSONObject("by");
				sharedPost.summaryUserPost = postBy.getString("fullname");
				sharedPost.summaryPhoto = postBy.getString("avatar");
				// In this method summaryUserId always holds the original author's userId. The feed
				// parsers below prefer aliasId when one is sent.
				sharedPost.summaryUserId = postBy.getString("userId");

				sharedPost.sharedPostId = share.getString("postId");

				post = sharedPost;
			} else if (TextUtils.equals(type, "video")) {
				// Video posts read the common envelope and then a required content.video object.
				VideoPost videoPost = new VideoPost();

				videoPost.type = type;

				videoPost.isShared = dataObj.getBoolean("shared");
				if (dataObj.has("to")) {
					JSONObject to = dataObj.getJSONObject("to");
					videoPost.toWallType = to.getString("wall");

					if (to.has("aliasId")) {
						videoPost.aliasIdInTo = to.getString("aliasId");
					} else {
						videoPost.aliasIdInTo = "";
					}

					if (TextUtils.equals(videoPost.toWallType,
							"userwall")) {
						videoPost.toWallName = to.getString("fullname");
						videoPost.toWallId = to.getString("userId");
					} else if (TextUtils.equals(videoPost.toWallType,
							"gamewall")) {
						videoPost.toWallId = to.getString("gameId");
						videoPost.toWallName = to.getString("name");

					}
				}
				videoPost.totalShared = dataObj.getInt("totalShare");
				videoPost.canComment = dataObj.getBoolean("canComment");
				videoPost.canDelete = dataObj.getBoolean("canDelete");
				videoPost.canShare = dataObj.getBoolean("canShare");
				videoPost.totalComments = dataObj.getInt("totalComment");
				videoPost.isLiked = dataObj.getBoolean("liked");
				videoPost.totalLikes = dataObj.getInt("totalLike");
				videoPost.privacy = dataObj.getString("privacy");
				videoPost.timestamp = dataObj.getString("timestamp");

				JSONObject by = dataObj.getJSONObject("by");

				if (by.has("client"))
					videoPost.fromClient = by.getString("client");

				if (by.has("type")) {
					videoPost.byType = by.getString("type");
					if (by.getString("type").equals("people")) {
						videoPost.byUserAvatar = by.getString("avatar");
						videoPost.byUserName = by.getString("fullname");
						videoPost.byUserId = by.getString("userId");
						if (by.has("aliasId"))
							videoPost.byAliasId = by.getString("aliasId");

					} else {
						videoPost.byUserAvatar = by.getString("icon");
						videoPost.byUserName = by.getString("name");
						videoPost.byUserId = by.getString("gameId");
					}
				} else {
					videoPost.byType = "people";
					videoPost.byUserAvatar = by.getString("avatar");
					videoPost.byUserName = by.getString("fullname");
					videoPost.byUserId = by.getString("userId");
					if (by.has("aliasId"))
						videoPost.byAliasId = by.getString("aliasId");
				}

				videoPost.postId = dataObj.getString("postId");

				JSONObject content = dataObj.getJSONObject("content");
				videoPost.text = content.getString("text");

				// content.video must carry url, thumb and site. They are read before the optional
				// with, tags and place blocks, so a missing video field aborts before those blocks
				// run.
				JSONObject videoObj = content.getJSONObject("video");
				videoPost.url = videoObj.getString("url");
				videoPost.thumb = videoObj.getString("thumb");
				videoPost.site = videoObj.getString("site");

				if (content.has("with")) {
					ArrayList<Post.WithObj> withList = new ArrayList<Post.WithObj>();
					JSONArray withArr = content.getJSONArray("with");
					int withCount = withArr.length();
					for (int i = 0; i < withCount; i++) {
						Post.WithObj withObj = new Post.WithObj();
						JSONObject withItem = withArr.getJSONObject(i);
						withObj.userId = withItem.getString("userId");
						withObj.userName = withItem.getString("fullname");
						withObj.avatar = withItem.getString("avatar");

						withList.add(withObj);
					}

					videoPost.withList = withList;
				}

				if (content.has("tags")) {
					ArrayList<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
					JSONArray tagArr = content.getJSONArray("tags");
					int tagCount = tagArr.length();

					for (int i = 0; i < tagCount; i++) {
						JSONObject tagObj = tagArr.getJSONObject(i);
						TagAndMention tag = new TagAndMention();
						tag.tagType = tagObj.getString("type");
						tag.tagOffset = tagObj.getInt("offset");
						tag.tagLength = tagObj.getInt("length");

						if (tagObj.has("userId"))
							tag.taggedUserId = tagObj.getString("userId");

						mentionedList.add(tag);
					}

					videoPost.mentionedList = mentionedList;
				}

				if (content.has("place")) {
					JSONObject place = content.getJSONObject("place");
					videoPost.latitude = place.getDouble("lat");
					videoPost.longitude = place.getDouble("long");
					videoPost.place = place.getString("text");
				}

				post = videoPost;
			} else if (TextUtils.equals(type, "new_tip")) {
				// Tip posts in this method read only the common envelope and the caption blocks;
				// no tip details are taken from the content.
				TipPost tipPost = new TipPost();

				tipPost.type = type;
				tipPost.isShared = dataObj.getBoolean("shared");

				if (dataObj.has("to")) {
					JSONObject to = dataObj.getJSONObject("to");
					tipPost.toWallType = to.getString("wall");

					if (to.has("aliasId")) {
						tipPost.aliasIdInTo = to.getString("aliasId");
					} else {
						tipPost.aliasIdInTo = "";
					}

					if (TextUtils.equals(tipPost.toWallType,
							"userwall")) {
						tipPost.toWallName = to.getString("fullname");
						tipPost.toWallId = to.getString("userId");
					} else if (TextUtils.equals(tipPost.toWallType,
							"gamewall")) {
						tipPost.toWallId = to.getString("gameId");
						tipPost.toWallName = to.getString("name");

					}
				}
				tipPost.totalShared = dataObj.getInt("totalShare");
				tipPost.canComment = dataObj.getBoolean("canComment");
				tipPost.canDelete = dataObj.getBoolean("canDelete");
				tipPost.canShare = dataObj.getBoolean("canShare");
				tipPost.totalComments = dataObj.getInt("totalComment");
				tipPost.isLiked = dataObj.getBoolean("liked");
				tipPost.totalLikes = dataObj.getInt("totalLike");
				tipPost.privacy = dataObj.getString("privacy");
				tipPost.timestamp = dataObj.getString("timestamp");

				JSONObject by = dataObj.getJSONObject("by");

				if (by.has("client"))
					tipPost.fromClient = by.getString("client");

				if (by.has("type")) {
					tipPost.byType = by.getString("type");
					if (by.getString("type").equals("people")) {
						tipPost.byUserAvatar = by.getString("avatar");
						tipPost.byUserName = by.getString("fullname");
						tipPost.byUserId = by.getString("userId");
						if (by.has("aliasId"))
							tipPost.byAliasId = by.getString("aliasId");

					} else {
						tipPost.byUserAvatar = by.getString("icon");
						tipPost.byUserName = by.getString("name");
						tipPost.byUserId = by.getString("gameId");
					}
				} else {
					tipPost.byType = "people";
					tipPost.byUserAvatar = by.getString("avatar");
					tipPost.byUserName = by.getString("fullname");
					tipPost.byUserId = by.getString("userId");
					if (by.has("aliasId"))
						tipPost.byAliasId = by.getString("aliasId");
				}

				tipPost.postId = dataObj.getString("postId");

				JSONObject content = dataObj.getJSONObject("content");
				
				// A tip without caption text leaves text unset, whereas albums set it to "".
				if(content.has("text")){
					tipPost.text = content.getString("text");
				}

				if (content.has("with")) {
					ArrayList<Post.WithObj> withList = new ArrayList<Post.WithObj>();
					JSONArray withArr = content.getJSONArray("with");
					int withCount = withArr.length();
					for (int i = 0; i < withCount; i++) {
						Post.WithObj withObj = new Post.WithObj();
						JSONObject withItem = withArr.getJSONObject(i);
						withObj.userId = withItem.getString("userId");
						withObj.userName = withItem.getString("fullname");
						withObj.avatar = withItem.getString("avatar");
						withList.add(withObj);
					}

					tipPost.withList = withList;
				}

				if (content.has("tags")) {
					ArrayList<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
					JSONArray tagArr = content.getJSONArray("tags");
					int tagCount = tagArr.length();

					for (int i = 0; i < tagCount; i++) {
						JSONObject tagObj = tagArr.getJSONObject(i);
						TagAndMention tag = new TagAndMention();
						tag.tagType = tagObj.getString("type");
						tag.tagOffset = tagObj.getInt("offset");
						tag.tagLength = tagObj.getInt("length");

						if (tagObj.has("userId"))
							tag.taggedUserId = tagObj.getString("userId");

						mentionedList.add(tag);
					}

					tipPost.mentionedList = mentionedList;
				}

				if (content.has("place")) {
					JSONObject place = content.getJSONObject("place");
					tipPost.latitude = place.getDouble("lat");
					tipPost.longitude = place.getDouble("long");
					tipPost.place = place.getString("text");
				}

				post = tipPost;
			} else {
				// Any type not listed above yields a plain Post with none of its fields set. null
				// comes only from a parse failure.
				post = new Post();
			}

		} catch (JSONException e) {
			// Only JSONException is caught. Any other runtime exception thrown during parsing
			// reaches the caller.
			e.printStackTrace();
		}

		return post;
	}


	/**
	 * Parses the posts of a wall response into news feed items. Parsing stops
	 * at the first malformed post; the items parsed so far are returned.
	 */
	public static List<NewsFeed> parseWallPosts(JSONObject json, boolean isAlias,
			boolean hasAlias) {
		// isAlias and hasAlias are not read anywhere in this method; the result depends only on
		// json.
		List<NewsFeed> newsList = new ArrayList<NewsFeed>();
		// Declared outside the loop and replaced with a new TextPost for each status entry.
		TextPost textPost = null;
		int length = 0;
		try {
			// Requires data.posts. If either is missing, the method returns an empty list.
			JSONObject obj = json.getJSONObject("data");
			JSONArray jsonArray = obj.getJSONArray("posts");
			if (jsonArray.length() > 0) {
				length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject postObj = jsonArray.getJSONObject(i);
					// A NewsFeed is created for every entry but added only when a recognised type
					// finishes, so the list can be shorter than the posts array. For example,
					// [status, new_event, photo] gives two items. Only the post field of each
					// NewsFeed is set here.
					NewsFeed news = new NewsFeed();
					String postType = postObj.getString("type");
					if (TextUtils.equals(postType, "status")) {
						textPost = new TextPost();
						textPost.type = "status";

						textPost.isShared = postObj.getBoolean("shared");

						// On the wall, "to" is optional for every type. Only userwall and gamewall
						// targets fill the id and name, except for albums below.
						if (postObj.has("to")) {
							JSONObject toObj = postObj.getJSONObject("to");
							textPost.toWallType = toObj.getString("wall");

							if (toObj.has("aliasId")) {
								textPost.aliasIdInTo = toObj
										.getString("aliasId");
							} else {
								textPost.aliasIdInTo = "";
							}

							if (TextUtils.equals(
									textPost.toWallType, "userwall")) {
								textPost.toWallName = toObj
										.getString("fullname");
								textPost.toWallId = toObj.getString("userId");
							} else if (TextUtils.equals(textPost.toWallType,
									"gamewall")) {
								textPost.toWallId = toObj.getString("gameId");
								textPost.toWallName = toObj.getString("name");
							}
						}

						// Counters and permission flags are required for status posts, as in
						// parsePostInfo.
						textPost.totalShared = postObj.getInt("totalShare");
						textPost.canComment = postObj.getBoolean("canComment");
						textPost.canDelete = postObj.getBoolean("canDelete");
						textPost.canShare = postObj.getBoolean("canShare");
						textPost.totalComments = postObj.getInt("totalComment");
						textPost.isLiked = postObj.getBoolean("liked");
						textPost.totalLikes = postObj.getInt("totalLike");
						textPost.privacy = postObj.getString("privacy");
						textPost.timestamp = postObj.getString("timestamp");

						JSONObject byObj = postObj.getJSONObject("by");
						if (byObj.has("client")) {
							textPost.fromClient = byObj.getString("client");
						}
						// The author rule is the same as in parsePostInfo: a non-"people" type
						// fills the byUser* fields from icon, name and gameId.
						if (byObj.has("type")) {
							textPost.byType = byObj.getString("type");

							if (byObj.getString("type").equals("people")) {
								textPost.byUserAvatar = byObj
										.getString("avatar");
								textPost.byUserName = byObj
										.getString("fullname");
								textPost.byUserId = byObj.getString("userId");
								if (byObj.has("aliasId")) {
									textPost.byAliasId = byObj
											.getString("aliasId");
								}
							} else {
								textPost.byUserAvatar = byObj
										.getString("icon");
								textPost.byUserName = byObj.getString("name");
								textPost.byUserId = byObj.getString("gameId");
							}
						} else {
							textPost.byType = "people";
							textPost.byUserAvatar = byObj
									.getString("avatar");
							textPost.byUserName = byObj.getString("fullname");
							textPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId")) {
								textPost.byAliasId = byObj
										.getString("aliasId");
							}
						}

						textPost.postId = postObj.getString("postId");
						JSONObject contentObj = postObj.getJSONObject("content");
						// Status text is required on the wall as well.
						textPost.text = contentObj.getString("text");

						// get list users was tagged in status
						if (contentObj.has("with")) {
							// Wall companions copy an optional aliasId, which the parsePostInfo
							// status branch does not read.
							List<Post.WithObj> withList = new ArrayList<Post.WithObj>();
							JSONArray withArray = contentObj
									.getJSONArray("with");
							for (int w = 0; w < withArray.length(); w++) {
								Post.WithObj withObj = new Post.WithObj();
								JSONObject userObj = withArray
										.getJSONObject(w);
								withObj.userId = userObj.getString("userId");
								withObj.userName = userObj
										.getString("fullname");
								withObj.avatar = userObj.getString("avatar");
								if (userObj.has("aliasId")) {
									withObj.aliasId = userObj
											.getString("aliasId");
								}
								withList.add(withObj);
							}
							textPost.withList = withList;
						}

						// Wall tags use the type-based rule, ignoring case: hashtag text for
						// "hashtag", userId for "peopletag", and only offset and length otherwise.
						if (contentObj.has("tags")) {
							List<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
							JSONArray mentionArray = contentObj
									.getJSONArray("tags");
							for (int t = 0; t < mentionArray.length(); t++) {
								JSONObject mentionObj = mentionArray
										.getJSONObject(t);
								TagAndMention tag = new TagAndMention();
								tag.tagType = mentionObj.getString("type");
								tag.tagOffset = mentionObj.getInt("offset");
								tag.tagLength = mentionObj.getInt("length");
								if (tag.tagType.equalsIgnoreCase("hashtag")) {
									tag.tagText = mentionObj
											.getString("hashtag");
								} else if (tag.tagType
										.equalsIgnoreCase("peopletag")) {
									tag.taggedUserId = mentionObj
											.getString("userId");
								}
								mentionedList.add(tag);
							}
							textPost.mentionedList = mentionedList;
						}

						// When "place" is present, lat, long and text are all required.
						if (contentObj.has("place")) {
							JSONObject placeObj = contentObj.getJSONObject("place");
							textPost.latitude = placeObj.getDouble("lat");
							textPost.longitude = placeObj.getDouble("long");
							textPost.place = placeObj.getString("text");
						}

						news.post = textPost;
						newsList.add(news);
					} else if ((TextUtils.equals(postType, "photo"))
							|| (TextUtils.equals(postType, "avatar"))
							|| (TextUtils.equals(postType, "cover"))) {
						// Handles photo, avatar and cover posts with one model, keeping the type
						// to choose the image source.
						PhotoPost photoPost = new PhotoPost();
						photoPost.type = postType;
						photoPost.isShared = postObj.getBoolean("shared");

						if (postObj.has("to")) {
							JSONObject toObj = postObj.getJSONObject("to");
							photoPost.toWallType = toObj.getString("wall");

							if (toObj.has("aliasId")) {
								photoPost.aliasIdInTo = toObj
										.getString("aliasId");
							} else {
								photoPost.aliasIdInTo = "";
							}

							if (TextUtils.equals(
									photoPost.toWallType, "userwall")) {
								photoPost.toWallName = toObj
										.getString("fullname");
								photoPost.toWallId = toObj.getString("userId");
							} else if (TextUtils.equals(photoPost.toWallType,
									"gamewall")) {
								photoPost.toWallId = toObj.getString("gameId");
								photoPost.toWallName = toObj.getString("name");
							}
						}

						photoPost.totalShared = postObj.getInt("totalShare");
						photoPost.canComment = postObj.getBoolean("canComment");
						photoPost.canDelete = postObj.getBoolean("canDelete");
						photoPost.canShare = postObj.getBoolean("canShare");
						photoPost.totalComments = postObj.getInt("totalComment");
						photoPost.isLiked = postObj.getBoolean("liked");
						photoPost.totalLikes = postObj.getInt("totalLike");
						photoPost.privacy = postObj.getString("privacy");
						photoPost.timestamp = postObj.getString("timestamp");

						JSONObject byObj = postObj.getJSONObject("by");
						if (byObj.has("client")) {
							photoPost.fromClient = byObj.getString("client");
						}
						if (byObj.has("type")) {
							photoPost.byType = byObj.getString("type");

							if (byObj.getString("type").equals("people")) {
								photoPost.byUserAvatar = byObj
										.getString("avatar");
								photoPost.byUserName = byObj
										.getString("fullname");
								photoPost.byUserId = byObj
										.getString("userId");
								if (byObj.has("aliasId")) {
									photoPost.byAliasId = byObj
											.getString("aliasId");
								}
							} else {
								photoPost.byUserAvatar = byObj
										.getString("icon");
								photoPost.byUserName = byObj
										.getString("name");
								photoPost.byUserId = byObj.getString("gameId");
							}
						} else {
							photoPost.byType = "people";
							photoPost.byUserAvatar = byObj
									.getString("avatar");
							photoPost.byUserName = byObj.getString("fullname");
							photoPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId")) {
								photoPost.byAliasId = byObj
										.getString("aliasId");
							}
						}

						photoPost.postId = postObj.getString("postId");
						JSONObject contentObj = postObj.getJSONObject("content");
						// On the wall, a photo post's text is optional and defaults to "".
						if (contentObj.has("text")) {
							photoPost.text = contentObj.getString("text");
						} else {
							photoPost.text = "";
						}

						// get list users was tagged in post
						if (contentObj.has("with")) {
							List<Post.WithObj> withList = new ArrayList<Post.WithObj>();
							JSONArray withArray = contentObj
									.getJSONArray("with");
							for (int w = 0; w < withArray.length(); w++) {
								Post.WithObj withObj = new Post.WithObj();
								JSONObject userObj = withArray
										.getJSONObject(w);
								withObj.userId = userObj.getString("userId");
								withObj.userName = userObj
										.getString("fullname");
								withObj.avatar = userObj.getString("avatar");
								if (userObj.has("aliasId")) {
									withObj.aliasId = userObj
											.getString("aliasId");
								}
								withList.add(withObj);
							}
							photoPost.withList = withList;
						}

						if (contentObj.has("tags")) {
							List<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
							JSONArray mentionArray = contentObj
									.getJSONArray("tags");
							for (int t = 0; t < mentionArray.length(); t++) {
								JSONObject mentionObj = mentionArray
										.getJSONObject(t);
								TagAndMention tag = new TagAndMention();
								tag.tagType = mentionObj.getString("type");
								tag.tagOffset = mentionObj.getInt("offset");
								tag.tagLength = mentionObj.getInt("length");
								if (tag.tagType.equalsIgnoreCase("hashtag")) {
									tag.tagText = mentionObj
											.getString("hashtag");
								} else if (tag.tagType
										.equalsIgnoreCase("peopletag")) {
									tag.taggedUserId = mentionObj
											.getString("userId");
								}
								mentionedList.add(tag);
							}
							photoPost.mentionedList = mentionedList;
						}

						if (contentObj.has("place")) {
							JSONObject placeObj = contentObj.getJSONObject("place");
							photoPost.latitude = placeObj.getDouble("lat");
							photoPost.longitude = placeObj.getDouble("long");
							photoPost.place = placeObj.getString("text");
						}

						// Links are optional for photo-type posts; each entry needs link, offset
						// and length.
						if (contentObj.has("links")) {
							List<LinkPost.Link> links = new ArrayList<LinkPost.Link>();
							JSONArray linkArray = contentObj
									.getJSONArray("links");
							for (int t = 0; t < linkArray.length(); t++) {
								JSONObject linkObj = linkArray
										.getJSONObject(t);
								LinkPost.Link link = new LinkPost.Link();
								link.link = linkObj.getString("link");
								link.offset = linkObj.getInt("offset");
								link.length = linkObj.getInt("length");
								links.add(link);
							}
							photoPost.links = links;
						}

						// get list photos in post
						List<PhotoPost.Photo> photos = null;
						// photos starts as null, but this branch is entered only for photo, avatar
						// or cover, so one of the three arms below always assigns it.
						if (TextUtils.equals(photoPost.type, "photo")) {
							JSONArray photoArray = contentObj
									.getJSONArray("photos");
							int arrLength = photoArray.length();
							photos = new ArrayList<PhotoPost.Photo>();
							for (int pos = 0; pos < arrLength; pos++) {
								PhotoPost.Photo photo = new PhotoPost.Photo();
								JSONObject photoObj = photoArray
										.getJSONObject(pos);
								photo.photoId = photoObj.getString("photoId");
								photo.photoUrl = photoObj.getString("url");
								photos.add(photo);
							}
						} else if (TextUtils
								.equals(photoPost.type, "avatar")) {
							// An avatar post yields a one-element list built from content.avatar's
							// photoId and url.
							JSONObject avatarObj = contentObj
									.getJSONObject("avatar");
							photos = new ArrayList<PhotoPost.Photo>();
							PhotoPost.Photo photo = new PhotoPost.Photo();
							photo.photoId = avatarObj.getString("photoId");
							photo.photoUrl = avatarObj.getString("url");
							photos.add(photo);
						} else if (TextUtils.equals(photoPost.type, "cover")) {
							// A cover post reads content.cover the same way and also yields a
							// single photo.
							JSONObject avatarObj = contentObj
									.getJSONObject("cover");
							photos = new ArrayList<PhotoPost.Photo>();
							PhotoPost.Photo photo = new PhotoPost.Photo();
							photo.photoId = avatarObj.getString("photoId");
							photo.photoUrl = avatarObj.getString("url");
							photos.add(photo);
						}
						photoPost.photos = photos;
						news.post = photoPost;
						newsList.add(news);
					} else if (TextUtils.equals(postType, "album")) {
						// Wall albums accept userwall, gamewall and clanwall targets.
						AlbumPost albumPost = new AlbumPost();
						albumPost.type = postType;
						albumPost.isShared = postObj.getBoolean("shared");

						if (postObj.has("to")) {
							JSONObject toObj = postObj.getJSONObject("to");
							albumPost.toWallType = toObj.getString("wall");

							if (toObj.has("aliasId")) {
								albumPost.aliasIdInTo = toObj
										.getString("aliasId");
							} else {
								albumPost.aliasIdInTo = "";
							}

							// A clanwall target takes its id from clanId and its name from name.
							if (TextUtils.equals(
									albumPost.toWallType, "userwall")) {
								albumPost.toWallName = toObj
										.getString("fullname");
								albumPost.toWallId = toObj
										.getString("userId");
							} else if (TextUtils.equals(
									albumPost.toWallType, "gamewall")) {
								albumPost.toWallId = toObj
										.getString("gameId");
								albumPost.toWallName = toObj
										.getString("name");
							} else if (TextUtils.equals(
									albumPost.toWallType, "clanwall")) {
								albumPost.toWallId = toObj
										.getString("clanId");
								albumPost.toWallName = toObj
										.getString("name");
							}
						}

						albumPost.totalShared = postObj
								.getInt("totalShare");
						albumPost.canComment = postObj
								.getBoolean("canComment");
						albumPost.canDelete = postObj
								.getBoolean("canDelete");
						albumPost.canShare = postObj.getBoolean("canShare");
						albumPost.totalComments = postObj
								.getInt("totalComment");
						albumPost.isLiked = postObj.getBoolean("liked");
						albumPost.totalLikes = postObj.getInt("totalLike");
						albumPost.privacy = postObj.getString("privacy");
						albumPost.timestamp = postObj
								.getString("timestamp");

						JSONObject byObj = postObj.getJSONObject("by");
						if (byObj.has("client")) {
							albumPost.fromClient = byObj
									.getString("client");
						}
						if (byObj.has("type")) {
							albumPost.byType = byObj.getString("type");

							if (byObj.getString("type").equals("people")) {
								albumPost.byUserAvatar = byObj
										.getString("avatar");
								albumPost.byUserName = byObj
										.getString("fullname");
								albumPost.byUserId = byObj
										.getString("userId");
								if (byObj.has("aliasId")) {
									albumPost.byAliasId = byObj
											.getString("aliasId");
								}
							} else {
								albumPost.byUserAvatar = byObj
										.getString("icon");
								albumPost.byUserName = byObj
										.getString("name");
								albumPost.byUserId = byObj
										.getString("gameId");
							}
						} else {
							albumPost.byType = "people";
							albumPost.byUserAvatar = byObj
									.getString("avatar");
							albumPost.byUserName = byObj
									.getString("fullname");
							albumPost.byUserId = byObj
									.getString("userId");
							if (byObj.has("aliasId")) {
								albumPost.byAliasId = byObj
										.getString("aliasId");
							}
						}

						albumPost.postId = postObj.getString("postId");
						JSONObject contentObj = postObj.getJSONObject("content");
						// Album text is optional and defaults to "".
						if (contentObj.has("text")) {
							albumPost.text = contentObj.getString("text");
						} else {
							albumPost.text = "";
						}

						// get list users was tagged in post
						if (contentObj.has("with")) {
							List<Post.WithObj> withList = new ArrayList<Post.WithObj>();
							JSONArray withArray = contentObj
									.getJSONArray("with");
							for (int w = 0; w < withArray.length(); w++) {
								Post.WithObj withObj = new Post.WithObj();
								JSONObject userObj = withArray
										.getJSONObject(w);
								withObj.userId = userObj.getString("userId");
								withObj.userName = userObj
										.getString("fullname");
								withObj.avatar = userObj.getString("avatar");
								if (userObj.has("aliasId")) {
									withObj.aliasId = userObj
											.getString("aliasId");
								}
								withList.add(withObj);
							}
							albumPost.withList = withList;
						}

						if (contentObj.has("tags")) {
							List<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
							JSONArray mentionArray = contentObj
									.getJSONArray("tags");
							for (int t = 0; t < mentionArray.length(); t++) {
								JSONObject mentionObj = mentionArray
										.getJSONObject(t);
								TagAndMention tag = new TagAndMention();
								tag.tagType = mentionObj.getString("type");
								tag.tagOffset = mentionObj.getInt("offset");
								tag.tagLength = mentionObj.getInt("length");
								if (tag.tagType.equalsIgnoreCase("hashtag")) {
									tag.tagText = mentionObj
											.getString("hashtag");
								} else if (tag.tagType
										.equalsIgnoreCase("peopletag")) {
									tag.taggedUserId = mentionObj
											.getString("userId");
								}
								mentionedList.add(tag);
							}
							albumPost.mentionedList = mentionedList;
						}

						if (contentObj.has("place")) {
							JSONObject placeObj = contentObj.getJSONObject("place");
							albumPost.latitude = placeObj.getDouble("lat");
							albumPost.longitude = placeObj
									.getDouble("long");
							albumPost.place = placeObj.getString("text");
						}

						if (contentObj.has("links")) {
							List<LinkPost.Link> links = new ArrayList<LinkPost.Link>();
							JSONArray linkArray = contentObj
									.getJSONArray("links");
							for (int t = 0; t < linkArray.length(); t++) {
								JSONObject linkObj = linkArray
										.getJSONObject(t);
								LinkPost.Link link = new LinkPost.Link();
								link.link = linkObj.getString("link");
								link.offset = linkObj.getInt("offset");
								link.length = linkObj.getInt("length");
								links.add(link);
							}
							albumPost.links = links;
						}

						// get list photos in album
						JSONArray photoArray = contentObj
								.getJSONArray("photos");
						int arrLength = photoArray.length();
						List<AlbumPost.Photo> photos = new ArrayList<AlbumPost.Photo>();
						for (int pos = 0; pos < arrLength; pos++) {
							AlbumPost.Photo photo = new AlbumPost.Photo();
							JSONObject photoObj = photoArray
									.getJSONObject(pos);
							photo.photoId = photoObj.getString("photoId");
							photo.photoUrl = photoObj.getString("url");
							photos.add(photo);
						}
						albumPost.photos = photos;
						news.post = albumPost;
						newsList.add(news);
					} else if (TextUtils.equals(postType, "link")) {
						// Wall link posts require content.text, content.links and
						// content.linkdata.
						LinkPost linkPost = new LinkPost();
						linkPost.type = "link";
						linkPost.isShared = postObj.getBoolean("shared");

						if (postObj.has("to")) {
							JSONObject toObj = postObj.getJSONObject("to");
							linkPost.toWallType = toObj.getString("wall");

							if (toObj.has("aliasId")) {
								linkPost.aliasIdInTo = toObj
										.getString("aliasId");
							} else {
								linkPost.aliasIdInTo = "";
							}

							if (TextUtils.equals(linkPost.toWallType,
									"userwall")) {
								linkPost.toWallName = toObj
										.getString("fullname");
								linkPost.toWallId = toObj.getString("userId");
							} else if (TextUtils.equals(linkPost.toWallType,
									"gamewall")) {
								linkPost.toWallId = toObj.getString("gameId");
								linkPost.toWallName = toObj.getString("name");
							}
						}

						linkPost.totalShared = postObj.getInt("totalShare");
						linkPost.canComment = postObj.getBoolean("canComment");
						linkPost.canDelete = postObj.getBoolean("canDelete");
						linkPost.canShare = postObj.getBoolean("canShare");
						linkPost.totalComments = postObj.getInt("totalComment");
						linkPost.isLiked = postObj.getBoolean("liked");
						linkPost.totalLikes = postObj.getInt("totalLike");
						linkPost.privacy = postObj.getString("privacy");
						linkPost.timestamp = postObj.getString("timestamp");

						JSONObject byObj = postObj.getJSONObject("by");
						if (byObj.has("client")) {
							linkPost.fromClient = byObj.getString("client");
						}
						if (byObj.has("type")) {
							linkPost.byType = byObj.getString("type");

							if (byObj.getString("type")
									.equals("people")) {
								linkPost.byUserAvatar = byObj
										.getString("avatar");
								linkPost.byUserName = byObj
										.getString("fullname");
								linkPost.byUserId = byObj
										.getString("userId");
								if (byObj.has("aliasId")) {
									linkPost.byAliasId = byObj
											.getString("aliasId");
								}
							} else {
								linkPost.byUserAvatar = byObj
										.getString("icon");
								linkPost.byUserName = byObj
										.getString("name");
								linkPost.byUserId = byObj.getString("gameId");
							}
						} else {
							linkPost.byType = "people";
							linkPost.byUserAvatar = byObj
									.getString("avatar");
							linkPost.byUserName = byObj.getString("fullname");
							linkPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId")) {
								linkPost.byAliasId = byObj
										.getString("aliasId");
							}
						}

						linkPost.postId = postObj.getString("postId");
						JSONObject contentObj = postObj.getJSONObject("content");
						linkPost.text = contentObj.getString("text");

						// get list users was tagged in post
						if (contentObj.has("with")) {
							List<Post.WithObj> withList = new ArrayList<Post.WithObj>();
							JSONArray withArray = contentObj
									.getJSONArray("with");
							for (int w = 0; w < withArray.length(); w++) {
								Post.WithObj withObj = new Post.WithObj();
								JSONObject userObj = withArray
										.getJSONObject(w);
								withObj.userId = userObj.getString("userId");
								withObj.userName = userObj
										.getString("fullname");
								withObj.avatar = userObj.getString("avatar");
								if (userObj.has("aliasId")) {
									withObj.aliasId = userObj
											.getString("aliasId");
								}
								withList.add(withObj);
							}
							linkPost.withList = withList;
						}

						if (contentObj.has("tags")) {
							List<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
							JSONArray mentionArray = contentObj
									.getJSONArray("tags");
							for (int t = 0; t < mentionArray.length(); t++) {
								JSONObject mentionObj = mentionArray
										.getJSONObject(t);
								TagAndMention tag = new TagAndMention();
								tag.tagType = mentionObj.getString("type");
								tag.tagOffset = mentionObj.getInt("offset");
								tag.tagLength = mentionObj.getInt("length");
								if (tag.tagType.equalsIgnoreCase("hashtag")) {
									tag.tagText = mentionObj
											.getString("hashtag");
								} else if (tag.tagType
										.equalsIgnoreCase("peopletag")) {
									tag.taggedUserId = mentionObj
											.getString("userId");
								}
								mentionedList.add(tag);
							}
							linkPost.mentionedList = mentionedList;
						}

						if (contentObj.has("place")) {
							JSONObject placeObj = contentObj.getJSONObject("place");
							linkPost.latitude = placeObj.getDouble("lat");
							linkPost.longitude = placeObj.getDouble("long");
							linkPost.place = placeObj.getString("text");
						}

						// Links are required for link posts; a missing array drops this post and
						// every later entry.
						List<LinkPost.Link> links = new ArrayList<LinkPost.Link>();
						JSONArray linkArray = contentObj.getJSONArray("links");
						int arrLength = linkArray.length();
						for (int l = 0; l < arrLength; l++) {
							JSONObject linkObj = linkArray.getJSONObject(l);
							LinkPost.Link link = new LinkPost.Link();
							link.link = linkObj.getString("link");
							link.offset = linkObj.getInt("offset");
							link.length = linkObj.getInt("length");
							links.add(link);
						}

						// linkdata must provide title, desc, thumb and type. Its type is stored as
						// linkType.
						JSONObject linkData = contentObj.getJSONObject("linkdata");
						linkPost.title = linkData.getString("title");
						linkPost.desc = linkData.getString("desc");
						linkPost.thumb = linkData.getString("thumb");
						linkPost.linkType = linkData.getString("type");
						linkPost.links = links;
						news.post = linkPost;
						newsList.add(news);
					} else if (TextUtils.equals(postType, "create_clan")) {
						// The raw entry is logged at debug level before parsing.
						Log.d("create_clan", postObj.toString());

						ClanPost clanPost = new ClanPost();
						clanPost.type = "create_clan";
						clanPost.isShared = postObj.getBoolean("shared");

						if (postObj.has("to")) {
							JSONObject toObj = postObj.getJSONObject("to");
							clanPost.toWallType = toObj.getString("wall");

							if (toObj.has("aliasId")) {
								clanPost.aliasIdInTo = toObj
										.getString("aliasId");
							} else {
								clanPost.aliasIdInTo = "";
							}

							if (TextUtils.equals(clanPost.toWallType,
									"userwall")) {
								clanPost.toWallName = toObj
										.getString("fullname");
								clanPost.toWallId = toObj.getString("userId");
							} else if (TextUtils.equals(clanPost.toWallType,
									"gamewall")) {
								clanPost.toWallId = toObj.getString("gameId");
								clanPost.toWallName = toObj.getString("name");
							}
						}

						clanPost.totalShared = postObj.getInt("totalShare");
						clanPost.canComment = postObj.getBoolean("canComment");
						clanPost.canDelete = postObj.getBoolean("canDelete");
						clanPost.canShare = postObj.getBoolean("canShare");
						clanPost.totalComments = postObj.getInt("totalComment");
						clanPost.isLiked = postObj.getBoolean("liked");
						clanPost.totalLikes = postObj.getInt("totalLike");
						clanPost.privacy = postObj.getString("privacy");
						clanPost.timestamp = postObj.getString("timestamp");

						JSONObject byObj = postObj.getJSONObject("by");
						if (byObj.has("client")) {
							clanPost.fromClient = byObj.getString("client");
						}
						// Unlike parsePostInfo, the wall version of a clan-creation post reads
						// "client" and honours an author "type".
						if (byObj.has("type")) {
							clanPost.byType = byObj.getString("type");

							if (byObj.getString("type").equals("people")) {
								clanPost.byUserAvatar = byObj
										.getString("avatar");
								clanPost.byUserName = byObj
										.getString("fullname");
								clanPost.byUserId = byObj.getString("userId");
								if (byObj.has("aliasId")) {
									clanPost.byAliasId = byObj
											.getString("aliasId");
								}
							} else {
								clanPost.byUserAvatar = byObj
										.getString("icon");
								clanPost.byUserName = byObj.getString("name");
								clanPost.byUserId = byObj.getString("gameId");
							}
						} else {
							clanPost.byType = "people";
							clanPost.byUserAvatar = byObj
									.getString("avatar");
							clanPost.byUserName = byObj.getString("fullname");
							clanPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId")) {
								clanPost.byAliasId = byObj
										.getString("aliasId");
							}
						}

						clanPost.postId = postObj.getString("postId");

						JSONObject contentObj = postObj.getJSONObject("content");
						clanPost.text = contentObj.getString("text");

						// content.clan is required with nine fields: cover, image (stored as
						// clanIcon), memberStatus, gameName, gameId, clanId, role, name and an int
						// totalMember.
						JSONObject clanObj = contentObj.getJSONObject("clan");
						clanPost.clanCover = clanObj.getString("cover");
						clanPost.clanIcon = clanObj.getString("image");
						clanPost.memberStatus = clanObj.getString("memberStatus");
						clanPost.gameName = clanObj.getString("gameName");
						clanPost.gameId = clanObj.getString("gameId");
						clanPost.clanId = clanObj.getString("clanId");
						clanPost.role = clanObj.getString("role");
						clanPost.clanName = clanObj.getString("name");
						clanPost.totalMembers = clanObj.getInt("totalMember");

						news.post = clanPost;
						newsList.add(news);
					} else if (TextUtils.equals(postType, "follow")) {
						// Wall follow posts read no "to" block, and their author is always a
						// person with required avatar, fullname and userId.
						FollowPost followPost = new FollowPost();
						followPost.type = "follow";
						followPost.isShared = postObj.getBoolean("shared");

						followPost.totalShared = postObj.getInt("totalShare");
						followPost.canComment = postObj.getBoolean("canComment");
						followPost.canDelete = postObj.getBoolean("canDelete");
						followPost.canShare = postObj.getBoolean("canShare");
						followPost.totalComments = postObj.getInt("totalComment");
						followPost.isLiked = postObj.getBoolean("liked");
						followPost.totalLikes = postObj.getInt("totalLike");
						followPost.privacy = postObj.getString("privacy");
						followPost.timestamp = postObj.getString("timestamp");

						JSONObject byObj = postObj.getJSONObject("by");
						followPost.byUserAvatar = byObj.getString("avatar");
						followPost.byUserName = byObj.getString("fullname");
						followPost.byUserId = byObj.getString("userId");
						if (byObj.has("aliasId")) {
							followPost.byAliasId = byObj.getString("aliasId");
						}

						followPost.postId = postObj.getString("postId");

						JSONObject followObj = postObj.getJSONObject("content");
						// The content's text and its follow array are both required.
						followPost.text = followObj.getString("text");

						JSONArray followArray = followObj
								.getJSONArray("follow");
						int arrLength = followArray.length();
						List<FollowPost.FollowObj> follows = new ArrayList<FollowPost.FollowObj>();
						// Each followed user needs userId, fullname, avatar, cover and an int
						// totalFollower; followed and followedMe are optional.
						for (int f = 0; f < arrLength; f++) {
							FollowPost.FollowObj follow = new FollowPost.FollowObj();
							JSONObject userObj = followArray.getJSONObject(f);
							follow.followedUserId = userObj.getString("userId");
							follow.followedUserName = userObj
									.getString("fullname");
							follow.followedUserAvatar = userObj
									.getString("avatar");
							follow.followedUserCover = userObj
									.getString("cover");
							follow.numberFollower = userObj
									.getInt("totalFollower");
							if (userObj.has("followed")) {
								follow.followed = userObj.getBoolean("followed");
							}
							if (userObj.has("followedMe")) {
								follow.followedMe = userObj.getBoolean("followedMe");
							}
							follows.add(follow);
						}
						followPost.followList = follows;
						news.post = followPost;
						newsList.add(news);
					} else if (TextUtils.equals(postType, "video")) {
						// The raw video entry is logged at info level before parsing.
						Log.i("video post", postObj.toString());

						VideoPost videoPost = new VideoPost();
						videoPost.type = postObj.getString("type");
						videoPost.isShared = postObj.getBoolean("shared");

						if (postObj.has("to")) {
							JSONObject toObj = postObj.getJSONObject("to");
							videoPost.toWallType = toObj.getString("wall");

							if (toObj.has("aliasId")) {
								videoPost.aliasIdInTo = toObj
										.getString("aliasId");
							} else {
								videoPost.aliasIdInTo = "";
							}

							if (TextUtils.equals(
									videoPost.toWallType, "userwall")) {
								videoPost.toWallName = toObj
										.getString("fullname");
								videoPost.toWallId = toObj.getString("userId");
							} else if (TextUtils.equals(videoPost.toWallType,
									"gamewall")) {
								videoPost.toWallId = toObj.getString("gameId");
								videoPost.toWallName = toObj.getString("name");
							}
						}

						videoPost.totalShared = postObj.getInt("totalShare");
						videoPost.canComment = postObj.getBoolean("canComment");
						videoPost.canDelete = postObj.getBoolean("canDelete");
						// Wall videos do not read canShare but do require canUpdate, read just
						// after postId.
						videoPost.totalComments = postObj.getInt("totalComment");
						videoPost.isLiked = postObj.getBoolean("liked");
						videoPost.totalLikes = postObj.getInt("totalLike");
						videoPost.privacy = postObj.getString("privacy");
						videoPost.timestamp = postObj.getString("timestamp");

						JSONObject byObj = postObj.getJSONObject("by");
						if (byObj.has("client")) {
							videoPost.fromClient = byObj.getString("client");
						}
						if (byObj.has("type")) {
							videoPost.byType = byObj.getString("type");

							if (byObj.getString("type").equals("people")) {
								videoPost.byUserAvatar = byObj
										.getString("avatar");
								videoPost.byUserName = byObj
										.getString("fullname");
								videoPost.byUserId = byObj
										.getString("userId");
								if (byObj.has("aliasId")) {
									videoPost.byAliasId = byObj
											.getString("aliasId");
								}
							} else {
								videoPost.byUserAvatar = byObj
										.getString("icon");
								videoPost.byUserName = byObj
										.getString("name");
								videoPost.byUserId = byObj.getString("gameId");
							}
						} else {
							videoPost.byType = "people";
							videoPost.byUserAvatar = byObj
									.getString("avatar");
							videoPost.byUserName = byObj.getString("fullname");
							videoPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId")) {
								videoPost.byAliasId = byObj.getString("aliasId");
							}
						}

						videoPost.postId = postObj.getString("postId");
						videoPost.canUpdate = postObj.getBoolean("canUpdate");
						JSONObject contentObj = postObj.getJSONObject("content");
						// Video text is optional and defaults to "".
						if (contentObj.has("text")) {
							videoPost.text = contentObj.getString("text");
						} else {
							videoPost.text = "";
						}

						// content.video must carry url, thumb and site. Wall videos read no with,
						// tags or place blocks.
						JSONObject videoObj = contentObj.getJSONObject("video");
						videoPost.url = videoObj.getString("url");
						videoPost.thumb = videoObj.getString("thumb");
						videoPost.site = videoObj.getString("site");
						news.post = videoPost;
						newsList.add(news);
					} else if (TextUtils.equals(postType, "share")) {
						// Wall shares, unlike shares in parsePostInfo, treat "to" as optional and
						// read an aliasId for any target.
						SharedPost sharedPost = new SharedPost();
						sharedPost.type = postObj.getString("type");
						sharedPost.isShared = postObj.getBoolean("shared");

						if (postObj.has("to")) {
							JSONObject toObj = postObj.getJSONObject("to");
							sharedPost.toWallType = toObj.getString("wall");

							if (toObj.has("aliasId")) {
								sharedPost.aliasIdInTo = toObj
										.getString("aliasId");
							} else {
								sharedPost.aliasIdInTo = "";
							}

							if (TextUtils.equals(
									sharedPost.toWallType, "userwall")) {
								sharedPost.toWallName = toObj
										.getString("fullname");
								sharedPost.toWallId = toObj
										.getString("userId");
							} else if (TextUtils.equals(
									sharedPost.toWallType, "gamewall")) {
								sharedPost.toWallId = toObj
										.getString("gameId");
								sharedPost.toWallName = toObj
										.getString("name");
							}
						}

						sharedPost.totalShared = postObj
								.getInt("totalShare");
						sharedPost.canComment = postObj
								.getBoolean("canComment");
						sharedPost.canDelete = postObj
								.getBoolean("canDelete");
						sharedPost.totalComments = postObj
								.getInt("totalComment");
						sharedPost.isLiked = postObj.getBoolean("liked");
						sharedPost.totalLikes = postObj.getInt("totalLike");
						sharedPost.privacy = postObj.getString("privacy");
						sharedPost.timestamp = postObj
								.getString("timestamp");

						JSONObject byObj = postObj.getJSONObject("by");
						if (byObj.has("client")) {
							sharedPost.fromClient = byObj
									.getString("client");
						}
						if (byObj.has("type")) {
							sharedPost.byType = byObj.getString("type");

							if (byObj.getString("type").equals(
									"people")) {
								sharedPost.byUserAvatar = byObj
										.getString("avatar");
								sharedPost.byUserName = byObj
										.getString("fullname");
								sharedPost.byUserId = byObj
										.getString("userId");
								if (byObj.has("aliasId")) {
									sharedPost.byAliasId = byObj
											.getString("aliasId");
								}
							} else {
								sharedPost.byUserAvatar = byObj
										.getString("icon");
								sharedPost.byUserName = byObj
										.getString("name");
								sharedPost.byUserId = byObj
										.getString("gameId");
							}
						} else {
							sharedPost.byType = "people";
							sharedPost.byUserAvatar = byObj
									.getString("avatar");
							sharedPost.byUserName = byObj
									.getString("fullname");
							sharedPost.byUserId = byObj
									.getString("userId");
							if (byObj.has("aliasId")) {
								sharedPost.byAliasId = byObj
										.getString("aliasId");
							}
						}

						sharedPost.postId = postObj.getString("postId");
						sharedPost.canUpdate = postObj
								.getBoolean("canUpdate");
						JSONObject contentObj = postObj.getJSONObject("content");

						if (contentObj.has("text")) {
							sharedPost.text = contentObj.getString("text");
						} else {
							sharedPost.text = "";
						}

						// content.share and its summary are required; the summary photo is
						// optional and the summary text is required.
						JSONObject sharedContent = contentObj.getJSONObject("share");
						JSONObject summaryObj = sharedContent
								.getJSONObject("summary");
						if (summaryObj.has("photo")) {
							sharedPost.summaryPostPhoto = summaryObj
									.getString("photo");
						}
						sharedPost.summaryText = summaryObj.getString("text");
						JSONObject postByObj = sharedContent.getJSONObject("by");
						sharedPost.summaryUserPost = postByObj.getString("fullname");
						sharedPost.summaryPhoto = postByObj.getString("avatar");
						// The original author's id prefers aliasId over userId. For example, by
						// {"aliasId":"a1","userId":"u1"} gives summaryUserId "a1".
						if (postByObj.has("aliasId")) {
							sharedPost.summaryUserId = postByObj.getString("aliasId");
						} else {
							sharedPost.summaryUserId = postByObj.getString("userId");
						}
						sharedPost.sharedPostId = sharedContent.getString("postId");
						news.post = sharedPost;
						newsList.add(news);
					} else if (TextUtils.equals(postType, "new_tip")) {
						// The raw tip entry is logged at info level before parsing.
						Log.i("tip post", postObj.toString());

						TipPost tipPost = new TipPost();
						tipPost.type = postObj.getString("type");
						tipPost.isShared = postObj.getBoolean("shared");

						if (postObj.has("to")) {
							JSONObject toObj = postObj.getJSONObject("to");
							tipPost.toWallType = toObj.getString("wall");

							if (toObj.has("aliasId")) {
								tipPost.aliasIdInTo = toObj
										.getString("aliasId");
							} else {
								tipPost.aliasIdInTo = "";
							}

							if (TextUtils.equals(
									tipPost.toWallType, "userwall")) {
								tipPost.toWallName = toObj
										.getString("fullname");
								tipPost.toWallId = toObj.getString("userId");
							} else if (TextUtils.equals(tipPost.toWallType,
									"gamewall")) {
								tipPost.toWallId = toObj.getString("gameId");
								tipPost.toWallName = toObj.getString("name");
							}
						}

						tipPost.totalShared = postObj.getInt("totalShare");
						tipPost.canComment = postObj.getBoolean("canComment");
						tipPost.canDelete = postObj.getBoolean("canDelete");
						tipPost.totalComments = postObj.getInt("totalComment");
						tipPost.isLiked = postObj.getBoolean("liked");
						tipPost.totalLikes = postObj.getInt("totalLike");
						tipPost.privacy = postObj.getString("privacy");
						tipPost.timestamp = postObj.getString("timestamp");

						JSONObject byObj = postObj.getJSONObject("by");
						if (byObj.has("client")) {
							tipPost.fromClient = byObj.getString("client");
						}
						if (byObj.has("type")) {
							tipPost.byType = byObj.getString("type");

							if (byObj.getString("type").equals("people")) {
								tipPost.byUserAvatar = byObj
										.getString("avatar");
								tipPost.byUserName = byObj
										.getString("fullname");
								tipPost.byUserId = byObj.getString("userId");
								if (byObj.has("aliasId")) {
									tipPost.byAliasId = byObj
											.getString("aliasId");
								}
							} else {
								tipPost.byUserAvatar = byObj.getString("icon");
								tipPost.byUserName = byObj.getString("name");
								tipPost.byUserId = byObj.getString("gameId");
							}
						} else {
							tipPost.byType = "people";
							tipPost.byUserAvatar = byObj.getString("avatar");
							tipPost.byUserName = byObj.getString("fullname");
							tipPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId")) {
								tipPost.byAliasId = byObj.getString("aliasId");
							}
						}

						tipPost.postId = postObj.getString("postId");
						// canUpdate is required for wall tips, while canShare is not read.
						tipPost.canUpdate = postObj.getBoolean("canUpdate");
						JSONObject contentObj = postObj.getJSONObject("content");
						// content.tip is required. title becomes tipTitle, summary becomes
						// tipContent, thumb becomes tipThumbUrl, and tipId is kept. The tip post's
						// own text is not read.
						JSONObject tipObj = contentObj.getJSONObject("tip");
						tipPost.tipTitle = tipObj.getString("title");
						tipPost.tipContent = tipObj.getString("summary");
						tipPost.tipThumbUrl = tipObj.getString("thumb");
						tipPost.tipId = tipObj.getString("tipId");

						news.post = tipPost;
						newsList.add(news);
					} else if (TextUtils.equals(postType, "new_event")) {
						Log.i("event post", postObj.toString());
					}
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return newsList;
	}

	/**
	 * Builds NewsFeed items only from posts of type "video". "new_event" entries are logged and
	 * every other type is skipped, so the list can be much shorter than data.posts.
	 */
	public static List<NewsFeed> parseLiveStream(JSONObject json) {
		List<NewsFeed> newsList = new ArrayList<NewsFeed>();
		try {
			JSONObject data = json.getJSONObject("data");
			JSONArray posts = data.getJSONArray("posts");
			if (posts.length() > 0) {
				// The array length is computed once, in the loop header.
				for (int i = 0, size = posts.length(); i < size; i++) {
					JSONObject object = posts.getJSONObject(i);
					NewsFeed newsFeed = new NewsFeed();
					String post_type = object.getString("type");
					if (TextUtils.equals(post_type, "video")) {
						Log.i("video post", object.toString());
						VideoPost postVideo = new VideoPost();
						postVideo.type = object.getString("type");
						postVideo.isShared = object.getBoolean("shared");
						if (object.has("to")) {
							JSONObject to = object.getJSONObject("to");
							postVideo.toWallType = to.getString("wall");
							if (to.has("aliasId")) {
								postVideo.aliasIdInTo = to.getString("aliasId");
							} else {
								postVideo.aliasIdInTo = "";
							}
							if (TextUtils.equals(postVideo.toWallType, "userwall")) {
								postVideo.toWallName = to.getString("fullname");
								postVideo.toWallId = to.getString("userId");
							} else if (TextUtils.equals(postVideo.toWallType, "gamewall")) {
								postVideo.toWallId = to.getString("gameId");
								postVideo.toWallName = to.getString("name");
							}

						}
						// canShare is not read; canUpdate, read after postId, is required.
						postVideo.totalShared = object.getInt("totalShare");
						postVideo.canComment = object.getBoolean("canComment");
						postVideo.canDelete = object.getBoolean("canDelete");
						postVideo.totalComments = object.getInt("totalComment");
						postVideo.isLiked = object.getBoolean("liked");
						postVideo.totalLikes = object.getInt("totalLike");
						postVideo.privacy = object.getString("privacy");
						postVideo.timestamp = object.getString("timestamp");

						JSONObject by = object.getJSONObject("by");
						if (by.has("client")) {
							postVideo.fromClient = by.getString("client");
						}
						// The author rule matches the other feed parsers: a non-"people" type
						// fills the byUser* fields from icon, name and gameId.
						if (by.has("type")) {
							postVideo.byType = by.getString("type");
							if (by.getString("type").equals("people")) {
								postVideo.byUserAvatar = by.getString("avatar");
								postVideo.byUserName = by.getString("fullname");
								postVideo.byUserId = by.getString("userId");
								if (by.has("aliasId")) {
									postVideo.byAliasId = by.getString("aliasId");
								}
							} else {
								postVideo.byUserAvatar = by.getString("icon");
								postVideo.byUserName = by.getString("name");
								postVideo.byUserId = by.getString("gameId");
							}
						} else {
							postVideo.byType = "people";
							postVideo.byUserAvatar = by.getString("avatar");
							postVideo.byUserName = by.getString("fullname");
							postVideo.byUserId = by.getString("userId");
							if (by.has("aliasId")) {
								postVideo.byAliasId = by.getString("aliasId");
							}
						}
						postVideo.postId = object.getString("postId");
						postVideo.canUpdate = object.getBoolean("canUpdate");

						JSONObject content = object.getJSONObject("content");
						if (content.has("text")) {
							postVideo.text = content.getString("text");
						} else {
							postVideo.text = "";
						}
						// content.video must provide url, thumb and site. Text is optional and
						// defaults to "".
						JSONObject video = content.getJSONObject("video");
						postVideo.url = video.getString("url");
						postVideo.thumb = video.getString("thumb");
						postVideo.site = video.getString("site");

						newsFeed.post = postVideo;
						newsList.add(newsFeed);
					} else if (TextUtils.equals(post_type, "new_event")) {
						Log.i("event post", object.toString());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return newsList;
	}


	/**
	 * Reads data.news, where each entry wraps a post. The wrapper supplies newsId, timestamp and
	 * action for the NewsFeed, and its nested "post" is parsed by type.
	 */
	public static List<NewsFeed> parseStreamPosts (JSONObject rootObj) {
		List<NewsFeed> postList = new ArrayList<NewsFeed>();
		int totalItem;
		JSONArray arrayPost;
		try {
			JSONObject jsonPost = rootObj.getJSONObject("data");
			arrayPost = jsonPost.getJSONArray("news");
			totalItem = arrayPost.length();
			if (totalItem > 0) {
				for (int i = 0; i < totalItem; i++) {
					NewsFeed newPost = new NewsFeed();
					JSONObject onePost = arrayPost.getJSONObject(i);
					// newsId, timestamp and action are required on every entry, even when its post
					// type is later skipped.
					newPost.newsId = onePost.getString("newsId");
					// The NewsFeed's timestamp comes from the wrapper entry, while the post's own
					// timestamp is read from the nested post below; the two are kept separately.
					newPost.timestamp = onePost.getString("timestamp");
					newPost.action = onePost.getString("action");
					// The nested "post" and its "type" are required for every entry.
					JSONObject jsonInsideOnePost = onePost.getJSONObject("post");
					String jsonStrPostType = jsonInsideOnePost.getString("type");
					if (TextUtils.equals(jsonStrPostType, "status")) {
						TextPost statusPost = new TextPost();
						statusPost.type = "status";
						statusPost.isShared = jsonInsideOnePost.getBoolean("shared");
						
//						Save information "to"
						if (jsonInsideOnePost.has("to")) {
							JSONObject jsonTo = jsonInsideOnePost.getJSONObject("to");
							statusPost.toWallType = jsonTo.getString("wall");
							if (jsonTo.has("aliasId"))
								statusPost.aliasIdInTo = jsonTo.getString("aliasId");
							else
								statusPost.aliasIdInTo = "";
							if (TextUtils.equals(statusPost.toWallType, "userwall")) {
								statusPost.toWallName = jsonTo.getString("fullname");
								statusPost.toWallId = jsonTo.getString("userId");
								
							} else if (TextUtils.equals(statusPost.toWallType, "gamewall")) {
								statusPost.toWallId = jsonTo.getString("gameId");
								statusPost.toWallName = jsonTo.getString("name");
								
							} else if (TextUtils.equals(statusPost.toWallType, "clanwall")) {
								statusPost.toWallId = jsonTo.getString("clanId");
								statusPost.toWallName = jsonTo.getString("name");
							}
						}
//						End save information "to"
						statusPost.totalShared = jsonInsideOnePost.getInt("totalShare");
						statusPost.canComment = jsonInsideOnePost.getBoolean("canComment");
						statusPost.canDelete = jsonInsideOnePost.getBoolean("canDelete");
						statusPost.canShare = jsonInsideOnePost.getBoolean("canShare");
						statusPost.totalComments = jsonInsideOnePost.getInt("totalComment");
						statusPost.isLiked = jsonInsideOnePost.getBoolean("liked");
						statusPost.totalLikes = jsonInsideOnePost.getInt("totalLike");
						statusPost.privacy = jsonInsideOnePost.getString("privacy");
						statusPost.timestamp = jsonInsideOnePost.getString("timestamp");
						JSONObject byObj = jsonInsideOnePost.getJSONObject("by");
						if (byObj.has("client"))
							statusPost.fromClient = byObj.getString("client");
						if (byObj.has("type")) {
							statusPost.byType = byObj.getString("type");
							if (byObj.getString("type").equals("people")) {
								statusPost.byUserAvatar = byObj.getString("avatar");
								statusPost.byUserName = byObj.getString("fullname");
								statusPost.byUserId = byObj.getString("userId");
								if (byObj.has("aliasId"))
									statusPost.byAliasId = byObj.getString("aliasId");
							} else {
								statusPost.byUserAvatar = byObj.getString("icon");
								statusPost.byUserName = byObj.getString("name");
								statusPost.byUserId = byObj.getString("gameId");
							}
						} else {
							statusPost.byType = "people";
							statusPost.byUserAvatar = byObj.getString("avatar");
							statusPost.byUserName = byObj.getString("fullname");
							statusPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId"))
								statusPost.byAliasId = byObj.getString("aliasId");
						}
						statusPost.postId = jsonInsideOnePost.getString("postId");
//						Save content
						JSONObject jsonContent = jsonInsideOnePost.getJSONObject("content");
						// Status text is required here; photo, album, share and video posts in
						// this feed default a missing text to "".
						statusPost.text = jsonContent.getString("text");
						if (jsonContent.has("with")) {
							List<Post.WithObj> withList = new ArrayList<Post.WithObj>();
							JSONArray withArr = jsonContent.getJSONArray("with");
							int withArrLength = withArr.length();
							for (int j = 0 ; j < withArrLength ; j++) {
								Post.WithObj withUser = new Post.WithObj();
								JSONObject withObj = withArr.getJSONObject(j);
								withUser.userId = withObj.getString("userId");
								withUser.userName = withObj.getString("fullname");
								withUser.avatar = withObj.getString("avatar");
								// Companions in this feed copy an optional aliasId.
								if (withObj.has("aliasId"))
									withUser.aliasId = withObj.getString("aliasId");
								withList.add(withUser);
							}
							statusPost.withList = withList;
						}
						if (jsonContent.has("tags")) {
							List<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
							JSONArray mentionArr = jsonContent.getJSONArray("tags");
							int mentionedSize = mentionArr.length();
							for (int j = 0 ; j < mentionedSize ; j++) {
								JSONObject oneMentionedObj = mentionArr.getJSONObject(j);
								TagAndMention oneMentioned = new TagAndMention();
								oneMentioned.tagType = oneMentionedObj.getString("type");
								oneMentioned.tagOffset = oneMentionedObj.getInt("offset");
								oneMentioned.tagLength = oneMentionedObj.getInt("length");
								// Tags follow the type-based rule, ignoring case: hashtag text for
								// "hashtag", userId for "peopletag".
								if (oneMentioned.tagType.equalsIgnoreCase("hashtag"))
									oneMentioned.tagText = oneMentionedObj.getString("hashtag");
								else if (oneMentioned.tagType.equalsIgnoreCase("peopletag"))
									oneMentioned.taggedUserId = oneMentionedObj.getString("userId");
								mentionedList.add(oneMentioned);
							}
							statusPost.mentionedList = mentionedList;
						}
//						Save place, if has
						if (jsonContent.has("place")) {
							JSONObject placeObj = jsonContent.getJSONObject("place");
							statusPost.latitude = placeObj.getDouble("lat");
							statusPost.longitude = placeObj.getDouble("long");
							statusPost.place = placeObj.getString("text");
						}
						newPost.post = statusPost;
						postList.add(newPost);
						
					} else if (TextUtils.equals(jsonStrPostType, "photo") || TextUtils.equals(jsonStrPostType, "avatar") || TextUtils.equals(jsonStrPostType, "cover")) {
						PhotoPost photoPost = new PhotoPost();
						photoPost.type = jsonStrPostType;
						photoPost.isShared = jsonInsideOnePost.getBoolean("shared");
						
//						Save information "to"
						if (jsonInsideOnePost.has("to")) {
							JSONObject jsonTo = jsonInsideOnePost.getJSONObject("to");
							photoPost.toWallType = jsonTo.getString("wall");
							if (jsonTo.has("aliasId"))
								photoPost.aliasIdInTo = jsonTo.getString("aliasId");
							else
								photoPost.aliasIdInTo = "";
							if (TextUtils.equals(photoPost.toWallType, "userwall")) {
								photoPost.toWallName = jsonTo.getString("fullname");
								photoPost.toWallId = jsonTo.getString("userId");
								
							} else if (TextUtils.equals(photoPost.toWallType, "gamewall")) {
								photoPost.toWallId = jsonTo.getString("gameId");
								photoPost.toWallName = jsonTo.getString("name");
								
							} else if (TextUtils.equals(photoPost.toWallType, "clanwall")) {
								photoPost.toWallId = jsonTo.getString("clanId");
								photoPost.toWallName = jsonTo.getString("name");
							}
						}
//						End save information "to"
						photoPost.totalShared = jsonInsideOnePost.getInt("totalShare");
						photoPost.canComment = jsonInsideOnePost.getBoolean("canComment");
						photoPost.canDelete = jsonInsideOnePost.getBoolean("canDelete");
						photoPost.canShare = jsonInsideOnePost.getBoolean("canShare");
						photoPost.totalComments = jsonInsideOnePost.getInt("totalComment");
						photoPost.isLiked = jsonInsideOnePost.getBoolean("liked");
						photoPost.totalLikes = jsonInsideOnePost.getInt("totalLike");
						photoPost.privacy = jsonInsideOnePost.getString("privacy");
						photoPost.timestamp = jsonInsideOnePost.getString("timestamp");
						JSONObject byObj = jsonInsideOnePost.getJSONObject("by");
						if (byObj.has("client"))
							photoPost.fromClient = byObj.getString("client");
						if (byObj.has("type")) {
							photoPost.byType = byObj.getString("type");
							if (byObj.getString("type").equals("people")) {
								photoPost.byUserAvatar = byObj.getString("avatar");
								photoPost.byUserName = byObj.getString("fullname");
								photoPost.byUserId = byObj.getString("userId");
								if (byObj.has("aliasId"))
									photoPost.byAliasId = byObj.getString("aliasId");
							} else {
								photoPost.byUserAvatar = byObj.getString("icon");
								photoPost.byUserName = byObj.getString("name");
								photoPost.byUserId = byObj.getString("gameId");
							}
						} else {
							photoPost.byType = "people";
							photoPost.byUserAvatar = byObj.getString("avatar");
							photoPost.byUserName = byObj.getString("fullname");
							photoPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId"))
								photoPost.byAliasId = byObj.getString("aliasId");
						}
						photoPost.postId = jsonInsideOnePost.getString("postId");
//						Save content
						JSONObject jsonContent = jsonInsideOnePost.getJSONObject("content");
						// A missing caption becomes an empty string.
						if (jsonContent.has("text"))
							photoPost.text = jsonContent.getString("text");
						else photoPost.text = "";
						if (jsonContent.has("with")) {
							List<Post.WithObj> withList = new ArrayList<Post.WithObj>();
							JSONArray withArr = jsonContent.getJSONArray("with");
							int withArrLength = withArr.length();
							for (int j = 0 ; j < withArrLength ; j++) {
								Post.WithObj withUser = new Post.WithObj();
								JSONObject withObj = withArr.getJSONObject(j);
								withUser.userId = withObj.getString("userId");
								withUser.userName = withObj.getString("fullname");
								withUser.avatar = withObj.getString("avatar");
								if (withObj.has("aliasId"))
									withUser.aliasId = withObj.getString("aliasId");
								withList.add(withUser);
							}
							photoPost.withList = withList;
						}
						if (jsonContent.has("tags")) {
							List<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
							JSONArray mentionArr = jsonContent.getJSONArray("tags");
							int mentionedSize = mentionArr.length();
							for (int j = 0 ; j < mentionedSize ; j++) {
								JSONObject oneMentionedObj = mentionArr.getJSONObject(j);
								TagAndMention oneMentioned = new TagAndMention();
								oneMentioned.tagType = oneMentionedObj.getString("type");
								oneMentioned.tagOffset = oneMentionedObj.getInt("offset");
								oneMentioned.tagLength = oneMentionedObj.getInt("length");
								if (oneMentioned.tagType.equalsIgnoreCase("hashtag"))
									oneMentioned.tagText = oneMentionedObj.getString("hashtag");
								else if (oneMentioned.tagType.equalsIgnoreCase("peopletag"))
									oneMentioned.taggedUserId = oneMentionedObj.getString("userId");
								mentionedList.add(oneMentioned);
							}
							photoPost.mentionedList = mentionedList;
						}
//						Save place, if has
						if (jsonContent.has("place")) {
							JSONObject placeObj = jsonContent.getJSONObject("place");
							photoPost.latitude = placeObj.getDouble("lat");
							photoPost.longitude = placeObj.getDouble("long");
							photoPost.place = placeObj.getString("text");
						}
						if (jsonContent.has("links")) {
							JSONArray linkArr = jsonContent.getJSONArray("links");
							int linkArr_length = linkArr.length();
							List<LinkPost.Link> links = new ArrayList<LinkPost.Link>();
							for (int j = 0 ; j < linkArr_length; j++) {
								JSONObject linkObj = linkArr.getJSONObject(j);
								LinkPost.Link link = new LinkPost.Link();
								link.link = linkObj.getString("link");
								link.offset = linkObj.getInt("offset");
								link.length = linkObj.getInt("length");
								links.add(link);
							}
							photoPost.links = links;
						}
						// A photo post lists content.photos. Avatar and cover posts wrap the
						// single object stored under their own key into a one-element list.
						if (TextUtils.equals(photoPost.type, "photo")) {
							JSONArray photoArr = jsonContent.getJSONArray("photos");
							
							int photoListSize = photoArr.length();
							List<PhotoPost.Photo> photoList = new ArrayList<PhotoPost.Photo>();
							
							for (int j = 0 ; j < photoListSize ; j++) {
								JSONObject onePhotoObj = photoArr.getJSONObject(j);
								PhotoPost.Photo onePhoto = new PhotoPost.Photo();
								onePhoto.photoId = onePhotoObj.getString("photoId");
								onePhoto.photoUrl = onePhotoObj.getString("url");
								
								photoList.add(onePhoto);
							}
							photoPost.photos = photoList;
						} else if (TextUtils.equals(photoPost.type, "avatar")) {
							JSONObject avatarObj = jsonContent.getJSONObject("avatar");
								
							List<PhotoPost.Photo> photoList = new ArrayList<PhotoPost.Photo>();
							
							PhotoPost.Photo onePhoto = new PhotoPost.Photo();
							onePhoto.photoId = avatarObj.getString("photoId");
							onePhoto.photoUrl = avatarObj.getString("url");							
							photoList.add(onePhoto);
							
							photoPost.photos = photoList;
						} else if (TextUtils.equals(photoPost.type, "cover")) {
							JSONObject avatarObj = jsonContent.getJSONObject("cover");
								
							List<PhotoPost.Photo> photoList = new ArrayList<PhotoPost.Photo>();
							
							PhotoPost.Photo onePhoto = new PhotoPost.Photo();
							onePhoto.photoId = avatarObj.getString("photoId");
							onePhoto.photoUrl = avatarObj.getString("url");							
							photoList.add(onePhoto);
							
							photoPost.photos = photoList;
						}
						
						newPost.post = photoPost;
						postList.add(newPost);
						
					} else if (TextUtils.equals(jsonStrPostType, "album")) {
						// Album posts in this feed accept clanwall targets and require
						// content.photos.
						AlbumPost albumPost = new AlbumPost();
						albumPost.type = jsonStrPostType;
						albumPost.isShared = jsonInsideOnePost.getBoolean("shared");
						
						if (jsonInsideOnePost.has("to")) {
							JSONObject jsonTo = jsonInsideOnePost.getJSONObject("to");
							albumPost.toWallType = jsonTo.getString("wall");
							if (jsonTo.has("aliasId"))
								albumPost.aliasIdInTo = jsonTo.getString("aliasId");
							else
								albumPost.aliasIdInTo = "";

							if (TextUtils.equals(albumPost.toWallType, "userwall")) {
								albumPost.toWallName = jsonTo.getString("fullname");
								albumPost.toWallId = jsonTo.getString("userId");
								
							} else if (TextUtils.equals(albumPost.toWallType, "gamewall")) {
								albumPost.toWallId = jsonTo.getString("gameId");
								albumPost.toWallName = jsonTo.getString("name");
								
							} else if (TextUtils.equals(albumPost.toWallType, "clanwall")) {
								albumPost.toWallId = jsonTo.getString("clanId");
								albumPost.toWallName = jsonTo.getString("name");
							}
						}
						
						albumPost.totalShared = jsonInsideOnePost.getInt("totalShare");
						albumPost.canComment = jsonInsideOnePost.getBoolean("canComment");
						albumPost.canDelete = jsonInsideOnePost.getBoolean("canDelete");
						albumPost.canShare = jsonInsideOnePost.getBoolean("canShare");
						albumPost.totalComments = jsonInsideOnePost.getInt("totalComment");
						albumPost.isLiked = jsonInsideOnePost.getBoolean("liked");
						albumPost.totalLikes = jsonInsideOnePost.getInt("totalLike");
						albumPost.privacy = jsonInsideOnePost.getString("privacy");
						albumPost.timestamp = jsonInsideOnePost.getString("timestamp");
						
						JSONObject byObj = jsonInsideOnePost.getJSONObject("by");
						if (byObj.has("client"))
							albumPost.fromClient = byObj.getString("client");
						if (byObj.has("type")) {
							albumPost.byType = byObj.getString("type");
							if (byObj.getString("type").equals("people")) {
								albumPost.byUserAvatar = byObj.getString("avatar");
								albumPost.byUserName = byObj.getString("fullname");
								albumPost.byUserId = byObj.getString("userId");
								if (byObj.has("aliasId"))
									albumPost.byAliasId = byObj.getString("aliasId");
							} else {
								albumPost.byUserAvatar = byObj.getString("icon");
								albumPost.byUserName = byObj.getString("name");
								albumPost.byUserId = byObj.getString("gameId");
							}
						} else {
							albumPost.byType = "people";
							albumPost.byUserAvatar = byObj.getString("avatar");
							albumPost.byUserName = byObj.getString("fullname");
							albumPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId"))
								albumPost.byAliasId = byObj.getString("aliasId");
						}
						albumPost.postId = jsonInsideOnePost.getString("postId");

						JSONObject jsonContent = jsonInsideOnePost.getJSONObject("content");
						if (jsonContent.has("text"))
							albumPost.text = jsonContent.getString("text");
						else albumPost.text = "";
						
						if (jsonContent.has("with")) {
							List<Post.WithObj> withList = new ArrayList<Post.WithObj>();
							JSONArray withArr = jsonContent.getJSONArray("with");
							int withArrLength = withArr.length();
							for (int j = 0 ; j < withArrLength ; j++) {
								Post.WithObj withUser = new Post.WithObj();
								JSONObject withObj = withArr.getJSONObject(j);
								withUser.userId = withObj.getString("userId");
								withUser.userName = withObj.getString("fullname");
								withUser.avatar = withObj.getString("avatar");
								if (withObj.has("aliasId"))
									withUser.aliasId = withObj.getString("aliasId");
								withList.add(withUser);
							}
							albumPost.withList = withList;
						}
						if (jsonContent.has("tags")) {
							List<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
							JSONArray mentionArr = jsonContent.getJSONArray("tags");
							int mentionedSize = mentionArr.length();
							for (int j = 0 ; j < mentionedSize ; j++) {
								JSONObject oneMentionedObj = mentionArr.getJSONObject(j);
								TagAndMention oneMentioned = new TagAndMention();
								oneMentioned.tagType = oneMentionedObj.getString("type");
								oneMentioned.tagOffset = oneMentionedObj.getInt("offset");
								oneMentioned.tagLength = oneMentionedObj.getInt("length");
								if (oneMentioned.tagType.equalsIgnoreCase("hashtag"))
									oneMentioned.tagText = oneMentionedObj.getString("hashtag");
								else if (oneMentioned.tagType.equalsIgnoreCase("peopletag"))
									oneMentioned.taggedUserId = oneMentionedObj.getString("userId");
								mentionedList.add(oneMentioned);
							}
							albumPost.mentionedList = mentionedList;
						}
						if (jsonContent.has("place")) {
							JSONObject placeObj = jsonContent.getJSONObject("place");
							albumPost.latitude = placeObj.getDouble("lat");
							albumPost.longitude = placeObj.getDouble("long");
							albumPost.place = placeObj.getString("text");
						}
						if (jsonContent.has("links")) {
							JSONArray linkArr = jsonContent.getJSONArray("links");
							int linkArr_length = linkArr.length();
							List<LinkPost.Link> links = new ArrayList<LinkPost.Link>();
							for (int j = 0 ; j < linkArr_length; j++) {
								JSONObject linkObj = linkArr.getJSONObject(j);
								LinkPost.Link link = new LinkPost.Link();
								link.link = linkObj.getString("link");
								link.offset = linkObj.getInt("offset");
								link.length = linkObj.getInt("length");
								links.add(link);
							}
							albumPost.links = links;
						}
						
						// Each album photo needs photoId and url; an empty array gives an empty
						// list.
						JSONArray photoArr = jsonContent.getJSONArray("photos");
						int photoArr_length = photoArr.length();
						List<AlbumPost.Photo> photos = new ArrayList<AlbumPost.Photo>();
						for (int j = 0; j < photoArr_length; j++) {
							JSONObject photoObj = photoArr.getJSONObject(j);
							AlbumPost.Photo photo = new AlbumPost.Photo();
							photo.photoId = photoObj.getString("photoId");
							photo.photoUrl = photoObj.getString("url");
							photos.add(photo);
						}
						albumPost.photos = photos;
						
						newPost.post = albumPost;
						postList.add(newPost);
					} else if(TextUtils.equals(jsonStrPostType, "link")){
						// The raw link post is logged at debug level before parsing.
						Log.d("LinkPost", jsonInsideOnePost.toString());
						
						LinkPost linkPost = new LinkPost();
						linkPost.type = "link";
						linkPost.isShared = jsonInsideOnePost.getBoolean("shared");
						
						if(jsonInsideOnePost.has("to")){
							JSONObject toObj = jsonInsideOnePost.getJSONObject("to");
							linkPost.toWallType = toObj.getString("wall");
							if (toObj.has("aliasId"))
								linkPost.aliasIdInTo= toObj.getString("aliasId");
							else
								linkPost.aliasIdInTo = "";
							if(TextUtils.equals(linkPost.toWallType, "userwall")) {
								linkPost.toWallName = toObj.getString("fullname");
								linkPost.toWallId = toObj.getString("userId");
								
							}else if(TextUtils.equals(linkPost.toWallType, "gamewall")){
								linkPost.toWallId = toObj.getString("gameId");
								linkPost.toWallName = toObj.getString("name");
								
							}else if(TextUtils.equals(linkPost.toWallType, "clanwall")){
								linkPost.toWallId = toObj.getString("clanId");
								linkPost.toWallName = toObj.getString("name");
							}
						}
						
						linkPost.totalShared = jsonInsideOnePost.getInt("totalShare");
						linkPost.canComment = jsonInsideOnePost.getBoolean("canComment");
						linkPost.canDelete = jsonInsideOnePost.getBoolean("canDelete");
						linkPost.canShare = jsonInsideOnePost.getBoolean("canShare");
						linkPost.totalComments = jsonInsideOnePost.getInt("totalComment");
						linkPost.isLiked = jsonInsideOnePost.getBoolean("liked");
						linkPost.totalLikes = jsonInsideOnePost.getInt("totalLike");
						linkPost.privacy = jsonInsideOnePost.getString("privacy");
						linkPost.timestamp= jsonInsideOnePost.getString("timestamp");
						JSONObject byObj = jsonInsideOnePost.getJSONObject("by");

						if (byObj.has("client"))
							linkPost.fromClient = byObj.getString("client");
						if (byObj.has("type")) {
							linkPost.byType = byObj.getString("type");
							if (byObj.getString("type").equals("people")) {
								linkPost.byUserAvatar = byObj.getString("avatar");
								linkPost.byUserName = byObj.getString("fullname");
								linkPost.byUserId = byObj.getString("userId");
								if (byObj.has("aliasId"))
									linkPost.byAliasId = byObj.getString("aliasId");
							} else {
								linkPost.byUserAvatar = byObj.getString("icon");
								linkPost.byUserName = byObj.getString("name");
								linkPost.byUserId = byObj.getString("gameId");
							}
						} else {
							linkPost.byType = "people";
							linkPost.byUserAvatar = byObj.getString("avatar");
							linkPost.byUserName = byObj.getString("fullname");
							linkPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId"))
								linkPost.byAliasId = byObj.getString("aliasId");
						}
						linkPost.postId = jsonInsideOnePost.getString("postId");
						JSONObject contentObj = jsonInsideOnePost.getJSONObject("content");
						linkPost.text = contentObj.getString("text");
						
						if (contentObj.has("with")) {
							List<Post.WithObj> withList = new ArrayList<Post.WithObj>();
							JSONArray withArr = contentObj.getJSONArray("with");
							int withArrLength = withArr.length();
							for (int j = 0 ; j < withArrLength ; j++) {
								Post.WithObj withUser = new Post.WithObj();
								JSONObject withObj = withArr.getJSONObject(j);
								withUser.userId = withObj.getString("userId");
								withUser.userName = withObj.getString("fullname");
								withUser.avatar = withObj.getString("avatar");
								if (withObj.has("aliasId"))
									withUser.aliasId = withObj.getString("aliasId");
								withList.add(withUser);
							}
							linkPost.withList = withList;
						}
						if (contentObj.has("tags")) {
							List<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
							JSONArray mentionArr = contentObj.getJSONArray("tags");
							int mentionedSize = mentionArr.length();
							for (int j = 0 ; j < mentionedSize ; j++) {
								JSONObject oneMentionedObj = mentionArr.getJSONObject(j);
								TagAndMention oneMentioned = new TagAndMention();
								oneMentioned.tagType = oneMentionedObj.getString("type");
								oneMentioned.tagOffset = oneMentionedObj.getInt("offset");
								oneMentioned.tagLength = oneMentionedObj.getInt("length");
								if (oneMentioned.tagType.equalsIgnoreCase("hashtag"))
									oneMentioned.tagText = oneMentionedObj.getString("hashtag");
								else if (oneMentioned.tagType.equalsIgnoreCase("peopletag"))
									oneMentioned.taggedUserId = oneMentionedObj.getString("userId");
								mentionedList.add(oneMentioned);
							}
							linkPost.mentionedList = mentionedList;
						}
						
						if (contentObj.has("place")) {
							JSONObject placeObj = contentObj.getJSONObject("place");
							linkPost.latitude = placeObj.getDouble("lat");
							linkPost.longitude = placeObj.getDouble("long");
							linkPost.place = placeObj.getString("text");
						}
						
						// Links and linkdata are both required for link posts in this feed.
						JSONArray linkArr = contentObj.getJSONArray("links");
						int linkArr_length = linkArr.length();
						List<LinkPost.Link> links = new ArrayList<LinkPost.Link>();
						for (int j = 0 ; j < linkArr_length; j++) {
							JSONObject linkObj = linkArr.getJSONObject(j);
							LinkPost.Link link = new LinkPost.Link();
							link.link = linkObj.getString("link");
							link.offset = linkObj.getInt("offset");
							link.length = linkObj.getInt("length");
							links.add(link);
						}
						JSONObject linkDataObj = contentObj.getJSONObject("linkdata");
						linkPost.title = linkDataObj.getString("title");
						linkPost.desc = linkDataObj.getString("desc");
						linkPost.thumb = linkDataObj.getString("thumb");
						linkPost.linkType = linkDataObj.getString("type");
						
						linkPost.links = links;
						
						newPost.post = linkPost;
						postList.add(newPost);
					} else if (TextUtils.equals(jsonStrPostType, "create_clan")) {
						// Clan-creation posts in this feed accept only userwall and gamewall
						// targets.
						ClanPost createClanPost = new ClanPost();
						createClanPost.type = "create_clan";
						createClanPost.isShared = jsonInsideOnePost.getBoolean("shared");
						
						if (jsonInsideOnePost.has("to")) {
							JSONObject jsonTo = jsonInsideOnePost.getJSONObject("to");
							createClanPost.toWallType = jsonTo.getString("wall");
							if (jsonTo.has("aliasId"))
								createClanPost.aliasIdInTo = jsonTo.getString("aliasId");
							else
								createClanPost.aliasIdInTo = "";
							if (TextUtils.equals(createClanPost.toWallType, "userwall")) {
								createClanPost.toWallName = jsonTo.getString("fullname");
								createClanPost.toWallId = jsonTo.getString("userId");
								
							} else if (TextUtils.equals(createClanPost.toWallType, "gamewall")) {
								createClanPost.toWallId = jsonTo.getString("gameId");
								createClanPost.toWallName = jsonTo.getString("name");
							}
						}
						
						createClanPost.totalShared = jsonInsideOnePost.getInt("totalShare");
						createClanPost.canComment = jsonInsideOnePost.getBoolean("canComment");
						createClanPost.canDelete = jsonInsideOnePost.getBoolean("canDelete");
						createClanPost.canShare = jsonInsideOnePost.getBoolean("canShare");
						createClanPost.totalComments = jsonInsideOnePost.getInt("totalComment");
						createClanPost.isLiked = jsonInsideOnePost.getBoolean("liked");
						createClanPost.totalLikes = jsonInsideOnePost.getInt("totalLike");
						createClanPost.privacy = jsonInsideOnePost.getString("privacy");
						createClanPost.timestamp = jsonInsideOnePost.getString("timestamp");
						JSONObject byObj = jsonInsideOnePost.getJSONObject("by");
						if (byObj.has("client"))
							createClanPost.fromClient = byObj.getString("client");
						if (byObj.has("type")) {
							createClanPost.byType = byObj.getString("type");
							if (byObj.getString("type").equals("people")) {
								createClanPost.byUserAvatar = byObj.getString("avatar");
								createClanPost.byUserName = byObj.getString("fullname");
								createClanPost.byUserId = byObj.getString("userId");
								if (byObj.has("aliasId"))
									createClanPost.byAliasId = byObj.getString("aliasId");
							} else {
								createClanPost.byUserAvatar = byObj.getString("icon");
								createClanPost.byUserName = byObj.getString("name");
								createClanPost.byUserId = byObj.getString("gameId");
							}
						} else {
							createClanPost.byType = "people";
							createClanPost.byUserAvatar = byObj.getString("avatar");
							createClanPost.byUserName = byObj.getString("fullname");
							createClanPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId"))
								createClanPost.byAliasId = byObj.getString("aliasId");
						}

						createClanPost.postId = jsonInsideOnePost.getString("postId");
						JSONObject contentObj = jsonInsideOnePost.getJSONObject("content");
						createClanPost.text = contentObj.getString("text");
						// content.clan must carry cover, image, memberStatus, gameName, gameId,
						// clanId, role, name and an int totalMember.
						JSONObject clanObj = contentObj.getJSONObject("clan");
						createClanPost.clanCover = clanObj.getString("cover");
						createClanPost.clanIcon = clanObj.getString("image");
						createClanPost.memberStatus = clanObj.getString("memberStatus");
						createClanPost.gameName = clanObj.getString("gameName");
						createClanPost.gameId = clanObj.getString("gameId");
						createClanPost.clanId = clanObj.getString("clanId");
						createClanPost.role = clanObj.getString("role");
						createClanPost.clanName = clanObj.getString("name");
						createClanPost.totalMembers = clanObj.getInt("totalMember");
						
						newPost.post = createClanPost;
						postList.add(newPost);
						
					} else if (TextUtils.equals(jsonStrPostType, "follow")) {
						// Follow posts here read no "to" block and do not look at the post's "by"
						// object.
						FollowPost followPost = new FollowPost();
						followPost.type = "follow";
						followPost.isShared = jsonInsideOnePost.getBoolean("shared");
						followPost.totalShared = jsonInsideOnePost.getInt("totalShare");
						followPost.canComment = jsonInsideOnePost.getBoolean("canComment");
						followPost.canDelete = jsonInsideOnePost.getBoolean("canDelete");
						followPost.canShare = jsonInsideOnePost.getBoolean("canShare");
						followPost.totalComments = jsonInsideOnePost.getInt("totalComment");
						followPost.isLiked = jsonInsideOnePost.getBoolean("liked");
						followPost.totalLikes = jsonInsideOnePost.getInt("totalLike");
						followPost.privacy = jsonInsideOnePost.getString("privacy");
						followPost.timestamp = jsonInsideOnePost.getString("timestamp");
						// The author comes from the wrapper entry's "from" object, not from the
						// nested post. A follow entry without "from" ends the parse.
						JSONObject fromObj = onePost.getJSONObject("from");

						followPost.byUserAvatar = fromObj.getString("avatar");
						followPost.byUserName = fromObj.getString("fullname");
						followPost.byUserId = fromObj.getString("userId");
						if (fromObj.has("aliasId"))
							followPost.byAliasId = fromObj.getString("aliasId");
						
						followPost.postId = jsonInsideOnePost.getString("postId");
						JSONObject contentObj = jsonInsideOnePost.getJSONObject("content");
						followPost.text = contentObj.getString("text");
						// content.follow is required. Each entry needs userId, fullname, avatar,
						// cover and an int totalFollower.
						JSONArray followArr = contentObj.getJSONArray("follow");
						int followArr_length = followArr.length();
						List<FollowPost.FollowObj> followList = new ArrayList<FollowPost.FollowObj>();
						for (int j = 0; j < followArr_length ; j++) {
							JSONObject followObj = followArr.getJSONObject(j);
							FollowPost.FollowObj followed = new FollowPost.FollowObj();
							followed.followedUserId = followObj.getString("userId");
							followed.followedUserName = followObj.getString("fullname");
							followed.followedUserAvatar = followObj.getString("avatar");
							followed.followedUserCover = followObj.getString("cover");
							followed.numberFollower = followObj.getInt("totalFollower");
							if (followObj.has("followed"))
								followed.followed = followObj.getBoolean("followed");
							if (followObj.has("followedMe"))
								followed.followedMe = followObj.getBoolean("followedMe");
							followList.add(followed);
						}
						followPost.followList = followList;
						newPost.post = followPost;
						postList.add(newPost);
					} else if (TextUtils.equals(jsonStrPostType, "share")) {
						// The raw shared post is logged at info level before parsing.
						Log.i("SharedPost", jsonInsideOnePost.toString());
						SharedPost sharedPost = new SharedPost();
						sharedPost.type = jsonInsideOnePost.getString("type");
						sharedPost.isShared = jsonInsideOnePost.getBoolean("shared");
						sharedPost.totalShared = jsonInsideOnePost.getInt("totalShare");
						sharedPost.canComment = jsonInsideOnePost.getBoolean("canComment");
						sharedPost.canDelete = jsonInsideOnePost.getBoolean("canDelete");
						sharedPost.totalComments = jsonInsideOnePost.getInt("totalComment");
						sharedPost.isLiked = jsonInsideOnePost.getBoolean("liked");
						sharedPost.totalLikes = jsonInsideOnePost.getInt("totalLike");
						sharedPost.privacy = jsonInsideOnePost.getString("privacy");
						sharedPost.timestamp = jsonInsideOnePost.getString("timestamp");
						// Here "to" is required for shares, and aliasIdInTo is not read.
						JSONObject to = jsonInsideOnePost.getJSONObject("to");
						sharedPost.toWallType = to.getString("wall");
						if (sharedPost.toWallType.equals("userwall")) {
							sharedPost.toWallName = to.getString("fullname");
							sharedPost.toWallId = to.getString("userId");
						} else if (sharedPost.toWallType.equals("gamewall")) {
							sharedPost.toWallId = to.getString("gameId");
							sharedPost.toWallName = to.getString("name");
						}
						
						JSONObject byObj = jsonInsideOnePost.getJSONObject("by");
						if (byObj.has("client"))
							sharedPost.fromClient = byObj.getString("client");
						if (byObj.has("type")) {
							sharedPost.byType = byObj.getString("type");
							if (byObj.getString("type").equals("people")) {
								sharedPost.byUserAvatar = byObj.getString("avatar");
								sharedPost.byUserName = byObj.getString("fullname");
								sharedPost.byUserId = byObj.getString("userId");
								if (byObj.has("aliasId"))
									sharedPost.byAliasId = byObj.getString("aliasId");
							} else {
								sharedPost.byUserAvatar = byObj.getString("icon");
								sharedPost.byUserName = byObj.getString("name");
								sharedPost.byUserId = byObj.getString("gameId");
							}
						} else {
							sharedPost.byType = "people";
							sharedPost.byUserAvatar = byObj.getString("avatar");
							sharedPost.byUserName = byObj.getString("fullname");
							sharedPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId"))
								sharedPost.byAliasId = byObj.getString("aliasId");
						}
						sharedPost.postId = jsonInsideOnePost.getString("postId");
						sharedPost.canUpdate = jsonInsideOnePost.getBoolean("canUpdate");
						JSONObject content = jsonInsideOnePost.getJSONObject("content");
						if (content.has("text"))
							sharedPost.text = content.getString("text");
						else sharedPost.text = "";
						JSONObject share = content.getJSONObject("share");
						JSONObject summary = share.getJSONObject("summary");
						if (summary.has("photo"))
							sharedPost.summaryPostPhoto = summary.getString("photo");
						sharedPost.summaryText = summary.getString("text");
						JSONObject shared_by = share.getJSONObject("by");
						sharedPost.summaryUserPost = shared_by.getString("fullname");
						sharedPost.summaryPhoto = shared_by.getString("avatar");
						// The original author's id prefers aliasId over userId, as in
						// parseWallPosts.
						if (shared_by.has("aliasId"))
							sharedPost.summaryUserId = shared_by.getString("aliasId");
						else sharedPost.summaryUserId = shared_by.getString("userId");
						sharedPost.sharedPostId = share.getString("postId");
						newPost.post = sharedPost;
						postList.add(newPost);
					} else if (TextUtils.equals(jsonStrPostType, "video")) {
						// Video posts in this feed read no canShare value but require canUpdate.
						Log.i("video post", jsonInsideOnePost.toString());
						VideoPost videoPost = new VideoPost();
						videoPost.type = jsonInsideOnePost.getString("type");
						videoPost.isShared = jsonInsideOnePost.getBoolean("shared");
						videoPost.totalShared = jsonInsideOnePost.getInt("totalShare");
						videoPost.canComment = jsonInsideOnePost.getBoolean("canComment");
						videoPost.canDelete = jsonInsideOnePost.getBoolean("canDelete");
						videoPost.totalComments = jsonInsideOnePost.getInt("totalComment");
						videoPost.isLiked = jsonInsideOnePost.getBoolean("liked");
						videoPost.totalLikes = jsonInsideOnePost.getInt("totalLike");
						videoPost.privacy = jsonInsideOnePost.getString("privacy");
						videoPost.timestamp = jsonInsideOnePost.getString("timestamp");

						JSONObject byObj = jsonInsideOnePost.getJSONObject("by");
						if (byObj.has("client"))
							videoPost.fromClient = byObj.getString("client");
						if (byObj.has("type")) {
							videoPost.byType = byObj.getString("type");
							if (byObj.getString("type").equals("people")) {
								videoPost.byUserAvatar = byObj.getString("avatar");
								videoPost.byUserName = byObj.getString("fullname");
								videoPost.byUserId = byObj.getString("userId");
								if (byObj.has("aliasId"))
									videoPost.byAliasId = byObj.getString("aliasId");
							} else {
								videoPost.byUserAvatar = byObj.getString("icon");
								videoPost.byUserName = byObj.getString("name");
								videoPost.byUserId = byObj.getString("gameId");
							}
						} else {
							videoPost.byType = "people";
							videoPost.byUserAvatar = byObj.getString("avatar");
							videoPost.byUserName = byObj.getString("fullname");
							videoPost.byUserId = byObj.getString("userId");
							if (byObj.has("aliasId"))
								videoPost.byAliasId = byObj.getString("aliasId");
						}
						// For videos in this feed "to" is required, and it is read after the
						// author block.
						JSONObject to = jsonInsideOnePost.getJSONObject("to");
						videoPost.toWallType = to.getString("wall");
						if (to.has("aliasId"))
							videoPost.aliasIdInTo = to.getString("aliasId");
						else
							videoPost.aliasIdInTo = "";
						if (videoPost.toWallType.equals("userwall")) {
							videoPost.toWallName = to.getString("fullname");
							videoPost.toWallId = to.getString("userId");
						} else if (videoPost.toWallType.equals("gamewall")) {
							videoPost.toWallId = to.getString("gameId");
							videoPost.toWallName = to.getString("name");
						}
						videoPost.postId = jsonInsideOnePost.getString("postId");
						videoPost.canUpdate = jsonInsideOnePost.getBoolean("canUpdate");
						JSONObject content = jsonInsideOnePost.getJSONObject("content");
						if (content.has("text"))
							videoPost.text = content.getString("text");
						else
							videoPost.text = "";
						JSONObject videoObj = content.getJSONObject("video");
						videoPost.url = videoObj.getString("url");
						videoPost.thumb = videoObj.getString("thumb");
						videoPost.site = videoObj.getString("site");
						newPost.post = videoPost;
						postList.add(newPost);
					} else if (TextUtils.equals(jsonStrPostType, "new_tip")) {
						// Tip posts in this feed read the author first and then a required "to"
						// block.
						TipPost tipPost = new TipPost();
						tipPost.type = jsonInsideOnePost.getString("type");
						tipPost.isShared = jsonInsideOnePost.getBoolean("shared");
						tipPost.totalShared = jsonInsideOnePost.getInt("totalShare");
						tipPost.canComment = jsonInsideOnePost.getBoolean("canComment");
						tipPost.canDelete = jsonInsideOnePost.getBoolean("canDelete");
						tipPost.totalComments = jsonInsideOnePost.getInt("totalComment");
						tipPost.isLiked = jsonInsideOnePost.getBoolean("liked");
						tipPost.totalLikes = jsonInsideOnePost.getInt("totalLike");
						tipPost.privacy = jsonInsideOnePost.getString("privacy");
						tipPost.timestamp = jsonInsideOnePost.getString("timestamp");
						JSONObject by = jsonInsideOnePost.getJSONObject("by");
						if (by.has("client"))
							tipPost.fromClient = by.getString("client");
						if (by.has("type")) {
							tipPost.byType = by.getString("type");
							if (by.getString("type").equals("people")) {
								tipPost.byUserAvatar = by.getString("avatar");
								tipPost.byUserName = by.getString("fullname");
								tipPost.byUserId = by.getString("userId");
								if (by.has("aliasId"))
									tipPost.byAliasId = by.getString("aliasId");
							} else {
								tipPost.byUserAvatar = by.getString("icon");
								tipPost.byUserName = by.getString("name");
								tipPost.byUserId = by.getString("gameId");
							}
						} else {
							tipPost.byType = "people";
							tipPost.byUserAvatar = by.getString("avatar");
							tipPost.byUserName = by.getString("fullname");
							tipPost.byUserId = by.getString("userId");
							if (by.has("aliasId"))
								tipPost.byAliasId = by.getString("aliasId");
						}
						// A tip without "to" ends the parse.
						JSONObject to = jsonInsideOnePost.getJSONObject("to");
						tipPost.toWallType = to.getString("wall");
						if (to.has("aliasId"))
							tipPost.aliasIdInTo = to.getString("aliasId");
						else
							tipPost.aliasIdInTo = "";
						if (tipPost.toWallType.equals("userwall")) {
							tipPost.toWallName = to.getString("fullname");
							tipPost.toWallId = to.getString("userId");
						} else if (tipPost.toWallType.equals("gamewall")) {
							tipPost.toWallId = to.getString("gameId");
							tipPost.toWallName = to.getString("name");
						}
						tipPost.postId = jsonInsideOnePost.getString("postId");
						tipPost.canUpdate = jsonInsideOnePost.getBoolean("canUpdate");
						JSONObject content = jsonInsideOnePost.getJSONObject("content");
						// content.tip must supply title, summary, thumb and tipId. summary is
						// stored as tipContent and thumb as tipThumbUrl.
						JSONObject tip = content.getJSONObject("tip");
						tipPost.tipTitle = tip.getString("title");
						tipPost.tipContent= tip.getString("summary");
						tipPost.tipThumbUrl = tip.getString("thumb");
						tipPost.tipId = tip.getString("tipId");
						newPost.post = tipPost;
						postList.add(newPost);
					} else if (TextUtils.equals(jsonStrPostType, "new_event")) {
						Log.i("event post", jsonInsideOnePost.toString());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return postList;
	}


	/**
	 * Reads a single alias from data. aliasId, alias and an int aliasNum are required, and avatar,
	 * cover and me are optional.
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
			// The Alias is created before any key is read, so it is reset to null here; a failure
			// never returns a partly filled alias.
			alias = null;
		}

		return alias;
	}

	/**
	 * Collects the entries of data.aliases as strings. On Android's org.json, getString turns a
	 * non-string element such as a number into its text.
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

	/**
	 * The Subscription is created before the reads, so a parse failure returns a non-null object
	 * rather than null.
	 */
	public static Subscription parseSubscriptions(JSONObject response) {
		Subscription sub = null;

		try {
			sub = new Subscription();

			JSONObject data = response.getJSONObject("data");

			// "will" is required, but an empty object is allowed and leaves will null. A non-empty
			// one must carry topic, payload and an int qos.
			JSONObject willObj = data.getJSONObject("will");
			Subscription.Will will = null;
			if (willObj.length() > 0) {
				String willTopicName = willObj.getString("topic");
				String payload = willObj.getString("payload");
				int willQos = willObj.getInt("qos");

				will = new Subscription.Will();
				will.topic = willTopicName;
				will.payload = payload;
				will.qos = willQos;
			}

			// host and port are required, and port must be an int.
			String host = data.getString("host");
			int port = data.getInt("port");

			// Each subscription entry needs a topic name and an int qos.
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

			// clientId and auth with username and password are required.
			String clientId = data.getString("clientId");
			JSONObject authObj = data.getJSONObject("auth");
			String username = authObj.getString("username");
			String password = authObj.getString("password");

			// All values are held in locals and copied in one group here. A failure before this
			// point returns a Subscription with none of these fields set.
			sub.clientId = clientId;
			sub.host = host;
			sub.port = port;
			sub.password = password;
			sub.will = will;
			sub.topics = topics;
			sub.username = username;

			// encrypt is read last, so if only encrypt is missing, every other field is already
			// set on the returned object.
			String encrypt = data.getString("encrypt");
			sub.encrypt = encrypt;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return sub;

	}

	/**
	 * Creates the TopicEntity first and fills it with setters as keys are read, so a failure
	 * part-way returns a partly filled topic rather than null.
	 */
	public static TopicEntity parseTopicInfo(JSONObject response) {
		TopicEntity chatTopic = null;

		try {
			chatTopic = new TopicEntity();
			JSONObject data = response.getJSONObject("data");
			String topicId = data.getString("topicId");

			String name = data.getString("name");

			String image = data.getString("image");

			// When the response has no "notification" flag, notifications default to on.
			if (data.has("notification")) {
				boolean notification = data.getBoolean("notification");
				chatTopic.setNotification(notification);
			} else {
				chatTopic.setNotification(true);
			}

			String type = data.getString("type");
			String pathPub = data.getString("pathPub");

			// options.qos is required. The core fields are set only after it is read, so a missing
			// qos leaves the name, image and ids unset.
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

				// The creator's id prefers aliasId over userId. Avatar and fullname are required
				// once "creator" exists.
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

			// game.bundleId is stored as the game's package name, next to icon, gameId and name,
			// all of them required when "game" is present.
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

			// The alias object needs alias, aliasId and avatar once it is present.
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
	 * The session object exists before parsing, and its setters run only after all five keys are
	 * read. Any missing key therefore returns an empty, non-null session.
	 */
	public static OnClanSession parseLogin(JSONObject response) {
		OnClanSession onclanSession = null;
		try {
			onclanSession = new OnClanSession();
			JSONObject data = response.getJSONObject("data");
			String accessToken = data.getString("access_token");

			String refreshToken = data.getString("refresh_token");
			String userId = data.getString("userId");
			// expires_in must be numeric; it is read as a long and stored unchanged as the expire
			// date.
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

	/**
	 * Each suggested game requires icon, gameId, name and the int counters totalFollower,
	 * totalPost and totalClan; cover is optional.
	 */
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

	/**
	 * Each suggested user needs userId, fullname, avatar, followedMe and the two follow counters;
	 * cover is optional.
	 */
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
	 * Here totalFollower and totalClan are optional, while followed and totalPost are required for
	 * each game.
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
	 * The User is created just after "data" is found and filled field by field, so a missing key
	 * returns a partly filled user.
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
			// followed, followedMe, mood and country are optional. birthday, gender and city are
			// required and are read after them.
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
			// The gem count is read from tym.green.
			JSONObject tymObj=dataObj.getJSONObject("tym");
			user.gem=tymObj.getInt("green");
			// exp is not read from the response; it is always set to the text "20".
			user.exp = "20";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}


	/**
	 * Reads "clans" from the object passed in, not from a "data" child, so the caller hands over
	 * the inner object.
	 */
	public static List<Clan> parseClanList(JSONObject data) {
		List<Clan> clans = new ArrayList<Clan>();
		try {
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
				// The clan's "level" is stored as its vip level.
				int vipLevel=clanObj.getInt("level");
				clan.setVipLevel(vipLevel);

				// Each clan requires a game object with gameId, name and icon.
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
	 * The Game is created before the detail fields, so a missing key returns a partly filled game.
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
			// screenshot must be an array of URL strings, kept in their order.
			JSONArray screenShots=dataObj.getJSONArray("screenshot");
			int scrLength=screenShots.length();
			List<String> scrList=new ArrayList<String>();
			for(int i=0;i<scrLength;i++){
				String url=screenShots.getString(i);
				scrList.add(url);
			}
			g.setScreenShots(scrList);
			JSONObject dev=dataObj.getJSONObject("dev");
			// An empty dev object sets the developer id to null; otherwise all five developer
			// fields are required.
			if(dev.length()>0){
				g.setDevId(dev.getString("userId"));
				g.setDevAvatar(dev.getString("avatar"));
				g.setDevName(dev.getString("fullname"));
				g.setDevFollowed(dev.getBoolean("followed"));
				g.setDevFollowedMe(dev.getBoolean("followedMe"));
			}else {
				g.setDevId(null);
			}
			// The store is always set to "android"; it is not read from the response.
			g.setStore("android");
			// giftcode and announcement are optional, but each requires all of its fields once
			// present.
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
	 * Takes the alias object itself. An empty object returns null without reading anything, and a
	 * failure also returns null.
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
	 * The Clan is created after "data" is found and filled in order, so a failure returns a partly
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
			// The clan's gameId comes from data, while its game name and bundle id come from the
			// nested game object.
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

			// creator.aliasId is optional, while userId, fullname and avatar are required.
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

			// The boolean notification flag is stored as an int: true becomes 1 and false becomes
			// 0.
			boolean enableNotification = data.getBoolean("notification");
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
						
			// The alias object requires alias, aliasId, avatar and cover once it is present.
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

			// The announcement is read from the game object, not from data. Its id is required and
			// its text and url are optional.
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

	/**
	 * Each game needs icon, gameId, name and an int totalFollower; followed is optional.
	 */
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

	/**
	 * Builds one TopicEntity per entry of data.topics. name, type, topicId, image, pathPub,
	 * unread, options.qos and lastMsg are required for each.
	 */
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

				// lastMsg must exist, but every field inside it is optional. An empty object gives
				// a topic with no last-message details.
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

	/**
	* Static helpers that turn server JSON responses into model objects for chats,
	* notifications, comments, stickers, users, buddies, clans and tips.
	*/

	public static TopicEntity parseNewChat(JSONObject body) {
		// Unlike parseTopicInfo, this requires pathSub and reads no notification flag, creator or
		// qos.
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
			
			// The time comes from the device clock in milliseconds, not from the response, so it
			// records when this chat was parsed.
			long now = System.currentTimeMillis();
			String timestamp = OnClanUtil.parseFullTime(now);
			topic.setTime(timestamp);
			
			// A newly created chat always starts as read.
			topic.setUnread(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return topic;
	}
	
	/**
	 * Builds Notification objects from data.notifications. Each requires notificationId, action,
	 * text, title, timestamp, read and a "from" object with userId, fullname and avatar.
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

				boolean isRead = obj.getBoolean("read");

				// Invite notifications are logged whole at info level.
				if(noti.action.equals("invite"))
					Log.i("inviteNoti", obj.toString());
				// The read flag is stored as an int: 1 for read, 0 for unread.
				if (isRead) {
					noti.isRead = 1;
				} else {
					noti.isRead = 0;
				}

				JSONObject from = obj.getJSONObject("from");
				noti.fromUserId = from.getString("userId");
				noti.fromUser = from.getString("fullname");
				noti.fromAvatar = from.getString("avatar");
				// Only follow notifications read from.followed, and for them it is required.
				if(noti.action.equals("follow")){
					noti.followedUser = from.getBoolean("followed");
				}

				// The object checks run in a fixed order, and each match overwrites the previous
				// one, so postId outranks photoId, clanId and gameId. For example, objects
				// {"gameId":"g","postId":"p"} gives objectType "post" and objectId "p".
				if (obj.has("objects")) {
					JSONObject object = obj.getJSONObject("objects");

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
	 * Each comment requires canDelete, liked, text, timestamp, int totalLike and totalReply,
	 * commentId, and a "by" object with avatar, userId, fullname and country.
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

				// The author's aliasId is kept in its own field, separate from userId.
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

						// The comparison is exact: only "hashtag" reads hashtag text, and every
						// other tag type must carry a userId, otherwise the parse ends.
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
	 * Always returns a Comment, never null. On failure it is returned with whatever fields were
	 * set before the missing key.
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

			// Unlike parseComments, the author's aliasId, when present, is stored in byUserId in
			// place of userId.
			if (by.has("aliasId")) {
				cmt.setByUserId(by.getString("aliasId"));
			} else
				cmt.setByUserId(by.getString("userId"));

			cmt.setByUserName(by.getString("fullname"));
			// tags is always set, to an empty list when the response has no "tags" key.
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
	 * Only avatar and fullname are required for each user. userId defaults to "" and the other
	 * fields are copied when present.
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
		// Builds one StickerPack per entry of data.stickers. Each pack requires icon, stickerId
		// and name.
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

				// Each pack's emojis array is required. Every emoji needs emojiId and url, which
				// become the sticker id and URL.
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

	/**
	 * The photo's "thumb" URL, not a full-size URL, is stored as photoUrl.
	 */
	public static List<PhotoPost.Photo> parseUserPhotos(JSONObject body) {
		List<PhotoPost.Photo> photos = new ArrayList<PhotoPost.Photo>();
		try {
			JSONObject data = body.getJSONObject("data");
			JSONArray arr = data.getJSONArray("photos");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				PhotoPost.Photo p = new PhotoPost.Photo();
				p.photoId = o.getString("photoId");
				p.photoUrl = o.getString("thumb");
				photos.add(p);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return photos;
	}

	/**
	 * Builds Buddie objects from data.members. Each member requires avatar, fullname, userId,
	 * timestamp, an int level and role.
	 */
	public static List<Buddie> parseClanMembers(JSONObject body) {
		List<Buddie> buddies = new ArrayList<Buddie>();
		try {
			JSONObject rs = body.getJSONObject("data");
			JSONArray buddie_array = rs.getJSONArray("members");
			if (buddie_array.length() > 0) {
				int size = buddie_array.length();
				// Walking the array from the end reverses its order: members [a, b, c] come back
				// as [c, b, a].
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
					// Clan members always get an empty account type.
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
		// Every buddy requires accountType, ralbetecUserId, avatar, mood, fullname, status and
		// userId; none is optional.
		List<Buddie> buddies = new ArrayList<Buddie>();
		try {
			JSONObject rs = body.getJSONObject("data");
			JSONArray buddie_array = rs.getJSONArray("buddies");
			if (buddie_array.length() > 0) {
				int size = buddie_array.length();
				for (int i = 0; i < size; i++) {
					JSONObject obj = buddie_array.getJSONObject(i);
					Buddie buddie = new Buddie();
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
	 * Search results give only avatar, fullname and userId for each buddy, all required.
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
		// userId, fullname and avatar are required; aliasId and timestamp are copied when present.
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
	 * Each clan requires clanId, name, image, cover, verified, the three int counters, status and
	 * role; desc, game, memberStatus and creator are optional.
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
						// An alias nested in the game object fills only the fields it has. Its
						// display name comes from "fullname".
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
					
					cl.setRole(item.getString("role"));
					
					//creator
					if(item.has("creator")){
						// Only the creator's userId is kept.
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
	 * Each tip requires tipId, title, timestamp, sticked, totalComment and totalView, plus a "by"
	 * object with fullname and avatar.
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
				// The server key "sticked" is stored through setSticky.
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
			// Reads "clans" straight from the object passed in. Each clan requires memberStatus,
			// role, level and a game object.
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
				clan.setVipLevel(cla.getInt("level"));
				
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



	/**
	 * Each entry requires avatar, the two follow counters, fullname, an int level and userId.
	 * Missing followed and followedMe are set to false, and status is optional.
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
	 * Unlike the following list, the follow counters are optional here and no level is read.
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
	 * The PhotoFull is created before the detail fields are read, so a missing key returns a
	 * partly filled photo.
	 */
	public static PhotoFull parsePhotoDetails(JSONObject json) {
		PhotoFull photo = null;
		try {
			JSONObject dataObj = json.getJSONObject("data");
			photo = new PhotoFull();
			photo.setPhotoId(dataObj.getString("photoId"));
			photo.setPhotoUrl(dataObj.getString("url"));
			photo.setLiked(dataObj.getBoolean("liked"));
			// The "post" object is optional. Inside it postId is optional, and once "to" exists
			// its wall is required.
			if (dataObj.has("post")) {
				JSONObject postObj = dataObj.getJSONObject("post");
				if (postObj.has("postId")) {
					photo.setPostId(postObj.getString("postId"));
				}
				if (postObj.has("to")) {
					JSONObject toObj = postObj.getJSONObject("to");
					if (toObj.has("aliasId")) {
						photo.setAliasId(toObj.getString("aliasId"));
					}
					photo.setToWallType(toObj.getString("wall"));
					// Wall types are compared ignoring case and cover gamewall, userwall and
					// clanwall; any other wall stores only the type.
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
			if (dataObj.has("text")) {
				photo.setText(dataObj.getString("text"));
			} else {
				photo.setText("");
			}
			photo.setTimestamp(dataObj.getString("timestamp"));
			// A missing totalComment becomes 0, while totalLike is required.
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
	 * The type argument, compared ignoring case, decides which keys each result is read from. An
	 * unrecognised type still adds one empty SearchHistory per result.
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
						// The extra fields hold counts as text, through getString. For a game they
						// are totalFollower and totalPost; for people, level and totalFollower;
						// for a clan, level and totalMember.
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
	 * Reads responseData.results instead of data.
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
				// The thumbnail URL from "tbUrl" is stored as the photo id, and "url" as the photo
				// URL.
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
	 * The Tip is created after "data" is found and filled in order, so a failure returns a partly
	 * filled tip.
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
			// content.html is required and becomes the tip's HTML content.
			tip.setHtmlContent(data.getJSONObject("content").getString("html"));
			if (data.has("game")) {
				JSONObject gameObj = data.getJSONObject("game");
				// Once "game" is present, its aliasId, gameId, name and icon are all required.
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
	 * Every setting is a required boolean, and each setter runs right after its read, so a missing
	 * key leaves the later settings at their defaults.
	 */
	public static NotificationSettings parseNotificationSettings(JSONObject json) {
		NotificationSettings notificationSettings = null;
		try {
			JSONObject data = json.getJSONObject("data");
			notificationSettings = new NotificationSettings();
			notificationSettings.setShare(data.getBoolean("share"));
			notificationSettings.setAlsoComment(data
					.getBoolean("also_comment"));
			// Several keys map to differently named settings: clan_invite to inviteClan, tag to
			// tagPhoto, comment_tag to commentTagPhoto, clan_post to clanNewPost, reply to
			// comment, and wall_post to newGame.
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
	 * All twelve account fields are required and are assigned in order, so a missing one returns a
	 * partly filled user.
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
			// The server key "useAlias" is stored in userAlias.
			user.userAlias = data.getString("useAlias");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Each alias requires aliasId, alias, an int aliasNum, avatar and a game object with icon,
	 * gameId and name.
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
	 * Each nearby game requires icon, gameId, name, totalFollower and a users array. Every user
	 * needs avatar, userId, the follow flags, lat, long and fullname.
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
				// The game's coordinates are copied from its first user. With no users they stay
				// unset.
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
	 * Each nearby user requires a numeric distance, lat and long, plus avatar, fullname, userId
	 * and both follow flags; the follow counters are optional.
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
	 * Each friend requires userId, fullname, avatar and both follow counters; the followed flags
	 * are copied only when present.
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
	 * Reads "requests" straight from the object passed in. aliasId is the only optional field of a
	 * request.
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
	 * Reads "items" straight from the object passed in. Each item requires its sticker, author,
	 * icon, name and counters, plus a screenshot array and a price object.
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
					// The screenshot array is sized to the JSON array. Each element must be an
					// object with a url, and the URLs are stored in the same order.
					String[] screenShots = new String[screenShotArray.length()];
					for (int j = 0; j < screenShotArray.length(); j++) {
						screenShots[j] = screenShotArray.getJSONObject(j)
								.getString("url");
					}
					shopItem.setScreenShot(screenShots);
					// price.type and an int price.value are stored as the item's type and value.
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
	 * Reads "likes" straight from the object passed in. Each like requires avatar, fullname and
	 * userId, and aliasId is optional.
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
