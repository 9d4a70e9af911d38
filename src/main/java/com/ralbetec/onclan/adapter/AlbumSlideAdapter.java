/*
 * Feeds album photos to a pager, one recycled square image per page. Each page loads its URL
 * through the application's shared image loader. It also gets a click listener built from the
 * whole list, the page index, the alias id and the share flag. Pages are 90% wide, and every page
 * is rebuilt on refresh.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetec.onclan.OnClanApplication;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.AlbumPost;
import com.ralbetec.onclan.widget.RecyclingPagerAdapter;
import com.ralbetec.onclan.widget.SquareImageView;
import com.ralbetec.onclan.widget.listener.OnPhotoClickListener;

import java.util.List;

public class AlbumSlideAdapter extends RecyclingPagerAdapter {
    private Context context;
    /**
     * Held by reference, not copied, so changes to the caller's list appear once the pager is
     * notified.
     */
    private List<AlbumPost.Photo> photos;
    private LayoutInflater inflater;
    private String aliasId = "";
    private boolean canShare;

    public AlbumSlideAdapter(Context context, List<AlbumPost.Photo> photos, String aliasId, boolean canShare) {
        this.context = context;
        this.photos = photos;
        this.inflater = LayoutInflater.from(context);
        this.aliasId = aliasId;
        this.canShare = canShare;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as changed, so notifyDataSetChanged rebuilds all pages
        // instead of keeping stale ones.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ViewHolder holder;
        // Inflates only when there is no view to recycle; the holder is stored in the view's tag
        // so later binds skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.album_item, container, false);
            holder = new ViewHolder();
            holder.imageView = (SquareImageView) convertView.findViewById(R.id.photo_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AlbumPost.Photo photo = photos.get(position);

        holder.imageView.setImageUrl(photo.photoUrl, OnClanApplication.getInstance().getImageLoader());
        // A new listener on each bind, so a recycled page never keeps the previous photo's
        // position.
        OnPhotoClickListener onPhotoClickListener = new OnPhotoClickListener(context, canShare, "", position, photos, null, aliasId, 0);
        onPhotoClickListener.setPosition(position);
        holder.imageView.setOnClickListener(onPhotoClickListener);

        return convertView;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 90% of the pager width, leaving the next page partly visible.
        return 0.90f;
    }

    private class ViewHolder {
        SquareImageView imageView;
    }
}
