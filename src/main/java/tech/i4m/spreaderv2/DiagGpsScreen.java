/*
 * Shows GPS diagnostics from ECU data as a read-only screen. A JSON string comes either from the
 * "data" argument, shown once when the view is created, or from "diagGpsScreen" broadcasts
 * received between onStart and onStop. Both paths go through showReadings, which updates only the
 * fields whose keys are present.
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

public class DiagGpsScreen extends Fragment {

    private IntentFilter filter;

    // public constructor
    public DiagGpsScreen() {
        filter = new IntentFilter("diagGpsScreen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_diag_gps_screen, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // check for arguments
        final Bundle b = getArguments();
        // Readings passed in at creation are shown at once; an empty or missing value is skipped
        // until a broadcast arrives.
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
     * Runs on the UI thread because it touches views. Latitude, longitude and versions are shown
     * as received, with no formatting.
     */
    private void showReadings(final String jsonString) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // parse
                    JSONObject ecuData = new JSONObject(jsonString);

                    if (ecuData.has("gpsLat")) {
                        String gpsLat = ecuData.getString("gpsLat");
                        ((TextView) getView().findViewById(R.id.textViewDiagGpsLat)).setText(gpsLat);
                    }

                    if (ecuData.has("gpsLon")) {
                        String gpsLon = ecuData.getString("gpsLon");
                        ((TextView) getView().findViewById(R.id.textViewDiagGpsLon)).setText(gpsLon);
                    }

                    if (ecuData.has("gpsSpeedMmPerSec")) {
                        String gpsSpeedMmPerSec = ecuData.getString("gpsSpeedMmPerSec");
                        if( !TextUtils.isEmpty(gpsSpeedMmPerSec) ) {
                            // Speed arrives in millimetres per second, and multiplying by 0.0036
                            // gives km/h: 2500 becomes 9.0, shown to one decimal. An empty value
                            // is skipped. A non-numeric one throws, which is logged and skips the
                            // version fields after it.
                            double gpsSpeedKph = Double.parseDouble(gpsSpeedMmPerSec) * 0.0036;
                            ((TextView) getView().findViewById(R.id.textViewDiagGpsSpeed)).setText(String.format(Locale.US, "%.1f", gpsSpeedKph));
                        }
                    }

                    if (ecuData.has("gpsHwVersion")) {
                        String gpsHwVersion = ecuData.getString("gpsHwVersion");
                        ((TextView) getView().findViewById(R.id.textViewDiagGpsHardware)).setText(gpsHwVersion);
                    }

                    if (ecuData.has("gpsSwVersion")) {
                        String gpsSwVersion = ecuData.getString("gpsSwVersion");
                        ((TextView) getView().findViewById(R.id.textViewDiagGpsSoftware)).setText(gpsSwVersion);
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
