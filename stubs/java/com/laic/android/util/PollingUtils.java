/* Stand-in for the laic PollingUtils: starts and stops a service on a repeating alarm, due at once. */
package com.laic.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class PollingUtils {
    public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
        long interval = seconds * 1000L;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                interval, pendingIntent(context, cls, action));
    }

    public static void stopPollingService(Context context, Class<?> cls, String action) {
        PendingIntent pi = pendingIntent(context, cls, action);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
        pi.cancel();
    }

    private static PendingIntent pendingIntent(Context context, Class<?> cls, String action) {
        Intent intent = new Intent(context, cls).setAction(action);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
