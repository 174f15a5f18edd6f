package com.bsoft.core;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Stand-in for the maker's banner ad (com.bsoft.core, not served): puts the placeholder ad box
 * into the given container.
 */
public class g0 {

    private final Activity activity;
    private final FrameLayout container;

    private g0(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
    }

    public static g0 a(Activity activity, FrameLayout container) {
        return new g0(activity, container);
    }

    /** Sets the ad unit id. */
    public g0 a(String adUnitId) {
        return this;
    }

    /** Loads the banner into the container. */
    public void a() {
        container.removeAllViews();
        container.addView(AdBox.create(activity));
    }
}
