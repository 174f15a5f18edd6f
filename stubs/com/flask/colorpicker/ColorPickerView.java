package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

/**
 * Stand-in for the colour picker library's (com.flask.colorpicker) colour wheel view. Instead of
 * a drawn wheel it shows a grid of round swatches: the initial colour first, then evenly spaced
 * hues. A tap selects a swatch, frames it and tells the listener.
 */
public class ColorPickerView extends GridLayout {

    /** The library's wheel shapes; the stand-in draws the same swatch grid for each. */
    public enum WHEEL_TYPE {
        FLOWER
    }

    private final OnColorSelectedListener listener;
    private int selectedColor;

    /**
     * @param initialColor the colour selected at first, shown as the first swatch
     * @param density      how many hues follow the initial colour
     * @param listener     told of each colour the user picks
     */
    public ColorPickerView(Context context, int initialColor, int density, OnColorSelectedListener listener) {
        super(context);
        this.listener = listener;
        selectedColor = initialColor;
        float dp = getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * dp);
        setPadding(pad, pad, pad, pad);
        // Two rows at most: the initial colour plus the hues split over them.
        setColumnCount((density + 2) / 2);
        addSwatch(initialColor, dp);
        for (int i = 0; i < density; i++) {
            addSwatch(Color.HSVToColor(new float[]{360f * i / density, 0.7f, 0.9f}), dp);
        }
        updateFrames();
    }

    /** The colour now selected: the initial one until the user taps another. */
    public int getSelectedColor() {
        return selectedColor;
    }

    private void addSwatch(int color, float dp) {
        View swatch = new View(getContext());
        swatch.setTag(color);
        swatch.setOnClickListener(v -> {
            selectedColor = color;
            updateFrames();
            listener.onColorSelected(color);
        });
        LayoutParams params = new LayoutParams();
        params.width = Math.round(32 * dp);
        params.height = params.width;
        int margin = Math.round(2 * dp);
        params.setMargins(margin, margin, margin, margin);
        addView(swatch, params);
    }

    /** Gives every swatch its round colour, with a dark frame round the selected one. */
    private void updateFrames() {
        float dp = getResources().getDisplayMetrics().density;
        boolean framed = false;
        for (int i = 0; i < getChildCount(); i++) {
            View swatch = getChildAt(i);
            int color = (Integer) swatch.getTag();
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);
            // Only the first swatch of the selected colour is framed, should two share it.
            if (!framed && color == selectedColor) {
                shape.setStroke(Math.round(3 * dp), Color.DKGRAY);
                framed = true;
            }
            swatch.setBackground(shape);
        }
    }
}
