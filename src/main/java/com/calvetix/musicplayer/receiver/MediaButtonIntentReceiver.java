package com.calvetix.musicplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.calvetix.musicplayer.service.PlaybackService;
import com.calvetix.musicplayer.util.PlaybackState;

/**
 * Hands a media button press on to PlaybackService as the matching action. The headset button and
 * the play/pause key toggle by PlaybackState.isPaused; counting repeated headset presses is left
 * to the service's media session.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver is only for media buttons. Any other action is ignored.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the press is handled, so one press sends one action.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;
        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Sends the opposite of the current state: a paused player gets play, a playing
                // one gets pause.
                action = PlaybackState.isPaused ? "action_play" : "action_pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = "action_play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "action_pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "action_next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "action_previous";
                break;
            default:
                // Other keys, such as stop, send nothing.
                return;
        }
        Intent serviceIntent = new Intent(context, PlaybackService.class);
        serviceIntent.setAction(action);
        // These action strings must match the ones PlaybackService handles.
        context.startService(serviceIntent);
    }
}
