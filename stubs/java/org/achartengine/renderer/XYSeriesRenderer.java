/* Stand-in for AChartEngine's XYSeriesRenderer: colour and line width of one series. */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    /**
     * Defaults to 0, which is transparent; AChartEngine defaults to blue.
     */
    int mColor;
    float mLineWidth = 1;

    public void setColor(int color) {
        mColor = color;
    }

    public void setPointStyle(PointStyle style) {
    }

    public void setFillPoints(boolean fill) {
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }
}
