/*
 * Sends playback commands to PlaybackService by starting it with an explicit intent whose action
 * names the command. Each helper returns at once and leaves the work to the service. Only the
 * shuffle command carries data: the id of the song list to shuffle, under the extra key
 * song_list_id.
 */
package com.calvetix.musicplayer.controller;

import android.content.Context;
import android.content.Intent;

import com.calvetix.musicplayer.service.PlaybackService;

public class PlaybackController {

    /**
     * The action and extra strings are written inline here, so they must match exactly what
     * PlaybackService reads.
     */
    public static void playShuffle(Context context, long songListId) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_play_shuffle");
        intent.putExtra("song_list_id", songListId);
        context.startService(intent);
    }

    /**
     * Like every helper except playShuffle, this sends an action with no extras.
     */
    public static void pause(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_pause");
        context.startService(intent);
    }

    public static void play(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_play");
        context.startService(intent);
    }

    public static void playPrevious(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_previous");
        context.startService(intent);
    }

    public static void startCountdown(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_time_countdown");
        context.startService(intent);
    }

    public static void playNext(Context context) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction("action_next");
        context.startService(intent);
    }
}
