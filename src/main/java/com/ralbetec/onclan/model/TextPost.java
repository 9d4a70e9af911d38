/*
 * A post type that adds no fields, so its parcel layout is exactly the base Post layout, and its
 * own CREATOR makes unparcelling through this class yield a TextPost.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;

public class TextPost extends Post {

    public TextPost() {}

    protected TextPost(Parcel in) {
        super(in);
    }

    /**
     * Delegates entirely to Post. Any field added here must be written after the super call and
     * read after super(in).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Creator<TextPost> CREATOR = new Creator<TextPost>() {
        @Override
        public TextPost createFromParcel(Parcel in) {
            return new TextPost(in);
        }

        @Override
        public TextPost[] newArray(int size) {
            return new TextPost[size]; } };
}
