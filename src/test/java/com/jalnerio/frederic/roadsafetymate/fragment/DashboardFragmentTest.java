/*
 * Drives the dashboard with simulated GPS fixes against a local backend and checks what it shows,
 * plays, vibrates and sends. The tests cover the zone count, speed, radar and section alerts,
 * volume restore, the stop place, zone add and remove events, stored seek-bar levels and the
 * drawer held during an alert. The whole app package is instrumented so its clock is
 * Robolectric's, and sounds are observed through every MediaPlayer shadow the app creates.
 */
package com.jalnerio.frederic.roadsafetymate.fragment;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;

import com.jalnerio.frederic.roadsafetymate.AppTestSupport;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBook;
import com.jalnerio.frederic.roadsafetymate.business.poi.PoiManager;
import com.jalnerio.frederic.roadsafetymate.scheduler.SoundPlayerHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.jalnerio.frederic.roadsafetymate")
public class DashboardFragmentTest {
    /**
     * Position of the radar that the alert tests approach.
     */
    private static final double RADAR_LAT = 48.8566, RADAR_LON = 2.3522;
    private Application app;
    private BackendServer backend;
    /**
     * Player shadows in creation order; sounds() maps them to raw resource ids.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The app's clock (instrumented: Robolectric's) starts at the wall time, as on a phone.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = AppTestSupport.installFresh();
        backend = AppTestSupport.startBackend();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The sound helper, the zone-loaded flag and the configuration are singletons and are
        // cleared so each launch starts over.
        SoundPlayerHelper.instance = null;
        PoiManager.getPoiManager().setListLoaded(false);
        UserConfiguration.getUserConf().cleanInstance();
    }

    @After
    public void tearDown() {
        // The backend is stopped so the next test starts its own.
        backend.stop();
    }

    private List<Integer> sounds() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowMediaPlayer player : players) ids.add(player.getSourceResId());
        return ids;
    }

    /**
     * Builds the main activity, calls AppTestSupport.runFor(3000) and returns the fragment tagged
     * home.
     */
    private DashboardFragment launch() throws Exception {
        RoadSafetyMateActivity activity = Robolectric.buildActivity(RoadSafetyMateActivity.class).setup().get();
        AppTestSupport.runFor(3000);
        return (DashboardFragment) activity.getSupportFragmentManager().findFragmentByTag("home");
    }

    /** n GPS fixes a second apart on a straight road through (lat, lon) at this bearing, the first `from` metres before it. */
    private void drive(double lat, double lon, float bearing, double from, float speed, int n) {
        // 111195 m per degree of latitude; longitude degrees shrink by cos(lat). Fix i lies from -
        // i*speed metres before the point, so a negative from is past it. With bearing 270, from
        // 830 and speed 22.5, the fixes go west from 830 down to 717.5 m east of the point.
        double b = Math.toRadians(bearing);
        for (int i = 0; i < n; i++, from -= speed) {
            // One looper second before each fix, then idle so work posted by the fix runs.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            AppTestSupport.gpsFix(lat - from * Math.cos(b) / 111195,
                    lon - from * Math.sin(b) / 111195 / Math.cos(Math.toRadians(lat)), speed, bearing);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The backend's line for this event type, waiting up to 5 s for it; "" if none came. */
    private String eventOf(String type) throws InterruptedException {
        // Polls 50 times 100 ms apart, since the backend receives events on another thread.
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            // The second space-separated word of a backend line is the event type, as in "event
            // ALERT_1 ...".
            for (String event : backend.events) if (event.split(" ")[1].equals(type)) return event;
        }
        return "";
    }

    private long[] vibration() {
        // The pattern of the latest vibrate call.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    @Test
    public void showsLoadedZonesAndGpsSpeed() throws Exception {
        DashboardFragment dashboard = launch();
        assertEquals("Jour d'essai 1/7", ((RoadSafetyMateActivity) dashboard.getActivity()).headerTextUserStatus.getText().toString());
        // Seven zones are expected from the backend's data.
        assertEquals("7 zones", dashboard.textViewZones.getText().toString());
        drive(48.85, 2.30, 0, 0, 20f, 1);
        // 20 m/s is 72 km/h.
        assertEquals("72", dashboard.textViewSpeed.getText().toString());
        assertEquals(View.VISIBLE, dashboard.textViewSpeed.getVisibility());
    }

    @Test
    public void radarAheadGivesAlertThenOverspeedAlert() throws Exception {
        DashboardFragment dashboard = launch();
        // 22.5 m/s is 81 km/h, under the 90 limit, so there is an alert but no overspeed sound.
        drive(RADAR_LAT, RADAR_LON, 270, 830, 22.5f, 6);
        assertEquals(View.VISIBLE, dashboard.textViewLimitation.getVisibility());
        assertEquals("90", dashboard.textViewLimitation.getText().toString());
        assertEquals(R.raw.bipbip_1, (int) sounds().get(0));
        assertArrayEquals(new long[]{0, 1000, 400, 1000}, vibration());
        assertTrue(eventOf("ALERT_1").startsWith("event "));
        assertFalse(sounds().contains(R.raw.overspeed));

        // 27.5 m/s is 99 km/h, over 90, at 690 m from the radar.
        drive(RADAR_LAT, RADAR_LON, 270, 690, 27.5f, 1);
        assertTrue(sounds().contains(R.raw.overspeed));
    }

    @Test
    public void alertRingtoneThatCannotBeOpenedLeavesTheAlertGoingOn() throws Exception {
        Uri deleted = Uri.parse("content://media/external/audio/media/4242");
        // The MediaPlayer shadow throws this IOException when the deleted ringtone is set as a
        // data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, deleted), new IOException("the file was deleted"));
        DashboardFragment dashboard = launch();
        UserConfiguration.getUserConf().setAlertSound(deleted.toString());
        drive(RADAR_LAT, RADAR_LON, 270, 830, 22.5f, 6);
        assertEquals("90", dashboard.textViewLimitation.getText().toString());
        // Even with no playable ringtone, the limit, the vibration and the backend event still
        // come.
        assertArrayEquals(new long[]{0, 1000, 400, 1000}, vibration());
        assertTrue(eventOf("ALERT_1").startsWith("event "));
    }

    @Test
    public void fullVolumeAlertsGiveTheUsersVolumeBack() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        launch();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // Two fixes 180 km/h over the speed at which alerts play at full volume are enough to max
        // the volume.
        drive(48.85, 2.30, 0, 0, 50f, 2); // 180 km/h: an alert at full volume at each fix
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Twenty looper seconds later the user's level of 4 is back.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void stopWhereNoPlaceIsFoundIsStoredAsAnUnknownPlace() throws Exception {
        launch();
        // Three moving fixes at 20 m/s, then ten fixes stopped at the point, make a stop; no place
        // is found there.
        drive(48.85, 2.30, 0, 100, 20f, 3);
        drive(48.85, 2.30, 0, 0, 0f, 10);
        assertTrue(LogBook.getLogBook().hasStopLocation);
        assertEquals("Lieu inconnu", LogBook.getLogBook().lastStopLocationCity);
    }

