package com.jalnerio.frederic.roadsafetymate.scheduler;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.jalnerio.frederic.roadsafetymate.R;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;

import java.util.HashMap;

/**************************************************************************************************************************
 * Cette classe gère les jingles d'alertes des radars.
 * elle gère aussi la vibration du smartphone
 * - singleton
 **************************************************************************************************************************/
public class SoundPlayerHelper implements SoundPool.OnLoadCompleteListener, AudioManager.OnAudioFocusChangeListener
{
    public static SoundPlayerHelper instance = null;
    SoundPool soundPool;
    HashMap<Integer, Integer> soundPoolMap;
    Context context = null;
    int soundID = 1;
    int lastSoundId = 0;

    // timer qui rerend le volume initial après 5s de silence
    Handler backToVolumeHandler = null;

    // timer qui stoppe le son de la dernière alerte après 10s
    Handler stopHandler = null;

    // volume du smartphone avant le passage à votre volume personnalisé
    int deviceVolume = 50;

    // on vas remettre le volume initial après X secondes de non écoute de son dans cette appli
    boolean backToInitialVolume = true;

    // au cas ou ... pas utilisé.
    boolean releaseAudioRequested = false;

    // l'audioManager c'est le controleur de volume
    AudioManager audioManager = null;

    // les sons
    static public final int SOUND_ALERT_1 = 1;
    static public final int SOUND_ALERT_2 = 2;
    static public final int SOUND_ALERT_CONT = 3;
    static public final int SOUND_OVERSPEED = 4;
    static public final int SOUND_RANGE_RADAR = 5;
    static public final int SOUND_IN_A_CAR = 6;
    static public final int SOUND_RANGE_RADAR_STOP = 7;

    /**
     * Holds the MediaPlayer of the current sound; it is null when nothing is playing.
     */
    MediaPlayer player = null;

    // vrai une fois les sons chargés dans le SoundPool
    boolean soundPrepared = false;

    /*****************************************************************************************************
     * Constructeur
     *****************************************************************************************************/
    private SoundPlayerHelper(Context _context)
    {
        context = _context;
        releaseAudioRequested = false;
        backToInitialVolume = true;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // on prend le volume courant comme volume de repos
        deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.v("->","deviceVolume saved = " + deviceVolume);

        // le son n'est pas encore prêt
        soundPrepared = false;

        // on charge les sons
        this.prepareSound();
    }

    /*****************************************************************************************************
     * Récupère un instance de SoundPlayerHelper
     *****************************************************************************************************/
    public static SoundPlayerHelper getInstance(Context _context)
    {
        // The context from the first call is kept for the life of the instance; contexts passed
        // later are ignored.
        if (instance == null)
            instance = new SoundPlayerHelper(_context);

        return instance;
    }

