/*
 * Extends a chat message with an uploaded image's links, attachment id, local file path and pixel
 * size. These fields are parceled after the ones Message writes itself. Both the constructor and
 * writeToParcel hand off to Message first, so each must keep its own reads and writes in the same
 * order after the parent's.
 */
package com.ralbetec.onclan.model;

import android.graphics.Bitmap;
import android.os.Parcel;

/**
 * A chat image message. Its own fields follow Message's in the parcel; the local bitmap is a
 * preview kept in memory only and is not parceled.
 */
public class ImageMessage extends Message {

    private String url;
    private String thumb;
    private String attachmentId;
    private String localPath;
    private int width;
    private int height;
    /**
     * Not written by writeToParcel, so an ImageMessage rebuilt from a parcel returns null here
     * until a bitmap is set again.
     */
    private Bitmap localBitmap;

    public ImageMessage() {
    }

    protected ImageMessage(Parcel in) {
        // Must run before this class reads its own fields, because Message's values sit at the
        // front of the parcel.
        super(in);
        url = in.readString();
        thumb = in.readString();
        attachmentId = in.readString();
        localPath = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Bitmap getLocalBitmap() {
        return localBitmap;
    }

    public void setLocalBitmap(Bitmap localBitmap) {
        this.localBitmap = localBitmap;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields are written first to match the read order of the constructor above.
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(thumb);
        dest.writeString(attachmentId);
        dest.writeString(localPath);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Parcel readers given this CREATOR get ImageMessage instances, with parent and image fields
     * read together.
     */
    public static final Creator<ImageMessage> CREATOR = new Creator<ImageMessage>() {
        @Override
        public ImageMessage createFromParcel(Parcel in) {
            return new ImageMessage(in);
        }

        @Override
        public ImageMessage[] newArray(int size) {
            return new ImageMessage[size];
        }
    };
}
