/*
 * Tests auto mode ending a drive. Opened as if by the detector with no activity-recognition
 * callback set, the main screen gets a stationary GPS fix each simulated minute. Within eight
 * minutes the activity must finish, the log book must be stopped with its last two lines a START
 * and an END in Lyon, and recognition must be registered again and enabled. The Geocoder shadow
 * makes every fix resolve to Lyon.
 */
package com.jalnerio.frederic.roadsafetymate.detection;

import android.Manifest;
import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;
import com.jalnerio.frederic.roadsafetymate.AppTestSupport;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBook;
import com.jalnerio.frederic.roadsafetymate.utils.FileUtils;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * End of a drive, watched by the main screen's monitoring. The detection package runs on the
 * looper's clock here (instrumented), so its minutes pass at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalnerio.frederic.roadsafetymate.detection", shadows = EndOfDriveTest.PlaceNames.class)
public class EndOfDriveTest {

    /** The host's geocoding service: every place is in Lyon. */
    @Implements(Geocoder.class)
    public static class PlaceNames {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // One address with locality Lyon and a first address line.
            Address address = new Address(Locale.FRANCE);
            address.setLocality("Lyon");
            address.setAddressLine(0, "Place Bellecour");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void driveStoppedForThreeMinutesEndsTripAndGoesBackToStandBy() throws Exception {
        Application app = AppTestSupport.installFresh();
        // Fine location is granted so the activity receives the simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FileUtils.prepareDedicatedPath();
        LogBook.getLogBook().cleanInstance();
        UserConfiguration.getUserConf().cleanInstance();
        UserConfiguration conf = UserConfiguration.getUserConf();
        conf.initializeUserConf(app);
        conf.setStartingStatus(2); // opened by the detector: auto mode
        RoadSafetyMateActivity activity = Robolectric.buildActivity(RoadSafetyMateActivity.class).setup().get();
        // No recognition callback is registered while the drive is being monitored.
        assertNull(ActivityRecognition.ActivityRecognitionApi.getCallbackIntent());
        // Up to eight simulated minutes, stopping as soon as the activity is finishing.
        for (int minute = 0; minute < 8 && !activity.isFinishing(); minute++) {
            // Speed 0 at the same point each minute, so the car looks stopped.
            AppTestSupport.gpsFix(45.76, 4.83, 0, 0);
            // A real 600 ms pause before the looper clock jumps, since that jump moves only the
            // looper's clock.
            Thread.sleep(600);
            // One looper minute passes at once, firing the detection package's timers on the
            // instrumented clock.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        }
        assertTrue(activity.isFinishing());
        assertFalse(LogBook.getLogBook().started);
        List<String> lines = Files.readAllLines(Paths.get(RoadSafetyMateLogger.getLogBookFilename(false)));
        // The trip's START and END are the last two lines, both named Lyon by the Geocoder shadow.
        assertTrue(lines.get(lines.size() - 2).contains(",START,Lyon,"));
        assertTrue(lines.get(lines.size() - 1).contains(",END,Lyon,"));
        // Ending the trip registers a recognition callback again.
        assertNotNull(ActivityRecognition.ActivityRecognitionApi.getCallbackIntent());
        assertTrue(conf.isRecognitionEnabled());
    }
}
