/*
 * Builds the JSON text of messages. Every builder but getJsonStringWork wraps its payload as
 * {"command": postID, "data": ...}, where data is a plain value, null, or an inner object of named
 * fields. Each method makes a fresh JSONObject, so calls share no state. On a JSONException the
 * stack trace is printed and whatever was put so far is returned.
 */
package tech.i4m.spreaderv2;

import org.json.JSONException;
import org.json.JSONObject;

public class  MyJsonHandler {

    /**
     * For example, getJsonString(7, "on") gives {"command":7,"data":"on"}. A null newValue leaves
     * out the data key, since put with a Java null removes it.
     */
    static String getJsonString(int postID, String newValue){
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("command", postID);
            jsonObject.put("data", newValue);

        }catch (JSONException e) {e.printStackTrace();}
        return jsonObject.toString();
    }

    static String getJsonString(int postID, int newValue){
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("command", postID);
            jsonObject.put("data", newValue);

        }catch (JSONException e) {e.printStackTrace();}
        return jsonObject.toString();
    }


    /**
     * JSONObject.NULL keeps the key, giving {"command":7,"data":null}, where a Java null would
     * drop it.
     */
    static String getJsonString(int postID){
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("command", postID);
            jsonObject.put("data", JSONObject.NULL);

        }catch (JSONException e) {e.printStackTrace();}
        return jsonObject.toString();
    }

    /**
     * Nests the product pointer and value; for example, (3, 2, "5") gives
     * {"command":3,"data":{"pointer":2,"value":"5"}}.
     */
    static String getJsonStringProduct(int postID, int productPointer, String newValue){
        JSONObject jsonObject = new JSONObject();
        JSONObject innerJsonObject = new JSONObject();
        try
        {
            innerJsonObject.put("pointer", productPointer);
            innerJsonObject.put("value", newValue);
            jsonObject.put("command", postID);
            jsonObject.put("data", innerJsonObject);

        }catch (JSONException e) {e.printStackTrace();}
        return jsonObject.toString();
    }

    static String getJsonStringProduct(int postID, int productPointer, int newValue){
        JSONObject jsonObject = new JSONObject();
        JSONObject innerJsonObject = new JSONObject();
        try
        {
            innerJsonObject.put("pointer", productPointer);
            innerJsonObject.put("value", newValue);
            jsonObject.put("command", postID);
            jsonObject.put("data", innerJsonObject);

        }catch (JSONException e) {e.printStackTrace();}
        return jsonObject.toString();
    }

    /**
     * The integer arguments go into the inner object as given, under keys matching the parameter
     * names; no scaling or range check is done here.
     */
    static String getJsonStringCalSample(int postID, int productPointer, int productCalX100, int calSampleKgX10000){
        JSONObject jsonObject = new JSONObject();
        JSONObject innerJsonObject = new JSONObject();
        try
        {
            innerJsonObject.put("pointer", productPointer);
            innerJsonObject.put("productCalX100", productCalX100);
            innerJsonObject.put("calSampleKgX10000", calSampleKgX10000);
            jsonObject.put("command", postID);
            jsonObject.put("data", innerJsonObject);

        }catch (JSONException e) {e.printStackTrace();}
        return jsonObject.toString();
    }

    static String getJsonStringCalHectares(int postID, int hectareFactorX1000, int haCounterX1000000){
        JSONObject jsonObject = new JSONObject();
        JSONObject innerJsonObject = new JSONObject();
        try
        {
            innerJsonObject.put("hectareFactorX1000", hectareFactorX1000);
            innerJsonObject.put("haCounterX1000000", haCounterX1000000);
            jsonObject.put("command", postID);
            jsonObject.put("data", innerJsonObject);

        }catch (JSONException e) {e.printStackTrace();}
        return jsonObject.toString();
    }

    /**
     * Produces a flat object with no command or data keys; for example, (true, 120, false) gives
     * {"masterPressed":true,"targetRateKg":120,"overlapping":false}.
     */
    static String getJsonStringWork(boolean masterPressed, int targetRateKg, boolean overlapping){
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("masterPressed", masterPressed);
            jsonObject.put("targetRateKg", targetRateKg);
            jsonObject.put("overlapping", overlapping);

        }catch (JSONException e) {e.printStackTrace();}
        return jsonObject.toString();
    }

    /**
     * Same shape as the product builders, but the inner object pairs loadcellAverage with value
     * instead of a pointer.
     */
    static String getJsonStringCalSpanKg(int postID, int loadcellAverage, int newValue){
        JSONObject jsonObject = new JSONObject();
        JSONObject innerJsonObject = new JSONObject();
        try
        {
            innerJsonObject.put("loadcellAverage", loadcellAverage);
            innerJsonObject.put("value", newValue);
            jsonObject.put("command", postID);
            jsonObject.put("data", innerJsonObject);

        }catch (JSONException e) {e.printStackTrace();}
        return jsonObject.toString();
    }
}
