package tech.i4m.spreaderv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ControllerStandIn;
import standin.MapsServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against the controller and maps server stand-ins, with the app's settings
 * pointed at them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ControllerStandIn controller;
    MapsServerStandIn mapsServer;
    int ecuPort, mapsPort;
    List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        controller = new ControllerStandIn(new File("src/main/res/values/integers.xml"));
        ecuPort = controller.start();
        mapsServer = new MapsServerStandIn(new File("stubs/data/users.json"), new File("stubs/data/maps.json"));
        mapsPort = mapsServer.start();
        prefs().edit()
                .putString("ecuAddress", "127.0.0.1:" + ecuPort)
                .putString("mapsHost", "http://127.0.0.1:" + mapsPort)
                .putString("internetCheckHost", "127.0.0.1")
                .putInt("internetCheckPort", mapsPort)
                .commit();
    }

    /**
     * Pauses and destroys the screens, so no poll or late reply reaches the next test.
     */
    @After
    public void stopStandIns() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        mapsServer.stop();
        controller.stop();
    }

    static int id(int commandRes) {
        return RuntimeEnvironment.getApplication().getResources().getInteger(commandRes);
    }

    /**
     * Sends a command to the controller stand-in directly, as if the controller itself changed.
     */
    void command(int commandRes) throws Exception {
        post(MyJsonHandler.getJsonString(id(commandRes)));
    }

    void post(String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ecuPort + "/settings").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** The app's private file of that name. */
    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    protected <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    /**
     * Clicks the view and returns the activity it started, if any.
     */
    static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Lets the main looper's clock run, 100 ms a step, while replies come back from the stand-ins
     * on their own threads, until the condition holds; fails after 30 s.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
