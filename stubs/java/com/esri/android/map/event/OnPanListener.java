/* Stand-in for ArcGIS's OnPanListener: callbacks around a touch drag of the map. */
package com.esri.android.map.event;

public interface OnPanListener {
    void prePointerMove(float fromX, float fromY, float toX, float toY);

    void postPointerMove(float fromX, float fromY, float toX, float toY);

    void prePointerUp(float fromX, float fromY, float toX, float toY);

    void postPointerUp(float fromX, float fromY, float toX, float toY);
}
