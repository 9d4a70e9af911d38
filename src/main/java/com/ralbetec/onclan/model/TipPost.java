/*
 * A post that carries a tip (content, title, thumbnail URL and tip id), with those four strings
 * appended after the base Post block when parcelled.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;

public class TipPost extends Post {
    public String tipContent;
    public String tipTitle;
    public String tipThumbUrl;
    public String tipId;

    public TipPost() {}

    protected TipPost(Parcel in) {
        // super(in) must run first to consume the base fields. The four tip strings then follow in
        // declaration order, matching writeToParcel.
        super(in);
        tipContent = in.readString();
        tipTitle = in.readString();
        tipThumbUrl = in.readString();
        tipId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(tipContent);
        dest.writeString(tipTitle);
        dest.writeString(tipThumbUrl);
        dest.writeString(tipId);
    }

    public static final Creator<TipPost> CREATOR = new Creator<TipPost>() {
        @Override
        public TipPost createFromParcel(Parcel in) {
            return new TipPost(in);
        }

        @Override
        public TipPost[] newArray(int size) {
            return new TipPost[size]; } };
}
