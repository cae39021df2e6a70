/* Stand-in for ArcGIS's Layer: common base of map layers, holding visibility. */
package com.esri.android.map;

public abstract class Layer {
    private boolean visible = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
