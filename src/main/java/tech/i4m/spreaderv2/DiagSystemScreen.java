/*
 * Shows system diagnostics from ECU data: battery voltage and hardware and software versions. A
 * JSON string comes either from the "data" argument, shown once when the view is created, or from
 * "diagSystemScreen" broadcasts received between onStart and onStop. Both paths go through
 * showReadings.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class DiagSystemScreen extends Fragment {

    private IntentFilter filter;

    // public constructor
    public DiagSystemScreen() {
        filter = new IntentFilter("diagSystemScreen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_diag_system_screen, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // check for arguments
        final Bundle b = getArguments();
        // Readings passed in at creation are shown at once; an empty or missing value is skipped.
        String showThis = b.getString("data");
        if (!TextUtils.isEmpty(showThis)) {
            showReadings(showThis);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // start receiver
        getActivity().registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop receiver
        if (broadcastReceiver != null) {
            try {
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                Log.d("console", "Error unregistering broadcast receiver");
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread because it touches views. Only present keys are written, and an
     * exception stops the remaining fields.
     */
    private void showReadings(final String jsonString) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // parse
                    JSONObject ecuData = new JSONObject(jsonString);

                    if (ecuData.has("batteryVoltageX10")) {
                        double batteryVoltageX10 = ecuData.getInt("batteryVoltageX10");
                        // The voltage arrives in tenths of a volt, so multiplying by 0.1 restores
                        // volts: 124 becomes 12.4, shown with one decimal.
                        double batteryVoltage = batteryVoltageX10 * 0.1;
                        ((TextView) getView().findViewById(R.id.textViewDiagSystemPower)).setText(String.format(Locale.US, "%.1f", batteryVoltage));
                    }

                    // Version strings are shown exactly as received.
                    if (ecuData.has("hardwareVer")) {
                        String hardwareVer = ecuData.getString("hardwareVer");
                        ((TextView) getView().findViewById(R.id.textViewDiagSystemHardware)).setText(hardwareVer);
                    }

                    if (ecuData.has("softwareVer")) {
                        String softwareVer = ecuData.getString("softwareVer");
                        ((TextView) getView().findViewById(R.id.textViewDiagSystemSoftware)).setText(softwareVer);
                    }

                } catch (Exception e) {
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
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
