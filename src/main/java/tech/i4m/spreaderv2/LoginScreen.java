/*
 * Edits the "user" and "pass" strings in the shared "prefs" file. The fields are filled from prefs
 * when the screen opens. Save writes both strings, reopens the maps screen and closes this one.
 * Home closes the screen without saving.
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
import android.widget.EditText;

/**
 * Keeps the user and password that the maps screen's Download logs in with, in prefs "user" and
 * "pass".
 */
public class LoginScreen extends AppCompatActivity {
    private static boolean logging = false;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_screen);

        hideNavBar();

        // The final locals are captured by the save listener below.
        final SharedPreferences sharedPref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        final EditText etUser = findViewById(R.id.lsUserText);
        final EditText etPass = findViewById(R.id.lsPassText);
        // On first use both keys are absent, so the fields start empty.
        etUser.setText(sharedPref.getString("user", ""));
        etPass.setText(sharedPref.getString("pass", ""));

        findViewById(R.id.lsHomeBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves without writing, so text typed here is lost.
                finish();
            }
        });

        findViewById(R.id.lsSaveBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("user", etUser.getText().toString());
                editor.putString("pass", etPass.getText().toString());
                // apply() changes the in-memory values at once, so the maps screen opened next
                // reads the new login.
                editor.apply();

                // the maps screen finished when it opened this one, so it is opened again
                Intent i = new Intent(getApplicationContext(), MapsScreen.class);
                startActivity(i);
                // Finishing keeps the login screen out of the back stack behind the maps screen.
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
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception e) {
            // Errors only reach the log when logging is true.
            if (logging) Log.d("console", "error at hideNavBar", e);
        }
    }
}
