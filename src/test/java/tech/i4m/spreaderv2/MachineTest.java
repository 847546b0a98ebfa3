/*
 * Drives MachineScreen through its pages as a user would: open starts it, click switches pages,
 * done edits a field and press answers a dialog. After each step, await or awaitText lets the
 * app's polls bring the controller's reply back to the screen. Assertions check two sides: the
 * views, through text, shown and drawn, and the controller's own record of what it received,
 * through state and stored. command and post change the controller directly, outside the app, so a
 * test can see how a page reacts to a change it did not make. settle is used where the point is
 * that nothing is sent.
 */
package tech.i4m.spreaderv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The machine screen's pages and the rules they rest on, run against the controller stand-in. */
public class MachineTest extends AppTestBase {

    // ---- polling

    @Test
    public void comsTickThenCrossAndWifiPromptWhenControllerGoes() throws Exception {
        MachineScreen m = open(null);
        // The tick appears only once a poll reply has been handled on the main looper, and no
        // prompt may be up while the controller answers.
        await(() -> drawn(m, R.id.imageViewMachineComsImage) == R.drawable.resized_tick);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once the controller stops, later polls fail, and the test expects the tick to turn into
        // a cross and the Wi-Fi prompt to appear.
        controller.stop();
        await(() -> drawn(m, R.id.imageViewMachineComsImage) == R.drawable.resized_cross);
        // dialog() is checked for null first because no dialog exists until the prompt is built.
        await(() -> dialog() != null && dialog().isShowing());
        assertTrue(message().startsWith("Machine Wi-Fi does not appear to be connected."));
    }

    @Test
    public void checksButtonsFollowRepliesAndNewPagesGetLastReply() throws Exception {
        MachineScreen m = open(null);
        // In the starting controller state the loadcell check button is hidden while door and GPS
        // are shown.
        await(() -> !shown(m, R.id.buttonMachineDiagLoadcells));
        assertTrue(shown(m, R.id.buttonMachineDiagDoor));
        assertTrue(shown(m, R.id.buttonMachineDiagGps));
        // Checks opens the diagnostic page that fits the latest reply: the belt page here, the
        // loadcell page once loadcells are on.
        click(m, R.id.buttonMachineChecks);
        assertTrue(page(m) instanceof DiagBeltScreen);

        // Three direct commands turn loadcells on and the actuator and GPS off, and the button
        // rows must follow on the next poll.
        command(R.integer.enableLoadCells);
        command(R.integer.actuatorInstalledToggle);
        command(R.integer.gpsInstalledToggle);
        await(() -> shown(m, R.id.buttonMachineDiagLoadcells));
        await(() -> !shown(m, R.id.buttonMachineDiagDoor) && !shown(m, R.id.buttonMachineDiagGps));
        click(m, R.id.buttonMachineChecks);
        assertTrue(page(m) instanceof DiagLoadcellsScreen);

        // no poll in between: the page shows the last reply as it opens
        click(m, R.id.buttonMachineSettings);
        assertTrue(page(m) instanceof SetupHopperScreen);
        assertEquals("2000", text(m, R.id.editTextSetupHopperKg));
    }

    // ---- opening at a page

    @Test
    public void fragmentIdOpensThatPageWithSettingsRow() throws Exception {
        // Each row holds the fragmentId extra, the page class it should open, a field on that page
        // and the value the starting controller state puts there.
        Object[][] cases = {
                {"setupHopperScreen", SetupHopperScreen.class, R.id.editTextSetupHopperKg, "2000"},
                {"setupHectaresScreen", SetupHectaresScreen.class, R.id.editTextSetupHectares, "12.3"},
                {"setupGpsScreen", SetupGpsScreen.class, R.id.textViewSetupGpsInstalled, "i4M GPS Receiver is installed"}};
        for (Object[] c : cases) {
            // Each case opens a new screen, and the base class destroys all of them after the
            // test.
            MachineScreen m = open((String) c[0]);
            assertEquals(c[1], page(m).getClass());
            // Pages opened this way sit under the settings tab, so its row of buttons is visible.
            assertTrue(shown(m, R.id.linearLayoutMachineSettings));
            awaitText(m, (Integer) c[2], (String) c[3]); // polls reach the page
        }
    }

    // ---- display page

