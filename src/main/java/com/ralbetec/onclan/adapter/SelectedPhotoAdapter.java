/*
 * Shows a list of bitmaps, each row holding an image and a delete button, and reports deletions to
 * an optional listener. getView reuses rows through a ViewHolder kept in the view tag, binds the
 * bitmap at the position, and wires the delete button to remove that bitmap from the adapter's
 * list. The listener hears about every deletion and, separately, about the moment the list becomes
 * empty.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.widget.PhotoImageView;

import java.util.List;

public class SelectedPhotoAdapter extends ArrayAdapter<Bitmap> {

    private LayoutInflater inflater;
    private PhotoListClearedListener listener;
    /**
     * Callbacks for the delete button: onPhotoDeleted runs on every removal, onPhotoListCleared
     * only after a removal leaves zero items.
     */
    public interface PhotoListClearedListener {
        public void onPhotoListCleared();
        public void onPhotoDeleted(int position);
    }

    public PhotoListClearedListener getPhotoListClearedListener() {
        return listener;
    }

    public void setPhotoListClearedListener(
            PhotoListClearedListener listener) {
        this.listener = listener;
    }

    private class ViewHolder {
        PhotoImageView imageView;
        ImageButton btnDelete;
    }

    public SelectedPhotoAdapter(Context context, int resource, List<Bitmap> objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.selected_photo_item, null);
            holder = new ViewHolder();
            holder.imageView = (PhotoImageView) convertView.findViewById(R.id.selected_photo);
            holder.btnDelete = (ImageButton) convertView.findViewById(R.id.btn_clear_photo);
            // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Bitmap photo = getItem(position);
        holder.imageView.setImageBitmap(photo);
        // Set on every bind, so a recycled button removes the bitmap its row now shows.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("removeposition", "" + position);
                // Removes the first list element equal to this bitmap, not the element at the
                // position index.
                remove(photo);
                notifyDataSetChanged();

                if (listener != null) {
                    listener.onPhotoDeleted(position);
                }

                // Checked after the deletion callback, so when the last photo goes the listener
                // sees onPhotoDeleted before onPhotoListCleared.
                if (getCount() == 0 && listener != null) {
                    listener.onPhotoListCleared();
                }
            }
        });
        return convertView;
    }
}
