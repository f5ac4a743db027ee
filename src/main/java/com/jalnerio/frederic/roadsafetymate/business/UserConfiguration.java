/*
 * Keeps the app's user settings and timestamps in one shared object backed by a private
 * SharedPreferences file. getUserConf hands out a single lazily created instance.
 * initializeUserConf must then be called with a Context to open the file and copy each stored
 * value, or its default, into the fields. Most setters update a field and immediately commit it
 * under its own key, and most getters return the cached field, while the car position methods and
 * getReportIndex read the file directly. A few values are derived rather than stored: detection
 * thresholds come from the sensibility level, and icons come from a volume or vibration level.
 */
package com.jalnerio.frederic.roadsafetymate.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

public class UserConfiguration {

	/**
	 * Single shared instance; null until the first getUserConf call, and null again after
	 * cleanInstance.
	 */
	private static UserConfiguration USER_CONFIGURATION = null;
	
	/**
	 * Context passed to initializeUserConf. appIsInstalled uses it to reach the PackageManager, so
	 * it stays null until initialization.
	 */
	Context appContext = null;
	
	// Preference file : 
	public static final String PREFERENCE = "flight_recorder_preferences";

	// Preference option : 
	SharedPreferences sharedPreferences = null;
	
    /**
     * Returned as is by getGpsUpdatePeriod; nothing in this class stores or overrides it.
     */
    public static final int DEFAULT_GPS_UPDATING_PERIOD = 125;

	public static final boolean ENABLED = true;
	public static final boolean DISABLED = false;
	
	// Keep screen on at launch : 
	public static final int NO_SCREEN_FOCUS = 2;
	/**
	 * Values for keepScreenType. SHOW_SCREEN_ON_ALERT (0) is both the field's initial value and
	 * the fallback when the key is absent.
	 */
	public static final int LOCK_SCREEN_ON = 1;
	public static final int SHOW_SCREEN_ON_ALERT = 0;
	public static final int NO_SCREEN_FOCUS_WAZE = 3;
	
	public static final int ZERO_REMAINING = 4;
	public static final int ONE_REMAINING = 3;
	public static final int TWO_REMAINING = 2;
	
	// Mode : 
	int selectedMode = AUTO_MODE;
	/**
	 * Values for selectedMode, which initializeUserConf loads with AUTO_MODE as its default.
	 */
	public static final int MANUAL_MODE = 1;
	public static final int AUTO_MODE = 2;
	public static final int OFF_MODE = 3;
	
	// Charger status :
	public static final int NO_CHARGING = 0;
	/**
	 * Values for lastChargerStatus and startingStatus; these two fields use opposite defaults,
	 * NO_CHARGING and CHARGING.
	 */
	public static final int CHARGING = 1;
	
	boolean enabledMode = true;
	int selectedVolume = 80;
	int vibrationLevel = 2;
	int firstUse = 0;
	int firstModeOn = 1;
	int firstLaunch = 1;
	long lastSpeedAnalysisTime = 0;
	long lastDetectionTime = 0;
	long lastAcceleroAnalysisTime = 0;
	long purchaseTime = 0;
	long lastDetectionInfoTime = 0;
	long lastServiceLaunchTime = 0;
	
	int minPeakFreq = 20;
	int minPeakAmp = 20;
	float ratioFreq = 1.4f;
	
	int lastChargerStatus = NO_CHARGING;
	int moveDetectorState = 100;
	boolean displayAutoModeIcon = true;
	boolean launchAtBoot = true;
	String alertSoundUri = "";
	private int orientation = 1;
	private boolean initialized = false;
	
	private boolean sensorAlertDone = false;
	
	/**
	 * Selects the detection thresholds: getMinPeakFrequency, getMinPeakAmplitude and
	 * getFrequencyRatio each map levels 1, 2 and 3 to fixed numbers.
	 */
	private int sensibilityLevel = 1;
	
	boolean onCheatMode = false;
	
	boolean sendInfoDisplayed = false;
	
