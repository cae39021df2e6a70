/* Stand-in for iFlytek's FlowerCollector analytics: logs what it is given. */
package com.iflytek.sunflower;

import android.content.Context;
import android.util.Log;

public class FlowerCollector {
    private static final String TAG = "FlowerCollector";

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context);
    }

    public static void onEvent(Context context, String event) {
        Log.d(TAG, "onEvent " + event);
    }

    /**
     * Only logs; iFlytek's collector then records uncaught exceptions as crashes.
     */
    public static void setCaptureUncaughtException(boolean capture) {
        Log.d(TAG, "captureUncaughtException " + capture);
    }
}
