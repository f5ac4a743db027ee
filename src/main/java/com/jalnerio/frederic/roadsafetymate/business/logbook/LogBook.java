/*
 * Process-wide singleton for the driving log book. While driving, addEvent appends START,
 * WAY_POINT and END events to a CSV file through LogBookCsvWriter and tracks whether a trip is
 * running. closeLogBook writes the closing END from either the last stop or the last known
 * location. For display, readLogBook loads every event from the same file once, setPeriodFilter
 * picks a date window, and getListOfFilteredTrips pairs START and END events into trips within
 * that window and sums their distance and time. The getters and formatters report those sums, so
 * readLogBook must run before getListOfFilteredTrips, and that must run before getPeriodAsString
 * and the filtered totals.
 */
package com.jalnerio.frederic.roadsafetymate.business.logbook;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.csv.LogBookCsvReader;
import com.jalnerio.frederic.roadsafetymate.business.csv.LogBookCsvWriter;
import com.jalnerio.frederic.roadsafetymate.utils.CsvFileCleaner;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This is the log book data and API
 */
public class LogBook {

    /**
     * The single instance, created lazily by getLogBook and dropped by cleanInstance.
     */
    private static LogBook LOG_BOOK = null;

    // Did we read the log book ?
    public boolean logBookWasRead = false;

    // Log Book file management
    LogBookCsvWriter logWriter = null;
    /**
     * NOT_STARTED until a START is added, STARTED after a START, ENDED after an END; only STARTED
     * lets waypoints be written and lets closeLogBook write an END.
     */
    private int state =LogBookEvent.NOT_STARTED;
    /**
     * Last known location, used by closeLogBook only when no stop location is recorded.
     */
    private String lastLocationAddress="";
    private String lastLocationCity="";
    private LatLng lastLatLng= null;
    /**
     * Snapshot taken by setLastStopLocation, holding place, time and distance counter at the stop;
     * closeLogBook uses it when hasStopLocation is true.
     */
    public String lastStopLocationAddress="";
    public String lastStopLocationCity="";
    public LatLng lastStopLatLng= null;
    public long lastStopTime=0;
    public double lastDistanceCounterInMeters=0.0;
    /**
     * Set by setLastStopLocation, cleared by a START event and by setHasNoLastStopLocation.
     */
    public boolean hasStopLocation=false;

    // All the event in log book
    ArrayList<LogBookEvent> listOfEvents = null;

    // List of waypoint
    ArrayList<LogBookEvent> waypointList = null;

    // Lis of filtered trip according to user filter
    ArrayList<LogBookTrip> listOfFilteredTrips = null;

    // The real time start event
    LogBookEvent realTimeStartEvent = null;

    // Period filter and totals
    int filterIndex = 0;
    /**
     * Window bounds in epoch milliseconds checked by isInUserPeriod; they are ignored while
     * filterIndex is 0.
     */
    long dateStart = 0;
    long dateEnd = Long.MAX_VALUE;
    /**
     * Recomputed by each getListOfFilteredTrips call over the trips it keeps.
     */
    double totalDistanceInMeters =0.0;
    long totalTimeInSeconds = 0;

    /**
     * True from a START until closeLogBook; an END passed directly to addEvent changes state but
     * leaves this flag true.
     */
    public boolean started = false;
    /**
     * Running distance fed by addDistance; closeLogBook and setLastStopLocation copy it into the
     * END distance.
     */
    public double distanceCounterInMeters =0.0;
    public LatLng lastPositionWithSpeed = null;

    /**
     * Opens the writer on the log book file; events are only read later, by readLogBook.
     */
    public LogBook() {
        String fullFilename = RoadSafetyMateLogger.getLogBookFilename(false);
        logWriter = new LogBookCsvWriter(fullFilename);
        logBookWasRead=false;
        distanceCounterInMeters=0;
    }

    /**
     * Returns the unique instance of this singleton class
     * @return uninstance the unique instance
     */
    public static LogBook getLogBook() {
        // If there is no instance available... create new onbe
        if (null == LOG_BOOK) {
            // Lazy creation on first access.
            LOG_BOOK = new LogBook();
        }
        return LOG_BOOK;
    }

