/*
 * Runs readFlightData on an AsyncTask worker thread and logs at debug level how many milliseconds
 * that call took; onPostExecute then runs on the UI thread once the background work ends and logs
 * a second timing.
 */
package com.jalnerio.frederic.roadsafetymate.business.logbook;

import android.os.AsyncTask;
import android.util.Log;

public class LoadLogBookDataTask extends AsyncTask<String, Integer, Void> {

    @Override
    protected Void doInBackground(String... params) {

        long timeStart = System.currentTimeMillis();    // Get time for debugging

        readFlightData();

        long timeEnd = System.currentTimeMillis();
        Log.d("prepareChart()", timeEnd - timeStart + " ms");

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(Void _void) {
        long timeStart = System.currentTimeMillis();    // Get time for debugging
        long timeEnd = System.currentTimeMillis();
        Log.d( "drawFlight()", timeEnd - timeStart + " ms");
    }

    public void readFlightData() {

    }
}
