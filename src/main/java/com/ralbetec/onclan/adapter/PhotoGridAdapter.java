/*
 * Inflates a grid cell, or reuses one, and has Picasso load the photo's photoUrl into its
 * photo_album image, fitted to the view and center-cropped.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.PhotoPost;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid cells of remote photos, loaded from their URLs. It shows the caller's own list, so
 * changes to that list appear after notifyDataSetChanged.
 */
public class PhotoGridAdapter extends ArrayAdapter<PhotoPost.Photo> {

    private LayoutInflater inflater;
    private int resource;

    public PhotoGridAdapter(Context context, int resource, List<PhotoPost.Photo> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }
        // Looked up on every call, since this adapter keeps no view holder.
        ImageView photo = (ImageView) convertView.findViewById(R.id.photo_album);
        // Picasso cancels any earlier load into the same ImageView, so a recycled cell does not
        // end up showing an old photo; fit waits until the view has been measured.
        Picasso.with(getContext()).load(getItem(position).photoUrl).fit().centerCrop().into(photo);
        return convertView;
    }
}
