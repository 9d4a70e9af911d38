/*
 * Mutable bean for one tip: it is created empty and filled through the setters. Getters expose the
 * title, time, post id, HTML body, author name and avatar, and the sticky flag; the game, alias,
 * type and count fields are only written here. There is no logic, so unset strings read back as
 * null, counts as 0 and sticky as false.
 */
package com.ralbetec.onclan.model;

/** A game tip (an HTML article) as listed on a game wall. */
public class Tip {

    private String tipId;
    private String title;
    /**
     * The timestamp is kept as the string it is given and is not parsed.
     */
    private String timestamp;
    private String postId;
    /**
     * The HTML body is stored exactly as given; nothing in this class reads or changes it.
     */
    private String htmlContent;
    private String byUserName;
    private String byUserAvatar;
    private String byUserId;
    private String byAliasId;
    private String type;
    private String aliasId;
    private String gameId;
    private String gameName;
    private String icon;
    /**
     * sticky is false until setSticky is called.
     */
    private boolean sticky;
    /**
     * Both counts are plain ints that are never checked against any range.
     */
    private int totalComments;
    private int totalViews;

    public Tip() {
    }

    public String getTipId() {
        return tipId;
    }

    public void setTipId(String tipId) {
        this.tipId = tipId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    public String getByUserName() {
        return byUserName;
    }

    public void setByUserName(String byUserName) {
        this.byUserName = byUserName;
    }

    public String getByUserAvatar() {
        return byUserAvatar;
    }

    public void setByUserAvatar(String byUserAvatar) {
        this.byUserAvatar = byUserAvatar;
    }

    public void setByUserId(String byUserId) {
        this.byUserId = byUserId;
    }

    public void setByAliasId(String byAliasId) {
        this.byAliasId = byAliasId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public void setTotalViews(int totalViews) {
        this.totalViews = totalViews;
    }
}
