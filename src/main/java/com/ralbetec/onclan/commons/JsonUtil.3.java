package com.ralbetec.onclan.commons;

import android.text.TextUtils;
import android.util.Log;
import com.ralbetec.onclan.model.AlbumPost;
import com.ralbetec.onclan.model.ClanPost;
import com.ralbetec.onclan.model.FollowPost;
import com.ralbetec.onclan.model.LinkPost;
import com.ralbetec.onclan.model.NewsFeed;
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

public class JsonUtil {

	/**
	 * Parses the posts of a wall response into news feed items. Parsing stops
	 * at the first malformed post; the items parsed so far are returned.
	 */
	public static List<NewsFeed> parseWallPosts(JSONObject json, boolean isAlias,
			boolean hasAlias) {
		List<NewsFeed> newsList = new ArrayList<NewsFeed>();
		// Declared outside the loop but reassigned to a fresh TextPost for every status post, so
		// no field carries over from an earlier post.
		TextPost textPost = null;
		int length = 0;
		try {
			// A missing "data" object or "posts" array throws before the loop, so the caller gets
			// an empty list rather than an exception.
			JSONObject obj = json.getJSONObject("data");
			JSONArray jsonArray = obj.getJSONArray("posts");
			if (jsonArray.length() > 0) {
				length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject postObj = jsonArray.getJSONObject(i);
					// A NewsFeed is created for every post but only added for recognised types.
					// Unknown types and "new_event" produce no item and do not stop parsing, so
					// the result can be shorter than the "posts" array.
					NewsFeed news = new NewsFeed();
					String postType = postObj.getString("type");
					if (TextUtils.equals(postType, "status")) {
						textPost = new TextPost();
						textPost.type = "status";

						textPost.isShared = postObj.getBoolean("shared");

						// "to" is optional. When it is present, aliasIdInTo is set to "" if the
						// key is absent, so it is never null. When "to" is absent, none of the to*
						// fields are touched.
						if (postObj.has("to")) {
							JSONObject toObj = postObj.getJSONObject("to");
							textPost.toWallType = toObj.getString("wall");

							if (toObj.has("aliasId")) {
								textPost.aliasIdInTo = toObj
										.getString("aliasId");
							} else {
								textPost.aliasIdInTo = "";
							}

							// Only user walls and game walls fill toWallName and toWallId. Any
							// other wall value keeps just toWallType and aliasIdInTo.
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

						// Each of these getters throws if its key is missing or can't be
						// converted. A post lacking any one of these counters or flags therefore
						// ends parsing of the whole page, not just this post.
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
						// client is optional and stays unset when absent.
						if (byObj.has("client")) {
							textPost.fromClient = byObj.getString("client");
						}
						// A "by" whose type is "people" is read as a user, from avatar, fullname
						// and userId. Any other type value is read as a game, from icon, name and
						// gameId. The comparison is case-sensitive, so "People" takes the game
						// branch.
						if (byObj.has("type")) {
							textPost.byType = byObj.getString("type");

							if (byObj.getString("type").equals("people")) {
								textPost.byUserAvatar = byObj
										.getString("avatar");
								textPost.byUserName = byObj
										.getString("fullname");
								textPost.byUserId = byObj.getString("userId");
								// byAliasId stays unset when absent. It is not defaulted to "" the
								// way aliasIdInTo is.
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
							// With no "type" key the author is assumed to be a user, and byType is
							// set to "people" explicitly. After this block byType is never null.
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
						// Status, link, clan and follow posts require "text". Photo, album, video
						// and share posts fall back to "" instead.
						textPost.text = contentObj.getString("text");

						// get list users was tagged in status
						if (contentObj.has("with")) {
							List<Post.WithObj> withList = new ArrayList<Post.WithObj>();
							JSONArray withArray = contentObj
									.getJSONArray("with");
							// Each tagged user must have userId, fullname and avatar; aliasId is
							// optional. One incomplete entry ends parsing of the whole page.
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

						if (contentObj.has("tags")) {
							List<TagAndMention> mentionedList = new ArrayList<TagAndMention>();
							JSONArray mentionArray = contentObj
									.getJSONArray("tags");
							for (int t = 0; t < mentionArray.length(); t++) {
								JSONObject mentionObj = mentionArray
										.getJSONObject(t);
								TagAndMention tag = new TagAndMention();
								tag.tagType = mentionObj.getString("type");
								// offset and length are required ints for every tag, whatever its
								// type.
								tag.tagOffset = mentionObj.getInt("offset");
								tag.tagLength = mentionObj.getInt("length");
								// Hashtags fill only tagText and people tags only taggedUserId.
								// Any other tag type is still added, with just type, offset and
								// length. This match ignores case, unlike the "by" type check.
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

						// "place" is optional. When present, lat, long and text are all required.
						if (contentObj.has("place")) {
							JSONObject placeObj = contentObj.getJSONObject("place");
							textPost.latitude = placeObj.getLong("lat");
							textPost.longitude = placeObj.getLong("long");
							textPost.place = placeObj.getString("text");
						}

						news.post = textPost;
						// The item is added only after every required field of the post has been
						// read, so a post that fails partway never appears half-filled in the
						// result.
						newsList.add(news);
					} else if ((TextUtils.equals(postType, "photo"))
							|| (TextUtils.equals(postType, "avatar"))
							|| (TextUtils.equals(postType, "cover"))) {
						PhotoPost photoPost = new PhotoPost();
						// The type is copied from the response, so it distinguishes photo, avatar
						// and cover posts later on.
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
							photoPost.latitude = placeObj.getLong("lat");
							photoPost.longitude = placeObj.getLong("long");
							photoPost.place = placeObj.getString("text");
						}

						// Links are optional for photo and album posts but required for link
						// posts.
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
						// photoPost.type is always "photo", "avatar" or "cover" here. Exactly one
						// branch runs, so photos is never left null.
						if (TextUtils.equals(photoPost.type, "photo")) {
							JSONArray photoArray = contentObj
									.getJSONArray("photos");
							// A photo post must have a "photos" array. An empty array gives an
							// empty list.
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
							JSONObject avatarObj = contentObj
									.getJSONObject("avatar");
							photos = new ArrayList<PhotoPost.Photo>();
							PhotoPost.Photo photo = new PhotoPost.Photo();
							photo.photoId = avatarObj.getString("photoId");
							photo.photoUrl = avatarObj.getString("url");
							photos.add(photo);
						} else if (TextUtils.equals(photoPost.type, "cover")) {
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
							albumPost.latitude = placeObj.getLong("lat");
							albumPost.longitude = placeObj
									.getLong("long");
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
						// An album without "photos" ends parsing. An empty array gives an empty
						// list.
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
							linkPost.latitude = placeObj.getLong("lat");
							linkPost.longitude = placeObj.getLong("long");
							linkPost.place = placeObj.getString("text");
						}

						// A link post without "links" or "linkdata" ends parsing. The list is
						// built before linkdata is read but attached only at the end, so a failure
						// in linkdata discards it together with the post.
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

						// title, desc, thumb and type are all required inside linkdata.
						JSONObject linkData = contentObj.getJSONObject("linkdata");
						linkPost.title = linkData.getString("title");
						linkPost.desc = linkData.getString("desc");
						linkPost.thumb = linkData.getString("thumb");
						linkPost.linkType = linkData.getString("type");
						linkPost.links = links;
						news.post = linkPost;
						newsList.add(news);
					} else if (TextUtils.equals(postType, "create_clan")) {
						// Every clan-creation post is written to the debug log in full.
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

						// Every clan field is required, including totalMember as an int.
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
						// Follow posts read no "to", no "client" and no author type. The author is
						// always read as a user.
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

						// The content "text" and the "follow" array are both required.
						JSONObject followObj = postObj.getJSONObject("content");
						followPost.text = followObj.getString("text");

						JSONArray followArray = followObj
								.getJSONArray("follow");
						int arrLength = followArray.length();
						List<FollowPost.FollowObj> follows = new ArrayList<FollowPost.FollowObj>();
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
							// totalFollower is required for each followed user.
							follow.numberFollower = userObj
									.getInt("totalFollower");
							// followed and followedMe are optional and keep their constructed
							// values when absent.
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
						// Every video post is written to the info log in full.
						Log.i("video post", postObj.toString());

						VideoPost videoPost = new VideoPost();
						// postType is "video" on this branch, so this stores the same value the
						// branch tested.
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

						// canShare is not read for video, share and tip posts, so it keeps the
						// value the object was built with.
						videoPost.totalShared = postObj.getInt("totalShare");
						videoPost.canComment = postObj.getBoolean("canComment");
						videoPost.canDelete = postObj.getBoolean("canDelete");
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
						// canUpdate is read, and required, only for video, share and tip posts.
						videoPost.canUpdate = postObj.getBoolean("canUpdate");
						JSONObject contentObj = postObj.getJSONObject("content");
						if (contentObj.has("text")) {
							videoPost.text = contentObj.getString("text");
						} else {
							videoPost.text = "";
						}

						// The "video" object is required, with url, thumb and site.
						JSONObject videoObj = contentObj.getJSONObject("video");
						videoPost.url = videoObj.getString("url");
						videoPost.thumb = videoObj.getString("thumb");
						videoPost.site = videoObj.getString("site");
						news.post = videoPost;
						newsList.add(news);
					} else if (TextUtils.equals(postType, "share")) {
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

						// The "share" object describes the post being shared. Its summary and
						// author fill the summary* fields, and its postId goes to sharedPostId,
						// separate from this post's own postId.
						JSONObject sharedContent = contentObj.getJSONObject("share");
						JSONObject summaryObj = sharedContent
								.getJSONObject("summary");
						// The summary photo is optional, but the summary text is required.
						if (summaryObj.has("photo")) {
							sharedPost.summaryPostPhoto = summaryObj
									.getString("photo");
						}
						sharedPost.summaryText = summaryObj.getString("text");
						JSONObject postByObj = sharedContent.getJSONObject("by");
						sharedPost.summaryUserPost = postByObj.getString("fullname");
						sharedPost.summaryPhoto = postByObj.getString("avatar");
						// summaryUserId takes the original author's aliasId when present and
						// otherwise userId, so it may hold either kind of id.
						if (postByObj.has("aliasId")) {
							sharedPost.summaryUserId = postByObj.getString("aliasId");
						} else {
							sharedPost.summaryUserId = postByObj.getString("userId");
						}
						sharedPost.sharedPostId = sharedContent.getString("postId");
						news.post = sharedPost;
						newsList.add(news);
					} else if (TextUtils.equals(postType, "new_tip")) {
						// Every tip post is written to the info log in full.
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
						tipPost.canUpdate = postObj.getBoolean("canUpdate");
						// Tip posts read no "text". The "tip" object's title, summary, thumb and
						// tipId are all required, and summary fills tipContent.
						JSONObject contentObj = postObj.getJSONObject("content");
						JSONObject tipObj = contentObj.getJSONObject("tip");
						tipPost.tipTitle = tipObj.getString("title");
						tipPost.tipContent = tipObj.getString("summary");
						tipPost.tipThumbUrl = tipObj.getString("thumb");
						tipPost.tipId = tipObj.getString("tipId");

						news.post = tipPost;
						newsList.add(news);
					} else if (TextUtils.equals(postType, "new_event")) {
						// Event posts are only logged. No NewsFeed is added for them and parsing
						// continues with the next post.
						Log.i("event post", postObj.toString());
					}
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		// Items keep the order of the "posts" array, minus skipped types and anything after a
		// failing post.
		return newsList;
	}
}
