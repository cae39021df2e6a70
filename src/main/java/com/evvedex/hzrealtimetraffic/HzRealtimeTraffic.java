/*
 * Sets up process-wide services once at startup: crash reporting, the speech SDK with the app id,
 * the static context, two version-checked refreshes of server data, a device location logger and
 * the default Realm database. Road aliases are fetched from the server and replace the local Realm
 * table, while road keywords are uploaded to the speech recognizer as a user lexicon. Each refresh
 * sends the locally stored version and saves the server's version after applying it, so an
 * unchanged version skips the work. Both refreshes are posted to the main thread's queue, so they
 * run only after onCreate has finished.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.iflytek.cloud.LexiconListener;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.util.UserWords;
import com.iflytek.sunflower.FlowerCollector;
import com.laic.android.util.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.pgyersdk.crash.PgyCrashManager;
import com.evvedex.hzrealtimetraffic.integration.ApiRestClient;
import com.evvedex.hzrealtimetraffic.integration.DeviceLogger;
import com.evvedex.hzrealtimetraffic.model.RoadAlias;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HzRealtimeTraffic extends Application {
    /**
     * Shared-preference keys holding the last applied version of each list; they read as 0 when
     * nothing has been applied yet.
     */
    private final static String ROADNAME_ALIASES_VER = "roadnameAliasesVer";
    private final static String ROADNAME_KEYWORDS_VER = "roadnameKeywordsVer";
    /**
     * Set in onCreate and returned by getContext; it is null before onCreate runs.
     */
    private static Context mContext = null;
    private static final String TAG = "HzRealtimeTraffic";
    private DeviceLogger mLocationLogger;

    @Override
    public void onCreate() {
        // Installed before any other setup so later calls can load classes from secondary dex
        // files.
        MultiDex.install(this);

        super.onCreate();
        PgyCrashManager.register(this);

        FlowerCollector.setCaptureUncaughtException(true);

        // 设置你申请的应用appid
        SpeechUtility.createUtility(this, "appid=" + getString(R.string.voicecloud_app_id));

        Setting.setLogLevel(Setting.LOG_LEVEL.low);

        // Assigned before the refreshes are posted because the keyword callback creates its
        // recognizer with mContext.
        mContext = this;

        // 检查和更新道路别名列表
        checkAndUpdRoadAliases();

        // 检查和更新道路语音关键字
        checkAndUpdRoadKeywords();

        mLocationLogger = new DeviceLogger(this);
        mLocationLogger.startLocationLogger();

        // Schema version 3; when the stored schema does not match, the database is deleted and
        // starts empty rather than being migrated.
        RealmConfiguration config = new RealmConfiguration
                .Builder(mContext)
                .schemaVersion(3)
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(config);
        // Opened only to log the file path and closed at once; each alias callback opens its own
        // instance.
        final Realm realm = Realm.getDefaultInstance();
        Log.d(TAG, "REALM所在目录: " + realm.getPath());
        realm.close();
    }

    public static Context getContext() {
        return mContext;
    }

    private void checkAndUpdRoadAliases() {

        // The handler belongs to the main thread, and post runs the check only after onCreate
        // returns, by which point the default Realm configuration at its end has been set for the
        // callback below.
        Handler handler = new Handler();
        Runnable checkAliases = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "开始检查道路别名更新...");

                // Defaults to 0, so the first request sends version 0 and any other server version
                // causes a full load.
                final int currentVer = Utils.getIntFromSharedPrefs(ROADNAME_ALIASES_VER, 0);

                ApiRestClient.getRoadnameAliases(currentVer, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                        int verOnServer = 0;
                        // Opened inside the callback and closed in the finally block on every
                        // path.
                        final Realm realm = Realm.getDefaultInstance();
                        try {
                            verOnServer = data.getInt("ver");
                            // The test is for a different version, not a greater one, so a server
                            // version lower than the local one also replaces the list.
                            if (verOnServer != currentVer) {
                                JSONArray aliases = data.getJSONArray("aliases");

                                // Old aliases are deleted and new ones inserted in one
                                // transaction. The version is saved only after the commit, so a
                                // parse failure before that cancels the transaction, keeps the old
                                // list and retries on the next start.
                                realm.beginTransaction();
                                realm.where(RoadAlias.class)
                                        .findAll()
                                        .deleteAllFromRealm();

                                // For example, a reply of
                                // {"ver":5,"aliases":[{"name":"N","alias":"A"}]} leaves one
                                // RoadAlias row with name N and alias A, then saves 5 as the local
                                // version.
                                for (int i = 0; i < aliases.length(); i++) {
                                    RoadAlias alias = realm.createObject(RoadAlias.class);
                                    JSONObject aliasJson = aliases.getJSONObject(i);
                                    alias.setName(aliasJson.getString("name"));
                                    alias.setAlias(aliasJson.getString("alias"));
                                }
                                realm.commitTransaction();
                                Utils.putIntIntoSharedPrefs(ROADNAME_ALIASES_VER, verOnServer);
                                Log.i(TAG, String.format("成功更新道路别名到版本%d, 共有%d条纪录。", verOnServer, aliases.length()));
                            } else {
                                Log.i(TAG, "道路别名服务器版本和本地一致，无需更新");
                            }
                        } catch (JSONException e) {
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            // Only JSONException is caught here; a failed request reaches no
                            // override in this handler, so the local data and version stay as they
                            // were.
                            Log.e(TAG, e.getMessage());
                        } finally {
                            realm.close();
                        }
                    }
                });
            }
        };
        handler.post(checkAliases);
    }

    private void checkAndUpdRoadKeywords() {
        // The same main-thread deferral as the alias check, so this runs after onCreate returns.
        Handler handler = new Handler();
        Runnable checkKeywords = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "开始检查道路语音关键字更新...");

                // Defaults to 0 like the alias version, so the first run uploads whatever the
                // server holds.
                final int currentVer = Utils.getIntFromSharedPrefs(ROADNAME_KEYWORDS_VER, 0);
                ApiRestClient.getRoadnameKewords(currentVer, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                        int verOnServer = 0;
                        try {
                            verOnServer = data.getInt("ver");
                            if (verOnServer != currentVer) {
                                JSONArray keywords = data.getJSONArray("keywords");
                                // An empty list skips the upload, but the new version is still
                                // saved below.
                                if (keywords.length() > 0) {
                                    UserWords uw = new UserWords();
                                    for (int i = 0; i < keywords.length(); i++) {
                                        uw.putWord(keywords.getString(i));
                                    }

                                    // A new recognizer is created for each upload; the lexicon
                                    // result arrives later through the listener and is only
                                    // logged.
                                    SpeechRecognizer mIat = SpeechRecognizer.createRecognizer(mContext, null);
                                    mIat.setParameter("text_encoding", "utf-8");
                                    mIat.setParameter("engine_type", "cloud");
                                    mIat.updateLexicon("userword", uw.toString(), new LexiconListener() {
                                        @Override
                                        public void onLexiconUpdated(String s, SpeechError speechError) {
                                            if (speechError != null) {
                                                Log.d(TAG, String.format("无法上传道路语音关键字到讯飞：%s", speechError.toString()));
                                            } else {
                                                Log.d(TAG, "道路语音关键字上传成功!");
                                            }
                                        }
                                    });
                                }
                                // The version is saved as soon as the upload is started, before
                                // onLexiconUpdated reports, so an upload error is only logged and
                                // the saved version stays at the new value.
                                Utils.putIntIntoSharedPrefs(ROADNAME_KEYWORDS_VER, verOnServer);
                                Log.i(TAG, String.format("成功上传道路语音关键字版本%d到讯飞服务器, 共有%d个关键字。", verOnServer, keywords.length()));
                            } else {
                                Log.i(TAG, "道路语音关键字服务器版本和本地一致，无需更新");
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                });
            }
        };
        handler.post(checkKeywords);
    }
}
