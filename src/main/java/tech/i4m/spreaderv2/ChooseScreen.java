/*
 * Records whether preset or prescription coverage maps are used, then opens the matching map list.
 * Each map button writes the boolean "usingPresets" into the shared "prefs" file before it starts
 * the next screen. Home just closes this screen. The navigation bar is hidden in onCreate and
 * again shortly after every resume.
 */
package tech.i4m.spreaderv2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

/**
 * Chooses between preset coverage maps and prescription maps. The choice is saved as
 * "usingPresets", which decides the work screen that the home screen's Work button opens.
 */
public class ChooseScreen extends AppCompatActivity {
    /**
     * Off, so hideNavBar failures are swallowed without a log line.
     */
    private static boolean logging = false;

    /**
     * Created while the activity is built on the main thread, so its delayed runnables run on the
     * UI thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_screen);

        hideNavBar();

        findViewById(R.id.csHomeBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns to whatever screen lies below this one in the back stack.
                finish();
            }
        });

        findViewById(R.id.csPresetsBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // apply() updates the in-memory preferences at once and writes the file in the
                // background, so the next screen already sees the new value.
                saveUsingPresets(true);
                Intent i = new Intent(getApplicationContext(), PresetCoverageMapsScreen.class);
                startActivity(i);
            }
        });

        findViewById(R.id.csPrescriptionBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveUsingPresets(false);
                Intent i = new Intent(getApplicationContext(), MapsScreen.class);
                startActivity(i);
            }
        });
    }

    void saveUsingPresets(boolean usingPresets) {
        // The same "prefs" file is read and written by the other screens.
        SharedPreferences.Editor editor = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("usingPresets", usingPresets);
        editor.apply();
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
            // With immersive sticky, a swipe shows the bars for a while and they hide again on
            // their own.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at hideNavBar", e);
        }
    }
}
