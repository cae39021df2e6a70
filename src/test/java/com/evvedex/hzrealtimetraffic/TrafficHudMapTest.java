/*
 * Drives the TrafficHud map screen under Robolectric, with JSON files served through Host, and
 * checks what the screen shows, stores and schedules. Each test seeds shared preferences first
 * where needed, then calls open, which serves the files, builds the activity and waits for the map
 * centre before any view is touched. Polling is driven by firing the AlarmManager alarms the app
 * scheduled, found by the service class in their PendingIntent. Toasts are read through
 * ShadowToast and reset between checks so that a wait sees a new one. The activity controller and
 * the backend are shared state, torn down after every test.
 */
package com.evvedex.hzrealtimetraffic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.evvedex.hzrealtimetraffic.integration.TrafficControlService;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrafficHudMapTest {
    /**
     * Accepted by the plate dialog; the rejected "浙A1234" in
     * plateDialogRejectsBadFormatAndEmptyClears is this plate one digit short.
     */
    private static final String PLATE = "浙A12345";
    /**
     * The tip text expected when a requested file is not served.
     */
    private static final String NOT_FOUND = "status code: 404, reason phrase: Not Found";
    /**
     * Two districts whose indexes show rounded to one decimal, 2.04 as "2.0" and 7.26 as "7.3".
     */
    private static final String REGIONS = "[{\"net_code\":330102,\"net_name\":\"上城区\",\"congest_index\":2.04},"
            + "{\"net_code\":330104,\"net_name\":\"江干区\",\"congest_index\":7.26}]";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by open, so stop tears down whichever activity open built last.
     */
    private ActivityController<TrafficHud> controller;

    @After
    public void stop() {
        // Null when a test failed before open built an activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Runs after every test, even where headlineAndRestrictionFailuresShowTips has already
        // stopped it partway through.
        BackendServer.stop();
    }

    /** Serves the files (and a newer app version, which answers with a dialog, not a tip), opens the map. */
    private TrafficHud open(String... files) throws Exception {
        // Files come as path, content pairs, so the two extra slots hold one more pair: the
        // version path and its JSON.
        String[] all = new String[files.length + 2];
        System.arraycopy(files, 0, all, 0, files.length);
        all[files.length] = "app/version.json";
        all[files.length + 1] = "{\"version_code\":999,\"version_name\":\"9\"}";
        Host.serve(tmp, all);
        controller = Robolectric.buildActivity(TrafficHud.class).setup();
        MapView map = controller.get().findViewById(R.id.map);
        // The stub MapView's centre stays null until the app centres or zooms it, so this waits
        // for the screen's map set-up to finish.
        Host.await(() -> map.getCenter() != null);
        return controller.get();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static int color(int res) {
        return RuntimeEnvironment.getApplication().getColor(res);
    }

    private static String tip() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Advances the paused main looper's clock by ms, running the posted and delayed work that
     * falls due within it.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Matches on the class of the component in the alarm's PendingIntent, and returns null when no
     * alarm for that service is scheduled, so callers wait for the alarm before firing it.
     */
    private static ScheduledAlarm alarm(Class<?> service) {
        AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(service.getName())) {
                return a;
            }
        }
        return null;
    }

    /** Fires the restriction polling alarm as AlarmManager would. */
    private static void poll() {
        AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        shadowOf(am).fireAlarm(alarm(TrafficControlService.class));
    }

    /** Moves the map centre to the point, then a zero-length drag so the app sees a pan. */
    private static void panTo(MapView map, double x, double y) {
        map.centerAt(new Point(x, y), false);
        // DOWN and MOVE land on the same pixel, so the stub shifts the centre by zero but still
        // calls the pan listener's pre and post move callbacks.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
    }

    /** Lets the panel's slide animation run until it reaches the state. */
    private static void settle(SlidingUpPanelLayout panel, PanelState state) {
        // Runs at most 300 steps of 16 ms, about 4.8 s of looper time. computeScroll is called by
        // hand because nothing draws, and it is what advances the slide.
        for (int i = 0; i < 300 && panel.getPanelState() != state; i++) {
            idle(16);
            panel.computeScroll();
        }
        assertEquals(state, panel.getPanelState());
    }

    private static void enterPlate(TrafficHud hud, String plate) {
        // The options menu must already exist, and the dialog is taken as the most recent one
        // shown.
        Menu menu = shadowOf(hud).getOptionsMenu();
        hud.onOptionsItemSelected(menu.findItem(R.id.action_input_plate));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(plate);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * With the express toggle on, the packaged basemap is copied byte for byte, the express
     * basemap is written, version 7 is recorded, and only the two express layers are visible.
     * layers is read from the stub MapView's private list.
     */
    @Test
    public void mainMapCopiesBasemapsAndAddsLayers() throws Exception {
        prefs().edit().putBoolean("layoutToggleExpress", true).commit();
        TrafficHud hud = open();
        File dir = hud.getExternalFilesDir(null);
        byte[] packaged = hud.getResources().openRawResource(R.raw.basemap).readAllBytes();
        assertArrayEquals(packaged, Files.readAllBytes(new File(dir, "basemap.tpk").toPath()));
        assertTrue(new File(dir, "basemap_for_express.tpk").length() > 0);
        assertEquals(7, prefs().getInt("basemapVer", 0));
        List<Layer> layers = ReflectionHelpers.getField(hud.findViewById(R.id.map), "layers");
        StringBuilder visible = new StringBuilder();
        for (Layer layer : layers) {
            visible.append(layer.isVisible() ? 'V' : '-');
        }
        // base, express base, traffic, express traffic, gas, detector
        assertEquals("-V-V--", visible.toString());
    }

    /**
     * The drag runs from pixel 300,100 to 50,300. The finger moves 250 px left and 200 px down, so
     * the centre moves east and north by those pixels converted at the current scale. The second
     * open must restore both centre and scale to within 1e-9.
     */
    @Test
    public void mapReopensWhereItWasLeft() throws Exception {
        MapView map = open().findViewById(R.id.map);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 300, 0));
        Point left = map.getCenter();
        double scale = map.getScale();
        // The first activity is destroyed by hand; open then replaces controller, and stop
        // destroys the second one.
        controller.pause().stop().destroy();
        MapView again = open().findViewById(R.id.map);
        assertEquals(left.getX(), again.getCenter().getX(), 1e-9);
        assertEquals(left.getY(), again.getCenter().getY(), 1e-9);
        assertEquals(scale, again.getScale(), 1e-9);
        assertTrue(left.getX() > 120.2);
    }

    /**
     * 6.2 shows unchanged. 08:30 at +0800 is 00:30 UTC, so the expected footer text assumes a UTC
     * default time zone. Colours are compared without alpha, and the index refresh repeats every 2
     * min, which is 120000 ms.
     */
    @Test
    public void headlineShowsIndexColourTimeAndArmsRefresh() throws Exception {
        TrafficHud hud = open("index.json",
                "{\"congest_index\":6.2,\"congest_index_update_time\":\"2026-12-15T08:30:00+0800\"}");
        TextView index = hud.findViewById(R.id.main_index);
        Host.await(() -> index.length() > 0 && alarm(IndexService.class) != null);
        assertEquals("6.2", index.getText().toString());
        assertEquals("更新于 00:30", ((TextView) hud.findViewById(R.id.footer_left)).getText().toString());
        ColorDrawable bg = (ColorDrawable) hud.findViewById(R.id.main_index_container).getBackground();
        assertEquals(Util.getJamIndexColor(6.2) & 0xFFFFFF, bg.getColor() & 0xFFFFFF);
        assertEquals(2 * 60 * 1000, alarm(IndexService.class).interval);
    }

    /**
     * Only the version file is served, so the headline and restriction requests both end in the
     * 404 text and the index stays empty. Once the backend is stopped, both show the connection
     * error instead.
     */
    @Test
    public void headlineAndRestrictionFailuresShowTips() throws Exception {
        prefs().edit().putString(TrafficHud.PREF_PLATE_NUM, PLATE).commit();
        TrafficHud hud = open();
        Host.await(() -> NOT_FOUND.equals(tip()));
        assertEquals("", ((TextView) hud.findViewById(R.id.main_index)).getText().toString());
        // Reset so that the wait below sees the restriction tip and not the headline tip, which is
        // still the latest.
        ShadowToast.reset();
        poll();
        Host.await(() -> NOT_FOUND.equals(tip()));

        // The backend is gone: the network error is shown too.
        Host.await(() -> alarm(IndexService.class) != null);
        BackendServer.stop();
        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class))
                .fireAlarm(alarm(IndexService.class));
        Host.await(() -> "Connection refused".equals(tip()));
        ShadowToast.reset();
        poll();
        Host.await(() -> "Connection refused".equals(tip()));
    }

    /**
     * Published at 08:00, temp1 is the high and temp2 the low.
     */
    @Test
    public void weatherFooter() throws Exception {
        TrafficHud hud = open("weather.json", "{\"code\":200,\"data\":{\"today\":{\"info\":"
                + "{\"weather\":\"多云\",\"temp1\":\"12\",\"temp2\":\"4\",\"ctime\":\"08:00\"}}}}");
        TextView footer = hud.findViewById(R.id.footer);
        Host.await(() -> footer.length() > 0);
        assertEquals("天气:  [多云] ↑12 ↓4", footer.getText().toString());
    }

    /**
     * At 18:00 temp1 holds the low, so 3 and 9 show as ↑9 ↓3.
     */
    @Test
    public void weatherPublishedAt1800SwapsTemperatures() throws Exception {
        TrafficHud hud = open("weather.json", "{\"code\":200,\"data\":{\"today\":{\"info\":"
                + "{\"weather\":\"小雨\",\"temp1\":\"3\",\"temp2\":\"9\",\"ctime\":\"18:00\"}}}}");
        TextView footer = hud.findViewById(R.id.footer);
        Host.await(() -> footer.length() > 0);
        assertEquals("天气:  [小雨] ↑9 ↓3", footer.getText().toString());
    }

    /**
     * A 250 px drag to the left moves the centre east onto 江干区. 7.26 shows as 7.3, and the colour
     * is taken from the rounded 7.3.
     */
    @Test
    public void panningShowsDistrictIndex() throws Exception {
        TrafficHud hud = open("region_index.json", REGIONS);
        MapView map = hud.findViewById(R.id.map);
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 100, 0));
        TextView name = hud.findViewById(R.id.region_name);
        Host.await(() -> name.length() > 0);
        assertEquals("江干区", name.getText().toString());
        assertEquals("7.3", ((TextView) hud.findViewById(R.id.region_index)).getText().toString());
        ColorDrawable bg = (ColorDrawable) hud.findViewById(R.id.region).getBackground();
        assertEquals(Util.getJamIndexColor(7.3) & 0xFFFFFF, bg.getColor() & 0xFFFFFF);
    }

    /**
     * District boxes include their edges, and where boxes overlap the earliest listed wins, so 上城区
     * takes its own corner with 2.04 shown as 2.0. A centre inside no box leaves the last district
     * on the panel.
     */
    @Test
    public void districtBoxEdgeCountsFirstRowWinsOutsideKeepsPanel() throws Exception {
        TrafficHud hud = open("region_index.json", REGIONS);
        MapView map = hud.findViewById(R.id.map);
        TextView name = hud.findViewById(R.id.region_name);
        // 上城区's lower corner, also inside the later 西湖区 and 滨江区 boxes
        panTo(map, 120.15, 30.20);
        Host.await(() -> name.length() > 0);
        assertEquals("上城区", name.getText().toString());
        assertEquals("2.0", ((TextView) hud.findViewById(R.id.region_index)).getText().toString());
        // 江干区's upper corner, also inside the later 余杭区 box
        panTo(map, 120.34, 30.34);
        Host.await(() -> "江干区".equals(name.getText().toString()));
        // This point lies outside every box. The sleep and the await give any lookup started by
        // this pan time to land before the check.
        panTo(map, 119.5, 29.6);
        Thread.sleep(300);
        Host.await(() -> true);
        assertEquals("江干区", name.getText().toString());
    }

    /**
     * getNextStartedActivity hands back started intents in order, so each click is matched to its
     * own screen.
     */
    @Test
    public void chartButtonsOpenTheFourChartScreens() throws Exception {
        TrafficHud hud = open();
        int[] ids = {R.id.a_traffic_index, R.id.a_jam_index, R.id.a_region_index, R.id.a_road_speed};
        Class<?>[] screens = {TrafficIndexActivity.class, JamIndexActivity.class,
                RegionJamIndexActivity.class, RoadSpeedActivity.class};
        for (int i = 0; i < ids.length; i++) {
            hud.findViewById(ids[i]).performClick();
            Intent next = shadowOf(hud).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }

    /**
     * The fragment is looked up after recreate so that it belongs to the rebuilt activity. The
     * first back collapses the expanded panel and the next one only warns. After 2.1 s that
     * warning no longer counts, so the third back warns again, and only a fourth, straight after
     * it, finishes the activity.
     */
    @Test
    public void quickChartPanelLoadsChartAndBackCollapsesThenExits() throws Exception {
        open("jam_index.json",
                "{\"dataset\":[{\"seriesName\":\"上周\",\"data\":[{\"time_id\":96,\"value\":\"4.8\"}]}]}");
        controller.recreate(); // the device turns
        TrafficHud hud = controller.get();
        SlidingUpPanelLayout panel = hud.findViewById(R.id.sliding_layout);
        JamIndexFragment chart = (JamIndexFragment) hud.getFragmentManager().findFragmentById(R.id.chart);
        panel.setPanelState(PanelState.EXPANDED);
        settle(panel, PanelState.EXPANDED);
        Host.await(() -> chart.getChart() != null);
        hud.onBackPressed();
        settle(panel, PanelState.COLLAPSED);
        assertFalse(hud.isFinishing());
        hud.onBackPressed();
        // Runs the posted toast before its text is read.
        idle(0);
        assertEquals("再按一次返回键退出应用", tip());
        idle(2100);
        hud.onBackPressed();
        assertFalse(hud.isFinishing());
        hud.onBackPressed();
        assertTrue(hud.isFinishing());
    }

    /**
     * 5 s of looper time pass first, so a trigger time equal to now shows that the dialog
     * restarted polling; it then repeats every 300000 ms, which is 5 min.
     */
    @Test
    public void plateDialogStoresPlateAndRestartsPolling() throws Exception {
        TrafficHud hud = open();
        idle(5000);
        enterPlate(hud, PLATE);
        assertEquals(PLATE, prefs().getString(TrafficHud.PREF_PLATE_NUM, null));
        Menu menu = shadowOf(hud).getOptionsMenu();
        assertEquals("车牌：" + PLATE, menu.findItem(R.id.action_input_plate).getTitle().toString());
        ScheduledAlarm polling = alarm(TrafficControlService.class);
        assertEquals(SystemClock.elapsedRealtime(), polling.triggerAtTime);
        assertEquals(300000, polling.interval);
    }

    /**
     * "浙A1234" is refused with a tip and the stored plate is kept. An empty entry stores "" rather
     * than removing the key, resets the menu title and greys the button.
     */
    @Test
    public void plateDialogRejectsBadFormatAndEmptyClears() throws Exception {
        prefs().edit().putString(TrafficHud.PREF_PLATE_NUM, "浙B54321").commit();
        TrafficHud hud = open();
        enterPlate(hud, "浙A1234");
        idle(0);
        assertEquals("输入车牌号码格式有误,请重新输入", tip());
        assertEquals("浙B54321", prefs().getString(TrafficHud.PREF_PLATE_NUM, null));
        enterPlate(hud, "");
        assertEquals("", prefs().getString(TrafficHud.PREF_PLATE_NUM, null));
        assertEquals("设置车牌", shadowOf(hud).getOptionsMenu().findItem(R.id.action_input_plate).getTitle().toString());
        FloatingActionButton button = hud.findViewById(R.id.quick_limitinfo_button);
        assertEquals(color(R.color.blue_grey_300), button.getColorNormal());
    }

    /**
     * Level 1 colours the button yellow and is spoken: the stop button shows and a banner is
     * added, and the button hides again within 2 s. The colour is then zeroed as a marker. When a
     * second poll of the same result repaints it, the stop button stays hidden, so the result is
     * not spoken again.
     */
    @Test
    public void restrictionResultColoursButtonAndIsSpokenOnce() throws Exception {
        prefs().edit().putString(TrafficHud.PREF_PLATE_NUM, PLATE).commit();
        TrafficHud hud = open("restrictions.json",
                "{\"" + PLATE + "\":{\"limited_level\":1,\"messages\":[\"明日限行\"]}}");
        FloatingActionButton button = hud.findViewById(R.id.quick_limitinfo_button);
        View stop = hud.findViewById(R.id.button_stop_voice);
        poll();
        Host.await(() -> stop.getVisibility() == View.VISIBLE);
        assertEquals(color(R.color.yellow_300), button.getColorNormal());
        assertTrue(((ViewGroup) hud.findViewById(R.id.speech_banner_container)).getChildCount() > 0);
        idle(2000);
        assertEquals(View.INVISIBLE, stop.getVisibility());
        button.setColorNormal(0);
        poll();
        Host.await(() -> button.getColorNormal() != 0);
        assertEquals(View.INVISIBLE, stop.getVisibility());
    }

    /**
     * Each level is served under the "default" key and polled in turn. Layer 3 of the button's
     * background is the icon: black on yellow, white on blue or red.
     */
    @Test
    public void restrictionLevelSetsColourAndIcon() throws Exception {
        prefs().edit().putString(TrafficHud.PREF_PLATE_NUM, PLATE).commit();
        TrafficHud hud = open();
        FloatingActionButton button = hud.findViewById(R.id.quick_limitinfo_button);
        int[][] cases = {{1, R.color.yellow_300, R.drawable.ic_restriction_black},
                {0, R.color.blue_A200, R.drawable.ic_restriction_white},
                {2, R.color.red_300, R.drawable.ic_restriction_white}};
        for (int[] c : cases) {
            Host.serve(tmp, "restrictions.json", "{\"default\":{\"limited_level\":" + c[0] + "}}");
            poll();
            Host.await(() -> button.getColorNormal() == color(c[1]));
            LayerDrawable bg = (LayerDrawable) button.getBackground();
            assertEquals(c[2], shadowOf(bg.getDrawable(3)).getCreatedFromResId());
        }
    }
}
