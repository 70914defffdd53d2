// Stand-in for com.commonsware.cwac.wakeful.WakefulIntentService (CommonsWare cwac-wakeful), which
// no registry serves. It is a stand-in written from its callers: an IntentService that holds a
// partial wake lock from sendWakefulWork until doWakefulWork has run.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    private static PowerManager.WakeLock lock;

    public WakefulIntentService(String name) {
        super(name);
    }

    /** Runs on the service's worker thread while the wake lock is held. */
    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
        }
        return lock;
    }

    /** Takes the wake lock and starts the service with this intent, so its action reaches doWakefulWork. */
    public static void sendWakefulWork(Context context, Intent intent) {
        getLock(context).acquire();
        context.startService(intent);
    }

    public static void sendWakefulWork(Context context, Class<?> clsService) {
        sendWakefulWork(context, new Intent(context, clsService));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock wakeLock = getLock(this);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
