package com.bsoft.core;

import android.app.Activity;

/**
 * Stand-in for the maker's interstitial ad (com.bsoft.core, not served): showing it shows nothing.
 */
public class j0 {

    private j0() {
    }

    public static j0 a(Activity activity) {
        return new j0();
    }

    /** Sets the ad unit id. */
    public j0 a(String adUnitId) {
        return this;
    }

    /** Sets an option of the ad. */
    public j0 b(boolean option) {
        return this;
    }

    /** Loads the ad. */
    public void a() {
    }

    /** Shows the ad; the stand-in does not use the app's interval between full ads. */
    public void b(int interval) {
    }
}
