package com.bsoft.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Stand-in for the maker's dialogs (com.bsoft.core, not served): the remove-ads offer and the
 * "our apps" list, as plain dialogs.
 */
public class n0 {

    /** Offers ad-free minutes for watching a rewarded ad; the watch button calls the listener. */
    public static void a(Activity activity, int minutes, View.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Remove ads")
                .setMessage("Watch a video to remove ads for " + minutes + " minutes.")
                .setPositiveButton("Watch", (dialog, which) ->
                        listener.onClick(((AlertDialog) dialog).getButton(which)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Shows the "our apps" list. */
    public static void a(FragmentManager fragmentManager) {
        new OurAppsDialog().show(fragmentManager, "our_apps");
    }

    public static class OurAppsDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireActivity())
                    .setTitle("Our apps")
                    .setMessage("No other apps yet.")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
