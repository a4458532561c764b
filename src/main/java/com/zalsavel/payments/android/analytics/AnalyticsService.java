/*
 * Started service that schedules a periodic analytics task and watches the Analytics state for
 * each start request. Each onStartCommand with an intent schedules PeriodicTask at the interval
 * given in the intent, then adds a ServiceJobHandle for that startId. The handle's listener
 * cancels or ends the work and stops the service for its startId. onDestroy unsubscribes all
 * handles.
 */
package com.zalsavel.payments.android.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.platform.Logger2;
import app.state2.StateListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.analytics.Analytics;
import tracking.PeriodicTask;

public final class AnalyticsService extends Service {

    public final class ServiceJobHandle {
        private final int startId;
        private final Analytics state;
        /**
         * True until the listener's first notification. Each notification then sets it false, so
         * only the first one can trigger cancel.
         */
        private boolean active = true;
        // The first idle state cancels the running work; a later idle state stops the service.
        private final StateListener<Analytics.State> observer = new StateListener() {
            @Override
            public void onChanged(Object newState) {
                Analytics.State current = (Analytics.State) newState;
                boolean idle = current instanceof Analytics.State.Idle;
                if (idle && active) {
                    state.cancel();
                }
                if (idle && !active) {
                    // stopSelf(startId) stops the service only if startId is the most recent
                    // start, so an older handle finishing does not end a newer request.
                    stopSelf(startId);
                }
                active = false;
            }
        };

        public ServiceJobHandle(int startId, Analytics state) {
            this.startId = startId;
            this.state = state;
        }

        public final void start() {
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("Starting Job with startId ");
            messageBuilder.append(startId);

            String message = messageBuilder.toString();
            Logger2.Companion.create("Analytics").log(message, null);
            this.state.getState().subscribe(observer);
        }

        public final void stop() {
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("Stopping Job with startId ");
            messageBuilder.append(startId);

            String message = messageBuilder.toString();
            Logger2.Companion.create("Analytics").log(message, null);
            this.state.getState().removeListener(observer);
        }

        public final int getStartId() {
            return this.startId;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind. The service is used only through startService.
        return null;
    }

    /**
     * Handles for every start request. They are unsubscribed in onDestroy but never removed from
     * the list.
     */
    private List<ServiceJobHandle> jobs = new ArrayList<>();

    @Override
    public void onDestroy() {
        synchronized (jobs) {
            super.onDestroy();

            Iterator<ServiceJobHandle> iterator = jobs.iterator();

            while (iterator.hasNext()) {
                ServiceJobHandle handle = iterator.next();
                handle.stop();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        // A null intent creates no handle and schedules nothing, yet the method still returns the
        // redelivery mode.
        if (intent != null) {
            long foundTime = intent.getLongExtra("KEY_EXTRA_INTERVAL_MS", -1L);

            // -1 is the default returned when the extra is absent, so a start without an interval
            // fails at once instead of scheduling with a bogus period.
            if (foundTime == -1L) {
                throw new AssertionError("Missing value on key KEY_EXTRA_INTERVAL_MS");
            }

            // foundTime is taken as milliseconds. For example, 900000 schedules the task every 15
            // minutes.
            PeriodicTask.Companion.schedule(this, foundTime, TimeUnit.MILLISECONDS).start();

            List<ServiceJobHandle> list = this.jobs;
            ServiceJobHandle handle = new ServiceJobHandle(startId, Analytics.Companion.getInstance(this));
            handle.start();
            list.add(handle);
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the interval extra arrives again.
        return Service.START_REDELIVER_INTENT;
    }
}
