// A plain stand-in for the maps server's login and download API (POST /api/login and
// POST /api/download), for tests and the README's start command. It is not a sign-in service:
// users and maps come from small JSON files (stubs/data/users.json and maps.json), passwords are
// compared as plain text, and tokens live in memory until the stand-in stops.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MapsServerStandIn {

    private final File usersFile, mapsFile;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();  // token -> email
    private JSONArray users, maps;
    private HttpServer server;

    public MapsServerStandIn(File usersFile, File mapsFile) {
        this.usersFile = usersFile;
        this.mapsFile = mapsFile;
    }

    /** Reads the data files, binds 127.0.0.1 on a free port and returns that port. */
    public int start() throws IOException {
        try {
            users = new JSONArray(new String(Files.readAllBytes(usersFile.toPath()), "UTF-8"));
            maps = new JSONArray(new String(Files.readAllBytes(mapsFile.toPath()), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException("Bad data file: " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/login", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { answer(ex, true); }
        });
        server.createContext("/api/download", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { answer(ex, false); }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void answer(HttpExchange ex, boolean login) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, error("Use POST"));
                return;
            }
            Map<String, String> form = readForm(ex.getRequestBody());
            send(ex, 200, login ? login(form) : download(form));
        } catch (Exception e) {
            send(ex, 500, "{\"error\":{\"message\":" + JSONObject.quote("Stand-in failed: " + e) + "}}");
        }
    }

    private String login(Map<String, String> form) throws JSONException {
        String email = form.get("email"), password = form.get("password");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!user.getString("email").equalsIgnoreCase(email == null ? "" : email.trim())) continue;
            if (!user.getString("password").equals(password)) return error("Wrong password");
            String token = UUID.randomUUID().toString();
            tokens.put(token, user.getString("email"));
            return new JSONObject().put("error", JSONObject.NULL).put("token", token).toString();
        }
        return error("No user with that email");
    }

    private String download(Map<String, String> form) throws JSONException {
        String token = form.get("token");
        String email = token == null ? null : tokens.get(token);
        if (email == null) return error("Invalid token");
        JSONArray files = new JSONArray();
        for (int i = 0; i < maps.length(); i++) {
            JSONObject map = maps.getJSONObject(i);
            if (!map.getString("owner").equalsIgnoreCase(email)) continue;
            Object data = map.get("data");  // the app wants the GeoJSON as a string
            files.put(new JSONObject().put("id", map.get("id").toString()).put("name", map.getString("name"))
                    .put("field", map.getString("field")).put("data", data.toString()));
        }
        return new JSONObject().put("error", JSONObject.NULL).put("files", files).toString();
    }

    private static String error(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("message", message)).toString();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : ControllerStandIn.readBody(in).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
