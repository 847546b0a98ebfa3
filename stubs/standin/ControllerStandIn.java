// A plain stand-in for the spreader's controller (ECU), for tests and the README's start command.
// It answers the app's JSON posts from an in-memory state, with no timers. Each /settings request
// that finds the belt running counts one second of belt output (the app polls once a second), and
// each /work post spreading off overlap counts the ground covered since the last track point at the
// target rate; both add to the cal sample and take from the hopper countdown, and ground adds to the
// hectares.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class ControllerStandIn {

    /** Hopper capacity that quickFillHopperKg fills the countdown to. */
    static final int HOPPER_CAPACITY_KG = 4000;
    /** Door height that doorOpen moves to. */
    static final int DOOR_MAX_MM = 300;
    static final int DOOR_OPEN_BIT = 2;
    static final int DOOR_CLOSE_BIT = 4;
    static final double METRES_PER_DEGREE = 111320;
    // readings and work inputs, kept as they are when settings are restored
    static final String[] LIVE_KEYS = {"gpsLat", "gpsLon", "actualDoorHeightMm", "doorSensorMv",
            "uartRxFlags", "rollerSensorPpsX100", "masterPressed", "targetRateKg", "overlapping"};

    private final Map<Integer, String> commandNames = new HashMap<Integer, String>();
    private JSONObject state;
    private JSONObject factory; // settings kept by saveFactory, null until then
    private int doorZeroMv = 400;
    private final List<double[]> track = new ArrayList<double[]>();
    private int trackIndex;
    private HttpServer server;

    /**
     * Reads the command ids from the app's res/values/integers.xml, so each id is written once.
     */
    public ControllerStandIn(File integersXml) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(integersXml).getElementsByTagName("integer");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                commandNames.put(Integer.parseInt(e.getTextContent().trim()), e.getAttribute("name"));
            }
            state = startingState();
        } catch (Exception e) {
            throw new IllegalStateException("can't read " + integersXml, e);
        }
    }

    /** Binds 127.0.0.1 on a free port, starts serving and returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /**
     * Loads a GPS track, one "lat,lon" per line. The position goes to the first point now, and
     * each /work request moves it on one point, staying at the last.
     */
    public synchronized void loadTrack(File csv) throws IOException {
        List<double[]> points = new ArrayList<double[]>();
        for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split(",");
            points.add(new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())});
        }
        track.clear();
        track.addAll(points);
        trackIndex = 0;
        if (!track.isEmpty()) moveTo(state, track.get(0));
    }

    /** A copy of the whole state. */
    public synchronized JSONObject state() {
        try {
            return new JSONObject(state.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/settings") && !path.equals("/work")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String reply = answer(path, readBody(exchange.getRequestBody()));
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } finally {
            exchange.close();
        }
    }

    /** Applies one request and answers the state; a request that fails changes nothing. */
    synchronized String answer(String path, String body) {
        try {
            JSONObject next = new JSONObject(state.toString());
            JSONObject msg = new JSONObject(body);
            if (path.equals("/work")) {
                work(next, msg);
            } else {
                runBelt(next);
                String name = commandNames.get(msg.getInt("command"));
                if (name != null) apply(next, name, msg);
            }
            derive(next);
            state = next;
        } catch (JSONException | RuntimeException e) {
            // malformed: keep the state as it was
        }
        return state.toString();
    }

    private void work(JSONObject s, JSONObject msg) throws JSONException {
        s.put("masterPressed", msg.getBoolean("masterPressed"));
        s.put("targetRateKg", msg.getInt("targetRateKg"));
        s.put("overlapping", msg.getBoolean("overlapping"));
        if (!track.isEmpty()) {
            double[] from = track.get(trackIndex);
            trackIndex = Math.min(trackIndex + 1, track.size() - 1);
            moveTo(s, track.get(trackIndex));
            if (msg.getBoolean("masterPressed") && !msg.getBoolean("overlapping")) {
                spread(s, from, track.get(trackIndex));
            }
        }
    }

    /** One second of belt output: roller revolutions times the product's cal, kg per revolution. */
    private static void runBelt(JSONObject s) throws JSONException {
        int ppsX100 = s.getInt("rollerSensorPpsX100"), pulsesPerRev = s.getInt("rollerPulsesPerRev");
        if (ppsX100 > 0 && pulsesPerRev > 0) {
            double revs = ppsX100 / 100.0 / pulsesPerRev;
            dispense(s, revs * s.getJSONArray("storedCals").getInt(s.getInt("productPointer")) / 100);
        }
    }

    /** The strip between two track points, the product's width wide, spread at the target rate. */
    private static void spread(JSONObject s, double[] from, double[] to) throws JSONException {
        double northM = (to[0] - from[0]) * METRES_PER_DEGREE;
        double eastM = (to[1] - from[1]) * METRES_PER_DEGREE * Math.cos(Math.toRadians(from[0]));
        int pointer = s.getInt("productPointer");
        double hectares = Math.hypot(northM, eastM) * s.getJSONArray("storedWidths").getInt(pointer) / 100 / 10000;
        s.put("haCounterOneX1000000", s.getInt("haCounterOneX1000000") + (int) Math.round(hectares * 1E06));
        dispense(s, s.getInt("targetRateKg") * hectares);
    }

    private static void dispense(JSONObject s, double kg) throws JSONException {
        int kgX10000 = (int) Math.round(kg * 10000);
        s.put("calSampleKgX10000", s.getInt("calSampleKgX10000") + kgX10000);
        s.put("countdownKgX10000", s.getInt("countdownKgX10000") - kgX10000);
    }

    private void apply(JSONObject s, String name, JSONObject msg) throws JSONException {
        switch (name) {
            case "productPointer": s.put("productPointer", msg.getInt("data")); break;
            case "productName": setStored(s, "storedProducts", msg, text(msg.getJSONObject("data"), "value")); break;
            case "productSpreadWidth": setStored(s, "storedWidths", msg, msg.getJSONObject("data").getInt("value")); break;
            case "productDoorHeight": setStored(s, "storedDoorHeights", msg, msg.getJSONObject("data").getInt("value")); break;
            case "productCalFactor": setStored(s, "storedCals", msg, msg.getJSONObject("data").getInt("value")); break;
            case "zeroCalSample": s.put("calSampleKgX10000", 0); break;
            case "setCalSample": {
                JSONObject d = msg.getJSONObject("data");
                setStored(s, "storedCals", msg, d.getInt("productCalX100"));
                s.put("calSampleKgX10000", d.getInt("calSampleKgX10000"));
                break;
            }
            case "setHopperKg": s.put("countdownKgX10000", msg.getInt("data")); break;
            case "quickFillHopperKg": s.put("countdownKgX10000", HOPPER_CAPACITY_KG * 10000); break;
            case "enableLoadCells": s.put("loadcellsEnabled", true); break;
            case "disableLoadCells": s.put("loadcellsEnabled", false); break;
            case "loadcellChannel0": case "loadcellChannel1": case "loadcellChannel2": case "loadcellChannel3": {
                String key = "useLoadcell" + name.charAt(name.length() - 1);
                s.put(key, !s.getBoolean(key));
                break;
            }
            case "loadcellQuickZero": s.put("weightOffsetKg", msg.getInt("data")); break;
            case "loadcellCalZero": s.put("loadcellAdcZero", msg.getInt("data")); break;
            case "loadcellCalSpan": {
                JSONObject d = msg.getJSONObject("data");
                s.put("loadcellAdcSpan", d.getInt("loadcellAverage"));
                s.put("weightSpanKg", d.getInt("value"));
                break;
            }
            case "zeroHectares": s.put("haCounterOneX1000000", 0); break;
            case "calHectaresOne": {
                JSONObject d = msg.getJSONObject("data");
                s.put("hectareFactorX1000", d.getInt("hectareFactorX1000"));
                s.put("haCounterOneX1000000", d.getInt("haCounterX1000000"));
                break;
            }
            case "rollerDiaCal": s.put("rollerDiameterMm", msg.getInt("data")); break;
            case "doorWidthCal": s.put("doorWidthMm", msg.getInt("data")); break;
            case "beltPulseCal": s.put("rollerPulsesPerRev", msg.getInt("data")); break;
            case "wheelCal": s.put("distancePerPulseMm", msg.getInt("data")); break;
            case "valveJumpStart": s.put("valve1JumpStart", msg.getInt("data")); break;
            case "valveSpeed": s.put("valve1Speed", msg.getInt("data")); break;
            case "valveDamping": s.put("valve1Brake", msg.getInt("data")); break;
            case "valveZone": s.put("valve1TargetSize", msg.getInt("data")); break;
            case "actuatorInstalledToggle": s.put("actuatorInstalled", !s.getBoolean("actuatorInstalled")); break;
            case "gpsInstalledToggle": s.put("gpsInstalled", !s.getBoolean("gpsInstalled")); break;
            case "setNetworkName": s.put("networkName", text(msg, "data")); break;
            case "doorOpen": moveDoor(s, DOOR_MAX_MM, (s.getInt("uartRxFlags") | DOOR_OPEN_BIT) & ~DOOR_CLOSE_BIT); break;
            case "doorClose": moveDoor(s, 0, (s.getInt("uartRxFlags") | DOOR_CLOSE_BIT) & ~DOOR_OPEN_BIT); break;
            case "doorStop": s.put("uartRxFlags", s.getInt("uartRxFlags") & ~(DOOR_OPEN_BIT | DOOR_CLOSE_BIT)); break;
            case "doorSet": {
                int height = s.getJSONArray("storedDoorHeights").getInt(s.getInt("productPointer"));
                moveDoor(s, height, s.getInt("uartRxFlags"));
                break;
            }
            case "calibrateDoorSensor": doorZeroMv = s.getInt("doorSensorMv"); break;
            case "setManualValveCommand": s.put("rollerSensorPpsX100", msg.getInt("data") * 100); break;
            case "cancelHydTests": s.put("rollerSensorPpsX100", 0); break;
            case "saveFactory": factory = new JSONObject(s.toString()); break;
            case "resetFactory": restore(s, factory != null ? factory : startingState()); break;
            case "initNewEeprom": restore(s, startingState()); break;
            default: break; // refreshData, resetController
        }
    }

    /** Sets stored array [data.pointer] to the value, rejecting a pointer out of range. */
    private static void setStored(JSONObject s, String key, JSONObject msg, Object value) throws JSONException {
        JSONArray array = s.getJSONArray(key);
        int p = msg.getJSONObject("data").getInt("pointer");
        if (p < 0 || p >= array.length()) throw new JSONException("pointer " + p + " out of range");
        array.put(p, value);
    }

    /** A string field; null is rejected rather than stored as "null". */
    private static String text(JSONObject o, String key) throws JSONException {
        if (o.isNull(key)) throw new JSONException(key + " is null");
        return o.getString(key);
    }

    private void moveDoor(JSONObject s, int heightMm, int flags) throws JSONException {
        s.put("actualDoorHeightMm", heightMm);
        s.put("doorSensorMv", doorZeroMv + heightMm * 10);
        s.put("uartRxFlags", flags);
    }

    private static void moveTo(JSONObject s, double[] point) {
        try {
            s.put("gpsLat", point[0]);
            s.put("gpsLon", point[1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e); // NaN or infinite coordinates
        }
    }

    /** Copies the settings from saved into s, keeping the live readings. */
    private static void restore(JSONObject s, JSONObject saved) throws JSONException {
        JSONObject keep = new JSONObject(s, LIVE_KEYS);
        JSONObject copy = new JSONObject(saved.toString());
        JSONArray names = copy.names();
        for (int i = 0; i < names.length(); i++) {
            s.put(names.getString(i), copy.get(names.getString(i)));
        }
        for (String key : LIVE_KEYS) s.put(key, keep.get(key));
    }

    /** Recomputes resolvedLoadcellAdc and hopperKg from the readings and settings. */
    private static void derive(JSONObject s) throws JSONException {
        long sum = 0;
        int channels = 0;
        for (int i = 0; i < 4; i++) {
            if (s.getBoolean("useLoadcell" + i)) {
                sum += s.getInt("rawLoadcell" + i);
                channels++;
            }
        }
        if (channels > 0) s.put("resolvedLoadcellAdc", (int) (sum / channels));
        if (s.getBoolean("loadcellsEnabled")) {
            long zero = s.getInt("loadcellAdcZero");
            long range = s.getInt("loadcellAdcSpan") - zero;
            long kg = range == 0 ? 0 : (s.getInt("resolvedLoadcellAdc") - zero) * s.getInt("weightSpanKg") / range;
            s.put("hopperKg", (int) (kg + s.getInt("weightOffsetKg")));
        } else {
            s.put("hopperKg", s.getInt("countdownKgX10000") / 10000);
        }
    }

    private JSONObject startingState() throws JSONException {
        JSONObject s = new JSONObject();
        JSONArray products = new JSONArray(), widths = new JSONArray(), heights = new JSONArray(), cals = new JSONArray();
        for (int i = 1; i <= 20; i++) {
            products.put("Product " + i);
            widths.put(2400); // cm, 24 m
            heights.put(100); // mm
            cals.put(250); // cal factor x100
        }
        s.put("loadcellsEnabled", false).put("actuatorInstalled", true).put("gpsInstalled", true);
        s.put("productPointer", 0).put("storedProducts", products).put("storedWidths", widths);
        s.put("storedDoorHeights", heights).put("storedCals", cals).put("calSampleKgX10000", 0);
        s.put("hopperKg", 0).put("weightOffsetKg", 0).put("countdownKgX10000", 2000 * 10000);
        for (int i = 0; i < 4; i++) {
            s.put("useLoadcell" + i, true).put("rawLoadcell" + i, 1010 + i * 10);
        }
        s.put("resolvedLoadcellAdc", 0).put("loadcellAdcZero", 500).put("loadcellAdcSpan", 2500);
        s.put("weightSpanKg", 4000).put("haCounterOneX1000000", 12345678).put("hectareFactorX1000", 1000);
        s.put("rollerDiameterMm", 150).put("doorWidthMm", 600).put("rollerPulsesPerRev", 60);
        s.put("distancePerPulseMm", 100).put("wheelSensorPpsX100", 2500);
        s.put("valve1JumpStart", 20).put("valve1Speed", 50).put("valve1Brake", 30).put("valve1TargetSize", 5);
        s.put("uartRxFlags", 0).put("actualDoorHeightMm", 0).put("doorSensorMv", 400);
        s.put("gpsLat", -43.5).put("gpsLon", 172.6).put("gpsSpeedMmPerSec", 2778);
        s.put("gpsHwVersion", "GPS-HW 1.0").put("gpsSwVersion", "GPS-SW 2.1");
        s.put("batteryVoltageX10", 124).put("hardwareVer", "HW 1.2").put("softwareVer", "SW 3.4.5");
        s.put("networkName", "MACHINE WIFI 1").put("rollerSensorPpsX100", 0);
        s.put("masterPressed", false).put("targetRateKg", 0).put("overlapping", false);
        derive(s);
        return s;
    }

    static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) bytes.write(buf, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
