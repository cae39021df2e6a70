/* Stand-in for ArcGIS's Envelope: an axis-aligned rectangle. */
package com.esri.core.geometry;

public class Envelope extends Geometry {
    final double xmin, ymin, xmax, ymax;

    public Envelope(double xmin, double ymin, double xmax, double ymax) {
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
    }

    public boolean contains(Point p) {
        return p.getX() >= xmin && p.getX() <= xmax && p.getY() >= ymin && p.getY() <= ymax;
    }
}
