/*
 * Holds one chat message row as a bean with a full-argument constructor and a getter and setter
 * for each field. Most fields are strings or boxed values and may be null. Width, height, length
 * and topicId are primitives that default to 0 and can never be null, so a message always carries
 * some topicId. Timestamps and colors are kept as unparsed strings.
 */
package com.ralbetec.onclan.dao;

/** Entity mapped to table MESSAGE_ENTITY: a chat message of a topic (topicId is the topic's row id). */
public class MessageEntity {

    /**
     * A boxed Long, so an unsaved message can carry no id.
     */
    private Long id;
    /**
     * Kept alongside id as a string: id is the local row key and is a separate value.
     */
    private String messageId;
    /**
     * Stored as a free string; nothing here checks it against a fixed set of types.
     */
    private String type;
    private String text;
    /**
     * Kept as text; no color parsing is done in this class.
     */
    private String textColor;
    private String fromUserId;
    private String fromAliasId;
    private String fromUserName;
    private String fromUserAvatar;
    /**
     * A string, so sorting on it follows string comparison unless a caller parses it.
     */
    private String timestamp;
    private String attachmentId;
    private String attachmentThumb;
    private String attachmentUrl;
    private String stickerId;
    /**
     * Boxed Integer, so null is a possible status distinct from 0.
     */
    private Integer status;
    /**
     * Width and height are ints defaulting to 0, so an unset size reads as 0 rather than null.
     */
    private int width;
    private int height;
    /**
     * A long that defaults to 0 when not set, as with width and height.
     */
    private long length;
    /**
     * A boxed Boolean with three states: null, true and false. Unboxing a null value, as in if
     * (getIsTranslated()), throws NullPointerException.
     */
    private Boolean isTranslated;
    private String translatedText;
    /**
     * A primitive long, so a message whose topic was never set reads topic 0.
     */
    private long topicId;

    public MessageEntity() {
    }

    public MessageEntity(Long id) {
        this.id = id;
    }

    /**
     * Parameters follow field declaration order. Null is accepted for status and isTranslated, but
     * the primitive parameters need real values.
     */
    public MessageEntity(Long id, String messageId, String type, String text, String textColor, String fromUserId, String fromAliasId, String fromUserName, String fromUserAvatar, String timestamp, String attachmentId, String attachmentThumb, String attachmentUrl, String stickerId, Integer status, int width, int height, long length, Boolean isTranslated, String translatedText, long topicId) {
        this.id = id;
        this.messageId = messageId;
        this.type = type;
        this.text = text;
        this.textColor = textColor;
        this.fromUserId = fromUserId;
        this.fromAliasId = fromAliasId;
        this.fromUserName = fromUserName;
        this.fromUserAvatar = fromUserAvatar;
        this.timestamp = timestamp;
        this.attachmentId = attachmentId;
        this.attachmentThumb = attachmentThumb;
        this.attachmentUrl = attachmentUrl;
        this.stickerId = stickerId;
        this.status = status;
        this.width = width;
        this.height = height;
        this.length = length;
        this.isTranslated = isTranslated;
        this.translatedText = translatedText;
        this.topicId = topicId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromAliasId() {
        return fromAliasId;
    }

    public void setFromAliasId(String fromAliasId) {
        this.fromAliasId = fromAliasId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getAttachmentThumb() {
        return attachmentThumb;
    }

    public void setAttachmentThumb(String attachmentThumb) {
        this.attachmentThumb = attachmentThumb;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * Returns the boxed value as is, so it may be null.
     */
    public Boolean getIsTranslated() {
        return isTranslated;
    }

    public void setIsTranslated(Boolean isTranslated) {
        this.isTranslated = isTranslated;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public void setTranslatedText(String translatedText) {
        this.translatedText = translatedText;
    }

    public long getTopicId() {
        return topicId;
    }

    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }
}
