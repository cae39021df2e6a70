/* Stand-in for AChartEngine's XYMultipleSeriesRenderer: axis ranges, margins, colours and grid
   are used in drawing; text and interaction settings are accepted and ignored. */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();
    /**
     * Ranges default to 0 to 1 and are never fitted to the data; AChartEngine computes unset
     * ranges from the series.
     */
    public double xMin, xMax = 1, yMin, yMax = 1;
    public int axesColor = 0xFFFFFFFF, gridColor = 0xFF444444, xLabels = 5, yLabels = 5;
    public int[] margins = {20, 30, 10, 20};
    public boolean showGrid;

    public void addSeriesRenderer(XYSeriesRenderer r) {
        mRenderers.add(r);
    }

    public int getSeriesRendererCount() {
        return mRenderers.size();
    }

    public int getColor(int i) {
        return mRenderers.get(i).mColor;
    }

    public float getLineWidth(int i) {
        return mRenderers.get(i).mLineWidth;
    }

    public void setXAxisMin(double v) { xMin = v; }
    public void setXAxisMax(double v) { xMax = v; }
    public void setYAxisMin(double v) { yMin = v; }
    public void setYAxisMax(double v) { yMax = v; }
    public void setAxesColor(int c) { axesColor = c; }
    public void setGridColor(int c) { gridColor = c; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public void setMargins(int[] topLeftBottomRight) { margins = topLeftBottomRight; }
    public void setXLabels(int n) { xLabels = n; }
    public void setYLabels(int n) { yLabels = n; }

    /**
     * These setters ignore their arguments; AChartEngine stores and applies them.
     */
    public void setLegendTextSize(float size) { }
    public void setFitLegend(boolean fit) { }
    public void setPointSize(float size) { }
    public void setLabelsColor(int c) { }
    public void setLabelsTextSize(float size) { }
    public void setYLabelsPadding(float p) { }
    public void setXLabelsPadding(float p) { }
    public void setXLabelsAngle(float angle) { }
    public void setPanEnabled(boolean x, boolean y) { }
    public void setZoomEnabled(boolean x, boolean y) { }
}
