/*
 * Turns chat model objects into JSON strings for sending. Each generator wraps its payload in an
 * envelope of the form {"type":"MESSAGE","data":{...}}. The data object carries a kind tag
 * ("text", "sticky", "voice", "image" or "read"), a from object, topicId and messageId. The
 * isClanToPrivate flag decides whether the sender is identified by aliasId or by userId. The
 * methods share no state and can be called in any order, and generateMessageId supplies fresh hex
 * ids.
 */
package com.ralbetec.onclan.mqtt;

import com.ralbetec.onclan.model.ImageMessage;
import com.ralbetec.onclan.model.ObjectId;
import com.ralbetec.onclan.model.StickerMessage;
import com.ralbetec.onclan.model.TextMessage;
import com.ralbetec.onclan.model.VoiceMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageGenerator {

	/**
	 * Data carries text, textColor, timestamp and kind "text"; for example, text "hi" for topic
	 * "t1" yields data.text "hi" and data.topicId "t1" inside the MESSAGE envelope.
	 */
	public static String generateTextMessage(TextMessage m, String topicId, boolean isClanToPrivate) {
		JSONObject secondJson = new JSONObject();
		try {
			secondJson.put("type", "MESSAGE");

			JSONObject json = new JSONObject();
			json.put("text", m.getText());
			json.put("textColor", m.getTextColor());
			json.put("timestamp", m.getTimestamp());
			json.put("type", "text");

			JSONObject fromJson = new JSONObject();
			// The sender is keyed by aliasId when isClanToPrivate is true and by userId otherwise;
			// only one of the two keys is written, and fullname is added in both cases.
			if (isClanToPrivate) {
				fromJson.put("aliasId", m.getFromAliasId());
			} else {
				fromJson.put("userId", m.getFromUserId());
			}
			fromJson.put("fullname", m.getFromUserName());
			json.put("from", fromJson);

			json.put("topicId", topicId);
			json.put("messageId", m.getMessageId());
			secondJson.put("data", json);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return secondJson.toString();
	}

	/**
	 * The sticker id is sent under emojiId and the kind tag is "sticky"; url and timestamp come
	 * from the sticker.
	 */
	public static String generateStickerMessage(StickerMessage m, String topicId, boolean isClanToPrivate) {
		JSONObject secondJson = new JSONObject();
		try {
			secondJson.put("type", "MESSAGE");

			JSONObject json = new JSONObject();
			json.put("emojiId", m.getStickerId());
			json.put("url", m.getStickerUrl());
			json.put("timestamp", m.getTimestamp());
			json.put("type", "sticky");

			JSONObject fromJson = new JSONObject();
			if (isClanToPrivate) {
				fromJson.put("aliasId", m.getFromAliasId());
			} else {
				fromJson.put("userId", m.getFromUserId());
			}
			fromJson.put("fullname", m.getFromUserName());
			json.put("from", fromJson);

			json.put("topicId", topicId);
			json.put("messageId", m.getMessageId());
			secondJson.put("data", json);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return secondJson.toString();
	}

	/**
	 * The voice payload carries length, url, attachmentId and timestamp, with kind "voice".
	 */
	public static String generateVoiceMessage(VoiceMessage m, String topicId, boolean isClanToPrivate) {
		JSONObject secondJson = new JSONObject();
		try {
			secondJson.put("type", "MESSAGE");

			JSONObject json = new JSONObject();
			json.put("length", m.getLength());
			json.put("url", m.getUrl());
			json.put("attachmentId", m.getAttachmentId());
			json.put("timestamp", m.getTimestamp());
			json.put("type", "voice");

			JSONObject fromJson = new JSONObject();
			if (isClanToPrivate) {
				fromJson.put("aliasId", m.getFromAliasId());
			} else {
				fromJson.put("userId", m.getFromUserId());
			}
			fromJson.put("fullname", m.getFromUserName());
			json.put("from", fromJson);

			json.put("topicId", topicId);
			json.put("messageId", m.getMessageId());
			secondJson.put("data", json);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return secondJson.toString();
	}

	/**
	 * The image payload carries thumb, url, attachmentId, width, height and timestamp, with kind
	 * "image".
	 */
	public static String generateImageMessage(ImageMessage m, String topicId, boolean isClanToPrivate) {
		JSONObject secondJson = new JSONObject();
		try {
			secondJson.put("type", "MESSAGE");

			JSONObject json = new JSONObject();
			json.put("thumb", m.getThumb());
			json.put("url", m.getUrl());
			json.put("attachmentId", m.getAttachmentId());
			json.put("width", m.getWidth());
			json.put("height", m.getHeight());
			json.put("timestamp", m.getTimestamp());
			json.put("type", "image");

			JSONObject fromJson = new JSONObject();
			if (isClanToPrivate) {
				fromJson.put("aliasId", m.getFromAliasId());
			} else {
				fromJson.put("userId", m.getFromUserId());
			}
			fromJson.put("fullname", m.getFromUserName());
			json.put("from", fromJson);

			json.put("topicId", topicId);
			json.put("messageId", m.getMessageId());
			secondJson.put("data", json);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return secondJson.toString();
	}

	/**
	 * In this read receipt, data.ids lists messageIds in list order, so ["a","b"] stays ["a","b"]
	 * and an empty list gives an empty array; sender and messageId come from m, and no timestamp
	 * is written.
	 */
	public static String generateSeenMessage(TextMessage m, String topicId, List<String> messageIds, boolean isClanToPrivate) {
		JSONObject secondJson = new JSONObject();
		try {
			secondJson.put("type", "MESSAGE");

			JSONObject json = new JSONObject();
			json.put("type", "read");
			JSONArray jsonArray = new JSONArray();
			for (String messageId : messageIds) {
				jsonArray.put(messageId);
			}

			json.put("ids", jsonArray);

			JSONObject fromJson = new JSONObject();
			if (isClanToPrivate) {
				fromJson.put("aliasId", m.getFromAliasId());
			} else {
				fromJson.put("userId", m.getFromUserId());
			}
			fromJson.put("fullname", m.getFromUserName());
			json.put("from", fromJson);

			json.put("topicId", topicId);
			json.put("messageId", m.getMessageId());
			secondJson.put("data", json);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return secondJson.toString();
	}

	/**
	 * Returns the hex string of a newly constructed ObjectId.
	 */
	public static String generateMessageId() {
		ObjectId oid = new ObjectId();
		return oid.toHexString();
	}
}
