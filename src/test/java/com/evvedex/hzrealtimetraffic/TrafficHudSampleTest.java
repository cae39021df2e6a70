package com.evvedex.hzrealtimetraffic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.TextView;

import backend.BackendServer;

import com.esri.android.map.MapView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrafficHudSampleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        BackendServer.stop();
    }

    @Test
    public void headlineAndDistrict() throws Exception {
        Host.serve(tmp, "index.json", "{\"congest_index\":3.5,\"congest_index_update_time\":\"2026-12-15T08:30:00+0800\"}",
                "region_index.json", "[{\"net_code\":330104,\"net_name\":\"江干区\",\"congest_index\":7.26,\"record_date\":\"x\"}]");
        TrafficHud hud = Robolectric.buildActivity(TrafficHud.class).setup().get();
        TextView index = hud.findViewById(R.id.main_index);
        Host.await(() -> index.length() > 0);
        assertEquals("3.5", index.getText().toString());
        MapView map = hud.findViewById(R.id.map);
        Host.await(() -> map.getCenter() != null);
        System.out.println("center " + map.getCenter().getX() + " w=" + map.getWidth());
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, -150, 100, 0));
        System.out.println("center " + map.getCenter().getX());
        TextView region = hud.findViewById(R.id.region_name);
        Host.await(() -> region.length() > 0);
        assertEquals("江干区", region.getText().toString());
        assertEquals("7.3", ((TextView) hud.findViewById(R.id.region_index)).getText().toString());
    }
}
