/*
 * Implements the log sink by discarding every call and its arguments.
 */
package app.platform;

public final class NoOpLogSink implements Logger.LogSink {
    @Override
    public void log(Logger.LogLevel logLevel, String str, String str2, Throwable th) {
    }
}
