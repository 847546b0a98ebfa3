package tech.i4m.spreaderv2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The screen the spreader is run from, with a typed target rate and a preset coverage map. Every
 * second it posts the work message to the ECU and shows the reply; with GPS it records what has
 * been spread and holds spreading off over ground already covered.
 */
public class WorkScreenPreset extends AppCompatActivity {
    private static boolean logging = false;
    /**
     * Metres in one degree of latitude, for the flat projection around the first position.
     */
    private static final double METRES_PER_DEGREE = 111320;

    /**
     * Cleared in onPause, so restartProcessLoop schedules no post once the page is hidden.
     */
    private boolean pageOpen;
    private boolean comsOnline;
    private PopupManager popupManager;
    private PopupWiFiDisconnectedHandler wiFiDisconnectedPopupHandler;
    private OkHttpClient client = new OkHttpClient();
    Handler loopHandler = new Handler();
    Handler handler = new Handler();
    SharedPreferences prefs;

    //sent to the ecu with every post
    boolean masterPressed = false;
    int targetRateKg = 0;
    boolean overlapping = false;

    //coverage, in metres east and north of the origin; each segment is {x1, y1, x2, y2}
    List<double[]> coverage = new ArrayList<>();
    double originLat, originLon;
    boolean hasOrigin = false, originSaved = false;
    double[] lastGps, lastSpreader;
    /**
     * Unit vector of the heading, taken from the last position that differs.
     */
    double headingX = 0, headingY = 0;
    double halfWidth = 0;

