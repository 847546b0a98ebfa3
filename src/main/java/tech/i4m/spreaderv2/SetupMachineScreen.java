/*
 * Shows and edits a spreader machine's setup values, such as roller diameter, door width, pulse
 * calibrations and valve tuning. Readings arrive as JSON text, either in the fragment's "data"
 * argument when the view is created or in "setupMachineScreen" broadcasts while the fragment is
 * started. showReadings fills the fields from whichever keys are present, converting millimetres
 * to metres. When the user presses Done on a field, the listener set in initInputs parses the
 * text, converts or clamps it, builds a command string with MyJsonHandler and passes it to the
 * hosting activity through dataPasser. The receiver is registered in onStart and unregistered in
 * onStop, and initInputs also runs in onStart, so it relies on the view that onCreateView already
 * made.
 */
package tech.i4m.spreaderv2;

import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONObject;

public class SetupMachineScreen extends Fragment {

    /**
     * Created once in the constructor and reused, registered and unregistered, across every start
     * and stop cycle.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Matches only broadcasts whose action is "setupMachineScreen".
     */
    private IntentFilter filter;
    /**
     * The hosting activity, set in onAttach and cleared in onDetach; every button and Done
     * listener sends its command through it.
     */
    private MyFragmentToActivityHandler dataPasser;

