/* Stand-in for ArcGIS's PictureMarkerSymbol: holds its drawable. */
package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol {
    private final Drawable drawable;

    public PictureMarkerSymbol(Drawable drawable) {
        this.drawable = drawable;
    }
}
