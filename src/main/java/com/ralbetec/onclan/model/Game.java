/*
 * Holds a game's store and developer details, announcement, gift code, counters, follow flags,
 * screenshots, a list of players and a location. It is a Parcelable, so whole games, players
 * included, can be handed between Android components. The Parcel constructor must read back
 * exactly what writeToParcel writes, in the same order and with the same types; a mismatch shifts
 * every later field. Identity rests on gameId alone, because equals and hashCode ignore every
 * other field.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** A game with its developer, announcement, gift code and (for nearby games) its players. */
public class Game implements Parcelable {

    /**
     * Sole basis of equals and hashCode, so changing it on an object held in a hash set, or used
     * as a map key, leaves that entry unreachable.
     */
    private String gameId;
    private String name;
    private String icon;
    private String cover;
    private String desc;
    private String packageName;
    private String devId;
    private String devName;
    private String announcementText;
    private String announcementUrl;
    private String giftcodeId;
    private String giftcodeName;
    private String giftcodeImage;
    private String giftCodeExpires;
    private String shortDesc;
    private String url;
    private String store;
    private String devAvatar;
    private String announcementId;
    private int totalFollowers;
    private int totalPosts;
    private int totalClans;
    private int totalPlaying;
    private int totalRelated;
    private boolean followed;
    private boolean played;
    private boolean devFollowed;
    private boolean devFollowedMe;
    /**
     * Written with writeStringList, so every entry must be a String.
     */
    private List<String> screenShots;
    /**
     * createTypedArrayList returns an ArrayList, which this field type accepts directly. Each User
     * is written by its own writeToParcel and rebuilt through User.CREATOR.
     */
    private ArrayList<User> listUser;
    /**
     * Coordinates start at 0.0 on a new instance; unlike the string fields, they cannot be null.
     */
    private double latitude;
    private double longitude;

    public Game() {
    }

    /**
     * Reads 19 strings, 5 ints, 4 flag bytes, the two lists and the two coordinates, in that
     * order.
     */
    protected Game(Parcel in) {
        gameId = in.readString();
        name = in.readString();
        icon = in.readString();
        cover = in.readString();
        desc = in.readString();
        packageName = in.readString();
        devId = in.readString();
        devName = in.readString();
        announcementText = in.readString();
        announcementUrl = in.readString();
        giftcodeId = in.readString();
        giftcodeName = in.readString();
        giftcodeImage = in.readString();
        giftCodeExpires = in.readString();
        shortDesc = in.readString();
        url = in.readString();
        store = in.readString();
        devAvatar = in.readString();
        announcementId = in.readString();
        totalFollowers = in.readInt();
        totalPosts = in.readInt();
        totalClans = in.readInt();
        totalPlaying = in.readInt();
        totalRelated = in.readInt();
        // Each flag is one byte, and any nonzero value means true.
        followed = in.readByte() != 0;
        played = in.readByte() != 0;
        devFollowed = in.readByte() != 0;
        devFollowedMe = in.readByte() != 0;
        // A list written as null comes back null rather than empty, so callers of getScreenShots
        // and getListUser must handle null.
        screenShots = in.createStringArrayList();
        listUser = in.createTypedArrayList(User.CREATOR);
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDevId() {
        return devId;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public String getAnnouncementText() {
        return announcementText;
    }

    public void setAnnouncementText(String announcementText) {
        this.announcementText = announcementText;
    }

    public String getAnnouncementUrl() {
        return announcementUrl;
    }

    public void setAnnouncementUrl(String announcementUrl) {
        this.announcementUrl = announcementUrl;
    }

    public String getGiftcodeId() {
        return giftcodeId;
    }

    public void setGiftcodeId(String giftcodeId) {
        this.giftcodeId = giftcodeId;
    }

    public String getGiftcodeName() {
        return giftcodeName;
    }

    public void setGiftcodeName(String giftcodeName) {
        this.giftcodeName = giftcodeName;
    }

    public String getGiftcodeImage() {
        return giftcodeImage;
    }

    public void setGiftcodeImage(String giftcodeImage) {
        this.giftcodeImage = giftcodeImage;
    }

    public String getGiftCodeExpires() {
        return giftCodeExpires;
    }

    public void setGiftCodeExpires(String giftCodeExpires) {
        this.giftCodeExpires = giftCodeExpires;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public void setDevAvatar(String devAvatar) {
        this.devAvatar = devAvatar;
    }

    public void setAnnouncementId(String announcementId) {
        this.announcementId = announcementId;
    }

    public int getTotalFollowers() {
        return totalFollowers;
    }

    public void setTotalFollowers(int totalFollowers) {
        this.totalFollowers = totalFollowers;
    }

    public int getTotalPosts() {
        return totalPosts;
    }

    public void setTotalPosts(int totalPosts) {
        this.totalPosts = totalPosts;
    }

    public int getTotalClans() {
        return totalClans;
    }

    public void setTotalClans(int totalClans) {
        this.totalClans = totalClans;
    }

    public void setTotalPlaying(int totalPlaying) {
        this.totalPlaying = totalPlaying;
    }

    public void setTotalRelated(int totalRelated) {
        this.totalRelated = totalRelated;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public void setDevFollowed(boolean devFollowed) {
        this.devFollowed = devFollowed;
    }

    public void setDevFollowedMe(boolean devFollowedMe) {
        this.devFollowedMe = devFollowedMe;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this game.
     */
    public List<String> getScreenShots() {
        return screenShots;
    }

    public void setScreenShots(List<String> screenShots) {
        this.screenShots = screenShots;
    }

    public ArrayList<User> getListUser() {
        return listUser;
    }

    public void setListUser(ArrayList<User> listUser) {
        this.listUser = listUser;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        // For example, two games with gameId "g1" are equal even if only one of them carries
        // players. Two games with null ids are also equal, since TextUtils.equals treats two nulls
        // as equal.
        return o instanceof Game && TextUtils.equals(gameId, ((Game) o).gameId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals by hashing only gameId; null hashes to 0.
        return gameId == null ? 0 : gameId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the constructor's read order exactly; a new field has to go in at the same
        // place in both methods.
        dest.writeString(gameId);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(cover);
        dest.writeString(desc);
        dest.writeString(packageName);
        dest.writeString(devId);
        dest.writeString(devName);
        dest.writeString(announcementText);
        dest.writeString(announcementUrl);
        dest.writeString(giftcodeId);
        dest.writeString(giftcodeName);
        dest.writeString(giftcodeImage);
        dest.writeString(giftCodeExpires);
        dest.writeString(shortDesc);
        dest.writeString(url);
        dest.writeString(store);
        dest.writeString(devAvatar);
        dest.writeString(announcementId);
        dest.writeInt(totalFollowers);
        dest.writeInt(totalPosts);
        dest.writeInt(totalClans);
        dest.writeInt(totalPlaying);
        dest.writeInt(totalRelated);
        dest.writeByte((byte) (followed ? 1 : 0));
        dest.writeByte((byte) (played ? 1 : 0));
        dest.writeByte((byte) (devFollowed ? 1 : 0));
        dest.writeByte((byte) (devFollowedMe ? 1 : 0));
        // Lists follow the scalar fields; each is written with its length first, so the reader
        // knows how many entries follow.
        dest.writeStringList(screenShots);
        dest.writeTypedList(listUser);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    /**
     * Parcel and Intent code use this to rebuild Game objects, and arrays of them, from a parcel.
     */
    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel in) {
            return new Game(in);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };
}
