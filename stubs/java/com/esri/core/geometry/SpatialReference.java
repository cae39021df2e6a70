/* Stand-in for ArcGIS's SpatialReference: just its well-known id. */
package com.esri.core.geometry;

public class SpatialReference {
    public final int wkid;

    public SpatialReference(int wkid) {
        this.wkid = wkid;
    }
}
