/*
 * Runs the main driving screen: it turns GPS position and speed callbacks, purchase status and
 * accelerometer checks into the on-screen speed, limit panels, radar, status messages and log book
 * entries. onCreateView binds the views and sets the first display; onActivityCreated takes the
 * GPS helper from the hosting activity, creates the SpeedAndLocationMonitoringState that receives
 * every position and speed update, and checks the purchase state. onGpsInfo and onSpeedDetected
 * keep timing and position fields that the display methods read. When no speed arrives for more
 * than three minutes, the fragment closes the log book and exits the app. Handler-posted runnables
 * poll GPS state and POI database loading until prepareFragmentDetach cancels them.
 */
package com.jalnerio.frederic.roadsafetymate.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.activity.RoadSafetyMateActivity;
import com.jalnerio.frederic.roadsafetymate.activity.StarterActivity;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBook;
import com.jalnerio.frederic.roadsafetymate.business.logbook.LogBookEvent;
import com.jalnerio.frederic.roadsafetymate.business.logbook.PlaceInfo;
import com.jalnerio.frederic.roadsafetymate.business.poi.PoiManager;
import com.jalnerio.frederic.roadsafetymate.business.poi.RadarPoi;
import com.jalnerio.frederic.roadsafetymate.business.poi.SpeedPoi;
import com.jalnerio.frederic.roadsafetymate.business.purchase.PurchaseHelper;
import com.jalnerio.frederic.roadsafetymate.business.webservice.SendZoneManagementEventTask;
import com.jalnerio.frederic.roadsafetymate.detection.AcceleroChecker;
import com.jalnerio.frederic.roadsafetymate.detection.DetectorStateV2;
import com.jalnerio.frederic.roadsafetymate.detection.SpeedAndLocationMonitoringState;
import com.jalnerio.frederic.roadsafetymate.gps.ActivityRecognizerHelper;
import com.jalnerio.frederic.roadsafetymate.gps.GpsBaseHelper;
import com.jalnerio.frederic.roadsafetymate.gps.GpsSpeedAndStatusHelper;
import com.jalnerio.frederic.roadsafetymate.gui.DialogBuilderHelper;
import com.jalnerio.frederic.roadsafetymate.gui.generic.RadarDrawableView;
import com.jalnerio.frederic.roadsafetymate.scheduler.AlarmManagerHelper;
import com.jalnerio.frederic.roadsafetymate.scheduler.AlarmReceiver;
import com.jalnerio.frederic.roadsafetymate.scheduler.NotificationHelper;
import com.jalnerio.frederic.roadsafetymate.scheduler.SoundPlayerHelper;
import com.jalnerio.frederic.roadsafetymate.utils.FileUtils;
import com.jalnerio.frederic.roadsafetymate.utils.MathUtils;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;
import com.jalnerio.frederic.roadsafetymate.utils.TimeUtils;

import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Acts as the listener for three helpers: GPS speed and status events, the result of the
 * accelerometer sampling check, and the purchase helper's level-2 status. Several public fields
 * and methods are read and called from other classes, so renaming or hiding them may break
 * callers.
 */
