/* Stand-in for iFlytek's LexiconListener: answer to a lexicon upload. */
package com.iflytek.cloud;

public interface LexiconListener {
    void onLexiconUpdated(String lexiconId, SpeechError error);
}
