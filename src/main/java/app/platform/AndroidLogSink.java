/*
 * Forwards log calls to android.util.Log, choosing the Log method by the level's ordinal and
 * passing the tag, message and throwable through unchanged.
 */
package app.platform;

import android.util.Log;

public final class AndroidLogSink implements Logger.LogSink {
    @Override
    public void log(Logger.LogLevel logLevel, String str, String str2, Throwable th) {
        // Level ordinals run from verbose to assert, matching the android.util.Log priorities.
        switch (logLevel.ordinal()) {
            // There is no default branch, so an ordinal past 5 logs nothing.
            case 0:
                Log.v(str, str2, th);
                break;
            case 1:
                Log.d(str, str2, th);
                break;
            case 2:
                Log.i(str, str2, th);
                break;
            case 3:
                Log.w(str, str2, th);
                break;
            case 4:
                Log.e(str, str2, th);
                break;
            case 5:
                Log.wtf(str, str2, th);
                break;
        }
    }
}
