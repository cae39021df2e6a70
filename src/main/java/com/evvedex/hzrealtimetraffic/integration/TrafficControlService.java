package com.evvedex.hzrealtimetraffic.integration;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.Log;

import com.laic.android.util.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.evvedex.hzrealtimetraffic.Event;
import com.evvedex.hzrealtimetraffic.TrafficHud;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 限行询问Service
 *
 */
public class TrafficControlService extends IntentService {

    /**
     * Intent action string under which this service is addressed.
     */
    public static final String ACTION = "com.evvedex.hzrealtimetraffic.integration." +
            "TrafficControlService";
    public static final String EB_SUBJECT = "TRAFFIC_CONTROL.CHECK";
    private static final String TAG = "TrafficControlService";

    public TrafficControlService() {
        super("TrafficControlService");

    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // No plate number stored means no check at all, and no events are posted.
        String plateNumber = Utils.getStringFromSharedPrefs(TrafficHud.PREF_PLATE_NUM, "");
        if (!plateNumber.isEmpty()) {
            Log.i(TAG, "开始检查限行情况：" + plateNumber);
            // BEGIN is posted before the request. The handler later posts SUCCESS on a reply or
            // FAILURE on failure, and then FINISH from onFinish.
            EventBus.getDefault().post(new Event(EB_SUBJECT, Event.BEGIN));
            ApiRestClient.getRealtimeLimitedInfo(plateNumber, handler);
        }
    }

    /**
     * 限行情况回复处理
     */
    private JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Event event = new Event(EB_SUBJECT, Event.SUCCESS);

            try {
                Log.i(TAG, "当前限行情况回复：" + response.toString());

                // If limited_level is missing, getInt throws. The SUCCESS event is still posted,
                // but it carries neither msg nor limited_level.
                int limitedLevel = response.getInt("limited_level");
                // An absent messages array is read as "not restricted today" and gets the default
                // text.
                JSONArray messages = response.optJSONArray("messages");
                if (messages != null) {
                    event.addValue("msg", Utils.joinJsonStringArray(messages, "，"));
                } else {
                    event.addValue("msg", "您的车牌不在今日限行范围内");
                }
                event.addValue("limited_level", limitedLevel);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }

            EventBus.getDefault().post(event);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString,
                              Throwable throwable) {
            Event event = new Event(EB_SUBJECT, Event.FAILURE);
            // The throwable's message may be null, so msg can be null here.
            event.addValue("msg", throwable.getMessage());
            EventBus.getDefault().post(event);
        }

        // A network error comes to this form and is posted the same way.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                              JSONObject errorResponse) {
            onFailure(statusCode, headers, (String) null, throwable);
        }

        @Override
        public void onFinish() {
            // Posted after either outcome, so subscribers can treat FINISH as the end of the check.
            EventBus.getDefault().post(new Event(EB_SUBJECT, Event.FINISH));
        }
    };
}
