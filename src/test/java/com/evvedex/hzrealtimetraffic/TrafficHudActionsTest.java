/*
 * Opens the TrafficHud map screen against BackendServer, which serves a congestion index, an app
 * version and files chosen per test. The tests then check its buttons and menu actions:
 * restriction page, layer toggles and prefs, locate and follow mode, offline basemap download and
 * rollback, the packaged basemap version rule, app update checks, share, feedback, legend, the
 * wechat code dialog and voice search. open waits until the map is centred and the update check
 * has reported the app as current.
 */
package com.evvedex.hzrealtimetraffic;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.afollestad.materialdialogs.MaterialDialog;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.laic.android.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrafficHudActionsTest {
    /**
     * open waits for this toast, so the served version 69 must count as no newer version.
     */
    private static final String LATEST = "已经是最新版本！";
    /**
     * Points the download at files/basemap.tpk.zip on the same server, which zip writes into the
     * served folder.
     */
    private static final String MAP_INFO =
            "{\"ver\":9,\"url\":\"http://127.0.0.1:8642/files/basemap.tpk.zip\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Folder returned by Host.serve, kept so tests can add or change served files after the screen
     * is open.
     */
    private File data;
    private ActivityController<TrafficHud> controller;
    private TrafficHud hud;

    @After
    public void stop() {
        closeMap();
        BackendServer.stop();
    }

    /** A map left open stays subscribed to the app's events and speaks for later tests. */
    private void closeMap() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // Cleared so a second call does not destroy the same controller again.
            controller = null;
        }
    }

    /** Serves the index, app version 69 and the given files; opens the map until placed and checked. */
    private void open(String... files) throws IOException {
        List<String> all = new ArrayList<>(Arrays.asList("index.json",
                "{\"congest_index\":3.5,\"congest_index_update_time\":\"2026-12-15T08:30:00+0800\"}",
                "app/version.json", "{\"version_code\":69,\"version_name\":\"v69\"}"));
        // Extra pairs come after the two defaults; a repeated path is written again, and the later
        // content wins.
        all.addAll(Arrays.asList(files));
        data = Host.serve(tmp, all.toArray(new String[0]));
        // The old screen is closed only after the new files are served.
        closeMap();
        controller = Robolectric.buildActivity(TrafficHud.class).setup();
        hud = controller.get();
        // Both conditions must hold: the map has a centre, and the update check's toast has
        // appeared.
        Host.await(() -> map().getCenter() != null && LATEST.equals(ShadowToast.getTextOfLatestToast()));
    }

    private MapView map() {
        return hud.findViewById(R.id.map);
    }

    private Menu menu() {
        return shadowOf(hud).getOptionsMenu();
    }

    private void select(int id) {
        // Calls the handler directly, then idles so the dialogs and toasts it posts are in place.
        hud.onOptionsItemSelected(menu().findItem(id));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(AlertDialog d) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(shadowOf(d).getTitle());
    }

    private static void confirm() {
        // Always answers the latest alert, so call it right after the intended alert is shown.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A recreated map shows its own tips; the old one's stays among the shown toasts. */
    private static void awaitTip(String text) {
        // showedToast searches every toast shown, not just the latest.
        Host.await(() -> ShadowToast.showedToast(text));
    }

    private File basemap() {
        // The basemap file under the app's external files folder.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "basemap.tpk");
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    private String packaged() throws IOException {
        // The packaged basemap from raw resources, read as text to compare after a restore.
        try (InputStream in = hud.getResources().openRawResource(R.raw.basemap)) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private void zip(String entry, String content) throws IOException {
        // Written inside the served folder, so the archive is served at the url in MAP_INFO.
        File f = new File(data, "files/basemap.tpk.zip");
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            // The single entry's name is used as given, so "../evil.tpk" points outside the target
            // folder.
            z.putNextEntry(new ZipEntry(entry));
            z.write(content.getBytes(UTF_8));
        }
    }

    private static void providers(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        // The network provider is always off, so on alone decides whether any provider is enabled.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private static void fix(double x, double y) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(x);
        l.setLatitude(y);
        // Moves the main looper clock two seconds before stamping, so each fix carries a later
        // time than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Runs the location callbacks that the simulated fix queued.
        idle();
    }

    private void say(String words) {
        // The voice button opens an alert whose view is a text field; setting its text and
        // confirming replaces speech input.
        hud.findViewById(R.id.voice_search_button).performClick();
        ((EditText) shadowOf(alert()).getView()).setText(words);
        confirm();
    }

    private String banner() {
        ViewGroup c = hud.findViewById(R.id.speech_banner_container);
        // Only the newest banner counts; an empty container gives "".
        return c.getChildCount() == 0 ? "" : text(c.getChildAt(c.getChildCount() - 1));
    }

    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder s = new StringBuilder();
        // Concatenates the text of every TextView under v, depth first; other leaf views add
        // nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    @Test
    public void restrictionButtonAsksPlateThenOpensPage() throws Exception {
        open();
        View button = hud.findViewById(R.id.quick_limitinfo_button);
        button.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // With no stored plate, the button asks for one in a MaterialDialog and starts no
        // activity.
        assertTrue(d instanceof MaterialDialog && d.isShowing());
        assertNull(shadowOf(hud).getNextStartedActivity());

        // Once a plate is stored, the same click starts the restriction page.
        Utils.putStringIntoSharedPrefs(TrafficHud.PREF_PLATE_NUM, "浙A12345");
        button.performClick();
        RestrictInfoActivity page = Host.open(shadowOf(hud).getNextStartedActivity(),
                RestrictInfoActivity.class);
        // The plate goes into the url path percent-encoded: its non-ASCII first character as UTF-8
        // bytes, "A12345" unchanged.
        assertEquals("http://127.0.0.1:8642/restriction/page/%E6%B5%99A12345",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void layerTogglesFlipPrefsAndColour() throws Exception {
        open();
        int on = hud.getColor(R.color.light_blue_800);
        int off = hud.getColor(R.color.white);
        int[] ids = {R.id.layer_toggle_gas, R.id.layer_toggle_detect, R.id.layer_toggle_park};
        String[] keys = {"layoutToggleGas", "layoutToggleDetect", "layoutTogglePark"};
        for (int i = 0; i < ids.length; i++) {
            FloatingActionButton b = hud.findViewById(ids[i]);
            assertEquals(off, b.getColorNormal());
            b.performClick();
            // The default passed is the opposite of the expected value, so the assertion passes
            // only if the pref was actually written.
            assertTrue(keys[i], Utils.getBooleanFromSharedPrefs(keys[i], false));
            assertEquals(on, b.getColorNormal());
            b.performClick();
            assertFalse(keys[i], Utils.getBooleanFromSharedPrefs(keys[i], true));
            assertEquals(off, b.getColorNormal());
        }
        // The express button's pref is checked, but not its colour.
        View express = hud.findViewById(R.id.express_layer_button);
        express.performClick();
        assertTrue(Utils.getBooleanFromSharedPrefs("layoutToggleExpress", false));
        express.performClick();
        assertFalse(Utils.getBooleanFromSharedPrefs("layoutToggleExpress", true));
    }

    @Test
    public void locateWithoutProviderShowsSettingsPrompt() throws Exception {
        // Set before open, so the screen starts with no location provider.
        providers(false);
        open();
        // Any alert shown at startup; the layer event below must not replace it.
        AlertDialog before = alert();
        // A layer's own status event asks nothing more.
        OnStatusChangedListener status = ReflectionHelpers.getField(map(), "statusListener");
        List<Layer> layers = ReflectionHelpers.getField(map(), "layers");
        // An INITIALIZED event for the third layer must raise no further prompt.
        status.onStatusChanged(layers.get(2), OnStatusChangedListener.STATUS.INITIALIZED);
        idle();
        assertSame(before, alert());
        select(R.id.locate_switch);
        // Only the locate action raises the new prompt, titled as GPS not enabled, and gps_off
        // stays hidden.
        assertNotSame(before, alert());
        assertEquals(hud.getString(R.string.gps_not_enabled), title(alert()));
        assertFalse(menu().findItem(R.id.gps_off).isVisible());
        confirm();
        // Confirming opens the system location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(hud).getNextStartedActivity().getAction());
    }

    @Test
    public void followModeCentresOnFixesUntilPanned() throws Exception {
        providers(true);
        open();
        // Leaving follow mode hides gps_off and shows the exit toast; selecting locate_switch
        // makes gps_off visible again.
        select(R.id.gps_off);
        assertFalse(menu().findItem(R.id.gps_off).isVisible());
        assertEquals("已退出跟随定位模式", ShadowToast.getTextOfLatestToast());
        select(R.id.locate_switch);
        assertTrue(menu().findItem(R.id.gps_off).isVisible());

        // The first fix centres the map on it and shows the enter toast.
        fix(120.2, 30.3);
        assertEquals(120.2, map().getCenter().getX(), 1e-9);
        assertEquals(30.3, map().getCenter().getY(), 1e-9);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已进入跟随定位模式"));
        // A second fix recentres the map but must show no new toast.
        int tips = ShadowToast.shownToastCount();
        fix(120.21, 30.31);
        assertEquals(120.21, map().getCenter().getX(), 1e-9);
        assertEquals(tips, ShadowToast.shownToastCount());

        // A drag 50 pixels to the left, from (100, 100) to (50, 100) ten milliseconds later,
        // counts as panning and leaves follow mode.
        map().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 100, 0));
        idle();
        assertEquals("已退出跟随定位模式", ShadowToast.getTextOfLatestToast());
        double x = map().getCenter().getX();
        fix(120.3, 30.2);
        // After panning, a new fix no longer moves the centre.
        assertEquals(x, map().getCenter().getX(), 1e-9);
    }

    @Test
    public void offlineMapUpdateReplacesBasemap() throws Exception {
        open("api/map_info.json", MAP_INFO);
        // The archive holds one entry named basemap.tpk and is written after open.
        zip("basemap.tpk", "new tiles v9");
        Host.await(() -> menu().findItem(R.id.download_basemap).isVisible());
        assertEquals("更新离线地图", menu().findItem(R.id.download_basemap).getTitle().toString());
        select(R.id.download_basemap);
        confirm();
        awaitTip("成功更新离线地图到版本v9");
        // The extracted entry replaces the basemap, the zip beside it is removed, and the stored
        // version becomes 9, taken from MAP_INFO.
        assertEquals("new tiles v9", read(basemap()));
        assertFalse(new File(basemap() + ".zip").exists());
        assertEquals(9, Utils.getIntFromSharedPrefs("basemapVer", 0));
    }

    @Test
    public void zipEntryEscapingFolderAbortsAndRestoresPackagedMap() throws Exception {
        open("api/map_info.json", MAP_INFO);
        zip("../evil.tpk", "evil");
        Host.await(() -> menu().findItem(R.id.download_basemap).isVisible());
        // A local basemap and version 8 are set just before the download.
        Files.write(basemap().toPath(), "old".getBytes(UTF_8));
        Utils.putIntIntoSharedPrefs("basemapVer", 8);
        select(R.id.download_basemap);
        confirm();
        awaitTip("地图解压失败");
        // Nothing lands one level above the basemap folder, where "../evil.tpk" would resolve.
        assertFalse(new File(basemap().getParentFile().getParentFile(), "evil.tpk").exists());
        assertEquals(packaged(), read(basemap()));
        // A failed extraction restores the packaged basemap and its version 7, not the earlier
        // file and version 8.
        assertEquals(7, Utils.getIntFromSharedPrefs("basemapVer", 0));
    }

    @Test
    public void packagedBasemapVersionRule() throws Exception {
        // A local basemap with stored version 5 exists before the first open.
        basemap().getParentFile().mkdirs();
        Files.write(basemap().toPath(), "mine".getBytes(UTF_8));
        Utils.putIntIntoSharedPrefs("basemapVer", 5);
        open();
        // 5 is below the packaged 7, so open replaces the file with the packaged copy and stores
        // 7.
        assertEquals(packaged(), read(basemap()));
        assertEquals(7, Utils.getIntFromSharedPrefs("basemapVer", 0));

        Files.write(basemap().toPath(), "mine".getBytes(UTF_8));
        Utils.putIntIntoSharedPrefs("basemapVer", 9);
        open();
        // 9 is above 7, so the local file and version are kept.
        assertEquals("mine", read(basemap()));
        assertEquals(9, Utils.getIntFromSharedPrefs("basemapVer", 0));
    }

    @Test
    public void appUpdateCheckTipsConfirmsAndFails() throws Exception {
        open();
        // Version 70 is served only after startup, so only the forced check sees a newer version.
        Files.write(new File(data, "app/version.json").toPath(),
                "{\"version_code\":70,\"version_name\":\"v70\"}".getBytes(UTF_8));
        select(R.id.force_update);
        String usage = hud.getString(R.string.update_data_usage_title);
        // A newer version first asks about data usage; confirming shows a dialog naming v70.
        Host.await(() -> title(alert()).equals(usage));
        confirm();
        assertTrue(title(alert()).contains("v70"));
        assertTrue(alert().isShowing());

        // With the version file gone, the request fails and a failure toast appears.
        new File(data, "app/version.json").delete();
        select(R.id.force_update);
        Host.await(() -> ShadowToast.getTextOfLatestToast().startsWith("请求更新失败！"));
    }

    @Test
    public void shareStartsChooserWithTitle() throws Exception {
        open();
        hud.findViewById(R.id.quick_share_button).performClick();
        Intent chooser = shadowOf(hud).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent carrying the share subject and a PNG stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(hud.getString(R.string.share), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ImageReader png = ImageIO.getImageReadersBySuffix("png").next();
        // Reads only the PNG header; its size must equal the decor view's, so the capture covers
        // the whole screen.
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(stream.getPath()))) {
            png.setInput(in);
            View screen = hud.getWindow().getDecorView();
            assertEquals(screen.getWidth() + "x" + screen.getHeight(), png.getWidth(0) + "x" + png.getHeight(0));
        }
        // The map stays visible after the capture.
        assertEquals(View.VISIBLE, map().getVisibility());
    }

    @Test
    public void feedbackShowsDialog() throws Exception {
        open();
        select(R.id.menu_feedback);
        assertEquals("反馈", title(alert()));
        assertTrue(alert().isShowing());
        // The map stays visible behind the dialog.
        assertEquals(View.VISIBLE, map().getVisibility());
    }

    @Test
    public void legendOpensWithoutActionBarAndTapCloses() throws Exception {
        open();
        select(R.id.action_legend);
        LegendActivity legend = Host.open(shadowOf(hud).getNextStartedActivity(), LegendActivity.class);
        // The legend hides its action bar, and a tap on its content view finishes it.
        assertFalse(legend.getActionBar().isShowing());
        ((ViewGroup) legend.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(legend.isFinishing());
    }

    @Test
    public void wechatCodeShowsDialog() throws Exception {
        open();
        select(R.id.wechat_code);
        assertEquals(hud.getString(R.string.title_wechat_code), title(alert()));
        assertTrue(alert().isShowing());
    }

    @Test
    public void voiceSearchSpeaksRoadSpeedAndStops() throws Exception {
        open("api/roadname_aliases.json", "{\"ver\":1,\"aliases\":[{\"name\":\"文三路\",\"alias\":\"文三\"}]}",
                "roads.json", "[{\"road_name\":\"中河高架\",\"speed\":38.42,\"level\":2},"
                        + "{\"road_name\":\"文三路(学院路-教工路)\",\"speed\":21.56,\"level\":3}]");
        // Waits until alias version 1 is stored, so the alias is known before speaking.
        Host.await(() -> Utils.getIntFromSharedPrefs("roadnameAliasesVer", 0) == 1);
        View stop = hud.findViewById(R.id.button_stop_voice);
        // The alias leads to the road whose full name adds a bracketed section to the aliased
        // name.
        say("文三");
        Host.await(() -> stop.getVisibility() == View.VISIBLE);
        // The speed 21.56 is read out as 21.6, to one decimal place.
        assertEquals("文三路(学院路-教工路)当前车速每小时21.6公里。", banner());
        stop.performClick();
        // Stop hides the button as INVISIBLE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, stop.getVisibility());

        say("北山路");
        // A road absent from roads.json gets a not-found banner instead of a speed.
        Host.await(() -> banner().equals("没有找到北山路的路况信息"));

        BackendServer.stop();
        say("北山路");
        // With the server stopped, the request fails and the toast carries the connection error
        // text.
        awaitTip("无法获取道路车速：Connection refused");
    }
}
