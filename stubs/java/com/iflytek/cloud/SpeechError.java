/* Stand-in for iFlytek's SpeechError: an error code with a description. */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int mCode;

    public SpeechError(int code, String description) {
        super(description);
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + "(错误码:" + mCode + ")" : getMessage();
    }

    @Override
    public String toString() {
        return getPlainDescription(true);
    }
}