	boolean bipEnabled = true;
	
	int keepScreenType = SHOW_SCREEN_ON_ALERT;
	int startingStatus = CHARGING;
	
	float lastSoundLevel = 0f;
	long lastGamblingTime = 0;
	
	boolean bluetoothSensitive = false;
	
	String bluetoothDevices = "";
	
	boolean franceEnabled = true;
	
	boolean appIsRunning = false;
	
	//in seconds : 
	int serviceActivationDelay = 60;
		
	int lastInstalledVersion = 0;
	
	boolean recognitionEnabled = false;
	
	boolean underSpeedProcessRecognition = false;
	
	/**
	 * Cached copies only. getCarPosition and getCarStopTime refresh them from the file on every
	 * call, so setCarPosition and resetCarPosition write only the file.
	 */
	boolean carPositionSet = false;
	double carPositionLat = 0;
	double carPositionLong = 0;
	long carStopTime = 0;
	
	int lastLogBookFilterIndex = 0;
	
	/**
	 * Held in memory only and never written to the preference file, so it is lost with the
	 * instance or the process.
	 */
	LatLng lastVehiculelatLng = null; 
	
	/**
	 * Public in-memory flag with no accessor and no persistence.
	 */
	public boolean helpWasCalled = false;
	
	/**
	 * Creates the instance on first call without loading anything. Callers still need
	 * initializeUserConf before using any setter, because the setters dereference
	 * sharedPreferences.
	 */
	public static UserConfiguration getUserConf(){
		
		if(USER_CONFIGURATION == null){
			USER_CONFIGURATION = new UserConfiguration();
		}
		
		return USER_CONFIGURATION;
	}

	/**
	 * Clears the static reference even though this is an instance method. Holders of this object
	 * can keep using it, but the next getUserConf returns a new, uninitialized instance.
	 */
	public void cleanInstance(){
		USER_CONFIGURATION = null;
	}
	
