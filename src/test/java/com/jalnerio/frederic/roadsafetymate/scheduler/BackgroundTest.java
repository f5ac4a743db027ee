/*
 * Robolectric tests of the background paths: boot, Play services activity recognition confirmed by
 * GPS speed, the AlarmReceiver chain starting RoadSafetyMateService, and Bluetooth connections
 * that launch the main activity. setUp gives each test a fresh app with location permission, an
 * unplugged battery, a reset UserConfiguration and no alarm. A recognition test arms recognition,
 * sends a result through recognize, then runs the recorded ActivityRecognizedService start with
 * handle, whose work feeds GPS fixes while the job runs. Assertions read the configuration,
 * started activities and services, alarms and the notification.
 */
package com.jalnerio.frederic.roadsafetymate.scheduler;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.widget.Spinner;
import android.widget.TextView;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.jalnerio.frederic.roadsafetymate.AppTestSupport;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.detection.DetectorStateV2;
import com.jalnerio.frederic.roadsafetymate.gps.ActivityRecognizerHelper;
import com.jalnerio.frederic.roadsafetymate.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Background jobs: boot, activity recognition and the detector, alarm and service, Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * A second detected activity type, given full confidence next to a weak vehicle result.
     */
    private static final int NOT_IN_VEHICLE = 3;
    private Application app;
    private UserConfiguration conf;

    @Before
    public void setUp() {
        app = AppTestSupport.installFresh();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Android keeps the battery state as a sticky broadcast; the detector reads the charger from it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        FileUtils.prepareDedicatedPath();
        UserConfiguration.getUserConf().cleanInstance();
        conf = UserConfiguration.getUserConf();
        conf.initializeUserConf(app);
        // Any alarm left from an earlier test is cancelled, so each test sees only the alarms it
        // causes.
        ActivityRecognizerHelper.killAlarm(app);
        idle();
    }

    @Test
    public void bootArmsRecognitionOnlyWhenLaunchAtBootIsOn() {
        conf.setLaunchAtBoot(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With launch at boot off, the boot broadcast registers no recognition callback and leaves
        // recognition disabled.
        assertNull(ActivityRecognition.ActivityRecognitionApi.getCallbackIntent());
        assertFalse(conf.isRecognitionEnabled());

        conf.setLaunchAtBoot(true);
        conf.setUnderSpeedProcessRecognition(true);
        // Leftovers of an unfinished speed check are preset so the boot path can be seen to clear
        // them: flag off, detector back to JOB_FINISHED.
        conf.setMoveDetectorState(DetectorStateV2.SPEED_DETECTION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull(ActivityRecognition.ActivityRecognitionApi.getCallbackIntent());
        assertTrue(conf.isRecognitionEnabled());
        assertFalse(conf.isUnderSpeedProcessRecognition());
        assertEquals(DetectorStateV2.JOB_FINISHED, conf.getMoveDetectorState());
        // While recognition waits, the notification shows the auto icon.
        assertEquals(R.drawable.app_notification_auto, notification().icon);
    }

    @Test
    public void inVehicleResultConfirmedByGpsStartsMainScreenInAutoMode() throws Exception {
        // startAlarm registers the recognition callback that recognize sends through; without it
        // getCallbackIntent would be null.
        ActivityRecognizerHelper.startAlarm(app);
        idle();
        // Confidence 85 with fixes at 20 m/s confirms driving: the main activity starts with
        // starting status 2, and recognition is unregistered.
        handle(recognize(new DetectedActivity(DetectedActivity.IN_VEHICLE, 85)), 20f);
        assertEquals(RoadSafetyMateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, conf.getStartingStatus());
        assertFalse(conf.isUnderSpeedProcessRecognition());
        assertNull(ActivityRecognition.ActivityRecognitionApi.getCallbackIntent());
    }

    @Test
    public void lowConfidenceOrOtherActivityDoesNothing() throws Exception {
        ActivityRecognizerHelper.startAlarm(app);
        idle();
        // A 79-confidence vehicle result beside the other activity at 100 is rejected: nothing
        // starts and no detection time is recorded.
        handle(recognize(new DetectedActivity(DetectedActivity.IN_VEHICLE, 79), new DetectedActivity(NOT_IN_VEHICLE, 100)), 20f);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, conf.getLastDetectionTime());
        assertFalse(conf.isUnderSpeedProcessRecognition());
    }

    @Test
    public void noSpeedFromGpsGoesBackToStandBy() throws Exception {
        ActivityRecognizerHelper.startAlarm(app);
        idle();
        // The vehicle result is accepted and stamped, but fixes at 0 m/s do not confirm it, so the
        // detector returns to JOB_FINISHED and recognition stays registered.
        handle(recognize(new DetectedActivity(DetectedActivity.IN_VEHICLE, 85)), 0f);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(conf.getLastDetectionTime() > 0);
        assertEquals(DetectorStateV2.JOB_FINISHED, conf.getMoveDetectorState());
        assertFalse(conf.isUnderSpeedProcessRecognition());
        assertNotNull(ActivityRecognition.ActivityRecognitionApi.getCallbackIntent());
        assertEquals(R.drawable.app_notification_auto, notification().icon);
    }

    @Test
    public void alarmStartsServiceAndNextAlarmAndSuperTimeoutRestsDetector() throws Exception {
        // A detection six minutes old in SPEED_DETECTION state; the service run below ends it even
        // though GPS reports 20 m/s.
        long lastDetection = System.currentTimeMillis() - 6 * 60 * 1000;
        conf.setMoveDetectorState(DetectorStateV2.SPEED_DETECTION);
        conf.setLastDetectionTime(lastDetection);
        long sent = System.currentTimeMillis();
        // This broadcast carries UNIQUE_ID, and the receiver starts the service with the
        // WakefulIntentService wake lock held.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra(AlarmReceiver.UNIQUE_ID, 1L));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RoadSafetyMateService.class.getName(), started.getComponent().getClassName());
        assertTrue(WakefulIntentService.wakeLock.isHeld());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.type);
        // The next alarm is RTC_WAKEUP, 60 s after a moment between sent and now, and targets
        // AlarmReceiver again so the chain continues.
        assertTrue(next.triggerAtTime >= sent + 60 * 1000 && next.triggerAtTime <= System.currentTimeMillis() + 60 * 1000);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());

        // The recorded intent is replayed into a built service. Its run finishes the detector,
        // refreshes the detection time, starts nothing and releases the wake lock.
        RoadSafetyMateService service = Robolectric.buildIntentService(RoadSafetyMateService.class, started).create().get();
        work(() -> service.onHandleIntent(started), 20f);
        assertEquals(DetectorStateV2.JOB_FINISHED, conf.getMoveDetectorState());
        assertTrue(conf.getLastDetectionTime() > lastDetection);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(WakefulIntentService.wakeLock.isHeld());
    }

    @Test
    public void bluetoothChosenInSettingsStartsAppWhenThatDeviceConnects() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Two bonded devices with distinct addresses; the chooser lists them after the none entry,
        // in an order the test does not fix.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(paired("00:11:22:33:44:01", "Casque"), paired("00:11:22:33:44:02", "Ma Voiture"))));
        ActivityController<RoadSafetyMateActivity> main = Robolectric.buildActivity(RoadSafetyMateActivity.class).setup();
        ((NavigationView) main.get().findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.id_settings, 0);
        AppTestSupport.runFor(500);
        Spinner chooser = (Spinner) main.get().findViewById(R.id.spinnerBluetooth);
        TextView detail = (TextView) main.get().findViewById(R.id.textViewBluetoothDetail);
        assertEquals(3, chooser.getCount());
        assertEquals("Aucun (Non actif)", chooser.getItemAtPosition(0));
        // car is the index of Ma Voiture, and the headset takes the other slot: car 1 gives 3 - 1
        // = 2, car 2 gives 1.
        int car = "Ma Voiture".equals(chooser.getItemAtPosition(1)) ? 1 : 2;
        assertEquals("Casque", chooser.getItemAtPosition(3 - car));
        // Selecting the car, then none, then the car again checks that sensitivity and the detail
        // text switch both ways, ending on the car.
        for (int pos : new int[]{car, 0, car}) {
            chooser.setSelection(pos);
            AppTestSupport.runFor(300);
            assertEquals(pos > 0, conf.isBluetoothSensitive());
            assertEquals(pos > 0 ? "Appareil : Ma Voiture" : "Sélectionner le bluetooth du véhicule", detail.getText().toString());
        }
        assertEquals("Ma Voiture", conf.getBluetoothDevices());
        // The activity is destroyed and earlier starts drained, so only launches made by the
        // receiver are seen below.
        main.pause().stop().destroy();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The headset launches nothing, while MA VOITURE launches the main activity with status 2,
        // so the stored name Ma Voiture matches regardless of case.
        connect("Casque");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, conf.getStartingStatus());
        connect("MA VOITURE");
        assertEquals(RoadSafetyMateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, conf.getStartingStatus());
    }

    @Test
    public void bluetoothNeedsTheSettingTheAppEnabledAndNotRunning() {
        // Each connect below lacks one condition: first sensitivity is off, then the app is
        // running, then the app is disabled. None of them launches.
        conf.setBluetoothDevices("Ma Voiture");
        connect("Ma Voiture");
        conf.setBluetoothSensitive(true);
        conf.setAppIsRunning(true);
        connect("Ma Voiture");
        conf.setAppIsRunning(false);
        conf.setEnabled(false);
        connect("Ma Voiture");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, conf.getStartingStatus());
    }

    @Test
    public void alarmChainGoesOnWhenTheLaunchFailsAndFollowsTheDelay() {
        // With a 30 s activation delay, a broadcast without UNIQUE_ID starts no service yet still
        // schedules the next alarm 30 s out.
        conf.setServiceActivationDelay(30);
        long sent = System.currentTimeMillis();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        long next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime;
        assertTrue(next >= sent + 30 * 1000 && next <= System.currentTimeMillis() + 30 * 1000);
    }

    @Test
    public void sensitivityLevelsSetTheConfidenceThresholdAndOnlyArmedRecognitionCounts() throws Exception {
        ActivityRecognizerHelper.startAlarm(app);
        idle();
        // A speed check still in progress: an accepted result only raises the speed-check flag.
        conf.setMoveDetectorState(DetectorStateV2.SPEED_DETECTION);
        conf.setLastDetectionTime(System.currentTimeMillis());
        // Each pair is {sensitivity level, minimum confidence}. One below the threshold is
        // rejected and the threshold itself accepted; for example level 3 rejects 59 and accepts
        // 60.
        for (int[] levelAndThreshold : new int[][]{{2, 70}, {3, 60}, {4, 75}}) {
            conf.setSensibilityLevel(levelAndThreshold[0]);
            assertFalse(accepts(levelAndThreshold[1] - 1));
            assertTrue(accepts(levelAndThreshold[1]));
        }
        // With recognition no longer marked as under way, even confidence 100 is ignored.
        conf.setUnderRecognition(false);
        assertFalse(accepts(100));
    }

    @Test
    public void gpsSwitchedOffLeavesTheNoGpsWarningShown() throws Exception {
        ActivityRecognizerHelper.startAlarm(app);
        idle();
        // GPS provider off and speed -1 so no fix is fed: the service starts nothing and leaves
        // the no-GPS icon in the notification.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        handle(recognize(new DetectedActivity(DetectedActivity.IN_VEHICLE, 85)), -1);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(R.drawable.app_notification_no_gps, notification().icon);
    }

    @Test
    public void recognitionClientIsDisconnectedOnceItsRequestIsMade() {
        ActivityRecognizerHelper helper = new ActivityRecognizerHelper(app);
        // start registers the callback, and the client is disconnected once the request is made;
        // stop removes the callback and also leaves the client disconnected.
        helper.start();
        idle();
        assertNotNull(ActivityRecognition.ActivityRecognitionApi.getCallbackIntent());
        assertFalse(helper.mApiClient.isConnected());
        helper.stop();
        idle();
        assertNull(ActivityRecognition.ActivityRecognitionApi.getCallbackIntent());
        assertFalse(helper.mApiClient.isConnected());
    }

    private boolean accepts(int confidence) throws Exception {
        // The flag is cleared first so the returned value reflects only this result; speed -1
        // feeds no GPS fix.
        conf.setUnderSpeedProcessRecognition(false);
        handle(recognize(new DetectedActivity(DetectedActivity.IN_VEHICLE, confidence)), -1);
        return conf.isUnderSpeedProcessRecognition();
    }

    /** Play services' part: a result sent to the PendingIntent the app registered; returns the service start Android recorded. */
    private Intent recognize(DetectedActivity... activities) throws Exception {
        Intent result = new Intent();
        // The result is packed into an intent as Play services would pack it. A callback must
        // already be registered, which every caller ensures by arming recognition beforehand.
        new ActivityRecognitionResult(Arrays.asList(activities), System.currentTimeMillis(), SystemClock.elapsedRealtime()).putInto(result);
        ActivityRecognition.ActivityRecognitionApi.getCallbackIntent().send(app, 0, result);
        idle();
        // Idling lets the receiving component run, so the service start it makes is recorded and
        // returned.
        return shadowOf(app).getNextStartedService();
    }

    private void handle(Intent started, float speedMs) throws Exception {
        // The service is built from the recorded intent, and its onHandleIntent is run directly
        // through work.
        ActivityRecognizedService service = Robolectric.buildIntentService(ActivityRecognizedService.class, started).create().get();
        work(() -> service.onHandleIntent(started), speedMs);
    }

    /**
     * Runs a service's work as IntentService does, on its own thread with a looper, while the main
     * looper turns; every half second (looper time) a GPS fix at speedMs
     * (m/s; none if negative) reaches Android's LocationManager.
     */
    private void work(Runnable job, float speedMs) throws Exception {
        Thread worker = new Thread(() -> {
            // Looper.prepare gives the worker thread a looper, as an IntentService thread has, so
            // code in the job that needs one can run there.
            Looper.prepare();
            job.run();
        });
        worker.start();
        // At most 300 rounds of 500 ms, 150 s of looper time, each feeding a fix when speedMs is
        // not negative, until the job ends.
        for (int i = 0; i < 300 && worker.isAlive(); i++) {
            if (speedMs >= 0) {
                AppTestSupport.gpsFix(45.76, 4.83, speedMs, 0);
            }
            AppTestSupport.runFor(500);
        }
        // A job still running after the 300 rounds fails the test; idling afterwards runs whatever
        // the job posted to the main looper.
        assertFalse(worker.isAlive());
        idle();
    }

    private static BluetoothDevice paired(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Naming the device through its shadow sets the name the chooser lists.
        shadowOf(device).setName(name);
        return device;
    }

    private void connect(String name) {
        // Every connection uses one fixed address and only the name changes, since the
        // configuration stores a device name.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    private android.app.Notification notification() {
        // Reads the notification posted under NotificationHelper.NOTIFICATION_ID; its icon tells
        // the detector's state.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NotificationHelper.NOTIFICATION_ID);
    }

    private static void idle() {
        // Runs the main looper's pending tasks so broadcasts, receivers and posted work finish
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
