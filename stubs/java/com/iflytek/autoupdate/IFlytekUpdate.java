/* Stand-in for iFlytek's IFlytekUpdate: asks the URL in string resource update_check_url for
   {"version_code", "version_name", "update_info"} and compares with the app's versionCode. */
package com.iflytek.autoupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class IFlytekUpdate {
    private static final String TAG = "IFlytekUpdate";
    private static IFlytekUpdate sInstance;

    public static synchronized IFlytekUpdate getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IFlytekUpdate();
        }
        return sInstance;
    }

    /**
     * Ignored here.
     */
    public void setDebugMode(boolean debug) {
    }

    /**
     * Parameters are ignored here, while the iFlytek SDK applies them to its update check.
     */
    public void setParameter(String key, String value) {
    }

    public void autoUpdate(final Context context, final IFlytekUpdateListener listener) {
        new Thread(() -> {
            UpdateInfo info = null;
            try {
                int id = context.getResources().getIdentifier("update_check_url", "string",
                        context.getPackageName());
                HttpURLConnection c = (HttpURLConnection) new URL(context.getString(id)).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                try {
                    if (c.getResponseCode() == 200) {
                        JSONObject o = new JSONObject(new String(c.getInputStream().readAllBytes(),
                                StandardCharsets.UTF_8));
                        int mine = context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0).versionCode;
                        info = new UpdateInfo(o.getInt("version_code") > mine
                                ? UpdateType.Compatible : UpdateType.NoNeed,
                                o.getString("version_name"), o.optString("update_info"));
                    }
                } finally {
                    c.disconnect();
                }
            } catch (Exception e) {
                Log.w(TAG, "update check failed", e);
            }
            final UpdateInfo result = info;
            new Handler(Looper.getMainLooper()).post(
                    () -> listener.onResult(result == null ? 1 : 0, result));
        }).start();
    }

    public void showUpdateInfo(Context context, UpdateInfo info) {
        new AlertDialog.Builder(context)
                .setTitle("新版本 " + info.getUpdateVersion())
                .setMessage(info.getUpdateInfo())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
