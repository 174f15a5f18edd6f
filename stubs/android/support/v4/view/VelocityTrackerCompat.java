package android.support.v4.view;

import android.view.VelocityTracker;

/**
 * Stand-in for the support library's VelocityTrackerCompat, as the sliding panel
 * (com.sothree.slidinguppanel 3.4.0) calls it: each call hands on to {@link VelocityTracker}.
 */
public final class VelocityTrackerCompat {

    private VelocityTrackerCompat() {
    }

    public static float getXVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getXVelocity(pointerId);
    }

    public static float getYVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getYVelocity(pointerId);
    }
}
