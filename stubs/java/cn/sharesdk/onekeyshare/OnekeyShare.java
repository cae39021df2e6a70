/* Stand-in for ShareSDK's OnekeyShare: setViewToShare draws the view into a bitmap there and
   then; show writes it as a PNG into the app's external cache folder and hands title, text and
   that picture (EXTRA_STREAM, image/png) to Android's share chooser. */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OnekeyShare {
    private static final String TAG = "OnekeyShare";
    private String mTitle;
    private String mText;
    private Bitmap mViewBitmap;

    /**
     * Empty here; in ShareSDK it makes authorisation go through a web page instead of the
     * platform's own app.
     */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setViewToShare(View view) {
        mViewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(mViewBitmap));
    }

    public void show(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        intent.putExtra(Intent.EXTRA_TEXT, mText == null || mText.isEmpty() ? mTitle : mText);
        File file = new File(context.getExternalCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            mViewBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        } catch (IOException e) {
            Log.w(TAG, "the screen's picture is not written, the title alone is shared", e);
        }
        context.startActivity(Intent.createChooser(intent, mTitle));
    }
}
