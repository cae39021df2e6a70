/* Stand-in for AChartEngine's TimeSeries: x values are times in milliseconds. */
package org.achartengine.model;

public class TimeSeries extends XYSeries {
    /**
     * Has no add(Date, double), unlike AChartEngine's TimeSeries.
     */
    public TimeSeries(String title) {
        super(title);
    }
}
