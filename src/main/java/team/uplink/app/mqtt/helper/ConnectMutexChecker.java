package team.uplink.app.mqtt.helper;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets one background job at a time hold a broker connection, as they all connect with the same
 * client id. A run that has held the flag longer than MAX_RUNTIME is taken as hung, and the next
 * job may go ahead.
 */
public class ConnectMutexChecker {

    private static final long MAX_RUNTIME = TimeUnit.MINUTES.toMillis(3);

    public static AtomicBoolean sRunning = new AtomicBoolean(false);

    private static long sRunTimestamp;
    private static long sLastSyncTimestamp;

    public static boolean isRuntimeExpired() {
        return sRunning.get() && SystemClock.elapsedRealtime() - sRunTimestamp > MAX_RUNTIME;
    }

    public static long getLastRunTimestamp() {
        return sRunTimestamp;
    }

    /**
     * Stamps the start of a run, on the clock that keeps counting in deep sleep.
     */
    public static void setRunTimestamp() {
        sRunTimestamp = SystemClock.elapsedRealtime();
    }

    public static void setLastSyncTimestamp() {
        sLastSyncTimestamp = System.currentTimeMillis();
    }
}
