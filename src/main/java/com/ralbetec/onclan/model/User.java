/*
 * Parcelable user record whose public fields parsers can fill directly or through the few getters
 * and setters. writeToParcel writes every field in a fixed order: the strings, then two booleans
 * as bytes, then the ints, then the doubles. The Parcel constructor reads them back in exactly
 * that order. equals and hashCode rest on userId alone, so two records of the same user with
 * different details count as equal in sets and list lookups.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** A user profile (or a member of a chat, clan or nearby list) as read from the server. */
public class User implements Parcelable {

    /**
     * userId alone decides equals and hashCode; changing it on an object already stored in a
     * HashSet, or used as a HashMap key, leaves the object in the wrong bucket.
     */
    public String userId;
    public String displayName;
    public String avatar;
    public String aliasId;
    public String role;
    public String cover;
    public String birthday;
    public String status;
    public String gender;
    public String username;
    public String email;
    public String phone;
    public String country;
    public String city;
    public String mood;
    public String exp;
    public String timestamp;
    public String ralbetecUserId;
    public String accountType;
    public String userAlias;
    public boolean followed;
    public boolean followedMe;
    public int totalFollower;
    public int totalFollowing;
    public int level;
    public int vip;
    public int gem;
    public int totalBadge;
    public int totalFollowedGame;
    public int totalPhotos;
    /**
     * The three doubles default to 0.0 and are the last values parceled.
     */
    public double distance;
    public double latitude;
    public double longitude;

    public User() {
    }

    /**
     * Each read must match the type and position of its write in writeToParcel. Adding, dropping
     * or moving a value on one side only shifts every later field and garbles the rest of the
     * record.
     */
    protected User(Parcel in) {
        userId = in.readString();
        displayName = in.readString();
        avatar = in.readString();
        aliasId = in.readString();
        role = in.readString();
        cover = in.readString();
        birthday = in.readString();
        status = in.readString();
        gender = in.readString();
        username = in.readString();
        email = in.readString();
        phone = in.readString();
        country = in.readString();
        city = in.readString();
        mood = in.readString();
        exp = in.readString();
        timestamp = in.readString();
        ralbetecUserId = in.readString();
        accountType = in.readString();
        userAlias = in.readString();
        // Each flag travels as one byte, written as 1 or 0; any non-zero byte reads back as true.
        followed = in.readByte() != 0;
        followedMe = in.readByte() != 0;
        totalFollower = in.readInt();
        totalFollowing = in.readInt();
        level = in.readInt();
        vip = in.readInt();
        gem = in.readInt();
        totalBadge = in.readInt();
        totalFollowedGame = in.readInt();
        totalPhotos = in.readInt();
        distance = in.readDouble();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAliasId() {
        return aliasId;
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getCover() {
        return cover;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public void setFollowedMe(boolean followedMe) {
        this.followedMe = followedMe;
    }

    public int getTotalFollower() {
        return totalFollower;
    }

    public int getTotalFollowing() {
        return totalFollowing;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format; keep it identical to the Parcel constructor.
        dest.writeString(userId);
        dest.writeString(displayName);
        dest.writeString(avatar);
        dest.writeString(aliasId);
        dest.writeString(role);
        dest.writeString(cover);
        dest.writeString(birthday);
        dest.writeString(status);
        dest.writeString(gender);
        dest.writeString(username);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(country);
        dest.writeString(city);
        dest.writeString(mood);
        dest.writeString(exp);
        dest.writeString(timestamp);
        dest.writeString(ralbetecUserId);
        dest.writeString(accountType);
        dest.writeString(userAlias);
        dest.writeByte((byte) (followed ? 1 : 0));
        dest.writeByte((byte) (followedMe ? 1 : 0));
        dest.writeInt(totalFollower);
        dest.writeInt(totalFollowing);
        dest.writeInt(level);
        dest.writeInt(vip);
        dest.writeInt(gem);
        dest.writeInt(totalBadge);
        dest.writeInt(totalFollowedGame);
        dest.writeInt(totalPhotos);
        dest.writeDouble(distance);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null and other types, and TextUtils.equals makes two users whose
        // userId is null equal to each other.
        return o instanceof User && TextUtils.equals(userId, ((User) o).userId);
    }

    @Override
    public int hashCode() {
        // Matches equals: users equal by userId get the same hash, and a null id hashes to 0.
        return userId == null ? 0 : userId.hashCode();
    }

    /**
     * Android looks up the static CREATOR field by name to rebuild a User from a Parcel; newArray
     * serves typed array creation.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
