/*
 * Tracks a vehicle's speed, position and heading against speed-related points of interest, and
 * drives the dashboard's alerts through a small state machine. Each GPS update enters refreshData,
 * which displays the speed and runs stop detection. When the user configuration is enabled, it
 * also smooths the heading, picks the closest point ahead, refreshes the radar view and moves the
 * state between away, outer zone, inner zone and speed-controlled zone. One shared instance comes
 * from getSpeedAndLocationMonitoringState, and the static gui field always points at the latest
 * dashboard passed in. setSpeedChecker starts a 6-second watchdog for lost GPS and long stops,
 * while Handler loops repeat beeps only as long as the state still matches.
 */
package com.jalnerio.frederic.roadsafetymate.detection;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBook;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookEvent;
import com.jalnerio.frederic.roadsafetymate.business.logbook.PlaceInfo;
import com.jalnerio.frederic.roadsafetymate.business.poi.PoiManager;
import com.jalnerio.frederic.roadsafetymate.business.poi.RadarPoi;
import com.jalnerio.frederic.roadsafetymate.business.poi.SpeedPoi;
import com.jalnerio.frederic.roadsafetymate.business.webservice.SendEventTask;
import com.jalnerio.frederic.roadsafetymate.fragment.DashboardFragment;
import com.jalnerio.frederic.roadsafetymate.gps.GpsBaseHelper;
import com.jalnerio.frederic.roadsafetymate.scheduler.SoundPlayerHelper;
import com.jalnerio.frederic.roadsafetymate.utils.FirebaseHelper;
import com.jalnerio.frederic.roadsafetymate.utils.MathUtils;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;
import com.jalnerio.frederic.roadsafetymate.utils.RollingAngleMean;
import com.jalnerio.frederic.roadsafetymate.utils.RollingMean;
import com.jalnerio.frederic.roadsafetymate.utils.SimpleMean;

import java.util.ArrayList;
import java.util.List;

public class SpeedAndLocationMonitoringState
{
	/**
	 * Lazily created by the first call to getSpeedAndLocationMonitoringState and reused by every
	 * later call.
	 */
	private static SpeedAndLocationMonitoringState SPEED_AND_LOCATION_MONITORING_HELPER	= null;
	/**
	 * Static so that the instance, its timers and its posted runnables all talk to the most
	 * recently supplied dashboard.
	 */
	static DashboardFragment							gui								= null;
	/**
	 * Upper bound applied to each speed sample added to the controlled-zone average.
	 */
	public static final int							MAX_SPEED						= 300;
	/**
	 * State codes mirrored to the dashboard through setState. Fixed points move from away to outer
	 * to inner; a section start moves to the controlled zone. removePoiAlert returns the state to
	 * away.
	 */
	public static final int							AWAY_FROM_ZONE_STATE					= 10;
	public static final int							NEAR_FROM_ZONE_STATE					= 20;
	public static final int							IN_OUTER_ZONE_STATE						= 30;
	public static final int							IN_INNER_ZONE_STATE						= 40;
	public static final int							IN_SPEED_CONTROLED_ZONE_STATE					= 50;

	/**
	 * Write only through setState so the dashboard always shows the same state.
	 */
	int												state							= AWAY_FROM_ZONE_STATE;

	/**
	 * Resets the timers and arms stop detection. It forces the away state, which already calls
	 * into the given dashboard, so _gui must not be null.
	 */
	public SpeedAndLocationMonitoringState(DashboardFragment _gui)
	{
		gui = _gui;
		firstTimeLowSpeed = 0;
		firstTimeStop = 0;
		lastSpeedUpdate = 0;
		lastSpeedMainUpdate = 0;
		lastOverspeedAlert = 0;
		initTime = System.currentTimeMillis();
		gpsConsoReductionMode = false;
		setState(AWAY_FROM_ZONE_STATE);
		allowsStopTrigger = true;
		RoadSafetyMateLogger.logTofile("DASHBOARD", "allowsStopTrigger = true");
	}

	/**
	 * On later calls only the static dashboard reference is swapped; state, timers and handlers of
	 * the existing instance are kept.
	 */
	public static SpeedAndLocationMonitoringState getSpeedAndLocationMonitoringState(DashboardFragment _gui)
	{
		if (SPEED_AND_LOCATION_MONITORING_HELPER == null)
			SPEED_AND_LOCATION_MONITORING_HELPER = new SpeedAndLocationMonitoringState(_gui);
		else
			gui = _gui;
		return SPEED_AND_LOCATION_MONITORING_HELPER;
	}

