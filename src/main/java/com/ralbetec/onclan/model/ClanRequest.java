/*
 * Holds one join request: the requester's user id, alias id, display name and avatar, plus the
 * request's status and timestamp. It is a plain bean with no parceling or equality logic, so two
 * requests from the same user compare unequal unless they are the same object.
 */
package com.ralbetec.onclan.model;

/** A request to join a private clan. */
public class ClanRequest {

    private String userId;
    private String aliasId;
    private String displayName;
    private String avatar;
    private String status;
    /**
     * Kept as a String, so it is neither parsed nor validated here.
     */
    private String timestamp;

    public ClanRequest() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
