/*
 * Shows one voice chat message, in the "by me" layout for the user's own messages and in the "by
 * other" layout otherwise. Each side has its own play button, length text and progress bar. The
 * play button keeps its state in its content description: "play" means stopped and "pause" means
 * playing. Pressing it posts a VoiceItem under the tag "VoiceService" with the message id, the URL
 * and a by-me flag. Replies tagged "PostCommandBack" reach onReceiveCommand, which acts only on
 * items whose id matches the bound message. It uses the flag to pick which side's views to update
 * with duration, progress, elapsed time or stop.
 */
package com.ralbetec.onclan.adapter.viewholder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbetec.onclan.R;
import com.ralbetec.onclan.VoicePlayerService;
import com.ralbetec.onclan.commons.AlertDialogManager;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.ralbetec.onclan.model.VoiceMessage;
import com.ralbetec.onclan.widget.PicassoImageView;
import com.ralbetec.onclan.widget.listener.OnClanObjectClick;
import com.skocken.efficientadapter.lib.viewholder.AbsViewHolder;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class VoiceMessageViewHolder extends AbsViewHolder<VoiceMessage> {

    /**
     * The other-sender views; they are assigned only when a message from someone else is bound.
     */
    private ImageButton btnControl;
    private TextView textLength;
    private ProgressBar progressBar;

    /**
     * The by-me views; they are assigned only when one of the user's own messages is bound.
     */
    private ImageButton btnControlMe;
    private TextView textLengthMe;
    private ProgressBar progressBarMe;

    /**
     * The message bound last, whose id filters the replies in onReceiveCommand.
     */
    private VoiceMessage voiceMessage;

    public VoiceMessageViewHolder(View itemView) {
        super(itemView);
        // The holder listens only while its row is on screen, so the rows of a closed chat leave
        // the bus.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                EventBus.getDefault().register(VoiceMessageViewHolder.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                EventBus.getDefault().unregister(VoiceMessageViewHolder.this);
            }
        });
    }

    @Override
    protected void updateView(final Context context, final VoiceMessage voiceMessage) {
        this.voiceMessage = voiceMessage;

        // The player service is started and the holder registered on the bus on every bind, in
        // addition to the registration made on attach.
        Intent intent = new Intent(context, VoicePlayerService.class);
        context.startService(intent);
        EventBus.getDefault().register(this);

        RelativeLayout layoutByMe = (RelativeLayout) findViewByIdEfficient(R.id.layout_by_me);
        RelativeLayout layoutByOther = (RelativeLayout) findViewByIdEfficient(R.id.layout_by_other);

        TextView textTime = (TextView) findViewByIdEfficient(R.id.text_time);
        // The time header is shown only for messages flagged to show it. The timestamp is
        // converted with getFullUnixTime before it is formatted.
        if (voiceMessage.isShowTime()) {
            textTime.setVisibility(View.VISIBLE);
            textTime.setText(OnClanUtil.printChatTime(OnClanUtil.getFullUnixTime(voiceMessage.getTimestamp())));
        } else {
            textTime.setVisibility(View.GONE);
        }

        if (voiceMessage.isByMe()) {
            layoutByMe.setVisibility(View.VISIBLE);
            layoutByOther.setVisibility(View.GONE);

            progressBarMe = (ProgressBar) findViewByIdEfficient(R.id.voice_progress_me);
            textLengthMe = (TextView) findViewByIdEfficient(R.id.text_length_me);
            btnControlMe = (ImageButton) findViewByIdEfficient(R.id.btn_play_me);
            // The content description is reset to "play" on bind, because the click handler reads
            // it as the playing state.
            btnControlMe.setContentDescription("play");
            ImageButton btnFail = (ImageButton) findViewByIdEfficient(R.id.btn_fail);

            // isShowAvatar selects the "start" bubble drawable instead of the "round" one.
            // stopPlaying later uses the same flag to choose its drawables.
            if (voiceMessage.isShowAvatar()) {
                progressBarMe.setProgressDrawable(getResources().getDrawable(R.drawable.bg_message_by_me_start));
            } else {
                progressBarMe.setProgressDrawable(getResources().getDrawable(R.drawable.bg_message_by_me_round));
            }
            textLengthMe.setText(OnClanUtil.calculateVoiceLength(voiceMessage.getLength()));

            btnControlMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the "play" state the button switches to pause and asks for playback with
                    // the URL. In any other state it resets the row locally and asks for a stop
                    // without a URL. Both requests set the by-me flag to true.
                    if (TextUtils.equals(btnControlMe.getContentDescription(), "play")) {
                        btnControlMe.setContentDescription("pause");
                        btnControlMe.setBackgroundResource(R.drawable.ic_pause_voice);
                        sendBroadcastMessage("com.ralbetec.onclan.voice.play", voiceMessage.getMessageId(),
                                voiceMessage.getUrl(), true);
                    } else {
                        stopPlaying(progressBarMe, btnControlMe, true, voiceMessage.isShowAvatar());
                        sendBroadcastMessage("com.ralbetec.onclan.voice.stop", voiceMessage.getMessageId(),
                                null, true);
                    }
                }
            });

            // Status 1 hides the fail button. Status 2 shows it with resend and delete options.
            // Any other status hides it.
            if (voiceMessage.getStatus() == 1) {
                btnFail.setVisibility(View.GONE);
            } else if (voiceMessage.getStatus() == 2) {
                btnFail.setVisibility(View.VISIBLE);
                btnFail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Option 0 posts the message under "onResendMessage" and option 1 posts it
                        // under "onDeleteMessage". Any other choice does nothing.
                        AlertDialogManager.showMessageFailOptionsDialog(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // resend
                                        EventBus.getDefault().post(voiceMessage, "onResendMessage");
                                        break;
                                    case 1:
                                        // delete
                                        EventBus.getDefault().post(voiceMessage, "onDeleteMessage");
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

            PicassoImageView avatar = (PicassoImageView) findViewByIdEfficient(R.id.avatar);
            TextView textName = (TextView) findViewByIdEfficient(R.id.text_username);
            progressBar = (ProgressBar) findViewByIdEfficient(R.id.voice_progress);
            textLength = (TextView) findViewByIdEfficient(R.id.text_length);
            btnControl = (ImageButton) findViewByIdEfficient(R.id.btn_play);
            btnControl.setContentDescription("play");
            // The play icon is reset here, along with the "play" state, so a recycled row does not
            // keep a pause icon.
            btnControl.setBackgroundResource(R.drawable.ic_play_voice);

            if (voiceMessage.isShowAvatar()) {
                textName.setVisibility(View.VISIBLE);
                avatar.setVisibility(View.VISIBLE);
                avatar.setImageNetwork(voiceMessage.getFromUserAvatar(), voiceMessage.getFromUserName(),
                        context.getResources().getDimensionPixelSize(R.dimen.indicator_height),
                        context.getResources().getDimensionPixelSize(R.dimen.indicator_height),
                        PicassoImageView.ImageShaped.CIRCLE);
                textName.setText(voiceMessage.getFromUserName());
                // An alias sender opens the alias wall and any other sender opens the user wall.
                // Both calls pass an empty final argument.
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (voiceMessage.isAlias()) {
                            OnClanObjectClick.toAliasWall(context, voiceMessage.getFromAliasId(),
                                    voiceMessage.getFromUserName(), "");
                        } else {
                            OnClanObjectClick.toUserWall(context, voiceMessage.getFromUserId(),
                                    voiceMessage.getFromUserName(), "");
                        }
                    }
                });

                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.bg_message_start));
            } else {
                textName.setVisibility(View.GONE);
                avatar.setVisibility(View.GONE);

                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.bg_message_round));
            }
            textLength.setText(OnClanUtil.calculateVoiceLength(voiceMessage.getLength()));

            // Works the same as the by-me button, except that the by-me flag is false, so replies
            // update this side's views.
            btnControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.equals(btnControl.getContentDescription(), "play")) {
                        btnControl.setContentDescription("pause");
                        btnControl.setBackgroundResource(R.drawable.ic_pause_voice);
                        sendBroadcastMessage("com.ralbetec.onclan.voice.play", voiceMessage.getMessageId(),
                                voiceMessage.getUrl(), false);
                    } else {
                        stopPlaying(progressBar, btnControl, false, voiceMessage.isShowAvatar());
                        sendBroadcastMessage("com.ralbetec.onclan.voice.stop", voiceMessage.getMessageId(),
                                null, false);
                    }
                }
            });
        }
    }

    /**
     * Wraps an action, a message id, an optional URL and the by-me flag in a VoiceItem, then posts
     * it on the bus under "VoiceService". It does not send an Android broadcast.
     */
    private void sendBroadcastMessage(String action, String arg1, String arg2, boolean arg3) {
        VoicePlayerService.VoiceItem voiceItem = new VoicePlayerService.VoiceItem();
        voiceItem.setAction(action);
        voiceItem.setArg1(arg1);
        voiceItem.setArg2(arg2);
        voiceItem.setArg3(arg3);

        EventBus.getDefault().post(voiceItem, "VoiceService");
    }

    /**
     * Puts a row back in its stopped look: progress 0, the play icon and the "play" state. The
     * background and progress drawables are chosen from byMe and isHead. For example, byMe true
     * and isHead false give bg_message_by_me_round as the background and
     * bg_message_by_me_round_selected as the progress.
     */
    private void stopPlaying(ProgressBar progressView, ImageButton imageButton,
                             boolean byMe, boolean isHead) {
        progressView.setProgress(0);
        imageButton.setBackgroundResource(R.drawable.ic_play_voice);
        imageButton.setContentDescription("play");

        if (byMe) {
            if (isHead) {
                progressView.setBackgroundResource(R.drawable.bg_message_by_me_start);
                progressView.setProgressDrawable(getResources().getDrawable(R.drawable.bg_message_by_me_start_selected));
            } else {
                progressView.setBackgroundResource(R.drawable.bg_message_by_me_round);
                progressView.setProgressDrawable(getResources().getDrawable(R.drawable.bg_message_by_me_round_selected));
            }
        } else {
            if (isHead) {
                progressView.setBackgroundResource(R.drawable.bg_message_start);
                progressView.setProgressDrawable(getResources().getDrawable(R.drawable.bg_message_start_pressed));
            } else {
                progressView.setBackgroundResource(R.drawable.bg_message_round);
                progressView.setProgressDrawable(getResources().getDrawable(R.drawable.bg_message_round_pressed));
            }
        }
    }

    /**
     * Handles four actions. Each one acts only when arg1 equals the bound message's id, and arg3
     * chooses the by-me views or the other views. arg3 must match the side this row was bound
     * with, because each side's fields are assigned only in its own branch of updateView. For
     * duration, progress and time, arg2 must hold an integer, since Integer.valueOf throws on any
     * other text.
     */
    @Subcriber (tag = "PostCommandBack")
    private void onReceiveCommand(VoicePlayerService.VoiceItem voiceItem) {
        // Stop puts the full message length back in the length text and resets the button and the
        // progress bar.
        if (voiceItem.getAction().equals("com.ralbetec.onclan.voice.stopplayback")) {
            if (voiceItem.getArg1().equals(voiceMessage.getMessageId())) {
                // stop
                if (voiceItem.isArg3()) {
                    textLengthMe.setText(OnClanUtil.calculateVoiceLength(voiceMessage.getLength()));
                    stopPlaying(progressBarMe, btnControlMe, true, voiceMessage.isShowAvatar());
                } else {
                    textLength.setText(OnClanUtil.calculateVoiceLength(voiceMessage.getLength()));
                    stopPlaying(progressBar, btnControl, false, voiceMessage.isShowAvatar());
                }
            }
        } else if (voiceItem.getAction().equals("com.ralbetec.onclan.voice.duration")) {
            if (voiceItem.getArg1().equals(voiceMessage.getMessageId())) {
                // max
                int duration = Integer.valueOf(voiceItem.getArg2());
                if (voiceItem.isArg3()) {
                    progressBarMe.setMax(duration);
                } else {
                    progressBar.setMax(duration);
                }
            }
        } else if (voiceItem.getAction().equals("com.ralbetec.onclan.voice.progress")) {
            if (voiceItem.getArg1().equals(voiceMessage.getMessageId())) {
                // progress
                int position = Integer.valueOf(voiceItem.getArg2());
                if (voiceItem.isArg3()) {
                    progressBarMe.setProgress(position);
                } else {
                    progressBar.setProgress(position);
                }
            }
        } else if (voiceItem.getAction().equals("com.ralbetec.onclan.voice.time")) {
            if (voiceItem.getArg1().equals(voiceMessage.getMessageId())) {
                // time
                int time = Integer.valueOf(voiceItem.getArg2());
                if (voiceItem.isArg3()) {
                    textLengthMe.setText(OnClanUtil.calculateVoiceLength(time));
                } else {
                    textLength.setText(OnClanUtil.calculateVoiceLength(time));
                }
            }
        }
    }

}