public class DashboardFragment extends Fragment implements
        GpsBaseHelper.SpeedAndStatusEventListener, AcceleroChecker.AcceleroCheckerListener,
        PurchaseHelper.UsageStatusListener {
    /**
     * Request code for the broadcast PendingIntent built in startAlarmV2.
     */
    public static final int ID_1 = 1;
    /**
     * When true, the next real or mean speed display restyles the whole speed area (unit label,
     * satellite icon, colour, typeface). It is then cleared. It is set again by the constructor,
     * onResume, and the -1 and -2 display cases.
     */
    public boolean resetSpeedDisplayRequired;
    public GpsSpeedAndStatusHelper speedAndStatusHelper = null;
    public boolean exitFragmentRequired = false;
    public SoundPlayerHelper soundHelper = null;
    /**
     * Guards the GPS-search display of setSpeedAndDistance(-1) so its animation starts only once
     * per loss; any real speed value clears it.
     */
    public boolean speedLossProcessed = false;
    /**
     * Holds the last DEVICE_* code passed to setDeviceMovingStatus, which is the only writer in
     * this file.
     */
    public int deviceSpeedStatus = DashboardFragment.DEVICE_AT_STOP;
    /**
     * The four DEVICE_* codes are the values setDeviceMovingStatus switches on; any other value
     * only draws the stop triangle.
     */
    public static final int DEVICE_AT_STOP = 10;
    public static final int DEVICE_LOW_SPEED = 20;
    public static final int DEVICE_HIGH_SPEED = 30;
    public static final int DEVICE_GPS_LOST = 40;
    /**
     * SPEED_* values are sentinels passed to setLimitationSpeed in place of a real limit. They
     * select a picture panel (radar range, traffic lights, roadworks) instead of a number.
     */
    public static final int SPEED_START_RADAR = 199;
    public static final int SPEED_STOP_RADAR = 299;
    public static final int SPEED_TRAFFIC_LIGHT = 999;
    public static final int SPEED_CHANTIER = 911;
    Button buttonCheck = null;
    NotificationHelper notificationHelper = null;
    AcceleroChecker acceleroChecker = null;
    Handler timerHandler = new Handler();
    Handler dataBasehandler = null;
    Handler gpsHandler = new Handler();
    SpeedAndLocationMonitoringState monitoringState = null;
    Animation animMessage = null;
    Animation animPreviousMessage = null;
    Animation animSearchGps = null;
    /**
     * Set by launchGpsMonitoring, so onCreateView starts the GPS polling chain only once per
     * fragment instance.
     */
    boolean gpsChecked;
    int selectedMode = UserConfiguration.AUTO_MODE;
    /**
     * First help dialog waits 6000 ms. The runnable lowers this to 500 ms, so later calls on the
     * same instance show it sooner.
     */
    int delayHelpDisplay = 6000;
    /**
     * Read in onCreateView after auto mode has forced the configuration to enabled. In auto mode
     * it is therefore true when displayManualMode would use it.
     */
    boolean formerManualModeEnabled = true;
    TextView textViewMessage = null;
    TextView textViewPreviousMessage = null;


    TextView textViewLimitation = null;
    TextView textViewSpeed = null;
    TextView textViewAddInfo = null;
    TextView textViewZones = null;
    TextView textViewCity = null;
    TextView textViewDistanceInfo = null;
    TextView textViewTimeInfo = null;

    ImageView imageViewPanel = null;
    ImageView imageSatellite = null;
    ImageView imageViewLights = null;
    ImageView imageViewCarAtPark = null;
    ImageView imageViewAddZone = null;
    ImageView imageViewRemoveZone = null;

    Button buttonLaunch = null;
    DiscreteSeekBar seekBarVibration = null;
    DiscreteSeekBar seekBarVolume = null;
    ImageButton imageButtonVolume = null;
    ImageButton imageButtonVibration = null;
    RadarDrawableView radarView = null;
    /**
     * Text last shown by setMessage, compared case-insensitively to drop repeated messages.
     */
    String previousMessage = "";
    PlaceInfo city = null;
    int gpsInitCounter = 0;
    PurchaseHelper ph = null;
    boolean messageGpsAccessRightsDisplayed = false;
    /**
     * Becomes true the first time the mean speed exceeds 10; nothing in this file clears it.
     * Together with startedInAutoMode, it decides whether displayCity starts a new log book trip.
     */
    boolean speedAboveThreshold = false;
    boolean startedInAutoMode = false;
    boolean speedAlreadyAtZero = false;
    /**
     * Last position kept for distance checks, zone reports and the location sent to the
     * configuration. Both the throttled GPS path and every speed event update it.
     */
    LatLng lastVehiculelatLng = null;
    /**
     * Set from the heading of each speed event; -1 means no heading was given.
     */
    int lastHeading = -1;// Pas d'orientation pour le moment.

    /**
     * Starts with GPS not yet checked and the speed area marked for a full restyle on its first
     * update.
     */
    public DashboardFragment() {
        gpsChecked = false;
        resetSpeedDisplayRequired = true;
    }

    private AlarmManager manager;
    public boolean gpsJustFound = false;
    private PendingIntent pendingIntent;

    /**
     * Timestamp of the last GPS info that passed the throttle in onGpsInfo. Zero lets the first
     * update through.
     */
    private long lastGpsInfoTime = 0;
    /**
     * Time of the last speed event. startGPS zeroes it, so onGpsInfo shows the car as stopped (-3)
     * until a speed arrives. For example, now minus 0 is far above 30000 ms.
     */
    private long speedUpdateTime = 0;
    /**
     * Clock for the speed timeout in onGpsInfo. startGPS sets it to the current time, so the 190 s
     * countdown starts when GPS starts.
     */
    private long lastSpeedUpdateTime = 0;
    private long lastCityTime = 0;
    private boolean dataEventWritten = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard_fragment, container, false);

        textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
        textViewPreviousMessage = (TextView) view.findViewById(R.id.textViewPreviousMessage);

        textViewLimitation = (TextView) view.findViewById(R.id.textViewLimitation);
        textViewSpeed = (TextView) view.findViewById(R.id.textViewSpeed);
        textViewAddInfo = (TextView) view.findViewById(R.id.textViewAddInfo);
        textViewZones = (TextView) view.findViewById(R.id.textViewZones);
        textViewCity = (TextView) view.findViewById(R.id.textViewCity);
        textViewDistanceInfo = (TextView) view.findViewById(R.id.textViewDistanceInfo);
        textViewTimeInfo = (TextView) view.findViewById(R.id.textViewTimeInfo);

        imageViewPanel = (ImageView) view.findViewById(R.id.imageViewPanel);
        imageSatellite = (ImageView) view.findViewById(R.id.imageViewSatellite);
        imageViewLights = (ImageView) view.findViewById(R.id.imageViewLights);
        imageViewCarAtPark = (ImageView) view.findViewById(R.id.imageViewCarAtPark);

        imageViewAddZone = (ImageView) view.findViewById(R.id.imageViewAddZone);
        imageViewRemoveZone = (ImageView) view.findViewById(R.id.imageViewRemoveZone);

        buttonLaunch = (Button) view.findViewById(R.id.buttonLaunch);
        seekBarVibration = (DiscreteSeekBar) view.findViewById(R.id.seekBarVibration);
        seekBarVolume = (DiscreteSeekBar) view.findViewById(R.id.seekBarVolume);
        imageButtonVibration = (ImageButton) view.findViewById(R.id.imageButtonVibration);
        imageButtonVolume = (ImageButton) view.findViewById(R.id.imageButtonVolume);
        radarView = (RadarDrawableView) view.findViewById(R.id.radarView);

        // Casts the host to RoadSafetyMateActivity, as the whole fragment does. It must only be
        // attached to that activity.
        startedInAutoMode = ((RoadSafetyMateActivity) getActivity()).isStartedInAutoMode();
        if (startedInAutoMode) {
            RoadSafetyMateLogger.logTofile("INFO", "Démarrage automatique.");
        }


        notificationHelper = new NotificationHelper(getActivity());

        addListeners();

        // Animation
        animMessage = AnimationUtils.loadAnimation(getActivity(), R.anim.dashboard_message_change);
        animPreviousMessage = AnimationUtils.loadAnimation(getActivity(), R.anim.dashboard_previous_message_change);
        animSearchGps = AnimationUtils.loadAnimation(getActivity(), R.anim.search_gps);

        speedLossProcessed = false;

        // Zero hides every limit panel and both zone buttons until a POI sets a limit.
        setLimitationSpeed(0);
        // On a new instance speedAndStatusHelper is still null here, because startGPS runs later
        // in onActivityCreated. Access rights then count as granted and only the GPS switch
        // decides between -1 (search animation) and -2 (disabled icon).
        boolean hasGpsAccessRights = true;
        if (speedAndStatusHelper != null) {
            hasGpsAccessRights = speedAndStatusHelper.hasGpsAccessRights();
        }

        if (GpsBaseHelper.isGpsEnabled(getActivity().getApplicationContext()) && hasGpsAccessRights) {
            setSpeed(-1);
        } else {
            setSpeed(-2);
            RoadSafetyMateLogger.logTofile("ERREUR", "GPS non activé");
        }

        dataEventWritten = false;
        gpsInitCounter = 0;
        lastGpsInfoTime = 0;
        lastCityTime = 0;


        // Auto mode always forces the configuration to enabled before the enabled flag is read on
        // the next step.
        selectedMode = UserConfiguration.getUserConf().getSelectedMode();
        if (UserConfiguration.getUserConf().getSelectedMode() == UserConfiguration.AUTO_MODE) {
            UserConfiguration.getUserConf().setEnabled(true);
        }

        formerManualModeEnabled = UserConfiguration.getUserConf().isEnabled();

        if (selectedMode == UserConfiguration.MANUAL_MODE) {
            displayManualMode();
        } else if (selectedMode == UserConfiguration.AUTO_MODE) {
            // In auto mode the activity-recognition alarm is cancelled while the dashboard is
            // open; leaving through the launch button or a stop timeout starts it again.
            ActivityRecognizerHelper.killAlarm(getActivity().getApplicationContext());
            displayAutoMode();
        }

        int volume = UserConfiguration.getUserConf().getSelectedVolume();
        displayVolume(volume);
        int vibration = UserConfiguration.getUserConf().getVibrationLevel();
        displayVibration(vibration);

        textViewPreviousMessage.setText("");

        // The sound helper is needed by the volume and vibration test buttons; it is fetched here
        // after addListeners, before any click can arrive.
        soundHelper = SoundPlayerHelper.getInstance(getActivity().getApplicationContext());

        if (!gpsChecked) {
            launchGpsMonitoring();
        }

        // Starts polling the POI database; the zone count or an error appears once loading ends.
        checkDatabaseLoading();
        ((RoadSafetyMateActivity) getActivity()).configureAsNavDrawer();


        // With LOCK_SCREEN_ON the window shows over the lock screen, turns the screen on and keeps
        // it on. Otherwise only keep-screen-on is cleared. Any exception while reaching the window
        // is ignored.
        if (UserConfiguration.getUserConf().getKeepScreenType() == UserConfiguration.LOCK_SCREEN_ON) {
            try {
                Window window = getActivity().getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
            }
        } else {
            try {
                Window window = getActivity().getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
            }

        }
        return view;
    }

    /**
     * Resets the speed timing so the display starts in the stopped state and the timeout counts
     * from now, then registers this fragment on the activity's shared GPS helper and starts it.
     */
    public void startGPS() {
        speedUpdateTime = 0;
        lastSpeedUpdateTime = System.currentTimeMillis();

        speedAndStatusHelper = ((RoadSafetyMateActivity) getActivity()).getSpeedAndStatusHelper();
        speedAndStatusHelper.setOnSpeedEventListener(this);
        speedAndStatusHelper.start();

        // A null Google API client after start is treated as missing location permission. A
        // message is shown and permissions are requested again.
        if (speedAndStatusHelper.mGoogleApiClient == null) {
            setMessage("Accès GPS non autorisé.", R.color.app_action_color);
            FileUtils.setPermissionsCore(getActivity());
        }
    }


    @Override
    public void onActivityCreated(Bundle _savedInstanceState) {
        super.onActivityCreated(_savedInstanceState);

        RoadSafetyMateLogger.logTofile("DASHBOARD",
                "onActivityCreated() startGPS()");

        // Hides distance and time until the log book is started and setTotalDistance shows them.
        clearTotalDistance();
        startGPS();

        ((RoadSafetyMateActivity) getActivity()).selectNavDrawerMenuItem(R.id.id_home);
        ((RoadSafetyMateActivity) getActivity()).setTitle(getResources().getString(R.string.app_name));


        setNotificationLater();

        // Only one monitoring state is created per instance. Its speed checker is armed only if it
        // is not already active.
        if (monitoringState == null) {
            monitoringState = new SpeedAndLocationMonitoringState(this);
            if (!monitoringState.speedCheckerIsActive) {
                monitoringState.setSpeedChecker();
            }
        }


        RoadSafetyMateLogger.removeHugeLogFile();
        RoadSafetyMateLogger.removeLogFileForNewVersion();

        /**
         * This is for PurchaseHelper.
         **/
        if (ph != null) {
            // Releases any earlier purchase helper before creating a new one, so only one stays
            // live.
            ph.onDestroy();
            ph = null;
        }

        ph = new PurchaseHelper(getActivity());
        // Branches on the usage status returned for a null argument. 30 waits for
        // onLevel2InfoReady, 10 returns to the starter screen, and any other value shows the
        // subscription in the drawer header at once.
        int usageStatus = ph.getProductUsageStatus(null);
        if (usageStatus == 30) {
            ph.setOnLevel2InfoReady(this);
        } else if (usageStatus == 10) {
            goBackStarterActivity();
        } else {
            ph.displayValidSubscription(
                    ((RoadSafetyMateActivity) getActivity()).headerTextUserStatus);
        }

        // Missing or outdated Google Play services gets both a dialog and a lasting red status
        // message.
        if (!GpsBaseHelper.isGooglePlayEnabled(getActivity().getApplicationContext())) {
            new DialogBuilderHelper(getActivity()).displayAlert("Attention",
                    "Vous devez installer ou mettre à jour les Google Services.",
                    R.drawable.app_recorder_notification_on);
            setMessage("Problème avec les Google Services.", R.color.app_action_color);
        }
    }


    @Override
    public void onLevel2InfoReady() {

        if (ph != null) {
            if (!ph.isPurchaseValidLevel2())
                goBackStarterActivity();
            ph.displayValidSubscription(
                    ((RoadSafetyMateActivity) getActivity()).headerTextUserStatus);
        }
    }


    /**
     * Opens the starter activity and finishes the host. The dashboard is not kept in the back
     * stack.
     */
    public void goBackStarterActivity() {
        Intent intent = new Intent(getActivity(), StarterActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * The chain reschedules itself only while GPS is enabled. Once GPS is found disabled, it shows
     * the alert and stops posting, and a detached fragment (null activity) stops it silently.
     */
    public void launchGpsMonitoring() {
        gpsChecked = true;
        setMessage("Recherche GPS...", R.color.app_second_action);

        if (gpsHandler == null) {
            gpsHandler = new Handler();
        }
        // Checks the GPS state after 3 seconds, then every 5 seconds
        gpsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getActivity() != null) {
                    if (!GpsBaseHelper.isGpsEnabled(getActivity().getApplicationContext())) {
                        new DialogBuilderHelper(getActivity()).displayAlert("Attention",
                                "Vous devez activer le GPS dans les paramètres du téléphone. Pour accéder facilement à ce paramétrage cliquez sur l'icône du GPS barré.",
                                R.drawable.satellite_disabled_mini);
                        setMessage("Le GPS doit être activé.", R.color.app_action_color);
                    } else {
                        // Without location rights the speed area switches to the disabled state on
                        // each pass. The relaunch dialog is shown only once, as
                        // messageGpsAccessRightsDisplayed stays true.
                        boolean hasGpsAccessRights = true;
                        if (speedAndStatusHelper != null) {
                            hasGpsAccessRights = speedAndStatusHelper.hasGpsAccessRights();
                            if (!hasGpsAccessRights) {
                                setSpeed(-2);
                                if (!messageGpsAccessRightsDisplayed) {
                                    new DialogBuilderHelper(getActivity()).displayAlert(
                                            "Attention",
                                            "Après avoir attribué les droits GPS, relancez l'application.",
                                            R.drawable.satellite);
                                    messageGpsAccessRightsDisplayed = true;
                                }
                            }
                        }

                        gpsHandler.postDelayed(this, 5000);
                    }
                }
            }
        }, 3000);

    }

    /**
     * Shows a delayed manual-mode help dialog. Only the positive button stores that the help was
     * seen (first-mode flag 0); "Ignorer" leaves it set so the help can appear again.
     */
    public void helpUserFirstModeOn() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final DialogBuilderHelper dbh = new DialogBuilderHelper(getActivity());
                delayHelpDisplay = 500;
                dbh.setButtonText("J'ai compris", "Ignorer");
                dbh.setAdditionalListener(new DialogBuilderHelper.AdditionalDialogHelperListener() {

                    @Override
                    public void onClickPositiveButton() {
                        UserConfiguration.getUserConf().setFirstModeOn(0);
                    }

                    @Override
                    public void onClickNegativeButton() {
                    }
                });

                String messageExit = "Votre avertisseur est activé en mode manuel. "
                        + "Cliquez sur \"REDUIRE >\" pour réduire la fenêtre de l'application et garder l'avertisseur ACTIF.";

                dbh.displayYesNo("Aide", messageExit, R.drawable.app_recorder_notification_on);
            }
        }, delayHelpDisplay);
    }

    /**
     * Wires every click and seek bar handler. It needs the view fields bound in onCreateView, and
     * the sound buttons need soundHelper set before the first click.
     */
    public void addListeners() {

        // Both zone buttons confirm through a dialog, then send the event with the last known
        // position, heading and city via sendZoneEvent.
        imageViewAddZone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Nouvelle Zone")
                        .setMessage("Ajouter une zone de danger ici ?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(getActivity(), "Merci, cette zone sera analysée.", Toast.LENGTH_LONG)
                                        .show();
                                sendZoneEvent("NEW_ZONE");
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing.
                            }
                        }).setIcon(R.drawable.add_zone_icon).show();
            }

        });

        imageViewRemoveZone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Supprimer Zone")
                        .setMessage("Supprimer la zone de danger ici ?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Toast.makeText(getActivity(), "Merci, votre information va être analysée.",
                                        Toast.LENGTH_LONG).show();
                                sendZoneEvent("REMOVED_ZONE");
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing.
                            }
                        }).setIcon(R.drawable.remove_zone_icon).show();
            }

        });

        // The satellite icon only opens the location settings while GPS is off. When GPS is on,
        // tapping it does nothing.
        imageSatellite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!GpsBaseHelper.isGpsEnabled(getActivity().getApplicationContext())) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }

        });


        // Closes the current log book trip, marks the next location as a first fix, re-arms
        // activity recognition and leaves the app without a notification.
        buttonLaunch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                LogBook.getLogBook().closeLogBook();
                ((RoadSafetyMateActivity) getActivity()).setFirstLocation(true);
                // Autorise l'écoute des mouvements de l'utilisateur
                ActivityRecognizerHelper.startAlarm(getActivity().getApplicationContext());
                ((RoadSafetyMateActivity) getActivity()).exitAppWithoutNotification();

            }

        });

        // Both icons run the same test of vibration plus loud alert, so either one checks both
        // settings.
        imageButtonVolume.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                soundHelper.vibrate(UserConfiguration.getUserConf().getVibrationLevel());
                soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_ALERT_1);
            }

        });

        imageButtonVibration.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                soundHelper.vibrate(UserConfiguration.getUserConf().getVibrationLevel());
                soundHelper.playSoundLoudly(SoundPlayerHelper.SOUND_ALERT_1);
            }

        });

        seekBarVolume.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // The seek bar works in steps of 20 percent. For example, step 3 stores volume 60,
                // and displayVolume(60) puts the bar back at 60 / 20 = 3.
                int volume = value * 20;
                UserConfiguration.getUserConf().setSelectedVolume(volume);
                displayVolume(volume);
                setMessage("Cliquez sur l'icône volume pour tester.", R.color.app_second_action);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        seekBarVibration.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // Vibration is stored exactly as the seek bar value, with no scaling, unlike
                // volume.
                UserConfiguration.getUserConf().setVibrationLevel(value);
                displayVibration(value);
                setMessage("Cliquez sur l'icône vibration pour tester.", R.color.app_second_action);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
    }

    /**
     * Sends a zone report with the last position, heading and the coarse city name, or an empty
     * name when no city is known. With no position yet, the lastVehiculelatLng dereference throws
     * and the catch drops the report without notice.
     */
    public void sendZoneEvent(String _type) {
        try {
            SendZoneManagementEventTask eventTask = new SendZoneManagementEventTask(getActivity());
            String cityName = "";
            if (city != null) {
                cityName = city.coarse;
            }
            eventTask.setEventData(_type, new LatLng(lastVehiculelatLng.latitude, lastVehiculelatLng.longitude), lastHeading, cityName);

            eventTask.execute("");
        } catch (Exception e) {
        }
    }

    /**
     * Expects a volume that is a multiple of 20. Integer division maps, for example, 70 to
     * progress 3.
     */
    public void displayVolume(int _volume) {
        imageButtonVolume.setBackgroundResource(UserConfiguration.getUserConf().getVolumeIcon(_volume));
        seekBarVolume.setProgress(_volume / 20);
    }

    public void displayVibration(int _vibration) {
        imageButtonVibration.setBackgroundResource(UserConfiguration.getUserConf().getVibrationIcon(_vibration));
        seekBarVibration.setProgress(_vibration);
    }

    /**
     * Makes DEVICE_HIGH_SPEED log only once per run of high-speed updates. Any other status
     * re-arms it.
     */
    boolean printHighSpeed = true;

    /**
     * Records the status, then sets the radar triangle and the parked-car icon to match it.
     */
    public void setDeviceMovingStatus(int _status) {
        deviceSpeedStatus = _status;
        switch (_status) {
            case DashboardFragment.DEVICE_AT_STOP:
                RoadSafetyMateLogger.logTofile("DASHBOARD", "DEVICE_AT_STOP");
                setTriangle(R.drawable.triangle_arrow_for_radar_stop);
                setCarAtStop(true);
                printHighSpeed = true;
                break;
            case DashboardFragment.DEVICE_LOW_SPEED:
                RoadSafetyMateLogger.logTofile("DASHBOARD", "DEVICE_LOW_SPEED");
                setTriangle(R.drawable.triangle_arrow_for_radar_low_speed);
                setCarAtStop(false);
                printHighSpeed = true;
                break;
            case DashboardFragment.DEVICE_HIGH_SPEED:
                if (printHighSpeed) {
                    RoadSafetyMateLogger.logTofile("DASHBOARD", "DEVICE_HIGH_SPEED");
                    printHighSpeed = false;
                }
                setTriangle(R.drawable.triangle_arrow_for_radar);
                setCarAtStop(false);
                break;
            // GPS loss changes only the triangle. The parked-car icon keeps whatever state it had
            // before.
            case DashboardFragment.DEVICE_GPS_LOST:
                RoadSafetyMateLogger.logTofile("DASHBOARD", "DEVICE_GPS_LOST");
                setTriangle(R.drawable.triangle_arrow_for_radar_gps_lost);
                printHighSpeed = true;
                break;
            default:
                setTriangle(R.drawable.triangle_arrow_for_radar_stop);
                break;
        }
    }

    public void setCarAtStop(boolean _carAtStop) {
        if (_carAtStop) {
            imageViewCarAtPark.setVisibility(ImageView.VISIBLE);
        } else {
            imageViewCarAtPark.setVisibility(ImageView.INVISIBLE);
        }
    }

    @Override
    public void onGpsInfo(LatLng _vehiculelatLng, long _lastUpdateTime) {

        long deltaTime = Math.abs(_lastUpdateTime - lastGpsInfoTime);
        double lastDistance = MathUtils.distanceKm(_vehiculelatLng, lastVehiculelatLng);

        if ((deltaTime > 60000) || lastDistance > 1.) {

            lastGpsInfoTime = _lastUpdateTime;
            lastVehiculelatLng = _vehiculelatLng;
            UserConfiguration.getUserConf().setLastLocation(lastVehiculelatLng);
            // The reverse-geocoded place is refreshed at most every 3 minutes (180000 ms) unless
            // the car moved over 1 km. Each refresh also logs a START or WAY_POINT event through
            // displayCity.
            if ((Math.abs(System.currentTimeMillis() - lastCityTime) > (60000 * 3)) || lastDistance > 1.) {
                lastCityTime = System.currentTimeMillis();
                city = LogBookEvent.getPlaceName(getActivity(), _vehiculelatLng);
                displayCity(_vehiculelatLng);
                Log.v("->", "city = " + city);
                ((RoadSafetyMateActivity) getActivity()).setFirstLocation(false);
            }

            // No speed event in the last 30 s shows 0 km/h and the stop state (-3); a recent one
            // updates only the location message (-4).
            if (Math.abs(System.currentTimeMillis() - speedUpdateTime) > (30000)) {
                setDeviceMovingStatus(DashboardFragment.DEVICE_AT_STOP);
                setSpeed(-3);// voiture à l'arrêt GPS
            } else {
                setSpeed(-4);
            }

            // After 190000 ms (3 min + 10 s) without a speed event, the trip ends. The monitoring
            // state writes its end message and actionWhenCarIsStopped shuts down GPS and exits. A
            // lastSpeedUpdateTime of zero disables this check.
            if (lastSpeedUpdateTime != 0 && System.currentTimeMillis() - lastSpeedUpdateTime > (60000 * 3) + 10000) {
                RoadSafetyMateLogger.logTofile("DASHBOARD", "onGpsInfo() Speed timeout with lastSpeedUpdateTime = " + lastSpeedUpdateTime + " System.currentTimeMillis() " + System.currentTimeMillis());
                if (monitoringState != null) {
                    monitoringState.writeEndMessage();
                }
                setDeviceMovingStatus(DashboardFragment.DEVICE_AT_STOP);
                actionWhenCarIsStopped();
            }
        }
        // Every position, throttled or not, is passed on. Exceptions are logged rather than
        // thrown, so one failure does not stop later callbacks.
        try {
            if (monitoringState == null) {
                RoadSafetyMateLogger.logTofile("DASHBOARD", "onGpsInfo() / " + "monitoringState == null");
            }
            monitoringState.refreshLocationData(_vehiculelatLng);
        } catch (Exception e) {
            RoadSafetyMateLogger.logTofile("DASHBOARD", "onGpsInfo() catch Exception " + e);
        }
    }

    @Override
    public void onSpeedDetected(final double _speed, LatLng _vehiculelatLng, int _heading, long _speedUpdateTime) {

        double meanSpeed = speedAndStatusHelper.getMeanSpeed();

        lastVehiculelatLng = _vehiculelatLng;

        if (_heading != -1) {
            lastHeading = _heading;
        } else {
            lastHeading = -1;
        }

        // The first time the mean speed exceeds 10, displayCity is tried so a log book trip can
        // start while moving.
        if (meanSpeed > 10 && !speedAboveThreshold) {
            speedAboveThreshold = true;
            displayCity(_vehiculelatLng);// Tentative d'affichage avec la vitesse.
        }

        speedUpdateTime = _speedUpdateTime;
        lastSpeedUpdateTime = _speedUpdateTime;
        // Distance is added at most every 10000 ms (60000 / 6), as the straight line between the
        // last stored position and this one. For example, 0.25 km between samples adds 250 m.
        if ((System.currentTimeMillis() - lastDistanceUpdateTime) > (60000 / 6)) {
            lastDistanceUpdateTime = System.currentTimeMillis();

            // The first position with a speed only seeds the reference point; distance accumulates
            // from the next sample.
            if (LogBook.getLogBook().lastPositionWithSpeed != null) {
                double distanceInMeters = MathUtils.distanceKm(LogBook.getLogBook().lastPositionWithSpeed, _vehiculelatLng) * 1000;
                LogBook.getLogBook().addDistance(distanceInMeters);
                LogBook.getLogBook().lastPositionWithSpeed = _vehiculelatLng;
                setTotalDistance(LogBook.getLogBook().getTotalDistanceInMeters(), LogBook.getLogBook().getRealTimeElapsedTime());
            } else {
                // Première position connue avec une vitesse.
                LogBook.getLogBook().lastPositionWithSpeed = _vehiculelatLng;
            }

        }

        try {
            if (monitoringState == null) {
                RoadSafetyMateLogger.logTofile("DASHBOARD", "onSpeedDetected() / " + "monitoringState == null");
            }
            monitoringState.refreshData(_speed, _vehiculelatLng, _heading, meanSpeed);
        } catch (Exception e) {
            RoadSafetyMateLogger.logTofile("DASHBOARD", "onSpeedDetected() catch Exception " + e);
        }
    }

    /**
     * Maps special POI types to the SPEED_* sentinels. Any other POI shows its maximum speed as a
     * number.
     */
    public void setLimitationFromPoi(SpeedPoi _poi) {
        if (_poi.getType() == SpeedPoi.SPEED_POI_TRAFFIC_LIGHT) {
            setLimitationSpeed(DashboardFragment.SPEED_TRAFFIC_LIGHT);
        } else if (_poi.getType() == SpeedPoi.SPEED_POI_CHANTIER) {
            setLimitationSpeed(DashboardFragment.SPEED_CHANTIER);
        } else if (_poi.getType() == SpeedPoi.SPEED_POI_START_RADAR) {
            setLimitationSpeed(DashboardFragment.SPEED_START_RADAR);
        } else if (_poi.getType() == SpeedPoi.SPEED_POI_STOP_RADAR) {
            setLimitationSpeed(DashboardFragment.SPEED_STOP_RADAR);
        } else {
            setLimitationSpeed(_poi.getMaxSpeed());
        }
    }

    /**
     * The radar radius is reset to 10000 on every refresh. A null list leaves the previously drawn
     * list unchanged.
     */
    public void refreshRadar(List<RadarPoi> _listOfRadarPoi, RadarPoi _selectedPoi, int _vehiculeHeading) {
        radarView.setRadarRadius(10000);
        if (_listOfRadarPoi != null) {
            radarView.setList(_listOfRadarPoi, _selectedPoi, _vehiculeHeading);
        }
    }

    /**
     * Time of the last distance accumulation in onSpeedDetected, starting at zero so the first
     * speed event is processed.
     */
    long lastDistanceUpdateTime = 0;

    /**
     * Formats the distance in metres. Below 10 it shows "---", below 1000 "850 m", and otherwise
     * one decimal of km: 12345 gives Math.round(123.45) = 123, then 12.3 km. Elapsed time is
     * converted from ms to seconds first.
     */
    public void setTotalDistance(long _distance, long _elapseTimeInMs) {

        String timeAsString = TimeUtils.getSimpleElapsedTimeAsString(_elapseTimeInMs/1000);
        String distanceAsString = "";

        if (_distance < 10) {
            distanceAsString = "---";
        } else {
            if (_distance < 1000) {
                distanceAsString = _distance + " m";
            } else {
                distanceAsString = (Math.round(_distance / (double) 100)/10.) + " km";
            }
        }

        // The text is updated only once the log book has started. Before that the fields stay
        // hidden from clearTotalDistance.
        if (LogBook.getLogBook().started) {
            textViewDistanceInfo.setVisibility(View.VISIBLE);
            textViewTimeInfo.setVisibility(View.VISIBLE);
            textViewDistanceInfo.setText(distanceAsString);
            textViewTimeInfo.setText(timeAsString);

        }
    }

    public void clearTotalDistance() {
        textViewDistanceInfo.setVisibility(View.INVISIBLE);
        textViewTimeInfo.setVisibility(View.INVISIBLE);
    }

    /**
     * When a reset is pending, restyles the speed as a bold mean speed, with a blinking red
     * animation when over the limit or secondary colour otherwise. Later calls change only the
     * digits until resetSpeedDisplayRequired is set again.
     */
    public void setMeanSpeed(int _speed, boolean _overspeed) {

        if (resetSpeedDisplayRequired) {

            textViewAddInfo.setVisibility(View.VISIBLE);
            textViewAddInfo.setText("km/h (moy.)");
            imageSatellite.setImageDrawable(getResources().getDrawable(R.drawable.satellite));
            imageSatellite.setAnimation(null);
            imageSatellite.setVisibility(View.INVISIBLE);

            textViewSpeed.setVisibility(View.VISIBLE);
            textViewSpeed.setText("" + _speed);
            textViewSpeed.setTypeface(null, Typeface.BOLD);

            if (_overspeed) {
                if (textViewSpeed.getAnimation() == null) {
                    textViewSpeed.startAnimation(animSearchGps);
                }
                textViewSpeed.setTextColor(getResources().getColor(R.color.app_action_color));
            } else {
                if (textViewSpeed.getAnimation() != null) {
                    textViewSpeed.setAnimation(null);
                }
                textViewSpeed.setTextColor(getResources().getColor(R.color.app_second_action));
            }
            resetSpeedDisplayRequired = false;


        } else {
            textViewSpeed.setText("" + _speed);
        }
    }

    /**
     * Used for both real speeds and the negative display codes, always without a radar distance.
     */
    public void setSpeed(int _speed) {
        setSpeedAndDistance(_speed, -1);
    }

    /**
     * Does nothing without a geocoded place. An empty coarse name shows "Ville inconnue" but is
     * logged as "Lieu inconnu".
     */
    public void displayCity(LatLng _vehiculelatLng) {

        if (city != null) {
            String cityOrUnknown = city.coarse;
            String detailOrUnknown = city.detail;
            if (cityOrUnknown.length() > 0) {
                textViewCity.setText(cityOrUnknown);
                RoadSafetyMateLogger.logTofile("GPS", "Localisation à " + city);
            } else {
                textViewCity.setText("Ville inconnue");
                RoadSafetyMateLogger.logTofile("GPS", "Localisation inconnue : "
                        + _vehiculelatLng.latitude + "," + _vehiculelatLng.longitude);
                cityOrUnknown = "Lieu inconnu";
            }

            // The first place seen while moving above threshold, or after an automatic start,
            // opens a trip. It resets the parked position and adds a START event. Later calls, or
            // calls before the car moves in a manual start, add WAY_POINT events only.
            if (!LogBook.getLogBook().started && (speedAboveThreshold || startedInAutoMode)) {
                RoadSafetyMateLogger.logTofile("DASHBOARD", "Start the log book " + city);

                UserConfiguration.getUserConf().resetCarPosition();
                Toast.makeText(getActivity(), "Ajoute un trajet dans le journal de bord.", Toast.LENGTH_LONG).show();
                LogBookEvent event = new LogBookEvent(System.currentTimeMillis(),
                        "START", cityOrUnknown, detailOrUnknown, _vehiculelatLng, 0., "");
                LogBook.getLogBook().addEvent(event);
                LogBook.getLogBook().setLastLocation(cityOrUnknown, detailOrUnknown, _vehiculelatLng);
                setTotalDistance(LogBook.getLogBook().getTotalDistanceInMeters(), LogBook.getLogBook().getRealTimeElapsedTime());
            } else {
                LogBook.getLogBook().setLastLocation(cityOrUnknown, detailOrUnknown, _vehiculelatLng);
                LogBookEvent event = new LogBookEvent(System.currentTimeMillis(),
                        "WAY_POINT", cityOrUnknown, detailOrUnknown, _vehiculelatLng, 0., "");
                LogBook.getLogBook().addEvent(event);
            }
        }
    }

    /**
     * Negative speeds are display codes: -1 searching for GPS, -2 GPS off or no rights, -3 located
     * and stopped, -4 located with a recent speed. Zero or above shows the number, plus a radar
     * distance in metres when _distance is non-negative.
     */
    public void setSpeedAndDistance(int _speed, int _distance) {

        if (_speed == -1) {
            // Arrêt de l'affichage de la vitesse
            if (!speedLossProcessed) {
                textViewSpeed.setAnimation(null);
                textViewSpeed.setVisibility(View.INVISIBLE);
                textViewAddInfo.setVisibility(View.INVISIBLE);
                imageSatellite.setVisibility(View.VISIBLE);
                imageViewAddZone.setVisibility(View.INVISIBLE);
                imageSatellite.setImageDrawable(getResources().getDrawable(R.drawable.satellite));
                imageSatellite.clearColorFilter();
                imageSatellite.startAnimation(animSearchGps);
                setMessage("Recherche GPS...", R.color.app_second_action);
                setTriangle(R.drawable.triangle_arrow_for_radar_gps_lost);
                resetSpeedDisplayRequired = true;
                speedLossProcessed = true;// Pour éviter de relancer l'animation à chaque appel.
                speedAlreadyAtZero = true;
                if (radarView != null) {
                    radarView.setDistanceToDisplay(null);
                }
            }
        } else if (_speed == -2) {
            // Arrêt de l'affichage de la vitesse, suppression de l'image.
            textViewSpeed.setAnimation(null);
            // Unlike -1 this case is not guarded, so it redraws on every call. It also sets the
            // GPS_LOST status and needs a full restyle once speed returns.
            textViewSpeed.setVisibility(View.INVISIBLE);
            textViewAddInfo.setVisibility(View.INVISIBLE);
            imageViewAddZone.setVisibility(View.INVISIBLE);
            imageSatellite.setVisibility(View.VISIBLE);
            imageSatellite.clearColorFilter();
            imageSatellite.setAnimation(null);
            setTriangle(R.drawable.triangle_arrow_for_radar_gps_lost);
            imageSatellite.setImageDrawable(getResources().getDrawable(R.drawable.satellite_disabled));
            setMessage("Le GPS n'est pas activé.", R.color.app_action_color);
            setDeviceMovingStatus(DashboardFragment.DEVICE_GPS_LOST);
            resetSpeedDisplayRequired = true;
            if (radarView != null) {
                radarView.setDistanceToDisplay(null);
            }
        } else if ((_speed == -3) || (_speed == -4)) {
            if (city != null && city.coarse.length() > 0) {
                setMessage("Localisé à " + city, R.color.app_second_action);
            } else {
                setMessage("Localisation inconnue.", R.color.app_second_action);
            }
            if (_speed == -3) {
                textViewAddInfo.setVisibility(View.VISIBLE);
                textViewAddInfo.setText("km/h");
                imageViewAddZone.setVisibility(View.VISIBLE);

                textViewSpeed.setAnimation(null);
                imageSatellite.setImageDrawable(getResources().getDrawable(R.drawable.satellite));
                imageSatellite.setAnimation(null);
                imageSatellite.setVisibility(View.INVISIBLE);
                textViewSpeed.setVisibility(View.VISIBLE);
                textViewSpeed.setText("0");
                textViewSpeed.setTextColor(getResources().getColor(R.color.app_dark_black));
                textViewSpeed.setTypeface(null, Typeface.NORMAL);
                speedAlreadyAtZero = true;
                setTriangle(R.drawable.triangle_arrow_for_radar_stop);
            }
        } else {
            // A real speed clears the loss guard, so a later -1 plays the search animation again.
            speedLossProcessed = false;
            if (resetSpeedDisplayRequired) {
                textViewAddInfo.setVisibility(View.VISIBLE);
                textViewAddInfo.setText("km/h");
                imageViewAddZone.setVisibility(View.VISIBLE);

                textViewSpeed.setAnimation(null);
                imageSatellite.setImageDrawable(getResources().getDrawable(R.drawable.satellite));
                imageSatellite.setAnimation(null);
                imageSatellite.setVisibility(View.INVISIBLE);
                textViewSpeed.setVisibility(View.VISIBLE);
                textViewSpeed.setText("" + _speed);
                textViewSpeed.setTextColor(getResources().getColor(R.color.app_primary));
                textViewSpeed.setTypeface(null, Typeface.NORMAL);
                resetSpeedDisplayRequired = false;
                speedAlreadyAtZero = true;
            }
            // The visibility and text are applied on every call, not only after a reset. This
            // keeps the number current even when no restyle is pending.
            imageSatellite.setVisibility(View.INVISIBLE);
            textViewSpeed.setVisibility(View.VISIBLE);
            textViewSpeed.setText("" + _speed);
            // Rafraichissement du radar:
            if (_distance >= 0) {
                // The distance is rendered as plain metres, e.g. 350 gives "350 m"; a negative
                // value clears the label.
                if (radarView != null) {
                    radarView.setDistanceToDisplay(_distance + " m");
                }
            } else {
                if (radarView != null) {
                    radarView.setDistanceToDisplay(null);
                }
            }
        }

    }

    /**
     * Forwards to the radar view, which must already be bound.
     */
    public void setTriangle(int _image_id) {
        radarView.setMovingTriangle(_image_id);
    }

    public void setState(int _state) {
        ((RoadSafetyMateActivity) getActivity()).setState(_state);
    }

    /**
     * Checks every second whether the POI list has loaded. It stops after showing the zone count
     * or the loading error, and keeps polling while neither is reported.
     */
    public void checkDatabaseLoading() {

        dataBasehandler = new Handler();
        dataBasehandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                PoiManager poiManager = PoiManager.getPoiManager();
                if (poiManager.isListLoaded()) {
                    textViewZones.setText(poiManager.getNumberOfPoi() + " zones");
                } else if (poiManager.isErrorLoading()) {

                    setMessage(poiManager.getErrorMessage(), R.color.app_action_color);
                    RoadSafetyMateLogger.logTofile("ERREUR",
                            "Le chargement de la base de données des zones de danger a échoué.");
                    DialogBuilderHelper dbh = new DialogBuilderHelper(getActivity());
                    dbh.displayAlert("Attention", poiManager.getErrorMessage(), R.drawable.alert_dialog_icon_error);

                } else {
                    dataBasehandler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Removes the status notification at once when the auto-mode icon is disabled in the
     * configuration.
     */
    public void setNotificationLater() {

        if (!UserConfiguration.getUserConf().isDisplayAutoModeIcon()) {
            notificationHelper.removeNotification();
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UserConfiguration.getUserConf().isEnabled()) {
                }
            }
        }, 1000);
    }

    /**
     * Ends the trip: it removes the notification, closes the log book and detaches this fragment
     * from speed events before unsubscribing GPS. It then re-arms activity recognition and exits.
     */
    public void actionWhenCarIsStopped() {

        notificationHelper.removeNotification();
        LogBook.getLogBook().closeLogBook();

        ((RoadSafetyMateActivity) getActivity()).setFirstLocation(true);

        speedAndStatusHelper.removeOnSpeedEventListener(this);
        monitoringState.removeSpeedChecker();
        RoadSafetyMateLogger.logTofile("DASHBOARD", "actionWhenCarIsStopped()");

        speedAndStatusHelper.unSubscribeGPS();

        // Autorise l'écoute des mouvements de l'utilisateur
        ActivityRecognizerHelper.startAlarm(getActivity().getApplicationContext());

        // The exit is wrapped so a missing or failing activity is only logged.
        try {
            RoadSafetyMateActivity activity = ((RoadSafetyMateActivity) getActivity());
            if (activity != null) {
                activity.exitAppWithoutNotification();
            }
        } catch (Exception e) {
            RoadSafetyMateLogger.logTofile("DASHBOARD",
                    "actionWhenCarIsStopped() error " + e.toString());
        }
    }

    /**
     * Raises the media stream to the chosen percentage of its maximum, but never lowers it. For
     * example, a max of 15 at 60 percent gives 15 * 60 / 100 = 9 with integer division.
     */
    public void setVolume() {

        int currentVolume = 0;
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        int volumeRatio = UserConfiguration.getUserConf().getSelectedVolume();
        int newVolume = maxVolume * volumeRatio / 100;
        if (currentVolume < newVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
            setMessage("Volume ajusté à " + volumeRatio + "%", R.color.app_second_action);
        }
    }

    /**
     * Moves the current message to the previous-message line and animates both. A message equal to
     * the last one, ignoring case, is dropped. If either view is missing nothing changes,
     * including previousMessage.
     */
    public void setMessage(String _message, int _color) {
        if (!previousMessage.equalsIgnoreCase(_message)) {
            int theColor = getResources().getColor(_color);
            if ((textViewPreviousMessage != null) && (textViewMessage != null)) {
                textViewPreviousMessage.setText(textViewMessage.getText());
                textViewPreviousMessage.startAnimation(animPreviousMessage);

                textViewMessage.setText(_message);
                textViewMessage.setTextColor(theColor);
                textViewMessage.startAnimation(animMessage);
                previousMessage = _message;

            }
        }
    }

    /**
     * The empty body writes nothing into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Forces a full restyle of the speed area on the next update after the fragment returns to the
     * screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        resetSpeedDisplayRequired = true;
        ((RoadSafetyMateActivity) getActivity()).selectNavDrawerMenuItem(R.id.id_home);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * All teardown happens on detach, not in onPause, so monitoring keeps running while the
     * fragment is only paused.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        RoadSafetyMateLogger.logTofile("DASHBOARD", "onDetach() Fragment");
        prepareFragmentDetach();
    }

    /**
     * Releases the purchase helper, marks the app as not running, stops monitoring beeps and the
     * speed checker, cancels both polling handlers and stops sound.
     */
    public void prepareFragmentDetach() {

        if (ph != null) {
            ph.onDestroy();
            ph = null;
        }
        UserConfiguration.getUserConf().setAppIsRunning(false);

        if (monitoringState != null) {
            monitoringState.killAllBipHandlers();
            monitoringState.removeSpeedChecker();
        }

        if (gpsHandler != null) {
            gpsHandler.removeCallbacksAndMessages(null);
        }

        RoadSafetyMateLogger.logTofile("DASHBOARD", ">>>>>> prepareFragmentDetach() <<<<<<");
        // The database poll does not check getActivity, so its callbacks are removed here to keep
        // it from running after detach.
        if (dataBasehandler != null) {
            dataBasehandler.removeCallbacksAndMessages(null);
        }

        if (soundHelper != null) {
            soundHelper.stop();
        }
    }

    /**
     * Service start
     */
    public void startAlarmV2() {

        // The configured activation delay is in seconds and is converted to ms for the exact
        // alarm.
        int SERVICE_CALL_PERIOD = UserConfiguration.getUserConf().getServiceActivationDelay() * 1000;
        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(getActivity(), AlarmReceiver.class);
        long id = System.currentTimeMillis();
        i.putExtra("unique_id", id);

        // The request code ID_1 is fixed, and the extra holds the current time as a per-call
        // identifier.
        PendingIntent pi = PendingIntent.getBroadcast(getActivity(), DashboardFragment.ID_1, i, 0);
        AlarmManagerHelper.setExactAlarm(mgr, SERVICE_CALL_PERIOD, pi);
        // Marks the move detector's job as finished once the next alarm is scheduled.
        UserConfiguration.getUserConf().setMoveDetectorState(DetectorStateV2.JOB_FINISHED);
    }

    /**
     * Restores the enabled state read in onCreateView, then redraws the launch button and message.
     */
    public void displayManualMode() {
        setEnabled(formerManualModeEnabled);
        displayOnOffMode();
    }

    /**
     * Forces enabled both in the configuration and through setEnabled. The final message replaces
     * the "Avertisseur activé." text that displayOnOffMode just set.
     */
    public void displayAutoMode() {
        UserConfiguration.getUserConf().setEnabled(true);
        setEnabled(true);
        displayOnOffMode();
        setMessage("Mode automatique activé.", R.color.app_second_action);
    }

    /**
     * Runs the accelerometer check only if a sensor exists; the result arrives in
     * onAcceleroCheckCompleted. Without a sensor the user is warned that auto mode will be less
     * effective.
     */
    public void assessAcceleroStatus() {
        acceleroChecker = new AcceleroChecker(getActivity());
        if (acceleroChecker.isAcceleroAvailable()) {
            acceleroChecker.setOnCheckCompletedListener(this);
            acceleroChecker.startAcceleroCheck();
        } else {
            RoadSafetyMateLogger.logTofile("info",
                    "votre appareil n'est pas adapté au pré-requis de l'application");
            new DialogBuilderHelper(getActivity()).displayAlert("Attention",
                    "Votre appareil ne possède pas tous les capteurs requis, le mode automatique sera moins performant.",
                    R.drawable.app_recorder_notification_on);
            setMessage("Capteurs requis manquants.", R.color.app_action_color);
        }
    }

    /**
     * The launch button shows the same label and style whatever the mode, and the message is reset
     * to the activated text.
     */
    public void displayOnOffMode() {
        buttonLaunch.setText("veille >");
        buttonLaunch.setBackgroundResource(R.drawable.button_style_dialog_blue);
        setMessage("Avertisseur activé.", R.color.app_primary);
    }

    /**
     * Enabling cancels the activity-recognition alarm; disabling removes the status notification.
     */
    public void setEnabled(boolean _enabled) {
        UserConfiguration.getUserConf().setEnabled(_enabled);
        displayOnOffMode();

        if (_enabled) {
            ActivityRecognizerHelper.killAlarm(getActivity().getApplicationContext());
        } else {
            notificationHelper.removeNotification();
        }
    }

    /**
     * Shows the "GPS speed available" message once each time another class sets gpsJustFound.
     */
    public void setMessageGpsFound() {
        if (gpsJustFound) {
            setMessage("Vitesse GPS disponible.", R.color.app_second_action);
            gpsJustFound = false;
        }
    }

    /**
     * Zero hides everything. The traffic-light, roadworks and radar-start sentinels show a picture
     * with the remove-zone button. Radar-stop shows the picture with the add-zone button. Any
     * other value, e.g. 50, is written on the round panel with the remove-zone button.
     */
    public void setLimitationSpeed(int _speed) {
        if (_speed == 0) {
            textViewLimitation.setVisibility(View.INVISIBLE);
            imageViewPanel.setVisibility(View.INVISIBLE);
            imageViewLights.setVisibility(View.INVISIBLE);
            imageViewRemoveZone.setVisibility(View.INVISIBLE);
            imageViewAddZone.setVisibility(View.INVISIBLE);
        } else if (_speed == DashboardFragment.SPEED_TRAFFIC_LIGHT) {
            imageViewLights.setImageDrawable(getResources().getDrawable(R.drawable.traffic_lights_panel));
            textViewLimitation.setVisibility(View.INVISIBLE);
            imageViewPanel.setVisibility(View.INVISIBLE);
            imageViewLights.setVisibility(View.VISIBLE);
            imageViewRemoveZone.setVisibility(View.VISIBLE);
            imageViewRemoveZone.bringToFront();
            imageViewAddZone.setVisibility(View.INVISIBLE);
        } else if (_speed == DashboardFragment.SPEED_CHANTIER) {
            imageViewLights.setImageDrawable(getResources().getDrawable(R.drawable.chantier_panel));
            textViewLimitation.setVisibility(View.INVISIBLE);
            imageViewPanel.setVisibility(View.INVISIBLE);
            imageViewLights.setVisibility(View.VISIBLE);
            imageViewRemoveZone.setVisibility(View.VISIBLE);
            imageViewRemoveZone.bringToFront();
            imageViewAddZone.setVisibility(View.INVISIBLE);
        } else if (_speed == DashboardFragment.SPEED_START_RADAR) {
            imageViewLights.setImageDrawable(getResources().getDrawable(R.drawable.range_radar_panel));
            textViewLimitation.setVisibility(View.INVISIBLE);
            imageViewPanel.setVisibility(View.INVISIBLE);
            imageViewLights.setVisibility(View.VISIBLE);
            imageViewRemoveZone.setVisibility(View.VISIBLE);
            imageViewRemoveZone.bringToFront();
            imageViewAddZone.setVisibility(View.INVISIBLE);
        } else if (_speed == DashboardFragment.SPEED_STOP_RADAR) {
            // In this branch imageViewRemoveZone visibility is left as it was.
            imageViewLights.setImageDrawable(getResources().getDrawable(R.drawable.range_radar_panel));
            textViewLimitation.setVisibility(View.INVISIBLE);
            imageViewPanel.setVisibility(View.INVISIBLE);
            imageViewLights.setVisibility(View.VISIBLE);
            imageViewAddZone.setVisibility(View.VISIBLE);
            imageViewAddZone.bringToFront();
        } else {
            textViewLimitation.setVisibility(View.VISIBLE);
            textViewLimitation.setText("" + _speed);
            imageViewPanel.setVisibility(View.VISIBLE);
            imageViewRemoveZone.setVisibility(View.VISIBLE);
            imageViewRemoveZone.bringToFront();
            imageViewAddZone.setVisibility(View.INVISIBLE);
            imageViewLights.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAcceleroCheckCompleted(float _samplingPeriodMicroseconds) {
        if (_samplingPeriodMicroseconds > 12000) {
            RoadSafetyMateLogger.logTofile("INFO",
                    "votre appareil ne semble pas adapté au pré-requis de l'application");
            new DialogBuilderHelper(getActivity()).displayAlert("ATTENTION",
                    "Votre appareil ne possède pas de capteurs assez précis, le mode automatique sera moins performant.",
                    R.drawable.app_recorder_notification_on);
            setMessage("Capteurs pas assez précis.", R.color.app_action_color);
        }
    }
}