    /**
     * Add new event to log book file
     * if events are START or END, change the logbook state
     *
     * @param _event
     */
    public void addEvent(LogBookEvent _event) {
        // A START is written whatever the current state and becomes the reference for
        // getRealTimeElapsedTime. Clearing hasStopLocation stops a stop recorded during an earlier
        // trip from being used to close this one.
        if (_event.type == LogBookEvent.TYPE_START) {
            logWriter.writeDataLine(_event);
            state = LogBookEvent.STARTED;
            started = true;
            realTimeStartEvent = _event;
            hasStopLocation = false;
        } else if (_event.type == LogBookEvent.TYPE_END) {
            // An END is written whatever the current state.
            logWriter.writeDataLine(_event);
            state = LogBookEvent.ENDED;
        } else if (_event.type == LogBookEvent.TYPE_WPT && state == LogBookEvent.STARTED) {
            // Waypoints are written only while a trip is STARTED and are dropped otherwise; any
            // other event type is ignored.
            logWriter.writeDataLine(_event);
        }
    }

    /**
     * Close the log book by writing en END trip mark
     * on the log book
     */
    public void closeLogBook() {
        // Does nothing unless a trip is STARTED, so calling it again after the END is written adds
        // nothing.
        if (state == LogBookEvent.STARTED) {
            String _city = "";
            String _address = "";
            LatLng _latLng = null;
            long _stopTime = 0;
            double _totalDistance = 0.0;

            // With a stop recorded, the END gets the stop's time and the distance counted at that
            // stop, and the car position is saved in the user configuration. Example: stop at
            // 10:00 with the counter at 12000 m, close at 10:30 with 12400 m, and the END is
            // stamped 10:00 with 12000 m.
            if (getLogBook().hasStopLocation) {
                RoadSafetyMateLogger.logTofile("LOG BOOK", "Close log book with last stop location.");
                _city = lastStopLocationCity;
                _address = lastStopLocationAddress;
                _latLng = lastStopLatLng;
                _stopTime = lastStopTime;
                _totalDistance = lastDistanceCounterInMeters;

                UserConfiguration.getUserConf().setCarPosition(_latLng,lastStopTime);

            } else {
                // Without a stop, the END is stamped now with the current counter and the last
                // known place, whose coordinates stay null if setLastLocation never ran.
                RoadSafetyMateLogger.logTofile("LOG BOOK", "Close log book with last known location.");
                _city = lastLocationCity;
                _address = lastLocationAddress;
                _latLng = lastLatLng;
                _stopTime = System.currentTimeMillis();
                _totalDistance = distanceCounterInMeters;
            }

            LogBookEvent event = new LogBookEvent(_stopTime, LogBookEvent.TYPE_END, _city, _address, _latLng,  _totalDistance,  "");
            // addEvent writes the END and moves the state to ENDED.
            addEvent(event);
            started = false;
        }
    }

    /**
     * An empty city becomes UNKNOWN_PLACE, while a null city is kept as null; the address is
     * stored as given.
     */
    public void setLastLocation(String _cityOrUnknown, String _addressOrUnknown, LatLng _vehiculelatLng) {
        lastLocationCity="".equals(_cityOrUnknown) ? LogBookEvent.UNKNOWN_PLACE : _cityOrUnknown;
        lastLocationAddress=_addressOrUnknown;
        lastLatLng=_vehiculelatLng;
    }

    public void setHasNoLastStopLocation() {
        hasStopLocation=false;
    }

    /**
     * Records the stop snapshot that closeLogBook prefers, together with the current time and
     * distance counter.
     */
    public void setLastStopLocation(String _cityOrUnknown, String _addressOrUnknown, LatLng _vehiculelatLng) {
        RoadSafetyMateLogger.logTofile("LOG BOOK", "setLastStopLocation " + _cityOrUnknown + " " + _addressOrUnknown);
        hasStopLocation =true;
        lastStopLocationCity="".equals(_cityOrUnknown) ? LogBookEvent.UNKNOWN_PLACE : _cityOrUnknown;
        lastStopLocationAddress=_addressOrUnknown;
        lastStopLatLng=_vehiculelatLng;
        lastStopTime=System.currentTimeMillis();
        lastDistanceCounterInMeters=distanceCounterInMeters;
    }

