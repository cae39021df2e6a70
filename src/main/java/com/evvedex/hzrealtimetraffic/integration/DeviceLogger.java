/*
 * Registers itself with every enabled location provider and writes each fix it receives to the
 * log. It keeps no positions and ignores status and enable or disable callbacks.
 */
package com.evvedex.hzrealtimetraffic.integration;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * 设备位置记录: logs every location fix of the enabled providers.
 */
public class DeviceLogger implements LocationListener {
    private static final String TAG = "DeviceLogger";
    /**
     * With MIN_DISTANCE_M this asks providers for updates no more often than once a minute and
     * after at least 100 metres of movement.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 100;
    private final Context mContext;

    public DeviceLogger(Context context) {
        mContext = context;
    }

    public void startLocationLogger() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Only providers enabled at this moment are used; one switched on later is never added,
        // because onProviderEnabled does nothing.
        for (String provider : lm.getProviders(true)) {
            try {
                lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
                Log.i(TAG, "开始记录位置：" + provider);
            } catch (SecurityException e) {
                Log.e(TAG, "无法记录位置：" + e.getMessage());
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, String.format("设备位置：%s %.6f,%.6f", location.getProvider(),
                location.getLongitude(), location.getLatitude()));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
