/*
 * Plain mutable holder for a login or registration result: the no-arg constructor plus setters let
 * a parser fill each field after construction, and callers read back the user id, name, access
 * token and expiry through the getters.
 */
package com.ralbetec.onclan.model;

/** The session returned by a login or registration. */
public class OnClanSession {

    private String userId;
    private String userName;
    private String accessToken;
    /**
     * expireDate is a long that stays 0 until set; this class neither fixes its unit nor checks it
     * against the current time.
     */
    private long expireDate;
    private String refreshToken;

    public OnClanSession() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
