/* Stand-in for ArcGIS's dynamic map service layer: keeps its URL and logs refreshes. */
package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.Layer;

public class ArcGISDynamicMapServiceLayer extends Layer {
    private final String url;
    private int refreshes;

    public ArcGISDynamicMapServiceLayer(String url) {
        this.url = url;
    }

    /**
     * Only logs; ArcGIS requests a new image here.
     */
    public synchronized void refresh() {
        Log.i("DynamicMapServiceLayer", "refresh #" + (++refreshes) + " " + url);
    }
}