    @Test
    public void displayPageShowsReadingsAndItsTapsOpenPages() throws Exception {
        MachineScreen m = open(null);
        // Waiting for the product name proves the first reply has landed, so the hopper and
        // hectare readings can be read without waiting.
        awaitText(m, R.id.textViewMachineDisplayProduct, "Product 1");
        assertEquals("2000 kg", text(m, R.id.textViewMachineDisplayHopperKg));
        assertEquals("12.3 ha", text(m, R.id.textViewMachineDisplayHectares));

        // each tap opens a page that the polls then reach
        Object[][] taps = {
                {R.id.textViewMachineDisplayProduct, ProductScreen.class, R.integer.zeroCalSample,
                        R.id.editTextProductCalSample, "0.00"},
                {R.id.textViewMachineDisplayHopperKg, SetupHopperScreen.class, R.integer.quickFillHopperKg,
                        R.id.editTextSetupHopperKg, "4000"},
                {R.id.textViewMachineDisplayHectares, SetupHectaresScreen.class, R.integer.zeroHectares,
                        R.id.editTextSetupHectares, "0.0"}};
        // Posted once before the loop, so the zeroCalSample command in the product row changes a
        // value this test has set.
        post(MyJsonHandler.getJsonStringCalSample(id(R.integer.setCalSample), 0, 250, 10000));
        for (Object[] t : taps) {
            // A fresh screen for each tap, so every tap starts from the display page.
            MachineScreen d = open(null);
            awaitText(d, R.id.textViewMachineDisplayProduct, "Product 1");
            click(d, (Integer) t[0]);
            assertEquals(t[1], page(d).getClass());
            // Only the hopper and hectare pages belong to the settings tab; the product page
            // leaves the settings row hidden.
            assertEquals(t[1] != ProductScreen.class, shown(d, R.id.linearLayoutMachineSettings));
            // The command changes the controller directly, so the wait that follows proves the
            // open page keeps receiving polls.
            command((Integer) t[2]);
            awaitText(d, (Integer) t[3], (String) t[4]);
        }
    }

    // ---- product

