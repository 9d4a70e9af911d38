/*
 * Shows a swipeable full-screen gallery of the photo ids passed in the launching intent, one
 * FullPhotoItemFragment per page, with a bottom bar for like, comment and share. Photo details
 * arrive over EventBus under the "PhotoDetails" tag. The matching PhotoFull and the like and
 * comment counts become shared state that the bar, the options menu and the Volley callbacks all
 * read. Like, unlike and delete go through NetworkOperator with listeners built here, and a
 * broadcast receiver toggles the toolbar and bottom bar on touch. The bus registration and
 * receiver set up in onCreate are released in onDestroy.
 */
package com.ralbetec.onclan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.commons.SnackBarManager;
import com.ralbetec.onclan.fragment.FullPhotoItemFragment;
import com.ralbetec.onclan.model.Event;
import com.ralbetec.onclan.model.ImageMessage;
import com.ralbetec.onclan.model.PhotoFull;
import com.ralbetec.onclan.model.TagAndMention;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PhotoViewPager;

import java.util.ArrayList;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class PhotoViewerActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Serves as the analytics screen name, the request tag for like and unlike calls, and the log
	 * tag.
	 */
	private String TAG = PhotoViewerActivity.class.getSimpleName();

	/**
	 * Photo ids in page order; the adapter reads this list directly, so any removal must be
	 * followed by notifyChangeInPosition and notifyDataSetChanged.
	 */
	private ArrayList<String> photoIdList;
	private ArrayList<TagAndMention> tags;
	/**
	 * Index of the page on screen, seeded from the "pos" extra and overwritten on every page
	 * selection.
	 */
	private int currentPosition;
	private String text;
	private String aliasId;

	private TextView btnLike, textLikeCount, textCommentCount;
	private View layoutBottom;

	private PhotoViewPager viewPager;
	private FullPhotoAdapter adapter;
	private ActionBar actionBar;
	private TouchEventReceiver receiver;

	/**
	 * Details of the photo on screen; null until a matching PhotoDetails event arrives, which is
	 * why every action checks it first.
	 */
	private PhotoFull photo;
	private NetworkOperator networkOperator;

	/**
	 * Local copies of the counts; likes and comments change them immediately, without waiting for
	 * the server.
	 */
	private int likeCount, commentCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnClanUtil.sendGAScreenView((OnClanApplication) getApplication(), TAG);
		setContentView(R.layout.activity_photo_viewer);
		
		// register eventBus
		EventBus.getDefault().register(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Extras are required: with no extras, getExtras returns null and the next line throws,
		// and getCount reads the "photos" list's size.
		Bundle data = getIntent().getExtras();
		photoIdList = data.getStringArrayList("photos");
		currentPosition = data.getInt("pos");
		text = data.getString("text");
		aliasId = data.getString("aliasId");

		// Any exception while reading "tags" is printed and leaves tags null instead of stopping
		// the screen.
		try {
			tags = data.getParcelableArrayList("tags");
		} catch (Exception e) {
			e.printStackTrace();
		}

		layoutBottom = findViewById(R.id.layout_bottom);

		// Viewpager
		viewPager = (PhotoViewPager) findViewById(R.id.pager);
		// Keeps up to three pages on each side of the current one alive, so nearby photos are not
		// reloaded while swiping.
		viewPager.setOffscreenPageLimit(3);
		adapter = new FullPhotoAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		// Must run after setAdapter, otherwise there are no pages to select.
		viewPager.setCurrentItem(currentPosition);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentPosition = position;
				//send page changed
				EventBus.getDefault().post(Integer.valueOf(position), "OnPageChanged");
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		btnLike = (TextView) findViewById(R.id.btn_like);
		btnLike.setOnClickListener(this);
		TextView btnComment = (TextView) findViewById(R.id.btn_comment);
		btnComment.setOnClickListener(this);
		TextView btnShare = (TextView) findViewById(R.id.btn_share);
		btnShare.setOnClickListener(this);

		textLikeCount = (TextView) findViewById(R.id.text_like_count);
		textCommentCount = (TextView) findViewById(R.id.text_comment_count);

		// Register receiver for get touch events
		receiver = new TouchEventReceiver();
		IntentFilter filter = new IntentFilter();
		// Both actions are registered, but TouchEventReceiver only acts on the photo touch action.
		filter.addAction("com.ralbetec.onclan.collapse.expand.slideup");
		filter.addAction("com.ralbetec.onclan.photo.touch");
		registerReceiver(receiver, filter);

		// Network operator
		networkOperator = NetworkOperator.getInstance().init(mContext);

	}
	
	@Subcriber(tag = "PhotoDetails")
	private void onPhotoLoaded(PhotoFull photo){
		// The event is applied only when currentPosition equals the value from
		// photo.getTotalShares(); otherwise photo, the counts and the bar stay unchanged.
		if (currentPosition == photo.getTotalShares()) {
			this.photo = photo;
			// check like status
			if(photo.isLiked()){
				btnLike.setTextColor(getResources().getColor(R.color.action_bar_color));
			} else{
				btnLike.setTextColor(getResources().getColor(R.color.white));
			}
			//Count
			likeCount = photo.getTotalLikes();
			commentCount = photo.getTotalComments();
			// Example: 1 gives the singular like_count text, 3 gives likes_count, and 0 shows
			// be_first_like instead of a number.
			if (likeCount > 0) {
				if (likeCount == 1) {
					textLikeCount.setText(String.format(getString(R.string.like_count), likeCount));
				} else {
					textLikeCount.setText(String.format(getString(R.string.likes_count), likeCount));
				}
			} else{
				textLikeCount.setText(R.string.be_first_like);
			}
			// A zero comment count uses the plural string.
			if (commentCount > 0) {
				if (commentCount == 1) {
					textCommentCount.setText(String.format(getString(R.string.comment_count), commentCount));
				} else{
					textCommentCount.setText(String.format(getString(R.string.comments_count), commentCount));
				}
			} else {
				textCommentCount.setText(String.format(getString(R.string.comments_count), commentCount));
			}
		}
	}

	@Subcriber(tag = "CommentSuccess")
	private void onCommentSuccess(String postId){
		// Counts only comments whose post id matches the photo on screen; 0 becomes 1 and uses the
		// singular text, 1 becomes 2 and uses the plural text.
		if (photo != null && postId.equals(photo.getPostId())) {
			commentCount++;
			if (commentCount == 1) {
				textCommentCount.setText(String.format(getString(R.string.comment_count), commentCount));
			} else{
				textCommentCount.setText(String.format(getString(R.string.comments_count), commentCount));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_like:
			if (photo != null) {
				// The request is sent, then the count, flag and colour change at once without
				// waiting for the reply. Example: unliking at 1 like gives 0 and shows
				// be_first_like.
				if (photo.isLiked()) {
					// unlike
					networkOperator.unlikePhoto(TAG, photo.getPhotoId(), likeSuccessListener(false), likeFailListener());
					likeCount--;
					photo.setLiked(false);
					photo.setTotalLikes(likeCount);
					if (likeCount == 0) {
						textLikeCount.setText(R.string.be_first_like);
					} else {
						if (likeCount == 1) {
							textLikeCount.setText(String.format(getString(R.string.like_count), likeCount));
						} else {
							textLikeCount.setText(String.format(getString(R.string.likes_count), likeCount));
						}
					}
					btnLike.setTextColor(getResources().getColor(R.color.white));
				} else {
					// like
					networkOperator.likePhoto(TAG, photo.getPhotoId(), likeSuccessListener(true), likeFailListener());
					likeCount++;
					photo.setLiked(true);
					photo.setTotalLikes(likeCount);
					if (likeCount == 1) {
						textLikeCount.setText(String.format(getString(R.string.like_count), likeCount));
					} else {
						textLikeCount.setText(String.format(getString(R.string.likes_count), likeCount));
					}
					btnLike.setTextColor(getResources().getColor(R.color.action_bar_color));
				}
			}
			break;
		case R.id.btn_comment:
			// Comment does no network work here; it only posts "Expand" on the bus.
			EventBus.getDefault().post("Expand", "Expand");
			break;
		case R.id.text_like_count:
			if (photo != null) {
				Bundle conData = new Bundle();
				conData.putString("type", "like");
				if (!TextUtils.isEmpty(photo.getPostId())) {
					conData.putString("userId", photo.getPostId());
				} else {
					conData.putString("userId", photo.getPhotoId());
				}
				conData.putBoolean("isOpenPostEditor", false);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Drops the page on screen. baseId is shifted before notifyDataSetChanged so that the rebuilt
	 * pages get new item ids.
	 */
	private void removeCurrentItem(){
		int position = viewPager.getCurrentItem();
		photoIdList.remove(position);
		adapter.notifyChangeInPosition(position);
		adapter.notifyDataSetChanged();
	}

	public void onEventMainThread(Event.DeletePhotoEvent event) {
		removeCurrentItem();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setAction("com.ralbetec.onclan.collapse.expand.slideup");
		sendBroadcast(intent);
	}

	/**
	 * Toggles the toolbar and fades the bottom bar over 500 ms. Visibility is only set in
	 * onAnimationEnd, and fillAfter holds the final alpha until then.
	 */
	private void showHideWhenTouch() {
		if (actionBar.isShowing()) {
			actionBar.hide();
		} else
			actionBar.show();

		if (layoutBottom.getVisibility() == View.VISIBLE) {
			Animation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setFillAfter(true);
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					layoutBottom.setVisibility(View.GONE);
				}
			});
			layoutBottom.startAnimation(anim);
		} else {
			Animation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setFillAfter(true);
			anim.setDuration(500);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					layoutBottom.setVisibility(View.VISIBLE);
				}
			});
			layoutBottom.startAnimation(anim);
		}
	}

	/**
	 * One factory serves both like and unlike; isLike only picks whether "LikeSuccess" or
	 * "UnlikeSuccess" is posted with the current photo's post id.
	 */
	private Response.Listener<JSONObject> likeSuccessListener(final boolean isLike) {
		Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				System.err.println(response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					// Success needs status true and errorCode 0; otherwise the server's message
					// and info are shown, and a missing key throws a JSONException, which is
					// printed.
					if (status == true && errorCode == 0) {
						if (isLike) {
							EventBus.getDefault().post(photo.getPostId(), "LikeSuccess");
						} else{
							EventBus.getDefault().post(photo.getPostId(), "UnlikeSuccess");
						}
					} else {
						SnackBarManager.showMultiLine(PhotoViewerActivity.this,
								response.getString("message") + " " + response.getString("info"));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		return response;
	}

	/**
	 * A network failure only shows the connection error; the like change already made in onClick
	 * stays as it is.
	 */
	private Response.ErrorListener likeFailListener() {
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				SnackBarManager.showMultiLine(PhotoViewerActivity.this, R.string.connect_error);
			}
		};
		return errorListener;
	}

	/**
	 * Inner receiver, so it can call showHideWhenTouch directly; it is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private class TouchEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), "com.ralbetec.onclan.photo.touch")) {
				showHideWhenTouch();
			}
		}
	}
	
	/*
	 * Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_photo_viewer, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// hide/show delete item depending on user
		if (photo != null) {
			String userId = Prefs.with(mContext).getString("userId", "");
			if (photo.getByUserId().equals(userId)) {
				menu.findItem(R.id.action_delete).setVisible(true);
			} else {
				menu.findItem(R.id.action_delete).setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			// Saving needs a loaded photo with a URL; until then the photo_loading message is
			// shown.
			if (photo != null && photo.getPhotoUrl() != null) {
				OnClanUtil.downloadImage(mContext, photo.getPhotoUrl());
			} else{
				SnackBarManager.showMultiLine(this, R.string.photo_loading);
			}
			break;
		case R.id.action_share_external:
			if (photo != null && photo.getPhotoId() != null) {
				ImageMessage message = new ImageMessage();
				message.setUrl(photo.getPhotoUrl());
				message.setThumb(photo.getThumbUrl());
				// The forwarded message carries a 1x1 ARGB_8888 bitmap and a fixed 540x960 size,
				// not values taken from the photo.
				message.setLocalBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
				message.setWidth(540);
				message.setHeight(960);
				message.setAttachmentId(photo.getPhotoId());
				OnClanUtil.forwardImageMessage(mContext, message);
			} else{
				SnackBarManager.showMultiLine(this, R.string.photo_loading);
			}
			break;
		case R.id.action_delete:
			if (photo != null && photo.getPhotoId() != null) {
				new MaterialDialog.Builder(mContext).title(R.string.delete_quest)
												   .content(R.string.confirm_delete_photo)
												   .positiveText(R.string.delete)
												   .negativeText(R.string.cancel)
												   .callback(new MaterialDialog.ButtonCallback() {
													
													@Override
													public void onPositive(MaterialDialog dialog) {
														// The delete request is sent only from the dialog's
														// positive button; cancelling sends nothing.
														networkOperator.deletePhoto(photo.getPhotoId(), 
																					deletePhotoSuccess(), 
																					deletePhotoFail());
														dialog.dismiss();
													}
													
													@Override
													public void onNegative(MaterialDialog dialog) {
														dialog.dismiss();
													}
												}).show();
			} else{
				SnackBarManager.showMultiLine(this, R.string.photo_loading);
			}
			break;
		}
		// Every item, handled or not, is also passed to super, which is where the home/up button
		// is handled.
		return super.onOptionsItemSelected(item);
	}

	private Response.Listener<JSONObject> deletePhotoSuccess() {
		Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status == true && errorCode == 0) {
						// Removes whichever page is on screen when the reply arrives, with the
						// same steps as removeCurrentItem.
						int position = viewPager.getCurrentItem();
						photoIdList.remove(position);
						adapter.notifyChangeInPosition(position);
						adapter.notifyDataSetChanged();
						SnackBarManager.showMultiLine(PhotoViewerActivity.this, R.string.photo_deleted);
					} else {
						SnackBarManager.showMultiLine(PhotoViewerActivity.this, response.getString("message"));
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		return response;
	}

	private Response.ErrorListener deletePhotoFail() {
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				SnackBarManager.showMultiLine(PhotoViewerActivity.this, R.string.connect_error);
			}
		};
		return errorListener;
	}

	/**
	 * Builds pages from photoIdList by index, giving each fragment the photo id, its index, and
	 * the shared text and aliasId extras.
	 */
	private class FullPhotoAdapter extends FragmentPagerAdapter {

		/**
		 * Offset added to every item id; raising it keeps ids from matching those of pages built
		 * before a removal.
		 */
		private int baseId = 0;

		public FullPhotoAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return photoIdList.size();
		}

		@Override
		public Fragment getItem(int position) {
			FullPhotoItemFragment frag = new FullPhotoItemFragment();
			Bundle bundle = new Bundle();
			bundle.putString("photoId", photoIdList.get(position));
			bundle.putInt("position", position);
			bundle.putString("text", text);
			bundle.putString("aliasId", aliasId);
			frag.setArguments(bundle);
			return frag;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged,
			// so the indexes stay in step with photoIdList after a removal.
			return POSITION_NONE;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are baseId plus index, so a larger baseId makes the pager treat every page
			// as new.
			return baseId + position;
		}

		public void notifyChangeInPosition(int position) {
			// Runs after the list shrinks. Example: 5 photos with index 2 removed leaves 4, so
			// baseId goes 0 + 4 + 2 = 6, and the new ids 6 to 9 avoid the old 0 to 4.
			baseId += getCount() + position;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		EventBus.getDefault().unregister(this);
		
		// The receiver registered in onCreate is released here.
		unregisterReceiver(receiver);
	}

}
