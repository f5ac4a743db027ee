/*
 * Fetches a URL with a plain HTTP GET and parses the whole body as one JSON object. Any answer
 * other than 200, and any failure, gives null, so callers only have one value to test.
 */
package com.jalnerio.frederic.roadsafetymate.business.webservice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WebServiceHelper {

    /**
     * HTTP GET on the remote server
     *
     * @return the body as JSON when the server answers 200, null otherwise or on any error
     */
    public JSONObject getResponse(String urlRequest) {
        JSONObject responseJSON = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlRequest);
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 10 s, so an unreachable or silent server ends in an exception and
            // a null result rather than a blocked call.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined with their line breaks dropped, which the JSON parser does
                    // not need.
                    sb.append(line);
                }
                responseJSON = new JSONObject(sb.toString());
            }
        } catch (Exception e) {
            responseJSON = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return responseJSON;
    }
}
