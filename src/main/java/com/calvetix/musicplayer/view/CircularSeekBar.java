package com.calvetix.musicplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round seek bar. Only its listener type is in use: the view itself draws nothing and reports
 * nothing.
 */
public class CircularSeekBar extends View {

    public CircularSeekBar(Context context) {
        super(context);
    }

    /**
     * The two-argument constructor is the one layout inflation calls.
     */
    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The same three calls as SeekBar.OnSeekBarChangeListener, for this view.
     */
    public interface SeekBarListener {
        /**
         * fromUser is true for a change made by touch and false for one set in code, as with
         * SeekBar.
         */
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }
}
