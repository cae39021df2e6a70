/* Stand-in for Pgyer's crash reporter: only logs. */
package com.pgyersdk.crash;

import android.content.Context;
import android.util.Log;

public class PgyCrashManager {
    public static void register(Context context) {
        Log.i("PgyCrashManager", "register " + context);
    }
}
