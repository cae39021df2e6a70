/* Stand-in for ShareSDK's OnekeyShare: hands title and text to Android's share chooser
   (the view to share is not sent). */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public class OnekeyShare {
    private String mTitle;
    private String mText;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setViewToShare(View view) {
    }

    public void show(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        intent.putExtra(Intent.EXTRA_TEXT, mText == null || mText.isEmpty() ? mTitle : mText);
        context.startActivity(Intent.createChooser(intent, mTitle));
    }
}
