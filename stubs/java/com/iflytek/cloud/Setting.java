/* Stand-in for iFlytek's Setting: the SDK log level, which only logs. */
package com.iflytek.cloud;

import android.util.Log;

public class Setting {
    public enum LOG_LEVEL { all, detail, normal, low, none }

    public static void setLogLevel(LOG_LEVEL level) {
        Log.i("Setting", "log level " + level);
    }
}
