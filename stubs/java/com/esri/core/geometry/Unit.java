/* Stand-in for ArcGIS's Unit: creates linear units by code. */
package com.esri.core.geometry;

public abstract class Unit {
    public static Unit create(int code) {
        return new LinearUnit(code);
    }
}