    public SetupMachineScreen() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries the same JSON text format as the "data" argument read in
                // onViewCreated.
                String jsonString = intent.getExtras().getString("data");
                showReadings(jsonString);
            }
        };

        filter = new IntentFilter("setupMachineScreen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_setup_machine_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing or empty "data" argument skips the first fill, and the fields keep their
        // layout values until the first broadcast arrives.
        String jsonString = getArguments().getString("data");
        if (!TextUtils.isEmpty(jsonString)){
            showReadings(jsonString);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registered here and unregistered in onStop, so readings are only received while the
        // fragment is started.
        getActivity().registerReceiver(broadcastReceiver, filter);
        // Runs on every start; setting a listener replaces the earlier one, so repeated starts do
        // not stack handlers.
        initInputs();
    }

    @Override
    public void onStop(){
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch logs it instead of letting it escape.
        if (broadcastReceiver != null)
            try{
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e){
                Log.d("console", "Error unregistering broadcast receiver");
                e.printStackTrace();
            }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the context does not implement MyFragmentToActivityHandler, the
            // ClassCastException is logged and dataPasser stays null.
            dataPasser = (MyFragmentToActivityHandler) context;
        } catch (Exception e) {
            Log.d("console", "Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach(){
        // Cleared so the fragment holds no reference to the activity after it is detached.
        dataPasser = null;
        super.onDetach();
    }

    private void showReadings(final String jsonString){
        // runOnUiThread runs the Runnable at once when called on the UI thread, and otherwise
        // posts it there, so all view updates stay on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each key is optional and handled on its own. Any exception, such as malformed
                // JSON or a value of the wrong type, is only logged and skips every key checked
                // after it.
                try{
                    JSONObject ecuData = new JSONObject(jsonString);
                    if (ecuData.has("rollerDiameterMm")){
                        // Millimetres are divided by 1000 for display, e.g. 1234 becomes "1.234".
                        // Locale.US keeps the decimal point a dot, which Double.parseDouble in the
                        // Done listener accepts back.
                        double rollerDiameterMetre = ecuData.getDouble("rollerDiameterMm") / 1000;
                        MyEditTextAutoClear etRollerDiameter = getView().findViewById(R.id.editTextSetupMachineRollerDiameter);
                        // A field that has focus is being edited, so incoming readings leave it
                        // alone rather than overwrite the user's typing.
                        if (!etRollerDiameter.hasFocus())
                            etRollerDiameter.setText(String.format(Locale.US ,"%.3f", rollerDiameterMetre));
                    }
                    if (ecuData.has("doorWidthMm")){
                        double doorWidthMetre = ecuData.getDouble("doorWidthMm") / 1000;
                        MyEditTextAutoClear etDoorWidth = getView().findViewById(R.id.editTextSetupMachineDoorWidth);
                        if (!etDoorWidth.hasFocus())
                            etDoorWidth.setText(String.format(Locale.US ,"%.3f", doorWidthMetre));
                    }
                    // Shown with no decimals, so a value such as 60.0 appears as "60".
                    if (ecuData.has("rollerPulsesPerRev")){
                        double rollerPulsesPerRev = ecuData.getDouble("rollerPulsesPerRev");
                        MyEditTextAutoClear etRollerPulsesPerRev = getView().findViewById(R.id.editTextSetupMachineRollerPulsesPerRev);
                        if (!etRollerPulsesPerRev.hasFocus())
                            etRollerPulsesPerRev.setText(String.format(Locale.US ,"%.0f", rollerPulsesPerRev));
                    }
                    if (ecuData.has("gpsInstalled")){
                        boolean gpsInstalled = ecuData.getBoolean("gpsInstalled");
                        // When true the distance calibration row is hidden; when false it is
                        // shown.
                        if (gpsInstalled){
                            getView().findViewById(R.id.linearLayoutSetupMachineDistanceCal).setVisibility(View.GONE);
                        } else {
                            getView().findViewById(R.id.linearLayoutSetupMachineDistanceCal).setVisibility(View.VISIBLE);
                        }

                    }
                    if (ecuData.has("distancePerPulseMm")){
                        // Shown in metres, e.g. 25 mm per pulse appears as "0.025", the same unit
                        // the wheel calibration field accepts on Done.
                        double distancePerPulseMm = ecuData.getDouble("distancePerPulseMm");
                        double distancePerPulseMetre = distancePerPulseMm / 1000;
                        MyEditTextAutoClear etDistancePerPulse = getView().findViewById(R.id.editTextSetupMachineMetresPerPulse);
                        if (!etDistancePerPulse.hasFocus())
                            etDistancePerPulse.setText(String.format(Locale.US ,"%.3f", distancePerPulseMetre));
                    }
                    if (ecuData.has("actuatorInstalled")){
                        boolean actuatorInstalled = ecuData.getBoolean("actuatorInstalled");
                        if (actuatorInstalled){
                            ((TextView) getView().findViewById(R.id.textViewSetupMachineActuatorInstalled)).setText("Door actuator is installed");
                        } else {
                            ((TextView) getView().findViewById(R.id.textViewSetupMachineActuatorInstalled)).setText("Door actuator is not installed");
                        }

                    }
                    // Speed needs both keys. Dividing by 100 gives pulses per second; times
                    // millimetres per pulse gives mm/s; times 3600/1000000 gives km/h. For example
                    // 1500 gives 15 pps, times 100 mm is 1500 mm/s, times 0.0036 is 5.4, shown as
                    // "5.4".
                    if (ecuData.has("wheelSensorPpsX100") && ecuData.has("distancePerPulseMm")){
                        double wheelSensorPps = ecuData.getDouble("wheelSensorPpsX100");
                        double distancePerPulseMm = ecuData.getDouble("distancePerPulseMm");
                        double wheelSensorPpsNormalized = wheelSensorPps / 100;
                        double groundSpeed = wheelSensorPpsNormalized * distancePerPulseMm * (3600.0 / 1000000);
                        ((TextView) getView().findViewById(R.id.textViewSetupMachineSpeed)).setText(String.format(Locale.US, "%.1f", groundSpeed));
                    }
                    // The four valve values are shown as whole numbers in their matching fields.
                    if (ecuData.has("valve1JumpStart")){
                        double valve1JumpStart = ecuData.getDouble("valve1JumpStart");
                        MyEditTextAutoClear etValve1JumpStart = getView().findViewById(R.id.editTextSetupMachineValveJumpStart);
                        if (!etValve1JumpStart.hasFocus())
                            etValve1JumpStart.setText(String.format(Locale.US ,"%.0f", valve1JumpStart));
                    }
                    if (ecuData.has("valve1Speed")){
                        double valve1Speed = ecuData.getDouble("valve1Speed");
                        MyEditTextAutoClear etValve1Speed = getView().findViewById(R.id.editTextSetupMachineValveSpeed);
                        if (!etValve1Speed.hasFocus())
                            etValve1Speed.setText(String.format(Locale.US ,"%.0f", valve1Speed));
                    }
                    if (ecuData.has("valve1Brake")){
                        double valve1Brake = ecuData.getDouble("valve1Brake");
                        // The "valve1Brake" reading fills the damping field, which the damping
                        // listener sends back under the valveDamping command.
                        MyEditTextAutoClear etValve1Brake = getView().findViewById(R.id.editTextSetupMachineValveDamping);
                        if (!etValve1Brake.hasFocus())
                            etValve1Brake.setText(String.format(Locale.US ,"%.0f", valve1Brake));
                    }
                    if (ecuData.has("valve1TargetSize")){
                        double valve1TargetSize = ecuData.getDouble("valve1TargetSize");
                        // The "valve1TargetSize" reading fills the zone field, which the zone
                        // listener sends back under the valveZone command.
                        MyEditTextAutoClear etValve1TargetSize = getView().findViewById(R.id.editTextSetupMachineValveZone);
                        if (!etValve1TargetSize.hasFocus())
                            etValve1TargetSize.setText(String.format(Locale.US ,"%.0f", valve1TargetSize));
                    }

                } catch (Exception e){
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    private void initInputs(){
        // The toggle sends a command with no value; the label only changes once a later reading
        // carries "actuatorInstalled".
        Button btnInstalledToggle = getView().findViewById(R.id.buttonSetupMachineActuatorInstalledToggle);
        btnInstalledToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The integer resource picks which command MyJsonHandler builds.
                int postID = getContext().getResources().getInteger(R.integer.actuatorInstalledToggle);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        final MyEditTextAutoClear inputRollerDiameter = getView().findViewById(R.id.editTextSetupMachineRollerDiameter);
        inputRollerDiameter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Done action sends. Returning false leaves the action unconsumed, so the
                // framework's default handling for it still runs.
                if (i == EditorInfo.IME_ACTION_DONE){
                    String text = inputRollerDiameter.getText().toString();
                    // Empty text sends 0.
                    double newRollerDiameterMetre = 0;
                    if (!TextUtils.isEmpty(text)){
                        // Text that is not a number, such as a lone ".", sends nothing.
                        try { newRollerDiameterMetre = Double.parseDouble(text); }
                        catch (NumberFormatException e) { inputRollerDiameter.clearFocus(); return false; }
                    }
                    // The metres are converted to whole millimetres from the decimal as typed, and
                    // further decimals are dropped. For example, 1.2345 becomes 1234.
                    int newRollerDiameterMm = BigDecimal.valueOf(newRollerDiameterMetre).movePointRight(3).intValue();
                    int postID = getContext().getResources().getInteger(R.integer.rollerDiaCal);
                    String jsonString = MyJsonHandler.getJsonString(postID, newRollerDiameterMm);
                    dataPasser.communicate(jsonString);
                    // Dropping focus lets the next reading overwrite the field with the value the
                    // controller reports.
                    inputRollerDiameter.clearFocus();
                }
                return false;
            }
        });

        final MyEditTextAutoClear inputDoorWidth = getView().findViewById(R.id.editTextSetupMachineDoorWidth);
        inputDoorWidth.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE){
                    String text = inputDoorWidth.getText().toString();
                    double newDoorWidthMetre = 0;
                    if (!TextUtils.isEmpty(text)){
                        // Text that is not a number, such as a lone ".", sends nothing.
                        try { newDoorWidthMetre = Double.parseDouble(text); }
                        catch (NumberFormatException e) { inputDoorWidth.clearFocus(); return false; }
                    }
                    // Same metres to whole millimetres conversion, e.g. "2.5" becomes 2500.
                    int newDoorWidthMm = BigDecimal.valueOf(newDoorWidthMetre).movePointRight(3).intValue();
                    int postID = getContext().getResources().getInteger(R.integer.doorWidthCal);
                    String jsonString = MyJsonHandler.getJsonString(postID, newDoorWidthMm);
                    dataPasser.communicate(jsonString);
                    inputDoorWidth.clearFocus();
                }
                return false;
            }
        });

        final MyEditTextAutoClear inputRollerPulses = getView().findViewById(R.id.editTextSetupMachineRollerPulsesPerRev);
        inputRollerPulses.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE){
                    String text = inputRollerPulses.getText().toString();
                    // Pulses per revolution are sent as the typed whole number with no unit
                    // conversion; empty text sends 0.
                    int newRollerPulses = 0;
                    if (!TextUtils.isEmpty(text)){
                        newRollerPulses = Integer.parseInt(text);
                    }
                    int postID = getContext().getResources().getInteger(R.integer.beltPulseCal);
                    String jsonString = MyJsonHandler.getJsonString(postID, newRollerPulses);
                    dataPasser.communicate(jsonString);
                    inputRollerPulses.clearFocus();
                }
                return false;
            }
        });

        final MyEditTextAutoClear inputWheelCal = getView().findViewById(R.id.editTextSetupMachineMetresPerPulse);
        inputWheelCal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE){
                    String text = inputWheelCal.getText().toString();
                    double newWheelCalMetre = 0;
                    if (!TextUtils.isEmpty(text)){
                        // Text that is not a number, such as a lone ".", sends nothing.
                        try { newWheelCalMetre = Double.parseDouble(text); }
                        catch (NumberFormatException e) { inputWheelCal.clearFocus(); return false; }
                    }
                    // Metres per pulse become millimetres, e.g. "0.025" becomes 25, the unit
                    // showReadings reads back from "distancePerPulseMm".
                    int newWheelCalMm = BigDecimal.valueOf(newWheelCalMetre).movePointRight(3).intValue();
                    int postID = getContext().getResources().getInteger(R.integer.wheelCal);
                    String jsonString = MyJsonHandler.getJsonString(postID, newWheelCalMm);
                    dataPasser.communicate(jsonString);
                    inputWheelCal.clearFocus();
                }
                return false;
            }
        });

        final MyEditTextAutoClear inputValveJumpStart = getView().findViewById(R.id.editTextSetupMachineValveJumpStart);
        inputValveJumpStart.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE){
                    String text = inputValveJumpStart.getText().toString();
                    // Empty text sends 0.
                    int newValveJumpStart = 0;
                    if (!TextUtils.isEmpty(text)){
                        newValveJumpStart = Integer.parseInt(text);
                    }
                    // Values above 100 are sent as 100, e.g. 250 becomes 100.
                    if (newValveJumpStart > 100)
                        newValveJumpStart = 100;
                    int postID = getContext().getResources().getInteger(R.integer.valveJumpStart);
                    String jsonString = MyJsonHandler.getJsonString(postID, newValveJumpStart);
                    dataPasser.communicate(jsonString);
                    inputValveJumpStart.clearFocus();
                }
                return false;
            }
        });

        final MyEditTextAutoClear inputValveSpeed = getView().findViewById(R.id.editTextSetupMachineValveSpeed);
        inputValveSpeed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE){
                    String text = inputValveSpeed.getText().toString();
                    // Same pattern as jump start: empty text sends 0, and anything above 100 is
                    // sent as 100.
                    int newValveSpeed = 0;
                    if (!TextUtils.isEmpty(text)){
                        newValveSpeed = Integer.parseInt(text);
                    }
                    if (newValveSpeed > 100)
                        newValveSpeed = 100;
                    int postID = getContext().getResources().getInteger(R.integer.valveSpeed);
                    String jsonString = MyJsonHandler.getJsonString(postID, newValveSpeed);
                    dataPasser.communicate(jsonString);
                    inputValveSpeed.clearFocus();
                }
                return false;
            }
        });

        final MyEditTextAutoClear inputValveDamping = getView().findViewById(R.id.editTextSetupMachineValveDamping);
        inputValveDamping.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE){
                    String text = inputValveDamping.getText().toString();
                    // Same empty and upper bound handling, sent under the valveDamping command.
                    int newValveDamping = 0;
                    if (!TextUtils.isEmpty(text)){
                        newValveDamping = Integer.parseInt(text);
                    }
                    if (newValveDamping > 100)
                        newValveDamping = 100;
                    int postID = getContext().getResources().getInteger(R.integer.valveDamping);
                    String jsonString = MyJsonHandler.getJsonString(postID, newValveDamping);
                    dataPasser.communicate(jsonString);
                    inputValveDamping.clearFocus();
                }
                return false;
            }
        });

        final MyEditTextAutoClear inputValveZone = getView().findViewById(R.id.editTextSetupMachineValveZone);
        inputValveZone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_DONE){
                    String text = inputValveZone.getText().toString();
                    // Same empty and upper bound handling, sent under the valveZone command.
                    int newValveZone = 0;
                    if (!TextUtils.isEmpty(text)){
                        newValveZone = Integer.parseInt(text);
                    }
                    if (newValveZone > 100)
                        newValveZone = 100;
                    int postID = getContext().getResources().getInteger(R.integer.valveZone);
                    String jsonString = MyJsonHandler.getJsonString(postID, newValveZone);
                    dataPasser.communicate(jsonString);
                    inputValveZone.clearFocus();
                }
                return false;
            }
        });

        //Tooltips for the EditTexts in the screen
        getView().findViewById(R.id.textViewSetupMachineValveJumpStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a label, not its field, shows its help text; the dialog is built against
                // the activity, and MyDialogHandler shows it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Increase this to make the belt start up quicker.\n\nAccepted range 1 - 100.");
                MyDialogHandler.showDialog(builder, null, 1000, 4000, true);
            }
        });

        getView().findViewById(R.id.textViewSetupMachineValveSpeed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Help for the valve speed label, shown the same way as the jump start help.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("How fast the valve reacts to rate/speed changes.\n\nAccepted range 1 - 100.");
                MyDialogHandler.showDialog(builder, null, 1000, 4000, true);
            }
        });

        getView().findViewById(R.id.textViewSetupMachineValveDamping).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Help for the damping label; it differs from the other tooltips only in its
                // message and one timing argument.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Increase this to dampen the valve when it is close to the target rate.\n\nAccepted range 1 - 100.");
                MyDialogHandler.showDialog(builder, null, 1000, 5000, true);
            }
        });

        getView().findViewById(R.id.textViewSetupMachineValveZone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Help for the zone label, shown the same way as the jump start help.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("The area close to the target where the valve stops adjusting.\n\nAccepted range 1 - 100.");
                MyDialogHandler.showDialog(builder, null, 1000, 4000, true);
            }
        });
    }
}
