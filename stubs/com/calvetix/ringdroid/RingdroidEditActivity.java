package com.calvetix.ringdroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * Stand-in for the ringtone editor the app opens on a song ("cut"). It does no editing: it shows
 * the title and the path of the file it was given in the "file_name" extra. Its views are built
 * in code.
 */
public class RingdroidEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("file_name");
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // The title is the file's name without its extension.
        String title = dot > 0 ? name.substring(0, dot) : name;

        float dp = getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * dp);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView titleView = new TextView(this);
        titleView.setTextSize(20);
        titleView.setText(title);
        layout.addView(titleView);

        TextView pathView = new TextView(this);
        pathView.setText(path);
        layout.addView(pathView);

        setContentView(layout);
    }
}
