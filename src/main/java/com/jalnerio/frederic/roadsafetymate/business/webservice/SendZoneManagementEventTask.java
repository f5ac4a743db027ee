package com.jalnerio.frederic.roadsafetymate.business.webservice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.utils.SensorsHelper;
import com.jalnerio.frederic.roadsafetymate.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Reports a zone-management event to a remote service as a JSON POST, with its type, position,
 * heading and comment, the device id and the current time. setEventData must run before execute to
 * build the body, and doInBackground skips the request when there is none. The reply is read and
 * logged only; no result is returned or passed to the UI thread. Without a location, the position
 * is sent as 0, 0, the heading as -1, and the comment as "missing location".
 */
public class SendZoneManagementEventTask extends AsyncTask<String, String, String> {

    Context context = null;

    HttpBusinessResponse lastResponse = null;
    int lastVersionAvailable = -1;

    String uniqueId = "";
    /**
     * Taken when setEventData is called, not when the request is sent.
     */
    long timestamp;
    double latitude = 0;
    double longitude = 0;
    String type = "";
    String comment = "";
    /**
     * -1 is what goes out when no location was given.
     */
    int heading = -1;

    JSONObject jsonObj = null;  // JSON data to transmit

    public SendZoneManagementEventTask(Context _context){
        this.context = _context;
    }

    @Override
    protected String doInBackground(String... uri) {
        if (jsonObj != null) {
            sendJsonData(jsonObj);
        }
        return "";
    }

    public void setEventData(String _type, LatLng _latLng, int _heading, String _comment){

        uniqueId = SensorsHelper.getDeviceId(context);
        // The event time is fixed here, before execute is called.
        timestamp = System.currentTimeMillis();
        type = _type;
        // The heading is kept only together with a location; without one, the caller's heading and
        // comment are both replaced.
        if (_latLng != null) {
            this.latitude = _latLng.latitude;
            this.longitude = _latLng.longitude;
            this.comment = _comment;
            this.heading = _heading;
        } else {
            this.latitude = 0;
            this.longitude = 0;
            this.heading = -1;
            this.comment = "missing location";
        }

        jsonObj = new JSONObject();
        try {
            jsonObj.put("device_id", uniqueId);
            // Upper-casing with Locale.ENGLISH keeps the date text the same on every device
            // language.
            jsonObj.put("date_time", TimeUtils.getClassicalFormatFromTimestamp (timestamp).toUpperCase (Locale.ENGLISH));
            jsonObj.put("timestamp", timestamp);
            jsonObj.put("type", type);
            jsonObj.put("latitude", latitude);
            jsonObj.put("longitude", longitude);
            // Sent in both cases, so the server always receives a heading field, -1 when the
            // location was missing.
            jsonObj.put("heading", heading);
            jsonObj.put("comment", comment);
        }catch (Exception json_ex){
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    /**
     * Post the zone management event data to the remote server
     * @param _json event data
     *
     */
    public void sendJsonData(JSONObject _json) {

        String urlRequest = "http://roadsafety-service.example/?service=zones_management_event";

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlRequest);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // Sending json data
            OutputStreamWriter out = new OutputStreamWriter(
                    conn.getOutputStream());
            out.write(_json.toString());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            //Checking server return code
            int response = conn.getResponseCode();
            // The reply body is read only to log it; a status other than 200 is ignored without
            // notice.
            if (response == HttpURLConnection.HTTP_OK) {
                //Retrieving values
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    Log.v("->", line);
                }
            }
        } catch (Exception e){
        } finally {
            // Releases the connection on every path.
            conn.disconnect();
        }
    }
}
