/* Stand-in for ArcGIS's runtime settings: only logs the client id. */
package com.esri.android.runtime;

import android.util.Log;

public final class ArcGISRuntime {
    private ArcGISRuntime() {
    }

    public static void setClientId(String clientId) {
        Log.i("ArcGISRuntime", "client id " + clientId);
    }
}
