/*
 * Builds and posts Android notifications for chat messages, uploads and announcements through one
 * NotificationManager fetched in the constructor. Notification ids decide what gets replaced: chat
 * ids come from the callers, upload progress always uses 6996 and announcements use 22, while
 * one-off notices take an id from the current time. Tapping a chat or comment notification opens
 * the target activity over a back stack built with TaskStackBuilder. Chat notifications honour the
 * chatVibrate, chatSound and chatLight preferences, and each defaults to on.
 */
package com.ralbetec.onclan.mqtt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.ralbetec.onclan.CommentActivity;
import com.ralbetec.onclan.ConversationActivity;
import com.ralbetec.onclan.GameWallActivity;
import com.ralbetec.onclan.MainActivity;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.dao.NotificationMessage;

import java.util.List;

import me.alexrs.prefs.lib.Prefs;

public class OnClanNotificationManager {
	private NotificationManager notificationManager;
	private Context context;

	/**
	 * Keeps the context for strings, resources and preferences, and resolves the system
	 * NotificationManager once.
	 */
	public OnClanNotificationManager(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Cancels every notification this app has posted, including upload progress and announcements.
	 */
	public void clear() {
		notificationManager.cancelAll();
	}
	
	// Strips the "sender: " prefix from a message line
	private String getTickerMessage(String fullMessage) {
		String ticker;
		if (fullMessage.contains(":")) {
			// Splits at the first colon only and drops the one character after it, so "Ann: see
			// you: soon" becomes "see you: soon"; text without a colon is returned unchanged.
			ticker = fullMessage.split(":", 2)[1].substring(1);
		} else {
			ticker = fullMessage;
		}
		
		return ticker;
	}
	
	/**
	 * messages must be non-empty, because its last element supplies the content text and the
	 * ticker. notificationId is cast to int and used as both the notification id and the
	 * PendingIntent request code, so repeating an id replaces that topic's notification and
	 * refreshes its extras.
	 */
	public void showBigStyleNotification(long notificationId, String topicId, String fromUserName, 
			String topicName, String topicType, List<NotificationMessage> messages, 
			Bitmap largeIcon, boolean setLightSound) {
		int messagesSize = messages.size();
		String ticker;
		// Group and clan topics put sender, topic name and message text into the ticker format
		// resource; any other topic type gets "sender: text", for example "Ann: hi".
		if (topicType.equalsIgnoreCase("group") || topicType.equalsIgnoreCase("clan")) {
			ticker = String.format(context.getString(R.string.chat_ticker_format), 
					fromUserName, topicName, getTickerMessage(messages.get(messagesSize - 1).getMessage()));
		} else {
			ticker = fromUserName + ": " + getTickerMessage(messages.get(messagesSize - 1).getMessage());
		}
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_launcher)
				.setContentTitle(topicName)
				.setContentText(messages.get(messagesSize - 1).getMessage())
				.setNumber(messages.size())
				.setTicker(ticker)
				.setAutoCancel(true)
				.setLargeIcon(largeIcon)
				.setWhen(System.currentTimeMillis());
		
		// Vibration, sound and light are applied only when setLightSound is true, and then each
		// only if its preference is on; a missing preference counts as on.
		if (setLightSound) {
			if (Prefs.with(context).getBoolean("chatVibrate", true)) {
				notiBuilder.setVibrate(new long[] {0, 200, 200, 200, 200});
			}
			if (Prefs.with(context).getBoolean("chatSound", true)) {
				notiBuilder.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.chat_sound));
			}
			if (Prefs.with(context).getBoolean("chatLight", true)) {
				notiBuilder.setLights(0xff00ffff, 500, 3000);
			}
		}
		
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle(topicName);
		
		if (messages.size() > 7) {
			for (int i = messages.size() - 7; i < messages.size(); i++) {
				inboxStyle.addLine(getSpannedText(messages.get(i).getMessage()));
			}
		} else {
			for (NotificationMessage message : messages) {
				inboxStyle.addLine(getSpannedText(message.getMessage()));
			}
		}
		if (messages.size() > 7) {
			inboxStyle.setSummaryText((messages.size() - 7) + " more messages");
		}
		notiBuilder.setStyle(inboxStyle);
		
		Intent resultIntent = new Intent(context, ConversationActivity.class);
		Bundle data = new Bundle();
		data.putString("topicId", topicId);
		data.putString("topicName", topicName);
		resultIntent.putExtras(data);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(ConversationActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent((int) notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
		notiBuilder.setContentIntent(resultPendingIntent);
		
		notificationManager.notify((int) notificationId, notiBuilder.build());
	}
	
	/**
	 * Builds Spannable text with the prefix before the first ":" in bold, if any.
	 */
	private Spannable getSpannedText(String src) {
		int lineParamStartPos = src.indexOf(":");
		Spannable sb;
		if (lineParamStartPos < 0) {
			sb = new SpannableString(src);
		} else {
			sb = new SpannableString(src);
			StyleSpan b = new StyleSpan(Typeface.BOLD);
			// The bold span runs from index 0 up to, but not including, the first colon, so "Ann:
			// hi" bolds only "Ann".
			sb.setSpan(b, 0, lineParamStartPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sb;
	}
	
	/**
	 * Posts a plain notification with default sound, vibration and lights, using the caller's
	 * PendingIntent as the tap action.
	 */
	public void showSmallStyleNotification(String title, String text, String tickerText, 
			PendingIntent intent, Bitmap largeIcon) {
		// The current time is used as the when value and, cast to int (keeping the low 32 bits),
		// as the id, so successive calls normally post separate notifications instead of replacing
		// one.
		long notificationId = System.currentTimeMillis();
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_stat_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setDefaults(Notification.DEFAULT_ALL)
				.setTicker(tickerText)
				.setAutoCancel(true)
				.setLargeIcon(largeIcon)
				.setWhen(notificationId);
				
		builder.setContentIntent(intent);
		
		Notification noti = builder.build();
		notificationManager.notify((int) notificationId, noti);
	}
	
	public void showUploadNotification(String title, int uploaded, int total, int percent) {
		// The fixed id makes each progress call update one ongoing notification in place, and
		// showUploadComplete and showUploadFail cancel this same id; percent is drawn against a
		// maximum of 100.
		int notificationId = 6996;
		
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
			.setContentTitle(title)
			.setContentText(String.format(context.getString(R.string.uploading_no_of_no), uploaded, total))
			.setSmallIcon(android.R.drawable.stat_sys_upload)
			.setOngoing(true)
			.setProgress(100, percent, false);
		Notification n = nb.build();
		notificationManager.notify(notificationId, n);
	}

	public void showUploadComplete(String message, String postId) {
		int notificationId = (int) System.currentTimeMillis();
		// Removes the ongoing progress notification before posting the completion notice, which
		// gets its own time-based id.
		notificationManager.cancel(6996);
		
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
			.setContentTitle(message)
			.setSmallIcon(R.drawable.ic_action_done)
			.setOngoing(false)
			.setAutoCancel(true);
    	
		Intent resultIntent = new Intent(context, CommentActivity.class);
		Bundle data = new Bundle();
		data.putString("postId", postId);
		resultIntent.putExtras(data);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(CommentActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// The notification id doubles as the request code, so each completed upload keeps its
		// own PendingIntent.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
		nb.setContentIntent(resultPendingIntent);
		
		Notification n = nb.build();
		notificationManager.notify(notificationId, n);
	}

	/**
	 * Replaces the progress notification with a dismissible failure notice that has no tap action.
	 */
	public void showUploadFail(String title, String message) {
		int notificationId = (int) System.currentTimeMillis();
		notificationManager.cancel(6996);
		
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
			.setContentText(message)
			.setContentTitle(title)
			.setSmallIcon(R.drawable.ic_action_pending)
			.setOngoing(false)
			.setAutoCancel(true);
    	
		Notification n = nb.build();
		notificationManager.notify(notificationId, n);
	}

	/**
	 * Posts a new-messages summary under the caller's id, so a repeat call with the same id
	 * replaces it and, through FLAG_UPDATE_CURRENT, updates its topic extras.
	 */
	public void showNewMessages(int notificationId, int newMessages, String title, Bitmap largeIcon, 
			String topicId, String topicName) {
		
		String newMsgs = newMessages + "";
		// Only the ticker is capped: with 150 new messages the ticker shows "99+" while the
		// content text is formatted with 150.
		if (newMessages > 99) {
			newMsgs = "99+";
		}
		
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
		.setContentTitle(title)
		.setSmallIcon(R.drawable.ic_stat_launcher)
		.setLargeIcon(largeIcon)
		.setOngoing(false)
		.setContentText(String.format(context.getString(R.string.new_messages), newMessages))
		.setTicker(title + ": " + String.format(context.getString(R.string.new_messages), newMsgs))
		.setAutoCancel(true);
		
		if (Prefs.with(context).getBoolean("chatVibrate", true)) {
			nb.setVibrate(new long[] {0, 200, 200, 200, 200});
		}
		if (Prefs.with(context).getBoolean("chatSound", true)) {
			nb.setSound(Uri.parse("android.resource://"+context.getPackageName()+"/"+R.raw.chat_sound));
		}
		if (Prefs.with(context).getBoolean("chatLight", true)) {
			nb.setLights(0xff00ffff, 500, 3000);
		}
		
		Intent resultIntent = new Intent(context, ConversationActivity.class);
		Bundle data = new Bundle();
		data.putString("topicId", topicId);
		data.putString("topicName", topicName);
		resultIntent.putExtras(data);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(ConversationActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
		nb.setContentIntent(resultPendingIntent);
		
		Notification n = nb.build();
		notificationManager.notify(notificationId, n);
	}

	public void showAnnouncementNotification(String message, String gameId, String link, String postId) {
		
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_stat_launcher)
		.setOngoing(false)
		.setAutoCancel(true)
		.setDefaults(Notification.DEFAULT_ALL)
		.setWhen(System.currentTimeMillis())
		.setTicker(context.getString(R.string.onclan_announcement));
		
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(message);
		bigTextStyle.setBigContentTitle(context.getString(R.string.onclan_announcement));
		nb.setStyle(bigTextStyle);
		
		Intent resultIntent;
		Bundle data = new Bundle();
		// For the tap target, a post id without a link opens CommentActivity and a link without a
		// post id opens the link with ACTION_VIEW. Every other case, whether both are set or both
		// are empty, opens GameWallActivity for gameId.
		if (TextUtils.isEmpty(link) && !TextUtils.isEmpty(postId)) {
			resultIntent = new Intent(context, CommentActivity.class);
			data.putString("postId", postId);
			resultIntent.putExtras(data);
		} else if (!TextUtils.isEmpty(link) && TextUtils.isEmpty(postId)) {
			resultIntent = new Intent(Intent.ACTION_VIEW);
			resultIntent.setData(Uri.parse(link));
		} else {
			resultIntent = new Intent(context, GameWallActivity.class);
			data.putString("gameId", gameId);
			resultIntent.putExtras(data);
		}		

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(MainActivity.class);

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Because the notification id is fixed at 22, a newer announcement replaces the one
		// already shown.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		nb.setContentIntent(resultPendingIntent);
		
		Notification n = nb.build();
		notificationManager.notify(22, n);
	}

	/**
	 * Cancels the notification holding id 10, if there is one.
	 */
	public void removeChatSticky() {
		notificationManager.cancel(10);
	}
}
