package com.jalnerio.frederic.roadsafetymate.scheduler;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.LocationManager;
import android.media.SoundPool;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;
import com.jalnerio.frederic.roadsafetymate.detection.AcceleroHelper;
import com.jalnerio.frederic.roadsafetymate.detection.DetectorStateV2;
import com.jalnerio.frederic.roadsafetymate.gps.ActivityRecognizerHelper;
import com.jalnerio.frederic.roadsafetymate.utils.RoadSafetyMateLogger;

import java.util.HashMap;

/***********************************************************************************************************************************************************************
 * Class RoadSecurityMateService qui s'exécute en arrière plan. Elle décide si elle réveil ou pas le détecteur de vitesse.
 * Toute la partie détection de vitesse est dans la machine d'état Detector
 ***********************************************************************************************************************************************************************/
public class RoadSafetyMateService extends WakefulIntentService
{
    /**
     * Le SuperTimeOut de maintien du service de détection de vitesse.
     * Si le service de détection reste actif pendant un temps supérieur à ce timeout, on bascule en mode nominal
     * on met le détecteur en mode 'repos'
     */
    public final static int TIMEOUT_DETECTION = 1000*60*5; // 5 minutes

    /*---------- Observateurs ----------*/
    static AlarmManager manager = null;
    SoundPool soundPool;
    HashMap<Integer, Integer> soundPoolMap;
    AcceleroHelper accHelper = null;
    boolean analyseCompleted = false;
    boolean alarmWasCanceled = false;
    int soundID = 1;
    private LocationManager mLocationManager = null;


    /**********************************************************************************************************************************************
     * Constructeur
     **********************************************************************************************************************************************/
    public RoadSafetyMateService()
    {
        super("RoadSecurityMateService");
    }

    /**********************************************************************************************************************************************
     * Appelée lors du réveil de l'appli
     **********************************************************************************************************************************************/
    @Override
    protected void doWakefulWork(Intent intent)
    {
        // Every exception is caught and logged here, so a failure in configuration loading or in
        // the state machine ends this wake-up. Any setting already written stays as it is.
        try
        {
            // init de la config
            UserConfiguration.getUserConf().initializeUserConf(this);

            // l'app n'est pas au premier plan, elle travaille en backgroud
            UserConfiguration.getUserConf().setAppIsRunning(false);

            // regarde si on ne doit pas remettre le détecteur en nominal
            // (super timeout sur le mode détecteur)
            long since = System.currentTimeMillis() - UserConfiguration.getUserConf().getLastDetectionTime();
            // The super timeout fires only when the detector is not already in state 100, the
            // value written below for nominal mode, and more than TIMEOUT_DETECTION (300 000 ms)
            // has passed since the last recorded detection. For example, 6 minutes gives since =
            // 360 000, so the detector is reset instead of run. The timestamp is refreshed first,
            // so the next wake-up measures from this reset.
            if(UserConfiguration.getUserConf().getMoveDetectorState() != DetectorStateV2.JOB_FINISHED && since > TIMEOUT_DETECTION)
            {
                // on remet le détecteur en mode nominal
                UserConfiguration.getUserConf().setLastDetectionTime(System.currentTimeMillis());
                RoadSafetyMateLogger.logTofile("SERVICE","Super timeout de détection de vitesse, passage en mode nominal.");
                new NotificationHelper(this).setNotification(NotificationHelper.NOTIFICATION_MODE_STANDBY);
                UserConfiguration.getUserConf().setMoveDetectorState(DetectorStateV2.JOB_FINISHED);
            }
            else
            {
                // on créé une instance de la machine d'état Detector
                DetectorStateV2 stateMachine = new DetectorStateV2(this.getApplicationContext());

                // petite pause de 2 s avant de lancer la machine d'état
                try { Thread.sleep(2000); } catch (InterruptedException e) { e.printStackTrace(); }

                // on sauvegarde que l'on a déclenché un service de détection
                UserConfiguration.getUserConf().setLastDetectionTime(System.currentTimeMillis());

                // je sauvegarde le délai de déclenchement du service de détection de vitesse.
                int serviceActivationDelay = UserConfiguration.getUserConf().getServiceActivationDelay();

                // On lance la machine d'état... il n'a plus qu'a terminer !
                stateMachine.run();

                // si j'ai changé le délai de déclenchement du service de détection de vitesse, alors je doit relancer le service de reconnaissance du mode de déplacement
                int newserviceActivationDelay = UserConfiguration.getUserConf().getServiceActivationDelay();
                // The delay is read before and after run() because the state machine may change
                // it. Only when the values differ is the movement recognition alarm stopped and
                // then started again, in that order, so that it follows the new delay.
                if(serviceActivationDelay != newserviceActivationDelay)
                {
                    ActivityRecognizerHelper.killAlarm(this.getApplicationContext());
                    ActivityRecognizerHelper.startAlarm(this.getApplicationContext());
                }
            }
        }
        catch(Exception e){ RoadSafetyMateLogger.logTofile("SERVICE", "Erreur pendant le réveil du service : " + e); }
    }

}
