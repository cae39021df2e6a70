/* Stand-in for iFlytek's SpeechSynthesizer: logs the text and reports begin, progress and
   completion on the main thread, taking 150 ms per character. */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SpeechSynthesizer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSpeaking;

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
        SpeechSynthesizer s = new SpeechSynthesizer();
        if (listener != null) {
            s.mHandler.post(() -> listener.onInit(0));
        }
        return s;
    }

    /**
     * Ignored here, unlike iFlytek, so voice, speed and volume settings have no effect.
     */
    public void setParameter(String key, String value) {
    }

    public int startSpeaking(final String text, final SynthesizerListener listener) {
        stopSpeaking();
        Log.i("SpeechSynthesizer", "speak: " + text);
        mSpeaking = true;
        final long time = 150L * text.length();
        final int len = text.length();
        // onBufferProgress is never called here.
        mHandler.post(listener::onSpeakBegin);
        for (int i = 1; i <= 4; i++) {
            final int step = i;
            mHandler.postDelayed(() -> listener.onSpeakProgress(step * 25, 0, len * step / 4),
                    time * step / 4);
        }
        mHandler.postDelayed(() -> {
            mSpeaking = false;
            listener.onCompleted(null);
        }, time + 1);
        return 0;
    }

    public void stopSpeaking() {
        mHandler.removeCallbacksAndMessages(null);
        mSpeaking = false;
    }

    public boolean isSpeaking() {
        return mSpeaking;
    }
}