    /*****************************************************************************************************
     * Prépare le SoundPool et charge les fichiers son
     *****************************************************************************************************/
    @SuppressWarnings("deprecation")
    public void prepareSound()
    {
        // une fois suffit, le son ne change pas sans relance de l'appli
        if(soundPrepared == false)
        {
            // The flag is set before loading, so a second call never builds a second pool. The
            // constructor already makes the first call.
            soundPrepared = true;

            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);

            // hash map des sons
            soundPoolMap = new HashMap<Integer, Integer>();
            // Keys are the SOUND_* constants and values are the sample ids returned by load().
            // Loading is asynchronous, so a sample may not be playable right after this returns.
            soundPoolMap.put(SOUND_ALERT_1, soundPool.load(context, R.raw.bipbip_1, 2));
            soundPoolMap.put(SOUND_ALERT_2, soundPool.load(context, R.raw.bipbip_2, 2));
            soundPoolMap.put(SOUND_ALERT_CONT, soundPool.load(context, R.raw.bipbip_cont, 2));
            soundPoolMap.put(SOUND_OVERSPEED, soundPool.load(context, R.raw.overspeed, 2));
            soundPoolMap.put(SOUND_RANGE_RADAR, soundPool.load(context, R.raw.range_radar, 2));
            soundPoolMap.put(SOUND_IN_A_CAR, soundPool.load(context, R.raw.in_the_car, 1));
            soundPoolMap.put(SOUND_RANGE_RADAR_STOP, soundPool.load(context, R.raw.no_speed, 2));

            this.soundPool.setOnLoadCompleteListener(this);
        }
    }

    /*****************************************************************************************************
     * play a sound, stop handler beeps 10s later
     *****************************************************************************************************/
    public void prepareAndplaySound(int _soundID)
    {
        String ringUriString = UserConfiguration.getUserConf().getAlertSound();
        // A custom ringtone URI replaces only SOUND_ALERT_1 and SOUND_ALERT_2, and only when it is
        // non-empty. getAlertSound() must not return null, since length() is called on it.
        if(ringUriString.length() > 0 && (_soundID == SoundPlayerHelper.SOUND_ALERT_1 || _soundID == SoundPlayerHelper.SOUND_ALERT_2))
        {
            this.stopPlaying(false);
            this.playRingtone(ringUriString);

            // c'est le handler qui stope le son
            if (stopHandler == null)
                stopHandler = new Handler();
            else
                stopHandler.removeCallbacksAndMessages(null);
            // new Handler() binds to the calling thread's Looper, so this method needs a thread
            // that has one. Each call posts its own 10 000 ms stop in place of an earlier alert's,
            // which would cut this sound short. That stop schedules the volume restore 5 s later,
            // about 15 s after the start.
            stopHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    stopPlaying(true);
                }
            }, 10000);

        }
        else
        {
            int realSoundId = 0;
            // This path plays raw resources through MediaPlayer, not the samples loaded into the
            // SoundPool. Unknown ids fall back to bipbip_1.
            switch(_soundID)
            {
                case SoundPlayerHelper.SOUND_ALERT_1:       realSoundId = R.raw.bipbip_1; break;
                case SoundPlayerHelper.SOUND_ALERT_2:       realSoundId = R.raw.bipbip_2; break;
                case SoundPlayerHelper.SOUND_ALERT_CONT:    realSoundId = R.raw.bipbip_cont; break;
                case SoundPlayerHelper.SOUND_OVERSPEED:     realSoundId = R.raw.overspeed; break;
                case SoundPlayerHelper.SOUND_RANGE_RADAR:   realSoundId = R.raw.range_radar; break;
                case SoundPlayerHelper.SOUND_IN_A_CAR:      realSoundId = R.raw.in_the_car; break;
                case SoundPlayerHelper.SOUND_RANGE_RADAR_STOP:      realSoundId = R.raw.no_speed; break;
                default: realSoundId = R.raw.bipbip_1; break;
            }

            // stopPlaying(false) releases the previous player without scheduling a restore,
            // because the new sound is about to play at the alert volume.
            this.stopPlaying(false);
            this.playInternalRingtone(realSoundId);

            // c'est le handler qui stope le son
            if (stopHandler == null)
                stopHandler = new Handler();
            else
                stopHandler.removeCallbacksAndMessages(null);
            stopHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    stopPlaying(true);
                }
            }, 10000);

            // petite pause de 500 ms après le lancement du son
            try{Thread.sleep(500);}catch (InterruptedException e){e.printStackTrace();}
        }
    }

    /*****************************************************************************************************
     * rétablit le volume initial quand on perd le focus audio
     *****************************************************************************************************/
    @Override
    public void onAudioFocusChange(int _focusChange)
    {
        Log.v("->", "onAudioFocusChange");
        // Transient and permanent loss both put back the saved device volume. They also set
        // backToInitialVolume, so the next setVolume reads the device volume again. Gaining focus
        // changes nothing.
        if (_focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        {
            // rétablit le volume initial
            backToInitialVolume = true;
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, deviceVolume, 0);
        }
        else if (_focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            // rien à faire
        }
        else if (_focusChange == AudioManager.AUDIOFOCUS_LOSS)
        {
            // rétablit le volume initial
            backToInitialVolume = true;
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, deviceVolume, 0);
        }
    }

    /*****************************************************************************************************
     * Joue un ring préenregistré avec ou sans la musique (compatible avec les machines d'états du détecteur en tache de fond
     *****************************************************************************************************/
    public void playSoundLoudly(int _soundID)
    {
        this.playSoundLoudly(_soundID, false);
    }
    public void playSoundLoudly(int _soundID, boolean _max)
    {
        Log.v("->", "playSoundLoudly");

        // Focus is requested on STREAM_MUSIC before the volume changes. It is given up only in the
        // delayed restore posted by stopPlaying(true).
        this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,  AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        if(_max)
            this.setVolumeMax();
        else
            this.setVolume();

        this.prepareAndplaySound(_soundID);
    }

    /*****************************************************************************************************
     * player le son d'un ringo donné en paramétre de type Uri
     *****************************************************************************************************/
    @SuppressWarnings("deprecation")
    public void playRingtone(String _ringUriString)
    {
        Log.v("->", "playRingtone");

        // mWakeLock is a static field that the three play methods overwrite. The lock covers only
        // player setup and start(); playback continues after the finally block releases it.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "playSound");
        mWakeLock.acquire();
        try
        {
            Uri uri = Uri.parse(_ringUriString);
            player = MediaPlayer.create(context, uri);
            // A ringtone that can no longer be opened (e.g. a deleted file) gives no player: the
            // alert goes on without it.
            if (player == null)
                return;
            player.setLooping(false);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);

            player.start();
            // On natural completion the player is released and the volume restore is scheduled,
            // the same as the 10 s stop timer.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    stopPlaying(true);

                }
            });

        }
        finally
        {
            mWakeLock.release();
        }
    }

    /*****************************************************************************************************
     * player le son d'un ringo donné en paramétre de type ID
     *****************************************************************************************************/
    @SuppressWarnings("deprecation")
    public void playInternalRingtone(int _soundID)
    {
        Log.v("->", "playRingtone");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "playSound");
        mWakeLock.acquire();
        try
        {
            player = MediaPlayer.create(context, _soundID);
            player.setLooping(false);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    stopPlaying(true);
                }
            });
        }
        finally
        {
            mWakeLock.release();
        }
    }

    /**********************************************************************************************
     * stop tout et retablis le volume du smartphone
     **********************************************************************************************/
    public void stopPlaying(boolean _backToInitialVolume)
    {
        // Only a true argument schedules the restore. Any pending restore is removed first, so
        // just the latest one runs, 5000 ms after the last stop.
        if(_backToInitialVolume)
        {
            if(backToVolumeHandler == null)
            {
                backToVolumeHandler = new Handler();
            }
            else
            {
                backToVolumeHandler.removeCallbacksAndMessages(null);
            }

            Log.v("->", "backToVolumeHandler in 5s");
            backToVolumeHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    backToInitialVolume = true;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, deviceVolume, 0);
                    audioManager.abandonAudioFocus(SoundPlayerHelper.this);
                }
            }, 1000 * 5);
        }

        // Setting player to null lets a second stop, from the timer or from completion, skip a
        // player that was already released.
        if(player != null)
        {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**********************************************************************************************
     * Joue un son
     **********************************************************************************************/
    private static PowerManager.WakeLock mWakeLock;
    @SuppressWarnings("deprecation")
    public void playSound(int _soundID)
    {
        Log.v("->", "playSound");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "playSound");
        mWakeLock.acquire();
        try
        {
            if(audioManager == null)
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            int priority = 1;
            int no_loop = 0; // loop infini avec -1
            float normal_playback_rate = 1f;
            // SoundPool.play expects a sample id returned by load(), as stored in the soundPoolMap
            // values. Volume 1.0 on both channels is relative to the stream volume.
            soundPool.play(_soundID, 1.0f, 1.0f, priority, no_loop, normal_playback_rate);

        }
        finally
        {
            mWakeLock.release();
        }
    }

    /****************************************************************************
     * met le volume du smartphone à la valeur de l'utilisateur
     ****************************************************************************/
    public void setVolume()
    {
        Log.v("->", "setVolume()");

        // le % de volume parametré par le user que je veux y mettre pendant l'alerte
        int volumeToSet = UserConfiguration.getUserConf().getSelectedVolume();

        if (audioManager == null)
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // garde de coté la valeur du volume du smartphone pour le retablir plus tard
        // si je me suis pas fait doubler entre temps par une autre utilisation du volume de notifs
        if (backToInitialVolume)
        {
            deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.v("->","deviceVolume saved = " + deviceVolume);
        }

        // le volume que je veux y mettre
        int volume = maxVolume * volumeToSet / 100;

        // sauvegarde ce volume temporaire
        backToInitialVolume = false;

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /****************************************************************************
     * met le volume du smartphone à sa valeur max
     ****************************************************************************/
    public void setVolumeMax()
    {
        // le % de volume que je veux y mettre pendant l'alerte
        int volumeToSet = 100;

        if (audioManager == null)
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // garde de coté la valeur du volume du smartphone pour le retablir plus tard
        // As in setVolume, only while no alert volume is set, so a previous alert volume never
        // becomes the restore value.
        if (backToInitialVolume)
            deviceVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // le volume que je veux y mettre
        int volume = maxVolume * volumeToSet / 100;

        // sauvegarde ce volume temporaire
        backToInitialVolume = false;

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    /****************************************************************************
     * vibre le smartphone dans la forme convenu avec le niveau
     ****************************************************************************/
    public void vibrate(int _level)
    {
        // Level 0 or any value outside 1..3 does nothing. In each pattern the first value is the
        // wait before starting, then on/off times in ms, and -1 means no repeat. Level 2 gives two
        // 1 s pulses 400 ms apart.
        if(_level != 0)
        {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            if(_level == 1)
                v.vibrate(new long[]{800, 300}, -1);
            else if(_level == 2)
                v.vibrate(new long[]{0, 1000, 400, 1000}, -1);
            else if(_level == 3)
                v.vibrate(new long[]{0, 2000, 1000, 2000, 1000, 2000}, -1);
        }
    }

    /**********************************************************************************************
     * override sound service
     **********************************************************************************************/
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
    {
        Log.v("->", "SoundHelper onLoadComplete()");
    }

    /**********************************************************************************************
     * stop sound service
     **********************************************************************************************/
    public void stop()
    {
        if(lastSoundId != 0)
            soundPool.stop(lastSoundId);

        // soundPrepared stays true after release, so prepareSound will not create the pool again.
        soundPool.release();
    }
}
