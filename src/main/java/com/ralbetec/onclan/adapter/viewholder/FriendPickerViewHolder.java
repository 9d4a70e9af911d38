/*
 * Draws one Buddie row in a friend picker: a circular avatar of btn_record_size, the friend's
 * name, and a check mark shown only while the Buddie's isChecked flag is set.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class FriendPickerViewHolder extends AbsViewHolder<Buddie> {

    public FriendPickerViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, Buddie friend) {
        PicassoImageView avatar = (PicassoImageView) findViewByIdEfficient(R.id.avatar);
        TextView name = (TextView) findViewByIdEfficient(R.id.text_user_name);
        ImageView checkBox = (ImageView) findViewByIdEfficient(R.id.ic_done);

        // The avatar gets the display name, but the text below shows getName, so the two values
        // can differ.
        avatar.setImageNetwork(friend.getAvatar(), friend.getDisplayName(),
                (int) getResources().getDimension(R.dimen.btn_record_size),
                (int) getResources().getDimension(R.dimen.btn_record_size),
                PicassoImageView.ImageShaped.CIRCLE);
        name.setText(friend.getName());

        // Visibility is set on every bind, so a recycled row never keeps the check mark from an
        // earlier friend.
        if (friend.isChecked()) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

    }
}
