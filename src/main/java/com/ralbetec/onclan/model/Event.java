/*
 * Groups small message objects, one nested static class per kind of occurrence, each built with
 * its data through a constructor and read back through getters. The nested classes share no state
 * and no common base type, and the outer class has no members of its own. Classes with no fields,
 * such as RefreshTipEvent or InvalidAccessTokenEvent, carry information only by being a distinct
 * type. Most fields are set once in the constructor; StickerClickEvent's url and
 * CreatedAliasEvent's gameId can also be changed later through setters.
 */
package com.ralbetec.onclan.model;

import com.ralbetec.onclan.dao.TopicEntity;

/**
 * Every nested class is static, so each can be built on its own without an Event instance.
 */
public class Event {

    public static class SetCreatorEvent {

        /**
         * Holds the three values exactly as passed to the constructor; none is checked, so any of
         * them may be null.
         */
        private String userId, displayName, avatar;

        public SetCreatorEvent(String userId, String displayName, String avatar) {
            this.userId = userId;
            this.displayName = displayName;
            this.avatar = avatar;
        }

        public String getUserId() {
            return userId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    public static class LeaveGroupEvent {

        /**
         * Keeps the reference it was given, so changes made to that TopicEntity after construction
         * are visible through getTopic.
         */
        private TopicEntity topic;

        public LeaveGroupEvent(TopicEntity topic) {
            this.topic = topic;
        }

        public TopicEntity getTopic() {
            return topic;
        }
    }

    public static class ChatGroupPhotoChangedEvent {

        private String photoUrl;
        private String topicId;

        /**
         * Both arguments are Strings, so passing topicId first still compiles and silently swaps
         * the two values; the same holds for ChatGroupNameChangedEvent.
         */
        public ChatGroupPhotoChangedEvent(String photoUrl, String topicId) {
            this.photoUrl = photoUrl;
            this.topicId = topicId;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public String getTopicId() {
            return topicId;
        }
    }

    public static class ChatGroupNameChangedEvent {

        private String name;
        private String topicId;

        public ChatGroupNameChangedEvent(String name, String topicId) {
            this.name = name;
            this.topicId = topicId;
        }

        public String getName() {
            return name;
        }

        public String getTopicId() {
            return topicId;
        }
    }

    public static class StickerClickEvent {

        /**
         * The id is read back through getStickerId, not a getter named after the field.
         */
        private String id, url;

        public StickerClickEvent(String id, String url) {
            this.id = id;
            this.url = url;
        }

        public String getStickerId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        /**
         * url is the only field here that can change after construction, so a receiver can replace
         * it on the same event object.
         */
        public void setUrl(String url) {
            this.url = url;
        }


    }

    public static class StreamFilterSelected {

        /**
         * Stored as given with no range check, so a negative or out-of-range position passes
         * through unchanged.
         */
        private int position;

        public StreamFilterSelected(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    public static class CreatedAliasEvent {

        private String useAlias;
        private Alias alias;

        private String gameId;

        /**
         * Leaves gameId null until setGameId is called; the two-argument constructor sets both at
         * once.
         */
        public CreatedAliasEvent(Alias alias) {
            this.alias = alias;
        }

        public CreatedAliasEvent(Alias alias, String gameId) {
            this.alias = alias;
            this.gameId = gameId;
        }

        public Alias getAlias() {
            return alias;
        }

        public String getUseAlias() {
            return useAlias;
        }

        public String getGameId() {
            return gameId;
        }

        public void setGameId(String gameId) {
            this.gameId = gameId;
        }
    }

    public static class ChangeAliasAvatarEvent {

        public ChangeAliasAvatarEvent(String url) {

        }
    }

    public static class ChangeAvatarEvent {

        /**
         * Holds the url given to the constructor with no check; ChangeCoverEvent below has the
         * same shape.
         */
        private String url;

        public ChangeAvatarEvent(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class ChangeAliasCoverEvent {

        public ChangeAliasCoverEvent(String url) {

        }
    }

    public static class ChangeCoverEvent {

        private String url;

        public ChangeCoverEvent(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Has no members, so only the type itself carries meaning; RefreshStreamEvent,
     * MarkAllAsReadEvent and RefreshClanRequest are built the same way.
     */
    public static class RefreshTipEvent {

    }

    public static class RefreshStreamEvent {


    }

    public static class DeleteMessageEvent {

        /**
         * Because Message equality compares only messageId, a receiver can match this message with
         * equals against any copy that has the same id, whatever its status; ResendMessageEvent
         * behaves the same.
         */
        private Message object;

        public DeleteMessageEvent(Message object) {
            this.object = object;
        }

        public Message getMessage() {
            return object;
        }

    }

    public static class ResendMessageEvent {

        private Message object;

        public ResendMessageEvent(Message object) {
            this.object = object;
        }

        public Message getMessage() {
            return object;
        }

    }

    public static class UnLikeEvent {

        /**
         * UnLikeEvent, LikeEvent and CommentSuccessEvent each wrap only a post id and differ by
         * type alone.
         */
        private String postId;

        public UnLikeEvent(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }

    public static class LikeEvent {

        private String postId;

        public LikeEvent(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }

    public static class CommentSuccessEvent {

        private String postId;

        public CommentSuccessEvent(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }

    public static class RemovePeopleEvent {

        /**
         * Keeps the User reference it was given rather than a copy; UserInfoEvent wraps a User the
         * same way.
         */
        private User obj;

        public RemovePeopleEvent(User obj) {
            this.obj = obj;
        }

        public User getUser() {
            return obj;
        }
    }

    public static class UserInfoEvent {

        private User obj;

        public UserInfoEvent(User obj) {
            this.obj = obj;
        }

        public User getUser() {
            return obj;
        }
    }

    public static class TextColorSelectEvent {

        private int position;

        public TextColorSelectEvent(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    public static class UpdateAliasEvent {

        private String gameId;
        private Alias obj;

        /**
         * Takes gameId first and the Alias second, the reverse of CreatedAliasEvent's two-argument
         * constructor.
         */
        public UpdateAliasEvent(String gameId, Alias obj) {
            this.gameId = gameId;
            this.obj = obj;
        }

        public Alias getAlias() {
            return obj;
        }

        public String getGameId() {
            return gameId;
        }
    }

    public static class UpdateAliasSettingEvent {

        private String gameId;

        public UpdateAliasSettingEvent(String gameId) {
            this.gameId = gameId;
        }

        public String getGameId() {
            return gameId;
        }
    }

    public static class MarkAllAsReadEvent {


    }

    public static class CreatedClanEvent {

        private String gameId;

        public CreatedClanEvent(String gameId) {
            this.gameId = gameId;
        }

        public String getGameId() {
            return gameId;
        }
    }

    public static class UpdateUserNameEvent {

        private String newName;

        public UpdateUserNameEvent(String newName) {
            this.newName = newName;
        }

        public String getNewName() {
            return newName;
        }
    }

    public static class RefreshClanRequest {

    }

    public static class RejectedJoinRequestEvent {

        /**
         * Holds only the user id; the accept event below has the same shape and differs from this
         * one only by its type.
         */
        private String userId;

        public String getUserId() {
            return userId;
        }

        public RejectedJoinRequestEvent(String userId) {
            this.userId = userId;
        }
    }

    public static class AcceptedJoinRequestEvent {

        private String userId;

        public String getUserId() {
            return userId;
        }

        public AcceptedJoinRequestEvent(String userId) {
            this.userId = userId;
        }
    }

    public static class JoinClanEvent {

        /**
         * Carries the id of the clan to join, while JoinedClanEvent below carries no data.
         */
        private String clanId;

        public String getClanId() {
            return clanId;
        }

        public JoinClanEvent(String clanId) {
            this.clanId = clanId;
        }
    }

    public static class JoinedClanEvent {

        public JoinedClanEvent() {
        }
    }

    public static class CacheTrimToSizeEvent {

        public CacheTrimToSizeEvent() {
        }
    }

    public static class CacheEvictAllEvent {

        public CacheEvictAllEvent() {
        }
    }

    public static class UnFollowedGameEvent {

        public UnFollowedGameEvent() {
        }
    }

    public static class FollowedGameEvent {

        public FollowedGameEvent() {
        }
    }

    public static class UpdateStickersEvent {

        public UpdateStickersEvent() {
        }
    }

    public static class UploadProgressEvent {

        /**
         * Stored without bounds, so nothing keeps it within any range such as 0 to 100.
         */
        private int progress;

        public int getProgress() {
            return progress;
        }

        public UploadProgressEvent(int progress) {
            this.progress = progress;
        }
    }

    public static class DeletePhotoEvent {

        public DeletePhotoEvent() {
        }
    }

    /**
     * Like the cache, follow, sticker and photo events above, it has only an empty constructor, so
     * it carries no data.
     */
    public static class InvalidAccessTokenEvent {

        public InvalidAccessTokenEvent() {
        }
    }
}
