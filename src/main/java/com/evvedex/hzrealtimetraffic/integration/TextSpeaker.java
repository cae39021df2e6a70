/*
 * Pairs a banner with a synthesis run. speak replaces any visible banner, shows the message's own
 * banner and starts speaking; the end of speech, natural or forced, hides the banner and tells the
 * listener. mBanner is the one piece of state these paths share.
 */
package com.evvedex.hzrealtimetraffic.integration;

import android.app.Activity;
import android.view.ViewGroup;

import com.evvedex.hzrealtimetraffic.model.SpeechMessage;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.IOException;

/**
 * 语音播报: speaks a SpeechMessage through the speech synthesizer while its banner shows in the
 * given container.
 */
public class TextSpeaker {

    /**
     * Told when speaking starts and when it ends, by completion or by cancelSpeak.
     */
    public interface SpeechListener {
        void onSpeakStart();

        void onSpeakEnd();
    }

    private final Activity mActivity;
    private final ViewGroup mBannerContainer;
    private final SpeechSynthesizer mTts;
    private SpeechListener mSpeechListener;
    /**
     * The banner now shown, or null when none is.
     */
    private Crouton mBanner;

    public TextSpeaker(Activity activity, ViewGroup bannerContainer) {
        mActivity = activity;
        mBannerContainer = bannerContainer;
        mTts = SpeechSynthesizer.createSynthesizer(activity, null);
        mTts.setParameter("engine_type", "cloud");
    }

    public void setSpeechListener(SpeechListener listener) {
        mSpeechListener = listener;
    }

    public void speak(SpeechMessage message) throws IOException {
        // A new message removes the old banner first, so at most one is on screen at a time.
        hideBanner();
        mBanner = message.generateTip(mActivity, mBannerContainer);
        mBanner.show();
        mTts.startSpeaking(message.getSpeechText(), new VoiceSynthesizerListener() {
            @Override
            public void onSpeakBegin() {
                if (mSpeechListener != null) {
                    mSpeechListener.onSpeakStart();
                }
            }

            @Override
            public void onCompleted(SpeechError speechError) {
                super.onCompleted(speechError);
                speakEnded();
            }
        });
    }

    /**
     * Ends at once on the caller's side: the banner goes and onSpeakEnd fires without waiting for
     * the synthesizer.
     */
    public void cancelSpeak() throws IOException {
        mTts.stopSpeaking();
        speakEnded();
    }

    private void speakEnded() {
        hideBanner();
        if (mSpeechListener != null) {
            mSpeechListener.onSpeakEnd();
        }
    }

    private void hideBanner() {
        if (mBanner != null) {
            Crouton.hide(mBanner);
            // Clearing the reference makes a second hide do nothing.
            mBanner = null;
        }
    }
}