	/**
	 * Created by setSpeedChecker, so it stays null until the watchdog has been started once.
	 */
	Handler	speedCheckerHandler					= null;
	/**
	 * The kill methods set both beep handlers to null; the launch methods recreate them on demand.
	 */
	Handler	continuousBipHandler				= new Handler();
	Handler	speedZoneBipHandler				= new Handler();
	/**
	 * lastPoi detects a change of target so its alerts can be reset. lockedPoi keeps a point after
	 * it stops being selected, until the vehicle leaves its alert radius.
	 */
	SpeedPoi	lastPoi							= null;
	SpeedPoi	lockedPoi						= null;
	LatLng	lastLocationBelowMovingThreshold = null;
	long	lastDistanceToPoi						= 0;
	long	lastTimeToPoi							= 0;
	boolean	relevantPoi							= false;
	/**
	 * Make the first and second alerts sound only once per point; removePoiAlert and the GPS-loss
	 * branch of the watchdog clear them.
	 */
	boolean	alertRadiusTriggered					= false;
	boolean	alertInnerRadiusTriggered				= false;
	boolean	computeSpeedToPoi					= false;
	/**
	 * Millisecond timestamps from System.currentTimeMillis; 0 means nothing has been received
	 * since the last reset.
	 */
	long	lastSpeedUpdate						= 0;
	long	lastSpeedMainUpdate					= 0;
	long	lastLocationUpdate					= 0;
	long	lastCityUpdateTime					= 0;
	/**
	 * Start of the current period with mean speed below 15, or 0 when not in such a period.
	 */
	long	firstTimeLowSpeed						= 0;
	/**
	 * Start of the current period with mean speed below 3 while stop detection is armed, otherwise
	 * 0.
	 */
	long	firstTimeStop							= 0;
	long	initTime							= 0;
	long	lastOverspeedAlert					= 0;
	boolean	gpsConsoReductionMode				= false;
	RollingMean		meanAppSpeed					= null;
	RollingAngleMean	meanAppHeading					= null;
	LatLng							lastVehiculelatLng	= null;
	long							lastRadarUpdate		= 0;
	/**
	 * -1 when there is no target; shown on the dashboard truncated to int.
	 */
	double							distanceToPoi				= -1;
	double							distanceToStopPoi_meters	= -1;
	/**
	 * Default limit for the controlled zone, replaced by the start point's maximum speed on entry.
	 */
	int								maxAuthorizedSpeedInRange	= 90;
	/**
	 * Set once the vehicle has passed the point or left the locked point's radius. It hides the
	 * distance display and suppresses overspeed alerts.
	 */
	boolean							afterThePoint		= false;
	SpeedPoi						stopPoi				= null;
	RollingMean						meanSpeedToStopPoi	= null;
	long							lastDistanceToStopPoi = 0;
	long							lastTimeToStopPoi	= 0;
	/**
	 * Averages every speed sample since entering the controlled zone; recreated on each entry.
	 */
	SimpleMean						meanSpeedInControlledRange = null;

	/**
	 * Becomes true once the watchdog has rescheduled itself at least once.
	 */
	public boolean					speedCheckerIsActive = false;
	/**
	 * Counts updates within the current 5-second window and is reset when a new window starts.
	 */
	int								speedUpdateCounter	= 0;
	/**
	 * Arming flag: a stop is recorded once, then recording stays disabled until mean speed reaches
	 * 15 or more.
	 */
	boolean							allowsStopTrigger	= true;

