/*
 * Robolectric tests of business rules and helpers. They cover how a speed POI comment sets type,
 * limit, radius and section, the log book's period filters, distance and bearing maths, rolling
 * means, the tokenizer, both CSV readers, the low-pass filter and the two accelerometer analysers.
 * Most tests call the code directly. The accelerometer tests feed events through Robolectric's
 * sensor shadow and move the main looper's clock, so their timeouts run without real waiting. One
 * test checks a request that reached the local backend server.
 */
package com.jalnerio.frederic.roadsafetymate.business;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.AppTestSupport;
import com.jalnerio.frederic.roadsafetymate.business.csv.LogBookCsvReader;
import com.jalnerio.frederic.roadsafetymate.business.csv.SpeedPoiCsvReader;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBook;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookEvent;
import com.jalnerio.frederic.roadsafetymate.business.poi.SpeedPoi;
import com.jalnerio.frederic.roadsafetymate.business.webservice.GetFreeActivationCodeTask;
import com.jalnerio.frederic.roadsafetymate.detection.AcceleroHelper;
import com.jalnerio.frederic.roadsafetymate.detection.FFTAnalysisResult;
import com.jalnerio.frederic.roadsafetymate.detection.MyFilter;
import com.jalnerio.frederic.roadsafetymate.detection.SpeedByAcceleroHelper;
import com.jalnerio.frederic.roadsafetymate.utils.BluetoothHelper;
import com.jalnerio.frederic.roadsafetymate.utils.FastStringTokenizer;
import com.jalnerio.frederic.roadsafetymate.utils.FileUtils;
import com.jalnerio.frederic.roadsafetymate.utils.MathUtils;
import com.jalnerio.frederic.roadsafetymate.utils.RollingAngleMean;
import com.jalnerio.frederic.roadsafetymate.utils.RollingMean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.IntConsumer;

