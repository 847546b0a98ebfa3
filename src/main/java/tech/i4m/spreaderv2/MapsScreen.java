package tech.i4m.spreaderv2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that lists downloaded maps, logs in and downloads the maps file, and stores which map is
 * active in shared prefs under "activeMapId".
 */
public class MapsScreen extends AppCompatActivity {

    private static boolean logging = false;
    /**
     * Static, so these flags are shared with threads and callbacks that outlive one instance;
     * onCreate resets them each time the screen opens.
     */
    private static boolean wifiKilled, pageOpen, showingMaps;
    private String savedUser, savedPass;
    private int connectingTimer;
    /**
     * -1 means no row is highlighted; 0 is the sample map and n+1 is entry n of the downloaded
     * array.
     */
    private int activeMapListPosition;
    Handler handler = new Handler();                                                                //create the runable part of any UI thread task
    /**
     * Changed from worker threads, so it is synchronized; the adapter shows a copy of it.
     */
    List<String> listItems = Collections.synchronizedList(new ArrayList<String>());
    ListView listView;
    /**
     * Holds its own copy of listItems, which refreshListView brings up to date on the main thread.
     */
    ArrayAdapter<String> adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_screen);

        // initialise vars
        pageOpen = true;
        savedUser = "";
        savedPass = "";
        showingMaps = false;
        connectingTimer = 0;
        wifiKilled = false;
        activeMapListPosition = -1;

        // functions to run before buttons are setup
        hideNavBar();

        // setup Home button
        Button homeBtn = findViewById(R.id.button);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pageOpen = false;
                finish();                                                                           //go back to previous screen
            }
        });

        // setup LoginScreen button
        Button loginScreenBtn = findViewById(R.id.button2);
        loginScreenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent startIntent = new Intent(getApplicationContext(), LoginScreen.class);
                startActivity(startIntent);
                pageOpen = false;
                finish();                                                                           //go back to previous screen
            }
        });

        // setup Download button
        Button downloadBtn = findViewById(R.id.button3);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkConnection();                                                                  //check for internet, and try download active maps
            }
        });

        // The list must exist before readMapsFile runs, because that task posts a refresh of this
        // adapter.
        initListView();                                                                             //populate listview
        new readMapsFile().execute();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Posted with a delay so the flags are set after the window has settled on resume; setting
        // them at once may be overridden.
        handler.postDelayed(new Runnable() {                                                       //delay hiding the navbar by 100 mS
            public void run() {
                hideNavBar();                                                //hide navbar
            }
        }, 100);
    }

    public void hideNavBar(){
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);                    //fully hide top bar & nav bar
        }catch (Exception e){if(logging){Log.d("console","error at hideNavBar" , e);}}
    }

    /**
     * Runs on a new thread each call. With no internet it turns WIFI off and retries every 2 s, so
     * a SIM connection can be tried, until connectingTimer reaches 5, which is about 10 s over 6
     * attempts.
     */
    public void checkConnection(){
        new Thread( new Runnable() { public void run() { try{

            //show downloading in listview
            listItems.clear();
            listItems.add("Connecting...");
            // listItems is changed on this thread, but the adapter only takes a copy of it on the
            // main thread through refreshListView.
            new refreshListView().execute();

            if(hasInternet()){
                getUserPass();                                                                      //enable oauth process
            }

            else{
                WifiManager mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);            //kill WIFI
                if (mWifiManager.isWifiEnabled()) {
                    mWifiManager.setWifiEnabled(false);
                    wifiKilled = true;
                }
                // connectingTimer is only reset to 0 when WIFI was turned off here, so after a
                // failed run with WIFI already off it stays at 5 and later presses go straight to
                // this message.
                if(connectingTimer == 5){
                    listItems.clear();
                    listItems.add("Couldn't connect to internet");
                    listItems.add(" • Turn WIFI off if you have a sim card installed");
                    listItems.add(" • Or connect to a different WIFI network");
                    new refreshListView().execute();

                    if(wifiKilled){
                        mWifiManager.setWifiEnabled(true);                                          //restore WIFI
                        wifiKilled = false;
                        connectingTimer = 0;
                    }
                }else{
                    // Retries stop once the screen is closed, so nothing keeps running behind a
                    // finished activity.
                    if(pageOpen){
                        connectingTimer ++;
                        TimeUnit.SECONDS.sleep(2);
                        // Each retry starts another thread rather than looping, so every attempt
                        // clears and rewrites the list again.
                        checkConnection();
                    }
                }
            }
        }catch (Exception e){if(logging){Log.d("console","error at checkConnection" , e);}} }}).start(); }

    /**
     * Treats a TCP connect to the internet check address (by default a public DNS server on port
     * 53) within 1.5 s as proof of internet; any exception, including a timeout, gives false.
     */
    public boolean hasInternet(){
        int timeoutMs = 1500;
        try {
            Socket sock = new Socket();
            SharedPreferences sharedPref = getSharedPreferences("prefs", MODE_PRIVATE);
            SocketAddress socketAddress = new InetSocketAddress(sharedPref.getString("internetCheckHost", "8.8.8.8"), sharedPref.getInt("internetCheckPort", 53));
            sock.connect(socketAddress, timeoutMs);
            sock.close();
            return true;
        } catch (Exception e) { return false; } }

    void initListView(){
        try{
            listItems.add("Looking for Maps...");
            listView = findViewById(R.id.MapsListView);
            adapter = new ArrayAdapter<String>(this, R.layout.listview_row_style, new ArrayList<String>(listItems)){
                @Override public View getView(int position, View convertView, ViewGroup parent) {
                    View renderer = super.getView(position, convertView, parent);
                    // Highlighting is only shown while the list holds maps, because help and
                    // status lines reuse the same positions.
                    if(position == activeMapListPosition && showingMaps){

                        renderer.setBackgroundResource(R.color.colorAccent);}                       //highlight active map
                    else{
                        renderer.setBackgroundResource(R.color.colorTransparent);}                  //else no highlight
                    return renderer;
                } };
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // Clicks on status or help rows are ignored.
                    if(showingMaps){                                                                //else listitems are help items

                        if(position == 0){                                                          //0 is the built-in sample map
                            SharedPreferences sharedPref = getSharedPreferences("prefs", MODE_PRIVATE);    //shared prefs for user and pass
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString("activeMapId", "0");
                            editor.apply(); }

                        else{ new setActiveMap().execute(position-1); }                             //-1 skips the sample map entry
                        activeMapListPosition = position;
                        new refreshListView().execute(); } }
            });
        }catch (Exception e){if(logging){Log.d("console","could not initListView" , e);}}
    }

    public void getUserPass(){
        try{
            SharedPreferences sharedPref = getSharedPreferences("prefs", MODE_PRIVATE);            //shared prefs for user and pass
            savedUser = sharedPref.getString("user", "");                                          //email address
            savedPass = sharedPref.getString("pass","");                                           //password
            showingMaps = false;

            // Both values must be non-empty before a login is tried; the defaults are empty
            // strings when nothing is saved.
            if(!savedUser.equals("") && !savedPass.equals("")){

                listItems.clear();
                listItems.add("Downloading...");
                new refreshListView().execute();

                getToken(); }                                                                       //enable oauth process
            else{
                //user not setup yet
                listItems.clear();
                listItems.add("Please enter User details");
                new refreshListView().execute();
                restoreWifi();
            }

        }catch (Exception e){if(logging){Log.d("console","error at getUserPass" , e);}}
    }

    void getToken(){
        try {
            OkHttpClient client = new OkHttpClient();
            String postUrl = getSharedPreferences("prefs", MODE_PRIVATE).getString("mapsHost", "https://maps-host.example") + "/api/login";
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("email", savedUser)
                    .add("password", savedPass);
            RequestBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .header("Authorization", "Basic")
                    .url(postUrl)
                    .post(body)
                    .build();

            // enqueue runs the callbacks on an OkHttp worker thread, so list changes are shown
            // through refreshListView.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    call.cancel();                                                                  //failed to get any reply
                    listItems.clear();
                    listItems.add("No reply, please check your internet connection");
                    new refreshListView().execute();
                    restoreWifi();
                }

                @Override public void onResponse(Call call, Response response) throws IOException {
                    if(response.body() != null){
                        final String responseStr = response.body().string();
                        parseToken(responseStr);

                    }else{
                        listItems.clear();
                        listItems.add("Connected to server, but the oauth token reply is empty");
                        new refreshListView().execute();
                        restoreWifi();
                    }
                }
            });
        }catch (Exception e){if(logging){Log.d("console","could not getToken" , e);}}
    }

    void parseToken(String responseStr){
        try{
            JSONObject obj = new JSONObject(responseStr);
            // Success is a reply that has "error" present and set to null; a missing "error" key
            // goes to the else branch, where getJSONObject throws and the catch reports a parse
            // failure.
            if(obj.has("error")&& obj.isNull("error")){

                String token = obj.getString("token");
                // The next request is only made once a token has been read.
                getPayload(token);                                                                  //On success

            }else{

                String msg = obj.getJSONObject("error").getString("message");                       //On reply
                listItems.clear();
                listItems.add(msg);                                                                 //reply data from oauth server is a sentence, add it to the adapter
                new refreshListView().execute();
                restoreWifi();
            }

        } catch (JSONException e) {e.printStackTrace();
            listItems.clear();
            listItems.add("Could not parse token");
            new refreshListView().execute();
            restoreWifi(); } }

    void getPayload(String token){
        try {

            OkHttpClient client = new OkHttpClient();
            String postUrl = getSharedPreferences("prefs", MODE_PRIVATE).getString("mapsHost", "https://maps-host.example") + "/api/download";
            FormBody.Builder formBuilder = new FormBody.Builder()
                    .add("token", token);
            RequestBody body = formBuilder.build();
            Request request = new Request.Builder()
                    .url(postUrl)
                    .post(body)
                    .build();

            // A failed download shows no message; WIFI turned off by checkConnection is turned
            // back on.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    call.cancel();
                    restoreWifi(); }

                @Override public void onResponse(Call call, Response response) throws IOException {
                    if(response.body() != null){
                        final String payload = response.body().string();
                        parsePayload(payload); }
                    // WIFI is restored after any reply, whether or not the payload parsed.
                    restoreWifi();
                }
            });
        }catch (Exception e){if(logging){Log.d("console","could not getPayload" , e);}}
    }

    /**
     * Turns WIFI back on if checkConnection turned it off to try a SIM connection; called wherever
     * the login or download ends.
     */
    void restoreWifi(){
        if(wifiKilled){
            WifiManager mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);         //network finished, enable WIFI
            mWifiManager.setWifiEnabled(true);
            wifiKilled = false;
        }
    }

    private void parsePayload(String payload){
        try{
            JSONObject obj = new JSONObject(payload);
            if(obj.has("error")&& obj.isNull("error")){

                // Only the "files" array is stored, so readMapsFile and setActiveMap must both
                // read a bare JSON array.
                JSONArray arr = obj.getJSONArray("files");                                          //On success
                String mapsStr = arr.toString();

                SharedPreferences sharedPref = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // A new download resets the active map to the sample map, since old ids may no
                // longer be in the list.
                editor.putString("activeMapId","0");
                editor.apply();
                saveMapsFile(mapsStr);                                                //on success

                //clean all cover maps on a full Download
                final String[] files = getApplicationContext().fileList();                          //list files
                // Removes every private file whose name starts with "rxCoverMap"; rxActiveMap is
                // kept.
                for(int i = 0; i < files.length; i++){                                              //search through all files
                    if(files[i].startsWith("rxCoverMap")){                                          //filter for cover map files only
                        getApplicationContext().deleteFile(files[i]);                               //delete any mapData that matched the filter
                    }
                }

            }else{
                String msg = obj.getJSONObject("error").getString("message");                       //On error
                listItems.clear();
                listItems.add(msg);                                                                 //reply data from oauth server is a sentence, add it to the adapter
                new refreshListView().execute();
            }
        }catch (JSONException e) {
            e.printStackTrace();
            listItems.clear();
            listItems.add("Could not parse payload");
            new refreshListView().execute();
        }
    }

    /**
     * Overwrites the stored maps file and then reloads the list from it, also when the write
     * fails, so the screen always shows what was saved.
     */
    void saveMapsFile(String payload){
        try{
            String filename = "downloadString";
            FileOutputStream outputStream = openFileOutput(filename, MODE_PRIVATE);
            outputStream.write(payload.getBytes());
            outputStream.close(); }
        catch (Exception e){if(logging){Log.d("console","could not saveMapsFile" , e);}}
        new readMapsFile().execute();                                                               //refresh the maps listview with our new download
    }

    private class readMapsFile extends AsyncTask<Void, Void, Void>{
        @Override protected Void doInBackground(Void... params){
            try{
                FileInputStream fis = openFileInput("downloadString");                              //stream is like a pipe to read data
                // available() is used as the file size; the whole file is read in one call into a
                // buffer of that length.
                int stringLength = fis.available();                                                 //get the size of the file
                byte[] buffer = new byte[stringLength];                                             //create an array with a slot for each byte(char)
                fis.read(buffer);                                                                   //reads file data into char array
                fis.close();
                String mapsString = new String(buffer, "UTF-8");


                //highlight active post in listview before it gets repopulated
                SharedPreferences sharedPref = getSharedPreferences("prefs", MODE_PRIVATE);            //shared prefs
                String activeMapId      = sharedPref.getString("activeMapId", "");
                // Entries are matched by id string below; if none matches and the id is not "0",
                // the previous position is kept.
                if(activeMapId.equals("0")) activeMapListPosition = 0;


                JSONArray jsonArray = new JSONArray(mapsString);
                listItems.clear();
                listItems.add("World Sample Map");
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // The row text is name and field joined by five spaces; a missing key throws
                    // and the whole list falls back to the error rows.
                    String mapInfo = jsonObject.getString("name")+"     "+jsonObject.getString("field");
                    String mapId = jsonObject.getString("id");
                    if(mapId.equals(activeMapId)) activeMapListPosition = i+1;                      //highlight the active map in the maps listview
                    listItems.add(mapInfo);
                }
            }catch (Exception e){if(logging){Log.d("console","could not readMapsFile" , e);}
                // On a missing or unreadable file the sample map is still listed at position 0, so
                // it can be picked.
                listItems.clear();
                listItems.add("World Sample Map");
                listItems.add("No user maps found, please login then download");}
            return null;
        }
        @Override protected void onPostExecute(Void params){
            // Set in onPostExecute so it runs on the main thread after the list has been filled.
            showingMaps = true;
            new refreshListView().execute();
        }
    }

    /**
     * Does no work in the background; it exists only to copy listItems into the adapter on the
     * main thread from any thread.
     */
    private class refreshListView extends AsyncTask<Void, Void, Void>{
        @Override protected Void doInBackground(Void... params){
            return null;
        }
        @Override protected void onPostExecute(Void params){
            // The adapter's rows change only here, so the list view never finds them changed
            // without being told.
            synchronized (listItems){                                                               //run on main thread
                adapter.clear();
                adapter.addAll(listItems);
            }
        }
    }

    private class setActiveMap extends AsyncTask<Integer, Void, Void>{
        /**
         * params[0] is an index into the stored array, already shifted by one for the sample map
         * row.
         */
        @Override protected Void doInBackground(Integer... params){
            try{
                FileInputStream fis = openFileInput("downloadString");                              //stream is like a pipe to read data
                int stringLength = fis.available();                                                 //get the size of the file
                byte[] buffer = new byte[stringLength];                                             //create an array with a slot for each byte(char)
                fis.read(buffer);                                                                   //reads file data into char array
                fis.close();
                String mapsString = new String(buffer, "UTF-8");

                JSONArray jsonArray = new JSONArray(mapsString);

                int position = params[0];
                JSONObject jsonObject = jsonArray.getJSONObject(position);                     //choose the right array record
                String activeMapId = jsonObject.getString("id");                                    //find out what postID it is
                SharedPreferences sharedPref = getSharedPreferences("prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("activeMapId", activeMapId);
                editor.apply();

                // The map data of the chosen entry is written to rxActiveMap, replacing any
                // previous active map.
                String mapGeojson = jsonObject.getString("data");                                   //find out what it's data is
                String filename = "rxActiveMap";
                FileOutputStream outputStream = openFileOutput(filename, MODE_PRIVATE);
                outputStream.write(mapGeojson.getBytes());
                outputStream.close();
            }catch (Exception e){if(logging){Log.d("console","could not setActiveMap" , e);}}
            return null;
        }
    }
}
