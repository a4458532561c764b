/*
 * Runs scheduled analytics jobs. For each started job it creates a JobHandle bound to the shared
 * Analytics instance, and the handle listens to the analytics state. The handle's listener decides
 * when to cancel the work and when to report the job finished. Every access to the jobs list,
 * whether from the service callbacks or from a listener finishing its job, is guarded by locking
 * that list. onStopJob and onDestroy detach the matching listeners or all of them.
 */
package com.zalsavel.payments.android.analytics;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.platform.Logger2;
import app.state2.StateListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.analytics.Analytics;

public final class AnalyticsJobService extends JobService {

    /**
     * Ties one JobParameters to the Analytics state. start subscribes the listener and stop
     * unsubscribes it. The outer service's jobs list holds the handle from onStartJob until it
     * finishes or is stopped.
     */
    public final class JobHandle {

        /**
         * True until the listener's first notification. Each notification sets it false, whatever
         * the state.
         */
        private boolean active = true;

        public final void start() {
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("Starting Job with jobId ");
            int jobId = parameters.getJobId();
            messageBuilder.append(jobId);

            String message = messageBuilder.toString();
            Logger2.Companion.create("Analytics").log(message, null);
            state.getState().subscribe(observer);
        }

        public final void stop() {
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("Stopping Job with jobId ");
            int jobId = parameters.getJobId();
            messageBuilder.append(jobId);

            String message = messageBuilder.toString();
            Logger2.Companion.create("Analytics").log(message, null);
            state.getState().removeListener(observer);
        }

        private final JobParameters parameters;
        private final Analytics state;
        // The first idle state cancels the running work; a later idle state finishes the job.
        private final StateListener<Analytics.State> observer = new StateListener() {
            @Override
            public void onChanged(Object newState) {
                Analytics.State current = (Analytics.State) newState;
                boolean idle = current instanceof Analytics.State.Idle;
                // Trace: Idle arrives first, so cancel runs and active becomes false, then the
                // next Idle finishes the job. If a non-idle state arrives first, it only clears
                // active, and the first Idle after that finishes the job without a cancel.
                if (idle && active) {
                    state.cancel();
                }
                if (idle && !active) {
                    // false tells the scheduler the job is done and needs no reschedule.
                    jobFinished(parameters, false);
                    stop();
                    // The same lock as the service callbacks, because this removal can run on the
                    // listener's thread while onStartJob or onStopJob touch the list.
                    synchronized (jobs) {
                        jobs.remove(JobHandle.this);
                    }
                }
                active = false;
            }
        };

        public JobHandle(JobParameters parameters, Analytics state) {
            this.parameters = parameters;
            this.state = state;
        }

        public final JobParameters getParameters() {
            return parameters;
        }
    }

    /**
     * Every JobHandle started and not yet finished or stopped by onStopJob. It doubles as the lock
     * object, so it is never reassigned.
     */
    private List<JobHandle> jobs = new ArrayList<>();

    @Override
    public void onDestroy() {
        synchronized (jobs) {
            super.onDestroy();
            // Stops every remaining handle so no listener stays subscribed to the Analytics state
            // after the service dies. The handles are not removed from the list here.
            Iterator<JobHandle> iterator = jobs.iterator();

            while (iterator.hasNext()) {
                JobHandle handle = iterator.next();
                handle.stop();
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        synchronized (jobs) {
            List<JobHandle> list = jobs;
            // Each job gets its own handle, but all handles share the Analytics instance returned
            // for this context.
            JobHandle handle = new JobHandle(params, Analytics.Companion.getInstance(this));
            handle.start();
            list.add(handle);
        }

        // True tells the scheduler that the work continues after this method returns. The job then
        // ends through jobFinished in the listener.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        synchronized (jobs) {
            // Matches are gathered first and removed in a second loop, because removing from jobs
            // while iterating it would throw ConcurrentModificationException.
            List<JobHandle> matching = new ArrayList<>();
            Iterator<JobHandle> iterator = jobs.iterator();

            while (iterator.hasNext()) {
                JobHandle handle = iterator.next();
                if (handle.getParameters().getJobId() == params.getJobId()) {
                    matching.add(handle);
                }
            }

            Iterator<JobHandle> matchingIterator = matching.iterator();

            while (matchingIterator.hasNext()) {
                JobHandle handle = matchingIterator.next();
                handle.stop();
                jobs.remove(handle);
            }

            // True asks the scheduler to reschedule the job that was stopped early.
            return true;
        }
    }

}
