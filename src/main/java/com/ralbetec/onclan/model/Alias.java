/*
 * Holds an alias profile (name, number, avatar, cover, game details and flags) with getters and
 * setters, and writes it to a parcel. isChecked is not written to the parcel, so a copy read back
 * from one always has it false.
 */
package com.ralbetec.onclan.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Alias implements Parcelable {
	
	private String aliasId;
	private String aliasName;
	private int aliasNum;
	private String avatar;
	private String gameId;
	private String gameName;
	private String gameIcon;
	private String aliasCover;
	private boolean isMe;
	private boolean isChecked;
	private String useAlias;
	
	public Alias() {}
	
	/**
	 * Reads happen in the same order as the writes in writeToParcel; any field added to one method
	 * must go in the same position in the other.
	 */
	public Alias(Parcel in) {
		aliasId = in.readString();
		aliasName = in.readString();
		aliasNum = in.readInt();
		avatar = in.readString();
		gameId = in.readString();
		gameName = in.readString();
		gameIcon = in.readString();
		aliasCover = in.readString();
		// A boolean is stored as a byte: any non-zero byte reads back as true.
		isMe = in.readByte() != 0;
		useAlias = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(aliasId);
		dest.writeString(aliasName);
		dest.writeInt(aliasNum);
		dest.writeString(avatar);
		dest.writeString(gameId);
		dest.writeString(gameName);
		dest.writeString(gameIcon);
		dest.writeString(aliasCover);
		// Writes 1 for true and 0 for false, matching the non-zero check on read.
		dest.writeByte((byte) (isMe ? 1 : 0));
		dest.writeString(useAlias);
	}
	
	public static final Parcelable.Creator<Alias> CREATOR = new Parcelable.Creator<Alias>() {
		public Alias createFromParcel(Parcel in) {
			return new Alias(in);
		}

		public Alias[] newArray(int size) {
			return new Alias[size];
		}
	};

	public String getAliasId() {
		return aliasId;
	}

	public void setAliasId(String aliasId) {
		this.aliasId = aliasId;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public int getAliasNum() {
		return aliasNum;
	}

	public void setAliasNum(int aliasNum) {
		this.aliasNum = aliasNum;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getGameIcon() {
		return gameIcon;
	}

	public void setGameIcon(String gameIcon) {
		this.gameIcon = gameIcon;
	}

	public String getAliasCover() {
		return aliasCover;
	}

	public void setAliasCover(String aliasCover) {
		this.aliasCover = aliasCover;
	}

	public boolean isMe() {
		return isMe;
	}

	public void setMe(boolean isMe) {
		this.isMe = isMe;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public String getUseAlias() {
		return useAlias;
	}

	public void setUseAlias(String useAlias) {
		this.useAlias = useAlias;
	}
}