	/**
	 * The order matters. Display and stop detection run on every update, and point logic runs only
	 * when alerts are enabled. _speed is compared with each point's maximum speed, so both must
	 * use the same unit.
	 */
	public void refreshData(double _speed, LatLng _vehiculelatLng, int _heading, double _meanSpeed)
	{
		lastVehiculelatLng = _vehiculelatLng;
		// A gap of more than 3 s marks the GPS as just found. Example: an update at 10000 after
		// one at 6000 is 4000 ms apart, so both dashboard flags are set.
		if (System.currentTimeMillis() - lastSpeedUpdate > 3000)
		{
			gui.gpsJustFound = true;
			gui.resetSpeedDisplayRequired = true;
		}
		lastSpeedUpdate = System.currentTimeMillis();
		speedUpdateCounter ++;
		// Opens a new 5-second counting window when the previous one has elapsed.
		if (System.currentTimeMillis() - lastSpeedMainUpdate > 5000)
		{
			lastSpeedMainUpdate = System.currentTimeMillis();
			speedUpdateCounter = 0;
		}
		gui.setMessageGpsFound();
		// Rounds up, so 49.2 is displayed and compared as 50.
		int correctedSpeed = (int) Math.ceil(_speed);
		// Shows the distance to the fixed point while in the outer or inner zone before passing
		// it, the distance to the stop point in a controlled zone, and otherwise speed alone.
		if (!afterThePoint
				&& (state == IN_OUTER_ZONE_STATE || state == IN_INNER_ZONE_STATE))
		{
			gui.setSpeedAndDistance(correctedSpeed, (int)distanceToPoi);
		}
		else if (state == IN_SPEED_CONTROLED_ZONE_STATE)
		{
			gui.setSpeedAndDistance(correctedSpeed, (int)distanceToStopPoi_meters);
		}
		else
			gui.setSpeed(correctedSpeed);

		// Runs before the enabled check, so stop detection and the logbook keep working when
		// alerts are disabled.
		checkTimeoutInAutoMode(correctedSpeed, _vehiculelatLng, _meanSpeed);
		if (UserConfiguration.getUserConf().isEnabled())
		{
			checkSuperOverSpeed(correctedSpeed);

			// Stays -1 until five valid headings have been collected. With -1, getClosestPoi
			// returns null and getListOfPoiRadar returns null.
			int validatedHeading = getValidatedHeading(_heading);
			SpeedPoi selectedPoi = getClosestPoi(_vehiculelatLng, _speed, validatedHeading);
			// Radar candidates are gathered within 10000 m of the vehicle.
			List<RadarPoi> listOfPoiRadar = getListOfPoiRadar(_vehiculelatLng, _speed, validatedHeading, 10000);
			if (listOfPoiRadar == null)
				lastRadarUpdate = 0;
			lastRadarUpdate = System.currentTimeMillis();
			// The selected point is highlighted on the radar with its own distance and a relative
			// bearing of 0.
			if (selectedPoi != null)
			{
				double distanceToPoi = selectedPoi.computeDistanceInMeters(_vehiculelatLng.latitude, _vehiculelatLng.longitude)	;
				gui.refreshRadar(listOfPoiRadar, new RadarPoi(selectedPoi, distanceToPoi, 0), _heading);
			}
			else
				gui.refreshRadar(listOfPoiRadar, null, _heading);

			// Inside a controlled zone no new point is selected; only the zone processing runs.
			if (state != IN_SPEED_CONTROLED_ZONE_STATE)
			{
				// When nothing ahead qualifies any more, the locked point is kept while the
				// vehicle is within its alert radius. Beyond that radius it is released, and the
				// else branch below clears the alert.
				if (selectedPoi == null && lockedPoi != null)
				{
					selectedPoi = lockedPoi;
					double distanceVehiculePoi = selectedPoi.computeDistanceInMeters(_vehiculelatLng.latitude, _vehiculelatLng.longitude)	;
					if (distanceVehiculePoi > selectedPoi.getAlertRadius())
					{
						selectedPoi = null;
						lockedPoi = null;
						afterThePoint = true;
					}
				}
				if (selectedPoi != null)
				{
					distanceToPoi = selectedPoi.computeDistanceInMeters(_vehiculelatLng.latitude, _vehiculelatLng.longitude)	;
					Log.v("->", "distanceToPoi = " + distanceToPoi + "m");
					// Section start points follow a separate path further down.
					if (selectedPoi.getType() != SpeedPoi.SPEED_POI_START_RADAR)
					{
						// A new target resets the previous point's alerts and state, so it gets
						// its own alert sequence.
						if (lastPoi != selectedPoi)
							removePoiAlert();
						lastPoi = selectedPoi;
						distanceToPoi = selectedPoi.computeDistanceInMeters(_vehiculelatLng.latitude, _vehiculelatLng.longitude)	;
						int inner_radius = selectedPoi.getInnerRadius();
						// Runs once per point, because firstAlert sets alertRadiusTriggered. It
						// locks the point, enters the outer zone and starts the repeating beep.
						if (!alertRadiusTriggered)
						{
							lockedPoi = selectedPoi;
							setState(IN_OUTER_ZONE_STATE);
							Log.v("->", "Distance to POI   = " + distanceToPoi + "m");
							firstAlert(_vehiculelatLng, selectedPoi);
							launchContinuousBip();
						}
						// Runs once per point. Example: with an inner radius of 200 and a distance
						// of 180, the second alert sounds and the state becomes inner.
						if (!alertInnerRadiusTriggered && distanceToPoi < inner_radius)
						{
							secondAlert(_vehiculelatLng, selectedPoi);
							setState(IN_INNER_ZONE_STATE);
						}
						// Only points of radar type trigger overspeed, and only before they are
						// passed; overSpeedAlert throttles repeats.
						if (selectedPoi.getType() == SpeedPoi.SPEED_POI_RADAR
								&& _speed >= selectedPoi.getMaxSpeed()
								&& !afterThePoint)
							overSpeedAlert(_vehiculelatLng, selectedPoi, correctedSpeed);
						// A drift above 100° between the heading and the bearing to the point
						// means the point is behind the vehicle, so it counts as passed and the
						// repeating beep stops.
						int vehiculeToPoiBearing = (int)selectedPoi.computeBearing(_vehiculelatLng.latitude, _vehiculelatLng.longitude);
						int drift = MathUtils.getDeltaHeading(vehiculeToPoiBearing, validatedHeading);
						if (drift > 100 && !afterThePoint)
						{
							afterThePoint = true;
							killContinuousBipHandler();
						}
					}

					/**
					 * Entering a speed control zone 
					 */
					if (selectedPoi.getType() == SpeedPoi.SPEED_POI_START_RADAR && state != IN_SPEED_CONTROLED_ZONE_STATE)
					{
						// The stop point is the end of the section paired with this start point;
						// zone processing measures distance and exit direction against it.
						PoiManager poiManager = PoiManager.getPoiManager();
						stopPoi = poiManager.getRelatedPoi(selectedPoi);
						// si la direction du véhicule et son cap sont globalement les mêmes on rentre dans la zone 
						if (isHeadingOkEnteringControledZone(_vehiculelatLng, validatedHeading, stopPoi))
						{
							// A fixed point's alert still running is ended first, so the zone gets
							// its own entry alert.
							if (alertRadiusTriggered)
								removePoiAlert();
							// initialisaton de la vitesse moyenne dans la zone contrôlée
							meanSpeedToStopPoi = new RollingMean(5);
							meanSpeedInControlledRange = new SimpleMean();
							//reset de l'indication de limitation de vitesse pour forcer son affichage
							gui.resetSpeedDisplayRequired = true;
							// passage dans l'état de zone contrôlée -> traitement dans la branche controlée
							setState(IN_SPEED_CONTROLED_ZONE_STATE);
							// The alert sequence inside only runs when alertRadiusTriggered is
							// false, which the removal just above ensures.
							processEnteringControledZone(_vehiculelatLng, selectedPoi);
						}
					}
				}
				else
				{
					// When no point is selected, any state other than away is cleared along with
					// its alerts.
					if (state != AWAY_FROM_ZONE_STATE)
						removePoiAlert();
				}
			}
			else
			{
				// si on est dans la zone contrôlée on n'utilise pas la remonté des POI
				if (state == IN_SPEED_CONTROLED_ZONE_STATE)
					processSpeedControledZone(_vehiculelatLng, correctedSpeed, validatedHeading);
			}
		}
	}

