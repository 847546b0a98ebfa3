package tech.i4m.spreaderv2;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WorkTest extends AppTestBase {

    /**
     * `click` returns the intent the tap started. The page opened is checked by the component's
     * short class name and the `fragmentId` extra.
     */
    static void assertOpensMachinePage(WorkScreenPreset work, int id, String fragmentId) {
        Intent intent = click(work, id);
        assertEquals(".MachineScreen", intent.getComponent().getShortClassName());
        assertEquals(fragmentId, intent.getStringExtra("fragmentId"));
    }

    /**
     * Writes one "lat,lon" point per line to a temporary CSV for `controller.loadTrack`.
     */
    static File track(String... points) throws Exception {
        File file = File.createTempFile("track", ".csv");
        Files.write(file.toPath(), String.join("\n", points).getBytes());
        return file;
    }

    @Test
    public void presetSendsMasterAndRateAndShowsReadings() throws Exception {
        WorkScreenPreset work = launch(WorkScreenPreset.class);
        await(() -> text(work, R.id.textViewWorkHopperKg).equals("2000 kg"));
        assertEquals("Product 1", text(work, R.id.textViewWorkProduct));
        assertEquals("12.3 ha", text(work, R.id.textViewWorkHectares));
        assertEquals("Coverage Map 1", text(work, R.id.textViewWorkMapName));

        EditText rate = work.findViewById(R.id.editTextWorkTargetRate);
        rate.setText("120");
        // The target rate is stored only when the editor's Done action fires; setting the text
        // alone does not store it.
        rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(120, prefs().getInt("presetTargetRateKg", 0));
        click(work, R.id.buttonWorkMaster);
        assertEquals("Master ON", text(work, R.id.buttonWorkMaster));
        // Master and rate must both reach the controller's reported state, not just the button
        // label.
        await(() -> controller.state().optBoolean("masterPressed") && controller.state().optInt("targetRateKg") == 120);
        await(() -> text(work, R.id.textViewWorkStatus).equals("Spreading"));

        assertOpensMachinePage(work, R.id.textViewWorkHopperKg, "setupHopperScreen");
        assertOpensMachinePage(work, R.id.textViewWorkHectares, "setupHectaresScreen");
        assertOpensMachinePage(work, R.id.textViewWorkStatus, "setupGpsScreen");
    }

    @Test
    public void drivingBackOverCoverageTurnsOverlapOnThenOff() throws Exception {
        controller.loadTrack(new File("stubs/data/track.csv"));
        prefs().edit().putInt("presetTargetRateKg", 150).commit();
        WorkScreenPreset work = launch(WorkScreenPreset.class);
        click(work, R.id.buttonWorkMaster);
        // A one-element array lets the lambda latch the flag. With `|=`, a brief overlap seen in
        // any poll stays true after it ends.
        boolean[] seen = new boolean[1];
        await(() -> seen[0] |= controller.state().optBoolean("overlapping"));
        await(() -> !work.overlapping && controller.state().optDouble("gpsLat") < -43.5001);
        assertTrue(seen[0]);
        // the ground spread shows in the readings, and as the sample on the product page
        await(() -> !text(work, R.id.textViewWorkHectares).equals("12.3 ha")
                && !text(work, R.id.textViewWorkHopperKg).equals("2000 kg"));
        int sample = controller.state().getInt("calSampleKgX10000");
        assertTrue(sample > 0);
        MachineScreen machine = launch(MachineScreen.class);
        click(machine, R.id.buttonMachineProduct);
        // The controller reports the sample in kg times 10000. For example, 123456 is shown as
        // "12.35", formatted with `Locale.US` so the decimal point does not depend on the locale.
        await(() -> text(machine, R.id.editTextProductCalSample).equals(String.format(Locale.US, "%.2f", sample / 10000.0)));

        // the coverage is written, and read back by the next screen
        work.finish();
        // Finishing the screen is expected to write the coverage file, and a new screen must load
        // the same number of segments.
        assertTrue(Files.readAllLines(file("presetCoverMap0").toPath()).size() > 10);
        assertEquals(work.coverage.size(), launch(WorkScreenPreset.class).coverage.size());
    }

    @Test
    public void overlapStaysOffWithoutGps() throws Exception {
        controller.loadTrack(new File("stubs/data/track.csv"));
        WorkScreenPreset work = launch(WorkScreenPreset.class);
        // Two crossing 200 m segments through the origin with a 1000 m half width make any nearby
        // position count as covered.
        work.coverage.add(new double[]{-100, -100, 100, 100});
        work.coverage.add(new double[]{-100, 100, 100, -100});
        work.halfWidth = 1000;
        await(() -> work.overlapping);
        command(R.integer.gpsInstalledToggle);
        await(() -> !work.overlapping && !controller.state().optBoolean("gpsInstalled"));
    }

    @Test
    public void mapRateFollowsThePolygonUnderTheGps() throws Exception {
        // With no active map downloaded, the screen shows the sample map at rate 250.
        ActivityController<WorkScreenMap> sample = Robolectric.buildActivity(WorkScreenMap.class).setup();
        assertEquals("World Sample Map", text(sample.get(), R.id.textViewWorkMapName));
        await(() -> text(sample.get(), R.id.editTextWorkTargetRate).equals("250"));
        sample.pause();

        // a downloaded map, made active as the maps screen does
        JSONArray maps = new JSONArray(new String(Files.readAllBytes(new File("stubs/data/maps.json").toPath())));
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = context.openFileOutput("downloadString", Context.MODE_PRIVATE)) {
            out.write(maps.toString().getBytes());
        }
        try (FileOutputStream out = context.openFileOutput("rxActiveMap", Context.MODE_PRIVATE)) {
            out.write(maps.getJSONObject(0).getJSONObject("data").toString().getBytes());
        }
        prefs().edit().putString("activeMapId", "101").commit();
        // The test expects the first point to give rate 120, the point further east 180, and the
        // point further north 0.
        controller.loadTrack(track("-43.501,172.601", "-43.501,172.601", "-43.501,172.604", "-43.49,172.601"));

        WorkScreenMap work = launch(WorkScreenMap.class);
        assertEquals("North paddock", text(work, R.id.textViewWorkMapName));
        // On the map screen the rate comes from the map, so the rate box must be disabled.
        assertFalse(work.findViewById(R.id.editTextWorkTargetRate).isEnabled());
        await(() -> text(work, R.id.editTextWorkTargetRate).equals("120"));
        await(() -> text(work, R.id.editTextWorkTargetRate).equals("180"));
        await(() -> text(work, R.id.editTextWorkTargetRate).equals("0"));
        await(() -> controller.state().optInt("targetRateKg") == 0);
    }

    @Test
    public void spreaderSitsBehindTheGpsAndLooksAhead() {
        WorkScreenPreset work = launch(WorkScreenPreset.class);
        // A zero origin makes positions plain offsets, and `metre` converts metres to degrees with
        // about 111320 m per degree.
        work.originLat = work.originLon = 0;
        work.halfWidth = 6;
        // coverage from 10 m to 20 m north of the origin
        work.coverage.add(new double[]{0, 10, 0, 20});
        double metre = 1 / 111320.0;

        work.trackPosition(0, 0);
        work.trackPosition(11.5 * metre, 0);
        // the spreader is 5 m behind the GPS, so 3 m ahead of it is 9.5 m: not covered yet
        assertEquals(6.5, work.lastSpreader[1], 1e-6);
        assertFalse(work.overlapping);
        work.trackPosition(12.5 * metre, 0);
        assertTrue(work.overlapping);
        // overlap holds until the point 4 m ahead of the spreader leaves the coverage
        work.trackPosition(20.5 * metre, 0);
        assertTrue(work.overlapping);
        // At 20.5 m the spreader is at 15.5 m, and 15.5 + 4 = 19.5 m is still inside. At 21.5 m,
        // 16.5 + 4 = 20.5 m is past the 20 m end.
        work.trackPosition(21.5 * metre, 0);
        assertFalse(work.overlapping);

        // opening while moving on fresh ground: nothing is recorded ahead of the spreader
        prefs().edit().putInt("machineLengthInMetres", 8).putInt("turnOffLookAheadInMetres", 2).commit();
        // With an 8 m machine length and 2 m turn-off look-ahead, the screen moves 2.5 m per step
        // from 0 to 12.5 m with master on.
        WorkScreenPreset moving = launch(WorkScreenPreset.class);
        moving.originLat = moving.originLon = 0;
        moving.halfWidth = 6;
        moving.masterPressed = true;
        for (int i = 0; i < 6; i++) {
            moving.trackPosition(2.5 * i * metre, 0);
            assertFalse(moving.overlapping);
        }
        assertEquals(4.5, moving.coverage.get(moving.coverage.size() - 1)[3], 1e-6); // 8 m behind 12.5 m
        // Every recorded segment must run north, the way of travel.
        for (double[] segment : moving.coverage) assertTrue(segment[1] < segment[3]);
    }

    @Test
    public void coveredMeansWithinHalfWidthWithTheFootOnTheSegment() {
        WorkScreenPreset work = launch(WorkScreenPreset.class);
        work.halfWidth = 6;
        work.coverage.add(new double[]{0, 0, 0, 10});
        // A point counts as covered when it lies within 6 m across and its foot falls on the
        // segment, so 5.9 m is in and 6.1 m is out.
        assertTrue(work.isCovered(5.9, 5));
        assertFalse(work.isCovered(6.1, 5));
        // within half the width of the end, but the foot is past it
        assertFalse(work.isCovered(0, 10.5));
        assertFalse(work.isCovered(1, -0.5));
    }
}
