package com.jalnerio.frederic.roadsafetymate.scheduler;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work is kept awake: the starter (AlarmReceiver) takes the shared partial
 * wake lock with acquireStaticLock before starting the service, and the lock is given back once
 * doWakefulWork is over. The lock is reference counted: one release per acquire.
 */
public abstract class KeptAwakeIntentService extends IntentService {

    static PowerManager.WakeLock wakeLock = null;

    public KeptAwakeIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    public static synchronized void acquireStaticLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "roadsafetymate:service");
            wakeLock.setReferenceCounted(true);
        }
        wakeLock.acquire();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            synchronized (KeptAwakeIntentService.class) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }
}
