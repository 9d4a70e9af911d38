/*
 * Holds one post on a wall (author, target wall, text, place and coordinates, counters, permission
 * flags, people who are with the author, and mentions) and moves it through Android Parcels. The
 * Parcel constructor reads fields in exactly the sequence writeToParcel writes them. That sequence
 * differs from the field declaration order, so the two methods must be edited together. Subclasses
 * call super first in both directions and then append their own fields, so the base block always
 * sits at the start of the parcel. WithObj and TagAndMention entries are nested as typed lists and
 * rebuilt through their own CREATOR objects.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Post implements Parcelable {
    public String postId;
    public String byUserId;
    public String byUserName;
    public String byUserAvatar;
    public String byAliasId;
    public String aliasIdInTo;
    public String byType;
    public String toWallId;
    public String toUserName;
    public String toWallName;
    public String toWallType;
    public String type;
    public String text;
    public String place;
    public double latitude;
    public double longitude;
    public int totalLikes;
    public int totalComments;
    public int totalShared;
    public boolean isLiked;
    public boolean isShared;
    public String timestamp;
    public String privacy;
    public boolean canDelete;
    public boolean canUpdate;
    public boolean canShare;
    public boolean canComment;
    public String fromClient;
    /**
     * Both constructors create these lists empty, so a freshly built or unparcelled Post starts
     * with empty lists rather than null ones.
     */
    public List<WithObj> withList;
    public List<TagAndMention> mentionedList;

    public Post() {
        withList = new ArrayList<>();
        mentionedList = new ArrayList<>();
    }

    /**
     * Describes one person attached to the post. Its four strings are parcelled in declaration
     * order, and the private Parcel constructor reads them back in that same order.
     */
    public static class WithObj implements Parcelable {
        public String userId;
        public String userName;
        public String avatar;
        public String aliasId;

        public WithObj() {

        }

        private WithObj(Parcel in) {
            userId = in.readString();
            userName = in.readString();
            avatar = in.readString();
            aliasId = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(userId);
            parcel.writeString(userName);
            parcel.writeString(avatar);
            parcel.writeString(aliasId);
        }

        /**
         * Android finds this static field by name to rebuild WithObj entries, and Post passes it
         * when reading withList.
         */
        public static final Creator<WithObj> CREATOR = new Creator<WithObj>() {
            @Override
            public WithObj createFromParcel(Parcel in) {
                return new WithObj(in);
            }

            @Override
            public WithObj[] newArray(int size) {
                return new WithObj[size];
            }
        };
    }

    /**
     * This constructor is protected so subclasses can chain to it. It consumes only the base block
     * and leaves the parcel positioned at whatever a subclass appended after it.
     */
    protected Post(Parcel in) {
        // readTypedList fills a list it is given, so both lists must exist before the two
        // typed-list reads further down.
        withList = new ArrayList<>();
        mentionedList = new ArrayList<>();

        postId = in.readString();
        byUserId = in.readString();
        aliasIdInTo = in.readString();
        byType = in.readString();
        byUserAvatar = in.readString();
        byUserName = in.readString();
        byAliasId = in.readString();
        toWallType = in.readString();
        toUserName = in.readString();
        toWallId = in.readString();
        toWallName = in.readString();
        type = in.readString();
        text = in.readString();
        privacy = in.readString();
        // The counters come back as shared, comments, likes, which is the reverse of their
        // declaration order and matches the order of the writes.
        totalShared = in.readInt();
        totalComments = in.readInt();
        totalLikes = in.readInt();
        // Each flag takes one byte, and any nonzero byte counts as true, so a flag written as 1
        // reads back as true and 0 reads back as false.
        canDelete = in.readByte() != 0;
        canUpdate = in.readByte() != 0;
        canShare = in.readByte() != 0;
        canComment = in.readByte() != 0;
        isLiked = in.readByte() != 0;
        isShared = in.readByte() != 0;
        fromClient = in.readString();
        in.readTypedList(withList, WithObj.CREATOR);
        in.readTypedList(mentionedList, TagAndMention.CREATOR);

        // Coordinates, place and timestamp follow the two lists. Reading them any earlier would
        // misalign every later value, including the fields a subclass appends.
        latitude = in.readDouble();
        longitude = in.readDouble();
        place = in.readString();
        timestamp = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(postId);
        dest.writeString(byUserId);
        dest.writeString(aliasIdInTo);
        dest.writeString(byType);
        dest.writeString(byUserAvatar);
        dest.writeString(byUserName);
        dest.writeString(byAliasId);
        dest.writeString(toWallType);
        dest.writeString(toUserName);
        dest.writeString(toWallId);
        dest.writeString(toWallName);
        dest.writeString(type);
        dest.writeString(text);
        dest.writeString(privacy);
        dest.writeInt(totalShared);
        dest.writeInt(totalComments);
        dest.writeInt(totalLikes);
        // Each boolean goes out as a single byte, 1 for true and 0 for false, to pair with the !=
        // 0 checks in the Parcel constructor.
        dest.writeByte((byte) (canDelete ? 1 : 0));
        dest.writeByte((byte) (canUpdate ? 1 : 0));
        dest.writeByte((byte) (canShare ? 1 : 0));
        dest.writeByte((byte) (canComment ? 1 : 0));
        dest.writeByte((byte) (isLiked ? 1 : 0));
        dest.writeByte((byte) (isShared ? 1 : 0));
        dest.writeString(fromClient);
        // writeTypedList writes the element count and then each element's own fields, which is why
        // the reader must supply the matching CREATOR.
        dest.writeTypedList(withList);
        dest.writeTypedList(mentionedList);

        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(place);
        dest.writeString(timestamp);
    }

    /**
     * Returning zero signals that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This rebuilds a plain Post. Each subclass declares its own CREATOR, so unparcelling through
     * a subclass returns that subtype.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size]; } };
}
