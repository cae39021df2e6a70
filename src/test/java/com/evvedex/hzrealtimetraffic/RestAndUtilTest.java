/*
 * Runs RestTask and RestTaskFragment against BackendServer and checks that each delivers either
 * the body or an HTTP status on the main thread, including a fragment in a recreated activity
 * after its dialog was cancelled. Also checks Util's connectivity text, the jam-index and speed
 * colour bands, the minutes helper, and SpeechMessage parsing from JSON.
 */
package com.evvedex.hzrealtimetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import backend.BackendServer;

import com.evvedex.hzrealtimetraffic.model.SpeechMessage;

import java.text.ParseException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class RestAndUtilTest {
    /**
     * Same port that Host.serve starts BackendServer on.
     */
    private static final String URL = "http://127.0.0.1:8642/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        // Each test starts the server through Host.serve; stopping it here keeps one test's folder
        // from being served to the next.
        BackendServer.stop();
    }

    // Keeps each answer; answers come on the main thread.
    static class Answers implements RestTask.ResponseCallback, RestTaskFragment.IRestCallback {
        /**
         * Both callback types add to this one list, so task and fragment results compare as equal
         * string lists.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        public void onSuccess(String body) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            got.add(body);
        }

        public void onError(Exception e) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            // Records "HTTP " plus the status; any exception that is not an HttpResponseException
            // fails here with ClassCastException.
            got.add("HTTP " + ((HttpResponseException) e).getStatusCode());
        }
    }

    @Test
    public void restTaskAndFragmentDeliverBodyOrError() throws Exception {
        Host.serve(tmp, "note.json", "[\"路况\"]");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Answers task = new Answers();
        Answers fragment = new Answers();
        // "note" must answer with the body of note.json, "missing" with a 404.
        for (String path : new String[] {"note", "missing"}) {
            RestTask t = new RestTask();
            t.setResponseCallback(task);
            t.execute(new HttpGet(URL + path));
            RestTaskFragment f = new RestTaskFragment();
            f.setUrl(URL + path);
            f.setCallback(fragment);
            activity.getSupportFragmentManager().beginTransaction().add(f, path).commit();
            // Answers arrive on the main looper, which runs only inside await, so size plus one is
            // the count after this request's answer.
            int n = task.got.size() + 1;
            // Also waits for the fragment's progress dialog to exist and be dismissed, so the
            // fragment's answer is in too.
            Host.await(() -> task.got.size() == n && f.mProgress != null && !f.mProgress.isShowing());
        }
        assertEquals(List.of("[\"路况\"]", "HTTP 404"), task.got);
        assertEquals(task.got, fragment.got);

        // The dialog is cancelled, then the device turns: the new activity asks again.
        ActivityController<FragmentActivity> turned = Robolectric.buildActivity(FragmentActivity.class).setup();
        RestTaskFragment f = new RestTaskFragment();
        f.setUrl(URL + "note");
        f.setCallback(fragment);
        turned.get().getSupportFragmentManager().beginTransaction().add(f, "turned").commit();
        // Runs the commit now, so the fragment's progress dialog exists before onCancel receives
        // it.
        turned.get().getSupportFragmentManager().executePendingTransactions();
        f.onCancel(f.mProgress);
        turned.recreate();
        // The loop produced the first two answers, so a third can only come from the fragment
        // after recreation.
        Host.await(() -> fragment.got.size() == 3);
        assertEquals("[\"路况\"]", fragment.got.get(2));
    }

    private static String status(int type, boolean connected) {
        Context c = RuntimeEnvironment.getApplication();
        // A negative type means no active network; otherwise a CONNECTED, available network of
        // that type, with connected deciding isConnected.
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0
                ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, connected));
        return Util.isOnline(c) + " " + Util.getConnectivityStatus(c) + " " + Util.getConnectivityStatusString(c);
    }

    @Test
    public void connectivityAndSpeechMessage() {
        assertEquals("true 1 Wifi enabled", status(ConnectivityManager.TYPE_WIFI, true));
        assertEquals("true 2 Mobile data enabled", status(ConnectivityManager.TYPE_MOBILE, true));
        // A Wi-Fi network that is not connected reads the same as having none.
        assertEquals("false 0 Not connected to Internet", status(ConnectivityManager.TYPE_WIFI, false));
        assertEquals("false 0 Not connected to Internet", status(-1, false));
        SpeechMessage m = SpeechMessage.fromGson("{\"mSpeechText\":\"天目山路畅通\"}");
        // When the JSON has no colour field, getBgColor gives -1.
        assertEquals("天目山路畅通 -1", m.getSpeechText() + " " + m.getBgColor());
    }

    @Test
    public void indexAndSpeedCutPoints() {
        // Each pair straddles a cut point. 2.0 and 8.0 already take the next band, so each band
        // includes its lower bound.
        double[] index = {1.99, 2.0, 7.99, 8.0};
        int[] colour = {Color.rgb(69, 139, 42), Color.rgb(111, 213, 68), Color.rgb(238, 150, 50), Color.RED};
        String[] desc = {"畅通", "基本畅通", "中度拥堵", "严重拥堵"};
        for (int i = 0; i < index.length; i++) {
            assertEquals(colour[i] + desc[i], Util.getJamIndexColor(index[i]) + Util.getJamIndexDesc(index[i]));
        }
        // Speeds 18 and 20 with the same first argument fall in different bands. At 20, a first
        // argument of 3 gives black instead of yellow, so the speed bands depend on the first
        // argument.
        assertEquals(Color.rgb(238, 150, 50), Util.getJamIndexColor(2, 18));
        assertEquals(Color.rgb(255, 255, 86), Util.getJamIndexColor(2, 20));
        assertEquals(Color.BLACK, Util.getJamIndexColor(3, 20));
    }

    @Test
    public void addFewMinutesOffsetAndMalformed() throws Exception {
        // 07:50 plus 15 minutes is 08:05 at +0800, which the expected text shows at offset zero as
        // 00:05.
        assertEquals("00:05", Util.addFewMinutes("2026-12-16T07:50:00+0800", 15));
        // A "Z" suffix in place of a numeric offset must make parsing fail.
        assertThrows(ParseException.class, () -> Util.addFewMinutes("2026-12-15T08:30:00Z", 0));
    }
}
