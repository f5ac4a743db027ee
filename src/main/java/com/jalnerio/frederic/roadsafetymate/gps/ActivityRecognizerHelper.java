/*
 * Starts and stops activity-recognition updates, which reach ActivityRecognizedService through a
 * PendingIntent, over a Play services client connection. start() and stop() each build a new
 * client and connect it. The stopRequested flag, set before connecting, tells onConnected which
 * branch to take: register updates every 5 seconds, with the start time as an extra, or remove
 * them and cancel the PendingIntent. The static startAlarm and killAlarm add the STANDBY event,
 * the notification and the UserConfiguration flags around these calls. isJobFinished ends a
 * detection run once TIMEOUT_DETECTION has passed since the last recorded detection.
 */
package com.jalnerio.frederic.roadsafetymate.gps;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.webservice.SendEventTask;
import com.jalnerio.frederic.roadsafetymate.detection.DetectorStateV2;
import com.jalnerio.frederic.roadsafetymate.scheduler.ActivityRecognizedService;
import com.jalnerio.frederic.roadsafetymate.scheduler.NotificationHelper;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

/**
 * ActivityRecognizerHelper
 * <p>
 * Active le service de reconnaissance d'activité afin de détecter le déplacement
 * de l'utilisateur.
 */
public class ActivityRecognizerHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    //Temps pour sortir du mode Reco si aucun mouvement. 5mn
    public static final int TIMEOUT_DETECTION = 5 * 60 * 1000;
    /**
     * Registration and removal both build their PendingIntent with this request code and the same
     * service intent, so the removal in onConnected matches the intent registered by an earlier
     * start(), even from another helper instance.
     */
    public static final int INTENT_REQUEST_CODE = 628318;
    public GoogleApiClient mApiClient = null;
    public Context context = null;
    /**
     * Read by onConnected to choose between registering and removing updates; the removal branch
     * resets it to false.
     */
    public boolean stopRequested = false;
    protected Activity activity;

    public ActivityRecognizerHelper(Activity _activity) {
        activity = _activity;
        context = activity.getApplicationContext();
    }

    /**
     * The activity field stays null with this constructor; the static helpers use it with a plain
     * context.
     */
    public ActivityRecognizerHelper(Context _context) {
        context = _context;
    }

    /**
     * Registration is asynchronous: it only happens once the connection reports onConnected. Each
     * call replaces mApiClient with a new client.
     */
    public void start() {
        mApiClient =
                new GoogleApiClient.Builder(context)
                        .addApi(ActivityRecognition.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
        // This must be set before connect(), because onConnected reads it to decide that this
        // connection registers updates.
        stopRequested = false;
        RoadSafetyMateLogger.logTofile("RECOGNITION", "Level 2, ActivityRecognizerHelper start() mApiClient= " + mApiClient + " this= " + this);
        mApiClient.connect();
    }

    /**
     * The new client has no failure listener, so a failed connection here is not logged. On
     * success, onConnected takes the removal branch. Any exception from building or reconnecting
     * only shows a toast.
     */
    public void stop() {
        try {
            mApiClient =
                    new GoogleApiClient.Builder(context)
                            .addApi(ActivityRecognition.API)
                            .addConnectionCallbacks(this)
                            .build();

            // This is set before reconnect(), so the callback sees the stop request.
            stopRequested = true;
            RoadSafetyMateLogger.logTofile("RECOGNITION", "Level 2, ActivityRecognizerHelper stop() mApiClient= " + mApiClient + " this= " + this);
            mApiClient.reconnect();
        } catch (Exception ex) {
            Toast.makeText(context, "Error stop() !", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        RoadSafetyMateLogger.logTofile("RECOGNITION", "onConnected mApiClient= " + mApiClient + " this= " + this);
        if (stopRequested == false) {
            Intent intent = new Intent(context, ActivityRecognizedService.class);
            //passage de l'heure de démarrage au service
            intent.putExtra(ActivityRecognizedService.PARAM_1, System.currentTimeMillis());

            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so the
            // service receives this start time even if an earlier one is still registered.
            PendingIntent pendingIntent = PendingIntent.getService(context, INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            RoadSafetyMateLogger.logTofile("RECOGNITION", "requestActivityUpdates(mApiClient, 5000, pendingIntent)");
            // Detection interval of 5 * 1000 = 5000 ms.
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mApiClient, 5 * 1000, pendingIntent);
            // The request stays with its PendingIntent; the client is no longer needed.
            mApiClient.disconnect();
        } else {
            // The flag is cleared here, so the next connection of this helper registers updates
            // again.
            stopRequested = false;

            //To request a service to shut down
            try {
                Intent intent = new Intent(context, ActivityRecognizedService.class);

                // Flags 0 return the registered PendingIntent itself, so the removal matches it.
                PendingIntent pendingIntent = PendingIntent.getService(context, INTENT_REQUEST_CODE, intent, 0);
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mApiClient, pendingIntent);
                RoadSafetyMateLogger.logTofile("RECOGNITION", "removeActivityUpdates(mApiClient, pendingIntent)");

                // On arrête Kill du service (on rend la main au système)
                pendingIntent.cancel();
                mApiClient.disconnect();
            } catch (Exception ex) {
                Toast.makeText(context, "An error occurs.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private PendingIntent getActivityDetectionPendingIntent() {
        PendingIntent result = null;
        if (context != null) {
            Intent intent = new Intent(context, ActivityRecognizedService.class);
            result = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return result;
    }

    @Override
    public void onConnectionSuspended(int i) {
        RoadSafetyMateLogger.logTofile("RECOGNITION", "onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        RoadSafetyMateLogger.logTofile("RECOGNITION", "onConnectionFailed");
    }


    /**
     * Sends the STANDBY event, ignoring any failure. It then shows the standby notification, marks
     * recognition as active, and starts a throwaway helper. The helper is not kept; a later
     * killAlarm reaches the same registration only through the shared request code.
     */
    public static void startAlarm(@NonNull Context _context) {
        //Envoyer STANDBY et lance le service de reconnaissance
        try {
            SendEventTask event = new SendEventTask(_context);


            event.setEventData("STANDBY", null, "");
            event.execute("");
        } catch (Exception ex) {
        }

        //On affiche la notification
        NotificationHelper notif = new NotificationHelper(_context);
        notif.setNotification(NotificationHelper.NOTIFICATION_MODE_STANDBY);

        ActivityRecognizerHelper helper = new ActivityRecognizerHelper(_context);
        UserConfiguration.getUserConf().setUnderRecognition(true);
        helper.start();
        RoadSafetyMateLogger.logTofile("RECOGNITION", "ActivityRecognizerHelper Detection service started");

    }

    /**
     * Reverses startAlarm. It removes the notification, clears both recognition flags, asks a new
     * helper to remove updates asynchronously, and right away marks the detector state as
     * JOB_FINISHED.
     */
    public static void killAlarm(@NonNull Context _context) {
        //On retire la notification
        NotificationHelper notif = new NotificationHelper(_context);
        notif.removeNotification();

        ActivityRecognizerHelper helper = new ActivityRecognizerHelper(_context);
        UserConfiguration.getUserConf().setUnderRecognition(false);
        UserConfiguration.getUserConf().setUnderSpeedProcessRecognition(false);
        helper.stop();
        // On positionne l'état du service à nominal
        UserConfiguration.getUserConf().setMoveDetectorState(DetectorStateV2.JOB_FINISHED);
        RoadSafetyMateLogger.logTofile("RECOGNITION", "ActivityRecognizerHelper Detection service killed");
    }

    /**
     * Détection si le traitement est fini et passage en mode nominal si besoin.
     */
    public static boolean isJobFinished(Context _context) {
        // Returns true when the state is already JOB_FINISHED or the timeout has passed, and false
        // while a run is still inside its window. Example: a last detection 6 minutes ago gives
        // 360000 > 300000, so the state is finished and the method returns true. At 4 minutes it
        // returns false.
        boolean result = true;
        long time = System.currentTimeMillis();
        long lastDetectionTime = time - UserConfiguration.getUserConf().getLastDetectionTime();
        //Etat en cours, on le conserve
        if (UserConfiguration.getUserConf().getMoveDetectorState() != DetectorStateV2.JOB_FINISHED) {
            // Fin du processus de détection
            if (lastDetectionTime > TIMEOUT_DETECTION) {
                // Resetting the last detection time restarts the 5-minute window for the next run.
                UserConfiguration.getUserConf().setLastDetectionTime(System.currentTimeMillis());
                RoadSafetyMateLogger.logTofile("SERVICE", "Super timeout de détection de vitesse, passage en mode nominal.");
                //On affiche la notification
                NotificationHelper notif = new NotificationHelper(_context);
                notif.setNotification(NotificationHelper.NOTIFICATION_MODE_STANDBY);
                UserConfiguration.getUserConf().setMoveDetectorState(DetectorStateV2.JOB_FINISHED);
            }
            //Traitement encore en cours
            else {
                result = false;
            }
        }

        return result;
    }
}
