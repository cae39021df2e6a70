/* Stand-in for ArcGIS's LinearUnit: metre and kilometre (EPSG codes). */
package com.esri.core.geometry;

public class LinearUnit extends Unit {
    public interface Code {
        int METER = 9001;
        int KILOMETER = 9036;
    }

    final double metres;

    LinearUnit(int code) {
        if (code == Code.METER) {
            metres = 1;
        } else if (code == Code.KILOMETER) {
            metres = 1000;
        } else {
            // Other codes throw here; ArcGIS knows many more.
            throw new IllegalArgumentException("Unknown unit " + code);
        }
    }
}
