/*
 * Backs Clock with Android's elapsed realtime, which counts from boot including sleep and ignores
 * wall-clock changes, and with System.currentTimeMillis for wall time.
 */
package app.platform;

public final class SystemClock2 implements Clock {

    @Override
    public long elapsedRealtimeMillis() {
        return android.os.SystemClock.elapsedRealtime();
    }

    @Override
    public long elapsedRealtimeNanos() {
        return android.os.SystemClock.elapsedRealtimeNanos();
    }

    @Override
    public long wallClockMillis() {
        return System.currentTimeMillis();
    }
}
