/*
 * Carries one TOPIC_ENTITY row: a topic identifier, name, image, type fields, publish and
 * subscribe paths, creator, latest message, alias and game details, two flags and a qos number.
 * TopicEntityDao fills it through the 26-argument constructor or the setters and reads it back
 * through the getters. Equality and hashing use topicId alone, so two objects with different row
 * ids but the same topicId count as the same topic in lists, sets and maps.
 */
package com.ralbetec.onclan.dao;

import android.text.TextUtils;

/** Entity mapped to table TOPIC_ENTITY: a chat topic (conversation) with its last message. */
public class TopicEntity {

    /**
     * Row id; it is null until the entity is inserted, when TopicEntityDao sets it from the
     * generated key.
     */
    private Long id;
    /**
     * This is the value that equals and hashCode compare; it is separate from the numeric id.
     */
    private String topicId;
    private String name;
    private String image;
    private String type;
    private String subType;
    private String pathPub;
    private String pathSub;
    private String creatorId;
    private String creatorName;
    private String creatorAvatar;
    private String lastMessage;
    private String lastMessageUserId;
    private String lastMessageAliasId;
    private String lastMessageUserName;
    /**
     * Kept as text; nothing here parses or orders it.
     */
    private String time;
    private String aliasId;
    private String aliasName;
    private String aliasAvatar;
    private String gameId;
    private String gameName;
    private String gameIcon;
    private String gamePackageName;
    /**
     * Boxed so that null can stand for a NULL column; the DAO stores it as INTEGER 1 or 0.
     */
    private Boolean unread;
    private Boolean notification;
    /**
     * Nullable like the Boolean flags; stored in the INTEGER QOS column.
     */
    private Integer qos;

    public TopicEntity() {
    }

    public TopicEntity(Long id) {
        this.id = id;
    }

    /**
     * Parameter order is the table's column order, 0 to 25, which TopicEntityDao.readEntity
     * follows when it builds an entity from a cursor.
     */
    public TopicEntity(Long id, String topicId, String name, String image, String type, String subType, String pathPub, String pathSub, String creatorId, String creatorName, String creatorAvatar, String lastMessage, String lastMessageUserId, String lastMessageAliasId, String lastMessageUserName, String time, String aliasId, String aliasName, String aliasAvatar, String gameId, String gameName, String gameIcon, String gamePackageName, Boolean unread, Boolean notification, Integer qos) {
        this.id = id;
        this.topicId = topicId;
        this.name = name;
        this.image = image;
        this.type = type;
        this.subType = subType;
        this.pathPub = pathPub;
        this.pathSub = pathSub;
        this.creatorId = creatorId;
        this.creatorName = creatorName;
        this.creatorAvatar = creatorAvatar;
        this.lastMessage = lastMessage;
        this.lastMessageUserId = lastMessageUserId;
        this.lastMessageAliasId = lastMessageAliasId;
        this.lastMessageUserName = lastMessageUserName;
        this.time = time;
        this.aliasId = aliasId;
        this.aliasName = aliasName;
        this.aliasAvatar = aliasAvatar;
        this.gameId = gameId;
        this.gameName = gameName;
        this.gameIcon = gameIcon;
        this.gamePackageName = gamePackageName;
        this.unread = unread;
        this.notification = notification;
        this.qos = qos;
    }

    public Long getId() {
        return id;
    }

    /**
     * TopicEntityDao.updateKeyAfterInsert calls this with the new row id.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getPathPub() {
        return pathPub;
    }

    public void setPathPub(String pathPub) {
        this.pathPub = pathPub;
    }

    public String getPathSub() {
        return pathSub;
    }

    public void setPathSub(String pathSub) {
        this.pathSub = pathSub;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorAvatar() {
        return creatorAvatar;
    }

    public void setCreatorAvatar(String creatorAvatar) {
        this.creatorAvatar = creatorAvatar;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageUserId() {
        return lastMessageUserId;
    }

    public void setLastMessageUserId(String lastMessageUserId) {
        this.lastMessageUserId = lastMessageUserId;
    }

    public String getLastMessageAliasId() {
        return lastMessageAliasId;
    }

    public void setLastMessageAliasId(String lastMessageAliasId) {
        this.lastMessageAliasId = lastMessageAliasId;
    }

    public String getLastMessageUserName() {
        return lastMessageUserName;
    }

    public void setLastMessageUserName(String lastMessageUserName) {
        this.lastMessageUserName = lastMessageUserName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getAliasAvatar() {
        return aliasAvatar;
    }

    public void setAliasAvatar(String aliasAvatar) {
        this.aliasAvatar = aliasAvatar;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public String getGamePackageName() {
        return gamePackageName;
    }

    public void setGamePackageName(String gamePackageName) {
        this.gamePackageName = gamePackageName;
    }

    /**
     * May return null when the column was NULL, so unboxing it directly into a boolean can throw a
     * NullPointerException.
     */
    public Boolean getUnread() {
        return unread;
    }

    public void setUnread(Boolean unread) {
        this.unread = unread;
    }

    public Boolean getNotification() {
        return notification;
    }

    public void setNotification(Boolean notification) {
        this.notification = notification;
    }

    /**
     * Returned boxed; it is null when unset or when the QOS column was NULL.
     */
    public Integer getQos() {
        return qos;
    }

    public void setQos(Integer qos) {
        this.qos = qos;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two null topicIds as equal, so all entities without a topicId
        // compare equal to one another; the instanceof test also lets a subclass instance equal a
        // TopicEntity.
        return o instanceof TopicEntity && TextUtils.equals(topicId, ((TopicEntity) o).topicId);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null topicId hashes to 0, and equal topicIds give equal hashes, e.g.
        // two entities with topicId "a" land in the same bucket. A hash set finds an entity only
        // under the topicId it had when added.
        return topicId == null ? 0 : topicId.hashCode();
    }
}
