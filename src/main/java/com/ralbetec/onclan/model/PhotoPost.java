/*
 * Parcelable post that adds two lists, photos and links, to the fields of Post. The Parcel
 * constructor reads the lists back in the same order that writeToParcel writes them, after the
 * Post part, so super, photos and links must stay in step on both sides. Photo is the nested
 * element type and has its own CREATOR; LinkPost.Link supplies the CREATOR for the links.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Post with photos (also the base of album, avatar and cover posts). Parcel order is Post's
 * fields, then photos, then links.
 */
public class PhotoPost extends Post {

    /**
     * Field initializers run after super(in) returns and before the reads in the Parcel
     * constructor, so both lists already exist when readTypedList fills them.
     */
    public List<Photo> photos = new ArrayList<Photo>();
    public List<LinkPost.Link> links = new ArrayList<LinkPost.Link>();

    public PhotoPost() {
        super();
    }

    protected PhotoPost(Parcel in) {
        super(in);
        in.readTypedList(photos, Photo.CREATOR);
        in.readTypedList(links, LinkPost.Link.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(photos);
        dest.writeTypedList(links);
    }

    public static final Parcelable.Creator<PhotoPost> CREATOR = new Parcelable.Creator<PhotoPost>() {
        public PhotoPost createFromParcel(Parcel in) {
            return new PhotoPost(in);
        }

        public PhotoPost[] newArray(int size) {
            return new PhotoPost[size];
        }
    };

    /** One photo of a post: its id and URL, parceled in that order. */
    public static class Photo implements Parcelable {

        public String photoId;
        public String photoUrl;

        public Photo() {
        }

        /**
         * Reads photoId and then photoUrl, the same order writeToParcel uses; swapping the order
         * on one side only would swap the two values.
         */
        protected Photo(Parcel in) {
            photoId = in.readString();
            photoUrl = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(photoId);
            dest.writeString(photoUrl);
        }

        public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
            public Photo createFromParcel(Parcel in) {
                return new Photo(in);
            }

            public Photo[] newArray(int size) {
                return new Photo[size];
            }
        };
    }
}
