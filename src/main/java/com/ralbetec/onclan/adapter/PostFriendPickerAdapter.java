/*
 * Shows buddies in a grid of circular avatars with names, with a check mark on each buddy whose
 * isChecked flag is set. The avatar side is derived from the screen width, the grid's items per
 * row and a spacing dimension. The check mark's margin is computed once from that size so the mark
 * sits on the avatar's circle near its top-right corner. getView reuses rows through a ViewHolder
 * and applies the precomputed margin only when it inflates a new row.
 */
package com.ralbetec.onclan.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.mqtt.model.Buddie;
import com.ralbetec.onclan.widget.PicassoImageView;

import java.util.List;

public class PostFriendPickerAdapter extends ArrayAdapter<Buddie> {

	private Activity context;
	private int resource;
	private List<Buddie> buddies;
	/**
	 * Top and right margin in pixels for the check mark; calculatorMargin sets it, and it is read
	 * only when a row is first inflated.
	 */
	private int marginForCheckImage;

	public PostFriendPickerAdapter(Activity context, int resource,
			List<Buddie> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
		this.buddies = objects;
		calculatorMargin();
	}

	/**
	 * Recomputes the margin; rows already inflated keep the margin they were built with.
	 */
	public void calculatorMargin() {
		marginForCheckImage = getMarginForCheckedImage();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.avatar = (PicassoImageView) convertView.findViewById(R.id.avatar);
			holder.checked = (ImageView) convertView.findViewById(R.id.checked);
			holder.name = (TextView) convertView.findViewById(R.id.name);

			FrameLayout.LayoutParams personal_params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			personal_params.rightMargin = marginForCheckImage;
			personal_params.topMargin = marginForCheckImage;
			personal_params.gravity = Gravity.RIGHT;
			holder.checked.setLayoutParams(personal_params);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Buddie buddie = getItem(position);
		holder.avatar.setImageNetwork(buddie.getAvatar(), 
				buddie.getName(), getSizeAvatar(),
				getSizeAvatar(), PicassoImageView.ImageShaped.CIRCLE);
		holder.name.setText(buddie.getName());
		
		// Visibility is set on every bind because a recycled row may still carry the previous
		// buddy's state.
		if (buddie.isChecked) {
			holder.checked.setVisibility(View.VISIBLE);
		} else {
			holder.checked.setVisibility(View.GONE);
		}

		return convertView;
	}

	public class ViewHolder {
		public PicassoImageView avatar;
		public TextView name;
		public ImageView checked;
	}

	/**
	 * Places the check mark's centre where the avatar circle crosses the diagonal toward the
	 * corner. E.g. for side 100, the diagonal is 141, the gap along it is 70-50=20, the per-axis
	 * offset is sqrt(400/2)=14, and a 24 px mark gives 14-12=2. The drawable is decoded only to
	 * read its width.
	 */
	private int getMarginForCheckedImage() {
		int size_item = getSizeAvatar();
		int size_item_div2 = size_item/2;
		int diagonal = (int)Math.sqrt(Math.pow(size_item, 2)+Math.pow(size_item, 2));
		int double_margin = diagonal/2 - size_item_div2;
		double square_size_item = Math.pow(double_margin, 2) / 2;
		int size_check = BitmapFactory.decodeResource(
				getContext().getResources(), R.drawable.ov_selected_on).getWidth();
		int rool = (int)Math.sqrt(square_size_item) - size_check/2;
		return rool;
	}

	private int getSizeAvatar() {
		// E.g. 1000 px of width, 3 items per row and 10 px spacing give 333-20=313 px per avatar,
		// since the integer division happens first.
		return getWidthParentView()/
				getContext().getResources().getInteger(R.integer.grid_item_per_row) -
				getContext().getResources().getDimensionPixelSize(R.dimen.default_spacing_minor) * 2;
	}

	private int getWidthParentView() {
		int width;
		Display display = context.getWindowManager().getDefaultDisplay();
		// From API 17 the real display size is used and older versions fall back to
		// Display.getWidth; both subtract the horizontal padding twice.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point size = new Point();
			display.getRealSize(size);
			width = size.x - getContext().getResources().
					getDimensionPixelSize(R.dimen.padding_left_right_post_activity)*2;
		} else {
			width = display.getWidth() - getContext().getResources().getDimensionPixelSize(R.dimen.padding_left_right_post_activity)*2;
		}
		return width;
	}
}
