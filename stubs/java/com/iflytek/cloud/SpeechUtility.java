/* Stand-in for iFlytek's SpeechUtility: the SDK set-up, which only logs. */
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

public class SpeechUtility {
    public static void createUtility(Context context, String params) {
        Log.i("SpeechUtility", "createUtility " + params);
    }
}
