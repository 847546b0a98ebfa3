/*
 * First page of the machine screen. It shows the product, hopper weight and hectare counter from
 * ECU JSON. That data arrives from the "data" argument when the view is built, and afterwards from
 * "displayScreen" broadcasts between onStart and onStop. Tapping a reading asks the host activity,
 * through MyFragmentToActivityHandler, to open the fragment that sets it up, under a string tag.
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

/**
 * The machine screen's first page: the active product, the hopper weight and the hectare counter.
 * Tapping one opens the page that sets it up.
 */
public class MachineDisplayScreen extends Fragment {

    /**
     * Its action has to match the one used for the display broadcasts.
     */
    private IntentFilter filter;
    /**
     * Host activity, valid from onAttach to onDetach. The tap handlers call into it.
     */
    private MyFragmentToActivityHandler dataPasser;

    // public constructor
    public MachineDisplayScreen() {
        // Built once, so every registration in onStart uses the same action.
        filter = new IntentFilter("displayScreen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_machine_display_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // show the last reply at once, if there is one
        String showThis = getArguments().getString("data");
        // The arguments bundle must exist. An empty or missing reply leaves the layout defaults
        // until the first broadcast arrives.
        if (!TextUtils.isEmpty(showThis)) {
            showReadings(showThis);
        }

        view.findViewById(R.id.textViewMachineDisplayProduct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first argument is the tag the host uses for the new fragment.
                dataPasser.openNewFragment("productScreen", new ProductScreen());
            }
        });

        view.findViewById(R.id.textViewMachineDisplayHopperKg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataPasser.openNewFragment("setupHopperScreen", new SetupHopperScreen());
            }
        });

        view.findViewById(R.id.textViewMachineDisplayHectares).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataPasser.openNewFragment("setupHectaresScreen", new SetupHectaresScreen());
            }
        });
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
        try {
            // Throws if the receiver is not registered, which is logged and ignored.
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            Log.d("console", "Error unregistering broadcast receiver");
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails with a ClassCastException when the host lacks the interface, leaving
            // dataPasser null.
            dataPasser = (MyFragmentToActivityHandler) context;
        } catch (Exception e) {
            Log.d("console", "Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        // Released so the fragment stops referring to the detached activity.
        dataPasser = null;
        super.onDetach();
    }

    private void showReadings(final String jsonString) {

        // If this is already called on the UI thread, the runnable runs at once.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // parse
                    JSONObject ecuData = new JSONObject(jsonString);

                    // productPointer indexes storedProducts; for example, ["Urea","Lime"] with
                    // pointer 1 shows "Lime". An index out of range throws, and the throw skips
                    // the hopper and hectare updates below as well.
                    if (ecuData.has("storedProducts") && ecuData.has("productPointer")) {
                        String product = ecuData.getJSONArray("storedProducts").getString(ecuData.getInt("productPointer"));
                        ((TextView) getView().findViewById(R.id.textViewMachineDisplayProduct)).setText(product);
                    }

                    if (ecuData.has("hopperKg")) {
                        // Both the product name and the hopper weight keep their old text when
                        // their keys are absent.
                        int hopperKg = ecuData.getInt("hopperKg");
                        ((TextView) getView().findViewById(R.id.textViewMachineDisplayHopperKg)).setText(String.format(Locale.US, "%d kg", hopperKg));
                    }

                    // For example, 12345678 becomes 12.345678, shown as "12.3 ha".
                    if (ecuData.has("haCounterOneX1000000")) {
                        // the counter comes scaled by 1,000,000, shown as the hectares page shows it
                        double hectares = ecuData.getDouble("haCounterOneX1000000") / 1E06;
                        ((TextView) getView().findViewById(R.id.textViewMachineDisplayHectares)).setText(String.format(Locale.US, "%.1f ha", hectares));
                    }

                } catch (Exception e) {
                    // Only logged; readings set before the failure stay updated.
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    // broadcast receiver action when data received
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Runs on the main thread and takes the ECU JSON from the "data" extra.
        @Override
        public void onReceive(Context context, Intent intent) {
            // get data from intent
            String jsonString = intent.getExtras().getString("data");
            // update display
            showReadings(jsonString);
        }
    };
}
