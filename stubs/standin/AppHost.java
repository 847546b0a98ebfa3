package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app here, in place of a tablet: Robolectric launches the
 * manifest's launcher activity at tablet size, with the controller and maps server stand-ins
 * running on this machine, and saves a screenshot of the home screen as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        ControllerStandIn controller = new ControllerStandIn(new File("src/main/res/values/integers.xml"));
        controller.loadTrack(new File("stubs/data/track.csv"));
        int ecuPort = controller.start();
        MapsServerStandIn mapsServer = new MapsServerStandIn(new File("stubs/data/users.json"), new File("stubs/data/maps.json"));
        int mapsPort = mapsServer.start();

        // point the app's settings at the stand-ins
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("ecuAddress", "127.0.0.1:" + ecuPort)
                .putString("mapsHost", "http://127.0.0.1:" + mapsPort)
                .putString("internetCheckHost", "127.0.0.1")
                .putInt("internetCheckPort", mapsPort)
                .commit();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + "; screenshot in target/home.png");

        mapsServer.stop();
        controller.stop();
    }
}
