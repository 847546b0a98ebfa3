package tech.i4m.spreaderv2;

import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The work screen for prescription maps: the target rate is the rate of the active map's polygon
 * under the GPS position, and each map keeps its own coverage.
 */
public class WorkScreenMap extends WorkScreenPreset {
    private static boolean logging = false;

    /**
     * The polygons of the active map, read when the screen opens.
     */
    JSONArray features = new JSONArray();

    String activeMapId() {
        return prefs.getString("activeMapId", "0");
    }

    /**
     * The rate is shown, not typed. The active map is the sample map for "0", else the one saved
     * as rxActiveMap by the maps screen.
     */
    @Override
    void initTargetRate() {
        findViewById(R.id.editTextWorkTargetRate).setEnabled(false);
        try {
            InputStream inputStream = activeMapId().equals("0") ? getResources().openRawResource(R.raw.world_sample_map) : openFileInput("rxActiveMap");
            features = new JSONObject(readAll(inputStream)).getJSONArray("features");
        } catch (Exception e) {
            if (logging) Log.d("console", "could not read the active map", e);
        }
        updateTargetRate(false, 0, 0);
    }

    @Override
    void updateTargetRate(boolean hasPosition, double lat, double lon) {
        targetRateKg = hasPosition ? rateAt(lat, lon) : 0;
        ((TextView) findViewById(R.id.editTextWorkTargetRate)).setText(String.format(Locale.US, "%d", targetRateKg));
    }

    /**
     * The rate of the first polygon that holds the position, 0 outside them all.
     */
    int rateAt(double lat, double lon) {
        try {
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                // the outer ring, as [lon, lat] pairs
                JSONArray ring = feature.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0);
                boolean inside = false;
                for (int a = 0, b = ring.length() - 1; a < ring.length(); b = a++) {
                    double lonA = ring.getJSONArray(a).getDouble(0), latA = ring.getJSONArray(a).getDouble(1);
                    double lonB = ring.getJSONArray(b).getDouble(0), latB = ring.getJSONArray(b).getDouble(1);
                    // count the edges that a line east of the position crosses
                    if ((latA > lat) != (latB > lat) && lon < lonA + (lat - latA) * (lonB - lonA) / (latB - latA)) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    return (int) feature.getJSONObject("properties").getDouble("rate");
                }
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "error at rateAt", e);
        }
        return 0;
    }

    @Override
    String mapName() {
        if (activeMapId().equals("0")) {
            return "World Sample Map";
        }
        try {
            JSONArray maps = new JSONArray(readAll(openFileInput("downloadString")));
            for (int i = 0; i < maps.length(); i++) {
                if (maps.getJSONObject(i).getString("id").equals(activeMapId())) {
                    return maps.getJSONObject(i).getString("name");
                }
            }
        } catch (Exception e) {
            if (logging) Log.d("console", "could not read the maps file", e);
        }
        return "";
    }

    @Override
    String coverageFileName() {
        // MapsScreen deletes these on a full download
        return "rxCoverMap" + activeMapId();
    }

    static String readAll(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[inputStream.available()];
        inputStream.read(buffer);
        inputStream.close();
        return new String(buffer, "UTF-8");
    }
}
