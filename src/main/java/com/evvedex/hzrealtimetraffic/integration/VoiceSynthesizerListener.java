/*
 * Receives the speech synthesizer's callbacks; only playback progress and completion are handled.
 * Progress is logged at verbose level, and a completion that carries an error shows a long toast
 * and logs the error message. The remaining callbacks are left empty.
 */
package com.evvedex.hzrealtimetraffic.integration;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;
import com.evvedex.hzrealtimetraffic.HzRealtimeTraffic;

/**
 * 语音合成回调
 *
 */
public class VoiceSynthesizerListener implements SynthesizerListener {

    private static final String TAG = "VoiceSynthesizerList";

    @Override
    public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

    }

    @Override
    public void onSpeakBegin() {

    }

    @Override
    public void onSpeakPaused() {

    }

    @Override
    public void onSpeakProgress(int percent, int beginPos, int endPos) {
        // %% gives a literal percent sign, so a percent of 40 logs as 语音合成播放进度为40%.
        Log.v(TAG, String.format("语音合成播放进度为%d%%", percent));
    }

    @Override
    public void onSpeakResumed() {

    }

    @Override
    public void onCompleted(SpeechError speechError) {
        // A null error means synthesis finished normally, so nothing is shown.
        if (speechError != null) {
            // Uses the application context, so the toast does not depend on any Activity.
            Toast.makeText(HzRealtimeTraffic.getContext(),
                    String.format("语音合成发生错误：%s", speechError.getPlainDescription(true)),
                    Toast.LENGTH_LONG)
                    .show();
            Log.e(TAG, speechError.getMessage());
        }
    }

    @Override
    public void onEvent(int eventType, int arg1, int arg2, Bundle bundle) {

    }
}
