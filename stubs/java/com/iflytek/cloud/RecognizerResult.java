/* Stand-in for iFlytek's RecognizerResult: the recognised text, as plain text. */
package com.iflytek.cloud;

public class RecognizerResult {
    private final String mText;

    RecognizerResult(String text) {
        mText = text;
    }

    public String getResultString() {
        return mText;
    }
}
