package com.ralbetec.onclan.commons;

import android.text.TextUtils;
import com.ralbetec.onclan.model.ActionMessage;
import com.ralbetec.onclan.model.ImageMessage;
import com.ralbetec.onclan.model.Message;
import com.ralbetec.onclan.model.StickerMessage;
import com.ralbetec.onclan.model.TextMessage;
import com.ralbetec.onclan.model.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Builds chat messages from a response shaped as {"data": {"messages": [...]}}, one model per
     * entry of a known type. The result is in reverse array order. A missing "messages" key or an
     * empty array gives an empty list, never null.
     */
    public static List<Message> parseMessages(JSONObject rootResult) {
        List<Message> listMessage = new ArrayList<Message>();
        // One try covers the whole walk. A JSONException on any entry stops parsing, and only the
        // entries already added are returned.
        try {
            JSONObject data = rootResult.getJSONObject("data");
            if (data.has("messages")) {

                JSONArray messages = data.getJSONArray("messages");
                int length = messages.length();

                if (length != 0) {

                    String fromUserId = null;
                    String fromAliasId = null;
                    // messages arrive newest first; walk them from the oldest
                    for (int i = length - 1; i >= 0; i--) {
                        JSONObject message = messages.getJSONObject(i);
                        // "from" and "type" are read before the type is checked. An entry of an
                        // unknown type is skipped, but it still aborts the walk if either key is
                        // missing.
                        JSONObject from = message.getJSONObject("from");
                        String type = message.getString("type");
                        // Only one of the two sender ids is set per entry. A sender with "aliasId"
                        // never has "userId" read.
                        if (from.has("aliasId")) {
                            fromAliasId = from.getString("aliasId");
                        } else {
                            fromUserId = from.getString("userId");
                        }

                        if (TextUtils.equals(type, "text")) {
                            // parse text message
                            TextMessage textMessage = new TextMessage();
                            textMessage.setText(message.getString("text"));
                            if (message.has("textColor")) {
                                // Any color containing "#" is replaced by the default rather than
                                // stripped. Stored colors therefore never contain "#", e.g.
                                // "ff0000" is kept but "#ff0000" becomes "000000".
                                if (message.getString("textColor").contains("#")) {
                                    textMessage.setTextColor("000000");
                                } else {
                                    textMessage.setTextColor(message.getString("textColor"));
                                }
                            } else {
                                textMessage.setTextColor("000000");
                            }

                            textMessage.setTimestamp(message.getString("timestamp"));
                            textMessage.setMessageId(message.getString("messageId"));
                            textMessage.setFromUserAvatar(from.getString("avatar"));
                            textMessage.setFromUserId(fromUserId);
                            textMessage.setFromAliasId(fromAliasId);
                            textMessage.setFromUserName(from.getString("fullname"));
                            textMessage.setType(type);
                            textMessage.setStatus(0);

                            listMessage.add(textMessage);
                        } else if (TextUtils.equals(type, "add_user") || TextUtils
                                .equals(type, "kick_user") || TextUtils.equals(type, "left")) {
                            // parse action message
                            ActionMessage actionMessage = new ActionMessage();
                            actionMessage.setText(message.getString("text"));
                            actionMessage.setType(type);
                            // Action entries may lack "timestamp" and "messageId", and these
                            // setters are then skipped. They never read "avatar".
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
                            // For images only "attachmentId", "height" and "width" are optional.
                            // "thumb", "url", "messageId" and "timestamp" must be present.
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
                            // A missing avatar becomes "" for images only. In text, sticker and
                            // voice entries it throws and ends the walk.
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
                        // Both ids are cleared after every entry. Without this, a sender that has
                        // only one id would inherit the other id from the previous entry.
                        fromUserId = fromAliasId = null;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }

        return listMessage;
    }

}
