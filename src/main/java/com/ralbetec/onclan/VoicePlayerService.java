/*
 * Plays one voice message at a time. The service takes its commands from EventBus, not from
 * intents or a binder, and reports playback back over EventBus. onStartCommand must run first
 * because it registers the subscriber; commands then arrive as VoiceItem objects on the
 * "VoiceService" tag. A play command releases any current player, then prepares and starts a new
 * MediaPlayer in a background task, and its prepared listener drives a Timer that posts duration,
 * progress and remaining seconds. Replies go out as VoiceItem objects on the "PostCommandBack"
 * tag, and every teardown path goes through stop().
 */
package com.ralbetec.onclan;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import bolts.Task;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class VoicePlayerService extends Service {
    /**
     * Incoming command actions, compared with equals against VoiceItem.getAction; any other action
     * is ignored.
     */
    public static final String PLAY_ACTION = "com.ralbetec.onclan.voice.play";
    public static final String STOP_ACTION = "com.ralbetec.onclan.voice.stop";
    public static final String DESTROY_ACTION = "com.ralbetec.onclan.voice.destroy";

    /**
     * Outgoing actions: TIME carries remaining whole seconds, DURATION the total in milliseconds
     * and PROGRESS the position in milliseconds, each as a string in arg2; STOP_PLAYBACK has a
     * null arg2.
     */
    public static final String UPDATE_TIME_ACTION = "com.ralbetec.onclan.voice.time";
    public static final String UPDATE_DURATION_ACTION = "com.ralbetec.onclan.voice.duration";
    public static final String UPDATE_PROGRESS_ACTION = "com.ralbetec.onclan.voice.progress";
    public static final String STOP_PLAYBACK_ACTION = "com.ralbetec.onclan.voice.stopplayback";

    private MediaPlayer mediaPlayer;
    /**
     * Empty once stop() has released a player; the play command uses this emptiness to decide
     * whether a stop notice is due for a previous item.
     */
    private String playingItemId = "";
    /**
     * Keeps the current item's flag so the stop notice for a replaced item carries that item's
     * value, not the new one's.
     */
    private boolean playingArg3;
    /**
     * Created lazily on prepare and nulled in stop(), since a cancelled Timer cannot schedule
     * further tasks.
     */
    private Timer runner;
    /**
     * Guards registration so repeated start calls register the subscriber only once; DESTROY and
     * onDestroy reset it.
     */
    private boolean started = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;
            Log.d("ADASDASD", "Start voice service");
            EventBus.getDefault().register(this);
        }

        // The service is not recreated after its process is killed, so the EventBus registration
        // exists only after the next start.
        return START_NOT_STICKY;
    }

    @Subcriber(tag = "VoiceService")
    private void onReceiveCommand(final VoiceItem object) {
        Log.d("CVXCVXCV", "received command: " + object.getAction());

        if (object.getAction().equals(PLAY_ACTION)) {
            // stop playing item
            if (!TextUtils.isEmpty(playingItemId)) {
                // Tells listeners the previous item has ended before its player is released, so
                // its row can reset. The flag sent is the previous item's arg3.
                sendBroadcastMessage(STOP_PLAYBACK_ACTION, playingItemId, null, playingArg3);
                // Releasing the old player before play() assigns a new one keeps a single
                // MediaPlayer alive.
                stop();
            }
            play(object);
        } else if (object.getAction().equals(STOP_ACTION)) {
            stop();
        } else if (object.getAction().equals(DESTROY_ACTION)) {
            // Resetting the flag lets a later start register the subscriber again.
            started = false;
            stop();
            EventBus.getDefault().unregister(this);
            stopSelf();
        }
    }

    private void play(final VoiceItem object) {
        // playingItemId and mediaPlayer are assigned on the calling thread, before prepare, so
        // a later command and the listeners below read the new item.
        playingItemId = object.getArg1();
        playingArg3 = object.isArg3();
        mediaPlayer = new MediaPlayer();
        // The local reference lets onPlayFailed tell whether this player is still current after a
        // newer play or stop has replaced mediaPlayer.
        final MediaPlayer player = mediaPlayer;
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Runs on a background thread.
                try {
                    // arg2 of a play command is the data source; an unusable value raises
                    // IOException or IllegalArgumentException, and both go to onPlayFailed.
                    player.setDataSource(object.getArg2());
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer m) {
                            if (runner == null) {
                                runner = new Timer();
                            }

                            // start run timer to update voice message status
                            final int duration = mediaPlayer.getDuration();
                            sendBroadcastMessage(UPDATE_DURATION_ACTION, playingItemId, String.valueOf(duration), object.isArg3());

                            // One tick per percent of playback: a 45000 ms message gives a 450 ms
                            // period, so about 100 updates.
                            final int interval = duration / 100;

                            // Clips shorter than 100 ms give an interval of 0, and Timer rejects a
                            // non-positive period, so only the duration is posted.
                            if (interval > 0)
                            runner.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    // A tick can still run after stop() has nulled mediaPlayer, so
                                    // the null check skips it.
                                    if (mediaPlayer != null) {
                                        int progress = mediaPlayer.getCurrentPosition();
                                        // Example with duration 45000 and position 9000: progress
                                        // "9000" and time "36", since (45000 - 9000) / 1000
                                        // truncates to whole seconds.
                                        if (progress <= duration) {
                                            sendBroadcastMessage(UPDATE_PROGRESS_ACTION, playingItemId, String.valueOf(progress), object.isArg3());
                                            sendBroadcastMessage(UPDATE_TIME_ACTION, playingItemId, String.valueOf((duration - progress) / 1000), object.isArg3());
                                        }
                                    }
                                }
                            }, 100, interval);
                        }
                    });

                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            sendBroadcastMessage(STOP_PLAYBACK_ACTION, playingItemId, null, object.isArg3());
                            stop();
                        }
                    });
                    player.prepare();
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    onPlayFailed(player, object);
                } catch (IllegalArgumentException ie) {
                    ie.printStackTrace();
                    onPlayFailed(player, object);
                }

                return null;
            }
        });
    }

    /**
     * Runs on the UI thread through Bolts. It acts only if the failed player is still mediaPlayer,
     * so a newer playback that has already replaced it is left running.
     */
    private void onPlayFailed(final MediaPlayer player, final VoiceItem object) {
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                if (player == mediaPlayer) {
                    sendBroadcastMessage(STOP_PLAYBACK_ACTION, playingItemId, null, object.isArg3());
                    stop();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The timer goes first so no tick reads a released player. With nothing loaded, a call does
     * nothing.
     */
    private void stop() {
        if (runner != null) {
            runner.cancel();
            runner = null;
        }

        if (mediaPlayer != null) {
            // MediaPlayer.stop is called only while playing; release follows in any state.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            playingItemId = "";
        }
    }

    @Override
    public void onDestroy() {
        // Same teardown as DESTROY_ACTION, for when the system or stopSelf ends the service.
        started = false;
        stop();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Posts on EventBus with the "PostCommandBack" tag, not as an Android broadcast: arg1 is the
     * item id, arg2 the value string or null, arg3 the echoed flag.
     */
    private void sendBroadcastMessage(String action, String arg1, String arg2, boolean arg3) {
        VoiceItem returnCommand = new VoiceItem();
        returnCommand.setAction(action);
        returnCommand.setArg1(arg1);
        returnCommand.setArg2(arg2);
        returnCommand.setArg3(arg3);

        EventBus.getDefault().post(returnCommand, "PostCommandBack");
    }

    /**
     * One message type for both directions: commands fill action, arg1 (item id), arg2 (source)
     * and arg3, and replies reuse the same fields.
     */
    public static class VoiceItem {
        private String action;
        private String arg1;
        private String arg2;
        private boolean arg3;

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getArg1() {
            return arg1;
        }

        public void setArg1(String arg1) {
            this.arg1 = arg1;
        }

        public String getArg2() {
            return arg2;
        }

        public void setArg2(String arg2) {
            this.arg2 = arg2;
        }

        public boolean isArg3() {
            return arg3;
        }

        public void setArg3(boolean arg3) {
            this.arg3 = arg3;
        }
    }
}
