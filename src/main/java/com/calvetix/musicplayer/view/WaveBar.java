package com.calvetix.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.korima.mp3player.musicplayer.R;

/**
 * The mark of the playing row: three bars that rise and fall while playing and stand still at
 * different heights while paused.
 */
public class WaveBar extends View {

    private static final int BAR_COUNT = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean playing;

    public WaveBar(Context context) {
        super(context);
        paint.setColor(ContextCompat.getColor(context, R.color.wave_bar));
    }

    public WaveBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.wave_bar));
    }

    /**
     * invalidate redraws at once, so pausing shows the still heights and playing restarts the
     * animation loop.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size of the content area inside the padding.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Bars and gaps share the width: three bars with two gaps half a bar wide.
        float barWidth = width / (BAR_COUNT + (BAR_COUNT - 1) * 0.5f);
        // Levels come from the clock, not a frame count, so the speed does not depend on the frame
        // rate.
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < BAR_COUNT; i++) {
            // One swing takes 2π × 150 ≈ 942 ms, and neighbouring bars are 2 radians apart.
            float level;
            if (playing) {
                // Each bar swings between a fifth and the full height, out of step with the others.
                level = 0.6f + 0.4f * (float) Math.sin(time / 150.0 + i * 2.0);
            } else {
                // Still heights are 0.4, 0.7 and 1.0 of the height.
                level = 0.4f + 0.3f * i;
            }
            // Each bar starts 1.5 bar widths after the last (a bar plus a gap). A 50 px width
            // gives 12.5 px bars at 0, 18.75 and 37.5 past the left padding.
            float left = getPaddingLeft() + i * barWidth * 1.5f;
            // Bars grow up from the bottom edge of the content area.
            float bottom = getPaddingTop() + height;
            canvas.drawRect(left, bottom - height * level, left + barWidth, bottom, paint);
        }
        // While playing, each draw asks for the next frame. After setPlaying(false), one more draw
        // happens and the loop ends.
        if (playing) {
            postInvalidateOnAnimation();
        }
    }
}
