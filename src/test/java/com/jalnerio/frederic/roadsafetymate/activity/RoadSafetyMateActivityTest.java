/*
 * Robolectric tests of the main screen's three ways out: the bug-report menu item that mails the
 * zipped log, the exit dialog, and the quit action of the notification. setUp installs the app
 * fresh and loads the user configuration before each test. The tests read started intents, dialogs
 * and notifications through Robolectric shadows, and the exit test also checks which events
 * reached the local backend server.
 */
package com.jalnerio.frederic.roadsafetymate.activity;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.location.ActivityRecognition;
import com.jalnerio.frederic.roadsafetymate.AppTestSupport;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.gps.ActivityRecognizerHelper;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.zip.ZipFile;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoadSafetyMateActivityTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = AppTestSupport.installFresh();
        UserConfiguration.getUserConf().initializeUserConf(app);
        // Kept from setUp so a test can read notifications that the activity posts after it leaves
        // the foreground.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void bugReportMailsTheZippedLog() throws Exception {
        RoadSafetyMateActivity activity = Robolectric.buildActivity(RoadSafetyMateActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.id_bug, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The expected subject holds report number 1, which is what a fresh install from setUp is
        // expected to give.
        assertEquals("[Road Safety Mate v2.5] - Report #1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        File log = RoadSafetyMateLogger.getLogFile(RoadSafetyMateLogger.getYear());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipFile attached = new ZipFile(zip.getPath())) {
            // The attachment is matched by entry name and uncompressed size against the current
            // year's log file, so the zip must hold that file whole.
            assertEquals(log.length(), attached.getEntry(log.getName()).getSize());
        }
    }

    @Test
    public void exitDialogSendsCloseManualStopsRecognitionAndCloses() throws Exception {
        BackendServer backend = AppTestSupport.startBackend();
        try {
            RoadSafetyMateActivity activity = Robolectric.buildActivity(RoadSafetyMateActivity.class).setup().get();
            // Recognition is armed first so that the exit can be seen clearing it. The 500 ms run
            // lets the arming reach the recognition API.
            ActivityRecognizerHelper.startAlarm(app);
            AppTestSupport.runFor(500);
            assertNotNull(ActivityRecognition.ActivityRecognitionApi.getCallbackIntent());
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_exit, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The close event is sent from background work, so this polls up to 40 times 500 ms,
            // about 20 s of looper time, before the assert.
            for (int i = 0; i < 40 && !closeSent(backend); i++) {
                AppTestSupport.runFor(500);
            }
            assertTrue(closeSent(backend));
            assertNull(ActivityRecognition.ActivityRecognitionApi.getCallbackIntent());
            // Exit also records recognition as off in the user configuration, not only in the
            // running API.
            assertFalse(UserConfiguration.getUserConf().isRecognitionEnabled());
            assertTrue(activity.isFinishing());
        } finally {
            backend.stop();
        }
    }

    private static boolean closeSent(BackendServer backend) {
        // Backend events are text lines. The trailing space keeps a longer event name that begins
        // with CLOSE_MANUAL from matching.
        return backend.events.stream().anyMatch(e -> e.startsWith("event CLOSE_MANUAL "));
    }

    @Test
    public void notificationQuitClosesTheAppAndRemovesTheNotification() throws Exception {
        ActivityController<RoadSafetyMateActivity> running = Robolectric.buildActivity(RoadSafetyMateActivity.class).setup();
        // The test expects the notification with id 1618 to be posted once the running screen has
        // been paused and stopped.
        running.pause().stop();
        Notification notification = notifications.getNotification(1618);
        // The notification's custom view is inflated into a throwaway parent so its quit text can
        // be clicked as a user would.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        shown.findViewById(R.id.textViewQuit).performClick();
        Intent quit = shadowOf(app).getNextStartedActivity();
        assertEquals("CLOSE", quit.getAction());

        // The quit intent goes to a new instance of the activity, as Android would deliver it.
        // Only create() runs because that instance is expected to finish at once and to close the
        // already running one as well.
        ActivityController<RoadSafetyMateActivity> closer = Robolectric.buildActivity(RoadSafetyMateActivity.class, quit).create();
        assertTrue(closer.get().isFinishing());
        closer.destroy();
        assertTrue(running.get().isFinishing());
        // Closing through the notification also removes it.
        assertNull(notifications.getNotification(1618));
    }
}