    /**
     * Indexes the string array resource with filterIndex, so the index must be within that array
     * or the lookup throws.
     */
    public String getPeriodFilterTitle(Activity _activity) {
        String listOfPeriods[] = _activity.getResources().getStringArray(R.array.log_book_periods);
        return listOfPeriods [filterIndex ];
    }

    /**
     * set user-defined filter period for displaying the log book
     *
     * @param _filterIndex
     */
    public void setPeriodFilter(int _filterIndex) {
        // Indexes 1 to 8 set a new window; any other index keeps dateStart and dateEnd from the
        // previous call, and 0 turns filtering off in isInUserPeriod.
        filterIndex = _filterIndex;

        // The base calendar is today at 00:00:00 in the default time zone; each period below
        // starts from it.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Day
        if (filterIndex == 1) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            dateStart = calendar.getTimeInMillis();
            // Open periods end 600000 ms (ten minutes) after now.
            dateEnd = System.currentTimeMillis() + 600000L;
        }

        // Yesterday
        if (filterIndex == 2) {
            // Covers the whole previous day, from 00:00:00 to 23:59:59; called on the 15th, it
            // spans the 14th.
            Calendar previousPeriod = (Calendar) calendar.clone();
            previousPeriod.add(Calendar.DAY_OF_YEAR, -1);
            previousPeriod.set(Calendar.HOUR_OF_DAY, 00);
            dateStart = previousPeriod.getTimeInMillis();
            previousPeriod.set(Calendar.HOUR_OF_DAY, 23);
            previousPeriod.set(Calendar.MINUTE, 59);
            previousPeriod.set(Calendar.SECOND, 59);
            dateEnd = previousPeriod.getTimeInMillis();
        }

        // Week
        if (filterIndex == 3) {
            // Moves to the locale's first day of the current week at midnight; on a Wednesday with
            // Monday first, the window starts this Monday at 00:00.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            dateStart = calendar.getTimeInMillis();
            dateEnd = System.currentTimeMillis() + 600000L;
        }

        // Last Week
        if (filterIndex == 4) {
            Calendar previousPeriod = (Calendar) calendar.clone();
            // Steps back one week, then moves to that week's first day at midnight.
            previousPeriod.add(Calendar.WEEK_OF_YEAR, -1);
            previousPeriod.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
            dateStart = previousPeriod.getTimeInMillis();
            // The week's last day is six days after its first, whichever day the locale starts on.
            previousPeriod.add(Calendar.DAY_OF_YEAR, 6);
            previousPeriod.set(Calendar.HOUR_OF_DAY, 23);
            previousPeriod.set(Calendar.MINUTE, 59);
            previousPeriod.set(Calendar.SECOND, 59);
            dateEnd = previousPeriod.getTimeInMillis();
        }

        // Month
        if (filterIndex == 5) {
            // Starts at the first day of the current month at midnight.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            dateStart = calendar.getTimeInMillis();
            dateEnd = System.currentTimeMillis() + 600000L;
        }

        // Last Month
        if (filterIndex == 6) {
            Calendar previousPeriod = (Calendar) calendar.clone();
            // From the first day of the previous month to its actual last day; called in March, it
            // spans Feb 1 00:00:00 to Feb 28 or 29 23:59:59.
            previousPeriod.add(Calendar.MONTH, -1);
            previousPeriod.set(Calendar.DAY_OF_MONTH, 1);
            dateStart = previousPeriod.getTimeInMillis();
            previousPeriod.set(Calendar.DAY_OF_MONTH, previousPeriod.getActualMaximum(Calendar.DAY_OF_MONTH));
            previousPeriod.set(Calendar.HOUR_OF_DAY, 23);
            previousPeriod.set(Calendar.MINUTE, 59);
            previousPeriod.set(Calendar.SECOND, 59);
            dateEnd = previousPeriod.getTimeInMillis();
        }

        // Year
        if (filterIndex == 7) {
            // Starts on January 1 of the current year at midnight.
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            dateStart = calendar.getTimeInMillis();
            dateEnd = System.currentTimeMillis() + 600000L;
        }

