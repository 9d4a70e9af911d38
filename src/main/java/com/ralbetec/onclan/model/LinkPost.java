/*
 * Extends Post with a title, description, thumb and link type plus a list of Link entries,
 * appending them to Post's parcel form. Post's fields come first in both the Parcel constructor
 * and writeToParcel, then the four strings, then the list, and both sides must keep this order.
 * Each Link is written and read through its own CREATOR.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LinkPost extends Post {

    public List<Link> links = new ArrayList<>();
    public String title, desc, thumb, linkType;

    public LinkPost() {
        super();
    }

    protected LinkPost(Parcel in) {
        super(in);
        title = in.readString();
        desc = in.readString();
        thumb = in.readString();
        linkType = in.readString();
        // The links field initializer has already run after super(in), so readTypedList fills an
        // existing list.
        in.readTypedList(links, Link.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(thumb);
        dest.writeString(linkType);
        dest.writeTypedList(links);
    }

    public static final Creator<LinkPost> CREATOR = new Creator<LinkPost>() {
        @Override
        public LinkPost createFromParcel(Parcel in) {
            return new LinkPost(in);
        }

        @Override
        public LinkPost[] newArray(int size) {
            return new LinkPost[size];
        }
    };

    /**
     * A link string with an offset and a length; nothing here checks the two numbers against each
     * other or against any text.
     */
    public static class Link implements Parcelable {

        public String link;
        public int offset;
        public int length;

        public Link() {
        }

        /**
         * Stores the three values as given, with no validation.
         */
        public Link(String link, int offset, int length) {

            this.link = link;
            this.offset = offset;
            this.length = length;
        }

        protected Link(Parcel in) {
            link = in.readString();
            offset = in.readInt();
            length = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(link);
            dest.writeInt(offset);
            dest.writeInt(length);
        }

        public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
            @Override
            public Link createFromParcel(Parcel in) {
                return new Link(in);
            }

            @Override
            public Link[] newArray(int size) {
                return new Link[size];
            }
        };

    }
}
