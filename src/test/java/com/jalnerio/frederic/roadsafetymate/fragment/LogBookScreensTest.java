/*
 * Robolectric tests of the log book list and its trip and car-location maps, driven through the
 * main activity's navigation drawer. setUp resets the UserConfiguration and LogBook singletons and
 * logs two four-point trips, one today and one three days earlier, so every test starts from the
 * same data. drawer builds the activity and opens a screen, storing it in the activity field that
 * list, text and map read, so tests call it first. pastRefreshLimit is placed before any action
 * whose list refresh the test checks.
 */
package com.jalnerio.frederic.roadsafetymate.fragment;

import android.app.Application;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.jalnerio.frederic.roadsafetymate.AppTestSupport;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBook;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookEvent;
import com.jalnerio.frederic.roadsafetymate.utils.FileUtils;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogBookScreensTest {

    private RoadSafetyMateActivity activity;

    @Before
    public void setUp() {
        Application app = AppTestSupport.installFresh();
        // The configuration is cleaned and re-initialised on the fresh application before the log
        // book is prepared and emptied, so no trip or filter index from an earlier test survives.
        UserConfiguration.getUserConf().cleanInstance();
        UserConfiguration.getUserConf().initializeUserConf(app);
        FileUtils.prepareDedicatedPath();
        LogBook.getLogBook().cleanInstance();
        // Today's trip starts in a minute (today whatever the hour), the other one three days ago.
        long today = System.currentTimeMillis() + 60000;
        // 12345 m over four points: START, two WAY_POINTs and END three minutes later, listed as
        // 12 km.
        trip(today, 12345, 48.8566, 2.3522, 48.84, 2.36, 48.80, 2.37, 48.7262, 2.3652);
        // 5000 m, 3 × 86400000 ms earlier, with the same three-minute span; the two trips together
        // give 17 km and 6 minutes.
        trip(today - 3 * 86400000L, 5000, 47.2184, -1.5536, 47.22, -1.54, 47.23, -1.52, 47.25, -1.50);
    }

    /** Logs a trip of one minute per point: START, the WAY_POINTs, END with the distance. */
    private static void trip(long start, double meters, double... points) {
        // Each point is two values, latitude then longitude, so four pairs give n = 4 events: i =
        // 0 is START, i = 3 is END, and i = 1 and 2 are WAY_POINTs.
        int n = points.length / 2;
        for (int i = 0; i < n; i++) {
            String type = i == 0 ? "START" : i == n - 1 ? "END" : "WAY_POINT";
            LatLng at = new LatLng(points[2 * i], points[2 * i + 1]);
            // Only the END event carries the trip distance and the others log 0. Times step by
            // 60000 ms, so a four-point trip lasts 3 minutes.
            LogBook.getLogBook().addEvent(new LogBookEvent(start + i * 60000, type, "Ville" + i, "Rue " + i, at, i == n - 1 ? meters : 0., ""));
        }
    }

    private void drawer(int id) throws Exception {
        // setup() takes the activity through create, start and resume before the drawer item is
        // triggered.
        activity = Robolectric.buildActivity(RoadSafetyMateActivity.class).setup().get();
        AppTestSupport.runFor(1000);
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        // A device runs the fragment transaction before the next frame builds the period spinner.
        activity.getSupportFragmentManager().executePendingTransactions();
        // A further runFor gives the newly shown fragment time for its first work before views are
        // read.
        AppTestSupport.runFor(1000);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.logBookEventListView);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Lets the log book's once-a-second refresh limit pass (it counts real time). */
    private static void pastRefreshLimit() throws Exception {
        // Real sleep is needed, not looper time; the following 200 ms then lets posted work run.
        Thread.sleep(1100);
        AppTestSupport.runFor(200);
    }

    private GoogleMap map(int mapFragmentId) throws Exception {
        AppTestSupport.runFor(1000);
        // The map is a child fragment of whatever fragment sits in content_frame, and its view is
        // the MapView that yields the GoogleMap whose markers, polylines and camera bounds the
        // tests read.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return ((MapView) shown.getChildFragmentManager().findFragmentById(mapFragmentId).getView()).getMap();
    }

    private static int count(List<Marker> markers, int icon) {
        int n = 0;
        // Markers are told apart by the resource id of their icon.
        for (Marker marker : markers) n += marker.getIcon().resourceId == icon ? 1 : 0;
        return n;
    }

    @Test
    public void logBookListsTripsByPeriodWithTotals() throws Exception {
        drawer(R.id.id_log_book);
        // Both trips fall in the default period: 12345 + 5000 m shows as 17 km and two 3-minute
        // trips as 6min 0s. Row 0 is today's trip, from Ville0 to Ville3.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("17 km", text(R.id.textViewDistance));
        assertEquals("6min 0s", text(R.id.textViewTime));
        View row = list().getChildAt(0);
        assertEquals("12 km", text(row, R.id.tripDistance));
        assertEquals("Ville0", text(row, R.id.tripLocationStartCity));
        assertEquals("Ville3", text(row, R.id.tripLocationEndCity));

        // Waiting here keeps the refresh caused by the spinner change from falling within the same
        // second as the drawer's.
        pastRefreshLimit();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((Spinner) toolbar.getMenu().findItem(R.id.periods_spinner).getActionView()).setSelection(1);
        // Spinner index 1 is stored as the filter index and keeps only today's trip: 1 row, 12 km,
        // 3min 0s.
        AppTestSupport.runFor(500);
        assertEquals(1, UserConfiguration.getUserConf().getLastLogBookFilterIndex());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("12 km", text(R.id.textViewDistance));
        assertEquals("3min 0s", text(R.id.textViewTime));
    }

    @Test
    public void longPressDeletesTheTrip() throws Exception {
        drawer(R.id.id_log_book);
        pastRefreshLimit();
        // The long-press listener is called directly on row 0, today's trip. The first item of the
        // popup it opens deletes, once the dialog's positive button confirms.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(0), 0, 0);
        AppTestSupport.runFor(200);
        ListView menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        AppTestSupport.runFor(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.runFor(200);

        assertEquals("Trajet supprimé.", ShadowToast.getTextOfLatestToast());
        List<String> log = Files.readAllLines(new File(RoadSafetyMateLogger.getLogBookFilename(false)).toPath());
        // The log file ends with 5 lines, line index 1 being the older trip's START, so today's
        // events are gone; the list and totals drop to that trip's 5 km.
        assertEquals(5, log.size());
        assertTrue(log.get(1), log.get(1).endsWith("START,Ville0,Rue 0,47.2184,-1.5536,0.0,"));
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("5 km", text(R.id.textViewDistance));
    }

    @Test
    public void deleteConfirmedAfterARefreshRemovesThePressedTrip() throws Exception {
        drawer(R.id.id_log_book);
        pastRefreshLimit();
        // Under the default period row 1 is the older trip.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(1), 1, 1);
        AppTestSupport.runFor(200);
        ListView menu = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        AppTestSupport.runFor(200);
        // While the dialog is open the list is refreshed on today's period: the pressed trip is no longer row 1.
        pastRefreshLimit();
        // Calling onItemSelected with position 1 refilters to today's period while the dialog
        // waits, so row 1 no longer exists.
        activity.onItemSelected(null, null, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.runFor(200);

        List<String> log = Files.readAllLines(new File(RoadSafetyMateLogger.getLogBookFilename(false)).toPath());
        // The confirmation still deletes the pressed older trip: the remaining START is today's,
        // at 48.8566, 2.3522.
        assertEquals(5, log.size());
        assertTrue(log.get(1), log.get(1).endsWith("START,Ville0,Rue 0,48.8566,2.3522,0.0,"));
    }

    @Test
    public void leavingTheTripsMapBeforeItsDrawIsSafe() throws Exception {
        drawer(R.id.id_log_book);
        activity.findViewById(R.id.iconMapImageView).performClick();
        // Executing the transaction makes the map fragment findable in content_frame at once.
        activity.getSupportFragmentManager().executePendingTransactions();
        MapLocationFragment shown = (MapLocationFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The map becomes ready; its trips are drawn 100 ms later, after the user went back.
        while (shown.googleMap == null) shadowOf(Looper.getMainLooper()).runOneTask();
        // Back is pressed as soon as googleMap is set. The 500 ms that follow let the delayed draw
        // fire after the fragment is gone, and the log book must still be shown.
        activity.onBackPressed();
        AppTestSupport.runFor(500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LogBookFragment);
    }

    @Test
    public void tripsMapShowsEveryTrip() throws Exception {
        drawer(R.id.id_log_book);
        activity.findViewById(R.id.iconMapImageView).performClick();
        GoogleMap map = map(R.id.mapFragment);
        // Two trips of four points each give one START, one END and two WAY_POINTs per trip, 8
        // markers in all, and one polyline per trip.
        assertEquals(8, map.getMarkers().size());
        assertEquals(2, count(map.getMarkers(), R.drawable.start_map_icon));
        assertEquals(2, count(map.getMarkers(), R.drawable.end_map_icon));
        assertEquals(4, count(map.getMarkers(), R.drawable.waypoint_map_icon));
        assertEquals(2, map.getPolylines().size());
        // The first polyline is today's trip, from 48.8566, 2.3522 to 48.7262, 2.3652.
        List<LatLng> line = map.getPolylines().get(0).getPoints();
        assertEquals(4, line.size());
        assertEquals(48.8566, line.get(0).latitude, 1e-4);
        assertEquals(2.3652, line.get(3).longitude, 1e-4);
        // The camera bounds span both trips: the west edge is the older trip's start at -1.5536
        // and the north edge is today's start at 48.8566.
        LatLngBounds bounds = map.getCameraBounds();
        assertEquals(-1.5536, bounds.southwest.longitude, 1e-4);
        assertEquals(48.8566, bounds.northeast.latitude, 1e-4);
    }

    @Test
    public void oneTripMapFramesOnlyThatTrip() throws Exception {
        drawer(R.id.id_log_book);
        // Clicking row 1, the older trip, opens the map for that trip alone.
        list().performItemClick(list().getChildAt(1), 1, 1);
        GoogleMap map = map(R.id.mapFragment);
        assertEquals(4, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
        // The bounds are exactly that trip's extremes, from its start at 47.2184, -1.5536 to its
        // end at 47.25, -1.50, with today's trip left out.
        LatLngBounds bounds = map.getCameraBounds();
        assertEquals(47.2184, bounds.southwest.latitude, 1e-4);
        assertEquals(-1.5536, bounds.southwest.longitude, 1e-4);
        assertEquals(47.25, bounds.northeast.latitude, 1e-4);
        assertEquals(-1.50, bounds.northeast.longitude, 1e-4);
    }

    @Test
    public void carLocationMapMarksTheStoredCarPosition() throws Exception {
        // A START is logged and the last stop location set before closing the log book, so the car
        // location screen has a stored position to show.
        LogBook.getLogBook().addEvent(new LogBookEvent(System.currentTimeMillis(), "START", "Nantes", "", new LatLng(47.2, -1.5), 0., ""));
        LogBook.getLogBook().setLastStopLocation("Nantes", "Quai", new LatLng(47.2184, -1.5536));
        LogBook.getLogBook().closeLogBook();
        drawer(R.id.id_car_location);
        GoogleMap map = map(R.id.carLocationMapFragment);
        // A single marker with the parking icon sits at the stop location, not at the START point
        // 47.2, -1.5.
        assertEquals(1, map.getMarkers().size());
        Marker car = map.getMarkers().get(0);
        assertEquals(R.drawable.car_at_parking_icon, car.getIcon().resourceId);
        assertEquals(47.2184, car.getPosition().latitude, 1e-4);
        assertEquals(-1.5536, car.getPosition().longitude, 1e-4);
        assertTrue(car.getTitle(), car.getTitle().startsWith("Localisée à "));
        // With one point, the north-east corner of the camera bounds lies on the car itself.
        assertEquals(-1.5536, map.getCameraBounds().northeast.longitude, 1e-4);
    }
}
