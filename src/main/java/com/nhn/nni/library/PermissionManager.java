package com.nhn.nni.library;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

/**
 * What the NNI client does only when the app holds the permission for it.
 */
public class PermissionManager {
    /**
     * A timed partial wake lock, taken only when the app holds WAKE_LOCK.
     */
    public static class WakeLockWrapper {
        private static WakeLockWrapper instance;
        private final Context context;
        private PowerManager.WakeLock wakeLock;

        private WakeLockWrapper(Context context) {
            this.context = context;
        }

        public static synchronized WakeLockWrapper getInstance(Context context) {
            if (instance == null) {
                instance = new WakeLockWrapper(context);
            }
            return instance;
        }

        /**
         * Keeps the CPU awake for at most timeout ms; false when the permission is not held.
         */
        public synchronized boolean acquire(long timeout) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (wakeLock == null) {
                wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NNI:packet");
            }
            wakeLock.acquire(timeout);
            return true;
        }
    }
}
