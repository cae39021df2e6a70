package com.evvedex.hzrealtimetraffic.integration;

import android.net.Uri;

import com.evvedex.hzrealtimetraffic.HzRealtimeTraffic;
import com.evvedex.hzrealtimetraffic.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 后台API访问客户端: one shared asynchronous client against the API address setting.
 */
public class ApiRestClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    private static String url(String path) {
        return HzRealtimeTraffic.getContext().getString(R.string.api_url) + path;
    }

    public static void getRoadnameAliases(int currentVer, AsyncHttpResponseHandler handler) {
        client.get(url("/roadname_aliases"), new RequestParams("ver", currentVer), handler);
    }

    public static void getRoadnameKewords(int currentVer, AsyncHttpResponseHandler handler) {
        client.get(url("/roadname_keywords"), new RequestParams("ver", currentVer), handler);
    }

    public static void getRoadSpeedsByLevel(int level, AsyncHttpResponseHandler handler) {
        client.get(url("/road_speeds/" + level), handler);
    }

    public static void getMapInfo(AsyncHttpResponseHandler handler) {
        client.get(url("/map_info"), handler);
    }

    public static void getRealtimeLimitedInfo(String plateNumber, AsyncHttpResponseHandler handler) {
        client.get(url("/restriction/" + Uri.encode(plateNumber)), handler);
    }
}
