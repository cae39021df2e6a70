/* Stand-in for ArcGIS's local tiled layer: keeps the path of its tile package. */
package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.Layer;

public class ArcGISLocalTiledLayer extends Layer {
    private String path;

    public ArcGISLocalTiledLayer(String path) {
        this.path = path;
    }

    /**
     * Stores and logs; ArcGIS reloads the tiles.
     */
    public void reinitializeLayer(String path) {
        this.path = path;
        Log.i("LocalTiledLayer", "reinitialize " + path);
    }
}
