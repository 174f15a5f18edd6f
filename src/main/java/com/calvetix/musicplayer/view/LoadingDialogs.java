package com.calvetix.musicplayer.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Builds the app's waiting dialogs.
 */
public class LoadingDialogs {

    /**
     * A spinner dialog with the message that the user cannot cancel; the caller shows it.
     */
    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // Back and outside taps cannot close it; the caller must dismiss it when the work ends.
        dialog.setCancelable(false);
        return dialog;
    }
}
