/*
 * Runs the device setup screen: it shows the controller's current network name and sends reset,
 * factory, network-name and memory commands to it. Readings arrive as a JSON string, either in the
 * launch arguments or in broadcasts with action setupDeviceScreen, and showReadings applies them
 * on the UI thread. Each command button asks MyJsonHandler for a JSON string keyed by an integer
 * resource and passes it to the host activity through dataPasser, then shows a dialog that closes
 * itself. The receiver is registered in onStart and removed in onStop, and initInputs rewires
 * every listener on each start; five taps on a hidden button reveal two extra panels.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SetupDeviceScreen extends Fragment
{
    /**
     * Host activity, set in onAttach and cleared in onDetach; every command click calls
     * communicate on it, so clicks rely on the fragment being attached to a host that implements
     * the interface.
     */
    private                 MyFragmentToActivityHandler  dataPasser;
    /**
     * Gates only the error log in showDialogAutoClose; while false, failures there leave no trace
     * in the log.
     */
    private static          boolean                      logging = false;
                            Toast                        toast;
    private                 BroadcastReceiver            broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reads the same data key the launch arguments use, so both paths feed the same kind
            // of JSON to showReadings.
            String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    /**
     * Only broadcasts whose action is exactly setupDeviceScreen reach the receiver.
     */
    private IntentFilter filter = new IntentFilter("setupDeviceScreen");
    /**
     * Spinner entries; the save button sends the selected entry's text unchanged as the new
     * network name.
     */
    private String[] networkNames = {"MACHINE WIFI 1", "MACHINE WIFI 2", "MACHINE WIFI 3", "MACHINE WIFI 4", "MACHINE WIFI 5", "RECOVERY MODE"};
    /**
     * Counts taps on the hidden button for the life of this fragment instance; initInputs does not
     * reset it, so once five taps are counted any further tap shows the panels again.
     */
    int secretCounter=0;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // pick up any readings that were sent at launch
        String jsonString = getArguments().getString("data");
        // TextUtils.isEmpty covers both a missing key (null) and an empty string, so a launch
        // without readings leaves the layout's own texts.
        if(!TextUtils.isEmpty(jsonString))
            showReadings(jsonString);
    } // onViewCreated

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_setup_device_screen, container, false);
    }

    // register the receiver and set up the inputs each time the screen starts
    @Override
    public void onStart()
    {
        super.onStart();

        // Paired with the unregister in onStop, so broadcasts update the screen only while it is
        // started.
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Runs after the view exists, since initInputs looks up its controls through getView().
        initInputs();

    } // onStart

    // important! make sure BroadcastReceiver is unregistered when stopping
    @Override
    public void onStop()
    {
        super.onStop();

        if(broadcastReceiver != null)
        {
            // unregisterReceiver throws if the receiver is not currently registered; the exception
            // is logged instead of being passed on.
            try
            {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
            catch(Exception e)
            {
                Log.d("console", "Error unregistering broadcast receiver");
                e.printStackTrace();
            }
        }
    } // onStop

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        try
        {
            // The host must implement MyFragmentToActivityHandler; if it does not, the
            // ClassCastException is logged and dataPasser keeps its previous value.
            dataPasser = (MyFragmentToActivityHandler)activity;
        }
        catch(Exception e)
        {
            Log.d("console", "Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }
    } // onAttach

    @Override
    public void onDetach()
    {
        // Dropped before super.onDetach so the fragment no longer refers to the departing
        // activity.
        dataPasser = null;
        super.onDetach();
    } // onDetach


    /**
     * Shows msg in a top-aligned dialog with size-30 text and dismisses it after timeMs on a Timer
     * thread. Any exception is caught and logged only when logging is true, so a command already
     * sent before this call is not affected.
     */
    public void showDialogAutoClose(String msg, int timeMs)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(msg);
            final AlertDialog dialog = builder.create();
            // Gravity is set on the dialog's window before show so the dialog appears at the top
            // of the screen.
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.show();
            // The message view is looked up after show, once the dialog has built its views.
            TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setTextSize(30);
            // timeMs is the delay in milliseconds before the dialog closes, for example 3500 gives
            // 3.5 s. The timer cancels itself so its thread does not stay alive.
            final Timer tmr = new Timer();
            tmr.schedule(new TimerTask()
            {
                public void run()
                {
                    // Runs on the Timer thread; Dialog.dismiss hands the work to the dialog's own
                    // thread when called from another one.
                    dialog.dismiss();
                    tmr.cancel();
                }
            }, timeMs);
        }
        catch (Exception e)
        {
            if(logging) Log.d("console", "error at showDialogAutoClose", e);
        }
    }

    /**
     * Posts the update to the UI thread and uses only networkName: for a reading whose networkName
     * is MACHINE WIFI 2, the SSID label shows that text. Other keys are ignored, and JSON that
     * fails to parse is logged and changes nothing.
     */
    private void showReadings(final String jsonString)
    {
        // do this in UI thread
        getActivity().runOnUiThread (new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject ecuData = new JSONObject(jsonString);

                    if(ecuData.has("networkName"))
                    {
                        String networkName = ecuData.getString("networkName");
                        ((TextView)getView().findViewById(R.id.textViewSetupDeviceSsid)).setText(networkName);
                    }
                }
                catch(Exception e)
                {
                    Log.d("console", "error at showReadings\n"+e);
                }
            }
        });
    }

    /**
     * Wires every control on this screen; it runs on each onStart, and each setOnClickListener
     * call replaces the listener set on the previous start rather than adding a second one.
     */
    private void initInputs()
    {
        // load factory setup
        Button btnFactorySetup = getView().findViewById(R.id.buttonSetupDeviceFactorySetup);
        btnFactorySetup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The integer resource selects the command; MyJsonHandler turns it into the JSON
                // string that the activity forwards through communicate.
                int postID = getContext().getResources().getInteger(R.integer.resetFactory);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
                showDialogAutoClose("Loading Factory Setup\n\nController and Wifi will reboot", 3500);
            }
        });

        // reset controller
        Button btnReset = getView().findViewById(R.id.buttonSetupDeviceReset);
        btnReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int postID = getContext().getResources().getInteger(R.integer.resetController);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
                showDialogAutoClose("Resetting\n\nController and Wifi will reboot", 3500);
            }
        });

        // network dropdown (spinner)
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_style, networkNames);
        // Looked up in the activity's whole view tree rather than through getView() as the other
        // controls are.
        final Spinner spinner = getActivity().findViewById(R.id.spinnerSetupDeviceSsid);
        spinner.setAdapter(adapter);

        // save button
        Button btnSaveSsid = getView().findViewById(R.id.buttonSetupDeviceSaveSsid);
        btnSaveSsid.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getSelectedItem returns the String entry from networkNames, and the two-argument
                // getJsonString carries it together with the command id.
                String text = spinner.getSelectedItem().toString();
                int postID = getContext().getResources().getInteger(R.integer.setNetworkName);
                String jsonString = MyJsonHandler.getJsonString(postID, text);
                dataPasser.communicate(jsonString);
                showDialogAutoClose("Saving\n\nConnect this tablet to the new network name", 3500);
            }
        });

        // secrets!
        Button btnSecret = getView().findViewById(R.id.buttonSetupDeviceSecret);
        btnSecret.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                secretCounter++;

                // True from the fifth tap on; later taps set the same panels visible again with no
                // further effect.
                if(secretCounter>4)
                {
                    getView().findViewById(R.id.layoutSetupDeviceFactorySave).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.layoutSetupDeviceInitEeprom).setVisibility(View.VISIBLE);
                }
            }
        });

        // save factory settings
        Button btnSaveFactory = getView().findViewById(R.id.buttonSetupDeviceFactorySave);
        btnSaveFactory.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int postID = getContext().getResources().getInteger(R.integer.saveFactory);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
                // Shorter 2500 ms dialog, without the reboot notice the other commands show.
                showDialogAutoClose("\nSaving factory setup\n", 2500);
            }
        });

        // init eeprom, reboot
        Button btnInitEeprom = getView().findViewById(R.id.buttonSetupDeviceInitEeprom);
        btnInitEeprom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int postID = getContext().getResources().getInteger(R.integer.initNewEeprom);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
                showDialogAutoClose("Erasing and Resetting\n\nController and Wifi will reboot", 3500);
            }
        });

        // popup info on clicking network name
        getView().findViewById(R.id.textViewSetupDeviceNetworkName).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Shows help text only; unlike the buttons, this sends nothing to the controller.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Each machine must use a different network name."+
                        "\n\n"+
                        "Select a name from the dropdown list then tap SAVE, device will reboot."+
                        "\n\n"+
                        "If GPS installed, check it is connected before changing networks.");

                MyDialogHandler.showDialog(builder, null, 1000, 10000, true);
            }
        });

    } // initInputs
}
