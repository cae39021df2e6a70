/*
 * Robolectric tests of three chart screens fed by served JSON: the traffic index dial and rows,
 * the trend chart with weather and zoom menu, and the district grid. Each test waits with
 * Host.await for the asynchronous loads, then reads labels, background colours and chart state
 * straight off the views.
 */
package com.evvedex.hzrealtimetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChartScreensTest {
    /**
     * Record time used by the rows and the first district; the footers are expected to read 00:30,
     * which is this instant at zero offset.
     */
    private static final String AT = "\"2026-12-15T08:30:00+0800\"";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        BackendServer.stop();
    }

    /**
     * Joins the texts of the given views with single spaces, in argument order.
     */
    private static String text(View parent, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() > 0 ? " " : "").append(((TextView) parent.findViewById(id)).getText());
        }
        return s.toString();
    }

    /**
     * Backgrounds are expected to be plain ColorDrawables; anything else fails the cast.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static String row(int order, String name, String value) {
        return "{\"display_order\":" + order + ",\"index_name\":\"" + name + "\",\"index_value\":\"" + value
                + "\",\"record_date\":" + AT + "}";
    }

    @Test
    public void trafficIndexDialAndRowsByDisplayOrder() throws Exception {
        // The third dial point has an empty value, and the rows arrive in display_order 3, 0, 2,
        // 1.
        Host.serve(tmp, "traffic_index/dial.json",
                "{\"dataset\":{\"section\":0,\"data\":[{\"time_id\":1,\"value\":\"1.0\"},{\"time_id\":2,\"value\":\"9.0\"},{\"time_id\":3,\"value\":\"\"}]}}",
                "traffic_index/rows.json", "[" + row(3, "较上周同期", "+0.4") + "," + row(0, "主城区交通指数", "6.2") + ","
                        + row(2, "拥堵路段", "37条") + "," + row(1, "平均车速", "24.6km/h") + "]");
        TrafficIndexActivity a = Robolectric.buildActivity(TrafficIndexActivity.class).setup().get();
        View v = a.getWindow().getDecorView();
        // Waits for the three dial points and for tvv4 to be filled.
        Host.await(() -> a.pieView.mDatas != null && a.pieView.mDatas.length() == 3 && a.tvv4.length() > 0);
        a.pieView.layout(0, 0, 400, 400);
        // Drawing by hand checks that the empty third value is handled without any JamPieView log.
        a.pieView.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        assertTrue(ShadowLog.getLogsForTag("JamPieView").isEmpty());
        // An index of 6.2 is expected to read 中度拥堵 on this orange background.
        assertEquals(Color.rgb(238, 150, 50), background(a.findViewById(R.id.ti_index)));
        // Rows appear sorted by display_order, not in the order they were served.
        assertEquals("主城区交通指数 6.2 [中度拥堵] 平均车速 24.6km/h 拥堵路段 37条 较上周同期 +0.4 更新于 00:30",
                text(v, R.id.ti_name1, R.id.ti_value1, R.id.ti_name2, R.id.ti_value2, R.id.ti_name3, R.id.ti_value3,
                        R.id.ti_name4, R.id.ti_value4, R.id.footer));
    }

    /**
     * Each zoom item must report itself handled, with or without a chart.
     */
    private static void zoom(JamIndexActivity a) {
        Menu menu = shadowOf(a).getOptionsMenu();
        for (int id : new int[] {R.id.m_jam_zoomin, R.id.m_jam_zoomout, R.id.m_jam_zoom}) {
            assertTrue(a.onOptionsItemSelected(menu.findItem(id)));
        }
    }

    @Test
    public void trendChartWeatherOrderAndZoom() throws Exception {
        // No chart answer, so no chart: the zoom items do nothing.
        Host.serve(tmp);
        zoom(Robolectric.buildActivity(JamIndexActivity.class).setup().get());

        // One point per series, with 上周同期 served before 今日.
        String series = "{\"seriesName\":\"%s\",\"data\":[{\"time_id\":96,\"value\":\"4.8\"}]}";
        Host.serve(tmp, "jam_index.json", "{\"dataset\":[" + String.format(series, "上周同期") + ","
                        + String.format(series, "今日") + "]}",
                "weather.json", "{\"code\":200,\"data\":{"
                        + "\"today\":{\"info\":{\"weather\":\"多云\",\"temp1\":\"12\",\"temp2\":\"4\",\"ctime\":\"08:00\"}},"
                        + "\"last_week\":{\"info\":{\"weather\":\"小雨\",\"temp1\":\"3\",\"temp2\":\"9\",\"ctime\":\"18:00\"}}}}");
        JamIndexActivity a = Robolectric.buildActivity(JamIndexActivity.class).setup().get();
        JamIndexFragment chart = (JamIndexFragment) a.getFragmentManager().findFragmentById(R.id.chart);
        View v = a.getWindow().getDecorView();
        // Waits for the chart to exist and for last week's temperature range to be filled.
        Host.await(() -> chart.getChart() != null && text(v, R.id.last_temp_range).length() > 0);
        // The chart view sits directly in the fragment's root view.
        assertSame(chart.getView(), chart.getChart().getParent());
        // Today gives temp1 12 and temp2 4, and last week gives temp1 3 and temp2 9, yet both read
        // high first: the larger value takes the up arrow.
        assertEquals("多云 ↑12   ↓4 小雨 ↑9   ↓3",
                text(v, R.id.today_weather, R.id.today_temp_range, R.id.last_weather, R.id.last_temp_range));
        zoom(a);
    }

    @Test
    @Config(qualifiers = "de-rDE") // a comma for the decimal point
    public void districtGridCellsAndFooter() throws Exception {
        // The second district has no record_date, yet the footer still reads 00:30.
        Host.serve(tmp, "region_index.json", "[{\"net_name\":\"下城区\",\"congest_index\":7.96,\"record_date\":" + AT
                + "},{\"net_name\":\"滨江区\",\"congest_index\":1.94}]");
        RegionJamIndexActivity a = Robolectric.buildActivity(RegionJamIndexActivity.class).setup().get();
        GridView grid = a.findViewById(R.id.rj_overview);
        Host.await(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        // 7.96 is rounded to one decimal with a point even under a comma locale, and ranks as 严重拥堵
        // on red.
        assertEquals("下城区 8.0 严重拥堵", text(cell, R.id.rj_net_name, R.id.rj_index, R.id.rj_rank));
        assertEquals(Color.RED, background(cell));
        // Passing the first cell back in tests view reuse: its text and colour must be fully
        // replaced.
        cell = grid.getAdapter().getView(1, cell, grid);
        assertEquals("滨江区 1.9 畅通", text(cell, R.id.rj_net_name, R.id.rj_index, R.id.rj_rank));
        // 1.94 reads 1.9 and ranks as 畅通 on this green.
        assertEquals(Color.rgb(69, 139, 42), background(cell));
        assertEquals("更新于 00:30", text(a.getWindow().getDecorView(), R.id.footer));
    }
}
