/*
 * Static help page with a home button. It hides the navigation bar on create and again 100 ms
 * after each resume.
 */
package tech.i4m.spreaderv2;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

/**
 * Says what each home screen button leads to; the text is in the layout.
 */
public class HelpScreen extends AppCompatActivity {
    private static boolean logging = false;

    /**
     * Built on the main thread, so the delayed hideNavBar call runs on the UI thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_screen);

        hideNavBar();

        findViewById(R.id.hsHomeBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the help page, returning to the screen below it.
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Waits 100 ms so the immersive flags are applied after the window has regained focus.
        handler.postDelayed(new Runnable() {public void run() {
            hideNavBar();
        }}, 100);
    }

    public void hideNavBar() {
        try {
            // Sticky immersive mode shows the bars on a swipe and hides them again by itself.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception e) {
            // Failures are ignored unless logging is switched on.
            if (logging) Log.d("console", "error at hideNavBar", e);
        }
    }
}
