package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

/**
 * Stand-in for the colour picker library's (com.flask.colorpicker) dialog builder, under the
 * short names the app calls. It builds an {@link AlertDialog} around a {@link ColorPickerView}
 * and hands the selected colour to the positive button's listener.
 */
public class ColorPickerDialogBuilder {

    private final Context context;
    private final AlertDialog.Builder builder;
    private int initialColor;
    private int density;
    private OnColorSelectedListener colorSelectedListener;
    private ColorPickerView pickerView;

    private ColorPickerDialogBuilder(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    /** The library's {@code with(Context)}. */
    public static ColorPickerDialogBuilder a(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    /** The library's {@code setTitle(String)}. */
    public ColorPickerDialogBuilder a(String title) {
        builder.setTitle(title);
        return this;
    }

    /** The library's {@code initialColor(int)}: the colour selected at first. */
    public ColorPickerDialogBuilder b(int color) {
        initialColor = color;
        return this;
    }

    /** The library's {@code wheelType(WHEEL_TYPE)}; the stand-in draws one swatch grid for every type. */
    public ColorPickerDialogBuilder a(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    /**
     * A no-argument display option of the library's builder (its short name does not tell
     * which); the stand-in draws no sliders or extras, so it changes nothing.
     */
    public ColorPickerDialogBuilder c() {
        return this;
    }

    /** The library's {@code density(int)}: here, how many hues the picker offers. */
    public ColorPickerDialogBuilder a(int density) {
        this.density = density;
        return this;
    }

    /** The library's {@code setOnColorSelectedListener}: told of each colour the user picks. */
    public ColorPickerDialogBuilder a(OnColorSelectedListener listener) {
        colorSelectedListener = listener;
        return this;
    }

    /** The library's {@code setPositiveButton(CharSequence, ColorPickerClickListener)}. */
    public ColorPickerDialogBuilder a(String text, ColorPickerClickListener listener) {
        builder.setPositiveButton(text, (dialog, which) -> {
            int color = pickerView.getSelectedColor();
            listener.onClick(dialog, color, new Integer[]{color});
        });
        return this;
    }

    /** The library's {@code setNegativeButton(CharSequence, DialogInterface.OnClickListener)}. */
    public ColorPickerDialogBuilder a(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    /** The library's {@code build()}: the dialog with the picker as its content. */
    public AlertDialog b() {
        pickerView = new ColorPickerView(context, initialColor, density, colorSelectedListener);
        builder.setView(pickerView);
        return builder.create();
    }
}
