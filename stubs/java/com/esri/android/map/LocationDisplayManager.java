/* Stand-in for ArcGIS's LocationDisplayManager: forwards Android's GPS and network location updates while started. */
package com.esri.android.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.esri.core.symbol.PictureMarkerSymbol;

public class LocationDisplayManager {
    private static final String TAG = "LocationDisplayManager";

    /**
     * ArcGIS also has NAVIGATION and COMPASS modes.
     */
    public enum AutoPanMode { OFF, LOCATION }

    private final LocationManager manager;
    private LocationListener listener;
    private boolean started, paused;

    private final LocationListener forwarder = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (listener != null) listener.onLocationChanged(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (listener != null) listener.onProviderEnabled(provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (listener != null) listener.onProviderDisabled(provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (listener != null) listener.onStatusChanged(provider, status, extras);
        }
    };

    LocationDisplayManager(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        started = true;
        paused = false;
        requestUpdates();
    }

    public void pause() {
        paused = true;
        manager.removeUpdates(forwarder);
    }

    public void resume() {
        if (started && paused) {
            paused = false;
            requestUpdates();
        }
    }

    public boolean isStarted() {
        return started;
    }

    private void requestUpdates() {
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                try {
                    manager.requestLocationUpdates(provider, 1000, 0, forwarder, Looper.getMainLooper());
                } catch (SecurityException e) {
                    Log.e(TAG, "No location permission for " + provider, e);
                }
            }
        }
    }

    /**
     * Ignored here. In LOCATION mode ArcGIS keeps the map centred on each fix, but this stub never
     * moves the map.
     */
    public void setAutoPanMode(AutoPanMode mode) {
    }

    /**
     * No marker is drawn and the symbols are not kept, unlike ArcGIS, which draws the position
     * with them.
     */
    public void setDefaultSymbol(PictureMarkerSymbol symbol) {
    }

    public void setHeadingSymbol(PictureMarkerSymbol symbol) {
    }

    public void setCourseSymbol(PictureMarkerSymbol symbol) {
    }

    public void setLocationListener(LocationListener locationListener) {
        listener = locationListener;
    }
}
