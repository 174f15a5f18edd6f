package com.calvetix.musicplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the main screen and closes itself. MainActivity also restarts through here.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        // Finished straight away so that Back from the main screen leaves the app instead of
        // coming back here.
        finish();
    }
}
