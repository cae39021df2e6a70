/* Stand-in for AChartEngine's GraphicalView: draws each series as a polyline inside the
   renderer's axis ranges and margins; zoom narrows the x range around its centre. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mR;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double mZoom = 1;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer r) {
        super(context);
        mDataset = dataset;
        mR = r;
    }

    /**
     * Scales only the x range here; AChartEngine zooms both axes by the renderer's zoom rate when
     * zooming is enabled.
     */
    public void zoomIn() {
        mZoom /= 1.5;
        invalidate();
    }

    public void zoomOut() {
        mZoom *= 1.5;
        invalidate();
    }

    public void zoomReset() {
        mZoom = 1;
        invalidate();
    }

    /**
     * Draws no axis labels or legend, which AChartEngine draws by default from the renderer
     * settings.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = mR.margins;
        float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
        float w = right - left, h = bottom - top;
        double half = (mR.xMax - mR.xMin) / 2 * mZoom, x0 = (mR.xMin + mR.xMax) / 2 - half;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        if (mR.showGrid) {
            mPaint.setColor(mR.gridColor);
            for (int i = 1; i <= mR.xLabels; i++) {
                float x = left + w * i / mR.xLabels;
                canvas.drawLine(x, top, x, bottom, mPaint);
            }
            for (int i = 1; i <= mR.yLabels; i++) {
                float y = bottom - h * i / mR.yLabels;
                canvas.drawLine(left, y, right, y, mPaint);
            }
        }
        mPaint.setColor(mR.axesColor);
        canvas.drawLine(left, top, left, bottom, mPaint);
        canvas.drawLine(left, bottom, right, bottom, mPaint);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int s = 0; s < mDataset.getSeriesCount(); s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = (float) (left + (series.getX(i) - x0) / (2 * half) * w);
                float y = (float) (bottom - (series.getY(i) - mR.yMin) / (mR.yMax - mR.yMin) * h);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (s < mR.getSeriesRendererCount()) {
                mPaint.setColor(mR.getColor(s));
                mPaint.setStrokeWidth(mR.getLineWidth(s));
            }
            canvas.drawPath(path, mPaint);
        }
        canvas.restore();
    }
}
