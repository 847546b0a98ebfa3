package tech.i4m.spreaderv2;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductScreen extends Fragment
{
    private MyFragmentToActivityHandler dataPasser;

     //region Variables

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The broadcast payload is a JSON string under "data", and it is handled the same way
            // as the initial arguments.
            String jsonString = intent.getExtras().getString("data");
            showReadings(jsonString);
        }
    };
    private IntentFilter filter = new IntentFilter("productScreen");
    private ArrayList<String> storedProducts = new ArrayList<>();
    private ArrayList<Double> storedCals = new ArrayList<>();
    private ArrayList<Double> storedWidths = new ArrayList<>();
    private ArrayList<Integer> storedDoorHeights = new ArrayList<Integer>();
    /**
     * The index of the active product. It selects the entry shown from each stored list and is
     * sent with every edit.
     */
    private int productPointer = 0;
    /**
     * The last sample reported by the ECU, in 1/10000 kg. It is negative when the ECU reports the
     * sample as maxed out.
     */
    private double calSampleKgX10000 = 0;

    //endregion

    public ProductScreen() {   }

    //region Fragment/Activity lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_product_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // load up most recently retrieved set of ECU settings, if available
        String jsonString = getArguments().getString("data");
        // The arguments carry the last ECU snapshot, so fields are filled before the first
        // broadcast arrives.
        if (!TextUtils.isEmpty(jsonString))
        {
            showReadings(jsonString);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registration and unregistration pair with onStart and onStop, so updates arrive only
        // while the screen is visible.
        getActivity().registerReceiver(broadcastReceiver, filter);
        // Listeners are wired in onStart, after onViewCreated, because getView() must already be
        // non-null.
        initInputs();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // unregisterReceiver throws if the receiver was never registered. That exception is caught
        // so the cancel command below is still sent.
        if (broadcastReceiver != null)
        {
            try
            {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
            catch (Exception e)
            {
                Log.d("console", "Error unregistering broadcast receiver");
                e.printStackTrace();
            }
        }

        // On leaving this screen, whatever the user was working on should stop working
        int postID = getContext().getResources().getInteger(R.integer.cancelHydTests);
        String jsonString = MyJsonHandler.getJsonString(postID);
        dataPasser.communicate(jsonString);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // The host activity must implement MyFragmentToActivityHandler. If it does not, the
            // failure is only logged and dataPasser stays null.
            dataPasser = (MyFragmentToActivityHandler) context;
        }
        catch (Exception e)
        {
            Log.d("console", "Error attaching MyFragmentToActivityHandler");
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach()
    {
        // The handler is dropped on detach so the fragment holds no reference to a finished
        // activity.
        dataPasser = null;
        super.onDetach();
    }

    //endregion

    //region Show Readings from ECU

    private void showReadings(final String jsonString)
    {
        // The broadcast may arrive off the UI thread, and all view updates must run on it.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Parse the product settings sent by the ECU
                    JSONObject ecuData = new JSONObject(jsonString);

                    // The pointer is read before any list so that a product change repaints every
                    // field, even one that currently has focus. Otherwise the user would see the
                    // old product's values in the field being edited.
                    boolean forceDisplayUpdate = false;
                    if (ecuData.has("productPointer"))
                    {
                        int newProductPointer = ecuData.getInt("productPointer");
                        if (newProductPointer != productPointer)
                        {
                            productPointer = newProductPointer;
                            forceDisplayUpdate = true;
                        }
                    }

                    // Product names
                    if (ecuData.has("storedProducts"))
                    {
                        // Each list is cleared and rebuilt whole from the ECU data, so no entries
                        // from an earlier payload remain.
                        storedProducts.clear();
                        JSONArray productsJson = ecuData.getJSONArray("storedProducts");
                        int count = productsJson.length();
                        for (int i = 0; i < count; i++)
                        {
                            String product = productsJson.getString(i);
                            storedProducts.add(product);
                        }

                        // Now show the retrieved data on the screen
                        String activeProduct = storedProducts.get(productPointer);
                        MyEditTextAutoClear etProductName = getView().findViewById(R.id.editTextProductName);
                        // A field with focus is left alone so that a periodic ECU broadcast does
                        // not overwrite what the user is typing. The exception is a product
                        // switch.
                        if (forceDisplayUpdate || !etProductName.hasFocus())
                        {
                            etProductName.setText(activeProduct);
                        }
                    }

                    // Spread widths
                    if (ecuData.has("storedWidths"))
                    {
                        storedWidths.clear();
                        JSONArray widthsJson = ecuData.getJSONArray("storedWidths");
                        int count = widthsJson.length();
                        for (int i = 0; i < count; i++)
                        {
                            double width = widthsJson.getDouble(i);
                            storedWidths.add(width);
                        }

                        // Now show the retrieved data on the screen
                        double activeWidth = storedWidths.get(productPointer) / 100;
                        MyEditTextAutoClear etWidth = getView().findViewById(R.id.editTextProductSpreadWidth);
                        if (forceDisplayUpdate || !etWidth.hasFocus())
                        {
                            // Locale.US keeps a dot as the decimal separator, so the text parses
                            // back with Double.parseDouble when edited.
                            etWidth.setText(String.format(Locale.US, "%.2f", activeWidth));
                        }
                    }

                    // Door heights
                    if (ecuData.has("storedDoorHeights"))
                    {
                        storedDoorHeights.clear();
                        JSONArray doorHeightsJson = ecuData.getJSONArray("storedDoorHeights");
                        int count = doorHeightsJson.length();
                        for (int i = 0; i < count; i++)
                        {
                            int height = doorHeightsJson.getInt(i);
                            storedDoorHeights.add(height);
                        }

                        // Now show the retrieved data on the screen
                        int activeDoorHeight = storedDoorHeights.get(productPointer);
                        MyEditTextAutoClear etDoorHeight = getView().findViewById(R.id.editTextProductDoorHeight);
                        if (forceDisplayUpdate || !etDoorHeight.hasFocus())
                        {
                            etDoorHeight.setText(String.format(Locale.US, "%d", activeDoorHeight));
                        }
                    }

                    // Calibration factors
                    if (ecuData.has("storedCals"))
                    {
                        storedCals.clear();
                        JSONArray calsJson = ecuData.getJSONArray("storedCals");
                        int count = calsJson.length();
                        for (int i = 0; i < count; i++)
                        {
                            double cal = calsJson.getDouble(i);
                            storedCals.add(cal);
                        }

                        // Now show the retrieved data on the screen
                        double activeCal = storedCals.get(productPointer) / 100;
                        MyEditTextAutoClear etCal = getView().findViewById(R.id.editTextProductCalFactor);
                        if (forceDisplayUpdate || !etCal.hasFocus())
                        {
                            etCal.setText(String.format(Locale.US, "%.2f", activeCal));
                        }
                    }

                    if (ecuData.has("calSampleKgX10000"))
                    {
                        calSampleKgX10000 = ecuData.getDouble("calSampleKgX10000");
                        MyEditTextAutoClear etCalSample = getView().findViewById(R.id.editTextProductCalSample);
                        if (forceDisplayUpdate || !etCalSample.hasFocus())
                        {
                            // A negative sample from the ECU is shown as text rather than a
                            // number. Parsing that text on edit would throw.
                            if (calSampleKgX10000 < 0)
                            {
                                etCalSample.setText("Maxed out");
                            }
                            else
                            {
                                // The sample arrives in units of 1/10000 kg. For example, 52500 is
                                // shown as "5.25".
                                etCalSample.setText(String.format(Locale.US, "%.2f", calSampleKgX10000 / 10000));
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.d("console", "error at showReadings\n" + e);
                }
            }
        });
    }

    //endregion

    //region Button pushes

    private void initInputs()
    {
        // Click on "Select" to pick a product
        Button btnProductSelect = getView().findViewById(R.id.buttonProductSelect);
        btnProductSelect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                productSelect();
            }
        });

        // On product name edit, when user taps confirm on keyboard
        final MyEditTextAutoClear etProductName = getView().findViewById(R.id.editTextProductName);
        etProductName.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Grab the data from the EditText
                    String newProductName = etProductName.getText().toString();

                    // Build a json string containing post id, product pointer, and the new product name
                    int postID = getContext().getResources().getInteger(R.integer.productName);
                    String jsonString = MyJsonHandler.getJsonStringProduct(postID, productPointer, newProductName);

                    // Send the json string to the activity to handle
                    dataPasser.communicate(jsonString);

                    // Hide the keyboard
                    etProductName.clearFocus();
                }
                // Returning false leaves the default IME handling in place after the value is
                // sent.
                return false;
            }
        });

        // On spread width edit, when user taps confirm on keyboard
        final MyEditTextAutoClear etSpreadWidth = getView().findViewById(R.id.editTextProductSpreadWidth);
        etSpreadWidth.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Grab and check the data from the EditText
                    String text = etSpreadWidth.getText().toString();
                    double newSpreadWidth = 0;
                    if (!TextUtils.isEmpty(text))
                    {
                        // Text that is not a number, such as a lone ".", sends nothing.
                        try { newSpreadWidth = Double.parseDouble(text); }
                        catch (NumberFormatException e) { etSpreadWidth.clearFocus(); return false; }
                    }
                    // Taken from the decimal as typed, so 16.4 becomes 1640; further decimals are
                    // dropped rather than rounded. For example, 12.345 becomes 1234 and 0.999
                    // becomes 99. Empty input sends 0.
                    int newSpreadWidthX100 = BigDecimal.valueOf(newSpreadWidth).movePointRight(2).intValue();


                    // Build a json string containing post id, product pointer, and the new spread width
                    int postID = getContext().getResources().getInteger(R.integer.productSpreadWidth);
                    String jsonString = MyJsonHandler.getJsonStringProduct(postID, productPointer, newSpreadWidthX100);

                    // Send the json string to the activity to handle
                    dataPasser.communicate(jsonString);

                    // Hide the keyboard
                    etSpreadWidth.clearFocus();
                }
                return false;
            }
        });

        // On door height edit, when user taps confirm on keyboard
        final MyEditTextAutoClear etDoorHeight = getView().findViewById(R.id.editTextProductDoorHeight);
        etDoorHeight.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Grab and check the data from the EditText
                    String text = etDoorHeight.getText().toString();
                    int newDoorHeight = 0;
                    if (!TextUtils.isEmpty(text))
                    {
                        // Empty input sends a door height of 0. Non-numeric text throws, and that
                        // exception is not caught here.
                        newDoorHeight = Integer.parseInt(text);
                    }

                    // Build a json string containing post id, product pointer, and the new door height
                    int postID = getContext().getResources().getInteger(R.integer.productDoorHeight);
                    String jsonString = MyJsonHandler.getJsonStringProduct(postID, productPointer, newDoorHeight);

                    // Send the json string to the activity to handle
                    dataPasser.communicate(jsonString);

                    // Hide the keyboard
                    etDoorHeight.clearFocus();
                }
                return false;
            }
        });

        // On cal factor edit, when user taps confirm on keyboard
        final MyEditTextAutoClear etCalFactor = getView().findViewById(R.id.editTextProductCalFactor);
        etCalFactor.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Grab and check the data from the EditText
                    String text = etCalFactor.getText().toString();
                    double newCalFactor = 0;
                    if (!TextUtils.isEmpty(text))
                    {
                        // Text that is not a number, such as a lone ".", sends nothing.
                        try { newCalFactor = Double.parseDouble(text); }
                        catch (NumberFormatException e) { etCalFactor.clearFocus(); return false; }
                    }
                    // The same truncation as the width applies here. For example, 2.509 is sent as
                    // 250 and 1.15 as 115. Empty input sends 0.
                    int newCalFactorX100 = BigDecimal.valueOf(newCalFactor).movePointRight(2).intValue();


                    // Build a json string containing post id, product pointer, and the new cal factor
                    int postID = getContext().getResources().getInteger(R.integer.productCalFactor);
                    String jsonString = MyJsonHandler.getJsonStringProduct(postID, productPointer, newCalFactorX100);

                    // Send the json string to the activity to handle
                    dataPasser.communicate(jsonString);

                    // Hide the keyboard
                    etCalFactor.clearFocus();
                }
                return false;
            }
        });

        // Click on "New sample"
        Button btnNewSample = getView().findViewById(R.id.buttonProductNewSample);
        btnNewSample.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Set sample to 00 kgs now (sending a new sample command to the ECU)
                int postID = getContext().getResources().getInteger(R.integer.zeroCalSample);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);

                // Then start calibration
                newSampleDialog();
            }
        });

        // On cal sample edit, when user taps confirm on keyboard
        final MyEditTextAutoClear etCalSample = getView().findViewById(R.id.editTextProductCalSample);
        etCalSample.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Grab and check the data from the EditText
                    String text = etCalSample.getText().toString();
                    if (!TextUtils.isEmpty(text))
                    {
                        // A zero measured sample would divide by zero below, and a negative one
                        // (shown as "Maxed out") would give a negative factor, so nothing is sent
                        // until the ECU has reported a positive sample. The keyboard still closes
                        // either way.
                        if (calSampleKgX10000 > 0)
                        {
                            // Text that is not a number, such as a lone ".", sends nothing.
                            double newCalSampleKgX10000;
                            try { newCalSampleKgX10000 = Double.parseDouble(text) * 10000; }
                            catch (NumberFormatException e) { etCalSample.clearFocus(); return false; }
                            // Scales the stored factor by the ratio of actual to measured weight.
                            // For example, the ECU reports 52500 (5.25 kg), the user enters 6.0
                            // and the stored cal is 250: the adjust is 60000 / 52500 ≈ 1.1429 and
                            // the new cal is ≈ 285.7, sent as 285.
                            double calAdjust = newCalSampleKgX10000 / calSampleKgX10000;
                            double currentCalFactorX100 = storedCals.get(productPointer);
                            double newCalFactorX100 = currentCalFactorX100 * calAdjust;

                            // Build a json string containing post id, product pointer, new cal factor and sample size
                            int postID = getContext().getResources().getInteger(R.integer.setCalSample);
                            // Both values are cast to int, which truncates toward zero, so
                            // fractional cal and sample parts are dropped before sending.
                            String jsonString = MyJsonHandler.getJsonStringCalSample(postID, productPointer, (int) newCalFactorX100, (int) newCalSampleKgX10000);

                            // Send the json string to the activity to handle
                            dataPasser.communicate(jsonString);
                        }
                    }

                    // Hide the keyboard
                    etCalSample.clearFocus();
                }
                return false;
            }
        });

        // Popup explaining products, on click
        getView().findViewById(R.id.textViewProductName).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("There are 20 products.\n\n" +
                        "Tap Select, scroll up or down and tap a product name to select one.\n\n" +
                        "Tap any field to edit.");
                MyDialogHandler.showDialog(builder, null, 1000, 6000, true);
            }
        });

        // Popup explaining cal factor, on click
        getView().findViewById(R.id.textViewProductCalFactor).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Increasing the calibration factor will put out less product.");
                MyDialogHandler.showDialog(builder, null, 1000, 4000, true);
            }
        });

        // Popup explaining sample, on click
        getView().findViewById(R.id.textViewProductNewSample).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("To calibrate:\n\n" +
                        "1. Start a new sample.\n\n" +
                        "2. Go spreading, or manually run out some product.\n\n" +
                        "3. Come back to this page. In the amount dispensed field, enter the actual kg that went out.\n\n" +
                        "Max sample size is 210 ton.");
                MyDialogHandler.showDialog(builder, null, 1000, 10000, true);
            }
        });
    }

    //endregion

    //region Dialogs that open up when new operation selected

    private void productSelect()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final List<String> names = new ArrayList<>();
            // The names are copied so the adapter does not hold the list that showReadings clears
            // and refills.
            for (String name : storedProducts)
            {
                names.add(name);
            }

            // Make an array adapter to turn the list of strings in the adapter into a list of choices
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;
                    textView.setTextSize(28);
                    textView.setHeight(100);
                    return view;
                }
            };

            // Passing -1 means no item is preselected.
            builder.setSingleChoiceItems(arrayAdapter, -1, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int which)
                {
                    // Only indices 0 to 19 are sent, matching the 20 products described in the
                    // help popup.
                    if ((which >= 0) && (which < 20))
                    {
                        int postID = getContext().getResources().getInteger(R.integer.productPointer);
                        String jsonString = MyJsonHandler.getJsonString(postID, which);
                        dataPasser.communicate(jsonString);
                    }
                    // The dialog is closed after any tap, whether or not a selection was sent.
                    dialogInterface.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            // The dialog is placed at the top so the long list has room to scroll.
            dialog.getWindow().setGravity(Gravity.TOP);

            dialog.show();
        }
        catch (Exception e)
        {
            Log.d("console", "error at productSelect", e);
        }
    }

    private void newSampleDialog()
    {
        // Set the message box so people can choose between tracked or manual
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("\nHow do you want to calibrate?\n");

        builder.setNegativeButton("On the run (Go spreading)", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                goSpreadingDialog();
            }
        });
        builder.setPositiveButton("Standing still (Run the belt)", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Ask for a manual belt valve command
                manualCommandDialog();
            }
        });

        // Show the dialog
        MyDialogHandler.showDialog(builder, null, 1400, null, true);
    }

    private void goSpreadingDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("\nGo spreading, when you're done, return to this page\n" +
                "Enter the kgs in the Amount dispensed field\n");
        builder.setNegativeButton("OK", null);

        // Show the dialog
        MyDialogHandler.showDialog(builder, null, 1400, null, true);
    }

    private void manualCommandDialog()
    {
        // Set the message box asking for a belt valve command
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Send a manual command to the belt valve");

        // Set up the input
        final EditText editText = new EditText(getActivity());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint("Enter a value from 1 to 100");

        // Set up the buttons
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                String newText = editText.getText().toString();
                int newValveCommand = 0;
                if (!TextUtils.isEmpty(newText))
                {
                    // Non-numeric input throws here. The number input type limits entry to digits.
                    newValveCommand = Integer.parseInt(newText);
                }
                // Cap the newValveCommand at 100
                if (newValveCommand > 100)
                {
                    newValveCommand = 100;
                }

                // Build a json string, and send it to the activity
                int postID = getContext().getResources().getInteger(R.integer.setManualValveCommand);
                String jsonString = MyJsonHandler.getJsonString(postID, newValveCommand);
                dataPasser.communicate(jsonString);

                // Show a new dialog explaining how to manually shut off the machine
                stopBeltDialog();
            }
        });

        // Show the dialog with the text input
        MyDialogHandler.showDialog(builder, editText, 1100, null, true);
    }

    private void stopBeltDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Stop running the belt when you're done\n" +
                "Enter the kgs in the Amount dispensed field");
        builder.setPositiveButton("Stop", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Build a json string, and send it to the activity
                int postID = getContext().getResources().getInteger(R.integer.cancelHydTests);
                String jsonString = MyJsonHandler.getJsonString(postID);
                dataPasser.communicate(jsonString);
            }
        });

        // Show the dialog
        MyDialogHandler.showDialog(builder, null, 1100, null, false);
    }

    //endregion
}
