/*
 * Lists group members with a circular avatar, a display name and a leader badge shown only for the
 * creator. Rows are recycled through a holder stored in each row's tag.
 */
package com.ralbetec.onclan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.model.User;
import com.ralbetec.onclan.widget.PicassoImageView;

import java.util.List;

public class GroupMemberAdapter extends ArrayAdapter<User> {
	private Context mContext;

	public GroupMemberAdapter(Context context, int resource, List<User> objects) {
		super(context, resource, objects);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// Inflating with the parent but attachToRoot false applies the parent's layout params
			// without adding the row, since the list adds the row itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.member_item, parent, false);
			holder = new ViewHolder();

			holder.avatar = (PicassoImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.text_name);
			holder.leaderBadge = (ImageView) convertView.findViewById(R.id.leader_badge);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = getItem(position);

		// The avatar is square, with both sides taken from the default_height dimension truncated
		// to int pixels.
		holder.avatar.setImageNetwork(user.getAvatar(), user.getDisplayName(),
				(int) mContext.getResources().getDimension(R.dimen.default_height),
				(int) mContext.getResources().getDimension(R.dimen.default_height), PicassoImageView.ImageShaped.CIRCLE);

		holder.name.setText(user.getDisplayName());

		// The badge is set in both branches because a recycled row keeps its last visibility. Only
		// the exact role string "creator" shows it, and a null role hides it.
		if (user.getRole() != null && user.getRole().equals("creator")) {
			holder.leaderBadge.setVisibility(View.VISIBLE);
		} else {
			holder.leaderBadge.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holds the looked-up child views so that a recycled row skips findViewById.
	 */
	public class ViewHolder {
		PicassoImageView avatar;
		TextView name;
		ImageView leaderBadge;
	}
}
