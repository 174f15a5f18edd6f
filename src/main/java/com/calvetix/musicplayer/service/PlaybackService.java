/*
 * Runs music playback as an Android service that owns one MediaPlayer and plays the song list kept
 * in PlaybackState's static fields, reading and changing its index, pause, reload, shuffle and
 * repeat flags. Commands arrive as intents through onStartCommand, as numbered messages through
 * the static commandHandler, and as media-session callbacks including headset presses, and all of
 * them end in play, pause, stop, skipToNext or skipToPrevious. Each change is reported to
 * MainActivity.uiHandler when that handler exists, and to the home-screen widget through
 * updateWidget. play() reloads the data source when needed, saves history and starts the 500 ms
 * progress loop, while pause and stop end that loop and lower the foreground notification. Audio
 * focus changes, a noisy-audio receiver and an optional sleep timer also pause or stop playback.
 */
package com.calvetix.musicplayer.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.util.ToastUtils;
import com.calvetix.musicplayer.util.AppLog;
import com.calvetix.musicplayer.util.MediaNotificationBuilder;
import com.calvetix.musicplayer.util.PlaybackState;
import com.calvetix.musicplayer.util.MediaUtils;
import com.calvetix.musicplayer.util.AppUtils;
import com.calvetix.musicplayer.receiver.MediaButtonIntentReceiver;
import com.calvetix.musicplayer.receiver.MusicWidgetProvider;
import com.calvetix.musicplayer.receiver.NoisyAudioStreamReceiver;

import java.util.Collections;

/**
 * Focus changes are delivered to focusListener, which is the listener handed to AudioManager; the
 * interface method onAudioFocusChange below has an empty body.
 */
