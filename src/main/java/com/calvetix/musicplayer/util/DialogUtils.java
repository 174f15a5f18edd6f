package com.calvetix.musicplayer.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.controller.PlaybackController;

public class DialogUtils {

    /**
     * Longest sleep timer the picker offers, in minutes.
     */
    private static final int TIMER_MAX_MINUTES = 120;

    /**
     * Runs when the user confirms with OK.
     */
    public interface DialogCallback {
        void onConfirm();
    }

    /**
     * Gets the text the user typed, trimmed and never empty.
     */
    public interface InputCallback {
        void onInput(String text);
    }

    /**
     * Shows a message with an OK button; callback may be null.
     */
    public static void showMessageDialog(Context context, String title, String message, DialogCallback callback) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    // A null callback just closes the dialog.
                    if (callback != null) callback.onConfirm();
                })
                .show();
    }

    /**
     * Asks the user to confirm; callback runs only on OK.
     */
    public static void showConfirmDialog(Context context, String title, String message, DialogCallback callback) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> callback.onConfirm())
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * Asks for one line of text. An empty (or blank) entry shows emptyMessage as a toast and
     * does not reach the callback.
     */
    public static void showInputDialog(Context context, String title, String emptyMessage, InputCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        // Made with the dialog's theme, so its text shows on the dialog's background
        EditText input = new EditText(builder.getContext());
        // Single-line plain text, so Enter cannot add a line break to the name.
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        builder.setTitle(title)
                .setView(padded(context, input))
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    // Trimmed so that blank input counts as empty. The dialog closes either way,
                    // so an empty entry needs a new dialog.
                    String text = input.getText().toString().trim();
                    if (text.isEmpty()) {
                        ToastUtils.show(context, emptyMessage, Toast.LENGTH_SHORT);
                    } else {
                        callback.onInput(text);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * Picks the sleep timer in minutes, starting from the current setting. OK saves it in
     * pref_time_countdown (with pref_enable_timer and pref_start_time) and restarts the service's
     * countdown; 0 cancels it.
     */
    public static void showTimerDialog(Activity activity) {
        SharedPreferences prefs = AppUtils.getPreferences(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        // Built with the dialog's themed context, like the EditText in showInputDialog.
        NumberPicker picker = new NumberPicker(builder.getContext());
        picker.setMinValue(0);
        picker.setMaxValue(TIMER_MAX_MINUTES);
        // Starts from the saved minutes, or 0 when nothing is saved.
        picker.setValue(prefs.getInt("pref_time_countdown", 0));
        builder.setTitle(R.string.title_sleep_timer)
                .setView(padded(activity, picker))
                .setPositiveButton(R.string.dialog_btn_ok, (dialog, which) -> {
                    int minutes = picker.getValue();
                    // The timer is on only for minutes above 0. The start time is stamped only
                    // then and is cleared to 0 otherwise.
                    prefs.edit()
                            .putInt("pref_time_countdown", minutes)
                            .putBoolean("pref_enable_timer", minutes > 0)
                            .putLong("pref_start_time", minutes > 0 ? System.currentTimeMillis() : 0)
                            .apply();
                    // apply updates the in-memory preferences at once, so the countdown restarted
                    // here already sees the new values.
                    PlaybackController.startCountdown(activity);
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * Wraps a dialog's content view with a 20 dp margin.
     */
    private static View padded(Context context, View view) {
        // 20 dp in pixels. Example: density 2.0 gives 40 px.
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        FrameLayout layout = new FrameLayout(context);
        // No bottom padding: the margin sits above and beside the view only.
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(view);
        return layout;
    }
}
