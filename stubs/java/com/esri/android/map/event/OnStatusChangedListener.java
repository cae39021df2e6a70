/* Stand-in for ArcGIS's OnStatusChangedListener: map status callbacks. */
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable {
    enum STATUS { INITIALIZED }

    void onStatusChanged(Object source, STATUS status);
}
