/* Stand-in for iFlytek's SpeechRecognizer: the spoken words are typed into a dialog (the
   context must be an Activity); lexicons are kept in memory. */
package com.iflytek.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    static final Map<String, String> LEXICONS = new HashMap<>();
    private final Context mContext;
    private AlertDialog mDialog;

    private SpeechRecognizer(Context context) {
        mContext = context;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(0));
        }
        return new SpeechRecognizer(context);
    }

    /**
     * Parameters are ignored here, unlike iFlytek, which applies them to the session.
     */
    public void setParameter(String key, String value) {
    }

    public int updateLexicon(final String name, String words, final LexiconListener listener) {
        LEXICONS.put(name, words);
        new Handler(Looper.getMainLooper()).post(() -> listener.onLexiconUpdated(name, null));
        return 0;
    }

    /**
     * Shows a text box instead of recording from the microphone as iFlytek does; blank, cancelled
     * or dismissed input reports error 10118.
     */
    public int startListening(final RecognizerListener listener) {
        cancel();
        final EditText input = new EditText(mContext);
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle("语音输入")
                .setView(input)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String text = input.getText().toString();
                    if (text.trim().isEmpty()) {
                        silent(listener);
                        return;
                    }
                    listener.onBeginOfSpeech();
                    listener.onEndOfSpeech();
                    listener.onResult(new RecognizerResult(text), true);
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> silent(listener))
                .setOnCancelListener(d -> silent(listener))
                .show();
        return 0;
    }

    private static void silent(RecognizerListener listener) {
        listener.onError(new SpeechError(10118, "您好像没有说话哦"));
    }

    public void cancel() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
