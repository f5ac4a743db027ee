/*
 * Asks a remote service for this device's activation deadline and stores the reply's "token" field
 * as a long. setDeviceId must run before execute to build the JSON body; without it,
 * doInBackground sends nothing and the completion flag is left untouched. getToken runs on the
 * background thread and resets the deadline to 0. It then posts the body and parses the reply only
 * on HTTP 200. Any failure leaves the deadline at 0. A caller reads the outcome through
 * isOperationCompleted and getDeadlineTimeInMs, since onPostExecute adds nothing to the base
 * class.
 */
package com.jalnerio.frederic.roadsafetymate.business.webservice;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnerio.frederic.roadsafetymate.utils.SensorsHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class CheckActivationDeadlineTask  extends AsyncTask<String, String, String> {

    Activity activity = null;

    HttpBusinessResponse lastResponse = null;

    /**
     * Server deadline, 0 until a reply with a readable numeric token arrives.
     */
    long deadlineTimeInMs = 0;

    /**
     * Becomes true once getToken returns, on success or failure alike, so true does not mean a
     * deadline was obtained.
     */
    boolean isOperationCompleted = false;

    JSONObject jsonObj = null;  // JSON data to transmit

    public CheckActivationDeadlineTask(Activity _activity){
        this.activity = _activity;
    }

    @Override
    protected String doInBackground(String... uri) {
        if (jsonObj != null){
            isOperationCompleted = false;
            getToken(jsonObj);
        }
        return "";
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }


    public boolean isOperationCompleted (){
        return isOperationCompleted;
    }

    /**
     * Builds the body {"device_id": ...}; if put throws, the object stays empty but non-null and
     * is still posted.
     */
    public void setDeviceId() {
        jsonObj = new JSONObject();
        try {
            jsonObj.put("device_id", SensorsHelper.getDeviceId(activity));
        } catch (Exception json_ex) {
        }
    }

    public long getDeadlineTimeInMs(){
        return deadlineTimeInMs;
    }

    /**
     * Check activation token deadline on remote server
     *
     * @param _json (POST)(device_id) associated device_id
     * @return deadline read from the (JSON)(token) field, 0 if unavailable
     *
     */
    public long getToken(JSONObject _json) {

        String urlRequest = "http://roadsafety-service.example/?service=check_activation";
        // Reset so a failed call never returns the previous deadline.
        deadlineTimeInMs = 0;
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
        // Runs even when sending failed; an exception here is caught, and any status other than
        // 200 skips parsing and leaves 0.
        try {
            //Checking server return code
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                //Retrieving values
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without separators, which JSON tolerates because newlines are
                // only whitespace.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    Log.v("->", line);
                }
                try {
                    JSONObject responseJSON = new JSONObject(sb.toString());
                    // getLong throws when "token" is absent or not numeric; that is caught and the
                    // deadline stays 0.
                    deadlineTimeInMs = responseJSON.getLong ("token");
                }catch (org.json.JSONException json_ex){
                }
            }
        } catch (Exception e){
        } finally {
            conn.disconnect();
        }
        // Set only after the connection is released in finally.
        isOperationCompleted = true;
        return deadlineTimeInMs;
    }
}
