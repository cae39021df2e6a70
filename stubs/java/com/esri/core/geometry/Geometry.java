/* Stand-in for ArcGIS's Geometry: common base of geometries. */
package com.esri.core.geometry;

public abstract class Geometry {
}
