/* Stand-in for ArcGIS's MapView: a plain view keeping a WGS84 centre and scale; draws only its background. */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private static final String TAG = "MapView";
    /**
     * A fixed box here; ArcGIS takes the maximum extent from the map's layers.
     */
    private static final Envelope MAX_EXTENT = new Envelope(119.0, 29.5, 121.0, 30.8);
    /**
     * ArcGIS uses the spatial reference of the first layer; here it is always WGS84, so centre and
     * extent are in degrees.
     */
    private static final SpatialReference WGS84 = new SpatialReference(4326);
    private final List<Layer> layers = new ArrayList<>();
    private OnStatusChangedListener statusListener;
    private OnPanListener panListener;
    private LocationDisplayManager locationManager;
    private boolean initialized;
    private Point center;
    private double scale;
    private int background;
    private float lastX, lastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
        checkInitialized();
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        statusListener = listener;
        checkInitialized();
    }

    public void setOnPanListener(OnPanListener listener) {
        panListener = listener;
    }

    /**
     * Only INITIALIZED is ever sent, and only once, after a listener, a layer and a non-zero size
     * all exist. ArcGIS also reports failure and per-layer loading statuses.
     */
    private void checkInitialized() {
        if (initialized || statusListener == null || layers.isEmpty() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        initialized = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (statusListener != null) {
                    statusListener.onStatusChanged(MapView.this, OnStatusChangedListener.STATUS.INITIALIZED);
                }
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        checkInitialized();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (panListener != null) panListener.prePointerMove(lastX, lastY, x, y);
                if (center != null) {
                    center = new Point(center.getX() - (x - lastX) * degreesPerPixel(true),
                            center.getY() + (y - lastY) * degreesPerPixel(false));
                    invalidate();
                }
                if (panListener != null) panListener.postPointerMove(lastX, lastY, x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (panListener != null) {
                    panListener.prePointerUp(lastX, lastY, x, y);
                    panListener.postPointerUp(lastX, lastY, x, y);
                }
                break;
            default:
                return super.onTouchEvent(e);
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /** Scale 1:N at 96 dpi, 111320 m per degree of latitude. */
    private double degreesPerPixel(boolean lon) {
        double deg = scale * 0.0254 / 96 / 111320;
        return lon ? deg / Math.cos(Math.toRadians(center.getY())) : deg;
    }

    public void zoomToScale(Point centerPoint, double newScale) {
        center = centerPoint;
        scale = newScale;
        invalidate();
    }

    /**
     * animated is ignored and the centre jumps at once, where ArcGIS can animate the move.
     */
    public void centerAt(Point centerPoint, boolean animated) {
        center = centerPoint;
        invalidate();
    }

    public Point getCenter() {
        return center;
    }

    public double getScale() {
        return scale;
    }

    public Envelope getExtent() {
        if (center == null) {
            return null;
        }
        double dx = getWidth() / 2.0 * degreesPerPixel(true), dy = getHeight() / 2.0 * degreesPerPixel(false);
        return new Envelope(center.getX() - dx, center.getY() - dy, center.getX() + dx, center.getY() + dy);
    }

    public Envelope getMaxExtent() {
        return MAX_EXTENT;
    }

    public SpatialReference getSpatialReference() {
        return WGS84;
    }

    public LocationDisplayManager getLocationDisplayManager() {
        if (locationManager == null) {
            locationManager = new LocationDisplayManager(getContext());
        }
        return locationManager;
    }

    /**
     * Only the colour is kept; ArcGIS also draws the grid.
     */
    public void setMapBackground(int bkColor, int gridColor, float gridSize, float gridLineSize) {
        background = bkColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(background);
    }

    /**
     * Only logs; ArcGIS pauses its rendering here.
     */
    public void pause() {
        Log.i(TAG, "pause");
    }

    public void unpause() {
        Log.i(TAG, "unpause");
    }

    public void recycle() {
        statusListener = null;
        panListener = null;
        layers.clear();
        if (locationManager != null) {
            locationManager.pause();
        }
    }

    public Bitmap getDrawingMapCache(float x, float y, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-x, -y);
        draw(canvas);
        return bitmap;
    }
}
