/*
 * Tests that a logged trip is written to the log-book CSV as a header plus START, WAY_POINT and
 * END lines, and that the file is read back into one trip with its positions and distance. A
 * further test checks that fields holding commas come back with their columns in place. LogBook
 * and UserConfiguration are singletons shared across tests, so setUp resets both before each test.
 */
package com.jalnerio.frederic.roadsafetymate.business.logbook;

import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.AppTestSupport;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.csv.LogBookCsvReader;
import com.jalnerio.frederic.roadsafetymate.business.csv.LogBookCsvWriter;
import com.jalnerio.frederic.roadsafetymate.utils.FileUtils;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogBookTest {

    @Before
    public void setUp() {
        // The configuration is rebuilt on a fresh install before the dedicated path is prepared
        // and the log book emptied, so no test sees another's trip.
        UserConfiguration.getUserConf().cleanInstance();
        UserConfiguration.getUserConf().initializeUserConf(AppTestSupport.installFresh());
        FileUtils.prepareDedicatedPath();
        LogBook.getLogBook().cleanInstance();
    }

    /**
     * Coordinates and distance carry many decimal digits so the tests can tell whether the file
     * keeps full precision.
     */
    private static final LatLng START = new LatLng(48.856614333333335, 2.3522219999999998);
    private static final LatLng WAY = new LatLng(48.72620612345678, 2.3652412345678901);
    private static final double DISTANCE = 12345.678901234567;

    /** A trip as the dashboard logs it: START, WAY_POINTs with the last location, distance, then closeLogBook. */
    private static void logTrip() {
        LogBook book = LogBook.getLogBook();
        // This WAY_POINT comes before any START; the file test expects exactly four lines, so it
        // must leave no line in the file.
        book.addEvent(new LogBookEvent(System.currentTimeMillis(), "WAY_POINT", "Avant", "Avant", START, 0., ""));
        // The START is stamped ten minutes back and the logged WAY_POINT five minutes back (600000
        // and 300000 ms).
        book.addEvent(new LogBookEvent(System.currentTimeMillis() - 600000, "START", "Paris", "Rue de Rivoli", START, 0., ""));
        book.setLastLocation("Paris", "Rue de Rivoli", START);
        // The last location is set twice; the END line is expected to carry the second one, Orly
        // at WAY.
        book.setLastLocation("Orly", "Orly", WAY);
        book.addEvent(new LogBookEvent(System.currentTimeMillis() - 300000, "WAY_POINT", "Orly", "Orly", WAY, 0., ""));
        book.addDistance(DISTANCE);
        book.closeLogBook();
        // closeLogBook is called a second time, but only one END line is expected, so the repeat
        // must add nothing.
        book.closeLogBook();
    }

    @Test
    public void tripWritesStartWayPointAndEndLines() throws Exception {
        logTrip();
        List<String> lines = Files.readAllLines(new File(RoadSafetyMateLogger.getLogBookFilename(false)).toPath());
        assertEquals(4, lines.size());
        assertEquals("DATE,TIMESTAMP,TYPE,LOCATION1,LOCATION2,LATITUDE,LONGITUDE,DISTANCE_METERS,COMMENT", lines.get(0));
        // WAY_POINT and END share this tail: place names, then coordinates as Double.toString
        // prints them.
        String way = "Orly,Orly," + WAY.latitude + "," + WAY.longitude + ",";
        // endsWith is used because the DATE and TIMESTAMP columns depend on the clock; the
        // trailing comma is the empty COMMENT column.
        assertTrue(lines.get(1), lines.get(1).endsWith(",START,Paris,Rue de Rivoli," + START.latitude + "," + START.longitude + ",0.0,"));
        assertTrue(lines.get(2), lines.get(2).endsWith(",WAY_POINT," + way + "0.0,"));
        // Only END carries the added distance, for example 12345.678901234567; the other lines
        // keep 0.0.
        assertTrue(lines.get(3), lines.get(3).endsWith(",END," + way + DISTANCE + ","));
    }

    @Test
    public void fullPrecisionTripReadsBackWithItsPositionsAndDistance() {
        logTrip();
        // Dropping the in-memory state makes readLogBook rebuild the trip from the file alone.
        LogBook.getLogBook().cleanInstance();
        LogBook.getLogBook().readLogBook();
        List<LogBookTrip> trips = LogBook.getLogBook().getListOfFilteredTrips();
        assertEquals(1, trips.size());
        LogBookTrip trip = trips.get(0);
        assertEquals(48.856614, trip.startEvent.latLng.latitude, 1e-5);
        assertEquals(2.352222, trip.startEvent.latLng.longitude, 1e-5);
        assertEquals(48.726206, trip.endEvent.latLng.latitude, 1e-5);
        assertEquals(2.365241, trip.waypointList.get(0).latLng.longitude, 1e-5);
        assertEquals(12345.679, trip.distanceInMeters, 0.01);
        // 12345.679 m is shown as whole kilometres, "12 km".
        assertEquals("12 km", trip.getDistance());
    }

    @Test
    public void fieldsHoldingCommasReadBackWithTheirColumnsInPlace() {
        String filename = RoadSafetyMateLogger.getLogBookFilename(false);
        // Nine columns, with commas inside both location fields and the comment.
        new LogBookCsvWriter(filename).writeLine(new String[] {"01-Jan-2024 10:00:00", "1704103200000", "START",
                "Nantes, Loire-Atlantique", "1 rue Crébillon, Nantes", "47.2184", "-1.5536", "0.0", "Bouchon, A11"});
        LogBookCsvReader reader = new LogBookCsvReader(filename);
        // The first result is discarded; the written row is expected from the second call.
        reader.getNextLogBookEvent();
        LogBookEvent event = reader.getNextLogBookEvent();
        assertEquals(47.2184, event.latLng.latitude, 1e-4);
        assertEquals(-1.5536, event.latLng.longitude, 1e-4);
        // The comma in "Bouchon, A11" comes back as a space, giving two spaces, while the latitude
        // and longitude still parse from their own columns.
        assertEquals("Bouchon  A11", event.comment);
    }
}
