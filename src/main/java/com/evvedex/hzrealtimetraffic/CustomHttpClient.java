/*
 * Builds one process-wide HttpClient the first time it is asked for, on a thread-safe pooled
 * connection manager, then hands that same instance to every caller. All three timeouts use one
 * value, and plain and TLS sockets are registered on their default ports.
 */
package com.evvedex.hzrealtimetraffic;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One shared HttpClient, safe for several threads, with connect and read timeouts.
 */
public class CustomHttpClient {
    /**
     * Twenty seconds, used for waiting on a pooled connection, for connecting and for each socket
     * read.
     */
    private static final int TIMEOUT_MS = 20 * 1000;
    private static HttpClient customHttpClient;

    /**
     * Synchronized so two threads racing on the first call cannot each build a client; later calls
     * just return the cached one.
     */
    public static synchronized HttpClient getHttpClient() {
        if (customHttpClient == null) {
            HttpParams params = new BasicHttpParams();
            ConnManagerParams.setTimeout(params, TIMEOUT_MS);
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // The thread-safe connection manager lets several RestTasks share this client.
            customHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        }
        return customHttpClient;
    }
}
