/*
 * A PhotoPost that also carries a list of photos and a list of links, written to a parcel after
 * the fields of PhotoPost.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AlbumPost extends PhotoPost {

	public List<Photo> photos = new ArrayList<AlbumPost.Photo>();
	public List<LinkPost.Link> links = new ArrayList<LinkPost.Link>();
	
	public AlbumPost() {
		super();
	}
	
	/**
	 * Reads must follow the order of writeToParcel: PhotoPost fields first, then photos, then
	 * links; both lists are created when declared, so readTypedList fills them.
	 */
	protected AlbumPost(Parcel in) {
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
	
	public static final Parcelable.Creator<AlbumPost> CREATOR = new Parcelable.Creator<AlbumPost>() {
		public AlbumPost createFromParcel(Parcel in) {
			return new AlbumPost(in);
		}

		public AlbumPost[] newArray(int size) {
			return new AlbumPost[size];
		}
	};
	
	/**
	 * An id and URL pair, written to and read from a parcel as two strings in that order.
	 */
	public static class Photo implements  Parcelable {
		
		public String photoId;
		public String photoUrl;
		
		public Photo() {}
		
		public Photo(String photoId, String photoUrl) {
			this.photoId = photoId;
			this.photoUrl = photoUrl;
		}
		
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
