/*
 * Describes one tag or mention inside a post: its type, the tagged user's id, the offset and
 * length of the tagged span, and its text. It is parcelled field by field in declaration order and
 * travels inside Post's mentionedList.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TagAndMention implements Parcelable {
    public String tagType;
    public String taggedUserId;
    /**
     * The offset and length are copied into and out of the parcel unchanged, so an offset of 6
     * with a length of 4 reads back as 6 and 4.
     */
    public int tagOffset;
    public int tagLength;
    public String tagText;

    public TagAndMention() {}

    private TagAndMention(Parcel in) {
        tagType = in.readString();
        taggedUserId = in.readString();
        tagOffset = in.readInt();
        tagLength = in.readInt();
        tagText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tagType);
        dest.writeString(taggedUserId);
        dest.writeInt(tagOffset);
        dest.writeInt(tagLength);
        dest.writeString(tagText);
    }

    /**
     * Post's Parcel constructor passes this CREATOR to rebuild each entry of mentionedList.
     */
    public static final Creator<TagAndMention> CREATOR = new Creator<TagAndMention>() {
        @Override
        public TagAndMention createFromParcel(Parcel in) {
            return new TagAndMention(in);
        }

        @Override
        public TagAndMention[] newArray(int size) {
            return new TagAndMention[size];
        }
    };
}
