package com.evvedex.hzrealtimetraffic;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;

/**
 * One shared HttpClient, safe for several threads, with connect and read timeouts.
 */
public class CustomHttpClient {
    private static final int TIMEOUT_MS = 20 * 1000;
    private static HttpClient customHttpClient;

    public static synchronized HttpClient getHttpClient() {
        if (customHttpClient == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(TIMEOUT_MS)
                    .setConnectionRequestTimeout(TIMEOUT_MS)
                    .setSocketTimeout(TIMEOUT_MS)
                    .build();
            // The pooling connection manager lets several RestTasks share this client.
            customHttpClient = HttpClients.custom()
                    .setDefaultRequestConfig(config)
                    .setMaxConnTotal(20)
                    .build();
        }
        return customHttpClient;
    }
}
