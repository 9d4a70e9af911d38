/*
 * Plays the URL from the videoUrl extra in a VideoView with standard media controls. A spinner
 * stays up until the player is prepared or fails; on failure a connect-error snackbar is shown.
 */
package com.ralbetec.onclan;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralbetec.onclan.commons.SnackBarManager;
import com.rey.material.widget.ProgressView;

/**
 * Plays the video of a video post full-screen.
 */
public class VideoViewerActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_viewer);

		final ProgressView loading = (ProgressView) findViewById(R.id.loading);
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(mContext));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loading.setVisibility(View.GONE);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				loading.setVisibility(View.GONE);
				SnackBarManager.show(VideoViewerActivity.this, R.string.connect_error);
				// Returning true marks the error handled, so VideoView does not also show its own
				// error dialog.
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videoUrl")));
		// Called before preparation ends; VideoView begins playback once the player is prepared.
		videoView.start();
	}
}
