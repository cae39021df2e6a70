/*
 * Shows a swipeable guide of four images on the first launch, or whenever it is started with the
 * help extra set, and otherwise leaves at once. A pager adapter supplies one fragment per image
 * position, and the page-change listener keeps the page label current and counts drags past the
 * last page. GoToMainActivity is the one exit, reached from that counter, from the Back key and
 * from the skip branch. Outside help mode it marks the guide as seen in shared preferences and
 * opens the splash screen before finishing, so later launches skip the guide.
 */
package com.evvedex.hzrealtimetraffic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.sunflower.FlowerCollector;
import com.laic.android.util.Utils;

import java.lang.ref.WeakReference;

public class GuideActivity extends FragmentActivity {
    public final static String EXTRA_HELP_ACTION = "com.evvedex.hzrealtimetraffic.MESSAGE";    // 我们定义的用于Intent传值的常量
    private final static String SHAREDPREFERENCES_NAME = "first_pref";  // 我们定义的用于存储用户是否第一次进入应用的常量

    /**
     * The page count, the page label and the last-page tests all come from this array's length, so
     * an added image adds a page with no other change here.
     */
    public final static Integer[] imageResIds = new Integer[]{
            R.drawable.guide_item1,
            R.drawable.guide_item2,
            R.drawable.guide_item3,
            R.drawable.guide_item4
    };
    private ImagePagerAdapter mAdapter;
    private TextView tvDots;
    /**
     * Counts zero-offset scroll callbacks seen on the last page; it is reset whenever a page other
     * than the last is selected.
     */
    private int lastPageScrollCounter = 0;
    /**
     * True when opened from help; the exit then only finishes, leaving the first-run flag and the
     * splash screen alone.
     */
    private boolean mHelpFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        /*
            读取用户参数，查看应用程序是否第一次运行
         */
        SharedPreferences settings = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        // The key is missing on a fresh install, so the default of true shows the guide.
        boolean isFirstIn = settings.getBoolean("isFirstIn", true);

        mHelpFlag = getIntent().getBooleanExtra(EXTRA_HELP_ACTION, false);
        if (mHelpFlag || isFirstIn) {
            tvDots = (TextView) findViewById(R.id.dots);
            // With four images this reads "第1页/共4页".
            tvDots.setText("第1页/共" + imageResIds.length + "页");
            mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imageResIds.length);
            ViewPager viewPager = (ViewPager) findViewById(R.id.guide_view);
            viewPager.setAdapter(mAdapter);
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    tvDots.setText("第" + (position + 1) + "页/共" + imageResIds.length + "页");
                    // With four images, position 3 is the last page, so the swipe-left hint is
                    // appended to the label there.
                    if (GuideActivity.imageResIds.length == (position + 1)) {
                        tvDots.setText(tvDots.getText() + ", 向左滑动马上体验应用");
                    } else {
                        lastPageScrollCounter = 0;
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // A zero pixel offset on the last page means the user is dragging past the
                    // end. The counter is checked before it is increased, so the 11th such
                    // callback leaves the guide, and only that one.
                    if (GuideActivity.imageResIds.length == (position + 1) && positionOffsetPixels == 0) {
                        if (lastPageScrollCounter == 10) GoToMainActivity();
                        lastPageScrollCounter++;
                    }
                }
            });
        } else {
            // Neither help nor first run, so mHelpFlag is false and the exit still starts the
            // splash screen and rewrites the flag.
            GoToMainActivity();
        }
    }

    /**
     * FragmentStatePagerAdapter drops fragments that leave the pager's range and keeps only their
     * saved state.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            return GuideImageDetailFragment.newInstance(position);
        }
    }

    void GoToMainActivity() {
        if (!mHelpFlag) {
            setGuided();
            Intent i = new Intent(GuideActivity.this, SplashActivity.class);
            startActivity(i);
        }
        GuideActivity.this.finish();
    }

    /*
        将软件的第一次使用标志设置为false,
        用于判断软件不是第一次使用了
     */
    private void setGuided() {
        SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit(); //获取编辑器
        editor.putBoolean("isFirstIn", false);
        // commit writes synchronously, so the flag is stored before the splash screen is started.
        editor.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For Back the exit runs and false is returned without calling the superclass; every other
        // key gets the default handling.
        boolean rtn = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GoToMainActivity();
        } else {
            rtn = super.onKeyDown(keyCode, event);
        }
        return rtn;
    }

    /**
     * A placeholder is shown at once while the resource is decoded on a background thread; the
     * result is set only if the view still exists.
     */
    public void loadBitmap(int resId, ImageView imageView) {
        imageView.setImageResource(R.drawable.empty_photo);
        BitmapWorkerTask task = new BitmapWorkerTask(imageView);
        task.execute(resId);
    }

    /**
     * The actual AsyncTask that will asynchronously load the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private int data = 0;
        /**
         * Held weakly so a pending task does not keep a view alive after its page is gone.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            data = params[0];
            return Utils.decodeSampledBitmapFromResource(
                    getResources(), data, 10000, 10000);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed decode gives a null bitmap, which leaves the placeholder in place.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The FlowerCollector resume and pause calls are made as a pair around the time the screen
        // is visible.
        FlowerCollector.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FlowerCollector.onPause(this);
    }
}