	/**
	 * Opens the preference file in mode 0 (Context.MODE_PRIVATE) and overwrites every persisted
	 * field with its stored value or a fallback. Call it once per instance before any setter or
	 * appIsInstalled. Some fallbacks differ from the field initializers; for example, a missing
	 * lastSoundLevel key yields 30f rather than 0f.
	 */
	public void initializeUserConf(Context _context){

		appContext  = _context;
		
		sharedPreferences = appContext.getSharedPreferences(PREFERENCE, 0);

		// initialized is set only on this branch; if the file did not open, the fields keep their
		// initializers.
		if(sharedPreferences != null) {
			
			selectedMode = sharedPreferences.getInt("selectedMode", AUTO_MODE);
			selectedVolume = sharedPreferences.getInt("selectedVolume", 80);
			vibrationLevel = sharedPreferences.getInt("vibrationLevel", 2);
			
			enabledMode = sharedPreferences.getBoolean("enabledMode", true);
			firstUse = sharedPreferences.getInt("firstUse", 0);
			firstModeOn = sharedPreferences.getInt("firstModeOn", 1);
			firstLaunch = sharedPreferences.getInt("firstLaunch", 1);
			
			minPeakFreq = sharedPreferences.getInt("minPeakFrequency", 15);
			minPeakAmp = sharedPreferences.getInt("minPeakAmplitude", 20);
			ratioFreq = sharedPreferences.getFloat("ratioFrequency", 1.4f);
			
			lastSpeedAnalysisTime = sharedPreferences.getLong("lastSpeedAnalysisTime", 0);
			lastAcceleroAnalysisTime = sharedPreferences.getLong("lastAcceleroAnalysisTime", 0);
			lastDetectionTime = sharedPreferences.getLong("lastDetectionTime", 0);
			lastDetectionInfoTime = sharedPreferences.getLong("lastDetectionInfoTime", 0);
			// purchaseTime is persisted under the key "favoriteColor", so this key must stay in
			// step with setPurchaseTime.
			purchaseTime = sharedPreferences.getLong("favoriteColor", 0);

			moveDetectorState = sharedPreferences.getInt("moveDetectorState", 100);
			
			launchAtBoot = sharedPreferences.getBoolean("launchAtBoot", true);
			
			displayAutoModeIcon = sharedPreferences.getBoolean("displayAutoModeIcon", true);
			
			alertSoundUri = sharedPreferences.getString("alertSound", "");
			
			bipEnabled = sharedPreferences.getBoolean("bipEnabled", true);
			
			keepScreenType = sharedPreferences.getInt("keepScreenType", SHOW_SCREEN_ON_ALERT);
			
			lastChargerStatus = sharedPreferences.getInt("lastChargerStatus", NO_CHARGING);

			startingStatus = sharedPreferences.getInt("startingStatus", CHARGING);
			
			lastSoundLevel = sharedPreferences.getFloat("lastSoundLevel", 30f);
			
			lastGamblingTime = sharedPreferences.getLong("lastGamblingTime", 0);
			
			sensibilityLevel = sharedPreferences.getInt("sensibilityLevel", 1);
			
			bluetoothSensitive = sharedPreferences.getBoolean("bluetoothSensitive", false);
			
			bluetoothDevices = sharedPreferences.getString("bluetoothDevices", "");
			
			appIsRunning = sharedPreferences.getBoolean("appIsRunning", false);
			
			franceEnabled = sharedPreferences.getBoolean("franceEnabled", true);
			
			lastServiceLaunchTime = sharedPreferences.getLong("lastServiceLaunchTime", 0);
			
			serviceActivationDelay =  sharedPreferences.getInt("serviceActivationDelay", 60);
			
			lastInstalledVersion = sharedPreferences.getInt("lastInstalledVersion", 0);
			
			recognitionEnabled = sharedPreferences.getBoolean("recognitionEnabled", false);
			
			underSpeedProcessRecognition = sharedPreferences.getBoolean("underSpeedProcessRecognition", false);
			
			lastLogBookFilterIndex = sharedPreferences.getInt("lastLogBookFilterIndex", 0);
			
			carPositionSet = sharedPreferences.getBoolean("carPositionSet", false);
			// SharedPreferences has no double type, so the coordinates come back as floats and are
			// widened to double here.
			carPositionLat =  sharedPreferences.getFloat("carPositionLat", 0);
			carPositionLong =  sharedPreferences.getFloat("carPositionLong", 0);
			carStopTime = sharedPreferences.getLong("carStopTime", 0);
			
			initialized = true;
		}
	}
	
	/**
	 * Updates memory only; see lastVehiculelatLng.
	 */
	public void setLastLocation(LatLng _lastVehiculelatLng){
		lastVehiculelatLng = _lastVehiculelatLng;
	}
	
	public LatLng getLastLocation(){
		return lastVehiculelatLng;
	}
	
	/**
	 * Writes the flag, both coordinates and the stop time in a single editor commit, so all four
	 * keys change together. Only the file changes here; the cached fields catch up on the next
	 * getCarPosition or getCarStopTime. _latLng must be non-null because its members are read
	 * directly.
	 */
	public void setCarPosition(LatLng _latLng, long _stopTime){
		
		RoadSafetyMateLogger.logTofile("USER CONF", "Set car position: "+_latLng);
		
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("carPositionSet", true);
        // Narrowed from double to float to fit putFloat, which keeps about seven significant
        // digits.
        editor.putFloat("carPositionLat", (float)_latLng.latitude);
        editor.putFloat("carPositionLong", (float)_latLng.longitude);
        editor.putLong("carStopTime", _stopTime);
        editor.commit();
	}
	
	/**
	 * Rereads the flag and coordinates from the file on each call. Returns null when no position
	 * is set, for example after resetCarPosition.
	 */
	public LatLng getCarPosition(){
		LatLng latLng = null;
		carPositionSet = sharedPreferences.getBoolean("carPositionSet", false);
		if(carPositionSet){
			carPositionLat = sharedPreferences.getFloat("carPositionLat", 0);
			carPositionLong = sharedPreferences.getFloat("carPositionLong", 0);
			latLng = new LatLng(carPositionLat, carPositionLong);
		}

		return latLng;
	}
	
