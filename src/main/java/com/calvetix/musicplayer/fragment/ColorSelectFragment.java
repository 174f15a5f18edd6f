/*
 * Lets the user set the app background, either from a grid of preset colors or from a custom color
 * chosen on a wheel dialog. Both paths write the same three preferences, ask the hosting
 * MainActivity to apply the background, then pop this fragment off the back stack. A preset stores
 * its grid position and an empty code, while a custom choice stores position -1 and a hex code, so
 * the saved pair records which path was taken.
 */
package com.calvetix.musicplayer.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.adapter.ColorAdapter;
import com.calvetix.musicplayer.util.AnalyticsHelper;
import com.calvetix.musicplayer.util.AppLog;
import com.calvetix.musicplayer.util.AppUtils;

public class ColorSelectFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_color, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.rv_color);
        // Four preset cells per row.
        recyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), 4));
        recyclerView.setAdapter(new ColorAdapter(requireActivity(), position -> {
            // The position is the adapter index of the tapped preset. apply() updates the
            // in-memory preferences at once and only defers the disk write, so applyBackground
            // already sees the new values.
            SharedPreferences.Editor editor = AppUtils.getPreferences(requireActivity()).edit();
            editor.putBoolean("pref_use_wallpaper", true);
            editor.putInt("pref_color_position", position);
            // Clears any earlier custom code so it cannot stay stored beside a preset position.
            editor.putString("pref_color_code", "");
            editor.apply();
            AnalyticsHelper.logEventWithImagePos("on_clicked_background_color", position);
            ((MainActivity) requireActivity()).applyBackground();
            requireActivity().getSupportFragmentManager().popBackStack();
        }));

        // Opens the color wheel dialog. Only the positive button stores a choice; the
        // selected-color listener just logs the value, and Cancel has no handler.
        view.findViewById(R.id.btn_create_new).setOnClickListener(v -> ColorPickerDialogBuilder.with(requireActivity())
                .setTitle(getString(R.string.title_choose_color))
                .initialColor(Color.parseColor("#E96E7B"))  // Pass a custom color
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .c()
                .density(12)
                .setOnColorSelectedListener(color -> AppLog.error("onColorSelected: 0x" + Integer.toHexString(color)))
                .setPositiveButton(getString(R.string.dialog_btn_ok), (dialog, selectedColor, allColors) -> {
                    SharedPreferences.Editor editor = AppUtils.getPreferences(requireActivity()).edit();
                    editor.putBoolean("pref_use_wallpaper", true);
                    editor.putInt("pref_color_position", -1);
                    // toHexString keeps the alpha byte and writes no leading zeros, so an opaque
                    // color 0xFF112233 is stored as "#ff112233".
                    editor.putString("pref_color_code", "#" + Integer.toHexString(selectedColor));
                    editor.apply();
                    ((MainActivity) requireActivity()).applyBackground();
                    requireActivity().getSupportFragmentManager().popBackStack();
                })
                .setNegativeButton(getString(R.string.dialog_btn_cancel), null)
                .build()
                .show());
    }
}