    @Test
    public void sectionStartAndEndGiveZoneEntryAndExitAlerts() throws Exception {
        launch();
        // Nine fixes at 25 m/s from 150 m before the section start to 50 m past it.
        drive(48.81, 2.25, 63.14f, 150, 25f, 9);
        assertTrue(eventOf("ALERT_ZONE_IN").startsWith("event "));
        assertEquals(R.raw.bipbip_1, (int) sounds().get(0));
        assertArrayEquals(new long[]{0, 1000, 400, 1000}, vibration());
        assertFalse(sounds().contains(R.raw.no_speed));

        // A hundred fixes from 75 m past the start to 2550 m past it, to reach the section's end.
        drive(48.81, 2.25, 63.14f, -75, 25f, 100);
        assertTrue(eventOf("ALERT_ZONE_OUT").startsWith("event "));
        assertTrue(sounds().contains(R.raw.no_speed));
    }

    @Test
    public void addAndRemoveZoneSendTheirEventsWithThePosition() throws Exception {
        DashboardFragment dashboard = launch();
        drive(48.85, 2.30, 90, 0, 20f, 1);
        // Each button opens a dialog, which is confirmed with its positive button.
        for (View zoneButton : new View[]{dashboard.imageViewAddZone, dashboard.imageViewRemoveZone}) {
            zoneButton.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        for (String type : new String[]{"NEW_ZONE", "REMOVED_ZONE"}) {
            String event = eventOf(type);
            // Both events carry the position and the heading of the fix, 90.
            assertTrue(event, event.startsWith("zones_management_event ") && event.contains("\"latitude\":48.85")
                    && event.contains("\"longitude\":2.3") && event.contains("\"heading\":90"));
        }
    }

    @Test
    public void volumeAndVibrationBarsStoreTheirLevels() throws Exception {
        DashboardFragment dashboard = launch();
        dashboard.seekBarVolume.setProgress(3);
        dashboard.seekBarVibration.setProgress(1);
        // Seek-bar progress 3 is stored as a selected volume of 60, and vibration progress 1 as
        // level 1.
        assertEquals(60, UserConfiguration.getUserConf().getSelectedVolume());
        assertEquals(1, UserConfiguration.getUserConf().getVibrationLevel());

        // Only the in-memory configuration is cleared, so the second launch shows the levels it
        // reads back from storage.
        UserConfiguration.getUserConf().cleanInstance();
        dashboard = launch();
        assertEquals(3, dashboard.seekBarVolume.getProgress());
        assertEquals(1, dashboard.seekBarVibration.getProgress());
    }

    @Test
    public void noRadarAlertBelowThresholdSpeedOrAgainstItsDirection() throws Exception {
        DashboardFragment dashboard = launch();
        // First westward at 15 m/s (54 km/h, below the alert speed), then eastward at 81 km/h
        // against the radar's direction.
        drive(RADAR_LAT, RADAR_LON, 270, 700, 15f, 8);
        drive(RADAR_LAT, RADAR_LON, 90, 700, 22.5f, 8);
        assertEquals(View.INVISIBLE, dashboard.textViewLimitation.getVisibility());
        assertTrue(sounds().isEmpty());
    }

    @Test
    public void radarAlertHoldsTheDrawerUntilThePointIsPassedAndLeft() throws Exception {
        DashboardFragment dashboard = launch();
        RoadSafetyMateActivity activity = (RoadSafetyMateActivity) dashboard.getActivity();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        // Six fixes from 200 m to 87.5 m before the radar, with its alert still going.
        drive(RADAR_LAT, RADAR_LON, 270, 200, 22.5f, 6);
        menu.performIdentifierAction(R.id.id_settings, 0);
        assertEquals("Alerte en cours, fonction indisponible.", ShadowToast.getTextOfLatestToast());

        // Forty-one fixes from 65 m before the radar to 835 m past it; then the limit is hidden
        // and settings open.
        drive(RADAR_LAT, RADAR_LON, 270, 65, 22.5f, 41);
        assertEquals(View.INVISIBLE, dashboard.textViewLimitation.getVisibility());
        menu.performIdentifierAction(R.id.id_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("settings"));
    }
}
