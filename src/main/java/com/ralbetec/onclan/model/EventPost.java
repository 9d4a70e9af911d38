package com.ralbetec.onclan.model;

import android.os.Parcel;

/**
 * Adds no fields, so it differs from Post only by its type and its parcel layout is Post's. Its own
 * CREATOR rebuilds an EventPost rather than a plain Post.
 */
public class EventPost extends Post {

    public EventPost() {}

    protected EventPost(Parcel in) {
        super(in);
    }

    public static final Creator<EventPost> CREATOR = new Creator<EventPost>() {
        @Override
        public EventPost createFromParcel(Parcel in) {
            return new EventPost(in);
        }

        @Override
        public EventPost[] newArray(int size) {
            return new EventPost[size];
        }
    };
}
