package tech.i4m.spreaderv2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class MapsTest extends AppTestBase {
    /**
     * The sample map's row, which the tests expect at the top whenever the list shows maps.
     */
    static final String SAMPLE = "World Sample Map";

    static List<String> items(Activity screen, int listId) {
        ListAdapter adapter = ((ListView) screen.findViewById(listId)).getAdapter();
        List<String> out = new ArrayList<>();
        // Uses `String.valueOf` on each adapter item, so a row compares by its text and a null
        // item becomes "null".
        for (int i = 0; i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
        return out;
    }

    /** Waits until the maps list shows exactly these rows; on time-out reports what it shows. */
    static void awaitMaps(MapsScreen screen, String... rows) throws InterruptedException {
        List<String> want = Arrays.asList(rows);
        // A time-out from `await` is swallowed here, so the `assertEquals` below fails and prints
        // the rows actually shown instead of a bare time-out.
        try {
            await(() -> items(screen, R.id.MapsListView).equals(want));
        } catch (AssertionError timedOut) { }
        assertEquals(want, items(screen, R.id.MapsListView));
    }

    /** The shown row of the maps list that has the accent background, or -1. */
    static int highlightedRow(MapsScreen screen) {
        ListView list = screen.findViewById(R.id.MapsListView);
        int accent = screen.getResources().getColor(R.color.colorAccent);
        int found = -1;
        // Checks only the rows laid out as children, so the index it returns counts from the first
        // visible row. A second accent row fails the test at once.
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable bg = list.getChildAt(i).getBackground();
            if (bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == accent) {
                assertEquals("two rows highlighted", -1, found);
                found = i;
            }
        }
        return found;
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
    }

    MapsScreen download(String pass) {
        // Stores the login first, because a download with no user ends in "Please enter User
        // details".
        prefs().edit().putString("user", "farmer@example.com").putString("pass", pass).commit();
        MapsScreen screen = launch(MapsScreen.class);
        click(screen, R.id.button3);
        return screen;
    }

    @Test
    public void mapsScreenListsSampleMapBeforeAnyDownload() throws Exception {
        awaitMaps(launch(MapsScreen.class), SAMPLE, "No user maps found, please login then download");
    }

    @Test
    public void downloadWithoutUserAsksForUserDetails() throws Exception {
        MapsScreen screen = launch(MapsScreen.class);
        awaitMaps(screen, SAMPLE, "No user maps found, please login then download");
        // the download's thread changes the rows; a layout before the main thread runs must not throw
        screen.findViewById(R.id.button3).performClick();
        // Gives the download's thread time to change the rows before the main thread has run.
        Thread.sleep(1000);
        ListView list = screen.findViewById(R.id.MapsListView);
        // Growing the height by one pixel forces a fresh layout pass over the rows that the other
        // thread changed.
        list.layout(0, 0, list.getWidth(), list.getHeight() + 1);
        awaitMaps(screen, "Please enter User details");

        // WIFI turned off to try a SIM connection is turned back on
        WifiManager wifi = (WifiManager) screen.getSystemService(Context.WIFI_SERVICE);
        // With the maps server stopped, the next attempt turns WIFI off and tries another
        // connection.
        mapsServer.stop();
        click(screen, R.id.button3);
        await(() -> !wifi.isWifiEnabled());
        awaitMaps(screen, "Connecting...");
        // The test expects the "Connecting..." attempt to end with the user-details message only
        // once the internet check is pointed at this port.
        prefs().edit().putInt("internetCheckPort", ecuPort).commit();
        awaitMaps(screen, "Please enter User details");
        await(() -> wifi.isWifiEnabled());
    }

    @Test
    public void downloadStoresAndListsMapsAndClearsCoverMaps() throws Exception {
        // An empty cover-map file and a stale active id "102" are planted before the download, so
        // the test can see both being reset.
        RuntimeEnvironment.getApplication().openFileOutput("rxCoverMap101", 0).close();
        prefs().edit().putString("activeMapId", "102").commit();

        MapsScreen screen = download("spread123");
        awaitMaps(screen, SAMPLE, "North paddock     Home farm", "South paddock     Home farm");
        JSONArray stored = new JSONArray(read("downloadString"));
        assertEquals(2, stored.length());
        assertEquals("101", stored.getJSONObject(0).getString("id"));
        // The download is expected to set the active map back to "0", the sample map, instead of
        // keeping "102".
        await(() -> "0".equals(prefs().getString("activeMapId", "")));
        await(() -> !file("rxCoverMap101").exists());
        await(() -> highlightedRow(screen) == 0);  // the reset active map, not the old "102"
    }

    @Test
    public void downloadShowsServerErrorsAndNoReply() throws Exception {
        MapsScreen screen = download("wrong");
        awaitMaps(screen, "Wrong password");

        mapsServer.stop();
        prefs().edit().putInt("internetCheckPort", ecuPort).putString("pass", "spread123").commit();
        click(screen, R.id.button3);
        awaitMaps(screen, "No reply, please check your internet connection");
        assertFalse(file("downloadString").exists());
    }

    @Test
    public void pickedMapIsStoredHighlightedAndKeptOnReopen() throws Exception {
        awaitMaps(download("spread123"), SAMPLE, "North paddock     Home farm", "South paddock     Home farm");
        await(() -> "0".equals(prefs().getString("activeMapId", "")));

        MapsScreen screen = launch(MapsScreen.class);
        await(() -> items(screen, R.id.MapsListView).size() == 3 && highlightedRow(screen) == 0);
        ListView list = screen.findViewById(R.id.MapsListView);
        // List position 2 is "South paddock". The assertions below tie it to map id "102", whose
        // stored map has one feature with rate 150.
        list.performItemClick(null, 2, 2);
        await(() -> "102".equals(prefs().getString("activeMapId", "")) && highlightedRow(screen) == 2);
        JSONArray features = new JSONObject(read("rxActiveMap")).getJSONArray("features");
        assertEquals(1, features.length());
        assertEquals(150, features.getJSONObject(0).getJSONObject("properties").getInt("rate"));

        // A fresh screen must read the active id back from prefs and highlight row 2 again.
        // Picking row 0 then restores id "0".
        MapsScreen reopened = launch(MapsScreen.class);
        await(() -> items(reopened, R.id.MapsListView).size() == 3 && highlightedRow(reopened) == 2);
        ((ListView) reopened.findViewById(R.id.MapsListView)).performItemClick(null, 0, 0);
        await(() -> "0".equals(prefs().getString("activeMapId", "")) && highlightedRow(reopened) == 0);
    }

    static TextView row(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.presetCoverageListView);
        // Converts a list position to a child index. For example, position 4 with first visible
        // position 2 gives child 2.
        return (TextView) list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void presetScreenListsTenSlotsAndPicksOne() {
        PresetCoverageMapsScreen screen = launch(PresetCoverageMapsScreen.class);
        List<String> items = items(screen, R.id.presetCoverageListView);
        assertEquals(10, items.size());
        assertEquals("Coverage Map 1", items.get(0));
        assertEquals("Coverage Map 10", items.get(9));

        ListView list = screen.findViewById(R.id.presetCoverageListView);
        // Picks slot 4 and then slot 2. Only the last pick is stored and coloured, so row 4 must
        // lose the highlight colour.
        list.performItemClick(row(screen, 4), 4, 4);
        list.performItemClick(row(screen, 2), 2, 2);
        idle();
        // The stored pointer is the zero-based slot, so "Coverage Map 3" is pointer 2.
        assertEquals(2, prefs().getInt("presetsCoverMapPointer", -1));
        assertEquals(Color.rgb(60, 60, 255), row(screen, 2).getCurrentTextColor());
        assertNotEquals(Color.rgb(60, 60, 255), row(screen, 4).getCurrentTextColor());
    }

    @Test
    public void renameStoresNameAndEmptyGivesDefault() {
        prefs().edit().putInt("presetsCoverMapPointer", 2).commit();
        PresetCoverageMapsScreen screen = launch(PresetCoverageMapsScreen.class);
        rename(screen, "Top block");
        assertEquals("Top block", prefs().getString("presetsCoverMap2", ""));
        assertEquals("Top block", row(screen, 2).getText().toString());

        // An empty name falls back to the default for pointer 2, which is "Coverage Map 3", in
        // both the prefs and the row.
        rename(screen, "");
        assertEquals("Coverage Map 3", prefs().getString("presetsCoverMap2", ""));
        assertEquals("Coverage Map 3", row(screen, 2).getText().toString());
    }

    static void rename(Activity screen, String name) {
        click(screen, R.id.pcmsRenameBtn);
        TextView box = screen.findViewById(R.id.remameCoverMap);
        assertTrue(box.isShown());
        box.setText(name);
        // Only a key-down Enter is sent. The box must hide after the main looper idles.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertFalse(box.isShown());
    }
}
