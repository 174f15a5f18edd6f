/*
 * Draws the home-screen widget from the static fields of PlaybackState and gives each button a
 * PendingIntent that starts PlaybackService with an action string. onUpdate rebuilds every
 * requested widget through the public getRemoteViews. The views show state only as of that build,
 * so the widget must be rebuilt after playback changes.
 */
package com.calvetix.musicplayer.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.service.PlaybackService;
import com.calvetix.musicplayer.util.PlaybackState;

/**
 * The home-screen widget: the current song, the play state, shuffle and repeat, and buttons that
 * send PlaybackService its actions.
 */
public class MusicWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, getRemoteViews(context));
        }
    }

    /**
     * Builds the widget from PlaybackState as it is now. With no current song the layout's own
     * texts stay.
     */
    public static RemoteViews getRemoteViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_music);
        // The bounds check covers an index of -1 and an empty or shorter list. For example, index
        // 3 with two songs leaves the layout's texts as they are.
        if (PlaybackState.currentIndex >= 0 && PlaybackState.currentIndex < PlaybackState.songs.size()) {
            Song song = PlaybackState.songs.get(PlaybackState.currentIndex);
            views.setTextViewText(R.id.widget_song_title, song.getTitle());
            views.setTextViewText(R.id.widget_song_artist, song.getArtist());
        }

        // Paused shows the play icon, which matches the action_play that the same button sends
        // below.
        views.setImageViewResource(R.id.widget_play_pause,
                PlaybackState.isPaused ? R.drawable.ic_play : R.drawable.ic_pause);
        views.setImageViewResource(R.id.widget_shuffle,
                PlaybackState.isShuffle ? R.drawable.ic_shuffle : R.drawable.ic_no_shuffle);
        // Both flags true means repeat one; repeatAll on its own means repeat all.
        int repeatIcon;
        // With isRepeatOne true but isRepeatAll false, neither of the first two tests holds, so
        // ic_non_repeat is shown.
        if (PlaybackState.isRepeatOne && PlaybackState.isRepeatAll) {
            repeatIcon = R.drawable.ic_repeat_one;
        } else if (PlaybackState.isRepeatAll) {
            repeatIcon = R.drawable.ic_repeat_all;
        } else {
            repeatIcon = R.drawable.ic_non_repeat;
        }
        views.setImageViewResource(R.id.widget_repeat, repeatIcon);

        views.setOnClickPendingIntent(R.id.widget_shuffle, serviceAction(context, "action_play_shuffle_widget"));
        views.setOnClickPendingIntent(R.id.widget_repeat, serviceAction(context, "action_play_repeat_widget"));
        views.setOnClickPendingIntent(R.id.widget_previous, serviceAction(context, "action_previous"));
        // The action is fixed when the views are built. After a play or pause, the button keeps
        // sending the old action until getRemoteViews runs again.
        views.setOnClickPendingIntent(R.id.widget_play_pause,
                serviceAction(context, PlaybackState.isPaused ? "action_play" : "action_pause"));
        views.setOnClickPendingIntent(R.id.widget_next, serviceAction(context, "action_next"));
        return views;
    }

    /**
     * Every button uses request code 0. Their PendingIntents still stay apart because the intents
     * differ in action. FLAG_IMMUTABLE stops the widget host from filling in the intent.
     */
    private static PendingIntent serviceAction(Context context, String action) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
