/*
 * A notification record with identifiers, text, read state, sender details and the object it
 * refers to. Its fields are public, so callers may read and set them directly. It implements
 * Parcelable, and the private Parcel constructor and writeToParcel keep the same order for all
 * thirteen fields.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Notification implements Parcelable {

    public String id;
    public String time;
    public String title;
    public String text;
    public String action;
    /**
     * An int rather than a boolean, so it is parceled with writeInt and readInt, not as a byte.
     */
    public int isRead;
    public String fromAvatar;
    public String fromUser;
    public String fromUserId;
    public boolean followedUser;
    public String objectId;
    public String fromAliasId;
    public String objectType;

    public Notification() {

    }


    /**
     * Private, so outside this class only CREATOR can rebuild a Notification from a Parcel.
     */
    private Notification(Parcel in) {
        id = in.readString();
        time = in.readString();
        title = in.readString();
        text = in.readString();
        action = in.readString();
        isRead = in.readInt();
        fromAvatar = in.readString();
        fromUser = in.readString();
        fromUserId = in.readString();
        // Read back as true for any non-zero byte; writeToParcel writes 1 or 0.
        followedUser = in.readByte() != 0;
        objectId = in.readString();
        fromAliasId = in.readString();
        objectType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(time);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(action);
        dest.writeInt(isRead);
        dest.writeString(fromAvatar);
        dest.writeString(fromUser);
        dest.writeString(fromUserId);
        dest.writeByte((byte) (followedUser ? 1 : 0));
        dest.writeString(objectId);
        dest.writeString(fromAliasId);
        dest.writeString(objectType);
    }

    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
