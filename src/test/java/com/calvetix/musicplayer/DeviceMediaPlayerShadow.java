package com.calvetix.musicplayer;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's MediaPlayer as a device's: a player that holds no song yet answers getDuration
 * with 0 (a device logs the wrong state), where Robolectric's own shadow throws.
 */
@Implements(MediaPlayer.class)
public class DeviceMediaPlayerShadow extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected int getDuration() {
        // No media info means no data source yet, so the answer is 0 as on a device; with one,
        // Robolectric's own duration applies.
        return getMediaInfo() == null ? 0 : super.getDuration();
    }
}
