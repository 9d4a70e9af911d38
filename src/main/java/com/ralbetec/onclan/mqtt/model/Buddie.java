/*
 * Holds one person's identity and profile fields, carries them between Android components as a
 * Parcelable, and treats two instances as the same person when their userId and aliasId match.
 */
package com.ralbetec.onclan.mqtt.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/** A chat buddy or clan member; for clan members the mood carries the clan id. */
public class Buddie implements Parcelable {

    /**
     * Together with aliasId this is the whole identity used by equals and hashCode; every other
     * field may differ between two equal instances.
     */
    public String userId;
    public String aliasId;
    public String role;
    public String accountType;
    /**
     * A per-instance flag that is parcelled with the rest but ignored by equals, so two equal
     * buddies can disagree on it.
     */
    public boolean isChecked;
    private String name;
    private String avatar;
    private String mood;
    private String myRole;
    private String status;
    private String ralbetecUserId;
    private String timestamp;
    private boolean followed;
    private boolean followedMe;
    private int level;

    public Buddie() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field in one method without the other shifts every later read.
     */
    protected Buddie(Parcel in) {
        userId = in.readString();
        aliasId = in.readString();
        role = in.readString();
        accountType = in.readString();
        // Booleans travel as one byte: writeToParcel writes 1 or 0, and any nonzero byte reads
        // back as true.
        isChecked = in.readByte() != 0;
        name = in.readString();
        avatar = in.readString();
        mood = in.readString();
        myRole = in.readString();
        status = in.readString();
        ralbetecUserId = in.readString();
        timestamp = in.readString();
        followed = in.readByte() != 0;
        followedMe = in.readByte() != 0;
        level = in.readInt();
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

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMood() {
        return mood;
    }

    public void setMood(String mood) {
        this.mood = mood;
    }

    public String getMyRole() {
        return myRole;
    }

    public void setMyRole(String myRole) {
        this.myRole = myRole;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRalbetecUserId(String ralbetecUserId) {
        this.ralbetecUserId = ralbetecUserId;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public void setFollowedMe(boolean followedMe) {
        this.followedMe = followedMe;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Returns the same value as toString, so null when setName was never called.
     */
    public String getDisplayName() {
        return name;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals counts two nulls as equal, so two buddies with a null userId and the
        // same aliasId compare equal; instanceof also lets a subclass instance match.
        return o instanceof Buddie && TextUtils.equals(userId, ((Buddie) o).userId)
                && TextUtils.equals(aliasId, ((Buddie) o).aliasId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal buddies land in the same
        // HashSet or HashMap bucket; a null element contributes 0.
        return Arrays.hashCode(new Object[] {userId, aliasId});
    }

    @Override
    public String toString() {
        // Gives the bare name with no ids, so two distinct buddies who share a name print the
        // same.
        return name;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(aliasId);
        dest.writeString(role);
        dest.writeString(accountType);
        dest.writeByte((byte) (isChecked ? 1 : 0));
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(mood);
        dest.writeString(myRole);
        dest.writeString(status);
        dest.writeString(ralbetecUserId);
        dest.writeString(timestamp);
        dest.writeByte((byte) (followed ? 1 : 0));
        dest.writeByte((byte) (followedMe ? 1 : 0));
        dest.writeInt(level);
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances and
     * arrays from a parcel.
     */
    public static final Creator<Buddie> CREATOR = new Creator<Buddie>() {
        @Override
        public Buddie createFromParcel(Parcel in) {
            return new Buddie(in);
        }

        @Override
        public Buddie[] newArray(int size) {
            // Returns an array of nulls of the requested length.
            return new Buddie[size];
        }
    };
}
