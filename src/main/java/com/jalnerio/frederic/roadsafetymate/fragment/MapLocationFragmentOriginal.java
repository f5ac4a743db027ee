/*
 * Draws the log book's trips on a Google map. The fragment is itself a SupportMapFragment but
 * returns its own layout holding a MapView. onCreateView inflates that layout, starts the MapView,
 * requests a map with getMapAsync and also tries mapView.getMap() to set UI options at once.
 * onMapReady then replaces the shared map field and posts drawTrips 100ms later. drawTrips reads
 * the filtered trips, adds markers and a polyline per trip, widens the shared bounding-box fields
 * through computeMinMaxLocation and moves the camera to them. The lifecycle overrides pass resume,
 * pause, destroy and low-memory events on to the MapView, as a MapView's host must.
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
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBook;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookEvent;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookTrip;
import com.jalnerio.frederic.roadsafetymate.gui.ProgressBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * The view returned from onCreateView is this fragment's own inflated layout, and drawing goes to
 * whatever GoogleMap was last stored in map.
 */
public class MapLocationFragmentOriginal extends SupportMapFragment implements OnMapReadyCallback,
        LogBookUpdatableFragment {

    MapView mapView;
    /**
     * Stays null until mapView.getMap() or onMapReady supplies a map.
     */
    GoogleMap map;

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
     * Bounding box of the drawn points; the inverted start values let the first point passed to
     * computeMinMaxLocation set all four.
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
     * Reassigned on every drawTrips call from the log book's filtered list.
     */
    ArrayList<LogBookTrip> listOfTrips = null;
    /**
     * Created in onMapReady and used by onDestroyView to cancel the delayed draw.
     */
    Handler loaderHandler = null;
    Animation animationProgressBarFadeIn;
    Animation animationProgressBarFadeOut;
    /**
     * Set at the end of drawTrips; updateList redraws only once it is true.
     */
    boolean dataWasLoaded = false;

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
        // The view inflated here, not the one from super.onCreateView, is returned to the
        // framework.
        View v = inflater.inflate(R.layout.fragment_map, container, false);

        this.mapView = (MapView) v.findViewById(R.id.mapView);
        // A MapView must receive onCreate with the saved state before use; the overrides below
        // keep it in step with the fragment.
        this.mapView.onCreate(savedInstanceState);

        mProgress = (ProgressBarView) v.findViewById(R.id.progressBar);
        this.mProgress.setValue( 0 );
        this.mProgress.setCircleColor(getResources().getColor(R.color.app_white));
        // Loading fade-in animation
        this.animationProgressBarFadeIn =  AnimationUtils.loadAnimation(getActivity(), R.anim.animate_progress_bar_fadein);
        this.animationProgressBarFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.animate_progress_bar_fadeout);
        mProgress.startAnimation(this.animationProgressBarFadeIn);



        // The map comes later through onMapReady; the call does not wait.
        this.getMapAsync(this);

        // The map field is set here from mapView.getMap(), then by onMapReady. When getMap()
        // returns null, the UI settings below are not applied.
        map = mapView.getMap();
        if (map != null) {
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setCompassEnabled(true);

            try {
                // MapsInitializer prepares factories such as BitmapDescriptorFactory and
                // CameraUpdateFactory for use; a failure is only printed, and the method carries
                // on.
                MapsInitializer.initialize( getActivity() );
            } catch (Exception e) {
                e.printStackTrace();
            }

            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
        }



        return v;
    }

    /**
     * Must be implemented by fragment instances (from interface LogBookUpdatableFragment)
     *
     */
    @Override
    public void updateList() {

        // Redraws only after a first full draw has finished. The map is cleared first so filtered-out
        // trips go and the others are not drawn twice.
        if ( dataWasLoaded ) {
            map.clear();
            drawTrips();
        }

    }

    /**
     * Draws the trips of the log book on the map and zooms on them
     */
    public void drawTrips() {

        // Resetting the box makes each redraw fit only the current trips.
        upperLatitude = -Double.MAX_VALUE;
        lowerLatitude = Double.MAX_VALUE;
        upperLongitude = -Double.MAX_VALUE;
        lowerLongitude = Double.MAX_VALUE;

        LogBook.getLogBook().readLogBook();
        // The log book is read again on every draw, so a redraw sees its current filter.
        listOfTrips = LogBook.getLogBook().getListOfFilteredTrips();

        // possible colors for the polylines displayed on the map
        String[] colorsTxt = getResources().getStringArray(R.array.list_of_colors);
        List<Integer> colors = new ArrayList<Integer>();
        for (int i = 0; i < colorsTxt.length; i++) {
            int newColor = Color.parseColor(colorsTxt[i]);
            colors.add(newColor);
        }
        // Progress is a percentage: 5 trips give 20, 40, 60, 80, 100. An empty list skips the
        // loop, so the division never runs and the bar stays at 0.
        int progressMax = listOfTrips.size();
        int progress = 0;

        for (LogBookTrip trip : listOfTrips) {

            // random color
            int polylineColor = colors.get((int) (Math.random() * colorsTxt.length));

            startingPosition = trip.startEvent.latLng;
            computeMinMaxLocation( startingPosition );

            markerStart = new MarkerOptions().position( startingPosition );
            markerStart.icon(BitmapDescriptorFactory.fromResource(R.drawable.start_map_icon));
            // The anchor puts the icon's centre and a point near its bottom edge on the start
            // coordinate.
            markerStart.anchor(0.5f, 0.9f);

            map.addMarker(markerStart).setTitle("Départ " + trip.getTripDate() + " " + trip.getTripStartTime());

            endPosition = trip.endEvent.latLng;
            computeMinMaxLocation( endPosition );

            markerEnd = new MarkerOptions().position( endPosition );
            markerEnd.anchor( 0.4f, 0.85f);
            markerEnd.icon(BitmapDescriptorFactory.fromResource(R.drawable.end_map_icon));

            // The end marker's title holds the trip's elapsed time and distance.
            map.addMarker(markerEnd).setTitle("Arrivée  temps : " + trip.getTripElapsedTime() + " " + trip.getDistance());

            ArrayList<LogBookEvent> waypointList = trip.waypointList;
            int numberOfPoints = trip.waypointList.size();

            PolylineOptions polylinePathOptions = new PolylineOptions();
            // The line joins the start, each waypoint in order, then the end.
            polylinePathOptions.add( startingPosition );
            for (LogBookEvent eventWpt : trip.waypointList) {

                polylinePathOptions.add(eventWpt.latLng);

                MarkerOptions marker = new MarkerOptions().position( eventWpt.latLng );
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.waypoint_map_icon));
                marker.anchor(0.5f, 0.5f);
                map.addMarker(marker);

                // Waypoints also widen the bounding box.
                this.computeMinMaxLocation( eventWpt.latLng );
            }
            polylinePathOptions.add( endPosition );


            // draw polyline
            if (polylinePathOptions != null) {
                // All trips use one dark blue at width 9, whatever color was picked above.
                Polyline firstPolyline = map.addPolyline(polylinePathOptions);
                firstPolyline.setColor(getResources().getColor(R.color.app_path_blue_dark));
                firstPolyline.setWidth(9f);
            }

            progress++;
            mProgress.setValue( progress * 100 / progressMax);
        }

        // now we have all the min max latitude and longitude of the points

        LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();

        // The builder turns the four corners into the smallest bounds that hold them.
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
            // If the map has not been laid out, this form of newLatLngBounds throws; the catch
            // leaves the camera unmoved and firstFocusDone false.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 70));
            firstFocusDone = true;
        } catch (Exception e) { }

        // Loading is finished and happened ok
        dataWasLoaded = true;
        // The fade-out runs even if the camera move failed.
        this.mProgress.startAnimation(this.animationProgressBarFadeOut);
    }

    /**
     * Leaves the currently displayed view
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The delayed draw must not run once the view is gone; onMapReady posts it again.
        if (loaderHandler != null) {
            loaderHandler.removeCallbacksAndMessages(null);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // MapView needs each of these lifecycle calls forwarded from its host.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        // The MapView is destroyed before the fragment's own teardown.
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Extends the bounding box of the displayed points with the given position
     *
     * @param _latLng
     */
    public void computeMinMaxLocation( LatLng _latLng ) {


        // Null positions are ignored. Example: (43.6, 1.4) then (44.8, -0.6) give upper latitude
        // 44.8, lower latitude 43.6, upper longitude 1.4 and lower longitude -0.6.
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

        // Decodes the image into a new ARGB_8888 bitmap of the same size through an SRC_ATOP
        // filter, which tints only non-transparent pixels, then draws an unfiltered second decode
        // over it.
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
     * Called when the map is ready
     *
     * @param googleMap
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // drawTrips draws on the map handed here, even when mapView.getMap() gave none.
        map = googleMap;
        // Trips are drawn after a 100ms delay
        loaderHandler = new Handler();
        // A new Handler on the calling thread's looper runs drawTrips 100ms after the map is
        // ready.
        loaderHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawTrips();
            }
        }, 100);
    }


    /**
     * Generates a random color
     *
     * @param alpha
     * @return
     */
    public int randomColor(int alpha) {
        // Each channel lies in 0 to 254 because the random factor is below 1 and the cast
        // truncates: 0.25 gives 63.
        int r = (int) (Math.random() * 255.0f);
        int g = (int) (Math.random() * 255.0f);
        int b = (int) (Math.random() * 255.0f);

        return Color.argb(alpha, r, g, b);
    }
}
