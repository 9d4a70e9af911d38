/*
 * Holds one row of the FRIEND table as a plain bean that FriendDao fills and reads through the
 * constructor, getters and setters. The id is a boxed Long: a null id is left unbound on insert,
 * so SQLite assigns the row id.
 */
package com.ralbetec.onclan.dao;

/** Entity mapped to table FRIEND: a followed user cached for pickers and mentions. */
public class Friend {

    private Long id;
    private String userId;
    private String displayName;
    private String avatar;

    public Friend() {
    }

    public Friend(Long id) {
        this.id = id;
    }

    /**
     * Argument order matches FriendDao.readEntity, which passes the columns in their ordinal
     * order.
     */
    public Friend(Long id, String userId, String displayName, String avatar) {
        this.id = id;
        this.userId = userId;
        this.displayName = displayName;
        this.avatar = avatar;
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
}
