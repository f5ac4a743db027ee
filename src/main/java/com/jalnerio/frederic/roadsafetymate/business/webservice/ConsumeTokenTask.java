/*
 * Sends an activation code and the device id to a remote service that consumes the code and
 * answers with a number of days. That number is then passed to StarterActivity.getDaysAndConsume
 * on the UI thread. setActivationCode must run before execute to build the body; without it, the
 * request is skipped and 0 is passed on. getDaysAndConsumeToken does a JSON POST and reads "days"
 * from an HTTP 200 reply. It returns 0 on every failure, so the activity cannot tell a failed
 * request from a code worth 0 days.
 */
package com.jalnerio.frederic.roadsafetymate.business.webservice;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnerio.frederic.roadsafetymate.activity.StarterActivity;
import com.jalnerio.frederic.roadsafetymate.utils.SensorsHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ConsumeTokenTask extends AsyncTask<String, String, String> {

    Activity activity = null;

    HttpBusinessResponse lastResponse = null;
    String activation_code = null;
    /**
     * Result handed to the activity; stays 0 when no request was made.
     */
    int availableDays = 0;

    JSONObject jsonObj = null;  // JSON data to transmit

    public ConsumeTokenTask(Activity _activity){
        this.activity = _activity;
    }

    @Override
    protected String doInBackground(String... uri) {
        if (jsonObj != null) {
            availableDays = getDaysAndConsumeToken(jsonObj);
        }
        return "";
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            // Skips the callback when the activity is closing; a non-StarterActivity makes the
            // cast throw, and the exception is swallowed.
            if (!activity.isFinishing()) {
                ((StarterActivity) this.activity).getDaysAndConsume(availableDays);
            }
        }catch (Exception ex1){}
    }

    /**
     * Stores the code and builds the body {"activation_code", "device_id"}; a failing put leaves a
     * partial body that is still sent.
     */
    public void setActivationCode(String _activation_code){
        activation_code = _activation_code;
        jsonObj = new JSONObject();
        try {
            jsonObj.put("activation_code", activation_code);
            jsonObj.put("device_id", SensorsHelper.getDeviceId (activity));
        }catch (Exception json_ex){
        }
    }

    /**
     * Check activation code and consume it on remote server
     *
     * @param _json (POST)(activation_code, device_id) code to consume and associated device_id
     * @return number of days read from the (JSON)(days) field, 0 if unavailable
     *
     */
    public int getDaysAndConsumeToken(JSONObject _json) {

        String urlRequest = "http://roadsafety-service.example/?service=consume";
        // Default returned when sending, the status check or parsing fails.
        int days = 0;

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
        // Runs even if sending failed; any exception here is caught, and a status other than 200
        // returns 0.
        try {
            //Checking server return code
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                //Retrieving values
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    Log.v("->", line);
                }
                try {
                    JSONObject responseJSON = new JSONObject(sb.toString());
                    // getInt throws when "days" is absent or not numeric, leaving 0.
                    days = responseJSON.getInt ("days");
                }catch (org.json.JSONException json_ex){
                }
            }
        } catch (Exception e){
        } finally {
            // Releases the connection on every path.
            conn.disconnect();
        }
        return days;
    }
}