	public void refreshLocationData(LatLng _theVehiculelatLng)
	{
		// Only the time is recorded; the watchdog treats more than 60000 ms without it as a lost
		// location.
		lastLocationUpdate = System.currentTimeMillis();
	}

	/**
	 * Shows the limit, marks the outer alert as given, wakes the screen, and sends analytics and
	 * server events. The flag it sets keeps refreshData from calling it again for the same point.
	 */
	public void firstAlert(LatLng _vehiculelatLng, SpeedPoi _selectedPoi)
	{
		gui.setLimitationFromPoi(_selectedPoi);
		alertRadiusTriggered = true;
		gui.soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_ALERT_1);
		turnScreenOn();
		gui.soundHelper.vibrate(UserConfiguration.getUserConf().getVibrationLevel());
		FirebaseHelper.sendEventAppCyle(gui.getActivity().getApplicationContext()	, "ALERT",
				"#1 " + _selectedPoi.getMaxSpeed() + "km/h");
		SendEventTask eventTask = new SendEventTask(gui.getActivity());
		eventTask.setEventData("ALERT_1", _selectedPoi.getLatLng(), "");
		eventTask.execute("");
	}
	
	/**
	 * Same sequence as firstAlert with the second sound. Its flag limits it to one call per point.
	 */
	public void secondAlert(LatLng _vehiculelatLng, SpeedPoi _selectedPoi)
	{
		gui.setLimitationFromPoi(_selectedPoi);
		alertInnerRadiusTriggered = true;
		gui.soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_ALERT_2);
		turnScreenOn();
		gui.soundHelper.vibrate(UserConfiguration.getUserConf().getVibrationLevel());
		FirebaseHelper.sendEventAppCyle(gui.getActivity().getApplicationContext(), "ALERT",
				"#2 " + _selectedPoi.getMaxSpeed() + "km/h");
		SendEventTask eventTask = new SendEventTask(gui.getActivity());
		eventTask.setEventData("ALERT_2", _selectedPoi.getLatLng(), "");
		eventTask.execute("");
	}

	public void overSpeedAlert(LatLng _vehiculelatLng, SpeedPoi _selectedPoi, int _speed)
	{
		// At most one overspeed alert per 2 s. Example: after an alert at 0, updates at 1000 and
		// 1500 are silent and the one at 2500 fires.
		if (System.currentTimeMillis() - lastOverspeedAlert > 2000)
		{
			gui.setLimitationFromPoi(_selectedPoi);
			gui.soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_OVERSPEED);
			gui.soundHelper.vibrate(UserConfiguration.getUserConf().getVibrationLevel());
			lastOverspeedAlert = System.currentTimeMillis();
			FirebaseHelper.sendEventAppCyle(gui.getActivity().getApplicationContext(), "ALERT",
					"OVERSPEED " + _speed + "km/h");
		}
	}

	/**
	 * Evaluates informations to start the controled zone processing
	 * 
	 * @param _vehiculelatLng Car position
	 * @param _vehiculeHeading Car bearing
	 * @param _stopPoi Related stop POI
	 * @return boolean a result
	 */
	public boolean isHeadingOkEnteringControledZone(LatLng _vehiculelatLng, int _vehiculeHeading, SpeedPoi _stopPoi)
	{
		// Returns false when the heading is unknown. Example: a heading difference of 100 to the
		// stop point is accepted, and one of 120 is not.
		boolean validHeading = false;
		if (_vehiculeHeading != -1)
		{
			int vehiculeToStopPoiBearing = (int)_stopPoi.computeBearing(_vehiculelatLng.latitude, _vehiculelatLng.longitude);

			if (MathUtils.getDeltaHeading(vehiculeToStopPoiBearing, _vehiculeHeading) < 110)
				validHeading = true;
		}
		return(validHeading);
	}

	/**
	 * Starts the controled zone processing
	 * 
	 * @param _vehiculelatLng Car position
	 * @param _selectedPoi Related start control POI
	 */
	public void processEnteringControledZone(LatLng _vehiculelatLng, SpeedPoi _selectedPoi)
	{
		// The zone limit is always taken from the start point, but the entry alert only plays if
		// no alert flag is already set. It ends by starting the 25-second beep loop.
		maxAuthorizedSpeedInRange = _selectedPoi.getMaxSpeed();
		if (!alertRadiusTriggered)
		{
			gui.setLimitationFromPoi(_selectedPoi);
			gui.resetSpeedDisplayRequired = true;
			alertRadiusTriggered = true;
			FirebaseHelper.sendEventAppCyle(gui.getActivity().getApplicationContext(), "ALERT",
					"TRONCON " + _selectedPoi.getMaxSpeed() + "km/h");
			SendEventTask eventTask = new SendEventTask(gui.getActivity());
			eventTask.setEventData("ALERT_ZONE_IN", _selectedPoi.getLatLng(), "");
			eventTask.execute("");
			turnScreenOn();
			gui.soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_ALERT_1);
			gui.soundHelper.vibrate(UserConfiguration.getUserConf().getVibrationLevel());
			launchSingleBip();
		}
	}

	/**
	 * Traitement de la zone contrôlée
	 *	On met à jour la vitesse moyenne dans la zone tant que la fin de zone n'est pas déclenchée.
	 *	La fin de zone est déclenchée quand, le cap étant connu, le véhicule s'éloigne du POI d'arrêt
	 *	(vitesse d'approche du POI d'arrêt négative).
	 */
	public void processSpeedControledZone(LatLng _vehiculelatLng, int _speed, int _vehiculeHeading)
	{
		// Called on each update while in the controlled zone. It updates the distance to the stop
		// point and the running mean, and checks whether the vehicle is heading away.
		distanceToStopPoi_meters = stopPoi.computeDistanceInMeters(_vehiculelatLng.latitude, _vehiculelatLng.longitude)	;
		// on ajoute le point sans dépasser le max spécifié
		meanSpeedInControlledRange.addWithCeiling(_speed, MAX_SPEED);
		//reset de l'indication de limitation de vitesse pour forcer son affichage
		gui.resetSpeedDisplayRequired = true;
		// Truncation matters here: an average of 89.9 becomes 89, which is not flagged against a
		// limit of 90.
		int meanSpeed = (int) meanSpeedInControlledRange.getAverage();
		if (meanSpeed >= maxAuthorizedSpeedInRange)
			gui.setMeanSpeed((int) meanSpeedInControlledRange.getAverage(), true);
		else
			gui.setMeanSpeed((int) meanSpeedInControlledRange.getAverage(), false);
		/**
		 * Gestion de la fin de zone contrôlée par vecteur si heading disponible
		 */
		if (_vehiculeHeading != -1)
		{
			int vehiculeToStopPoiBearing = (int)stopPoi.computeBearing(_vehiculelatLng.latitude, _vehiculelatLng.longitude);
			int drift = MathUtils.getDeltaHeading(vehiculeToStopPoiBearing, _vehiculeHeading);
			// The speed is projected on the direction to the stop point. Example: 50 at a drift of
			// 180° gives -50, which ends the zone, while 25 at 180° gives -25 and the zone
			// continues.
			double poiApproachSpeed = _speed * Math.cos(Math.toRadians(drift));
			Log.v("->", "drift            = " + drift + "°");
			Log.v("->", "poiApproachSpeed = " + poiApproachSpeed + "km/h");
			// Exit reports the zone end, plays the stop sound, stops the zone beep and returns to
			// the away state, which also clears the alert flags.
			if (poiApproachSpeed < -30.0)
			{
				SendEventTask eventTask = new SendEventTask(gui.getActivity());
				eventTask.setEventData("ALERT_ZONE_OUT", stopPoi.getLatLng(), "");
				eventTask.execute("");
				gui.soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_RANGE_RADAR_STOP);
				gui.resetSpeedDisplayRequired = true;
				killSpeedZoneBipHandler();
				removePoiAlert();
			}
		}
	}

	/**
	 * Stops both beep loops. The next launch call recreates the handlers.
	 */
	public void killAllBipHandlers()
	{
		killSpeedZoneBipHandler();
		killContinuousBipHandler();
	}

	public void killSpeedZoneBipHandler()
	{
		if (speedZoneBipHandler != null)
		{
			// Passing null drops every pending runnable and message of this handler.
			speedZoneBipHandler.removeCallbacksAndMessages(null);
			speedZoneBipHandler = null;
		}
	}

	public void killContinuousBipHandler()
	{
		if (continuousBipHandler != null)
		{
			continuousBipHandler.removeCallbacksAndMessages(null);
			continuousBipHandler = null;
		}
	}

	public int getValidatedHeading(int _heading)
	{
		// Smooths headings over a window of five angles. Each -1 reading is skipped rather than
		// added, so unknown headings neither fill nor reset the window.
		int validatedHeading = -1;
		if (meanAppHeading == null)
			meanAppHeading = new RollingAngleMean(5);
		if (_heading != -1)
		{
			meanAppHeading.add(_heading);
			if (meanAppHeading.isBufferFull())
				validatedHeading = (int) meanAppHeading.getAverage();
		}
		return(validatedHeading);
	}

	public List<RadarPoi> getListOfPoiRadar(LatLng _vehiculelatLng, double _speed, int _vehiculeHeading, int _radiusMeters)
	{
		// Returns null when the heading is unknown or the manager returns no candidates. Otherwise
		// each candidate gets its distance and its signed bearing relative to the vehicle heading.
		List<RadarPoi> listOfPoiRadar = null;
		if (_vehiculeHeading != -1)
		{
			PoiManager poiManager = PoiManager.getPoiManager();
			List<SpeedPoi> listOfPoiRadarCandidate = poiManager.getListOfPoiForRadar(_vehiculelatLng, _radiusMeters);
			listOfPoiRadar = new ArrayList<RadarPoi>();
			if (listOfPoiRadarCandidate != null)
			{
				for (SpeedPoi poi : listOfPoiRadarCandidate)
				{
					int vehiculeToPoiBearing = (int)poi.computeBearing(_vehiculelatLng.latitude, _vehiculelatLng.longitude);
					int bearing = MathUtils.getSignedDeltaHeading(vehiculeToPoiBearing, _vehiculeHeading);
					double currentPositionLatitude = _vehiculelatLng.latitude;
					double currentPositionLongitude = _vehiculelatLng.longitude;
					double distance = poi.computeDistanceInMeters(currentPositionLatitude, currentPositionLongitude);
					listOfPoiRadar.add(new RadarPoi(poi, distance, bearing));
				}
			}
			else
				listOfPoiRadar = null;
		}
		return(listOfPoiRadar);
	}

	public boolean existAClosePoi(SpeedPoi _poi, List<RadarPoi> _listOfPoiRadar)
	{
		// True as soon as any radar entry lies within 500 m of _poi; an empty list gives false.
		boolean result = false;
		for (RadarPoi currentPoi : _listOfPoiRadar)
		{
			if (_poi.computeDistanceInMeters(currentPoi.getPoi().getLatLng().latitude, currentPoi.getPoi().getLatLng().longitude) < 500)
			{
				result = true;
				break;
			}
		}
		return(result);
	}

	public SpeedPoi getClosestPoi(LatLng _vehiculelatLng, double _speed, int _vehiculeHeading)
	{
		// Returns null when the heading is unknown or no candidate qualifies.
		SpeedPoi poi = null;
		if (_vehiculeHeading != -1)
		{
			PoiManager poiManager = PoiManager.getPoiManager();
			List<SpeedPoi> listOfPoi = poiManager.getListOfPoiAroundVehicle(_vehiculelatLng);
			List<SpeedPoi> listOfSelectedPoi = new ArrayList<SpeedPoi>();
			List<SpeedPoi> listOfWrongPoi = new ArrayList<SpeedPoi>();
			if (listOfPoi != null)
			{
				double distanceMini = Double.MAX_VALUE;
				double vehiculePositionLatitude = _vehiculelatLng.latitude;
				double vehiculePositionLongitude = _vehiculelatLng.longitude;
				for (SpeedPoi currentPoi : listOfPoi)
				{
					int vehiculeToPoiBearing = (int)currentPoi.computeBearing(_vehiculelatLng.latitude, _vehiculelatLng.longitude);
					int drift = MathUtils.getDeltaHeading(vehiculeToPoiBearing, _vehiculeHeading);
					double poiApproachSpeed = _speed * Math.cos(Math.toRadians(drift));
					// A point qualifies only if it lies within 15° of the heading and the approach
					// speed exceeds its own threshold. A point with a heading also needs the
					// vehicle heading within 15 of it.
					if (drift < 15 && poiApproachSpeed > currentPoi.getAlertSpeedThreshold())
					{
						Log.v("->", "poiApproachSpeed " + poiApproachSpeed + "km/h");
						if (currentPoi.getHeading() != -1)
						{
							if (MathUtils.isHeadingInside(currentPoi.getHeading(), _vehiculeHeading, 15))
								listOfSelectedPoi.add(currentPoi);
						}
						else
							if (_vehiculeHeading != -1)
								listOfSelectedPoi.add(currentPoi);
					}
				}
				for (SpeedPoi currentPoi : listOfSelectedPoi)
				{
					// Ranks by distance to the alert circle's edge. Example: A at 800 m with
					// radius 500 scores 300 and beats B at 400 m with radius 50, which scores 350.
					double distance = currentPoi.computeDistanceInMeters(vehiculePositionLatitude, vehiculePositionLongitude) - currentPoi.getAlertRadius();
					Log.v("->", "Distance = " + distance);
					if (distance < distanceMini)
					{
						poi = currentPoi;
						distanceMini = distance;
					}
				}
			}
		}
		return(poi);
	}

	public void checkSuperOverSpeed(int _correctedSpeed)
	{
		// Above 160 this fires on every update, whatever points are nearby, and vibrates at level
		// 3.
		if(_correctedSpeed > 160)
		{
			gui.soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_OVERSPEED, true);
			gui.soundHelper.vibrate(3);
		}
	}

	public void checkTimeoutInAutoMode(int _correctedSpeed, LatLng _vehiculelatLng, double _meanSpeed)
	{
		// Uses mean speed, so brief dips do not count. Three minutes (180000 ms) continuously
		// below 15 is treated as the end of the trip.
		if (_meanSpeed < 15)
		{
			if (firstTimeLowSpeed == 0)
				firstTimeLowSpeed = System.currentTimeMillis();
			// An at-stop status is not downgraded to low speed.
			if (gui.deviceSpeedStatus != DashboardFragment.DEVICE_AT_STOP)
				gui.setDeviceMovingStatus(DashboardFragment.DEVICE_LOW_SPEED);
			if (System.currentTimeMillis() - firstTimeLowSpeed > 180000)
			{
				firstTimeLowSpeed = 0;
				setState(AWAY_FROM_ZONE_STATE);
				RoadSafetyMateLogger.logTofile("DASHBOARD", "checkTimeoutInAutoMode() Speed timeout with firstTimeLowSpeed = " + firstTimeLowSpeed + " System.currentTimeMillis() " + System.currentTimeMillis());
				writeEndMessage();
				gui.actionWhenCarIsStopped();
			}
		}
		else
		{
			firstTimeLowSpeed = 0;
			if (!allowsStopTrigger)
			{
				allowsStopTrigger = true;
				RoadSafetyMateLogger.logTofile("DASHBOARD", "allowsStopTrigger = true speed > 15km/h");
			}
			gui.setDeviceMovingStatus(DashboardFragment.DEVICE_HIGH_SPEED);
		}
		// Example: a mean of 2 records the stop once. A later mean of 10 keeps recording disabled,
		// and only a mean of 20 re-arms it.
		if (_meanSpeed < 3 && allowsStopTrigger)
		{
			if (firstTimeStop == 0)
			{
				RoadSafetyMateLogger.logTofile("DASHBOARD", "Average speed < 3km/h, store position / allowsStopTrigger = false");
				gui.setDeviceMovingStatus(DashboardFragment.DEVICE_AT_STOP);
				firstTimeStop = System.currentTimeMillis();
				allowsStopTrigger = false;
				lastLocationBelowMovingThreshold = _vehiculelatLng;
				// The stop place and position go to the logbook, so the last stop is known.
				PlaceInfo city = LogBookEvent.getPlaceName(gui.getActivity(), _vehiculelatLng);
				// No locality found gives no place: the stop is stored as an unknown place.
				if (city == null)
					city = new PlaceInfo("", "");
				LogBook.getLogBook().setLastStopLocation(city.coarse, city.detail, _vehiculelatLng);
			}
		}
		else
			firstTimeStop = 0;
	}


	public void removePoiAlert()
	{
		// Returns to the away state and clears the target, distances and beeps. Sound is stopped
		// only if an alert was active, so the flags are reset last.
		setState(AWAY_FROM_ZONE_STATE);
		gui.setLimitationSpeed(0);
		lastPoi = null;
		lockedPoi = null;
		relevantPoi = false;
		afterThePoint = false;
		distanceToPoi = -1;
		distanceToStopPoi_meters = -1;
		killAllBipHandlers();
		if (alertRadiusTriggered || alertInnerRadiusTriggered)
			gui.soundHelper.stopPlaying(true);
		alertRadiusTriggered = false;
		alertInnerRadiusTriggered = false;
	}

	public void removeSpeedChecker()
	{
		// Stops the watchdog loop and the beeps but leaves the state and alert flags unchanged.
		if (speedCheckerHandler != null)
			speedCheckerHandler.removeCallbacksAndMessages(null);
		killAllBipHandlers();
	}
	
	public void setSpeedChecker()
	{
		// Resets the timers used by the watchdog. The first run comes after 6000 ms, and only the
		// final branch reschedules, so the loop ends once a stop is declared or the fragment is
		// gone.
		RoadSafetyMateLogger.logTofile("DASHBOARD", "setSpeedChecker() " + this + " GUI " + gui);
		lastSpeedUpdate = 0;
		lastLocationUpdate = 0;
		lastCityUpdateTime = 0;
		firstTimeLowSpeed = 0;
		initTime = System.currentTimeMillis();
		speedCheckerHandler = new Handler();
		speedCheckerHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The loop ends here without rescheduling.
				if (!isFragmentUIActive(gui))
					RoadSafetyMateLogger.logTofile("DASHBOARD", "the GUI is no more active");
				else if (!gui.exitFragmentRequired)
				{
					// Speed was received earlier but not for 3 minutes, so the vehicle is treated
					// as stopped.
					if (lastSpeedUpdate != 0 && System.currentTimeMillis() - lastSpeedUpdate > 180000)
					{
						gui.setDeviceMovingStatus(DashboardFragment.DEVICE_AT_STOP);
						RoadSafetyMateLogger.logTofile("DASHBOARD", "setSpeedChecker() Speed timeout with lastSpeedUpdate = " + lastSpeedUpdate + " System.currentTimeMillis() " + System.currentTimeMillis());
						writeEndMessage();
						gui.actionWhenCarIsStopped();
					}
					else
						if (firstTimeLowSpeed == 0 && lastSpeedUpdate == 0 && System.currentTimeMillis() - initTime > 180000)
						{
							// Declares a stop when no speed has arrived in 3 minutes since init
							// and no low-speed period has started.
							gui.setDeviceMovingStatus(DashboardFragment.DEVICE_AT_STOP);
							RoadSafetyMateLogger.logTofile("DASHBOARD", "setSpeedChecker() firstTimeLowSpeed == 0 && lastSpeedUpdate == 0 initTime = " + initTime + " System.currentTimeMillis() " + System.currentTimeMillis());
							writeEndMessage();
							gui.actionWhenCarIsStopped();
						}
						else
						{
							try
							{
								boolean gpsEnabled = GpsBaseHelper.isGpsEnabled(gui.getActivity().getApplicationContext());
								// Speed counts as stale after 6000 ms and location after 60000 ms.
								// The negative values passed to setSpeed are status codes: -1 when
								// location is also stale, -3 when only speed is, and -2 when GPS
								// is disabled.
								boolean speedInfoTimeout = (System.currentTimeMillis() - lastSpeedUpdate > 6000);
								boolean locationInfoTimeout = (System.currentTimeMillis() - lastLocationUpdate > 60000);
								if (gpsEnabled && speedInfoTimeout)
								{
									gui.gpsJustFound = false;
									if (locationInfoTimeout)
										gui.setSpeed(-1);
									// In a controlled zone only the repeating beep stops, so the
									// state and running mean survive until the fix returns.
									if (state == IN_SPEED_CONTROLED_ZONE_STATE)
									{
										killContinuousBipHandler();
									}
									else
									{
										// Outside a zone the alerts are cleared and the GPS is
										// marked lost, but the state and lockedPoi are kept.
										gui.speedLossProcessed = false;
										gui.setLimitationSpeed(0);
										gui.setDeviceMovingStatus(DashboardFragment.DEVICE_GPS_LOST);
										killAllBipHandlers();
										lastPoi = null;
										relevantPoi = false;
										alertRadiusTriggered = alertInnerRadiusTriggered = false;
										if ( !locationInfoTimeout )
											gui.setSpeed(-3);
									}
								}
								if (!gpsEnabled)
									gui.setSpeed(-2);
							}
							catch (Exception e)
							{
								RoadSafetyMateLogger.logTofile("DASHBOARD", "setSpeedChecker() catch Exception " + e);
							}
							// Rescheduled after the try block, so a caught exception does not end
							// the loop.
							speedCheckerHandler.postDelayed(this, 6000);
							speedCheckerIsActive = true;
						}
				}
			}
		}, 6000);
	}

	public void writeEndMessage()
	{
		// Logs the last known position, or that it is unknown, when the vehicle is treated as
		// stopped. Both stop paths call it before actionWhenCarIsStopped.
		PlaceInfo placeName = null;
		if (lastVehiculelatLng != null)
		{
			placeName = LogBookEvent.getPlaceName(gui.getActivity(), lastVehiculelatLng);
			RoadSafetyMateLogger.logTofile("INFO", "L'application se ferme, véhicule considéré comme à l'arrêt, dernière position connue lat/long=" + lastVehiculelatLng.latitude + " " + lastVehiculelatLng.longitude);
		}
		else
			RoadSafetyMateLogger.logTofile("INFO", "L'application se ferme, véhicule arrêté position inconnue.");
		if (placeName != null)
		{
			String shortText = placeName.coarse;
			String longText = placeName.detail;
		}
	}

	/**
	 *
	 * Det if fragment ui is active
	 *
	 *
	 * @param _fragment
	 * 			the source fragment
	 *
	 * @return	existence de la fenêtre avec laquelle est associé le fragment
	 *
	 *
	 */
	public boolean isFragmentUIActive(Fragment _fragment)
	{
		return _fragment.isAdded() && !_fragment.isDetached() && !_fragment.isRemoving();
	}

	public void launchSingleBip()
	{
		// First beep 25 s after zone entry, repeated every 25 s while the state remains the
		// controlled zone.
		if (speedZoneBipHandler == null)
			speedZoneBipHandler = new Handler();
		speedZoneBipHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				turnScreenOn();
				gui.soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_RANGE_RADAR);
				// An extra vibration happens only when the configured vibration level is 3.
				if (UserConfiguration.getUserConf().getVibrationLevel() == 3)
					gui.soundHelper.vibrate(2);
				if (state == IN_SPEED_CONTROLED_ZONE_STATE)
					speedZoneBipHandler.postDelayed(this, 25000);
			}
		}, 25000);
	}

	public void launchContinuousBip()
	{
		// The handler is recreated because the kill methods set it to null. Beeps are scheduled
		// only when enabled in the user configuration.
		if (continuousBipHandler == null)
			continuousBipHandler = new Handler();
		if (UserConfiguration.getUserConf().isBipEnabled())
		{
			continuousBipHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					gui.soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_ALERT_CONT);
					if (UserConfiguration.getUserConf().getVibrationLevel() == 3)
						gui.soundHelper.vibrate(2);
					// Repeats every 600 ms while in the outer or inner zone; any other state ends
					// the loop.
					if (state == IN_INNER_ZONE_STATE || state == IN_OUTER_ZONE_STATE)
						continuousBipHandler.postDelayed(this, 600);
				}
			}, 600);
		}
	}

	public void setState(int _state)
	{
		// Keeps the local state and the dashboard display in step.
		state = _state;
		gui.setState(_state);
	}

	public void turnScreenOn()
	{
		turnScreenOn(false);
	}

	public void turnScreenOn(boolean force)
	{
		// Unless forced, nothing happens when the screen setting is one of the two no-focus types.
		if (!force && (UserConfiguration.getUserConf().getKeepScreenType() == UserConfiguration.NO_SCREEN_FOCUS || UserConfiguration.getUserConf().getKeepScreenType() == UserConfiguration.NO_SCREEN_FOCUS_WAZE))
			return;
		PowerManager powerManager = (PowerManager) gui.getActivity().getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "tag");
		// The wake lock wakes the screen and releases itself after 10000 ms.
		wakeLock.acquire(10000);
		gui.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		Intent startIntent = new Intent(gui.getActivity(), RoadSafetyMateActivity.class);
		// Brings the existing activity to the front instead of stacking a new instance.
		startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		gui.getActivity().startActivity(startIntent);
	}

}
