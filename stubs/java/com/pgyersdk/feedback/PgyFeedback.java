/* Stand-in for Pgyer's feedback screen: a dialog whose typed text is logged on send. */
package com.pgyersdk.feedback;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.EditText;

public class PgyFeedback {
    private static final PgyFeedback INSTANCE = new PgyFeedback();

    public static PgyFeedback getInstance() {
        return INSTANCE;
    }

    /**
     * Only logs the typed text; Pgyer's feedback screen uploads it to Pgyer.
     */
    public void showActivity(Context context) {
        final EditText input = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle("反馈")
                .setView(input)
                .setPositiveButton("发送", (d, w) -> Log.i("PgyFeedback", input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