public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Message codes posted to MainActivity.uiHandler; MSG_PROGRESS_UPDATE carries a long[] of
     * {position, duration} in milliseconds, and both values are zero after a load failure.
     */
    public static final int MSG_SONG_CHANGED = 11;
    public static final int MSG_PLAYBACK_PAUSED = 12;
    public static final int MSG_PLAYBACK_RESUMED = 13;
    public static final int MSG_PROGRESS_UPDATE = 14;
    public static final int MSG_PLAYBACK_STOPPED = 15;
    public static final int MSG_HISTORY_UPDATED = 16;

    public static final String CHANNEL_ID = "music_channel";
    private static final int NOTIFICATION_ID = 111;
    /**
     * Created in onCreate and set to null in onDestroy, so outside senders must check for null; it
     * handles code 7 (seek, arg1 is progress), 8 (stop the progress loop), 9 (report the current
     * position) and 10 (set looping, obj is a Boolean).
     */
    public static Handler commandHandler;
    /**
     * True from the end of onCreate until onDestroy.
     */
    public static boolean serviceRunning = false;
    /**
     * Set when the current song failed to load or reported an error; while set, play() refuses to
     * resume, code 9 reports nothing and onSongCompleted does not advance.
     */
    public static boolean playbackError;
    /**
     * These are static so the counts carry over between separate media-button callbacks within one
     * 500 ms window; the delayed runnable resets both to zero.
     */
    private static int pressCountWindow;
    private static int pressCount;
    public AudioManager audioManager;
    private MediaSessionCompat mediaSession;
    private MediaPlayer player;
    private CountDownTimer sleepTimer;
    private IBinder binder = new LocalBinder();
    /**
     * Set only when a transient loss pauses active playback, and cleared once focus returns and
     * playback restarts.
     */
    private boolean resumeAfterFocusLoss = false;

    private SharedPreferences prefs;
    private NoisyAudioStreamReceiver noisyReceiver;
    private MediaButtonIntentReceiver headsetReceiver;
    // Pauses on focus loss and resumes once a transient loss ends.
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> {
                // A permanent loss does not set resumeAfterFocusLoss, so focus regained later
                // leaves playback paused; the can-duck case pauses fully instead of lowering the
                // volume.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (player.isPlaying()) pause();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (player.isPlaying()) {
                            pause();
                            resumeAfterFocusLoss = true;
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // pause() set isPaused and did not set needsReload, so play() normally
                        // takes its resume branch here and continues from the same position.
                        if (resumeAfterFocusLoss && !player.isPlaying()) {
                            play();
                            resumeAfterFocusLoss = false;
                        }
                        break;
                }
            };
    // Sends the playback position to the UI every 500 ms while playing.
    private Handler progressHandler = new Handler();
    /**
     * Reschedules itself only while the player is playing, so the loop also ends on its own at the
     * first tick after playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player.isPlaying()) {
                long[] data = {player.getCurrentPosition(), player.getDuration()};
                if (MainActivity.uiHandler != null)
                    MainActivity.uiHandler.sendMessage(MainActivity.uiHandler.obtainMessage(MSG_PROGRESS_UPDATE, data));
                progressHandler.postDelayed(this, 500);
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate() {
        super.onCreate();

        // Kept as a public field because requestAudioFocus and onDestroy both use it.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Before Lollipop, media buttons reach the app through this registered receiver; on later
        // versions the media session built below handles them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));

        // Makes the first play() load the current song from scratch instead of resuming whatever
        // initPlayer prepared.
        PlaybackState.needsReload = true;

        playbackError = false;

        // No CountDownTimer survives from an earlier service instance, so the stored sleep-timer
        // settings are cleared to match.
        SharedPreferences.Editor editor = AppUtils.getPreferences(this).edit();
        editor.putBoolean("pref_enable_timer", false);
        editor.putLong("pref_start_time", 0);
        editor.putInt("pref_time_countdown", 0);
        editor.apply();

        prefs = AppUtils.getPreferences(this);

        // The session must exist before any notification is built, because
        // MediaNotificationBuilder takes it in pause, play and stop.
        initMediaSession();

        initPlayer();

        // A Handler built without a Looper uses the current thread's Looper; onCreate runs on the
        // main thread, so every command runs there too, serialized with the player callbacks.
        commandHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    // progressToPosition maps arg1 onto the current duration; the position is then
                    // read back from the player so the UI shows where the seek actually landed.
                    case 7:
                        // Seek, then report the new position to the UI
                        player.seekTo(AppUtils.progressToPosition(msg.arg1, player.getDuration()));
                        // A later play() then resumes at the new position instead of reloading.
                        PlaybackState.needsReload = false;
                        // When paused, the single report below is the only update the UI gets; the
                        // loop starts again only while playing.
                        if (!PlaybackState.isPaused) {
                            startProgressUpdates();
                        }
                        long[] data = {player.getCurrentPosition(), player.getDuration()};
                        if (MainActivity.uiHandler != null)
                            MainActivity.uiHandler.sendMessage(MainActivity.uiHandler.obtainMessage(MSG_PROGRESS_UPDATE, data));
                        break;
                    // Stops the progress loop without touching the player or PlaybackState.
                    case 8:
                        progressHandler.removeCallbacks(progressRunnable);
                        break;
                    // Nothing is sent when either value is zero, so an errored song (values stay
                    // zero) and a song sitting at position 0 both produce no update.
                    case 9:
                        if (player != null) {
                            long[] timeDuration = new long[2];
                            if (!playbackError) {
                                timeDuration[0] = player.getCurrentPosition();
                                timeDuration[1] = player.getDuration();
                            }
                            if (timeDuration[0] != 0 && timeDuration[1] != 0)
                                if (MainActivity.uiHandler != null)
                                    MainActivity.uiHandler.sendMessage(MainActivity.uiHandler.obtainMessage(MSG_PROGRESS_UPDATE, timeDuration));
                        }
                        break;
                    // obj must be a Boolean; any other type fails the cast and null fails
                    // unboxing.
                    case 10:
                        player.setLooping((boolean) msg.obj);
                        break;
                }
            }
        };

        serviceRunning = true;

        // Registered here and unregistered in onDestroy; the receiver reacts to the audio route
        // becoming noisy.
        noisyReceiver = new NoisyAudioStreamReceiver();
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, intentFilter);

        // The null check stops a second registration of the same receiver; the high priority lets
        // it see media-button broadcasts before lower-priority receivers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && headsetReceiver == null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
            headsetReceiver = new MediaButtonIntentReceiver();
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            registerReceiver(headsetReceiver, filter);
        }

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // On Android O and later the channel has to exist before the first startForeground call
        // uses CHANNEL_ID.
        createNotificationChannel();
    }

    /**
     * Prepares the current song synchronously without starting it, so the UI can show its duration
     * right away; with an empty list or an index out of range the player is left idle with no data
     * source.
     */
    private void initPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Every natural end of a song is routed through onSongCompleted.
        player.setOnCompletionListener(mp -> onSongCompleted());
        if (!PlaybackState.songs.isEmpty() && PlaybackState.currentIndex >= 0 && PlaybackState.currentIndex < PlaybackState.songs.size()) {
            try {
                player.setDataSource(PlaybackState.songs.get(PlaybackState.currentIndex).getPath());
                player.prepare();
                playbackError = false;
                // Just after prepare the position is normally 0, so the UI gets the start position
                // with the full duration.
                long[] timeDuration = {player.getCurrentPosition(), player.getDuration()};
                if (MainActivity.uiHandler != null)
                    MainActivity.uiHandler.sendMessage(MainActivity.uiHandler.obtainMessage(MSG_PROGRESS_UPDATE, timeDuration));
            } catch (Exception e) {
                e.printStackTrace();
                playbackError = true;
                // A zero-filled array tells the UI that there is nothing to show for this song.
                long[] timeDuration = new long[2];
                if (MainActivity.uiHandler != null)
                    MainActivity.uiHandler.sendMessage(MainActivity.uiHandler.obtainMessage(MSG_PROGRESS_UPDATE, timeDuration));
            }
        }
    }

    /**
     * Low importance keeps the playback notification silent, and vibration is disabled as well;
     * earlier versions need no channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    /**
     * Moves to the next song and plays it. A single-song list returns at once with no change,
     * shuffle takes the next entry from the shuffle order, and an empty list first tries to
     * restore the last playlist and then runs again. Example: with 5 songs at index 4, repeat-all
     * sets the index to 0 and plays it; without repeat-all nothing changes.
     */
    private void skipToNext() {
        int songSize = PlaybackState.songs.size();
        if (songSize == 1) return;
        // Clearing isPaused first makes play() take its reload branch for the new index instead of
        // resuming the old song.
        PlaybackState.isPaused = false;
        if (songSize > 0) {
            if (PlaybackState.isShuffle) {
                playRandom();
            } else {
                if (PlaybackState.currentIndex < songSize - 1) {
                    PlaybackState.currentIndex++;
                } else if (PlaybackState.isRepeatAll) {
                    PlaybackState.currentIndex = 0;
                } else {
                    // At the end of the list without repeat-all, nothing wraps: a playing song
                    // plays on and a paused one stays paused.
                    PlaybackState.isPaused = !player.isPlaying();
                    return;
                }
                play();
            }
        } else if (MediaUtils.restoreLastPlaylist(this)) {
            skipToNext();
        } else {
            updateWidget();
        }
    }

    /**
     * Decides what follows a natural song end. needsReload is set first, so any later play(), even
     * after an early return here, reloads the song instead of resuming a finished player. The
     * checks run in order: error, last song with no repeat or shuffle, paused, repeat-one,
     * shuffle, single song with repeat-all, and finally the normal next song. Example: 3 songs at
     * index 2 with no repeat and no shuffle leads to stop().
     */
    private void onSongCompleted() {
        PlaybackState.needsReload = true;

        // After a load or play error, the error listener's false return also ends up here;
        // returning stops the error from starting a chain of skips.
        if (playbackError) return;

        boolean isLastSong = !PlaybackState.isRepeatAll && !PlaybackState.isShuffle && PlaybackState.currentIndex == PlaybackState.songs.size() - 1;
        if (isLastSong) {
            stop();
            return;
        }
        if (PlaybackState.isPaused) return;
        if (PlaybackState.isRepeatOne) {
            play();
        } else if (PlaybackState.isShuffle) {
            // Without repeat-all, shuffle plays each song left in shuffleOrder once and stops when
            // the order runs out; with repeat-all, playRandom refills the order.
            if (!PlaybackState.isRepeatAll) {
                if (!PlaybackState.shuffleOrder.isEmpty()) {
                    PlaybackState.currentIndex = PlaybackState.shuffleOrder.remove(0);
                    play();
                } else {
                    stop();
                }
            } else {
                playRandom();
            }
        } else if (PlaybackState.isRepeatAll && PlaybackState.songs.size() == 1) {
            play();
        } else {
            skipToNext();
        }
    }

    /**
     * Takes the next index from shuffleOrder and refills it with 0..n-1 in random order when it is
     * empty. Example: 3 songs with order [2, 0, 1] play index 2 and leave [0, 1]. Each song plays
     * once per round, but a freshly refilled order may begin with the song that just played. A
     * one-song list always plays index 0.
     */
    private void playRandom() {
        int songSize = PlaybackState.songs.size();
        if (songSize > 0) {
            if (songSize > 1) {
                if (PlaybackState.shuffleOrder.isEmpty()) {
                    for (int i = 0; i < songSize; i++) PlaybackState.shuffleOrder.add(i);
                    Collections.shuffle(PlaybackState.shuffleOrder);
                }
                PlaybackState.currentIndex = PlaybackState.shuffleOrder.remove(0);
            } else {
                PlaybackState.currentIndex = 0;
            }
            PlaybackState.isPaused = false;
            play();
        }
    }

    /**
     * Mirrors skipToNext. In shuffle mode it draws another song from the shuffle order rather than
     * going back to the one played before. Example: at index 0 with repeat-all on, a list of 4
     * goes to index 3.
     */
    private void skipToPrevious() {
        int songSize = PlaybackState.songs.size();
        if (songSize == 1) return;
        PlaybackState.isPaused = false;
        if (songSize > 0) {
            if (PlaybackState.isShuffle) {
                playRandom();
            } else {
                if (PlaybackState.currentIndex > 0) {
                    PlaybackState.currentIndex--;
                } else if (PlaybackState.isRepeatAll) {
                    PlaybackState.currentIndex = songSize - 1;
                } else {
                    // At the first song without repeat-all, nothing wraps to the last song: a
                    // playing song plays on and a paused one stays paused.
                    PlaybackState.isPaused = !player.isPlaying();
                    return;
                }
                play();
            }
        } else if (MediaUtils.restoreLastPlaylist(this)) {
            skipToPrevious();
        } else {
            updateWidget();
        }
    }

    /**
     * AUDIOFOCUS_GAIN asks for lasting focus; on O and later a delayed grant is accepted and
     * reported later through focusListener.
     */
    private void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attr)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(focusListener).build();
            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * History is a comma-terminated list of song ids, newest first, and the current id is moved to
     * the front. Example: with old history "7,3,9," and song 3 playing, the padded ",7,3,9,"
     * becomes ",7,9,", then "7,9,", and the result is "3,7,9,"; a new song 5 instead gives
     * "5,7,3,9,". Along with the history, it saves the list id, song id, index and type.
     */
    private void saveHistory() {
        int maxSize = 50;
        // play() has just loaded this index, so it is within range here.
        String songId = PlaybackState.songs.get(PlaybackState.currentIndex).getId() + ",";
        String trimmed = "";
        String oldHistory = prefs.getString("pref_list_history", "");
        if (!"".equals(oldHistory)) {
            // Match whole ids only, so that e.g. "12," does not hit inside "112,"
            String padded = "," + oldHistory;
            songId += padded.contains("," + songId) ? padded.replace("," + songId, ",").substring(1) : oldHistory;
        }
        // split drops the trailing empty entry, so the length equals the number of ids; for
        // example, a limit of 3 cuts "5,7,3,9," down to "5,7,3,".
        String[] tempList = songId.split(",");
        // The user-set limit defaults to 50 when no preference is stored.
        int maxSongNum = prefs.getInt("pref_num_of_song_history", maxSize);
        if (tempList.length > maxSongNum) {
            for (int i = 0; i < maxSongNum; i++) trimmed += tempList[i] + ",";
            songId = trimmed;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_list_history", songId);
        editor.putLong("song_list_id", PlaybackState.songListId);
        editor.putLong("song_id", PlaybackState.currentSongId);
        editor.putInt("song_pos", PlaybackState.currentIndex);
        editor.putInt("song_type", PlaybackState.songType);
        editor.apply();
        if (MainActivity.uiHandler != null)
            MainActivity.uiHandler.sendEmptyMessage(MSG_HISTORY_UPDATED);
    }

    /**
     * The session's transport callbacks call the same methods as the intent actions, so
     * notification, lock-screen and Bluetooth controls all share one code path.
     */
    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(this, "MediaNotification");

        mediaSession.setActive(true);

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onPlay() {
                play();
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                if (event == null) return false;
                int action = event.getAction();
                // The delayed runnable goes onto this Handler, which uses the Looper of the thread
                // delivering the callback.
                Handler handler = new Handler();
                // Headset button: one press toggles play/pause, two or more within 500 ms skip to the next song
                if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK && action == KeyEvent.ACTION_DOWN) {
                    // Only ACTION_DOWN counts, so each press counts once. The first press in a
                    // window schedules the decision 500 ms later, and later presses only raise
                    // pressCount. Example: two presses 200 ms apart leave pressCount at 2 when the
                    // runnable fires, so the player skips to the next song.
                    pressCountWindow++;
                    pressCount++;
                    Runnable r = () -> {
                        if (pressCount == 1) {
                            if (PlaybackState.isPaused) {
                                play();
                            } else {
                                pause();
                            }
                        }
                        if (pressCount >= 2) skipToNext();
                        pressCountWindow = 0;
                        pressCount = 0;
                    };
                    if (pressCountWindow == 1) {
                        AppLog.debugTagged("MediaSessionCompat", "getKeyCode: " + event.getKeyCode());
                        handler.postDelayed(r, 500);
                    }
                }
                return false;
            }

            @Override
            public void onSkipToNext() {
                skipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                skipToPrevious();
            }

            @Override
            public void onStop() {
                stop();
            }
        });
        // These flags ask the session to receive media-button and transport-control events.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    /**
     * notifySongChanged, notifyPaused and notifyResumed each send one message to the UI if it is
     * listening and always refresh the widget, so the widget stays current even with no activity
     * open.
     */
    private void notifySongChanged() {
        if (MainActivity.uiHandler != null) MainActivity.uiHandler.sendEmptyMessage(MSG_SONG_CHANGED);
        updateWidget();
    }

    private void notifyPaused() {
        if (MainActivity.uiHandler != null) MainActivity.uiHandler.sendEmptyMessage(MSG_PLAYBACK_PAUSED);
        updateWidget();
    }

    /**
     * Posting with no delay sends the first report at once; later reports follow every 500 ms from
     * the runnable.
     */
    private void startProgressUpdates() {
        progressHandler.post(progressRunnable);
    }

    private void notifyResumed() {
        if (MainActivity.uiHandler != null) MainActivity.uiHandler.sendEmptyMessage(MSG_PLAYBACK_RESUMED);
        updateWidget();
    }

    /**
     * Builds one RemoteViews from MusicWidgetProvider and applies it to every widget instance of
     * that provider.
     */
    private void updateWidget() {
        ComponentName widgetProvider = new ComponentName(this, MusicWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        int[] ids = manager.getAppWidgetIds(widgetProvider);
        Intent intent = new Intent(this, MusicWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        manager.updateAppWidget(widgetProvider, MusicWidgetProvider.getRemoteViews(this));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    /**
     * The progress loop and sleep timer are cancelled before the player is released. The
     * audio-effect session is closed while the player still exists, because getAudioSessionId
     * returns 0 once player is null.
     */
    @Override
    public void onDestroy() {
        playbackError = false;
        PlaybackState.isPaused = true;
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later focus is abandoned through a request built with the same
                // focusListener that was used when asking for it.
                audioManager.abandonAudioFocusRequest(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(focusListener).build());
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        }
        if (noisyReceiver != null) unregisterReceiver(noisyReceiver);
        // Unregisters only on the versions where onCreate registered headsetReceiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (headsetReceiver != null) unregisterReceiver(headsetReceiver);
        }
        // Neither the progress loop nor the sleep timer may reach the player once it is released
        progressHandler.removeCallbacks(progressRunnable);
        if (sleepTimer != null) sleepTimer.cancel();
        if (player != null) {
            Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            sendBroadcast(intent);
            player.release();
            player = null;
        }
        // Clearing commandHandler stops outside code from sending commands to a released player.
        commandHandler = null;
        serviceRunning = false;
        AppLog.debug("service onDestroy");
        updateWidget();
        if (mediaSession != null) mediaSession.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleAction(intent);
        // The system does not recreate the service after killing it; it starts again only when a
        // new start command arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Pauses playback and sets isPaused even if the player was not playing. With an empty list it
     * only refreshes the widget. startForeground refreshes the notification, and on Lollipop and
     * later stopForeground(false) then drops foreground status while leaving the notification
     * showing.
     */
    public void pause() {
        if (!PlaybackState.songs.isEmpty()) {
            if (player.isPlaying()) {
                player.pause();
                PlaybackState.isPaused = true;
                progressHandler.removeCallbacks(progressRunnable);
            }

            PlaybackState.isPaused = true;

            notifyPaused();
        } else {
            updateWidget();
            return;
        }

        startForeground(NOTIFICATION_ID, MediaNotificationBuilder.buildNotification(this, mediaSession));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) stopForeground(false);
        PlaybackState.isActive = false;
    }

    /**
     * Plays the current song. It reloads when the song is new (isPaused false) or needsReload is
     * set, resumes the prepared player otherwise, and restores the last playlist when the list is
     * empty. Success ends with the foreground notification and isActive set to true.
     */
    public void play() {
        if (!PlaybackState.songs.isEmpty()) {
            // A full reload happens for a new song, or when needsReload is set. That covers
            // startup and completion. Otherwise a paused player simply resumes where it
            // was.
            if (!PlaybackState.isPaused || PlaybackState.needsReload) {
                // An index past the end, for example after the list got shorter, falls back to the
                // first song.
                if (PlaybackState.currentIndex >= PlaybackState.songs.size())
                    PlaybackState.currentIndex = 0;

                final Song song = PlaybackState.songs.get(PlaybackState.currentIndex);
                try {
                    playbackError = false;

                    String dataPath = song.getPath();
                    // A playing player is stopped before reset so the progress loop is cancelled
                    // along with it.
                    if (player.isPlaying()) {
                        player.stop();
                        PlaybackState.isPaused = true;
                        progressHandler.removeCallbacks(progressRunnable);
                    }

                    player.reset();
                    player.setDataSource(dataPath);
                    player.prepare();
                    // The listener is attached again on each reload. The playbackError guard means
                    // only the first error of a load is handled, and returning false makes
                    // MediaPlayer also call the completion listener, where onSongCompleted returns
                    // early because the error flag is set.
                    player.setOnErrorListener((mp, what, extra) -> {
                        if (!playbackError) {
                            playbackError = true;
                            ToastUtils.show(this, R.string.cannot_play_song, Toast.LENGTH_SHORT);
                            player.stop();
                            player.reset();
                            progressHandler.removeCallbacks(progressRunnable);
                            PlaybackState.isPaused = true;
                            notifySongChanged();
                            startForeground(NOTIFICATION_ID, MediaNotificationBuilder.buildNotification(this, mediaSession));
                            long[] timeDuration = new long[2];
                            if (MainActivity.uiHandler != null)
                                MainActivity.uiHandler.sendMessage(MainActivity.uiHandler.obtainMessage(MSG_PROGRESS_UPDATE, timeDuration));
                        }
                        return false;
                    });

                    // Focus is requested before start so other apps' audio can pause or duck
                    // first.
                    requestAudioFocus();
                    player.start();
                    playbackError = false;
                    if (PlaybackState.isRepeatOne) player.setLooping(true);
                    PlaybackState.isPaused = false;
                    PlaybackState.needsReload = false;
                    PlaybackState.currentSongId = song.getId();
                    notifySongChanged();

                    // History is saved only after the song actually started; a failed load skips
                    // this step.
                    saveHistory();

                    startProgressUpdates();

                } catch (Exception e) {
                    // The failed song still becomes the current one, so the UI and notification
                    // show which song could not play.
                    PlaybackState.currentSongId = song.getId();

                    ToastUtils.show(this, R.string.cannot_play_song, Toast.LENGTH_SHORT);
                    playbackError = true;
                    progressHandler.removeCallbacks(progressRunnable);
                    PlaybackState.isPaused = true;
                    notifySongChanged();
                    startForeground(NOTIFICATION_ID, MediaNotificationBuilder.buildNotification(this, mediaSession));
                    long[] timeDuration = new long[2];
                    if (MainActivity.uiHandler != null)
                        MainActivity.uiHandler.sendMessage(MainActivity.uiHandler.obtainMessage(MSG_PROGRESS_UPDATE, timeDuration));
                    PlaybackState.isActive = false;
                    return;
                }
            } else {
                // A paused song that failed to load cannot be resumed; the user has to pick a song
                // or skip, either of which goes through the reload branch.
                if (playbackError) {
                    ToastUtils.show(this, R.string.cannot_play_song, Toast.LENGTH_LONG);
                    return;
                }
                requestAudioFocus();
                player.start();
                PlaybackState.isPaused = false;

                notifyResumed();

                startProgressUpdates();
            }
        } else {
            // A successful restore runs play() again with the restored list; otherwise only the
            // widget is refreshed.
            if (MediaUtils.restoreLastPlaylist(this)) play();
            else updateWidget();
            return;
        }

        startForeground(NOTIFICATION_ID, MediaNotificationBuilder.buildNotification(this, mediaSession));
        PlaybackState.isActive = true;
    }

    /**
     * Pauses rather than stopping the MediaPlayer, so the song stays prepared at its position.
     * stopForeground(true) then removes the notification that startForeground just refreshed. An
     * empty list does nothing, not even a widget update.
     */
    public void stop() {
        if (PlaybackState.songs.isEmpty()) return;
        if (player.isPlaying()) player.pause();
        PlaybackState.isPaused = true;
        progressHandler.removeCallbacks(progressRunnable);
        notifyPaused();
        startForeground(NOTIFICATION_ID, MediaNotificationBuilder.buildNotification(this, mediaSession));
        stopForeground(true);
        PlaybackState.isActive = false;
    }

    /**
     * Rebuilds the notification from the current state and puts the service in the foreground
     * again.
     */
    public void refreshForeground() {
        startForeground(NOTIFICATION_ID,
                MediaNotificationBuilder.buildNotification(this, mediaSession));
    }


    /**
     * Returns null after onDestroy.
     */
    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Runs the intent action named in a start command; a null intent, a missing action or an
     * unknown action does nothing.
     */
    private void handleAction(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        switch (action) {
            // Prepares the current song without starting it, reusing the player or creating one if
            // needed. The UI gets {0, duration} only when the duration is nonzero, and {0, 0} on
            // failure.
            case "action_init_player":
                if (player == null) {
                    player = new MediaPlayer();
                }
                if (!PlaybackState.songs.isEmpty() && PlaybackState.currentIndex >= 0 && PlaybackState.currentIndex < PlaybackState.songs.size()) {
                    try {
                        player.reset();
                        player.setDataSource(PlaybackState.songs.get(PlaybackState.currentIndex).getPath());
                        player.prepare();
                        playbackError = false;
                        long[] timeDuration = {0, player.getDuration()};
                        if (timeDuration[1] != 0)
                            if (MainActivity.uiHandler != null)
                                MainActivity.uiHandler.sendMessage(MainActivity.uiHandler.obtainMessage(MSG_PROGRESS_UPDATE, timeDuration));
                    } catch (Exception e) {
                        e.printStackTrace();
                        playbackError = true;
                        long[] timeDuration = new long[2];
                        if (MainActivity.uiHandler != null)
                            MainActivity.uiHandler.sendMessage(MainActivity.uiHandler.obtainMessage(MSG_PROGRESS_UPDATE, timeDuration));
                    }
                }
                break;
            // The shuffle order is rebuilt before play, so a shuffle round starts fresh from this
            // song.
            case "action_play":
                PlaybackState.rebuildShuffleOrder();
                play();
                break;
            case "action_pause":
                pause();
                break;
            case "action_previous":
                skipToPrevious();
                break;
            case "action_next":
                skipToNext();
                break;
            case "action_stop":
                stop();
                break;
            case "action_play_shuffle":
                // The list id comes from the intent extra and defaults to 0 when that extra is
                // missing.
                PlaybackState.songListId = intent.getLongExtra("song_list_id", 0);
                playRandom();
                break;
            case "action_play_shuffle_widget":
                // The toggle reads the stored preference rather than the in-memory flag, and
                // writes the new value back so both stay the same.
                PlaybackState.isShuffle = !prefs.getBoolean("pref_shuffle", false);
                prefs.edit().putBoolean("pref_shuffle", PlaybackState.isShuffle).apply();
                PlaybackState.rebuildShuffleOrder();
                updateWidget();
                break;
            case "action_play_repeat_widget": {
                // Cycles: no repeat -> repeat all -> repeat one -> no repeat
                if (!PlaybackState.isRepeatAll) {
                    PlaybackState.isRepeatAll = true;
                } else {
                    if (PlaybackState.isRepeatOne) {
                        PlaybackState.isRepeatAll = false;
                        PlaybackState.isRepeatOne = false;
                    } else {
                        PlaybackState.isRepeatOne = true;
                    }
                }
                // Both flags are written on every step, so the stored pair always matches memory.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pref_repeat_one", PlaybackState.isRepeatOne);
                editor.putBoolean("pref_repeat_all", PlaybackState.isRepeatAll);
                editor.apply();
                // The playing song loops only while repeat-one is on, as play() sets it
                player.setLooping(PlaybackState.isRepeatOne);
                updateWidget();
                break;
            }
            case "action_time_countdown": {
                // The preference holds minutes; for example, 15 becomes 900 seconds, and 0 cancels
                // any running timer.
                int timer = AppUtils.getPreferences(this).getInt("pref_time_countdown", 0) * 60;
                startSleepTimer(timer);
                break;
            }
        }
    }


    /**
     * Runs one sleep timer at a time and cancels any earlier one first. When the timer finishes,
     * it clears the stored timer settings and calls stop(), which pauses playback and removes the
     * notification.
     */
    private void startSleepTimer(int seconds) {
        // Zero cancels a running timer
        if (seconds == 0) {
            if (sleepTimer != null) {
                sleepTimer.cancel();
                sleepTimer = null;
            }
            return;
        }
        if (sleepTimer != null) sleepTimer.cancel();
        // Ticks once a second but does nothing on each tick; only onFinish matters.
        sleepTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                SharedPreferences.Editor editor = AppUtils.getPreferences(getApplicationContext()).edit();
                editor.putInt("pref_time_countdown", 0);
                editor.putLong("pref_start_time", 0);
                editor.putBoolean("pref_enable_timer", false);
                editor.apply();
                stop();
            }
        }.start();
    }

    /**
     * Returns 0 when there is no player, which lets onDestroy call it safely before release.
     */
    public int getAudioSessionId() {
        if (player == null) return 0;
        return player.getAudioSessionId();
    }

    /**
     * Returned by onBind, so a client in the same process can call getService and then use the
     * public methods such as play, pause and getPlayer directly.
     */
    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }
}
