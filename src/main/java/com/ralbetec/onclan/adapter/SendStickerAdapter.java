/*
 * Lists the buddies a sticker is being sent to, showing each one's avatar, name and send state.
 * Two parallel lists drive it: the buddy list and a Boolean list at the same indices, where true
 * swaps the progress spinner for a sent mark. Rows are recycled through a ViewHolder stored in the
 * view tag.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.widget.PicassoImageView;

import java.util.ArrayList;

public class SendStickerAdapter extends ArrayAdapter<Buddie> {

    private Context context;
    private ArrayList<Buddie> list;
    /**
     * Indexed in step with list; it must hold a non-null entry for every buddy position, since
     * getView unboxes listCheck.get(position) and a shorter list or a null entry throws.
     */
    private ArrayList<Boolean> listCheck;

    public SendStickerAdapter(Context context, int resource,
                              ArrayList<Buddie> list, ArrayList<Boolean> listCheck) {
        super(context, resource, list);
        this.context = context;
        this.list = list;
        this.listCheck = listCheck;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_status_send_sticker, null);
            holder = new ViewHolder();
            holder.avatar = (PicassoImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.sended = (ImageView) convertView.findViewById(R.id.sent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Buddie buddie = list.get(position);
        // Loads the avatar from its URL as a circle, square-sized to the avatar_size dimension,
        // with the buddy's name passed alongside.
        holder.avatar.setImageNetwork(buddie.getAvatar(), buddie.getName(),
                context.getResources().getDimensionPixelSize(R.dimen.avatar_size),
                context.getResources().getDimensionPixelSize(R.dimen.avatar_size),
                PicassoImageView.ImageShaped.CIRCLE);
        holder.name.setText(buddie.getName());
        // Both views are set in each branch so a recycled row never keeps the previous buddy's
        // state.
        if (listCheck.get(position)) {
            holder.progressBar.setVisibility(View.GONE);
            holder.sended.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.sended.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder {
        public PicassoImageView avatar;
        public TextView name;
        public ProgressBar progressBar;
        public ImageView sended;
    }
}