	/**
	 * Returns 0 whenever the flag is false, even though resetCarPosition leaves the last stop time
	 * in the file.
	 */
	public long getCarStopTime(){
		carStopTime = sharedPreferences.getLong("carStopTime", 0);
		carPositionSet = sharedPreferences.getBoolean("carPositionSet", false);
		return carPositionSet ? carStopTime : 0;
	}
	
	/**
	 * Clears only the flag. The old coordinates and stop time stay stored, but getCarPosition and
	 * getCarStopTime hide them while the flag is false.
	 */
	public void resetCarPosition(){
		
		RoadSafetyMateLogger.logTofile("USER CONF", "Reset car position");
		
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("carPositionSet", false);
        editor.commit();
	}
	
	/**
	 * Setters of this shape update the cached field and then call commit, which writes
	 * synchronously and blocks the calling thread until the write finishes; the boolean result of
	 * commit is ignored.
	 */
	public void setUnderSpeedProcessRecognition(boolean _underSpeedProcessRecognition){
		underSpeedProcessRecognition = _underSpeedProcessRecognition;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("underSpeedProcessRecognition", underSpeedProcessRecognition);
        editor.commit();
	}
	
	public boolean isUnderSpeedProcessRecognition(){
		return underSpeedProcessRecognition;
	}
	
	/**
	 * Persists under "recognitionEnabled", which isRecognitionEnabled reads back through the
	 * cached field.
	 */
	public void setUnderRecognition(boolean _recognitionEnabled){
		recognitionEnabled = _recognitionEnabled;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("recognitionEnabled", recognitionEnabled);
        editor.commit();
	}
	
	public boolean isRecognitionEnabled(){
		return recognitionEnabled;
	}
	
	public void setLastLogBookFilterIndex(int _lastLogBookFilterIndex){
		lastLogBookFilterIndex = _lastLogBookFilterIndex;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("lastLogBookFilterIndex", lastLogBookFilterIndex);
        editor.commit();
	}
	
	public int getLastLogBookFilterIndex(){
		return lastLogBookFilterIndex;
	}
	
	/**
	 * A missing key loads as 0 in initializeUserConf.
	 */
	public void setLastInstalledVersion(int _lastInstalledVersion){
		lastInstalledVersion = _lastInstalledVersion;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("lastInstalledVersion", lastInstalledVersion);
        editor.commit();
	}
	
	public int getLastInstalledVersion(){
		return lastInstalledVersion;
	}
	
	/**
	 * Persisted, so the last value committed before the process ends is what initializeUserConf
	 * restores on the next start.
	 */
	public void setAppIsRunning(boolean _running){
		appIsRunning = _running;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("appIsRunning", appIsRunning);
        editor.commit();
	}
	
	public boolean isAppIsRunning(){
		return appIsRunning;
	}
	
	public void setFranceEnabled(boolean _france){
		franceEnabled = _france;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("franceEnabled", franceEnabled);
        editor.commit();
	}
	
	public boolean isFranceEnabled(){
		return franceEnabled;
	}
	
	public void setBluetoothSensitive(boolean _sensitive){
		bluetoothSensitive = _sensitive;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("bluetoothSensitive", bluetoothSensitive);
        editor.commit();
	}
	
	public boolean isBluetoothSensitive(){
		return bluetoothSensitive;
	}
	
	/**
	 * Stored as a single string exactly as given; an absent key loads as "".
	 */
	public void setBluetoothDevices(String _device){
		bluetoothDevices = _device;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("bluetoothDevices", bluetoothDevices);
        editor.commit();
	}
	
	public String getBluetoothDevices(){
		return bluetoothDevices;
	}
	
