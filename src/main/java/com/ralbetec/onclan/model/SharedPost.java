/*
 * A post that shares another post, carrying summary text, photos, the summary user's post and id,
 * and the shared post's id alongside the base Post data. Its six extra strings are parcelled after
 * the base block, in an order that differs from their declaration order.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;

public class SharedPost extends Post {
    public String summaryText;
    public String summaryPhoto;
    public String summaryPostPhoto;
    public String summaryUserPost;
    public String summaryUserId;
    public String sharedPostId;

    public SharedPost() {}

    protected SharedPost(Parcel in) {
        // The base fields must be consumed first because writeToParcel calls super before it
        // writes the summary fields.
        super(in);
        summaryText = in.readString();
        summaryPhoto = in.readString();
        summaryUserPost = in.readString();
        summaryUserId = in.readString();
        sharedPostId = in.readString();
        summaryPostPhoto = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // summaryPostPhoto is written last even though it is declared third, and the Parcel
        // constructor reads it last to match.
        dest.writeString(summaryText);
        dest.writeString(summaryPhoto);
        dest.writeString(summaryUserPost);
        dest.writeString(summaryUserId);
        dest.writeString(sharedPostId);
        dest.writeString(summaryPostPhoto);
    }

    public static final Creator<SharedPost> CREATOR = new Creator<SharedPost>() {
        @Override
        public SharedPost createFromParcel(Parcel in) {
            return new SharedPost(in);
        }

        @Override
        public SharedPost[] newArray(int size) {
            return new SharedPost[size]; } };
}
