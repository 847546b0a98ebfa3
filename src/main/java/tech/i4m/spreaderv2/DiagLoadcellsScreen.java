/*
 * Shows loadcell diagnostics from ECU data as a read-only screen. A JSON string comes either from
 * the "data" argument, shown once when the view is created, or from "diagLoadcellsScreen"
 * broadcasts received between onStart and onStop. Both go through showReadings, which writes each
 * present key's integer into its own text view as a whole number, with no scaling or conversion.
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

public class DiagLoadcellsScreen extends Fragment {

    private IntentFilter filter;

    // public constructor
    public DiagLoadcellsScreen() {
        filter = new IntentFilter("diagLoadcellsScreen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_diag_loadcells_screen, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // check for arguments
        final Bundle b = getArguments();
        // Readings passed in at creation are shown at once; an empty or missing value leaves the
        // fields as laid out until a broadcast arrives.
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
                // unregisterReceiver throws if the receiver isn't registered; the exception is
                // logged so onStop still completes.
                getActivity().unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                Log.d("console", "Error unregistering broadcast receiver");
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the UI thread because it touches views. Keys are independent, so a message may carry
     * any subset and absent keys keep the earlier text. Keys are handled in order, so an exception
     * such as a non-integer value stops the update there: fields above keep their new text, and
     * those below keep their old text.
     */
    private void showReadings(final String jsonString) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // parse
                    JSONObject ecuData = new JSONObject(jsonString);

                    // Each of the four raw loadcell values is shown separately, indexed 0 to 3.
                    if (ecuData.has("rawLoadcell0")) {
                        int rawLoadcell0 = ecuData.getInt("rawLoadcell0");
                        ((TextView) getView().findViewById(R.id.textViewDiagLoadcells0)).setText(String.format(Locale.US, "%d", rawLoadcell0));
                    }

                    if (ecuData.has("rawLoadcell1")) {
                        int rawLoadcell1 = ecuData.getInt("rawLoadcell1");
                        ((TextView) getView().findViewById(R.id.textViewDiagLoadcells1)).setText(String.format(Locale.US, "%d", rawLoadcell1));
                    }

                    if (ecuData.has("rawLoadcell2")) {
                        int rawLoadcell2 = ecuData.getInt("rawLoadcell2");
                        ((TextView) getView().findViewById(R.id.textViewDiagLoadcells2)).setText(String.format(Locale.US, "%d", rawLoadcell2));
                    }

                    if (ecuData.has("rawLoadcell3")) {
                        int rawLoadcell3 = ecuData.getInt("rawLoadcell3");
                        ((TextView) getView().findViewById(R.id.textViewDiagLoadcells3)).setText(String.format(Locale.US, "%d", rawLoadcell3));
                    }

                    // The resolved reading, zero and span are shown alongside the raw channels so
                    // they can be compared on one screen.
                    if (ecuData.has("resolvedLoadcellAdc")) {
                        int resolvedLoadcellAdc = ecuData.getInt("resolvedLoadcellAdc");
                        ((TextView) getView().findViewById(R.id.textViewDiagLoadcellsResolved)).setText(String.format(Locale.US, "%d", resolvedLoadcellAdc));
                    }

                    if (ecuData.has("loadcellAdcZero")) {
                        int loadcellAdcZero = ecuData.getInt("loadcellAdcZero");
                        ((TextView) getView().findViewById(R.id.textViewDiagLoadcellsZero)).setText(String.format(Locale.US, "%d", loadcellAdcZero));
                    }

                    if (ecuData.has("loadcellAdcSpan")) {
                        int loadcellAdcSpan = ecuData.getInt("loadcellAdcSpan");
                        ((TextView) getView().findViewById(R.id.textViewDiagLoadcellsSpan)).setText(String.format(Locale.US, "%d", loadcellAdcSpan));
                    }

                    if (ecuData.has("weightSpanKg")) {
                        int weightSpanKg = ecuData.getInt("weightSpanKg");
                        ((TextView) getView().findViewById(R.id.textViewDiagLoadcellsWeightSpan)).setText(String.format(Locale.US, "%d", weightSpanKg));
                    }

                    if (ecuData.has("weightOffsetKg")) {
                        int weightOffsetKg = ecuData.getInt("weightOffsetKg");
                        ((TextView) getView().findViewById(R.id.textViewDiagLoadcellsWeightOffset)).setText(String.format(Locale.US, "%d", weightOffsetKg));
                    }

                    // hopperKg is shown as an integer in the display-weight field.
                    if (ecuData.has("hopperKg")) {
                        int hopperKg = ecuData.getInt("hopperKg");
                        ((TextView) getView().findViewById(R.id.textViewDiagLoadcellsDisplayWeight)).setText(String.format(Locale.US, "%d", hopperKg));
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
