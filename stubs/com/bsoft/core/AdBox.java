package com.bsoft.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the maker's ad library com.bsoft.core (not served): the placeholder shown where a
 * banner or native ad goes, a plain grey box with the word "Ad".
 */
final class AdBox {

    private AdBox() {
    }

    static View create(Context context) {
        TextView box = new TextView(context);
        box.setText("Ad");
        box.setGravity(Gravity.CENTER);
        box.setTextColor(Color.DKGRAY);
        box.setBackgroundColor(Color.LTGRAY);
        box.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        return box;
    }
}
