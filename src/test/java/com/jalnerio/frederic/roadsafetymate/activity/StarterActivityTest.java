/*
 * Robolectric tests of the start screen. They cover trial and licence state, the two ways to reach
 * the main screen (a button and GPS speed), stand-by, the help screen, version checks, activation
 * codes, billing and the keep-screen toggle. setUp installs the app fresh, starts the local
 * backend server, points HTTP at it, reloads the user configuration and marks first use as done,
 * so each test begins on trial day 1 without going through the help; tearDown stops the server.
 * The helpers launch the screen and let it run, read what it started, feed GPS fixes and poll for
 * a condition.
 */
package com.jalnerio.frederic.roadsafetymate.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognition;
import com.jalnerio.frederic.roadsafetymate.AppTestSupport;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.scheduler.NotificationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StarterActivityTest {

    private Application app;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        app = AppTestSupport.installFresh();
        backend = AppTestSupport.startBackend();
        // getUserConf hands out a shared instance. It is cleaned before being loaded for this app
        // so that each test starts from a fresh install's settings.
        UserConfiguration.getUserConf().cleanInstance();
        UserConfiguration.getUserConf().initializeUserConf(app);
        // First use marked as done keeps the launch from going to the help screen. The help test
        // sets it back to 0.
        UserConfiguration.getUserConf().setFirstUse(1);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void freshInstallShowsTrialDayWithFullButtons() throws Exception {
        StarterActivity activity = launch();
        // The open event reaches the backend from background work, so the test waits for it, up to
        // 100 rounds of 100 ms of looper time.
        until(() -> recorded("event OPEN_STARTER "));
        // A fresh install is day 1 of a 7-day trial.
        assertEquals("Jour d'essai 1/7", text(activity, R.id.textViewUsage));
        assertTrue(activity.findViewById(R.id.imageDirectAccess).hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.imageStandBy).hasOnClickListeners());
        assertTrue(recorded("event OPEN_STARTER "));
    }

    @Test
    public void trialOverWithLicenceRefusedForbidsUse() throws Exception {
        // Backdating the install by eight days puts it past the 7-day trial. As the test name
        // says, the licence is then refused and a purchase is proposed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        StarterActivity activity = launch();
        until(() -> recorded("event PROPOSE_TO_PURCHASE "));
        assertTrue(recorded("event PROPOSE_TO_PURCHASE "));
        // Without a licence the app is disabled and is no longer launched at boot.
        assertFalse(UserConfiguration.getUserConf().isEnabled());
        assertFalse(UserConfiguration.getUserConf().isLaunchAtBoot());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutActivation).getVisibility());
        // The direct-access button is still clickable but starts nothing.
        activity.findViewById(R.id.imageDirectAccess).performClick();
        assertNull(started(activity));
    }

    @Test
    public void directAccessOpensMainScreen() throws Exception {
        StarterActivity activity = launch();
        activity.findViewById(R.id.imageDirectAccess).performClick();
        assertEquals(RoadSafetyMateActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsSpeedAveragingOver15KmhOpensMainScreen() throws Exception {
        // Granting fine location lets the screen subscribe to GPS updates when it launches.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StarterActivity activity = launch();
        Thread.sleep(1000);
        // 6 m/s is 21.6 km/h. Three such fixes must not switch screens yet; the fourth must, once
        // the average the test name refers to exceeds 15 km/h.
        for (int i = 0; i < 3; i++) {
            fix(6);
        }
        assertNull(started(activity));
        fix(6);
        assertEquals(RoadSafetyMateActivity.class.getName(), started(activity));
    }

    @Test
    public void buttonsWiredAgainKeepOneGpsSubscription() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StarterActivity activity = launch();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // One GPS listener after launch is the baseline that wiring the buttons again must keep.
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // What a purchase check that succeeds later does on a trial day.
        activity.addListeners();
        AppTestSupport.runFor(500);
        // Calling addListeners again must leave a single GPS listener. With two, each fix would
        // reach the screen twice.
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void standByArmsRecognitionNotifiesAndCloses() throws Exception {
        StarterActivity activity = launch();
        // Recognition starts disarmed, so a non-null callback afterwards shows that the stand-by
        // button armed it.
        assertNull(ActivityRecognition.ActivityRecognitionApi.getCallbackIntent());
        activity.findViewById(R.id.imageStandBy).performClick();
        AppTestSupport.runFor(500);
        assertNotNull(ActivityRecognition.ActivityRecognitionApi.getCallbackIntent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stand-by leaves the helper's notification posted and closes the start screen.
        assertNotNull(shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_ID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpAtFirstRunAndByButtonButNotAgainOnceRecorded() throws Exception {
        // First use set back to 0 makes this launch go to the help screen.
        UserConfiguration.getUserConf().setFirstUse(0);
        StarterActivity first = launch();
        assertEquals(HelpActivity.class.getName(), started(first));
        assertTrue(first.isFinishing());
        Robolectric.buildActivity(HelpActivity.class).setup();
        // Creating the help screen above recorded first use as 1. The configuration is cleaned so
        // the next launch loads it again and sees that value.
        UserConfiguration.getUserConf().cleanInstance();
        StarterActivity again = launch();
        assertNull(started(again));
        again.findViewById(R.id.imageButtonHelp).performClick();
        assertEquals(HelpActivity.class.getName(), started(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void versionCheckOffersUpdateAndMandatoryUpdateBlocksMainButtons() throws Exception {
        // The backend advertises version 97. Being below it, the app shows the update button while
        // the mandatory-update text stays hidden.
        backend.version = 97;
        StarterActivity activity = launch();
        until(() -> activity.findViewById(R.id.buttonUpdate).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.textViewUpdate).getVisibility());
        activity.findViewById(R.id.buttonUpdate).performClick();
        // The update button opens the store page, returned here as the view intent's data string.
        assertEquals("market://details?id=" + app.getPackageName(), started(activity));

        // Raising the minimum version to 97 as well makes the update mandatory for a newly
        // launched screen.
        backend.versionMini = 97;
        StarterActivity blocked = launch();
        until(() -> "MAJ obligatoire".equals(text(blocked, R.id.buttonUpdate)));
        int toasts = ShadowToast.shownToastCount();
        blocked.findViewById(R.id.imageDirectAccess).performClick();
        blocked.findViewById(R.id.imageStandBy).performClick();
        // Each blocked button shows one toast, so two clicks add exactly two. Nothing is started
        // and the screen stays open.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("Une mise à jour est OBLIGATOIRE.", ShadowToast.getTextOfLatestToast());
        assertNull(started(blocked));
        assertFalse(blocked.isFinishing());
    }

    @Test
    public void activationCodeIsSentUpperCasedAndRefused() throws Exception {
        StarterActivity activity = launch();
        EditText code = activity.findViewById(R.id.editTextCode);
        // The empty code is sent too. Both codes are refused, and the recorded consume request
        // shows each one upper-cased, e.g. ab12cd sent as AB12CD.
        for (String typed : new String[] {"ab12cd", ""}) {
            // The toast record is reset so the wait below sees only the answer to this click.
            ShadowToast.reset();
            code.setText(typed);
            activity.findViewById(R.id.buttonActivate).performClick();
            until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Code erroné ou déjà utilisé.", ShadowToast.getTextOfLatestToast());
            assertTrue(recorded("consume - service=consume {\"activation_code\":\"" + typed.toUpperCase() + "\""));
        }
    }

    @Test
    public void buyWithBillingUnpaidShowsBillingError() throws Exception {
        StarterActivity activity = launch();
        // The test expects a purchase attempt to end in the billing error dialog, shown as a
        // message.
        activity.findViewById(R.id.buttonBuy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, android.R.id.message).startsWith("Une erreur est survenue lors de la connexion au service Google de facturation."));
    }

    @Test
    public void wazeToggleNeedsWazeInstalled() throws Exception {
        StarterActivity activity = launch();
        ImageButton waze = activity.findViewById(R.id.imageWaze);
        // While that package is not installed, the toggle only explains the problem: the icon
        // shows failure and the keep-screen type stays 0.
        waze.performClick();
        assertEquals("L'application Waze n'est pas installée.", text(ShadowDialog.getLatestDialog(), android.R.id.message));
        assertEquals(R.drawable.waze_starter_icon_failed, shadowOf(waze.getDrawable()).getCreatedFromResId());
        assertEquals(0, UserConfiguration.getUserConf().getKeepScreenType());

        PackageInfo wazeApp = new PackageInfo();
        wazeApp.packageName = "com.waze";
        // Once the package manager knows the package, each click switches the keep-screen type
        // between 3 and 0 and swaps the icon.
        shadowOf(app.getPackageManager()).installPackage(wazeApp);
        waze.performClick();
        assertEquals(3, UserConfiguration.getUserConf().getKeepScreenType());
        assertEquals(R.drawable.waze_starter_icon_on, shadowOf(waze.getDrawable()).getCreatedFromResId());
        waze.performClick();
        assertEquals(0, UserConfiguration.getUserConf().getKeepScreenType());
    }

    private StarterActivity launch() throws Exception {
        StarterActivity activity = Robolectric.buildActivity(StarterActivity.class).setup().get();
        // 1.5 s of looper time lets the web tasks started at launch answer before the test looks.
        AppTestSupport.runFor(1500);
        return activity;
    }

    /** What this activity started (class name, or a view intent's data), leaving out the permission request. */
    private static String started(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        // Returns a class name for an app screen, otherwise the data string (such as the store
        // URI), and null when nothing was started.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    private static String text(Object window, int id) {
        View view = window instanceof Dialog ? ((Dialog) window).findViewById(id) : ((Activity) window).findViewById(id);
        // The id must name a TextView; any other view type throws ClassCastException.
        return ((TextView) view).getText().toString();
    }

    private boolean recorded(String start) {
        // Events match by prefix. Callers end the prefix with a space or a quote so a longer name
        // or value does not match.
        return backend.events.stream().anyMatch(e -> e.startsWith(start));
    }

    private void fix(float speedMs) throws Exception {
        // Every fix comes from one point heading north, so only the speed varies. The 400 ms lets
        // each fix be handled before the next.
        AppTestSupport.gpsFix(48.85, 2.35, speedMs, 0);
        AppTestSupport.runFor(400);
    }

    private static void until(BooleanSupplier done) throws Exception {
        // Stops at the first true result or after 100 rounds. It never fails by itself, so a
        // timeout shows up in the caller's assert.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppTestSupport.runFor(100);
        }
    }
}