	/**
	 * Delay in seconds; initializeUserConf falls back to 60 when the key is unset.
	 */
	public void setServiceActivationDelay(int _delay_in_seconds){
		serviceActivationDelay = _delay_in_seconds;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("serviceActivationDelay", serviceActivationDelay);
        editor.commit();
	}
	
	public int getServiceActivationDelay(){
		return serviceActivationDelay;
	}
	
	/**
	 * Also changes the results of the three threshold getters, because they read sensibilityLevel
	 * directly.
	 */
	public void setSensibilityLevel(int _level){
		sensibilityLevel = _level;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("sensibilityLevel", sensibilityLevel);
        editor.commit();
	}
	
	public int getSensibilityLevel(){
		return sensibilityLevel;
	}
	
	public void setBipEnabled(boolean _enabled){
		bipEnabled = _enabled;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("bipEnabled", bipEnabled);
        editor.commit();
	}
	
	public boolean isBipEnabled(){
		return bipEnabled;
	}
	
	/**
	 * Persisted as a float; initializeUserConf falls back to 30f if the key is missing.
	 */
	public void setLastSoundLevel(float _level){
		lastSoundLevel = _level;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat("lastSoundLevel", lastSoundLevel);
        editor.commit();
	}
	
	public float getLastSoundLevel(){
		return lastSoundLevel;
	}
	
	public void setLastGamblingTime(long _lastGamblingTime){
		lastGamblingTime = _lastGamblingTime;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastGamblingTime", lastGamblingTime);
        editor.commit();
	}
	
	public long getLastGamblingTime(){
		return lastGamblingTime;
	}
	
	public void setStartingStatus(int _status){
		startingStatus = _status;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("startingStatus", startingStatus);
        editor.commit();
	}
	
	public int getStartingStatus(){
		return startingStatus;
	}
	
	public void setKeepScreenType(int _type){
		keepScreenType =  _type;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("keepScreenType", keepScreenType);
        editor.commit();
	}
	
	public int getKeepScreenType(){
		return keepScreenType;
	}
	
	public void setDisplayAutoModeIcon(boolean _enabled){
		displayAutoModeIcon = _enabled;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("displayAutoModeIcon", displayAutoModeIcon);
        editor.commit();
	}
	
	public boolean isDisplayAutoModeIcon(){
		return displayAutoModeIcon;
	}

	public void setAlertSound(String _alertSound){
		alertSoundUri = _alertSound;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("alertSound", alertSoundUri);
        editor.commit();
	}

	public String getAlertSound(){
		return alertSoundUri;
	}
	/**
	 * Writes under "favoriteColor", the same key initializeUserConf reads into purchaseTime.
	 */
	public void setPurchaseTime(long _time){
		purchaseTime = _time;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("favoriteColor", purchaseTime);
        editor.commit();
	}
	
	public long getPurchaseTime(){
		return purchaseTime;
	}
	
	public void setLastDetectionInfoTime(long _timer){
		lastDetectionInfoTime = _timer;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastDetectionInfoTime", lastDetectionInfoTime);
        editor.commit();
	}
	
	public long getLastDetectionInfoTime(){
		return lastDetectionInfoTime;
	}
	
	
	public void setLastDetectionTime(long _timer){
		lastDetectionTime = _timer;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastDetectionTime", lastDetectionTime);
        editor.commit();
	}
	
	public long getLastDetectionTime(){
		return lastDetectionTime;
	}
	
	public void setLastAcceleroAnalysisTime(long _timer){
		lastAcceleroAnalysisTime = _timer;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastAcceleroAnalysisTime", lastAcceleroAnalysisTime);
        editor.commit();
	}
	
	public long getLastAcceleroAnalysisTime(){
		return lastAcceleroAnalysisTime;
	}
	
	public void setLastSpeedAnalysisTime(long _timer){
		lastSpeedAnalysisTime = _timer;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastSpeedAnalysisTime", lastSpeedAnalysisTime);
        editor.commit();
	}
	
	public long getLastSpeedAnalysisTime(){
		return lastSpeedAnalysisTime;
	}
	
