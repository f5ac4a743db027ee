// Stand-in for Google Play services' ActivityRecognitionApi (a host program this machine lacks): keeps where results go.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {
    private PendingIntent callbackIntent;

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        this.callbackIntent = callbackIntent;
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (callbackIntent.equals(this.callbackIntent)) this.callbackIntent = null;
    }

    /**
     * Host side: the PendingIntent results go to (null when none is requested), to send with an
     * Intent that ActivityRecognitionResult.putInto filled.
     */
    public PendingIntent getCallbackIntent() {
        return callbackIntent;
    }
}
