/*
 * Robolectric tests of the app's start work: fetching the road alias and keyword lists by version,
 * storing aliases in Realm, uploading keywords and starting the location logger. Each test hands
 * Host.serve the API bodies, waits with Host.await for the asynchronous result and stops
 * BackendServer afterwards.
 */
package com.evvedex.hzrealtimetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import backend.BackendServer;

import com.evvedex.hzrealtimetraffic.integration.DeviceLogger;
import com.evvedex.hzrealtimetraffic.model.RoadAlias;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        BackendServer.stop();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the stored version of one list; for example, ver("Aliases") reads roadnameAliasesVer.
     * Returns 0 when the version was never saved.
     */
    private static int ver(String list) {
        return prefs().getInt("roadname" + list + "Ver", 0);
    }

    private void serve(int aliasVer, String alias, int keywordVer, String keywords) throws Exception {
        Host.serve(tmp, "api/roadname_aliases.json", "{\"ver\":" + aliasVer + ",\"aliases\":[" + alias + "]}",
                "api/roadname_keywords.json", "{\"ver\":" + keywordVer + ",\"keywords\":[" + keywords + "]}");
    }

    /**
     * Builds one alias entry as JSON; names are not escaped, so they must not contain a quote.
     */
    private static String alias(String name, String alias) {
        return "{\"name\":\"" + name + "\",\"alias\":\"" + alias + "\"}";
    }

    private static List<String> aliases() {
        List<String> out = new ArrayList<>();
        for (RoadAlias a : Realm.getDefaultInstance().where(RoadAlias.class).findAll()) {
            out.add(a.getName() + "=" + a.getAlias());
        }
        return out;
    }

    /**
     * Matches part of a message logged under the HzRealtimeTraffic tag.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("HzRealtimeTraffic").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void startStoresAliasesUploadsKeywordsAndLogsLocation() throws Exception {
        serve(5, alias("德胜快速路", "德胜高架"), 3, "\"文三路\"");
        // Polls until both server versions are stored, meaning both lists were handled.
        Host.await(() -> ver("Aliases") == 5 && ver("Keywords") == 3);
        assertEquals(List.of("德胜快速路=德胜高架"), aliases());
        assertTrue(logged("道路语音关键字上传成功"));
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Start-up also registers a DeviceLogger for GPS updates.
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).stream()
                .anyMatch(l -> l instanceof DeviceLogger));
    }

    @Test
    public void aliasAndKeywordVersionRules() throws Exception {
        // Local state before start: version 5 and one alias row with only a name, so its alias is
        // null.
        prefs().edit().putInt("roadnameAliasesVer", 5).commit();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.createObject(RoadAlias.class).setName("旧路");
        realm.commitTransaction();
        serve(5, alias("秋石快速路", "秋石高架"), 3, "");
        // Version 5 is the same on both sides, so the alias list is left alone; an empty keyword
        // list still stores version 3 but uploads nothing.
        Host.await(() -> logged("道路别名服务器版本和本地一致") && ver("Keywords") == 3);
        assertEquals(List.of("旧路=null"), aliases());
        assertFalse(logged("道路语音关键字上传成功"));

        serve(4, alias("秋石快速路", "秋石高架") + "," + alias("中河-上塘高架", "中河高架"), 3, "");
        // onCreate is run again to repeat the start work against the new server bodies.
        RuntimeEnvironment.getApplication().onCreate();
        Host.await(() -> ver("Aliases") == 4);
        // A lower server version, 4, still replaces the list, so any difference counts, not only a
        // newer version; the rows are expected in server order.
        assertEquals(List.of("秋石快速路=秋石高架", "中河-上塘高架=中河高架"), aliases());

        // An entry without its alias: the old list and version stay.
        serve(6, alias("之江路", "之江高架") + ",{\"name\":\"环城北路\"}", 3, "");
        RuntimeEnvironment.getApplication().onCreate();
        // This is the message of the JSON exception for the missing field.
        Host.await(() -> logged("No value for alias"));
        assertEquals(List.of("秋石快速路=秋石高架", "中河-上塘高架=中河高架"), aliases());
        assertEquals(4, ver("Aliases"));
    }
}
