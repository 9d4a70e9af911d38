package com.ralbetec.onclan.commons;

import android.text.TextUtils;
import android.util.Log;
import com.ralbetec.onclan.model.AlbumPost;
import com.ralbetec.onclan.model.ClanPost;
import com.ralbetec.onclan.model.FollowPost;
import com.ralbetec.onclan.model.LinkPost;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.model.Post;
import com.ralbetec.onclan.model.SharedPost;
import com.ralbetec.onclan.model.TagAndMention;
import com.ralbetec.onclan.model.TextPost;
import com.ralbetec.onclan.model.TipPost;
import com.ralbetec.onclan.model.VideoPost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that turn feed JSON into post models.
 */
public class JsonUtil {

	/**
	 * Builds the post model matching the "type" of the "data" object.
	 * Returns null if the JSON cannot be parsed.
	 */
	public static Post parsePostInfo(JSONObject jsonObj) {
		// jsonObj must not be null. This log call is outside the try, so a null argument throws
		// NullPointerException instead of returning null. The whole payload is logged on every
		// call.
		Log.i("postJson", jsonObj.toString());
		Post post = null;

		try {
			// Both "data" and its "type" are required; without either the method returns null.
			JSONObject dataObj = jsonObj.getJSONObject("data");
			List<PhotoPost.Photo> photoList = new ArrayList<PhotoPost.Photo>();

			String type = dataObj.getString("type");

			Log.i("typeNotification", type);

			if (TextUtils.equals(type, "status")) {

				TextPost textPost = new TextPost();

				textPost.type = "status";

				// The flags and counters below are required. A missing one, or a value of the
				// wrong kind, aborts the parse and yields null.
				textPost.isShared = dataObj.getBoolean("shared");
				if (dataObj.has("to")) {
					JSONObject to = dataObj.getJSONObject("to");
					textPost.toWallType = to.getString("wall");

					// Whenever "to" exists, aliasIdInTo is set to "" instead of being left null.
					// It stays unset only when the post has no "to" at all.
					if (to.has("aliasId")) {
						textPost.aliasIdInTo = to.getString("aliasId");
					} else {
						textPost.aliasIdInTo = "";
					}

					// Wall types other than userwall and gamewall keep the wall type but leave
					// toWallId and toWallName unset.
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

				if (by.has("client"))
					textPost.fromClient = by.getString("client");

				// An author without "type" is treated as a person. For any type other than
				// "people", the game fields are read instead, so byUserId then holds a gameId and
				// byUserAvatar the game's icon.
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
					textPost.byType = "people";
					textPost.byUserAvatar = by.getString("avatar");
					textPost.byUserName = by.getString("fullname");
					textPost.byUserId = by.getString("userId");
					if (by.has("aliasId"))
						textPost.byAliasId = by.getString("aliasId");
				}

				textPost.postId = dataObj.getString("postId");

				JSONObject content = dataObj.getJSONObject("content");
				textPost.text = content.getString("text");

				// "with" is optional, but when present every entry needs userId, fullname and
				// avatar.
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

						// A tag without "userId" is still kept, with taggedUserId unset.
						if (tagObj.has("userId"))
							tag.taggedUserId = tagObj.getString("userId");

						mentionedList.add(tag);
					}

					textPost.mentionedList = mentionedList;
				}

				// "place" is optional, but when present lat, long and text are all required.
				if (content.has("place")) {
					JSONObject place = content.getJSONObject("place");
					textPost.latitude = place.getLong("lat");
					textPost.longitude = place.getLong("long");
					textPost.place = place.getString("text");
				}

				post = textPost;

			} else if (TextUtils.equals(type, "photo") || TextUtils.equals(type, "avatar") || TextUtils.equals(type, "cover")) {

				PhotoPost photoPost = new PhotoPost();

				// The type is copied as given because the photo dispatch below branches on it.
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
					photoPost.latitude = place.getLong("lat");
					photoPost.longitude = place.getLong("long");
					photoPost.place = place.getString("text");
				}

				// Links are optional for photo and album posts but required for link posts.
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
				// The type copied above picks the source. "photo" requires a "photos" array, while
				// "avatar" and "cover" each require a single object under their own key and always
				// give a one-element list.
				if (TextUtils.equals(photoPost.type, "photo")) {

					photosArr = content.getJSONArray("photos");
					totalPhotos = photosArr.length();
					photoList = new ArrayList<PhotoPost.Photo>();

					// An empty "photos" array gives an empty list, not an error.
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

					// Albums also accept a clan wall, whose id comes from "clanId". The other post
					// types handle only user and game walls.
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

				// Album text is optional and defaults to "", whereas most other types require it.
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
						// Only the album parser reads an alias for users in the "with" list.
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

						// Albums read tag details by kind, matched case-insensitively. A hashtag
						// must carry "hashtag" and a people tag must carry "userId"; any other
						// kind keeps only type, offset and length.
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
					albumPost.latitude = place.getLong("lat");
					albumPost.longitude = place.getLong("long");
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

				// Every album must have a "photos" array, even if it is empty.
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
					linkPost.latitude = place.getLong("lat");
					linkPost.longitude = place.getLong("long");
					linkPost.place = place.getString("text");
				}

				// For link posts both "links" and "linkdata" are required; a missing one makes the
				// result null.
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

