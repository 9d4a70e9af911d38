/*
 * Binds one sticker chat message into either the sender's own layout or another user's layout,
 * with a timestamp shown only when the message asks for it. Sticker image URLs are looked up by
 * sticker id in a local SnappyDB key-value store that is reopened on every bind. When an id has no
 * stored URL, the full emoji list is requested over the network, every id/url pair is written into
 * the store, and the image is loaded if the view still shows that sticker. For the user's own
 * messages, a fail button offers resend or delete, which are passed on through the default
 * EventBus.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.StickerMessage;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class StickerMessageViewHolder extends AbsViewHolder<StickerMessage> {

	/**
	 * Store mapping sticker id to image URL, read by the lookup methods and written by the network
	 * success listener; it is only valid after updateView has opened it.
	 */
	private DB db;
	private NetworkOperator networkOperator;
	/**
	 * Kept from the latest bind so the asynchronous success listener can build its Picasso
	 * request.
	 */
	private Context context;

	public StickerMessageViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	protected void updateView(final Context context, final StickerMessage stickerMessage) {
		this.context = context;

		try {
			// The store is opened again on every bind, so the lookups below use this bind's
			// context. The previous handle is closed first.
			if (db != null && db.isOpen()) {
				db.close();
			}
			db = DBFactory.open(context, "Emoji.db");
		} catch (SnappydbException e) {
			e.printStackTrace();
		}

		// Refreshed on each bind; getAllEmoji relies on this field being set before it is called.
		networkOperator = NetworkOperator.getInstance().init(context);

		RelativeLayout layoutByMe = (RelativeLayout) findViewByIdEfficient(R.id.layout_by_me);
		RelativeLayout layoutByOther = (RelativeLayout) findViewByIdEfficient(R.id.layout_by_other);
		TextView textTime = (TextView) findViewByIdEfficient(R.id.text_time);

		if (stickerMessage.isShowTime()) {
			textTime.setVisibility(View.VISIBLE);

			String timestamp = OnClanUtil.printChatTime(OnClanUtil
					.getFullUnixTime(stickerMessage.getTimestamp()));
			textTime.setText(timestamp);
		} else {
			textTime.setVisibility(View.GONE);
		}

		if (stickerMessage.isByMe()) {
			layoutByMe.setVisibility(View.VISIBLE);
			layoutByOther.setVisibility(View.GONE);

			ImageView sticker = (ImageView) findViewByIdEfficient(R.id.image_sticker_me);
			ImageButton btnFail = (ImageButton) findViewByIdEfficient(R.id.btn_fail);
			// The tag records which sticker id this reused view is now showing; the success
			// listener compares against it before loading.
			sticker.setTag(stickerMessage.getStickerId());

			// If a URL is stored, the image loads at once; otherwise the emoji list is fetched and
			// the image is loaded later by the success listener.
			if (checkEmojiExists(stickerMessage.getStickerId())) {
				Picasso
						.with(context)
						.load(getEmojiUrlById(stickerMessage.getStickerId()))
						.placeholder(R.drawable.card_feed_inner)
						.error(R.drawable.card_feed_inner).into(sticker);
			} else {
				getAllEmoji(stickerMessage.getStickerId(), sticker);
			}

			// Status 1 hides the fail button, status 2 shows it with a resend/delete menu, and any
			// other value hides it.
			if (stickerMessage.getStatus() == 1) {
				btnFail.setVisibility(View.GONE);
			} else if (stickerMessage.getStatus() == 2) {
				btnFail.setVisibility(View.VISIBLE);
				btnFail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialogManager.showMessageFailOptionsDialog(
								context, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Choice 0 posts the message for resending and choice 1
										// posts it for deletion; other indexes do nothing.
										// Subscribers must register for these exact string tags on
										// the default bus.
										switch (which) {
										case 0:
											EventBus.getDefault().post(
													stickerMessage,
													"onResendMessage");
											break;

										case 1:
											EventBus.getDefault().post(
													stickerMessage,
													"onDeleteMessage");
											break;

										default:
											break;
										}
									}
								});
					}
				});
			} else {
				btnFail.setVisibility(View.GONE);
			}
		} else {
			layoutByMe.setVisibility(View.GONE);
			layoutByOther.setVisibility(View.VISIBLE);

			TextView userName = (TextView) findViewByIdEfficient(R.id.text_username);
			PicassoImageView avatar = (PicassoImageView) findViewByIdEfficient(R.id.avatar);
			ImageView sticker = (ImageView) findViewByIdEfficient(R.id.image_sticker);
			sticker.setTag(stickerMessage.getStickerId());

			// Name and avatar appear only when flagged; tapping the avatar opens the alias wall
			// when the sender posted as an alias, otherwise the user wall.
			if (stickerMessage.isShowAvatar()) {
				userName.setVisibility(View.VISIBLE);
				avatar.setVisibility(View.VISIBLE);

				userName.setText(stickerMessage.getFromUserName());
				avatar.setImageNetwork(stickerMessage.getFromUserAvatar(),
						stickerMessage.getFromUserName(),
						context.getResources().getDimensionPixelSize(
								R.dimen.indicator_height),
						context.getResources().getDimensionPixelSize(
								R.dimen.indicator_height),
						PicassoImageView.ImageShaped.CIRCLE);
				avatar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (stickerMessage.isAlias()) {
							OnClanObjectClick.toAliasWall(context, stickerMessage.getFromAliasId(), stickerMessage.getFromUserName(), "");
						} else {
							OnClanObjectClick.toUserWall(context, stickerMessage.getFromUserId(),
									stickerMessage.getFromUserName(), "");
						}
					}
				});
			} else {
				userName.setVisibility(View.GONE);
				avatar.setVisibility(View.GONE);
			}

			if (checkEmojiExists(stickerMessage.getStickerId())) {
				Picasso
						.with(context)
						.load(getEmojiUrlById(stickerMessage.getStickerId()))
						.placeholder(R.drawable.card_feed_inner)
						.error(R.drawable.card_feed_inner).into(sticker);
			} else {
				getAllEmoji(stickerMessage.getStickerId(), sticker);
			}
		}
	}

	/**
	 * Returns true only when the store yields a non-empty URL; a store exception is printed and
	 * gives false.
	 */
	protected boolean checkEmojiExists(String emojiId) {
		boolean check = false;

		try {
			String url = db.get(emojiId);
			if (url != null && !TextUtils.isEmpty(url)) {
				check = true;
			}
		} catch (SnappydbException e) {
			e.printStackTrace();
		}

		return check;
	}

	/**
	 * Returns the stored URL, or the empty string when reading throws.
	 */
	protected String getEmojiUrlById(String emojiId) {
		String url = "";

		try {
			url = db.get(emojiId);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * The callbacks capture the target view and the requested id so the response can be matched
	 * back to this bind.
	 */
	protected void getAllEmoji(String emojiId, ImageView sticker) {
		networkOperator.getAllEmoji("", emojiId,
				getStickersSuccess(sticker, emojiId), getStickersError());
	}

	private Response.Listener<JSONObject> getStickersSuccess(
			final ImageView sticker, final String emojiId) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A malformed entry or a failed write ends the loop early; pairs written before it
				// stay in the store.
				try {
					JSONArray arr = response.getJSONObject("data")
							.getJSONArray("emojis");
					int n = arr.length();

					// Cache every emoji url, then load the requested one
					for (int i = 0; i < n; i++) {
						JSONObject obj = arr.getJSONObject(i);
						db.put(obj.getString("emojiId"), obj.getString("url"));
					}

					String url = getEmojiUrlById(emojiId);
					// While the request ran, the view may have been rebound to another sticker, so
					// the image loads only if the tag still matches. Loading is also skipped when
					// no URL ended up stored for the id.
					if (TextUtils.equals(emojiId, (CharSequence) sticker.getTag())
							&& !TextUtils.isEmpty(url)) {
						Picasso
								.with(context)
								.load(url)
								.placeholder(R.drawable.card_feed_inner)
								.error(R.drawable.card_feed_inner)
								.into(sticker);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (SnappydbException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener getStickersError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network failures are only printed, and the view keeps whatever it already
				// showed.
				error.printStackTrace();
			}
		};
	}

}
