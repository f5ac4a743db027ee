/*
 * Fetches the latest and the minimum required app version from a remote service, then tells
 * StarterActivity how the installed build compares. checkVersion runs on the background thread
 * through WebServiceHelper and returns -1 as the version on any failure. onPostExecute then runs
 * on the UI thread. It compares a fixed installed version against both numbers and calls
 * setUpToDate or setUnknownUpToDate, showing a French toast when an update exists. The activity
 * must be a StarterActivity, or the cast throws and is swallowed.
 */
package com.jalnerio.frederic.roadsafetymate.business.webservice;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jalnerio.frederic.roadsafetymate.activity.StarterActivity;

import org.json.JSONObject;

public class CheckVersionTask extends AsyncTask<String, String, String> {

    Activity activity = null;

    HttpBusinessResponse lastResponse = null;
    /**
     * Written by doInBackground and read by onPostExecute.
     */
    VersionInfo lastVersionAvailable = null;

    public CheckVersionTask(Activity _activity){
        this.activity = _activity;
    }

    @Override
    protected String doInBackground(String... uri) {
        lastVersionAvailable = checkVersion();
        return "";
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            if (!activity.isFinishing()) {
                // Example: server version 98 with minimum 97 gives 96 < 97, so the update is
                // mandatory, setUpToDate(false, true); version 98 with minimum 90 gives an
                // optional update.
                int installedVersion = 96;
                // -1 is the failure marker set by checkVersion.
                if (lastVersionAvailable.version != -1) {
                    if (installedVersion < lastVersionAvailable.version) {

                        if (installedVersion < lastVersionAvailable.versionMini) {
                            ((StarterActivity) this.activity).setUpToDate(false, true);
                            Toast.makeText(this.activity, "Une mise à jour est OBLIGATOIRE.", Toast.LENGTH_LONG).show();
                        } else {
                            ((StarterActivity) this.activity).setUpToDate(false, false);
                            Toast.makeText(this.activity, "Une nouvelle version est disponible.", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        ((StarterActivity) this.activity).setUpToDate(true, false);
                    }
                } else {  // Unknown
                    ((StarterActivity) this.activity).setUnknownUpToDate();
                }
            }
        }catch (Exception ex1){}
    }

    public class VersionInfo {
        public int version = 0;
        public int versionMini = 0;
    }

    /**
     * Check version on remote server
     *
     * @return available version and minimum required version, version is -1 if unknown
     */

    public VersionInfo checkVersion() {
        String urlRequest = "http://roadsafety-service.example/?service=version";
        VersionInfo versionInfo = new VersionInfo();
        // The marker stays if the helper returns null or reading "version" throws; if only
        // "version_mini" fails, the minimum stays 0.
        versionInfo.version = -1;
        versionInfo.versionMini = 0;
        try {
            WebServiceHelper wsh = new WebServiceHelper();
            JSONObject responseJSON = wsh.getResponse(urlRequest);
            if (responseJSON != null){
                versionInfo.version = responseJSON.getInt ("version");
                versionInfo.versionMini = responseJSON.getInt ("version_mini");
            }
        } catch (Exception e){
        }
        return versionInfo;
    }
}
