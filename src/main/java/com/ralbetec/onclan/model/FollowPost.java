/*
 * Extends Post with a total count and a list of followed-user entries, and extends Post's parcel
 * form by appending these fields. The Post part is read first by super(in) and written first by
 * super.writeToParcel, and the subclass fields follow in the same order in both directions. Each
 * entry is a FollowObj, which writes and reads its own fields through its CREATOR.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FollowPost extends Post {

    /**
     * Set independently of followList; nothing here keeps total equal to followList.size().
     */
    public int total;
    public List<FollowObj> followList = new ArrayList<>();

    public FollowPost() {
        super();
    }

    /**
     * Field initializers run after super(in) returns, so followList is already a non-null list
     * when readTypedList fills it.
     */
    protected FollowPost(Parcel in) {
        super(in);
        total = in.readInt();
        in.readTypedList(followList, FollowObj.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor exactly: Post fields, then total, then
        // the list; reordering either side would misread every field after the change.
        super.writeToParcel(dest, flags);
        dest.writeInt(total);
        dest.writeTypedList(followList);
    }

    public static final Creator<FollowPost> CREATOR = new Creator<FollowPost>() {
        @Override
        public FollowPost createFromParcel(Parcel in) {
            return new FollowPost(in);
        }

        @Override
        public FollowPost[] newArray(int size) {
            return new FollowPost[size];
        }
    };

    /**
     * One followed user, with id, name, avatar, cover, two follow flags and a follower count.
     */
    public static class FollowObj implements Parcelable {

        public String followedUserId;
        public String followedUserName;
        public String followedUserAvatar;
        public String followedUserCover;
        public boolean followed;
        public boolean followedMe;
        public int numberFollower;

        public FollowObj() {
            super();
        }

        protected FollowObj(Parcel in) {
            followedUserId = in.readString();
            followedUserName = in.readString();
            followedUserAvatar = in.readString();
            followedUserCover = in.readString();
            // Booleans travel as one byte each, written as 1 or 0 and read back as true for any
            // non-zero byte.
            followed = in.readByte() != 0;
            followedMe = in.readByte() != 0;
            numberFollower = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(followedUserId);
            dest.writeString(followedUserName);
            dest.writeString(followedUserAvatar);
            dest.writeString(followedUserCover);
            dest.writeByte((byte) (followed ? 1 : 0));
            dest.writeByte((byte) (followedMe ? 1 : 0));
            dest.writeInt(numberFollower);
        }

        public static final Parcelable.Creator<FollowObj> CREATOR = new Parcelable.Creator<FollowObj>() {
            @Override
            public FollowObj createFromParcel(Parcel in) {
                return new FollowObj(in);
            }

            @Override
            public FollowObj[] newArray(int size) {
                return new FollowObj[size];
            }
        };

    }
}
