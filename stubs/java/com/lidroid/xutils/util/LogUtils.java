/* Stand-in for xUtils' LogUtils: error logging under a fixed tag. */
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
    public static void e(String msg) {
        Log.e("xUtils", msg);
    }
}
