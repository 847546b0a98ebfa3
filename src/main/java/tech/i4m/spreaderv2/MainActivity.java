/*
 * Main menu: each button starts another screen, Exit closes this screen and every activity below
 * it in the task, and the system bars are hidden on creation and again shortly after each resume.
 * The work button reads the saved "usingPresets" setting to choose between the preset and map work
 * screens.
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
import android.widget.Button;

public class MainActivity extends AppCompatActivity {
    /**
     * While false, the error log in hideNavBar is skipped.
     */
    private static boolean logging = false;

    /**
     * Created on the main thread with the activity; used only to delay the bar hiding after
     * resume.
     */
    Handler handler = new Handler();

    @Override //first function called
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        hideNavBar();

        Button vrScreenBtn = findViewById(R.id.maWorkScreenBtn);
        vrScreenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //if in preset mode open the preset screen, else open the map screen
                SharedPreferences sharedPref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                // Defaults to true when the setting has never been saved, so the preset screen
                // opens until something stores false.
                final boolean usingPresets = sharedPref.getBoolean("usingPresets", true);

                if(usingPresets){
                    Intent i = new Intent(getApplicationContext(), WorkScreenPreset.class);
                    startActivity(i);
                }
                else{
                    Intent i = new Intent(getApplicationContext(), WorkScreenMap.class);
                    startActivity(i);
                }
            }
        });

        Button mapsScreenBtn = findViewById(R.id.maMapsBtn);
        mapsScreenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), ChooseScreen.class);
                startActivity(i);
            }
        });

        Button machineBtn = findViewById(R.id.maMachineBtn);
        machineBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the machine menu with no extras, so it starts on its display screen.
                Intent i = new Intent(getApplicationContext(), MachineScreen.class);
                startActivity(i);
            }
        });

        View btnHelp = findViewById(R.id.maHelpBtn);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), HelpScreen.class);
                startActivity(i);
            }
        });

        View btnExit = findViewById(R.id.maExitBtn);
        btnExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // finishAffinity finishes this activity and the ones beneath it in the task that
                // share its affinity, closing the app's screens in one step.
                finishAffinity();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from another screen, and hides the bars 100 ms
        // later instead of right away.
        handler.postDelayed(new Runnable() {public void run() {
            hideNavBar();
        }}, 100);
    }

    public void hideNavBar() {
        // Any exception from the window call is swallowed; it is only logged while logging is on.
        try {
            getWindow().getDecorView().setSystemUiVisibility(
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide nav bar flag
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            // Hide status bar flag
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            // Keep the app content behind the bars even if user swipes them up
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at hideNavBar", e);
        }
    }//hidenavbar
}//ma