	/**
	 * initializeUserConf falls back to 100 when this key is unset.
	 */
	public void setMoveDetectorState(int _state){
		moveDetectorState = _state;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("moveDetectorState", moveDetectorState);
        editor.commit();
	}
	
	public int getMoveDetectorState(){
		return moveDetectorState;
	}
	
	public void setLastChargerStatus(int _lastChargerStatus){
		lastChargerStatus = _lastChargerStatus;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("lastChargerStatus", lastChargerStatus);
        editor.commit();
	}
	
	public int getLastChargerStatus(){
		return lastChargerStatus;
	}
	
	public void setSelectedMode(int _mode){
		selectedMode = _mode;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("selectedMode", selectedMode);
        editor.commit();
	}
	
	// Always reports auto mode, whatever was stored
	public int getSelectedMode(){
		return AUTO_MODE;
	}
	
	public void setLaunchAtBoot(boolean _enabled){
		launchAtBoot = _enabled;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("launchAtBoot", launchAtBoot);
        editor.commit();
	}
	
	public boolean isLaunchAtBoot(){
		return launchAtBoot;
	}
	
	/**
	 * Backs the field enabledMode under the key "enabledMode", with true as the fallback.
	 */
	public void setEnabled(boolean _enabled){
		enabledMode = _enabled;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("enabledMode", enabledMode);
        editor.commit();
	}
	
	public boolean isEnabled(){
		return enabledMode;
	}

	public void setVibrationLevel(int _level){
		vibrationLevel = _level;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("vibrationLevel", vibrationLevel);
        editor.commit();
	}
	
	public int getVibrationLevel(){
		return vibrationLevel;
	}
	
	public void setSelectedVolume(int _volume){
		selectedVolume = _volume;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("selectedVolume", selectedVolume);
        editor.commit();
	}
	
	public int getSelectedVolume(){
		return selectedVolume;
	}
	
	/**
	 * firstUse falls back to 0 on load, while firstModeOn and firstLaunch fall back to 1.
	 */
	public void setFirstUse(int _value){
		firstUse = _value;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("firstUse", firstUse);
        editor.commit();
	}
	
	public int getFirstUse(){
		return firstUse;
	}
	
	public void setFirstModeOn(int _value){
		firstModeOn = _value;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("firstModeOn", firstModeOn);
        editor.commit();
	}
	
	public int getFirstModeOn(){
		return firstModeOn;
	}
	
	public void setFirstLaunch(int _value){
		firstLaunch = _value;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("firstLaunch", firstLaunch);
        editor.commit();
	}
	
	public int getFirstLaunch(){
		return firstLaunch;
	}
	
	/**
	 * Persistent counter: reads reportIndex (0 if absent), adds one, commits and returns the new
	 * value. The first call therefore returns 1, and each call uses up a number. After
	 * Integer.MAX_VALUE the int wraps to a negative value.
	 */
	public int getReportIndex(){
		int reportIndex = sharedPreferences.getInt("reportIndex", 0);
		reportIndex++;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("reportIndex", reportIndex);
        editor.commit();
        
        return reportIndex;
	}
	
	public void setLastServiceLaunchTime(long _timer){
		lastServiceLaunchTime = _timer;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("lastServiceLaunchTime", lastServiceLaunchTime);
        editor.commit();
	}
	
	public long getLastServiceLaunchTime(){
		return lastServiceLaunchTime;
	}
	
	/**
	 * Maps sensibilityLevel 1, 2 and 3 to 20, 18 and 15; any other level gets 20. Higher levels
	 * give lower thresholds.
	 */
	public int getMinPeakFrequency(){
		
		int _minPeakFreq = 20;
		
		if(sensibilityLevel == 1){
			_minPeakFreq = 20;
		} else if(sensibilityLevel == 2){
			_minPeakFreq = 18;
		} else if(sensibilityLevel == 3){
			_minPeakFreq = 15;
		}
		
		return _minPeakFreq;
	}
	
