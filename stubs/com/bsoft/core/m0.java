package com.bsoft.core;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Stand-in for the maker's exit dialog with a native ad (com.bsoft.core, not served): asks whether
 * to exit, and on yes runs the app's exit callback.
 */
public class m0 {

    private final Activity activity;
    private final Runnable onExit;

    private m0(Activity activity, Runnable onExit) {
        this.activity = activity;
        this.onExit = onExit;
    }

    /** Shows the exit dialog with the placeholder ad; true when shown. */
    public boolean b() {
        show(true);
        return true;
    }

    /** Shows the exit dialog without an ad, for ad-free time; true when shown. */
    public boolean c() {
        show(false);
        return true;
    }

    private void show(boolean withAd) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage("Do you want to exit?")
                .setPositiveButton("Exit", (dialog, which) -> onExit.run())
                .setNegativeButton("Cancel", null);
        if (withAd) {
            builder.setView(AdBox.create(activity));
        }
        builder.show();
    }

    public static class b_2 {

        private final Activity activity;
        private final Runnable onExit;

        public b_2(Activity activity, String adUnitId, Runnable onExit) {
            this.activity = activity;
            this.onExit = onExit;
        }

        /** Sets an option of the dialog. */
        public b_2 b(boolean option) {
            return this;
        }

        /** Sets an option of the dialog. */
        public b_2 a(boolean option) {
            return this;
        }

        public m0 a() {
            return new m0(activity, onExit);
        }
    }
}
