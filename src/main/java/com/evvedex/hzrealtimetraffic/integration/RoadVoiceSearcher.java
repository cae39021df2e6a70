/*
 * Runs a chain of steps: the recognizer hands back the final text, a Realm alias lookup turns it
 * into a road name, and searchLevel asks the API for each road level in turn until one has a
 * matching record. The first level with matches is spoken through the shared TextSpeaker; if no
 * level matches, a not-found sentence is spoken instead. Recognition errors and request failures
 * are only toasted and end the search.
 */
package com.evvedex.hzrealtimetraffic.integration;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.evvedex.hzrealtimetraffic.RoadSpeedFragment;
import com.evvedex.hzrealtimetraffic.model.RoadAlias;
import com.evvedex.hzrealtimetraffic.model.SpeechMessage;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.loopj.android.http.JsonHttpResponseHandler;

import io.realm.Realm;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音搜索道路: hears a road name, maps it through the stored aliases and speaks that road's
 * current speed.
 */
public class RoadVoiceSearcher {
    private static final String TAG = "RoadVoiceSearcher";
    /**
     * The levels the road-speed screen shows: city trunk roads, then branch roads.
     */
    private static final int[] ROAD_LEVELS = {
            RoadSpeedFragment.ROAD_NET_LEVEL_BIG, RoadSpeedFragment.ROAD_NET_LEVEL_SMALL};
    private final Activity mActivity;
    private final TextSpeaker mSpeaker;
    private final SpeechRecognizer mIat;

    public RoadVoiceSearcher(Activity activity, TextSpeaker speaker) {
        mActivity = activity;
        mSpeaker = speaker;
        // Cloud engine and plain-text results, so the result string is used directly as the spoken
        // words.
        mIat = SpeechRecognizer.createRecognizer(activity, null);
        mIat.setParameter("engine_type", "cloud");
        mIat.setParameter("result_type", "plain");
    }

    public void startSearch() throws IOException {
        mIat.startListening(new RecognizerListener() {
            @Override
            public void onBeginOfSpeech() {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onResult(RecognizerResult result, boolean isLast) {
                // Only the final result starts a search, so one utterance leads to one search.
                if (isLast) {
                    searchRoad(result.getResultString().trim());
                }
            }

            @Override
            public void onError(SpeechError error) {
                Toast.makeText(mActivity, error.getPlainDescription(true), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The alias must equal the trimmed words exactly. For example, with a stored alias 德胜高架 for
     * 德胜快速路, hearing 德胜高架 searches 德胜快速路, while words with no alias are searched as heard.
     */
    private void searchRoad(String words) {
        RoadAlias alias = Realm.getDefaultInstance().where(RoadAlias.class)
                .equalTo("alias", words).findFirst();
        String roadName = alias != null ? alias.getName() : words;
        Log.i(TAG, String.format("语音搜索道路：%s -> %s", words, roadName));
        searchLevel(roadName, 0);
    }

    /**
     * Looks for the road in ROAD_LEVELS[levelIndex] and goes on to the next level when it is not
     * there. A level-3 record matches when its name starts with the road's name and a bracket.
     */
    private void searchLevel(final String roadName, final int levelIndex) {
        // Every level was tried without a match.
        if (levelIndex >= ROAD_LEVELS.length) {
            speak(String.format("没有找到%s的路况信息", roadName));
            return;
        }
        // The next level is requested only from inside this handler, so levels are asked one at a
        // time in ROAD_LEVELS order.
        ApiRestClient.getRoadSpeedsByLevel(ROAD_LEVELS[levelIndex], new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray records) {
                StringBuilder text = new StringBuilder();
                try {
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject o = records.getJSONObject(i);
                        String name = o.getString("road_name");
                        // For a road name 中河路 this accepts 中河路, 中河路(北段) and the same with the
                        // full-width bracket, but not 中河路北.
                        if (name.equals(roadName) || name.startsWith(roadName + "(")
                                || name.startsWith(roadName + "\uff08")) {
                            // Every matching section adds one sentence with the speed rounded to
                            // one decimal, so a road split into parts is read part by part.
                            text.append(String.format("%s当前车速每小时%.1f公里。", name,
                                    o.getDouble("speed")));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed record ends the loop, but matches already found are still
                    // spoken.
                    Log.e(TAG, e.getMessage());
                }
                if (text.length() > 0) {
                    speak(text.toString());
                } else {
                    searchLevel(roadName, levelIndex + 1);
                }
            }

            // A failed request ends the search: nothing is spoken and later levels are not tried.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                Toast.makeText(mActivity, "无法获取道路车速：" + throwable.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }

            // A network error comes to this form.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                // The cast picks the String overload, so both failure forms show the same toast.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * Speaking failures are logged, not passed on, because this runs inside response callbacks.
     */
    private void speak(String text) {
        try {
            mSpeaker.speak(new SpeechMessage(text));
        } catch (IOException e) {
            Log.e(TAG, "无法播报：" + e.getMessage());
        }
    }
}
