/*
 * Shows the log book's trips on a Google map held by a child SupportMapFragment declared in the
 * fragment's layout. onCreateView inflates the layout, asks the child fragment for its GoogleMap
 * asynchronously, fades in the progress view and sets the activity title. onMapReady stores the
 * map and posts a task 100ms later that sets the map's UI options and calls drawTrips. drawTrips
 * reads the log book and adds markers and a path polyline for each trip, grows the shared
 * bounding-box fields through computeMinMaxLocation, then moves the camera to that box.
 * setIsSingleTrip and setTrip must be called before the view is created, because onCreateView
 * reads selectedTrip for the title.
 */
package com.jalnerio.frederic.roadsafetymate.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBook;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookEvent;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookTrip;
import com.jalnerio.frederic.roadsafetymate.gui.ProgressBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * The map is not this fragment itself but a child fragment, so getMapAsync is called on the
 * fragment found under R.id.mapFragment.
 */
public class MapLocationFragment extends Fragment implements OnMapReadyCallback,
        LogBookUpdatableFragment {

    MapView mapView;
    GoogleMap googleMap = null;

    MarkerOptions markerStart = null;
    MarkerOptions markerEnd = null;

    LatLng freeMarkerPosition = null;

    Polyline focusedZonePolyline = null;

    ProgressBarView mProgress = null;
    LatLng startingPosition = null;
    LatLng endPosition = null;
    private float initialZoomLevel;

    float minParameter = Float.MAX_VALUE;
    float maxParameter = Float.MIN_VALUE;

    double minXvalue = 0.0;
    double maxXvalue = 0.0;

    double maxLoadFactor = 1.0;
    double minLoadFactor = 1.0;

    double maxAltitude = Double.MIN_VALUE;
    double minAltitude = Double.MAX_VALUE;

    boolean altitudeStartDecreasing = false;
    boolean altitudeStartIncreasing = false;
    double maxSmoothedAltitude = Double.MIN_VALUE;
    double minSmoothedAltitude = Double.MAX_VALUE;
    double temporaryMinAltitude = Double.NaN;
    int minAltitudeIndex = -1;
    int maxAltitudeIndex = -1;
    int temporaryMinAltitudeIndex = -1;

    double travelDistance = 0.0;

    boolean firstFocusDone = false;

    String[] items;

    int startBattery = 0;
    int endBattery = 0;

    String liveTrackId = null;

    /**
     * Running bounding box of every plotted point, filled by computeMinMaxLocation and reset by
     * drawTrips; it starts inverted (upper at -MAX, lower at +MAX) so the first point sets all
     * four values.
     */
    double upperLatitude = -Double.MAX_VALUE;
    double lowerLatitude = Double.MAX_VALUE;
    double upperLongitude = -Double.MAX_VALUE;
    double lowerLongitude = Double.MAX_VALUE;

    long firstEpoch = 0;
    long lastEpoch = 0;

    private ListView listViewParameters;
    private ArrayAdapter<String> listAdapter;
    private float mPrevX;
    private float mPrevY;

    float mPreviousX = 0f;
    float mPreviousY = 0f;

    int screenWidth = 256;
    int screenHeight = 256;

    long previousTime = 0;

    int indexPositionAtActionDown = 0;
    int numberOfRecords = 0;

    /**
     * Replaced on each drawTrips call, either with the log book's filtered list or with a
     * one-element list in single-trip mode.
     */
    ArrayList<LogBookTrip> listOfTrips = null;
    /**
     * Created in onMapReady; onDestroyView uses it to drop a draw that is still pending.
     */
    Handler loaderHandler = null;
    Animation animationProgressBarFadeIn;
    Animation animationProgressBarFadeOut;
    /**
     * Becomes true only at the end of drawTrips, so updateList does nothing until a first draw has
     * finished.
     */
    boolean dataWasLoaded = false;
    /**
     * When true, drawTrips ignores the log book list and draws only selectedTrip, and onCreateView
     * reads selectedTrip for the title.
     */
    boolean singleTrip = false;
    LogBookTrip selectedTrip = null;
    String filterName = "";

    public void setIsSingleTrip( boolean _singleTrip ) {
        singleTrip = _singleTrip;
    }

    public void setTrip( LogBookTrip _trip ) {
        selectedTrip = _trip;
    }

    public void setFilterName( String _filterName ) {
        filterName = _filterName;
    }

    /**
     * This is called when the fragment is created
     *
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_map, container, false);

        // The child fragment can only be looked up once the layout holding it is inflated; the map
        // arrives later through onMapReady, so googleMap stays null until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);

        mProgress = (ProgressBarView) v.findViewById(R.id.progressBar);
        // The bar starts at 0 and fades in here; drawTrips raises it per trip and fades it out
        // when done.
        this.mProgress.setValue( 0 );
        this.mProgress.setCircleColor(getResources().getColor(R.color.app_white));
        // Loading fade-in animation
        this.animationProgressBarFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.animate_progress_bar_fadein);
        this.animationProgressBarFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.animate_progress_bar_fadeout);
        mProgress.startAnimation(this.animationProgressBarFadeIn);

        // In single-trip mode the activity switches to its back-navigation setup and the title is
        // "Départ " followed by the trip start time; otherwise the title is the fixed log book
        // title.
        if ( singleTrip ) {
            ((RoadSafetyMateActivity) getActivity()).configureAsBack(RoadSafetyMateActivity.SINGLE_TRIP_LOG_BOOK_MODE);
            String title = "Départ " + selectedTrip.getTripStartTime();
            ((RoadSafetyMateActivity) getActivity()).setTitle(title);
        } else {
            ((RoadSafetyMateActivity) getActivity()).setTitle("Journal");
        }

        return v;
    }

    /**
     * Must be implemented by fragment instances (from interface LogBookUpdatableFragment)
     *
     */
    @Override
    public void updateList() {

        // googleMap is null until onMapReady, and dataWasLoaded is false until the first draw
        // ends. Clearing first removes the earlier markers and polylines, so trips dropped by the
        // filter disappear and the others are not drawn twice.
        if (dataWasLoaded && googleMap != null) {
            googleMap.clear();
            drawTrips();
        }

    }

    /**
     * Draws the trips of the log book on the map and zooms on them
     */
    public void drawTrips() {

        // Resetting the box makes the camera fit only the trips drawn now, not those of an earlier
        // draw.
        upperLatitude = -Double.MAX_VALUE;
        lowerLatitude = Double.MAX_VALUE;
        upperLongitude = -Double.MAX_VALUE;
        lowerLongitude = Double.MAX_VALUE;

        // The log book is read again on every draw, so each redraw uses its current filtered list.
        LogBook.getLogBook().readLogBook();
        listOfTrips = LogBook.getLogBook().getListOfFilteredTrips();

        // possible colors for the polylines displayed on the map
        String[] colorsTxt = getResources().getStringArray(R.array.list_of_colors);
        List<Integer> colors = new ArrayList<Integer>();
        for (int i = 0; i < colorsTxt.length; i++) {
            int newColor = Color.parseColor(colorsTxt[i]);
            colors.add(newColor);
        }

        // if we only want to display a single trip
        if ( singleTrip ) {
            listOfTrips = new ArrayList<LogBookTrip>();
            listOfTrips.add( selectedTrip );
        }

        // Progress is a percentage: with 4 trips it goes 25, 50, 75, 100. With an empty list the
        // loop body never runs, so the division by progressMax is never reached.
        int progressMax = listOfTrips.size();
        int progress = 0;

        for (LogBookTrip trip : listOfTrips) {

            // random color
            int polylineColor = colors.get((int) (Math.random() * colorsTxt.length));

            startingPosition = trip.startEvent.latLng;
            computeMinMaxLocation( startingPosition );

            markerStart = new MarkerOptions().position( startingPosition );
            markerStart.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_map_icon));
            // The anchor puts the icon's horizontal centre and a point near its bottom edge on the
            // coordinate.
            markerStart.anchor(0.5f, 0.9f);

            // The title is shown in the marker's info window, built from the trip's date and start
            // time.
            googleMap.addMarker(markerStart).setTitle("Départ " + trip.getTripDate() + " " + trip.getTripStartTime());

            endPosition = trip.endEvent.latLng;
            computeMinMaxLocation( endPosition );

            markerEnd = new MarkerOptions().position( endPosition );
            markerEnd.anchor( 0.4f, 0.85f);
            markerEnd.icon(BitmapDescriptorFactory.fromResource(R.drawable.end_map_icon));

            googleMap.addMarker(markerEnd).setTitle("Arrivée  temps : " + trip.getTripElapsedTime() + " " + trip.getDistance());

            ArrayList<LogBookEvent> waypointList = trip.waypointList;
            int numberOfPoints = trip.waypointList.size();

            PolylineOptions polylinePathOptions = new PolylineOptions();
            // The path is the start, then each waypoint in list order, then the end, so the line
            // follows the recorded order.
            polylinePathOptions.add( startingPosition );
            for (LogBookEvent eventWpt : trip.waypointList) {

                polylinePathOptions.add(eventWpt.latLng);

                MarkerOptions marker = new MarkerOptions().position( eventWpt.latLng );
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypoint_map_icon));
                marker.anchor(0.5f, 0.5f);
                googleMap.addMarker(marker);

                // Waypoints widen the bounding box as well as the start and end.
                this.computeMinMaxLocation( eventWpt.latLng );
            }
            polylinePathOptions.add( endPosition );


            // draw polyline
            if (polylinePathOptions != null) {
                // Every trip is drawn in the same dark blue at width 9, whatever the color picked
                // above.
                Polyline firstPolyline = googleMap.addPolyline(polylinePathOptions);
                firstPolyline.setColor(getResources().getColor(R.color.app_path_blue_dark));
                firstPolyline.setWidth(9f);
            }

            progress++;
            mProgress.setValue( progress * 100 / progressMax);
        }
        // Setting 100 here also covers an empty list, where the loop never updates the bar.
        this.mProgress.setValue(100);

        // now we have all the min max latitude and longitude of the points

        LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();

        // The four corners of the box go into the builder, which returns the smallest bounds
        // holding them all.
        LatLng position = new LatLng( upperLatitude,  lowerLongitude);
        boundBuilder.include(position);

        position = new LatLng( upperLatitude,  upperLongitude);
        boundBuilder.include(position);

        position = new LatLng( lowerLatitude,  lowerLongitude);
        boundBuilder.include(position);

        position = new LatLng( lowerLatitude,  upperLongitude);
        boundBuilder.include(position);


        LatLngBounds bounds = boundBuilder.build();
        try {
            // newLatLngBounds with a 70-pixel padding throws if the map has not been laid out yet;
            // the empty catch then leaves the camera where it was and firstFocusDone false.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 70));
            firstFocusDone = true;
        } catch (Exception e) { }

        // Loading is finished and happened ok
        dataWasLoaded = true;
        // dataWasLoaded is set even when the camera move failed, so later updateList calls still
        // redraw.
        this.mProgress.startAnimation(this.animationProgressBarFadeOut);
    }

    /**
     * Extends the bounding box of the displayed points with the given position
     *
     * @param _latLng
     */
    public void computeMinMaxLocation( LatLng _latLng ) {


        // Null positions are skipped. Example: (48.8, 2.3) then (45.7, 4.8) leave upper latitude
        // 48.8, lower latitude 45.7, upper longitude 4.8 and lower longitude 2.3.
        if ( _latLng != null ) {

            double latitude = _latLng.latitude;
            double longitude = _latLng.longitude;

            if ( latitude > upperLatitude ) {
                upperLatitude = latitude;
            }

            if ( latitude < lowerLatitude ) {
                lowerLatitude = latitude;
            }

            if ( longitude > upperLongitude ) {
                upperLongitude = longitude;
            }

            if ( longitude < lowerLongitude ) {
                lowerLongitude = longitude;
            }

        }
    }

    /**
     * Changes the bitmap color
     *
     * @param color
     * @param _imageId
     * @return
     */
    private Bitmap changeBitmapColor(int color, int _imageId) {

        // Decodes the image and draws it into a new ARGB_8888 bitmap of the same size through an
        // SRC_ATOP filter, which tints only the pixels that are not transparent, then draws a
        // second decode on top without a filter.
        Bitmap ob = BitmapFactory.decodeResource(getResources(), _imageId);

        Bitmap obm = Bitmap.createBitmap(ob.getWidth(), ob.getHeight(), Bitmap.Config.ARGB_8888);

        Bitmap overlay = BitmapFactory.decodeResource(getResources(), _imageId);

        Bitmap overlaym = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(obm);

        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP));

        canvas.drawBitmap(ob, 0, 0, paint);
        canvas.drawBitmap(overlay, 0, 0, null);

        return obm;
    }


    /**
     * Called when the map is ready; trips are drawn after a 100ms delay
     *
     * @param _googleMap
     */
    @Override
    public void onMapReady( final GoogleMap _googleMap ) {
        // Kept in the field so that updateList and drawTrips draw on this map.
        this.googleMap = _googleMap;
        loaderHandler = new Handler();
        // The Handler is bound to the looper of the thread that calls onMapReady, so the draw runs
        // there 100ms later.
        loaderHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                _googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                _googleMap.getUiSettings().setCompassEnabled(true);
                _googleMap.getUiSettings().setMapToolbarEnabled(false);
                drawTrips();
            }
        }, 100);
    }

    /**
     * Removes the delayed draw, which would otherwise run on a fragment that is gone. onCreateView
     * asks for the map again, so onMapReady posts a new draw when the view comes back.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loaderHandler != null) {
            // Passing null removes every pending post on this handler, including the delayed draw.
            loaderHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Generates a random color
     *
     * @param alpha
     * @return
     */
    public int randomColor(int alpha) {
        // Each channel falls in 0 to 254, since Math.random() stays below 1 and the cast
        // truncates: 0.5 gives 127.
        int r = (int) (Math.random() * 255.0f);
        int g = (int) (Math.random() * 255.0f);
        int b = (int) (Math.random() * 255.0f);

        return Color.argb(alpha, r, g, b);
    }
}
