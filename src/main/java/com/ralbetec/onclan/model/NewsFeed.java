/*
 * One feed entry pairing a timestamp, action and id with a Post, and written to and read from a
 * Parcel in a fixed order. The post is stored with its concrete class.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsFeed implements Parcelable {

    public String timestamp;
    public String action;
    public String newsId;
    public Post post;

    public NewsFeed() {

    }

    protected NewsFeed(Parcel in) {
        timestamp = in.readString();
        action = in.readString();
        newsId = in.readString();
        // readParcelable uses the class name written by writeParcelable to find that class's
        // CREATOR, so a subclass such as FollowPost or LinkPost comes back as that subclass.
        post = in.readParcelable(Post.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(timestamp);
        dest.writeString(action);
        dest.writeString(newsId);
        dest.writeParcelable(post, flags);
    }

    public static final Creator<NewsFeed> CREATOR = new Creator<NewsFeed>() {
        @Override
        public NewsFeed createFromParcel(Parcel in) {
            return new NewsFeed(in);
        }

        @Override
        public NewsFeed[] newArray(int size) {
            return new NewsFeed[size];
        }
    };

}
