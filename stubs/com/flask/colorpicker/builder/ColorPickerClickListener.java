package com.flask.colorpicker.builder;

import android.content.DialogInterface;

/**
 * Stand-in for the colour picker library's (com.flask.colorpicker) positive-button listener: it
 * receives the colour selected when the button is pressed.
 */
public interface ColorPickerClickListener {

    /**
     * @param selectedColor the colour selected in the picker
     * @param allColors     the colours of all pickers in the dialog; the stand-in has one
     */
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
