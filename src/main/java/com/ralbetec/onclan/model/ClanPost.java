/*
 * A Post that also carries clan details (cover, icon, name, description, status, member count,
 * role, membership status) and the clan's game, written to a parcel after the fields of Post.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ClanPost extends Post {

	public String clanCover;
	public int totalMembers;
	public String clanName;
	public String gameId;
	public String role;
	public String clanIcon;
	public String gameName;
	public String gameIcon;
	public String memberStatus;
	public String clanId;
	public String clanDesc;
	public String clanStatus;
	public String clanPathSub;
	
	public ClanPost() {
		super();
	}
	
	/**
	 * Fields are read after Post's own fields, in exactly the order of writeToParcel; totalMembers
	 * is the only int, in second place, and a change in order shifts every later field.
	 */
	public ClanPost(Parcel in) {
		super(in);
		clanCover = in.readString();
		totalMembers = in.readInt();
		clanName = in.readString();
		gameId = in.readString();
		role = in.readString();
		clanIcon = in.readString();
		gameName = in.readString();
		gameIcon = in.readString();
		memberStatus = in.readString();
		clanId = in.readString();
		clanDesc = in.readString();
		clanStatus = in.readString();
		clanPathSub = in.readString();
	}

	@Override
	public int describeContents() {
		// Uses the same value as Post, since this subclass adds only plain strings and an int.
		return super.describeContents();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Post's fields must be written first, because the parcel constructor reads them first
		// through super(in).
		super.writeToParcel(dest, flags);
		dest.writeString(clanCover);
		dest.writeInt(totalMembers);
		dest.writeString(clanName);
		dest.writeString(gameId);
		dest.writeString(role);
		dest.writeString(clanIcon);
		dest.writeString(gameName);
		dest.writeString(gameIcon);
		dest.writeString(memberStatus);
		dest.writeString(clanId);
		dest.writeString(clanDesc);
		dest.writeString(clanStatus);
		dest.writeString(clanPathSub);
	}
	
	public static final Parcelable.Creator<ClanPost> CREATOR = new Parcelable.Creator<ClanPost>() {
		public ClanPost createFromParcel(Parcel in) {
			return new ClanPost(in);
		}

		public ClanPost[] newArray(int size) {
			return new ClanPost[size];
		}
	};
}
