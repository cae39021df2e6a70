/*
 * Carries a text to be spoken together with the tip shown on screen, and builds a Crouton banner
 * for that tip. Constructors without colors leave mCustomStyle false, so the banner uses
 * Style.INFO. The four-argument constructor turns on a custom style with its colors. Instances can
 * also be rebuilt from JSON through Gson.
 */
package com.evvedex.hzrealtimetraffic.model;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.gson.Gson;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * 语音消息实体
 *
 */
public class SpeechMessage {
    /**
     * Shared by every crouton that generateTip returns, so all tips get the same duration setting.
     */
    private static final Configuration CONFIGURATION_INFINITE = new Configuration.Builder()
            .setDuration(-1)
            .build();
    private String mSpeechText;
    private String mTip;
    /**
     * Stays -1 unless custom colors are given, and generateTip reads it only when mCustomStyle is
     * true.
     */
    private int mBgColor;
    private int mTextColor;
    private boolean mCustomStyle;

    /**
     * 从json串构造实体
     *
     * @param jsonStr json串
     * @return SpeechMessage
     */
    public static SpeechMessage fromGson(String jsonStr) {
        Gson gson = new Gson();
        // JSON keys must match the field names, such as mSpeechText, because no naming policy is
        // set. Missing keys keep the defaults that the no-argument constructor sets.
        return gson.fromJson(jsonStr, SpeechMessage.class);
    }

    /**
     * 定制构造函数
     *
     * @param speechText 语音文本
     * @param tip        提示文本
     * @param bgColor    提示框背景颜色
     * @param textColor  字体颜色
     */
    public SpeechMessage(String speechText, String tip, int bgColor, int textColor) {
        mSpeechText = speechText;
        mTip = tip;
        mBgColor = bgColor;
        mTextColor = textColor;
        mCustomStyle = true;
    }

    /**
     * 构造函数
     *
     * @param speechText 语音合成文本
     */
    public SpeechMessage(String speechText) {
        mSpeechText = speechText;
        // With a single text, the tip shows the same words that are spoken.
        mTip = speechText;
        mBgColor = -1;
        mTextColor = -1;
        mCustomStyle = false;
    }

    /**
     * 构造函数
     *
     * @param speechText 语音合成文本
     * @param tip        提示文本
     */
    public SpeechMessage(String speechText, String tip) {
        mSpeechText = speechText;
        mTip = tip;
        mBgColor = -1;
        mTextColor = -1;
        mCustomStyle = false;
    }

    /**
     * 反序列化构造函数
     */
    public SpeechMessage() {
        // Same fallback values as the other constructors without colors, so a deserialized message
        // uses Style.INFO unless its JSON sets mCustomStyle.
        mBgColor = -1;
        mTextColor = -1;
        mCustomStyle = false;
    }

    /**
     * 生成语音提示提示框
     *
     * @param activity 当前Activity
     * @param parentViewGroup 提示框所在的容器
     * @return Crouton
     */
    public Crouton generateTip(Activity activity, ViewGroup parentViewGroup) {
        Crouton crouton;
        if (mCustomStyle) {
            Style croutonStyle = new Style.Builder()
                    .setBackgroundColor(mBgColor)
                    .setTextColor(mTextColor)
                    .build();
            crouton = Crouton.makeText(activity, mTip, croutonStyle, parentViewGroup);
        } else {
            crouton = Crouton.makeText(activity, mTip, Style.INFO, parentViewGroup);
        }
        // Applied in both branches, after the crouton is created.
        crouton.setConfiguration(CONFIGURATION_INFINITE);

        return crouton;
    }

    /**
     * 语音合成文本
     *
     * @return 语音合成文本
     */
    public String getSpeechText() {
        return mSpeechText;
    }

    /**
     * 语音合成文本
     *
     * @param speechText 语音合成文本
     */
    public void setSpeechText(String speechText) {
        mSpeechText = speechText;
    }

    /**
     * 提示框背景颜色
     *
     * @return 提示框背景颜色
     */
    public int getBgColor() {
        return mBgColor;
    }

    /**
     * 提示框背景颜色
     *
     * @param bgColor 颜色值
     */
    public void setBgColor(int bgColor) {
        // Does not turn on the custom style; the color only takes effect when mCustomStyle is
        // already true.
        mBgColor = bgColor;
    }
}