    @Test
    public void productPage() throws Exception {
        MachineScreen m = open(null);
        click(m, R.id.buttonMachineProduct);
        awaitText(m, R.id.editTextProductName, "Product 1");
        assertEquals("24.00", text(m, R.id.editTextProductSpreadWidth));
        assertEquals("100", text(m, R.id.editTextProductDoorHeight));
        assertEquals("2.50", text(m, R.id.editTextProductCalFactor));
        assertEquals("0.00", text(m, R.id.editTextProductCalSample));

        click(m, R.id.buttonProductSelect);
        // Position 2 is the third product; the click goes through the dialog's list, and idle runs
        // what it posted.
        dialog().getListView().performItemClick(null, 2, 2);
        idle();
        awaitText(m, R.id.editTextProductName, "Product 3");
        // The controller records the chosen index, which is why the stored arrays below are read
        // at index 2.
        assertEquals(2, state().getInt("productPointer"));

        done(m, R.id.editTextProductName, "Barley");
        await(() -> "Barley".equals(stored("storedProducts", 2)));
        done(m, R.id.editTextProductSpreadWidth, "16.4"); // exactly, though 16.4 * 100 is 1639.99...
        awaitText(m, R.id.editTextProductSpreadWidth, "16.40");
        assertEquals(1640, state().getJSONArray("storedWidths").getInt(2));
        done(m, R.id.editTextProductDoorHeight, "150");
        await(() -> "150".equals(stored("storedDoorHeights", 2)));
        done(m, R.id.editTextProductCalFactor, "1.15"); // shown as typed, so wait for the controller
        await(() -> "115".equals(stored("storedCals", 2)));
        awaitText(m, R.id.editTextProductCalFactor, "1.15");

        // new sample, on the run
        click(m, R.id.buttonProductNewSample);
        // Starting a new sample first zeroes the sample shown, then asks how to calibrate.
        awaitText(m, R.id.editTextProductCalSample, "0.00");
        assertTrue(message().contains("How do you want to calibrate?"));
        // The negative button is the on-the-run choice, which only tells the user to go spreading.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(message().contains("Go spreading"));

        // new sample, standing still: manual valve command, then Stop
        click(m, R.id.buttonProductNewSample);
        // The positive button is the standing-still choice, which asks for a manual valve command
        // in a dialog with a text box.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Send a manual command to the belt valve", message());
        // dialogField searches the dialog's view tree for its first EditText.
        dialogField(dialog().getWindow().getDecorView()).setText("120");
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> state().optInt("rollerSensorPpsX100") == 100 * 100); // capped at 100
        await(() -> !text(m, R.id.editTextProductCalSample).equals("0.00")); // the belt has run
        // While the belt runs, a Stop dialog is showing, and confirming it must bring the roller
        // rate back to zero.
        assertTrue(message().startsWith("Stop running the belt"));
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> state().optInt("rollerSensorPpsX100") == 0);

        // amount dispensed: the cal is scaled by weighed over measured
        int sample = state().getInt("calSampleKgX10000");
        awaitText(m, R.id.editTextProductCalSample, String.format(Locale.US, "%.2f", sample / 10000.0));
        done(m, R.id.editTextProductCalSample, "10.0");
        // The new factor is the old 115 scaled by the weighed 10.0 kg (100000 in kg x 10000) over
        // the measured sample; for example, a measured 80000 gives 115 x 1.25 = 143.75, kept as
        // 143 and shown as 1.43.
        int cal = (int) (115 * (100000.0 / sample));
        awaitText(m, R.id.editTextProductCalFactor, String.format(Locale.US, "%.2f", cal / 100.0));
        assertEquals(cal, state().getJSONArray("storedCals").getInt(2));
        // The weighed amount replaces the measured one on the controller.
        assertEquals(100000, state().getInt("calSampleKgX10000"));
        // a maxed-out sample gives no factor
        post(MyJsonHandler.getJsonStringCalSample(id(R.integer.setCalSample), 2, cal, -1));
        awaitText(m, R.id.editTextProductCalSample, "Maxed out");
        done(m, R.id.editTextProductCalSample, "10.0");
        // settle gives any factor that was wrongly sent time to arrive, so an unchanged storedCals
        // proves that nothing was sent.
        settle();
        assertEquals(cal, state().getJSONArray("storedCals").getInt(2));

        // Each label opens a help dialog whose message must begin with the given text.
        help(m, R.id.textViewProductName, "There are 20 products.");
        help(m, R.id.textViewProductCalFactor, "Increasing the calibration factor");
        help(m, R.id.textViewProductNewSample, "To calibrate:");
    }

    // ---- hopper

    @Test
    public void hopperPage() throws Exception {
        MachineScreen m = open(null);
        click(m, R.id.buttonMachineSettings);
        awaitText(m, R.id.editTextSetupHopperKg, "2000");
        // With loadcells off, the kg counter panel is the one shown.
        assertTrue(shown(m, R.id.linearLayoutSetupHopperKgCounterSettings));

        click(m, R.id.buttonSetupHopperQuickFill);
        awaitText(m, R.id.editTextSetupHopperKg, "4000");
        // The controller keeps kg times 10000, so an entry of 1500 is stored as 15000000.
        done(m, R.id.editTextSetupHopperKg, "1500");
        await(() -> state().optInt("countdownKgX10000") == 1500 * 10000);

        // disabled again within the 5 s: the init panel goes and the loadcell panel never comes
        command(R.integer.enableLoadCells);
        await(() -> shown(m, R.id.linearLayoutSetupHopperInitLoadcells));
        command(R.integer.disableLoadCells);
        await(() -> shown(m, R.id.linearLayoutSetupHopperKgCounterSettings));
        assertFalse(shown(m, R.id.linearLayoutSetupHopperInitLoadcells));
        // Runs the looper six seconds ahead, past the 5 s delay, to prove that no delayed switch
        // to the loadcell panel survives the disable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(shown(m, R.id.linearLayoutSetupHopperLoadcellSettingsBasic));

        click(m, R.id.buttonSetupHopperEnableLoadcells);
        await(() -> shown(m, R.id.linearLayoutSetupHopperInitLoadcells));
        assertFalse(shown(m, R.id.linearLayoutSetupHopperKgCounterSettings));
        assertFalse(shown(m, R.id.linearLayoutSetupHopperLoadcellSettingsBasic));
        await(() -> shown(m, R.id.linearLayoutSetupHopperLoadcellSettingsBasic)); // after 5 s
        assertFalse(shown(m, R.id.linearLayoutSetupHopperInitLoadcells));
        // With loadcells on, the controller reports 1050 kg, which quick zero then cancels.
        assertEquals(1050, state().getInt("hopperKg"));

        click(m, R.id.buttonSetupHopperLoadcellQuickZero);
        await(() -> state().optInt("hopperKg") == 0);
        // Quick zero sets the offset to minus the current weight: 1050 becomes -1050, and hopperKg
        // reads 0.
        assertEquals(-1050, state().getInt("weightOffsetKg"));

        click(m, R.id.buttonSetupHopperAdvancedSettingsToggle);
        assertTrue(shown(m, R.id.linearLayoutSetupHopperLoadcellSettingsAdvanced));
        // The channel icons are drawn from the reply, so waiting for a tick on channel 0 ensures
        // the panel is filled before any toggle.
        await(() -> drawn(m, R.id.imageButtonSetupHopperLoadcellChannel0) == R.drawable.resized_tick);
        click(m, R.id.imageButtonSetupHopperLoadcellChannel0);
        // Channels 0 and 2 are now off, leaving 1 and 3 enabled, and the calibration below
        // averages only those two.
        click(m, R.id.imageButtonSetupHopperLoadcellChannel2);
        await(() -> drawn(m, R.id.imageButtonSetupHopperLoadcellChannel0) == R.drawable.resized_cross
                && drawn(m, R.id.imageButtonSetupHopperLoadcellChannel2) == R.drawable.resized_cross);
        assertEquals(R.drawable.resized_tick, drawn(m, R.id.imageButtonSetupHopperLoadcellChannel1));
        assertFalse(state().getBoolean("useLoadcell2"));

        // the average is over the enabled channels only: (1020 + 1040) / 2
        click(m, R.id.buttonSetupHopperLoadcellCalZero);
        await(() -> state().optInt("loadcellAdcZero") == 1030);
        // The span entry sends a weight span of 3000 and records the same two-channel average,
        // 1030, as the ADC span.
        done(m, R.id.editTextSetupHopperLoadcellCalSpan, "3000");
        await(() -> state().optInt("weightSpanKg") == 3000);
        assertEquals(1030, state().getInt("loadcellAdcSpan"));

        // Disabling loadcells returns to the kg counter and hides both loadcell panels, the
        // advanced one included.
        click(m, R.id.buttonSetupHopperDisableLoadcells);
        await(() -> shown(m, R.id.linearLayoutSetupHopperKgCounterSettings));
        assertFalse(shown(m, R.id.linearLayoutSetupHopperLoadcellSettingsBasic));
        assertFalse(shown(m, R.id.linearLayoutSetupHopperLoadcellSettingsAdvanced));
    }

    // ---- hectares

    @Test
    public void hectaresPage() throws Exception {
        MachineScreen m = open(null);
        click(m, R.id.buttonMachineSettings);
        click(m, R.id.buttonMachineSetupHectares);
        awaitText(m, R.id.editTextSetupHectares, "12.3");

        // 11 ha entered when the counter reads 10 ha with factor 1.0 gives factor 1100
        post(MyJsonHandler.getJsonStringCalHectares(id(R.integer.calHectaresOne), 1000, 10000000));
        awaitText(m, R.id.editTextSetupHectares, "10.0");
        done(m, R.id.editTextSetupHectares, "11");
        awaitText(m, R.id.editTextSetupHectares, "11.0");
        // Both the factor and counter one are rewritten, with counter one in millionths of a
        // hectare: 11 ha becomes 11000000.
        assertEquals(1100, state().getInt("hectareFactorX1000"));
        assertEquals(11000000, state().getInt("haCounterOneX1000000"));
        done(m, R.id.editTextSetupHectares, "."); // not a number: nothing is sent
        awaitText(m, R.id.editTextSetupHectares, "11.0");

        // Zero clears the counter, which shows as 0.0.
        click(m, R.id.buttonSetupHectaresZero);
        awaitText(m, R.id.editTextSetupHectares, "0.0");
    }

    // ---- machine setup

    @Test
    public void machineSetupPage() throws Exception {
        MachineScreen m = open(null);
        click(m, R.id.buttonMachineSettings);
        click(m, R.id.buttonMachineSetupMachine);
        // Lengths are shown in metres with three decimals, though the controller keys below hold
        // millimetres.
        awaitText(m, R.id.editTextSetupMachineRollerDiameter, "0.150");
        assertEquals("0.600", text(m, R.id.editTextSetupMachineDoorWidth));
        assertEquals("60", text(m, R.id.editTextSetupMachineRollerPulsesPerRev));
        assertEquals("0.100", text(m, R.id.editTextSetupMachineMetresPerPulse));
        assertEquals("9.0", text(m, R.id.textViewSetupMachineSpeed));
        assertEquals("20", text(m, R.id.editTextSetupMachineValveJumpStart));
        assertEquals("50", text(m, R.id.editTextSetupMachineValveSpeed));
        assertEquals("30", text(m, R.id.editTextSetupMachineValveDamping));
        assertEquals("5", text(m, R.id.editTextSetupMachineValveZone));
        assertEquals("Door actuator is installed", text(m, R.id.textViewSetupMachineActuatorInstalled));
        assertFalse(shown(m, R.id.linearLayoutSetupMachineDistanceCal)); // GPS gives the speed

        // Each row holds the field, the typed text, the text expected back, the controller key and
        // the stored value; metre fields are stored in millimetres, so 0.25 becomes 250 and 0.2
        // becomes 200.
        Object[][] edits = {
                {R.id.editTextSetupMachineRollerDiameter, "0.25", "0.250", "rollerDiameterMm", 250},
                {R.id.editTextSetupMachineDoorWidth, "1.015", "1.015", "doorWidthMm", 1015}, // exactly
                {R.id.editTextSetupMachineRollerPulsesPerRev, "48", "48", "rollerPulsesPerRev", 48},
                {R.id.editTextSetupMachineMetresPerPulse, "0.2", "0.200", "distancePerPulseMm", 200},
                {R.id.editTextSetupMachineValveJumpStart, "35", "35", "valve1JumpStart", 35},
                {R.id.editTextSetupMachineValveSpeed, "60", "60", "valve1Speed", 60},
                {R.id.editTextSetupMachineValveDamping, "40", "40", "valve1Brake", 40},
                {R.id.editTextSetupMachineValveZone, "8", "8", "valve1TargetSize", 8}};
        for (Object[] e : edits) {
            done(m, (Integer) e[0], (String) e[1]);
            // The controller value is awaited before the text, so each edit lands before the next
            // one is typed.
            await(() -> state().optInt((String) e[3]) == (Integer) e[4]);
            awaitText(m, (Integer) e[0], (String) e[2]);
        }
        assertEquals("18.0", text(m, R.id.textViewSetupMachineSpeed)); // 25 pps x 200 mm

        // With GPS toggled off, the distance calibration row appears; it was hidden while GPS gave
        // the speed.
        command(R.integer.gpsInstalledToggle);
        await(() -> shown(m, R.id.linearLayoutSetupMachineDistanceCal));

        // The actuator button toggles the installed flag, so the label and actuatorInstalled both
        // turn to not installed.
        click(m, R.id.buttonSetupMachineActuatorInstalledToggle);
        awaitText(m, R.id.textViewSetupMachineActuatorInstalled, "Door actuator is not installed");
        assertFalse(state().getBoolean("actuatorInstalled"));

        help(m, R.id.textViewSetupMachineValveJumpStart, "Increase this to make the belt start up quicker.");
        help(m, R.id.textViewSetupMachineValveSpeed, "How fast the valve reacts");
        help(m, R.id.textViewSetupMachineValveDamping, "Increase this to dampen the valve");
        help(m, R.id.textViewSetupMachineValveZone, "The area close to the target");
    }

    // ---- GPS setup

    @Test
    public void gpsSetupPage() throws Exception {
        MachineScreen m = open(null);
        click(m, R.id.buttonMachineSettings);
        click(m, R.id.buttonMachineSetupGps);
        awaitText(m, R.id.textViewSetupGpsInstalled, "i4M GPS Receiver is installed");
        assertTrue(shown(m, R.id.linearLayoutSetupGpsContainer));
        assertEquals(4, seekBar(m, R.id.gpsSetupSeekBarGpsDistance).getProgress()); // defaults 5, 4, 3 m
        assertEquals(4, seekBar(m, R.id.gpsSetupSeekBarTurnOnOverlap).getProgress());
        assertEquals(7, seekBar(m, R.id.gpsSetupSeekBarTurnOffOverlap).getProgress());

        // Each drag ends with onStopTrackingTouch, which is where the page writes the preference.
        drag(m, R.id.gpsSetupSeekBarGpsDistance, 9);
        drag(m, R.id.gpsSetupSeekBarTurnOnOverlap, 6);
        drag(m, R.id.gpsSetupSeekBarTurnOffOverlap, 2);
        // The saved values map from progress differently for each bar: distance is progress + 1 (9
        // gives 10), turn-on is progress (6 gives 6), and turn-off is 10 - progress (2 gives 8),
        // which matches the defaults 5, 4 and 3 against progress 4, 4 and 7.
        assertEquals(10, prefs().getInt("machineLengthInMetres", 0));
        assertEquals(6, prefs().getInt("turnOnLookAheadInMetres", 0));
        assertEquals(8, prefs().getInt("turnOffLookAheadInMetres", 0));

        // Turning GPS off hides the container that holds these bars.
        click(m, R.id.buttonSetupGpsInstalledToggle);
        awaitText(m, R.id.textViewSetupGpsInstalled, "i4M GPS Receiver is not installed");
        assertFalse(shown(m, R.id.linearLayoutSetupGpsContainer));
        assertFalse(state().getBoolean("gpsInstalled"));

        click(m, R.id.buttonMachineSetupDevice);
        // Leaving and returning builds a new GPS page, which must read the saved preferences back
        // into the bars even with GPS now off.
        click(m, R.id.buttonMachineSetupGps); // a new page reads the saved settings
        assertEquals(9, seekBar(m, R.id.gpsSetupSeekBarGpsDistance).getProgress());
        assertEquals(6, seekBar(m, R.id.gpsSetupSeekBarTurnOnOverlap).getProgress());
        assertEquals(2, seekBar(m, R.id.gpsSetupSeekBarTurnOffOverlap).getProgress());
    }

    // ---- device

    @Test
    public void devicePage() throws Exception {
        MachineScreen m = open(null);
        click(m, R.id.buttonMachineSettings);
        click(m, R.id.buttonMachineSetupDevice);
        awaitText(m, R.id.textViewSetupDeviceSsid, "MACHINE WIFI 1");

        // Spinner position 2 is the third network, so the saved name reads MACHINE WIFI 3.
        saveNetwork(m, 2);
        awaitText(m, R.id.textViewSetupDeviceSsid, "MACHINE WIFI 3");
        assertTrue(message().startsWith("Saving"));

        // Four taps on the secret button are not enough; the fifth shows both the factory save and
        // the EEPROM panels.
        for (int i = 0; i < 4; i++) click(m, R.id.buttonSetupDeviceSecret);
        assertFalse(shown(m, R.id.layoutSetupDeviceFactorySave));
        click(m, R.id.buttonSetupDeviceSecret);
        assertTrue(shown(m, R.id.layoutSetupDeviceFactorySave));
        assertTrue(shown(m, R.id.layoutSetupDeviceInitEeprom));

        click(m, R.id.buttonSetupDeviceFactorySave); // factory now has WIFI 3
        // settle lets the factory save reach the controller before the network is changed again.
        settle();
        saveNetwork(m, 4);
        awaitText(m, R.id.textViewSetupDeviceSsid, "MACHINE WIFI 5");
        // Factory setup must bring back WIFI 3, the name saved as factory, rather than the WIFI 5
        // just set.
        click(m, R.id.buttonSetupDeviceFactorySetup);
        awaitText(m, R.id.textViewSetupDeviceSsid, "MACHINE WIFI 3");
        assertTrue(message().startsWith("Loading Factory Setup"));
        // Init EEPROM goes back to the first network, WIFI 1.
        click(m, R.id.buttonSetupDeviceInitEeprom);
        awaitText(m, R.id.textViewSetupDeviceSsid, "MACHINE WIFI 1");
        assertTrue(message().startsWith("Erasing and Resetting"));
        // Reset is checked only by its message; no controller change is asserted.
        click(m, R.id.buttonSetupDeviceReset);
        assertTrue(message().startsWith("Resetting"));

        help(m, R.id.textViewSetupDeviceNetworkName, "Each machine must use a different network name.");
    }

    // ---- checks

    @Test
    public void checksReadingPages() throws Exception {
        // Loadcells are enabled before opening, so Checks leads straight to the loadcell page.
        command(R.integer.enableLoadCells);
        MachineScreen m = open(null);
        await(() -> shown(m, R.id.buttonMachineDiagLoadcells));
        click(m, R.id.buttonMachineChecks);
        // Once the first reading is in, the rest are read at once, since a single reply fills them
        // all.
        awaitText(m, R.id.textViewDiagLoadcells0, "1010");
        // values[i] is the text expected in ids[i], so both arrays must keep the same length and
        // order.
        String[] values = {"1020", "1030", "1040", "1025", "500", "2500", "4000", "0", "1050"};
        int[] ids = {R.id.textViewDiagLoadcells1, R.id.textViewDiagLoadcells2, R.id.textViewDiagLoadcells3,
                R.id.textViewDiagLoadcellsResolved, R.id.textViewDiagLoadcellsZero, R.id.textViewDiagLoadcellsSpan,
                R.id.textViewDiagLoadcellsWeightSpan, R.id.textViewDiagLoadcellsWeightOffset,
                R.id.textViewDiagLoadcellsDisplayWeight};
        for (int i = 0; i < ids.length; i++) assertEquals(values[i], text(m, ids[i]));

        click(m, R.id.buttonMachineDiagGps);
        awaitText(m, R.id.textViewDiagGpsLat, "-43.5");
        assertEquals("172.6", text(m, R.id.textViewDiagGpsLon));
        assertEquals("10.0", text(m, R.id.textViewDiagGpsSpeed));
        assertEquals("GPS-HW 1.0", text(m, R.id.textViewDiagGpsHardware));
        assertEquals("GPS-SW 2.1", text(m, R.id.textViewDiagGpsSoftware));

        click(m, R.id.buttonMachineDiagSystem);
        awaitText(m, R.id.textViewDiagSystemPower, "12.4");
        assertEquals("HW 1.2", text(m, R.id.textViewDiagSystemHardware));
        assertEquals("SW 3.4.5", text(m, R.id.textViewDiagSystemSoftware));
    }

    @Test
    public void checksBeltRunsAndStops() throws Exception {
        MachineScreen m = open(null);
        click(m, R.id.buttonMachineChecks);
        // The roller speed starts at 0.0, and a valve command of 40 should make it read 40.0.
        awaitText(m, R.id.textViewDiagBeltRollerSpeed, "0.0");
        done(m, R.id.editTextDiagBeltValveCommand, "40");
        awaitText(m, R.id.textViewDiagBeltRollerSpeed, "40.0");
        click(m, R.id.buttonDiagBeltStop);
        awaitText(m, R.id.textViewDiagBeltRollerSpeed, "0.0");

        done(m, R.id.editTextDiagBeltValveCommand, "40");
        awaitText(m, R.id.textViewDiagBeltRollerSpeed, "40.0");
        click(m, R.id.buttonMachineDiagSystem); // leaving the page stops the belt
        await(() -> state().optInt("rollerSensorPpsX100") == 0);
    }

    @Test
    public void checksDoor() throws Exception {
        MachineScreen m = open(null);
        click(m, R.id.buttonMachineChecks);
        click(m, R.id.buttonMachineDiagDoor);
        awaitText(m, R.id.textViewDiagDoorTargetHeight, "100");
        assertEquals("0", text(m, R.id.textViewDiagDoorActualHeight));
        assertEquals("400", text(m, R.id.textViewDiagDoorSensor));

        // Set moves the door to the 100 target shown above.
        click(m, R.id.buttonDiagDoorSet);
        awaitText(m, R.id.textViewDiagDoorActualHeight, "100");
        // Open drives the door to 300, sets the open flag and raises the sensor reading to 3400.
        click(m, R.id.ButtonDiagDoorOpen);
        awaitText(m, R.id.textViewDiagDoorActualHeight, "300");
        assertEquals("1", text(m, R.id.textViewDiagDoorOpen));
        assertEquals("3400", text(m, R.id.textViewDiagDoorSensor));
        click(m, R.id.buttonDiagDoorStop);
        awaitText(m, R.id.textViewDiagDoorOpen, "0");

        click(m, R.id.buttonDiagCalSensor); // zero the sensor at 3400 mV
        assertTrue(message().startsWith("1. Actuator must be fully extended"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The second message is exactly Done set between newlines.
        assertEquals("\nDone\n", message());
        // settle lets the sensor zeroing reach the controller before Close is pressed.
        settle();
        click(m, R.id.buttonDiagDoorClose);
        awaitText(m, R.id.textViewDiagDoorActualHeight, "0");
        assertEquals("1", text(m, R.id.textViewDiagDoorClose));
        assertEquals("3400", text(m, R.id.textViewDiagDoorSensor));

        help(m, R.id.textViewDiagDoorResetActuator, "To reset actuator:");
    }

    // ---- rules the pages rest on

    @Test
    public void loadcellCalibrationSendsNothingWithoutAnEnabledChannel() throws Exception {
        command(R.integer.enableLoadCells);
        MachineScreen m = open("setupHopperScreen");
        await(() -> shown(m, R.id.linearLayoutSetupHopperLoadcellSettingsBasic));
        click(m, R.id.buttonSetupHopperAdvancedSettingsToggle);
        // The four channels are turned off one at a time, each awaited, so no toggle is lost to a
        // poll.
        for (int id : new int[]{R.id.imageButtonSetupHopperLoadcellChannel0, R.id.imageButtonSetupHopperLoadcellChannel1,
                R.id.imageButtonSetupHopperLoadcellChannel2, R.id.imageButtonSetupHopperLoadcellChannel3}) {
            click(m, id);
            await(() -> drawn(m, id) == R.drawable.resized_cross);
        }
        // With no channel enabled, both cal zero and span must send nothing, so the starting
        // values 500, 2500 and 4000 stay.
        click(m, R.id.buttonSetupHopperLoadcellCalZero);
        done(m, R.id.editTextSetupHopperLoadcellCalSpan, "3000");
        settle();
        assertEquals(500, state().getInt("loadcellAdcZero"));
        assertEquals(2500, state().getInt("loadcellAdcSpan"));
        assertEquals(4000, state().getInt("weightSpanKg"));
    }

    @Test
    public void valveValuesAreCappedAt100() throws Exception {
        MachineScreen m = open(null);
        click(m, R.id.buttonMachineSettings);
        click(m, R.id.buttonMachineSetupMachine);
        // Each valve field is sent 150 and must be stored as 100.
        Object[][] fields = {{R.id.editTextSetupMachineValveJumpStart, "valve1JumpStart"},
                {R.id.editTextSetupMachineValveSpeed, "valve1Speed"},
                {R.id.editTextSetupMachineValveDamping, "valve1Brake"},
                {R.id.editTextSetupMachineValveZone, "valve1TargetSize"}};
        for (Object[] f : fields) {
            done(m, (Integer) f[0], "150");
            await(() -> state().optInt((String) f[1]) == 100);
        }
        click(m, R.id.buttonMachineChecks);
        // The belt valve command is capped the same way, so the roller reads 100.0.
        done(m, R.id.editTextDiagBeltValveCommand, "150");
        awaitText(m, R.id.textViewDiagBeltRollerSpeed, "100.0");
    }

    @Test
    public void emptyFieldsAreSentAsZero() throws Exception {
        MachineScreen m = open(null);
        click(m, R.id.buttonMachineProduct);
        awaitText(m, R.id.editTextProductDoorHeight, "100");
        // An emptied field is sent as zero rather than ignored.
        done(m, R.id.editTextProductDoorHeight, "");
        // Index 0, because this test selects no product and so edits the first one.
        await(() -> "0".equals(stored("storedDoorHeights", 0)));
        done(m, R.id.editTextProductSpreadWidth, "");
        awaitText(m, R.id.editTextProductSpreadWidth, "0.00");

        click(m, R.id.buttonMachineSettings);
        awaitText(m, R.id.editTextSetupHopperKg, "2000");
        done(m, R.id.editTextSetupHopperKg, "");
        // A default of -1 keeps a missing key from passing as 0.
        await(() -> state().optInt("countdownKgX10000", -1) == 0);

        click(m, R.id.buttonMachineSetupMachine);
        awaitText(m, R.id.editTextSetupMachineRollerDiameter, "0.150");
        done(m, R.id.editTextSetupMachineRollerDiameter, "");
        awaitText(m, R.id.editTextSetupMachineRollerDiameter, "0.000");
    }

    @Test
    public void focusedFieldClearsAndKeepsWhatIsTypedAcrossPolls() throws Exception {
        MachineScreen m = open(null);
        click(m, R.id.buttonMachineSettings);
        click(m, R.id.buttonMachineSetupMachine);
        awaitText(m, R.id.editTextSetupMachineValveSpeed, "50");
        EditText speed = m.findViewById(R.id.editTextSetupMachineValveSpeed);
        // Focusing clears the field, so typing starts from empty.
        assertTrue(speed.requestFocus());
        assertEquals("", speed.getText().toString());
        speed.setText("7");

        // Both values change on the controller; the unfocused jump-start field shows the poll,
        // while the focused speed field must keep 7.
        post(MyJsonHandler.getJsonString(id(R.integer.valveSpeed), 66));
        post(MyJsonHandler.getJsonString(id(R.integer.valveJumpStart), 77));
        awaitText(m, R.id.editTextSetupMachineValveJumpStart, "77"); // a poll came
        assertEquals("7", speed.getText().toString());
        // Once focus leaves, the next poll may fill the field with 66.
        speed.clearFocus();
        awaitText(m, R.id.editTextSetupMachineValveSpeed, "66");
    }

    // ---- helpers

    /** Opens MachineScreen as the home screen's Machine button does, or at a page. */
    private MachineScreen open(String fragmentId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MachineScreen.class);
        // With no extra, the screen opens at its default page.
        if (fragmentId != null) intent.putExtra("fragmentId", fragmentId);
        return launch(MachineScreen.class, intent);
    }

    /** Types into the field as the user does (focus clears it) and taps Done. */
    static void done(Activity a, int id, String typed) {
        EditText field = a.findViewById(id);
        // Focus comes first because focusing clears the field; text set before it would be wiped.
        field.requestFocus();
        field.setText(typed);
        // Done fires the field's editor action, which is how the page sends the value, and idle
        // runs what it posted.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    static void awaitText(Activity a, int id, String want) throws InterruptedException {
        try {
            await(() -> want.equals(text(a, id)));
        } catch (AssertionError e) {
            assertEquals(want, text(a, id));
        }
    }

    /** Lets half a second of real time pass, so requests already sent are answered. */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        // Going through await keeps the main looper advancing while the half second passes.
        await(() -> System.currentTimeMillis() > end);
    }

    static Fragment page(MachineScreen m) {
        // The current page is whichever fragment sits in frameLayoutMachine.
        return m.getSupportFragmentManager().findFragmentById(R.id.frameLayoutMachine);
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static int drawn(Activity a, int id) {
        // Returns the resource id the ImageView's drawable was made from, for comparison with
        // R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static SeekBar seekBar(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Moves the bar and lets go of it. */
    static void drag(Activity a, int id, int progress) {
        SeekBar bar = seekBar(a, id);
        bar.setProgress(progress);
        // setProgress alone does not end a drag, so the bar's own listener is called by hand to
        // let go.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static void saveNetwork(Activity a, int position) {
        ((Spinner) a.findViewById(R.id.spinnerSetupDeviceSsid)).setSelection(position);
        // click idles the looper, so the save's handlers run before this returns.
        click(a, R.id.buttonSetupDeviceSaveSsid);
    }

    static AlertDialog dialog() {
        // The latest dialog built, which may already be dismissed, or null before any dialog
        // exists.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** The text box the dialog was given. */
    static EditText dialogField(View v) {
        // A depth-first search that returns the first EditText found, or null if there is none.
        if (v instanceof EditText) return (EditText) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = dialogField(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void press(int button) {
        // Clicks the button on the latest dialog, then runs what the click posted.
        dialog().getButton(button).performClick();
        idle();
    }

    static void help(Activity a, int id, String start) {
        click(a, id);
        assertTrue(dialog().isShowing());
        // The message doubles as the failure text, so a failed check shows what the dialog said.
        assertTrue(message(), message().startsWith(start));
    }

    JSONObject state() {
        // Read fresh on each call, so each await sees the controller's latest values.
        return controller.state();
    }

    String stored(String key, int index) {
        // String.valueOf turns a missing entry into "null", so an await on it keeps waiting
        // instead of throwing; a missing array still throws.
        return String.valueOf(state().optJSONArray(key).opt(index));
    }
}
