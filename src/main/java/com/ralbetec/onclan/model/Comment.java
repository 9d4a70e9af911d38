/*
 * A plain data holder for one comment: its text, timestamp, author, country, like and reply
 * counts, delete permission and tags. It has no parcel support and does no checking, so each
 * getter returns whatever was last set.
 */
package com.ralbetec.onclan.model;

import java.util.List;

public class Comment {
	
	private String country;
	private String text;
	/**
	 * Stored as a string exactly as set; it is never parsed here.
	 */
	private String timestamp;
	/**
	 * Whether the current viewer may delete this comment; false until it is set.
	 */
	private boolean canDelete;
	/**
	 * The getter is isLiked and the setter is setLiked, following the bean style for booleans.
	 */
	private boolean isLiked;
	private int totalLikes;
	private int totalReplies;
	private String byUserAvatar;
	private String byUserName;
	private String byUserId;
	private String byAliasId;
	private String commentId;
	/**
	 * Not created at construction, so getTags returns null until setTags is called; the list
	 * passed in is stored as is.
	 */
	private List<TagAndMention> tags;
	
	public int getTotalReplies() {
		return totalReplies;
	}
	public void setTotalReplies(int totalReplies) {
		this.totalReplies = totalReplies;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public boolean isCanDelete() {
		return canDelete;
	}
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}
	public boolean isLiked() {
		return isLiked;
	}
	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}
	public int getTotalLikes() {
		return totalLikes;
	}
	public void setTotalLikes(int totalLikes) {
		this.totalLikes = totalLikes;
	}
	public String getByUserAvatar() {
		return byUserAvatar;
	}
	public void setByUserAvatar(String byUserAvatar) {
		this.byUserAvatar = byUserAvatar;
	}
	public String getByUserName() {
		return byUserName;
	}
	public void setByUserName(String byUserName) {
		this.byUserName = byUserName;
	}
	public String getByUserId() {
		return byUserId;
	}
	public void setByUserId(String byUserId) {
		this.byUserId = byUserId;
	}
	public String getCommentId() {
		return commentId;
	}
	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getByAliasId() {
		return byAliasId;
	}
	public void setByAliasId(String byAliasId) {
		this.byAliasId = byAliasId;
	}
	public List<TagAndMention> getTags() {
		return tags;
	}
	public void setTags(List<TagAndMention> tags) {
		this.tags = tags;
	}
}
