/* Stand-in for xUtils' HttpUtils: HTTP GET download to a file on a background thread. */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callback) {
        // No onStart callback is made here, unlike xUtils.
        HttpHandler<File> handler = new HttpHandler<>();
        Handler main = new Handler(Looper.getMainLooper());
        File file = new File(target);
        new Thread(() -> {
            HttpException error = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setReadTimeout(30000);
                int code = conn.getResponseCode();
                if (code / 100 != 2) {
                    error = new HttpException(code, "HTTP " + code);
                } else {
                    long total = conn.getContentLength();
                    long current = 0;
                    byte[] buf = new byte[65536];
                    try (InputStream in = conn.getInputStream();
                         OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while (!handler.isCancelled() && (n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            current += n;
                            long done = current;
                            if (total > 0) {
                                main.post(() -> {
                                    if (!handler.isCancelled()) {
                                        callback.onLoading(total, done, false);
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (IOException e) {
                error = new HttpException(0, e.toString());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            if (error != null || handler.isCancelled()) {
                file.delete();
            }
            HttpException failure = error;
            main.post(() -> {
                // A cancelled download ends silently here; xUtils reports it through onCancelled.
                if (handler.isCancelled()) {
                    return;
                }
                if (failure != null) {
                    callback.onFailure(failure, failure.getMessage());
                } else {
                    callback.onSuccess(new ResponseInfo<>(file));
                }
            });
        }).start();
        return handler;
    }
}
