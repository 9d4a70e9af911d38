package com.ralbetec.onclan.commons;

import android.text.TextUtils;
import android.util.Log;
import com.ralbetec.onclan.model.NewsFeed;
import com.ralbetec.onclan.model.VideoPost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Returns only video posts and never returns null; a response without data or posts gives an
	 * empty list.
	 */
	public static List<NewsFeed> parseLiveStream(JSONObject json) {
		List<NewsFeed> newsList = new ArrayList<NewsFeed>();
		// One try covers every post, so a missing or mistyped required key in any post stops
		// parsing there; posts added before it are still returned.
		try {
			JSONObject data = json.getJSONObject("data");
			JSONArray posts = data.getJSONArray("posts");
			if (posts.length() > 0) {
				for (int i = 0, size = posts.length(); i < size; i++) {
					JSONObject object = posts.getJSONObject(i);
					NewsFeed newsFeed = new NewsFeed();
					String post_type = object.getString("type");
					// Any other type, including "new_event", adds nothing to the list.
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
								// A missing aliasId or text becomes "" rather than staying unset;
								// byAliasId gets no such default.
								postVideo.aliasIdInTo = "";
							}
							// Wall types other than userwall and gamewall leave toWallName and
							// toWallId unset.
							if (TextUtils.equals(postVideo.toWallType, "userwall")) {
								postVideo.toWallName = to.getString("fullname");
								postVideo.toWallId = to.getString("userId");
							} else if (TextUtils.equals(postVideo.toWallType, "gamewall")) {
								postVideo.toWallId = to.getString("gameId");
								postVideo.toWallName = to.getString("name");
							}

						}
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
								// Any author type other than "people" is read with the game keys:
								// icon, name, gameId.
								postVideo.byUserAvatar = by.getString("icon");
								postVideo.byUserName = by.getString("name");
								postVideo.byUserId = by.getString("gameId");
							}
						} else {
							// An author without a type is read as a person.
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
}
