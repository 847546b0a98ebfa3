/*
 * Shows the belt roller sensor speed from ECU JSON, which reaches it in two ways: the "data"
 * argument when the view is built, and broadcasts with action "diagBeltScreen" while the fragment
 * is started. Commands go out through the host activity, which must implement
 * MyFragmentToActivityHandler. A valve command is sent when the keyboard's done key is pressed,
 * and a cancel is sent from the stop button and from onStop. The receiver lives only from onStart
 * to onStop, so readings update only while the page is visible.
 */
package tech.i4m.spreaderv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Belt check: runs the belt valve with a manual command and shows the roller sensor's pulses per
 * second. Leaving the page stops the belt.
 */
public class DiagBeltScreen extends Fragment {

    /**
     * Its action must match the one that the ECU data broadcasts carry, or the receiver never
     * fires.
     */
    private IntentFilter filter;
    /**
     * Set in onAttach and cleared in onDetach. The click handlers and onStop send through it.
     */
    private MyFragmentToActivityHandler dataPasser;

    // public constructor
    public DiagBeltScreen() {
        filter = new IntentFilter("diagBeltScreen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_diag_belt_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment must be created with an arguments bundle. A missing or empty "data" string
        // skips the first display, and the fields keep their layout text until a broadcast
        // arrives.
        String showThis = getArguments().getString("data");
        if (!TextUtils.isEmpty(showThis)) {
            showReadings(showThis);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // start receiver
        getActivity().registerReceiver(broadcastReceiver, filter);
        // init inputs
        initInputs();
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop receiver
        try {
            // Unregistering a receiver that is not registered throws, so the failure is logged and
            // stop carries on.
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Log.d("console", "Error unregistering broadcast receiver");
            e.printStackTrace();
        }

        // leaving the page stops the belt, as the product page does
        int postID = getContext().getResources().getInteger(R.integer.cancelHydTests);
        // Sent after the receiver is gone, so no reply can update the page from here on.
        dataPasser.communicate(MyJsonHandler.getJsonString(postID));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement the interface, the cast throws and dataPasser stays
            // null.
            dataPasser = (MyFragmentToActivityHandler) context;
        } catch (Exception e) {
            Log.d("console", "Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // Dropped so the fragment holds no reference to a destroyed activity.
        dataPasser = null;
        super.onDetach();
    }

    private void showReadings(final String jsonString) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // parse
                    JSONObject ecuData = new JSONObject(jsonString);

                    // A reply without this key leaves the last speed shown.
                    if (ecuData.has("rollerSensorPpsX100")) {
                        // pulses per second come scaled by 100, for example 2550 is shown as 25.5
                        double rollerSensorPps = ecuData.getDouble("rollerSensorPpsX100") / 100;
                        ((TextView) getView().findViewById(R.id.textViewDiagBeltRollerSpeed)).setText(String.format(Locale.US, "%.1f", rollerSensorPps));
                    }

                } catch (Exception e) {
                    // Parse errors and a missing view are only logged, and the display keeps its
                    // old values.
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    private void initInputs() {
        // valve command, sent when the user taps done on the keyboard
        final MyEditTextAutoClear etValveCommand = getView().findViewById(R.id.editTextDiagBeltValveCommand);
        etValveCommand.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = etValveCommand.getText().toString();
                    // An empty field sends 0.
                    int newValveCommand = 0;
                    if (!TextUtils.isEmpty(text)) {
                        newValveCommand = Integer.parseInt(text);
                    }
                    // Cap the newValveCommand at 100
                    if (newValveCommand > 100) {
                        // For example, "150" is sent as 100, and "40" is sent as 40.
                        newValveCommand = 100;
                    }
                    int postID = getContext().getResources().getInteger(R.integer.setManualValveCommand);
                    dataPasser.communicate(MyJsonHandler.getJsonString(postID, newValveCommand));

                    // Hide the keyboard
                    etValveCommand.clearFocus();
                }
                // Returning false leaves the key unconsumed, so the keyboard's default done
                // handling still runs.
                return false;
            }
        });

        // stop button click listener
        getView().findViewById(R.id.buttonDiagBeltStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the same cancel that onStop sends.
                int postID = getContext().getResources().getInteger(R.integer.cancelHydTests);
                dataPasser.communicate(MyJsonHandler.getJsonString(postID));
            }
        });
    }

    // broadcast receiver action when data received
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Runs on the main thread and reads the JSON from the "data" extra.
        @Override
        public void onReceive(Context context, Intent intent) {
            // get data from intent
            String jsonString = intent.getExtras().getString("data");
            // update display
            showReadings(jsonString);
        }
    };
}
