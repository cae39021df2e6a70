/*
 * Each method turns its arguments into a path, puts the api_url string resource in front and fires
 * an asynchronous GET through JamRestClient; results go only to the caller's handler.
 */
package com.evvedex.hzrealtimetraffic.integration;

import android.net.Uri;

import com.evvedex.hzrealtimetraffic.HzRealtimeTraffic;
import com.evvedex.hzrealtimetraffic.JamRestClient;
import com.evvedex.hzrealtimetraffic.R;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * 后台API访问客户端: the app's shared asynchronous client against the API address setting.
 */
public class ApiRestClient {

    /**
     * Plain concatenation: every path here starts with a slash, so a base ending in one would give
     * a double slash.
     */
    private static String url(String path) {
        return HzRealtimeTraffic.getContext().getString(R.string.api_url) + path;
    }

    public static void getRoadnameAliases(int currentVer, AsyncHttpResponseHandler handler) {
        JamRestClient.get(url("/roadname_aliases?ver=" + currentVer), handler);
    }

    public static void getRoadnameKewords(int currentVer, AsyncHttpResponseHandler handler) {
        JamRestClient.get(url("/roadname_keywords?ver=" + currentVer), handler);
    }

    public static void getRoadSpeedsByLevel(int level, AsyncHttpResponseHandler handler) {
        JamRestClient.get(url("/road_speeds/" + level), handler);
    }

    public static void getMapInfo(AsyncHttpResponseHandler handler) {
        JamRestClient.get(url("/map_info"), handler);
    }

    public static void getRealtimeLimitedInfo(String plateNumber, AsyncHttpResponseHandler handler) {
        // Uri.encode escapes the plate's non-ASCII characters and any slash, so the plate stays a
        // single path segment.
        JamRestClient.get(url("/restriction/" + Uri.encode(plateNumber)), handler);
    }
}
