/*
 * Binds one chat text message into a row that holds two alternative layouts, one for the current
 * user's messages and one for other people's messages, and shows exactly one of them per bind. Own
 * messages get a bubble that depends on their status, and a failure button whose dialog posts
 * resend or delete events on the EventBus. Other people's messages show an avatar and a name, and
 * a tap toggles a translation. The translation runs as a chain of Volley callbacks:
 * detectLangSuccess may start translate, and translateSuccess stores, persists and logs the
 * result. The fields textMessage, sourceLang and translatedLang are shared between updateView and
 * these callbacks, and the holder can be rebound to another message before a response arrives.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.fragment.ConversationFragment;
import com.ralbetec.onclan.model.TextMessage;
import com.ralbetec.onclan.mqtt.ConversationManager;
import com.ralbetec.onclan.network.NetworkOperator;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.devspark.robototextview.widget.RobotoTextView;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import java.util.Locale;

import me.alexrs.prefs.lib.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class TextMessageViewHolder extends AbsViewHolder<TextMessage> {
	/**
	 * The message from the latest bind. Each callback compares the message it captured against
	 * this field to tell whether the row now shows a different message.
	 */
	private TextMessage textMessage;
	/**
	 * Bubble padding in pixels, converted once from 14dp and 8dp. It is reapplied after every
	 * background change, because setting a background resource can replace the view's padding with
	 * the drawable's own.
	 */
	private int leftPadding, topPadding;
	private NetworkOperator networkOperator;
	/**
	 * The target language for translation. It is set to the device locale's language on bind and
	 * overwritten from the "translateLang" preference when detection succeeds; the log request
	 * sends it.
	 */
	private String translatedLang;
	/**
	 * Filled only from a detection response and sent only with the translation log request.
	 */
	private String sourceLang;
	private Context context;
	/**
	 * The raw text of the bound message, and the text sent for language detection.
	 */
	private String sourceText;

	public TextMessageViewHolder(View itemView) {
		super(itemView);
		leftPadding = OnClanUtil.convertDPToPixels(getContext(), 14);
		topPadding = OnClanUtil.convertDPToPixels(getContext(), 8);
	}

	@Override
	protected void updateView(final Context context, final TextMessage textMessage) {
		this.textMessage = textMessage;
		this.context = context;
		// The singleton is initialised with the current context on every bind. The translation
		// callbacks reuse it later.
		networkOperator = NetworkOperator.getInstance().init(context);
		final RelativeLayout layoutByMe = (RelativeLayout) findViewByIdEfficient(R.id.layout_by_me);
		final RelativeLayout layoutByOther = (RelativeLayout) findViewByIdEfficient(R.id.layout_by_other);
		TextView textTime = (TextView) findViewByIdEfficient(R.id.text_time);
		// The raw timestamp passes through getFullUnixTime before it is formatted. The time header
		// is hidden whenever the model's flag is off, so a recycled row doesn't keep an old time.
		if (textMessage.isShowTime()) {
			textTime.setVisibility(View.VISIBLE);
			textTime.setText(OnClanUtil.printChatTime(OnClanUtil.getFullUnixTime(textMessage.getTimestamp())));
		} else {
			textTime.setVisibility(View.GONE);
		}
		// Both layouts live in the same row, so the unused one must be hidden on each bind.
		// Without this, a recycled row that last showed the other side would display both.
		if (textMessage.isByMe()) {
			layoutByMe.setVisibility(View.VISIBLE);
			layoutByOther.setVisibility(View.GONE);
			ImageView like = (ImageView) findViewByIdEfficient(R.id.image_like_me);
			RelativeLayout messageHolder = (RelativeLayout) findViewByIdEfficient(R.id.message_holder_me);
			EmojiconTextView text = (EmojiconTextView) findViewByIdEfficient(R.id.text_message_me);
			ImageButton btnFail = (ImageButton) findViewByIdEfficient(R.id.btn_fail);
			// The "start" bubble shape follows isShowAvatar. For status 1 or 2 this background is
			// replaced below by a pending variant.
			if (textMessage.isShowAvatar()) {
				messageHolder.setBackgroundResource(R.drawable.message_by_me_start);
			} else {
				messageHolder.setBackgroundResource(R.drawable.message_by_me);
			}
			// The exact text "(v)", in any letter case, shows a like image in place of the bubble.
			// No text or colour is set in that case.
			if (textMessage.getText().equalsIgnoreCase("(v)")) {
				messageHolder.setVisibility(View.GONE);
				like.setVisibility(View.VISIBLE);
			} else {
				messageHolder.setVisibility(View.VISIBLE);
				like.setVisibility(View.GONE);
				sourceText = textMessage.getText();
				translatedLang = Locale.getDefault().getLanguage();
				text.setText(textMessage.getText().trim());
				Linkify.addLinks(text, Linkify.ALL);
				// Example: "ff0000" is parsed by OnClanUtil.parseColor, while "#ff0000" and
				// "000000" both fall back to the feed_title colour.
				if (!textMessage.getTextColor().contains("#") && !textMessage.getTextColor().equals("000000")) {
					text.setTextColor(OnClanUtil.parseColor(textMessage.getTextColor()));
				} else {
					text.setTextColor(context.getResources().getColor(R.color.feed_title));
				}
			}
			// Statuses 1 and 2 both use pending backgrounds, and only status 2 shows the failure
			// button. Any other status hides the button and keeps the background chosen above.
			if (textMessage.getStatus() == 1) {
				btnFail.setVisibility(View.GONE);
				if (textMessage.isShowAvatar()) {
					messageHolder.setBackgroundResource(R.drawable.bg_message_by_me_start_pending);
				} else {
					messageHolder.setBackgroundResource(R.drawable.bg_message_by_me_round_pending);
				}
			} else if (textMessage.getStatus() == 2) {
				btnFail.setVisibility(View.VISIBLE);
				if (textMessage.isShowAvatar()) {
					messageHolder.setBackgroundResource(R.drawable.bg_message_by_me_start_pending);
				} else {
					messageHolder.setBackgroundResource(R.drawable.bg_message_by_me_round_pending);
				}
				btnFail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialogManager.showMessageFailOptionsDialog(context, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Dialog index 0 posts the message under the "onResendMessage" tag
								// and index 1 posts it under "onDeleteMessage". Other indices do
								// nothing.
								switch (which) {
									case 0:
										EventBus.getDefault().post(textMessage, "onResendMessage");
										break;
									case 1:
										EventBus.getDefault().post(textMessage, "onDeleteMessage");
										break;
								}
							}
						});
					}
				});
			} else {
				btnFail.setVisibility(View.GONE);
			}
			messageHolder.setPadding(leftPadding, topPadding, leftPadding, topPadding);
			// Own messages open copy and forward on a single tap. Other people's messages use a
			// long press for this, because their tap toggles translation.
			messageHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialogManager.showItemsDialog(context, "", new String[] { context.getString(R.string.copy_text), context.getString(R.string.forward) }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									OnClanUtil.copyText(context, textMessage.getText());
									break;
								case 1:
									OnClanUtil.forwardTextMessage(context, textMessage.getText());
									break;
							}
						}
					});
				}
			});
		} else {
			layoutByMe.setVisibility(View.GONE);
			layoutByOther.setVisibility(View.VISIBLE);
			final PicassoImageView avatar = (PicassoImageView) findViewByIdEfficient(R.id.avatar);
			RobotoTextView textUserName = (RobotoTextView) findViewByIdEfficient(R.id.text_username);
			final ImageView iconTranslated = (ImageView) findViewByIdEfficient(R.id.icon_translated);
			ImageView like = (ImageView) findViewByIdEfficient(R.id.image_like);
			final RelativeLayout messageHolder = (RelativeLayout) findViewByIdEfficient(R.id.message_holder);
			final EmojiconTextView text = (EmojiconTextView) findViewByIdEfficient(R.id.text_message);
			// The name and avatar appear only when isShowAvatar is set. Tapping the avatar opens
			// the alias wall when isAlias is true, and the user wall otherwise.
			if (textMessage.isShowAvatar()) {
				textUserName.setVisibility(View.VISIBLE);
				avatar.setVisibility(View.VISIBLE);
				textUserName.setText(textMessage.getFromUserName());
				// The avatar is drawn as a circle, with both width and height taken from the
				// indicator_height dimension.
				avatar.setImageNetwork(textMessage.getFromUserAvatar(), textMessage.getFromUserName(), context.getResources().getDimensionPixelSize(R.dimen.indicator_height), context.getResources().getDimensionPixelSize(R.dimen.indicator_height), PicassoImageView.ImageShaped.CIRCLE);
				avatar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (textMessage.isAlias()) {
							OnClanObjectClick.toAliasWall(context, textMessage.getFromAliasId(), textMessage.getFromUserName(), "");
						} else {
							OnClanObjectClick.toUserWall(context, textMessage.getFromUserId(), textMessage.getFromUserName(), "");
						}
					}
				});
				messageHolder.setBackgroundResource(R.drawable.message_start);
			} else {
				textUserName.setVisibility(View.GONE);
				avatar.setVisibility(View.GONE);
				messageHolder.setBackgroundResource(R.drawable.message);
			}

			if (textMessage.getText().equalsIgnoreCase("(v)")) {
				messageHolder.setVisibility(View.GONE);
				like.setVisibility(View.VISIBLE);
			} else {
				messageHolder.setVisibility(View.VISIBLE);
				like.setVisibility(View.GONE);
				sourceText = textMessage.getText();
				translatedLang = Locale.getDefault().getLanguage();
				// This colour rule is the reverse of the one for own messages. Any value
				// containing "#" forces chat_text_black, and every other value, including
				// "000000", goes to parseColor.
				if (textMessage.getTextColor().contains("#")) {
					text.setTextColor(context.getResources().getColor(R.color.chat_text_black));
				} else {
					text.setTextColor(OnClanUtil.parseColor(textMessage.getTextColor()));
				}
			}
			// Every bind shows the original text and hides the translated icon, whatever the
			// model's translated flag says.
			sourceText = textMessage.getText();
			iconTranslated.setVisibility(View.GONE);
			text.setText(sourceText.trim());
			Linkify.addLinks(text, Linkify.ALL);
			messageHolder.setPadding(leftPadding, topPadding, leftPadding, topPadding);
			messageHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tap toggles between two states. Going back clears the flag and shows the
					// original text. Going forward sets the flag and the icon at once, before any
					// response, so detectLangSuccess may clear them again if no translation is
					// needed.
					if (textMessage.isTranslated()) {
						textMessage.setTranslated(false);
						iconTranslated.setVisibility(View.GONE);
						text.setText(textMessage.getText().trim());
					} else {
						textMessage.setTranslated(true);
						iconTranslated.setVisibility(View.VISIBLE);
						if (textMessage.getTranslatedText() == null || TextUtils.isEmpty(textMessage.getTranslatedText())) {
							// Request chain: detect the source language, then translate if it
							// differs from the preferred language, then store and log the result.
							networkOperator.detectLanguage(sourceText, detectLangSuccess(text, iconTranslated), detectLangError());
						} else {
							text.setText(textMessage.getTranslatedText().trim());
						}
					}
				}
			});
			
			messageHolder.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					AlertDialogManager.showItemsDialog(context, "", new String[] { context.getString(R.string.copy_text), context.getString(R.string.forward) }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case 0:
									OnClanUtil.copyText(context, textMessage.getText());
									break;
								case 1:
									OnClanUtil.forwardTextMessage(context, textMessage.getText());
									break;
							}
						}
					});
					// Returning true consumes the press, so the tap listener above does not also
					// run when the finger lifts.
					return true;
				}
			});
		}
	}

	/*
	 * Event Handler
	 */

	private Response.Listener<JSONObject> translateSuccess(final TextView textView, final ImageView iconTranslated) {
		// The message is captured when the listener is built, so the result is stored into the
		// message that was requested even if the holder has been rebound since.
		final TextMessage message = textMessage;
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(ConversationFragment.TAG, response.toString());
				try {
					// The response must contain data.translations[0].translatedText. A missing key
					// throws JSONException, which is printed and skips the display update, the
					// persistence and the log request.
					JSONObject data = response.getJSONObject("data");
					JSONArray translations = data.getJSONArray("translations");
					JSONObject translation = translations.getJSONObject(0);
					String translatedText = translation.getString("translatedText");
					message.setTranslatedText(translatedText);
					message.setTranslated(true);
					// The views belong to the holder, not to the message, so they are updated only
					// while the same message object is still bound.
					if (message == textMessage) {
						textView.setText(translatedText.trim());
						iconTranslated.setVisibility(View.VISIBLE);
					}
					// The result is persisted through ConversationManager and then logged. The log
					// request uses sourceLang and translatedLang from the holder fields, which
					// were set by the most recent detection response.
					ConversationManager.getInstance(context).updateTranslateMessage(message);
					networkOperator.logTranslate(sourceLang, translatedLang, message.getText(), translatedText, logTranslationSuccess(), logTranslationError());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * On failure only a toast is shown. The translated flag and icon stay as the tap left them.
	 */
	private Response.ErrorListener translateError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				Toast.makeText(context, R.string.error_translate, Toast.LENGTH_SHORT).show();
			}
		};
	}

	private Response.Listener<JSONObject> detectLangSuccess(final TextView textView, final ImageView iconTranslated) {
		// Expects data.detections[0][0].language. The detected language is compared with the
		// translation target from the "translateLang" preference (default "en"). If they match,
		// no translation is requested and the translated flag and icon are cleared.
		final TextMessage message = textMessage;
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// If the holder was rebound before the response arrived, only the captured
				// message's flag is reset. A later tap on that message then starts detection
				// again.
				if (message != textMessage) {
					message.setTranslated(false);
					return;
				}
				Log.d(ConversationFragment.TAG, response.toString());
				try {
					JSONObject data = response.getJSONObject("data");
					JSONArray detections = data.getJSONArray("detections");
					JSONArray languages = detections.getJSONArray(0);
					JSONObject detection = languages.getJSONObject(0);
					sourceLang = detection.getString("language");
					translatedLang = Prefs.with(context).getString("translateLang", "en");
					// Example: detected "es" with the preference "en" requests a translation of
					// the original text, while detected "en" clears the flag and icon with no
					// request.
					if (!sourceLang.equals(translatedLang)) {
						networkOperator.translate(ConversationFragment.TAG, textMessage.getText(), translatedLang, translateSuccess(textView, iconTranslated), translateError());
					} else {
						textMessage.setTranslated(false);
						iconTranslated.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Gives the same toast as a failed translation, and leaves the flag and icon as the tap set
	 * them.
	 */
	private Response.ErrorListener detectLangError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				Toast.makeText(context, R.string.error_translate, Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Only logs the response body. The display and the stored message are not affected.
	 */
	private Response.Listener<JSONObject> logTranslationSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(ConversationFragment.TAG, response.toString());
			}
		};
	}

	/**
	 * Only prints the error. A failed log request does not undo the stored translation.
	 */
	private Response.ErrorListener logTranslationError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
	}
}
