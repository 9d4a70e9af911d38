/*
 * Plain holder of a chat topic's last message for display: its text, sender ids and name, and
 * time. All of these are kept as strings, with no conversion or checks. Only the no-argument
 * constructor exists, so instances are filled through the setters.
 */
package com.ralbetec.onclan.dao;

/** The last message of a chat topic as shown in the recent chats list (not stored by greenDAO). */
public class LastMessage {

    private String text;
    private String userId;
    private String aliasId;
    private String byUserName;
    private String time;

    public LastMessage() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    public String getByUserName() {
        return byUserName;
    }

    public void setByUserName(String byUserName) {
        this.byUserName = byUserName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
