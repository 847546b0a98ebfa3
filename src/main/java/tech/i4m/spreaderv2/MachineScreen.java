/*
 * Hosts the machine menu: a side column of buttons swaps product, setup and diagnostic fragments
 * into one frame, while a polling loop exchanges JSON with the controller over HTTP. onResume
 * sends the first refresh request, and every sendToEcu call, from the loop or from a fragment
 * through communicate, schedules the next refresh one second later on loopHandler; onPause clears
 * that queue. Each reply is stored in lastResponse for fragments created later, broadcast to the
 * action named by activeFragmentId for the fragment on screen, and read by showReadings to show or
 * hide optional diagnostic buttons. Each fragment switch has to keep activeFragmentId and the
 * highlighted button in step with the fragment loaded into the frame.
 */
package tech.i4m.spreaderv2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

//loads up connected setup fragments
public class MachineScreen extends AppCompatActivity implements MyFragmentToActivityHandler {
    /**
     * Gates restartProcessLoop: while false no further refresh is scheduled, so a send made after
     * onPause (for example from a fragment) does not restart polling. Being static, it outlives
     * the instance and is reset in onCreate and onResume.
     */
    private static boolean pageOpen;

    /**
     * Shared with the Wi-Fi handler below, which is built with it, and dismissed in onPause so no
     * popup stays up over a paused screen.
     */
    private PopupManager popupManager;
    /**
     * Notified once per finished request, with responseFailed or responseSucceeded, from the
     * OkHttp callback thread rather than the UI thread.
     */
    private PopupWiFiDisconnectedHandler wiFiDisconnectedPopupHandler;

    /**
     * While false, every Log.d call in this class is skipped, including the error logs in the
     * catch blocks.
     */
    private static boolean logging = false;
    /**
     * Volatile because the OkHttp callback threads write it and the UI-thread runnables read it.
     * The tick or cross icon is only touched when the flag flips, so a run of successes or
     * failures posts no repeated UI work.
     */
    private static volatile boolean comsOnline;

    /**
     * Starts true on every creation until a reply says otherwise; showReadings updates it and the
     * Checks button reads it to choose its default page.
     */
    private static boolean loadcellsEnabled;


    //BUTTONS
    Button activeBtn; //the most recently pressed button

