/*
 * Drives RoadSpeedActivity against roads served as JSON. Page 0 lists favourites; pages 1 and 2
 * list roads of level 2 and level 3. Helpers build roads.json from "name;speed;class;level"
 * strings, open the activity with a fixed device id, and wait after each load until a page's
 * adapter is replaced. The checks cover row text and colours, search, favouriting with a
 * confirming dialog on removal, refresh, and the footer time.
 */
package com.evvedex.hzrealtimetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import backend.BackendServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoadSpeedTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so the screen can be fully closed before the next open and after each test.
     */
    private ActivityController<RoadSpeedActivity> opened;

    @After
    public void stop() {
        close();
        BackendServer.stop();
    }

    // An open screen would also answer the next one's favourite events.
    private void close() {
        if (opened != null) {
            opened.pause().stop().destroy();
        }
    }

    /**
     * Each string is split on ';' into exactly the four format arguments: name, speed, road_class
     * and level. The last three go into the JSON unquoted, as numbers, and every road shares one
     * record_date.
     */
    private void serveRoads(String... roads) throws Exception {
        String json = "";
        for (String r : roads) {
            String[] f = r.split(";");
            json += String.format(",{\"road_name\":\"%s\",\"speed\":%s,\"road_class\":%s,\"level\":%s,"
                    + "\"record_date\":\"2026-12-15T08:30:00+0800\"}", (Object[]) f);
        }
        // substring(1) drops the leading comma; with no roads, json is empty and substring throws
        // StringIndexOutOfBoundsException.
        Host.serve(tmp, "roads.json", "[" + json.substring(1) + "]");
    }

    private RoadSpeedActivity open() {
        close();
        // The device id is set before the activity is created.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        opened = Robolectric.buildActivity(RoadSpeedActivity.class).setup();
        RoadSpeedActivity a = opened.get();
        // Page 0 loads first, so its adapter marks the screen as ready.
        Host.await(() -> a.getFragment(0).getAdapter() != null);
        return a;
    }

    /**
     * Waits until the fragment at pos exists and holds a different adapter object than before the
     * action. Every load must therefore install a fresh adapter; a reload that kept the old one
     * would time out.
     */
    private static RoadSpeedAdapter load(RoadSpeedActivity a, int pos, Runnable action) {
        RoadSpeedAdapter old = a.getFragment(pos) == null ? null : a.getFragment(pos).getAdapter();
        action.run();
        Host.await(() -> a.getFragment(pos) != null && a.getFragment(pos).getAdapter() != old);
        return a.getFragment(pos).getAdapter();
    }

    private static RoadSpeedAdapter page(RoadSpeedActivity a, int pos) {
        return load(a, pos, () -> a.mPager.setCurrentItem(pos));
    }

    private static RoadSpeedAdapter refresh(RoadSpeedActivity a) {
        // Refreshes whichever page is current, through the refresh menu item.
        return load(a, a.mPager.getCurrentItem(),
                () -> a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(R.id.action_refresh)));
    }

    private static View row(RoadSpeedActivity a, int pos, int i) {
        // A null convertView makes getView build a fresh row.
        return a.getFragment(pos).getAdapter().getView(i, null, a.getFragment(pos).lv);
    }

    private static ToggleButton toggle(View row) {
        return row.findViewById(R.id.rs_favorite);
    }

    /**
     * Joins texts with '|', so an empty TextView leaves an empty segment, as in "name||".
     */
    private static String text(View v, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() > 0 ? "|" : "").append(((TextView) v.findViewById(id)).getText());
        }
        return s.toString();
    }

    private static String footer(RoadSpeedActivity a) {
        return text(a.getWindow().getDecorView(), R.id.footer);
    }

    private static int background(View v) {
        // Throws ClassCastException if the background is not a plain colour drawable.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static boolean cached(RoadSpeedActivity a, String name) {
        // Exact, case-sensitive match against the activity's favourite roads.
        return a.getFavoriteRoad().stream().anyMatch(r -> r.getRoadName().equals(name));
    }

    @Test
    @Config(qualifiers = "de-rDE") // a comma for the decimal point
    public void pagesColoursSplitSearchAndRefresh() throws Exception {
        serveRoads("天目山路;18;2;2", "环城北路;20;2;2", "文三路(学院路--教工路)(东向西);14.35;3;3", "莫干山路;30;3;3");
        RoadSpeedActivity a = open();
        // Swiped on before page 1's roads arrive: each page still gets its own level's roads.
        a.mPager.setCurrentItem(1);
        // Both pages are set before page 1's data arrives.
        a.mPager.setCurrentItem(2);
        Host.await(() -> a.getFragment(1).getAdapter() != null && a.getFragment(2) != null
                && a.getFragment(2).getAdapter() != null);
        a.mPager.setCurrentItem(1);
        RoadSpeedAdapter trunk = a.getFragment(1).getAdapter();
        View tianmu = row(a, 1, 0);
        // The legend shows "18.0" with a point despite the German locale, so the speed text does
        // not follow the locale.
        assertEquals("天目山路|18.0", text(tianmu, R.id.rs_road_name, R.id.rs_legend));
        // Road class 2 at speed 18 gets the same colour as Util.getJamIndexColor(2, 18).
        assertEquals(Color.rgb(238, 150, 50), background(tianmu.findViewById(R.id.rs_legend)));
        // The query is the start of only the second level-2 name, so the trunk adapter drops to
        // one row.
        a.onQueryTextChange("环城");
        Host.await(() -> trunk.getCount() == 1);
        assertEquals("环城北路", trunk.getItem(0).getRoadName());
        // This row was built before filtering, yet its toggle still favourites the first road.
        toggle(tianmu).setChecked(true);
        Host.await(() -> cached(a, "天目山路"));

        a.mPager.setCurrentItem(2);
        View branch = row(a, 2, 0);
        // The name "文三路(学院路--教工路)(东向西)" is split at its two bracketed groups into name, section
        // and direction.
        assertEquals("文三路|学院路--教工路|东向西", text(branch, R.id.rs_road_name, R.id.road_section, R.id.road_direction));
        // Reuses branch as convertView for a road without brackets.
        a.getFragment(2).getAdapter().getView(1, branch, a.getFragment(2).lv);
        // A recycled row clears the section and direction left over from the previous road.
        assertEquals("莫干山路||", text(branch, R.id.rs_road_name, R.id.road_section, R.id.road_direction));

        a.mPager.setCurrentItem(0);
        RoadSpeedAdapter favourites = refresh(a);
        // Only the road favourited above appears on page 0.
        assertEquals(1, favourites.getCount());
        assertEquals("天目山路", favourites.getItem(0).getRoadName());
        // The record_date time 08:30 at +0800 is shown as 00:30, the same offset-zero time as in
        // the minutes helper test.
        assertEquals("更新于 00:30", footer(a));
    }

    @Test
    public void favouriteAddThenUnfavouriteCancelAndConfirm() throws Exception {
        serveRoads("延安路;16.27;2;2");
        RoadSpeedActivity a = open();
        page(a, 1);
        View row = row(a, 1, 0);
        toggle(row).setChecked(true);
        Host.await(() -> cached(a, "延安路"));
        // A favourited row gets its own background; the removal below turns it back to white.
        assertEquals(0xFFFFF9C4, background(row));

        toggle(row).setChecked(false);
        // Unchecking asks first; the negative button keeps the toggle checked and the road cached.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(toggle(row).isChecked());
        assertTrue(cached(a, "延安路"));

        toggle(row).setChecked(false);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Only the positive button removes the favourite.
        Host.await(() -> !cached(a, "延安路"));
        assertEquals(Color.WHITE, background(row));
        a.mPager.setCurrentItem(0);
        assertEquals(0, refresh(a).getCount());
    }

    private static void answerDialog(int button) {
        // Waits for the latest alert to show, clicks, then waits for it to close, so the click's
        // effect has run.
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Host.await(() -> !dialog.isShowing());
    }

    @Test
    public void favouritesByNameIgnoringCaseEmptyAndFailedLoads() throws Exception {
        // BackendServer is not started here, so the road load fails with a network error.
        open(); // no backend: a network error
        assertEquals("暂无你关注的路段", ShadowToast.getTextOfLatestToast());
        // Clears earlier toasts, so the next assertion sees only the toast from the next open.
        ShadowToast.reset();
        // The server runs but has no roads.json, so the load fails a different way.
        Host.serve(tmp, "other.json", "[]");
        RoadSpeedActivity failed = open();
        assertEquals("暂无你关注的路段", ShadowToast.getTextOfLatestToast());
        assertEquals("没有数据", footer(failed));

        // The two names differ only in case.
        serveRoads("Ring Rd;30;2;2", "ring rd;30;2;2");
        RoadSpeedActivity a = open();
        // Nothing is favourited yet, so page 0 stays empty and the footer shows the no-data text.
        assertEquals("没有数据", footer(a));
        page(a, 1);
        toggle(row(a, 1, 0)).setChecked(true);
        Host.await(() -> cached(a, "Ring Rd"));
        // Favouriting "Ring Rd" also brings "ring rd" onto the favourites page at index 1, so
        // favourites match names ignoring case.
        assertEquals("ring rd", refresh(a).getItem(1).getRoadName());
        // For the same reason, the second road's toggle on page 1 shows as checked.
        assertTrue(toggle(row(a, 1, 1)).isChecked());
    }
}
