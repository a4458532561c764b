package core;

import android.os.Debug;
import android.util.Log;

import events.TrackingEvent;

/**
 * Writes tracking events to the log; debug while a debugger is attached.
 */
public final class Tracker {
    private static final String TAG = "Tracker";
    private static final Tracker INSTANCE = new Tracker();

    private Tracker() {
    }

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public boolean isDebug() {
        return Debug.isDebuggerConnected();
    }

    public void track(TrackingEvent event) {
        Log.i(TAG, event.getName() + " " + event.getProperties());
    }
}
