/*
 * Shows a version label, then either schedules a one-time jump to TrafficHud or, in About mode,
 * stays put with an About title. The delayed jump is kept as a Runnable so onDestroy can withdraw
 * it.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.iflytek.sunflower.FlowerCollector;

/**
 * Splash screen: shows the app's name and version, then opens the main map. Opened from the About
 * menu (GuideActivity.EXTRA_HELP_ACTION true) it stays as the About screen.
 */
public class SplashActivity extends Activity {
    /**
     * Milliseconds before the map opens.
     */
    private static final int SPLASH_DELAY = 1500;
    private final Handler mHandler = new Handler();
    private Runnable mOpenMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ((TextView) findViewById(R.id.splash_version)).setText("v" + BuildConfig.VERSION_NAME);

        if (getIntent().getBooleanExtra(GuideActivity.EXTRA_HELP_ACTION, false)) {
            setTitle(R.string.title_about);
        } else {
            // Only the timed splash hides the action bar; the About screen keeps it to show its
            // title.
            getActionBar().hide();
            mOpenMap = new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, TrafficHud.class));
                    // Finishing removes the splash from the back stack, so Back on the map does
                    // not return here.
                    finish();
                }
            };
            mHandler.postDelayed(mOpenMap, SPLASH_DELAY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlowerCollector.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FlowerCollector.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Withdraws a jump that is still pending, so leaving the splash within the delay opens no
        // map; in About mode nothing was posted.
        mHandler.removeCallbacks(mOpenMap);
        super.onDestroy();
    }
}
