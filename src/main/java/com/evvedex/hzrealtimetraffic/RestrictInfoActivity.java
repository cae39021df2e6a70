/*
 * Loads the driving-restriction web page for the plate number saved in shared preferences into a
 * JavaScript-enabled WebView. A progress dialog covers the load until onPageFinished closes it,
 * and load errors are logged and shown as a toast.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.laic.android.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RestrictInfoActivity extends Activity {

    private static final String PREF_PLATE_NUM = "plateNumber";

    private static final String TAG = "RestrictInfoActivity";

    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_restrict_info);

        webview = (WebView) findViewById(R.id.webview);
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Assigned before the client is set, because onPageFinished reads it; onReceivedError only
        // logs and shows a toast.
        progressBar = ProgressDialog.show(this, "限行信息", "加载中...");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i (TAG, "Finished loading URL: " + url);
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String
                    failingUrl) {
                Log.e (TAG, "Error: " + description);
                Toast.makeText(RestrictInfoActivity.this, "限行信息加载错误: " + description, Toast
                        .LENGTH_SHORT).show();
            }
        });

        // When no plate has been saved, the empty default is used.
        String plate = Utils.getStringFromSharedPrefs(PREF_PLATE_NUM, "");

        try {
            // The plate is percent-encoded as UTF-8 and appended as one path segment, so base +
            // "/" + plate turns a plate "A 1" into "A+1".
            String url = String.format("%s/%s", getApplicationContext().getString(R.string
                    .restriction_check_url), URLEncoder.encode(plate, "utf-8"));

            Log.d(TAG, String.format("加载H5限行信息页面：%s.", url));
            webview.loadUrl(url);

        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; it
            // appends the raw plate straight to the base URL.
            webview.loadUrl(getApplicationContext().getString(R.string.restriction_check_url) +
                    plate);
            Log.e (TAG, String.format ("URL Encode车牌出错：", e.getMessage()));
            e.printStackTrace();
        }
    }

    private ProgressDialog progressBar;
}
