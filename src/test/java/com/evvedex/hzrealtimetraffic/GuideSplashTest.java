/*
 * Robolectric tests of the first-run guide and the splash: which activity each screen starts,
 * whether it finishes, the page indicator text and the first_pref flag. GuideActivity and
 * SplashActivity are opened with EXTRA_HELP_ACTION set or unset, to cover both their normal
 * behaviour and their help or About behaviour.
 */
package com.evvedex.hzrealtimetraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GuideSplashTest {
    /**
     * Builds the activity through setup, so it is created, started and resumed with the extra set.
     */
    private static <T extends Activity> T open(Class<T> type, boolean help) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(GuideActivity.EXTRA_HELP_ACTION, help);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static SharedPreferences firstPref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE);
    }

    private static String dots(GuideActivity guide) {
        return ((TextView) guide.findViewById(R.id.dots)).getText().toString();
    }

    /**
     * Sends Back as a key-down event to onKeyDown rather than calling onBackPressed.
     */
    private static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** What the activity started, and whether it is finishing. */
    private static String left(Activity activity) {
        // getNextStartedActivity takes the started intent off the queue, so a second call sees
        // only later starts.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return (next == null ? "-" : next.getComponent().getShortClassName()) + " " + activity.isFinishing();
    }

    @Test
    public void firstRunGuideThenStraightToSplash() {
        GuideActivity guide = open(GuideActivity.class, false);
        ViewPager pager = guide.findViewById(R.id.guide_view);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("第1页/共4页", dots(guide));
        pager.setCurrentItem(3, false);
        // The last page adds a swipe hint to the indicator.
        assertEquals("第4页/共4页, 向左滑动马上体验应用", dots(guide));
        back(guide);
        // Leaving the first guide clears isFirstIn, so the guide is not shown again.
        assertFalse(firstPref().getBoolean("isFirstIn", true));
        assertEquals(".SplashActivity true", left(guide));
        // Dragging on past the last page: the 11th step leaves the guide once.
        pager.beginFakeDrag();
        // Twelve 20-pixel steps to the left from the last page.
        for (int i = 0; i < 12; i++) {
            pager.fakeDragBy(-20);
        }
        assertEquals(".SplashActivity true", left(guide));
        // A second read finds no further start, so the later drag steps started nothing.
        assertEquals("- true", left(guide));

        // With isFirstIn cleared, the guide forwards to the splash at once and leaves the
        // indicator empty.
        GuideActivity later = open(GuideActivity.class, false);
        assertEquals(".SplashActivity true", left(later));
        assertEquals("", dots(later));
    }

    @Test
    public void helpGuideShowsPagesAndBackOnlyFinishes() {
        // Help mode is tested after the first run, with isFirstIn already false.
        firstPref().edit().putBoolean("isFirstIn", false).commit();
        GuideActivity guide = open(GuideActivity.class, true);
        assertEquals("第1页/共4页", dots(guide));
        back(guide);
        // In help mode Back only finishes and starts nothing.
        assertEquals("- true", left(guide));
        assertFalse(firstPref().getBoolean("isFirstIn", true));
    }

    @Test
    public void splashOpensMapAfterDelayAboutStays() {
        // Back before the delay (nothing idles the looper before it), then the delay passes.
        ActivityController<SplashActivity> backEarly = Robolectric.buildActivity(SplashActivity.class)
                .create().start().resume();
        backEarly.get().onBackPressed();
        backEarly.pause().stop().destroy();
        // Two seconds passes the 1500 ms delay; the destroyed splash must not open the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("- true", left(backEarly.get()));

        SplashActivity splash = open(SplashActivity.class, false);
        // The About splash is idled together with the normal one and must neither start anything
        // nor finish.
        SplashActivity about = open(SplashActivity.class, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(".TrafficHud true", left(splash));
        assertEquals("- false", left(about));
        assertEquals("关于", about.getTitle().toString());
    }
}
