package com.flask.colorpicker;

/**
 * Stand-in for the colour picker library's (com.flask.colorpicker) listener that hears of each
 * colour the user picks in {@link ColorPickerView}.
 */
public interface OnColorSelectedListener {

    void onColorSelected(int selectedColor);
}
