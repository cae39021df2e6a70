/* Stand-in for ArcGIS's GeometryEngine: great-circle length of a geometry's outline. */
package com.esri.core.geometry;

public final class GeometryEngine {
    private static final double EARTH_RADIUS = 6371008.8;

    private GeometryEngine() {
    }

    /**
     * Any geometry but an envelope gives 0 here and sr is ignored, while ArcGIS also measures
     * polylines and polygons.
     */
    public static double geodesicLength(Geometry geometry, SpatialReference sr, LinearUnit unit) {
        if (!(geometry instanceof Envelope)) {
            return 0;
        }
        Envelope e = (Envelope) geometry;
        double m = distance(e.xmin, e.ymin, e.xmax, e.ymin) + distance(e.xmax, e.ymin, e.xmax, e.ymax)
                + distance(e.xmax, e.ymax, e.xmin, e.ymax) + distance(e.xmin, e.ymax, e.xmin, e.ymin);
        return m / unit.metres;
    }

    private static double distance(double lon1, double lat1, double lon2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }
}
