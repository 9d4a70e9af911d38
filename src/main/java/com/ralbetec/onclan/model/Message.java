/*
 * A chat message record with sender details, timestamp, type, a send status and four display
 * flags, all reached through getters and setters. It implements Parcelable, so the Parcel
 * constructor and writeToParcel must read and write the fields in the same order. Equality and
 * hashing use messageId alone, so two Message objects with the same id count as the same message
 * even when their status or other fields differ.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable {

    private String messageId;
    private String fromUserId;
    private String fromAliasId;
    private String fromUserAvatar;
    private String fromUserName;
    private String timestamp;
    private String type;
    /**
     * Meant to hold one of the STATUS_ constants below, though setStatus accepts any int.
     */
    private int status;
    private boolean showAvatar;
    private boolean isAlias;
    private boolean byMe;
    private boolean showTime;

    /**
     * STATUS_SENT is 0, the int default, so a Message built with the no-argument constructor
     * starts with this status until setStatus changes it.
     */
    public static final int STATUS_SENT = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_FAILED = 2;

    public Message() {
    }

    /**
     * Reads seven strings, one int and four bytes, in the exact order writeToParcel writes them.
     */
    public Message(Parcel parcel) {
        messageId = parcel.readString();
        fromUserId = parcel.readString();
        fromAliasId = parcel.readString();
        fromUserAvatar = parcel.readString();
        fromUserName = parcel.readString();
        timestamp = parcel.readString();
        type = parcel.readString();
        status = parcel.readInt();
        showAvatar = parcel.readByte() != 0;
        isAlias = parcel.readByte() != 0;
        byMe = parcel.readByte() != 0;
        showTime = parcel.readByte() != 0;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    public void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isShowAvatar() {
        return showAvatar;
    }

    public void setShowAvatar(boolean showAvatar) {
        this.showAvatar = showAvatar;
    }

    public boolean isAlias() {
        return isAlias;
    }

    public void setIsAlias(boolean isAlias) {
        this.isAlias = isAlias;
    }

    public boolean isByMe() {
        return byMe;
    }

    public void setByMe(boolean byMe) {
        this.byMe = byMe;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for null or for anything that is not a Message; otherwise it compares only
        // messageId, so a message with STATUS_SENDING equals another with STATUS_FAILED when their
        // ids match.
        return !(obj == null || !(obj instanceof Message)) && getMessageId().equals(((Message) obj).getMessageId());
    }

    @Override
    public int hashCode() {
        // Keeps the equals and hashCode contract by hashing the same single field, giving 0 when
        // messageId is null.
        return messageId == null ? 0 : messageId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFromAliasId() {
        return fromAliasId;
    }

    public void setFromAliasId(String fromAliasId) {
        this.fromAliasId = fromAliasId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(fromUserId);
        dest.writeString(fromAliasId);
        dest.writeString(fromUserAvatar);
        dest.writeString(fromUserName);
        dest.writeString(timestamp);
        dest.writeString(type);
        dest.writeInt(status);
        // Each boolean becomes one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte(showAvatar ? (byte) 1 : (byte) 0);
        dest.writeByte(isAlias ? (byte) 1 : (byte) 0);
        dest.writeByte(byMe ? (byte) 1 : (byte) 0);
        dest.writeByte(showTime ? (byte) 1 : (byte) 0);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