    /**
     * The static flags are reset here because static fields keep their values from an earlier
     * instance of this activity in the same process.
     */
    @Override //first function called
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_screen);

        pageOpen = true;

        comsOnline = false;
        loadcellsEnabled = true;

        // Created before the Wi-Fi handler, which takes it as a constructor argument.
        popupManager = new PopupManager();
        wiFiDisconnectedPopupHandler = new PopupWiFiDisconnectedHandler(this, popupManager);

        //open the fragment requested by the intent, if any
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With extras, the screen opens on the requested setup fragment with the settings column
        // shown; without extras it opens the display screen with no button highlighted.
        if(extras != null) {
            // A missing "fragmentId" key leaves activeFragmentId null, and switching on a null
            // String throws a NullPointerException. Each fragment id below must match a case
            // handled here, otherwise the screen opens with no fragment and no highlighted button.
            activeFragmentId = extras.getString("fragmentId");

            switch (activeFragmentId) {
                case "setupHopperScreen":
                    loadFragment(new SetupHopperScreen());
                    highlightButton(findViewById(R.id.buttonMachineSetupHopper));
        // The settings column is shown at once here, without the slide animation used when the
        // user taps Settings.
        runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout linearLayout = findViewById(R.id.linearLayoutMachineSettings);
                linearLayout.setVisibility(View.VISIBLE);
            }
        });
                    break;
                case "setupHectaresScreen":
                    loadFragment(new SetupHectaresScreen());
                    highlightButton(findViewById(R.id.buttonMachineSetupHectares));
        runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout linearLayout = findViewById(R.id.linearLayoutMachineSettings);
                linearLayout.setVisibility(View.VISIBLE);
            }
        });
                    break;
                case "setupGpsScreen":
                    loadFragment(new SetupGpsScreen());
                    highlightButton(findViewById(R.id.buttonMachineSetupGps));
        runOnUiThread(new Runnable() {
            public void run() {
                LinearLayout linearLayout = findViewById(R.id.linearLayoutMachineSettings);
                linearLayout.setVisibility(View.VISIBLE);
            }
        });
                    break;
                // An unrecognised id loads nothing, but activeFragmentId keeps that value, so
                // updateFragment broadcasts each reply under it.
                default:
                    break;
            }
        }
        else {
            //load the main display screen
            activeFragmentId = "displayScreen";
            // This fragment is created before any reply has been stored, so its "data" argument
            // holds the initial value of lastResponse.
            loadFragment(new MachineDisplayScreen());
        }

        //initialise all buttons
        initButtons();


        // The bars are hidden once here; the listener below hides them again each time the system
        // reports them back.
        hideNavBar();
        //call hideNavBar if user accessed softkeys
        final View decorView = getWindow().getDecorView();
        // Only the fullscreen bit is tested, so a visibility change that leaves the status bar
        // hidden does not trigger another call.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the fullscreen flag is clear the bars have come back, so hide them again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideNavBar();
                }
            }
        });
    }//oc

    /**
     * Constructed with the activity on the main thread, so the posted refresh runs on the main
     * thread. restartProcessLoop clears it before each post, so at most one refresh is pending at
     * a time.
     */
    Handler loopHandler = new Handler();
    @Override
    public void onPause() {
        super.onPause();

        // Cleared before the queue is emptied so that nothing run afterwards can post a new
        // refresh.
        pageOpen = false;
        // Passing null removes every pending runnable and message, which cancels the scheduled
        // refresh.
        loopHandler.removeCallbacksAndMessages(null);

        popupManager.dismiss();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Any leftover refresh is cleared first. pageOpen must be true before sendToEcu runs,
        // because its finally block calls restartProcessLoop, which only schedules the next
        // one-second refresh while the flag is set.
        loopHandler.removeCallbacksAndMessages(null);
        pageOpen = true;

        //request the initial data from the ecu
        int id = getResources().getInteger(R.integer.refreshData);
        // The payload is built from the refreshData resource id, the same request the polling loop
        // sends.
        String payload = MyJsonHandler.getJsonString(id);
        sendToEcu(payload);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //hide softkeys when accessed by user when an edit text is active
        if (getCurrentFocus() != null) {
            // On every touch while some view has focus, the keyboard is hidden and focus moves to
            // the fragment frame so the edit field no longer holds it.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            findViewById(R.id.frameLayoutMachine).requestFocus();
        }

        // The touch is still passed on, so the view under the finger receives it as usual.
        return super.dispatchTouchEvent(ev);
    }

    /////////////////////
    /////////////////////


    void initButtons() {
        // Top-level buttons (Home, Product, Settings, Checks) open or close the two slide-down
        // columns; the buttons inside those columns only swap the fragment and the highlight.
        Button btnHome = findViewById(R.id.buttonMachineHome);
        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes this screen and returns to whatever activity started it; onPause then
                // stops the polling.
                finish();
            }
        });

        final Button btnProduct = findViewById(R.id.buttonMachineProduct);
        btnProduct.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Product is a top-level page, so both sub-menu columns are collapsed when it
                // opens.
                loadFragment(new ProductScreen());
                activeFragmentId = "productScreen";
                runOnUiThread(new Runnable() {
                    public void run() {
                        LinearLayout linearLayout = findViewById(R.id.linearLayoutMachineSettings);
                        if(linearLayout.getVisibility() == View.VISIBLE) {
                            linearLayout.setVisibility(View.GONE);
                        }

                        LinearLayout linearLayout2 = findViewById(R.id.linearLayoutMachineChecks);
                        if(linearLayout2.getVisibility() == View.VISIBLE) {
                            linearLayout2.setVisibility(View.GONE);
                        }
                    }
                });

                highlightButton(btnProduct);
            }
        });

        //SETTINGS
        final Button btnHopper = findViewById(R.id.buttonMachineSetupHopper);
        // Each sub-menu button follows the same steps: load its fragment, record its id so replies
        // are broadcast to it, and highlight itself.
        btnHopper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadFragment(new SetupHopperScreen());
                activeFragmentId = "setupHopperScreen";
                highlightButton(btnHopper);
            }
        });

        final Button btnHectares = findViewById(R.id.buttonMachineSetupHectares);
        btnHectares.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadFragment(new SetupHectaresScreen());
                activeFragmentId = "setupHectaresScreen";
                highlightButton(btnHectares);
            }
        });

        final Button btnSetupMachine = findViewById(R.id.buttonMachineSetupMachine);
        btnSetupMachine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadFragment(new SetupMachineScreen());
                activeFragmentId = "setupMachineScreen";
                highlightButton(btnSetupMachine);
            }
        });

        final Button btnSetupGps = findViewById(R.id.buttonMachineSetupGps);
        btnSetupGps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadFragment(new SetupGpsScreen());
                activeFragmentId = "setupGpsScreen";
                highlightButton(btnSetupGps);
            }
        });

        final Button btnSetupDevice = findViewById(R.id.buttonMachineSetupDevice);
        btnSetupDevice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadFragment(new SetupDeviceScreen());
                activeFragmentId = "setupDeviceScreen";
                highlightButton(btnSetupDevice);
            }
        });


        Button btnSettings = findViewById(R.id.buttonMachineSettings);
        // Settings closes the checks column, opens the settings column and lands on the hopper
        // page as its default.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        LinearLayout linearLayout = findViewById(R.id.linearLayoutMachineChecks);
                        if(linearLayout.getVisibility() == View.VISIBLE) {
                            linearLayout.setVisibility(View.GONE);
                        }

                        LinearLayout linearLayout2 = findViewById(R.id.linearLayoutMachineSettings);
                        // Checked for GONE so repeated taps on Settings do not replay the slide
                        // while the column is already open.
                        if(linearLayout2.getVisibility() == View.GONE) {
                            animate(linearLayout2);
                        }
                    }
                });

                // The hopper button is highlighted because the hopper page is what this tap opens,
                // not the Settings button itself.
                highlightButton(btnHopper);

                loadFragment( new SetupHopperScreen());
                activeFragmentId = "setupHopperScreen";
            }
        });

        //DIAGS
        final Button btnLoadcells = findViewById(R.id.buttonMachineDiagLoadcells);
        btnLoadcells.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadFragment(new DiagLoadcellsScreen());
                activeFragmentId = "diagLoadcellsScreen";
                highlightButton(btnLoadcells);
            }
        });

        final Button btnBelt = findViewById(R.id.buttonMachineDiagBelt);
        btnBelt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadFragment(new DiagBeltScreen());
                activeFragmentId = "diagBeltScreen";
                highlightButton(btnBelt);
            }
        });

        final Button btnDoor = findViewById(R.id.buttonMachineDiagDoor);
        btnDoor.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadFragment(new DiagDoorScreen());
                activeFragmentId = "diagDoorScreen";
                highlightButton(btnDoor);
            }
        });
        final Button btnDiagGps = findViewById(R.id.buttonMachineDiagGps);
        btnDiagGps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadFragment(new DiagGpsScreen());
                activeFragmentId = "diagGpsScreen";
                highlightButton(btnDiagGps);
            }
        });

        final Button btnSystem = findViewById(R.id.buttonMachineDiagSystem);
        btnSystem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadFragment(new DiagSystemScreen());
                activeFragmentId = "diagSystemScreen";
                highlightButton(btnSystem);
            }
        });

        //CHECKS
        Button btnChecks = findViewById(R.id.buttonMachineChecks);
        // Mirror of Settings: closes the settings column, opens the checks column and picks a
        // default diagnostic page.
        btnChecks.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        LinearLayout linearLayoutSettings = findViewById(R.id.linearLayoutMachineSettings);
                        if(linearLayoutSettings.getVisibility() == View.VISIBLE) {
                            linearLayoutSettings.setVisibility(View.GONE);
                        }

                        LinearLayout linearLayout = findViewById(R.id.linearLayoutMachineChecks);
                        if (linearLayout.getVisibility() == View.GONE) {
                            animate(linearLayout);
                        }
                    }
                });

                // The loadcell button is hidden when the controller reports loadcells disabled, so
                // the belt page is the default then. Example: after a reply containing
                // "loadcellsEnabled": false, tapping Checks opens DiagBeltScreen.
                if(loadcellsEnabled) {
                    highlightButton(btnLoadcells);
                    loadFragment(new DiagLoadcellsScreen());
                    activeFragmentId = "diagLoadcellsScreen";
                }
                else {
                    highlightButton(btnBelt);
                    loadFragment(new DiagBeltScreen());
                    activeFragmentId = "diagBeltScreen";
                }
            }
        });
    }//initbuttons

    public void loadFragment(Fragment fragment) { //insert fragment
        // The most recent reply is passed as the "data" argument so the new fragment can show
        // current values before the next broadcast arrives.
        Bundle bundle = new Bundle();
        bundle.putString("data", lastResponse);
        fragment.setArguments(bundle);

        // replace removes whatever fragment is in frameLayoutMachine. No back-stack entry is
        // added, so Back does not step through earlier fragments, and commit schedules the change
        // rather than applying it immediately.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayoutMachine, fragment, null).commit();
    }

    /////////////////////
    /////////////////////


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
        }catch(Exception e){
            if(logging) Log.d("console", "error at hideNavBar",e);
        }
    }//hidenavbar

    ///COMS SENDING
    void restartProcessLoop(){ //schedules the next data refresh one second later
        // Removing callbacks before posting keeps one pending refresh, so a send from a fragment
        // postpones the next poll rather than starting a second loop. Example: a poll at 0 s
        // schedules one for 1 s; a fragment send at 0.4 s replaces it with one at 1.4 s.
        try {
            if(pageOpen){
                loopHandler.removeCallbacksAndMessages(null);
                // The posted runnable calls sendToEcu, whose finally block calls back into this
                // method, which is what keeps the one-second loop going.
                loopHandler.postDelayed(new Runnable() {public void run() {
                    int id = getResources().getInteger(R.integer.refreshData);
                    String payload = MyJsonHandler.getJsonString(id);
                    sendToEcu(payload);
                }}, 1000);
            }
        }catch(Exception e){if (logging)Log.d("console", "error at restartProcessLoop",e);}
    }

    /**
     * enqueue returns at once and the reply is handled later on an OkHttp thread. The finally
     * block therefore runs right after queuing, so the next poll is timed from this send, whether
     * or not a reply has come back, and polling continues even if building the request throws.
     */
    private void sendToEcu(String message) {
        try {
            OkHttpClient client = new OkHttpClient();
            // The body is sent as UTF-8 JSON, the same string given by the caller.
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, message);
            // The controller's address is a setting, so it can point at another controller.
            String ecuAddress = getSharedPreferences("prefs", MODE_PRIVATE).getString("ecuAddress", "192.168.50.50");
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url("http://" + ecuAddress + "/settings")
                    .post(body)
                    .build();
            // Both callbacks run off the UI thread, so every view change inside them is posted
            // with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();

                    // The icon is only updated on the change from online to offline.
                    if(comsOnline){
                        comsOnline = false;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ImageView comsImg = findViewById(R.id.imageViewMachineComsImage);
                                // Drawn from the flag as it is when this runs, so an update queued
                                // by an overlapping callback can't leave the icon contradicting it.
                                comsImg.setImageResource(comsOnline ? R.drawable.resized_tick : R.drawable.resized_cross);
                            }
                        });
                    }

                    //let wifi disconnected popup handler know the response failed
                    wiFiDisconnectedPopupHandler.responseFailed();

                    if(logging)Log.d("console", "call failed\n", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The icon is only updated on the change from offline to online; after that,
                    // each success only runs the data handling below.
                    if(!comsOnline){
                        comsOnline = true;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ImageView comsImg = findViewById(R.id.imageViewMachineComsImage);
                                comsImg.setImageResource(comsOnline ? R.drawable.resized_tick : R.drawable.resized_cross);
                            }
                        });
                    }

                    if (response.body() != null) {
                        // The body can only be read once, so its text is kept in a local and
                        // handed to all three uses below.
                        String string = response.body().string();
                        if(logging)Log.d("console", "ecu data " + string);
                        // Stored so fragments loaded later start from this reply; only replies
                        // with a body replace it.
                        lastResponse = string;
                        updateFragment(string);
                        showReadings(string);
                    }

                    //let wifi disconnected popup handler know the response succeeded
                    wiFiDisconnectedPopupHandler.responseSucceeded();
                }
            });
        } catch (Exception e) {
            if (logging)Log.d("console", "error at sendToEcu", e);
        } finally {
            restartProcessLoop();
        }
    }

    /**
     * Used verbatim as the Intent action in updateFragment, so a reply only reaches receivers
     * registered for this exact string. It is null until onCreate sets it from extras or to
     * "displayScreen".
     */
    String activeFragmentId; //keeps track of which fragment were at
    /**
     * A missing key leaves its button unchanged. If a value can't be read as a boolean, getBoolean
     * throws and the catch ends the run, so keys checked after it are not applied in that pass.
     * Example: a reply with "gpsInstalled": false and no other keys hides only the GPS diagnostics
     * button.
     */
    void showReadings(final String jsonString) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject readings = new JSONObject(jsonString);

                    if(readings.has("loadcellsEnabled")){
                        final boolean enabled = readings.getBoolean("loadcellsEnabled");
                        // Saved for the Checks button, which picks its default page from this
                        // value.
                        loadcellsEnabled = enabled;

                        Button btnLoadcells = findViewById(R.id.buttonMachineDiagLoadcells);
                        if(enabled) {
                            if(btnLoadcells.getVisibility() == View.GONE){ btnLoadcells.setVisibility(View.VISIBLE);}
                        }else{
                            if(btnLoadcells.getVisibility() == View.VISIBLE){ btnLoadcells.setVisibility(View.GONE);}
                        }
                    }

                    if(readings.has("actuatorInstalled")){
                        // Unlike the loadcell value, this one is not stored; it only toggles the
                        // door diagnostics button.
                        final boolean enabled = readings.getBoolean("actuatorInstalled");

                        Button btnDoor = findViewById(R.id.buttonMachineDiagDoor);
                        if(enabled) {
                            if(btnDoor.getVisibility() == View.GONE){ btnDoor.setVisibility(View.VISIBLE);}
                        }else{
                            if(btnDoor.getVisibility() == View.VISIBLE){ btnDoor.setVisibility(View.GONE);}
                        }
                    }
                    if(readings.has("gpsInstalled")){
                        final boolean enabled = readings.getBoolean("gpsInstalled");

                        Button btnDiagGps = findViewById(R.id.buttonMachineDiagGps);
                        if(enabled) {
                            if(btnDiagGps.getVisibility() == View.GONE){ btnDiagGps.setVisibility(View.VISIBLE);}
                        }else{
                            if(btnDiagGps.getVisibility() == View.VISIBLE){ btnDiagGps.setVisibility(View.GONE);}
                        }
                    }

                } catch (Exception e) {
                    if (logging) Log.d("console", "error at showReadings");
                }
            }
        });
    }//show readings

    /**
     * Starts empty and is replaced by each reply that has a body; loadFragment reads it when
     * building a fragment's arguments.
     */
    String lastResponse = ""; //used to show the correct info on the fragments as soon as theyre made
    void updateFragment(String jsonString){
        try{
            // The reply is sent as a broadcast rather than a direct call, so only a receiver
            // listening for the current fragment's id gets it.
            final Intent intent = new Intent(activeFragmentId);
            // setPackage restricts delivery to receivers inside this app.
            intent.setPackage(getPackageName());
            intent.putExtra("data", jsonString);
            sendBroadcast(intent);
        }catch(Exception e){if (logging)Log.d("console", "error at updateFragment");}
    }

    @Override
    public void communicate(String jsonString) {//this function is called from the active fragment to communicate with the ecu
        // Any send from a fragment also resets the polling timer through restartProcessLoop.
        sendToEcu(jsonString);
    }

    @Override
    public void openNewFragment(String fragmentId, Fragment newFragment) { //called by other fragments to open a segue to a new fragment
        // The id is recorded before the fragment is loaded, so replies are broadcast under the new
        // id from now on.
        activeFragmentId = fragmentId;
        loadFragment(newFragment);

        // Only these three ids change the highlight. productScreen leaves both columns as they
        // were, unlike the Product button, and any other id loads the fragment with the highlight
        // unchanged.
        switch(fragmentId){
            case "setupHopperScreen":
                runOnUiThread(new Runnable() {
                    public void run() {
                        LinearLayout linearLayout = findViewById(R.id.linearLayoutMachineSettings);
                        if(linearLayout.getVisibility() == View.GONE){
                            animate(linearLayout);
                        }
                    }
                });

                highlightButton(findViewById(R.id.buttonMachineSetupHopper));
                break;
            case "setupHectaresScreen":
                runOnUiThread(new Runnable() {
                    public void run() {
                        LinearLayout linearLayout = findViewById(R.id.linearLayoutMachineSettings);
                        if(linearLayout.getVisibility() == View.GONE){
                            animate(linearLayout);
                        }
                    }
                });

                highlightButton(findViewById(R.id.buttonMachineSetupHectares));
                break;
            case "productScreen":
                highlightButton(findViewById(R.id.buttonMachineProduct));
                break;
            default:
                break;
        }
    }//openNewFragment

    void animate(LinearLayout linearLayout){
        //start animation
        linearLayout.setVisibility(View.VISIBLE);
        Animation slide_down = AnimationUtils.loadAnimation(MachineScreen.this,
                R.anim.machine_linear_layout);
        // The duration is set here to 500 ms, whatever the animation resource specifies.
        slide_down.setDuration(500);
        linearLayout.setAnimation(slide_down);
        linearLayout.animate();
        slide_down.start();
    }

    //HIGHLIGHTS SELECTED BUTTON USING BUTTON PASSED AND ACTIVE BUTTON
    public void highlightButton(final Button btn){
        // Posted to the UI thread so callers on any thread can use it. The previous button returns
        // to colorPrimary before the new one takes colorAccent, so one button stays highlighted;
        // passing the current button again just keeps it highlighted.
        runOnUiThread(new Runnable() {
            public void run() {
                if(activeBtn!=null){
                    activeBtn.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                }

                btn.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                activeBtn = btn;
            }
        });
    }
}//ma