				JSONObject linkData = content.getJSONObject("linkdata");
				linkPost.title = linkData.getString("title");
				linkPost.desc = linkData.getString("desc");
				linkPost.thumb = linkData.getString("thumb");
				linkPost.linkType = linkData.getString("type");

				linkPost.links = linkList;

				post = linkPost;
			} else if (TextUtils.equals(type, "create_clan")) {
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

				// Clan creation posts read the author as a person with no "type" check, so avatar,
				// fullname and userId are all required.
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

				// Every clan field, including totalMember, is required.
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
				FollowPost followPost = new FollowPost();

				followPost.type = "follow";

				// Follow posts do not read "to", so the wall fields stay unset.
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

				// The "follow" array is required; an empty one gives an empty list.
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
					
					// followed and followedMe are optional and keep the model's defaults when
					// absent. The other follow fields are required.
					if (followObj.has("followed"))
						follow.followed = followObj.getBoolean("followed");
					
					if(followObj.has("followedMe"))
						follow.followedMe = followObj.getBoolean("followedMe");
					
					followList.add(follow);
				}

				followPost.followList = followList;

				post = followPost;

			} else if (TextUtils.equals(type, "share")) {
				SharedPost sharedPost = new SharedPost();

				// The type is taken from the payload, which in this branch always equals "share".
				sharedPost.type = dataObj.getString("type");
				sharedPost.isShared = dataObj.getBoolean("shared");

				sharedPost.totalShared = dataObj.getInt("totalShare");
				sharedPost.canComment = dataObj.getBoolean("canComment");
				sharedPost.canDelete = dataObj.getBoolean("canDelete");
				sharedPost.totalComments = dataObj.getInt("totalComment");
				sharedPost.isLiked = dataObj.getBoolean("liked");
				sharedPost.totalLikes = dataObj.getInt("totalLike");
				sharedPost.privacy = dataObj.getString("privacy");
				sharedPost.timestamp = dataObj.getString("timestamp");

				// Unlike the other types, a shared post must have a "to" object. Without one the
				// result is null.
				JSONObject to = dataObj.getJSONObject("to");
				sharedPost.toWallType = to.getString("wall");

				if (sharedPost.toWallType.equals("userwall")) {
					sharedPost.toWallName = to.getString("fullname");
					sharedPost.toWallId = to.getString("userId");
				} else if (sharedPost.toWallType.equals("gamewall")) {
					// This is the only lookup allowed to fail. A game wall without "aliasId" is
					// logged and parsing goes on to read gameId and name, whereas any other
					// missing key aborts the whole post.
					try {
						sharedPost.byAliasId = to.getString("aliasId");
					} catch (Exception e) {
						e.printStackTrace();
					}
					sharedPost.toWallId = to.getString("gameId");
					sharedPost.toWallName = to.getString("name");

				}

				// Here "by" has no "type" branch. Fullname, userId, client and avatar are all
				// required, so an author lacking any of them fails the parse.
				JSONObject shareBy = dataObj.getJSONObject("by");
				sharedPost.byUserName = shareBy.getString("fullname");
				sharedPost.byUserId = shareBy.getString("userId");
				sharedPost.fromClient = shareBy.getString("client");
				sharedPost.byUserAvatar = shareBy.getString("avatar");

				sharedPost.postId = dataObj.getString("postId");
				// canUpdate is required only for shared posts, and canShare is not read for them.
				sharedPost.canUpdate = dataObj.getBoolean("canUpdate");

				JSONObject content = dataObj.getJSONObject("content");
				sharedPost.text = content.getString("text");

				JSONObject share = content.getJSONObject("share");

				JSONObject summary = share.getJSONObject("summary");
				sharedPost.summaryText = summary.getString("text");
				// The summary photo is optional and stays unset when absent. The original author's
				// fullname, avatar and userId below are required.
				if(summary.has("photo")){
					sharedPost.summaryPostPhoto = summary.getString("photo");
				}

				JSONObject postBy = share.getJSONObject("by");
				sharedPost.summaryUserPost = postBy.getString("fullname");
				sharedPost.summaryPhoto = postBy.getString("avatar");
				sharedPost.summaryUserId = postBy.getString("userId");

				sharedPost.sharedPostId = share.getString("postId");

				post = sharedPost;
			} else if (TextUtils.equals(type, "video")) {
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

				// A video post must have a "video" object with url, thumb and site, read before
				// the optional lists.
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
					videoPost.latitude = place.getLong("lat");
					videoPost.longitude = place.getLong("long");
					videoPost.place = place.getString("text");
				}

				post = videoPost;
			} else if (TextUtils.equals(type, "new_tip")) {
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
				
				// Tip text is optional and stays unset, not "", when absent.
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
					tipPost.latitude = place.getLong("lat");
					tipPost.longitude = place.getLong("long");
					tipPost.place = place.getString("text");
				}

				post = tipPost;
			} else {
				// An unrecognised type gives a bare Post instead of null, with every field at its
				// default. A non-null result does not by itself mean the type was understood.
				post = new Post();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// post is assigned only as the last step of each branch. A JSONException from any missing
		// required key therefore skips that assignment, and null is returned instead of a
		// half-filled model.
		return post;
	}

}
