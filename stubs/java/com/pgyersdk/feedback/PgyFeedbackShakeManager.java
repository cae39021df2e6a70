/* Stand-in for Pgyer's shake-to-feedback switch: only logs. */
package com.pgyersdk.feedback;

import android.util.Log;

public class PgyFeedbackShakeManager {
    public static void unregister() {
        Log.i("PgyFeedbackShake", "unregister");
    }
}
