package com.calvetix.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.calvetix.musicplayer.controller.PlaybackController;

/**
 * Pauses playback when the audio is about to come out of the speaker, e.g. headphones unplugged.
 */
public class NoisyAudioStreamReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // This broadcast comes before the sound switches over, so pausing here keeps it off the
        // speaker.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            PlaybackController.pause(context);
        }
    }
}
