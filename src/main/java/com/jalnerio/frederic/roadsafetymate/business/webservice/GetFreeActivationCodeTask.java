/*
 * Runs a free-code draw. It posts the device id to a remote service and builds a result message,
 * possibly holding an activation code, plus a second advice line. onPostExecute hands both to
 * StarterActivity.setGameResult. setDeviceId must run before execute. The server reply decides
 * eligibility: a non-null "device_id" means the device already has a code. Otherwise a code is
 * shown only if the reply has one, a local random digit is 7 or more, and over 24 hours have
 * passed since the last attempt stored in UserConfiguration.
 */
package com.jalnerio.frederic.roadsafetymate.business.webservice;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.jalnerio.frederic.roadsafetymate.activity.StarterActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.utils.SensorsHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * returns activation code if you won lottery or nothing
 */
public class GetFreeActivationCodeTask extends AsyncTask<String, String, String> {

    Activity activity = null;

    HttpBusinessResponse lastResponse = null;

    /**
     * Defaults are what the activity gets when no body was built or the status is not 200: "Perdu"
     * with an empty second line.
     */
    String messageOrActivationCode = "Perdu";
    String addMessage = "";

    /**
     * True only after getMessageOrActivationCode finishes, whatever the result.
     */
    boolean isOperationCompleted = false;

    JSONObject jsonObj = null;  // JSON data to transmit

    public GetFreeActivationCodeTask(Activity _activity){
        this.activity = _activity;
    }

    @Override
    protected String doInBackground(String... uri) {
        if (jsonObj != null){
            isOperationCompleted = false;
            getMessageOrActivationCode(jsonObj);
        }
        return "";
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            if (!activity.isFinishing()) {

                ((StarterActivity) this.activity).setGameResult(messageOrActivationCode, addMessage);
            }
        }catch (Exception ex1){}
    }


    public boolean isOperationCompleted (){
        return isOperationCompleted;
    }

    /**
     * Builds the body {"device_id": ...}; it is still sent if empty because put failed.
     */
    public void setDeviceId() {
        jsonObj = new JSONObject();
        try {
            jsonObj.put("device_id", SensorsHelper.getDeviceId(activity));
        } catch (Exception json_ex) {
        }
    }

    /**
     *
     * @param _json device data built by setDeviceId
     * @return result message, containing the activation code if you won
     *
     */
    public String getMessageOrActivationCode(JSONObject _json) {

        String urlRequest = "http://roadsafety-service.example/?service=get_winner_code";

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
                    // A null or absent device_id in the reply means this device has not yet
                    // received a code.
                    if (responseJSON.isNull("device_id")) {

                        // The cast truncates, giving 0 to 9; the test below keeps 7, 8 and 9,
                        // three values out of ten.
                        int randomNumber = (int) (Math.random() * 10);

                        // Milliseconds since the last recorded attempt; a win does not update that
                        // time.
                        long deltaTime = System.currentTimeMillis() - UserConfiguration.getUserConf().getLastGamblingTime();

                        // 1000 * 60 * 60 * 24 = 86,400,000 ms, fits in an int; example: an attempt
                        // 30 hours ago gives 108,000,000, which passes.
                        if  (!responseJSON.isNull("code") && (randomNumber >= 7) && (deltaTime > 1000 * 60 * 60 * 24)) {
                            messageOrActivationCode = "Gagné ! code = " + responseJSON.getString("code");
                            addMessage = "Vous pouvez saisir votre code.";
                        } else {
                            // A loss, including one caused by the 24-hour wait, restarts the wait
                            // from now.
                            UserConfiguration.getUserConf().setLastGamblingTime(System.currentTimeMillis());

                            messageOrActivationCode = "Perdu";
                            addMessage = "Tentez votre chance demain.";
                            // Same 24-hour threshold written as a literal; example: 5 hours gives
                            // 18,000,000, so the message says a try was already made.
                            if (deltaTime <= 86400000) {
                                addMessage = "Vous aviez déjà tenté votre chance il y a moins de 24h.";
                            }

                        }
                    } else {
                        messageOrActivationCode = "Perdu";
                        addMessage = "Désolé, vous avez déjà obtenu un code d'activation.";
                    }
                } catch (org.json.JSONException json_ex) {
                    // An unparsable reply counts as a loss but does not record the attempt time.
                    messageOrActivationCode = "Perdu";
                    addMessage = "Tentez votre chance demain.";
                }
            }
        } catch (Exception e){
            // The request failed: the user is told so, not that the draw was lost
            messageOrActivationCode = "Erreur de connexion";
            addMessage = "Le serveur n'a pas pu être joint, réessayez plus tard.";
        } finally {
            conn.disconnect();
        }
        // Set after the connection is released in finally.
        isOperationCompleted = true;
        return messageOrActivationCode;
    }
}