    @Override //first function called
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_screen);

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        popupManager = new PopupManager();
        wiFiDisconnectedPopupHandler = new PopupWiFiDisconnectedHandler(this, popupManager);

        hideNavBar();
        initButtons();
        initTargetRate();
        readCoverageFile();
        ((TextView) findViewById(R.id.textViewWorkMapName)).setText(mapName());
    }

    @Override
    public void onPause() {
        super.onPause();
        pageOpen = false;
        loopHandler.removeCallbacksAndMessages(null);
        popupManager.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any post left over, so resuming does not start a second loop.
        loopHandler.removeCallbacksAndMessages(null);
        pageOpen = true;
        sendToEcu();
        // Waits 100 ms so the immersive flags are applied after the window has regained focus.
        handler.postDelayed(new Runnable() {public void run() {
            hideNavBar();
        }}, 100);
    }

    void initButtons() {
        findViewById(R.id.buttonWorkHome).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.buttonWorkMaster).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                masterPressed = !masterPressed;
                showMaster();
                // tell the ecu at once rather than on the next loop
                sendToEcu();
            }
        });
        showMaster();

        // each reading opens the machine page that sets it up
        findViewById(R.id.textViewWorkHopperKg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openMachineScreen("setupHopperScreen");
            }
        });
        findViewById(R.id.textViewWorkHectares).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openMachineScreen("setupHectaresScreen");
            }
        });
        findViewById(R.id.textViewWorkStatus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openMachineScreen("setupGpsScreen");
            }
        });
    }

    void openMachineScreen(String fragmentId) {
        Intent i = new Intent(getApplicationContext(), MachineScreen.class);
        i.putExtra("fragmentId", fragmentId);
        startActivity(i);
    }

    void showMaster() {
        Button btnMaster = findViewById(R.id.buttonWorkMaster);
        btnMaster.setText(masterPressed ? "Master ON" : "Master OFF");
        btnMaster.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), masterPressed ? R.color.colorAccent : R.color.colorPrimary));
    }

    /**
     * The rate is typed in whole kg/ha and kept in prefs as "presetTargetRateKg".
     */
    void initTargetRate() {
        targetRateKg = prefs.getInt("presetTargetRateKg", 0);
        final MyEditTextAutoClear etTargetRate = findViewById(R.id.editTextWorkTargetRate);
        etTargetRate.setText(String.format(Locale.US, "%d", targetRateKg));
        etTargetRate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // An empty field sets the rate to 0
                    String text = etTargetRate.getText().toString();
                    targetRateKg = TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
                    prefs.edit().putInt("presetTargetRateKg", targetRateKg).apply();
                    etTargetRate.clearFocus();
                }
                return false;
            }
        });
    }

    /**
     * Called with each reply; the preset rate is typed, so the position does not change it.
     */
    void updateTargetRate(boolean hasPosition, double lat, double lon) {
    }

    String mapName() {
        int pointer = prefs.getInt("presetsCoverMapPointer", 0);
        return prefs.getString("presetsCoverMap" + pointer, "Coverage Map " + (pointer + 1));
    }

    String coverageFileName() {
        return "presetCoverMap" + prefs.getInt("presetsCoverMapPointer", 0);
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
            if (logging) Log.d("console", "error at hideNavBar", e);
        }
    }

    ///COMS SENDING
    void restartProcessLoop() { //schedules the next post one second later
        if (pageOpen) {
            loopHandler.removeCallbacksAndMessages(null);
            loopHandler.postDelayed(new Runnable() {public void run() {
                sendToEcu();
            }}, 1000);
        }
    }

    /**
     * Posts the work message to the ECU's /work and shows the reply, the ECU's state as from
     * /settings. Each call also restarts the one-second loop.
     */
    void sendToEcu() {
        try {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, MyJsonHandler.getJsonStringWork(masterPressed, targetRateKg, overlapping));
            String ecuAddress = prefs.getString("ecuAddress", "192.168.50.50");
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url("http://" + ecuAddress + "/work")
                    .post(body)
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    if (comsOnline) {
                        comsOnline = false;
                        showComs(R.drawable.resized_cross);
                    }
                    wiFiDisconnectedPopupHandler.responseFailed();
                    if (logging) Log.d("console", "call failed\n", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!comsOnline) {
                        comsOnline = true;
                        showComs(R.drawable.resized_tick);
                    }
                    if (response.body() != null) {
                        final String string = response.body().string();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showReadings(string);
                            }
                        });
                    }
                    wiFiDisconnectedPopupHandler.responseSucceeded();
                }
            });
        } catch (Exception e) {
            if (logging) Log.d("console", "error at sendToEcu", e);
        } finally {
            restartProcessLoop();
        }
    }

    void showComs(final int imageId) {
        runOnUiThread(new Runnable() {
            public void run() {
                ((ImageView) findViewById(R.id.imageViewWorkComsImage)).setImageResource(imageId);
            }
        });
    }

    /**
     * Runs on the UI thread; keys missing from the reply leave their readings as they were.
     */
    void showReadings(String jsonString) {
        try {
            JSONObject ecuData = new JSONObject(jsonString);

            if (ecuData.has("productPointer")) {
                int productPointer = ecuData.getInt("productPointer");
                if (ecuData.has("storedProducts")) {
                    ((TextView) findViewById(R.id.textViewWorkProduct)).setText(ecuData.getJSONArray("storedProducts").getString(productPointer));
                }
                if (ecuData.has("storedWidths")) {
                    // widths come in cm
                    halfWidth = ecuData.getJSONArray("storedWidths").getDouble(productPointer) / 100 / 2;
                }
            }
            if (ecuData.has("hopperKg")) {
                ((TextView) findViewById(R.id.textViewWorkHopperKg)).setText(String.format(Locale.US, "%d kg", ecuData.getInt("hopperKg")));
            }
            if (ecuData.has("haCounterOneX1000000")) {
                double hectares = ecuData.getDouble("haCounterOneX1000000") / 1E06;
                ((TextView) findViewById(R.id.textViewWorkHectares)).setText(String.format(Locale.US, "%.1f ha", hectares));
            }

            // coverage and overlap only work from a GPS position
            if (ecuData.optBoolean("gpsInstalled") && ecuData.has("gpsLat") && ecuData.has("gpsLon")) {
                double lat = ecuData.getDouble("gpsLat");
                double lon = ecuData.getDouble("gpsLon");
                updateTargetRate(true, lat, lon);
                trackPosition(lat, lon);
            } else {
                updateTargetRate(false, 0, 0);
                overlapping = false;
            }

            String status = "Master off";
            if (masterPressed) {
                status = overlapping ? "Held off: overlap" : "Spreading";
            }
            ((TextView) findViewById(R.id.textViewWorkStatus)).setText(status);
        } catch (Exception e) {
            if (logging) Log.d("console", "error at showReadings", e);
        }
    }

    /**
     * Moves the spreader to the new position. The spreader stands machineLengthInMetres behind the
     * GPS along the heading; overlap turns on when the point turnOffLookAheadInMetres ahead of it
     * is covered and off when the point turnOnLookAheadInMetres ahead is not. While spreading, the
     * path since the last position is added to the coverage. Before the GPS has moved there is no
     * heading, so nothing is checked or recorded.
     */
    void trackPosition(double lat, double lon) {
        if (!hasOrigin) {
            originLat = lat;
            originLon = lon;
            hasOrigin = true;
        }
        double x = (lon - originLon) * METRES_PER_DEGREE * Math.cos(Math.toRadians(originLat));
        double y = (lat - originLat) * METRES_PER_DEGREE;
        if (lastGps != null && (x != lastGps[0] || y != lastGps[1])) {
            double distance = Math.hypot(x - lastGps[0], y - lastGps[1]);
            headingX = (x - lastGps[0]) / distance;
            headingY = (y - lastGps[1]) / distance;
        }
        lastGps = new double[]{x, y};
        if (headingX == 0 && headingY == 0) {
            return; // until a heading is known, where the spreader stands is not
        }

        int machineLength = prefs.getInt("machineLengthInMetres", 5);
        int turnOnLookAhead = prefs.getInt("turnOnLookAheadInMetres", 4);
        int turnOffLookAhead = prefs.getInt("turnOffLookAheadInMetres", 3);
        double[] spreader = {x - headingX * machineLength, y - headingY * machineLength};

        if (!overlapping && isCovered(spreader[0] + headingX * turnOffLookAhead, spreader[1] + headingY * turnOffLookAhead)) {
            overlapping = true;
        } else if (overlapping && !isCovered(spreader[0] + headingX * turnOnLookAhead, spreader[1] + headingY * turnOnLookAhead)) {
            overlapping = false;
        }

        if (masterPressed && !overlapping && lastSpreader != null
                && (spreader[0] != lastSpreader[0] || spreader[1] != lastSpreader[1])) {
            addSegment(new double[]{lastSpreader[0], lastSpreader[1], spreader[0], spreader[1]});
        }
        lastSpreader = spreader;
    }

    /**
     * A point is covered when it lies within half the spread width of a segment, measured square
     * to the segment with its foot on the segment.
     */
    boolean isCovered(double x, double y) {
        for (double[] segment : coverage) {
            double dx = segment[2] - segment[0];
            double dy = segment[3] - segment[1];
            double along = ((x - segment[0]) * dx + (y - segment[1]) * dy) / (dx * dx + dy * dy);
            if (along < 0 || along > 1) {
                continue;
            }
            double footX = segment[0] + along * dx;
            double footY = segment[1] + along * dy;
            if (Math.hypot(x - footX, y - footY) <= halfWidth) {
                return true;
            }
        }
        return false;
    }

    /**
     * The coverage file starts with the origin "lat,lon", then one segment "x1,y1,x2,y2" a line,
     * so segments never join across a gap in spreading.
     */
    void addSegment(double[] segment) {
        coverage.add(segment);
        try {
            FileOutputStream outputStream = openFileOutput(coverageFileName(), MODE_APPEND);
            if (!originSaved) {
                outputStream.write(String.format(Locale.US, "%.8f,%.8f\n", originLat, originLon).getBytes());
                originSaved = true;
            }
            outputStream.write(String.format(Locale.US, "%.3f,%.3f,%.3f,%.3f\n", segment[0], segment[1], segment[2], segment[3]).getBytes());
            outputStream.close();
        } catch (Exception e) {
            if (logging) Log.d("console", "could not write coverage", e);
        }
    }

    void readCoverageFile() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(coverageFileName())));
            String line = reader.readLine();
            if (line != null) {
                String[] origin = line.split(",");
                originLat = Double.parseDouble(origin[0]);
                originLon = Double.parseDouble(origin[1]);
                hasOrigin = true;
                originSaved = true;
            }
            while ((line = reader.readLine()) != null) {
                String[] values = line.split(",");
                coverage.add(new double[]{Double.parseDouble(values[0]), Double.parseDouble(values[1]),
                        Double.parseDouble(values[2]), Double.parseDouble(values[3])});
            }
            reader.close();
        } catch (Exception e) {
            // no file yet means nothing has been spread on this map
            if (logging) Log.d("console", "could not read coverage", e);
        }
    }
}
