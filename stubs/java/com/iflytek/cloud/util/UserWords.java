/* Stand-in for iFlytek's UserWords: words for a lexicon upload, as JSON text. */
package com.iflytek.cloud.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserWords {
    private final List<String> mWords = new ArrayList<>();

    public void putWord(String word) {
        mWords.add(word);
    }

    @Override
    public String toString() {
        JSONObject group = new JSONObject(Map.of("name", "default", "words", new JSONArray(mWords)));
        return new JSONObject(Map.of("userword", new JSONArray().put(group))).toString();
    }
}
