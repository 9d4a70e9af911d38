/*
 * Eleven independent boolean flags, one per kind of notification by their names, each with its own
 * getter and setter and with no method that reads or changes more than one flag. Unlike its
 * neighbours, this class implements no interface, including Parcelable, so it cannot be written
 * into a Parcel as it stands. Since no setter depends on another, the flags can be set in any
 * order.
 */
package com.ralbetec.onclan.model;

public class NotificationSettings {

    private boolean like;
    private boolean comment;
    private boolean share;
    private boolean mention;
    private boolean tagPhoto;
    private boolean commentTagPhoto;
    private boolean alsoComment;
    private boolean follow;
    private boolean clanNewPost;
    private boolean inviteClan;
    private boolean newGame;

    /**
     * Assigns nothing, so every flag starts as false until its setter is called.
     */
    public NotificationSettings() {
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public boolean isComment() {
        return comment;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean isMention() {
        return mention;
    }

    public void setMention(boolean mention) {
        this.mention = mention;
    }

    public boolean isTagPhoto() {
        return tagPhoto;
    }

    public void setTagPhoto(boolean tagPhoto) {
        this.tagPhoto = tagPhoto;
    }

    public boolean isCommentTagPhoto() {
        return commentTagPhoto;
    }

    public void setCommentTagPhoto(boolean commentTagPhoto) {
        this.commentTagPhoto = commentTagPhoto;
    }

    public boolean isFollow() {
        return follow;
    }

    public void setFollow(boolean follow) {
        this.follow = follow;
    }

    public boolean isClanNewPost() {
        return clanNewPost;
    }

    public void setClanNewPost(boolean clanNewPost) {
        this.clanNewPost = clanNewPost;
    }

    public boolean isInviteClan() {
        return inviteClan;
    }

    public void setInviteClan(boolean inviteClan) {
        this.inviteClan = inviteClan;
    }

    public boolean isNewGame() {
        return newGame;
    }

    public void setNewGame(boolean newGame) {
        this.newGame = newGame;
    }

    /**
     * alsoComment's accessors come last even though its field sits seventh; their position in the
     * class has no effect on behaviour.
     */
    public boolean isAlsoComment() {
        return alsoComment;
    }

    public void setAlsoComment(boolean alsoComment) {
        this.alsoComment = alsoComment;
    }
}
