/*
 * Builds the playback notification from the shared PlaybackState each time it is called. Tapping
 * it opens MainActivity with the expanded-panel action. Its three buttons send action intents to
 * PlaybackService. The middle button is picked from isPaused when building, so the notification
 * shows a state change only once it is built again. The media style ties it to the given session
 * token and keeps all three buttons in the compact view.
 */
package com.calvetix.musicplayer.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.service.PlaybackService;

/**
 * Builds the service's media notification for the current song of PlaybackState: previous,
 * play or pause, and next, each sending that action to PlaybackService.
 */
public class MediaNotificationBuilder {

    public static Notification buildNotification(Context context, MediaSessionCompat mediaSession) {
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setAction(MainActivity.ACTION_EXPANDED_PANEL);
        // The open intent is immutable, so the system sends it exactly as built here.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_IMMUTABLE);

        // setOnlyAlertOnce lets each rebuilt notification replace the shown one without alerting
        // again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PlaybackService.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setOnlyAlertOnce(true);

        // currentIndex is -1 when songs were queued before any was chosen.
        if (PlaybackState.currentIndex >= 0 && PlaybackState.currentIndex < PlaybackState.songs.size()) {
            // With the index in range, the title, artist and album art come from that song.
            // Otherwise the notification carries none of them.
            Song song = PlaybackState.songs.get(PlaybackState.currentIndex);
            builder.setContentTitle(song.getTitle())
                    .setContentText(song.getArtist())
                    .setLargeIcon(MediaUtils.getAlbumArtBitmap(context, song.getAlbumId()));
        }

        builder.addAction(android.R.drawable.ic_media_previous, context.getString(R.string.notification_previous),
                serviceIntent(context, "action_previous"));
        // Only one of play or pause is added, so previous, play-or-pause and next always sit at
        // positions 0, 1 and 2, the positions the compact view names.
        if (PlaybackState.isPaused) {
            builder.addAction(android.R.drawable.ic_media_play, context.getString(R.string.notification_play),
                    serviceIntent(context, "action_play"));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, context.getString(R.string.notification_pause),
                    serviceIntent(context, "action_pause"));
        }
        builder.addAction(android.R.drawable.ic_media_next, context.getString(R.string.notification_next),
                serviceIntent(context, "action_next"));

        // The session token links the notification to the media session, so its controls act on
        // that session.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }

    /**
     * Every service intent uses request code 0 and differs only by its action string. Intent
     * matching counts the action, so each action gets its own PendingIntent.
     */
    private static PendingIntent serviceIntent(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
