/* Stand-in for the laic Utils: default SharedPreferences access, bitmap and JSON helpers. */
package com.laic.android.util;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.evvedex.hzrealtimetraffic.HzRealtimeTraffic;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(HzRealtimeTraffic.getContext());
    }

    public static int getIntFromSharedPrefs(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putIntIntoSharedPrefs(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public static String getStringFromSharedPrefs(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putStringIntoSharedPrefs(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static boolean getBooleanFromSharedPrefs(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBooleanIntoSharedPrefs(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Drawable fixIconFontDrawable(Drawable drawable) {
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    public static String joinJsonStringArray(JSONArray array, String separator) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(array.getString(i));
        }
        return sb.toString();
    }
}
