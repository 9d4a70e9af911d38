/*
 * Binds one image chat message, showing it in the right-aligned layout when isByMe is set and
 * otherwise in a layout with the sender's avatar and name. The bubble's corners, size and image
 * source follow from the message's flags, dimensions and available sources. Sizing goes through
 * calculateImageRatio, which reads the screen width cached in screenWidth at the start of each
 * bind. Tapping the image opens ChatPhotoViewerActivity, and a long press offers save and forward.
 * Resend and delete are not done here; they are posted to the default EventBus for a subscriber to
 * act on.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbetec.onclan.ChatPhotoViewerActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.ImageMessage;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;
import com.joooonho.SelectableRoundedImageView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.simple.eventbus.EventBus;

public class ImageMessageViewHolder extends AbsViewHolder<ImageMessage> {

	private int screenWidth;
	private int placeholder;

	public ImageMessageViewHolder(View view) {
		super(view);
	}

	@Override
	protected void updateView(final Context context, final ImageMessage imageMessage) {
		// Must be set before calculateImageRatio runs, since that method compares the image width
		// with two thirds of this value.
		screenWidth = OnClanUtil.getDisplayWidth(context);
		RelativeLayout layoutByMe = (RelativeLayout) findViewByIdEfficient(R.id.layout_by_me);
		RelativeLayout layoutByOther = (RelativeLayout) findViewByIdEfficient(R.id.layout_by_other);
		TextView textTime = (TextView) findViewByIdEfficient(R.id.text_time);

		if (imageMessage.isShowTime()) {
			textTime.setVisibility(View.VISIBLE);
			textTime.setText(OnClanUtil.printChatTime(OnClanUtil.getFullUnixTime(imageMessage
					.getTimestamp())));
		} else {
			textTime.setVisibility(View.GONE);
		}

		// Each branch hides the other layout, so only one of the two bubbles is visible for a
		// message.
		if (imageMessage.isByMe()) {
			layoutByMe.setVisibility(View.VISIBLE);
			layoutByOther.setVisibility(View.GONE);
			SelectableRoundedImageView image = (SelectableRoundedImageView) findViewByIdEfficient(R.id.image_message_me);
			ImageButton btnFail = (ImageButton) findViewByIdEfficient(R.id.btn_fail);

			if (imageMessage.isShowAvatar()) {
				image.setCornerRadiiDP(16, 16, 16, 4);
			} else {
				image.setCornerRadiiDP(16, 4, 16, 4);
			}

			// Explicit sizing happens only when both dimensions are positive; otherwise the image
			// keeps whatever layout params it already has.
			if (imageMessage.getHeight() > 0 && imageMessage.getWidth() > 0) {
				calculateImageRatio(context, imageMessage.getWidth(), imageMessage.getHeight(),
						image, imageMessage, null, true);
			}

			// Sources are tried in order: the in-memory bitmap, then a non-empty local file path,
			// then a non-empty URL. If none is present the image view is left unchanged.
			if (imageMessage.getLocalBitmap() != null) {
				image.setImageBitmap(imageMessage.getLocalBitmap());
			} else if (imageMessage.getLocalPath() != null
					&& !TextUtils.isEmpty(imageMessage.getLocalPath())) {
				Picasso.with(context).load(Uri.fromFile(new File(imageMessage.getLocalPath())))
						.into(image);
			} else if (imageMessage.getUrl() != null && !TextUtils.isEmpty(imageMessage.getUrl())) {
				Picasso.with(context).load(imageMessage.getUrl())
						.placeholder(R.drawable.bg_placeholder).error(R.drawable.bg_placeholder)
						.into(image);
			}

			// Only status 2 shows the fail button, and its options dialog maps choice 0 to an
			// onResendMessage event and choice 1 to onDeleteMessage, both carrying this message.
			// Status 1 and every other value hide it.
			if (imageMessage.getStatus() == 1) {
				btnFail.setVisibility(View.GONE);
			} else if (imageMessage.getStatus() == 2) {
				btnFail.setVisibility(View.VISIBLE);
				btnFail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AlertDialogManager.showMessageFailOptionsDialog(context,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											EventBus.getDefault().post(imageMessage,
													"onResendMessage");
											break;
										case 1:
											EventBus.getDefault().post(imageMessage,
													"onDeleteMessage");
											break;
										}
									}
								});
					}
				});
			} else {
				btnFail.setVisibility(View.GONE);
			}

			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ChatPhotoViewerActivity.class);
					Bundle data = new Bundle();
					// A non-empty URL wins; otherwise the local path is sent, flagged with
					// isFromLocal true.
					if (imageMessage.getUrl() != null
							&& !TextUtils.isEmpty(imageMessage.getUrl())) {
						data.putString("photoUri", imageMessage.getUrl());
						data.putBoolean("isFromLocal", false);
					} else {
						data.putString("photoUri", imageMessage.getLocalPath());
						data.putBoolean("isFromLocal", true);
					}
					data.putString("avatar", imageMessage.getFromUserAvatar());
					data.putString("displayName", imageMessage.getFromUserName());
					intent.putExtras(data);
					context.startActivity(intent);
				}
			});

			image.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					AlertDialogManager.showItemsDialog(
							context,
							"",
							new String[] { context.getString(R.string.save_image),
									context.getString(R.string.forward) },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										// Saving needs a non-empty URL; a message with only local
										// data shows cannot_download_pending instead.
										if (imageMessage.getUrl() != null
												&& !TextUtils.isEmpty(imageMessage.getUrl())) {
											OnClanUtil.downloadImage(context, imageMessage.getUrl());
										} else {
											Toast.makeText(context,
													R.string.cannot_download_pending,
													Toast.LENGTH_SHORT).show();
										}
										break;
									case 1:
										// Own messages can be forwarded only at status 0, and the
										// generated copy gets a new blank 540 by 960 ARGB_8888
										// bitmap as its local bitmap before it is forwarded.
										if (imageMessage.getStatus() == 0) {
											ImageMessage msg = OnClanUtil
													.generateImageMessage(imageMessage);
											msg.setLocalBitmap(Bitmap.createBitmap(540, 960,
													Bitmap.Config.ARGB_8888));
											OnClanUtil.forwardImageMessage(context, msg);
										} else {
											Toast.makeText(context,
													R.string.cannot_forward_pending,
													Toast.LENGTH_SHORT).show();
										}
										break;
									}
								}
							});
					// Returning true consumes the long press, so the click listener does not also
					// fire.
					return true;
				}
			});
		} else {
			layoutByMe.setVisibility(View.GONE);
			layoutByOther.setVisibility(View.VISIBLE);
			PicassoImageView avatar = (PicassoImageView) findViewByIdEfficient(R.id.avatar);
			SelectableRoundedImageView image = (SelectableRoundedImageView) findViewByIdEfficient(R.id.image_message);
			RobotoTextView userName = (RobotoTextView) findViewByIdEfficient(R.id.text_username);

			// The name, the avatar and the avatar tap appear only when showAvatar is set; the tap
			// opens the alias wall for alias senders and the user wall otherwise.
			if (imageMessage.isShowAvatar()) {
				userName.setVisibility(View.VISIBLE);
				avatar.setVisibility(View.VISIBLE);
				userName.setText(imageMessage.getFromUserName());
				avatar.setImageNetwork(
						imageMessage.getFromUserAvatar(),
						imageMessage.getFromUserName(),
						context.getResources()
								.getDimensionPixelSize(R.dimen.indicator_height),
						context.getResources()
								.getDimensionPixelSize(R.dimen.indicator_height),
						PicassoImageView.ImageShaped.CIRCLE);
				image.setCornerRadiiDP(16, 16, 4, 16);
				avatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (imageMessage.isAlias()) {
							OnClanObjectClick.toAliasWall(context,
									imageMessage.getFromAliasId(), imageMessage.getFromUserName(),
									"");
						} else {
							OnClanObjectClick.toUserWall(context, imageMessage.getFromUserId(),
									imageMessage.getFromUserName(), "");
						}
					}
				});
			} else {
				userName.setVisibility(View.GONE);
				avatar.setVisibility(View.GONE);
				image.setCornerRadiiDP(4, 16, 4, 16);
			}

			if (imageMessage.getHeight() > 0 && imageMessage.getWidth() > 0) {
				// userName is passed so that the image is placed below the name view.
				calculateImageRatio(context, imageMessage.getWidth(), imageMessage.getHeight(),
						image, imageMessage, userName, false);
			}

			// Other users' images load only from the URL, with bg_placeholder shown while loading
			// and on failure.
			if (imageMessage.getUrl() != null && !TextUtils.isEmpty(imageMessage.getUrl())) {
				Picasso.with(context).load(imageMessage.getUrl())
						.placeholder(R.drawable.bg_placeholder).error(R.drawable.bg_placeholder)
						.into(image);
			}

			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ChatPhotoViewerActivity.class);
					Bundle data = new Bundle();
					if (imageMessage.getUrl() != null
							&& !TextUtils.isEmpty(imageMessage.getUrl())) {
						data.putString("photoUri", imageMessage.getUrl());
						data.putBoolean("isFromLocal", false);
					} else {
						data.putString("photoUri", imageMessage.getLocalPath());
						data.putBoolean("isFromLocal", true);
					}
					data.putString("avatar", imageMessage.getFromUserAvatar());
					data.putString("displayName", imageMessage.getFromUserName());
					intent.putExtras(data);
					context.startActivity(intent);
				}
			});

			image.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					AlertDialogManager.showItemsDialog(
							context,
							"",
							new String[] { context.getString(R.string.save_image),
									context.getString(R.string.forward) },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										// Here only a null URL is checked, and forwarding below
										// has no status condition, unlike the branch for the
										// user's own messages.
										if (imageMessage.getUrl() != null) {
											OnClanUtil.downloadImage(context, imageMessage.getUrl());
										}
										break;
									case 1:
										ImageMessage msg = OnClanUtil
												.generateImageMessage(imageMessage);
										OnClanUtil.forwardImageMessage(context, msg);
										break;
									}
								}
							});
					return true;
				}
			});
		}
	}

	// Images wider than two thirds of the screen are shown at half size
	private void calculateImageRatio(Context context, int width, int height, ImageView image,
			ImageMessage imageMessage, TextView textName, boolean byMe) {
		RelativeLayout.LayoutParams layoutParams;
		// The division is integer: with screenWidth 1080 the limit is 720, so an 800 by 600 image
		// becomes 400 by 300 while a 700 by 900 image keeps its size. The else branch reads the
		// same values again from imageMessage.
		if (width > (screenWidth * 2 / 3)) {
			layoutParams = new RelativeLayout.LayoutParams(width / 2, height / 2);
		} else { 
			layoutParams = new RelativeLayout.LayoutParams(imageMessage.getWidth(),
					imageMessage.getHeight());
		}

		// Own bubbles align to the parent's right edge; the others get a 44dp left margin and an
		// 8dp right margin, and are placed below textName when one is given.
		if (byMe) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			layoutParams.leftMargin = OnClanUtil.convertDPToPixels(context, 44);
			layoutParams.rightMargin = OnClanUtil.convertDPToPixels(context, 8);
			if (textName != null) {
				layoutParams.addRule(RelativeLayout.BELOW, textName.getId());
			}
		}
		// The new params object replaces any rules the image had before, including those from its
		// layout XML.
		image.setLayoutParams(layoutParams);
	}
}
