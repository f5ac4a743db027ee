// Stand-in for CommonsWare's WakefulIntentService (cwac-wakeful, a library no registry here serves): an IntentService kept awake by a shared partial wake lock.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work is kept awake: the starter (AlarmReceiver) takes the shared partial
 * wake lock with acquireStaticLock before starting the service, and the lock is given back once
 * doWakefulWork is over. The lock is reference counted: one release per acquire.
 */
public abstract class WakefulIntentService extends IntentService {

    public static PowerManager.WakeLock wakeLock = null;

    public WakefulIntentService(String name) {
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
    public void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            synchronized (WakefulIntentService.class) {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }
}
