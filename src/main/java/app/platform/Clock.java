/*
 * Declares three time reads: elapsed realtime in milliseconds and in nanoseconds, plus wall-clock
 * milliseconds.
 */
package app.platform;

public interface Clock {
    long elapsedRealtimeMillis();

    long elapsedRealtimeNanos();

    long wallClockMillis();
}
