/* Stand-in for AChartEngine's point style: points are not drawn, only the line. */
package org.achartengine.chart;

public enum PointStyle {
    /**
     * AChartEngine also defines CIRCLE, SQUARE and other styles.
     */
    POINT
}
