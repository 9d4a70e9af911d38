/*
 * Shows a game's description text with links that can be tapped.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

public class GameDescriptionViewHolder extends AbsViewHolder<String> {

    public GameDescriptionViewHolder(View itemView) {
        super(itemView);
        itemView.setTag("item");
    }

    @Override
    protected void updateView(Context context, String description) {
        TextView textDesc = (TextView) findViewByIdEfficient(R.id.text_desc);
        textDesc.setText(description);

        // Must run after setText because it scans the text already set; ALL links web addresses,
        // email addresses, phone numbers and map addresses.
        Linkify.addLinks(textDesc, Linkify.ALL);
    }

}
