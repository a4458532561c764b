/*
 * Keeps one AndroidLogSink, created at class load and shared by every caller.
 */
package app.platform;

public final class LoggerHolder {

    private static final AndroidLogSink logger = new AndroidLogSink();

    public static final AndroidLogSink getLogger() {
        return logger;
    }
}
