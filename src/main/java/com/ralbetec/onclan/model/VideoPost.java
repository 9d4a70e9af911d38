/*
 * A post linking a video by title, thumbnail, URL and site, with those strings parcelled after the
 * base Post block.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;

public class VideoPost extends Post {
    public String title;
    public String thumb;
    public String url;
    public String site;

    public VideoPost() {}

    protected VideoPost(Parcel in) {
        super(in);
        // The read order is title, url, thumb, site, which swaps thumb and url relative to their
        // declaration. writeToParcel uses the same swap, so the two methods must change together.
        title = in.readString();
        url = in.readString();
        thumb = in.readString();
        site = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(thumb);
        dest.writeString(site);
    }

    public static final Creator<VideoPost> CREATOR = new Creator<VideoPost>() {
        @Override
        public VideoPost createFromParcel(Parcel in) {
            return new VideoPost(in);
        }

        @Override
        public VideoPost[] newArray(int size) {
            return new VideoPost[size]; } };
}
