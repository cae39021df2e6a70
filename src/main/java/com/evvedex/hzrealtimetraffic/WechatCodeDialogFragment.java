/*
 * Builds an alert dialog whose body is an ImageView showing a code image, using the framework's
 * DialogFragment rather than the support one.
 */
package com.evvedex.hzrealtimetraffic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the WeChat code image with a title.
 */
public class WechatCodeDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ImageView code = new ImageView(getActivity());
        code.setImageResource(R.drawable.wechat_code);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_wechat_code)
                .setView(code)
                .setPositiveButton(R.string.yes, null)
                .create();
    }
}
