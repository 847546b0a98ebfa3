/*
 * Runs the GPS setup screen: it shows or hides the GPS settings depending on whether the
 * controller reports a receiver installed, and lets the user tune three distances kept on the
 * tablet. Readings arrive as JSON in the launch arguments or in broadcasts with action
 * setupGpsScreen and are applied by showReadings on the UI thread. The toggle button sends a
 * command through the host activity, while the three seekbars read and write the SharedPreferences
 * file prefs without contacting the controller. onStart must find the seekbars before initInputs,
 * which sets their positions from the stored values and attaches listeners that save a value when
 * the user releases the thumb.
 */
package tech.i4m.spreaderv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

public class SetupGpsScreen extends Fragment
{
    /**
     * Host activity, set in onAttach and cleared in onDetach; only the install toggle uses it.
     */
    private             MyFragmentToActivityHandler  dataPasser;
    private             BroadcastReceiver            broadcastReceiver = new BroadcastReceiver()
                                                                             {
                                                                                 @Override
                                                                                 public void onReceive(Context context, Intent intent)
                                                                                 {
                                                                                     String jsonString = intent.getExtras().getString("data");
                                                                                     showReadings(jsonString);
                                                                                 }
                                                                             };
    /**
     * Only broadcasts with action setupGpsScreen reach the receiver.
     */
    private             IntentFilter                 filter = new IntentFilter("setupGpsScreen");
    /**
     * The three seekbars are found afresh in each onStart and read by initInputs, so they are null
     * until the first start.
     */
    private             SeekBar seekBarGpsDistance;
    private             SeekBar seekBarTurnOnOverlap;
    private             SeekBar seekBarTurnOffOverlap;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // pick up any readings that were sent at launch
        String jsonString = getArguments().getString("data");
        // A null or empty data argument is skipped, leaving the layout's own visibility and text.
        if(!TextUtils.isEmpty(jsonString))
            showReadings(jsonString);
    } // onViewCreated

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_setup_gps_screen, container, false);
    }

    // find the seekbars, register the receiver and set up the inputs each time the screen starts
    @Override
    public void onStart()
    {
        super.onStart();

        // Must come before initInputs, which reads these fields.
        seekBarGpsDistance = getView().findViewById(R.id.gpsSetupSeekBarGpsDistance);
        seekBarTurnOnOverlap = getView().findViewById(R.id.gpsSetupSeekBarTurnOnOverlap);
        seekBarTurnOffOverlap = getView().findViewById(R.id.gpsSetupSeekBarTurnOffOverlap);

        getActivity().registerReceiver(broadcastReceiver, filter);
        initInputs();
    } // onStart

    // important! make sure BroadcastReceiver is unregistered when stopping
    @Override
    public void onStop()
    {
        super.onStop();

        if(broadcastReceiver != null)
        {
            try
            {
                // unregisterReceiver throws when the receiver is not registered; that exception is
                // logged and not passed on.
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
            // The host must implement MyFragmentToActivityHandler; otherwise the cast error is
            // logged and dataPasser is not set.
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
        dataPasser = null;
        super.onDetach();
    } // onDetach


    /**
     * Applies a reading on the UI thread. gpsInstalled true shows the settings container and the
     * installed text; false hides the container entirely (GONE, taking no space) and shows the
     * not-installed text; a reading without the key leaves both as they were. Parse errors are
     * only logged.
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

                    if(ecuData.has("gpsInstalled"))
                    {
                        if(ecuData.getBoolean("gpsInstalled") == true)
                        {
                            getView().findViewById(R.id.linearLayoutSetupGpsContainer).setVisibility(View.VISIBLE);
                            ((TextView) getView().findViewById(R.id.textViewSetupGpsInstalled)).setText("i4M GPS Receiver is installed");
                        }
                        else
                        {
                            getView().findViewById(R.id.linearLayoutSetupGpsContainer).setVisibility(View.GONE);
                            ((TextView) getView().findViewById(R.id.textViewSetupGpsInstalled)).setText("i4M GPS Receiver is not installed");

                        }
                    }
                }
                catch(Exception e)
                {
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    private void initInputs()
    {
        // install/uninstall GPS receiver toggle button
        Button btnInstalledToggle = getView().findViewById(R.id.buttonSetupGpsInstalledToggle);
        btnInstalledToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button changes no view itself; the shown state follows the gpsInstalled
                // value in the next reading.
                int postID = getContext().getResources().getInteger(R.integer.gpsInstalledToggle);

                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        // GET LOCAL APP SETTINGS
        int machineLengthInMetres;
        int turnOnLookAheadInMetres;
        int turnOffLookAheadInMetres;

        SharedPreferences prefs;
        // Same file and keys the seekbar listeners write; 5, 4 and 3 metres are used until the
        // user has saved a value.
        prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        machineLengthInMetres = prefs.getInt("machineLengthInMetres", 5);
        turnOnLookAheadInMetres = prefs.getInt("turnOnLookAheadInMetres", 4);
        turnOffLookAheadInMetres = prefs.getInt("turnOffLookAheadInMetres", 3);


        // init machineLengthSeekbar
        int machineLengthSeekbarMax = seekBarGpsDistance.getMax();
        // Bounds of the machine length bar, used to clamp the stored value into range.
        int machineLengthSeekbarMin = seekBarGpsDistance.getMin();

        // make sure target length min 1 and set seekbar to offset of 1
        int machineLengthSeekbarValue = machineLengthInMetres - 1;

        // Clamp into range: with a max of 19, a stored 5 gives progress 4, while a stored 30 gives
        // 29 and is cut to 19, which a later release saves as 20.
        if(machineLengthSeekbarValue > machineLengthSeekbarMax)
        {
            machineLengthSeekbarValue = machineLengthSeekbarMax;
        }
        else if(machineLengthSeekbarValue < machineLengthSeekbarMin)
        {
            machineLengthSeekbarValue = machineLengthSeekbarMin;
        }

        seekBarGpsDistance.setProgress(machineLengthSeekbarValue);


        // init turnOn Overlap
        int turnOnMax = seekBarTurnOnOverlap.getMax();
        // The turn-on bar maps progress to metres one to one from 0, so a stored 4 sets progress
        // 4; values above the max are cut to it and negatives to 0.
        int turnOnMin = 0;
        int targetTurnOnSeekbarValue = turnOnLookAheadInMetres;
        int actualTurnOnSeekbarValue;

        if(targetTurnOnSeekbarValue > turnOnMax)
        {
            actualTurnOnSeekbarValue = turnOnMax;
        }
        else if(targetTurnOnSeekbarValue < turnOnMin)
        {
            actualTurnOnSeekbarValue = turnOnMin;
        }
        else
        {
            actualTurnOnSeekbarValue = targetTurnOnSeekbarValue;
        }

        seekBarTurnOnOverlap.setProgress(actualTurnOnSeekbarValue);


        // init turnOff Overlap
        int turnOffMax = seekBarTurnOffOverlap.getMax();
        int turnOffMin = 0;
        // The turn-off bar runs in reverse, with progress equal to max minus metres. With a max of
        // 10, a stored 3 gives progress 7, so moving the thumb right shortens the distance; a
        // stored value above the max gives a negative target, clamped to 0.
        int targetTurnOffSeekBarValue = turnOffMax - turnOffLookAheadInMetres;
        int actualTurnOffSeekBarValue;

        if(targetTurnOffSeekBarValue > turnOffMax)
        {
            actualTurnOffSeekBarValue = turnOffMax;
        }
        else if(targetTurnOffSeekBarValue < turnOffMin)
        {
            actualTurnOffSeekBarValue = turnOffMin;
        }
        else
        {
            actualTurnOffSeekBarValue = targetTurnOffSeekBarValue;
        }

        seekBarTurnOffOverlap.setProgress(actualTurnOffSeekBarValue);



        // attach event listeners
        seekBarGpsDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Nothing is saved while dragging; each bar writes its value only in
            // onStopTrackingTouch.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Undoes the offset of 1, so progress 0 saves 1 metre and the saved length is
                // never below 1.
                int machineLengthInMetres = seekBar.getProgress() + 1;

                SharedPreferences prefs;
                prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("machineLengthInMetres", machineLengthInMetres);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the next initInputs reads the new value.
                editor.apply();
            }
        });

        seekBarTurnOnOverlap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Progress is saved as metres unchanged.
                int turnOnLookAheadInMetres = seekBar.getProgress();

                SharedPreferences prefs;
                prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("turnOnLookAheadInMetres", turnOnLookAheadInMetres);
                editor.apply();
            }
        });

        seekBarTurnOffOverlap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                int progress = seekBar.getProgress();
                int max = seekBar.getMax();

                // Inverse of the reversed mapping in initInputs: with a max of 10, progress 7
                // saves 3 metres.
                int turnOffLookAheadInMetres = max - progress;

                SharedPreferences prefs;
                prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("turnOffLookAheadInMetres", turnOffLookAheadInMetres);
                editor.apply();
            }
        });
    } // initInputs()
}