	/**
	 * Same scheme: levels 1, 2 and 3 give 20, 15 and 10, and any other level gives 20. For
	 * example, level 2 yields frequency 18 from the previous getter and amplitude 15 here.
	 */
	public int getMinPeakAmplitude(){
		
		int _minPeakAmp = 20;
		
		if(sensibilityLevel == 1){
			_minPeakAmp = 20;
		} else if(sensibilityLevel == 2){
			_minPeakAmp = 15;
		} else if(sensibilityLevel ==  3){
			_minPeakAmp = 10;
		}
		
		return _minPeakAmp;
	}
	
	/**
	 * Unlike the other two getters, an unknown level falls to 0.5f rather than the level-1 value
	 * of 0.8f; levels 2 and 3 give 0.7f and 0.6f.
	 */
	public float getFrequencyRatio(){
		
		float _ratioFreq = 0.5f;
		
		if(sensibilityLevel == 1){
			_ratioFreq = 0.8f;
		} else if(sensibilityLevel == 2){
			_ratioFreq = 0.7f;
		} else if(sensibilityLevel == 3){
			_ratioFreq = 0.6f;
		}
		
		return _ratioFreq;
	}
	
	/**
	 * Levels 0 to 2 each get their own selector; every other value, negative ones included, gets
	 * the motorbike selector.
	 */
	public int getVibrationIcon(int _level){
		
		int vibrationIcon;
		
		if(_level == 0){
			vibrationIcon = R.drawable.button_vibration_0_selector;
		} else if( _level == 1 ){
			vibrationIcon = R.drawable.button_vibration_1_selector;
		} else if(_level == 2){
			vibrationIcon = R.drawable.button_vibration_2_selector;
		} else {
			vibrationIcon = R.drawable.button_vibration_motorbike_selector;
		}
		
		return vibrationIcon;
	}
	
	/**
	 * Upper bounds are exclusive: 9 gives ic_volume_0, 10 gives ic_volume_1 and 45 gives
	 * ic_volume_2. Any value of 80 or more, including the default 80, gives ic_volume_full.
	 */
	public int getVolumeIcon(int _volume){
		
		int volumeIcon;
		
		if( _volume < 10 ){
			volumeIcon = R.drawable.ic_volume_0;
		} else if( _volume < 30 ){
			volumeIcon = R.drawable.ic_volume_1;
		} else if( _volume < 60 ){
			volumeIcon = R.drawable.ic_volume_2;
		} else if( _volume < 80 ){
			volumeIcon = R.drawable.ic_volume_3;
		} else{
			volumeIcon = R.drawable.ic_volume_full;
		}
		
		return volumeIcon;
	}
	
    /**
     * Ignores any stored preference and returns DEFAULT_GPS_UPDATING_PERIOD.
     */
    public int getGpsUpdatePeriod(){
    	return DEFAULT_GPS_UPDATING_PERIOD;
    }

	public boolean isOnCheatMode() {
		return onCheatMode;
	}

	/**
	 * Commits under the key "cheat_mode", which differs from the field name.
	 */
	public void setOnCheatMode(boolean onCheatMode) {
		this.onCheatMode = onCheatMode;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("cheat_mode", onCheatMode);
        editor.commit();
	}
	
	public boolean isSendInfoDisplayed() {
		return sendInfoDisplayed;
	}

	/**
	 * In-memory only, so it starts as false on each new instance.
	 */
	public void sendInfoDisplayed(boolean _value) {
		this.sendInfoDisplayed = _value;
	}
	
	/**
	 * Asks the PackageManager for the package's info. Only NameNotFoundException is caught and
	 * mapped to false; any other exception propagates. Requires appContext from
	 * initializeUserConf.
	 */
	public boolean appIsInstalled(String packageName) {
	    PackageManager packageManager = appContext.getPackageManager();
	    boolean app_installed = false;
	    try {
	           packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	           app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	           app_installed = false;
	    }
	    return app_installed ;
	}
}
