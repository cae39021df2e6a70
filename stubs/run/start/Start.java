/*
 * Robolectric only records started activities and services, so each is built by hand: the next
 * started intent becomes a set-up activity, two seconds of main-looper time pass before the
 * splash's next activity is read, and queued services run until both text views fill or 500 rounds
 * pass.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import backend.BackendServer;

import com.evvedex.hzrealtimetraffic.GuideActivity;
import com.evvedex.hzrealtimetraffic.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app the way its host does, under Robolectric. It starts the backend
 * stand-in on its shipped data, creates the Application, opens the launcher GuideActivity (first
 * run), leaves it for the splash, goes on to the main map, runs the services the app starts, and
 * prints the screen reached with the headline index and footers it shows.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        BackendServer.start(new File("stubs/backend-data"), 8642);
        Application app = RuntimeEnvironment.getApplication();
        Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Activity splash = open(shadowOf(guide).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity hud = open(shadowOf(splash).getNextStartedActivity());
        TextView index = hud.findViewById(R.id.main_index);
        TextView footer = hud.findViewById(R.id.footer);
        for (int i = 0; i < 500 && (index.length() == 0 || footer.length() == 0); i++) {
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Screen: " + hud.getClass().getSimpleName() + " \"" + hud.getTitle() + "\"");
        System.out.println("Index: " + index.getText());
        System.out.println("Footer: " + ((TextView) hud.findViewById(R.id.footer_left)).getText()
                + " | " + footer.getText());
        BackendServer.stop();
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
