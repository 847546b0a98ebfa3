/*
 * Shows live door diagnostics from ECU data and sends door commands back to the host activity.
 * Readings arrive as a JSON string in one of two ways: in the "data" argument, which is shown once
 * in onViewCreated, or in "diagDoorScreen" broadcasts received between onStart and onStop. Both go
 * through showReadings. For each button tap, an integer resource is turned into a JSON string by
 * MyJsonHandler.getJsonString and passed to the activity captured in onAttach. Sensor calibration
 * first asks for confirmation in a dialog, then sends its command and shows a notice that closes
 * itself.
 */
package tech.i4m.spreaderv2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiagDoorScreen extends Fragment {

    /**
     * Controls the error logs in calSensorDialog and showDialogAutoClose; while it is false, their
     * exceptions are dropped without output.
     */
    private static boolean logging = false;

    private IntentFilter filter;
    /**
     * The host activity as its handler interface, set in onAttach and cleared in onDetach. Every
     * command button and the calibrate action send through it.
     */
    private MyFragmentToActivityHandler dataPasser;

    // public constructor
    public DiagDoorScreen() {
        filter = new IntentFilter("diagDoorScreen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_diag_door_screen, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // check for arguments
        final Bundle b = getArguments();
        // Readings passed in at creation are shown at once, so the fields aren't blank until the
        // first broadcast; an empty or missing value is skipped.
        String showThis = b.getString("data");
        if (!TextUtils.isEmpty(showThis)) {
            showReadings(showThis);
        }
    }

    /**
     * Registering here and unregistering in onStop means updates arrive only while the screen is
     * started. initInputs runs after onViewCreated, so getView returns the inflated layout, and
     * the listeners are set again on each start.
     */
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
        if (broadcastReceiver != null) {
            // unregisterReceiver throws if the receiver isn't registered; the exception is logged
            // so onStop still completes.
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                Log.d("console", "Error unregistering broadcast receiver");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the context does not implement MyFragmentToActivityHandler, the cast fails, the error
        // is logged and dataPasser is not set.
        try {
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

    /**
     * Updates only the fields whose keys are present, and absent keys leave the earlier text in
     * place. The work is posted to the UI thread because it touches views. Any exception, such as
     * bad JSON or a non-numeric value, stops the update at that point, so fields handled before it
     * keep their new text.
     */
    private void showReadings(final String jsonString) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // parse
                    JSONObject ecuData = new JSONObject(jsonString);

                    if (ecuData.has("uartRxFlags")) {
                        // uartRxFlags is read as a bit field: bit 1 gives door-open and bit 2
                        // gives door-close, each shown as 0 or 1. With flags 6 (binary 110) both
                        // show 1; with flags 2, open shows 1 and close shows 0.
                        int flags = ecuData.getInt("uartRxFlags");
                        // mask and shift the bit
                        int doorOpenStatus = (flags >>> 1) & 1;
                        ((TextView) getView().findViewById(R.id.textViewDiagDoorOpen)).setText(String.format(Locale.US, "%d", doorOpenStatus));
                        // mask and shift the bit
                        int doorCloseStatus = (flags >>> 2) & 1;
                        ((TextView) getView().findViewById(R.id.textViewDiagDoorClose)).setText(String.format(Locale.US, "%d", doorCloseStatus));
                    }

                    if (ecuData.has("storedDoorHeights") && ecuData.has("productPointer")) {
                        JSONArray doorHeightsJson = ecuData.getJSONArray("storedDoorHeights");
                        int productPointer = ecuData.getInt("productPointer");
                        // The target is the stored height at index productPointer, and an index at
                        // or past the array length is skipped. With storedDoorHeights [40, 55, 70]
                        // and productPointer 1, the target shows 55.
                        if( productPointer < doorHeightsJson.length() ) {
                            int targetHeight = doorHeightsJson.getInt(productPointer);
                            ((TextView) getView().findViewById(R.id.textViewDiagDoorTargetHeight)).setText(String.format(Locale.US, "%d", targetHeight));
                        }
                    }

                    if (ecuData.has("actualDoorHeightMm")) {
                        int actualDoorHeightMm = ecuData.getInt("actualDoorHeightMm");
                        ((TextView) getView().findViewById(R.id.textViewDiagDoorActualHeight)).setText(String.format(Locale.US, "%d", actualDoorHeightMm));
                    }

                    if (ecuData.has("doorSensorMv")) {
                        int doorSensorMv = ecuData.getInt("doorSensorMv");
                        ((TextView) getView().findViewById(R.id.textViewDiagDoorSensor)).setText(String.format(Locale.US, "%d", doorSensorMv));
                    }

                } catch (Exception e) {
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    /**
     * Each of the four door buttons follows the same pattern: it reads its command's integer
     * resource at tap time, builds the JSON string with MyJsonHandler.getJsonString and hands it
     * to dataPasser.communicate.
     */
    private void initInputs() {

        // set button click listener
        Button btnSet = getView().findViewById(R.id.buttonDiagDoorSet);
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.doorSet);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        // open/extend button click listener
        Button btnOpen = getView().findViewById(R.id.ButtonDiagDoorOpen);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.doorOpen);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        // close/retract button click listener
        Button btnClose = getView().findViewById(R.id.buttonDiagDoorClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.doorClose);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        // stop button click listener
        Button btnStop = getView().findViewById(R.id.buttonDiagDoorStop);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postID = getContext().getResources().getInteger(R.integer.doorStop);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        // cal sensor button click listener
        getView().findViewById(R.id.buttonDiagCalSensor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calibration is not sent straight away; calSensorDialog first asks the user to
                // confirm the door position.
                calSensorDialog();
            }
        });

        // open reset actuator help dialog when user touches the reset actuator text
        getView().findViewById(R.id.textViewDiagDoorResetActuator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("To reset actuator:\n\n1. Check the door is not jammed or blocked.\n\n2. Tractor running.\n\n3. Tap OPEN, wait for it to stop.\n\n4. Tap CLOSE, wait for it to stop.\n\n5. Tap SET, door should move to the correct spreading height.");
                MyDialogHandler.showDialog(builder, null, 1000, 14000, true);
            }
        });
    }

    /**
     * Cancel has no listener and only closes the dialog. Calibrate sends the command through
     * dataPasser, then shows "Done" for 1500 ms.
     */
    public void calSensorDialog() {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("1. Actuator must be fully extended (Door Closed)\n2. The gap below the door must be 10mm\n");
            builder.setNegativeButton("Cancel         ", null);
            builder.setPositiveButton("Calibrate", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // send calibrateDoorSensor to Ecu
                    int postID = getContext().getResources().getInteger(R.integer.calibrateDoorSensor);
                    String jsonString = MyJsonHandler.getJsonString(postID);
                    dataPasser.communicate(jsonString);
                    showDialogAutoClose("\nDone\n", 1500);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.show();
            // setLayout comes after show so the 1400 by 600 pixel size isn't replaced when the
            // dialog is shown.
            dialog.getWindow().setLayout(1400, 600);

            // The message view and buttons exist only after show, so these lookups must stay below
            // it.
            TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setTextSize(30);

            Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton.setTextSize(30);
            nbutton.setTextColor(Color.DKGRAY);

            Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            pbutton.setTextSize(30);
            pbutton.setTextColor(Color.DKGRAY);

        } catch (Exception e) {
            if( logging ) { Log.d("console", "error at calSensorDialog", e); }
        }
    }

    /**
     * Shows the text at the top of the screen and dismisses it once, after timeMs milliseconds,
     * from a Timer task. Cancelling the timer inside the task ends its background thread.
     */
    public void showDialogAutoClose(String text, int timeMs) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(text);
            final AlertDialog dialog = builder.create();
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.show();

            TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setTextSize(30);

            final Timer tmr = new Timer();
            tmr.schedule(new TimerTask() {
                @Override
                public void run() {
                    dialog.dismiss();
                    tmr.cancel();
                }
            }, timeMs);

        } catch (Exception e) {
            if( logging ) { Log.d("console", "error at showDialogAutoClose", e); }
        }
    }

    // broadcast receiver action when data received
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Passes the broadcast's "data" extra, a JSON string, to showReadings.
        @Override
        public void onReceive(Context context, Intent intent) {
            // get data from intent
            String jsonString = intent.getExtras().getString("data");
            // update display
            showReadings(jsonString);
        }
    };
}
