/*
 * Plain data holder that UserEntityDao fills from, and writes to, the USER_ENTITY table, one
 * instance per row. The id is a boxed Long, so it can stay null until an insert assigns one.
 * topicId is a primitive, so it always holds a value, and that value is 0 when it was never set.
 */
package com.ralbetec.onclan.dao;

/** Entity mapped to table USER_ENTITY: a member of a chat topic (topicId is the topic's row id). */
public class UserEntity {

    private Long id;
    private String userId;
    private String avatar;
    private String displayName;
    private String aliasId;
    private String status;
    private String role;
    /**
     * Primitive, so a new entity carries topic 0 unless set; the DAO stores it in a column
     * declared NOT NULL.
     */
    private long topicId;

    public UserEntity() {
    }

    /**
     * Builds an entity holding only its key, with every other field null and topicId 0.
     */
    public UserEntity(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches the column order the DAO reads, so readEntity passes its cursor
     * values straight through in this sequence.
     */
    public UserEntity(Long id, String userId, String avatar, String displayName, String aliasId, String status, String role, long topicId) {
        this.id = id;
        this.userId = userId;
        this.avatar = avatar;
        this.displayName = displayName;
        this.aliasId = aliasId;
        this.status = status;
        this.role = role;
        this.topicId = topicId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public long getTopicId() {
        return topicId;
    }

    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }
}
