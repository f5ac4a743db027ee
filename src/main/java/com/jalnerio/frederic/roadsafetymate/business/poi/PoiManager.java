/*
 * Loads speed POIs from the CSV files under the "csv" asset folder into one in-memory list, then
 * answers position queries by scanning that whole list each time. The static getPoiManager gives a
 * shared instance that is created on first use. loadPoiFiles must succeed before any query. Until
 * it does, the queries return null or 0. A failed load records errorLoading and errorMessage,
 * leaves listLoaded false, and lets a later call try again. The vehicle searches skip segment stop
 * POIs, and getRelatedPoi is the only method that looks them up, matching by segment id.
 */
package com.jalnerio.frederic.roadsafetymate.business.poi;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.business.csv.SpeedPoiCsvReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PoiManager {
    
    /**
     * Created on the first call to getPoiManager and kept for later calls.
     */
    private static PoiManager poiManager = null;
    /**
     * Stays null until the first loadPoiFiles call, and each load attempt replaces it with a new
     * empty list.
     */
    List<SpeedPoi> poiList = null;
    
    /**
     * Becomes true only after every CSV file has been read, and every query checks it first.
     */
    private boolean listLoaded = false;
    private boolean errorLoading = false;
    private String errorMessage = "";
    
    /*
     * Constructor
     */
    public PoiManager() {
        setListLoaded(false);
    }
    
    public static PoiManager getPoiManager() {
        if (PoiManager.poiManager == null) {
            PoiManager.poiManager = new PoiManager();
        }
        return PoiManager.poiManager;
    }
    
    /*
     * Reads every CSV file of the "csv" asset folder and keeps the valid POIs.
     */
    public void loadPoiFiles(AssetManager _assetManager) {
        // Once loaded, later calls do nothing. After a failure listLoaded is still false, so a new
        // call starts again from an empty list.
        if (!isListLoaded()) {
            poiList = new ArrayList<SpeedPoi>();
            
            String[] listOfCsv;
            
            try {
                // If listing the folder throws, the error is recorded and the method returns with
                // an empty list that is not marked loaded.
                listOfCsv = _assetManager.list("csv");
            }
            catch (Exception e) {
                errorMessage = "Impossible de lire la base de données. Essayer de redémarrer votre smartphone puis relancer l'application. Vous pouvez également essayer une mise à jour de l'application sur Google Play.";
                errorLoading = true;
                return;
            }

            int id = 0;
            for (int i = 0; i < listOfCsv.length; i++) {
                String filename = "csv/" + listOfCsv[i];
                // The name only has to contain ".csv" somewhere, so "a.csv.bak" also passes; names
                // without it are skipped.
                if (filename.contains(".csv")) {
                    InputStream csvInputStream;
                    try {
                        csvInputStream = _assetManager.open(filename);
                        SpeedPoiCsvReader speedPoiCsvReader = new SpeedPoiCsvReader(csvInputStream);
                        SpeedPoi currentPoi;
                        Log.v("->", "Read file " + filename);
                        // A skipped line gives null before the end of file, so reading goes on
                        // to the end.
                        while (!speedPoiCsvReader.isEndOfFile()) {
                            currentPoi = speedPoiCsvReader.getNextPoi();
                            // Lines the reader skips come back as null, and they are dropped here
                            // along with records marked invalid.
                            if (currentPoi != null && currentPoi.isValid) {
                                id++;
                                poiList.add(currentPoi);
                            }
                        }
                    } catch (IOException e) {
                        // An IOException on any file stops the whole load. POIs from earlier files
                        // stay in poiList, but listLoaded stays false, so no query sees them.
                        errorMessage = "Impossible de lire la base de données. Essayer de redémarrer votre smartphone puis relancer l'application. Vous pouvez également essayer une mise à jour de l'application sur Google Play.";
                        errorLoading = true;
                        return;
                    }
                }
            }
            errorLoading = false;
            setListLoaded(true);
        }
    }
    
    /**
     * Returns 0 until the list has loaded.
     */
    public int getNumberOfPoi() {
        int numberOfPoi = 0;
        if (isListLoaded() && poiList != null) {
            numberOfPoi = poiList.size();
        }
        return numberOfPoi;
    }

    /*
     * Search in the POI list for the closest one from the current vehicle position. 
     */
    public SpeedPoi getClosestPoi(LatLng _latLng) {
        if (_latLng == null) {
            return null;
        }
        
        double currentPositionLatitude = _latLng.latitude;
        double currentPositionLongitude = _latLng.longitude;

        double distanceMini = Double.MAX_VALUE;
        SpeedPoi closerPoi = null;
        double distance = 0.0;
        
        if (isListLoaded()) {
            for (SpeedPoi currentPoi : poiList) {
                // The score is the distance to the edge of the alert zone, and it is negative
                // inside the zone. A POI 700 m away with a 1000 m radius scores -300 and beats one
                // 100 m away with a 300 m radius, which scores -200. A POI without a valid
                // location gives Double.MAX_VALUE, so it stays far away.
                distance = currentPoi.computeDistanceInMeters(currentPositionLatitude, currentPositionLongitude) - currentPoi.getAlertRadius();
                // The comparison is strict, so on a tie the POI earlier in the list is kept.
                if (distance < distanceMini && currentPoi.getType() != SpeedPoi.SPEED_POI_STOP_RADAR) {
                    distanceMini = distance;
                    closerPoi = currentPoi;
                }
            }
        }
        else {
            return null;
        }

        // Null when the list is empty or holds only segment stop POIs.
        return closerPoi;
    }

    /*
     * Search in the POI list for the POIs which alert zone intercept with the vehicle position. 
     */
    public List<SpeedPoi> getListOfPoiAroundVehicle(LatLng _latLng) {
        
        if (_latLng == null) {
            return null;
        }

        double currentPositionLatitude = _latLng.latitude;
        double currentPositionLongitude = _latLng.longitude;

        List<SpeedPoi> relevantListOfPoi = new ArrayList<SpeedPoi>();
        double distance = 0.0;
        
        if (isListLoaded()) {
            for (SpeedPoi currentPoi : poiList) {
                distance = currentPoi.computeDistanceInMeters(currentPositionLatitude, currentPositionLongitude);
                int alertRadius = currentPoi.getAlertRadius();
                // The vehicle must be strictly inside the POI's own alert radius.
                if (distance < alertRadius && currentPoi.getType() != SpeedPoi.SPEED_POI_STOP_RADAR) {
                    relevantListOfPoi.add(currentPoi);
                }
            }
        }
        
        // An empty result becomes null, so callers must check for null rather than for an empty
        // list.
        if (relevantListOfPoi.size() <= 0) {
            relevantListOfPoi = null;
        }

        return relevantListOfPoi;
    }

    /*
     * Search in the POI list for the POIs located inside a radius around the Vehicle. 
     */
    public List<SpeedPoi> getListOfPoiForRadar(LatLng _latLng, int _radiusMeters) {
        
        if (_latLng == null) {
            return null;
        }
        
        double currentPositionLatitude = _latLng.latitude;
        double currentPositionLongitude = _latLng.longitude;

        List<SpeedPoi> radarListOfPoi = new ArrayList<SpeedPoi>();
        double distance = 0.0;
        
        if (isListLoaded()) {
            for (SpeedPoi currentPoi : poiList) {
                distance = currentPoi.computeDistanceInMeters(currentPositionLatitude, currentPositionLongitude);
                // Unlike the alert search, this uses the caller's radius instead of each alert
                // radius and keeps segment stop POIs.
                if (distance < _radiusMeters) {
                    radarListOfPoi.add(currentPoi);
                }
            }
        }
        
        if (radarListOfPoi.size() <= 0) {
            radarListOfPoi = null;
        }

        return radarListOfPoi;
    }

    
    /*
     * Returns the segment stop POI having the same id as the given start POI, or null.
     */
    public SpeedPoi getRelatedPoi(SpeedPoi _startPoi) {
        SpeedPoi poiStop = null;
        SpeedPoi poi = null;
        if (_startPoi == null) {
            // poiStop is still null here, so a null start POI returns null.
            poi = poiStop;
        }
        else {
            int startPoiId = _startPoi.getId();
            if (isListLoaded()) {
                for (SpeedPoi currentPoi : poiList) {
                    // The first stop POI in list order with the same segment id wins. The type of
                    // the given POI is not checked.
                    if (currentPoi.getType() == SpeedPoi.SPEED_POI_STOP_RADAR && currentPoi.getId() == startPoiId) {
                        poi = currentPoi;
                        break;
                    }
                }
            }            
        }
        return poi;
    }


    // Getters & Setters
    public boolean isListLoaded() {
        return listLoaded;
    }
    /**
     * Setting this back to false makes the next loadPoiFiles call rebuild the list from the
     * assets.
     */
    public void setListLoaded(boolean listLoaded) {
        this.listLoaded = listLoaded;
    }
    public boolean isErrorLoading() {
        return errorLoading;
    }
    public void setErrorLoading(boolean errorLoading) {
        this.errorLoading = errorLoading;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
}
