/*
 * Opens PhotoViewerActivity for a photo collection. Both constructors copy just the photo ids of
 * PhotoPost or AlbumPost photos into photoIdList. The click then bundles those ids with the start
 * position, caption, share flag, alias and optional tags. position can be changed with setPosition
 * after construction and is read at click time.
 */
package com.ralbetec.onclan.widget.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralbetec.onclan.PhotoViewerActivity;
import com.ralbetec.onclan.model.AlbumPost;
import com.ralbetec.onclan.model.PhotoPost;
import com.ralbetec.onclan.model.TagAndMention;

import java.util.ArrayList;
import java.util.List;

public class OnPhotoClickListener implements View.OnClickListener {
	/**
	 * Ids keep the source order; position is an index into this list.
	 */
	private ArrayList<String> photoIdList = new ArrayList<String>();
	private String text;
	private int position = 0;
	private Context context;
	private List<TagAndMention> tags;
	private String aliasId;
	private boolean canShare;
	
	public OnPhotoClickListener(Context context, boolean canShare, String text, int position, List<PhotoPost.Photo> list, List<TagAndMention> tags, String aliasId) {
		// A null list throws NullPointerException here.
		for (PhotoPost.Photo photo : list) {
			photoIdList.add(photo.photoId);
		}
		this.context = context;
		this.text = text;
		this.position = position;
		this.tags = tags;
		this.aliasId = aliasId;
		this.canShare = canShare;
	}
	
	// The trailing int only tells this overload apart from the PhotoPost one, since both lists erase to List
	public OnPhotoClickListener(Context context, boolean canShare, String text, int position, List<AlbumPost.Photo> list, List<TagAndMention> tags, String aliasId, int albumMarker) {
		for (AlbumPost.Photo photo : list) {
			photoIdList.add(photo.photoId);
		}
		this.context = context;
		this.text = text;
		this.position = position;
		this.tags = tags;
		this.aliasId = aliasId;
		this.canShare = canShare;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(context, PhotoViewerActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putString("aliasId", aliasId);
		bundle.putStringArrayList("photos", photoIdList);
		bundle.putInt("pos", position);
		bundle.putString("text", text);
		bundle.putBoolean("canShare", canShare);
		
		// The tags are copied into an ArrayList because putParcelableArrayList requires one; with
		// null tags the "tags" key is absent.
		if (tags != null) {
			ArrayList<TagAndMention> tagList = new ArrayList<TagAndMention>(tags);
			bundle.putParcelableArrayList("tags", tagList);
		}
		
		i.putExtras(bundle);

		context.startActivity(i);
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

}