import backend.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** Reads a comment as SpeedPoiCsvReader does; returns {type, max speed, alert radius, section id, valid}. */
    private static int[] poi(String comment, String speed) {
        // The position plays no part in these rules; only the comment and the second value are
        // read.
        SpeedPoi poi = new SpeedPoi(new LatLng(48.8, 2.3));
        poi.setTypeSpeedAndRadius(comment, speed);
        // The valid flag becomes 1 or 0 so the whole result compares as a single int array.
        return new int[] {poi.getType(), poi.getMaxSpeed(), poi.getAlertRadius(), poi.getId(), poi.isValid ? 1 : 0};
    }

    @Test
    public void speedPoiReadsTypeSpeedRadiusAndSectionFromItsComment() {
        // A fixed radar takes its limit from the comment, whatever the second value. The radius
        // grows with the limit: 90 gives 800 m and 130 gives 1000 m. Matching ignores case, as
        // "Radar fixe" shows.
        assertArrayEquals(new int[] {1, 90, 800, 0, 1}, poi("RADAR FIXE 90", "270"));
        assertArrayEquals(new int[] {1, 130, 1000, 0, 1}, poi("Radar fixe 130", null));
        assertArrayEquals(new int[] {1, 50, 300, 0, 1}, poi("ZONE DE DANGER 50", null));
        // A tunnel radar gets 100 and 500 m; the second value does not change it. Red-light radars
        // and work zones have their own types with 20 and 300 m.
        assertArrayEquals(new int[] {1, 100, 500, 0, 1}, poi("RADAR TUNNEL", "90"));
        assertArrayEquals(new int[] {4, 20, 300, 0, 1}, poi("RADAR FEU ROUGE", "180"));
        assertArrayEquals(new int[] {6, 20, 300, 0, 1}, poi("ZONE DE DANGER CHANTIER", null));
        // For a section start the second value is the limit (70), and 90 is used without it. The
        // id is read from the zero-padded digits, so 00123 gives 123.
        assertArrayEquals(new int[] {2, 70, 300, 123, 1}, poi("TRONCON DEBUT ID 00123", "70"));
        assertArrayEquals(new int[] {2, 90, 300, 456, 1}, poi("TRONCON DEBUT ID 00456", null));
        assertArrayEquals(new int[] {3, 90, 300, 123, 1}, poi("TRONCON FIN ID 00123", null));
        // A mobile radar, and a section end without an id, are marked invalid.
        assertEquals(0, poi("RADAR MOBILE", null)[4]);
        assertEquals(0, poi("TRONCON FIN", null)[4]);
    }

    private static boolean in(LogBook book, long time) {
        return book.isInUserPeriod(time);
    }

    /** The filter takes [from, to): checked a second inside each end and just outside (its start keeps the current ms). */
    private static void assertPeriod(LogBook book, int filter, long from, long to) {
        book.setPeriodFilter(filter);
        assertTrue("filter " + filter, in(book, from + 1000) && in(book, to - 1000));
        // The end is exclusive: a time equal to it is outside.
        assertFalse("filter " + filter, in(book, from - 1) || in(book, to));
    }

    private static long midnight(int field, int value, int unit, int amount) {
        // Calendar.getInstance follows the default locale that @Config sets, which decides which
        // day counts as the first of the week.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(field, value);
        // Example: (DAY_OF_WEEK, MONDAY, WEEK_OF_YEAR, -1) gives midnight of the Monday one week
        // before this week's Monday, the start of last week.
        c.add(unit, amount);
        return c.getTimeInMillis();
    }

    @Test
    @Config(qualifiers = "fr-rFR") // weeks start on Monday, as on the French phones the app is for
    public void logBookPeriodFiltersKeepTheirBoundaries() {
        FileUtils.prepareDedicatedPath();
        LogBook book = new LogBook();
        book.setPeriodFilter(0);
        // Filter 0 keeps every time from 0 to Long.MAX_VALUE.
        assertTrue(in(book, 0) && in(book, Long.MAX_VALUE));
        long today = midnight(Calendar.HOUR_OF_DAY, 0, Calendar.DAY_OF_YEAR, 0);
        long monday = midnight(Calendar.DAY_OF_WEEK, Calendar.MONDAY, Calendar.DAY_OF_YEAR, 0);
        long month = midnight(Calendar.DAY_OF_MONTH, 1, Calendar.MONTH, 0);
        long year = midnight(Calendar.DAY_OF_YEAR, 1, Calendar.YEAR, 0);
        // The running periods end ten minutes after the filter is set.
        long soon = System.currentTimeMillis() + 601000;
        // Odd filters are the running day, week, month and year, up to soon. Each even filter is
        // the whole previous period, ending where the running one starts. soon is ten minutes and
        // one second ahead, so soon minus 1000 ms falls inside the running period and soon itself
        // outside.
        assertPeriod(book, 1, today, soon);
        assertPeriod(book, 2, midnight(Calendar.HOUR_OF_DAY, 0, Calendar.DAY_OF_YEAR, -1), today);
        assertPeriod(book, 3, monday, soon);
        assertPeriod(book, 4, midnight(Calendar.DAY_OF_WEEK, Calendar.MONDAY, Calendar.WEEK_OF_YEAR, -1), monday);
        assertPeriod(book, 5, month, soon);
        assertPeriod(book, 6, midnight(Calendar.DAY_OF_MONTH, 1, Calendar.MONTH, -1), month);
        assertPeriod(book, 7, year, soon);
        assertPeriod(book, 8, midnight(Calendar.DAY_OF_YEAR, 1, Calendar.YEAR, -1), year);
    }

    @Test
    @Config(qualifiers = "en-rUS") // weeks start on Sunday
    public void logBookLastWeekRunsSevenDaysWhenWeeksStartOnSunday() {
        FileUtils.prepareDedicatedPath();
        LogBook book = new LogBook();
        long sunday = midnight(Calendar.DAY_OF_WEEK, Calendar.SUNDAY, Calendar.DAY_OF_YEAR, 0);
        // With weeks starting on Sunday, last week runs seven days from the Sunday before to this
        // Sunday's midnight.
        assertPeriod(book, 4, midnight(Calendar.DAY_OF_WEEK, Calendar.SUNDAY, Calendar.WEEK_OF_YEAR, -1), sunday);
    }

    @Test
    public void mathUtilsDistanceBearingAndParseFloat() {
        LatLng origin = new LatLng(0, 0);
        // 111.19 km is one degree of arc on a sphere of radius 6371 km.
        assertEquals(111.19, MathUtils.distanceKm(origin, new LatLng(1, 0)), 0.01);
        assertEquals(392.2, MathUtils.distanceKm(new LatLng(48.8566, 2.3522), new LatLng(45.7640, 4.8357)), 1);
        // A null end gives NaN rather than an exception.
        assertTrue(Double.isNaN(MathUtils.distanceKm(origin, null)));
        // Bearings are degrees clockwise from north, so due west is 270 and not -90.
        assertEquals(0, MathUtils.bearing(origin, new LatLng(1, 0)), 1e-9);
        assertEquals(90, MathUtils.bearing(origin, new LatLng(0, 1)), 1e-9);
        assertEquals(180, MathUtils.bearing(origin, new LatLng(-1, 0)), 1e-9);
        assertEquals(270, MathUtils.bearing(origin, new LatLng(0, -1)), 1e-9);
        // Results keep about float precision, so long decimals are checked to 1e-5. Exponent forms
        // like -5.0E-4 and the text NaN must also parse.
        assertEquals(48.856614, MathUtils.parseFloat("48.856614333333335"), 1e-5);
        assertEquals(-1.553612, MathUtils.parseFloat("-1.5536123456789012"), 1e-5);
        assertEquals(-0.5, MathUtils.parseFloat("-0.5"), 0);
        assertEquals(-0.0005, MathUtils.parseFloat("-5.0E-4"), 1e-9);
        // A tolerance of 2 allows for float spacing, which is 1 between 2^23 and 2^24, where
        // 1.2345678E7 lies.
        assertEquals(1.2345678E7, MathUtils.parseFloat("1.2345678E7"), 2);
        assertEquals(0, MathUtils.distanceKm(new LatLng(47.2013, -1.5536), new LatLng(47.2013, -1.5536)), 0);
        assertTrue(Float.isNaN(MathUtils.parseFloat("NaN")));
    }

    @Test
    public void rollingMeansStartAfreshWhenInitAgain() {
        RollingMean mean = new RollingMean(4);
        RollingAngleMean angle = new RollingAngleMean(4);
        for (int i = 0; i < 3; i++) {
            mean.add(100);
            angle.add(0);
        }
        // init(2) must drop the three earlier samples and set the window to 2, so the mean is
        // (10+20)/2 = 15 with no 100 left in it.
        mean.init(2);
        angle.init(2);
        mean.add(10);
        mean.add(20);
        // 170 and 190 must give exactly 180, which holds only if the earlier zero angles were
        // dropped by init.
        angle.add(170);
        angle.add(190);
        assertEquals(15, mean.getAverage(), 1e-9);
        assertEquals(180, angle.getAverage(), 1e-6);
    }

    @Test
    public void fastStringTokenizerKeepsEmptyFields() {
        assertArrayEquals(new String[] {"a", "", "b"}, FastStringTokenizer.tokenize("a,,b", ','));
        // A leading or trailing separator gives an empty field at that end, and an empty line
        // gives one empty field rather than an empty array.
        assertArrayEquals(new String[] {"", "a", ""}, FastStringTokenizer.tokenize(",a,", ','));
        assertArrayEquals(new String[] {""}, FastStringTokenizer.tokenize("", ','));
    }

    @Test
    public void noPairedBluetoothDeviceOnAPhoneWithoutBluetooth() {
        // With Bluetooth unsupported, the helper returns an empty list instead of failing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(BluetoothHelper.getListOfBluetoothPairedDevices().isEmpty());
    }

    @Test
    public void freeActivationCodeRequestCarriesTheDeviceIdAndIsRefused() throws Exception {
        UserConfiguration.getUserConf().cleanInstance();
        UserConfiguration.getUserConf().initializeUserConf(AppTestSupport.installFresh());
        BackendServer backend = AppTestSupport.startBackend();
        try {
            JSONObject json = new JSONObject().put("device_id", "a1b2c3");
            // getMessageOrActivationCode is called directly with the device id. The backend
            // refuses the request, and the expected answer is the losing message.
            assertEquals("Perdu", new GetFreeActivationCodeTask(null).getMessageOrActivationCode(json));
            // The event list serves as the failure message, so a missing request shows what did
            // arrive instead.
            assertTrue(backend.events.toString(), backend.events.stream().anyMatch(e -> e.startsWith("get_winner_code") && e.contains("a1b2c3")));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void csvLinesWithEmptyMiddleFieldsKeepTheLaterFieldsInPlace() throws Exception {
        // Fields are longitude, latitude, comment and a fourth value. With the comment empty, 270
        // must stay in the fourth slot and be read as the heading.
        SpeedPoiCsvReader pois = new SpeedPoiCsvReader(new ByteArrayInputStream(
                "2.3522,48.8566,,270\n2.25,48.81,TRONCON DEBUT ID 00123,70\n".getBytes("UTF-8")));
        SpeedPoi poi = pois.getNextPoi();
        assertEquals(48.8566, poi.getLatLng().latitude, 1e-4);
        assertEquals(270, poi.getHeading());
        poi = pois.getNextPoi();
        assertEquals(123, poi.getId());
        assertEquals(70, poi.getMaxSpeed());
        // For a section start the fourth value is its limit, so no heading is set.
        assertEquals(SpeedPoi.NO_HEADING, poi.getHeading());

        // A blank or short line skips only itself, and a last line without '\n' is read.
        pois = new SpeedPoiCsvReader(new ByteArrayInputStream(
                "2.3522,48.8566,RADAR FIXE 90\n\n2.29\n2.41,48.83,RADAR FIXE 50".getBytes("UTF-8")));
        List<SpeedPoi> read = new ArrayList<SpeedPoi>();
        // getNextPoi returns null for a skipped line, so the loop runs to end of file and keeps
        // only non-null results: two POIs out of four lines.
        while (!pois.isEndOfFile()) {
            poi = pois.getNextPoi();
            if (poi != null) {
                read.add(poi);
            }
        }
        assertEquals(2, read.size());
        assertEquals(50, read.get(1).getMaxSpeed());
        // Closing a reader built on a file that does not exist still returns true.
        assertTrue(new LogBookCsvReader(new File(System.getProperty("java.io.tmpdir"), "no_log_book.log").getPath()).closeFile());

        File file = File.createTempFile("log_book", ".log");
        Files.write(file.toPath(), (String.join(",", LogBookEvent.HEADER) + "\n"
                + "01-Jan-2024 10:00:00,1704103200000,START,,,47.2184,-1.5536,0.0,\n"
                + "01-Jan-2024 10:30:00,1704105000000,END,,,,,5000.5,\n"
                + "01-Jan-2024 10:31:00,1704105060000,END,Nantes,,47.25,-1.5,5000.5,\n").getBytes("UTF-8"));
        LogBookCsvReader events = new LogBookCsvReader(file.getPath());
        // The header line gives null, as does the END line below that has no position.
        assertNull(events.getNextLogBookEvent());
        LogBookEvent event = events.getNextLogBookEvent();
        assertEquals(1704103200000L, event.getDateAsLong());
        assertEquals(47.2184, event.latLng.latitude, 1e-4);
        assertEquals(-1.5536, event.latLng.longitude, 1e-4);
        // A distance written as 0.0 is read as zero meters.
        assertEquals(0, event.getDistanceInMeters(), 0);
        assertNull(events.getNextLogBookEvent());
        event = events.getNextLogBookEvent();
        assertEquals(-1.5, event.latLng.longitude, 1e-4);
        assertEquals(5000.5, event.getDistanceInMeters(), 1e-3);
    }

    @Test
    public void lowPassFilterFollowsItsSettings() {
        // 25 Hz at 200 Hz: a steady signal passes whole, one alternating at each sample (100 Hz) is stopped.
        float[] steady = new float[281], alternating = new float[281];
        for (int i = 0; i < 281; i++) {
            steady[i] = 1;
            // Values flip sign at every sample, which is 100 Hz at 200 Hz sampling, the highest
            // frequency those samples can hold.
            alternating[i] = i % 2 == 0 ? 1 : -1;
        }
        MyFilter filter = new MyFilter(200, 25, 1);
        // The last of 281 outputs is checked so the filter's start-up effect has died away.
        assertEquals(1, filter.compute(steady)[280], 0.01);
        assertEquals(0, filter.compute(alternating)[280], 0.01);
    }

    /** The phone's accelerometer, as Android lists it. */
    private static Sensor accelerometer() {
        // Adding the sensor to the shadow SensorManager gives the helpers an accelerometer to
        // register with.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static void idleSeconds(int seconds) {
        // Moves the main looper's clock, firing posted timeouts without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void acceleroAnalysisUsesTheMeasuredRateAndEachStartBeginsAfresh() {
        Sensor sensor = accelerometer();
        AcceleroHelper helper = new AcceleroHelper(RuntimeEnvironment.getApplication());
        List<Float> peaks = new ArrayList<>(); // the vertical peak frequency of each run, -1 for a failure
        helper.setOnAnalyseCompletedListener(new AcceleroHelper.acceleroAnalyserListener() {
            public void onAcceleroAnalyseCompleted(FFTAnalysisResult x, FFTAnalysisResult y,
                                                   FFTAnalysisResult z, boolean failed, double speed) {
                peaks.add(failed ? -1 : z.getPeakFrequency());
            }

            public void onAcceleroSpeedValue(double speed) {
            }
        });
        // A sample every 5.7 ms (175.4 Hz); the phone shakes vertically at 20.56 Hz, 30 FFT bins of 175.4/256 Hz.
        long[] nanos = {1_000_000_000L};
        // The sample loop advances the one-element array, because a lambda can only capture
        // effectively final locals.
        IntConsumer samples = n -> {
            for (int i = 0; i < n; i++, nanos[0] += 5_700_000L) {
                double t = nanos[0] / 1e9;
                shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensor).setTimestamp(nanos[0]).setValues(new float[] {0, 0, (float) (9.81 + Math.sin(2 * Math.PI * 20.56 * t))}).build());
            }
        };
        helper.startAnalysing();
        samples.accept(100);
        // The 100 samples of a stopped run must be discarded; the next run has to fill its own
        // buffer.
        helper.stopAnalysing(); // stopped by its caller before the buffer is full
        idleSeconds(2);
        // Sensor timestamps jump by the same 2 s as the looper, so the measured rate is not taken
        // across runs.
        nanos[0] += 2_000_000_000L;
        helper.startAnalysing();
        samples.accept(282);
        // Only the full second run completes: one peak at 20, and nothing from the stopped run.
        assertEquals(Arrays.asList(20f), peaks);
        idleSeconds(2);
        nanos[0] += 2_000_000_000L;
        helper.startAnalysing(); // 4 s after the first start: its 15 s timeout must not end this run
        // After these 14 s the first start is 18 s old, past its 15 s timeout, while this run is
        // only 14 s old. A timeout left from an earlier start would report this run as failed.
        idleSeconds(14);
        nanos[0] += 14_000_000_000L;
        samples.accept(282);
        // Both full runs report 20 and no failure (-1) is recorded.
        assertEquals(Arrays.asList(20f, 20f), peaks);
    }

    @Test
    public void speedByAcceleroReportsTheTimeoutOfItsCurrentRun() {
        accelerometer();
        SpeedByAcceleroHelper helper = new SpeedByAcceleroHelper(RuntimeEnvironment.getApplication());
        int[] failures = {0};
        helper.setOnAnalyseCompletedListener(new SpeedByAcceleroHelper.acceleroAnalyserListener() {
            public void onAcceleroAnalyseCompleted(FFTAnalysisResult x, FFTAnalysisResult y,
                                                   FFTAnalysisResult z, boolean failed, double speed) {
                if (failed) failures[0]++;
            }

            public void onAcceleroSpeedValue(double speed) {
            }
        });
        helper.startAnalysing();
        // The first run stops after 5 s and a new one starts 1 s later. Its 12 s timeout, if still
        // pending, would fall 1 s before the check below.
        idleSeconds(5);
        helper.stopAnalysing();
        idleSeconds(1);
        helper.startAnalysing();
        idleSeconds(7); // 13 s after the first start, 7 s into this run
        // Still registered for sensor events, so the current run has not been ended by the first
        // run's timeout.
        assertTrue(shadowOf(sensors()).hasListener(helper));
        assertEquals(0, failures[0]);
        idleSeconds(6); // past this run's 12 s
        // Past 12 s into this run, its own timeout unregisters the helper and reports exactly one
        // failure.
        assertFalse(shadowOf(sensors()).hasListener(helper));
        assertEquals(1, failures[0]);
    }
}
