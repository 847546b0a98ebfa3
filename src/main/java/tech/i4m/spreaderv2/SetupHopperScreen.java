/*
 * Drives a hopper setup screen by parsing JSON readings and sending JSON commands. Readings arrive
 * once through the fragment's "data" argument and then through broadcasts with action
 * "setupHopperScreen". Each reading updates the kg field, the channel tick/cross buttons and which
 * settings panel is visible, and caches hopperKg, weightOffsetKg and a loadcell average. Buttons
 * and editor actions build JSON with MyJsonHandler from resource integer IDs, often using those
 * cached values, and pass it to the host activity cast in onAttach. The receiver is registered in
 * onStart and unregistered in onStop, and initInputs runs in onStart, after onViewCreated has
 * shown the argument reading.
 */
package tech.i4m.spreaderv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class SetupHopperScreen extends Fragment {

    /**
     * Set only in onAttach and only when the host context implements MyFragmentToActivityHandler;
     * it stays null if the cast fails and is cleared in onDetach.
     */
    private MyFragmentToActivityHandler dataPasser;
    /**
     * Starts false, and showReadings acts only when a reading changes it, so a first reading of
     * false leaves the panels as inflated while a first reading of true switches panels.
     */
    private boolean loadcellsEnabled;
    /** Made with the fragment on the main thread, so the delayed panel swap runs on the UI thread. */
    private Handler handler = new Handler();
    /**
     * Each broadcast's "data" extra goes to showReadings with initReadings false, so loadcells
     * enabled by a broadcast pass through the init panel before the basic panel appears.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString, false);
        }
    };
    /**
     * The action here must match the action used by whatever sends readings to this screen.
     */
    private IntentFilter filter = new IntentFilter("setupHopperScreen");
    /**
     * Stays null until a reading carries all eight useLoadcellN and rawLoadcellN keys with at
     * least one channel in use; the cal-zero button and cal-span input send nothing while it is
     * null.
     */
    private Integer loadcellAverage = null;
    /**
     * Both hold the last values reported by readings and start at 0; quick zero combines them to
     * compute a new offset.
     */
    int hopperKg = 0;
    int weightOffsetKg = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_hopper_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An empty or missing argument leaves the screen as inflated until the first broadcast
        // arrives.
        String jsonString = getArguments().getString("data");
        if (!TextUtils.isEmpty(jsonString)) {
            // initReadings is true here, so loadcells already enabled show the basic panel at once
            // instead of waiting on the init panel.
            showReadings(jsonString, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so readings are received only while the fragment
        // is started.
        getActivity().registerReceiver(broadcastReceiver, filter);
        // Runs on every onStart; each set...Listener call replaces the previous listener on that
        // view, so repeated starts do not stack handlers.
        initInputs();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The field is assigned at construction, so this check always passes; any exception from
        // unregistering is logged and swallowed so onStop still completes.
        if (broadcastReceiver != null) {
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                Log.d("console","Error unregistering broadcast receiver");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface throws ClassCastException here, which
            // is logged and leaves dataPasser null.
            dataPasser = (MyFragmentToActivityHandler) context;
        } catch (Exception e) {
            Log.d("console", "Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        dataPasser = null;
        super.onDetach();
    }

    private void showReadings(final String jsonString, final boolean initReadings) {
        // All parsing and view changes are posted to the UI thread; a parse error, a missing view
        // or a wrong value type stops the rest of the run at the catch below, keeping whatever
        // fields were already updated.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ecuData = new JSONObject(jsonString);
                    // update countdown & show relevant views
                    if (ecuData.has("hopperKg")) {
                        // Each key is optional and handled on its own; a reading without a key
                        // keeps the previous value.
                        hopperKg = ecuData.getInt("hopperKg");
                    }
                    if (ecuData.has("weightOffsetKg")) {
                        weightOffsetKg = ecuData.getInt("weightOffsetKg");
                    }
                    if (ecuData.has("countdownKgX10000")) {
                        int countdownKgX10000 = ecuData.getInt("countdownKgX10000");
                        // Integer division truncates toward zero, e.g. 123456 gives 12 kg and
                        // -15000 gives -1.
                        int countdownKg = countdownKgX10000 / 10000;
                        MyEditTextAutoClear etHopperKg = getView().findViewById(R.id.editTextSetupHopperKg);

                        // Skipped while the field has focus so an incoming reading does not
                        // overwrite a value the user is typing.
                        if (!etHopperKg.hasFocus()) {
                            etHopperKg.setText(String.format(Locale.US, "%d", countdownKg));
                        }
                    }
                    if (ecuData.has("loadcellsEnabled")) {
                        boolean newLoadcellsEnabled = ecuData.getBoolean("loadcellsEnabled");
                        if (loadcellsEnabled != newLoadcellsEnabled) {
                            loadcellsEnabled = newLoadcellsEnabled;
                            if (loadcellsEnabled) {
                                // Readings from the arguments skip the init panel; readings from
                                // broadcasts show it for 5 seconds first.
                                if (initReadings) {
                                    // show loadcellSettingsBasic
                                    getView().findViewById(R.id.linearLayoutSetupHopperKgCounterSettings).setVisibility(View.GONE);
                                    getView().findViewById(R.id.linearLayoutSetupHopperLoadcellSettingsBasic).setVisibility(View.VISIBLE);
                                } else {
                                    // show initLoadcells and set timer to show loadcellSettingsBasic
                                    getView().findViewById(R.id.linearLayoutSetupHopperKgCounterSettings).setVisibility(View.GONE);
                                    getView().findViewById(R.id.linearLayoutSetupHopperInitLoadcells).setVisibility(View.VISIBLE);
                                    // Disabling loadcells before it runs cancels the swap.
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            // The view can be gone by the time this delayed run
                                            // fires, so failures are logged instead of thrown.
                                            try {
                                                getView().findViewById(R.id.linearLayoutSetupHopperLoadcellSettingsBasic).setVisibility(View.VISIBLE);
                                                getView().findViewById(R.id.linearLayoutSetupHopperInitLoadcells).setVisibility(View.GONE);
                                            } catch (Exception e) {
                                                Log.d("console", "error setting loadcell view visibility\n" + e);
                                            }
                                        }
                                    }, 5 * 1000);
                                }

                            } else {
                                // show kg counter settings, and drop a pending swap from the init panel
                                handler.removeCallbacksAndMessages(null);
                                // All three loadcell panels are hidden, including the advanced one
                                // that the toggle button may have opened.
                                getView().findViewById(R.id.linearLayoutSetupHopperInitLoadcells).setVisibility(View.GONE);
                                getView().findViewById(R.id.linearLayoutSetupHopperLoadcellSettingsBasic).setVisibility(View.GONE);
                                getView().findViewById(R.id.linearLayoutSetupHopperLoadcellSettingsAdvanced).setVisibility(View.GONE);
                                getView().findViewById(R.id.linearLayoutSetupHopperKgCounterSettings).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    if (ecuData.has("useLoadcell0")) {
                        boolean useLoadcell0 = ecuData.getBoolean("useLoadcell0");
                        ImageButton btnLoadcell0 = getView().findViewById(R.id.imageButtonSetupHopperLoadcellChannel0);
                        // The icon reflects only the reported state; clicking a channel button
                        // sends a command but changes no icon until a later reading reports the
                        // new value.
                        if (useLoadcell0) {
                            btnLoadcell0.setImageResource(R.drawable.resized_tick);
                        } else {
                            btnLoadcell0.setImageResource(R.drawable.resized_cross);
                        }
                    }
                    if (ecuData.has("useLoadcell1")) {
                        boolean useLoadcell1 = ecuData.getBoolean("useLoadcell1");
                        ImageButton btnLoadcell1 = getView().findViewById(R.id.imageButtonSetupHopperLoadcellChannel1);
                        if (useLoadcell1) {
                            btnLoadcell1.setImageResource(R.drawable.resized_tick);
                        } else {
                            btnLoadcell1.setImageResource(R.drawable.resized_cross);
                        }
                    }
                    if (ecuData.has("useLoadcell2")) {
                        boolean useLoadcell2 = ecuData.getBoolean("useLoadcell2");
                        ImageButton btnLoadcell2 = getView().findViewById(R.id.imageButtonSetupHopperLoadcellChannel2);
                        if (useLoadcell2) {
                            btnLoadcell2.setImageResource(R.drawable.resized_tick);
                        } else {
                            btnLoadcell2.setImageResource(R.drawable.resized_cross);
                        }
                    }
                    if (ecuData.has("useLoadcell3")) {
                        boolean useLoadcell3 = ecuData.getBoolean("useLoadcell3");
                        ImageButton btnLoadcell3 = getView().findViewById(R.id.imageButtonSetupHopperLoadcellChannel3);
                        if (useLoadcell3) {
                            btnLoadcell3.setImageResource(R.drawable.resized_tick);
                        } else {
                            btnLoadcell3.setImageResource(R.drawable.resized_cross);
                        }
                    }
                    // A reading lacking any of these eight keys leaves loadcellAverage unchanged
                    // rather than clearing it.
                    if (ecuData.has("useLoadcell0") && ecuData.has("useLoadcell1") && ecuData.has("useLoadcell2") && ecuData.has("useLoadcell3")
                            && ecuData.has("rawLoadcell0") && ecuData.has("rawLoadcell1") && ecuData.has("rawLoadcell2") && ecuData.has("rawLoadcell3")) {
                        // calculate loadcell average
                        boolean useLoadcell0 = ecuData.getBoolean("useLoadcell0");
                        boolean useLoadcell1 = ecuData.getBoolean("useLoadcell1");
                        boolean useLoadcell2 = ecuData.getBoolean("useLoadcell2");
                        boolean useLoadcell3 = ecuData.getBoolean("useLoadcell3");
                        int rawLoadcell0 = ecuData.getInt("rawLoadcell0");
                        int rawLoadcell1 = ecuData.getInt("rawLoadcell1");
                        int rawLoadcell2 = ecuData.getInt("rawLoadcell2");
                        int rawLoadcell3 = ecuData.getInt("rawLoadcell3");
                        int loadcellSum = 0;
                        int count = 0;
                        // Only channels in use count toward the sum and the divisor.
                        if (useLoadcell0) {
                            loadcellSum += rawLoadcell0;
                            count++;
                        }
                        if (useLoadcell1) {
                            loadcellSum += rawLoadcell1;
                            count++;
                        }
                        if (useLoadcell2) {
                            loadcellSum += rawLoadcell2;
                            count++;
                        }
                        if (useLoadcell3) {
                            loadcellSum += rawLoadcell3;
                            count++;
                        }
                        if (count > 0) {
                            // Integer division, e.g. channels 0 and 2 in use with raw 1001 and
                            // 1002 give sum 2003, count 2 and average 1001.
                            loadcellAverage = loadcellSum / count;
                        } else {
                            // With no channel in use the average is cleared, which blocks
                            // calibration commands until a channel is enabled again.
                            loadcellAverage = null;
                        }
                    }
                } catch (Exception e) {
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    private void initInputs() {
        Button btnQuickFill = getView().findViewById(R.id.buttonSetupHopperQuickFill);
        btnQuickFill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quick fill sends only its command ID with no value.
                int postID = getContext().getResources().getInteger(R.integer.quickFillHopperKg);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        final MyEditTextAutoClear inputSetHopperKg = getView().findViewById(R.id.editTextSetupHopperKg);
        inputSetHopperKg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = inputSetHopperKg.getText().toString();
                    int newCountdownKgX10000 = 0;
                    if (!TextUtils.isEmpty(text)) {
                        // The typed kilograms are scaled to the same x10000 units as the
                        // countdownKgX10000 readings, e.g. "25" gives 250000; empty text sends 0.
                        newCountdownKgX10000 = Integer.parseInt(text) * 10000;
                    }
                    int postID = getContext().getResources().getInteger(R.integer.setHopperKg);
                    String jsonString = MyJsonHandler.getJsonString(postID, newCountdownKgX10000);
                    dataPasser.communicate(jsonString);
                    // Dropping focus lets later readings overwrite the field again, since
                    // showReadings skips it while it has focus.
                    inputSetHopperKg.clearFocus();
                }
                // Returning false leaves the action unconsumed, so the default handling for the
                // action still runs.
                return false;
            }
        });

        Button btnEnableLoadcells = getView().findViewById(R.id.buttonSetupHopperEnableLoadcells);
        btnEnableLoadcells.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.enableLoadCells);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        Button btnDisableLoadcells = getView().findViewById(R.id.buttonSetupHopperDisableLoadcells);
        btnDisableLoadcells.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.disableLoadCells);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        Button btnLoadcellQuickZero = getView().findViewById(R.id.buttonSetupHopperLoadcellQuickZero);
        btnLoadcellQuickZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // just offset the current weight to 0
                int kgToZero = 0;
                // Shifts the offset by the current hopper weight, e.g. offset 5 and hopperKg 120
                // give 5 + (0 - 120) = -115.
                int newWeightOffsetKg = weightOffsetKg + (kgToZero - hopperKg);
                int postID = getContext().getResources().getInteger(R.integer.loadcellQuickZero);
                String jsonString = MyJsonHandler.getJsonString(postID, newWeightOffsetKg);
                dataPasser.communicate(jsonString);
            }
        });

        Button btnAdvancedToggle = getView().findViewById(R.id.buttonSetupHopperAdvancedSettingsToggle);
        btnAdvancedToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only toggles local visibility and sends nothing.
                LinearLayout layoutAdvancedSettings = getView().findViewById(R.id.linearLayoutSetupHopperLoadcellSettingsAdvanced);
                if (layoutAdvancedSettings.getVisibility() == View.VISIBLE) {
                    layoutAdvancedSettings.setVisibility(View.GONE);
                } else {
                    layoutAdvancedSettings.setVisibility(View.VISIBLE);
                }
            }
        });

        Button btnLoadcellCalZero = getView().findViewById(R.id.buttonSetupHopperLoadcellCalZero);
        btnLoadcellCalZero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current average of the enabled channels as the zero reference, and
                // does nothing while it is null.
                if (loadcellAverage != null) {
                    int postID = getContext().getResources().getInteger(R.integer.loadcellCalZero);
                    String jsonString = MyJsonHandler.getJsonString(postID, loadcellAverage);
                    dataPasser.communicate(jsonString);
                }
            }
        });

        final MyEditTextAutoClear inputLoadcellCalSpan = getView().findViewById(R.id.editTextSetupHopperLoadcellCalSpan);
        inputLoadcellCalSpan.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The span command carries both the current average and the entered kilograms,
                    // with empty text sending 0; focus is cleared even when nothing is sent.
                    if (loadcellAverage != null) {
                        String text = inputLoadcellCalSpan.getText().toString();
                        int newCalSpanKg = 0;
                        if (!TextUtils.isEmpty(text)) {
                            newCalSpanKg = Integer.parseInt(text);
                        }
                        int postID = getContext().getResources().getInteger(R.integer.loadcellCalSpan);
                        String jsonString = MyJsonHandler.getJsonStringCalSpanKg(postID, loadcellAverage, newCalSpanKg);
                        dataPasser.communicate(jsonString);
                    }
                    inputLoadcellCalSpan.clearFocus();
                }
                return false;
            }
        });

        ImageButton btnToggleLoadCellChannel0 = getView().findViewById(R.id.imageButtonSetupHopperLoadcellChannel0);
        btnToggleLoadCellChannel0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each channel button sends only its own command ID.
                int postID = getContext().getResources().getInteger(R.integer.loadcellChannel0);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        ImageButton btnToggleLoadCellChannel1 = getView().findViewById(R.id.imageButtonSetupHopperLoadcellChannel1);
        btnToggleLoadCellChannel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.loadcellChannel1);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        ImageButton btnToggleLoadCellChannel2 = getView().findViewById(R.id.imageButtonSetupHopperLoadcellChannel2);
        btnToggleLoadCellChannel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.loadcellChannel2);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        ImageButton btnToggleLoadCellChannel3 = getView().findViewById(R.id.imageButtonSetupHopperLoadcellChannel3);
        btnToggleLoadCellChannel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.loadcellChannel3);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });


    }

}
