/*
 * Wraps one static AsyncHttpClient so every GET goes through the same client instance; callers
 * pass the full URL and a handler and get back a RequestHandle for the request.
 */
package com.evvedex.hzrealtimetraffic;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

/**
 * One shared asynchronous client for the app's GET requests to full URLs.
 */
public class JamRestClient {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static RequestHandle get(String url, AsyncHttpResponseHandler handler) {
        return client.get(url, handler);
    }
}
