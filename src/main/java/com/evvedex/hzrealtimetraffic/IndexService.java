/*
 * Fetches the congestion index from the URL passed in the "url" extra and reports on the default
 * EventBus under the subject INDEX.UPDATE. A BEGIN event is posted before the request, then
 * SUCCESS carrying the index and update time, or FAILURE carrying the error message, and FINISH
 * when the request ends. Subscribers tell these events apart by subject and status.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.IntentService;
import android.content.Intent;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import de.greenrobot.event.EventBus;

import java.text.ParseException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexService extends IntentService {
    public final static String EB_SUBJECT = "INDEX.UPDATE";

    public IndexService() {
        super("IndexService");
    }

    public IndexService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");

        // Posted from the service's worker thread before the request is sent.
        EventBus.getDefault().post(new Event(EB_SUBJECT, Event.BEGIN));

        // Every request uses the single handler field below, whose callbacks post the remaining
        // events.
        JamRestClient.get(url, handler);
    }

    private AsyncHttpResponseHandler handler = new JsonHttpResponseHandler() {
        @Override
        public void onFinish() {
            EventBus.getDefault().post(new Event(EB_SUBJECT, Event.FINISH));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Event e = new Event(EB_SUBJECT, Event.FAILURE);
            // The message goes under the key "default", the same key a success uses for the index,
            // so subscribers must check the status before reading it.
            e.addValue("default", throwable.getMessage());
            EventBus.getDefault().post(e);
        }

        // A network error, or an error reply with no body or a JSON body, comes to these forms
        // and is posted the same way.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            onFailure(statusCode, headers, (String) null, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            onFailure(statusCode, headers, (String) null, throwable);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
            try {
                double index = responseBody.getDouble("congest_index");
                // Adding 0 minutes sends the time through Util.addFewMinutes, which declares
                // ParseException.
                String updateTime = Util.addFewMinutes(responseBody.getString("congest_index_update_time"), 0);
                Event e = new Event(EB_SUBJECT, Event.SUCCESS);
                e.addValue("default", index);
                e.addValue("updateTime", updateTime);
                EventBus.getDefault().post(e);
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
    };
}
