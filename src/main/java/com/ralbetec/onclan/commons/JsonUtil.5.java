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

/**
 * Static helpers that turn feed response JSON into model objects. The class holds no state.
 */
public class JsonUtil {

	/**
	 * Expects a response shaped as {"data": {"news": [...]}}. Each news item becomes one NewsFeed
	 * whose post is the Post subclass matching post.type. A null rootObj throws a
	 * NullPointerException, which this method does not catch.
	 */
	public static List<NewsFeed> parseStreamPosts (JSONObject rootObj) {
		// The result is never null. It holds the posts in array order, up to the first item that
		// failed to parse.
		List<NewsFeed> postList = new ArrayList<NewsFeed>();
		int totalItem;
		JSONArray arrayPost;
		// One try block wraps the whole loop, so the first JSONException ends parsing of the
		// entire response. Items appended before it are returned, and the failing item and every
		// item after it are dropped. Any key read with a get call is required; only keys checked
		// with has() first are optional.
		try {
			JSONObject jsonPost = rootObj.getJSONObject("data");
			arrayPost = jsonPost.getJSONArray("news");
			totalItem = arrayPost.length();
			// An empty "news" array returns an empty list. A missing "data" or "news" key throws
			// and also returns an empty list, so callers cannot tell the two cases apart.
			if (totalItem > 0) {
				for (int i = 0; i < totalItem; i++) {
					NewsFeed newPost = new NewsFeed();
					JSONObject onePost = arrayPost.getJSONObject(i);
					// newsId, timestamp and action belong to the outer news item and are required
					// for every post type. This timestamp is separate from the post's own
					// timestamp, which is stored on the post object.
					newPost.newsId = onePost.getString("newsId");
					newPost.timestamp = onePost.getString("timestamp");
					newPost.action = onePost.getString("action");
					// Every news item must contain a "post" object, or parsing stops at this item.
					JSONObject jsonInsideOnePost = onePost.getJSONObject("post");
					// The branch is chosen by an exact, case-sensitive match on the post type. An
					// item whose type matches none of the branches below adds nothing to the list,
					// and the loop moves on.
					String jsonStrPostType = jsonInsideOnePost.getString("type");
					if (TextUtils.equals(jsonStrPostType, "status")) {
						TextPost statusPost = new TextPost();
						statusPost.type = "status";
						statusPost.isShared = jsonInsideOnePost.getBoolean("shared");
						
//						Save information "to"
						if (jsonInsideOnePost.has("to")) {
							JSONObject jsonTo = jsonInsideOnePost.getJSONObject("to");
							statusPost.toWallType = jsonTo.getString("wall");
							// aliasIdInTo becomes "" when the key is absent, so it is never null
							// once a "to" object has been read. byAliasId and withUser.aliasId, by
							// contrast, keep whatever the new object started with when their key
							// is missing.
							if (jsonTo.has("aliasId"))
								statusPost.aliasIdInTo = jsonTo.getString("aliasId");
							else
								statusPost.aliasIdInTo = "";
							// Only the three known wall types fill toWallName and toWallId. Any
							// other "wall" value is still kept in toWallType but leaves both
							// fields unset. Each wall type keeps its id under a different key:
							// userId, gameId or clanId.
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
						// client is optional, and fromClient stays unset when it is missing.
						if (byObj.has("client"))
							statusPost.fromClient = byObj.getString("client");
						// A "by" object without "type" is read as a person, and byType is set to
						// "people" so later code always finds a value. Any "type" other than
						// "people" is read as a game author: the avatar, name and id come from
						// icon, name and gameId, and a missing one of those throws.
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
						// Status posts require "text" inside content, so a status without it
						// throws and ends the parse.
						statusPost.text = jsonContent.getString("text");
						// "with" is optional, but each entry must carry userId, fullname and
						// avatar. When the key is absent, withList keeps the value the new post
						// started with.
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
								// offset and length are required for every tag type, whichever of
								// the two branches below it takes.
								oneMentioned.tagOffset = oneMentionedObj.getInt("offset");
								oneMentioned.tagLength = oneMentionedObj.getInt("length");
								// The tag type is compared case-insensitively. A hashtag keeps its
								// text from the "hashtag" key, and a peopletag keeps its userId.
								// Any other type keeps only its offset and length.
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
							// place is optional, but when it is present lat, long and text are all
							// required.
							JSONObject placeObj = jsonContent.getJSONObject("place");
							statusPost.latitude = placeObj.getLong("lat");
							statusPost.longitude = placeObj.getLong("long");
							statusPost.place = placeObj.getString("text");
						}
						// The NewsFeed is appended only after its post is fully built. A post that
						// throws halfway never reaches the list, so callers never see a
						// half-filled post.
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
						// text is optional here and defaults to "". Status and link posts require
						// text, share and video posts default it to "", and tip posts never set it
						// at all.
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
							photoPost.latitude = placeObj.getLong("lat");
							photoPost.longitude = placeObj.getLong("long");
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
						// type was copied from the JSON at the top of this branch, and here it
						// picks which key holds the images. "photo" reads a "photos" array.
						// "avatar" and "cover" each read a single object and wrap it in a list of
						// one, so every PhotoPost of these three types ends up with a photos list.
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
							// The avatar object must carry both photoId and url, and it becomes
							// the only entry of photos.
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
							albumPost.latitude = placeObj.getLong("lat");
							albumPost.longitude = placeObj.getLong("long");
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
						
						// Album posts always require a "photos" array. An empty array gives an
						// empty photos list instead of an error.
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
							linkPost.latitude = placeObj.getLong("lat");
							linkPost.longitude = placeObj.getLong("long");
							linkPost.place = placeObj.getString("text");
						}
						
						// Link posts require both "links" and "linkdata", while photo and album
						// posts read "links" only when it is present. The links list is built
						// before "linkdata" is read but assigned after it, so a missing linkdata
						// throws before linkPost.links is set.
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
							// create_clan posts fill toWallName and toWallId for userwall and
							// gamewall only. A clanwall target keeps its type and alias but no
							// name or id.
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
						// create_clan posts require text and a full "clan" object. Every clan
						// field listed below must be present, and totalMember must convert to an
						// int.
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
						// Unlike every other branch, the author of a follow post comes from the
						// outer news item's "from" object, not from the post's "by" object. byType
						// and fromClient are never set for follow posts, and the "from" object
						// must carry avatar, fullname and userId.
						JSONObject fromObj = onePost.getJSONObject("from");

						followPost.byUserAvatar = fromObj.getString("avatar");
						followPost.byUserName = fromObj.getString("fullname");
						followPost.byUserId = fromObj.getString("userId");
						if (fromObj.has("aliasId"))
							followPost.byAliasId = fromObj.getString("aliasId");
						
						followPost.postId = jsonInsideOnePost.getString("postId");
						JSONObject contentObj = jsonInsideOnePost.getJSONObject("content");
						followPost.text = contentObj.getString("text");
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
							// totalFollower is required for every followed user, as are userId,
							// fullname, avatar and cover.
							followed.numberFollower = followObj.getInt("totalFollower");
							// followed and followedMe are read only when present. Without them the
							// FollowObj keeps the values it was created with, so an absent flag
							// cannot be told apart from false.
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
						Log.i("SharedPost", jsonInsideOnePost.toString());
						SharedPost sharedPost = new SharedPost();
						// type is read back from the JSON and is always "share" here, because the
						// branch matched on it. Video and tip posts read their type the same way.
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
						// For share posts "to" is required, unlike status, photo, album, link and
						// clan posts. A share without it throws and stops the whole parse.
						// aliasIdInTo is never set for share posts, and only userwall and gamewall
						// fill the name and id.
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
						// canUpdate is required for share, video and tip posts only. The other
						// branches never read it.
						sharedPost.canUpdate = jsonInsideOnePost.getBoolean("canUpdate");
						JSONObject content = jsonInsideOnePost.getJSONObject("content");
						if (content.has("text"))
							sharedPost.text = content.getString("text");
						else sharedPost.text = "";
						JSONObject share = content.getJSONObject("share");
						JSONObject summary = share.getJSONObject("summary");
						// The summary photo is optional and left unset when absent, but the
						// summary text and the sharer's fullname and avatar are required.
						if (summary.has("photo"))
							sharedPost.summaryPostPhoto = summary.getString("photo");
						sharedPost.summaryText = summary.getString("text");
						JSONObject shared_by = share.getJSONObject("by");
						sharedPost.summaryUserPost = shared_by.getString("fullname");
						sharedPost.summaryPhoto = shared_by.getString("avatar");
						// The id kept for the shared post's author prefers aliasId and falls back
						// to userId only when aliasId is absent. summaryUserId can therefore hold
						// either kind of id, and nothing records which one it is.
						if (shared_by.has("aliasId"))
							sharedPost.summaryUserId = shared_by.getString("aliasId");
						else sharedPost.summaryUserId = shared_by.getString("userId");
						sharedPost.sharedPostId = share.getString("postId");
						newPost.post = sharedPost;
						postList.add(newPost);
					} else if (TextUtils.equals(jsonStrPostType, "video")) {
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
						// Video posts also require "to", and it is read after "by" rather than
						// before. Only userwall and gamewall fill toWallName and toWallId.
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
						// Video posts require a "video" object with url, thumb and site.
						JSONObject videoObj = content.getJSONObject("video");
						videoPost.url = videoObj.getString("url");
						videoPost.thumb = videoObj.getString("thumb");
						videoPost.site = videoObj.getString("site");
						newPost.post = videoPost;
						postList.add(newPost);
					} else if (TextUtils.equals(jsonStrPostType, "new_tip")) {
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
						// Tip posts require "to" in the same way as video posts. A missing "to"
						// ends parsing for this item and for every later item in the response.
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
						// Tip posts require a "tip" object. Its "summary" key is stored as
						// tipContent, and title, thumb and tipId are required as well.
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
			// The exception is only printed, and the caller receives the partial list with no
			// error signal.
			e.printStackTrace();
		}
		return postList;
	}
}
