/*
 * Shows where the car was parked on a Google map and frames the camera around it. onCreateView
 * inflates the layout, asks the child map fragment for the map asynchronously and records the
 * screen size. onMapReady keeps the map and posts a task 100 ms later that turns on the
 * my-location layer and controls and then calls drawCarLocation. drawCarLocation reads the stored
 * car position, stop time and last location from UserConfiguration, sets the activity title, adds
 * a car marker and moves the camera. onDestroyView drops that posted task if it has not run yet.
 */
package com.jalnerio.frederic.roadsafetymate.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookTrip;
import com.jalnerio.frederic.roadsafetymate.utils.TimeUtils;

import java.util.ArrayList;

public class CarLocationMapFragment extends Fragment implements OnMapReadyCallback, LogBookUpdatableFragment {


    /**
     * Stays null until onMapReady runs, so drawCarLocation must not be called before then.
     */
    GoogleMap googleMap = null;
    Animation animationProgressBarFadeIn, animationProgressBarFadeOut;
    private float initialZoomLevel;
    String[] items;
    private ArrayAdapter<String> listAdapter;
    private ListView listViewParameters;
    private float mPrevX, mPrevY;
    MarkerOptions markerCarStopPosition = null;

    LatLng startingPosition = null;
    LatLng endPosition = null;

    boolean firstFocusDone = false;
    float mPreviousX = 0, mPreviousY = 0;

    /**
     * Placeholder size until onCreateView overwrites both values with the real display metrics.
     */
    int screenWidth = 256;
    int screenHeight = 256;
    long previousTime = 0;




    int indexPositionAtActionDown = 0;




    int numberOfRecords = 0;

    ArrayList<LogBookTrip> listOfTrips = null;




    public void setIsSingleTrip(boolean _singleTrip)
    {
        singleTrip = _singleTrip;
    }
    public void setTrip(LogBookTrip _trip)
    {
        selectedTrip = _trip;

    }
    public void setFilterName(String _filterName)
    {
        filterName = _filterName;
    }
    MapView mapView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // ici c du code d'initialisation (interne a Android)
        View v = inflater.inflate(R.layout.fragment_car_location_map, container, false);


        // The layout must contain a SupportMapFragment with this id, or the cast result is null
        // and the next call throws.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.carLocationMapFragment);
        // The map is not ready yet; onMapReady is called later with it, passing this fragment as
        // the callback.
        mapFragment.getMapAsync(this);

        ((RoadSafetyMateActivity)getActivity()).setTitle("Où est ma voiture ?");



        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        ((RoadSafetyMateActivity)getActivity()).configureAsBack(RoadSafetyMateActivity.BACK_MODE);

        return v;
    }





    public void updateList()
    {
        if (dataWasLoaded)
        {
        }
    }

    boolean singleTrip = false;
    LogBookTrip selectedTrip = null;
    String filterName = "";




    public void drawCarLocation()
    {
        LatLng posLatLng = UserConfiguration.getUserConf().getCarPosition();
        if (posLatLng != null)
        {
            long time = UserConfiguration.getUserConf().getCarStopTime();
            // Shown as the title when the stop time is 0 or when formatting it throws.
            String carStopTimeAsString = "Heure inconnue";
            if (time != 0)
            {
                try
                {
                    carStopTimeAsString = "Localisée à "+TimeUtils.getTimeAsString(time, "HH:mm:ss");
                }
                catch (Exception e)
                {

                }
            }
            ((RoadSafetyMateActivity)getActivity()).setTitle(carStopTimeAsString);

            // The anchor places the icon so the point a quarter across and near the bottom of the
            // image sits on the car position.
            markerCarStopPosition = new MarkerOptions().position(posLatLng);
            markerCarStopPosition.icon(BitmapDescriptorFactory.fromResource(R.drawable.car_at_parking_icon));
            markerCarStopPosition.anchor(0.25f, 0.95f);
            // Relies on googleMap having been set by onMapReady, which is the only caller path in
            // this class.
            Marker carStopMarker = googleMap.addMarker(markerCarStopPosition);
            carStopMarker.setTitle(carStopTimeAsString);




            // build a bounding box including position of the car
            LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
            boundBuilder.include(posLatLng);
            // Without a last location the bounds hold the car position alone.
            LatLng vehiculeLocation = UserConfiguration.getUserConf().getLastLocation();
            if (vehiculeLocation != null) {
                boundBuilder.include(vehiculeLocation);
                // Mirrors the last location through the car position, so the car ends up at the
                // centre of the bounds; with car latitude 48.0 and last latitude 48.2, lat is 48.0
                // - 0.2 = 47.8.
                double lat = posLatLng.latitude - (vehiculeLocation.latitude - posLatLng.latitude);
                double lg = posLatLng.longitude - (vehiculeLocation.longitude - posLatLng.longitude);
                boundBuilder.include(new LatLng(lat, lg));
            }

            // Never empty, because the car position is always included above.
            LatLngBounds bounds = boundBuilder.build();

            try
            {
                // The padding is a third of the screen's shorter side, e.g. 360 px on a 1080 px
                // wide portrait screen, so in landscape it still fits the map's height. If the
                // move throws, firstFocusDone stays false.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, Math.min(screenWidth, screenHeight) / 3));
                firstFocusDone = true;
            }
            catch (Exception e) {
            }
        }
        else
        {
            ((RoadSafetyMateActivity)getActivity()).setTitle("Position non connue");
        }

    }
    Handler loaderHandler = null;

    @Override
    public void onMapReady(final GoogleMap _googleMap) {

        googleMap = _googleMap;

        // Created in onMapReady, so the posted task runs on the thread that delivered the map
        // callback.
        loaderHandler = new Handler();
        loaderHandler.postDelayed(new Runnable() {
            @Override
            public void run() {


                // show blue location
                _googleMap.setMyLocationEnabled(true);
                _googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                _googleMap.getUiSettings().setCompassEnabled(true);
                _googleMap.getUiSettings().setMapToolbarEnabled(false);

                drawCarLocation();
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
            loaderHandler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Each channel is Math.random() times 255 truncated to an int, giving 0 to 254, while alpha is
     * passed through unchanged.
     */
    public int randomColor(int alpha) {
        int red = (int) (Math.random() * 255);
        int green = (int) (Math.random() * 255);
        int blue = (int) (Math.random() * 255);

        return Color.argb(alpha, red, green, blue);
    }


    boolean dataWasLoaded = false;
}
