/*
 * Runs the hectare setup screen: it shows the controller's area counter, zeroes it on request and
 * recalibrates it from an area the user types. Readings come as JSON in the launch arguments or in
 * broadcasts with action setupHectaresScreen; showReadings stores the latest counter and factor in
 * fields, and the calibration input uses those fields to compute the new factor. Commands go to
 * the host activity through dataPasser as JSON built by MyJsonHandler, with values sent as scaled
 * integers.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class SetupHectaresScreen extends Fragment
{
    private                 BroadcastReceiver            broadcastReceiver = new BroadcastReceiver()
                                                                             {
                                                                                 @Override
                                                                                 public void onReceive(Context context, Intent intent)
                                                                                 {
                                                                                     String jsonString = intent.getExtras().getString("data");
                                                                                     showReadings(jsonString);
                                                                                 }
                                                                             };
    /**
     * Only broadcasts with action setupHectaresScreen reach the receiver.
     */
    private                 IntentFilter                 filter = new IntentFilter("setupHectaresScreen");
    private                 MyFragmentToActivityHandler  dataPasser;
    /**
     * Last counter in hectares and last factor unscaled, taken from readings; 0.0 means not yet
     * received, and while either is 0.0 a calibration sends the default factor.
     */
    private                 double                       hectareCounter = 0.0, hectareFactor = 0.0;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // pick up any readings that were sent at launch
        String jsonString = getArguments().getString("data");
        if(!TextUtils.isEmpty(jsonString))
            showReadings(jsonString);
    } // onViewCreated


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_setup_hectares_screen, container, false);
    }


    // register the receiver and set up the inputs each time the screen starts
    @Override
    public void onStart()
    {
        super.onStart();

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

                    if(ecuData.has("haCounterOneX1000000"))
                    {
                        double haCounterOneX1000000 = ecuData.getDouble("haCounterOneX1000000");
                        // The counter arrives in millionths of a hectare: 12345678 becomes
                        // 12.345678, displayed as 12.3.
                        hectareCounter = haCounterOneX1000000 / 1E06;
                        EditText etHectares = getView().findViewById(R.id.editTextSetupHectares);

                        // Skipped while the field has focus, so incoming readings do not overwrite
                        // what the user is typing.
                        if(!etHectares.hasFocus()) etHectares.setText(String.format(Locale.US,"%.1f", hectareCounter));
                    }

                    if(ecuData.has("hectareFactorX1000"))
                    {
                        double hectareFactorX1000 = ecuData.getDouble("hectareFactorX1000");
                        // The factor arrives in thousandths: 1250 becomes 1.25.
                        hectareFactor = hectareFactorX1000 / 1000.0;
                    }
                }
                catch(Exception e)
                {
                    Log.d("console", "error at showReadings\n"+e);
                }
            }
        });
    }



    private void initInputs()
    {
        // Sends the zero command only; the field shows the new counter when the next reading
        // arrives.
        Button btnZero = getView().findViewById(R.id.buttonSetupHectaresZero);
        btnZero.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int postID = getContext().getResources().getInteger(R.integer.zeroHectares);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });


        // hectare calibration input
        MyEditTextAutoClear inputCal = getView().findViewById(R.id.editTextSetupHectares);
        inputCal.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                // Only the Done action is handled; returning false in every path leaves the event
                // unconsumed, so the default handling still runs.
                if(i== EditorInfo.IME_ACTION_DONE)
                {
                    String text = inputCal.getText().toString();
                    if(!TextUtils.isEmpty(text))
                    {
                        // Text that is not a number, such as a lone ".", sends nothing.
                        double newHectares;
                        try { newHectares = Double.parseDouble(text); }
                        catch (NumberFormatException e) { inputCal.clearFocus(); return false; }
                        // Truncated to millionths: 12.5 ha becomes 12500000, and anything above
                        // about 2147.48 ha saturates at Integer.MAX_VALUE in the cast.
                        int newHectareCounterX1000000 = (int)(newHectares * 1E06);
                        int newHectareFactorX1000 = 1000;

                        // Scales the current factor by the ratio of entered to counted area:
                        // entering 12.0 when the counter shows 10.0 at factor 1.0 gives 1200. If
                        // the entry, counter or factor is zero, 1000 (factor 1.0) is sent.
                        if((newHectares != 0.0) && (hectareCounter != 0.0) && (hectareFactor != 0.0))
                        {
                            newHectareFactorX1000 = (int)((newHectares / hectareCounter) * hectareFactor * 1000.0);
                        }

                        int postID = getContext().getResources().getInteger(R.integer.calHectaresOne);

                        String jsonString = MyJsonHandler.getJsonStringCalHectares(postID, newHectareFactorX1000, newHectareCounterX1000000);
                        dataPasser.communicate(jsonString);
                    }

                    // Dropping focus lets showReadings write the field again.
                    inputCal.clearFocus();
                }

                return false;
            }
        });
    } // initInputs()
}
