/*
 * Shows one chat photo full screen, loaded by Picasso from a local file or from a URI string, with
 * the sender's circular avatar and name in an info panel over it. Each broadcast with the action
 * "com.ralbetec.onclan.photo.touch" that arrives while the activity is resumed toggles the action
 * bar and fades the info panel. The receiver and filter are built once in onCreate, registered in
 * onResume and unregistered in onPause, so touch broadcasts are handled only while the activity is
 * in the foreground.
 */
package com.ralbetec.onclan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.PicassoImageView.ImageShaped;
import com.ralbetec.onclan.widget.TouchImageView;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase.DisplayType;

import java.io.File;

public class ChatPhotoViewerActivity extends BaseActivity {
	/**
	 * Sent as the screen name with the analytics screen view in onCreate.
	 */
	private String TAG = ChatPhotoViewerActivity.class.getSimpleName();
	private TouchEventReceiver receiver;
	private IntentFilter filter;
	private ActionBar actionBar;
	private RelativeLayout photoInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);

		setContentView(R.layout.activity_chat_photo_viewer);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// A transparent toolbar with an empty title leaves the photo visible behind the up button.
		toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Kept so showHideWhenTouch can hide or show the bar on each touch broadcast.
		actionBar = getSupportActionBar();

		TouchImageView photo = (TouchImageView) findViewById(R.id.full_image);
		photo.setDisplayType(DisplayType.FIT_TO_SCREEN);
		PicassoImageView avatar = (PicassoImageView) findViewById(R.id.avatar);
		photoInfo = (RelativeLayout) findViewById(R.id.layout_info);
		TextView displayName = (TextView) findViewById(R.id.text_title);

		// The launching intent must carry extras, since a null bundle makes the getBoolean call
		// below throw; a missing isFromLocal reads as false.
		Bundle data = getIntent().getExtras();
		boolean isFromLocal = data.getBoolean("isFromLocal");
		String photoUri = data.getString("photoUri");
		String userAvatar = data.getString("avatar");
		String userName = data.getString("displayName");

		avatar.setImageNetwork(userAvatar, userName, (int) this.getResources()
				.getDimension(R.dimen.default_height), (int) this.getResources()
				.getDimension(R.dimen.default_height), ImageShaped.CIRCLE);
		displayName.setText(userName);

		// When isFromLocal is true, photoUri is a file path wrapped in a file Uri; otherwise the
		// string goes to Picasso unchanged, for example a URL.
		if (isFromLocal) {
			Picasso.with(this).load(Uri.fromFile(new File(photoUri))).into(
					photo);
		} else {
			Picasso.with(this).load(photoUri).into(photo);
		}

		// Only created here; registration waits for onResume so it matches each unregister in
		// onPause.
		receiver = new TouchEventReceiver();
		filter = new IntentFilter();
		filter.addAction("com.ralbetec.onclan.photo.touch");
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the registration from the matching onResume, so a receiver is never left
		// registered after the activity leaves the foreground.
		unregisterReceiver(receiver);
	}

	// Toggles the action bar and fades the photo info panel in or out.
	private void showHideWhenTouch() {
		if (actionBar.isShowing()) {
			actionBar.hide();
		} else {
			actionBar.show();
		}

		// The panel becomes GONE only when the fade-out ends, so it still reads VISIBLE during a
		// fade-out. setFillAfter holds the final alpha until then.
		if (photoInfo.getVisibility() == View.VISIBLE) {
			Animation anim = new AlphaAnimation(1, 0);
			anim.setFillAfter(true);
			anim.setDuration(500);
			anim.setAnimationListener(new AnimationListener() {

				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					photoInfo.setVisibility(View.GONE);
				}
			});
			photoInfo.startAnimation(anim);
		} else {
			// Set visible before the fade-in starts, because an animation on a GONE view is not
			// drawn.
			photoInfo.setVisibility(View.VISIBLE);
			Animation anim = new AlphaAnimation(0, 1);
			anim.setFillAfter(true);
			anim.setDuration(500);
			anim.setAnimationListener(new AnimationListener() {

				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationRepeat(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					photoInfo.setVisibility(View.VISIBLE);
				}
			});
			photoInfo.startAnimation(anim);
		}
	}

	private class TouchEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// TextUtils.equals makes a null action simply fail the match instead of throwing.
			if (TextUtils.equals(action, "com.ralbetec.onclan.photo.touch")) {
				showHideWhenTouch();
			}
		}

	}
}