        // Last Year
        if (filterIndex == 8) {
            // Starts on January 1 of the previous year at midnight.
            Calendar previousPeriod = (Calendar) calendar.clone();
            previousPeriod.add(Calendar.YEAR, -1);
            previousPeriod.set(Calendar.DAY_OF_YEAR, 1);
            dateStart = previousPeriod.getTimeInMillis();
            previousPeriod.set(Calendar.DAY_OF_MONTH, previousPeriod.getActualMaximum(Calendar.DAY_OF_YEAR));
            previousPeriod.set(Calendar.HOUR_OF_DAY, 23);
            previousPeriod.set(Calendar.MINUTE, 59);
            previousPeriod.set(Calendar.SECOND, 59);
            dateEnd = previousPeriod.getTimeInMillis();
        }
    }

    /**
     * get the list of trip in the selected period
     *
     * @return the filtered list of trip
     */
    public ArrayList<LogBookTrip> getListOfFilteredTrips() {
        // A new list replaces the previous one on each call; getPeriodAsString reads this field.
        listOfFilteredTrips = new ArrayList<LogBookTrip>();
        LogBookEvent startEvent = null;
        LogBookEvent endEvent = null;
        // This local counter hides the field of the same name: 0 means waiting for a START, 1
        // means inside a trip.
        int state = 0;

        // With no events, an empty list is returned and the totals keep their previous values.
        if (listOfEvents == null || listOfEvents.size() == 0) {
            return listOfFilteredTrips;
        }

        totalDistanceInMeters = 0;
        totalTimeInSeconds = 0;

        for (LogBookEvent event : listOfEvents) {
            if ((state == 0)) {
                // Events before the first START, or between an END and the next START, are
                // skipped.
                if ((event.type.equalsIgnoreCase(LogBookEvent.TYPE_START))) {
                    state = 1;
                    startEvent = event;

                    // New waypoint list
                    waypointList = new ArrayList<LogBookEvent>();
                }
            } else if ((state == 1)) {
                // A second START without an END in between replaces the start, so the unfinished
                // trip is dropped.
                if ((event.type.equalsIgnoreCase(LogBookEvent.TYPE_START))) {
                    state = 1;
                    startEvent = event;
                } else if ((event.type.equalsIgnoreCase(LogBookEvent.TYPE_WPT))) {
                    if (waypointList!=null) waypointList.add(event);
                } else if ((event.type.equalsIgnoreCase(LogBookEvent.TYPE_END))) {
                    endEvent = event;
                    state = 0;
                    // The trip is built first because the distance check below uses its computed
                    // distance, which may be the straight-line fallback.
                    LogBookTrip trip = new LogBookTrip(startEvent, endEvent, waypointList);
                    // Keep trips longer than two minutes
                    if (((endEvent.date_as_long - startEvent.date_as_long) > 120000L)) {
                        // Keeps trips over 300 m, or trips whose END recorded NaN. Example: START
                        // 10:00:00, END 10:05:00 with distance 0 and a 2.5 km straight line gives
                        // 300000 ms > 120000 and 2500 m > 300, so the trip is kept.
                        if (trip.distanceInMeters > 300 || Double.isNaN(endEvent.distanceInMeters)) {
                            // Only the start time is checked against the window.
                            if (this.isInUserPeriod(startEvent.date_as_long)) {
                                listOfFilteredTrips.add(trip);
                                // NaN distances are skipped so the total stays a number.
                                if (!Double.isNaN(trip.distanceInMeters))
                                    totalDistanceInMeters += trip.distanceInMeters;
                                totalTimeInSeconds += trip.tripElaspedTimeInSeconds;
                            }
                        }
                    }
                }
            }
        }
        return listOfFilteredTrips;
    }

    /**
     * Are we in the period filter selected by user
     *
     * @param _dateAsLong
     * @return true or false
     */
    public boolean isInUserPeriod(long _dateAsLong) {
        // Both bounds are inclusive.
        if (filterIndex == 0 || (_dateAsLong >= dateStart && _dateAsLong <= dateEnd)) {
            return true;
        }
        return false;
    }

    /**
     * The file is read only once per instance, and this class never clears logBookWasRead, so
     * events written later are seen only by a new instance after cleanInstance.
     */
    public void readLogBook() {
        if (logBookWasRead==false) {
            String fullFilename = RoadSafetyMateLogger.getLogBookFilename(false);
            LogBookCsvReader logBookReader = new LogBookCsvReader(fullFilename);
            boolean fileFinished = false;
            listOfEvents = new ArrayList<LogBookEvent>();
            // Null events are skipped and the loop ends once the reader reports end of file;
            // events stay in file order, which the START and END pairing relies on.
            while (!fileFinished) {
                LogBookEvent event = logBookReader.getNextLogBookEvent();
                if (event != null) {
                    listOfEvents.add(event);
                }
                if (logBookReader.isEndOfFile()) {
                    fileFinished = true;
                }
            }
            logBookWasRead=true;
        }
    }


    /**
     * NaN distances are ignored so one bad reading cannot turn the counter into NaN.
     */
    public void addDistance(double _distanceInMeters) {
        if (!Double.isNaN(_distanceInMeters)) {
            distanceCounterInMeters += _distanceInMeters;
        }
    }

    /**
     * Milliseconds since the last START added to this instance, or 0 before any START.
     */
    public long getRealTimeElapsedTime() {
        return (realTimeStartEvent != null) ? System.currentTimeMillis() - realTimeStartEvent.date_as_long : 0;
    }

    /**
     * Truncates the filtered total, so 12999 m gives 12.
     */
    public int getTotalDistanceInKm() {
        return (int) (totalDistanceInMeters/1000);
    }

    /**
     * Returns the live counter from addDistance, truncated, and not the filtered total.
     */
    public long getTotalDistanceInMeters() {
        return (long) (distanceCounterInMeters);
    }

    public long getTotalTimeInSeconds() {
        return totalTimeInSeconds;
    }

    /**
     * With no filter, the text runs from the first kept trip's date to today, or stays empty if
     * there are no trips; this needs getListOfFilteredTrips to have filled the list first.
     * Otherwise it formats dateStart and dateEnd.
     */
    public String getPeriodAsString() {
        String periodAsString="";

        if (filterIndex == 0) {
            if (listOfFilteredTrips.size()>=1) {
                LogBookTrip tripFirst = listOfFilteredTrips.get(0);
                periodAsString = LogBookTrip.getStringTimeFromTimestamp(tripFirst.startEvent.date_as_long,"dd-MMM-yyyy") + " à aujourd'hui";
            }
        } else {
            periodAsString = LogBookTrip.getStringTimeFromTimestamp(dateStart,"dd-MMM-yyyy") + " au " + LogBookTrip.getStringTimeFromTimestamp(dateEnd,"dd-MMM-yyyy") ;
        }

        return periodAsString;
    }

    /**
     * Get the total elapsed time in the selected period
     * @return
     */
    public String getTotalTimeAsString() {
        // Under 60 s gives "45s", under 3600 s gives "12min 5s", and otherwise seconds are
        // dropped: 7385 s leaves 185 s after 2 hours and gives "2h 3min".
        String formattedTime="";
        if (totalTimeInSeconds<60) {
            formattedTime=totalTimeInSeconds+"s";
        } else if (totalTimeInSeconds<3600) {
            formattedTime=(long) Math.floor(totalTimeInSeconds/60) + "min " + (totalTimeInSeconds % 60) + "s";
        }
        if (totalTimeInSeconds>=3600) {
            long remaining_seconds = (long) (totalTimeInSeconds - (Math.floor(totalTimeInSeconds/3600)*3600));
            long hours = (long) Math.floor(totalTimeInSeconds/3600);
            long minutes = (long) Math.floor(remaining_seconds/60);
            formattedTime=hours + "h " + minutes + "min";
        }

        return formattedTime;
    }

    /**
     * Delete the selected trip
     * @param _trip
     * @return
     */
    public static boolean deleteTrip(LogBookTrip _trip) {
        // Passes the trip's start and end timestamps, as decimal strings, to CsvFileCleaner and
        // returns its processFile result; the in-memory event list is left as it is.
        String fullFilename = RoadSafetyMateLogger.getLogBookFilename(false);
        String startTime = "" + _trip.startEvent.getDateAsLong();
        String endTime = "" +  _trip.endEvent.getDateAsLong();
        CsvFileCleaner csvFileCleaner = new CsvFileCleaner(fullFilename, startTime, endTime);
        boolean result = csvFileCleaner.processFile();
        return result;
    }

    public void cleanInstance() {
        // The next getLogBook call builds a fresh instance, which re-reads the file and restarts
        // the counters; references that are already held keep the old object.
        LOG_BOOK=null;
    }
}
