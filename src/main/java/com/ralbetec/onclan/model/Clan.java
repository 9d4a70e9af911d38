/*
 * Carries a clan's details, game, creator, chat paths, announcement and counters, along with the
 * viewer's membership status, role and alias. It is a Parcelable, so it can be passed between
 * Android components. Writing and reading go field by field in one fixed order: writeToParcel and
 * the Parcel constructor must list the same fields, in the same order and with the same types, or
 * every later value is read from the wrong position. Two clans count as the same clan whenever
 * their clanId matches, whatever their other fields hold.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** A clan of a game, with its chat paths and the viewer's membership. */
public class Clan implements Parcelable {

    /**
     * Sole basis of equals and hashCode, so changing it on an object held in a hash set, or used
     * as a map key, leaves that entry unreachable.
     */
    private String clanId;
    private String name;
    private String image;
    private String cover;
    private String desc;
    private String status;
    private String memberStatus;
    private String role;
    private String gameId;
    private String gameName;
    private String gameIcon;
    private String gamePackageName;
    private String creatorId;
    private String creatorAliasId;
    private String creatorName;
    private String creatorAvatar;
    private String pathSub;
    private String pathPub;
    private String announcementId;
    private String announcementText;
    private String announcementUrl;
    /**
     * Counters and flags start at 0 and false on an instance built with the empty constructor.
     */
    private int totalMember;
    private int notification;
    private int vipLevel;
    private int totalComment;
    private int totalPost;
    private int qos;
    private boolean verified;
    /**
     * Parceled as a nested Parcelable through writeParcelable, so Alias must itself implement
     * Parcelable.
     */
    private Alias alias;

    public Clan() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; adding a field means adding it
     * at the same position in both methods.
     */
    protected Clan(Parcel in) {
        clanId = in.readString();
        name = in.readString();
        image = in.readString();
        cover = in.readString();
        desc = in.readString();
        status = in.readString();
        memberStatus = in.readString();
        role = in.readString();
        gameId = in.readString();
        gameName = in.readString();
        gameIcon = in.readString();
        gamePackageName = in.readString();
        creatorId = in.readString();
        creatorAliasId = in.readString();
        creatorName = in.readString();
        creatorAvatar = in.readString();
        pathSub = in.readString();
        pathPub = in.readString();
        announcementId = in.readString();
        announcementText = in.readString();
        announcementUrl = in.readString();
        totalMember = in.readInt();
        notification = in.readInt();
        vipLevel = in.readInt();
        totalComment = in.readInt();
        totalPost = in.readInt();
        qos = in.readInt();
        // Booleans travel as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        verified = in.readByte() != 0;
        // The Alias class loader lets the parcel find the class needed to rebuild the nested
        // alias; an alias written as null reads back as null.
        alias = in.readParcelable(Alias.class.getClassLoader());
    }

    public String getClanId() {
        return clanId;
    }

    public void setClanId(String clanId) {
        this.clanId = clanId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMemberStatus() {
        return memberStatus;
    }

    public void setMemberStatus(String memberStatus) {
        this.memberStatus = memberStatus;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameName() {
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameIcon() {
        return gameIcon;
    }

    public void setGameIcon(String gameIcon) {
        this.gameIcon = gameIcon;
    }

    public String getGamePackageName() {
        return gamePackageName;
    }

    public void setGamePackageName(String gamePackageName) {
        this.gamePackageName = gamePackageName;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorAliasId() {
        return creatorAliasId;
    }

    public void setCreatorAliasId(String creatorAliasId) {
        this.creatorAliasId = creatorAliasId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorAvatar() {
        return creatorAvatar;
    }

    public void setCreatorAvatar(String creatorAvatar) {
        this.creatorAvatar = creatorAvatar;
    }

    public String getPathSub() {
        return pathSub;
    }

    public void setPathSub(String pathSub) {
        this.pathSub = pathSub;
    }

    public void setPathPub(String pathPub) {
        this.pathPub = pathPub;
    }

    public void setAnnouncementId(String announcementId) {
        this.announcementId = announcementId;
    }

    public void setAnnouncementText(String announcementText) {
        this.announcementText = announcementText;
    }

    public void setAnnouncementUrl(String announcementUrl) {
        this.announcementUrl = announcementUrl;
    }

    public int getTotalMember() {
        return totalMember;
    }

    public void setTotalMember(int totalMember) {
        this.totalMember = totalMember;
    }

    public int getNotification() {
        return notification;
    }

    public void setNotification(int notification) {
        this.notification = notification;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setTotalComment(int totalComment) {
        this.totalComment = totalComment;
    }

    public void setTotalPost(int totalPost) {
        this.totalPost = totalPost;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Alias getAlias() {
        return alias;
    }

    public void setAlias(Alias alias) {
        this.alias = alias;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two null ids as equal, so two clans without ids compare equal.
        // For example, clans with id "c1" and different names are also equal.
        return o instanceof Clan && TextUtils.equals(clanId, ((Clan) o).clanId);
    }

    @Override
    public int hashCode() {
        // Hashes only clanId, matching equals; a null id hashes to 0.
        return clanId == null ? 0 : clanId.hashCode();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract the Parcel constructor reads back: 21 strings, then 6 ints,
        // the verified byte and the alias.
        dest.writeString(clanId);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(cover);
        dest.writeString(desc);
        dest.writeString(status);
        dest.writeString(memberStatus);
        dest.writeString(role);
        dest.writeString(gameId);
        dest.writeString(gameName);
        dest.writeString(gameIcon);
        dest.writeString(gamePackageName);
        dest.writeString(creatorId);
        dest.writeString(creatorAliasId);
        dest.writeString(creatorName);
        dest.writeString(creatorAvatar);
        dest.writeString(pathSub);
        dest.writeString(pathPub);
        dest.writeString(announcementId);
        dest.writeString(announcementText);
        dest.writeString(announcementUrl);
        dest.writeInt(totalMember);
        dest.writeInt(notification);
        dest.writeInt(vipLevel);
        dest.writeInt(totalComment);
        dest.writeInt(totalPost);
        dest.writeInt(qos);
        dest.writeByte((byte) (verified ? 1 : 0));
        // flags is passed on so the nested alias writes itself under the same conditions as this
        // clan.
        dest.writeParcelable(alias, flags);
    }

    /**
     * Android looks up this static field by name to recreate Clan objects from a parcel; newArray
     * backs reads of typed arrays.
     */
    public static final Creator<Clan> CREATOR = new Creator<Clan>() {
        @Override
        public Clan createFromParcel(Parcel in) {
            return new Clan(in);
        }

        @Override
        public Clan[] newArray(int size) {
            return new Clan[size];
        }
    };
}
