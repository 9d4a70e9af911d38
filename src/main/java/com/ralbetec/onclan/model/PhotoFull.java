/*
 * Mutable bean for one photo: it is built empty, filled field by field through the setters, then
 * read through the getters. It holds no logic or validation, so any field never set reads back as
 * null, 0 or false. The thumbnail getter and getPhotoUrl return the same photoUrl field, so
 * changing that one field changes both.
 */
package com.ralbetec.onclan.model;

/** The details of one photo as shown by the photo viewer. */
public class PhotoFull {

    private String photoId;
    private String photoUrl;
    private String postId;
    private String toWallType;
    private String byUserId;
    private String aliasId;
    private String toObjectId;
    private String toWallName;
    private String privacy;
    private String text;
    /**
     * timestamp is kept as the raw string it is given; nothing here parses or checks its format.
     */
    private String timestamp;
    private String byUserName;
    private String byUserAvatar;
    /**
     * liked and totalLikes are independent fields: setting liked does not change totalLikes, so
     * code that toggles a like has to update both to keep them consistent.
     */
    private boolean liked;
    private int totalLikes;
    private int totalComments;
    /**
     * The three totals are plain ints with no range check, so any value passed to a setter,
     * negative included, is stored as is.
     */
    private int totalShares;

    public PhotoFull() {
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getToWallType() {
        return toWallType;
    }

    public void setToWallType(String toWallType) {
        this.toWallType = toWallType;
    }

    public String getByUserId() {
        return byUserId;
    }

    public void setByUserId(String byUserId) {
        this.byUserId = byUserId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public void setToObjectId(String toObjectId) {
        this.toObjectId = toObjectId;
    }

    public void setToWallName(String toWallName) {
        this.toWallName = toWallName;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setByUserName(String byUserName) {
        this.byUserName = byUserName;
    }

    public void setByUserAvatar(String byUserAvatar) {
        this.byUserAvatar = byUserAvatar;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(int totalLikes) {
        this.totalLikes = totalLikes;
    }

    public int getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public int getTotalShares() {
        return totalShares;
    }

    public void setTotalShares(int totalShares) {
        this.totalShares = totalShares;
    }

    /** The details carry one URL, which also serves as the thumbnail. */
    public String getThumbUrl() {
        return photoUrl;
    }
}
